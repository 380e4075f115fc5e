/*
 * Plays real levels through key events and inspects the static state of GameCanvas2, Screen,
 * ActorController and LevelData, reading private fields by reflection. The play helper reuses the
 * running level when it is the right one and healthy. Otherwise it returns to the title from the
 * banner, strip, briefing or pause menu, starts the building with startLevel and hurries through
 * the intro. hurryUntil and frame move GameLoop.nowMillis back, so timed sequences pass in little
 * wall time. Tests run in name order; zExitConfirmQuits sorts last because it ends the MIDlet.
 */
import static org.junit.Assert.*;


import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The play scene (GameCanvas2) with real levels: aim, fire, reload, weapon switch, pause menu,
 * mission end, continue countdown, restart, hiding. Level 5 (building 4) serves where a foe must
 * be hit: its first foe stands where the placeholder camera projects it inside the crosshair's
 * reach. Tests reuse the running level where they can (the order only saves time).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends MidletTest {

    /**
     * The ASCII codes of '1', '3' and '*'.
     */
    static final int KEY_1 = 49, KEY_3 = 51, STAR = 42;

    @Test
    public void aimMovesTenPixelsAFrameWithinItsBounds() throws Exception {
        play(4, 5, false);
        // 800 ms of holding is enough to reach each bound. The right bound is screenWidth - 20.
        hold(LEFT, 800);
        assertEquals(0, GameCanvas2.crosshairX);
        hold(RIGHT, 800);
        assertEquals(Globals.screenWidth - 20, GameCanvas2.crosshairX);
        press(LEFT);
        // One short press moves a whole number of 10 px steps; with the 240 px device the bound is
        // 220, and a press may leave 210 or 200.
        int step = Globals.screenWidth - 20 - GameCanvas2.crosshairX;
        assertTrue("whole 10 px steps: " + step, step > 0 && step % 10 == 0);
        hold(UP, 800);
        // The vertical range is the middle half; at 320 px high that is 80 to 240.
        assertEquals(Globals.screenHeight / 4, GameCanvas2.crosshairY);
        hold(DOWN, 800);
        assertEquals(Globals.screenHeight * 3 / 4, GameCanvas2.crosshairY);
    }

    @Test
    public void aimOverAnEnemyTurnsRedAndLocksOn() throws Exception {
        ActorController foe = firstFoe(false);
        // The red image is kept by reference, so the identity check below shows the swap.
        Object red = field(scene(), "cursorRedImage");
        aimAt(foe);
        waitFor("the red crosshair", () -> field(scene(), "cursorImage") == red);
        assertTrue("lock-on corners shown", ActorController.screen.lockOnShown);
        assertEquals("the corners close on the foe", (foe.hitMin[0] + foe.hitMax[0]) / 2, GameCanvas2.lockTargetX);
    }

    @Test
    public void emptyClipShowsTheReloadPromptAndThreeRefills() throws Exception {
        play(4, 5, false);
        // Eight rounds empty the clip; the ninth press fires on empty.
        for (int i = 0; i <= 8; i++) press(FIRE);
        assertEquals(0, Screen.primaryClip);
        // A change in reloadElapsed shows the prompt's timer is running.
        int blink = (Integer) field(scene(), "reloadElapsed");
        waitFor("the blinking reload prompt", () -> (Integer) field(scene(), "reloadElapsed") != blink);
        // Key 3 refills the clip to 8.
        press(KEY_3);
        assertEquals(8, Screen.primaryClip);
    }

    @Test
    public void fireUsesARoundAndHitsOnlyInsideTheHitBox() throws Exception {
        // A fresh scene, so the foe still has its full stamina of 3.
        ActorController foe = firstFoe(true);
        // Object3D.find looks up the node with user ID 2, the mesh whose appearance fire swaps.
        Mesh flash = (Mesh) ((Group) GameCanvas2.activeWeaponModel.node).find(2);
        assertFalse("crosshair beside the foe", foe.isInHitBox(GameCanvas2.crosshairX, GameCanvas2.crosshairY));
        press(FIRE);
        assertSame("muzzle flash", GameCanvas2.muzzleFlashAppearance, flash.getAppearance(0));
        assertEquals(7, Screen.primaryClip);
        assertEquals("missed", 3, field(foe, "stamina"));
        aimAt(foe);
        press(FIRE);
        assertEquals(6, Screen.primaryClip);
        // The primary gun takes 2, so stamina goes from 3 to 1.
        assertEquals("hit: the primary gun takes 2 of 3", 1, field(foe, "stamina"));
    }

    @Test
    public void hidingPausesUntilAKeyIsReleased() throws Exception {
        play(4, 5, false);
        game().hideNotify();
        assertEquals("press any key", 3, GameScreen.state);
        // Lets a frame already running finish before the clock is sampled.
        Thread.sleep(50);
        long clock = GameLoop.nowMillis;
        Thread.sleep(200);
        // The clock standing still for 200 ms means no frames ran.
        assertEquals("no frames", clock, GameLoop.nowMillis);
        game().keyPressed(FIRE);
        // A press alone leaves the wait; the release resumes play.
        assertEquals(3, GameScreen.state);
        game().keyReleased(FIRE);
        assertEquals(0, GameScreen.state);
        waitFor("play goes on", () -> GameLoop.nowMillis != clock);
    }

    @Test
    public void lowHealthCountsDownToMissionFailedAndStarRestarts() throws Exception {
        Screen level = firstFoe(false).screen;
        // One shot from the foe then knocks the hero down.
        GameCanvas2.health = 21; // one shot of the foe from a knock-down
        hurryUntil("the continue countdown", () -> level.knockedDown);
        // Fire during the countdown continues at full health and counts one continue.
        press(FIRE);
        assertEquals("continued", 100, GameCanvas2.health);
        assertEquals(1, level.continuesUsed);
        GameCanvas2.health = 21;
        // No key this time, so the countdown runs out to outcome 2.
        hurryUntil("Mission Failed", () -> level.missionOutcome == 2);
        waitFor("the countdown gone", () -> !level.knockedDown);
        // Star restarts the level: full health, no outcome and the first stop again.
        press(STAR);
        assertEquals("restarted", 100, GameCanvas2.health);
        assertEquals(0, level.missionOutcome);
        assertEquals(0, LevelData.stopIndex);
    }

    @Test
    public void missionCompletedLeadsThroughTheStripToTheNextLevel() throws Exception {
        Screen level = play(0, 0, false);
        // Speed 0 marks the level halted at the gate stop.
        waitFor("the gate stop", () -> level.speed == 0);
        // Setting stopIndex to the number of stops skips every remaining stop.
        LevelData.stopIndex = LevelData.eventTimes.length; // hurry past the last stop
        waitFor("mission completed", () -> GameLoop.stageScreen.mode == 1 && level.missionOutcome == 1);
        // Completing building 0 unlocks building 1.
        assertEquals(1, Globals.unlockedBuilding);
        press(FIRE);
        assertEquals("building strip", 2, GameLoop.stageScreen.mode);
        // The strip opens on the next building.
        assertEquals(1, GameLoop.stageScreen.selectedBuilding);
        press(LEFT);
        assertEquals(2, GameLoop.stageScreen.selectedBuilding);
        press(FIRE);
        assertEquals("locked building refused", 2, GameLoop.stageScreen.mode);
        press(RIGHT);
        press(FIRE);
        assertEquals("briefing", 3, GameLoop.stageScreen.mode);
        press(LEFT_SOFT);
        assertEquals("back to the strip", 2, GameLoop.stageScreen.mode);
        press(FIRE);
        // The first Fire opens the briefing; the second starts the level.
        press(FIRE);
        waitFor("level 2", () -> ActorController.screen instanceof LevelController && GameScreen.state == 0);
        assertEquals(2, GameCanvas2.currentLevel);
        assertEquals(0, GameLoop.stageScreen.mode);
        hurryUntil("level 2's intro over", () -> !GameCanvas2.isTransitioning);
        // 4600 is where level 2's hero sequence ends.
        assertEquals("the intro played level 2's own hero sequence", 4600, GameCanvas2.heroModel.frame);
    }

    @Test
    public void pauseMenuResumeOptionsExitAndMainMenu() throws Exception {
        play(4, 5, false);
        openPauseMenu();
        // Up from Resume (row 0) wraps to row 3, Exit.
        press(UP);
        assertEquals("up wraps to Exit", 3, field(scene(), "menuRow"));
        press(DOWN);
        assertEquals(0, field(scene(), "menuRow"));
        press(FIRE);
        assertTrue("resumed", Screen.gameRunning);

        openPauseMenu();
        choose(1);
        assertEquals("options", 1, field(scene(), "menuState"));
        // Four steps of 25 already reach 0 from the top, so five clamp from any start.
        for (int i = 0; i < 5; i++) press(LEFT);
        assertEquals("volume floor", 0, SoundPlayer.volume);
        press(RIGHT);
        assertEquals(25, SoundPlayer.volume);
        press(DOWN);
        press(RIGHT);
        assertEquals("vibration", 1, Globals.vibrationLevel);
        press(DOWN);
        press(LEFT);
        assertEquals("language wraps", 5, Globals.language);
        press(RIGHT);
        assertEquals(0, Globals.language);
        press(LEFT_SOFT);
        assertEquals(0, field(scene(), "menuState"));

        choose(3);
        assertEquals("exit page", 3, field(scene(), "menuState"));
        press(LEFT_SOFT);
        assertEquals(0, field(scene(), "menuState"));

        // The canvas is kept so its skybox can be checked after the scene is released.
        GameCanvas2 canvas = (GameCanvas2) scene();
        // Row 2 returns to the title and releases the play scene's models.
        choose(2);
        waitFor("the title", () -> scene() instanceof MenuScreen && GameScreen.state == 0);
        assertNull("scene released", GameScreen.sharedScene);
        assertNull(GameCanvas2.heroModel);
        assertNull(GameCanvas2.enemyModels[0]);
        assertNull(field(canvas, "skybox"));
    }

    @Test
    public void weaponSwitchUsesTheBonusGunUntilItIsSpent() throws Exception {
        Screen level = play(4, 5, false);
        // Without a bonus gun, key 1 leaves the primary gun selected.
        press(KEY_1);
        assertFalse("no bonus gun yet", level.secondarySelected);
        // Sets directly what a pickup would leave: state 1 with two rounds.
        Screen.secondaryWeaponState = 1; // what the level's weapon pickup gives, with its rounds
        Screen.secondaryRounds = 2;
        press(KEY_1);
        assertTrue(level.secondarySelected);
        assertSame(GameCanvas2.secondaryWeaponModel, GameCanvas2.activeWeaponModel);
        press(FIRE);
        press(FIRE);
        // Both shots come from the bonus rounds, so the clip keeps its 8.
        assertEquals("bonus rounds used, not the clip", 8, Screen.primaryClip);
        waitFor("back to the primary gun", () -> !level.secondarySelected);
        assertSame(GameCanvas2.primaryWeaponModel, GameCanvas2.activeWeaponModel);
        // State 2 marks the bonus gun as spent.
        assertEquals(2, Screen.secondaryWeaponState);
    }

    @Test
    public void zExitConfirmQuits() throws Exception {
        play(4, 5, false);
        openPauseMenu();
        choose(3);
        GameScreen screen = game();
        screen.keyPressed(FIRE);
        screen.keyReleased(FIRE);
        waitFor("the MIDlet ends", () -> org.microemu.MIDletBridge.getMIDletContext(GameScreen.midlet) == null);
        // The MIDlet's running flag false shows the game loop ended too.
        assertFalse("game loop stopped", (Boolean) field(GameScreen.midlet, "running"));
    }

    // --- helpers ---

    /**
     * Live play in the building's level with buildings up to unlocked open: the running level if
     * it is that one and healthy (unless fresh), else a new start from the title.
     */
    private static Screen play(int building, int unlocked, boolean fresh) throws Exception {
        // Set first so the strip accepts the building.
        Globals.unlockedBuilding = unlocked;
        if (scene() instanceof GameCanvas2) {
            waitFor("a level", () -> GameScreen.state == 0);
            Screen level = ActorController.screen;
            // A nonzero stage mode means the banner, strip or briefing is up, each of which gets
            // back to the title by its own keys.
            if (GameLoop.stageScreen.mode != 0) {
                // Fire turns the mission banner (mode 1) into the strip.
                if (GameLoop.stageScreen.mode == 1) press(FIRE);
                // Left soft leaves the briefing (mode 3) for the strip.
                if (GameLoop.stageScreen.mode == 3) press(LEFT_SOFT);
                press(LEFT_SOFT); // strip back to the title
            } else {
                hurryUntil("live play", () -> !GameCanvas2.isTransitioning);
                // Reuse needs the same level (building + 1) and more than 40 health; otherwise the
                // pause menu's row 2 returns to the title.
                if (!fresh && GameCanvas2.currentLevel == building + 1 && GameCanvas2.health > 40) return level;
                openPauseMenu();
                choose(2);
            }
        } else if (!(scene() instanceof MenuScreen)) {
            // Any other scene is still on the way up, so the start is walked through first.
            toMainMenu();
        }
        waitFor("the title", () -> scene() instanceof MenuScreen && GameScreen.state == 0);
        startLevel(building);
        // The intro must end too, or keys would not reach live play.
        hurryUntil("live play", () -> !GameCanvas2.isTransitioning && !GameCanvas2.introPlaying);
        return ActorController.screen;
    }

    /** Level 5's first foe attacking; fresh: in a new play scene, not yet hit. */
    private static ActorController firstFoe(boolean fresh) throws Exception {
        Screen level = play(4, 5, fresh);
        // && binds before ||: a new start follows when a continue was used, or when the first foe
        // is not attacking and the level is past its first stop.
        if (level.continuesUsed != 0 || level.slots[0].state != 2 && LevelData.stopIndex != 0) level = play(4, 5, true);
        ActorController foe = level.slots[0];
        hurryUntil("the first foe", () -> foe.state == 2);
        // The hit box is set later in the same frame that sets state 2, so one more frame passes
        // before the box is read.
        frame(0); // the frame that set state 2 goes on to set the hit box
        return foe;
    }

    /** Holds the arrows until the crosshair reaches the foe's hit box centre (within a step). */
    private static void aimAt(ActorController foe) throws Exception {
        int x = (foe.hitMin[0] + foe.hitMax[0]) / 2, y = (foe.hitMin[1] + foe.hitMax[1]) / 2;
        // A tolerance of 5 px, half a 10 px step, lands within 5 px of the centre: from 200 toward
        // 123 the crosshair stops at 120, the first value at or below 128.
        if (GameCanvas2.crosshairX > x) holdUntil(LEFT, () -> GameCanvas2.crosshairX <= x + 5);
        else holdUntil(RIGHT, () -> GameCanvas2.crosshairX >= x - 5);
        if (GameCanvas2.crosshairY > y) holdUntil(UP, () -> GameCanvas2.crosshairY <= y + 5);
        else holdUntil(DOWN, () -> GameCanvas2.crosshairY >= y - 5);
    }

    private static void holdUntil(int key, Condition c) throws Exception {
        game().keyPressed(key);
        long end = System.currentTimeMillis() + 5000;
        while (!c.holds() && System.currentTimeMillis() < end) Thread.yield();
        game().keyReleased(key);
        Thread.sleep(60);
    }

    private static void openPauseMenu() throws Exception {
        press(RIGHT_SOFT);
        // Right soft stops the game at once, so no wait is needed.
        assertFalse("pause menu", Screen.gameRunning);
    }

    private static void choose(int row) throws Exception {
        // At most four Down presses, one for each row; Fire then confirms whatever row is
        // selected.
        for (int i = 0; i < 4 && (Integer) field(scene(), "menuRow") != row; i++) press(DOWN);
        press(FIRE);
    }

    /** Waits, moving the game clock on 60 ms at every frame. */
    private static void hurryUntil(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // Every 20 ms poll moves the clock back 60 ms, so game time runs about four times as
            // fast as wall time.
            GameLoop.nowMillis -= 60;
            Thread.sleep(20);
        }
    }
}
