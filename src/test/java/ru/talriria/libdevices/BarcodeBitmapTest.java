/*
 * Renders BILL-0042 as a 256x2 bitmap and checks that both rows match and hold only black or white
 * pixels. It then decodes row 0 with ZXing's Code128Reader to get the text back.
 */
package ru.talriria.libdevices;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.google.zxing.common.BitArray;
import com.google.zxing.oned.Code128Reader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeBitmapTest {

    @Test
    public void barsReadBackAsTheCode() throws Exception {
        BarcodeBitmap bb = BarcodeBitmap.createBarcode("BILL-0042", 256, 2);
        assertEquals(256, bb.bitmap.getWidth());
        assertEquals(2, bb.bitmap.getHeight());
        assertEquals("BILL-0042", bb.code);
        BitArray row = new BitArray(256);
        for (int x = 0; x < 256; x++) {
            // Black pixels set bits in the row, which is how the reader expects bars.
            int pixel = bb.bitmap.getPixel(x, 1);
            assertEquals(pixel, bb.bitmap.getPixel(x, 0));
            if (pixel == Color.BLACK) {
                row.set(x);
            } else {
                assertEquals(Color.WHITE, pixel);
            }
        }
        assertEquals("BILL-0042", new Code128Reader().decodeRow(0, row, null).getText());
    }
}
