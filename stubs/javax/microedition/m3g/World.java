// Stand-in for the JSR-184 (M3G) renderer: keeps scene state and does the matrix math, draws no 3D.
package javax.microedition.m3g;

public class World extends Group {
    private Camera activeCamera;

    public World() {
    }

    public void setActiveCamera(Camera camera) {
        activeCamera = camera;
    }

    public Camera getActiveCamera() {
        return activeCamera;
    }

    void afterCopy() {
        Camera original = activeCamera;
        int index = -1;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChild(i) == original) {
                index = i;
            }
        }
        super.afterCopy();
        // A camera among the copied children is replaced by its copy; any other stays shared.
        if (index >= 0) {
            activeCamera = (Camera) getChild(index);
        }
    }
}
