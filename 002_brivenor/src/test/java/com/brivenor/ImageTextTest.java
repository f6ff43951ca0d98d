/*
 * Sends bitmaps, image files, rendered text and PDF pages to StandInPrinter over a Wi-Fi link and
 * decodes what arrived. Images go as a Q line (QA when compressed) followed by one bit per dot, a
 * set bit for black, each row padded to whole bytes. Image files are downloaded after a ~MDELG
 * delete of the same name, either unchanged or converted to a one-bit BMP. Each test takes its
 * bytes with received(), which also clears the record, so the next call sees only the next write.
 */
package com.brivenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.Inflater;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.ShadowPdfBoxRenderer;
import stubs.StandInPrinter;

/** Images, rendered text and PDF pages sent over a Wi-Fi link to the stand-in printer, as 002 builds them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfBoxRenderer.class, ShadowPdfBoxRenderer.ShadowPage.class})
public class ImageTextTest {
    // TrueType font file loaded by path in the text tests; it must exist on the machine running
    // them.
    private static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
    private StandInPrinter printer;

    @Before
    public void open() throws Exception {
        printer = new StandInPrinter(0, -1);
        assertTrue(Brivenor.openport("127.0.0.1:" + printer.getPort(), 1));
    }

    @After
    public void close() throws Exception {
        Brivenor.close();
        printer.close();
    }

    /** Waits for at least minimum bytes, then for the rest of the write, and takes them. */
    private byte[] received(int minimum) throws Exception {
        printer.awaitReceived(minimum, 5000);
        // awaitReceived returns once the minimum has arrived; the pause lets the rest of a longer
        // write come in before the buffer is read and cleared.
        Thread.sleep(200);
        byte[] got = printer.received();
        printer.clear();
        return got;
    }

    private static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** The Q or QA header line, "Q<x>,<y>,<bytes per row>,<rows>\n". */
    private static String header(byte[] data) {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        // indexOf('\n') + 1 keeps the newline, so the header's length is also the payload's
        // offset.
        return text.substring(0, text.indexOf('\n') + 1);
    }

    private static byte[] payload(byte[] data) {
        return Arrays.copyOfRange(data, header(data).length(), data.length);
    }

    private static int dark(byte[] bits) {
        int n = 0;
        // Masking to 0..255 before bitCount counts the set bits of each byte, that is, the black
        // dots.
        for (byte b : bits)
            n += Integer.bitCount(b & 0xff);
        return n;
    }

    @Test
    public void putImageSendsBlackBitsAndCompresses() throws Exception {
        Bitmap bitmap = filled(10, 2, Color.WHITE);
        for (int y = 0; y < 2; y++) {
            bitmap.setPixel(0, y, Color.BLACK);
            bitmap.setPixel(9, y, Color.BLACK);
        }
        // 10 dots need 2 bytes a row: dot 0 is the top bit of byte 0 (0x80) and dot 9 is the
        // second bit of byte 1 (0x40), the other 6 bits of that byte being padding.
        byte[] rows = {(byte) 0x80, 0x40, (byte) 0x80, 0x40};
        assertTrue(Brivenor.putImage(5, 6, bitmap));
        // "Q5,6,2,2\n" is 9 bytes and the two rows 4 more, hence 13.
        byte[] data = received(13);
        assertEquals("Q5,6,2,2\n", header(data));
        assertArrayEquals(rows, payload(data));

        // The extra true selects compression: the header becomes QA and the rows go as a zlib
        // stream, which Inflater expands back to the same 4 bytes.
        assertTrue(Brivenor.putImage(5, 6, bitmap, true));
        // 10 header bytes plus at least 2 bytes of compressed data.
        data = received(12);
        assertEquals("QA5,6,2,2\n", header(data));
        Inflater inflater = new Inflater();
        inflater.setInput(payload(data));
        byte[] inflated = new byte[16];
        assertEquals(4, inflater.inflate(inflated));
        assertTrue(inflater.finished());
        assertArrayEquals(rows, Arrays.copyOf(inflated, 4));
    }

    @Test
    public void putImageDitheringModes() throws Exception {
        Bitmap gray = filled(24, 24, Color.rgb(100, 100, 100));
        // Gray 100 is dark without dithering, so all 24 x 24 = 576 dots are black; the two
        // patterns blacken about half of them.
        int[] expectedDark = {576, 304, 306};
        Brivenor.ImageDithering[] modes = {Brivenor.ImageDithering.None, Brivenor.ImageDithering.Cluster, Brivenor.ImageDithering.Dipersed};
        for (int i = 0; i < modes.length; i++) {
            assertTrue(Brivenor.putImage(0, 0, gray, modes[i]));
            // 3 bytes a row times 24 rows gives 72 payload bytes after the 10-byte header.
            byte[] data = received(81);
            assertEquals("Q0,0,3,24\n", header(data));
            assertEquals(modes[i].name(), expectedDark[i], dark(payload(data)));
        }
        assertTrue(Brivenor.putImage(0, 0, gray, Brivenor.ImageDithering.Diffusion));
        byte[] diffused = received(81);
        // putImage without a mode must send the same bytes as Diffusion.
        assertTrue(Brivenor.putImage(0, 0, gray));
        assertArrayEquals(received(81), diffused);
    }

    @Test
    public void loadImageDeletesThenDownloads() throws Exception {
        byte[] content = "BM-or-other-image-bytes".getBytes();
        // BMP and PCX files go unchanged, the command chosen by extension (~EB or ~EP) and
        // carrying the file length.
        for (String[] kind : new String[][] {{"bmp", "~EB"}, {"PCX", "~EP"}}) {
            File file = File.createTempFile("logo", "." + kind[0]);
            Files.write(file.toPath(), content);
            assertTrue(Brivenor.loadImage(file.getPath(), "LOGO"));
            // Each download begins with ~MDELG, deleting any image already stored under the same
            // name.
            String expected = "~MDELG,LOGO\r\n" + kind[1] + ",LOGO," + content.length + "\r\n" + new String(content) + "\r\n";
            assertEquals(expected, new String(received(expected.length()), StandardCharsets.ISO_8859_1));
        }

        File png = File.createTempFile("logo", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            filled(16, 4, Color.BLACK).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(Brivenor.loadImage(png.getPath(), "LOGO"));
        // A PNG is converted to a one-bit BMP and sent with ~Eb; given a dithering mode it goes
        // with ~EB and its header line ends in a bare "\n".
        assertOneBitBmp(received(100), "~Eb,LOGO,", "\r\n");
        assertTrue(Brivenor.loadImage(png.getPath(), "LOGO", Brivenor.ImageDithering.Cluster));
        assertOneBitBmp(received(100), "~EB,LOGO,", "\n");

        File gif = File.createTempFile("logo", ".gif");
        try {
            // For a GIF, loadImage must throw FileNotFoundException.
            Brivenor.loadImage(gif.getPath(), "LOGO");
            fail("a GIF was taken");
        } catch (FileNotFoundException expected) {
        }
    }

    /** The delete line, a header line with the BMP's length, a 16 x 4 black 1-bit BMP, CRLF. */
    private static void assertOneBitBmp(byte[] data, String head, String headEnd) {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        // 62 bytes of BMP headers and two-colour palette, then 4 rows of 16 dots, each 2 bytes
        // padded to 4, giving 78.
        int bmpLength = 62 + 4 * 4;
        String lines = "~MDELG,LOGO\r\n" + head + bmpLength + headEnd;
        assertEquals(lines, text.substring(0, lines.length()));
        // The 2 extra bytes are the CRLF after the image data.
        assertEquals(lines.length() + bmpLength + 2, data.length);
        Bitmap bmp = BitmapFactory.decodeByteArray(data, lines.length(), bmpLength);
        assertEquals(16, bmp.getWidth());
        assertEquals(4, bmp.getHeight());
        assertEquals(Color.BLACK, bmp.getPixel(7, 2));
        // Offset 28 of a BMP holds its bits per pixel, which must be 1.
        assertEquals(1, data[lines.length() + 28]);
    }

    @Test
    public void ecTextOutSendsTheRenderedText() throws Exception {
        // Both the Typeface form and the font-path form must give a Q image at 10,20; the first's
        // row count serves as the one-line height.
        assertTrue(Brivenor.ecTextOut(10, 20, Typeface.DEFAULT, Typeface.BOLD, 24, 0, false, false, false, "Label"));
        int oneLine = assertRendered(received(20));
        assertTrue(Brivenor.ecTextOut(10, 20, FONT, 24, 0, false, false, false, "Label"));
        assertRendered(received(20));

        // A 120-dot wrap width splits the text over several lines, so the image must be at least
        // three single lines tall.
        assertTrue(Brivenor.ecTextOutWordWrap(10, 20, FONT, 24, 120, 0, false, false, false, "Label with words that wrap"));
        assertTrue(assertRendered(received(20)) >= 3 * oneLine);
    }

    /** Checks a Q image of rendered text and returns its row count. */
    private static int assertRendered(byte[] data) {
        String[] q = header(data).trim().split(",");
        assertEquals("Q10", q[0]);
        int rows = Integer.parseInt(q[3]);
        // The payload must be exactly bytes per row times rows, so this text goes uncompressed.
        assertEquals(Integer.parseInt(q[2]) * rows, payload(data).length);
        assertTrue(dark(payload(data)) > 20);
        return rows;
    }

    @Test
    public void ecTextDownloadSendsABmpOfTheText() throws Exception {
        // drawText builds the bitmap ecTextDownload sends, so its size is what the decoded BMP
        // must match.
        Bitmap text = Brivenor.drawText(Typeface.createFromFile(FONT), 24, 0, false, false, false, "Wide");
        assertTrue(Brivenor.ecTextDownload(FONT, 24, 0, false, false, false, "WIDE", "Wide"));
        byte[] data = received(62);
        String head = new String(data, StandardCharsets.ISO_8859_1);
        head = head.substring(0, head.indexOf("\r\n") + 2);
        byte[] bmp = Arrays.copyOfRange(data, head.length(), data.length);
        // The length field must equal every byte after the header line, so nothing follows the
        // BMP.
        assertEquals("~Eb,WIDE," + bmp.length + "\r\n", head);

        Bitmap decoded = BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
        assertEquals(text.getWidth(), decoded.getWidth());
        assertEquals(text.getHeight(), decoded.getHeight());
        int darkPixels = 0;
        // A dot counts as dark when its red channel is below 128.
        for (int y = 0; y < decoded.getHeight(); y++)
            for (int x = 0; x < decoded.getWidth(); x++)
                if (Color.red(decoded.getPixel(x, y)) < 128)
                    darkPixels++;
        assertTrue(darkPixels > 20);
    }

    @Test
    public void printPdfSendsOneLabelPerPage() throws Exception {
        // three 72 x 36 point pages: the first white, the others black on their left half
        File pdf = File.createTempFile("labels", ".pdf");
        try (PDDocument document = new PDDocument()) {
            for (int n = 1; n <= 3; n++) {
                PDPage page = new PDPage(new PDRectangle(72, 36));
                document.addPage(page);
                if (n > 1)
                    try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                        // A 36-point-wide fill covers the left half of the 72-point page.
                        content.addRect(0, 0, 36, 36);
                        content.fill();
                    }
            }
            document.save(pdf);
        }

        // A missing file gives false rather than an exception.
        assertFalse(Brivenor.printPDF(pdf.getPath() + ".missing", 100, 20, Brivenor.ImageDithering.None));

        // 20 mm wide at 100 dpi: 78 x 39 dots, 10 bytes a row
        assertTrue(Brivenor.printPDF(pdf.getPath(), 2, 3, 100, 0, 20, 0, Brivenor.ImageDithering.None));
        byte[] data = received(2 * (4 + 12 + 390 + 3));
        String label = "^L\r\nQ0,0,10,39\n";
        int labelLength = label.length() + 390 + 3;
        // Exactly two labels, one for each page in the range.
        assertEquals(2 * labelLength, data.length);
        for (int at = 0; at < data.length; at += labelLength) {
            assertEquals(label, new String(data, at, label.length(), StandardCharsets.ISO_8859_1));
            assertEquals("E\r\n", new String(data, at + labelLength - 3, 3, StandardCharsets.ISO_8859_1));
            // row 20: dots 0 to 31 black, 40 to 79 white (byte 4 holds the page's middle)
            int row = at + label.length() + 20 * 10;
            // A byte of eight black dots is 0xFF, which reads as -1 in a signed Java byte.
            for (int b = 0; b < 10; b++)
                if (b != 4)
                    assertEquals(b < 4 ? -1 : 0, data[row + b]);
        }
    }

    @Test
    public void printPdfTurnsThePageByDegrees() throws Exception {
        // a 72 x 36 point page, black in an 18 point square at its top left
        File pdf = File.createTempFile("turned", ".pdf");
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(72, 36));
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                // PDF coordinates start at the bottom left, so a square from y 18 to 36 sits at
                // the top left.
                content.addRect(0, 18, 18, 18);
                content.fill();
            }
            document.save(pdf);
        }

        // turned by 90, 20 mm wide at 100 dpi: 78 x 157 dots, the mark at the label's top right
        assertTrue(Brivenor.printPDF(pdf.getPath(), 100, 90, 20, 0, Brivenor.ImageDithering.None));
        byte[] data = received(4 + 13 + 1570 + 3);
        String label = "^L\r\nQ0,0,10,157\n";
        assertEquals(label, new String(data, 0, label.length(), StandardCharsets.ISO_8859_1));
        for (int y : new int[] {20, 100})
            for (int b = 0; b < 9; b++)
                if (b != 4)
                    assertEquals(y + "," + b, y == 20 && b > 4 ? -1 : 0, data[label.length() + y * 10 + b]);
    }
}
