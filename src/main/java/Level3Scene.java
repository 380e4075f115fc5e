/*
 * Runs one scripted rail-shooter level. The constructor loads the enemy, pickup, station and train
 * models, then calls resetLevel, which arms the intro. Each frame, updateLevel plays the intro
 * orbit first. It then drives the animated camera through the LevelData.eventTimes stops, spawns
 * waves through spawnLevelObjects, animates the train and ticket counter doors, and moves pickups
 * through their phases until the closing animation. handleKeys spends ammo, marks pickups as hit
 * and restarts either from the snapshot that applyHealthEvent case 9 writes or from scratch;
 * renderScene and drawHud draw the scene and overlay. Most state is shared through static fields
 * of GameCanvas2, LevelData, Screen, ActorController and GameLoop, and through fields inherited
 * from Screen such as speed, slots and waveSize.
 */
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;

// Level3Scene: the scripted rail level through the station, with trains, ticket counter and pickups.
// ---------------------------------------------------------------------------
public final class Level3Scene extends Screen
{
    /**
     * Written only to snapshot byte 13 and read back from it on a checkpoint restart; resetLevel
     * sets it to -1.
     */
    private int lastState;
    /**
     * Both trains load the same Train.m3g; the left one is turned 90 degrees and the right one
     * 270, and moveForward then drives each along its own heading.
     */
    private Sprite3D leftTrain;
    private Sprite3D rightTrain;
    private Sprite3D platform;
    /**
     * Set to -1 when a wave spawns at stop 1, set to 0 by resetLevel, and copied unchanged into
     * snapshot byte 12 because it is already a byte.
     */
    private byte direction = 1;
    /**
     * Pickup phases run 0 to 4, as described where updateLevel advances them; spawnLevelObjects
     * puts each one back to 0 for every new wave.
     */
    private int healthPhase;
    private int shieldPhase;
    /**
     * Placement index passed to applyHealthEvent when a health pickup is placed: 0 for the first,
     * 1 for the second; it rises by one each time.
     */
    private int healthStep;
    /**
     * Placement index for applyShieldEvent; only 0 has a placement case.
     */
    private int shieldStep = 0;
    /**
     * Arguments for applyHealthEvent, applyBonusEvent and applyShieldEvent on collection; each
     * advances by one per collection.
     */
    private int healthSlot = 10;
    /**
     * Unlike healthSlot, resetLevel puts this back to 11 and does not snapshot it.
     */
    private int bonusSlot = 11;
    private int shieldSlot = 11;
    private int bonusPhase;
    /**
     * Placement index for applyBonusEvent; only 0 has a placement case.
     */
    private int bonusStep;
    /**
     * Both timers rise by 3 per frame of their train sequence, so the frame thresholds below are
     * multiples of that step.
     */
    private int leftTrainTimer = 0;
    private int rightTrainTimer = 0;
    private boolean leftTrainActive = false;
    private boolean rightTrainActive = false;
    private boolean counterActive = false;
    /**
     * The ticket counter halves move by this value each frame through a relative translate, so
     * their total shift is the running sum of every offset used.
     */
    private float counterOffset = 0.0F;
    private float leftTrainOffset = 0.0F;
    private float leftTrainSecondDoorOffset = 0.0F;
    private float rightTrainSlide = 0.0F;
    /**
     * One Collider is added per wave, and only once the first pickup of that wave starts tracking.
     */
    private Collider collider;
    /**
     * Holds the result of isMovingStop across frames until a wave is spawned for it.
     */
    private boolean pendingLoad;
    private Camera levelCamera;
    /**
     * Counts frames while playerHit is set; from 12 down to 1 takes 11 frames, after which the
     * camera is snapped back onto its animation.
     */
    private int cameraRefreshTimer = 12;
    /**
     * 0 in normal play, 1 from the moment health drops to 20 or below until the player revives.
     */
    private int knockdownState;
    /**
     * Degrees the camera has rolled about z during a knockdown; reviving rotates back by exactly
     * this amount.
     */
    private float cameraAngle;
    private Sprite3D ticketCounter = null;
    private Sprite3D healthPickup = null;
    private Sprite3D bonusWeaponPickup = null;
    private Sprite3D shieldPickup = null;
    // frame count and angle of the intro orbit around the hero
    private int orbitFrames = 0;
    /**
     * Only orbitPhase drives the orbit geometry and its end; orbitFrames just counts.
     */
    private float orbitPhase = 0.0F;
    // screen-space bounds of the pickup currently being tracked
    private int[] minBounds;
    /**
     * All three pickups share these bounds, so they hold whatever the most recent startTracking
     * call computed.
     */
    private int[] maxBounds;
    // checkpoint snapshot restored after a retry
    private byte[] savedState = new byte[20];
    
    // ═══════════════════════════════════════════════════════════════════════
    // Constructor: Initialize all scene models and level state
    // ═══════════════════════════════════════════════════════════════════════
    Level3Scene() {
        // Dropping references to slots 4 to 6 and asking for garbage collection before loading
        // lets the old models be reclaimed first.
        GameCanvas2.enemyModels[5] = null;
        GameCanvas2.enemyModels[6] = null;
        GameCanvas2.enemyModels[4] = null;
        System.gc();
        // Index 0 to 2 are the three foe kinds and index 3 is the civilian, which updateLevel
        // tells apart by identity with enemyModels[3]; kind 4 uses the health pickup model instead
        // of an entry here.
        GameCanvas2.enemyModels[0] = new Sprite3D(M3gUtils.loadSceneNode("/common/Foe_A.m3g"));
        GameCanvas2.enemyModels[1] = new Sprite3D(M3gUtils.loadSceneNode("/common/Foe_B.m3g"));
        M3gUtils.applyTexture(GameCanvas2.enemyModels[0].node, "/common/Foe_A_Txt1.png");
        M3gUtils.applyTextureToMeshes(GameCanvas2.enemyModels[1].node, "/common/Foe_B_Txt1.png", 4, 3, true);
        GameCanvas2.enemyModels[3] = new Sprite3D(M3gUtils.loadSceneNode("/common/NPC.m3g"));
        GameCanvas2.enemyModels[2] = new Sprite3D(M3gUtils.loadSceneNode("/common/Foe_C.m3g"));
        M3gUtils.applyTexture(GameCanvas2.enemyModels[2].node, "/common/Foe_C_Txt1.png");
        // Each of the three foe models gets the shared muzzle flash appearance; the civilian model
        // does not.
        showFlashMesh(GameCanvas2.enemyModels[2], GameCanvas2.muzzleFlashAppearance);
        showFlashMesh(GameCanvas2.enemyModels[0], GameCanvas2.muzzleFlashAppearance);
        showFlashMesh(GameCanvas2.enemyModels[1], GameCanvas2.muzzleFlashAppearance);
        this.healthPickup = new Sprite3D(M3gUtils.loadSceneNode("/common/Health.m3g"));
        this.bonusWeaponPickup = new Sprite3D(M3gUtils.loadSceneNode("/common/bonusWeapon.m3g"));
        this.shieldPickup = new Sprite3D(M3gUtils.loadSceneNode("/common/shield.m3g"));
        // updateAnimated samples this camera's animation at LevelData.elapsed, so the whole rail
        // path is set by that clock.
        this.levelCamera = M3gUtils.loadActiveCamera("/Level3/Level3_Cam.m3g");
        this.ticketCounter = new Sprite3D(M3gUtils.loadSceneNode("/Level3/TicketCounter.m3g"));
        this.ticketCounter.setTranslation(0.0F, 0.0F, 0.0F);
        this.platform = new Sprite3D(M3gUtils.loadSceneNode("/Level3/Platform.m3g"));
        // The ticket counter sits at the origin and the platform is placed once; resetLevel never
        // moves either of them.
        this.platform.setTranslation(-4.0F, 0.0F, -113.0F);
        this.leftTrain = new Sprite3D(M3gUtils.loadSceneNode("/Level3/Train.m3g"));
        this.rightTrain = new Sprite3D(M3gUtils.loadSceneNode("/Level3/Train.m3g"));
        // These starting train positions match the ones resetLevel restores on every restart.
        this.leftTrain.setTranslation(-109.0F, 0.0F, -111.0F);
        this.leftTrain.rotateY(90.0F, 0.0F, 1.0F, 0.0F);
        this.rightTrain.rotateY(270.0F, 0.0F, 1.0F, 0.0F);
        this.rightTrain.setTranslation(115.0F, 0.0F, -139.0F);
        ((Group)this.ticketCounter.node).getChild(1).translate(-this.counterOffset, 0.0F, 0.0F);
        ((Group)this.ticketCounter.node).getChild(2).translate(this.counterOffset, 0.0F, 0.0F);
        // The hero is placed, turned and set to frame 11600 so the intro has its starting pose.
        GameCanvas2.heroModel.setTranslation(6.0F, 0.0F, 83.0F);
        GameCanvas2.heroModel.rotateY(90.0F, 0.0F, 1.0F, 0.0F);
        GameCanvas2.heroModel.frame = 11600;
        GameCanvas2.heroModel.setTranslation(6.0F, 0.0F, 83.0F);
        GameLoop.background.setColor(8372468);
        // resetLevel touches the trains, counter and pickups, so it must run after all of them are
        // loaded or it would fail on null models.
        this.resetLevel();
        System.gc();
    }
    
    // ═══════════════════════════════════════════════════════════════════════
    // spawnLevelObjects: Load enemy wave data from LevelData via ActorController
    // ═══════════════════════════════════════════════════════════════════════
    private void spawnLevelObjects() {
        // Clearing collider makes the next startTracking call add a fresh one for this wave.
        this.collider = null;
        // foeDown gates the shield pickup's flight, so each wave must set it again.
        this.foeDown = false;
        // Captured before waveEndCount is reassigned below: when finishedCount was behind the old
        // waveEndCount, finishedCount is then pulled up to the new waveEndCount.
        final boolean behind = this.finishedCount < this.waveEndCount;
        // A -1 entry means no wave for this waveIndex; returning here leaves every pickup phase and
        // the healthPickupShown, weaponPickupShown and shieldPickupShown flags as they were.
        if (LevelData.groupSizes[this.waveIndex] == -1) {
            // No wave size is set and no slot is filled, so renderScene and updateLevel keep using
            // the previous waveSize.
            return;
        }
        // Example: groupSizes[waveIndex] = 3 and finishedCount = 5 give waveEndCount 8 and a wave
        // of 3 slots; slot i uses pathStep 5 + i, so slot 2 reads path position 21.
        this.waveEndCount = LevelData.groupSizes[this.waveIndex] + this.finishedCount;
        this.waveSize = LevelData.groupSizes[this.waveIndex];
        // Set true only for the nine listed waveIndex values and false for every other wave.
        this.chainSpawn = (this.waveIndex == 7 || this.waveIndex == 13 || this.waveIndex == 17 || this.waveIndex == 20 || this.waveIndex == 24 || this.waveIndex == 31 || this.waveIndex == 39 || this.waveIndex == 46 || this.waveIndex == 53);
        if (behind) {
            this.finishedCount = this.waveEndCount;
        }
        this.healthPhase = 0;
        // Health is placed at stops 21 and 43, the bonus weapon at stop 4 and the shield at stop
        // 32; for example, the first pass through stop 21 calls applyHealthEvent(0), which sets
        // the pickup at (-6, 1.9, -45).
        if (LevelData.stopIndex == 21 || LevelData.stopIndex == 43) {
            // applyHealthEvent always clears healthPhase at its end, so it must run before healthPhase
            // is set to 1 here, not after.
            this.applyHealthEvent(this.healthStep);
            ++this.healthStep;
            this.healthPhase = 1;
            this.healthPickupShown = true;
        }
        else {
            // Any other stop hides the health pickup, even one that is still flying to the camera.
            this.healthPickupShown = false;
        }
        this.bonusPhase = 0;
        if (LevelData.stopIndex == 4) {
            this.applyBonusEvent(this.bonusStep);
            ++this.bonusStep;
            this.bonusPhase = 1;
            this.weaponPickupShown = true;
        }
        else {
            this.weaponPickupShown = false;
        }
        this.shieldPhase = 0;
        // There is no else branch here, so shieldPickupShown keeps its earlier value at other
        // stops.
        if (LevelData.stopIndex == 32) {
            // applyShieldEvent(0) also disables rendering of the shield, so it stays hidden until
            // its flight starts in updateLevel.
            faceCamera(this.shieldPickup);
            this.applyShieldEvent(this.shieldStep);
            ++this.shieldStep;
            this.shieldPhase = 1;
            this.shieldPickupShown = true;
        }
        if (LevelData.stopIndex == 1) {
            this.direction = -1;
        }
        for (int i = 0; i < this.waveSize; ++i) {
            final int pathStep = this.finishedCount + i;
            // sequenceIndex rises once per slot and is never reset between waves, so enemyTypes is
            // consumed in order across the whole level; its entries are 1-based kinds.
            final int kindIndex = LevelData.enemyTypes[ActorController.sequenceIndex] - 1;
            this.slots[i].kind = kindIndex;
            if (kindIndex == 4) {
                // Kind 4 borrows the health pickup model, which is also the model the health
                // pickup phases move around.
                this.slots[i].body = this.healthPickup;
            }
            else {
                this.slots[i].body = GameCanvas2.enemyModels[kindIndex];
            }
            // Clearing the matrix first makes setPositionFromPath start from identity instead of
            // adding to the last pose of a reused model.
            this.slots[i].body.resetMatrix();
            this.slots[i].setPositionFromPath(pathStep * 3);
            // Kinds 0, 1 and 2 get phases 11, 12 and 13; every other kind, including the civilian,
            // gets 14.
            if (kindIndex == 0) {
                this.slots[i].setupPhase(11);
            }
            else if (kindIndex == 1) {
                this.slots[i].setupPhase(12);
            }
            else if (kindIndex == 2) {
                this.slots[i].setupPhase(13);
            }
            else {
                this.slots[i].setupPhase(14);
            }
            // This is always written from slot 0, so every pass of the loop stores the same point.
            GameCanvas2.targetPosition.set(this.slots[0].body.matrix[3], this.slots[0].body.matrix[7], this.slots[0].body.matrix[11]);
            ++ActorController.sequenceIndex;
        }
    }
    
    // ═══════════════════════════════════════════════════════════════════════
    // faceSlot: Let the actor in the given slot face its target
    // ═══════════════════════════════════════════════════════════════════════
    public final void faceSlot(final int slot) {
        // Slots whose body was never assigned are skipped, so calling this before any wave has
        // spawned does nothing.
        if (this.slots[slot].body != null) {
            this.slots[slot].faceTarget();
        }
    }
    
    final void updateLevel() {
        // Three modes: intro while both flags are set, the closing sequence once introPlaying is
        // cleared and index reaches 60, and normal play when not transitioning.
        if (GameCanvas2.isTransitioning) {
            // The intro uses speed 1 for the first camera move and the hero animation, then speed
            // 0 for the orbit.
            if (GameCanvas2.introPlaying) {
                if (this.speed == 1) {
                    // elapsed is 0 only on the intro's first frame, where the hero pose is reset
                    // once.
                    if (LevelData.elapsed == 0) {
                        GameCanvas2.heroModel.resetMatrix();
                        GameCanvas2.heroModel.rotateY(90.0F, 0.0F, 1.0F, 0.0F);
                    }
                    // The first 2000 ms play the camera track; after that the hero plays sequence
                    // 6 at 1.6 times frame time until its frame reaches 11380.
                    if (LevelData.elapsed < 2000) {
                        LevelData.elapsed += GameLoop.frameTimeMillis;
                        GameLoop.cameraRig.updateAnimated(this.levelCamera, LevelData.elapsed);
                    }
                    else {
                        this.heroCutscene = true;
                        GameCanvas2.heroModel.sequenceIndex = 6;
                        GameCanvas2.heroModel.applyOnce();
                        GameCanvas2.heroModel.updateAnimation(GameLoop.frameTimeMillis * 1.6f);
                        if (GameCanvas2.heroModel.frame >= 11380) {
                            this.speed = 0;
                        }
                    }
                }
                else if (this.speed == 0) {
                    this.orbitFrames++;
                    // Orbit of radius 13, 8 units above the hero, at an angle of orbitPhase *
                    // 0.5 radians. orbitPhase gains 0.002 per millisecond, so the orbit ends at
                    // 6.5 after 3250 ms, at 3.25 radians.
                    GameLoop.cameraRig.setPosition(GameCanvas2.heroModel.matrix[3] + 13.0f * -(float)Math.sin(this.orbitPhase * 0.5f), GameCanvas2.heroModel.matrix[7] + 8.0f, GameCanvas2.heroModel.matrix[11] + 13.0f * -(float)Math.cos(this.orbitPhase * 0.5f));
                    // Each frame the camera is placed on the orbit circle and then aimed back at
                    // the hero's position.
                    GameLoop.cameraRig.lookAt(GameCanvas2.heroModel.matrix[3], GameCanvas2.heroModel.matrix[7], GameCanvas2.heroModel.matrix[11]);
                    this.orbitPhase += GameLoop.frameTimeMillis * 0.002f;
                    // When the orbit ends, the hero is hidden, both flags are cleared and speed
                    // goes back to 1, so normal play resumes from an elapsed value near 2000.
                    if (this.orbitPhase >= 6.5f) {
                        GameCanvas2.heroModel.node.setRenderingEnable(false);
                        GameCanvas2.isTransitioning = false;
                        GameCanvas2.introPlaying = false;
                        this.speed = 1;
                        this.heroCutscene = false;
                        GameCanvas2.heroModel.resetMatrix();
                    }
                }
            }
            else if (LevelData.stopIndex >= 60) {
                // The closing sequence shows the hero and loops its animation; it never clears
                // isTransitioning itself.
                GameCanvas2.heroModel.node.setRenderingEnable(true);
                this.heroCutscene = true;
                // endingPending acts as a one-shot: the first closing frame hides the HUD, moves
                // the hero and restarts its animation at frame 0.
                if (this.endingPending) {
                    this.hudVisible = false;
                    GameCanvas2.heroModel.setOffset(-2.0f, 0.0f, -147.0f);
                    this.endingPending = false;
                    GameCanvas2.heroModel.playing = true;
                    GameCanvas2.heroModel.frame = 0;
                }
                // The test runs before the add, so the frame wraps back to 0 one frame after it
                // first reaches 2300.
                if (GameCanvas2.heroModel.frame >= 2300) {
                    GameCanvas2.heroModel.frame = 0;
                }
                GameCanvas2.heroModel.frame += GameLoop.frameTimeMillis;
                GameCanvas2.heroModel.updateAnimation(GameCanvas2.heroModel.frame);
            }
        }
        else {
            // Cases that set only hitTopOffset or only hitBottomOffset leave the other at its earlier
            // value; when killCount is not listed or npcActive is set, both return to 0.
            this.specialHitBox = (this.killCount == 4 || this.killCount == 9 || this.killCount == 15 || this.killCount == 32 || this.killCount == 36 || this.killCount == 13 || this.killCount == 21 || this.killCount == 23 || this.killCount == 26 || this.killCount == 53);
            if (this.specialHitBox && !GameCanvas2.npcActive) {
                // For example, killCount 32 with no NPC active gives a top offset of -4 and a
                // bottom offset of -2 for this frame.
                switch (this.killCount) {
                    case 4: {
                        this.hitTopOffset = -2;
                        break;
                    }
                    case 9: {
                        this.hitTopOffset = -2;
                        break;
                    }
                    case 32: {
                        this.hitTopOffset = -4;
                        this.hitBottomOffset = -2;
                        break;
                    }
                    case 13: {
                        this.hitBottomOffset = 2;
                        break;
                    }
                    case 15: {
                        this.hitBottomOffset = 3;
                        break;
                    }
                    case 21: {
                        this.hitBottomOffset = 2;
                        break;
                    }
                    case 23: {
                        this.hitBottomOffset = 3;
                        break;
                    }
                    case 26: {
                        this.hitTopOffset = 1;
                        this.hitBottomOffset = 3;
                        break;
                    }
                    case 36: {
                        this.hitTopOffset = -4;
                        this.hitBottomOffset = -2;
                        break;
                    }
                    case 53: {
                        this.hitBottomOffset = 4;
                        break;
                    }
                }
            }
            else {
                this.hitTopOffset = 0;
                this.hitBottomOffset = 0;
            }
            if (Screen.gameRunning) {
                try {
                    // speed 1 advances the camera clock, 0 halts it at a stop, and 2 runs it
                    // backwards.
                    if (this.speed == 1) {
                        // The clock is clamped to the current stop's time; for example, with a
                        // stop at 5000, elapsed 4990 and a 30 ms frame, the sum of 5020 is cut
                        // back to 5000.
                        if (LevelData.elapsed < LevelData.eventTimes[LevelData.stopIndex]) {
                            if (this.waveSpawned) {
                                this.faceSlot(0);
                            }
                            LevelData.elapsed += GameLoop.frameTimeMillis;
                            if (LevelData.elapsed > LevelData.eventTimes[LevelData.stopIndex]) {
                                LevelData.elapsed = LevelData.eventTimes[LevelData.stopIndex];
                            }
                            GameLoop.cameraRig.updateAnimated(this.levelCamera, LevelData.elapsed);
                        }
                        else if (LevelData.elapsed < LevelData.eventTimes[LevelData.eventTimes.length - 1]) {
                            if (LevelData.stopIndex == LevelData.eventTimes.length) {
                                LevelData.stopIndex = 0;
                            }
                            // pendingLoad latches isMovingStop(). When set, the next wave is spawned and
                            // the camera keeps moving; otherwise this stop's wave is spawned only
                            // once (waveSpawned) and the camera halts until it is finished.
                            if (!this.pendingLoad) {
                                // isMovingStop is asked only while no result is pending, and
                                // pendingLoad is cleared again as soon as that wave spawns.
                                this.pendingLoad = this.isMovingStop();
                            }
                            if (this.pendingLoad) {
                                this.spawnLevelObjects();
                                // Slot 0 is set to state 1 right after the spawn, and foesActive
                                // lets the block below update the actors.
                                this.slots[0].state = 1;
                                this.speed = 1;
                                this.foesActive = 1;
                                this.waveSpawned = true;
                                this.pendingLoad = false;
                            }
                            else {
                                if (!this.waveSpawned) {
                                    this.spawnLevelObjects();
                                    this.slots[0].state = 1;
                                    this.waveSpawned = true;
                                }
                                this.foesActive = 1;
                                this.speed = 0;
                            }
                            // stopIndex moves to the next entry, so on the next frame the clock
                            // runs toward the next stop time.
                            this.faceSlot(0);
                            LevelData.stopIndex++;
                        }
                        else {
                            // Past the last event time the level counts as won: the outcome is
                            // set, the stage screen opens in mode 1 and the score is stored in
                            // levelScores slot 2.
                            this.missionOutcome = 1;
                            GameCanvas2.isTransitioning = true;
                            GameLoop.stageScreen.mode = 1;
                            // unlockedBuilding is raised to at least 3 before use; for example 3 on a
                            // 240-pixel-wide screen gives a scrollX of -720.
                            if (Globals.unlockedBuilding <= 3) {
                                Globals.unlockedBuilding = 3;
                            }
                            HighScoreStore.levelScores[2] = this.points;
                            GameLoop.stageScreen.selectedBuilding = Globals.unlockedBuilding;
                            GameLoop.stageScreen.scrollX = Globals.unlockedBuilding * -Globals.screenWidth;
                        }
                        // While the camera moves, the weapon model copies the camera transform and
                        // is then offset into view; the same placement is repeated below when
                        // speed is 0.
                        GameCanvas2.activeWeaponModel.setTransform(CameraRig.transform);
                        GameCanvas2.activeWeaponModel.translate(1.1f, -2.0f, -4.7f);
                    }
                    else if (this.speed == 2) {
                        // Rewinding continues until elapsed falls to 0 or below, and then speed
                        // goes back to 1.
                        if (LevelData.elapsed <= 0) {
                            this.speed = 1;
                        }
                        LevelData.elapsed -= GameLoop.frameTimeMillis;
                        GameLoop.cameraRig.updateAnimated(this.levelCamera, LevelData.elapsed);
                    }
                    if (this.foesActive == 1) {
                        try {
                            // The inherited per-frame actor update runs first, so the flags read
                            // below, scriptRunning and waveCleared, reflect this frame.
                            super.updateLevel();
                            if (!this.scriptRunning) {
                                // Advancing waveIndex makes the next spawnLevelObjects read the next
                                // groupSizes entry, and clearing waveSpawned lets it spawn.
                                if (this.waveCleared) {
                                    // A cleared wave also sets speed to 1, which releases the
                                    // camera from its stop.
                                    this.waveSpawned = false;
                                    this.waveCleared = false;
                                    ++this.waveIndex;
                                    this.speed = 1;
                                }
                                for (int i = 0; i < this.waveSize; ++i) {
                                    // Civilians are told apart from foes only by sharing the
                                    // enemyModels[3] instance.
                                    if (this.slots[i].body != GameCanvas2.enemyModels[3]) {
                                        this.slots[i].tickScoring();
                                    }
                                    else if (this.slots[i].body == GameCanvas2.enemyModels[3]) {
                                        this.slots[i].tickCivilian();
                                    }
                                    if (this.slots[i].state == 4 && this.speed == 0) {
                                        // For example, a 240 by 320 screen gives a popup at x 145
                                        // and y 160 + 15 - 80 = 95.
                                        this.popupX = (Globals.screenWidth >> 1) + 25;
                                        this.popupY = (Globals.screenHeight >> 1) + 15 - (Globals.screenHeight >> 2);
                                        this.foeDown = true;
                                    }
                                    // A slot counts as hit when key code 16 (the code handleKeys
                                    // spends ammo on) is down and the crosshair lies in its screen
                                    // box, widened horizontally by leftReach and rightReach. The
                                    // primary weapon needs primaryClip above 0, the secondary needs
                                    // secondaryRounds above 0.
                                    if (!this.secondarySelected || Screen.secondaryRounds <= 0) {
                                        // Two sets of rules hold: with the primary weapon there
                                        // must be rounds in the clip; with the secondary weapon
                                        // selected but out of rounds, this branch is taken and
                                        // does nothing.
                                        if (!this.secondarySelected && Screen.primaryClip > 0) {
                                            if (this.slots[i] != null && this.slots[i].hitMin != null && this.slots[i].hitMax != null && GameCanvas2.crosshairX <= this.slots[i].hitMax[0] + this.slots[i].rightReach && GameCanvas2.crosshairX >= this.slots[i].hitMin[0] - this.slots[i].leftReach && GameCanvas2.crosshairY <= this.slots[i].hitMax[1] && GameCanvas2.crosshairY >= this.slots[i].hitMin[1] && GameScreen.pressedKeys == 16 && Screen.primaryClip > 0) {
                                                this.slots[i].bloodEffectActive = true;
                                                this.slots[i].levelEffectActive = true;
                                            }
                                        }
                                    }
                                    else if (this.slots[i] != null && this.slots[i].hitMin != null && this.slots[i].hitMax != null && GameCanvas2.crosshairX <= this.slots[i].hitMax[0] + this.slots[i].rightReach && GameCanvas2.crosshairX >= this.slots[i].hitMin[0] - this.slots[i].leftReach && GameCanvas2.crosshairY <= this.slots[i].hitMax[1] && GameCanvas2.crosshairY >= this.slots[i].hitMin[1] && GameScreen.pressedKeys == 16) {
                                        this.slots[i].bloodEffectActive = true;
                                        this.slots[i].levelEffectActive = true;
                                    }
                                }
                            }
                            // At stop 36, once 36300 ms have passed, the camera halts and the left
                            // train sequence starts.
                            if (LevelData.elapsed >= 36300 && LevelData.stopIndex == 36) {
                                this.speed = 0;
                                this.leftTrainActive = true;
                            }
                            if (this.leftTrainActive) {
                                // The train moves 3 units per frame while the timer is at or below
                                // 94, which is the 31 frames from 3 to 93, for 93 units in all;
                                // the doors start at a timer of 99.
                                this.leftTrainTimer += 3;
                                if (this.leftTrainTimer <= 94) {
                                    this.leftTrain.moveForward(3.0f);
                                }
                                if (this.leftTrainTimer >= 98) {
                                    // translate is relative, so each frame moves the door children
                                    // by the current offset and the opening speeds up; the doors
                                    // stop once the offset reaches 1.
                                    this.leftTrainOffset = (float)(this.leftTrainOffset + 0.1);
                                    if (this.leftTrainOffset < 1.0f) {
                                        ((Group)this.leftTrain.node).getChild(3).translate(0.0f, 0.0f, -this.leftTrainOffset);
                                        ((Group)this.leftTrain.node).getChild(4).translate(0.0f, 0.0f, this.leftTrainOffset);
                                    }
                                }
                                // The camera is released once the timer reaches 141 and the doors
                                // are fully open.
                                if (this.leftTrainTimer >= 140 && this.leftTrainActive && this.leftTrainOffset >= 1.0f) {
                                    this.speed = 1;
                                    this.leftTrainActive = false;
                                }
                            }
                            else if (LevelData.elapsed >= 43250 && LevelData.stopIndex == 50) {
                                this.speed = 0;
                                this.leftTrainSecondDoorOffset = (float)(this.leftTrainSecondDoorOffset + 0.1);
                                if (this.leftTrainSecondDoorOffset < 1.0f) {
                                    ((Group)this.leftTrain.node).getChild(7).translate(0.0f, 0.0f, -this.leftTrainSecondDoorOffset);
                                    ((Group)this.leftTrain.node).getChild(8).translate(0.0f, 0.0f, this.leftTrainSecondDoorOffset);
                                }
                                // Once the second doors pass 1.2, the right train starts; this
                                // branch keeps running each frame while stop 50 and the time
                                // condition hold.
                                if (this.leftTrainSecondDoorOffset > 1.2) {
                                    this.rightTrainActive = true;
                                }
                            }
                            if (this.rightTrainActive && this.leftTrainSecondDoorOffset > 1.2) {
                                // The right train moves 3.5 units per frame while its timer is at
                                // or below 125, which is 41 frames for 143.5 units; timer values
                                // 126 and 129 match neither branch.
                                this.rightTrainTimer += 3;
                                if (this.rightTrainTimer <= 125) {
                                    this.rightTrain.moveForward(3.5f);
                                }
                                else if (this.rightTrainTimer >= 130 && this.rightTrainActive) {
                                    // This branch clears rightTrainActive in the same frame it
                                    // runs, so the slide step here happens only once per
                                    // activation.
                                    this.rightTrainSlide = (float)(this.rightTrainSlide + 0.1);
                                    if (this.rightTrainSlide < 1.2) {
                                        ((Group)this.rightTrain.node).getChild(5).translate(0.0f, 0.0f, -this.rightTrainSlide);
                                        ((Group)this.rightTrain.node).getChild(6).translate(0.0f, 0.0f, this.rightTrainSlide);
                                    }
                                    if (this.rightTrainSlide > 1.6) {
                                        this.speed = 1;
                                    }
                                    this.rightTrainActive = false;
                                }
                            }
                            // The halves step apart only while they open, as the train doors do.
                            if (this.counterActive) {
                                ((Group)this.ticketCounter.node).getChild(1).translate(-this.counterOffset, 0.0f, 0.0f);
                                ((Group)this.ticketCounter.node).getChild(2).translate(this.counterOffset, 0.0f, 0.0f);
                            }
                            // At stop 22, once 22000 ms have passed, the camera halts and the
                            // counter halves begin to move.
                            if (LevelData.elapsed >= 22000 && LevelData.stopIndex == 22) {
                                this.speed = 0;
                                this.counterActive = true;
                            }
                            if (this.counterActive) {
                                // Below 0.75 the offset gains twice per frame: with 50 ms frames,
                                // two steps of 0.05 add 0.1 per frame. From 0.75 to 0.9 it gains
                                // once per frame, and above 0.9 the camera is released.
                                this.counterOffset = (float)(this.counterOffset + GameLoop.frameTimeMillis * 0.001);
                                if (this.counterOffset < 0.75) {
                                    this.counterOffset = (float)(this.counterOffset + GameLoop.frameTimeMillis * 0.001);
                                }
                                else if (this.counterOffset > 0.9) {
                                    this.counterActive = false;
                                    this.speed = 1;
                                }
                            }
                            // The weapon model is hidden only for the window from 43250 to 44150
                            // ms, which starts at the same time as the second door sequence.
                            if (LevelData.elapsed > 43250 && LevelData.elapsed < 44150.0) {
                                GameCanvas2.activeWeaponModel.setVisible(false);
                            }
                            else {
                                GameCanvas2.activeWeaponModel.setVisible(true);
                            }
                            // Each pickup moves through phases: 1 placed by spawnLevelObjects, 2
                            // on screen and waiting for a hit checked in handleKeys, 3 flying to the
                            // camera, 4 collected. Phase 0 means none in play.
                            if (this.healthPhase == 1) {
                                this.healthPhase = 2;
                                this.startTracking(this.healthPickup);
                            }
                            else if (this.healthPhase == 3) {
                                // The pickup aims 1 unit below its origin's height at the camera
                                // and moves 6 units per frame; distance is measured before the
                                // move, so a pickup 15 units away is seen at 15, then 9, then 3,
                                // and is collected on the third frame.
                                final Vector3 toCamera = new Vector3(GameLoop.cameraRig.matrix[3] - this.healthPickup.matrix[3], GameLoop.cameraRig.matrix[7] - (this.healthPickup.matrix[7] + 1.0f), GameLoop.cameraRig.matrix[11] - this.healthPickup.matrix[11]);
                                final float distance = toCamera.length();
                                toCamera.normalize();
                                this.healthPickup.matrix[3] += toCamera.x * 6.0f;
                                this.healthPickup.matrix[7] += toCamera.y * 6.0f;
                                this.healthPickup.matrix[11] += toCamera.z * 6.0f;
                                if (distance <= 3.0f) {
                                    this.healthPhase = 4;
                                    this.healthPickupShown = false;
                                    // Collection passes healthSlot, which starts at 11; cases 10
                                    // to 15 of applyHealthEvent add health, and higher values
                                    // match no case.
                                    this.applyHealthEvent(this.healthSlot);
                                    ++this.healthSlot;
                                }
                            }
                            if (this.bonusPhase == 1) {
                                this.bonusPhase = 2;
                                this.startTracking(this.bonusWeaponPickup);
                            }
                            else if (this.bonusPhase == 3) {
                                final Vector3 toCamera = new Vector3(GameLoop.cameraRig.matrix[3] - this.bonusWeaponPickup.matrix[3], GameLoop.cameraRig.matrix[7] - (this.bonusWeaponPickup.matrix[7] + 1.0f), GameLoop.cameraRig.matrix[11] - this.bonusWeaponPickup.matrix[11]);
                                final float distance = toCamera.length();
                                toCamera.normalize();
                                this.bonusWeaponPickup.matrix[3] += toCamera.x * 6.0f;
                                this.bonusWeaponPickup.matrix[7] += toCamera.y * 6.0f;
                                this.bonusWeaponPickup.matrix[11] += toCamera.z * 6.0f;
                                if (distance <= 3.0f) {
                                    this.bonusPhase = 4;
                                    this.weaponPickupShown = false;
                                    // bonusSlot starts at 11, and 11 is the only collection case
                                    // in applyBonusEvent.
                                    this.applyBonusEvent(this.bonusSlot);
                                    ++this.bonusSlot;
                                }
                            }
                            if (this.shieldPhase == 1) {
                                this.shieldPhase = 2;
                                this.startTracking(this.shieldPickup);
                            }
                            else if (this.shieldPhase == 3 && this.foeDown) {
                                this.shieldPickup.node.setRenderingEnable(true);
                                final Vector3 toCamera = new Vector3(GameLoop.cameraRig.matrix[3] - this.shieldPickup.matrix[3], GameLoop.cameraRig.matrix[7] - (this.shieldPickup.matrix[7] + 1.0f), GameLoop.cameraRig.matrix[11] - this.shieldPickup.matrix[11]);
                                final float distance = toCamera.length();
                                toCamera.normalize();
                                this.shieldPickup.matrix[3] += toCamera.x * 6.0f;
                                this.shieldPickup.matrix[7] += toCamera.y * 6.0f;
                                this.shieldPickup.matrix[11] += toCamera.z * 6.0f;
                                if (distance <= 3.0f) {
                                    this.shieldPhase = 4;
                                    this.shieldPickupShown = false;
                                    this.applyShieldEvent(this.shieldSlot);
                                    ++this.shieldSlot;
                                }
                            }
                            if (GameCanvas2.playerHit) {
                                --this.cameraRefreshTimer;
                                if (this.cameraRefreshTimer <= 1) {
                                    this.cameraRefreshTimer = 12;
                                    GameCanvas2.playerHit = false;
                                    // Re-sampling the camera at the current elapsed undoes any
                                    // camera offset that was applied while playerHit was set.
                                    GameLoop.cameraRig.updateAnimated(this.levelCamera, LevelData.elapsed);
                                }
                            }
                        }
                        catch (Exception ex) {
                            System.out.println("Gamelevel..\t" + ex);
                            ex.printStackTrace();
                        }
                        if (this.speed == 0) {
                            GameCanvas2.activeWeaponModel.setTransform(CameraRig.transform);
                            GameCanvas2.activeWeaponModel.translate(1.1f, -2.0f, -4.7f);
                        }
                    }
                    // Health at or below 20 halts the camera and the actors; knockdownState keeps
                    // this from firing again until the player revives.
                    if (GameCanvas2.health <= 20 && this.knockdownState == 0) {
                        this.speed = 0;
                        this.foesActive = 0;
                        this.knockdownState = 1;
                        this.cameraAngle = 0.0f;
                        ++this.knockDownCount;
                        this.lockOnShown = false;
                    }
                    // Once four revives are used, low health ends the run; handleKeys restarts it
                    // when key 256 arrives with missionOutcome 2.
                    if (this.continuesUsed > 3 && GameCanvas2.health <= 20) {
                        this.missionOutcome = 2;
                    }
                    // The camera rolls 0.09 degrees per ms of frame time until it reaches 135;
                    // with 30 ms frames that is 2.7 degrees per frame, or 50 frames.
                    if (this.knockdownState == 1 && this.continuesUsed < 4) {
                        if (this.cameraAngle < 135.0f) {
                            this.foesActive = 0;
                            this.cameraAngle += GameLoop.frameTimeMillis * 0.09f;
                            GameLoop.cameraRig.rotateView(GameLoop.frameTimeMillis * 0.09f, 0.0f, 0.0f, 1.0f);
                            this.lockOnShown = false;
                        }
                        else {
                            this.knockedDown = true;
                            // A fire press revives only while countdownX is between 1 and 252; the
                            // revive undoes the roll by the exact angle built up, even if it
                            // overshot 135.
                            if (GameScreen.pressedKeys == 16 && this.countdownX <= 252 && this.countdownX > 0) {
                                GameLoop.cameraRig.rotateView(-this.cameraAngle, 0.0f, 0.0f, 1.0f);
                                this.cameraAngle = 0.0f;
                                this.foesActive = 1;
                                GameCanvas2.health = 100;
                                this.knockdownState = 0;
                                this.knockedDown = false;
                                this.lockOnShown = false;
                                // The countdown restarts one below the 252 that resetLevel sets.
                                this.countdownX = 251;
                                // Counts revives: with continuesUsed at 4 the roll can no longer start,
                                // so four revives are possible per run.
                                ++this.continuesUsed;
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Child 0 of the bonus weapon model shows only after the first bonus pickup has set
        // secondaryWeaponState; from then child 1 is hidden.
        if (Screen.secondaryWeaponState == 0) {
            ((Group)this.bonusWeaponPickup.node).getChild(0).setRenderingEnable(false);
        }
        else {
            ((Group)this.bonusWeaponPickup.node).getChild(0).setRenderingEnable(true);
            ((Group)this.bonusWeaponPickup.node).getChild(1).setRenderingEnable(false);
        }
    }
    
    final void drawHud() {
        // The number is drawn 38 pixels from the right edge and 5 pixels from the top.
        drawNumber(90, Globals.screenWidth - 38, 5);
        // The shoot prompt shows only before the first stop is reached, while the camera is
        // moving.
        if (LevelData.stopIndex == 0 && this.speed == 1) {
            GameLoop.graphics.drawImage(GameLoop.stageScreen.shootImage, (Globals.screenWidth >> 1) - 16, (Globals.screenHeight >> 1) - 6, 0);
        }
    }
    
    /**
     * Called the frame after a pickup enters phase 1; the screen box is computed once, so it does
     * not follow any later movement of the pickup.
     */
    private void startTracking(final Sprite3D body) {
        // matrix[0] and matrix[8] act as half-widths in x and z around the position in elements 3,
        // 7 and 11; the corners are taken at y + 3 and y. handleKeys tests the crosshair against this
        // screen box.
        this.minBounds = M3gUtils.worldToScreen(body.matrix[3] - body.matrix[0], body.matrix[7] + 3.0f, body.matrix[11] - body.matrix[8]);
        this.maxBounds = M3gUtils.worldToScreen(body.matrix[3] + body.matrix[0], body.matrix[7], body.matrix[11] + body.matrix[8]);
        // spawnLevelObjects nulls collider, so each new wave adds one fresh Collider.
        if (this.collider == null) {
            this.collider = new Collider();
            addItem(this.collider);
        }
    }
    
    /**
     * Index 0 comes from bonusStep when the pickup is placed; index 11 comes from bonusSlot when
     * it is collected; other values do nothing.
     */
    private void applyBonusEvent(final int index) {
        switch (index) {
            // Collection case: the first bonus calls equipSecondaryWeapon and sets 25 rounds; later
            // ones add 25.
            case 11: {
                // The secondary weapon is equipped only while secondaryWeaponState is 0; the state
                // is then set to 1, so it is not equipped again.
                if (Screen.secondaryWeaponState == 0) {
                    this.equipSecondaryWeapon();
                    Screen.secondaryRounds = 25;
                }
                else {
                    Screen.secondaryRounds += 25;
                }
                Screen.secondaryWeaponState = 1;
                break;
            }
            case 0: {
                // The bonus weapon has only one placement, for bonusStep 0.
                this.bonusWeaponPickup.setTranslation(12.0f, 2.0f, 27.928707f);
                break;
            }
        }
    }
    
    private void applyShieldEvent(final int index) {
        switch (index) {
            // Collection case, reached on the first shield pickup since shieldSlot starts at 11.
            case 11: {
                // The shield sets energyValue to 100 rather than adding to it.
                GameCanvas2.energyValue = 100;
                break;
            }
            case 0: {
                this.shieldPickup.node.setRenderingEnable(false);
                this.shieldPickup.setTranslation(30.4099f, 0.0f, -91.0f);
                break;
            }
        }
    }
    
    /**
     * The index is either a placement value from healthStep or a collection value from healthSlot;
     * values without a case only reach the final reset of healthPhase.
     */
    private void applyHealthEvent(final int index) {
        switch (index) {
            case 0: {
                // Placement 0 is used at stop 21 and placement 1 at stop 43, when each is reached
                // for the first time in a run.
                this.healthPickup.setTranslation(-6.0f, 1.9f, -45.0f);
                break;
            }
            case 1: {
                this.healthPickup.setTranslation(-10.716803f, 0.0f, -109.0f);
                break;
            }
            case 9: {
                // checkpoint: remember the level state for a retry
                ++this.checkpointCount;
                // Each field is cast to a byte, so only values from -128 to 127 come back
                // unchanged in handleKeys. 15 of the 20 bytes are used.
                this.savedState[0] = (byte)this.foeUpFrames;
                // The byte order here must match the restore in handleKeys field by field; bytes
                // 15 to 19 are never written.
                this.savedState[1] = (byte)this.primaryShots;
                this.savedState[2] = (byte)this.killCount;
                this.savedState[3] = (byte)this.finishedCount;
                this.savedState[4] = (byte)this.waveEndCount;
                this.savedState[5] = (byte)ActorController.sequenceIndex;
                this.savedState[6] = (byte)ActorController.pathIndex;
                this.savedState[7] = (byte)ActorController.spawnCount;
                this.savedState[8] = (byte)this.healthStep;
                this.savedState[9] = (byte)this.stage;
                this.savedState[10] = (byte)this.healthSlot;
                this.savedState[11] = (byte)LevelData.stopIndex;
                this.savedState[12] = this.direction;
                this.savedState[13] = (byte)this.lastState;
                this.savedState[14] = (byte)this.waveIndex;
                break;
            }
            case 13:
            case 12:
            case 11:
            case 15:
            case 14:
            case 10: {
                // For example, health 60 plus 50 gives 110, which is capped to 90; health at 90
                // stays at 90.
                GameCanvas2.health += 50;
                if (GameCanvas2.health >= 90) {
                    GameCanvas2.health = 90;
                }
                break;
            }
        }
        // After a collection this drops healthPhase straight from 4 to 0.
        this.healthPhase = 0;
    }
    
    final void renderScene() {
        // The hero is drawn only during stops 0 and 1, which cover the intro; its rendering flag
        // also decides whether it shows.
        if (LevelData.stopIndex < 2) {
            GameCanvas2.heroModel.animateAndRender();
        }
        this.platform.render();
        this.ticketCounter.render();
        this.leftTrain.render();
        this.rightTrain.render();
        // Only the first waveSize slots are drawn, which matches the slots spawnLevelObjects
        // filled.
        for (int i = 0; i < this.waveSize; ++i) {
            this.slots[i].render();
        }
        // healthPickupShown, weaponPickupShown and shieldPickupShown gate the health, bonus and
        // shield pickups; the first two spin 25 and 15 degrees per frame.
        if (this.healthPickupShown) {
            // The spin is applied once per rendered frame, so its speed depends on the frame rate
            // rather than on time.
            this.healthPickup.rotateY(25.0f, 0.0f, 1.0f, 0.0f);
            this.healthPickup.render();
        }
        if (this.weaponPickupShown) {
            this.bonusWeaponPickup.rotateY(15.0f, 0.0f, 1.0f, 0.0f);
            this.bonusWeaponPickup.render();
        }
        if (this.shieldPickupShown) {
            this.shieldPickup.render();
        }
    }
    
    /**
     * After this, the scene's model fields are null, so updateLevel, renderScene and resetLevel
     * cannot run again on this instance.
     */
    public final void releaseModels() {
        this.collider = null;
        this.levelCamera = null;
        this.ticketCounter = null;
        this.platform = null;
        this.leftTrain = null;
        this.rightTrain = null;
        this.bonusWeaponPickup = null;
        this.healthPickup = null;
        this.shieldPickup = null;
        // The loop clears all eight entries, including the civilian model at index 3.
        for (int i = 0; i < 8; ++i) {
            GameCanvas2.enemyModels[i] = null;
        }
        GameCanvas2.enemyModels[0] = null;
        GameCanvas2.enemyModels[1] = null;
        GameCanvas2.enemyModels[2] = null;
        GameCanvas2.enemyModels[4] = null;
        GameCanvas2.enemyModels[5] = null;
        GameCanvas2.enemyModels[6] = null;
        GameCanvas2.enemyModels[7] = null;
    }
    
    final void handleKeys() {
        // The key is copied before the 2048 branch clears pressedKeys, so the fire test below
        // still sees the original value.
        final int pressedKey = GameScreen.pressedKeys;
        // Key 2048 refills the primary clip to 8 and consumes the key.
        if (GameScreen.pressedKeys == 2048) {
            Screen.primaryClip = 8;
            GameScreen.pressedKeys = 0;
        }
        // The fire key is ignored during the intro and the closing sequence, and is consumed once
        // handled.
        if (pressedKey == 16 && !GameCanvas2.isTransitioning) {
            GameScreen.pressedKeys = 0;
            final int rounds = Screen.primaryClip, bonusRounds = Screen.secondaryRounds;
            // Exactly one pool is spent per press: the primary clip when the secondary weapon is
            // not selected, and secondary rounds and clip when it is.
            if (Screen.primaryClip > 0 && !this.secondarySelected) {
                --Screen.primaryClip;
                ++this.primaryShots;
            }
            if (Screen.secondaryRounds > 0 && this.secondarySelected) {
                --Screen.secondaryRounds;
                --Screen.secondaryClip;
            }
            if (this.healthPhase == 2) {
                // Ammo is spent above, but this check reads the rounds held before the shot. The
                // box gets 10 extra pixels on each side horizontally.
                final boolean inTarget = GameCanvas2.crosshairX <= this.maxBounds[0] + 10 && GameCanvas2.crosshairX >= this.minBounds[0] - 10 && GameCanvas2.crosshairY <= this.maxBounds[1] && GameCanvas2.crosshairY >= this.minBounds[1];
                // The active weapon model decides which saved round count is checked, so a shot
                // with an empty weapon does not hit the pickup.
                if (inTarget) {
                    if (GameCanvas2.activeWeaponModel == GameCanvas2.primaryWeaponModel && rounds > 0) {
                        this.healthPhase = 3;
                    }
                    else if (GameCanvas2.activeWeaponModel == GameCanvas2.secondaryWeaponModel && bonusRounds > 0) {
                        this.healthPhase = 3;
                    }
                }
            }
            if (this.bonusPhase == 2) {
                // This uses the same shared box as health, so it is the box from the most recent
                // startTracking call.
                final boolean inTarget = GameCanvas2.crosshairX <= this.maxBounds[0] + 10 && GameCanvas2.crosshairX >= this.minBounds[0] - 10 && GameCanvas2.crosshairY <= this.maxBounds[1] && GameCanvas2.crosshairY >= this.minBounds[1];
                if (inTarget) {
                    if (GameCanvas2.activeWeaponModel == GameCanvas2.primaryWeaponModel && rounds > 0) {
                        this.bonusPhase = 3;
                    }
                    else if (GameCanvas2.activeWeaponModel == GameCanvas2.secondaryWeaponModel && bonusRounds > 0) {
                        this.bonusPhase = 3;
                    }
                }
            }
            if (this.shieldPhase == 2) {
                // The shield needs only a fire press, with no crosshair test and no round check.
                this.shieldPhase = 3;
            }
        }
        // Key 256 restarts only after a failed mission; a knocked-down player with continues left
        // revives through updateLevel instead.
        if (GameScreen.pressedKeys == 256 && this.missionOutcome == 2) {
            GameCanvas2.heroModel.playing = true;
            this.speed = 1;
            GameCanvas2.health = 100;
            GameCanvas2.energyValue = 0;
            this.waveIndex = 0;
            LevelData.stopIndex = 0;
            LevelData.elapsed = 0;
            this.knockdownState = 0;
            Screen.secondaryRounds = 0;
            Screen.secondaryClip = 5;
            // checkpointCount is raised when a checkpoint is stored, so a snapshot exists; otherwise the
            // level starts over.
            if (this.checkpointCount > 0) {
                // Each byte comes back sign-extended into its field, in the same order
                // applyHealthEvent stored them.
                this.foeUpFrames = this.savedState[0];
                this.primaryShots = this.savedState[1];
                this.killCount = this.savedState[2];
                this.finishedCount = this.savedState[3];
                this.waveEndCount = this.savedState[4];
                ActorController.sequenceIndex = this.savedState[5];
                ActorController.pathIndex = this.savedState[6];
                ActorController.spawnCount = this.savedState[7];
                this.healthStep = this.savedState[8];
                this.stage = this.savedState[9];
                this.healthSlot = this.savedState[10];
                LevelData.stopIndex = this.savedState[11];
                this.direction = this.savedState[12];
                this.lastState = this.savedState[13];
                this.waveIndex = this.savedState[14];
                this.healthPhase = 0;
                // The clock restarts at the previous stop's time, so the restored stopIndex must
                // be at least 1; for example, saved stop 22 gives elapsed eventTimes[21].
                LevelData.elapsed = LevelData.eventTimes[LevelData.stopIndex - 1];
                // Overwrites the sequence and path indices just restored, aligning both with the
                // restored finishedCount.
                ActorController.sequenceIndex = this.finishedCount;
                // A run with 7 finished actors, for example, resumes both indices at 7.
                ActorController.pathIndex = this.finishedCount;
            }
            else {
                // Without a snapshot, resetLevel also sets both intro flags, so the intro plays
                // again.
                this.resetLevel();
            }
        }
    }
    
    private void resetLevel() {
        Screen.gameRunning = true;
        // A count of 3 or more goes back to 0, while lower counts carry over to the new run.
        if (this.continuesUsed >= 3) {
            this.continuesUsed = 0;
        }
        this.leftTrain.setTranslation(-109.0f, 0.0f, -111.0f);
        this.rightTrain.setTranslation(115.0f, 0.0f, -139.0f);
        // The crosshair is centred: on a 240 by 320 screen it goes to (120, 160).
        GameCanvas2.crosshairX = Globals.screenWidth >> 1;
        GameCanvas2.crosshairY = Globals.screenHeight >> 1;
        GameCanvas2.hitFlashState = 1;
        GameCanvas2.heroModel.node.setRenderingEnable(true);
        // Both flags set makes updateLevel replay the intro.
        GameCanvas2.isTransitioning = true;
        // The hero is turned and placed again here because the intro expects its starting pose.
        GameCanvas2.introPlaying = true;
        GameCanvas2.heroModel.rotateY(-270.0f, 0.0f, 1.0f, 0.0f);
        GameCanvas2.heroModel.setTranslation(6.0f, 0.0f, 83.0f);
        this.orbitFrames = 0;
        this.orbitPhase = 0.0f;
        ((Group)this.leftTrain.node).getChild(3).setTranslation(0.0f, 0.0f, 0.0f);
        ((Group)this.leftTrain.node).getChild(4).setTranslation(0.0f, 0.0f, 0.0f);
        ((Group)this.ticketCounter.node).getChild(1).setTranslation(0.0f, 0.0f, 0.0f);
        ((Group)this.ticketCounter.node).getChild(2).setTranslation(0.0f, 0.0f, 0.0f);
        ((Group)this.leftTrain.node).getChild(7).setTranslation(0.0f, 0.0f, 0.0f);
        ((Group)this.leftTrain.node).getChild(8).setTranslation(0.0f, 0.0f, 0.0f);
        ((Group)this.rightTrain.node).getChild(5).setTranslation(0.0f, 0.0f, 0.0f);
        ((Group)this.rightTrain.node).getChild(6).setTranslation(0.0f, 0.0f, 0.0f);
        // The door children are set back to rest just above, because their relative translates add
        // up across a run; the timers, flags and offsets below reset the state that drives them.
        this.leftTrainTimer = 0;
        this.rightTrainTimer = 0;
        this.leftTrainActive = false;
        this.rightTrainActive = false;
        this.counterActive = false;
        this.counterOffset = 0.0f;
        this.leftTrainOffset = 0.0f;
        this.leftTrainSecondDoorOffset = 0.0f;
        this.rightTrainSlide = 0.0f;
        this.collider = null;
        // resetLevel sets direction to 0, while the field starts at 1 before the constructor calls
        // this.
        this.direction = 0;
        this.lastState = -1;
        this.healthStep = 0;
        this.healthPhase = 0;
        this.bonusPhase = 0;
        this.bonusStep = 0;
        this.shieldStep = 0;
        this.shieldSlot = 11;
        this.crosshairVisible = true;
        this.weaponVisible = true;
        this.weaponPickupShown = false;
        this.healthPickupShown = false;
        this.missionOutcome = 0;
        this.countdownX = 252;
        this.bonusSlot = 11;
        this.foeUpFrames = 0;
        this.primaryShots = 0;
        this.civiliansShot = 0;
        this.killCount = 0;
        this.finishedCount = 0;
        this.waveEndCount = 0;
        GameLoop.stageScreen.civilianCount = 0;
        this.waveSpawned = false;
        this.points = 0;
        ActorController.finishedActorCount = 0;
        ActorController.sequenceIndex = 0;
        ActorController.pathIndex = 0;
        ActorController.spawnCount = 0;
        // healthSlot goes back to the first collection case, 11.
        this.healthSlot = 11;
        // Shadows are cleared on the slots of the last wave before waveSize is zeroed, since after
        // that the loop would cover no slots.
        for (int i = 0; i < this.waveSize; ++i) {
            this.slots[i].shadow = null;
        }
        this.waveSize = 0;
        // The primary weapon is made active with a full clip of 8, the same value key 2048 sets.
        GameCanvas2.activeWeaponModel = GameCanvas2.primaryWeaponModel;
        Screen.primaryClip = 8;
        // Clearing the pickup matrices means the next placement call starts from identity rather
        // than from the last flight or spin.
        this.healthPickup.resetMatrix();
        this.bonusWeaponPickup.resetMatrix();
        this.shieldPickup.resetMatrix();
    }
}
