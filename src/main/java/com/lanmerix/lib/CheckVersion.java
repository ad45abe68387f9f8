/*
 * Asks a server whether a newer build exists and, from its verdict, shows a forced-update dialog
 * or an optional-update dialog, or goes straight to the game through the callback. The constructor
 * fills static fields that every static method reads, so it must run before
 * CheckForUpdatesFromServer. CheckForUpdates runs on a new thread, fetches a "<type>:<message>"
 * reply over HTTPS into Update_Type and Update_Content, and posts each dialog step through
 * runOnUiThread.
 */
package com.lanmerix.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.lanmerix.android.ew6.EW6Activity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class CheckVersion {
	final static String TAG = "CheckVersion";

    /**
     * Static, so each new CheckVersion replaces the activity and callback for every later call.
     */
    private static EW6Activity mActivity = null;
    private static CallBack mCallBack = null;

    /**
     * Written on the check thread before the matching dialog is posted, then read by the dialog
     * builders on the UI thread.
     */
    private static String Update_Content = null;
    private static String Update_Type = null;
    private static ProgressDialog mProgressDialog = null;

    /**
     * Index 3 is both the starting verdict and the fallback for any error or unknown reply.
     */
    private static String[] UPDATE_TYPES = { "forceUpdate", "foundUpdate", "noNewUpdate", "networkFailed" };

    /**
     * The cast throws ClassCastException unless the activity is an EW6Activity. Clearing the
     * progress dialog lets LoadingDialog build a fresh one for this activity.
     */
    public CheckVersion (Activity activity, CallBack callback){
	    mActivity   = (EW6Activity)activity;
        mCallBack   = callback;
        mProgressDialog = null;
    }

    static Runnable FoundServer = new Runnable()
    {
        @Override
        public void run() 
        {
        	CheckForUpdates();
        }
    };
    
    public static void CheckForUpdatesFromServer()
    {
        Thread t = new Thread(FoundServer);
        t.start();
    }
    
    /**
     * Blocks for the whole round trip, up to the 5-second connect and read timeouts, so it should
     * run off the UI thread as FoundServer does.
     */
    public static void CheckForUpdates()
    {
    	HttpsURLConnection httpsUrl = null;
        InputStream is = null;

        int versionCode = new ecApk(mActivity).getVersionCode();

        // Preset so that an exception before the reply is parsed leaves the networkFailed verdict.
        Update_Content = Update_Type = UPDATE_TYPES[3];

        ShowLoadingDialog();

        try {
            URL url = new URL("https://dl.vendor.example/upgrade/ew6/?versionCode=" + versionCode);
            httpsUrl = (HttpsURLConnection)url.openConnection();
            httpsUrl.setRequestMethod("GET");
            httpsUrl.setConnectTimeout(5000);
            httpsUrl.setReadTimeout(5000);
            httpsUrl.connect();
            is = httpsUrl.getInputStream();

            // Server answers "<update type>:<message>"
            String updateString = convertStreamToString(is);
            // A reply without a colon leaves one element, so arrayStr[1] throws and the catch
            // resets the type to networkFailed. The message is all that follows the first colon,
            // and may be empty.
            String[] arrayStr = updateString.split(":", 2);
            Update_Type = arrayStr[0];
            Update_Content = arrayStr[1];
        } catch (Exception e) {
    		e.printStackTrace();
    		Update_Content = Update_Type = UPDATE_TYPES[3];
        } finally {
            // Runs on success and on failure, so the loading dialog is hidden and exactly one of
            // the four outcomes is posted.
            HideLoadingDialog();

            // Any type other than the three update verdicts is handled as networkFailed, so the
            // game starts.
            if (Update_Type.equals(UPDATE_TYPES[0])) {
                ShowForceDialog();
                ecLogUtil.ecLogDebug(TAG, UPDATE_TYPES[0]);
            } else if (Update_Type.equals(UPDATE_TYPES[1])) {
                ShowFoundDialog();
                ecLogUtil.ecLogDebug(TAG, UPDATE_TYPES[1]);
            } else if (Update_Type.equals(UPDATE_TYPES[2])) {
                ShowNoNewUpdateDialog();
                ecLogUtil.ecLogDebug(TAG, UPDATE_TYPES[2]);
            } else {
                NetWorkFailed();
                ecLogUtil.ecLogDebug(TAG, UPDATE_TYPES[3]);
            }

            if (httpsUrl != null)
                httpsUrl.disconnect();

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Joins lines without their line breaks, so a multi-line reply becomes one line. It closes the
     * stream it is given, and throws when the reply breaks off before its end.
     */
    private static String convertStreamToString(InputStream is) throws IOException {
	    // Decodes with the platform default charset, since no charset is passed.
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
	    return sb.toString();
    }
    
    /**
     * Dialogs must be built on the UI thread, so each Show method posts its work through
     * runOnUiThread.
     */
    private static void ShowForceDialog() {
        mActivity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	            ForceUpdateDialog();
	        }
	    });
    }

    private static void ShowFoundDialog() {
        mActivity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	            FoundUpdateDialog();
	        }
	    });
    }

    private static void ShowNoNewUpdateDialog() {
        mActivity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	            NoNewUpdateDialog();
	        }
	    });
    }

    /**
     * Shows nothing; it only starts the game on the UI thread, so a failed check does not hold up
     * play.
     */
    private static void NetWorkFailed() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallBack.startShowGame();
            }
        });
    }

    private static void ShowLoadingDialog() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	LoadingDialog();
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so the user must pick a button; both end the process, and
     * the positive one opens the download page first.
     */
    protected static void ForceUpdateDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(Update_Content);
        builder.setTitle("发现新版本");
        builder.setCancelable(false);
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
	        	ecNative.showWebsite("https://dl.vendor.example/EW5");
	        	System.exit(0);
	        }
	    });
        
        builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	System.exit(0);
	        }
	    });
        builder.create().show();
    }

    /**
     * Same layout as the forced dialog, but its negative button continues into the game instead of
     * exiting.
     */
    protected static void FoundUpdateDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(Update_Content);
        builder.setTitle("发现新版本");
        builder.setCancelable(false);
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		ecNative.showWebsite("https://dl.vendor.example/EW5");
        		System.exit(0);
	        }
        });
        
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	mCallBack.startShowGame();
	        }
	    });
        builder.create().show();
    }

    /**
     * Runs on the UI thread. The dialog is shown, and a timer started, only when it is not already
     * showing.
     */
    private static void LoadingDialog()
    {
    	if(mProgressDialog == null) {
    		mProgressDialog = new ProgressDialog(mActivity);
    		mProgressDialog.setIndeterminate(true);
    		mProgressDialog.setCancelable(false);
    		mProgressDialog.setMessage("正在检查更新.....");
    	}
    	    	
    	if(!mProgressDialog.isShowing())
    	{
    		mProgressDialog.show();

    		// Hide the dialog after 30 seconds at the latest
    		Thread t = new Thread(new Runnable() {
			@Override
                public void run() {
                    try {
                        // The timer then calls HideLoadingDialog, which does nothing if no dialog
                        // is showing by then.
                        Thread.sleep(30 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    HideLoadingDialog();
                }
            });
    		t.start();
        }
    }
    
    /**
     * Clearing the field after dismissing makes the next LoadingDialog create a new dialog rather
     * than reshow this one.
     */
    private static void HideLoadingDialog()
    {
    	mActivity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
            	if(mProgressDialog != null && mProgressDialog.isShowing())
            	{
            		mProgressDialog.dismiss();
                	mProgressDialog = null;
            	}
	        }
	    });
    	
    }

    /**
     * With no update it shows no dialog and starts the game at once.
     */
    protected static void NoNewUpdateDialog()
    {
        mCallBack.startShowGame();
    }
}
