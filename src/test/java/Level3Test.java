/*
 * Plays level 3 as one session, tests a to g in name order. begin runs only in a; it names the
 * camera field and two pickup triples (phase, box min, box max) that share the minBounds and
 * maxBounds fields. Later tests continue through LevelPlay.play, which poses the camera 25 units
 * before the coming wave and shoots only while the camera holds.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 3: Level3Scene, the railway station (building 2), played in one session, step by step. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Level3Test extends LevelPlay {

    @Test
    public void a_introThenTheFirstWaveHoldsTheCamera() throws Exception {
        begin(2, "levelCamera", "healthPhase", "minBounds", "maxBounds", "bonusPhase", "minBounds", "maxBounds");
        assertTrue("intro", GameCanvas2.isTransitioning && GameCanvas2.introPlaying);
        // With holdFire set, play picks no target, so the first wave stays alive to knock the hero
        // down in b.
        holdFire = true;
        play(() -> level.slots[0].state == 2);
        assertEquals("the camera path ran 2000 ms of intro, then to stop 0", 2500, LevelData.elapsed);
        assertEquals(1, LevelData.stopIndex);
        assertEquals("held", 0, level.speed);
        ActorController foe = level.slots[0];
        // kind is one less than the wave's enemyTypes entry, and the foe stands at the z of the
        // first position triple.
        assertEquals(LevelData.enemyTypes[0] - 1, foe.kind);
        assertEquals(LevelData.positionData[2], foe.body.matrix[11], 0);
    }

    @Test
    public void b_shotsKnockTheHeroDownAndFireContinues() throws Exception {
        play(() -> level.knockedDown);
        holdFire = false;
        assertTrue(GameCanvas2.health <= 20);
        assertEquals("still held at stop 0", 2500, LevelData.elapsed);
        tapAndWait(FIRE, 0);
        assertEquals(100, GameCanvas2.health);
        assertEquals("one continue used", 1, level.continuesUsed);
    }

    @Test
    public void c_killsScoreExcellentAndGood() throws Exception {
        play(() -> level.waveIndex == 2);
        // target aims at the top quarter of the box when killCount is even and below it when odd:
        // the first kill is Excellent for 200, the second Good for 300.
        assertEquals("foe A Excellent 200, foe B Good 300", 500, level.points);
        assertEquals(2, level.killCount);
    }

    @Test
    public void d_theBonusWeaponShootsTheNextWaves() throws Exception {
        play(() -> (Integer) get("bonusPhase") == 3);
        game().hideNotify(); // the shot bonus flies at the camera: stop it 3 units short, one half step
        Thread.sleep(50);
        float[] cam = GameLoop.cameraRig.matrix, bonus = ((Sprite3D) get("bonusWeaponPickup")).matrix;
        bonus[3] = cam[3];
        bonus[7] = cam[7] - 1;
        bonus[11] = cam[11] - 3;
        game().keyReleased(0);
        for (int n = 0; n < 10 && !level.secondarySelected; n++) frame(0);
        assertTrue("caught, not hovering", level.secondarySelected);
        assertEquals(25, Screen.secondaryRounds);
        assertSame(GameCanvas2.secondaryWeaponModel, GameCanvas2.activeWeaponModel);
        play(() -> level.waveIndex == 5);
        assertTrue("wave 4 cleared with the bonus weapon", level.secondarySelected && Screen.secondaryRounds < 25);
    }

    @Test
    public void e_aCivilianCosts500() throws Exception {
        play(() -> level.waveIndex == 18 && level.slots[0].state == 2);
        int score = level.points;
        // shootCivilians makes target pick only bodies that are enemyModels[3]. The -500 is
        // checked once slot 0 is down in state 5.
        shootCivilians(() -> level.slots[0].state == 5);
        assertEquals(score - 500, level.points);
    }

    @Test
    public void f_healthAndShieldPickups() throws Exception {
        play(() -> (Integer) get("healthSlot") == 12);
        assertEquals("+50, capped at 90", 90, GameCanvas2.health, 1);
        play(() -> (Integer) get("shieldSlot") == 12);
        assertEquals(100, GameCanvas2.energyValue, 1);
        // failAndRestart sets health to 20, waits for Mission Failed and restarts with '*'; energy
        // starts again at 0, and the shield has to be placed anew.
        failAndRestart();
        assertEquals(0, GameCanvas2.energyValue, 1);
        play(() -> (Integer) get("shieldSlot") == 12);
        assertEquals("the shield is placed and restores energy again", 100, GameCanvas2.energyValue, 1);
    }

    @Test
    public void g_counterAndTrainsThenMissionCompleted() throws Exception {
        play(LevelPlay::completed);
        // The station's counter and both trains are read back by field name once the mission is
        // complete.
        assertTrue("ticket counter opened", (Float) get("counterOffset") > 0.9f);
        assertTrue("left train ran in", (Integer) get("leftTrainTimer") >= 140 && (Float) get("leftTrainOffset") >= 1);
        assertTrue("right train ran in", (Integer) get("rightTrainTimer") > 125 && (Float) get("rightTrainSlide") > 1.6f);
        assertEquals(48000, LevelData.elapsed);
        assertEquals(90, level.killCount);
        assertStored(2);
        // One more frame starts the hero ending; fire then leads to the strip on building 3.
        frame(0);
        assertTrue("the hero ending runs", level.heroCutscene && !level.endingPending);
        tapAndWait(FIRE, 0);
        assertStripOn(3);
    }
}
