import java.lang.reflect.Field;

import javax.microedition.m3g.Camera;

/**
 * Plays a rail level (levels 3 and 4) through GameScreen's keys: the arrows move the crosshair
 * onto a live foe's hit box or a pickup's box, fire shoots, '3' reloads, fire continues after a
 * knock-down. The placeholder scene's camera is not animated (it stays at the origin, and most
 * foes stand behind it), so it is put 25 units in front of the coming wave, where the level's
 * own camera path would bring it; the level reads it back through CameraRig.updateAnimated.
 */
abstract class RailPlay extends MidletTest {

    static final int RELOAD = 51;
    static Screen lvl;
    static Camera cam;
    static String[] pickups;
    static int held;
    static boolean holdFire, civilians;

    static Object get(String name) throws Exception {
        Field f = lvl.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(lvl);
    }

    static void frame() throws Exception {
        long t = GameLoop.nowMillis, end = System.currentTimeMillis() + 5000;
        while (GameLoop.nowMillis == t) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no frame");
            Thread.sleep(1);
        }
    }

    static void tap(int key) throws Exception {
        game().keyPressed(key);
        game().keyReleased(key);
        frame();
        frame();
    }

    static void hold(int key) {
        if (key == held) return;
        if (held != 0) game().keyReleased(held);
        if (key != 0) game().keyPressed(key);
        held = key;
    }

    /** Starts building b's level from the menu with b unlocked, as stored progress would. */
    static void start(int building, String cameraField, String... pickupFields) throws Exception {
        Globals.frameCounter = building;
        toMainMenu();
        startLevel(building);
        lvl = ActorController.screen;
        cam = (Camera) get(cameraField);
        pickups = pickupFields;
    }

    static boolean completed() {
        return GameLoop.inputState.mode == 1 && lvl.stepCount == 1;
    }

    static void poseCamera() {
        if (lvl.combo >= LevelData.groupSizes.length) return;
        int first = 0, n = LevelData.groupSizes[lvl.combo];
        for (int i = 0; i < lvl.combo; i++) first += LevelData.groupSizes[i];
        float x = 0, y = 0, z = 0;
        for (int i = first * 3; i < (first + n) * 3; i += 3) {
            x += LevelData.positionData[i];
            y += LevelData.positionData[i + 1];
            z += LevelData.positionData[i + 2];
        }
        cam.setTranslation(x / n, y / n + 2.5f, z / n + 25);
    }

    /** Where to shoot now: a pickup waiting for its shot (10 px slack), else a live foe, or null. */
    static int[] target() throws Exception {
        for (int p = 0; p < pickups.length; p += 3) {
            if ((Integer) get(pickups[p]) == 2) {
                int[] min = (int[]) get(pickups[p + 1]), max = (int[]) get(pickups[p + 2]);
                int[] at = on(min[0] - 10, min[1], max[0] + 10, max[1]);
                if (at != null) return at;
            }
        }
        for (int i = 0; i < lvl.frameCount; i++) {
            ActorController a = lvl.slots[i];
            if (a.state == 2 && (civilians == (a.body == GameCanvas2.enemyModels[3])) && a.hitMin != null) {
                // every other kill in the top quarter of the box (Excellent), the rest below it (Good)
                int top = a.hitMin[1] + (a.hitMax[1] - a.hitMin[1]) / 4;
                int[] at = lvl.level % 2 == 0 ? on(a.hitMin[0], a.hitMin[1], a.hitMax[0], top)
                        : on(a.hitMin[0], top + 1, a.hitMax[0], a.hitMax[1]);
                if (at != null) return at;
            }
        }
        return null;
    }

    /** A crosshair position in the box (10 px grid, x 0..220, y 80..240), or null. */
    static int[] on(int x0, int y0, int x1, int y1) {
        int x = spot(x0, x1, 0, 220), y = spot(y0, y1, 80, 240);
        return x < 0 || y < 0 ? null : new int[] {x, y};
    }

    static int spot(int lo, int hi, int min, int max) {
        int a = Math.max(lo, min) + 9, b = Math.min(hi, max);
        return a / 10 * 10 > b ? -1 : Math.max(a / 10 * 10, Math.min(b / 10 * 10, (lo + hi) / 20 * 10));
    }

    /** Holds the arrow towards the point; true once the crosshair is on it. */
    static boolean aim(int[] at) {
        int dx = at[0] - GameCanvas2.cameraX, dy = at[1] - GameCanvas2.cameraY;
        hold(dx > 0 ? RIGHT : dx < 0 ? LEFT : dy > 0 ? DOWN : dy < 0 ? UP : 0);
        return held == 0;
    }

    /**
     * Plays until the condition holds, shooting only while the camera holds at a stop (a wave
     * cleared while it still moves shifts the waves by one stop, GAPS "Level 4 last stop"), and
     * hurrying the clock while there is nothing to shoot.
     */
    static void play(Condition until) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!until.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("stuck at stop " + LevelData.currentLevel + ", clock " + LevelData.elapsed
                    + ", wave " + lvl.combo + ", health " + GameCanvas2.health + ", speed " + lvl.speed);
            poseCamera();
            int[] at = GameCanvas2.isTransitioning || lvl.speed != 0 || holdFire ? null : target();
            if (lvl.hasItem) tap(FIRE);
            else if (Screen.maxCombo == 0 && !lvl.done) tap(RELOAD);
            else if (at == null) {
                hold(0);
                GameLoop.nowMillis -= 300;
            } else if (aim(at)) tap(FIRE);
            frame();
        }
        hold(0);
    }
}
