/* Stand-in for the jjil library's RgbStretch (no registry serves jjil): enlarges an RgbImage to a set size. */
package jjil.algorithm;

import jjil.android.Messages;
import jjil.core.Error;
import jjil.core.RgbImage;

public class RgbStretch {
    private final int width;
    private final int height;
    private RgbImage front;

    public RgbStretch(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void push(RgbImage image) throws Error {
        if (image.getWidth() > width || image.getHeight() > height) {
            throw new Error(Messages.getString("RgbStretch.0")); //$NON-NLS-1$
        }
        front = image.resize(width, height);
    }

    public RgbImage getFront() {
        return front;
    }
}
