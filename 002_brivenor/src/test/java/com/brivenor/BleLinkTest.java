/*
 * Drives Brivenor's BLE link (port type 4) against a StandInBlePrinter on Robolectric's gatt
 * shadow. It covers chunked writes and the BLEDataSent byte counter, replies, MTU requests, and
 * flow control driven by buffer-full and buffer-not-full messages from the printer. It also covers
 * a printer with no usable service and a stale disconnect after reconnecting. openport blocks
 * until the gatt connects, so each open, and each write that must wait on flow control, runs on
 * the single-thread host executor while the test thread drives the printer. open() keeps the gatt
 * so tests can inject disconnects through its shadow.
 */
package com.brivenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.StandInBlePrinter;

/** The BLE link, with the stand-in printer on Robolectric's gatt shadow. */
@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {
    private static final String MAC = "00:11:22:33:44:66";
    /**
     * Blocking calls run on this one worker while the test thread plays the printer; shutdownNow
     * interrupts anything still running after each test.
     */
    private final ExecutorService host = Executors.newSingleThreadExecutor();
    private BluetoothGatt gatt;

    @Before
    public void context() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Brivenor.getMainContext(app);
    }

    @After
    public void stop() {
        host.shutdownNow();
    }

    /**
     * Submitting openport before the printer connects lets the pending open see the connection;
     * the 15-second bound turns a hang into a TimeoutException.
     */
    private boolean open(StandInBlePrinter printer) throws Exception {
        Future<Boolean> opened = host.submit(() -> Brivenor.openport(MAC, 4));
        gatt = printer.connect(5000);
        return opened.get(15, TimeUnit.SECONDS);
    }

    @Test
    public void sendReadAndClose() throws Exception {
        StandInBlePrinter printer = StandInBlePrinter.notifying(MAC);
        assertTrue(open(printer));

        String command = "AA,10,20,1,1,0,0,a line longer than one chunk";
        assertTrue(Brivenor.sendCommand(command));
        List<Integer> sizes = new ArrayList<>();
        ByteArrayOutputStream arrived = new ByteArrayOutputStream();
        for (byte[] chunk : printer.writes()) {
            sizes.add(chunk.length);
            arrived.write(chunk);
        }
        // The 45-character command plus CRLF makes 47 bytes, sent as 20, 20 and 7, and
        // getBLEDataSent counts all 47 until resetBLEDataSent sets it to 0.
        assertEquals(List.of(20, 20, 7), sizes);
        assertArrayEquals((command + "\r\n").getBytes(), arrived.toByteArray());
        assertEquals(47, Brivenor.getBLEDataSent());
        Brivenor.resetBLEDataSent();
        assertEquals(0, Brivenor.getBLEDataSent());

        // The two notifications are joined, so read returns all four bytes at once.
        printer.send("00".getBytes());
        printer.send("\r\n".getBytes());
        String[] reply = new String[1];
        assertEquals(4, Brivenor.read(reply));
        assertEquals("00\r\n", reply[0]);

        assertTrue(Brivenor.close());
        assertFalse(printer.isConnected());
    }

    @Test
    public void indicatingPrinterWithFlowControl() throws Exception {
        // Opening an indicating printer requests an MTU of 512 and sends ~S,BUFUSAGEWARNING with
        // CRLF as its first write, and getBLEStatus reports the link as up.
        StandInBlePrinter printer = StandInBlePrinter.indicating(MAC);
        assertTrue(open(printer));
        assertTrue(Brivenor.getBLEStatus());
        assertEquals(List.of(512), printer.mtuRequests());
        assertArrayEquals("~S,BUFUSAGEWARNING\r\n".getBytes(), printer.writes().get(0));

        // A buffer-full message turns getBLEThroughputStatus false and holds writeByte back: after
        // 500 ms the write has not returned, and only the opening write is recorded.
        printer.send("Data buffer is full\r\n".getBytes());
        assertFalse(Brivenor.getBLEThroughputStatus());
        byte[] label = "^L\r\nE\r\n".getBytes();
        Future<Boolean> sent = host.submit(() -> Brivenor.writeByte(label, 0));
        Thread.sleep(500);
        assertFalse(sent.isDone());
        assertEquals(1, printer.writes().size());
        // The not-full message releases the held write, which then goes out whole as the second
        // write, and the throughput status turns true again.
        printer.send("Data buffer isn't full\r\n".getBytes());
        assertTrue(sent.get(5, TimeUnit.SECONDS));
        assertTrue(Brivenor.getBLEThroughputStatus());
        assertArrayEquals(label, printer.writes().get(1));

        printer.send("00\r\n".getBytes());
        String[] reply = new String[1];
        // The flow-control messages are not part of what read returns; only 00 and CRLF come back.
        assertEquals(4, Brivenor.read(reply));
        assertEquals("00\r\n", reply[0]);

        // setBLEMTU makes a new request, 247 here, recorded after the 512 made at opening.
        assertTrue(Brivenor.setBLEMTU(247));
        assertEquals(List.of(512, 247), printer.mtuRequests());
        assertTrue(Brivenor.close());
        assertFalse(printer.isConnected());
    }

    @Test
    public void noKnownServiceFailsAfterTheWait() throws Exception {
        StandInBlePrinter printer = StandInBlePrinter.withService(MAC, UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB"));
        assertFalse(open(printer));
        assertTrue(shadowOf(gatt).isClosed());
        Brivenor.close();
    }

    @Test
    public void flowControlStopsWhenTheLinkDrops() throws Exception {
        StandInBlePrinter printer = StandInBlePrinter.notifying(MAC);
        assertTrue(open(printer));
        // A write held back by a buffer-full message must return false once the link drops, rather
        // than keep waiting for a not-full message.
        printer.send("Data buffer is full\r\n".getBytes());
        Future<Boolean> sent = host.submit(() -> Brivenor.writeByte("^L\r\nE\r\n".getBytes(), 0));
        Thread.sleep(300);
        shadowOf(gatt).notifyDisconnection(MAC);
        assertFalse(sent.get(5, TimeUnit.SECONDS));
        assertTrue(Brivenor.close());
    }

    @Test
    public void lateDisconnectOfAnEarlierLinkLeavesTheNewOne() throws Exception {
        Bluetooth_LE link = new Bluetooth_LE(RuntimeEnvironment.getApplication());
        Future<Boolean> opened = host.submit(() -> link.ConnectBLE(MAC));
        BluetoothGatt earlier = StandInBlePrinter.notifying(MAC).connect(5000);
        assertTrue(opened.get(15, TimeUnit.SECONDS));
        // the disconnect's callback is held back until the next link is up
        BluetoothGattCallback earlierCallback = shadowOf(earlier).getGattCallback();
        // Taking the callback off the earlier gatt before DisconnectBLE keeps the disconnect
        // notice from reaching the link until the test replays it by hand.
        shadowOf(earlier).setGattCallback(null);
        link.DisconnectBLE();

        String other = "00:11:22:33:44:77";
        opened = host.submit(() -> link.ConnectBLE(other));
        // With no printer answering at the other address yet, ConnectBLE must still be waiting
        // after 500 ms.
        Thread.sleep(500);
        assertFalse(opened.isDone());
        BluetoothGatt next = StandInBlePrinter.notifying(other).connect(5000);
        assertTrue(opened.get(15, TimeUnit.SECONDS));
        // Replaying the stale STATE_DISCONNECTED must close only the earlier gatt; the new one
        // stays open and still takes a send.
        earlierCallback.onConnectionStateChange(earlier, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(earlier).isClosed());
        assertFalse(shadowOf(next).isClosed());
        assertTrue(link.BLESend("~S,Check\r\n".getBytes()));
        link.DisconnectBLE();
    }
}
