/*
 * Drives level 2 in one session: t1 alone calls begin, and t2 runs after it in name order, playing
 * on from the score and wave that t1 left.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 2 (LevelController, building 1), one run in order: a civilian shot, then the rest. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Level2Test extends LevelPlay {

    /** A walking civilian, while no foe is falling (its points still to come). */
    static ActorController walking() {
        // Returns null as soon as any non-civilian is in state 4, so no foe's kill points land
        // during the civilian check. Otherwise returns the last walking civilian (kind 3, state
        // 2), or null.
        ActorController c = null;
        for (int i = 0; i < level.waveSize; i++) {
            ActorController a = level.slots[i];
            if (a.kind != 3 && a.state == 4) return null;
            if (a.kind == 3 && a.state == 2) c = a;
        }
        return c;
    }

    @Test
    public void t1_shootingACivilianCosts500() throws Exception {
        begin(1, "camera");
        playUntil("a civilian walking", () -> level.speed == 0 && walking() != null);
        ActorController civilian = walking();
        int score = level.points;
        // shoot first poses the camera or moves the crosshair, and fires only once the crosshair
        // is on the box with the camera held.
        for (int n = 0; civilian.state == 2; n++) {
            assertTrue("the civilian walked off", n < 300);
            frame(40);
            shoot(civilian);
        }
        assertEquals("shot", 4, civilian.state);
        until("the civilian down", 40, () -> civilian.state == 5);
        assertEquals(score - 500, level.points);
    }

    @Test
    public void t2_playsThroughToMissionCompleted() throws Exception {
        playUntil("Mission Completed", LevelPlay::completed);
        assertEquals("all 80 foes", 80, level.killCount);
        assertEquals("health packs at stops 19, 38 and 39", 3, get("healthIndex"));
        assertStored(1);
        press(FIRE);
        assertStripOn(2);
    }
}
