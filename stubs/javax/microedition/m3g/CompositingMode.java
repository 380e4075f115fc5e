// Stand-in for the JSR-184 (M3G) renderer: keeps scene state and does the matrix math, draws no 3D.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int REPLACE = 68;

    private int blending = REPLACE;

    public CompositingMode() {
    }

    public void setBlending(int mode) {
        if (mode < ALPHA || mode > REPLACE) {
            throw new IllegalArgumentException();
        }
        blending = mode;
    }

    public int getBlending() {
        return blending;
    }
}
