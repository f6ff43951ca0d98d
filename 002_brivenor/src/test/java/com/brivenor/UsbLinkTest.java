/*
 * Tests Brivenor's USB link (connection type 3) on Robolectric's UsbManager, with a shadowed
 * connection that records OUT transfers, queues IN replies and can act as if the device were
 * unplugged. Each test registers a printer-like device, with or without permission, then calls
 * openport with an empty address, so the link is found among the attached devices. The connection
 * shadow keeps static state, which host() resets before each test, and Brivenor is handed the
 * application context before any openport.
 */
package com.brivenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import java.io.ByteArrayOutputStream;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubs.ShadowPrinterUsbConnection;
import stubs.ShadowUsbManagerPermission;

/** The USB link to a printer attached as the host reports one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPrinterUsbConnection.class, ShadowUsbManagerPermission.class})
public class UsbLinkTest {
    private Application app;
    private UsbManager usbManager;

    @Before
    public void host() {
        // Transfers, replies and close counts from an earlier test would otherwise show up here.
        ShadowPrinterUsbConnection.reset();
        app = RuntimeEnvironment.getApplication();
        usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        Brivenor.getMainContext(app);
    }

    /** A device with one interface of class 7/1/2 holding bulk IN and OUT endpoints. */
    private static UsbDevice printer(int vendor, int product) {
        // Class 7 is the USB printer interface class.
        UsbInterface printing = new UsbInterface(0, 0, "printer", 7, 1, 2);
        printing.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(new UsbInterface[] {printing});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendor, product, 0, 0, 0, "Brivenor", "Printer", "1.0",
                new UsbConfiguration[] {configuration}, "serial", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    @Test
    public void onlyThePrinterOpensAndPermissionIsAsked() throws Exception {
        shadowOf(usbManager).addOrUpdateUsbDevice(printer(0x195F, 0x0002), true);
        // A device with a different product ID is not opened, even with permission granted.
        assertFalse(Brivenor.openport("", 3));

        UsbDevice device = printer(0x195F, 0x0001);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        Intent request = new Intent("com.android.example.USB_PERMISSION");
        int lookUp = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE;
        // FLAG_NO_CREATE only looks up an existing PendingIntent, so null shows no permission
        // request has been made yet.
        assertNull(PendingIntent.getBroadcast(app, 0, request, lookUp));
        // the link opens once the user has granted the permission
        assertFalse(Brivenor.openport("", 3));
        // The failed openport has created the broadcast PendingIntent that asks for permission.
        assertNotNull(PendingIntent.getBroadcast(app, 0, request, lookUp));
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        // With permission granted, the same call now succeeds.
        assertTrue(Brivenor.openport("", 3));
        assertTrue(Brivenor.close());
    }

    @Test
    public void sendReadAndClose() throws Exception {
        shadowOf(usbManager).addOrUpdateUsbDevice(printer(0x195F, 0x0001), true);
        assertTrue(Brivenor.openport("", 3));

        byte[] data = new byte[40000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        // 40000 bytes must be split into transfers of at most 16384 each: 16384 + 16384 + 7232,
        // three in all, which join back into the input.
        assertTrue(Brivenor.writeByte(data));
        ByteArrayOutputStream arrived = new ByteArrayOutputStream();
        List<byte[]> transfers = ShadowPrinterUsbConnection.outTransfers();
        for (byte[] t : transfers) {
            assertTrue(t.length <= 16384);
            arrived.write(t);
        }
        assertEquals(3, transfers.size());
        assertArrayEquals(data, arrived.toByteArray());

        // queueReply supplies what the next IN transfer returns.
        ShadowPrinterUsbConnection.queueReply("00\r\n".getBytes());
        String[] reply = new String[1];
        assertEquals(4, Brivenor.read(reply));
        assertEquals("00\r\n", reply[0]);

        assertTrue(Brivenor.close());
        // close must close the one USB connection, and a second close finds no link and returns
        // false.
        assertEquals(1, ShadowPrinterUsbConnection.closedConnections());
        assertFalse(Brivenor.close());
    }

    @Test
    public void sendFailsOnceThePrinterIsUnplugged() throws Exception {
        shadowOf(usbManager).addOrUpdateUsbDevice(printer(0x195F, 0x0001), true);
        assertTrue(Brivenor.openport("", 3));
        ShadowPrinterUsbConnection.unplug();
        // Both a write larger than one transfer and a small one fail once the device is gone.
        assertFalse(Brivenor.writeByte(new byte[40000]));
        assertFalse(Brivenor.writeByte(new byte[10]));
        // close still returns true after the device is unplugged.
        assertTrue(Brivenor.close());
    }
}
