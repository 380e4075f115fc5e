// Stand-in for the JSR-184 (M3G) renderer: keeps scene state and does the matrix math, draws no 3D.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private static Graphics3D instance;

    private Graphics target;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        this.target = (Graphics) target;
    }

    /** Ignored when nothing is bound. */
    public void releaseTarget() {
        target = null;
    }

    private Camera camera;
    private Transform cameraTransform;

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        this.cameraTransform = transform;
    }

    /** Fills the target's clip area with the background colour (black if background is null). */
    public void clear(Background background) {
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
        if (background != null && !background.isColorClearEnabled()) {
            return;
        }
        int saved = target.getColor();
        target.setColor(background == null ? 0 : background.getColor() & 0xFFFFFF);
        target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
        target.setColor(saved);
    }

    /** Draws nothing. */
    public void render(Node node, Transform transform) {
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
    }
}
