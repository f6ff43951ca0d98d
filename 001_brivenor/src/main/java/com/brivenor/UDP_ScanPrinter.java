/*
 * Finds printers on the local network through a UDP query. Scan starts a sender thread that
 * broadcasts a text query and a receiver thread listening on port 6666, then spins until both
 * threads end and returns printerInfo. Each reply goes through AnalysisPrinterReply, which walks
 * CR-separated fields and adds one alias, IP and MAC entry per distinct printer.
 */
package com.brivenor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

class UDP_ScanPrinter {
    private Thread UDP_RECEIVE;
    private Thread UDP_SEND;

    /**
     * Each entry is alias, IP and upper-case MAC joined by CR LF; it is filled only by the
     * receiver thread and returned after that thread ends.
     */
    private ArrayList<String> printerInfo = new ArrayList<>() ;

    public ArrayList<String> Scan(){
        UDP_RECEIVE = new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramSocket dataUdp = null;

                try {
                    // Replies must come to port 6666; the receiver ends once 3 s pass with no
                    // packet, so a scan lasts at least 3 s after the last reply.
                    dataUdp = new DatagramSocket(6666);
                    dataUdp.setSoTimeout(3000);

                    byte [] inBuf = new byte[1024];
                    // The same 1024-byte buffer and packet are reused for every reply.
                    DatagramPacket inPacket = new DatagramPacket(inBuf,inBuf.length);

                    while (true) {
                        dataUdp.receive(inPacket);
                        AnalysisPrinterReply(inPacket.getData());
                    }
                } catch (SocketTimeoutException e) {
                    dataUdp.close();
                    UDP_RECEIVE.interrupt();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });


        UDP_SEND = new Thread(new Runnable() {
            int t = 3;
            @Override
            public void run() {
                DatagramSocket dataUdp = null;

                try {
                    // Limited broadcast by default, so only the local subnet is probed. The query
                    // is sent three times, 500 ms apart, from port 8888 to the port set by
                    // brivenor.scan.port (8888); brivenor.scan.address sets the destination.
                    InetAddress udpAddr = InetAddress.getByName(System.getProperty("brivenor.scan.address", "255.255.255.255"));
                    dataUdp = new DatagramSocket(8888);
                    byte [] outBuf = "Where is Brivenor Printer?".getBytes();

                    while (t-- > 0) {
                        DatagramPacket packet_send = new DatagramPacket(outBuf, outBuf.length, udpAddr, Integer.getInteger("brivenor.scan.port", 8888));
                        dataUdp.send(packet_send);
                        Thread.sleep(500);
                    }

                    dataUdp.close();
                    UDP_SEND.interrupt();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (SocketException e) {
                    e.printStackTrace();
                    if (dataUdp != null)
                        dataUdp.close();
                    UDP_SEND.interrupt();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // A failed send or an interrupted pause must not keep the local port.
                    if (dataUdp != null)
                        dataUdp.close();
                }

            }
        });

        UDP_SEND.start();
        UDP_RECEIVE.start();
        while (UDP_RECEIVE.isAlive() || UDP_SEND.isAlive());

        return printerInfo;
    }

    /**
     * Replies whose first byte is not 'P' are ignored. The alias starts after the first CR and the
     * byte after it and ends at the first NUL; the MAC starts after the third such pair.
     */
    private void AnalysisPrinterReply(byte []data){
        int index = 0;
        if(data[index] == 80) // 'P'
        {
            index = GetIndex(index, data);
            if(index > data.length)
                return;

            String AliasName = (new String(data,index,data.length - index)).split(Character.toString('\0'))[0];

            index = GetIndex(index, data);

            index = GetIndex(index, data);
            if(index < 0 || index + 6 > data.length)
                return;

            String MAC = String.format("%02x",data[index]) + "-"+
                                String.format("%02x",data[index+1]) + "-"+
                                String.format("%02x",data[index+2]) + "-"+
                                String.format("%02x",data[index+3]) + "-"+
                                String.format("%02x",data[index+4]) + "-"+
                                String.format("%02x",data[index+5]);
            // skip the 6 MAC bytes and the 2-byte separator
            index = index+2+6;
            if(index + 4 > data.length)
                return;
            // Masking with 0xff turns a signed byte such as -64 into 192.
            String IP = Integer.toString(0xff&data[index])+"."+
                        Integer.toString(0xff&data[index+1])+"."+
                        Integer.toString(0xff&data[index+2])+"."+
                        Integer.toString(0xff&data[index+3]);

            // A printer that answers each of the three queries is still listed once.
            if(!printerInfo.contains(AliasName+"\r\n"+IP+"\r\n"+MAC.toUpperCase()))
                printerInfo.add(AliasName+"\r\n"+IP+"\r\n"+MAC.toUpperCase());
        }
    }

    /**
     * Returns the position two past the next byte 13 at or after index, skipping the CR and the
     * byte after it; a CR at 5 gives 7. When no 13 follows, the -1 becomes 1.
     */
    private int GetIndex(int index,byte []data){

        while(index < data.length && data[index] != 13)
            index++;

        if(index >= data.length)
            index = -1;

        index += 2;
        return index;
    }
}
