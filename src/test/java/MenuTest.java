/*
 * Drives the title menu with simulated key presses and checks the static state that MenuScreen,
 * Globals, HighScoreStore and the stage screen expose. Before every test, atMainMenu reaches the
 * menu and backs out until it sits idle at state 0. The tests share one running MIDlet and its
 * static progress, so they run in name order. The z-prefixed test sorts last because it leaves the
 * menu for a level. The open helper moves the cursor down to a row, confirms it and waits for the
 * expected state.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu and its pages, driven through GameScreen's keys. The last test leaves the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends MidletTest {

    @Before
    public void atMainMenu() throws Exception {
        // Only a scene other than the menu, such as the first start in this JVM, needs the full
        // walk through logos and intro.
        if (!(scene() instanceof MenuScreen)) toMainMenu();
        // Each left soft key backs out one page; three presses at most, so a page that never backs
        // out ends in the timeout below instead of a loop.
        for (int i = 0; i < 3 && MenuScreen.currentState != 0; i++) press(LEFT_SOFT);
        // Waits until no transition is queued as well, so a test never starts while the menu is
        // still changing pages.
        waitFor("the main menu", () -> MenuScreen.currentState == 0 && MenuScreen.pendingState == -1);
    }

    /** Moves the cursor to a main-menu row and confirms it. */
    private static void open(int item, int state) throws Exception {
        while (MenuScreen.selectedItem != item) press(DOWN);
        press(FIRE);
        // The state can change on a later frame than the key, hence a wait rather than an assert.
        waitFor("menu state " + state, () -> MenuScreen.currentState == state);
    }

    @Test
    public void continueStaysOutOfTheMenuWithoutProgress() throws Exception {
        // With no unlocked building the cursor skips Continue, so Up from New game (row 1) lands
        // on Exit (row 6).
        Globals.unlockedBuilding = 0;
        assertEquals(1, MenuScreen.selectedItem);
        press(UP);
        assertEquals("Up from New game wraps to Exit, past Continue", 6, MenuScreen.selectedItem);
        press(DOWN);
        assertEquals(1, MenuScreen.selectedItem);
        press(FIRE);
        waitFor("New game, not Continue", () -> MenuScreen.currentState == 2);
    }

    @Test
    public void helpPagesTheText() throws Exception {
        // Row 3 opens state 4, the help text.
        open(3, 4);
        MenuScreen menu = (MenuScreen) scene();
        float top = (Float) field(menu, "scrollThumbY");
        press(DOWN);
        assertEquals(1f, (Float) field(menu, "scrollSteps"), 0f);
        float thumb = (Float) field(menu, "scrollThumbY");
        assertTrue("the thumb moves down", thumb > top);
        // Pages down until the menu reports the end, capped at 200 presses.
        for (int i = 0; i < 200 && !(Boolean) field(menu, "scrollDone"); i++) press(DOWN);
        float last = (Float) field(menu, "scrollSteps");
        assertTrue("the text has more than one page", last > 1f);
        press(DOWN);
        // At the end a further Down leaves scrollSteps unchanged, and Up below steps back exactly
        // one page.
        assertEquals("no paging past the end", last, (Float) field(menu, "scrollSteps"), 0f);
        press(UP);
        assertEquals(last - 1f, (Float) field(menu, "scrollSteps"), 0f);
        press(LEFT_SOFT);
        waitFor("the main menu", () -> MenuScreen.currentState == 0);
    }

    @Test
    public void lockedBuildingIsRefused() throws Exception {
        // Only building 0 is open, so building 1 must be refused.
        Globals.unlockedBuilding = 0;
        open(1, 2);
        assertEquals(0, GameLoop.stageScreen.selectedBuilding);
        // Left raises the selected building, here from 0 to 1.
        press(LEFT);
        assertEquals(1, GameLoop.stageScreen.selectedBuilding);
        press(FIRE);
        assertEquals("building 1 is locked", 2, MenuScreen.currentState);
        assertEquals(0, GameLoop.stageScreen.mode);
        press(RIGHT);
        press(FIRE);
        waitFor("the briefing of building 0", () -> MenuScreen.currentState == 8 && GameLoop.stageScreen.mode == 3);
        press(LEFT_SOFT);
        waitFor("the strip again", () -> MenuScreen.currentState == 2);
    }

    @Test
    public void newGameWipesProgressAndSavesIt() throws Exception {
        Globals.unlockedBuilding = 3;
        HighScoreStore.levelScores[2] = 777;
        // Puts progress in the record store, so the reload at the end can tell a saved wipe from
        // an unsaved one.
        Globals.highScoreStore.save(); // as a finished level leaves the store
        // State stays 0 because with progress an overlay asks before starting.
        open(1, 0);
        assertTrue("with progress an overlay asks first", (Boolean) field(scene(), "overlayShown"));
        press(LEFT_SOFT);
        waitFor("the overlay closed", () -> !(Boolean) field(scene(), "overlayShown"));
        assertEquals("back keeps the progress", 3, Globals.unlockedBuilding);
        open(1, 0);
        press(FIRE);
        waitFor("the strip", () -> MenuScreen.currentState == 2);
        assertEquals(0, Globals.unlockedBuilding);
        assertEquals(0, HighScoreStore.levelScores[2]);
        Globals.unlockedBuilding = 4;
        HighScoreStore.levelScores[2] = 1;
        // Dirties memory and then rebuilds the store from the record store, so the zeros below can
        // only come from a saved wipe.
        new HighScoreStore();
        assertEquals("the wipe was saved", 0, Globals.unlockedBuilding);
        assertEquals(0, HighScoreStore.levelScores[2]);
    }

    @Test
    public void optionsSetVolumeVibrationAndLanguage() throws Exception {
        open(2, 3);
        MenuScreen menu = (MenuScreen) scene();
        while (intField(menu, "selectedRow") != 0) press(DOWN);
        assertEquals("sound was turned off at start", 0, SoundPlayer.volume);
        press(LEFT);
        assertEquals(0, SoundPlayer.volume);
        // Five steps of 25 from 0 would reach 125; the volume stops at 100.
        for (int i = 0; i < 5; i++) press(RIGHT);
        assertEquals("+25 a step, up to 100", 100, SoundPlayer.volume);
        press(LEFT);
        assertEquals(75, SoundPlayer.volume);

        press(DOWN);
        assertEquals(0, Globals.vibrationLevel);
        press(LEFT);
        assertEquals(0, Globals.vibrationLevel);
        // Five steps from 0 stop at the top level of 4.
        for (int i = 0; i < 5; i++) press(RIGHT);
        assertEquals("vibration up to 4", 4, Globals.vibrationLevel);

        press(DOWN);
        assertEquals(0, Globals.language);
        press(LEFT);
        assertEquals("language wraps to 5", 5, Globals.language);
        assertEquals(5, HighScoreStore.storedLanguage);
        // A second font built from storedLanguage 5 gives a reference string table, so the live
        // font must already hold language 5.
        ImageFont language5 = new ImageFont(null); // loads language storedLanguage, now 5
        assertTrue("the font reloaded at once", Arrays.deepEquals((short[][]) field(language5, "strings"), (short[][]) field(GameLoop.font, "strings")));
        // Right from 5 wraps back to 0, leaving language 0 for the tests that follow.
        press(RIGHT);
        assertEquals(0, Globals.language);
    }

    /** Runs last: the level replaces the menu. */
    @Test
    public void zContinueStartsTheChosenBuilding() throws Exception {
        // One unlocked building makes Continue selectable, so Up from New game reaches row 0.
        Globals.unlockedBuilding = 1;
        press(UP);
        assertEquals(0, MenuScreen.selectedItem);
        press(FIRE);
        waitFor("the strip", () -> MenuScreen.currentState == 1);
        // Continue opens the strip on the highest unlocked building.
        assertEquals("the highest unlocked building", 1, GameLoop.stageScreen.selectedBuilding);
        press(LEFT);
        press(FIRE);
        assertEquals("building 2 is locked", 1, MenuScreen.currentState);
        press(RIGHT);
        press(FIRE);
        waitFor("the briefing", () -> MenuScreen.currentState == 8);
        press(FIRE);
        waitFor("the level", () -> scene() instanceof GameCanvas2 && GameScreen.state == 0);
        // Level numbers count from 1, so building 1 starts level 2.
        assertEquals(2, GameCanvas2.currentLevel);
    }
}
