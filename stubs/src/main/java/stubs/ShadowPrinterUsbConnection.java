/*
 * STAND-IN FOR PART OF THE ANDROID HOST: a Robolectric shadow of UsbDeviceConnection playing the
 * printer's side of the USB link, not Android's USB stack. Robolectric's own shadow writes every
 * bulk transfer, IN ones too, into its outgoing pipe and never returns -1, so a read never ends.
 * Here an OUT transfer is recorded, and an IN transfer returns what the printer has queued, or -1
 * once nothing is left, as a timeout would. Once the printer is unplugged, every transfer fails
 * with -1, as on Android. The printer is one for the whole host, so every connection opened to it
 * shares what it received and what it queued.
 * Use it with @Config(shadows = ShadowPrinterUsbConnection.class).
 */
package stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowPrinterUsbConnection extends ShadowUsbDeviceConnection {
    private static final List<byte[]> outTransfers = new ArrayList<>();
    private static final ArrayDeque<byte[]> queued = new ArrayDeque<>();
    private static int closed = 0;
    private static boolean unplugged = false;

    /** The printer queues a reply for the host's next IN transfers. */
    public static synchronized void queueReply(byte[] reply) {
        queued.add(reply.clone());
    }

    /** Every OUT transfer so far, in order, one array each. */
    public static synchronized List<byte[]> outTransfers() {
        return new ArrayList<>(outTransfers);
    }

    /** The printer is unplugged: from now on every transfer fails. */
    public static synchronized void unplug() {
        unplugged = true;
    }

    /** How many connections to the printer were closed. */
    public static synchronized int closedConnections() {
        return closed;
    }

    @Resetter
    public static synchronized void reset() {
        outTransfers.clear();
        queued.clear();
        closed = 0;
        unplugged = false;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        synchronized (ShadowPrinterUsbConnection.class) {
            if (unplugged)
                return -1;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                outTransfers.add(Arrays.copyOf(buffer, length));
                return length;
            }
            // The timeout is ignored: with nothing queued an IN transfer returns -1 at once, where
            // Android waits up to timeout milliseconds for data.
            byte[] reply = queued.poll();
            if (reply == null)
                return -1;
            int n = Math.min(length, reply.length);
            System.arraycopy(reply, 0, buffer, 0, n);
            if (n < reply.length)
                queued.addFirst(Arrays.copyOfRange(reply, n, reply.length));
            return n;
        }
    }

    @Implementation
    protected void close() {
        synchronized (ShadowPrinterUsbConnection.class) {
            closed++;
        }
    }
}
