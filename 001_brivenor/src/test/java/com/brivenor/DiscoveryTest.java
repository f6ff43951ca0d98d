/*
 * Runs Brivenor.WiFiPrinterSearch against a StandInPrinter on the loopback address, steering the
 * scan through the brivenor.scan.address and brivenor.scan.port system properties. Each entry
 * joins the printer's name, address and MAC with CRLF, the MAC written as dash-separated
 * upper-case hex. The tests check that repeated answers from one printer give one entry and that a
 * second printer adds one. They also check that a packet whose first byte is changed is ignored.
 */
package com.brivenor;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.StandInPrinter;

/** WiFiPrinterSearch pointed at the stand-in printer on this machine. */
public class DiscoveryTest {
    private static final String STAND_IN = "StandIn\r\n127.0.0.1\r\n02-00-00-00-91-00";
    private StandInPrinter printer;

    @Before
    public void pointScanAtStandIn() throws Exception {
        printer = new StandInPrinter(0, 0);
        // System properties outlive the test, so restore() clears both after each run and closes
        // the printer.
        System.setProperty("brivenor.scan.address", "127.0.0.1");
        System.setProperty("brivenor.scan.port", Integer.toString(printer.getDiscoveryPort()));
    }

    @After
    public void restore() throws Exception {
        System.clearProperty("brivenor.scan.address");
        System.clearProperty("brivenor.scan.port");
        printer.close();
    }

    @Test
    public void threeAnswersGiveOneEntry() {
        // The printer answers three times, yet the list holds it once, so duplicates are dropped.
        assertEquals(List.of(STAND_IN), Brivenor.WiFiPrinterSearch());
    }

    @Test
    public void secondPrinterAddsAnEntryAndOtherPacketsNothing() throws Exception {
        byte[] mac = {(byte) 0xab, (byte) 0xcd, (byte) 0xef, 1, 2, 3};
        byte[] second = StandInPrinter.discoveryAnswer("Second", InetAddress.getByName("127.0.0.2"), 6101, mac);
        byte[] other = StandInPrinter.discoveryAnswer("Other", InetAddress.getByName("127.0.0.3"), 6101, mac);
        // Overwriting the first byte turns this answer into a packet the search must skip.
        other[0] = 'Q';
        Thread answers = new Thread(() -> {
            try (DatagramSocket s = new DatagramSocket()) {
                // The 700 ms delay lands the extra packets after WiFiPrinterSearch has started on
                // the test thread, while it is still collecting answers.
                Thread.sleep(700);
                InetAddress local = InetAddress.getByName("127.0.0.1");
                s.send(new DatagramPacket(other, other.length, local, StandInPrinter.SCAN_ANSWER_PORT));
                s.send(new DatagramPacket(second, second.length, local, StandInPrinter.SCAN_ANSWER_PORT));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        answers.start();
        ArrayList<String> found = Brivenor.WiFiPrinterSearch();
        answers.join();
        assertEquals(2, found.size());
        // The MAC bytes ab cd ef 01 02 03 come back as AB-CD-EF-01-02-03; the comparison uses a
        // set because the order of entries is not fixed.
        assertEquals(Set.of(STAND_IN, "Second\r\n127.0.0.2\r\nAB-CD-EF-01-02-03"), new HashSet<>(found));
    }
}
