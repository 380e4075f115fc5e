/*
 * Plays a first start from launch to the main menu using the MidletTest helpers. Key presses and
 * frames drive the game, and waitFor holds each step until its condition on the current scene or
 * on static game fields is true. Each press acts on whatever screen the previous step reached, so
 * the steps cannot be reordered.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** First start: language list, sound page, logos, intro, loading bar, main menu. */
public class StartTest extends MidletTest {

    @Test
    public void firstStartReachesTheMainMenu() throws Exception {
        waitFor("the language list", () -> scene() instanceof LogoScene && GameScreen.state == 0);
        assertEquals("no stored language: the list comes first", 0, intField(scene(), "phase"));
        press(DOWN);
        assertEquals(1, Globals.language);
        press(FIRE);
        assertEquals("the chosen language is kept", 1, HighScoreStore.storedLanguage);
        assertEquals("then the sound page", 1, intField(scene(), "phase"));
        press(UP);
        press(FIRE);
        assertTrue("sound on", Globals.soundEnabled);
        assertEquals(50, SoundPlayer.volume);
        waitFor("the intro", () -> intField(scene(), "phase") == 4);
        // LEFT_SOFT is pressed once the intro phase is reached, and FIRE comes only after the
        // title animation frame passes 4500.
        press(LEFT_SOFT);
        waitFor("press any key", () -> GameLoop.introScene.titleModel.animFrame >= 4500);
        press(FIRE);
        waitFor("the main menu", () -> scene() instanceof MenuScreen && GameScreen.state == 0);
        assertEquals("no progress: the cursor is on New game", 1, MenuScreen.selectedItem);
        assertEquals(0, MenuScreen.currentState);
        frame(0);
        frame(0); // a whole menu frame has placed the hero
        float[] hero = GameLoop.introScene.hero.matrix;
        // Entries 3, 7 and 11 are the translation column of a row-major 4x4 matrix, and the delta
        // of 0 demands exact floats.
        assertArrayEquals("the menu's hero is moved, not scaled", new float[] {1.2f, -3.9f, 65}, new float[] {hero[3], hero[7], hero[11]}, 0);
        // UP and its keypad twin 50 are held together and then both released, after which bit 1 of
        // keyState must be clear.
        game().keyPressed(UP);
        game().keyPressed(50); // its twin on the keypad
        game().keyReleased(UP);
        game().keyReleased(50);
        assertEquals("both twins released: up is not held", 0, GameScreen.keyState & 1);
    }
}
