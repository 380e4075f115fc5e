/*
 * Plays level 4 in one session, tests a to f in name order. f0 sorts before f because '0' precedes
 * '_'. Only a calls begin, naming the camera field and the health and bonus triples that share
 * boundsMin and boundsMax. The rest continue through LevelPlay.play, with get reading the scene's
 * fields by name.
 */
import static org.junit.Assert.*;

import javax.microedition.m3g.Group;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 4: Level4Scene, the hotel (building 3), played in one session, step by step. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Level4Test extends LevelPlay {

    @Test
    public void a_theFirstWaveComesWhileTheCameraMovesAndTheSetPartsSwing() throws Exception {
        begin(3, "camera", "healthState", "boundsMin", "boundsMax", "bonusState", "boundsMin", "boundsMax");
        assertTrue("intro", GameCanvas2.isTransitioning && GameCanvas2.introPlaying);
        holdFire = true;
        // holdFire keeps play from shooting, so wave 0 stays alive while the camera moves on and
        // then holds it at stop 1.
        play(() -> LevelData.stopIndex == 1);
        assertTrue("wave 0 spawned at stop 0", level.waveSize == 1 && level.slots[0].state >= 1);
        play(() -> LevelData.elapsed > 3600);
        // Speed is 1 past 3600 ms, so the camera does not wait at stop 0, where wave 0 spawned.
        assertEquals("the camera goes on to stop 1", 1, level.speed);
        play(() -> level.speed == 0);
        assertEquals("held at stop 1 until wave 0 is cleared", 6700, LevelData.elapsed);
        assertEquals(0.9f, (Float) get("swayOffset"), 0);
        Sprite3D set = (Sprite3D) get("levelSet");
        // Child 1 of the level set's group has rendering switched off after its swing.
        assertFalse("the swung part is hidden", ((Group) set.node).getChild(1).isRenderingEnabled());
    }

    @Test
    public void b_shotsKnockTheHeroDownAndFireContinues() throws Exception {
        play(() -> level.knockedDown);
        holdFire = false;
        assertTrue(GameCanvas2.health <= 20);
        assertEquals(6700, LevelData.elapsed);
        int continues = level.continuesUsed; // a knock-down while the camera moved is continued by play
        tapAndWait(FIRE, 0);
        assertEquals(100, GameCanvas2.health);
        assertEquals(continues + 1, level.continuesUsed);
    }

    @Test
    public void c_killsScoreExcellentAndGood() throws Exception {
        play(() -> level.waveIndex == 2);
        // target alternates between the top quarter and the rest of the box by killCount's parity:
        // 800 + 500 = 1300.
        assertEquals("foe D Excellent 800, foe C Good 500", 1300, level.points);
    }

    @Test
    public void d_theBonusWeapon() throws Exception {
        play(() -> level.secondarySelected);
        assertEquals(25, Screen.secondaryRounds);
        assertSame(GameCanvas2.secondaryWeaponModel, GameCanvas2.activeWeaponModel);
        play(() -> level.waveIndex == 4);
        assertTrue(level.secondarySelected && Screen.secondaryRounds < 25);
    }

    @Test
    public void e_shieldThenACivilianCosts500() throws Exception {
        play(() -> (Integer) get("shieldIndex") == 12);
        assertEquals(100, GameCanvas2.energyValue, 1);
        play(() -> level.waveIndex == 20 && level.slots[0].state == 2);
        int score = level.points;
        shootCivilians(() -> level.slots[0].state == 5);
        assertEquals(score - 500, level.points);
    }

    @Test
    public void f0_aRestartPlacesTheShieldAgain() throws Exception {
        // failAndRestart lets the mission fail at health 20 and restarts with '*'; energy starts
        // again at 0.
        failAndRestart();
        assertEquals(0, GameCanvas2.energyValue, 1);
        play(() -> (Integer) get("shieldIndex") == 12);
        assertEquals(100, GameCanvas2.energyValue, 1);
    }

    @Test
    public void f_healthPickupThenMissionCompletedWithTheEnding() throws Exception {
        play(() -> (Integer) get("healthIndex") == 12);
        assertEquals("+50, capped at 90", 90, GameCanvas2.health, 1);
        play(LevelPlay::completed);
        assertEquals(49500, LevelData.elapsed);
        assertEquals(50, level.killCount);
        assertStored(3);
        // The frame after Mission Completed starts the hero ending, with the hero placed at x 56.
        frame(0);
        assertTrue("the hero ending runs", level.heroCutscene && !level.endingPending);
        assertEquals(56, GameCanvas2.heroModel.matrix[3], 0);
        tapAndWait(FIRE, 0);
        assertStripOn(4);
    }
}
