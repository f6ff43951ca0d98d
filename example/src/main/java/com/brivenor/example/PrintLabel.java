/*
 * Prints one label through the calls an app makes: context, openport over Wi-Fi, setup, label
 * commands between ^L and E, then a status query before closing. It stops at once with an
 * exception if no printer answers at the address.
 */
package com.brivenor.example;

import com.brivenor.Brivenor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Prints one label as an app would: a barcode and a line of text on a 50 mm label, then asks the
 * printer for its status. The printer's address comes from -Dprinter (default 127.0.0.1:9100).
 * Robolectric plays the Android host, which is why this runs as a JUnit class.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintLabel {

    @Test
    public void printLabel() throws Exception {
        String printer = System.getProperty("printer", "127.0.0.1:9100");
        Brivenor.getMainContext(RuntimeEnvironment.getApplication());
        if (!Brivenor.openport(printer, 1))
            throw new IllegalStateException("No printer answers at " + printer);

        // Mode "0" sends ^Q50,3 with ^H10 and ^S4; the last argument is used only in mode "2".
        Brivenor.setup("50", "10", "4", "0", "3", "0");
        Brivenor.sendCommand("^L");
        Brivenor.Bar_1D(Brivenor.BarCodeType.Code128_Auto, 40, 20, 2, 4, 80, 0, Brivenor.Readable.Bottom_Centered, "BRIVENOR");
        Brivenor.InternalFont_TextOut(Brivenor.InternalFontID.B, 40, 140, 1, 1, 0, "0", "Hello from the example");
        // E closes the label begun by ^L; the barcode and text between them lay it out.
        Brivenor.sendCommand("E");

        // CheckStatus's reply ends in CRLF, hence the trim.
        System.out.println("Printer status: " + Brivenor.CheckStatus().trim());
        Brivenor.close();
    }
}
