/*
 * Drives level 1 in one session. JUnit runs the tests in name order, and only t1 calls begin, so
 * t2 to t4 play on from the static level, camera and clock that the previous test left.
 * playUntil's step shoots the gate while the script holds the camera; otherwise it poses the
 * camera and the crosshair on the first live foe.
 */
import static org.junit.Assert.*;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1 (GameLevel, building 0), one run in order: the gate, the first wave, pickups, the end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Level1Test extends LevelPlay {

    @Test
    public void t1_theGateTakesTwoShotsThenSinks() throws Exception {
        begin(0, "camera");
        Group foeB = (Group) GameCanvas2.enemyModels[1].node;
        assertFalse("Foe B's mesh 3 hidden", ((Mesh) foeB.find(3)).isRenderingEnabled());
        assertSame("mesh 4 takes the textured look", ((Mesh) foeB.getChild(0)).getAppearance(0), ((Mesh) foeB.find(4)).getAppearance(0));
        until("the intro's orbit round the hero", 40, () -> LevelData.elapsed > 3500);
        frame(0);
        // The camera is read after hideNotify and a 50 ms sleep, and keyReleased(0) comes only
        // once the checks are done.
        game().hideNotify();
        Thread.sleep(50);
        float[] m = GameLoop.cameraRig.matrix;
        assertTrue("still orbiting", GameCanvas2.isTransitioning);
        // Indices 0, 4, 8 and 1, 5, 9 are the first two columns of the row-major matrix, whose
        // translation sits at 3, 7 and 11. Squared lengths of 1 within 1e-4 mean these axes carry
        // no scale.
        assertEquals("side axis of unit length", 1, m[0] * m[0] + m[4] * m[4] + m[8] * m[8], 1e-4);
        assertEquals("up axis of unit length", 1, m[1] * m[1] + m[5] * m[5] + m[9] * m[9], 1e-4);
        game().keyReleased(0);
        until("the locked gate", 40, () -> !GameCanvas2.isTransitioning && level.scriptRunning && level.speed == 0);
        // One tap while the gate holds the camera. Fifty 40 ms frames later speed must still be 0,
        // so one shot is not enough.
        tap(FIRE);
        for (int n = 0; n < 50; n++) frame(40);
        assertEquals("one shot: the camera still waits at the gate", 0, level.speed);
        tap(FIRE);
        until("the gate sunk and the camera moving on", 40, () -> LevelData.elapsed > 3400);
    }

    @Test
    public void t2_theCameraWaitsAtAStopUntilItsWaveIsCleared() throws Exception {
        until("the first held wave", 40, () -> LevelData.stopIndex == 4 && level.speed == 0);
        for (int n = 0; n < 50; n++) frame(40);
        assertEquals("the foe is alive: the camera waits", 5000, LevelData.elapsed);
        // A negative right edge puts the foe's whole projected box left of the screen, which is
        // why step poses the camera with view before shooting.
        assertTrue("behind the placeholder camera, out of the crosshair's reach", level.slots[0].hitMax[0] < 0);
        playUntil("the wave cleared", () -> level.waveIndex == 1);
        until("the camera moving on", 40, () -> LevelData.elapsed > 5000);
        assertEquals("one kill", 1, level.killCount);
        assertEquals("a Foe A shot in the body", 100, level.points);
    }

    @Test
    public void t3_pickups() throws Exception {
        takePickup(11, -83, 3, 36, () -> level.weaponPickupShown, () -> !level.weaponPickupShown);
        assertTrue("the bonus gun is on", level.secondarySelected);
        assertEquals("with its rounds", 15, Screen.secondaryRounds);
        // After reaching the stop before the pack, the foes' shots bring health to 40 or below, so
        // +50 lands uncapped: 40 + 50 = 90 at most.
        playUntil("the wave before the health pack", () -> LevelData.stopIndex == 23 && level.speed == 0);
        while (GameCanvas2.health > 40) frame(195);
        int health = takePickup(23, -8, 2, 14, () -> level.healthPickupShown, () -> !level.healthPickupShown);
        assertEquals("health +50", health + 50, GameCanvas2.health);
        takePickup(37, -13, 6, 3, () -> level.healthPickupShown, () -> !level.healthPickupShown);
        assertEquals("health is capped at 90", 90, GameCanvas2.health);
    }

    @Test
    public void t4_playsThroughToMissionCompleted() throws Exception {
        playUntil("Mission Completed", LevelPlay::completed);
        assertEquals("all 50 foes", 50, level.killCount);
        assertStored(0);
        press(FIRE);
        assertStripOn(1);
    }
}
