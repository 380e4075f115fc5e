// Stand-in for the JSR-184 (M3G) renderer: keeps scene state and does the matrix math, draws no 3D.
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int RGBA = 100;

    private final int format;
    private final Object image;

    /** image is a javax.microedition.lcdui.Image. */
    public Image2D(int format, Object image) {
        this.format = format;
        this.image = image;
    }
}
