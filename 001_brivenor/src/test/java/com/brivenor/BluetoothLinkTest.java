/*
 * Checks Brivenor's classic Bluetooth link (port type 2) over Robolectric's RFCOMM socket shadow,
 * in secure and insecure mode. It also checks that close, called after a Wi-Fi session, still
 * closes the Bluetooth link. Because the shadow returns one shared socket for every RFCOMM call,
 * grant() creates that socket up front. The tests then play the printer side through its
 * ShadowBluetoothSocket streams. ShadowInsecureBluetoothDevice is installed as a device shadow,
 * and the static Brivenor.Insb chooses the insecure mode.
 */
package com.brivenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import java.util.UUID;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothSocket;
import stubs.ShadowInsecureBluetoothDevice;
import stubs.StandInPrinter;

/** The classic Bluetooth link, on Robolectric's stand-in RFCOMM socket. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInsecureBluetoothDevice.class)
public class BluetoothLinkTest {
    private static final String MAC = "00:11:22:33:44:55";
    private BluetoothSocket socket;

    @Before
    public void grant() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Robolectric hands every RFCOMM call the same socket.
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    @After
    public void secure() {
        // Insb is static, so it is set back to false after each test to keep insecureLink from
        // carrying into the next.
        Brivenor.Insb = false;
    }

    private void sendReadClose() throws Exception {
        // Opening must connect the shared socket, so the printer's side of the link is the socket
        // created in grant().
        assertTrue(Brivenor.openport(MAC, 2));
        assertTrue(socket.isConnected());
        ShadowBluetoothSocket printer = shadowOf(socket);

        assertTrue(Brivenor.sendCommand("~s,check"));
        byte[] sent = new byte[10];
        // Exactly ten bytes arrive on the output sink, the command followed by the CRLF the link
        // appends.
        assertEquals(10, printer.getOutputStreamSink().read(sent));
        assertArrayEquals("~s,check\r\n".getBytes(), sent);

        // Bytes written into the input feeder are what the link reads back, so read returns their
        // count and text.
        printer.getInputStreamFeeder().write("00\r\n".getBytes());
        String[] reply = new String[1];
        assertEquals(4, Brivenor.read(reply));
        assertEquals("00\r\n", reply[0]);

        assertTrue(Brivenor.close());
        assertFalse(socket.isConnected());
    }

    @Test
    public void secureLink() throws Exception {
        sendReadClose();
    }

    @Test
    public void insecureLink() throws Exception {
        Brivenor.Insb = true;
        sendReadClose();
    }

    @Test
    public void closeAfterWiFiThenBluetoothClosesBluetooth() throws Exception {
        try (StandInPrinter wifi = new StandInPrinter(0, -1)) {
            // The Wi-Fi session is opened and closed first, so the later close must act on the
            // Bluetooth link that replaced it and disconnect the socket.
            assertTrue(Brivenor.openport("127.0.0.1:" + wifi.getPort(), 1));
            assertTrue(Brivenor.close());
        }
        assertTrue(Brivenor.openport(MAC, 2));
        assertTrue(Brivenor.close());
        assertFalse(socket.isConnected());
    }
}
