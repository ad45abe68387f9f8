package com.lanmerix.Bluetooth;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.lanmerix.android.ew6.EW6Activity;

/**
 * This class does all the work for setting up and managing Bluetooth
 * message.
 */
public class BluetoothHandler extends Handler {
    // Debugging
    private static final String TAG = "BluetoothHandler";

    private EW6Activity mGameActivity;
    private ecBluetooth mBluetooth;

    /**
     * Constructor. Prepares a new Message host.
     * @param activity  The Game Activity to get control
     */
    BluetoothHandler(Activity activity,ecBluetooth bluetooth) {
        // The cast requires the activity to be an EW6Activity; any other Activity throws
        // ClassCastException here.
        mGameActivity = (EW6Activity) activity;
        mBluetooth = bluetooth;
    }

    @Override
    public void handleMessage(Message msg) {
        // Message codes are plain integers shared with BluetoothChatService; a code not listed
        // here is ignored.
        switch (msg.what) {
            case 6://发送消息
                //发送消息
                String message = (String)msg.obj;
                mBluetooth.doSendMessage(message);
                break;

            case 2://接收消息
                // construct a string from the buffer
                String readMessage = (String) msg.obj;
                mBluetooth.BluetoothGotMessage(readMessage);
                break;
                
            // The written bytes are turned into a string but not used, so outgoing echoes have no
            // effect.
            case 3:
                byte[] writeBuf = (byte[]) msg.obj;
                // construct a string from the buffer
                String writeMessage = new String(writeBuf);
                break;
            case 1:
                if (msg.arg1 == BluetoothChatService.STATE_CONNECTED) {
                    // Only the connected state is acted on; other state changes are dropped.
                    mBluetooth.OnBluetoothConnected(BluetoothChatService.CONNECTED_DEVICE_ADDRESS);
                }
                break;

            case 5://连接时弹窗内容
                if (mGameActivity!=null) {
                    String toast = msg.getData().getString("toast");
                    // Connection loss is detected by exact text match on the toast, so changing
                    // that wording elsewhere stops the lost-connection callback.
                    if (toast != null && toast.equals("Connection was lost"))
                        mBluetooth.OnBluetoothConnectionLost(BluetoothChatService.CONNECTED_DEVICE_ADDRESS);
                }
                break;
        }
    }
}
