/*
 * Connects the game's Android activity to native game code over Bluetooth. SetupBluetoothSession
 * stores the role and stage, then either asks the user to enable Bluetooth or calls
 * onBluetoothOpened, which creates the chat service and, once location permission is held, runs
 * prepareSession: a server makes itself discoverable, while a client registers a broadcast
 * receiver and scans. Found devices build up in two static lists and are handed to native code on
 * the GL thread. Outgoing packets are JSON objects ended by '#' and go through BluetoothHandler to
 * the chat service, and incoming text is split on '#', checked and forwarded to native code.
 */
package com.lanmerix.Bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.widget.ArrayAdapter;

import com.lanmerix.android.ew6.EW6Activity;
import com.lanmerix.android.ew6.ecNativeLib;
import com.lanmerix.lib.ecLogUtil;
import com.lanmerix.lib.ecPermissions;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class ecBluetooth {

    protected static String TAG = "ecBluetooth";

	/**
	 * Only SetupBluetoothSession passes this request code; BluetoothRequirementInit starts the
	 * enable screen without asking for a result.
	 */
	public static final int REQUEST_ENABLE_BT = 2561;
	private BluetoothAdapter mBluetoothAdapter;
	private ArrayAdapter<String> mArrayAdapter;
	private boolean mReceiverRegistered = false;

    /**
     * Kept in step with mDeviceId: the entry at index i here is the label for the address at index
     * i there; both are static and both are cleared by ReleaseBluetoothSession.
     */
    private static ArrayList<String> mDeviceName = new ArrayList<String>();
    private static ArrayList<String> mDeviceId = new ArrayList<String>();
    
    /** Member object for the chat services */
    private BluetoothChatService mChatService = null;
    private BluetoothHandler bluetoothHandler;
    
    /**
     * Empty until OnBluetoothConnected sets it; it is sent to native code as the peer of every
     * received packet.
     */
    private String mBluetoothConnectedDevice = "";
    
    private EW6Activity mGameActivity;
    
	public ecBluetooth(Activity activity) {
		// The activity must be an EW6Activity, or the cast throws ClassCastException; the handler
		// is created here, so it uses the Looper of the thread running this constructor.
		mGameActivity = (EW6Activity) activity;
		
		bluetoothHandler = new BluetoothHandler(mGameActivity, this);
	    // Get local Bluetooth adapter
	    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	public boolean BluetoothRequirementSuccess ()
	{
		// A device without an adapter reports false, even when location permission is granted.
		boolean bBluetoothEnabled = (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled());
		
		return ecPermissions.haveLocationPermission(mGameActivity) && bBluetoothEnabled;
	}
	
	public void BluetoothRequirementInit ()
	{
	    // Clears any session left pending by onBluetoothOpened.
	    mWillPrepareSession = false;

	    if (mBluetoothAdapter != null) {
	        ecLogUtil.ecLogDebug(TAG, "Device does not support Bluetooth");

	        // If BT is not on, request that it be enabled.
	        if (!mBluetoothAdapter.isEnabled()) {
	        	Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	        	mGameActivity.startActivity(enableIntent);
	        }
	        
	        ecPermissions.requestLocationPermissions(mGameActivity);
	    }
		
	}

	public void InitBluetooth ()
	{
	    if (mBluetoothAdapter == null) {
	        ecLogUtil.ecLogDebug(TAG, "Device does not support Bluetooth");
	    }
	}

	private boolean mMultiPlayerIsServer = false;
	private int mMultiPlayerStageId = 0;
	public boolean mWillPrepareSession = false;
	
	/**
	 * Expects a non-null adapter; the stored role is read by prepareSession and
	 * OnBluetoothConnected, and the stage by BluetoothDeviceFound.
	 */
	public void SetupBluetoothSession (boolean bIsServer, int iStage)
	{
		mMultiPlayerStageId = iStage;
		mMultiPlayerIsServer = bIsServer;
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			mGameActivity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
		else
		{
			onBluetoothOpened();
		}
	}
	
	public void onBluetoothOpened () {
		// One chat service is created and then reused, even after ReleaseBluetoothSession stops
		// it.
		if (mChatService == null) {
			mChatService = new BluetoothChatService(bluetoothHandler);
		}
		ecLogUtil.ecLogDebug(TAG, "onBluetoothOpened->isServer:" + mMultiPlayerIsServer + ", stageId:" + mMultiPlayerStageId);
		
		// Set before the permission check, so it is already true while a permission request is
		// pending.
		mWillPrepareSession = true;

        if (ecPermissions.haveLocationPermission(mGameActivity)) {
        	prepareSession();
        } else {
        	ecPermissions.requestLocationPermissions(mGameActivity);
        }
		
	}
	
	public void prepareSession () {

        // Requires onBluetoothOpened to have created mChatService; the service is started only
        // from STATE_NONE, so a running service is left as it is.
        if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
            // Start the Bluetooth chat services
        	mChatService.start();
        }
        
		if (mMultiPlayerIsServer)
			ensureDiscoverable();
		else {
			RegisterBluetoothReceiver();
			discoveringDevices();
		}
	}

	public void ReleaseBluetoothSession()
	{
        // Later device labels use stage 0 until SetupBluetoothSession sets a new stage.
        mMultiPlayerStageId = 0;
        mWillPrepareSession = false;
        
		mDeviceName.clear();
		mDeviceId.clear();

        // Stop the Bluetooth chat services
        if (mChatService != null) {
            mChatService.stop();
        }
	}
	
	public void BluetoothSendPacket(String buffer, int length, String peerId) {
        // For buffer "ab", length 2 and peerId "p", this yields
        // {"data":"ab","length":2,"peerId":"p"}#. The values go in unescaped, so the receiver can
        // split and parse the packet only if buffer and peerId hold no '#', quote or backslash.
        String strSend = "{\"data\":\""+buffer+"\",\"length\":"+length+",\"peerId\":\""+peerId+"\"}#";
        Message msg = new Message();
        // Case 6 in BluetoothHandler calls doSendMessage, so the write runs on the handler's
        // thread.
        msg.what = 6;
        msg.obj = strSend;
        bluetoothHandler.sendMessage(msg);
    }
	
    public void doSendMessage(String message) {
        // Get the message bytes and tell the BluetoothChatService to write
        ecLogUtil.ecLogDebug(TAG, "Java Bluetooth Data Send->message:" + message);
        // The bytes use the platform default charset.
        byte[] send = message.getBytes();
        mChatService.write(send);
    }

	private void ensureDiscoverable() {
    	if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
    		Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
    		// Asks for 60 seconds of discoverability, and only when the adapter is not already
    		// discoverable.
    		discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 60);
    		mGameActivity.startActivity(discoverableIntent);
    	}
    }

    public void BluetoothGotMessage(String message){
        // Split into '#'-terminated packets
        String[] arr = message.split("#");
        ecLogUtil.ecLogDebug(TAG, "Java Bluetooth All-Data Receive->message:" + message);

        int i=0;
        for(String task:arr){
        	ecLogUtil.ecLogDebug(TAG, "Java Bluetooth Data Receive->" + i + "/" + (arr.length - 1) + ",message:" + task);
            try {
                JSONObject obj = new JSONObject(task);
                final String getData = obj.getString("data");
                final int getLength = obj.getInt("length");
                final String getPeerId = obj.getString("peerId");

                // Length must lie between 0 and the data's byte count: data "abc" with length 3
                // passes, while length 4 or -1 is dropped silently.
                if (getLength >= 0 && getLength <= getData.getBytes().length) {
        		EW6Activity.mGLView.queueEvent(new Runnable() {
        			@Override
        			public void run() {
        				// mBluetoothConnectedDevice is read when the GL thread runs this task, not
        				// when it is queued.
        				ecNativeLib.nativeBluetoothReceivedData(getData, getLength, mBluetoothConnectedDevice);
        			}
        		});
                }

			}catch (Exception e) {e.printStackTrace();}
        	i++;
        }
    }

    public void OnBluetoothConnected(String address)
    {
		// The one-second delay runs on the Looper of the calling thread; the body looks up the
		// device by address only after that delay.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Get the BluetoothDevice object
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

				String connectedDeviceName = device.getName();
				String connectedDeviceUUID;
				ParcelUuid[] uuids = device.getUuids();
				connectedDeviceUUID = Arrays.toString(uuids);
				
				// Set before native code is told, so every packet received after this carries this
				// address.
				mBluetoothConnectedDevice = address;

				// A server adds the peer to its device list and reports the connection only if
				// native code confirms an invitation from that address; a client reports it
				// directly.
				if (mMultiPlayerIsServer) {
					BluetoothDeviceFound(device);
		    		EW6Activity.mGLView.queueEvent(new Runnable() {
						@Override
						public void run() {
							if (ecNativeLib.nativeDidBluetoothReceivedInvitation(address)) {
								ecNativeLib.nativeBluetoothDeviceConnected(address);
							}
						}
					});

				} else {
		    		EW6Activity.mGLView.queueEvent(new Runnable() {
						@Override
						public void run() {
							ecNativeLib.nativeBluetoothDeviceConnected(address);
						}
					});

				}
			}
		} , 1000);
    }
	
    /**
     * Get local Bluetooth adapter name
     */
    public String GetBluetoothName()
    {
    	if (mBluetoothAdapter != null)
    		return mBluetoothAdapter.getName();

        return "";
    }

	private void RegisterBluetoothReceiver()
	{
        // onDestroy reads this flag, so it must be set whenever the receiver is registered.
        mReceiverRegistered = true;
		IntentFilter intent = new IntentFilter();
		intent.addAction(BluetoothDevice.ACTION_FOUND);
		intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		mGameActivity.registerReceiver(mReceiver, intent);
	}
	
	private void discoveringDevices() {
		if (mBluetoothAdapter == null)
            InitBluetooth();

        // startDiscovery returns false when discovery cannot start, and then nothing is logged.
        if (mBluetoothAdapter.startDiscovery()) {
            ecLogUtil.ecLogDebug(TAG, "Discovering other bluetooth devices...");
        }
    }
	
	private void OnReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action == null)
        	return;

        ecLogUtil.ecLogDebug(TAG, "Action:" + action);
        switch (action) {
            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED: {
                ecLogUtil.ecLogDebug(TAG, "搜索完成");
                break;
            }
            case BluetoothDevice.ACTION_FOUND: {
                // 获取蓝牙设备
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BluetoothDeviceFound(device);
                break;
            }
        }
	}
	
	private void BluetoothDeviceFound(BluetoothDevice device)
	{
        ecLogUtil.ecLogDebug(TAG, "设备名字:" + device.getName() + ",设备地址:" + device.getAddress());

        // Duplicate finds are detected by comparing addresses, so a device that is seen again does
        // not notify native code again.
        boolean found = false;
        for (String item : mDeviceId)
        {
            if (item.equals(device.getAddress()))
                found = true;
        }

        if (!found) {
            String deviceName;
            if (device.getName() == null) {
                deviceName = "Bluetooth";
            } else {
                deviceName = device.getName();
            }
            String deviceUUID;
            ParcelUuid[] uuids = device.getUuids();
            deviceUUID = Arrays.toString(uuids);
            // With stage 3 and name "Phone", the label is "11,android.3:Phone".
            mDeviceName.add("11," + "android." + mMultiPlayerStageId + ":" + deviceName);
            mDeviceId.add(device.getAddress());
            // Native code gets copies taken here, so later finds or a release do not change the
            // lists while the GL thread reads them.
            final ArrayList<String> deviceNames = new ArrayList<String>(mDeviceName);
            final ArrayList<String> deviceIds = new ArrayList<String>(mDeviceId);
    		EW6Activity.mGLView.queueEvent(new Runnable() {
				@Override
				public void run() {
					ecNativeLib.nativeBluetoothDeviceFound(deviceNames,deviceIds);
				}
			});
        }
        
	}

	/**广播接收器**/
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	OnReceive(context, intent);
        }
    };

    public void BluetoothConnect(String address)
    {
    	// Select Device to connect
        // Cancel discovery because it's costly and we're about to connect
        if (mBluetoothAdapter != null)
            mBluetoothAdapter.cancelDiscovery();

        if (mChatService != null && mChatService.getState() == BluetoothChatService.STATE_NONE) {
            // Start the Bluetooth chat services
        	mChatService.start();
        }

        if (mBluetoothAdapter != null) {
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            mChatService.connect(device, true);
        }
    }

    public void OnBluetoothConnectionLost(String peerId)
    {
    	// BluetoothHandler passes BluetoothChatService.CONNECTED_DEVICE_ADDRESS as peerId.
    	EW6Activity.mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				ecNativeLib.nativeBluetoothConnectionLost(peerId);
			}
		});
    }
    
	public void onDestroy() {
        // Make sure we're not doing discovery anymore
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }
        
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // which is why the flag is checked.
        if (mBluetoothAdapter != null && mReceiverRegistered) {
            mGameActivity.unregisterReceiver(mReceiver);
        }

        // Stop the Bluetooth chat services
        if (mChatService != null) mChatService.stop();
	}
}
