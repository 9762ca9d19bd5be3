/* Stand-in for the jjil library's colour image (no registry serves jjil): packed ARGB pixels, row by row. */
package jjil.core;

public class RgbImage {
    private final int width;
    private final int height;
    private final int[] data;

    public RgbImage(int width, int height, int[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int[] getData() {
        return data;
    }

    /** Resamples to width x height, each pixel taken from the nearest source pixel. */
    public RgbImage resize(int width, int height) {
        int[] out = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out[y * width + x] = data[(y * this.height / height) * this.width + x * this.width / width];
            }
        }
        return new RgbImage(width, height, out);
    }
}
