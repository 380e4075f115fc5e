// Stand-in for the JSR-184 (M3G) renderer: keeps scene state and does the matrix math, draws no 3D.
package javax.microedition.m3g;

public class Camera extends Node {
    public static final int GENERIC = 48;
    public static final int PERSPECTIVE = 50;

    private int projectionType = GENERIC;
    private float fovy, aspect, near, far;

    public Camera() {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspect = aspectRatio;
        this.near = near;
        this.far = far;
        projectionType = PERSPECTIVE;
    }

    /** Fills the projection matrix (identity until setPerspective is called). */
    public int getProjection(Transform transform) {
        if (transform != null) {
            float[] m = new float[16];
            if (projectionType == PERSPECTIVE) {
                float f = (float) (1.0 / Math.tan(Math.toRadians(fovy) / 2));
                m[0] = f / aspect;
                m[5] = f;
                m[10] = (near + far) / (near - far);
                m[11] = 2 * near * far / (near - far);
                m[14] = -1;
            } else {
                m[0] = m[5] = m[10] = m[15] = 1;
            }
            transform.set(m);
        }
        return projectionType;
    }
}
