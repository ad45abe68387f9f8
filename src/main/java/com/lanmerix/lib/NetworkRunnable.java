/*
 * Performs one HTTP or HTTPS request when run, using the method, address and body set through
 * SetParam beforehand. The scheme prefix picks the connection class; a POST writes the data as the
 * body, and a GET only connects. Afterwards GetStatus tells whether the code was 200, and
 * GetContent holds the body or an empty array.
 */
package com.lanmerix.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

class NetworkRunnable implements Runnable
{
	/**
	 * Starts empty and is only replaced by convertStreamToByteArray, which returns non-null, so
	 * GetContent never yields null.
	 */
	private byte[] _content = new byte[0];
	private String _link = "";
	private String _data = "";
	private boolean _success = false;
	/**
	 * POST is the default if SetParam is never called.
	 */
	private boolean _is_post = true;

	public void SetParam (boolean is_post, String link, String data)
	{
		_is_post = is_post;
		_link = link;
		_data = data;
	}
	
	public byte[] GetContent()
	{
		return _content;
	}
	
	/**
	 * Never reset to false, so running the same object again keeps an earlier success.
	 */
	public boolean GetStatus()
	{
		return _success;
	}

	@Override
	public void run()
	{
		NetworkRequest(_is_post, _link, _data);
	}

	private void NetworkRequest (boolean is_post, String link, String data)
	{
		InputStream is = null;
		HttpsURLConnection httpsUrl = null;
		HttpURLConnection httpUrl = null;
		int responseCode = 0;
		
		try {
			URL url = new URL(link);
			// The prefix check is case-sensitive; a non-HTTP scheme fails the cast and lands in
			// the catch.
			if (link.startsWith("https://"))
			{
				httpsUrl = (HttpsURLConnection)url.openConnection();
				httpsUrl.setRequestProperty("User-Agent", "Mozilla/5.0 (Powered By SampleDev)");
			}
			else
			{
				httpUrl = (HttpURLConnection)url.openConnection();
				httpUrl.setRequestProperty("User-Agent", "Mozilla/5.0 (Powered By SampleDev)");
			}
			
			if (is_post)
			{
				if (httpsUrl != null)
				{
					httpsUrl.setDoInput(true);
					httpsUrl.setDoOutput(true);
					httpsUrl.setRequestMethod("POST");
					httpsUrl.setUseCaches(false);
					httpsUrl.setConnectTimeout(5000);
					httpsUrl.setReadTimeout(5000);
					// Writing to the output stream opens the connection, so the timeouts must be
					// set first; the body uses the platform default charset.
					httpsUrl.getOutputStream().write(data.getBytes());
				}
				else if (httpUrl != null)
				{
					httpUrl.setDoInput(true);
					httpUrl.setDoOutput(true);
					httpUrl.setRequestMethod("POST");
					httpUrl.setUseCaches(false);
					httpUrl.setConnectTimeout(5000);
					httpUrl.setReadTimeout(5000);
					httpUrl.getOutputStream().write(data.getBytes());
				}
			}
			else
			{
				if (httpsUrl != null)
				{
					httpsUrl.setConnectTimeout(5000);
					httpsUrl.setReadTimeout(5000);
					httpsUrl.connect();
				}
				else if (httpUrl != null)
				{
					httpUrl.setConnectTimeout(5000);
					httpUrl.setReadTimeout(5000);
					httpUrl.connect();
				}
			}
			
			// For error statuses getInputStream throws, leaving the stream null and the code 0, so
			// the request counts as failed.
			if (httpsUrl != null) {
				is = httpsUrl.getInputStream();
				responseCode = httpsUrl.getResponseCode();
			} else if (httpUrl != null) {
				is = httpUrl.getInputStream();
				responseCode = httpUrl.getResponseCode();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (responseCode == 200)
				_success = true;

			if (is != null)	{
				_content = convertStreamToByteArray(is);
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		    if (httpUrl != null)
				httpUrl.disconnect();

			if (httpsUrl != null) 
				httpsUrl.disconnect();
		}
	}
	
	/**
	 * On a read error the partial data is dropped and an empty array is returned.
	 */
	private byte[] convertStreamToByteArray (InputStream is)
	{		
		final int BUFFER_SIZE = 1024;
		byte[] byteToReturn = new byte[0];

		try
		{
			byte[] buffer = new byte[BUFFER_SIZE];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int bytesRead = 0;
			while ( (bytesRead = is.read(buffer)) != -1) {
				bos.write(buffer, 0, bytesRead);
			}
			bos.close();
			byteToReturn = bos.toByteArray();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return byteToReturn;
	}
}
