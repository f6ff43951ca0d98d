/*
 * Keeps one Bluetooth LE GATT link to a printer, sends byte arrays to it and collects what it
 * sends back. ConnectBLE starts the connection and polls the volatile connecting flag, which only
 * the callback chain sets: connect, discoverServices, characteristic choice in
 * onServicesDiscovered, enableNotifications, descriptor write, an optional MTU request, then
 * onMtuChanged or the notify path. enableNotifications rewrites the shared Brivenor.BLE_MTU and
 * Brivenor.BLE_MAX_SIZE, and the send path and onDescriptorWrite both read those values. BLESend
 * cuts data into chunks of that size, and BLEsendcommand writes each chunk using one of three
 * pacing modes; flow control depends on bufferAvailable, which printer status text updates. Other
 * incoming packets queue in BLE_receive_data, locked on the list itself, until BLERead joins them.
 */
package com.brivenor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Holds one GATT connection to a printer. Outgoing data is cut into chunks of Brivenor.BLE_MAX_SIZE
 * bytes, and incoming packets are queued for BLERead.
 */
public class Bluetooth_LE {
    private final String TAG = "BLE SDK";

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Current GATT client; it is null before connecting, after a timeout and after this client's
     * disconnect callback, and that callback compares it by identity.
     */
    private BluetoothGatt bluetoothGatt = null;
    /**
     * Target of every write; if it is still null, BLEsendcommand's setValue throws, the catch
     * returns false and nothing is sent.
     */
    private BluetoothGattCharacteristic bluetoothGattCharacteristic = null;
    /**
     * Set only for the 0000A002 service, from its characteristic with the indicate property.
     */
    private BluetoothGattCharacteristic bluetoothGattCharacteristic_Read = null;

    /**
     * Kept in upper case because onServicesDiscovered upper-cases each discovered UUID before
     * comparing; a matching service found later overwrites the write characteristic taken from an
     * earlier one.
     */
    private final String[] use_service = {"0000FFF0-0000-1000-8000-00805F9B34FB"
            ,"3A1BC6E0-FB06-11E1-B9C2-0002A5D5C51B"
            ,"0000A002-0000-1000-8000-00805F9B34FB"};

    /**
     * disconnect only asks the stack to disconnect; closing the client and clearing the fields
     * happen in the STATE_DISCONNECTED callback. The queue is cleared under its lock so a later
     * BLERead returns nothing from this link. The method always returns true.
     */
    public boolean DisconnectBLE() {
        Log.d(TAG, "DisconnectBLE");
        if (bluetoothGatt != null)
            bluetoothGatt.disconnect();
        synchronized(BLE_receive_data) {
            BLE_receive_data.clear();
        }
        return true;
    }

    private Context context = null;

    // constructor
    public Bluetooth_LE(Context _context)
    {
        context = _context;
    }

    /**
     * Volatile because the callback thread writes it while ConnectBLE and the flow-control loop
     * poll it; clearing it on disconnect ends those waits.
     */
    public volatile boolean connecting = false;
    /**
     * Blocks the caller until connecting is set by onMtuChanged or by the notify path of
     * enableNotifications, or until about 10 s pass. It returns false if the wait is
     * interrupted.
     */
    public boolean ConnectBLE(final String _macAddr) {
        macAddr = _macAddr;
        // A flag left from an earlier connection must not end the wait for this one.
        connecting = false;
        final BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(_macAddr);
        //Connect with transport constant TRANSPORT_LE for dual mode device. [Use Java Reflect below API 23]
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            //Call device.connectGatt(android.content.Context context, boolean autoConnect, BluetoothGattCallback callback, int transport)
            bluetoothGatt = device.connectGatt(context.getApplicationContext(), false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
            Log.d("[" + TAG + " Connect]",  "Use new method for dual module");
        }
        else{
            try {
                // Below API 23 the four-argument connectGatt is found by reflection; any failure
                // to find or call it falls back to the three-argument form, which passes no
                // TRANSPORT_LE.
                Method connectGatt = device.getClass().getMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
                bluetoothGatt  = (BluetoothGatt) connectGatt.invoke(device, context.getApplicationContext(), false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
            } catch (Exception e) {
                bluetoothGatt = device.connectGatt(context.getApplicationContext(), false, bluetoothGattCallback);
            }
        }

        // The check runs after each 200 ms sleep and tests timeout before incrementing it, so it
        // first passes on the 51st check, after about 10.2 s; the log then prints 51 * 0.2 = 10.2.
        int timeout = 0;
        try {
            while (!connecting) {
                Thread.sleep(200);
                if (timeout++ >= 50) { // time out 10 Sec
                    Log.d("[" + TAG + " Connect]",  "Timeout " + timeout * 0.2 + " sec");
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

    /**
     * These methods run on the Bluetooth callback thread, not on the caller of ConnectBLE or
     * BLESend, so every sleep inside them delays later callbacks.
     */
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
       @Override
       public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
           super.onConnectionStateChange(gatt, status, newState);

           switch (newState) {
               case BluetoothProfile.STATE_CONNECTED: {
                   try {
                       // This 2 s pause counts against ConnectBLE's 10 s wait.
                       Thread.sleep(2000);
                   } catch (InterruptedException e) { }

                   // The result arrives in onServicesDiscovered.
                   bluetoothGatt.discoverServices();
               }
               break;

               case BluetoothProfile.STATE_DISCONNECTED: {
                   // Closes the gatt that disconnected. A late callback of an earlier connection
                   // leaves the current one as it is.
                   gatt.close();
                   if (gatt == bluetoothGatt) {
                       // Clearing the flag makes the flow-control loop in BLEsendcommand return
                       // false.
                       connecting = false;
                       bluetoothGatt = null;
                       bluetoothGattCharacteristic = null;
                       bluetoothGattCharacteristic_Read = null;
                   }
               }
               break;
           }
       }

       @Override
       public void onServicesDiscovered(BluetoothGatt gatt, int status) {
           super.onServicesDiscovered(gatt, status);
           Log.d("[" + TAG + " Connect]", "gatt Services:" + gatt.getServices().size());

           // On a failed discovery nothing is enabled, so connecting stays false and ConnectBLE
           // times out.
           if (status == BluetoothGatt.GATT_SUCCESS) {
               for (BluetoothGattService gattService : gatt.getServices()) {
                   for (String uuid : use_service) {
                       if (gattService.getUuid().toString().toUpperCase().equals(uuid)) {
                           for (BluetoothGattCharacteristic b : gattService.getCharacteristics()) {
                               // 0000A002 service: separate write and indicate characteristics
                               if (uuid.equals("0000A002-0000-1000-8000-00805F9B34FB")) {
                                   // For 0000A002 the loop keeps going, so the last characteristic
                                   // with each property wins.
                                   if ((b.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                                       bluetoothGattCharacteristic = b;
                                   }

                                   if ((b.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE)> 0) {
                                       bluetoothGattCharacteristic_Read = b;
                                   }
                                   continue;
                               }

                               // For the other services the first characteristic with write or
                               // write-without-response is taken; the break leaves only that
                               // service's characteristic loop.
                               if (((b.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE)
                                       | (b.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) > 0) {
                                   bluetoothGattCharacteristic = b;
                                   break;
                               }
                           }
                       }
                   }
               }
               // The write characteristic goes first so that, for 0000A002, its WRITE path sets
               // BLE_MTU to 512 before the read characteristic's descriptor write reaches
               // onDescriptorWrite, which tests that value. A null characteristic returns false
               // and connecting is never set.
               enableNotifications(bluetoothGattCharacteristic);
               if (null != bluetoothGattCharacteristic_Read) {
                   enableNotifications(bluetoothGattCharacteristic_Read);
               }
           }
       }

       @Override
       public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
           super.onCharacteristicWrite(gatt, characteristic, status);
       }

       @Override
       public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
           super.onCharacteristicChanged(gatt, characteristic);

           byte[] raw = characteristic.getValue();

           // Decoded with the platform charset only to match status text; the raw bytes are what
           // get queued.
           String data = new String(raw, 0, raw.length);
           Log.d("[" + TAG + " Handshake]",  "Received String: " + data);

           // These replies follow the ~S,BUFUSAGEWARNING command. Any packet containing either
           // text only toggles bufferAvailable and is never queued.
           if (data.contains("Data buffer is full")) {
               bufferAvailable = false;
           } else if (data.contains("Data buffer isn't full")) {
               bufferAvailable = true;
           } else {
               // Locked because BLERead and DisconnectBLE use the same list from other threads.
               synchronized(BLE_receive_data) {
                   BLE_receive_data.add(raw);
               }
           }

           Log.d("[" + TAG + " Handshake]",  "bufferAvailable: " + bufferAvailable);
       }
       //BLE_MTU and BLE_MAX_SIZE settings should be match in used code.
       @Override
       public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
           super.onMtuChanged(gatt, mtu, status);

           // Set whatever the status, which releases ConnectBLE even if the MTU exchange failed.
           // The warning command is sent only when the negotiated MTU equals Brivenor.BLE_MTU.
           connecting = true;
           // Example: requested 512 but granted 247 gives no warning command, so the printer sends
           // no status text and bufferAvailable keeps its current value.
           if (BluetoothGatt.GATT_SUCCESS == status && Brivenor.BLE_MTU == mtu) {
               // At this point BLE_MAX_SIZE is 500, so the 20-byte command is written in one
               // fixed-delay call, which sleeps 100 ms on the callback thread.
               BLESend("~S,BUFUSAGEWARNING\r\n".getBytes()); //Enable buffer usage information. For Data buffer is full. / Data buffer isn't full.
               Log.d("[" + TAG + " Handshake]",  "Send: ~S,BUFUSAGEWARNING");
           }
       }

       @Override
       public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
           // The superclass method is called only from API 26, where it exists.
           if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
               super.onPhyUpdate(gatt, txPhy, rxPhy, status);
           }
       }

       @Override
       public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
           super.onDescriptorWrite(gatt, descriptor, status);

           if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
               // An MTU is requested only after the ESP32 path has set 512, so otherwise
               // onMtuChanged never fires here and connecting must come from the notify path.
               if (Brivenor.BLE_MTU == 512) {
                   bluetoothGatt.requestMtu(Brivenor.BLE_MTU);
               }
           }
       }
    };

    private String macAddr;

    /**
     * The standard Client Characteristic Configuration descriptor, 0x2902.
     */
    private final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Properties are tested in the order indicate, notify, write, and only the first match acts. A
     * descriptor branch returns the result of queueing the descriptor write, not of completing it.
     */
    private final boolean enableNotifications(BluetoothGattCharacteristic characteristic) {
        if (null == bluetoothGatt || null == characteristic){
            Log.d("[" + TAG + " Connect]",  "No matching char");
            return false;
        }

        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0){
            bluetoothGatt.setCharacteristicNotification(characteristic, true);
            // Takes the first descriptor in the list, where the notify branch looks it up by UUID.
            BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);
            if (null != descriptor) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                return bluetoothGatt.writeDescriptor(descriptor);
            }
            return false;
        }
        else if((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0){
            // Drops to the default 23-byte MTU minus the 3-byte ATT header, so chunks are 20
            // bytes.
            Brivenor.BLE_MTU = 23;
            Brivenor.BLE_MAX_SIZE = Brivenor.BLE_MTU - 3;
            bluetoothGatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
            if (null != descriptor) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // Set before the write, so ConnectBLE returns without any MTU exchange.
                connecting = true;
                return bluetoothGatt.writeDescriptor(descriptor);
            }
            return false;
        }
        // for ESP 32
        else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) !=0){
            // Only for the 0000A002 service
            if (characteristic.getService().getUuid().toString().equalsIgnoreCase("0000A002-0000-1000-8000-00805F9B34FB")) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    Brivenor.BLE_MTU = 512;
                    // 512 - 12 gives 500-byte chunks.
                    Brivenor.BLE_MAX_SIZE = Brivenor.BLE_MTU - 12;

                    try {
                        Log.d("[" + TAG + " Connect]", "Set ESP32 Phy/Priority");
                        // These sleeps run on the callback thread, between PHY and priority
                        // requests.
                        Thread.sleep(100);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            if (mBluetoothAdapter.isLe2MPhySupported()) {
                                bluetoothGatt.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
                                Thread.sleep(100);
                            }
                        }
                        bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    } catch (Exception e) {
                        return false;
                    }
                }

                // Returns true without writing a descriptor, so this branch itself triggers no
                // onDescriptorWrite.
                return true;
            }
            return false;
        }

        return false;
    }

    /**
     * The outcome arrives in onMtuChanged, which also sets connecting; Brivenor.BLE_MTU is not
     * changed here, so chunk size stays the same.
     */
    public boolean setBLEMTU(int mtu){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            return bluetoothGatt.requestMtu(mtu);
        }
        return false;
    }

    //BLESend - Send data array to printer
    public boolean BLESend(byte[] databyte) {
        // A delay of 100 selects the fixed-delay mode.
        return BLESend(databyte,100);
    }

    /**
     * Example with BLE_MAX_SIZE 20: 45 bytes gives total 2 and remainder 5, so chunks of 20, 20
     * and 5 are sent. With 40 bytes remainder is 0 and the last pass is skipped. Sending stops at
     * the first failed chunk, and earlier chunks stay sent. delay 0 means flow control, below 0
     * means retry with no delay, above 0 means sleep delay ms after each attempt.
     */
    public boolean BLESend(byte[] databyte, int delay) {
        // A payload of exactly BLE_MAX_SIZE bytes, or less, goes out in one write.
        if (databyte.length > Brivenor.BLE_MAX_SIZE) {
            byte[] chunk;
            int total = databyte.length / Brivenor.BLE_MAX_SIZE;
            int remainder = databyte.length % Brivenor.BLE_MAX_SIZE;

            // count runs up to total inclusive so the last pass can carry the remainder.
            for (int count = 0; count <= total; count++) {
                int buff_num = 0;
                if (count != total) {
                    chunk = new byte[Brivenor.BLE_MAX_SIZE];
                    for (int i = count * Brivenor.BLE_MAX_SIZE; i < (count * Brivenor.BLE_MAX_SIZE) + Brivenor.BLE_MAX_SIZE; i++) {
                        chunk[buff_num++] = databyte[i];
                    }
                }
                else if (count == total && remainder != 0){ //Remaining data
                    chunk = new byte[remainder];
                    for (int i = count * Brivenor.BLE_MAX_SIZE; i < (count * Brivenor.BLE_MAX_SIZE) + remainder; i++) {
                        chunk[buff_num++] = databyte[i];
                    }
                }
                else{
                    continue;
                }

                if (!BLEsendcommand(chunk, delay)) {
                    return false;
                }
            }
            return true;
        } else {
            return BLEsendcommand(databyte, delay);
        }
    }

    private boolean BLEsendcommand(byte[] chunk) {
        if (Brivenor.BLE_MTU == 512 ) { //ESP32
            return BLEsendcommand(chunk, -1);
        } else {
            return BLEsendcommand(chunk, 100);
        }
    }

    /**
     * A thrown exception, including an interrupted sleep, gives false. dataSent grows only after a
     * write is accepted.
     */
    private boolean BLEsendcommand(byte[] chunk, int delay) {
        try {
            bluetoothGattCharacteristic.setValue(chunk);
            boolean status;
            if (delay == 0){ //Software flow control.
                int count = 0;
                //Wait while the printer buffer is full or the device is busy.
                while (true) {
                    // The link has dropped.
                    if (!connecting) return false;

                    // Waits with no time limit while the printer reports a full buffer.
                    if (!bufferAvailable) {
                        // Polls every 100 ms with no limit; only a drop of connecting ends this
                        // wait.
                        Thread.sleep(100);
                        continue;
                    }

                    // isDeviceBusy reads a private field of BluetoothGatt and reports false if the
                    // field cannot be read.
                    if (!isDeviceBusy()) {
                        break;
                    }

                    // count tracks roughly the milliseconds waited: 1 ms polls until count reaches
                    // 1001, about 1 s, then 10 s sleeps, each adding 10000.
                    if (count > 1000) {
                        Log.d("[" + TAG + " Write]", "Write Delay [10000] " + count);
                        Thread.sleep(10000);
                        count+=10000;
                    } else {
                        Thread.sleep(1);
                        count+=1;
                    }
                }

                // Retries until the stack accepts the write, with no limit; the other two modes
                // retry the same way.
                do {
                    status = bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
                    Thread.sleep(1);
                    if(!status){
                        Log.d("["+TAG+" Write]", "Write " + String.valueOf(status) + ". Delay " + count);
                    }
                }while(!status);
                Log.d("["+TAG+" Write]", "Write " + String.valueOf(status));
            }
            else if (delay < 0){ //ESP32 devices.
                // Pauses 1 ms after each attempt.
                status = false;
                do{
                    status = bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
                    Thread.sleep(1);
                    if(!status){
                        Log.d("BLE SDK Write TEST", "Write " + String.valueOf(status) + ". Delay " + delay);
                    }
                }while(!status);
                Log.d("BLE SDK Write TEST", "Write " + String.valueOf(status) + ". Delay " + delay);
            }
            else{ //Fixed delay after each write.
                // Sleeps delay ms after every attempt, successful ones included; at 20-byte chunks
                // and delay 100, 45 bytes take at least 300 ms.
                status = false;
                do{
                    status = bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
                    Log.d("BLE SDK Write TEST", "Write " + String.valueOf(status) + ". Delay " + delay);
                    Thread.sleep(delay);
                    if(!status){
                        Log.d("BLE SDK Write TEST", "Write " + String.valueOf(status) + ". Delay " + delay);
                    }
                }while(!status);
            }
        }
        catch (Exception ex){
            Log.d("["+TAG+" Write]", "Write exception: " + ex.getMessage());
            return false;
        }
        // A running total of accepted bytes that this class never resets.
        dataSent = dataSent + chunk.length;
        return true;
    }
    public int dataSent = 0;
    /**
     * Starts true so sending can begin before any status text arrives.
     */
    public volatile boolean bufferAvailable = true;
    public String bufAvaString = "";

    /**
     * Every access in the locked blocks synchronizes on this list object.
     */
    private ArrayList<byte[]> BLE_receive_data = new ArrayList<>();

    /**
     * Polls every 300 ms and stops after three polls that find the size unchanged. The counter is
     * not reset when new packets arrive. With no data, the three polls take 900 ms and the result
     * is an empty array, not null.
     */
    public byte[] BLERead() {
        byte[] newbyte = null;

        boolean wait_receive = true;
        int receive_size = 0;
        int count = 0;
        try {
            while (wait_receive) { // to check if data receive complete.
                Thread.sleep(300);
                if (receive_size != BLE_receive_data.size()) {
                    receive_size = BLE_receive_data.size();
                } else {
                    if (count++ > 1) {
                        wait_receive = false;
                    }
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait early, but whatever is queued is still returned.
            e.printStackTrace();
        }

        // Summing, copying and clearing share one lock, so a packet added mid-way cannot overflow
        // newbyte or be lost.
        synchronized(BLE_receive_data) {
            int len = 0;
            for (byte[] b : BLE_receive_data) {
                len += b.length;
            }

            newbyte = new byte[len];

            int new_len = 0;
            for (byte[] b : BLE_receive_data) {
                System.arraycopy(b, 0, newbyte, new_len, b.length);
                new_len = new_len + b.length;
            }
            BLE_receive_data.clear();
        }
        return newbyte;
    }

    /**
     * Returns false when the field is missing or inaccessible, so flow control then treats the
     * device as idle.
     */
    private boolean isDeviceBusy() {
        boolean wIsDeviceBusy = false;

        try
        {
            wIsDeviceBusy = (Boolean)readField(bluetoothGatt, "mDeviceBusy");

        } catch (NoSuchFieldException e)
        {
            e.printStackTrace();
        } catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        return wIsDeviceBusy;
    }
    private Object readField(Object instance, String name)
            throws NoSuchFieldException, IllegalAccessException
    {
        Field mfield;
        // getDeclaredField searches only the runtime class itself, not its superclasses.
        mfield = instance.getClass().getDeclaredField(name);
        mfield.setAccessible(true);
        return mfield.get(instance);
    }
}
