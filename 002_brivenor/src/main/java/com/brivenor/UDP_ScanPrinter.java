package com.brivenor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Finds printers on the local network by UDP broadcast. Each result is alias, IP, port and MAC
 * joined by CRLF.
 */
class UDP_ScanPrinter {
    private Thread UDP_SEND ;
    private Thread UDP_RECEIVE;

    //Invoke Scan method if you have already connected to your phone with printer's SSID.
    //This method will return ArrayList<String> with four informations.
    //1. Alias Name, 2. IP, 3. Port Number, 4. MAC Address.
    private ArrayList<String> printerInfo = new ArrayList<>();
    /**
     * Blocks by spinning until both threads end. The sender stops after about 1.5 s, and the
     * receiver stops 3 s after the last packet. Results pile up across calls in the same list.
     */
    public ArrayList<String> Scan() {
        UDP_RECEIVE = new Thread(new Runnable() {  //Receive thread.
            @Override
            public void run() {
                DatagramSocket datagramSocket = null;
                try {
                    datagramSocket = new DatagramSocket(6666); //6666 is the local port number of receiver itself.
                    // The timeout applies to each receive, so replies that keep arriving keep the
                    // receiver alive.
                    datagramSocket.setSoTimeout(3000); //The max timeout. If timeout, the UDP receiver closed.

                    byte[] buf = new byte[1024];
                    DatagramPacket datagramPacket = new DatagramPacket(buf, buf.length);
                    while (true) {
                        datagramSocket.receive(datagramPacket);
                        // Returns the whole 1024-byte buffer, whatever the reply's length. Bytes
                        // past a short reply are zeros or leftovers from an earlier packet.
                        byte[] data = datagramPacket.getData();
                        AnalysisPrinterReply(data);
                    }
                } catch (SocketTimeoutException e) {
                    datagramSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        UDP_SEND = new Thread(new Runnable() { //Send thread.
            int t = 3; // Send three times and each delay is 500ms. You can modify it.
            @Override
            public void run() {
                DatagramSocket datagramSocket = null;
                try {
                    InetAddress serverAddress = InetAddress.getByName(System.getProperty("brivenor.scan.address", "255.255.255.255")); //Broadcast IP by default
                    // Both sockets bind fixed ports, so a second Scan running at the same time
                    // fails to bind and sends nothing.
                    datagramSocket = new DatagramSocket(8888); //8888 is the local port number.
                    byte[] buf = "Where is Brivenor Printer?".getBytes(); //Content is "Where is Brivenor Printer". You can modify it for the future.
                    while (t-- > 0){
                        DatagramPacket datagramPacket = new DatagramPacket(buf, buf.length, serverAddress, Integer.getInteger("brivenor.scan.port", 8888)); //brivenor.scan.port, 8888 by default, is the receiver port number.
                        datagramSocket.send(datagramPacket);
                        Thread.sleep(500);
                    }
                    datagramSocket.close();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (SocketException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // A failed send or an interrupted pause must not keep the local port.
                    if (datagramSocket != null)
                        datagramSocket.close();
                }
            }
        });

        UDP_SEND.start();
        UDP_RECEIVE.start();

        //Wait for sending and receiving thread complete.
        while (true) {
            if (!UDP_SEND.isAlive() && !UDP_RECEIVE.isAlive()) {
                break;
            }
        }

        return printerInfo;
    }

    //You can analysis the data transform by printer.
    private void AnalysisPrinterReply(byte[] data) {
        int count = 0;

        if (data.length > 0 && data[count] == 0x50) { //Printer data starts with 'P'. Other data is ignored.
            // Layout after 'P': skip past a CR and one more byte, alias up to NUL, two more
            // CR-ended fields, 6 MAC bytes, 2 skipped bytes, 4 IP bytes, 2 skipped bytes, then the
            // port text up to CRLF.
            count = GetIndex(count, data);
            // GetIndex returns at most data.length + 1, which happens when the CR is the last
            // byte.
            if (count > data.length) {
                return;
            }
            String AliasName = new String(data, count, data.length - count).split(Character.toString('\0'))[0]; //Count to zero is the alias name.
            count = GetIndex(count, data);
            count = GetIndex(count, data);
            // 6 + 2 + 4 + 2 = 14 bytes before the port text, which may be empty.
            if (count + 14 > data.length) { //MAC, IP and port fields must fit in the data.
                return;
            }
            String MAC = String.format("%02x", data[count]) + ":" + String.format("%02x", data[count + 1]) + ":" + String.format("%02x", data[count + 2]) + ":" + String.format("%02x", data[count + 3]) + ":" + String.format("%02x", data[count + 4]) + ":" + String.format("%02x", data[count + 5]);
            count = count + 8; //Skip to the IP address.
            String IP = (data[count] & 0xFF) + "." + (data[count + 1] & 0xFF) + "." + (data[count + 2] & 0xFF) + "." + (data[count + 3] & 0xFF);
            count = count + 6;
            String Port = new String(data, count, data.length - count).split("\r\n")[0]; //Count to next return character is the port number.
            String info = AliasName + "\r\n" + IP + "\r\n" + Port + "\r\n" + MAC.toUpperCase();
            // Repeated broadcasts bring the same reply again, so exact duplicates are dropped.
            if (!printerInfo.contains(info)) {
                printerInfo.add(info);
            }
        }
    }

    //Skip some return character and get the index after.
    private int GetIndex(int count, byte[] data) {
        for (; count < data.length; count++) {
            if (data[count] == 0x0D) { //0x0D -> return character
                break;
            }
        }
        if (count >= data.length) {
            count = -1;
        }
        // With no CR, count becomes -1, so the result is -1 + 2 = 1.
        return count + 2; //Index two past the return character, or 1 if none is found.
    }
}
