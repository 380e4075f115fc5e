/*
 * Plays level 5 stop by stop. Each test calls level(), which begins building 4 only when no
 * Level4Screen is running yet, and playTo advances until the camera has passed a given stop. The
 * local step puts the crosshair straight on a box centre and fires at once, and it never moves the
 * camera. Pickup phases are read by field name: 2 on screen, 3 or more hit, 4 collected. Later
 * tests continue where earlier ones stopped, so JUnit's name order a to g follows the level's
 * stops.
 */
import static org.junit.Assert.*;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 5 (Level4Screen, building 4), played in one run: the tests follow the level's stops in
 * order, each starting the level first if it is not running yet. The placeholder camera does not
 * move, so most foes project off-screen; the crosshair is put on a box by setting it, fire and the
 * other keys go through GameScreen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Level5Test extends LevelPlay {

    static Level4Screen level() throws Exception {
        if (!(level instanceof Level4Screen)) begin(4, "camera"); // building 4 unlocked, as stored progress would have it
        return (Level4Screen) level;
    }

    static void frames(int n, int extraMillis) throws Exception {
        for (int i = 0; i < n; i++) frame(extraMillis);
    }

    /** Puts the crosshair on the box centre at once. */
    static void putCrosshair(int[] min, int[] max) {
        // The integer midpoint rounds down: a box from 10 to 31 puts the crosshair at 20.
        GameCanvas2.crosshairX = (min[0] + max[0]) / 2;
        GameCanvas2.crosshairY = (min[1] + max[1]) / 2;
    }

    /** Plays until the camera has passed stops 0..stop-1. */
    static void playTo(int stop) throws Exception {
        Level4Screen l = level();
        until("stop " + stop, 40, () -> {
            step(l);
            // completed() also ends the wait, so a stop past the last one returns at Mission
            // Completed.
            return LevelData.stopIndex >= stop || completed();
        });
    }

    /** One frame of play: continue after a knock-down, reload with '3', or shoot a live foe. */
    static void step(Level4Screen l) {
        // chore(1) asks for fire during a knock-down, or for '3' when the primary clip is empty
        // and the primary gun is in hand. Nothing is tapped during a transition.
        int key = chore(1);
        if (GameCanvas2.isTransitioning) return;
        if (key != 0) tap(key);
        else for (int i = 0; i < l.waveSize; i++) {
            ActorController a = l.slots[i];
            // Only a live (state 2) non-civilian with a projected box is shot, one tap per frame;
            // civilians (kind 3) are left alone.
            if (a.state == 2 && a.kind != 3 && a.hitMax != null) {
                putCrosshair(a.hitMin, a.hitMax);
                tap(FIRE);
                return;
            }
        }
    }

    static boolean waveDown(Level4Screen l) {
        // State 4 and up counts as down, and an empty wave counts as down too.
        for (int i = 0; i < l.waveSize; i++) if (l.slots[i].state < 4) return false;
        return true;
    }

    /** Shoots the pickup whose phase field is given until it is collected. */
    static void shootPickup(String phase) throws Exception {
        until(phase + " hit", 0, () -> {
            if ((int) field(level, phase) >= 3) return true;
            // Reload only with an empty primary clip and the primary gun selected; otherwise aim
            // at the shared minBounds/maxBounds box and fire.
            if (Screen.primaryClip == 0 && !level.secondarySelected) tap(RELOAD);
            else {
                putCrosshair((int[]) field(level, "minBounds"), (int[]) field(level, "maxBounds"));
                tap(FIRE);
            }
            return false;
        });
        until(phase + " collected", 0, () -> (int) field(level, phase) == 4);
        frame(0); // the frame that set the phase applies the pickup after it
    }

    @Test
    public void a_holdStopWaitsTurnStopKeepsTheCameraMoving() throws Exception {
        Level4Screen l = level();
        until("stop 0", 40, () -> LevelData.stopIndex == 1);
        frames(5, 40);
        assertEquals("a hold stop stops the clock while its wave lives", LevelData.eventTimes[0], LevelData.elapsed);
        assertEquals(0, l.speed);
        playTo(2);
        assertEquals("the turn stop spawned its wave", 1, l.waveIndex);
        assertTrue(l.waveSpawned);
        frames(2, 0);
        assertEquals("and the camera keeps moving", 1, l.speed);
        assertTrue(LevelData.elapsed > LevelData.eventTimes[1]);
        // The composite transform is read row-major: a turn about Y puts cos at m[0] and sin at
        // m[2], so atan2 gives the angle. cos(-50°) = 0.643 and sin = -0.766 give -50.
        Transform t = new Transform();
        ((Transformable) ((Group) ((Sprite3D) field(l, "levelModel")).node).getChild(1)).getCompositeTransform(t);
        float[] m = new float[16];
        t.get(m);
        assertEquals("set part 1 swings by -50 degrees", -50, Math.toDegrees(Math.atan2(m[2], m[0])), 0.1);
        // No step runs here, so the wave stays alive and the camera reaches stop 2 still waiting
        // for it.
        until("stop 2", 0, () -> LevelData.stopIndex == 3);
        assertEquals("the next hold stop waits for the same wave", 1, l.waveIndex);
        assertEquals(0, l.speed);
    }

    @Test
    public void b_weaponPickupGivesTheBonusGunAndOneToggles() throws Exception {
        Level4Screen l = level();
        playTo(10);
        until("the weapon on screen", 0, () -> (int) field(l, "weaponPhase") == 2);
        shootPickup("weaponPhase");
        assertEquals(30, Screen.secondaryRounds);
        assertTrue(l.secondarySelected);
        assertSame(GameCanvas2.secondaryWeaponModel, GameCanvas2.activeWeaponModel);
        press('1');
        assertFalse("'1' goes back to the primary gun", l.secondarySelected);
        assertSame(GameCanvas2.primaryWeaponModel, GameCanvas2.activeWeaponModel);
        press('1');
        assertTrue(l.secondarySelected);
    }

    @Test
    public void c_civilianCostsFiveHundredAndDoesNotShoot() throws Exception {
        Level4Screen l = level();
        playTo(21);
        ActorController npc = l.slots[0];
        assertEquals("stop 20 sends a civilian", 3, npc.kind);
        int health = GameCanvas2.health;
        // Record x and health, then let the camera reach stop 22 without shooting; the civilian
        // must neither fire nor move.
        float x = npc.body.matrix[3];
        until("the next stop", 40, () -> LevelData.stopIndex == 22);
        assertEquals("the civilian never shoots", health, GameCanvas2.health);
        assertEquals("the first civilian stands", x, npc.body.matrix[3], 0);
        int score = l.points;
        until("the civilian hit", 0, () -> {
            if (npc.state == 4) return true;
            putCrosshair(npc.hitMin, npc.hitMax);
            // The civilian is aimed at directly, since step skips kind 3, with a reload whenever
            // the clip is empty.
            tap(Screen.primaryClip == 0 ? RELOAD : FIRE);
            return false;
        });
        until("the civilian down", 0, () -> npc.state == 5);
        assertEquals(score - 500, l.points);
    }

    @Test
    public void d_healthAndShieldPickups() throws Exception {
        Level4Screen l = level();
        playTo(25);
        // Without step, the foes bring the hero below 40 so the +50 is not capped at 90: for
        // example 35 + 50 = 85.
        until("health below 40", 40, () -> GameCanvas2.health < 40);
        until("the wave down", 40, () -> {
            step(l);
            return waveDown(l);
        });
        int health = GameCanvas2.health;
        shootPickup("healthPhase");
        assertEquals(health + 50, GameCanvas2.health);

        playTo(32);
        until("the shield on screen", 0, () -> (int) field(l, "shieldPhase") == 2);
        tap(FIRE); // any shot starts the shield; it flies while a foe of the wave dies
        until("the shield collected", 40, () -> {
            step(l);
            return (int) field(l, "shieldPhase") == 4;
        });
        frame(0);
        assertEquals(100, GameCanvas2.energyValue);
        health = GameCanvas2.health;
        // Wait for a foe's hit while the shield is up: energy drops and health stays where it was.
        until("a foe's shot", 40, () -> GameCanvas2.energyValue < 100);
        assertEquals("the shield takes the damage", health, GameCanvas2.health);

        playTo(41);
        shootPickup("healthPhase");
        assertEquals("health is capped at 90", 90, GameCanvas2.health);
    }

    @Test
    public void e_knockDownAndContinue() throws Exception {
        Level4Screen l = level();
        // No step runs here, so the foe at the hold stop keeps shooting until health falls to 20
        // or below and the countdown starts.
        until("a foe at a hold stop", 40, () -> l.speed == 0 && !waveDown(l) && !GameCanvas2.isTransitioning);
        int continues = l.continuesUsed;
        until("the knock-down", 1000, () -> GameCanvas2.health <= 20);
        until("the continue countdown", 0, () -> l.knockedDown);
        assertEquals("the foes wait", 0, l.foesActive);
        float roll = (float) field(l, "rollAngle");
        assertTrue(roll >= 135);
        // A roll by θ puts cos θ at matrix[0]: 135° gives -0.707 and 180° gives -1. After the
        // continue it is back to 1.
        assertEquals("the view is rolled", Math.cos(Math.toRadians(roll)), GameLoop.cameraRig.matrix[0], 0.01);
        press(FIRE);
        assertEquals(100, GameCanvas2.health);
        assertEquals("one continue used", continues + 1, l.continuesUsed);
        assertEquals("the roll is undone", 1, GameLoop.cameraRig.matrix[0], 0.01);
    }

    @Test
    public void f_theThirdCivilianWalks() throws Exception {
        Level4Screen l = level();
        playTo(46);
        ActorController npc = l.slots[0];
        assertEquals("stop 45 sends the third civilian", 3, npc.kind);
        until("it walks", 40, () -> npc.state == 2);
        float x = npc.body.matrix[3], z = npc.body.matrix[11];
        // Ten 40 ms frames at 0.1 units a frame give 1 unit of ground distance over x and z,
        // within 0.11.
        frames(10, 40);
        assertEquals(3, GameLoop.stageScreen.civilianCount);
        assertEquals("0.1 a frame", 1, Math.hypot(npc.body.matrix[3] - x, npc.body.matrix[11] - z), 0.11);
    }

    @Test
    public void g_playsThroughToMissionCompleted() throws Exception {
        Level4Screen l = level();
        // playTo with eventTimes.length goes past the last stop, also returning at Mission
        // Completed.
        playTo(LevelData.eventTimes.length);
        assertTrue(completed());
        assertTrue(l.points > 0);
        assertStored(4);
        assertEquals("all 17 set parts swung", 17, field(l, "childIndex"));
        press(FIRE);
        assertStripOn(5);
    }
}
