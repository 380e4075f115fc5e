// Stand-in for the JSR-184 (M3G) renderer: keeps scene state and does the matrix math, draws no 3D.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    private int culling;

    public PolygonMode() {
    }

    public void setCulling(int mode) {
        culling = mode;
    }
}
