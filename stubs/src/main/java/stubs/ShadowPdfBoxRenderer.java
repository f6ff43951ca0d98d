/*
 * STAND-IN FOR PART OF THE ANDROID HOST: a Robolectric shadow of PdfRenderer, not Android's PDF
 * renderer. Robolectric can't run PdfRenderer here (its native PDF processor is absent), so this
 * shadow hands on to Apache PDFBox: it opens the file, counts the pages, and its Page gives the
 * page size in points and draws the page into the Bitmap, fitted to it or through the transform.
 * Use it with @Config(shadows = {ShadowPdfBoxRenderer.class, ShadowPdfBoxRenderer.ShadowPage.class}).
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.class)
public class ShadowPdfBoxRenderer {
    @RealObject
    private PdfRenderer realRenderer;
    private PDDocument document;
    private ParcelFileDescriptor input;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // As Android's renderer does, this one takes the descriptor and closes it in close().
        this.input = input;
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        // A password-protected file fails here with PDFBox's IOException, where Android's
        // constructor throws SecurityException.
        document = Loader.loadPDF(in.readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Opening a page while another is still open, or after close, goes through here, where
        // Android throws IllegalStateException in both cases.
        if (index < 0 || index >= document.getNumberOfPages())
            throw new IllegalArgumentException("Invalid page index");
        return Shadow.newInstance(PdfRenderer.Page.class,
                new Class<?>[] {PdfRenderer.class, int.class}, new Object[] {realRenderer, index});
    }

    @Implementation
    protected void close() {
        try {
            document.close();
            input.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private PDDocument document;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.document = ((ShadowPdfBoxRenderer) Shadow.extract(renderer)).document;
            this.index = index;
        }

        private PDRectangle size() {
            return document.getPage(index).getMediaBox();
        }

        @Implementation
        protected int getWidth() {
            return (int) size().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) size().getHeight();
        }

        /**
         * Draws the page over the bitmap through the transform (page points to bitmap pixels), or,
         * with a null transform, fitted to the whole bitmap, each axis scaled on its own. What the
         * page leaves unpainted keeps the bitmap's pixels. The clip the SDK passes is null.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            int width = destination.getWidth();
            int height = destination.getHeight();
            float[] m = new float[9];
            // renderMode and destClip are ignored and any bitmap config is taken, where Android
            // checks the mode, clips to destClip and accepts only an ARGB_8888 bitmap.
            if (transform == null) {
                m[Matrix.MSCALE_X] = width / size().getWidth();
                m[Matrix.MSCALE_Y] = height / size().getHeight();
            } else {
                transform.getValues(m);
            }
            try {
                BufferedImage page = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D graphics = page.createGraphics();
                graphics.setBackground(new Color(0, true));
                graphics.transform(new AffineTransform(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y],
                        m[Matrix.MSKEW_X], m[Matrix.MSCALE_Y], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]));
                new PDFRenderer(document).renderPageToGraphics(index, graphics);
                graphics.dispose();
                int[] pixels = page.getRGB(0, 0, width, height, null, 0, width);
                new Canvas(destination).drawBitmap(
                        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), 0, 0, null);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Does nothing, where Android's Page.close frees the page so the renderer can open
         * another.
         */
        @Implementation
        protected void close() {
        }
    }
}
