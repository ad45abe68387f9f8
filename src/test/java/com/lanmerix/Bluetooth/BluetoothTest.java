/*
 * Robolectric tests that drive ecBluetooth through the activity started by Engine.startGame. The
 * adapter's shadow is extended to keep the server socket the game listens on, so server tests can
 * attach a peer to it, while the client test feeds discovery through ACTION_FOUND broadcasts.
 * Packets on the wire are JSON objects ended by '#'. Assertions compare the native calls Engine
 * records, and each test releases its session afterwards.
 */
package com.lanmerix.Bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lanmerix.android.ew6.EW6Activity;
import com.lanmerix.android.ew6.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothTest.ListeningAdapter.class)
public class BluetoothTest {
    /** Keeps the server socket the game listens on, so a test can connect a client to it. */
    @Implements(BluetoothAdapter.class)
    public static class ListeningAdapter extends ShadowBluetoothAdapter {
        /**
         * Volatile because the game's accept thread writes it while the test thread polls it.
         */
        static volatile BluetoothServerSocket listening;

        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            return listening = super.listenUsingRfcommWithServiceRecord(name, uuid);
        }
    }

    private static final String PEER = "00:11:22:33:44:55";
    private BluetoothAdapter adapter;
    private EW6Activity activity;
    private ecBluetooth bluetooth;

    @Before
    public void startGame() {
        // Cleared so that serve waits for this test's own listener, not one left over from an
        // earlier test.
        ListeningAdapter.listening = null;
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The adapter is on and location is granted, so setup runs without enable or permission
        // prompts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Engine.startGame().get();
        bluetooth = activity.mBluetooth;
    }

    @After
    public void releaseSession() {
        // The found devices are kept across sessions until the game releases its session.
        bluetooth.ReleaseBluetoothSession();
    }

    /** Waits, letting the main looper's clock run, until the engine has had a call starting with prefix. */
    private static List<String> await(String prefix) {
        Engine.waitFor(prefix, () -> {
            // Each check lets the main looper's clock run 100 ms, so handler messages posted from
            // the Bluetooth threads are delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !Engine.calls(prefix).isEmpty();
        });
        return Engine.calls(prefix);
    }

    /** Starts a server session and connects the named peer to it; gives the server's socket. */
    private BluetoothSocket serve(String name) {
        bluetooth.SetupBluetoothSession(true, 4);
        // The accept thread opens its server socket on its own thread, so the test waits for it.
        Engine.waitFor("listening", () -> ListeningAdapter.listening != null);
        BluetoothDevice peer = adapter.getRemoteDevice(PEER);
        shadowOf(peer).setName(name);
        // This makes the game's accept() return and gives the server side of the link, whose
        // streams the test then reads and feeds.
        return shadowOf(ListeningAdapter.listening).deviceConnected(peer);
    }

    @Test
    public void serverSessionAcceptsAClient() {
        serve("Tab");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(Arrays.asList("nativeBluetoothDeviceConnected(" + PEER + ")"), await("nativeBluetoothDeviceConnected"));
        // In both this test and the client test, the number after "android." in each listed name
        // equals the second argument passed to SetupBluetoothSession (4 here, 2 there).
        assertEquals(Arrays.asList("nativeBluetoothDeviceFound([11,android.4:Tab], [" + PEER + "])"),
                Engine.calls("nativeBluetoothDeviceFound"));
        // Only a server session reports an invitation; the client test checks that none arrives.
        assertEquals(Arrays.asList("nativeDidBluetoothReceivedInvitation(" + PEER + ")"),
                Engine.calls("nativeDidBluetoothReceivedInvitation"));
    }

    @Test
    public void packetsAreWrittenAndReadUntilTheConnectionDrops() throws Exception {
        BluetoothSocket socket = serve("Tab");
        await("nativeBluetoothDeviceConnected");

        bluetooth.BluetoothSendPacket("abc", 3, "me");
        // The packet is written as JSON closed by '#'.
        String sent = "{\"data\":\"abc\",\"length\":3,\"peerId\":\"me\"}#";
        byte[] written = new byte[sent.length()];
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        Engine.waitFor("packet written", () -> {
            try {
                return sink.available() >= written.length;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        sink.read(written);
        assertEquals(sent, new String(written));

        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        feeder.write(("{\"data\":\"hi\",\"length\":2,\"peerId\":\"x\"}#{\"data\":\"yo\",\"length\":2,\"peerId\":\"x\"}#"
                + "{\"data\":\"no\",\"length\":5,\"peerId\":\"x\"}#").getBytes());
        feeder.flush();
        Engine.await("nativeBluetoothReceivedData", 2);
        assertEquals(Arrays.asList("nativeBluetoothReceivedData(hi, 2, " + PEER + ")",
                "nativeBluetoothReceivedData(yo, 2, " + PEER + ")"), Engine.calls("nativeBluetoothReceivedData"));

        // Closing the feeder ends the peer's stream, so the read returns -1 and loss of the link
        // is reported with the peer's address.
        feeder.close();
        assertEquals(Arrays.asList("nativeBluetoothConnectionLost(" + PEER + ")"), await("nativeBluetoothConnectionLost"));
    }

    @Test
    public void clientSessionListsFoundDevicesAndConnects() {
        bluetooth.SetupBluetoothSession(false, 2);
        assertTrue(adapter.isDiscovering());
        BluetoothDevice phone = adapter.getRemoteDevice(PEER);
        shadowOf(phone).setName("Phone");
        BluetoothDevice unnamed = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        // The phone is found twice and the second device has no name: the duplicate adds nothing,
        // and the unnamed device is listed as "Bluetooth". This gives two reports, and the second
        // lists both devices.
        for (BluetoothDevice device : Arrays.asList(phone, phone, unnamed)) {
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        shadowOf(Looper.getMainLooper()).idle();
        Engine.await("nativeBluetoothDeviceFound", 2);
        assertEquals("nativeBluetoothDeviceFound([11,android.2:Phone, 11,android.2:Bluetooth], [" + PEER
                + ", 66:77:88:99:AA:BB])", Engine.calls("nativeBluetoothDeviceFound").get(1));

        bluetooth.BluetoothConnect(PEER);
        assertFalse(adapter.isDiscovering());
        assertEquals(Arrays.asList("nativeBluetoothDeviceConnected(" + PEER + ")"), await("nativeBluetoothDeviceConnected"));
        assertTrue(Engine.calls("nativeDidBluetoothReceivedInvitation").isEmpty());
    }

    @Test
    public void sessionWaitsForBluetoothAndLocationPermission() {
        // With the adapter off and location denied, setup first asks for Bluetooth to be enabled,
        // under REQUEST_ENABLE_BT.
        shadowOf(adapter).setEnabled(false);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(bluetooth.BluetoothRequirementSuccess());
        bluetooth.SetupBluetoothSession(false, 1);
        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        assertEquals(ecBluetooth.REQUEST_ENABLE_BT, enable.requestCode);

        shadowOf(adapter).setEnabled(true);
        // An accepted enable leads to a location request, and discovery does not start before it
        // is answered.
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(ask.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertFalse(adapter.isDiscovering());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Called directly with grants; since the session is still waiting, prepareSession runs and
        // discovery starts.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(adapter.isDiscovering());
        assertTrue(bluetooth.BluetoothRequirementSuccess());
    }
}
