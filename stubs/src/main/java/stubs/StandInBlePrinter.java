/*
 * STAND-IN PRINTER over Bluetooth LE: not a real printer. It plays the printer's GATT side on
 * Robolectric's BluetoothGatt shadow: it offers a service, connects when the host's connectGatt
 * has made a gatt, records what the host writes and the MTUs it asks for, and sends notifications
 * through the gatt's callback, the way Android delivers them (Robolectric's own
 * writeIncomingCharacteristic never reaches onCharacteristicChanged). It prints nothing.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class StandInBlePrinter extends BluetoothGattCallback {
    public static final UUID NOTIFY_SERVICE = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
    public static final UUID INDICATE_SERVICE = UUID.fromString("0000A002-0000-1000-8000-00805F9B34FB");
    private static final UUID CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic incoming;
    private final List<byte[]> writes = new ArrayList<>();
    private final List<Integer> mtuRequests = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback host;

    private StandInBlePrinter(String mac, BluetoothGattService service, BluetoothGattCharacteristic incoming) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        this.service = service;
        this.incoming = incoming;
    }

    /** Service 0000FFF0 with one characteristic that takes writes and notifies. */
    public static StandInBlePrinter notifying(String mac) {
        return withService(mac, NOTIFY_SERVICE);
    }

    /** The same characteristic under another service, which the SDK doesn't know. */
    public static StandInBlePrinter withService(String mac, UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = characteristic(
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        service.addCharacteristic(data);
        return new StandInBlePrinter(mac, service, data);
    }

    /** Service 0000A002 with a write characteristic and a separate indicate characteristic. */
    public static StandInBlePrinter indicating(String mac) {
        BluetoothGattService service = new BluetoothGattService(INDICATE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic(BluetoothGattCharacteristic.PROPERTY_WRITE));
        BluetoothGattCharacteristic indicate = characteristic(BluetoothGattCharacteristic.PROPERTY_INDICATE);
        service.addCharacteristic(indicate);
        return new StandInBlePrinter(mac, service, indicate);
    }

    private static BluetoothGattCharacteristic characteristic(int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.randomUUID(), properties,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        int incoming = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE;
        if ((properties & incoming) != 0)
            c.addDescriptor(new BluetoothGattDescriptor(CONFIG_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /**
     * Waits up to timeoutMillis for the host's connectGatt, then offers the service and reports
     * the connection; the host's callbacks run on the calling thread. Returns the gatt.
     */
    public BluetoothGatt connect(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (shadowOf(device).getBluetoothGatts().isEmpty()) {
            if (System.currentTimeMillis() > end)
                throw new IllegalStateException("the host made no gatt");
            Thread.sleep(10);
        }
        // let connectGatt hand the gatt back to its caller before the first callback
        Thread.sleep(100);
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        host = shadow.getGattCallback();
        shadow.setGattCallback(this);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(incoming);
        shadow.notifyConnection(device.getAddress());
        return gatt;
    }

    /** Sends value to the host as a notification (or indication) of the incoming characteristic. */
    public void send(byte[] value) {
        // Sends whether or not the host has written the config descriptor, where a real GATT
        // server notifies only after the client has enabled notifications through it.
        incoming.setValue(value);
        // The host's callback runs right away on the caller's thread, where Android delivers it on
        // a binder thread or on the Handler given to connectGatt.
        host.onCharacteristicChanged(gatt, incoming);
    }

    /** Each write of the host, in order. */
    public synchronized List<byte[]> writes() {
        return new ArrayList<>(writes);
    }

    public synchronized List<Integer> mtuRequests() {
        return new ArrayList<>(mtuRequests);
    }

    public boolean isConnected() {
        return shadowOf(gatt).isConnected();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        synchronized (this) {
            writes.add(c.getValue().clone());
        }
        host.onCharacteristicWrite(g, c, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
        synchronized (this) {
            mtuRequests.add(mtu);
        }
        host.onMtuChanged(g, mtu, status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        host.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        host.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        host.onDescriptorWrite(g, d, status);
    }
}
