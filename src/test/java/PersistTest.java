import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit from the main menu saves what the next start reads: language, unlocked building, stats.
 * Exit ends the MIDlet (MicroEmulator then starts its launcher; the JVM lives on), so this class
 * holds this one test.
 */
public class PersistTest extends MidletTest {

    private static int storedInt(int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("ShootOut", false);
        try {
            return new DataInputStream(new ByteArrayInputStream(rs.getRecord(id))).readInt();
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void exitSavesWhatAFreshStoreReadsBack() throws Exception {
        toMainMenu();
        press(DOWN);
        press(FIRE);
        waitFor("the options", () -> MenuScreen.currentState == 3);
        press(DOWN);
        press(DOWN);
        press(RIGHT);
        press(RIGHT);
        assertEquals(2, HighScoreStore.storedLanguage);
        press(LEFT_SOFT);
        waitFor("the main menu", () -> MenuScreen.currentState == 0);
        // A finished level keeps these in memory until the next save.
        Globals.unlockedBuilding = 3;
        HighScoreStore.levelScores[0] = 4200;
        assertEquals("not saved yet", 0, storedInt(2));

        press(UP);
        press(UP);
        assertEquals(6, MenuScreen.selectedItem);
        press(FIRE);
        waitFor("the exit page", () -> MenuScreen.currentState == 7);
        press(LEFT_SOFT);
        waitFor("back to the menu", () -> MenuScreen.currentState == 0);
        assertEquals(0, storedInt(2));
        press(UP);
        press(FIRE);
        waitFor("the exit page", () -> MenuScreen.currentState == 7);
        game().keyPressed(FIRE);
        waitFor("the MIDlet destroyed", () -> MIDletBridge.getMIDletContext(GameScreen.midlet) == null);

        HighScoreStore.storedLanguage = -1;
        Globals.unlockedBuilding = 0;
        HighScoreStore.levelScores[0] = 0;
        new HighScoreStore();
        assertEquals("language", 2, HighScoreStore.storedLanguage);
        assertEquals("unlocked building", 3, Globals.unlockedBuilding);
        assertEquals("stats", 4200, HighScoreStore.levelScores[0]);
    }
}
