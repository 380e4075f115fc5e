import javax.microedition.m3g.Camera;

/**
 * Plays a level as a player does, through GameScreen's keys: the arrows move the crosshair onto a
 * live foe's hit box (or a pickup's box), fire shoots, '3' reloads, fire continues after a
 * knock-down; the game clock hurried.
 *
 * The placeholder level camera is not animated: it stays at the origin looking down -Z, so most
 * foes stand behind it or far to one side, out of the crosshair's reach. The driver poses the
 * level's own Camera node where the level's camera path would bring it, in front of the foe
 * (levels 1, 2: view) or 25 units in front of the coming wave (levels 3, 4, 6: poseAtWave); the
 * level reads it back through CameraRig.updateAnimated as it reads the animated camera.
 */
abstract class LevelPlay extends MidletTest {

    static final int RELOAD = 51;
    static Screen level;
    static Camera camera;
    static int held;

    /**
     * Starts building b's level from the menu with b unlocked, as stored progress would; the
     * level's camera and pickup fields (phase, box min, box max per pickup) are named.
     */
    static void begin(int building, String cameraField, String... pickupFields) throws Exception {
        Globals.unlockedBuilding = building;
        toMainMenu();
        startLevel(building);
        level = ActorController.screen;
        camera = (Camera) get(cameraField);
        pickups = pickupFields;
    }

    /** A field of the running level. */
    static Object get(String name) throws Exception {
        return field(level, name);
    }

    static boolean completed() {
        return GameLoop.stageScreen.mode == 1 && level.missionOutcome == 1;
    }

    /** After Mission Completed: the level's score is kept for its building and the next one unlocked. */
    static void assertStored(int building) {
        org.junit.Assert.assertEquals("the score is stored", level.points, HighScoreStore.levelScores[building]);
        org.junit.Assert.assertEquals("the next building unlocked", building + 1, Globals.unlockedBuilding);
    }

    /** After fire on Mission Completed: the strip, on the building just unlocked. */
    static void assertStripOn(int building) {
        org.junit.Assert.assertEquals("the strip", 2, GameLoop.stageScreen.mode);
        org.junit.Assert.assertEquals("on the unlocked building", building, GameLoop.stageScreen.selectedBuilding);
    }

    /** Keeps the key held down (0: none) until another is held. */
    static void hold(int key) {
        if (key == held) return;
        if (held != 0) game().keyReleased(held);
        if (key != 0) game().keyPressed(key);
        held = key;
    }

    /** Holds the arrow towards (x, y); true once the crosshair is within slack px of it. */
    static boolean aim(int x, int y, int slack) {
        int dx = x - GameCanvas2.crosshairX, dy = y - GameCanvas2.crosshairY;
        hold(Math.abs(dx) > slack ? (dx < 0 ? LEFT : RIGHT) : Math.abs(dy) > slack ? (dy < 0 ? UP : DOWN) : 0);
        return held == 0;
    }

    /** The key a player presses before aiming: fire to continue after a knock-down, '3' with fewer than reloadBelow rounds of the primary gun; else 0. */
    static int chore(int reloadBelow) {
        if (level.knockedDown) return FIRE;
        if (Screen.primaryClip < reloadBelow && !level.secondarySelected) return RELOAD;
        return 0;
    }

    /** Puts the level camera 25 units in front of the centre of the coming wave, 2.5 above it. */
    static void poseAtWave() {
        if (level.waveIndex >= LevelData.groupSizes.length) return;
        int first = 0, n = LevelData.groupSizes[level.waveIndex];
        for (int i = 0; i < level.waveIndex; i++) first += LevelData.groupSizes[i];
        float[] c = new float[3];
        for (int i = 0; i < n * 3; i++) c[i % 3] += LevelData.positionData[first * 3 + i];
        camera.setTranslation(c[0] / n, c[1] / n + 2.5f, c[2] / n + 25);
    }

    // --- levels 1 and 2: foe by foe, the camera posed in front of a foe out of reach ---

    /** Poses the level camera d units from (x, y, z) along (dx, dz), level with it and facing it. */
    static void view(float x, float y, float z, float dx, float dz, float d) {
        float l = (float) Math.sqrt(dx * dx + dz * dz);
        camera.setTranslation(x + d * dx / l, y, z + d * dz / l);
        camera.setOrientation((float) Math.toDegrees(Math.atan2(dx, dz)), 0, 1, 0);
        GameCanvas2.playerHit = true; // the level re-reads its camera a few frames later
    }

    /** The crosshair can reach (x, y). */
    static boolean reachable(int x, int y) {
        int w = Globals.screenWidth, h = Globals.screenHeight;
        return x >= 0 && x <= w - 20 && y >= h / 4 && y <= h * 3 / 4;
    }

    /** Puts the crosshair on a's hit box (or the camera in front of a) and fires once the camera waits. */
    static void shoot(ActorController a) {
        int[] min = a.hitMin, max = a.hitMax;
        int x = GameCanvas2.crosshairX, y = GameCanvas2.crosshairY;
        if (min != null && x >= min[0] && x <= max[0] && y >= min[1] && y <= max[1]) {
            hold(0);
            if (level.speed == 0 && a.state == 2) tap(FIRE);
        } else if (min != null && max[0] - min[0] >= 20 && max[1] - min[1] >= 20 && reachable((min[0] + max[0]) / 2, (min[1] + max[1]) / 2)) {
            aim((min[0] + max[0]) / 2, (min[1] + max[1]) / 2, 5);
        } else {
            Sprite3D body = a.body; // the frame under way may be taking the foe away
            float[] m = body == null ? null : body.matrix;
            if (m != null && !GameCanvas2.playerHit) view(m[3], m[7] + 2.5f, m[11], m[2], m[10], 15);
        }
    }

    /** One frame's move: continue, reload, shoot the gate, or shoot the first live foe. */
    static void step() {
        if (GameCanvas2.isTransitioning) return;
        int key = chore(2);
        if (key != 0) tap(key);
        else if (level.scriptRunning) {
            if (level.speed == 0) tap(FIRE);
        } else {
            for (int i = 0; i < level.waveSize; i++) {
                ActorController a = level.slots[i];
                if (a.kind != 3 && (a.state == 1 || a.state == 2)) {
                    shoot(a);
                    return;
                }
            }
        }
    }

    static void playUntil(String what, Condition c) throws Exception {
        for (int n = 0; !c.holds(); n++) {
            if (n > 8000) throw new AssertionError("played 8000 frames without " + what);
            frame(40);
            step();
        }
    }

    /**
     * Stands 40 units off the spot where the level puts its pickup at the coming stop, and shoots it;
     * returns once the frame that collected it has run, with the health it found before firing.
     */
    static int takePickup(int stop, float x, float y, float z, Condition placed, Condition taken) throws Exception {
        playUntil("stop " + stop + " ahead", () -> LevelData.stopIndex == stop && level.speed == 1);
        view(x, y + 1.5f, z, 0, 1, 40);
        until("the pickup at stop " + stop, 40, () -> placed.holds()
                && reachable(Globals.screenWidth / 2, Globals.screenHeight / 2) && aim(Globals.screenWidth / 2, Globals.screenHeight / 2, 5));
        if (Screen.primaryClip < 2 && !level.secondarySelected) {
            tap(RELOAD);
            frame(40);
        }
        int health = GameCanvas2.health;
        tap(FIRE);
        until("the pickup taken", 40, taken); // no shots in flight: one fired as it lands would spend a bonus round
        frame(0); // the frame that clears the flag applies the pickup after it
        return health;
    }

    // --- levels 3 and 4: wave by wave, the camera posed in front of the wave ---

    static String[] pickups;
    static boolean holdFire, civilians;

    /** Where to shoot now: a pickup waiting for its shot (10 px slack), else a live foe (or civilian), or null. */
    static int[] target() throws Exception {
        for (int p = 0; p < pickups.length; p += 3) {
            if ((Integer) get(pickups[p]) == 2) {
                int[] min = (int[]) get(pickups[p + 1]), max = (int[]) get(pickups[p + 2]);
                int[] at = on(min[0] - 10, min[1], max[0] + 10, max[1]);
                if (at != null) return at;
            }
        }
        for (int i = 0; i < level.waveSize; i++) {
            ActorController a = level.slots[i];
            if (a.state == 2 && (civilians == (a.body == GameCanvas2.enemyModels[3])) && a.hitMin != null) {
                // every other kill in the top quarter of the box (Excellent), the rest below it (Good)
                int top = a.hitMin[1] + (a.hitMax[1] - a.hitMin[1]) / 4;
                int[] at = level.killCount % 2 == 0 ? on(a.hitMin[0], a.hitMin[1], a.hitMax[0], top)
                        : on(a.hitMin[0], top + 1, a.hitMax[0], a.hitMax[1]);
                if (at != null) return at;
            }
        }
        return null;
    }

    /** A crosshair position in the box (10 px grid, x 0..220, y 80..240), or null. */
    static int[] on(int x0, int y0, int x1, int y1) {
        int x = spot(x0, x1, 0, 220), y = spot(y0, y1, 80, 240);
        return x < 0 || y < 0 ? null : new int[] {x, y};
    }

    static int spot(int lo, int hi, int min, int max) {
        int a = Math.max(lo, min) + 9, b = Math.min(hi, max);
        return a / 10 * 10 > b ? -1 : Math.max(a / 10 * 10, Math.min(b / 10 * 10, (lo + hi) / 20 * 10));
    }

    /**
     * Plays until the condition holds and the frame that met it has run, shooting only while the
     * camera holds at a stop (a wave cleared while it still moves shifts the waves by one stop, and
     * level 4's last stop then reads past its wave table), and hurrying the clock while there is
     * nothing to shoot.
     */
    static void play(Condition until) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!until.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("stuck at stop " + LevelData.stopIndex + ", clock " + LevelData.elapsed
                    + ", wave " + level.waveIndex + ", health " + GameCanvas2.health + ", speed " + level.speed);
            poseAtWave();
            int[] at = GameCanvas2.isTransitioning || level.speed != 0 || holdFire ? null : target();
            int key = chore(1);
            if (key != 0) tapAndWait(key, 0);
            else if (at == null) {
                hold(0);
                GameLoop.nowMillis -= 300;
            } else if (aim(at[0], at[1], 0)) tapAndWait(FIRE, 0);
            frame(0);
        }
        hold(0);
        frame(0); // the frame that met the condition may still be applying what goes with it
    }

    /** Lets the hero be knocked down and not continued, until Mission Failed; '*' restarts the level. */
    static void failAndRestart() throws Exception {
        hold(0);
        GameCanvas2.health = 20;
        until("Mission Failed", 60, () -> level.missionOutcome == 2);
        until("the countdown gone", 0, () -> !level.knockedDown);
        press(42);
        until("the restart", 0, () -> level.missionOutcome == 0 && LevelData.stopIndex == 0);
        frame(0); // the frame that restarted has run
    }

    /** Plays until the condition holds, shooting civilians instead of foes. */
    static void shootCivilians(Condition until) throws Exception {
        civilians = true;
        play(until);
        civilians = false;
    }
}
