// Stand-in for the JSR-184 (M3G) renderer: keeps scene state and does the matrix math, draws no 3D.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;

    private int blending;

    public CompositingMode() {
    }

    public void setBlending(int mode) {
        blending = mode;
    }
}
