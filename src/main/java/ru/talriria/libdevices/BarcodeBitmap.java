package ru.talriria.libdevices;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

/**
 * BarcodeBitmap class: a Code 128 barcode as a black-and-white bitmap, and the text to print
 * under it.
 */
public class BarcodeBitmap {
	public final Bitmap bitmap;
	public final String code;

	private BarcodeBitmap(Bitmap bitmap, String code) {
		this.bitmap = bitmap;
		this.code = code;
	}

	/** The bars of code fill width by height, centred; a code too long for the width throws. */
	public static BarcodeBitmap createBarcode(String code, int width, int height) {
		BitMatrix bars = new Code128Writer().encode(code, BarcodeFormat.CODE_128, width, height);
		if(bars.getWidth() > width) {
			throw new IllegalArgumentException("Barcode wider than " + width + ": " + code);
		}
		int[] pixels = new int[width * height];
		for(int y = 0; y < height; y++) {
			for(int x = 0; x < width; x++) {
				pixels[y * width + x] = bars.get(x, y) ? 0xff000000 : 0xffffffff;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return new BarcodeBitmap(bitmap, code);
	}
}
