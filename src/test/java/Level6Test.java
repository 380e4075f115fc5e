import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Camera;

import org.junit.Test;

/**
 * Level 6 (Level5Scene, building 5) played through GameScreen's keys: arrows aim, fire shoots,
 * '3' reloads, fire continues after a knock-down. The placeholder camera is not animated, so it is
 * put 25 units in front of the coming wave, where the level's own camera path would bring it.
 */
public class Level6Test extends MidletTest {

    static int held;

    static Level5Scene level() {
        return (Level5Scene) ActorController.screen;
    }

    static Object get(String name) throws Exception {
        Field f = Level5Scene.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(level());
    }

    /** Waits for the next frame and hurries the clock so that it lasts about 50 ms. */
    static void frame() throws Exception {
        long t = GameLoop.nowMillis, end = System.currentTimeMillis() + 5000;
        while (GameLoop.nowMillis == t)
            if (System.currentTimeMillis() > end) throw new AssertionError("no frame");
            else Thread.sleep(1);
        GameLoop.nowMillis -= 40;
    }

    /** Presses and releases a key, then waits until the frame that saw it has run. */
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

    static void poseCamera() throws Exception {
        Screen l = level();
        if (l.combo >= LevelData.groupSizes.length) return;
        int first = 0, n = LevelData.groupSizes[l.combo];
        for (int i = 0; i < l.combo; i++) first += LevelData.groupSizes[i];
        float[] c = new float[3];
        for (int i = 0; i < n * 3; i++) c[i % 3] += LevelData.positionData[first * 3 + i];
        ((Camera) get("camera")).setTranslation(c[0] / n, c[1] / n + 2.5f, c[2] / n + 25);
    }

    /** Moves the crosshair a step towards a live foe's box; true once it is there. */
    static boolean aim(ActorController a) {
        int dx = (a.hitMin[0] + a.hitMax[0]) / 2 - GameCanvas2.cameraX;
        int dy = (a.hitMin[1] + a.hitMax[1]) / 2 - GameCanvas2.cameraY;
        hold(dx > 5 ? RIGHT : dx < -5 ? LEFT : dy > 5 ? DOWN : dy < -5 ? UP : 0);
        return held == 0;
    }

    static ActorController target() {
        Screen l = level();
        for (int i = 0; i < l.frameCount; i++)
            if (l.slots[i].state == 2 && l.slots[i].hitMin != null) return l.slots[i];
        return null;
    }

    /** The colour drawn at (x, y) in the game canvas's screen buffer. */
    static int pixel(int x, int y) throws Exception {
        Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
        f.setAccessible(true);
        int[] rgb = new int[1];
        ((Image) f.get(game())).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * Plays from the level start to the result screen. In the finale's first frame a shot is tried;
     * returns the health then.
     */
    static int playToBanner() throws Exception {
        Level5Scene l = level();
        int finaleHealth = -1;
        for (int n = 0; !(GameLoop.inputState.mode == 1 && l.stepCount == 1); n++) {
            if (n > 6000) throw new AssertionError("stuck at stop " + LevelData.currentLevel);
            frame();
            poseCamera();
            ActorController a = GameCanvas2.isTransitioning ? null : target();
            if (LevelData.currentLevel > 15 && finaleHealth < 0) {
                finaleHealth = GameCanvas2.health;
                int rounds = Screen.maxCombo;
                tap(FIRE);
                assertEquals("no shot in the finale", rounds, Screen.maxCombo);
            } else if (l.hasItem) tap(FIRE);
            else if (Screen.maxCombo == 0) tap(51);
            else if (a != null && aim(a)) tap(FIRE);
        }
        hold(0);
        return finaleHealth;
    }

    @Test
    public void levelSixPlaysToTheCongratsBannerWithTheScores() throws Exception {
        Globals.frameCounter = 5;
        HighScoreStore.stats = new int[] {1000, 2000, 3000, 4000, 5000, 0, 0};
        toMainMenu();
        startLevel(5);
        assertTrue("the intro runs with the HUD hidden", GameCanvas2.isTransitioning);
        int finaleHealth = playToBanner();
        Level5Scene l = level();
        assertEquals("all 16 waves fought, every foe killed", 30, l.level);
        assertEquals("each of the six bosses took three points of his bar", 3, get("healthBarWidth"));
        assertEquals("the hero shot the boss three times in the finale", 3, get("bossHitCount"));
        assertEquals("no damage in the finale", finaleHealth, GameCanvas2.health);
        assertTrue(l.scrollX > 0);
        assertEquals(l.scrollX, HighScoreStore.stats[5]);
        assertEquals(15000 + l.scrollX, HighScoreStore.stats[6]);
        waitFor("congra.png in place of Mission Completed", () -> pixel(60, 90) == 0xDCAA1E);
    }
}
