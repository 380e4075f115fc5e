import java.lang.reflect.Field;

import javax.microedition.m3g.Camera;

/**
 * Plays levels 1 and 2 as a player does: the crosshair moved with the arrows onto a live foe's hit
 * box, fire once the camera waits, '3' to reload, fire to continue after a knock-down; the game
 * clock hurried.
 *
 * The placeholder level camera is not animated: it stays at the origin looking down -Z, so most
 * foes stand behind it or far to one side, out of the crosshair's reach. view() stands in for the
 * level camera's path: it poses the level's own Camera node in front of a point, and the level
 * reads it back through CameraRig.updateAnimated as it reads the animated camera.
 */
abstract class LevelPlay extends MidletTest {

    static Screen level;
    static Camera camera;
    private static int held;

    static void begin(int building) throws Exception {
        Globals.frameCounter = building;
        toMainMenu();
        startLevel(building);
        Field f = GameCanvas2.class.getDeclaredField("player");
        f.setAccessible(true);
        level = (Screen) f.get(scene());
        f = level.getClass().getDeclaredField("camera");
        f.setAccessible(true);
        camera = (Camera) f.get(level);
    }

    /** Waits for the next frame and makes it last about ms of game time. */
    static void frame(int ms) throws Exception {
        long t = GameLoop.nowMillis, end = System.currentTimeMillis() + 5000;
        while (GameLoop.nowMillis == t) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no frame");
            Thread.sleep(1);
        }
        GameLoop.nowMillis -= ms - 5;
    }

    /** Frames without playing. */
    static void until(String what, Condition c) throws Exception {
        for (int n = 0; !c.holds(); n++) {
            if (n > 2000) throw new AssertionError("2000 frames without " + what);
            frame(45);
        }
    }

    static void playUntil(String what, Condition c) throws Exception {
        for (int n = 0; !c.holds(); n++) {
            if (n > 8000) throw new AssertionError("played 8000 frames without " + what);
            frame(45);
            play();
        }
    }

    static void tap(int key) {
        game().keyPressed(key);
        game().keyReleased(key);
    }

    private static void hold(int key) {
        if (held == key) return;
        if (held != 0) game().keyReleased(held);
        if (key != 0) game().keyPressed(key);
        held = key;
    }

    /** Holds the arrow towards (x, y); false if the crosshair cannot get there. */
    static boolean aim(int x, int y) {
        int w = Globals.screenWidth, h = Globals.screenHeight;
        if (x < 0 || x > w - 20 || y < h / 4 || y > h * 3 / 4) return false;
        int dx = x - GameCanvas2.cameraX, dy = y - GameCanvas2.cameraY;
        hold(Math.abs(dx) > 5 ? (dx < 0 ? LEFT : RIGHT) : Math.abs(dy) > 5 ? (dy < 0 ? UP : DOWN) : 0);
        return true;
    }

    /** Poses the level camera d units from (x, y, z) along (dx, dz), level with it and facing it. */
    static void view(float x, float y, float z, float dx, float dz, float d) {
        float l = (float) Math.sqrt(dx * dx + dz * dz);
        camera.setTranslation(x + d * dx / l, y, z + d * dz / l);
        camera.setOrientation((float) Math.toDegrees(Math.atan2(dx, dz)), 0, 1, 0);
        GameCanvas2.hasInitialized = true; // the level re-reads its camera a few frames later
    }

    /** Puts the crosshair on a's hit box (or the camera in front of a) and fires once the camera waits. */
    static void shoot(ActorController a) {
        int[] min = a.hitMin, max = a.hitMax;
        int x = GameCanvas2.cameraX, y = GameCanvas2.cameraY;
        if (min != null && x >= min[0] && x <= max[0] && y >= min[1] && y <= max[1]) {
            hold(0);
            if (level.speed == 0 && a.state == 2) tap(FIRE);
        } else if (min == null || max[0] - min[0] < 20 || max[1] - min[1] < 20 || !aim((min[0] + max[0]) / 2, (min[1] + max[1]) / 2)) {
            float[] m = a.body.matrix;
            if (!GameCanvas2.hasInitialized) view(m[3], m[7] + 2.5f, m[11], m[2], m[10], 15);
        }
    }

    /** One frame's move: continue, reload, shoot the gate, or shoot the first live foe. */
    static void play() {
        Screen s = level;
        if (GameCanvas2.isTransitioning) return;
        if (s.hasItem) tap(FIRE);
        else if (Screen.maxCombo < 2 && !s.done) tap(51);
        else if (s.selected) {
            if (s.speed == 0) tap(FIRE);
        } else {
            for (int i = 0; i < s.frameCount; i++) {
                ActorController a = s.slots[i];
                if (a.kind != 3 && (a.state == 1 || a.state == 2)) {
                    shoot(a);
                    return;
                }
            }
        }
    }

    /** Stands 40 units off the spot where the level puts its pickup at the coming stop, and shoots it. */
    static void takePickup(int stop, float x, float y, float z, Condition placed, Condition taken) throws Exception {
        playUntil("stop " + stop + " ahead", () -> LevelData.currentLevel == stop && level.speed == 1);
        view(x, y + 1.5f, z, 0, 1, 40);
        until("the pickup at stop " + stop, () -> placed.holds() && aim(Globals.screenWidth / 2, Globals.screenHeight / 2) && held == 0);
        if (Screen.maxCombo < 2 && !level.done) {
            tap(51);
            frame(45);
        }
        tap(FIRE);
        playUntil("the pickup taken", taken);
    }
}
