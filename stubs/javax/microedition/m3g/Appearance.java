// Stand-in for the JSR-184 (M3G) renderer: keeps scene state and does the matrix math, draws no 3D.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private final Texture2D[] textures = new Texture2D[1];
    private CompositingMode compositingMode;
    private PolygonMode polygonMode;

    public Appearance() {
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public void setCompositingMode(CompositingMode mode) {
        compositingMode = mode;
    }

    public void setPolygonMode(PolygonMode mode) {
        polygonMode = mode;
    }
}
