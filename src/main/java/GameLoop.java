/*
 * Abstract base for game states: subclasses implement the tick, update, render, enter and release
 * hooks, and static fields share the graphics contexts, font, camera rig, scenes and frame timing
 * among them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;

public abstract class GameLoop {
	
	

    protected static Graphics graphics = null;
    protected static Graphics3D graphics3D = null;
    protected static Background background = new Background();
    protected static int frameTimeMillis = 0;
    protected static long nowMillis = 0;
    private static long lastMillis = 0;
    protected static ImageFont font;
    protected static CameraRig cameraRig;
    protected static IntroScene introScene;
    private int frameCount = 0;
    private int elapsedMillis = 0;
    protected static StageScreen stageScreen = new StageScreen();

    protected abstract void tick();
    protected abstract void update();
    protected abstract void render();
    protected abstract void enter();
    protected abstract void release();

    /**
     * Call once per frame: frameTimeMillis becomes the gap since the previous call (nowMillis 1000
     * then 1033 gives 33), and frameCount counts frames within the current one-second window.
     */
    protected final void updateFrameTime() {
        lastMillis = nowMillis;
        nowMillis = System.currentTimeMillis();
        frameTimeMillis = (int) (nowMillis - lastMillis);
        elapsedMillis += frameTimeMillis;
        frameCount++;
        if (elapsedMillis >= 1000) {
            elapsedMillis -= 1000;
            frameCount = 0;
        }
    }

    /**
     * Moves nowMillis to the current time so the next updateFrameTime measures from here, not from
     * an old timestamp.
     */
    protected static void resetTimer() {
        nowMillis = System.currentTimeMillis();
    }
}
