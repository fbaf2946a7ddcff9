package com.tornera.smartlink;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

/** Turns a bitmap into an ESC/POS raster image command (GS v 0), one bit a pixel. */
public class BitmapEncoder {
    /** The widest image a 3-inch printer prints, in dots. */
    private static final int MAX_WIDTH = 576;

    public static byte[] toBytes(Bitmap bitmap) {
        if (bitmap.getWidth() > MAX_WIDTH) {
            bitmap = Bitmap.createScaledBitmap(bitmap, MAX_WIDTH,
                    bitmap.getHeight() * MAX_WIDTH / bitmap.getWidth(), false);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (width + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1D);
        out.write(0x76);
        out.write(0x30);
        out.write(0);
        out.write(rowBytes & 0xFF);
        out.write(rowBytes >> 8);
        out.write(height & 0xFF);
        out.write(height >> 8);
        for (int y = 0; y < height; y++) {
            for (int b = 0; b < rowBytes; b++) {
                int bits = 0;
                for (int i = 0; i < 8; i++) {
                    int x = b * 8 + i;
                    if (x < width) {
                        int p = bitmap.getPixel(x, y);
                        int lum = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                        if (Color.alpha(p) > 127 && lum < 128) bits |= 0x80 >> i;
                    }
                }
                out.write(bits);
            }
        }
        return out.toByteArray();
    }
}
