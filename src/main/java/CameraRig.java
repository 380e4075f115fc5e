/*
 * Holds one M3G camera whose pose is kept twice: as a row-major 4×4 float matrix and as a
 * Transform in a static field, which every instance and outside code such as IntroScene share.
 * setPosition, resetMatrix and lookAt rebuild the transform from the matrix, and rotateView and
 * followCamera copy the transform back into the matrix. Most methods then pass the camera and
 * transform to GameLoop.graphics3D, while resetMatrix leaves that to a later applyCamera.
 */
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public final class CameraRig {

  protected Camera camera = null;
  protected static Transform transform = null;
  protected float[] matrix = null;
  private float swingAngle;
  private boolean swingUp;

  protected CameraRig()
  {
    this.camera = new Camera();
    // Each construction replaces the shared transform for all instances.
    this.transform = new Transform();
    this.matrix = new float[16];
    this.matrix[15] = 1.0F;
    this.matrix[10] = 1.0F;
    this.matrix[5] = 1.0F;
    this.matrix[0] = 1.0F;
  }

  protected final void setPerspective(float fovY, float near, float far)
  {
    // The aspect ratio is width over height; the width is cast first, so the division is done in
    // floating point.
    this.camera.setPerspective(fovY, (float)Globals.screenWidth / Globals.screenHeight, near, far);
    applyCamera();
  }

  /**
   * Rotates the shared transform angle degrees about Z, then copies the result back so matrix matches
   * it.
   */
  protected final void rotateView(float angle, float axisX, float axisY, float axisZ)
  {
    transform.postRotate(angle, 0.0F, 0.0F, 1.0F);
    // Syncing the matrix here keeps the rotation when setPosition later rebuilds the transform
    // from the matrix.
    transform.get(matrix);
    GameLoop.graphics3D.setCamera(camera, transform);
  }

  protected final void setPosition(float x, float y, float z) {
    this.matrix[3] = x;
    this.matrix[7] = y;
    this.matrix[11] = z;
    // The whole transform is replaced from the matrix, so any change made directly on the
    // transform and not copied back is lost.
    this.transform.set(this.matrix);
    GameLoop.graphics3D.setCamera(this.camera, this.transform);
  }

  protected final float getMatrixElement(int index) {
    return this.matrix[index];
  }

  protected final void applyCamera() {
    GameLoop.graphics3D.setCamera(this.camera, this.transform);
  }

  private void followCamera(Camera camera) {
    camera.getCompositeTransform(transform);
    transform.get(matrix);
    if (swingUp) {
        swingAngle += GameLoop.frameTimeMillis * 0.04f;
        if (swingAngle > 45f) {
            swingUp = false;
        }
    } else {
        swingAngle -= GameLoop.frameTimeMillis * 0.04f;
        if (swingAngle < (-45f)) {
            swingUp = true;
        }
    }
    // The rig's own camera, with its own projection, is set using the pose copied from the given
    // camera.
    GameLoop.graphics3D.setCamera(this.camera, transform);
}
  protected final void updateAnimated(Camera camera, int frame) {
    if (camera == null) {
        followCamera(this.camera);
    } else {
        // Animating first makes the composite transform that followCamera copies reflect this
        // frame.
        camera.animate(frame);
        followCamera(camera);
    }
}
  protected final void resetMatrix() {
        matrix[1] = 0;
        matrix[2] = 0;
        matrix[4] = 0;
        matrix[6] = 0;
        matrix[8] = 0;
        matrix[9] = 0;
        matrix[0] = 1;
        matrix[5] = 1;
        matrix[10] = 1;
        transform.set(matrix);
    }
  protected final void lookAt(float targetX, float targetY, float targetZ) {
    // The forward vector aims 3 units above the target. A target at the camera position, or
    // straight above or below it, divides by zero.
    float fx = targetX - matrix[3];
    float fy = targetY - matrix[7] + 3.0f;
    float fz = targetZ - matrix[11];

    float inv = 1f / (float)Math.sqrt((fx * fx) + (fy * fy) + (fz * fz));
    fx *= inv;
    fy *= inv;
    fz *= inv;
    // side axis in the horizontal plane, perpendicular to the view direction, of unit length
    float rx = -fz;
    float rz = fx;
    inv = 1f / (float)Math.sqrt((rx * rx) + (rz * rz));
    rx *= inv;
    rz *= inv;

    // The three columns become side, up (side × forward) and negated forward, because an M3G
    // camera looks down its local -Z; e.g. a camera at the origin with target (0, -3, -10) gives
    // forward (0, 0, -1), side (1, 0, 0), up (0, 1, 0) and an identity rotation.
    matrix[1] = (fz * 0.0f) - (rz * fy);
    matrix[5] = (rz * fx) - (rx * fz);
    matrix[9] = (rx * fy) - (fx * 0.0f);

    matrix[0] = rx;
    matrix[4] = 0.0f;
    matrix[8] = rz;

    matrix[2] = -fx;
    matrix[6] = -fy;
    matrix[10] = -fz;

    transform.set(matrix);
    GameLoop.graphics3D.setCamera(camera, transform);
  }
}
