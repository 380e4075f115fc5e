// Stand-in for the JSR-184 (M3G) renderer: keeps scene state and does the matrix math, draws no 3D.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
    public static final int RGBA = 100;

    private final int format;
    private final int width;
    private final int height;

    /** image must be a javax.microedition.lcdui.Image; its pixels are not kept. */
    public Image2D(int format, Object image) {
        if (image == null) {
            throw new NullPointerException();
        }
        if (format < 96 || format > RGBA || !(image instanceof Image)) {
            throw new IllegalArgumentException();
        }
        this.format = format;
        this.width = ((Image) image).getWidth();
        this.height = ((Image) image).getHeight();
    }

    public int getFormat() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
