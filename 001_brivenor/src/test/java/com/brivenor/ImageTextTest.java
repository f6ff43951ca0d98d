/*
 * Sends bitmaps, image files and rendered text through Brivenor over a Wi-Fi link to a
 * StandInPrinter and checks the bytes that arrive. open() connects before each test, and close()
 * closes both the link and the printer. Each check waits for what the printer received, then
 * clears it, so the buffer holds one command at a time. Rendered text is judged by its Q header,
 * its payload size and a count of set bits, since exact pixels depend on the font rasteriser. The
 * BMP download test also decodes the image back to check its size and rows.
 */
package com.brivenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.StandInPrinter;

/** Images and rendered text sent over a Wi-Fi link to the stand-in printer, as 001 builds them. */
@RunWith(RobolectricTestRunner.class)
public class ImageTextTest {
    /**
     * A font file path on the machine running the tests; both the path overload of ecTextOut and
     * ecTextDownload load it.
     */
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
        // awaitReceived returns once the minimum has arrived; the 200 ms pause lets the rest of
        // the same write come in before the bytes are taken and the printer is cleared.
        Thread.sleep(200);
        byte[] got = printer.received();
        printer.clear();
        return got;
    }

    private static String header(byte[] data) {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps every byte to one char, so the header's length equals its byte count,
        // and the cut keeps the newline.
        return text.substring(0, text.indexOf('\n') + 1);
    }

    @Test
    public void putImageSendsBlackBits() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < 2; y++) {
            bitmap.setPixel(0, y, Color.BLACK);
            bitmap.setPixel(9, y, Color.BLACK);
        }
        assertTrue(Brivenor.putImage(5, 6, bitmap));
        // Black pixel 0 is the top bit of byte 0 (0x80) and pixel 9 is bit 6 of byte 1 (0x40); the
        // header gives x 5, y 6, 3 bytes per row and 2 rows, so each row carries a third, empty
        // byte, and a CRLF closes the data.
        byte[] row = {(byte) 0x80, 0x40, 0x00};
        byte[] expected = concat("Q5,6,3,2\r\n".getBytes(), row, row, "\r\n".getBytes());
        assertArrayEquals(expected, printer.awaitReceived(expected.length, 3000));
    }

    @Test
    public void loadImageSendsTheFile() throws Exception {
        byte[] content = "BM-or-other-image-bytes".getBytes();
        // The extension selects the command: bmp gives ~EB, PCX ~EP and png ~EN, upper-case PCX
        // included; each is followed by the name, the byte count, the raw file and a CRLF.
        for (String[] kind : new String[][] {{"bmp", "~EB"}, {"PCX", "~EP"}, {"png", "~EN"}}) {
            File file = File.createTempFile("logo", "." + kind[0]);
            Files.write(file.toPath(), content);
            assertTrue(Brivenor.loadImage(file.getPath(), "LOGO"));
            byte[] expected = concat((kind[1] + ",LOGO," + content.length + "\r\n").getBytes(), content, "\r\n".getBytes());
            assertArrayEquals(expected, printer.awaitReceived(expected.length, 3000));
            printer.clear();
        }

        // A missing file and an existing .gif both make loadImage throw FileNotFoundException
        // rather than return false.
        for (File notAnImage : new File[] {new File("no-such-logo.bmp"), File.createTempFile("logo", ".gif")}) {
            try {
                Brivenor.loadImage(notAnImage.getPath(), "LOGO");
                fail(notAnImage + " was taken");
            } catch (FileNotFoundException expected) {
            }
        }
    }

    @Test
    public void ecTextOutSendsTheRenderedText() throws Exception {
        // The Typeface overload and the font-path overload, the second with 90 where the first has
        // 0, must both send a Q graphic at x 10.
        assertTrue(Brivenor.ecTextOut(10, 20, Typeface.DEFAULT, Typeface.BOLD, 24, 0, false, false, false, "Label"));
        assertRendered(received(20));
        assertTrue(Brivenor.ecTextOut(10, 20, FONT, 24, 90, false, false, false, "Label"));
        assertRendered(received(20));
    }

    private static void assertRendered(byte[] data) {
        // The header reads Q10, y, bytes per row, rows; more than ten rows shows a glyph-sized
        // image.
        String[] q = header(data).trim().split(",");
        assertEquals("Q10", q[0]);
        int bytesPerRow = Integer.parseInt(q[2]);
        int rows = Integer.parseInt(q[3]);
        assertTrue(rows > 10);
        int payload = header(data).length();
        // The data must be exactly the header, bytesPerRow times rows of bits and a closing CRLF.
        assertEquals(payload + bytesPerRow * rows + 2, data.length);
        // More than 20 set bits in the payload shows that glyphs were drawn rather than an empty
        // image.
        assertTrue(dark(Arrays.copyOfRange(data, payload, data.length - 2)) > 20);
    }

    private static int dark(byte[] bits) {
        int n = 0;
        for (byte b : bits)
            n += Integer.bitCount(b & 0xff);
        return n;
    }

    @Test
    public void ecTextDownloadSendsABmpOfTheText() throws Exception {
        // a size at which the text is a multiple of 32 pixels wide, where BMP rows need no padding
        Typeface font = Typeface.createFromFile(FONT);
        Paint paint = new Paint();
        paint.setTypeface(font);
        int size = 10;
        // The size rises from 11 until the truncated width of "Wide" divides by 32, so each 1-bit
        // BMP row is a whole number of 4-byte words.
        do {
            paint.setTextSize(++size);
        } while ((int) paint.measureText("Wide") % 32 != 0);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int width = (int) paint.measureText("Wide");
        // The expected height is the sum of the absolute ascent and descent, truncated, the same
        // height the image must decode to.
        int height = (int) (Math.abs(metrics.ascent) + Math.abs(metrics.descent));

        assertTrue(Brivenor.ecTextDownload(FONT, size, 0, false, false, false, "WIDE", "Wide"));
        byte[] data = received(62);
        String head = new String(data, StandardCharsets.ISO_8859_1);
        head = head.substring(0, head.indexOf("\r\n") + 2);
        byte[] bmp = Arrays.copyOfRange(data, head.length(), data.length);
        assertEquals("~Eb,WIDE," + bmp.length + "\r\n", head);
        // 62 bytes are the 14-byte file header, the 40-byte info header and a two-entry palette;
        // with no row padding the bits take width / 8 bytes per row.
        assertEquals(62 + width / 8 * height, bmp.length);

        Bitmap decoded = BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
        assertEquals(width, decoded.getWidth());
        assertEquals(height, decoded.getHeight());
        int darkPixels = 0;
        for (int y = 0; y < height; y++) {
            int darkInRow = 0;
            for (int x = 0; x < width; x++)
                if (Color.red(decoded.getPixel(x, y)) < 128)
                    darkInRow++;
            // Every row must keep at least one light pixel, so an image that decodes fully dark
            // fails here.
            assertTrue("row " + y + " is all black", darkInRow < width);
            darkPixels += darkInRow;
        }
        assertTrue(darkPixels > 20);
    }

    /**
     * Copies the parts in order into one new array sized to their total length.
     */
    static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] p : parts)
            length += p.length;
        byte[] all = new byte[length];
        int at = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, all, at, p.length);
            at += p.length;
        }
        return all;
    }
}
