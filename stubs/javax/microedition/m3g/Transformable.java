// Stand-in for the JSR-184 (M3G) renderer: keeps scene state and does the matrix math, draws no 3D.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    private float tx, ty, tz;
    private float sx = 1, sy = 1, sz = 1;
    private Transform orientation = new Transform();

    Transformable() {
    }

    public void setTranslation(float x, float y, float z) {
        tx = x;
        ty = y;
        tz = z;
    }

    public void translate(float dx, float dy, float dz) {
        tx += dx;
        ty += dy;
        tz += dz;
    }

    /**
     * Here and in postRotate, a zero axis with a nonzero angle leaves NaN in the orientation,
     * where M3G throws IllegalArgumentException.
     */
    public void setOrientation(float angle, float ax, float ay, float az) {
        Transform r = new Transform();
        r.postRotate(angle, ax, ay, az);
        orientation = r;
    }

    public void postRotate(float angle, float ax, float ay, float az) {
        orientation.postRotate(angle, ax, ay, az);
    }

    public void setScale(float x, float y, float z) {
        sx = x;
        sy = y;
        sz = z;
    }

    /** T * R * S. */
    public void getCompositeTransform(Transform transform) {
        transform.setIdentity();
        transform.postTranslate(tx, ty, tz);
        transform.postMultiply(orientation);
        transform.postScale(sx, sy, sz);
    }

    void afterCopy() {
        super.afterCopy();
        orientation = new Transform(orientation);
    }
}
