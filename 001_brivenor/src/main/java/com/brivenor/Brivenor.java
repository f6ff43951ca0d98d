/*
 * Drives a label printer over one of four links: a TCP socket, a Bluetooth RFCOMM socket, a USB
 * bulk interface or a BLE helper object. Public methods build text commands for setup, barcodes,
 * text and images, and send them through sendFunction, which picks the link from the static flags
 * connected, usb and ble that openport sets. Replies come back through ReadFunction, which checks
 * the same flags. All state is static, so only one link is in use at a time. getMainContext must
 * run before openport for USB or BLE, and openport must succeed before any send or read.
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
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.StrictMode;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * Holds no instance state that the static API uses. Every public entry point is static and shares
 * the fields below.
 */
public class Brivenor {

	/**
	 * Every Log call here uses TAG, sometimes with a suffix appended, such as a pixel index or "
	 * putimage".
	 */
	@SuppressLint("NewApi")
	private static final String TAG = "Brivenor JAR";
	
	//=========================Class Variable===========================
	//Connect type
	private static boolean connected = false;
	/**
	 * The three link flags are set by openport, which always clears the other two. connected
	 * covers both WiFi and Bluetooth, because both write through goutStream and read through
	 * mmInStream.
	 */
	private static boolean usb = false;
	private static boolean ble = false;
	
	//Debug log
	private static boolean debug = false;
	/**
	 * debug gates function-entry logs and verbose gates communication logs. debug(int) sets the
	 * pair.
	 */
	private static boolean verbose = false;
	
	//Secure Bluetooth or Insecure Bluetooth
	public static boolean Insb = false;
	
	//OutputStream & InputStream
	private static OutputStream goutStream = null;
	/**
	 * This is the read side of a WiFi or Bluetooth link. close() nulls it before it closes the
	 * socket.
	 */
	private static InputStream	 mmInStream = null;
	
	//Bluetooth Variable
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * readFileonce fills this buffer, and printCmdFile and ImageFile copy their result out of it.
     * Its contents are replaced on every file read.
     */
    private static byte[] buf;
    private static BluetoothAdapter btAdapter = null;
    private static BluetoothSocket btSocket = null;
    private static BluetoothSocket btInsecureSocket = null;
    /**
     * When non-null, a WiFi link is open. close() checks this field before any other link.
     */
    private static Socket  WFsocket = null;
    private static InetAddress server = null;
    
    //File Function Variable
    private static File file;
    /**
     * printCmdFile or ImageFile opens this stream. readFileonce reads it once and closes it.
     */
    private static FileInputStream datastream;
    
    /**
     * openWiFi rewrites this on every call, either from the ":port" part of the address or with
     * the default 9100.
     */
    private static int port = 9100;
    /**
     * Only setup fills this field, and it keeps the last command string that setup built.
     */
    private static String total;
    
    //BitMap to byte 
    private static ArrayList<Byte> bmpbyteArray = null;
    
    //Bluetooth LE
    private static Bluetooth_LE bluetooth_le = null;
    
    //USB Variable
    private static UsbManager usbManager = null;
    /**
     * set_USB fills the USB fields. usbDeviceConnection stays null until the first sendFunction
     * call opens the device.
     */
    private static UsbDevice  usbDevice = null;
    private static UsbInterface usbInterface = null;
    private static UsbDeviceConnection usbDeviceConnection = null;
    /**
     * This is the action of the broadcast PendingIntent that set_USB hands to requestPermission.
     */
    private static String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static UsbEndpoint USB_IN = null;
    private static UsbEndpoint USB_OUT = null;
    /**
     * This is the PendingIntent that is created only when permission is missing.
     */
    private static PendingIntent pi;
    
	/**
	 * set_USB and the Bluetooth_LE constructor both need this Context, so it must be set before
	 * openport(…, 3) or openport(…, 4).
	 */
	private static Context ct;
	
	/**
	 * Stores the given Context for later USB and BLE opens. Nothing else is done with it here.
	 */
	public static void getMainContext(Context context){
		ct = context;
	}
	
	/*
	 * ================================================================================================
	 * CSDK config
	 * ===============================================================================================
	 */
	
	/**
	 * @Function: debug
	 * @Description: Using this function will show the log you want.
	 * @param: select: -
	 * 					0: Release
	 *           		1: Showing Function called 
	 *           		2: Showing Communication status
	 *           		3: All show.
	 * @return: void
	 * 
	 */	
	public static void debug(int select){
		// Values 0 to 3 set the two flags. Any other value leaves both as they were.
		switch (select){
			case 0 :
				debug = false;
				verbose = false;
				break;
			case 1 :
				debug = true;
				verbose = false;
				break;
			case 2 :
				debug = false;
				verbose = true;
				break;
			case 3 :
				debug = true;
				verbose = true;
				break;                               

		}
		// This checks the flag value just chosen, so debug(1) or debug(3) logs its own call.
		if ( debug )
		Log.d(TAG, "debug()");
	}
	
	/**
	 * @Function: openport
	 * @Description: open data transfer port
	 * @param: address - the port you want (WiFi "ip" or "ip:port", Bluetooth/BLE device address)
	 * 			connect - using connect type (wifi use 1, bluetooth use 2, USB use 3, BLE use 4)
	 * @return: boolean
	 */
	public static boolean openport(String address, int connect){
		// Each case sets the flag for its own link and clears the other two. The return value is
		// that link's flag.
		if ( debug )
		Log.d(TAG,"open()");
		
		// Connect codes other than 1 to 4 fall through and return false. In that case no flag or
		// socket is touched.
		switch(connect){
			case 1 :
				if ( debug )
				Log.d(TAG,"Wifi");
				// The thread policy is replaced by one whose only penalty is a log entry. As a
				// result, network use on the calling thread is logged instead of raising an
				// exception, so openWiFi's blocking connect and later socket writes can run on the
				// caller's thread.
				StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
		        .detectDiskReads()
		        .detectDiskWrites()
		        .detectNetwork()
		        .penaltyLog()
		        .build());
				// This VM policy applies to the whole process: leaked SQLite objects are logged
				// and the process is killed.
				StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
		        .detectLeakedSqlLiteObjects()
		        .penaltyLog()
		        .penaltyDeath()
		        .build());
					
				// openWiFi returns false on any IOException, so a failed open leaves connected
				// false and sendFunction sends nothing.
				connected = openWiFi(address);
				usb = false;
				ble = false;
				return (connected);
			case 2 :
				if ( debug )
				Log.d(TAG,"Bluetooth");
				connected = openBT(address);
				usb = false;
				ble = false;
				return (connected);
			case 3 :
				if ( debug )
				Log.d(TAG,"USB");
				// A true result means only that a matching device and interface were found.
				// Opening the device and sending depend on USB permission, and sendFunction does
				// that later.
				usb = set_USB();
				connected = false;
				ble = false;
				return ( usb );
			case 4 :
				if ( debug )
				Log.d(TAG,"BLE");
				// A new Bluetooth_LE is created on each BLE open and replaces any earlier one. It
				// is built with ct, so getMainContext must have run.
				bluetooth_le = new Bluetooth_LE(ct);
				ble = bluetooth_le.ConnectBLE(address);
				connected = false;
				usb = false;
				return ( ble );
		}
		
		   // This is reached only when connect matches none of the cases.
		   return ( false );
	}
	
	/**
	 * 
	 * @Function: close
	 * @Description: close the opened data transfer port
	 * @return: boolean
	 * 
	 * @throws IOException
	 */
	public static boolean close() throws IOException{
		// Only one link is closed per call, in the order WiFi, Bluetooth, BLE, USB. The result is
		// false when none of those handles is set.
		if ( debug )
		Log.d(TAG,"close()");
		// The streams are dropped before the socket is closed, so a later send on the WiFi or
		// Bluetooth path cannot reuse them.
		goutStream = null;
		mmInStream = null;
		
		if (WFsocket != null){ 
			return closeWiFi();
		}
		else if ( btSocket != null || btInsecureSocket != null ) {
			// closeBT closes whichever socket Insb selects, so Insb must keep the value it had in
			// openBT.
			return closeBT();
		}
		else if ( bluetooth_le != null ) {
			return closeBLE();
		}
		else if ( usbDeviceConnection != null ){
			// USB counts as open here only after sendFunction has opened the device connection.
			return closeUSB();
		}
		else return (false);
	}
	
	/**
	 * 
	 * @Function: WiFiPrinterSearch
	 * @Description: Search printers in the WiFi network
	 * @return: ArrayList<String> 
	 * 
	 */	
	public static ArrayList<String> WiFiPrinterSearch(){
		// Returns whatever the new UDP_ScanPrinter's Scan call gives back. No link needs to be
		// open.
		UDP_ScanPrinter search = new UDP_ScanPrinter();
		return (search.Scan());
	}
	/*
	 * ===============================================================================================
	 * CSDK config
	 * ===============================================================================================
	 */
	
	/*
	 * ===============================================================================================
	 * Data Transfer
	 * ===============================================================================================
	 */
	
	/**
	 * 
	 * @Function: sendCommand
	 * @Description: send command and "\r\n", message ANSCII code bytes
	 * @param: Message
	 * @return: boolean
	 * 
	 */
	public static boolean sendCommand (String messages){
		if ( debug )
		Log.d(TAG,"sendCommand()");

        // getBytes() uses the platform default charset, which is UTF-8 on Android. The CRLF ends
        // every command, so sendCommand("X") puts the bytes 'X', '\r', '\n' on the link.
        byte[] msgBuffer = (messages + "\r\n").getBytes();
        
        return ( sendFunction(msgBuffer) );
	}
	
	/**
	 * 
	 * @Function: sendCommand
	 * @Description: send command and "\r\n", message other language bytes
	 * @param: message,code name
	 * @return: boolean
	 * 
	 */
	public static boolean sendCommand (String messages, String code){
		// code is a Java charset name. If the name is unknown, the method returns false and
		// nothing reaches the link.
		if ( debug )
		Log.d(TAG,"UTF8_2_other()");
		
		byte[] msgBuffer;
		 
		 try {
			 msgBuffer = (messages + "\r\n").getBytes(code);
		 } catch (UnsupportedEncodingException e) {
			 return ( false );
		 }
		 
		 return( sendFunction(msgBuffer) );
	}
	
	/**
	 * 
	 * @Function: writeByte
	 * @Description: send raw bytes
	 * @param: b[] for command
	 * @return: boolean
	 * 
	 */
	public static boolean writeByte(byte[] gmsgBuffer){
		// Sends the bytes unchanged, with no CRLF added. The call is logged only when verbose is
		// on.
		if ( verbose )
			Log.e(TAG, "send Bytes");
		 return( sendFunction(gmsgBuffer) );
	}
	
	/**
	 * @Function: read
	 * @Description: Read the printer's reply into message[0]
	 * @return: length of the reply, 0 if nothing was read
	 * 
	 */	
	public static int read(String[] message){
		// The reply is decoded with the default charset, so the count returned is in characters,
		// not bytes. message must have at least one slot. When nothing is read, message[0] keeps
		// its old value and the result is 0.
		int value = 0;
		
		byte[] buf = ReadFunction();
		
		if ( buf != null ){
			message[0] = new String(buf, 0, buf.length);
			value = message[0].length();
		}else
			value = 0;
		
		return value;
	}
	

	
	/**
	 * 
	 * @Function: readByte
	 * @Description: Read the printer's reply into data
	 * @return: number of bytes read
	 * 
	 */	
	public static int readByte(byte[] data){
		// data must be at least as long as the reply, or the copy throws
		// ArrayIndexOutOfBoundsException. A WiFi or Bluetooth reply can be up to 65536 bytes.
		int value = 0;
		byte[] gdata = ReadFunction();
		
		if ( gdata != null ){
			for (int a =0;a < gdata.length;a++)
				data[a] = gdata[a];
			value = gdata.length;
		}
		else
			value=0;
			
		return value;
	}
	
	/*
	 * ===============================================================================================
	 * Data Received
	 * ===============================================================================================
	 */
	
	/*
	 * ===============================================================================================
	 * Label Format
	 * ===============================================================================================
	 */

	/**
	 * @Function: setup
	 * @Description: setup basic print command
	 * @param: mm, dark, speed
	 * @param: mode = {0, 1, 2} selects which of gap/top is sent
	 * @param: gap
	 * @param: top
	 */
	public static boolean setup(String mm,String dark,String speed,String mode,String gap,String top){
		if ( debug )
		Log.d(TAG,"setup()");
		
		// mode is parsed once per test, and non-numeric text throws NumberFormatException. For
		// example, mm "50", dark "10", speed "3" with mode "0" and gap "3" gives
		// "^Q50,3\r\n^H10\r\n^S3". Mode "1" with top "2" gives "^Q50,0,2…", with a literal 0 in
		// place of the gap, and mode "2" gives "^Q50,3,2…".
		if (Integer.parseInt(mode) == 0)
			total = "^Q" + mm + "," + gap + "\r\n" +"^H"+ dark +"\r\n"+"^S"+speed;
		if (Integer.parseInt(mode) == 1)
			total = "^Q" + mm + ",0"+ ","+ top + "\r\n" +"^H"+ dark +"\r\n"+"^S"+speed;
		if (Integer.parseInt(mode) == 2)
			total = "^Q" + mm + "," + gap +","+ top + "\r\n" +"^H"+ dark +"\r\n"+"^S"+speed;
				
		// sendCommand adds the final CRLF after the speed field, so every line of the three-line
		// command ends in CRLF.
		return sendCommand(total);
	}
	
	/**
	 * @Function: printCmdFile
	 * @Description: Send the content of a command file to the printer.
	 * @param: filepath
	 */
	public static boolean printCmdFile(String filepath) throws FileNotFoundException{
		if ( debug )
		Log.d(TAG,"printCmdFile()");
		
		// A missing file throws FileNotFoundException here, before anything is sent. file and
		// datastream are shared statics that ImageFile also uses.
		file = new File(filepath);
		datastream = new FileInputStream(file);
		// readFileonce returns the byte count and leaves the bytes in buf, so the array is sized
		// first and then filled from buf.
		byte[] getFileByte  = new byte [readFileonce()];
		Log.d(TAG,Integer.toString(getFileByte.length));
		for (int a = 0; a < getFileByte.length;a++  )
			getFileByte[a] = buf[a];
		
		return writeByte(getFileByte);
	}
	

	/*
	 * ===============================================================================================
	 * Label Format
	 * ===============================================================================================
	 */
	
	/*
	 * ===============================================================================================
	 * Download Format
	 * ===============================================================================================
	 */

	/**
	 * @Function: loadImage
	 * @Description: Using location and file name to download a BMP, PCX or PNG image to the printer.
	 * @param: filepath
	 * @param: ID_name
	 */
	public static boolean loadImage(String filepath,String ID_name)throws FileNotFoundException{
		if ( debug )
		Log.d(TAG,"loadImage()");
		
		byte imagedata[] = null;
		
		// Download command depends on the file extension
		if (filepath.endsWith("bmp") || filepath.endsWith("BMP")){
			imagedata = ImageFile(filepath);
			// The header carries the byte count, so the printer knows where the raw file ends. The
			// data and a closing CRLF follow it. Only all-lower or all-upper extensions match; any
			// other throws FileNotFoundException.
			String download = "~EB," + ID_name + "," + imagedata.length;
			sendCommand(download);
		}else if (filepath.endsWith("pcx") || filepath.endsWith("PCX")){
			imagedata = ImageFile(filepath);
			String download = "~EP," + ID_name + "," + imagedata.length;
			sendCommand(download);
		}else if (filepath.endsWith("png") || filepath.endsWith("PNG")){
			imagedata = ImageFile(filepath);
			String download = "~EN," + ID_name + "," + imagedata.length;
			sendCommand(download);
		}
		// This is thrown before any data is written when the extension matched none of the three
		// branches.
		if (imagedata == null) throw new FileNotFoundException();
		
		boolean send;
		// The closing CRLF is written only if the image bytes went out. Otherwise the result is
		// false.
		send = writeByte(imagedata);
		
		if ( send ){
			byte[] back = "\r\n".getBytes();
			send = writeByte(back);
		}else
			send = false;
			
		return send;
	}
	
	/**
	 * Reopens the shared datastream on the given path, so it must not interleave with
	 * printCmdFile. A missing file is logged and then rethrown to loadImage.
	 */
	private static byte[] ImageFile (String filepath) throws FileNotFoundException{
		
		try {
			datastream = new FileInputStream(new File(filepath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		}
		
		// Same copy-out-of-buf step as printCmdFile. A file over 65536 bytes yields only its first
		// 65536.
		byte[] getFileByte  = new byte [readFileonce()];
		for ( int a = 0 ; a < getFileByte.length ; a++ )
			getFileByte [a] = buf[a];
		
		return getFileByte;
	}

	/**
	 * @Function: putImage
	 * @Description: Using bitmap to put to buffer! 1bit can't show grey color. Better use black/white.
	 * @param: position X
	 * @param: position Y
	 * @param: picture
	 * @return: boolean
	 */
	public static boolean putImage(int px,int py,Bitmap picture){
		
		// Dithers the bitmap to pure black and white, then packs it eight pixels per byte into a
		// "Q" command at (px, py), and sends the whole thing with one writeByte call.
		int mWidth;
		int width = 0,height = 0;
		height = picture.getHeight();
		width = picture.getWidth();
		// getPixels fills row-major ARGB ints, so pixel (x, y) is at pixels[y * width + x].
		int[] pixels = new int[height * width];
		picture.getPixels(pixels, 0, width, 0, 0, width, height);
        
        // Serpentine error-diffusion dithering to black/white
        int[][] levelmap = new int[width][height];
        
        for (int y = 0; y < (height); y++) {
            // Even rows scan left to right and odd rows right to left. On odd rows the same-row
            // and lower diagonal weights are mirrored so that error always flows ahead of the
            // scan.
            if ((y & 1) == 0) {
                for (int x = 0; x < width; x++) {
                	int pixel= pixels[y * width + x];
                	// The ink level is 255 minus grey. For example, grey 100 gives 155, which is
                	// at least 128, so the pixel becomes black and 155 - 255 = -100 remains. -100
                	// / 16 truncates to -6, so the next pixel gets -42, the one below -30,
                	// below-behind -18 and below-ahead -6, which pushes the neighbours toward
                	// white.
                	levelmap[x][y] += ( 0xFF-GetGreyLevel(pixel) );
                	if( levelmap[x][y] >= 128 ){
                		levelmap[x][y] -= 0xFF;
                		// The pixel is overwritten with opaque black or white, so the packing loop
                		// below sees only these two values.
                		pixels[y * width + x] = 0xFF000000;
                	}else{
                		pixels[y * width + x] = 0xFFFFFFFF;
                	}

                	// The weights 7, 5, 3 and 1 sum to 16. Integer division truncates toward zero,
                	// so up to 15 units of error per pixel are not passed on.
                	int sixteenthOfQuantError = levelmap[x][y] / 16;
                    if ( x < width - 1 ){
                    	levelmap[x+1][y]   += ( sixteenthOfQuantError * 7 );
                    }
                    if ( y < height - 1 ){
                    	levelmap[x][y+1]   += ( sixteenthOfQuantError * 5 );
                        if ( x > 0 ){
                        	levelmap[x-1][y+1] += ( sixteenthOfQuantError * 3 );
                        }
                        if ( x < width - 1 ){
                        	levelmap[x+1][y+1] += ( sixteenthOfQuantError * 1 );
                        }
                    }
                    
                }
            }else{
            	// This is the mirrored pass for odd rows: x runs from width-1 down to 0, and the
            	// edge checks flip with it.
            	for (int x = width-1; x >= 0 ; x--) {
                	int pixel= pixels[y * width + x];
                	levelmap[x][y] += ( 0xFF - GetGreyLevel(pixel) );
                	if( levelmap[x][y] >= 128 ){
                		levelmap[x][y] -= 0xFF;
                		pixels[y * width + x] = 0xFF000000;
                	}else{
                		pixels[y * width + x] = 0xFFFFFFFF;
                	}
                	int sixteenthOfQuantError = levelmap[x][y] / 16;
                    if ( x > 0 ){
                    	levelmap[x-1][y]   += ( sixteenthOfQuantError * 7 );
                    }
                    if ( y < height - 1 ){
                    	levelmap[x][y+1]   += ( sixteenthOfQuantError * 5 );
                        if ( x < width-1 ){
                        	levelmap[x+1][y+1] += ( sixteenthOfQuantError * 3 );
                        }
                        if ( x > 0 ){
                        	levelmap[x-1][y+1] += ( sixteenthOfQuantError * 1 );
                        }
                    }
            	}
            }
        }
        
        //width is normal size of width and mWidth is the constrant size.
        
        mWidth = (width/8) + 2;
        ArrayList<Byte> data = new ArrayList<Byte>();
        
        // mWidth is bytes per row: width/8 plus 2. For a 100-pixel-wide image that is 12 + 2 = 14
        // bytes, or 112 bits, and columns 100 to 111 are packed as white.
        String swidth = Integer.toString(mWidth);
        String sheight = Integer.toString(height);
        // The header carries position, bytes per row and row count. For example, putImage(10, 20,
        // bmp) on a 100x40 bitmap sends "Q10,20,14,40\r\n", then 560 bitmap bytes, then CRLF.
        String qcommand = "Q" + px + "," + py + "," + swidth + "," + sheight  + "\r\n";
        String rtcommand = "\r\n";

        byte[] startingBytes = qcommand.getBytes();
        byte[] endBytes = rtcommand.getBytes();
        
        for( int count = 0; count < startingBytes.length; count++ ){
            data.add(startingBytes[count]);
        }
        
        for ( int y = 0; y < height; y++) {
            for ( int x = 0; x < mWidth; x++) {
            	byte constructedByte = 0;
            	
                // Bits are filled from most significant to least, so the leftmost of the eight
                // pixels lands in bit 7. A bit is set for a black pixel.
                for ( int j=0; j<8; j++ ) {
                    constructedByte <<= 1;
                    int widthPixel = x*8 + j;
                    int pixel;
                    // Columns past the bitmap width read as white, which keeps the padding bits
                    // clear.
                    if (widthPixel < width){
                        pixel = pixels[y * width + widthPixel];
                    }else{
                    	pixel = 0xffffffff;
                    }
                    // The masks and signed shifts do not separate clean channels, but only two
                    // values reach this point. Black 0xFF000000 gives -256, 0 and 0, which
                    // averages to -85, so the bit is set. White 0xFFFFFFFF gives -1, 65535 and
                    // 65535, which averages to 43689, so the bit stays clear.
                    if( pixelBrightness( (pixel & 0xffff0000) >> 16, (pixel & 0x00ffff00) >> 8, pixel & 0x0000ffff) < 127 ){
                        constructedByte |= 0x01;
                    }
                }
                data.add( constructedByte );
            }
            
        }
        
        for( int count = 0; count < endBytes.length; count++ ){
            data.add( endBytes[count] );
        }
        
      	// The list of boxed bytes is copied into a plain array because writeByte takes byte[].
      	byte[] imageData = new byte[data.size()];
        for( int count = 0; count < data.size(); count++ ){
            imageData[count] = data.get(count);
        }
        // Send data stream to printer.
        
        Log.d(TAG + " putimage", Integer.toString(imageData.length));
        // The header, bitmap and trailing CRLF all travel in one send. On USB, that send is split
        // into chunks of up to USB_Max_Size bytes.
        return writeByte(imageData);
	}
	
	
	/*
	 * ===============================================================================================
	 * Bar Code
	 * ===============================================================================================
	 */
	
	public static enum Readable {None,Bottom_Left,Top_Left,Bottom_Centered,Top_Centered,Bottom_Right,Top_Right};
	
	/**
	 * 1D barcode types and their command prefixes
	 */
	public static enum BarCodeType {
		/**
		 * Each constant carries the command prefix that Bar_1D puts at the start of its command,
		 * and getType returns it.
		 */
		Code39_Extended ("BA"),
		Code39_ExtendedCheck ("BA2"),
		Code39 ("BA3"),
		Code39_Check ("BA4"),
		Code39_ExtendedCheckS ("BA5"),     // S mean show the start/stop character
		Code39_ExtendedS ("BA6"),
		Logmars("BA7"),
		
		EAN8 ("BB"),
		EAN8_Add2("BC"),
		EAN8_Add5 ("BD"),
		
		EAN13 ("BE"),
		EAN13_Add2 ("BF"),
		EAN13_Add5 ("BG"),
		
		UPCA ("BH"),
		UPCA_Add2 ("BI"),
		UPCA_Add5 ("BJ"),
		
		UPCE ("BK"),
		UPCE_Add2 ("BL"),
		UPCE_Add5 ("BM"),
		
		I2of5 ("BN"),
		I2of5_CheckDigit ("BN2"),
		I2of5_CheckDigitNoRead ("BN3"),
		I2of5_Standard ("BN4"),
		I2of5_Industrial ("BN5"),
		
		Codabar ("BO"),
		
		Code93 ("BP"),
		
		Code128_Auto ("BQ"),
		Code128_Subset ("BQ2"),
		ISBT ("BQI"),
		
		UCC_128 ("BR"),
		
		PostNET ("BS"),
		Plant11_13 ("BS1"),
		JPPostnet ("BS2"),
		
		ITF14 ("BT"),
		
		EAN128 ("BU"),
		
		RPS128 ("BV"),
		
		HIBC ("BX"),
		
		MSI_1MOD10 ("BY"),
		MSI_2MOD10 ("BY2"),
		MSI_1MOD1110 ("BY3"),
		MSI_NoDigitCheck ("BY4"),
		
		I2of5_ShippingBearerBars ("BZ"),
		
		UCC_EAN128_KMART ("B1"),
		UCC_EAN128_RANDOM ("B2"),
		Telepen ("B3"),
		FIM ("B4"),
		
		Plessey ("B7"),
		
		GermanPost ("B001");

		/**
		 * This field holds the prefix passed to the constructor and is never changed afterwards.
		 */
		private String cm;

		private BarCodeType(String cm){
			this.cm = cm;
		}
		
		/**
		 * Returns the constant's prefix. For example, Code128_Auto returns "BQ".
		 */
		public String getType(){
			return this.cm;
		}
		
	};
	
	/**
	 * @Function: Bar_1D
	 * @param: Type/PosX/PosY/Narrow/Width/Height/Rotation/Readable/Data
	 */
	public static void Bar_1D(BarCodeType Type,int PosX,int PosY,int Narrow,int Width,int Height,int Rotation, Readable readable,String Data){
		String cmd;
		// The readable field is the Readable ordinal, so the order of that enum's constants is the
		// value sent. For example, Bar_1D(Code128_Auto, 10, 20, 2, 4, 50, 0,
		// Readable.Bottom_Centered, "ABC") sends "BQ,10,20,2,4,50,0,3,ABC" plus CRLF.
		cmd = Type.getType() + "," + Integer.toString(PosX) + "," + Integer.toString(PosY) + "," + Integer.toString(Narrow) + "," + Integer.toString(Width) + "," + 
				Integer.toString(Height) + "," + Integer.toString(Rotation) + "," + Integer.toString(readable.ordinal()) + "," + Data;
		sendCommand (cmd);
	}
	
	/*
	 * GS1DataBar
	 */
	public static enum BarGS1Type {Omnidir,Truncated,Stacked,Stacked_Omnidir,Limited,Expanded,Expanded_Stacked};
	
	/**
	 * The type digit is the BarGS1Type ordinal, joined to "B5" with no comma. Omnidir gives "B50"
	 * and Expanded_Stacked gives "B56", so reordering that enum changes the command sent.
	 */
	public static void Bar_GS1Databar(BarGS1Type Type,int PosX,int PosY,int Narrow,int Segment,int Height,int Rotation,Readable readable,String Data){
		String cmd;
		
		cmd = "B5" + Integer.toString(Type.ordinal()) + ","  + Integer.toString(PosX) + "," + Integer.toString(PosY) + "," + Integer.toString(Narrow) + "," + 
				Integer.toString(Segment) + "," + Integer.toString(Height) + "," + Integer.toString(Rotation) + "," + Integer.toString(readable.ordinal()) + "," + Data;
		sendCommand (cmd);
	}
	
	/**
	 * 2D PDF417
	 * @param PosX
	 * @param PosY
	 * @param Width
	 * @param Height
	 * @param Row
	 * @param Col
	 * @param ErrLevel
	 * @param Rotation
	 * @param Data
	 */
	public static void Bar_PDF147(int PosX,int PosY,int Width, int Height,int Row,int Col,int ErrLevel, int Rotation,String Data){
		String cmd;
		// The length field counts Data's bytes in the default charset, not its characters.
		// sendCommand encodes with the same charset, so the count matches what is sent. For
		// example, "héllo" counts 6 in UTF-8.
		byte[] num = Data.getBytes();
		
		// The parameter line ends with "\n" and Data follows it directly. sendCommand then appends
		// CRLF after the data.
		cmd = "P" + Integer.toString(PosX) + "," + Integer.toString(PosY) + "," + Integer.toString(Width) + "," +
				Integer.toString(Height) +  "," + Integer.toString(Row) + "," + Integer.toString(Col) + "," + 
				Integer.toString(ErrLevel) + "," + Integer.toString(num.length) + "," + Integer.toString(Rotation) + "\n" + Data;
		sendCommand (cmd);
	}
	
	/**
	 * MaxiCode
	 * @param PosX
	 * @param PosY
	 * @param SymbolNo
	 * @param SetNO
	 * @param Mode
	 * @param CountryCode
	 * @param PostalCode
	 * @param Class
	 * @param Rotation
	 * @param Data
	 */
	public static void Bar_Maxicode(int PosX,int PosY,int SymbolNo,int SetNO,int Mode,int CountryCode,String PostalCode,int Class,int Rotation,String Data){
		String cmd;
		// Unlike the other 2D codes, this command has no length field and no separator before
		// Data. PostalCode is inserted as given.
		cmd = "M" + Integer.toString(PosX) + "," + Integer.toString(PosY) + "," + Integer.toString(SymbolNo) + "," + Integer.toString(SetNO) + "," + 
				Integer.toString(Mode) + "," + Integer.toString(CountryCode) + "," + PostalCode + "," + Integer.toString(Class) + "," + 
				Integer.toString(Rotation) + "," + Data;
		sendCommand (cmd);
	}
	
	/**
	 * @Function: Bar_DataMatrix
	 * @param PosX
	 * @param PosY
	 * @param Enlarge
	 * @param Rotation
	 * @param Data
	 */
	public static void Bar_DataMatrix(int PosX,int PosY,int Enlarge,String Rotation,String Data){
		String cmd;
		byte[] num = Data.getBytes();
		// Rotation is passed as text, and a bare "\r" separates the header from the data, whose
		// byte count precedes it.
		cmd = "XRB" + Integer.toString(PosX) + "," + Integer.toString(PosY) + "," + Integer.toString(Enlarge) + "," + 
				Rotation + "," + Integer.toString(num.length) + "\r" + Data;
		sendCommand(cmd);
	}
	
	/**
	 * @Function: Bar_QRCode
	 * @Description: QRCODE significant data input string.
	 * @param: PosX/PosY/Mode/Type/ErrLevel/Mask/Mul/Rotation/Data
	 */
	public static void Bar_QRCode(int PosX,int PosY,int Mode,int Type,String ErrLevel,int Mask,int Mul,int Rotation,String Data){
		String cmd;
		byte[] num = Data.getBytes();
		// The data length sits between Mul and Rotation, and a "\r" comes before the data.
		// ErrLevel is inserted as text.
		cmd = "W" + Integer.toString(PosX) + "," + Integer.toString(PosY) + "," + Integer.toString(Mode) + "," + Integer.toString(Type)
				+ "," + ErrLevel + "," + Integer.toString(Mask) + "," + Integer.toString(Mul) + "," + Integer.toString(num.length)  + "," + Integer.toString(Rotation) + "\r" + Data;
		sendCommand(cmd);
	}
	
	/**
	 * @Function: Bar_Aztec
	 * @param: PosX/PosY/Rotation/Mul/ECICS/Type/MenuSymbol/Data
	 */
	public static void Bar_Aztec(int PosX,int PosY,int Rotation,int Mul,String ECICS,int Type,String MenuSymbol,String Data){
		String cmd;
		byte[] num = Data.getBytes();
		// ECICS and MenuSymbol are inserted as text, and the byte length of Data ends the header
		// before "\r".
		cmd = "Z" + Integer.toString(PosX) + "," + Integer.toString(PosY) + "," +Integer.toString(Rotation) + "," + Integer.toString(Mul) + "," + ECICS + "," + 
				Integer.toString(Type) + "," + MenuSymbol + "," + Integer.toString(num.length)+"\r" + Data;
		sendCommand (cmd);
	}
	
	/*
	 * ===============================================================================================
	 * Bar Code
	 * ===============================================================================================
	 */
	
	/*
	 * ===============================================================================================
	 * Status Back
	 * ===============================================================================================
	 * 
	 * Sends "~s,check" and returns the printer's raw reply,
	 * or null when the command could not be sent.
	 */
	public static String CheckStatus (){
		// Returns the raw reply text, including any line ending. If the send succeeds but nothing
		// comes back, status[0] stays null, so null is returned in that case too.
		String[] status = new String[1];

		if ( sendCommand("~s,check") ){
			int a = read(status);
			// a is the reply length in characters. It is only logged.
			Log.d(TAG,Integer.toString(a));
			return status[0];
		}else
			return null;
	}
	
	/*
	 * ===============================================================================================
	 * Status Back
	 * ===============================================================================================
	 */
	
	/*
	 * ===============================================================================================
	 * Text Function Internal Font
	 * ===============================================================================================
	 */
	
	public static enum InternalFontID {A,B,C,D,E,F,G,H,I,J};
	
	/**
	 * @Function: InternalFont_TextOut
	 * @param: ID/PosX/PosY/Mul_X/Mul_Y/spaceChar/RotationStyle/Data
	 */
	public static void InternalFont_TextOut(InternalFontID FontID,int PosX,int PosY,int Mul_X,int Mul_Y,int spaceChar,String RotationStyle,String Data){
		String cmd;
		// The font letter comes from the enum name, so FontID A gives the prefix "AA". For
		// example, (A, 10, 10, 1, 1, 0, "0", "Hi") sends "AA,10,10,1,1,0,0,Hi" plus CRLF.
		cmd = "A" + FontID.toString() + "," + Integer.toString(PosX) + "," + Integer.toString(PosY) + "," + Integer.toString(Mul_X) + "," + Integer.toString(Mul_Y) + 
				"," + Integer.toString(spaceChar) + "," + RotationStyle + "," + Data;
		sendCommand(cmd);
	}
	
	/*
	 * ===============================================================================================
	 * Text Function Internal Font
	 * ===============================================================================================
	 */
	
	/*
	 * ===============================================================================================
	 * Text Function Chinese Font
	 * ===============================================================================================
	 */
	
	public static enum AsianFontID {Z1,Z2,Z3,Z4};
	/**
	 * The constant names are passed as charset names to String.getBytes through sendCommand.
	 */
	public static enum AsiaEncoding {BIG5,GB2312,SJIS,EUC_KR};
	
	/**
	 * @Function: AsiaFont_TextOut
	 * @param: ID/PosX/PosY/Mul_X/Mul_Y/spaceChar/RotationStyle/Data/Encoding
	 */
	public static void AsiaFont_TextOut(AsianFontID FontID,int PosX,int PosY,int Mul_X,int Mul_Y,int spaceChar,String RotationStyle,String Data,AsiaEncoding encoding){
		String cmd;
		// The layout is the same as InternalFont_TextOut, with the prefix "AZ1" to "AZ4". The
		// whole command, coordinates included, is encoded in the chosen charset.
		cmd = "A" + FontID.toString() + "," + Integer.toString(PosX) + "," + Integer.toString(PosY) + "," + Integer.toString(Mul_X) + "," + Integer.toString(Mul_Y) + 
				"," + Integer.toString(spaceChar) + "," + RotationStyle + "," + Data;
		// If the charset name is not supported, sendCommand returns false without sending. That
		// result is not passed back to the caller.
		sendCommand(cmd, encoding.toString());
	}
	
	/*
	 * ===============================================================================================
	 * Text Function Chinese Font
	 * ===============================================================================================
	 */
	
	/*
	 * ===============================================================================================
	 * Text Function Soft Font
	 * ===============================================================================================
	 */
	
	public static enum DownlaodFontID {None,A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,Z};
	
	/**
	 * @Function: SoftFont_TextOut
	 * @param: ID/PosX/PosY/Mul_X/Mul_Y/spaceChar/RotationStyle/Data
	 */
	public static void SoftFont_TextOut(DownlaodFontID FontID,int PosX,int PosY,int Mul_X,int Mul_Y,int spaceChar,String RotationStyle,String Data){
		String cmd;
		// The layout is the same as the internal font command, but with a "V" prefix followed by
		// the enum name.
		cmd = "V" + FontID.toString() + "," + Integer.toString(PosX) + "," + Integer.toString(PosY) + "," + Integer.toString(Mul_X) + "," + Integer.toString(Mul_Y) + 
				"," + Integer.toString(spaceChar) + "," + RotationStyle + "," + Data;
		sendCommand(cmd);
	}
	
	/*
	 * ===============================================================================================
	 * Text Function Soft Font
	 * ===============================================================================================
	 */
	
	/*
	 * ===============================================================================================
	 * Text Function TTF/Multi-Language TrueType Font
	 * ===============================================================================================
	 */
	
	public static void TrueTypeFont_TextOut(DownlaodFontID FontID,int PosX,int PosY,int Font_W,int Font_H,int spaceChar,String RotationStyle,String Data){
		String cmd;
		
		// With None the command starts "AT," and two literal 0 fields come before Data. With
		// another ID, "E" is appended to RotationStyle and the ID is repeated as its own field.
		// For example, B with rotation "0" gives "ATB,x,y,w,h,s,0E,B,0,Data".
		if ( FontID.toString().equals("None") )
			cmd = "AT" + "," + Integer.toString(PosX) + "," + Integer.toString(PosY) + "," + Integer.toString(Font_W) + "," + Integer.toString(Font_H) + 
					"," + Integer.toString(spaceChar) + "," + RotationStyle + "," + "0" + "," + "0" + "," + Data;
		else
			cmd = "AT"+ FontID.toString() + "," + Integer.toString(PosX) + "," + Integer.toString(PosY) + "," + Integer.toString(Font_W) + "," + Integer.toString(Font_H) + 
					"," + Integer.toString(spaceChar) + "," + RotationStyle+ "E"+ "," + FontID.toString() + "," + "0" + "," + Data;

		sendCommand(cmd);
	}
	
	/*
	 * ===============================================================================================
	 * Text Function TTF/Multi-Language TrueType Font
	 * ===============================================================================================
	 */
	
	/*
	 * ===============================================================================================
	 * Text Function TTF/All Language : We use image way to print, it can be use to any language
	 * ===============================================================================================
	 */

	public static boolean ecTextOut(int PosX,int PosY,android.graphics.Typeface typeface,int Style,int Size,int Degree,boolean Inverse,boolean Underline,boolean Strikeout,String Data){
		// Renders the string into a bitmap with an Android typeface, then prints it through
		// putImage's dithering, so the printer needs no matching font. Style is a Typeface style
		// constant.
		Typeface txtfont = Typeface.create(typeface, Style);
		return putImage(PosX,PosY,drawText(txtfont,Size,Degree,Inverse,Underline,Strikeout,Data));
	}

	public static boolean ecTextOut(int PosX,int PosY,String TTFpath,int Size,int Degree,boolean Inverse,boolean Underline,boolean Strikeout,String Data){
		// Loads the font from a TrueType file path. Rendering and printing are the same as in the
		// overload above.
		Typeface txtfont = Typeface.createFromFile(TTFpath);
		return putImage(PosX,PosY,drawText(txtfont,Size,Degree,Inverse,Underline,Strikeout,Data));
	}
	
	public static boolean ecTextDownload(android.graphics.Typeface typeface,int Style,int Size,int Degree,boolean Inverse,boolean Underline,boolean Strikeout,String FileName,String Data){
		// Stores the rendered text on the printer as a 1-bit BMP under FileName instead of
		// printing it. The "~Eb" header carries the BMP byte count, and no trailing CRLF follows
		// the data.
		Typeface txtfont = Typeface.create(typeface, Style);
		byte[] BMPdata = BMPformat(drawText(txtfont,Size,Degree,Inverse,Underline,Strikeout,Data));
		sendCommand("~Eb," + FileName + "," + BMPdata.length);
		return writeByte(BMPdata);
	}
	
	public static boolean ecTextDownload(String TTFpath,int Size,int Degree,boolean Inverse,boolean Underline,boolean Strikeout,String FileName,String Data){
		// Same as the overload above, but the font comes from a TrueType file path.
		Typeface txtfont = Typeface.createFromFile(TTFpath);
		byte[] BMPdata = BMPformat(drawText(txtfont,Size,Degree,Inverse,Underline,Strikeout,Data));
		sendCommand("~Eb," + FileName + "," + BMPdata.length);
		return writeByte(BMPdata);
	}
	
	private static Bitmap drawText(Typeface typeface,int Size,int Degree,boolean Inverse,boolean Underline,boolean Strikeout,String Data){
		
		// Normal mode draws black text on white and Inverse draws white on black. The same flag
		// picks the background further down.
		Paint paint = new Paint();
		if ( !Inverse )
			paint.setColor(0xff000000);
		else
			paint.setColor(0xffffffff);
		
		paint.setTypeface(typeface);
		paint.setTextSize(Size);
		paint.setUnderlineText(Underline);
		paint.setStrikeThruText(Strikeout);
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();	
		// The width is the measured advance, truncated to whole pixels. Empty Data gives width 0,
		// and Bitmap.createBitmap throws IllegalArgumentException for that.
		int txtW = (int) paint.measureText(Data);
		// The height spans ascent plus descent. Drawing at baseline |ascent| puts the tallest
		// glyph tops at row 0 and the descenders at the bottom edge.
		int txtH = (int) (Math.abs(fontMetrics.ascent) + Math.abs(fontMetrics.descent));
		Bitmap bitmap = Bitmap.createBitmap(txtW, txtH, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if ( !Inverse )
			canvas.drawColor(0xffffffff);
		else
			canvas.drawColor(0xff000000);	
			
		canvas.drawText(Data, 0, Math.abs(fontMetrics.ascent), paint);
		
		Matrix matrix = new Matrix(); 					
		// Only 90, 180 and 270 set a rotation. Any other non-zero Degree still makes a filtered
		// copy, with the identity matrix. At 90 and 270 the width and height of the result swap.
		if ( 0 != Degree ){
			switch (Degree){
			case 90:
				matrix.setRotate(90);
				break;
			case 180:
				matrix.setRotate(180);
				break;
			case 270:
				matrix.setRotate(270);
				break;
			}
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
		}
		
		return bitmap;
	}
	
	/**
	 * Builds an uncompressed 1-bit BMP in memory: file header, info header, a two-entry palette,
	 * then rows from bottom to top. Each row is padded to a multiple of 4 bytes.
	 */
	private static byte[] BMPformat(Bitmap bitmap){
		int img_W = bitmap.getWidth();
		int img_H = bitmap.getHeight();
		// bytes per row, rounded up to whole bytes and padded to a multiple of 4
		int wbyte = img_W/8 + ((img_W%8 != 0) ? 1 : 0);
		// For example, img_W 20 needs 3 bytes, which is padded to 4, and img_W 33 needs 5, which
		// is padded to 8.
		wbyte = wbyte + ((wbyte%4 != 0) ? 4 - wbyte%4 : 0);
		int pixels[] = new int [img_W*img_H];
		bitmap.getPixels(pixels, 0, img_W, 0, 0, img_W, img_H);
		for (int h=0;h<img_H;h++){
			for (int w = 0;w<img_W;w++){
				int ARGB = pixels[h*img_W + w];
				// All three read the low byte, which is the blue channel. The test is therefore
				// blue above 128, giving 1, else 0. For the pure black or white from drawText this
				// matches the intended colour.
				int R = ARGB&0x00FF;
				int G = ARGB&0x00FF;
				int B = ARGB&0x00FF;
				if ( (R+G+B)/3 > 128 )
					pixels[h*img_W + w] = 1;
				else
					pixels[h*img_W + w] = 0;
			}
		}
		for (int h=0;h<img_H;h++){
			for (int w = 0;w<img_W;w++){
				// Logs every pixel's 0 or 1, under a tag that ends with its index.
				Log.d(TAG+Integer.toString(h*img_W + w),Integer.toHexString(pixels[h*img_W + w]));
			}
		}
		
		// addshortbyte and addintbyte append to this shared list, so it must be created before any
		// header field is written.
		bmpbyteArray = new ArrayList<Byte>();
		
		int imgSize = wbyte*img_H;
		
		Log.d(TAG + " BMP", Integer.toString(imgSize));
		
		
		// Written little-endian, 0x4D42 becomes the two bytes 'B','M' that open a BMP.
		short Identifier = 0x4D42;
		addshortbyte(Identifier);
		// 62 bytes = 14 for the file header + 40 for the info header + 8 for two palette entries,
		// so the pixel data starts right after the palette.
		int HeaderSize = 14+24+24;
		addintbyte(HeaderSize + imgSize);
		int Reserved = 0x0;
		addintbyte(Reserved);
		int DataOffset = HeaderSize;
		addintbyte(DataOffset);
		int InfoSize = 40;
		addintbyte(InfoSize);
		int BMPWidth = img_W; 
		addintbyte(BMPWidth);
		int BMPHeight = img_H;
		// A positive height marks the BMP as bottom-up, which is the row order the loop below
		// writes.
		addintbyte(BMPHeight);
		short Planes = 0x0001;
		addshortbyte(Planes);
		short BitsPerPixel = 0x0001;
		addshortbyte(BitsPerPixel);
		int Compression = 0x0;
		addintbyte(Compression);
		int BMPDataSize = imgSize;
		addintbyte(BMPDataSize);
		int H_R = 0x0;
		addintbyte(H_R);
		int V_R = 0x0;
		addintbyte(V_R);
		int UsedColor = 0x0;
		addintbyte(UsedColor);
		int ImportantColors = 0x0;
		addintbyte(ImportantColors);
		// Palette index 0 is black and index 1 is white, so a pixel marked 1 above shows white.
		int P1 = 0x00000000;
		addintbyte(P1);
		int P2 = 0x00FFFFFF;
		addintbyte(P2);
		
		int count;
		int addbyte;
		int checkbyte;
		
		// Rows are written bottom-up
		for (int imgH=img_H;imgH>0;imgH--){ 
			count=0;
			checkbyte=0;
			// Each pass packs one full group of 8 pixels. The pixel at count-1 goes to bit 0 and
			// the one at count-8 to bit 7, so the leftmost pixel is the high bit. The loop stops
			// once count passes img_W.
			while (true){
				count+=8;
				if (count > img_W)
					break;
				addbyte=0;
				for (int a=1;a<=8;a++){
					addbyte += pixels[img_W*imgH-img_W +(count-a)]<<(a-1);
				}
				checkbyte++;
				bmpbyteArray.add((byte) addbyte);
			}
			// After the loop, count-8 is the first pixel that was not packed. For img_W 20, the
			// loop packs pixels 0–15, and then pixels 16–19 fill bits 7 to 4 of one more byte.
			if (img_W%8 != 0){
				int shift=7;
				addbyte=0;
				for (int a=0;a<(img_W%8);a++){
					addbyte += pixels[img_W*imgH-img_W +(count-8+a)]<<(shift--);
				}
				checkbyte++;
				bmpbyteArray.add((byte) addbyte);
			}
			
			// Zero bytes fill the row up to wbyte. For img_W 20, 3 data bytes are written and 1
			// zero byte is added.
			if ( checkbyte != wbyte)
				for (int add = 0;add<wbyte-checkbyte;add++)
					bmpbyteArray.add((byte) 0x00);
		}
		
		byte[] BMPbyte = new byte[bmpbyteArray.size()];
		
		for (int i=0;i<BMPbyte.length;i++){
			BMPbyte[i] = bmpbyteArray.get(i);
		}
		
		return BMPbyte;
	}
	
	/**
	 * BMP fields are little-endian, so the low byte goes first.
	 */
	private static void addshortbyte(short value){
		bmpbyteArray.add((byte) ((value >> 0) & 0xFF));
		bmpbyteArray.add((byte) ((value >> 8) & 0xFF));
	}
	
	/**
	 * Writes four bytes, least significant first. For example, 62 is written as 3E 00 00 00.
	 */
	private static void addintbyte(int value){
		bmpbyteArray.add((byte) ((value >> 0) & 0xFF));
		bmpbyteArray.add((byte) ((value >> 8) & 0xFF));
		bmpbyteArray.add((byte) ((value >> 16) & 0xFF));
		bmpbyteArray.add((byte) ((value >> 24) & 0xFF));
	}
	
	/*
	 * ===============================================================================================
	 * Text Function TTF/All Language : We use image way to print , it can
	 * be use to any language
	 * ===============================================================================================
	 */
	
	
	
	/*
	 *=================
	 *   Private      => connection SE
	 *================= 
	 */
	
	private static boolean openWiFi(String address){	
		try {
			// "host:6101" sets the port to 6101. Any address that does not split into exactly two
			// parts uses 9100. A non-numeric port throws NumberFormatException, which this catch
			// does not handle.
			String[] ip_port = address.split(":");

			if(ip_port.length==2)
				port = Integer.parseInt(ip_port[1]);
			else
				port = 9100;

			// A name that cannot be resolved throws UnknownHostException, an IOException, so
			// openWiFi returns false before any socket exists.
			server = InetAddress.getByName(ip_port[0]);
            if ( verbose )
            Log.e(TAG,"InetAddress:" + server );
        } catch (IOException e1) {
            if ( verbose )
            Log.e(TAG, " Socket creation failed.", e1);
        	e1.printStackTrace();
            if ( verbose )
        	Log.e(TAG, "+++ WifiAdapter.getDefaultAdapter +++");
            return false;
        }
        try {
        	if ( verbose )
            Log.e(TAG, "+ ABOUT TO SAND SOMETHING TO SERVER +");
        	
        	// This constructor connects at once and blocks until it succeeds or fails. No timeout
        	// is set here.
        	WFsocket = new Socket(server,port);
            
            if ( verbose )
            Log.e(TAG, "Socket to " + address +" is created");
        } catch (IOException e1) {
        	if ( verbose )
            Log.e(TAG, "Socket creation failed.", e1);
            return false;
        }
        
        try {
            // These streams become the ones sendFunction and ReadFunction use while connected is
            // true.
            goutStream  = WFsocket.getOutputStream();
            mmInStream  = WFsocket.getInputStream();
        } catch (IOException e) {
        	if ( verbose )
            Log.e(TAG, "ON RESUME: Output&Input stream creation failed.", e);
            return false;
        }

    	if ( debug )
        Log.d(TAG, "Output&Input stream are created.");
        
        return true;
	}
	
	private static boolean openBT(String address){
        if (btAdapter != null){
        	btAdapter = null;
        }
        if ( verbose )                        
        Log.e(TAG,"Bluetooth address: " + address );
        
        // Get the local Bluetooth adapter
        if ( verbose )
        Log.e(TAG, "+++ BluetoothAdapter.getDefaultAdapter +++");
        // The adapter is fetched again on every open. getRemoteDevice throws
        // IllegalArgumentException for a malformed hardware address.
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // Get a BluetoothDevice object for the given Bluetooth hardware address
        BluetoothDevice device = btAdapter.getRemoteDevice(address);

        // Start connection
        if ( verbose )
        Log.e(TAG, "+ ABOUT TO SAND SOMETHING TO SERVER +");

        try {
        	// Insb picks an insecure or a normal RFCOMM socket. Only the chosen field is assigned,
        	// and close uses Insb to pick which one to close.
        	if (Insb)
        		btInsecureSocket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
        	else
        		btSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
        } catch (IOException e) {
        	if ( verbose )
            Log.e(TAG, " Socket creation failed.", e);
            return false;
        }

        // Stop discovery before connecting
        btAdapter.cancelDiscovery();
		
        // Discovery is cancelled just before connect, because a running discovery slows the
        // connection. connect() blocks until it succeeds or fails.
        try {
        	if (Insb){
        		btInsecureSocket.connect();
        		if ( verbose )
        		Log.e(TAG,"InscureBT connection established, data transfer link open.");
        	}
        	else{
        		btSocket.connect();
        		if ( verbose)
        		Log.e(TAG,"BT connection established, data transfer link open.");
        	}
        } catch (IOException e) {
        	if ( verbose )
            Log.e(TAG,"Unable to create socket during connection failure",e);
            // On a failed connect, the chosen socket is closed and both socket fields are cleared,
            // so close() does not send this link to closeBT.
            try {
            	(Insb ? btInsecureSocket : btSocket).close();
            } catch (IOException e2) {
            }
            btSocket = null;
            btInsecureSocket = null;
            return false;
        }

        try {
        	// The streams come from the same socket that Insb selected, so they pair with the
        	// socket that was just connected.
        	if (Insb){
	            goutStream  = btInsecureSocket.getOutputStream();
	            mmInStream  = btInsecureSocket.getInputStream();
        	}
        	else{
                goutStream  = btSocket.getOutputStream();
                mmInStream  = btSocket.getInputStream();
        	}

        } catch (IOException e) {
        	if ( debug )
            Log.e(TAG, "ON RESUME: Output&Input stream creation failed.", e);
            return false;
        }

    	if ( debug )
        Log.d(TAG, "Output&Input stream are created.");
        
        return true;
	}
	
	private static boolean set_USB(){
		// ct must already be set through getMainContext, or this call fails with a
		// NullPointerException.
		usbManager = (UsbManager) Brivenor.ct.getSystemService(Context.USB_SERVICE);
		HashMap<String,UsbDevice> usbDeviceHashMap;
		
		if (usbManager == null){
			Log.d(TAG, "USB Manager is null");
			return false;
		}
		
		// getDeviceList maps device names to the devices currently attached. An empty map skips
		// the search.
		usbDeviceHashMap = usbManager.getDeviceList();
		
		if(!usbDeviceHashMap.isEmpty()){
        	Log.d(TAG, "USB HashMap has Key & Value");

        	Iterator<UsbDevice> deviceIterator = usbDeviceHashMap.values().iterator();
        	while(deviceIterator.hasNext()){
        		UsbDevice device = deviceIterator.next();
        		// The first device with product ID 1 and vendor ID 6495 is chosen. Iteration stops
        		// there.
        		if((device.getProductId() == 1) && (device.getVendorId() == 6495)) {
                	usbDevice = device;
                	Log.d(TAG, "Get The Device");
                	break;
                }
        	}
        }
		
		//No found device
        if( usbDevice == null )
        	return false;    
        
        // The loop stops at the first printer-class interface with subclass 1 and protocol 2. If
        // none matches, usbInterface is left on the last interface checked.
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
			usbInterface = usbDevice.getInterface(i);
			if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER && usbInterface.getInterfaceSubclass() == 1 && usbInterface.getInterfaceProtocol() == 2){
            	break;
            }
		}
		
		Log.d(TAG, "Found the Interface");
        
        //Ask for Permission
        if (!usbManager.hasPermission(usbDevice)){
        	// The permission request is asynchronous, and set_USB does not wait for it. Until the
        	// user grants access, openDevice in sendFunction returns null and sends fail.
        	pi = PendingIntent.getBroadcast(ct, 0, new Intent(ACTION_USB_PERMISSION), 0);
        	usbManager.requestPermission(usbDevice, pi);
        }
		        
        if ( usbInterface != null ){
            // Set the Interface Endpoints
            for(int i = 0; i <usbInterface.getEndpointCount(); i++){
            	UsbEndpoint ep = usbInterface.getEndpoint(i);
            	// Only bulk endpoints are kept. If there are several of each direction, the last
            	// one listed wins.
            	if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
	                	if (ep.getDirection() == UsbConstants.USB_DIR_IN)
	                		USB_IN = ep;
	                	if (ep.getDirection() == UsbConstants.USB_DIR_OUT)
	                		USB_OUT = ep;
		        }
            }
            
            // Finding both endpoints is only logged. The method returns true either way once an
            // interface is set.
            if ( USB_IN != null && USB_OUT != null ){
            	Log.d(TAG, "Endpoint set success");
            }
        }else{
        	return false;
        }    
		return true;
	}
	
	private static boolean closeWiFi() throws IOException{
		try {
			if ( debug )
			Log.d(TAG, "closeWiFi");
			// Clears only the WiFi fields. close() has already dropped the streams.
			WFsocket.close();
			WFsocket = null;
			connected = false;
            return true;
        } catch (IOException e) {
        	if ( debug )
            Log.e(TAG, "ON RESUME: Output stream creation failed.", e);
            return false;
        }
	}

	private static boolean closeBT() throws IOException{
		try {
			if ( debug )
			Log.d(TAG, "close Bluetooth");
			// Insb must have the same value it had when openBT created the socket, or the other
			// field, which is null, gets closed.
			if (Insb)
				btInsecureSocket.close();
			else
				btSocket.close();
			btSocket = null;
			btInsecureSocket = null;
			btAdapter = null;
			connected = false;
            return true;
        } catch (IOException e) {
        	if ( verbose )
            Log.e(TAG, "ON RESUME: Output stream creation failed.", e);
            return false;
        }
	}
	
	private static boolean closeUSB(){
		
		// close() calls this only once a connection exists, which means sendFunction has opened
		// the device.
		usbDeviceConnection.close();
		usbDeviceConnection = null;
		usbDevice = null;
		usbInterface = null;
		usbManager = null;
		usb = false;
		return true;
	}
	
	private static boolean closeBLE(){
		// Disconnects through the helper and drops it, so close() does not pick BLE again.
		bluetooth_le.DisconnectBLE();
		bluetooth_le = null;
		ble = false;
		return true;
	}
	
	// Max bytes per USB bulk transfer
	private static int USB_Max_Size = 16384;
	//USB Send 
	private static boolean sendFunction(byte[] sendbyte) {

		// send holds one chunk at a time when a large buffer is split for USB.
		byte[] send = null;
        
        // The link flags are checked in this order. openport leaves only one of them true.
        if( connected ){
            try {
                // One write call sends the whole buffer over the WiFi or Bluetooth socket stream.
                goutStream.write(sendbyte);
                return true;
    		} catch (IOException e) {
    			if ( verbose )
    				Log.e(TAG, "ON RESUME: Exception during write.", e);
    			return false;
       		 }
    	}
        else if( usb ){
    		// The device is opened on the first send and the interface claimed on every send.
    		// force=true lets the claim detach a kernel driver bound to the interface. openDevice
    		// gives null until USB permission is granted, and nothing is sent then.
    		if (usbDeviceConnection == null)
    			usbDeviceConnection = usbManager.openDevice(usbDevice);
    		if (usbDeviceConnection != null && usbDeviceConnection.claimInterface(usbInterface, true)){
    			// Large data is sent in chunks of USB_Max_Size bytes
        		
    			if (sendbyte.length > USB_Max_Size){
    				// For example, 40000 bytes gives sendtimes 2 and lasttimes 7232. Passes 0 and
    				// 1 send bytes 0–16383 and 16384–32767, and pass 2 sends the final 7232 bytes.
    				int sendtimes = sendbyte.length/USB_Max_Size;
    				int lasttimes = sendbyte.length%USB_Max_Size;
    				for (int i = 0; i <= sendtimes ; i++){
    					int num = 0;
    					if ( i != sendtimes ){
        					send = new byte[USB_Max_Size];	            			
        					for (int j = i*USB_Max_Size; j < (i*USB_Max_Size+USB_Max_Size) ; j++ ){
        						send[num] = sendbyte[j];
        						num++;
        					}
    					}else if( i == sendtimes){
    						// When the length is an exact multiple, for example 32768, the last
    						// pass has nothing to send. The method returns true after the full
    						// chunks.
    						if ( lasttimes > 0 ){
        						send = new byte[lasttimes];	            			
        						for (int j = i*USB_Max_Size; j < (lasttimes + i*USB_Max_Size) ; j++ ){
        							send[num] = sendbyte[j];
        							num++;
        						}
    						}else{
    							//data size of divisible by USB_Max_Size
    							//so nothing to do it, just return TRUE
    							return true;
    						}
    					}
    					// Each bulk transfer has a 300 ms timeout. A failed transfer returns false.
    					if (usbDeviceConnection.bulkTransfer(USB_OUT,send,send.length,300) < 0)
    						return false;
    				}
    			}else{
    				// Buffers up to USB_Max_Size bytes, including exactly 16384, go out in one
    				// bulk transfer.
    				if (usbDeviceConnection.bulkTransfer(USB_OUT,sendbyte,sendbyte.length,300) < 0)
    					return false;
    			}
    		}else{
    			return false;
    		}        
            return true;
    	}else if( ble ){
    		Log.d(TAG, "BLE");
    		// BLE sends are handed straight to the helper, and its result is returned.
    		return bluetooth_le.BLESend(sendbyte);
    	}
        return false;
	}
	
	private static int readFileonce(){
		try {
			// This makes one read of at most 65536 bytes into the shared buf, so only the start of
			// a longer file is taken, and closes the file. An empty file or an IOException yields
			// 0 bytes. buf is replaced on each call.
			buf = new byte [65536];
			int length = datastream.read(buf);
			datastream.close();
			// read returns -1 at end of stream. Math.max turns that into 0, so the caller
			// allocates an empty array instead of throwing.
			return Math.max(length, 0);
		} catch (IOException e) {  
		}  
		
		return 0;
	}
	
	//GrayLevel
	private static int GetGreyLevel(int pixel) {
		// Alpha is ignored, and the three 8-bit channels are averaged. For example, 0xFF808080
		// gives 128.
		int red = (pixel & 0x00FF0000) >> 16;
		int green = (pixel & 0x0000FF00) >> 8;
		int blue = (pixel & 0x000000FF);
		int gray = (red + green + blue) / 3;

		if (gray > 0xFF)
			gray = 0xFF;

		return gray;
	}

	// ===========================================================================
	private static int pixelBrightness(int red, int green, int blue) {
		// A plain average with no clamping. putImage passes it values that can be negative or
		// above 255.
		int level = (red + green + blue) / 3;
		return level;
	}
    
    // Receive Function
    private static byte[] ReadFunction() {
        // rec is reused for every read path. Each read returns at most 65536 bytes in one go.
        int count = 0;
        byte[] rec = new byte[65536];
        if( connected ){
        	try {
                // Checks up to three times, 500 ms apart, so about 1.5 s pass with no data before
                // null is returned.
                while (count < 3) 
                {
              		if (mmInStream.available() > 0 ) 
              		{
              	    	// Once bytes are available, it waits another 500 ms so that more of the
              	    	// reply can arrive. Then a single read takes what is buffered.
              	    	Thread.sleep(500);
              	    	byte[] getbyte = new byte [mmInStream.read(rec)];
              	    	for (int i = 0;i < getbyte.length;i++)
              	    		getbyte[i] = rec[i];
              	    	return getbyte;
              	    }
              		else{
              			count++;
              			Thread.sleep(500);
              		}
              	}
              	return null;
        	} catch (IOException e) {
        		return null;
            } catch (InterruptedException e1) {
            	return null;
            }
        }
        else if( usb ){
			// This uses the connection opened by sendFunction, so a USB read must come after at
			// least one send; with none, it returns null.
			if (usbDeviceConnection != null && usbDeviceConnection.claimInterface(usbInterface, true)) {
            	boolean wait = true;
            	byte[] getByte;
            	int len = 0;
            	ArrayList<Byte> bytesArray = new ArrayList<Byte>();

                // The loop keeps reading with a 2000 ms timeout until a transfer returns a
                // negative value, which means a timeout or an error. Every USB read therefore
                // takes at least one 2 s timeout, and returns an empty array, not null, when
                // nothing arrives.
                while (wait) {
                	len = usbDeviceConnection.bulkTransfer(USB_IN, rec, rec.length, 2000);
                	if (len > -1){
                 		for (int i = 0; i < len;i++)
                 	    	bytesArray.add(rec[i]);
                	}
                	else
                		wait = false;
                }
                
                getByte = new byte[bytesArray.size()];
                
                for (int i=0; i<getByte.length; i++)
                	getByte[i] = bytesArray.get(i);
                
                return getByte;
            }
        }else if( ble ){
    		// BLE reads are handed to the helper, and its array is returned.
    		return bluetooth_le.BLERead();
    	}
        
        // Null is returned when no link flag is set, or when the USB connection is missing or its
        // interface cannot be claimed.
        return null;
	}
	
	/*
	 *=================
	 *   Areas about Utility
	 *=================
	 */
	
	@SuppressWarnings("serial")
	private LinkedHashMap<BarCodeType,String> Bar1DType = new LinkedHashMap<BarCodeType,String>(){{
		// Each entry repeats the prefix its BarCodeType constant already carries. Because this is
		// a LinkedHashMap, iteration follows the order of the enum declaration.
		put(BarCodeType.Code39_Extended,"BA");
		put(BarCodeType.Code39_ExtendedCheck,"BA2");
		put(BarCodeType.Code39,"BA3");
		put(BarCodeType.Code39_Check,"BA4");
		put(BarCodeType.Code39_ExtendedCheckS,"BA5");

		put(BarCodeType.Code39_ExtendedS,"BA6");
		put(BarCodeType.Logmars,"BA7");

		put(BarCodeType.EAN8,"BB");
		put(BarCodeType.EAN8_Add2,"BC");
		put(BarCodeType.EAN8_Add5,"BD");

		put(BarCodeType.EAN13,"BE");
		put(BarCodeType.EAN13_Add2,"BF");
		put(BarCodeType.EAN13_Add5,"BG");

		put(BarCodeType.UPCA,"BH");
		put(BarCodeType.UPCA_Add2,"BI");
		put(BarCodeType.UPCA_Add5,"BJ");
		put(BarCodeType.UPCE,"BK");
		put(BarCodeType.UPCE_Add2,"BL");
		put(BarCodeType.UPCE_Add5,"BM");

		put(BarCodeType.I2of5,"BN");
		put(BarCodeType.I2of5_CheckDigit,"BN2");
		put(BarCodeType.I2of5_CheckDigitNoRead,"BN3");
		put(BarCodeType.I2of5_Standard,"BN4");
		put(BarCodeType.I2of5_Industrial,"BN5");

		put(BarCodeType.Codabar,"BO");
		put(BarCodeType.Code93,"BP");

		put(BarCodeType.Code128_Auto,"BQ");
		put(BarCodeType.Code128_Subset,"BQ2");
		put(BarCodeType.ISBT,"BQI");

		put(BarCodeType.UCC_128,"BR");

		put(BarCodeType.PostNET,"BS");
		put(BarCodeType.Plant11_13,"BS1");
		put(BarCodeType.JPPostnet,"BS2");

		put(BarCodeType.ITF14,"BT");
		put(BarCodeType.EAN128,"BU");
		put(BarCodeType.RPS128,"BV");
		put(BarCodeType.HIBC,"BX");

		put(BarCodeType.MSI_1MOD10,"BY");
		put(BarCodeType.MSI_2MOD10,"BY2");
		put(BarCodeType.MSI_1MOD1110,"BY3");
		put(BarCodeType.MSI_NoDigitCheck,"BY4");

		put(BarCodeType.I2of5_ShippingBearerBars,"BZ");

		put(BarCodeType.UCC_EAN128_KMART,"B1");
		put(BarCodeType.UCC_EAN128_RANDOM,"B2");
		put(BarCodeType.Telepen,"B3");
		put(BarCodeType.FIM,"B4");

		put(BarCodeType.Plessey,"B7");

		put(BarCodeType.GermanPost,"B001");
	}};
	
	@SuppressWarnings("serial")
	private LinkedHashMap<String, String> Barcode_GS1 = new LinkedHashMap<String, String>() {{
			// These values are the same strings Bar_GS1Databar builds from "B5" plus the
			// BarGS1Type ordinal, keyed by readable labels.
			put("Omnidirectional","B50");
			put("Truncated","B51");
			put("Stacked","B52");
			put("Stacked Omnidir","B53");
			put("Limited","B54");
			put("Expanded","B55");
			put("Expanded Stacked","B56");
		}
	};
	
	@SuppressWarnings("serial")
	private LinkedHashMap<String, String> Barcode_Maxicode = new LinkedHashMap<String, String>() {{
			// Maps a mode label to the digit text. Only modes 2, 3, 4 and 6 are listed.
			put("Mode 2","2");
			put("Mode 3","3");
			put("Mode 4","4");
			put("Mode 6","6");
		}
	};
	
	@SuppressWarnings("serial")
	private HashMap<String, String> CheckTable = new HashMap<String, String>(){{
		// Each key is a two-digit code followed by CRLF, so it matches a reply line with its line
		// ending kept. Codes 01 and 02 map to the same text.
		put("00\r\n","Ready");
		put("01\r\n","Media Empty or Media Jam");
		put("02\r\n","Media Empty or Media Jam");
		put("03\r\n","Ribbon Empty");
		put("04\r\n","Printhead Up ( Open )");
		put("05\r\n","Rewinder Full");
		put("06\r\n","File System Full");
		put("07\r\n","File Name Not Found");
		put("08\r\n","Duplicate Name");
		put("09\r\n","Syntax Error");
		put("10\r\n","Cutter JAM");
		put("11\r\n","Extended Memory Not Found");
		put("20\r\n","Pause");
		put("21\r\n","In Setting Mode");
		put("22\r\n","In Keyboard Mode");
		put("50\r\n","Printer is Printing");
		put("60\r\n","Data in Process");
	}};

}
