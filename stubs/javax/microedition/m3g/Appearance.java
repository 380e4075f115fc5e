// Stand-in for the JSR-184 (M3G) renderer: keeps scene state and does the matrix math, draws no 3D.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private Texture2D[] textures = new Texture2D[2];
    private CompositingMode compositingMode;
    private PolygonMode polygonMode;

    public Appearance() {
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    public void setCompositingMode(CompositingMode mode) {
        compositingMode = mode;
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setPolygonMode(PolygonMode mode) {
        polygonMode = mode;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    void afterCopy() {
        super.afterCopy();
        // The copy references the same textures and modes, in an array of its own.
        textures = textures.clone();
    }
}
