/*
 * Checks the BarCode helpers under Robolectric by encoding text into a Bitmap and reading it back
 * from five sources: a Bitmap, a file path, a YUV frame, JPEG bytes and an ImageView. Decoding
 * with true as the second argument gives "FORMAT:text", and without it gives the bare text. Every
 * source is also shown to give null, not an exception, when nothing decodes. The static helpers
 * blank, png and yuv build these inputs, and MainActivityTest and ScanActivityTest reuse them.
 */
package cn.elrenia.tiaoxingmatest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BarCodeTest {

    @Test
    public void toBarCodeChoosesFormatFromDimensionUnlessOneIsGiven() throws Exception {
        // With no format given, the 300x50 size comes back as CODE_128 and the 300x300 size
        // further down as QR_CODE, while the middle call names CODE_39 outright.
        assertEquals("CODE_128:one", BarCode.deBarCode(BarCode.toBarCode("one", 300, 50, null), true));
        assertEquals("CODE_39:KEEP", BarCode.deBarCode(
                BarCode.toBarCode("KEEP", 300, 50, 1, BarcodeFormat.CODE_39), true));
        // Chinese characters mixed with ASCII must survive the QR round trip unchanged.
        assertEquals("QR_CODE:条形码 two", BarCode.deBarCode(BarCode.toBarCode("条形码 two", 300, 300, 2), true));
    }

    @Test
    public void decodesFromEachSource() throws Exception {
        Bitmap qr = BarCode.toBarCode("source", 300, 300, 2);
        assertEquals("source", BarCode.deBarCode(qr));
        assertEquals("QR_CODE:source", BarCode.deBarCode(png(qr).getPath(), true));
        // The 300x300 code fills only the top-left of a 400x300 frame, so the decoder has to find
        // it inside a larger white picture.
        assertEquals("source", BarCode.deBarCodeYUV(yuv(qr, 400, 300), 400, 300, false));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG at quality 90 is lossy, yet the QR must still decode.
        qr.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        assertEquals("QR_CODE:source", BarCode.deBarCodeJPEG(jpeg.toByteArray()));

        ImageView imv = new ImageView(RuntimeEnvironment.getApplication());
        imv.setImageBitmap(qr);
        // Measuring and laying out gives the view the same 300x300 size as the bitmap before it is
        // decoded.
        imv.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        imv.layout(0, 0, 300, 300);
        assertEquals("source", BarCode.deBarCode(imv));
    }

    @Test
    public void givesNullWhereNothingDecodes() throws Exception {
        // Each case is a different source: a blank picture, a null bitmap, a missing file, a view
        // with no drawable, three bytes that are no JPEG, and 10 bytes far short of a 300x300
        // frame.
        assertNull(BarCode.deBarCode(blank(), true));
        assertNull(BarCode.deBarCode((Bitmap) null));
        assertNull(BarCode.deBarCode("/no/such/picture.png"));
        assertNull(BarCode.deBarCode(new ImageView(RuntimeEnvironment.getApplication())));
        assertNull(BarCode.deBarCodeJPEG(new byte[] { 1, 2, 3 }));
        assertNull(BarCode.deBarCodeYUV(new byte[10], 300, 300, true));
    }

    /** A white picture with no code in it. */
    static Bitmap blank() {
        Bitmap bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        return bmp;
    }

    static File png(Bitmap bmp) throws Exception {
        File file = File.createTempFile("code", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 has no effect on lossless PNG, and the temp file's path or Uri is what
            // the decoders and picker tests read.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A w*h luminance plane, white but for the bitmap at its top left, with its chroma after it. */
    static byte[] yuv(Bitmap bmp, int w, int h) {
        // A 4:2:0 frame holds w*h luma bytes and then w*h/2 chroma bytes, so 400x300 gives 120000
        // + 60000 = 180000.
        byte[] frame = new byte[w * h * 3 / 2];
        // A value of 255 makes every luma byte white, so only the copied bitmap carries a code.
        java.util.Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < bmp.getHeight(); y++) {
            for (int x = 0; x < bmp.getWidth(); x++) {
                // The green channel equals the grey level for black and white codes. The bitmap
                // must fit within w by h, or pixels spill into the next row or past the array.
                frame[y * w + x] = (byte) Color.green(bmp.getPixel(x, y));
            }
        }
        return frame;
    }
}
