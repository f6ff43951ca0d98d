/*
 * Drives one Bluetooth LE GATT link to a device that answers through notifications. ConnectBLE
 * starts the connection and polls the volatile connecting flag. The GATT callback sets that flag
 * only after services are discovered, a characteristic from one of the use_service services is
 * chosen, and its notifications are requested. BLESend clears the receive list and writes the data
 * in 20-byte pieces, each incoming notification is appended to that list, and BLERead later joins
 * the pieces. A disconnect callback clears the GATT handle and the characteristic, so sends fail
 * until ConnectBLE succeeds again.
 */
package com.brivenor;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Bluetooth_LE{
    private final String TAG = "BLE SDK";

    private Context context;

    /**
     * Written by the GATT callback thread and polled by ConnectBLE, hence volatile; it becomes
     * true only once a notification request has been started on the chosen characteristic.
     */
    private volatile boolean connecting = false;

    /**
     * Notification payloads in arrival order; the list is locked for every add, for the clear in
     * BLESend and for the final copy in BLERead.
     */
    private ArrayList<byte[]> BLE_receive_data = new ArrayList<>();

    private BluetoothGatt bluetoothGatt = null;
    private BluetoothGattCharacteristic bluetoothGattCharacteristic = null;

    /**
     * Compared against service UUIDs upper-cased in onServicesDiscovered, so these strings must
     * stay in upper case.
     */
    private final String use_service[] ={
            "0000FFF0-0000-1000-8000-00805F9B34FB",
            "3A1BC6E0-FB06-11E1-B9C2-0002A5D5C51B"
    };

    private final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Largest payload per write; 20 bytes is the default ATT MTU of 23 minus its 3-byte header.
     */
    private final int BLE_MAX_SIZE = 20;

    public Bluetooth_LE (Context c){
        context = c;
    }

    /**
     * Only asks for a disconnect and always returns true; the handle is closed and cleared later,
     * when the STATE_DISCONNECTED callback arrives.
     */
    public boolean DisconnectBLE(){
        Log.d(TAG,"DisconnectBLE");
        if(bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }

        return true;
    }

    /**
     * Blocks the caller and returns true once the callback has requested notifications, or false
     * on timeout or interrupt.
     */
    public boolean ConnectBLE(String MacAddress){
        // A flag left from an earlier connection must not end the wait for this one.
        connecting = false;
        BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // autoConnect is false, so Android makes one direct connection attempt instead of waiting
        // in the background for the device.
        bluetoothGatt = bluetoothManager.getAdapter().getRemoteDevice(MacAddress)
                .connectGatt(context.getApplicationContext(), false, bluetoothGattCallback);

        int countlen = 0;
        try {
            while (!connecting){
                Thread.sleep(200);
                // The flag is checked after each 200 ms sleep and the wait ends when countlen
                // reaches 50, that is after 51 sleeps or about 10.2 s.
                if(countlen++ >= 50) {
                    // Giving up releases the GATT client, connected or not.
                    if (bluetoothGatt != null)
                        bluetoothGatt.close();
                    bluetoothGatt = null;
                    return false;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // The status argument is not checked; only the new state decides what happens.
            switch (newState){
                case BluetoothProfile.STATE_CONNECTED:
                    // Discovery is the next step toward setting connecting; its result arrives in
                    // onServicesDiscovered.
                    gatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    // Closing here releases the GATT client, so a later ConnectBLE always starts a
                    // new connection. A late callback of an earlier connection leaves the current
                    // one as it is.
                    gatt.close();
                    if (gatt == bluetoothGatt) {
                        connecting = false;
                        bluetoothGatt = null;
                        bluetoothGattCharacteristic = null;
                    }
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if(status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> services = gatt.getServices();
                for(BluetoothGattService service : services){
                    // The break leaves only this inner loop, so when both services exist, the
                    // later match in getServices order supplies the characteristic; when neither
                    // exists the field stays null and ConnectBLE times out.
                    for (String str: use_service){
                        if(service.getUuid().toString().toUpperCase().equals(str)){
                            List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();
                            // Only the first characteristic of the service is used, for both
                            // writes and notifications.
                            bluetoothGattCharacteristic = characteristicList.get(0);
                            break;
                        }
                    }

                }
                connecting = enableNotifications(bluetoothGattCharacteristic);

            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Runs on a binder thread while BLESend or BLERead may use the list from the caller's
            // thread.
            synchronized (BLE_receive_data) {
                BLE_receive_data.add(characteristic.getValue());
            }
        }
    };

    /**
     * Returns true when the descriptor write has started; the characteristic needs the notify
     * property and the 0x2902 descriptor. writeDescriptor only queues the request, so its
     * completion is not awaited here.
     */
    private final boolean enableNotifications(final BluetoothGattCharacteristic characteristic) {
        if (bluetoothGatt == null || characteristic == null)
            return false;
        int properties = characteristic.getProperties();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0)
            return false;
        bluetoothGatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
        if (descriptor == null)
            return false;
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        return bluetoothGatt.writeDescriptor(descriptor);
    }

    public boolean BLESend(byte[] databyte){
        // Old replies are dropped first so that BLERead returns only what follows this command.
        synchronized (BLE_receive_data) {
            BLE_receive_data.clear();
        }

        // For 45 bytes, times is 2 and last is 5, so the pieces are bytes 0-19, 20-39 and 40-44.
        // For 40 bytes last is 0, so the i == times pass hits continue and two pieces go out. Data
        // of 20 bytes or less is written whole at the end.
        int times = databyte.length/BLE_MAX_SIZE;
        int last = databyte.length%BLE_MAX_SIZE;
        if(databyte.length > (BLE_MAX_SIZE)) {

            byte [] data_20_byte;

            for(int i=0; i<=times ; i++){
                int send_count = 0;
                if(i != times) {
                    data_20_byte = new byte[BLE_MAX_SIZE];
                    for (int j = i * BLE_MAX_SIZE; j < ((i * BLE_MAX_SIZE) + BLE_MAX_SIZE); j++) {
                        data_20_byte[send_count++] = databyte[j];
                    }
                } else if(i == times && last !=0){
                    data_20_byte = new byte[last];
                    for (int j = i * BLE_MAX_SIZE; j < ((i * BLE_MAX_SIZE) + last); j++) {
                        data_20_byte[send_count++] = databyte[j];
                    }
                }else
                    continue;

                // A failed piece stops the loop and returns false; pieces already written stay
                // sent.
                if (!BLEsendcommand(data_20_byte))
                    return false;
            }
            return true;
        }
        return BLEsendcommand(databyte);
    }

    /**
     * Needs a characteristic chosen in a live session. The 300 ms pause paces consecutive pieces,
     * since no onCharacteristicWrite result is awaited.
     */
    private boolean BLEsendcommand(byte []cmd){
        // The characteristic is gone once the printer has dropped the link.
        if (bluetoothGattCharacteristic == null)
            return false;
        bluetoothGattCharacteristic.setValue(cmd);
        try {
            if(!bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic)){
                return false;
            }
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns every payload received since the last BLESend, joined in arrival order, without
     * clearing them. If nothing arrives, the first poll after 300 ms finds size 0 equal to
     * receive_size 0 and an empty array comes back. An interrupt ends the wait early and returns
     * what has arrived so far.
     */
    public byte[] BLERead(){
        int receive_size = 0,totalbyte = 0,new_len = 0,retry = 0;
        boolean wait_receive = true;

        try {
            // wait until no new notification arrives within one interval
            while (wait_receive){
                Thread.sleep(300);

                if(receive_size != BLE_receive_data.size()) {
                    receive_size = BLE_receive_data.size();
                }else
                    wait_receive = false;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        synchronized (BLE_receive_data) {
            for (byte [] data:BLE_receive_data) {
                totalbyte += data.length;
            }
            byte[] newbyte = new byte[totalbyte];

            for (byte[] data : BLE_receive_data) {
                System.arraycopy(data, 0, newbyte, new_len, data.length);
                new_len += data.length;
            }

            return newbyte;
        }
    }
}
