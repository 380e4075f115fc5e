import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts MainMIDlet once per test JVM in MicroEmulator's headless mode (record store in memory)
 * and drives it through GameScreen's own key handling, as the emulator's key events do.
 */
public abstract class MidletTest {

    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    @BeforeClass
    public static void startMidlet() throws Exception {
        if (GameScreen.midlet != null) return;
        org.microemu.app.Headless.main(new String[] {"--device", "org/microemu/device/resizable/device.xml",
                "--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system", "MainMIDlet"});
        waitFor("the game canvas", () -> GameScreen.midlet != null && GameLoop.font != null);
    }

    protected static GameScreen game() {
        return (GameScreen) Display.getDisplay(GameScreen.midlet).getCurrent();
    }

    /** The scene GameScreen runs now. */
    protected static GameLoop scene() throws Exception {
        Field f = GameScreen.class.getDeclaredField("scene");
        f.setAccessible(true);
        return (GameLoop) f.get(null);
    }

    /** Presses and releases one key, a few frames each, as a player would. */
    protected static void press(int keyCode) throws Exception {
        game().keyPressed(keyCode);
        Thread.sleep(60);
        game().keyReleased(keyCode);
        Thread.sleep(60);
    }

    /** Holds a key down for the given time. */
    protected static void hold(int keyCode, long millis) throws Exception {
        game().keyPressed(keyCode);
        Thread.sleep(millis);
        game().keyReleased(keyCode);
        Thread.sleep(60);
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }

    protected static void waitFor(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** From a first start to the main menu: language, sound off, logos, intro skipped, loading bar. */
    protected static void toMainMenu() throws Exception {
        waitFor("the logo scene", () -> scene() instanceof LogoScene && GameScreen.state == 0);
        if (HighScoreStore.storedLanguage == -1) press(FIRE);
        press(FIRE);
        waitFor("the intro", () -> intField(scene(), "phase") == 4);
        press(LEFT_SOFT);
        waitFor("press any key", () -> GameLoop.introScene.titleModel.animFrame >= 4500);
        press(FIRE);
        waitFor("the main menu", () -> scene() instanceof MenuScreen && GameScreen.state == 0);
    }

    /**
     * From the main menu: Continue (or New game without progress), the strip moved to the building,
     * the briefing, the loading bar, until the level's own Screen runs in GameCanvas2.
     */
    protected static GameCanvas2 startLevel(int building) throws Exception {
        if (Globals.unlockedBuilding > 0) {
            while (MenuScreen.selectedItem != 0) press(UP);
        }
        press(FIRE);
        waitFor("the building strip", () -> MenuScreen.currentState == 1 || MenuScreen.currentState == 2);
        while (GameLoop.stageScreen.selectedBuilding > building) press(RIGHT);
        while (GameLoop.stageScreen.selectedBuilding < building) press(LEFT);
        press(FIRE);
        waitFor("the briefing", () -> MenuScreen.currentState == 8);
        press(FIRE);
        waitFor("the level", () -> scene() instanceof GameCanvas2 && GameScreen.state == 0);
        assertEquals(building + 1, GameCanvas2.currentLevel);
        return (GameCanvas2) scene();
    }

    /** Waits for the next frame, then moves the game clock back so that the frame lasts hurryMillis more. */
    protected static void frame(int hurryMillis) throws Exception {
        long t = GameLoop.nowMillis, end = System.currentTimeMillis() + 5000;
        while (GameLoop.nowMillis == t) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no frame");
            Thread.sleep(1);
        }
        GameLoop.nowMillis -= hurryMillis;
    }

    /** Frames until a condition holds, with the clock hurried by hurryMillis a frame. */
    protected static void until(String what, int hurryMillis, Condition c) throws Exception {
        for (int n = 0; !c.holds(); n++) {
            assertTrue("timed out waiting for " + what, n < 5000);
            frame(hurryMillis);
        }
    }

    /** Presses and releases a key at once; the next frame sees it. */
    protected static void tap(int key) {
        game().keyPressed(key);
        game().keyReleased(key);
    }

    /** Taps a key, then waits until the frame that saw it has run (two frames, each hurried by hurryMillis). */
    protected static void tapAndWait(int key, int hurryMillis) throws Exception {
        tap(key);
        frame(hurryMillis);
        frame(hurryMillis);
    }

    /** A field of o, declared by its class or a superclass. */
    protected static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    protected static int intField(Object o, String name) throws Exception {
        return (Integer) field(o, name);
    }
}
