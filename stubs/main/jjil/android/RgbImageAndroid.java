/* Stand-in for the jjil library's bitmap conversions (no registry serves jjil). */
package jjil.android;

import android.graphics.Bitmap;

import jjil.core.RgbImage;

public class RgbImageAndroid {
    public static RgbImage toRgbImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] data = new int[width * height];
        bitmap.getPixels(data, 0, width, 0, 0, width, height);
        return new RgbImage(width, height, data);
    }

    public static Bitmap toBitmap(RgbImage image) {
        return Bitmap.createBitmap(image.getData(), image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
    }
}
