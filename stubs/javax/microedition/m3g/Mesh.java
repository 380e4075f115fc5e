// Stand-in for the JSR-184 (M3G) renderer: keeps scene state and does the matrix math, draws no 3D.
package javax.microedition.m3g;

public class Mesh extends Node {
    private Appearance[] appearances;

    /** Placeholder mesh without geometry, used by the Loader stand-in. */
    Mesh(int submeshCount) {
        appearances = new Appearance[submeshCount];
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    void afterCopy() {
        super.afterCopy();
        // The copy references the same Appearance objects, in an array of its own.
        appearances = appearances.clone();
    }
}
