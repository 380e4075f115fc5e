/*
 * Wraps an M3G scene node with its own row-major 4×4 world matrix and an animation time, and
 * renders the node in immediate mode through GameLoop.graphics3D. Some edits write matrix entries
 * directly: the position at 3, 7 and 11, and the scale on the diagonal. Others go through one
 * Transform shared by all instances, which each method loads before use, so it carries nothing
 * between calls.
 */
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

public final class Sprite3D
{
  protected static Transform tempTransform = new Transform();
  protected float[] matrix;
  protected Node node = null;
  protected int animFrame;

  public Sprite3D(Node node)
  {
    this.matrix = new float[16];
    this.node = null;
    this.animFrame = 0;

    this.node = node;

    this.matrix[0] = 1.0F;
    this.matrix[5] = 1.0F;
    this.matrix[10] = 1.0F;
    matrix[15] = 1.0F;
  }

  public Sprite3D() {
    this.matrix = new float[16];
    matrix[0] = 1.0F;
    matrix[5] = 1.0F;
    matrix[10] = 1.0F;
  }

  public final Node getNode() {
    return this.node;
  }

  public final void setVisible(boolean visible) {
    this.node.setRenderingEnable(visible);
  }

  public final void render() {
    try {
      tempTransform.set(this.matrix);
      GameLoop.graphics3D.render(this.node, tempTransform);
    } catch (Exception e) {
      System.out.println("Render Exception " + e);
    }
  }

  public final void advanceAnimation(int ticks) {
    this.animFrame += ticks;
    this.node.animate(this.animFrame);
  }

  public final void scaleBy(float sx, float sy, float sz) {
    tempTransform.set(this.matrix);
    tempTransform.postScale(sx, sy, sz);
    tempTransform.get(this.matrix);
  }
  public final void setScale(float sx, float sy, float sz) {
      this.matrix[0] = sx;
      // Writes the diagonal directly, replacing any rotation terms held there.
      this.matrix[5] = sy;
      this.matrix[10] = sz;
  }

  public final void rotateY(float angleY, float axisX, float axisY, float axisZ) {
      tempTransform.set(this.matrix);
      // Only axisY is passed on, so the rotation is always about the Y axis.
      tempTransform.postRotate(angleY, 0, axisY, 0);
      tempTransform.get(this.matrix);
  }

  public final void translate(float x, float y, float z) {
    tempTransform.set(this.matrix);
    // Post-multiplying applies the step in the sprite's local axes; e.g. after a 90° Y turn,
    // translate(0, 0, 1) moves along world X.
    tempTransform.postTranslate(x, y, z);
    tempTransform.get(this.matrix);
  }

  public final void setTranslation(float x, float y, float z) {
    // Sets the world position directly, unlike translate, which moves in local axes.
    this.matrix[3] = x;
    this.matrix[7] = y;
    this.matrix[11] = z;
  }

  public final void addTranslation(float dx, float dy, float dz) {
    this.matrix[3] += dx;
    this.matrix[7] += dy;
    this.matrix[11] += dz;
  }

  public final void resetMatrix() {
    // Restores an unrotated, unit-scale basis but keeps the position in entries 3, 7 and 11.
    matrix[0] = 1.0F;
    matrix[5] = 1.0F;
    matrix[10] = 1.0F;
    matrix[1] = 0.0F;
    matrix[2] = 0.0F;
    matrix[4] = 0.0F;
    matrix[6] = 0.0F;
    matrix[8] = 0.0F;
    matrix[9] = 0.0F;
  }

  public final void moveForward(float distance) {
    // Moves along the local Z column in the XZ plane. After faceCamera this heads toward the camera.
    matrix[3] += matrix[2] * distance;
    matrix[11] += matrix[10] * distance;
  }

  public final void setTransform(Transform tx) {
    tempTransform.set(tx);
    tempTransform.get(matrix);
  }

  public final void resetAnimation(int frame) {
    // Always rewinds to time 0; the frame argument is not read.
    this.animFrame = 0;
    this.node.animate(0);
  }
}
