/*
 * STAND-IN FOR PART OF THE ANDROID HOST: a Robolectric shadow of BluetoothDevice, not Android's
 * Bluetooth stack. Robolectric plays createRfcommSocketToServiceRecord with a stand-in socket but
 * not createInsecureRfcommSocketToServiceRecord; this shadow gives the insecure call the same
 * stand-in socket, so a link opened with Brivenor.Insb = true runs as the secure one does.
 * Use it with @Config(shadows = ShadowInsecureBluetoothDevice.class).
 */
package stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.io.IOException;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowInsecureBluetoothDevice extends ShadowBluetoothDevice {

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return createRfcommSocketToServiceRecord(uuid);
    }
}
