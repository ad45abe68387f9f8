/*
 * Keeps one RFCOMM link to a peer: start() runs an accept thread that listens under a fixed
 * service record, connect() runs a thread that dials one device, and whichever gets a socket first
 * calls connected(), which cancels the other threads and hands the socket to a reader thread. The
 * thread fields and mState are changed while holding this object's lock, so the listen, dial and
 * connected paths cannot interleave their bookkeeping. A failed dial or an ended read goes through
 * connectionEnded, which drops back to state 0 unless that thread has already been replaced.
 */
package com.lanmerix.Bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lanmerix.lib.ecLogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Holds one RFCOMM connection between two players: listens for the peer, or connects to it, then
 * reads and writes on its own threads. Everything it sees goes to the handler as
 * what=1 state (arg1), what=2 text read, what=3 bytes written, what=5 a toast text.
 */
public class BluetoothChatService {
    private static final String TAG = "BluetoothChatService";
    private static final String NAME = "EW6Bluetooth";
    /**
     * Both sides must use this same UUID: the server advertises it in its record and the client
     * builds its socket to it.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("5b7d3c1e-6a0f-4f6e-9d55-2f0b7e8c6a31");

    // state 0: idle, 1: listening, 2: connecting, 3: connected
    static final int STATE_NONE = 0;
    private static final int STATE_LISTEN = 1;
    private static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;

    /** Address of the remote device, set once connected. */
    public static String CONNECTED_DEVICE_ADDRESS = "";

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState = STATE_NONE;

    public BluetoothChatService(Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
    }

    /**
     * The message is sent while the lock is held, so the handler receives state changes in the
     * order they happened.
     */
    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(1, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /** Listens for an incoming connection. */
    public synchronized void start() {
        cancelConnect();
        cancelConnected();
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
        setState(STATE_LISTEN);
    }

    /**
     * The accept thread is left running, so a device can listen and dial at once; whichever
     * succeeds first reaches connected(), which stops the other.
     */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        cancelConnect();
        cancelConnected();
        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        // When called from ConnectThread this finds mConnectThread already null, so it does not
        // close the socket being handed over.
        cancelConnect();
        cancelConnected();
        // When called from the accept thread, this closes only the server socket; the accepted
        // socket lives on in the new reader.
        cancelAccept();
        CONNECTED_DEVICE_ADDRESS = device.getAddress();
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        setState(STATE_CONNECTED);
    }

    public synchronized void stop() {
        cancelConnect();
        cancelConnected();
        cancelAccept();
        setState(STATE_NONE);
    }

    /**
     * The thread is taken under the lock but written to outside it, so a slow write does not hold
     * up state changes. Bytes sent in any state but 3 are dropped without notice.
     */
    public void write(byte[] out) {
        ConnectedThread thread;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            thread = mConnectedThread;
        }
        thread.write(out);
    }

    private void cancelAccept() {
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
    }

    private void cancelConnect() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
    }

    private void cancelConnected() {
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * The text goes in the bundle under the key "toast", with what=5.
     */
    private void toast(String text) {
        Message msg = mHandler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private synchronized void connectionEnded(Thread thread, String text) {
        // A thread that was cancelled has been replaced and reports nothing.
        if (thread != mConnectThread && thread != mConnectedThread) return;
        // Both fields are cleared and the state ends at 0; listening is not restarted here.
        mConnectThread = null;
        mConnectedThread = null;
        toast(text);
        setState(STATE_NONE);
    }

    /**
     * Accepts one connection only; after that, or after its server socket is closed, run()
     * returns.
     */
    private class AcceptThread extends Thread {
        private BluetoothServerSocket mServerSocket;

        @Override
        public void run() {
            try {
                // The same lock guards cancel(), so cancel reads either null or the finished
                // server socket.
                synchronized (BluetoothChatService.this) {
                    mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, SERVICE_UUID);
                }
                // Blocks until a peer connects; closing the server socket from cancel() makes this
                // throw, which is logged and ends the thread.
                BluetoothSocket socket = mServerSocket.accept();
                connected(socket, socket.getRemoteDevice());
            } catch (IOException e) {
                ecLogUtil.ecLogDebug(TAG, "accept ended", e);
            }
        }

        void cancel() {
            try {
                synchronized (BluetoothChatService.this) {
                    if (mServerSocket != null) mServerSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            interrupt();
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mDevice;
        private final boolean mSecure;
        private BluetoothSocket mSocket;

        ConnectThread(BluetoothDevice device, boolean secure) {
            mDevice = device;
            mSecure = secure;
        }

        @Override
        public void run() {
            // Any running device scan is stopped before dialling.
            mAdapter.cancelDiscovery();
            try {
                mSocket = mSecure ? mDevice.createRfcommSocketToServiceRecord(SERVICE_UUID)
                        : mDevice.createInsecureRfcommSocketToServiceRecord(SERVICE_UUID);
                mSocket.connect();
            } catch (IOException e) {
                ecLogUtil.ecLogDebug(TAG, "connect failed", e);
                // Closes the half-opened socket before reporting; connectionEnded stays silent if
                // connect() or stop() has already replaced this thread.
                cancel();
                connectionEnded(this, "Unable to connect device");
                return;
            }
            synchronized (BluetoothChatService.this) {
                // The socket now belongs to the connected thread.
                mConnectThread = null;
            }
            connected(mSocket, mDevice);
        }

        void cancel() {
            try {
                if (mSocket != null) mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mSocket;

        ConnectedThread(BluetoothSocket socket) {
            mSocket = socket;
        }

        @Override
        public void run() {
            // Each read becomes one what=2 message, so message boundaries follow read sizes rather
            // than the peer's writes; a receiver must join or split them itself.
            byte[] buffer = new byte[1024];
            try {
                InputStream in = mSocket.getInputStream();
                int bytes;
                // A read of -1 means the peer closed the stream; a socket closed by cancel()
                // throws instead. Both paths reach connectionEnded.
                while ((bytes = in.read(buffer)) != -1) {
                    mHandler.obtainMessage(2, bytes, -1, new String(buffer, 0, bytes)).sendToTarget();
                }
            } catch (IOException e) {
                ecLogUtil.ecLogDebug(TAG, "read ended", e);
            }
            connectionEnded(this, "Connection was lost");
        }

        /**
         * Runs on the caller's thread. On success the same array is echoed as what=3; a failed
         * write is only logged and does not end the link.
         */
        void write(byte[] out) {
            try {
                OutputStream os = mSocket.getOutputStream();
                os.write(out);
                mHandler.obtainMessage(3, -1, -1, out).sendToTarget();
            } catch (IOException e) {
                ecLogUtil.ecLogDebug(TAG, "write failed", e);
            }
        }

        /**
         * Closing the socket makes the blocked read in run() throw, which ends that thread.
         */
        void cancel() {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
