import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Level 6 (Level5Scene, building 5) played through GameScreen's keys: arrows aim, fire shoots,
 * '3' reloads, fire continues after a knock-down. The placeholder camera is not animated, so it is
 * put 25 units in front of the coming wave, where the level's own camera path would bring it.
 */
public class Level6Test extends LevelPlay {

    /** The first live foe in reach of a crosshair. */
    static ActorController foe() {
        for (int i = 0; i < level.waveSize; i++)
            if (level.slots[i].state == 2 && level.slots[i].hitMin != null) return level.slots[i];
        return null;
    }

    /** The colour drawn at (x, y) in the game canvas's screen buffer. */
    static int pixel(int x, int y) throws Exception {
        int[] rgb = new int[1];
        ((Image) field(game(), "offscreenBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * Plays from the level start to the result screen. In the finale's first frame a shot is tried;
     * returns the health then.
     */
    static int playToBanner() throws Exception {
        int finaleHealth = -1;
        for (int n = 0; !completed(); n++) {
            if (n > 6000) throw new AssertionError("stuck at stop " + LevelData.stopIndex);
            frame(40);
            poseAtWave();
            ActorController a = GameCanvas2.isTransitioning ? null : foe();
            int key = chore(1);
            if (LevelData.stopIndex > 15 && finaleHealth < 0) {
                finaleHealth = GameCanvas2.health;
                int rounds = Screen.primaryClip;
                tapAndWait(FIRE, 40);
                assertEquals("no shot in the finale", rounds, Screen.primaryClip);
            } else if (key != 0) tapAndWait(key, 40);
            else if (a != null && aim((a.hitMin[0] + a.hitMax[0]) / 2, (a.hitMin[1] + a.hitMax[1]) / 2, 5)) tapAndWait(FIRE, 40);
        }
        hold(0);
        return finaleHealth;
    }

    @Test
    public void levelSixPlaysToTheCongratsBannerWithTheScores() throws Exception {
        HighScoreStore.levelScores = new int[] {1000, 2000, 3000, 4000, 5000, 0, 0};
        begin(5, "camera");
        assertTrue("the intro runs with the HUD hidden", GameCanvas2.isTransitioning);
        int finaleHealth = playToBanner();
        Level5Scene l = (Level5Scene) level;
        assertEquals("all 16 waves fought, every foe killed", 30, l.killCount);
        assertEquals("each of the six bosses took three points of his bar", 3, get("healthBarWidth"));
        assertEquals("the hero shot the boss three times in the finale", 3, get("bossHitCount"));
        assertEquals("no damage in the finale", finaleHealth, GameCanvas2.health);
        assertTrue(l.points > 0);
        assertEquals(l.points, HighScoreStore.levelScores[5]);
        assertEquals(15000 + l.points, HighScoreStore.levelScores[6]);
        waitFor("congra.png in place of Mission Completed", () -> pixel(60, 90) == 0xDCAA1E);
    }
}
