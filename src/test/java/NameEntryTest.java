import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Name entry after level 6, the score table and the saved table (one game, in this order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NameEntryTest extends MidletTest {

    /** C, E, '2', '.', M as font glyphs. */
    static final byte[] NAME = {35, 37, 18, 14, 45};

    @BeforeClass
    public static void playLevelSix() throws Exception {
        LevelPlay.begin(5, "camera");
        Level6Test.playToBanner();
    }

    /** Taps the keys one after another, each seen by a frame. */
    static void type(int... keys) throws Exception {
        for (int k : keys) tapAndWait(k, 40);
    }

    /** More than a second without a key. */
    static void pause() throws Exception {
        GameLoop.nowMillis -= 1100;
        frame(40);
    }

    static int screenState() {
        return GameLoop.stageScreen.sceneIndex;
    }

    @Test
    public void a_multiTapNameGoesIntoTheTable() throws Exception {
        type(FIRE);
        assertEquals("fire on the banner opens name entry", 1, screenState());
        type('0');
        pause(); // a space is not kept as the first letter
        type(LEFT_SOFT);
        assertEquals("no confirm without a letter", 1, screenState());
        type('2', '2', '2');
        pause(); // C, committed by the pause
        type('3', '3', '4'); // E, committed by another key; G pending
        pause();
        type(RIGHT_SOFT); // G deleted
        type('2', '2', '2', '2', '*', '6', '7', '8'); // '2' after the letters, '.', M; P and T find no room
        type(RIGHT_SOFT, '6'); // M deleted and tapped again
        type(LEFT_SOFT); // M, still pending, is kept
        assertEquals("the score table", 2, screenState());
        assertArrayEquals(NAME, HighScoreStore.names[0]);
        assertEquals(HighScoreStore.levelScores[6], HighScoreStore.topScores[0]);
    }

    @Test
    public void b_savedTableReadsBackInScoreOrder() throws Exception {
        HighScoreStore.topScores = new int[4];
        HighScoreStore.names = new byte[4][];
        new HighScoreStore();
        assertEquals(HighScoreStore.levelScores[6], HighScoreStore.topScores[0]);
        assertArrayEquals(new int[] {15000, 12500, 11000}, java.util.Arrays.copyOfRange(HighScoreStore.topScores, 1, 4));
        assertArrayEquals(NAME, HighScoreStore.names[0]);
        assertArrayEquals("CHARLIE moved down, LILY dropped", new byte[] {35, 40, 33, 50, 44, 41, 37}, HighScoreStore.names[1]);
        assertArrayEquals(new byte[] {42, 33, 45, 37, 51}, HighScoreStore.names[3]);
    }

    @Test
    public void c_rightSoftLeavesTheTableForTheTitleAndItsHighScores() throws Exception {
        type(RIGHT_SOFT);
        waitFor("the title menu", () -> scene() instanceof MenuScreen && GameScreen.state == 0);
        assertNull("the play scene is released", GameScreen.sharedScene);
        while (MenuScreen.selectedItem != 4) press(DOWN);
        press(FIRE);
        waitFor("the high scores page", () -> MenuScreen.currentState == 5);
        assertArrayEquals(NAME, HighScoreStore.names[0]);
    }
}
