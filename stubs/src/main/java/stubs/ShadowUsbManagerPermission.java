/*
 * STAND-IN FOR PART OF THE ANDROID HOST: a Robolectric shadow of UsbManager, not Android's USB
 * service. Robolectric's openDevice opens a device whether or not the app holds the permission
 * for it; Android's gives null until the user has granted it. This shadow does as Android does.
 * Use it with @Config(shadows = ShadowUsbManagerPermission.class).
 */
package stubs;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowUsbManagerPermission extends ShadowUsbManager {

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        return hasPermission(device) ? super.openDevice(device) : null;
    }
}
