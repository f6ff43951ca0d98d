/*
 * Builds command bytes for a label printer and writes them over one static link, which openport
 * chooses from Wi-Fi, classic Bluetooth, USB or BLE. Bitmaps from PNG files, PDF pages and
 * rendered text are turned to gray, then thresholded or dithered. They are then packed one bit per
 * pixel, either into Q or QA raster commands or into a 1-bit BMP uploaded with ~EB or ~Eb. Every
 * sending call ends in sendFunction and every reply comes from ReadFunction, and both pick their
 * path by testing the connected, usb and ble flags in that order. getMainContext must run before a
 * USB or BLE openport, because both use the stored Context. Static scratch fields such as total,
 * buf, datastream and bmpbyteArray are shared between helpers, so calls are expected one at a
 * time.
 */
package com.brivenor;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Static wrapper over one printer link at a time. The flags pick the active link: connected
 * covers Wi-Fi and classic Bluetooth, which both write to goutStream; usb covers USB; ble covers
 * BLE. openport sets the chosen flag and clears the other two. Each Cmd_ method only builds
 * command bytes, and the method of the same name without the prefix sends them on the open link.
 * All state is static, so a process holds a single link.
 */
public class Brivenor {

    /**
     * Tag for every Log call here. The debug and verbose flags gate most of those calls, but
     * ReadFunction logs the available byte count whether or not either flag is set.
     */
    @SuppressLint("NewApi")
    private static final String TAG = "Brivenor JAR";

    /**
     * Set by openport for both Wi-Fi and Bluetooth. sendFunction and ReadFunction test it
     * before usb and ble.
     */
    private static boolean connected = false;
    /**
     * Set when set_USB finds, opens and claims the printer interface. sendFunction and
     * ReadFunction use the USB endpoints only when connected is false.
     */
    private static boolean usb = false;
    /**
     * True after Bluetooth_LE.ConnectBLE succeeds. It is the last link that sendFunction and
     * ReadFunction test.
     */
    private static boolean ble = false;
    /**
     * debug gates the per-command log lines and verbose gates link and file logging. Both change
     * only through debug(int).
     */
    private static boolean debug = false;
    private static boolean verbose = false;
    /**
     * Read by openBT and closeBT to choose the insecure RFCOMM socket over the secure one. Set it
     * before openport and keep it unchanged until close, because closeBT closes only the socket
     * that matches its current value.
     */
    public static boolean Insb = false;
    /**
     * Write stream shared by Wi-Fi and classic Bluetooth. close() drops this reference before it
     * closes the socket that owns the stream.
     */
    private static OutputStream goutStream = null;
    /**
     * Input side of the same socket, polled by ReadFunction with available() and read().
     */
    private static InputStream mmInStream = null;
    /**
     * Service record UUID passed to both RFCOMM socket factories in openBT.
     */
    private static final UUID MY_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Filled by readFileonce, then copied by its caller into an array trimmed to the returned
     * length. That copy must happen before any other file read reuses this field.
     */
    private static byte[] buf;

    // ***************************************************************************************************
    // get Main Class context
    private static Context ct;

    /**
     * Stores the Context that set_USB uses for UsbManager and the permission PendingIntent, and
     * that openport hands to each new Bluetooth_LE. Call it before opening USB or BLE.
     */
    public static void getMainContext(Context context) {
        ct = context;
    }

    /**************************************************************************************************
     * @brief enable or disable debug msg in logcat
     * @param select
     *        0 -> Debug Off
     *        1 -> debug, print out debug msg on each command executing
     *        2 -> verbose, print out debug msg of comunication interface and file operation message.
     *        3 -> debug + verbose
     */
    public static void debug(int select) {
        // Values outside 0 to 3 match no case and leave both flags as they were.
        switch (select) {
            case 0:
                debug = false;
                verbose = false;
                break;
            case 1:
                debug = true;
                verbose = false;
                break;
            case 2:
                debug = false;
                verbose = true;
                break;
            case 3:
                debug = true;
                verbose = true;
                break;
        }
        if (debug) Log.d(TAG, "debug()");

    }

    /**************************************************************************************************
     * @brief open connection of printer. support USB ,Bluetooth, Bluetooth Low Energy, and WiFi approach.
     * @details printer address is specified here. for WiFi approach, it require IP address and optional PortID ("%IPAddress:%PortID").
     * @param  address
     *          1. BD Address("%BTMACAddress")
     *          2. IP Address:PortID("%WIFIIPAddress:%PortID")
     *          3. BLE Address("%BLEMACAddress")
     *          USB ignores the address.
     * @param  connect
     *        value will be USB, Bluetooth ,Bluetooth LE, or WIFI configuration define
     * @return true on success, otherwise false
     */
    public enum connectionType {None, WiFi, BT, USB, BLE}
    /**
     * Passes the enum ordinal, so the order None, WiFi, BT, USB, BLE must stay aligned with case
     * numbers 0 to 4 in the int overload.
     */
    public static boolean openport(String address, connectionType type){
        return  openport(address, type.ordinal());
    }

    /**
     * Each known branch sets its own flag and clears the other two. Zero and any other unknown
     * value match no case and return false without touching the current flags.
     */
    public static boolean openport(String address, int connect) {
        if (debug)
            Log.d(TAG, "open()");
        switch (connect) {
            case 1:
                if (debug)
                    Log.d(TAG, "Wifi");
                // Replaces the calling thread's policy with one that only logs disk and network
                // access. It also sets a process-wide VM policy that kills the process when a
                // leaked SQLite object is detected.
                StrictMode.ThreadPolicy policy = new
                        StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites()
                        .detectNetwork().penaltyLog().build();
                StrictMode.setThreadPolicy(policy);
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build());
                // connected takes openWiFi's result directly, so a failed attempt also marks the
                // shared Wi-Fi and Bluetooth path as closed.
                connected = openWiFi(address);
                usb = false;
                ble = false;
                return connected;
            case 2:
                if (debug)
                    Log.d(TAG, "Bluetooth");
                // Bluetooth shares the connected flag with Wi-Fi because both write through
                // goutStream and read through mmInStream.
                connected = openBT(address);
                usb = false;
                ble = false;
                return connected;
            case 3:
                if (debug)
                    Log.d(TAG, "USB");
                // set_USB returns false while the permission request is still pending. A later
                // openport, made after the user grants access, is what completes the connection.
                usb = set_USB();
                connected = false;
                ble = false;
                return usb;
            case 4:
                if (debug)
                    Log.d(TAG, "BLE");
                // A fresh Bluetooth_LE is built from ct on every BLE open, and any earlier
                // instance is simply replaced. Only close() calls DisconnectBLE.
                bluetooth_le = new Bluetooth_LE(ct);
                ble = bluetooth_le.ConnectBLE(address);
                connected = false;
                usb = false;
                return ble;
        }
        return false;
    }

    /**************************************************************************************************
     * @brief Close connection of printer and clear Valuable
     * @return true on success, otherwise false
     * @throws IOException
     */
    public static boolean close() throws IOException {
        if (debug)
            Log.d(TAG, "close()");
        // Only the stream references are dropped here; the socket close below is what actually
        // shuts the streams.
        goutStream = null;
        mmInStream = null;
        // Links are checked in the order Wi-Fi socket, Bluetooth sockets, BLE object, USB
        // connection, and only the first one found is closed. The connected, usb and ble flags are
        // not consulted to choose.
        if (WFsocket != null){
            return closeWiFi();
        }
        else if (btSocket != null || btInsecureSocket != null){
            return closeBT();
        }
        else if(bluetooth_le != null){
            return closeBLE();
        }
        else{
            // This branch closes the connection that set_USB opened, and returns false when
            // there is none.
            if (usbDeviceConnection != null)
                return closeUSB();
            return false;
        }
    }

    // **************************************************************************************************
    private static BluetoothAdapter btAdapter = null;
    /**
     * Only one of btSocket and btInsecureSocket is assigned per open, chosen by Insb. openBT nulls
     * both after a failed connect.
     */
    private static BluetoothSocket btSocket = null;
    private static BluetoothSocket btInsecureSocket = null;
    /**
     * Non-null from a successful connect in openWiFi until closeWiFi. close() uses it to recognise
     * the Wi-Fi link.
     */
    private static Socket WFsocket = null;
    private static InetAddress server = null;
    private static File file;
    private static FileInputStream datastream;
    /**
     * Default raw port. openWiFi replaces it when the address carries a port part after a single
     * colon.
     */
    private static int port = 9100;
    /**
     * Static result of Cmd_setup, reassigned by each call before its bytes are taken.
     */
    private static String total;
    /**
     * Byte list that BMPformat creates anew on each call and that addshortbyte and addintbyte
     * append to. It must exist before those helpers run.
     */
    private static ArrayList<Byte> bmpbyteArray = null;
    /**
     * Set by a BLE openport and cleared by closeBLE. The BLE status getters check it for null, but
     * setBLEMTU does not.
     */
    private static Bluetooth_LE bluetooth_le = null;

    /**
     * Public and written by setBLE; nothing in this class reads it.
     */
    public static int BLE_MAX_SIZE = 20;  // Sent data size per time. Default value is 20.
    /**
     * sendFunction(byte[]) compares it with 512 to choose the BLE pacing delay: -1 at exactly 512,
     * and 100 for any other value.
     */
    public static int BLE_MTU = 512; // The real BLE data size. Default value is 512.
    /**
     * Returns the list from UDP_ScanPrinter.Scan unchanged.
     */
    public static ArrayList<String> WiFiPrinterSearch() {
        return new UDP_ScanPrinter().Scan();
    }


    /**
     * Every sendCommand variant appends CRLF. This one and the next encode with the platform
     * default charset.
     */
    public static boolean sendCommand(String messages, int delay){
        if (debug)Log.d(TAG, "sendCommand()");
        return sendFunction((messages + "\r\n").getBytes(), delay);
    }
    public static boolean sendCommand(String messages) {
        if (debug)Log.d(TAG, "sendCommand()");
        return sendFunction((messages + "\r\n").getBytes());
    }
    /**
     * Encodes with the named charset instead. An unknown name returns false and sends nothing.
     */
    public static boolean sendCommand(String messages, String code) {
        if (debug)Log.d(TAG, "UTF8_2_other()");
        try {
            return sendFunction((messages + "\r\n").getBytes(code));
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }
    /**
     * Same as sendFunction apart from the verbose log line. The delay only has an effect on the
     * BLE path.
     */
    public static boolean writeByte(byte[] gmsgBuffer, int delay) {
        if (verbose)
            Log.e(TAG, "send Bytes");
        return sendFunction(gmsgBuffer, delay);
    }
    public static boolean writeByte(byte[] gmsgBuffer) {
        // sent data by Bytes
        if (verbose)
            Log.e(TAG, "send Bytes");
        return sendFunction(gmsgBuffer);
    }
    /**
     * Decodes the reply with the default charset into message[0], so the array needs at least one
     * slot. Returns the length in chars, not bytes. With no reply it returns 0 and leaves
     * message[0] untouched, while an empty USB reply sets it to an empty string.
     */
    public static int read(String message[]) {
        byte[] bytes = ReadFunction();
        if (bytes != null) {
            message[0] = new String(bytes, 0, bytes.length);
            return message[0].length();
        }
        return 0;
    }
    /**
     * Copies the whole reply into data, so data must be at least as long as the reply or the copy
     * throws ArrayIndexOutOfBoundsException. Returns the number of bytes copied.
     */
    public static int readByte(byte[] data) {
        byte[] bytes = ReadFunction();
        if (bytes != null) {
            for (int i = 0; i < bytes.length; i++)
                data[i] = bytes[i];
            return bytes.length;
        }
        return 0;
    }
    /**
     * Only stores the two public fields; it does not touch the BLE object.
     */
    public static void setBLE(int mtu, int size){
        BLE_MTU = mtu;
        BLE_MAX_SIZE = size;

    }
    /**
     * Delegates to the open BLE object. Before a BLE openport, bluetooth_le is null and this call
     * throws NullPointerException.
     */
    public static boolean setBLEMTU(int value){
        return bluetooth_le.setBLEMTU(value);
    }
    /**
     * Each BLE getter returns a fixed default, false or -1, when no BLE object exists, so callers
     * can poll before connecting.
     */
    public static boolean getBLEStatus(){
        if (bluetooth_le == null)
            return false;
        return bluetooth_le.connecting;
    }
    public static boolean getBLEThroughputStatus(){
        if (bluetooth_le == null)
            return false;
        return bluetooth_le.bufferAvailable;
    }
    public static int getBLEDataSent(){
        if (bluetooth_le == null)
            return -1;
        return bluetooth_le.dataSent;
    }
    public static void resetBLEDataSent(){
        if (bluetooth_le == null)
            return;
        bluetooth_le.dataSent = 0;
    }
    /**************************************************************************************************
     * @brief set label length, gap, darkness, printing speed and label top
     * @param mm
     *          label length
     * @param gap
     *          gap value
     * @param dark
     *          darkness
     * @param speed
     *          printing speed
     * @param mode
     *          0 -> "^Qmm,gap"
     *          1 -> "^Qmm,0,gap"
     *          2 -> "^Qmm,gap,top"
     * @param top
     *          only used when mode == 2
     */
    public static boolean setup(String mm, String dark, String speed, String mode, String gap, String top){
        // Sends through writeByte, so the default delay chosen in sendFunction applies.
        return writeByte(Cmd_setup(mm, dark, speed, mode, gap, top));
    }
    /**
     * Builds three CRLF-ended lines: ^Q with length and gap, ^H with darkness and ^S with speed.
     * For mm 50, gap 3, dark 10, speed 4 and mode 0 the result is ^Q50,3 then ^H10 then ^S4.
     */
    public static byte[] Cmd_setup(String mm, String dark, String speed, String mode, String gap, String top) {
        if (debug) Log.d(TAG, "setup()");
        // mode is parsed for each test, so a non-numeric mode throws NumberFormatException. Mode 1
        // puts a literal 0 between length and gap, and mode 2 adds top after the gap.
        if (Integer.parseInt(mode) == 0) {
            total = "^Q" + mm + "," + gap + "\r\n^H" + dark + "\r\n^S" + speed + "\r\n";
        }
        if (Integer.parseInt(mode) == 1) {
            total = "^Q" + mm + ",0," + gap + "\r\n^H" + dark + "\r\n^S" + speed + "\r\n";
        }
        if (Integer.parseInt(mode) == 2) {
            total = "^Q" + mm + "," + gap + "," + top + "\r\n^H" + dark + "\r\n^S" + speed + "\r\n";
        }
        return total.getBytes();
    }


    /**************************************************************************************************
     * @brief send Cmd file to printer
     * @param filepath
     * @throws FileNotFoundException
     */
    public static boolean printCmdFile(String filepath) throws FileNotFoundException {
        return writeByte(Cmd_printCmdFile(filepath));
    }
    /**
     * Reads the file into buf through the static datastream, then keeps only the bytes actually
     * read. The content goes out as is, with no header or terminator added.
     */
    public static byte[] Cmd_printCmdFile(String filepath) throws FileNotFoundException {
        if (debug) Log.d(TAG, "printCmdFile()");
        // file and datastream are static fields; readFileonce below reads this stream and closes
        // it.
        file = new File(filepath);
        datastream = new FileInputStream(file);
        byte[] getFileByte = new byte[readFileonce()];
        if (verbose)
            Log.d(TAG, Integer.toString(getFileByte.length));

        // buf holds 65536 bytes, but only the first length bytes came from the file, so only those
        // are copied.
        for (int a = 0; a < getFileByte.length; a++)
            getFileByte[a] = buf[a];

        return getFileByte;
    }

    /**************************************************************************************************
     * @brief download image to printer
     * @details deletes any image of the same name in the printer first.
     * @param filePath
     *            bmp, pcx or png file
     * @param imageName
     *            image name in printer
     * @throws FileNotFoundException
     */
    public static boolean loadImage(String filePath, String imageName) throws FileNotFoundException {
        // Calls sendFunction directly, which behaves like writeByte without its verbose log line.
        return sendFunction(Cmd_loadImage(filePath, imageName));
    }
    /**
     * The extension test matches only all-lowercase or all-uppercase endings. A name ending in Bmp
     * leaves getFileByte null and ends in FileNotFoundException.
     */
    public static byte[] Cmd_loadImage(String filePath, String imageName) throws FileNotFoundException {
        if (debug) Log.d(TAG, "loadImage()");
        byte[] getFileByte = null;
        String headcmd = null;

        // BMP and PCX files are read raw and sent unchanged after an ~EB or ~EP header. The length
        // field in the header is the number of bytes read.
        if (filePath.endsWith("bmp") || filePath.endsWith("BMP")) {
            getFileByte = ImageFile(filePath);
            headcmd = "~EB," + imageName + "," + getFileByte.length + "\r\n";
        } else if (filePath.endsWith("pcx") || filePath.endsWith("PCX")) {
            getFileByte = ImageFile(filePath);
            headcmd = "~EP," + imageName + "," + getFileByte.length + "\r\n";
        } else if (filePath.endsWith("png") || filePath.endsWith("PNG")) {
            // PNG files are decoded, flattened to gray by setPNG with transparent pixels made
            // white, then thresholded into a 1-bit BMP and sent with ~Eb.
            getFileByte = BMPformat(setPNG(BitmapFactory.decodeFile(filePath)));
            headcmd = "~Eb," + imageName + "," + getFileByte.length + "\r\n";
        }
        if (getFileByte == null) throw new FileNotFoundException();

        // A delete command for the same name goes first, so the upload replaces any stored graphic
        // of that name.
        byte[] delBytes = ("~MDELG," + imageName + "\r\n").getBytes();
        byte[] headBytes = headcmd.getBytes();

        // The buffer is allocated to the exact total, so array() returns exactly the command bytes
        // with no spare room.
        ByteBuffer byteBuffer = ByteBuffer.allocate(
                delBytes.length +
                        headBytes.length +
                        getFileByte.length +
                        "\r\n".getBytes().length );
        byteBuffer.put(delBytes);
        byteBuffer.put(headBytes);
        byteBuffer.put(getFileByte);
        byteBuffer.put("\r\n".getBytes());

        return byteBuffer.array();
    }

    /**************************************************************************************************
     * @brief loadImage by ImageDithering
     * @param filePath == FullPath
     * @param imageName
     * @param dithering
     * @throws FileNotFoundException
     */
    public static boolean loadImage(String filePath, String imageName, ImageDithering dithering) throws FileNotFoundException {
        return writeByte(Cmd_loadImage(filePath, imageName, dithering));
    }
    /**
     * Loads the file as a Bitmap, turns every pixel black or white by the chosen method, and wraps
     * the result as a 1-bit BMP. That BMP is framed by a delete command and an ~EB header.
     */
    public static byte[] Cmd_loadImage(String filePath, String imageName, ImageDithering dithering) throws FileNotFoundException {
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        // decodeFile returns null for a missing or undecodable file, and both cases are reported
        // as FileNotFoundException.
        if (bitmap == null) throw new FileNotFoundException();

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // None, Cluster and Dipersed threshold each pixel on its own through GetGrayDither.
        // Diffusion instead passes each pixel's leftover darkness to neighbours not yet visited.
        switch (dithering) {
            case None:
            case Cluster:
            case Dipersed:
                // Dithering to gray menu
                for (int h = 0; h < height; h++) {
                    for (int w = 0; w < width; w++) {
                        pixels[h * width + w] = GetGrayDither(pixels[h * width + w], w, h, dithering);
                    }
                }
                break;
            case Diffusion:
                // Example: a gray level of 200 adds 55 darkness. 55 is under 255, so the pixel
                // turns white and Error is 55/16 = 3. That sends 21 to the next pixel, 15 below, 9
                // below-left and 3 below-right.
                int ErrorLevel[][] = new int[width][height];
                for (int y = 0; y < height; y++) {
                    if ((y & 1) == 0) // even number
                    {
                        for (int x = 0; x < width; x++) {
                            int rgb = pixels[y * width + x];
                            ErrorLevel[x][y] += (255 - GetGrayLevel(rgb));
                            // A cell at 255 or more prints black and keeps only the excess. A
                            // level of 40 adds 215, and with 40 more arriving from neighbours it
                            // reaches 255 and leaves 0.
                            if (ErrorLevel[x][y] >= 255) {
                                ErrorLevel[x][y] -= 255;
                                pixels[y * width + x] = 0xFF000000;
                            } else {
                                pixels[y * width + x] = 0xFFFFFFFF;
                            }

                            // Integer division drops up to 15 units per pixel. The four shares, 7,
                            // 5, 3 and 1 sixteenths, together hand on at most the cell's residual,
                            // and the cell itself is not read again.
                            int Error = ErrorLevel[x][y] / 16;
                            // right
                            if (x < width - 1) {
                                ErrorLevel[x + 1][y] += 7 * Error;
                            }
                            if (y < height - 1) {
                                // down
                                ErrorLevel[x][y + 1] += 5 * Error;
                                if (x > 0) {
                                    ErrorLevel[x - 1][y + 1] += 3 * Error;
                                }
                                if (x < width - 1) {
                                    ErrorLevel[x + 1][y + 1] += 1 * Error;
                                }
                            }

                        }
                    } else {
                        // Odd rows run right to left, so the 7/16 share goes to x-1 and the two
                        // diagonal shares swap sides.
                        for (int x = width - 1; x >= 0; x--) {
                            int rgb = pixels[y * width + x];
                            ErrorLevel[x][y] += (255 - GetGrayLevel(rgb));
                            if (ErrorLevel[x][y] >= 255) {
                                ErrorLevel[x][y] -= 255;
                                pixels[y * width + x] = 0xFF000000;
                            } else {
                                pixels[y * width + x] = 0xFFFFFFFF;
                            }

                            int Error = ErrorLevel[x][y] / 16;
                            // left
                            if (x > 0) {
                                ErrorLevel[x - 1][y] += 7 * Error;
                            }
                            if (y < height - 1) {
                                // down
                                ErrorLevel[x][y + 1] += 5 * Error;
                                if (x < width - 1) {
                                    ErrorLevel[x + 1][y + 1] += 3 * Error;
                                }
                                if (x > 0) {
                                    ErrorLevel[x - 1][y + 1] += 1 * Error;
                                }
                            }
                        }
                    }
                }
                break;
        }

        // The dithered pixels are pure opaque black or white, so BMPformat's brightness test above
        // 127 maps them exactly.
        Bitmap bitmapdither = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmapdither.setPixels(pixels, 0, width, 0, 0, width, height);
        byte[] bmpBytes = BMPformat(bitmapdither);

        byte[] delBytes = ("~MDELG," + imageName + "\r\n").getBytes();
        // This header ends with a bare LF, while the other Cmd_loadImage ends its header with
        // CRLF.
        byte[] headBytes = ("~EB," + imageName + "," + bmpBytes.length + "\n").getBytes();

        ByteBuffer byteBuffer = ByteBuffer.allocate(
                delBytes.length +
                headBytes.length +
                bmpBytes.length +
                "\r\n".getBytes().length );

        byteBuffer.put(delBytes);
        byteBuffer.put(headBytes);
        byteBuffer.put(bmpBytes);
        byteBuffer.put("\r\n".getBytes());

        return byteBuffer.array();
    }

    /**************************************************************************************************
     * @brief load all page by putImage
     * @details check and set label size before printing. this method only execute on android
     *          5.0(API level 21) or later!
     * @param filePath
     * @param printerDPI
     *          printer resolution
     * @param width
     *          picture output width, unit mm
     * @param dithering
     *          None, Cluster, Dipersed, Diffusion
     */
    public static boolean printPDF(String filePath, int printerDPI, int width, ImageDithering dithering) {
        // Passes degrees 0 and height 0, so the height follows the page's aspect ratio.
        return printPDF(filePath, printerDPI, 0, width, 0, dithering);
    }

    /**************************************************************************************************
     * @brief load all page by putImage
     * @details check and set label size before printing. this method only execute on android
     *          5.0(API level 21) or later!
     * @param filePath
     * @param printerDPI
     *          printer resolution
     * @param degrees
     *          Print direction.
     * @param width
     *          picture output width, unit mm
     * @param height
     *          picture output height, unit mm
     * @param dithering
     *          None, Cluster, Dipersed, Diffusion
     */
    public static boolean printPDF(String filePath, int printerDPI, float degrees, int width, int height, ImageDithering dithering) {
        // Page bounds of 0 and 0 select every page.
        return printPDF(filePath, 0, 0, printerDPI, degrees, width, height, dithering);
    }

    /**************************************************************************************************
     * @brief load PDF file and print by putImage sequentially pages
     * @details check and set label size before printing. this method only execute on android
     *          5.0(API level 21) or later!
     * @param filePath
     * @param startPage
     *          start page number
     * @param endPage
     *          end page number
     * @param printerDPI
     *          printer resolution
     * @param degrees
     *          Print direction.
     * @param width
     *          picture output width, unit mm
     * @param height
     *          picture output height, unit mm
     * @param dithering
     *          None, Cluster, Dipersed, Diffusion
     */
    public static boolean printPDF(String filePath, int startPage, int endPage, int printerDPI, float degrees, int width, int height, ImageDithering dithering) {
        // Returns false without sending when Cmd_printPDF yields null, which happens below API 21
        // or after any exception.
        byte[] pages = Cmd_printPDF(filePath, startPage, endPage, printerDPI, degrees, width, height, dithering);
        return pages != null && writeByte(pages);
    }
    public static byte[] Cmd_printPDF(String filePath, int startPage, int endPage, int printerDPI, float degrees, int width, int height, ImageDithering dithering) {

        try {
            // PdfRenderer exists only from API 21, so older systems get null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                return null;

            ParcelFileDescriptor file0 = ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(file0);

            // If either bound is 0 or negative, all pages print. Otherwise endPage is raised to
            // startPage and capped at the page count. A startPage past the last page makes
            // openPage throw, and the catch returns null.
            if (startPage <= 0 || endPage <= 0) {
                startPage = 1;
                endPage = renderer.getPageCount();
            } else {
                if (endPage < startPage) endPage = startPage;
                if (endPage > renderer.getPageCount()) endPage = renderer.getPageCount();
            }

            // Starts empty and is reallocated and copied for each page, so the result holds the
            // pages in order.
            ByteBuffer byteBuffer = ByteBuffer.allocate(0);

            for (int i = startPage; i <= endPage; i++) {
                PdfRenderer.Page page = renderer.openPage(i - 1);
                Bitmap mBitmapOrg = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);

                //rotate the blank bitmap if degrees is set, so that it takes the turned page's size.
                if (degrees != 0) {
                    // The rotated blank bitmap is used only for its size. At 90 degrees, a 200 by
                    // 100 point page becomes 100 by 200.
                    Matrix matrix = new Matrix();
                    matrix.postRotate(degrees);
                    mBitmapOrg = Bitmap.createBitmap(
                            mBitmapOrg,
                            0,
                            0,
                            mBitmapOrg.getWidth(),
                            mBitmapOrg.getHeight(),
                            matrix,
                            true
                    );
                }

                // bitmap scale with printer resolution
                if (width == 0) {
                    // One point is 25.4/72 mm, about 0.3528 mm, so a 595-point page gives 209 mm
                    // after truncation.
                    width = (int) (page.getWidth() * 0.352777778); // PDF page size is in points; convert to mm.
                    // Both assignments change method parameters. After the first page, width is no
                    // longer 0, so later pages reuse the mm width taken from that first page.
                    height = 0; // keeps aspect ratio
                }
                // Scale is target mm times DPI over bitmap pixels times 25.4. For 100 mm at 203
                // DPI and a 283-pixel bitmap, factor_w is 20300 / 7188.2, about 2.824, so bmp_w is
                // about 799.
                double factor_w = width * printerDPI / (mBitmapOrg.getWidth() * 25.4);
                double bmp_w = mBitmapOrg.getWidth() * factor_w;
                // With a height given, the vertical factor comes from that height, so width and
                // height scale independently. With height 0, the width factor is reused and the
                // aspect ratio holds.
                if (height != 0)
                    factor_w = height * printerDPI / (mBitmapOrg.getHeight() * 25.4);
                double bmp_h = mBitmapOrg.getHeight() * factor_w;

                // The scaled copy is still blank. The page is drawn into it after the white fill
                // below.
                Bitmap mBitmap = Bitmap.createScaledBitmap(mBitmapOrg, (int) bmp_w, (int) bmp_h, false);

                // draw white in bitmap so printout will less jagged
                Canvas canvas = new Canvas(mBitmap);
                // The white fill gives the page's transparent areas a white background, so they
                // print as white after dithering.
                canvas.drawColor(Color.WHITE);

                // draw PDF on Bitmap: the page turned by degrees, its turned bounds moved to 0,0 and
                // scaled to the bitmap
                Matrix transform = new Matrix();
                // Worked case: at 90 degrees, a 200 by 100 page turns into a rectangle spanning x
                // from -100 to 0 and y from 0 to 200. The translate then adds 100 to x before the
                // scale fits it to the bitmap.
                transform.postRotate(degrees);
                RectF turned = new RectF(0, 0, page.getWidth(), page.getHeight());
                transform.mapRect(turned);
                transform.postTranslate(-turned.left, -turned.top);
                transform.postScale(mBitmap.getWidth() / turned.width(), mBitmap.getHeight() / turned.height());
                page.render(mBitmap, null, transform, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);

                // Each page's raster data is wrapped by ^L before it and E after it.
                byte[] startingBytes = "^L\r\n".getBytes();
                // Uses the dithering overload at position 0,0 with compression off.
                byte[] rawData = Cmd_putImage(0, 0, mBitmap, dithering, false);
                byte[] endBytes = "E\r\n".getBytes();

                int newLength = byteBuffer.array().length + startingBytes.length + rawData.length + endBytes.length;
                ByteBuffer newByteBuffer = ByteBuffer.allocate(newLength);
                newByteBuffer.put(byteBuffer.array());
                newByteBuffer.put(startingBytes);
                newByteBuffer.put(rawData);
                newByteBuffer.put(endBytes);
                byteBuffer = newByteBuffer;

                // Each page is closed before the next openPage, since the renderer keeps only one
                // page open at a time.
                page.close();
            }
            renderer.close();

            return  byteBuffer.array();

        } catch (Exception e) {
            // Any failure, such as an unreadable file or a bad page number, is printed and turned
            // into a null result.
            e.printStackTrace();
        }

        return null;
    }

    /**************************************************************************************************
     * @brief display image
     * @details check status before execute this method.
     *         ~ main command is Q, QA
     * @param px
     * @param py
     * @param bitmap
     */
    public static boolean putImage(int px, int py, Bitmap bitmap){
        // Defaults to uncompressed Q output.
        return putImage(px, py, bitmap, false);
    }
    public static boolean putImage(int px, int py, Bitmap bitmap, boolean bCompress){
        return writeByte(Cmd_putImage(px, py, bitmap, bCompress));
    }
    /**
     * Always applies serpentine error diffusion, then packs one bit per pixel. Both the Diffusion
     * option and every ecTextOut and ecTextOutWordWrap call come through here.
     */
    public static byte[] Cmd_putImage(int px, int py, Bitmap bitmap, boolean bCompress){
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int[] pixels = new int[height * width];

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        //Dithering Diffusion
        int[][] ErrorLevel = new int[width][height];
        // ErrorLevel is indexed [x][y] and starts at zero. Residuals never go negative, because
        // darkness is 0..255 and a cell is only reduced once it reaches 255.
        // Rows run in serpentine order, even rows left to right and odd rows right to left. On odd
        // rows the 7/16 neighbour and the 3/16 diagonal therefore swap sides.
        for (int y = 0; y < height; y++) {
            if ((y & 1) == 0) //even nmber
            {
                for (int x = 0; x < width; x++) {
                    int rgb = pixels[y * width + x];
                    // GetGrayLevel returns 255 for white, so darkness is 0 for white and 255 for
                    // black. A fully transparent pixel counts as white.
                    ErrorLevel[x][y] += (255 - GetGrayLevel(rgb));
                    // With darkness 127 the first pixel stays white and adds 7 * 7 = 49 to its
                    // right neighbour. That neighbour, also at 127, reaches 176 and stays white
                    // too, while the darkness keeps building to the right.
                    if (ErrorLevel[x][y] >= 255) {
                        ErrorLevel[x][y] -= 255;
                        pixels[y * width + x] = 0xFF000000;
                    } else {
                        pixels[y * width + x] = 0xFFFFFFFF;
                    }

                    int Error = ErrorLevel[x][y] / 16;
                    // right
                    if (x < width - 1) {
                        ErrorLevel[x + 1][y] += 7 * Error;
                    }
                    if (y < height - 1) {
                        // down
                        ErrorLevel[x][y + 1] += 5 * Error;
                        if (x > 0) {
                            ErrorLevel[x - 1][y + 1] += 3 * Error;
                        }
                        if (x < width - 1) {
                            ErrorLevel[x + 1][y + 1] += 1 * Error;
                        }
                    }

                }
            } else {
                for (int x = width - 1; x >= 0; x--) {
                    int rgb = pixels[y * width + x];
                    ErrorLevel[x][y] += (255 - GetGrayLevel(rgb));
                    if (ErrorLevel[x][y] >= 255) {
                        ErrorLevel[x][y] -= 255;
                        pixels[y * width + x] = 0xFF000000;
                    } else {
                        pixels[y * width + x] = 0xFFFFFFFF;
                    }

                    int Error = ErrorLevel[x][y] / 16;
                    // left
                    if (x > 0) {
                        ErrorLevel[x - 1][y] += 7 * Error;
                    }
                    if (y < height - 1) {
                        // down
                        ErrorLevel[x][y + 1] += 5 * Error;
                        if (x < width - 1) {
                            ErrorLevel[x + 1][y + 1] += 3 * Error;
                        }
                        if (x > 0) {
                            ErrorLevel[x - 1][y + 1] += 1 * Error;
                        }
                    }
                }
            }
        }

        //put image by "Q" command
        int mWidth = width / 8;
        // Bytes per row round up. A width of 10 gives 2 bytes, the second holding pixels 8 and 9
        // in its top two bits.
        if (width % 8 != 0) mWidth++;

        String qcommand;

        // QA announces compressed data and Q raw data. Both carry position, bytes per row and row
        // count, and end with a bare LF.
        if (bCompress) {
            qcommand = "QA" + px + "," + py + "," + mWidth + "," + height + "\n";
        // for compress function
        } else {
            qcommand = "Q" + px + "," + py + "," + mWidth + "," + height + "\n";
        }

        byte[] startingBytes = qcommand.getBytes();
        ArrayList<Byte> data = new ArrayList<Byte>();
        // Rows go top to bottom, and in each byte the leftmost pixel is the most significant bit.
        // A set bit marks a pixel darker than 127. Bits past the image width stay 0, because the
        // shift still runs all eight times.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < mWidth; x++) {
                byte constructedByte = 0;
                for (int j = 0; j < 8; j++) {
                    constructedByte = (byte)(constructedByte << 1);
                    int widthPixel = x * 8 + j;
                    if(widthPixel < width) {
                        int pixel = pixels[y * width + widthPixel];
                        if (pixelBrightness(pixel) < 127) constructedByte |= 0x01;
                    }
                }
                data.add(constructedByte);
            }
        }
        // The boxed list is copied into a primitive array for compress or for the output buffer.
        byte[] rawData = new byte[data.size()];
        for (int count = 0; count < data.size(); count++) {
            rawData[count] = data.get(count);
        }

        //ONLY on "QA" command let SDK send data by compress type.
        ByteBuffer byteBuffer;
        if (bCompress) {
            // The compressed stream replaces the raw bytes, while the header still gives the
            // uncompressed size as bytes per row and rows.
            byte[] c_rawData = compress(rawData);
            byteBuffer = ByteBuffer.allocate(startingBytes.length + c_rawData.length);
            byteBuffer.put(startingBytes);
            byteBuffer.put(c_rawData);
        } else {
            byteBuffer = ByteBuffer.allocate(startingBytes.length + rawData.length);
            byteBuffer.put(startingBytes);
            byteBuffer.put(rawData);
        }

        if (verbose) {
            // Logs the uncompressed raster size, even when compressed bytes are sent.
            Log.d(TAG + " putImage", Integer.toString(rawData.length));
        }
        return byteBuffer.array();
    }

    /**************************************************************************************************
     * @brief display image by dithering mode
     * @details check status before execute this method.
     * @param px
     * @param py
     * @param bitmap
     * @param dithering
     */
    public static boolean putImage(int px, int py, Bitmap bitmap, ImageDithering dithering){
        return putImage(px, py, bitmap, dithering, false);
    }
    public static boolean putImage(int px, int py, Bitmap bitmap, ImageDithering dithering, boolean bCompress){
        return writeByte(Cmd_putImage(px, py, bitmap, dithering, bCompress));
    }
    /**
     * Threshold modes convert pixels independently and pack them here, while Diffusion hands off
     * to the overload without a dithering argument. A null dithering throws NullPointerException
     * at the switch.
     */
    public static byte[] Cmd_putImage(int px, int py, Bitmap bitmap, ImageDithering dithering, boolean bCompress){
        switch (dithering) {
            case None:
            case Cluster:
            case Dipersed:
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int[] pixels = new int[height * width];

                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

                // Dithering to gray menu
                for (int h = 0; h < height; h++) {
                    for (int w = 0; w < width; w++) {
                        // GetGrayDither takes the column and then the row, and returns opaque pure
                        // black or pure white, so the later test against 127 is exact.
                        pixels[h * width + w] = GetGrayDither(pixels[h * width + w], w, h, dithering);
                    }
                }

                ArrayList<Byte> data = new ArrayList<>();
                int mWidth = width / 8;
                if(width % 8 != 0) mWidth++;

                byte[] headbytes;

                if (bCompress) {
                    headbytes = ("QA" + px + "," + py + "," + mWidth + "," + height + "\n").getBytes();
                // for compress function
                } else {
                    headbytes = ("Q" + px + "," + py + "," + mWidth + "," + height + "\n").getBytes();
                }

                // Packing matches the diffusion overload: most significant bit first, and a set
                // bit for a dark pixel.
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < mWidth; x++) {
                        byte constructedByte = 0;
                        for (int j = 0; j < 8; j++) {
                            constructedByte = (byte) (constructedByte << 1);
                            int widthPixel = x * 8 + j;
                            if (widthPixel < width) {
                                int pixel = pixels[y * width + widthPixel];
                                if (pixelBrightness(pixel) < 127) {
                                    constructedByte |= 0x01;
                                }
                            }
                        }
                        data.add(constructedByte);
                    }
                }

                byte[] rawDatabytes = new byte[data.size()];
                for (int i = 0; i < rawDatabytes.length; i++) {
                    rawDatabytes[i] = data.get(i);
                }

                ByteBuffer byteBuffer;
                //ONLY on "QA" command let SDK send data by compress type.
                if (bCompress) {
                    byte[] c_rawData = compress(rawDatabytes);
                    byteBuffer = ByteBuffer.allocate(headbytes.length + c_rawData.length);
                    byteBuffer.put(headbytes);
                    byteBuffer.put(c_rawData);
                } else {
                    byteBuffer = ByteBuffer.allocate(headbytes.length + rawDatabytes.length);
                    byteBuffer.put(headbytes);
                    byteBuffer.put(rawDatabytes);
                }
                return byteBuffer.array();

            case Diffusion:
                return Cmd_putImage(px, py, bitmap, bCompress);
            default:
                return null;
        }
    }

    /**
     * Sends through sendFunction and returns nothing, so the caller cannot see whether the write
     * succeeded.
     */
    public static void Bar_1D(BarCodeType Type, int PosX, int PosY, int Narrow, int Width, int Height, int Rotation, Readable readable, String Data){
        sendFunction(Cmd_Bar_1D(Type, PosX, PosY, Narrow, Width, Height, Rotation, readable, Data));
    }
    /**
     * The command starts with the constant's code from BarCodeType and carries readable as its
     * ordinal. Code128_Auto at 10,20 with narrow 2, wide 4, height 50, rotation 0, Bottom_Left and
     * data ABC gives BQ,10,20,2,4,50,0,1,ABC plus CRLF.
     */
    public static byte[] Cmd_Bar_1D(BarCodeType Type, int PosX, int PosY, int Narrow, int Width, int Height, int Rotation, Readable readable, String Data){
        String cmd =    Type.getType() + ","
                + PosX + ","
                + PosY + ","
                + Narrow + ","
                + Width + ","
                + Height + ","
                + Rotation + ","
                + readable.ordinal() + ","
                + Data + "\r\n";
        return cmd.getBytes();
    }

    public static void Bar_GS1Databar(BarGS1Type Type, int PosX, int PosY, int Narrow, int Segment, int Height, int Rotation, Readable readable, String Data){
        sendFunction(Cmd_Bar_GS1Databar(Type, PosX, PosY, Narrow, Segment, Height, Rotation, readable, Data));
    }
    public static byte[] Cmd_Bar_GS1Databar(BarGS1Type Type, int PosX, int PosY, int Narrow, int Segment, int Height, int Rotation, Readable readable, String Data){
        // B5 followed by the BarGS1Type ordinal gives B50 to B56, the same codes and order as the
        // Barcode_GS1 table; Stacked yields B52.
        String cmd =    "B5" + Type.ordinal() + ","
                + PosX + ","
                + PosY + ","
                + Narrow + ","
                + Segment + ","
                + Height + ","
                + Rotation + ","
                + readable.ordinal() + ","
                + Data + "\r\n";
        return cmd.getBytes();
    }

    public static void Bar_PDF147(int PosX, int PosY, int Width, int Height, int Row, int Col, int ErrLevel, int Rotation, String Data){

        sendFunction(Cmd_Bar_PDF147(PosX, PosY, Width, Height, Row, Col, ErrLevel, Rotation, Data));
    }
    public static byte[] Cmd_Bar_PDF147(int PosX, int PosY, int Width, int Height, int Row, int Col, int ErrLevel, int Rotation, String Data){
        // The length is the byte count of Data in the default charset, so a character that encodes
        // to two bytes counts twice.
        byte[] num = Data.getBytes();

        // The parameters end with a bare LF, and the data follows on its own line ending in CRLF.
        String cmd =   "P" + PosX + ","
                + PosY + ","
                + Width + ","
                + Height + ","
                + Row + ","
                + Col + ","
                + ErrLevel + ","
                + num.length + ","
                + Rotation + "\n"
                + Data + "\r\n";

        return cmd.getBytes();
    }

    public static void Bar_Maxicode(int PosX, int PosY, int SymbolNo, int SetNO, int Mode, int CountryCode, String PostalCode, int Class, int Rotation, String Data){


        sendFunction(Cmd_Bar_Maxicode(PosX, PosY, SymbolNo, SetNO, Mode, CountryCode, PostalCode, Class, Rotation, Data));

    }
    public static byte[] Cmd_Bar_Maxicode(int PosX, int PosY, int SymbolNo, int SetNO, int Mode, int CountryCode, String PostalCode, int Class, int Rotation, String Data){
        // Unlike the other 2D codes, Maxicode sends no length field. The data is the last
        // comma-separated value on the same line.
        String cmd =   "M" + PosX + ","
                + PosY + ","
                + SymbolNo + ","
                + SetNO + ","
                + Mode + ","
                + CountryCode + ","
                + PostalCode + ","
                + Class + ","
                + Rotation + ","
                + Data + "\r\n";
        return cmd.getBytes();
    }
    public static void Bar_DataMatrix(int PosX, int PosY, int Enlarge, String Rotation, String Data){

        sendFunction(Cmd_Bar_DataMatrix(PosX, PosY, Enlarge, Rotation, Data));
    }
    public static byte[] Cmd_Bar_DataMatrix(int PosX, int PosY, int Enlarge, String Rotation, String Data){

        byte[] num = Data.getBytes();

        // The header ends with a bare CR before the data, and its length field counts encoded
        // bytes; data HELLO gives a length of 5.
        String cmd =   "XRB" + PosX + ","
                + PosY + ","
                + Enlarge + ","
                + Rotation + ","
                + num.length + "\r"
                + Data + "\r\n";
        return cmd.getBytes();
    }
    public static void Bar_QRCode(int PosX, int PosY, int Mode, int Type, String ErrLevel, int Mask, int Mul, int Rotation, String Data){

        sendFunction(Cmd_Bar_QRCode(PosX, PosY, Mode, Type, ErrLevel, Mask, Mul, Rotation, Data));
    }
    public static byte[] Cmd_Bar_QRCode(int PosX, int PosY, int Mode, int Type, String ErrLevel, int Mask, int Mul, int Rotation, String Data){

        byte[] num = Data.getBytes();

        // Same layout as DataMatrix: parameters, byte length and rotation, then a CR and the data.
        String cmd =   "W" + PosX + ","
                + PosY + ","
                + Mode + ","
                + Type + ","
                + ErrLevel + ","
                + Mask + ","
                + Mul + ","
                + num.length + ","
                + Rotation + "\r"
                + Data + "\r\n";
        return cmd.getBytes() ;
    }
    public static void Bar_Aztec(int PosX, int PosY, int Rotation, int Mul, String ECICS, int Type, String MenuSymbol, String Data){

        sendFunction(Cmd_Bar_Aztec(PosX, PosY, Rotation, Mul, ECICS, Type, MenuSymbol, Data));
    }
    public static byte[] Cmd_Bar_Aztec(int PosX, int PosY, int Rotation, int Mul, String ECICS, int Type, String MenuSymbol, String Data){
        byte[] num = Data.getBytes();

        // Here the byte length sits last before the CR, after MenuSymbol.
        String cmd = "Z" + PosX + ","
                + PosY + ","
                + Rotation + ","
                + Mul + ","
                + ECICS + ","
                + Type + ","
                + MenuSymbol + ","
                + num.length + "\r"
                + Data + "\r\n" ;
        return cmd.getBytes();
    }

    /**************************************************************************************************
     * @brief check printer status
     * @return the printer's status reply, or null if the command could not be sent
     */
    public static String CheckStatus() {
        // read fills status[0] only when a reply arrives, so a query that was sent but got no
        // reply also returns null.
        String[] status = new String[1];

        // sendCommand appends CRLF to the query before sending.
        if (sendCommand("~S,Check")) {
            int a = read(status);
            if (verbose) Log.d(TAG, Integer.toString(a));
            return status[0];
        } else
            return null;
    }

    /**************************************************************************************************
     * @brief Create and output ASCII characters to label format
     * @param FontID
     * @param PosX
     * @param PosY
     * @param Mul_X
     * @param Mul_Y
     * @param spaceChar
     * @param RotationStyle
     * @param Data
     */
    public enum InternalFontID{A,B,C,D,E,F,G,H,I,J}
    /**
     * The enum name is the font letter, so FontID C gives a command that starts with AC.
     */
    public static void InternalFont_TextOut(InternalFontID FontID, int PosX, int PosY, int Mul_X, int Mul_Y, int spaceChar, String RotationStyle, String Data ){
        sendFunction(Cmd_InternalFont_TextOut(FontID, PosX, PosY, Mul_X, Mul_Y, spaceChar, RotationStyle, Data));
    }
    public static byte[] Cmd_InternalFont_TextOut(InternalFontID FontID, int PosX, int PosY, int Mul_X, int Mul_Y, int spaceChar, String RotationStyle, String Data ){
        String cmd = "A" + FontID.toString() + ","
                + PosX + ","
                + PosY + ","
                + Mul_X + ","
                + Mul_Y + ","
                + spaceChar + ","
                + RotationStyle + ","
                + Data + "\r\n" ;
        return cmd.getBytes();
    }
    /**************************************************************************************************
     * @brief Create and output asian characters to label format
     * @param FontID
     * @param PosX
     * @param PosY
     * @param Mul_X
     * @param Mul_Y
     * @param spaceChar
     * @param RotationStyle
     * @param Data
     * @param encoding
     */
    public enum AsianFontID{Z1,Z2,Z3,Z4}
    /**
     * These enum names are passed as charset names to String.getBytes in Cmd_AsiaFont_TextOut.
     */
    public enum AsiaEncoding{BIG5, GB2312, SJIS, EUC_KR}
    // ***************************************************************************************************
    public static void AsiaFont_TextOut(AsianFontID FontID, int PosX, int PosY, int Mul_X, int Mul_Y, int spaceChar, String RotationStyle, String Data, AsiaEncoding encoding){
        sendFunction(Cmd_AsiaFont_TextOut(FontID, PosX, PosY, Mul_X, Mul_Y, spaceChar, RotationStyle, Data, encoding));
    }
    /**
     * The whole command, coordinates included, is encoded in the chosen charset. An unsupported
     * charset name makes this return null.
     */
    public static byte[] Cmd_AsiaFont_TextOut(AsianFontID FontID, int PosX, int PosY, int Mul_X, int Mul_Y, int spaceChar, String RotationStyle, String Data, AsiaEncoding encoding){
        String cmd = "A" + FontID.toString() + ","
                + PosX + ","
                + PosY + ","
                + Mul_X + ","
                + Mul_Y + ","
                + spaceChar + ","
                + RotationStyle + ","
                + Data + "\r\n" ;
        try {
            return cmd.getBytes(encoding.toString());
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**************************************************************************************************
     * @brief Create and output text with a downloaded font to label format
     * @param FontID
     * @param PosX
     * @param PosY
     * @param Mul_X
     * @param Mul_Y
     * @param spaceChar
     * @param RotationStyle
     * @param Data
     */

    public enum DownloadFontID{None,A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z};
    /**
     * None, Cluster and Dipersed are per-pixel thresholds, while Diffusion spreads each pixel's
     * error to its neighbours.
     */
    public enum ImageDithering{None, Cluster, Dipersed, Diffusion}
    /**
     * Uses writeByte and discards its result.
     */
    public static void SoftFont_TextOut(DownloadFontID FontID, int PosX, int PosY, int Mul_X, int Mul_Y, int spaceChar, String RotationStyle, String Data){
        writeByte(Cmd_SoftFont_TextOut(FontID, PosX, PosY, Mul_X, Mul_Y, spaceChar, RotationStyle, Data));
    }
    public static byte[] Cmd_SoftFont_TextOut(DownloadFontID FontID, int PosX, int PosY, int Mul_X, int Mul_Y, int spaceChar, String RotationStyle, String Data){
        // V followed by the enum name, so FontID B gives a command that starts with VB.
        String cmd =   "V" + FontID.toString() + ","
                + PosX + ","
                + PosY + ","
                + Mul_X + ","
                + Mul_Y + ","
                + spaceChar + ","
                + RotationStyle + ","
                + Data + "\r\n" ;
        return cmd.getBytes();
    }
    // ---------------------------------------------------------------------------------------------------
    public static void TrueTypeFont_TextOut(DownloadFontID FontID, int PosX, int PosY, int Font_W, int Font_H, int spaceChar, String RotationStyle, String Data){
        writeByte(Cmd_TrueTypeFont_TextOut(FontID, PosX, PosY, Font_W, Font_H, spaceChar, RotationStyle, Data));
    }
    public static byte[] Cmd_TrueTypeFont_TextOut(DownloadFontID FontID, int PosX, int PosY, int Font_W, int Font_H, int spaceChar, String RotationStyle, String Data){
        String cmd;
        // None selects the form AT with two literal 0 fields before the data. Any letter gives AT
        // plus that letter, appends E to RotationStyle and repeats the letter before a 0. For A,
        // rotation 0, size 24 by 24, spacing 0 and text Hi at 10,20 this gives
        // ATA,10,20,24,24,0,0E,A,0,Hi.
        if(FontID.toString().equals("None"))
            cmd =    "AT,"
                    + PosX + ","
                    + PosY + ","
                    + Font_W + ","
                    + Font_H + ","
                    + spaceChar + ","
                    + RotationStyle + ","
                    + "0,"
                    + "0,"
                    + Data + "\r\n" ;
        else
            cmd =    "AT"  + FontID.toString() + ","
                    + PosX + ","
                    + PosY + ","
                    + Font_W + ","
                    + Font_H + ","
                    + spaceChar + ","
                    + RotationStyle + "E,"
                    + FontID.toString()+ ",0,"
                    + Data + "\r\n";
        return cmd.getBytes();
    }
    // ---------------------------------------------------------------------------------------------------
    public static byte[] Cmd_ecTextOut(int PosX, int PosY, Typeface typeface, int Style, int Size, int Degree, boolean Inverse, boolean Underline, boolean Strikeout, String Data){
        return Cmd_ecTextOut(PosX, PosY, typeface,Style, Size, Degree, Inverse, Underline, Strikeout, Data, false);
    }
    /**
     * Renders the text into a bitmap and sends it through the error-diffusion raster path.
     * Typeface.create combines Style with the base typeface.
     */
    public static byte[] Cmd_ecTextOut(int PosX, int PosY, Typeface typeface, int Style, int Size, int Degree, boolean Inverse, boolean Underline, boolean Strikeout, String Data, boolean bCompress){
            Typeface txtfont = Typeface.create(typeface, Style);
            return Cmd_putImage(PosX, PosY,drawText(txtfont, Size, Degree, Inverse, Underline, Strikeout, Data), bCompress);
    }

    public static boolean ecTextOut(int PosX, int PosY, Typeface typeface, int Style, int Size, int Degree, boolean Inverse, boolean Underline, boolean Strikeout, String Data){
        return ecTextOut(PosX, PosY, typeface, Style, Size, Degree, Inverse, Underline, Strikeout, Data, false);
    }
    public static boolean ecTextOut(int PosX, int PosY, Typeface typeface, int Style, int Size, int Degree, boolean Inverse, boolean Underline, boolean Strikeout, String Data, boolean bCompress){
        Typeface txtfont = Typeface.create(typeface, Style);
        return putImage(PosX, PosY,drawText(txtfont, Size, Degree, Inverse, Underline, Strikeout, Data), bCompress);
    }

    public static byte[] Cmd_ecTextOut(int PosX, int PosY, String TTFPath, int Size, int Degree, boolean Inverse, boolean Underline, boolean Strikeout, String Data){
        return Cmd_ecTextOut(PosX, PosY, TTFPath, Size, Degree, Inverse, Underline, Strikeout, Data, false);
    }
    public static byte[] Cmd_ecTextOut(int PosX, int PosY, String TTFPath, int Size, int Degree, boolean Inverse, boolean Underline, boolean Strikeout, String Data, boolean bCompress){
        // Loads the face from a font file path instead of taking a system typeface.
        Typeface txtfont = Typeface.createFromFile(TTFPath);
        return Cmd_putImage(PosX, PosY,drawText(txtfont, Size, Degree, Inverse, Underline, Strikeout, Data), bCompress);
    }

    public static boolean ecTextOut(int PosX, int PosY, String TTFPath, int Size, int Degree, boolean Inverse, boolean Underline, boolean Strikeout, String Data){
        return ecTextOut(PosX, PosY, TTFPath, Size, Degree, Inverse, Underline, Strikeout, Data, false);
    }
    public static boolean ecTextOut(int PosX, int PosY, String TTFPath, int Size, int Degree, boolean Inverse, boolean Underline, boolean Strikeout, String Data, boolean bCompress){
        Typeface txtfont = Typeface.createFromFile(TTFPath);
        return putImage(PosX, PosY,drawText(txtfont, Size, Degree, Inverse, Underline, Strikeout, Data), bCompress);
    }
    // ---------------------------------------------------------------------------------------------------
    public static boolean ecTextDownload(Typeface typeface, int Style, int Size, int Degree, boolean Inverse, boolean Underline, boolean Strikeout, String FileName, String Data){

        return sendFunction(Cmd_ecTextDownload(typeface, Style, Size, Degree, Inverse, Underline, Strikeout, FileName, Data));
    }

    /**
     * Renders the text, converts it to a 1-bit BMP and puts an ~Eb header with FileName and the
     * BMP byte count in front. Unlike Cmd_loadImage, it adds no delete command and no trailing
     * CRLF.
     */
    public static byte[] Cmd_ecTextDownload(Typeface typeface, int Style, int Size, int Degree, boolean Inverse, boolean Underline, boolean Strikeout, String FileName, String Data){
        Typeface txtfont = Typeface.create(typeface, Style);
        byte[] BMPdata = BMPformat(drawText(txtfont, Size, Degree, Inverse, Underline, Strikeout, Data));

        byte[] cmd = ("~Eb," + FileName + "," + BMPdata.length + "\r\n").getBytes();
        ByteBuffer combined = ByteBuffer.allocate(cmd.length + BMPdata.length);
        combined.put(cmd);
        combined.put(BMPdata);
        return combined.array();
    }

    public static boolean ecTextDownload(String TTFPath, int Size, int Degree, boolean Inverse, boolean Underline, boolean Strikeout, String FileName, String Data){

        return sendFunction(Cmd_ecTextDownload(TTFPath, Size, Degree, Inverse, Underline, Strikeout, FileName, Data));
    }
    public static byte[] Cmd_ecTextDownload(String TTFPath, int Size, int Degree, boolean Inverse, boolean Underline, boolean Strikeout, String FileName, String Data){
        Typeface txtfont = Typeface.createFromFile(TTFPath);
        byte[] BMPdata = BMPformat(drawText(txtfont, Size, Degree, Inverse, Underline, Strikeout, Data));

        byte[] cmd = ("~Eb," + FileName + "," + BMPdata.length + "\r\n").getBytes();
        ByteBuffer combined = ByteBuffer.allocate(cmd.length + BMPdata.length);
        combined.put(cmd);
        combined.put(BMPdata);
        return combined.array();
    }

    // ---------------------------------------------------------------------------------------------------
    public static byte[] Cmd_ecTextOutWordWrap(int PosX, int PosY, Typeface typeface, int Style, int Size, int WrapWidth, int Degree, boolean Inverse, boolean Underline, boolean Strikeout, String Data){
        return  Cmd_ecTextOutWordWrap(PosX, PosY, typeface, Style, Size, WrapWidth, Degree, Inverse, Underline, Strikeout, Data, false);
    }
    /**
     * Like Cmd_ecTextOut, except that the text is first laid out in lines no wider than WrapWidth
     * pixels and then rasterized.
     */
    public static byte[] Cmd_ecTextOutWordWrap(int PosX, int PosY, Typeface typeface, int Style, int Size, int WrapWidth, int Degree, boolean Inverse, boolean Underline, boolean Strikeout, String Data, boolean bCompress){
        Typeface txtfont = Typeface.create(typeface, Style);
        return Cmd_putImage(PosX, PosY, drawText_WordWrap(txtfont, Size, WrapWidth, Degree, Inverse, Underline, Strikeout, Data), bCompress);
    }

    public static boolean ecTextOutWordWrap(int PosX, int PosY, Typeface typeface, int Style, int Size, int WrapWidth, int Degree, boolean Inverse, boolean Underline, boolean Strikeout, String Data){
        return ecTextOutWordWrap(PosX, PosY, typeface, Style, Size, WrapWidth, Degree, Inverse, Underline, Strikeout, Data, false);
    }
    public static boolean ecTextOutWordWrap(int PosX, int PosY, Typeface typeface, int Style, int Size, int WrapWidth, int Degree, boolean Inverse, boolean Underline, boolean Strikeout, String Data, boolean bCompress){
        Typeface txtfont = Typeface.create(typeface, Style);
        return putImage(PosX, PosY, drawText_WordWrap(txtfont, Size, WrapWidth, Degree, Inverse, Underline, Strikeout, Data), bCompress);
    }
    public static byte[] Cmd_ecTextOutWordWrap(int PosX, int PosY, String TTFPath, int Size, int WrapWidth, int Degree, boolean Inverse, boolean Underline, boolean Strikeout, String Data){
        return Cmd_ecTextOutWordWrap(PosX, PosY, TTFPath, Size, WrapWidth, Degree, Inverse, Underline, Strikeout, Data, false);
    }
    public static byte[] Cmd_ecTextOutWordWrap(int PosX, int PosY, String TTFPath, int Size, int WrapWidth, int Degree, boolean Inverse, boolean Underline, boolean Strikeout, String Data, boolean bCompress){
        Typeface txtfont = Typeface.createFromFile(TTFPath);
        return Cmd_putImage(PosX, PosY, drawText_WordWrap(txtfont, Size, WrapWidth, Degree, Inverse, Underline, Strikeout, Data), bCompress);
    }

    public static boolean ecTextOutWordWrap(int PosX, int PosY, String TTFPath, int Size, int WrapWidth, int Degree, boolean Inverse, boolean Underline, boolean Strikeout, String Data){
        return ecTextOutWordWrap(PosX, PosY, TTFPath, Size, WrapWidth, Degree, Inverse, Underline, Strikeout, Data, false);
    }
    public static boolean ecTextOutWordWrap(int PosX, int PosY, String TTFPath, int Size, int WrapWidth, int Degree, boolean Inverse, boolean Underline, boolean Strikeout, String Data, boolean bCompress){
        Typeface txtfont = Typeface.createFromFile(TTFPath);
        return putImage(PosX, PosY, drawText_WordWrap(txtfont, Size, WrapWidth, Degree, Inverse, Underline, Strikeout, Data), bCompress);
    }

    /**
     *
     * @return int of PrinterDPI when success, -1 when failed.
     */
    public static int getPrinterDPI() {
        // Stays -1 when the query cannot be sent, when no reply arrives, or when the reply lacks
        // EEPROM[24]=.
        int returnValue = -1;
        if (Brivenor.sendCommand("~~INTERNALCOMMANDM5,24")) {
            String[] array = new String[1];
            if (Brivenor.read(array) != 0 && array[0].contains("EEPROM[24]=")) {
                // Takes everything after the first equals sign and drops CRLF and spaces. A
                // non-numeric remainder throws NumberFormatException, which is not caught here. A
                // reply of EEPROM[24]=108 gives 108, then TPH_4INCH_200, then 203.
                String value = array[0].substring(array[0].indexOf("=") + 1).replace("\r\n", "").trim();
                TPHWidth tphWidth = TPHWidth.GetByValue(Integer.parseInt(value));
                // A width missing from TPHWidth leaves -1.
                if (tphWidth != null) {
                    // Head widths group by resolution: every _200 entry gives 203, every _300
                    // entry gives 300, and the _600 entry gives 600.
                    switch (tphWidth) {
                        case TPH_2INCH_200:
                        case TPH_4INCH_200:
                        case TPH_4INCH_200_104:
                        case TPH_6INCH_200:
                        case TPH_8INCH_200:
                            returnValue = 203;
                            break;
                        case TPH_2INCH_300:
                        case TPH_4INCH_300:
                        case TPH_6INCH_300:
                        case TPH_8INCH_300:
                            returnValue = 300;
                            break;
                        case TPH_4INCH_600:
                            returnValue = 600;
                            break;
                    }
                }
            }
        }
        return returnValue;
    }

    /**
     * get the BrivenorSDK version.
     */
    public static String getVersion () {
        return "1.1.4";
    }

    // ***************************************************************************************************
    // convert data to bitmap type
    private static byte[] BMPformat(Bitmap bitmap){
        // Builds an uncompressed 1-bit BMP: a 14-byte file header, a 40-byte info header and a
        // two-entry palette, 62 bytes in all. Pixel rows follow, stored bottom-up and padded to
        // four bytes each.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Row bytes round up to whole bytes, then up to a multiple of 4. Width 10 needs 2 bytes,
        // padded to 4; width 33 needs 5, padded to 8.
        int wByte = width/8 + ((width%8!=0)?1:0);
        wByte = wByte + (wByte%4!=0?4-wByte%4:0);

        int[] pixels = new int[width * height];

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // A 1 bit marks a pixel brighter than 127, and palette entry 1 is white, so light pixels
        // stay white. Pixel value 0, fully transparent, has RGB 0 and so becomes a 0 bit.
        for(int h = 0; h < height; h++)
            for(int w = 0; w < width; w++)
                pixels[h*width+w]=(pixelBrightness(pixels[h*width+w])>127)?1:0;

        // addshortbyte and addintbyte append to this list, so the header fields below must be
        // written in exactly this order.
        bmpbyteArray = new ArrayList<Byte>();
        // 0x4D42 written little-endian gives the bytes B then M.
        int BMPType = 0X4D42; //[2 bytes]
        addshortbyte((short)BMPType);

        int ImgSize = wByte * height;
        // For width 10 and height 20, ImgSize is 4 * 20 = 80 and FileSize is 62 + 80 = 142.
        int FileSize = 0X3E + ImgSize;
        addintbyte(FileSize);

        int Reserved = 0;
        addintbyte(Reserved);

        int DataOffset = 0X3E;
        addintbyte(DataOffset);

        int InfoSize = 0X28;
        addintbyte(InfoSize);

        int BMPWidth = width;
        addintbyte(BMPWidth);

        int BMPHeight = height;
        // A positive height marks the rows as stored bottom-up, which the loop below follows.
        addintbyte(BMPHeight);

        short Planes = 1;
        addshortbyte(Planes);

        short BitCount = 1;
        addshortbyte(BitCount);

        int Compression = 0;
        addintbyte(Compression);

        int BMPDataSize = ImgSize;
        addintbyte(BMPDataSize);

        // Zero resolution fields carry no size, and a zero colour count means the full two-entry
        // palette of a 1-bit image.
        int H_R = 0;
        addintbyte(H_R);
        int V_R = 0;
        addintbyte(V_R);
        int UsedColor = 0;
        addintbyte(UsedColor);
        int ImportantColors = 0;
        addintbyte(ImportantColors);

        // Palette entry 0 is black and entry 1 white, each stored as blue, green, red and a
        // reserved byte.
        int P1 = 0;
        addintbyte(P1);
        int P2 = 0x00ffffff;
        addintbyte(P2);

        // ---------------------------------------------
        // transform image
        for(int h = height-1; h >= 0; h--){

            // bit to byte
            for(int s = 0; s < width/8; s++){
                // Full bytes take eight pixels with the first pixel in the top bit. The outer loop
                // starts at the last row because BMP rows run bottom-up.
                byte b=0x00;
                for(int g = 0; g < 8; g++){
                    b |= (pixels[h*width+s*8+g]<<(7-g));
                }
                bmpbyteArray.add(b);
            }
            // residual bit
            if(width%8!=0){
                // The leftover pixels fill the top bits of one more byte, and the low bits stay 0.
                // Width 10 puts pixels 8 and 9 into bits 7 and 6.
                byte b=0x00;
                for(int r = 0; r < width%8; r++){
                    b |= (pixels[h*width+(width/8*8)+r]<<(7-r));
                }
                bmpbyteArray.add(b);
            }

            // fill
            for(int f = 0; f < wByte- (width/8 + ((width%8!=0)?1:0)); f++)
                bmpbyteArray.add((byte)0);
        }

        byte[] BMPbytes = new byte[bmpbyteArray.size()];
        for(int l = 0; l<BMPbytes.length; l ++)
            BMPbytes[l] = bmpbyteArray.get(l);
        return BMPbytes;
    }

    /**
     * Appends the low byte and then the high byte, the little-endian order BMP uses.
     */
    private static void addshortbyte(short s){
        bmpbyteArray.add((byte)(s & 0x00ff));
        bmpbyteArray.add((byte)(s >> 8 & 0x00ff));
    }

    /**
     * Appends all four bytes, lowest first; FileSize 142 becomes 8E 00 00 00.
     */
    private static void addintbyte(int i){
        bmpbyteArray.add((byte)(i & 0x000000ff));
        bmpbyteArray.add((byte)(i >> 8 & 0x000000ff));
        bmpbyteArray.add((byte)(i >> 16 & 0x000000ff));
        bmpbyteArray.add((byte)(i >> 24 & 0x000000ff));
    }

    // **************************************************************************************************
    private static boolean openWiFi(String address) {
        // An address with exactly one colon gives host and port. Any other form keeps port 9100
        // and resolves the text before the first colon. A non-numeric port throws
        // NumberFormatException, which this catch does not take.
        try {
            String ip_port[] = address.split(":");
            port = ip_port.length == 2 ? Integer.parseInt(ip_port[1]) : 9100;
            // getByName accepts host names as well as literal addresses, and a name lookup can
            // block.
            server = InetAddress.getByName(ip_port[0]);    // ip address
            if (verbose) Log.e(TAG, "InetAddress:" + server);


        } catch (IOException e) {
            if (verbose)
                Log.e(TAG, " Socket creation failed.", e);
            e.printStackTrace();
            if (verbose)
                Log.e(TAG, "+++ WifiAdapter.getDefaultAdapter +++");
            return false;
        }
        try {
            if (verbose)
                Log.e(TAG, "+ ABOUT TO SAND SOMETHING TO SERVER +");

            WFsocket = new Socket();
            // The send buffer is set to 1024 bytes before connecting. connect is given no timeout,
            // so it waits as long as the system allows.
            WFsocket.setSendBufferSize(1024);
            WFsocket.connect(new InetSocketAddress(server, port));
            if (verbose)
                Log.e(TAG, "Socket" + " to " + address
                        + " is created");

        } catch (IOException e) {
            if (verbose)
                Log.e(TAG, "Socket creation failed.", e);
            // The socket never connected, so close() must not take it for the open link.
            WFsocket = null;
            return false;
        }

        // Create a data stream for the socket
        try {
            // Both streams belong to WFsocket and close along with it.
            goutStream = WFsocket.getOutputStream();
            mmInStream = WFsocket.getInputStream();
        } catch (IOException e) {
            if (verbose)
                Log.e(TAG, "ON RESUME: Output&Input stream creation failed.", e);
            return false;
        }
        if (debug)
            Log.d(TAG, "Output&Input stream are created.");
        return true;
    }
    // **************************************************************************************************
    private static boolean openBT(String address) {
        // Drops any earlier adapter reference; getDefaultAdapter below supplies the current one.
        if (btAdapter != null) btAdapter = null;

        if (verbose)
            Log.e(TAG, "Bluetooth address: " + address);

        if (verbose)
            Log.e(TAG, "+++ BluetoothAdapter.getDefaultAdapter +++");
        // getDefaultAdapter returns null on a device without Bluetooth. getRemoteDevice throws
        // IllegalArgumentException for a malformed address.
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Get a BluetoothDevice object for the given Bluetooth hardware
        // address.
        BluetoothDevice device = btAdapter.getRemoteDevice(address);

        // Attempt to connect to the device
        if (verbose)
            Log.e(TAG, "+ ABOUT TO SAND SOMETHING TO SERVER +");

        try {
            // Insb picks the insecure RFCOMM socket, and only the chosen field is assigned.
            if(Insb)
                btInsecureSocket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
            else
                btSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
        } catch (IOException e) {
            if (verbose)
                Log.e(TAG, " Socket creation failed.", e);
            return false;
        }

        // Discovery is resource intensive. Make sure it isn't going on when you
        // attempt to connect and pass your message.
        btAdapter.cancelDiscovery();

        // Establish the connection. This will block until it connects.
        try {
            if(Insb) {
                btInsecureSocket.connect();
                if (verbose)
                    Log.e(TAG, "InscureBT connection established, data transfer link open.");
            }else {
                btSocket.connect();
                if (verbose)
                    Log.e(TAG, "BT connection established, data transfer link open.");
            }
        } catch (IOException e) {
            if (verbose)
                Log.e(TAG,
                        "Unable to create socket during connection failure",e);
            // The failed socket is closed and both fields are cleared, so close() does not take
            // the attempt for an open link.
            try {
                (Insb ? btInsecureSocket : btSocket).close();
            } catch (IOException e2) {
            }
            btSocket = null;
            btInsecureSocket = null;
            return false;
        }

        // Create a data stream so we can talk to server.
        try {
            if(Insb) {
                goutStream = btInsecureSocket.getOutputStream();
                mmInStream =     btInsecureSocket.getInputStream();
            }else{
                goutStream = btSocket.getOutputStream();
                mmInStream =     btSocket.getInputStream();
            }
        } catch (IOException e) {
            if (debug)
                Log.e(TAG, "ON RESUME: Output&Input stream creation failed.", e);
            return false;
        }
        if (debug)
            Log.d(TAG, "Output&Input stream are created.");
        return true;
    }
    // **************************************************************************************************
    private static UsbManager usbManager = null;
    private static UsbDevice usbDevice = null;
    private static UsbInterface usbInterface = null;
    private static UsbDeviceConnection usbDeviceConnection = null;
    private static UsbEndpoint USB_IN = null;
    private static UsbEndpoint USB_OUT = null;

    /**
     * Finds the first attached device with vendor 0x195F and product 0x0001. It then picks the
     * interface with class 7, subclass 1, protocol 2, takes its bulk endpoints and claims it.
     * Returns false when no device matches, the device has no interfaces, or USB permission is not
     * granted yet.
     */
    private static boolean set_USB() {
        // ct must be set through getMainContext first, or this call throws NullPointerException.
        usbManager = (UsbManager) ct.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            if (verbose)
                Log.d(TAG, "USB Manager is null");
            return false;
        }
        HashMap<String, UsbDevice> USBlist = usbManager.getDeviceList();
        if (!USBlist.isEmpty()) {
            if (verbose) Log.d(TAG, "USB HashMap has Key & Value");
            Iterator<UsbDevice> deviceIterator = USBlist.values().iterator();
            UsbDevice device;

            // The first device with both ids wins. usbDevice is static and not cleared here, so it
            // keeps any earlier value when no device matches.
            while (deviceIterator.hasNext()) {
                device = deviceIterator.next();
                if (device.getProductId() != 0x0001 || device.getVendorId() != 0x195F) continue;
                usbDevice = device;
                if (verbose) Log.d(TAG, "Get The Device");
                break;
            }
        }

        if (usbDevice != null) {
            // Stops at the first printer-class interface with subclass 1 and protocol 2. If none
            // matches, usbInterface is left at the last interface examined.
            for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                usbInterface = usbDevice.getInterface(i);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER &&
                        usbInterface.getInterfaceSubclass() == 1 &&
                        usbInterface.getInterfaceProtocol() == 2)
                        break;
            }
            if (verbose) Log.d(TAG, "Found the Interface");

            // requestPermission only starts the system prompt and returns at once; the user's
            // answer arrives later.
            if (!usbManager.hasPermission(usbDevice)) {
                //request permission
                String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
                pi = PendingIntent.getBroadcast(ct, 0, new Intent(ACTION_USB_PERMISSION), 0);
                usbManager.requestPermission(usbDevice, pi);
            }

            if (usbInterface != null) {
                // Keeps the last bulk endpoint found for each direction and skips every other
                // endpoint type.
                for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                    UsbEndpoint ep = usbInterface.getEndpoint(i);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                            USB_IN = ep;
                        }
                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            USB_OUT = ep;
                        }
                    }
                }

                if (USB_IN != null && USB_OUT != null)
                    if (verbose) Log.d(TAG, "Endpoint set success");

                // An existing connection is reused, so a repeated open does not call openDevice
                // again.
                if (usbDeviceConnection == null)
                    usbDeviceConnection = usbManager.openDevice(usbDevice);
                // openDevice gives null until the user grants the permission.
                if (usbDeviceConnection == null)
                    return false;

                // Passing true forces the claim, detaching any kernel driver bound to the
                // interface.
                usbDeviceConnection.claimInterface(usbInterface, true);
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * Holds the PendingIntent from the most recent USB permission request.
     */
    private static PendingIntent pi;

    // ---------------------------------------------------------------------------------------------------
    private static boolean closeWiFi() throws IOException{
        // Clears connected together with the socket. A failed close returns false and leaves both
        // as they were.
        try {
            if (debug) Log.d(TAG, "closeWiFi");
            WFsocket.close();
            WFsocket = null;
            connected = false;
            return true;
        } catch (IOException e) {
            if (debug) Log.e(TAG, "ON RESUME: Output stream creation failed.", e);
            return false;
        }
    }
    // ***************************************************************************************************
    private static boolean closeBT() throws IOException {
        try {
            if (debug) Log.d(TAG, "close Bluetooth");

            // Closes only the socket that Insb currently names.
            if(Insb)
                btInsecureSocket.close();
            else
                btSocket.close();
            btSocket = null;
            btInsecureSocket = null;
            btAdapter = null;
            connected = false;
            return true;
        } catch (IOException e) {
            if (verbose)
                Log.e(TAG, "ON RESUME: Output stream creation failed.", e);
            return false;
        }
    }
    /**
     * Closes the device connection and clears every USB reference except the two endpoints, so the
     * next set_USB starts again from the device list.
     */
    private static boolean closeUSB() {

        usbDeviceConnection.close();

        usbDeviceConnection = null;
        usbDevice = null;
        usbInterface = null;
        usbManager = null;

        usb = false;
        return true;
    }
    // ***************************************************************************************************
    private static boolean closeBLE() {
        // Disconnects first, then drops the object so getBLEStatus and the other getters report
        // their defaults.
        bluetooth_le.DisconnectBLE();
        bluetooth_le = null;
        ble = false;
        return true;
    }
    /**
     * Largest chunk sent in one bulk transfer; sendFunction splits longer data into pieces of this
     * size.
     */
    private static int USB_Max_Size = 16384;
    /**
     * A BLE_MTU of 512 selects delay -1 and any other value selects 100; only the BLE path uses
     * the delay.
     */
    private static boolean sendFunction(byte[] sendbyte) {
        if(BLE_MTU == 512)
            return sendFunction(sendbyte, -1);
        else
            return sendFunction(sendbyte, 100);
    }
    /**
     * Writes on the active link, checking connected, then usb, then ble; returns false when none
     * is set.
     * delay is used only by the BLE path.
     */
    private static boolean sendFunction(byte[] sendbyte, int delay) {

        // Wi-Fi and Bluetooth both land here, since both set connected. The data goes out in one
        // blocking write with no chunking.
        if (connected) {
            //Wifi
            try {
                goutStream.write(sendbyte);
            } catch (IOException e) {
                if (verbose) Log.e(TAG, "ON RESUME: Exception during write.", e);
                return false;
            }
            return true;
        }
        else if (usb)
        {
            int sendtimes = 0;
            int lasttimes = 0;
            int nSentByte = 0;
            byte[] send= null;
            byte[] send_temp= null;
            byte[] send_retry = null;

            // USB data is sent in chunks of at most USB_Max_Size bytes
            if( sendbyte.length > USB_Max_Size)
            {
                // Example: 40000 bytes give sendtimes 2 and lasttimes 7232, so two full 16384-byte
                // chunks go out and then 7232 bytes. Exactly 32768 bytes give lasttimes 0, and the
                // third pass breaks.
                sendtimes = sendbyte.length / USB_Max_Size;
                lasttimes = sendbyte.length % USB_Max_Size;

                for (int i = 0 ; i <=  sendtimes; i++ )
                {
                    int num = 0;
                    if( i != sendtimes)
                    {
                        send = new byte[USB_Max_Size];
                        for (int j = i * USB_Max_Size; j < i * USB_Max_Size + USB_Max_Size; j++)
                        {
                            send[num++] = sendbyte[j];
                        }
                    }
                    else
                    {
                        if( i == sendtimes && lasttimes >0)
                        {
                            send = new byte[lasttimes];
                            for (int j = i * USB_Max_Size; j < lasttimes + i * USB_Max_Size; j++) {
                                send[num++] = sendbyte[j];
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                    nSentByte = usbDeviceConnection.bulkTransfer(USB_OUT, send, send.length, 300);
                    // After a short write only the unsent tail is retried, with a 500 ms pause
                    // before each later attempt. Retrying continues until one transfer takes the
                    // whole remaining tail. Each bulkTransfer waits up to 300 ms. A failed
                    // transfer (-1) returns false.
                    if (nSentByte < 0) return false;
                    if(nSentByte !=send.length)
                    {
                            send_retry = new byte[send.length - nSentByte];
                            System.arraycopy(send, nSentByte, send_retry, 0, send_retry.length);
                            nSentByte = usbDeviceConnection.bulkTransfer(USB_OUT, send_retry, send_retry.length, 300);
                            while (nSentByte != send_retry.length ) {
                                if (nSentByte < 0) return false;
                                send_temp = new byte[send_retry.length];
                                System.arraycopy(send_retry, 0, send_temp, 0, send_retry.length);
                                send_retry = new byte[send_temp.length - nSentByte];
                                System.arraycopy(send_temp, nSentByte, send_retry, 0, send_retry.length);
                                try {
                                    Thread.sleep(500);
                                } catch (Exception ex) {

                                }
                                nSentByte = usbDeviceConnection.bulkTransfer(USB_OUT, send_retry, send_retry.length, 300);
                            }
                    }
                }
            }else
            {
                // Data of at most 16384 bytes goes out as one transfer, with the same retry of the
                // unsent tail.
                nSentByte = usbDeviceConnection.bulkTransfer(USB_OUT, sendbyte, sendbyte.length, 300);
                if (nSentByte < 0) return false;
                if(nSentByte != sendbyte.length)
                {
                    send_retry = new byte[sendbyte.length - nSentByte];
                    System.arraycopy(sendbyte, nSentByte, send_retry, 0, send_retry.length);
                    nSentByte = usbDeviceConnection.bulkTransfer(USB_OUT, send_retry, send_retry.length, 300);
                    while (nSentByte != send_retry.length ) {
                        if (nSentByte < 0) return false;
                        send_temp = new byte[send_retry.length];
                        System.arraycopy(send_retry, 0, send_temp, 0, send_retry.length);
                        send_retry = new byte[send_temp.length - nSentByte];
                        System.arraycopy(send_temp, nSentByte, send_retry, 0, send_retry.length);
                        try {
                            Thread.sleep(500);
                        } catch (Exception ex) {

                        }
                        nSentByte = usbDeviceConnection.bulkTransfer(USB_OUT, send_retry, send_retry.length, 300);
                    }
                }
            }
            return true;
        }else if (ble)
        {
            // Chunking and pacing on BLE are left to Bluetooth_LE.BLESend, which receives the
            // delay.
            return bluetooth_le.BLESend(sendbyte, delay);
        }

        return false;
    }
    /**
     * Does one read() into a fresh 65536-byte buffer and closes the file. Returns the byte count
     * that read delivered, which can be less than the file size; 0 for an empty file or if the
     * read throws.
     */
    private static int readFileonce(){
        try {
            buf = new byte[65536];
            int length = datastream.read(buf);
            datastream.close();
            return Math.max(length, 0);
        } catch (IOException e) {
            return 0;
        }
    }

    // **************************************************************************************************
    private static int GetGrayLevel(int pixel) {

        // Pixel 0 is fully transparent black and is taken as white, 255. Otherwise the result is
        // the plain mean of R, G and B, ignoring alpha; opaque 0xFF808080 gives 128.
        if (pixel == 0)
            return 0xff;

        int R,G,B;

        R = (pixel & 0xff0000)>>16;
        G = (pixel & 0x00ff00)>>8;
        B = (pixel & 0x0000ff);

        int color = (R + G + B)/3 ;

        if(color>255)
            color = 255;

        return color ;
    }
    // ***************************************************************************************************
    private static int GetGrayDither(int pixel, int width, int height, ImageDithering dither) {

        // Same transparent-to-white rule as GetGrayLevel, returned here as opaque white.
        if (pixel == 0)
            return 0xffffffff;

        float R,G,B;

        R = (pixel & 0xff0000)>>16;
        G = (pixel & 0x00ff00)>>8;
        B = (pixel & 0x0000ff);

        // Luma weights plus 0.5 for rounding. Pure red gives about 76.7, which is below 127.5, so
        // mode None makes it black.
        float graycolor = (float) ((R*0.299) + (G*0.587) + (B*0.114) + 0.5);
        // width and height here are the pixel's column and row. The Cluster mask repeats every 6
        // pixels and the Dipersed mask every 8. A gray of 120 at column 0, row 0 turns white under
        // Cluster, whose threshold there is 115.
        switch (dither) {
            case None:
                graycolor = (graycolor >= 127.5) ? 255 : 0;
                break;
            case Cluster:
                graycolor = (graycolor >= ClusterMask[height%6][width%6]) ? 255 : 0;
                break;
            case Dipersed:
                graycolor = (graycolor >= DispersMask[height%8][width%8]) ? 255 : 0;
                break;
        }
        // Builds an opaque gray with the same value in R, G and B, so after thresholding the
        // result is either black or white.
        return 0xff000000 | ((int)graycolor<<16) | ((int)graycolor << 8) | (int)graycolor ;
    }
    // ***************************************************************************************************
    static float ClusterMask[][] = {
            { 115, 144, 129, 107, 79, 93},
            { 159, 239, 222, 66, 8, 18},
            { 175, 190, 206, 53, 41, 29},
            { 100, 73, 86, 122, 152, 137},
            { 59, 3, 13, 167, 247, 230},
            { 47, 35, 23, 183, 198, 214},
    };
    // ***************************************************************************************************
    private static int pixelBrightness(int R,int G, int B){
        // Integer mean of three channels, so 100, 101 and 101 give 100.
        int brightness = (R + G + B)/3;
        return brightness;
    }
    // ***************************************************************************************************
    private static int pixelBrightness(int pixel){
        // Same mean as GetGrayLevel but without the transparent-pixel rule, so pixel 0 gives 0.
        int R,G,B;
        R = (pixel & 0xff0000)>>16;
        G = (pixel & 0x00ff00)>>8;
        B = (pixel & 0x0000ff);
        int brightness = (R + G + B)/3;
        return brightness;
    }
    // **************************************************************************************************
    static float DispersMask[][] = {
            {3, 231, 44, 212, 5, 216, 34, 198},
            {113, 51, 175, 105, 118, 55, 161, 93},
            {25, 184, 13, 250, 28, 188, 16, 236},
            {148, 81, 130, 66, 152, 85, 135, 70},
            {8, 221, 37, 202, 1, 226, 41, 207},
            {122, 58, 166, 97, 109, 48, 170, 101},
            {31, 193, 19, 240, 22, 179, 10, 245},
            {157, 89, 139, 73, 143, 77, 126, 62},
    };

    /**
     * rec is the buffer for USB reads, and temp collects the socket reply.
     */
    private static byte[] ReadFunction() {
        byte[] temp = {}, rec = new byte[1024];
        if (connected) {
            try {
                int count = 0;
                int len = 0;

                // stop after five consecutive 200 ms polls without new data
                while (count < 5) {
                    // available() counts the bytes readable without blocking. Each arrival resets
                    // count, so a steady trickle keeps the loop going, and the reply ends only
                    // after one quiet second of five empty 200 ms polls.
                    if ((len = mmInStream.available()) > 0) {
                        Log.d(TAG, Integer.toString(len));
                        byte[] getbyte = new byte[len];
                        mmInStream.read(getbyte);
                        ByteBuffer bb = ByteBuffer.allocate(temp.length + getbyte.length);
                        bb.put(temp);
                        bb.put(getbyte);
                        temp = bb.array();
                        count = 0;
                    }
                    else {
                        Thread.sleep(200);
                        count++;
                    }
                }
                // An empty reply becomes null, which read and readByte treat as nothing received.
                return temp.length != 0 ? temp : null;
            } catch (IOException | InterruptedException e1) {
                return null;
            }
        }
        else if (usb){
            ArrayList<Byte> bytesArray = new ArrayList<>();
            boolean wait = true;
            // The interface is claimed again on each read; if the claim fails, control falls
            // through to the final null.
            if (usbDeviceConnection.claimInterface(usbInterface, true)) {
                while (wait) {
                    // Each transfer waits up to 2000 ms. A read of 0 bytes continues the loop, and
                    // only -1, returned on timeout or error, ends it, so a USB read always ends
                    // with one full wait after the last data.
                    int count = usbDeviceConnection.bulkTransfer(USB_IN, rec, rec.length, 2000);
                    if (count > -1) {
                        for(int i = 0; i < count; i++) {
                            bytesArray.add(rec[i]);
                        }
                    } else {
                        wait = false;
                        break;
                    }
                }

                byte[] getByte = new byte[bytesArray.size()];
                for (int i = 0; i < getByte.length; i++) {
                    getByte[i] = bytesArray.get(i);
                }
                // Unlike the socket path, an empty USB reply comes back as an empty array, not
                // null.
                return getByte;
            }
        }
        else if (ble){
            return bluetooth_le.BLERead();
        }
        return null;
    }

    // ***************************************************************************************************
    private static Bitmap setPNG(Bitmap bitmap){
        // Turns fully transparent pixels white, then replaces each pixel with an opaque gray equal
        // to its channel mean.
        int w,h,R,G,B,average,rgb;
        int[] pixels = new int[bitmap.getHeight() * bitmap.getWidth()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(),bitmap.getHeight());
        for(h = 0; h < bitmap.getHeight(); h ++)
        {
            for(w = 0; w < bitmap.getWidth(); w ++ )
            {
                if(pixels[h*bitmap.getWidth() +w]==0)
                    pixels[h*bitmap.getWidth() +w] = 0xffffffff;
                int ARGB = pixels[h*bitmap.getWidth()+w];
                R =  (ARGB & 0xff0000)>>16;
                G =  (ARGB & 0x00ff00)>>8;
                B = (ARGB & 0x0000ff);
                average = (R + G + B)/3;
                // Shifting builds 0xFF followed by three copies of average, so a mean of 0x80
                // gives 0xFF808080.
                rgb = 0xff;
                rgb <<= 8;
                rgb += average;
                rgb <<= 8;
                rgb += average;
                rgb <<= 8;
                rgb += average;
                pixels[h*bitmap.getWidth() +w] = rgb;
            }
        }
        Bitmap nBitmap = Bitmap.createBitmap(pixels, 0, bitmap.getWidth(), bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        return nBitmap;
    }
    // **************************************************************************************************
    private static byte[] ImageFile(String filepath) throws FileNotFoundException {
        // Opens the file on the static datastream, lets readFileonce read it once into buf and
        // close it, then returns a copy of the bytes read.
        try {
            datastream = new FileInputStream(new File(filepath));
            byte[] getFileByte = new byte[readFileonce()];

            for (int a = 0; a < getFileByte.length; a++)
                getFileByte[a] = buf[a];

            return getFileByte;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // The exception is printed and then rethrown, so Cmd_loadImage passes a missing file
            // on to its caller.
            throw e;
        }
    }

    // **************************************************************************************************
    /**
     * @param typeface  Set font by system or by file.
     * @param Size      font size.
     * @param Degree    font rotation in degrees.
     * @param Inverse   font invert color.
     * @param Underline font show Underline.
     * @param Strikeout font show Strikeout.
     * @param Data      font string.
     * @return bitmap型別的文字
     */
    public static Bitmap drawText(Typeface typeface, int Size, int Degree, boolean Inverse, boolean Underline, boolean Strikeout, String Data) {
        // The bitmap size follows the text: width from measureText, height from ascent plus
        // descent, with the baseline at the ascent. Empty Data gives width 0, and createBitmap
        // throws IllegalArgumentException for a zero size.
        int txtW, txtH;
        Paint paint = new Paint();
        // Inverse swaps the colours, giving white text on a black background.
        paint.setColor(Inverse ? Color.WHITE : Color.BLACK);
        paint.setTypeface(typeface);
        paint.setTextSize(Size);
        paint.setUnderlineText(Underline);
        paint.setStrikeThruText(Strikeout);

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();

        txtW = (int) paint.measureText(Data);
        txtH = (int) (Math.abs(fontMetrics.ascent) + Math.abs(fontMetrics.descent));

        Bitmap bitmap = Bitmap.createBitmap(txtW, txtH, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        // draw background color
        canvas.drawColor(Inverse ? Color.BLACK : Color.WHITE);
        // draw Text
        canvas.drawText(Data, 0, Math.abs(fontMetrics.ascent), paint);

        // create rotation instance
        Matrix matrix = new Matrix();

        //rotate the bitmap if degrees is set
        if (Degree != 0)
            matrix.setRotate(Degree);

        // An identity matrix copies the bitmap as is. Rotation by a non-right angle enlarges it
        // and leaves transparent corners, which GetGrayLevel treats as white.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        bitmap.setHasAlpha(true);

        return bitmap;
    }

    /**
     * @param typeface  Set font by system or by file.
     * @param Size      font size.
     * @param WrapWidth wrap width in pixels.
     * @param Degree    font rotation in degrees.
     * @param Inverse   font invert color.
     * @param Underline font show Underline.
     * @param Strikeout font show Strikeout.
     * @param Data      font string.
     * @return bitmap型別的文字
     */
    public static Bitmap drawText_WordWrap(Typeface typeface, int Size, int WrapWidth, int Degree, boolean Inverse, boolean Underline, boolean Strikeout, String Data) {
        // StaticLayout breaks Data into lines no wider than WrapWidth, with line spacing 1.0 and
        // no extra padding. The bitmap takes the layout's width and its total height.
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Inverse ? Color.WHITE : Color.BLACK);
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(Size);
        textPaint.setUnderlineText(Underline);
        textPaint.setStrikeThruText(Strikeout);

        StaticLayout staticLayout = new StaticLayout(Data, textPaint, WrapWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
        Bitmap bitmap = Bitmap.createBitmap(staticLayout.getWidth(), staticLayout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // draw background color
        canvas.drawColor(Inverse ? Color.BLACK : Color.WHITE);

        // draw Text
        staticLayout.draw(canvas);

        // create rotation instance
        Matrix matrix = new Matrix();

        //rotate the bitmap if degrees is set
        if (Degree != 0)
            matrix.setRotate(Degree);

        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        return bitmap;
    }

    private static byte[] compress(byte[] data) {
        byte[] output = new byte[0];

        // Level 5 on the 0 to 9 scale, with the default zlib header. finish() marks all the input
        // as given, so the loop below runs until the stream is complete.
        Deflater compressor = new Deflater(5);
        compressor.reset();
        compressor.setInput(data);
        compressor.finish();
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
        try {
            byte[] buf = new byte[1024];
            while (!compressor.finished()) {
                // deflate can return 0 while output is still pending; the loop simply repeats
                // until finished() is true.
                int i = compressor.deflate(buf);
                bos.write(buf, 0, i);
            }
            output = bos.toByteArray();
        } catch (Exception e) {
            // If compression fails, the input is returned unchanged.
            output = data;
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // end() frees the native zlib state, after which the Deflater cannot be used.
        compressor.end();
        return output;
    }

    /**
     * Inflates a zlib stream in 1024-byte steps until it reports finished. If an exception occurs,
     * the input is returned unchanged.
     */
    private static byte[] decompress(byte[] data) {
        Inflater decompressor = new Inflater();
        decompressor.reset();
        decompressor.setInput(data);

        ByteArrayOutputStream o = new ByteArrayOutputStream(data.length);
        byte[] output;
        try {
            byte[] buf = new byte[1024];
            while (!decompressor.finished()) {
                int i = decompressor.inflate(buf);
                o.write(buf, 0, i);
            }
            output = o.toByteArray();
        } catch (Exception e) {
            output = data;
            e.printStackTrace();
        } finally {
            try {
                o.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        decompressor.end();
        return output;
    }

    /**
     * Instance field that maps each BarCodeType to the same code its enum constant carries. The
     * static builders read the code from getType instead.
     */
    private LinkedHashMap<BarCodeType, String> Bar1DType = new LinkedHashMap<BarCodeType, String>() {{
        this.put(BarCodeType.Code39_Extended, "BA");
        this.put(BarCodeType.Code39_ExtendedCheck, "BA2");
        this.put(BarCodeType.Code39, "BA3");
        this.put(BarCodeType.Code39_Check, "BA4");
        this.put(BarCodeType.Code39_ExtendedCheckS, "BA5");
        this.put(BarCodeType.Code39_ExtendedS, "BA6");
        this.put(BarCodeType.Logmars, "BA7");
        this.put(BarCodeType.EAN8, "BB");
        this.put(BarCodeType.EAN8_Add2,"BC");
        this.put(BarCodeType.EAN8_Add5,"BD");
        this.put(BarCodeType.EAN13,"BE");
        this.put(BarCodeType.EAN13_Add2,"BF");
        this.put(BarCodeType.EAN13_Add5,"BG");
        this.put(BarCodeType.UPCA,    "BH");
        this.put(BarCodeType.UPCA_Add2,"BI");
        this.put(BarCodeType.UPCA_Add5,"BJ");
        this.put(BarCodeType.UPCE,     "BK");
        this.put(BarCodeType.UPCE_Add2,"BL");
        this.put(BarCodeType.UPCE_Add5,"BM");
        this.put(BarCodeType.I2of5,          "BN");
        this.put(BarCodeType.I2of5_CheckDigit,  "BN2");
        this.put(BarCodeType.I2of5_CheckDigitNoRead, "BN3");
        this.put(BarCodeType.I2of5_Standard, "BN4");
        this.put(BarCodeType.I2of5_Industrial,  "BN5");
        this.put(BarCodeType.Codabar,           "BO");
        this.put(BarCodeType.Code93,           "BP");
        this.put(BarCodeType.Code128_Auto,     "BQ");
        this.put(BarCodeType.Code128_Subset,   "BQ2");
        this.put(BarCodeType.ISBT,             "BQI");
        this.put(BarCodeType.UCC_128,        "BR");
        this.put(BarCodeType.PostNET,   "BS");
        this.put(BarCodeType.Plant11_13, "BS1");
        this.put(BarCodeType.JPPostnet, "BS2");
        this.put(BarCodeType.ITF14,          "BT");
        this.put(BarCodeType.EAN128,         "BU");
        this.put(BarCodeType.RPS128,         "BV");
        this.put(BarCodeType.HIBC,          "BX");
        this.put(BarCodeType.MSI_1MOD10,    "BY");
        this.put(BarCodeType.MSI_2MOD10,    "BY2");
        this.put(BarCodeType.MSI_1MOD1110,  "BY3");
        this.put(BarCodeType.MSI_NoDigitCheck,  "BY4");
        this.put(BarCodeType.I2of5_ShippingBearerBars, "BZ");
        this.put(BarCodeType.UCC_EAN128_KMART, "B1");
        this.put(BarCodeType.UCC_EAN128_RANDOM, "B2");
        this.put(BarCodeType.Telepen,     "B3");
        this.put(BarCodeType.FIM,   "B4");
        this.put(BarCodeType.Plessey,             "B7");
        this.put(BarCodeType.GermanPost,   "B001");
    }};

    /**
     * Same order as BarGS1Type, so the ordinal-based B5 prefix in Cmd_Bar_GS1Databar produces
     * these codes.
     */
    private LinkedHashMap<String, String> Barcode_GS1 = new LinkedHashMap<String, String>() {{
        this.put("Omnidirectional", "B50");
        this.put("Truncated", "B51");
        this.put("Stacked", "B52");
        this.put("Stacked Omnidir", "B53");
        this.put("Limited", "B54");
        this.put("Expanded", "B55");
        this.put("Expanded Stacked", "B56");
    }};

    /**
     * Labels for the Maxicode mode numbers; Cmd_Bar_Maxicode takes Mode as a plain int.
     */
    private LinkedHashMap<String, String> Barcode_Maxicode = new LinkedHashMap<String, String>() {{
        this.put("Mode 2", "2");
        this.put("Mode 3", "3");
        this.put("Mode 4", "4");
        this.put("Mode 6", "6");
    }};

    /**
     * Keys include the trailing CRLF of a status reply. CheckStatus returns the raw reply and does
     * not look it up here.
     */
    private HashMap<String, String>  CheckTable = new HashMap<String, String>() {{
        this.put("00\r\n","Ready");
        this.put("01\r\n","Media Empty or Media Jam");
        this.put("02\r\n","Media Empty or Media Jam");
        this.put("03\r\n","Ribbon Empty");
        this.put("04\r\n","Printhead Up ( Open )");
        this.put("05\r\n","Rewinder Full");
        this.put("06\r\n","File System Full");
        this.put("07\r\n","File Name Not Found");
        this.put("08\r\n","Duplicate Name");
        this.put("09\r\n","Syntax Error");
        this.put("10\r\n","Cutter JAM");
        this.put("11\r\n","Extended Memory Not Found");
        this.put("20\r\n","Pause");
        this.put("21\r\n","In Setting Mode");
        this.put("22\r\n","In Keyboard Mode");
        this.put("50\r\n","Printer is Printing");
        this.put("60\r\n","Data in Process");
    }};

    /**
     * Each constant carries the prefix that Cmd_Bar_1D writes as the first field of the command.
     */
    public enum BarCodeType  {
        Code39_Extended("BA"),
        Code39_ExtendedCheck("BA2"),
        Code39("BA3"),
        Code39_Check("BA4"),
        Code39_ExtendedCheckS("BA5"),
        Code39_ExtendedS("BA6"),
        Logmars("BA7"),
        EAN8("BB"),
        EAN8_Add2("BC"),
        EAN8_Add5("BD"),
        EAN13("BE"),
        EAN13_Add2("BF"),
        EAN13_Add5("BG"),
        UPCA("BH"),
        UPCA_Add2("BI"),
        UPCA_Add5("BJ"),
        UPCE("BK"),
        UPCE_Add2("BL"),
        UPCE_Add5("BM"),
        I2of5("BN"),
        I2of5_CheckDigit("BN2"),
        I2of5_CheckDigitNoRead("BN3"),
        I2of5_Standard("BN4"),
        I2of5_Industrial("BN5"),
        Codabar("BO"),
        Code93("BP"),
        Code128_Auto("BQ"),
        Code128_Subset("BQ2"),
        ISBT("BQI"),
        UCC_128("BR"),
        PostNET("BS"),
        Plant11_13("BS1"),
        JPPostnet("BS2"),
        ITF14("BT"),
        EAN128("BU"),
        RPS128("BV"),
        HIBC("BX"),
        MSI_1MOD10("BY"),
        MSI_2MOD10("BY2"),
        MSI_1MOD1110("BY3"),
        MSI_NoDigitCheck("BY4"),
        I2of5_ShippingBearerBars("BZ"),
        UCC_EAN128_KMART("B1"),
        UCC_EAN128_RANDOM("B2"),
        Telepen("B3"),
        FIM("B4"),
        Plessey("B7"),
        GermanPost("B001");

        private String cm;
        BarCodeType (String cm) {
            this.cm = cm;
        }
        public String getType () {
            return this.cm;
        }}
    /**
     * Sent as an ordinal, so None is 0 and Top_Right is 6; reordering the constants changes the
     * numbers sent.
     */
    public enum Readable { None, Bottom_Left, Top_Left, Bottom_Centered, Top_Centered, Bottom_Right, Top_Right }
    /**
     * Ordinals 0 to 6 become the last digit after B5.
     */
    public enum BarGS1Type { Omnidir, Truncated, Stacked, Stacked_Omnidir, Limited, Expanded, Expanded_Stacked }
    /**
     * Maps the head-width number read in getPrinterDPI to a head model, matching values exactly.
     */
    private enum TPHWidth
    {
        TPH_8INCH_300(324),
        TPH_8INCH_200(216),
        TPH_6INCH_300(248),
        TPH_6INCH_200(168),
        TPH_4INCH_600(312),
        TPH_4INCH_300(156),
        TPH_4INCH_200(108),
        TPH_4INCH_200_104(104),
        TPH_2INCH_300(84),
        TPH_2INCH_200(54);

        private int value;
        private TPHWidth(int value)
        {
            this.value=value;
        }
        public int getValue()
        {
            return value;
        }

        /**
         * Linear search over all constants; a number that matches none returns null.
         */
        public static TPHWidth GetByValue(int value)
        {
            for(TPHWidth tph : TPHWidth.values())
            {
                if(tph.getValue()==value)
                    return tph;
            }
            return null;
        }
    }
}
