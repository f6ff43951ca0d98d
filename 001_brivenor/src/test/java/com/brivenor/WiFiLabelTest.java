/*
 * Checks the exact command text Brivenor writes over a Wi-Fi link (port type 1) to a
 * StandInPrinter on a loopback port. It covers reading replies, label setup, barcodes, fonts,
 * command files, status and debug logging. open() connects before each test. close() sets the
 * debug level back to 0, closes the link and stops the printer, so no level or link carries into
 * the next test. assertSent waits for the expected bytes, compares them and clears the printer, so
 * each check sees only what came after the previous one.
 */
package com.brivenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import stubs.StandInPrinter;

/** Label commands over a Wi-Fi link to the stand-in printer, as version 001 builds them. */
@RunWith(RobolectricTestRunner.class)
public class WiFiLabelTest {
    private StandInPrinter printer;

    @Before
    public void open() throws Exception {
        printer = new StandInPrinter(0, -1);
        assertTrue(Brivenor.openport("127.0.0.1:" + printer.getPort(), 1));
    }

    @After
    public void close() throws Exception {
        Brivenor.debug(0);
        Brivenor.close();
        printer.close();
    }

    private void assertSent(String expected) throws Exception {
        // The expectation is turned into bytes as ISO-8859-1, one byte per char, so a string can
        // spell out raw bytes above 0x7F.
        byte[] want = expected.getBytes(StandardCharsets.ISO_8859_1);
        assertArrayEquals(want, printer.awaitReceived(want.length, 3000));
        printer.clear();
    }

    @Test
    public void linkSendsReadsAndCloses() throws Exception {
        Brivenor.sendCommand("~s,check");
        String[] reply = new String[1];
        // The printer answers ~s,check with 00 and CRLF, which read returns with a count of 4.
        assertEquals(4, Brivenor.read(reply));
        assertEquals("00\r\n", reply[0]);
        byte[] bytes = new byte[16];
        Brivenor.writeByte("~s,check\r\n".getBytes());
        // readByte fills the caller's array from the start and returns the count, here 4 of 16.
        assertEquals(4, Brivenor.readByte(bytes));
        assertEquals("00\r\n", new String(bytes, 0, 4));
        // Both commands arrive back to back; writeByte sends only what it is given, so the second
        // CRLF is the caller's own.
        assertSent("~s,check\r\n~s,check\r\n");
        assertTrue(Brivenor.close());
        // Once the link is closed, sendCommand returns false instead of throwing.
        assertFalse(Brivenor.sendCommand("after close"));

        int unused;
        // A port taken from a ServerSocket that is then closed has no listener, so openport fails;
        // a host under .invalid cannot resolve, which fails too.
        try (ServerSocket s = new ServerSocket(0)) {
            unused = s.getLocalPort();
        }
        assertFalse(Brivenor.openport("127.0.0.1:" + unused, 1));
        assertFalse(Brivenor.openport("no-such-printer.invalid:" + printer.getPort(), 1));
    }

    @Test
    public void setupModes() throws Exception {
        // The fourth argument picks the ^Q form: 0 gives ^Q50,3, 1 gives ^Q50,0,2 and 2 gives
        // ^Q50,3,2, while ^H10 and ^S4 follow in every mode.
        Brivenor.setup("50", "10", "4", "0", "3", "2");
        assertSent("^Q50,3\r\n^H10\r\n^S4\r\n");
        Brivenor.setup("50", "10", "4", "1", "3", "2");
        assertSent("^Q50,0,2\r\n^H10\r\n^S4\r\n");
        Brivenor.setup("50", "10", "4", "2", "3", "2");
        assertSent("^Q50,3,2\r\n^H10\r\n^S4\r\n");
    }

    @Test
    public void printCmdFileSendsTheFile() throws Exception {
        File cmd = File.createTempFile("label", ".txt");
        Files.write(cmd.toPath(), "^L\r\nAA,10,10,1,1,0,0,FILE\r\nE\r\n".getBytes());
        assertTrue(Brivenor.printCmdFile(cmd.getPath()));
        assertSent("^L\r\nAA,10,10,1,1,0,0,FILE\r\nE\r\n");
    }

    @Test
    public void barcodes() throws Exception {
        // Each call writes one line: Readable.Bottom_Centered becomes 3 and Readable.None 0, and
        // the ISBT type gives BQI where Code128_Auto gives BQ.
        Brivenor.Bar_1D(Brivenor.BarCodeType.Code128_Auto, 10, 20, 2, 4, 80, 0, Brivenor.Readable.Bottom_Centered, "ABC");
        Brivenor.Bar_GS1Databar(Brivenor.BarGS1Type.Limited, 1, 2, 3, 4, 5, 0, Brivenor.Readable.None, "0101");
        Brivenor.Bar_PDF147(1, 2, 3, 4, 5, 6, 7, 0, "PDF");
        Brivenor.Bar_Maxicode(1, 2, 3, 4, 2, 840, "12345", 1, 0, "MAXI");
        Brivenor.Bar_DataMatrix(1, 2, 3, "0", "DM");
        Brivenor.Bar_QRCode(1, 2, 2, 0, "M", 8, 4, 0, "é");
        Brivenor.Bar_Aztec(1, 2, 0, 3, "0", 0, "0", "AZ");
        Brivenor.Bar_1D(Brivenor.BarCodeType.ISBT, 10, 20, 2, 4, 80, 0, Brivenor.Readable.None, "=A1234");
        assertSent("BQ,10,20,2,4,80,0,3,ABC\r\n"
                + "B54,1,2,3,4,5,0,0,0101\r\n"
                + "P1,2,3,4,5,6,7,3,0\nPDF\r\n"
                + "M1,2,3,4,2,840,12345,1,0,MAXI\r\n"
                + "XRB1,2,3,0,2\rDM\r\n"
                + "W1,2,2,0,M,8,4,2,0\r\u00c3\u00a9\r\n"
                + "Z1,2,0,3,0,0,0,2\rAZ\r\n"
                + "BQI,10,20,2,4,80,0,0,=A1234\r\n");
    }

    @Test
    public void printerFonts() throws Exception {
        Brivenor.InternalFont_TextOut(Brivenor.InternalFontID.A, 10, 20, 1, 1, 0, "0", "Hi");
        Brivenor.SoftFont_TextOut(Brivenor.DownlaodFontID.B, 10, 20, 1, 1, 0, "0", "Hi");
        // With DownlaodFontID.None the AT line holds 0 in the font slot; with B the command
        // becomes ATB, the N becomes NE and B fills that slot.
        Brivenor.TrueTypeFont_TextOut(Brivenor.DownlaodFontID.None, 10, 20, 30, 30, 0, "N", "Hi");
        Brivenor.TrueTypeFont_TextOut(Brivenor.DownlaodFontID.B, 10, 20, 30, 30, 0, "N", "Hi");
        assertSent("AA,10,20,1,1,0,0,Hi\r\n"
                + "VB,10,20,1,1,0,0,Hi\r\n"
                + "AT,10,20,30,30,0,N,0,0,Hi\r\n"
                + "ATB,10,20,30,30,0,NE,B,0,Hi\r\n");

        Brivenor.AsiaFont_TextOut(Brivenor.AsianFontID.Z1, 1, 2, 1, 1, 0, "0", "中文", Brivenor.AsiaEncoding.BIG5);
        // The Asian text goes out in the chosen charset, so the expectation is encoded with BIG5
        // rather than ISO-8859-1.
        byte[] big5 = "AZ1,1,2,1,1,0,0,中文\r\n".getBytes("BIG5");
        assertArrayEquals(big5, printer.awaitReceived(big5.length, 3000));
        printer.clear();

        // An unknown charset name makes sendCommand return false with nothing sent, and the link
        // still works: only next arrives.
        assertFalse(Brivenor.sendCommand("text", "no-such-charset"));
        Brivenor.sendCommand("next");
        assertSent("next\r\n");
    }

    @Test
    public void checkStatusReturnsTheReply() throws Exception {
        // CheckStatus sends ~s,check and returns the printer's reply with its CRLF.
        printer.setStatus("04");
        assertEquals("04\r\n", Brivenor.CheckStatus());
        assertSent("~s,check\r\n");
    }

    @Test
    public void debugLevelsSwitchLogLines() throws Exception {
        // Levels 1 and 9 log sendCommand(); level 2 logs only send Bytes from writeByte; level 0
        // logs neither. All writes still arrive, and writeByte adds no CRLF, which gives de and
        // the bare f.
        Brivenor.debug(1);
        Brivenor.sendCommand("a");
        assertTrue(logged("sendCommand()"));
        ShadowLog.clear();
        Brivenor.debug(9);
        Brivenor.sendCommand("b");
        assertTrue(logged("sendCommand()"));
        ShadowLog.clear();
        Brivenor.debug(2);
        Brivenor.sendCommand("c");
        Brivenor.writeByte(new byte[] {'d'});
        assertFalse(logged("sendCommand()"));
        assertTrue(logged("send Bytes"));
        ShadowLog.clear();
        Brivenor.debug(0);
        Brivenor.sendCommand("e");
        Brivenor.writeByte(new byte[] {'f'});
        assertFalse(logged("sendCommand()") || logged("send Bytes"));
        assertSent("a\r\nb\r\nc\r\nde\r\nf");
    }

    private static boolean logged(String message) {
        // Only messages under the Brivenor JAR tag that match exactly at DEBUG or ERROR level
        // count.
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Brivenor JAR");
        return items.stream().anyMatch(i -> i.msg.equals(message) && (i.type == Log.DEBUG || i.type == Log.ERROR));
    }
}
