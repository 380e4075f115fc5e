import static org.junit.Assert.*;

import javax.microedition.m3g.Group;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 4: Level4Scene, the hotel (building 3), played in one session, step by step. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Level4Test extends RailPlay {

    @Test
    public void a_theFirstWaveComesWhileTheCameraMovesAndTheSetPartsSwing() throws Exception {
        start(3, "camera", "apState", "boundsMin", "boundsMax", "bonusState", "boundsMin", "boundsMax");
        assertTrue("intro", GameCanvas2.isTransitioning && GameCanvas2.isSceneReady);
        holdFire = true;
        play(() -> LevelData.currentLevel == 1);
        assertTrue("wave 0 spawned at stop 0", lvl.frameCount == 1 && lvl.slots[0].state >= 1);
        play(() -> LevelData.elapsed > 3600);
        assertEquals("the camera goes on to stop 1", 1, lvl.speed);
        play(() -> lvl.speed == 0);
        assertEquals("held at stop 1 until wave 0 is cleared", 6700, LevelData.elapsed);
        assertEquals(0.9f, (Float) get("swayOffset"), 0);
        Sprite3D set = (Sprite3D) get("levelSet");
        assertFalse("the swung part is hidden", ((Group) set.node).getChild(1).isRenderingEnabled());
    }

    @Test
    public void b_shotsKnockTheHeroDownAndFireContinues() throws Exception {
        play(() -> lvl.hasItem);
        holdFire = false;
        assertTrue(GameCanvas2.health <= 20);
        assertEquals(6700, LevelData.elapsed);
        tap(FIRE);
        assertEquals(100, GameCanvas2.health);
        assertEquals(1, lvl.offsetY);
    }

    @Test
    public void c_killsScoreExcellentAndGood() throws Exception {
        play(() -> lvl.combo == 2);
        assertEquals("foe D Excellent 800, foe C Good 500", 1300, lvl.scrollX);
    }

    @Test
    public void d_theBonusWeapon() throws Exception {
        play(() -> lvl.done);
        assertEquals(25, Screen.bonus);
        assertSame(GameCanvas2.secondaryWeaponModel, GameCanvas2.activeWeaponModel);
        play(() -> lvl.combo == 4);
        assertTrue(lvl.done && Screen.bonus < 25);
    }

    @Test
    public void e_shieldThenACivilianCosts500() throws Exception {
        play(() -> (Integer) get("shieldIndex") == 12);
        assertEquals(100, GameCanvas2.energyValue, 1);
        play(() -> lvl.combo == 20 && lvl.slots[0].state == 2);
        int score = lvl.scrollX;
        civilians = true;
        play(() -> lvl.slots[0].state == 5);
        civilians = false;
        assertEquals(score - 500, lvl.scrollX);
    }

    @Test
    public void f_healthPickupThenMissionCompletedWithTheEnding() throws Exception {
        play(() -> (Integer) get("healthIndex") == 12);
        assertEquals("+50, capped at 90", 90, GameCanvas2.health, 1);
        play(RailPlay::completed);
        assertEquals(49500, LevelData.elapsed);
        assertEquals(50, lvl.level);
        assertEquals(lvl.scrollX, HighScoreStore.stats[3]);
        assertEquals(4, Globals.frameCounter);
        frame();
        assertTrue("the hero ending runs (GAPS slip 7)", lvl.exiting && !lvl.active);
        assertEquals(56, GameCanvas2.heroModel.matrix[3], 0);
        tap(FIRE);
        assertEquals("the building strip", 2, GameLoop.inputState.mode);
        assertEquals("on the upper floor, now unlocked", 4, GameLoop.inputState.currentPosition);
    }
}
