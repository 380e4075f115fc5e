// Stand-in for the JSR-184 (M3G) renderer: keeps scene state and does the matrix math, draws no 3D.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160;
    public static final int CULL_NONE = 162;

    private int culling = CULL_BACK;

    public PolygonMode() {
    }

    public void setCulling(int mode) {
        if (mode < CULL_BACK || mode > CULL_NONE) {
            throw new IllegalArgumentException();
        }
        culling = mode;
    }

    public int getCulling() {
        return culling;
    }
}
