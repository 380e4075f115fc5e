/*
 * Runs level four of a rail shooter: the constructor loads the foe, set, pickup and camera models,
 * then calls resetLevel to start the intro. Each frame, updateLevel either plays the intro or
 * ending while GameCanvas2.isTransitioning is set, or advances LevelData.elapsed along the camera
 * animation to the end time of the current stop. At each stop end it calls spawnWave and holds the
 * camera (speed 0) until the superclass reports the wave cleared. Turn stops instead rotate a
 * level child and keep moving. Pickups pass through phases set by spawnWave, updateLevel and
 * handleKeys. handleKeys also spends ammo, reloads and restarts from the checkpoint that
 * applyHealthEffect stores, while renderScene draws whatever the flags allow.
 */
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;

public final class Level4Screen extends Screen
{
    /**
     * Created the first time a pickup starts tracking and added to the screen once, so later
     * pickups reuse the same marker. spawnWave and resetLevel drop the reference without removing
     * the item.
     */
    private Collider pickupMarker;
    /**
     * Effect code that spawnWave passes to applyHealthEffect on a health stop, then increments: 0
     * places the first health pickup and 1 the second. resetLevel sets it to 0, and a checkpoint
     * restore reads it back from savedState[8].
     */
    private int healthSpawnCount;
    /**
     * Phase of the health pickup, 0 to 4, in the state machine described in spawnWave. handleKeys
     * moves it from 2 to 3 when the pickup is shot.
     */
    private int healthPhase;
    /**
     * Effect code passed to applyHealthEffect when a health pickup is collected. The constructor's
     * resetLevel call replaces this 10 with 11, and codes 10 to 15 each heal, so the first five
     * collections heal.
     */
    private int healthIndex = 10;
    /**
     * Effect code passed to applyBonusEffect on collection. Only 11 grants the weapon, and after
     * one collection this is 12 until resetLevel sets it back to 11.
     */
    private int weaponIndex = 11;
    /**
     * Only 11 refills energy. After one shield pickup this becomes 12, until resetLevel sets it
     * back to 11.
     */
    private int shieldIndex = 11;
    /**
     * Phase of the weapon pickup, with the same 0 to 4 meaning as healthPhase.
     */
    private int weaponPhase;
    /**
     * Phase of the shield pickup. Its flight in updateLevel also requires foeDown.
     */
    private int shieldPhase;
    /**
     * Placement code for applyBonusEffect, counted once per weapon stop. Only 0 has a case, so
     * only the first weapon stop places the model.
     */
    private int bonusCount;
    /**
     * Placement code for applyShieldEffect, counted once per shield stop. Only 0 places and hides
     * the model.
     */
    private int shieldCount;
    /**
     * Animated camera loaded from its own file. cameraRig.updateAnimated samples it at
     * LevelData.elapsed, so moving elapsed forward or back moves the view along the rail.
     */
    private Camera camera;
    /**
     * Latched from isMovingStop when a stop end is reached, and cleared once the turning wave has
     * been spawned, so a true result is not lost between frames.
     */
    private boolean canAdvance;
    /**
     * Frame countdown started when GameCanvas2.playerHit is set. It runs from 12 down, and resets
     * to 12 when it reaches 1.
     */
    private int cameraRefreshTimer = 12;
    /**
     * 0 means normal play. 1 means the low-health tilt is running or finished, waiting for the
     * player to recover.
     */
    private int knockdownState;
    /**
     * Degrees the view has been rolled about its z axis during the knockdown. Recovery undoes it
     * all in one rotation.
     */
    private float rollAngle;
    /**
     * Index of the levelModel child rotated at the next turning stop. It is incremented before
     * use, so the first turn rotates child 1 and the seventeenth rotates child 17.
     */
    private int childIndex;
    private Sprite3D levelModel = null;
    private Sprite3D healthModel = null;
    private Sprite3D weaponModel = null;
    private Sprite3D shieldModel = null;
    private int spinCounter = 0;
    /**
     * Orbit angle in radians for the intro camera. The orbit ends at 3.2, just past half a turn.
     */
    private float spinAngle = 0.0f;
    /**
     * Screen point from initTracking: index 0 is x and index 1 is y. It stays null until a pickup
     * starts tracking. handleKeys reads it only in phase 2, which begins only after initTracking
     * has run.
     */
    private int[] minBounds;
    private int[] maxBounds;
    /**
     * Checkpoint snapshot written by applyHealthEffect case 9. Each value is cast to byte, so only
     * values within -128 to 127 come back unchanged.
     */
    private byte[] savedState = new byte[20];

    Level4Screen()
    {
        // Clears the shared model slots this level does not load, so a kind above 4 finds null
        // here rather than a model left from an earlier screen.
        GameCanvas2.enemyModels[5] = null;
        GameCanvas2.enemyModels[6] = null;
        GameCanvas2.enemyModels[7] = null;
        GameCanvas2.enemyModels[0] = new Sprite3D(M3gUtils.loadSceneNode("/common/Foe_A.m3g"));
        GameCanvas2.enemyModels[2] = new Sprite3D(M3gUtils.loadSceneNode("/common/Foe_C.m3g"));
        GameCanvas2.enemyModels[1] = new Sprite3D(M3gUtils.loadSceneNode("/common/Foe_B.m3g"));
        GameCanvas2.enemyModels[4] = new Sprite3D(M3gUtils.loadSceneNode("/common/Foe_D.m3g"));
        // The NPC goes into slot 3. updateLevel ticks kind 3 with tickCivilian instead of
        // tickScoring.
        GameCanvas2.enemyModels[3] = new Sprite3D(M3gUtils.loadSceneNode("/common/NPC.m3g"));
        M3gUtils.applyTexture(GameCanvas2.enemyModels[0].node, "/common/Foe_A_Txt.png");
        M3gUtils.applyTexture(GameCanvas2.enemyModels[2].node, "/common/Foe_C_Txt1.png");
        M3gUtils.applyTextureToMeshes(GameCanvas2.enemyModels[1].node, "/common/Foe_B_Txt.png", 3, 4, true);
        // Each foe model gets the shared muzzle flash appearance. The NPC in slot 3 is not given
        // one.
        Screen.showFlashMesh(GameCanvas2.enemyModels[0], GameCanvas2.muzzleFlashAppearance);
        Screen.showFlashMesh(GameCanvas2.enemyModels[2], GameCanvas2.muzzleFlashAppearance);
        Screen.showFlashMesh(GameCanvas2.enemyModels[1], GameCanvas2.muzzleFlashAppearance);
        Screen.showFlashMesh(GameCanvas2.enemyModels[4], GameCanvas2.muzzleFlashAppearance);
        M3gUtils.applyTexture(GameCanvas2.enemyModels[0].node, "/common/Foe_A_Txt1.png");
        M3gUtils.applyTexture(GameCanvas2.enemyModels[2].node, "/common/Foe_C_Txt2.png");
        this.levelModel = new Sprite3D(M3gUtils.loadSceneNode("/Level4/Level4FF_set.m3g"));
        this.healthModel = new Sprite3D(M3gUtils.loadSceneNode("/common/Health.m3g"));
        this.weaponModel = new Sprite3D(M3gUtils.loadSceneNode("/common/bonusWeapon.m3g"));
        this.shieldModel = new Sprite3D(M3gUtils.loadSceneNode("/common/shield.m3g"));
        // The camera's animation track drives the whole rail. Its time is LevelData.elapsed,
        // compared against LevelData.eventTimes.
        this.camera = M3gUtils.loadActiveCamera("/Level4/Level4FF_Cam.m3g");
        GameLoop.background.setColor(8372468);
        // Must run last, because it resets the pickup matrices and reorients levelModel children,
        // and those models are loaded only above.
        resetLevel();
    }

    /**
     * Builds the wave for the current waveIndex from LevelData and arms any pickup tied to the current
     * stage. A groupSizes entry of -1 means no wave, and the method returns before touching slots.
     */
    private void spawnWave()
    {
        pickupMarker = null;
        // foeDown is set again in updateLevel only when a slot reaches state 4 while the camera is
        // stopped. The shield flight needs that.
        foeDown = false;
        // Compares the previous finishedCount and waveEndCount, before waveEndCount is overwritten below.
        int behind = finishedCount < waveEndCount ? 1 : 0;
        // Returning here also skips the pickup arming further down, so the pickup flags and phases
        // keep their values from the previous wave.
        if (LevelData.groupSizes[waveIndex] == -1) return;
        // The wave's end count is the start count plus its size. For example, finishedCount 4 and
        // a group of 3 give waveEndCount 7.
        waveEndCount  = LevelData.groupSizes[waveIndex] + finishedCount;
        waveSize    = LevelData.groupSizes[waveIndex];
        // chainSpawn is true for waves 6, 7, 10 and 27 only. Every other wave clears it.
        chainSpawn = waveIndex == 6 || waveIndex == 7
            || waveIndex == 10 || waveIndex == 27;
        // If the previous wave ended before its end count, the start jumps to the new end count.
        // For example, finishedCount 4, old end 6 and new size 3 give waveEndCount 7, so
        // finishedCount also becomes 7 and the slots read path indices from 21.
        if (behind != 0) {
            finishedCount = waveEndCount;
        }

        // Each slot uses one enemyTypes entry at ActorController.sequenceIndex, so a wave of 3
        // advances the sequence by 3.
        for (int slot = 0; slot < waveSize; slot++)
        {
            int pos  = finishedCount + slot;
            // kind indexes enemyModels. Only 0 to 4 are loaded by this screen, so enemyTypes entries
            // used here must be 1 to 5, or body is null.
            int kind = LevelData.enemyTypes[ActorController.sequenceIndex] - 1;
            slots[slot].kind  = kind;
            slots[slot].body  = GameCanvas2.enemyModels[kind];
            slots[slot].body.resetMatrix();
            // Path positions are spaced three entries apart. For example, finishedCount 4 and slot 2 read
            // path index 18.
            slots[slot].setPositionFromPath(pos * 3);

            // Maps model kind to the phase setup: Foe_A (0) gets -1, NPC (3) gets 4, Foe_D (4)
            // gets 5, Foe_C (2) gets 3, and Foe_B (1) falls through to 1.
            if (kind == 0 || kind == 5) {
                slots[slot].setupPhase(-1);
            } else if (kind == 3) {
                slots[slot].setupPhase( 4);
            } else if (kind == 4) {
                slots[slot].setupPhase( 5);
            } else if (kind == 2) {
                slots[slot].setupPhase( 3);
            } else {
                slots[slot].setupPhase( 1);
            }
            // Reads slot 0's translation from matrix entries 3, 7 and 11 (x, y, z). It runs on
            // every pass, but always from slot 0, so after the loop it holds the first foe's
            // position.
            GameCanvas2.targetPosition.set(slots[0].body.matrix[3], slots[0].body.matrix[7], slots[0].body.matrix[11]);
            ActorController.sequenceIndex++;
        }

        // Pickup state machine shared by health, weapon and shield: 1 armed, 2 tracked on screen,
        // 3 shot and flying to the camera, 4 collected. Entering 1 also sets the render flag that
        // renderScene checks.
        this.healthPhase = 0;
        // This test reads stopIndex before updateLevel increments it, so it refers to the stop
        // just reached. Stop 24 gets count 0 and is placed at (86, 2, -55). Stop 40 gets count 1,
        // faces the camera and sits at (70, 0, -80).
        if (LevelData.stopIndex == 24 || LevelData.stopIndex == 40) {
            // healthSpawnCount 0 places the first health pickup and 1 places the second. The same switch
            // uses 9 and 10 to 15 for other effects, so these ranges must not meet.
            this.applyHealthEffect(this.healthSpawnCount);
            this.healthSpawnCount++;
            this.healthPhase = 1;
            healthPickupShown = true;
        } else {
            healthPickupShown = false;
        }

        this.weaponPhase = 0;
        // Stop 9 arms the weapon pickup. bonusCount 0 places the model at (22, 3, -103).
        if (LevelData.stopIndex == 9) {
            this.applyBonusEffect(this.bonusCount);
            this.bonusCount++;
            this.weaponPhase = 1;
            weaponPickupShown = true;
        } else {
            weaponPickupShown = false;
        }

        this.shieldPhase = 0;
        // Stop 31 arms the shield. There is no else branch, so in this class shieldPickupShown
        // becomes false only when the shield is collected.
        if (LevelData.stopIndex == 31) {
            this.applyShieldEffect(this.shieldCount);
            this.shieldCount++;
            this.shieldPhase = 1;
            shieldPickupShown = true;
        }

    }

    /**
     * slot is a slot index, not a key code. Slots without a body are skipped.
     */
    public final void faceSlot(int slot )
    {
        if (slots[slot].body != null) slots[slot].faceTarget();
    }

    /**
     * Exactly the stages whose levelModel child is rotated in updateLevel. Both lists must change
     * together. That makes 17 stages, so childIndex reaches 17, and resetLevel resets children 0
     * to 17.
     */
    final boolean isMovingStop()
    {
        if (LevelData.stopIndex != 1 && LevelData.stopIndex != 5 && LevelData.stopIndex != 7 && LevelData.stopIndex != 10 && LevelData.stopIndex != 17 && LevelData.stopIndex != 20 && LevelData.stopIndex != 22 && LevelData.stopIndex != 26
                && LevelData.stopIndex != 28 && LevelData.stopIndex != 32 && LevelData.stopIndex != 34 && LevelData.stopIndex != 36 && LevelData.stopIndex != 38
                && LevelData.stopIndex != 43 && LevelData.stopIndex != 45 && LevelData.stopIndex != 47 && LevelData.stopIndex != 49) {
            return false;
        }
        return true;
    }

    /**
     * Called once per frame. Intro and ending run while isTransitioning is set. Otherwise gameplay
     * runs, but only while gameRunning is set. The weapon model's child visibility at the end is
     * set on every call, whichever branch ran.
     */
    final void updateLevel()
    {
        if (GameCanvas2.isTransitioning)
        {
            if (GameCanvas2.introPlaying)
            {
                // Intro part one: the camera animation runs to 200 ms. Then the hero animation
                // plays at 1.6 times frame time until frame 4600, and setting speed 0 passes
                // control to the orbit.
                if (speed == 1)
                {
                    // Runs only on the first intro frame, while elapsed is still 0, and places the
                    // hero once before the camera starts.
                    if (LevelData.elapsed == 0)
                    {
                        GameCanvas2.heroModel.resetMatrix();
                        GameCanvas2.heroModel.rotateY(90.0f, 0.0f, 1.0f, 0.0f);
                        GameCanvas2.heroModel.setOffset(0.0f, 0.0f, -6.0f);
                    }

                    // elapsed can overshoot 200 by up to one frame time. The next frame then
                    // switches to the hero animation.
                    if (LevelData.elapsed < 200)
                    {
                        LevelData.elapsed += GameLoop.frameTimeMillis;
                        GameLoop.cameraRig.updateAnimated(camera, LevelData.elapsed);
                    }
                    else
                    {
                        heroCutscene = true;
                        GameCanvas2.heroModel.sequenceIndex = 1;
                        GameCanvas2.heroModel.applyOnce();
                        GameCanvas2.heroModel.updateAnimation(GameLoop.frameTimeMillis * 1.6f);
                        if (GameCanvas2.heroModel.frame >= 4600) speed = 0;
                    }
                }
                else if (speed == 0)
                {
                    // Orbit the camera around the hero during the intro
                    spinCounter += 2;
                    // The camera sits 10 units from the hero horizontally and 4 above. At angle 0
                    // the offset is (0, 4, -10), and near 3.2 it is about (0, 4, 10), on the far
                    // side.
                    GameLoop.cameraRig.setPosition(GameCanvas2.heroModel.matrix[3] + 10 * -(float) Math.sin(spinAngle), GameCanvas2.heroModel.matrix[7] + 4, GameCanvas2.heroModel.matrix[11] + 10 * -(float) Math.cos(spinAngle));
                    GameLoop.cameraRig.lookAt(GameCanvas2.heroModel.matrix[3], GameCanvas2.heroModel.matrix[7], GameCanvas2.heroModel.matrix[11]);
                    // At 0.002 radians per millisecond, the orbit reaches 3.2 after 1600 ms of
                    // frame time.
                    spinAngle += GameLoop.frameTimeMillis * 0.002f;

                    // Ends the intro and restores speed 1. LevelData.elapsed keeps the value
                    // reached in the intro, so the rail resumes from there.
                    if (spinAngle >= 3.2f)
                    {
                        GameCanvas2.isTransitioning = false;
                        GameCanvas2.introPlaying = false;
                        speed = 1;
                        heroCutscene = false;
                        GameCanvas2.heroModel.resetMatrix();
                    }
                }

            }
            else if (LevelData.stopIndex >= 51 && this.killCount == 50)
            {
                heroCutscene = true;
                if (endingPending)
                {
                    hudVisible = false;
                    GameCanvas2.heroModel.setOffset(74f, 0.0f, -173f);
                    endingPending = false;
                    GameCanvas2.heroModel.playing = true;
                    GameCanvas2.heroModel.frame = 0;
                }

                // Loops the ending animation: once frame reaches 2300 it restarts at 0 before this
                // frame's time is added.
                if (GameCanvas2.heroModel.frame >= 2300) GameCanvas2.heroModel.frame = 0;
                GameCanvas2.heroModel.frame += GameLoop.frameTimeMillis;
                GameCanvas2.heroModel.updateAnimation(GameCanvas2.heroModel.frame);
            }
        }
        else
        {
            // This list must match the switch cases below. A value listed here without a case
            // keeps the previous hitTopOffset and hitBottomOffset.
            specialHitBox      = (finishedCount == 15 || finishedCount == 20 || finishedCount == 25 || finishedCount == 48 || finishedCount == 45 || finishedCount == 28 || finishedCount == 29
                                || finishedCount == 37 || finishedCount == 38);
            if (specialHitBox)
            {
                switch (finishedCount)
                {
                    case 15: hitTopOffset = 1; break;
                    case 20: hitTopOffset = 1; break;
                    case 25: hitTopOffset = 1; break;
                    case 28: hitTopOffset = 1; break;
                    case 29: hitTopOffset = -1; break;
                    case 37: hitTopOffset = 1; break;
                    case 38: hitTopOffset = 1; break;
                    case 48: hitTopOffset = -1; break;
                    // Only case 45 sets hitBottomOffset. The other listed cases keep the existing
                    // value, which is 0 after any frame spent outside the list.
                    case 45: 
                        hitTopOffset = -4; 
                        hitBottomOffset = -2; break;
                }
            }
            else {
                hitTopOffset = 0;
                hitBottomOffset = 0;
            }
            if (Screen.gameRunning)
            {
                try
                {
                    // speed 1 moves the camera along the rail, 0 holds it at a stop end, and 2
                    // plays it backwards.
                    if (speed == 1)
                    {
                        // eventTimes holds cumulative stage end times. elapsed is clamped to the
                        // current stage's end, so the camera stops exactly there before the stage
                        // advances.
                        if (LevelData.elapsed < LevelData.eventTimes[LevelData.stopIndex])
                        {
                            if (waveSpawned)  {
                                faceSlot(0 );
                            }
                            // Example of the clamp: elapsed 980, a frame of 40 and a stop end of
                            // 1000 give 1020, which is clamped to 1000.
                            if ((LevelData.elapsed += GameLoop.frameTimeMillis) > LevelData.eventTimes[LevelData.stopIndex])
                            {
                                LevelData.elapsed = LevelData.eventTimes[LevelData.stopIndex];
                            }
                            GameLoop.cameraRig.updateAnimated(camera, LevelData.elapsed);
                        }
                        else if (LevelData.elapsed < LevelData.eventTimes[LevelData.eventTimes.length - 1])
                        {
                            if (LevelData.stopIndex == LevelData.eventTimes.length) LevelData.stopIndex = 0;

                            if (!canAdvance)
                            {
                                canAdvance  = isMovingStop();
                            }

                            // Turning stops spawn their wave but keep speed 1, so the camera
                            // carries on without waiting for the wave to clear.
                            if (canAdvance)
                            {
                                spawnWave();
                                slots[0].state    = 1;
                                childIndex++;
                                // Each turning stop rotates its level child about y: -50 degrees
                                // for the first group, 40 for the second, and -105 at stop 7.
                                if (LevelData.stopIndex == 1 || LevelData.stopIndex == 20 || LevelData.stopIndex == 26 || LevelData.stopIndex == 34 || LevelData.stopIndex == 36 || LevelData.stopIndex == 43 || LevelData.stopIndex == 49)
                                {
                                    ((Group) levelModel.node).getChild(childIndex).postRotate(-50.0f, 0.0f, 1.0f, 0.0f);
                                } else if (LevelData.stopIndex == 5 || LevelData.stopIndex == 10 || LevelData.stopIndex == 17 || LevelData.stopIndex == 22 || LevelData.stopIndex == 28 || LevelData.stopIndex == 32 || LevelData.stopIndex == 38 || LevelData.stopIndex == 45 || LevelData.stopIndex == 47) {
                                    ((Group) levelModel.node).getChild(childIndex).postRotate(40.0f, 0.0f, 1.0f, 0.0f);
                                }
                                else if (LevelData.stopIndex == 7)
                                {
                                    ((Group) levelModel.node).getChild(childIndex).postRotate(-105.0f, 0.0f, 1.0f, 0.0f);
                                }
                                speed    = 1;
                                foesActive = 1;
                                waveSpawned        = true;
                                canAdvance = false;
                            }
                            else
                            {
                                // waveSpawned guards against spawning the same wave twice while the camera
                                // waits.
                                if (!waveSpawned)
                                {
                                    spawnWave();
                                    slots[0].state        = 1;

                                    waveSpawned            = true;
                                }

                                foesActive     = 1;
                                // speed 0 holds the camera at this stage's end. It resumes when
                                // waveCleared is seen below, which also clears waveSpawned and
                                // moves waveIndex on to the next wave.
                                speed     = 0;
                            }

                            // Runs in both branches. Incrementing stopIndex makes the next frame
                            // compare elapsed against the following stop's end time.
                            faceSlot(0 );
                            LevelData.stopIndex++;
                        }
                        else
                        {
                            // The rail is finished: outcome 1, building 5 unlocked, and the score
                            // stored in slot 4. The stage screen scrolls to that building, for
                            // example to -1200 for a 240-pixel-wide screen.
                            missionOutcome = 1;
                            GameCanvas2.isTransitioning = true;
                            GameLoop.stageScreen.mode          = 1;
                            Globals.unlockedBuilding            = 5;
                            HighScoreStore.levelScores[4]   = points;
                            GameLoop.stageScreen.selectedBuilding = Globals.unlockedBuilding;
                            GameLoop.stageScreen.scrollX   = Globals.unlockedBuilding * -Globals.screenWidth;
                        }

                        // Keeps the held weapon at a fixed offset (1.1, -2, -4.7) in camera space.
                        // translate after setTransform applies the offset in the camera's frame.
                        GameCanvas2.activeWeaponModel.setTransform(CameraRig.transform);
                        GameCanvas2.activeWeaponModel.translate(1.1f, -2.0f, -4.7f);
                    }
                    else if (speed == 2)
                    {
                        if (LevelData.elapsed <= 0) speed = 1;
                        LevelData.elapsed -= GameLoop.frameTimeMillis;
                        GameLoop.cameraRig.updateAnimated(camera, LevelData.elapsed);
                    }

                    // Foe logic runs only while foesActive is 1. A knockdown sets it to 0, which
                    // freezes waves and pickups.
                    if (foesActive == 1)
                    {
                        try
                        {
                            super.updateLevel();
                            if (!scriptRunning)
                            {
                                // A cleared wave lets the camera move again and selects the next
                                // groupSizes entry for the following spawnWave.
                                if (waveCleared)
                                {
                                    waveSpawned    = false;
                                    waveCleared = false;
                                    waveIndex++;
                                    speed = 1;
                                }

                                // Foe_D and every other kind except the NPC go through
                                // tickScoring. Kind 3 uses tickCivilian.
                                for (int i = 0; i < waveSize; i++)
                                {
                                    if (slots[i].kind == 4) {
                                        slots[i].tickScoring();
                                    } else if (slots[i].kind != 3) {
                                        slots[i].tickScoring();
                                    } else {
                                        slots[i].tickCivilian();
                                    }

                                    // A foe down while the camera holds puts the popup right of
                                    // centre. For a 240 by 320 screen that is x 145 and y 160 + 15
                                    // - 80 = 95.
                                    if (slots[i].state == 4 && speed == 0)
                                    {
                                        popupX     = (Globals.screenWidth >> 1) + 25;
                                        popupY     = (Globals.screenHeight >> 1) + 15 - (Globals.screenHeight >> 2);
                                        foeDown = true;
                                    }

                                    // secondarySelected marks the secondary weapon, whose ammo is
                                    // secondaryRounds. Otherwise the primary weapon uses
                                    // primaryClip. A hit needs the fire code 16 and the crosshair
                                    // inside the slot's screen box, widened sideways by its reach.
                                    if (secondarySelected && Screen.secondaryRounds > 0)
                                    {
                                        if (slots[i] != null && slots[i].hitMin != null && slots[i].hitMax != null && GameCanvas2.crosshairX <= slots[i].hitMax[0] + slots[i].rightReach && GameCanvas2.crosshairX >= slots[i].hitMin[0] - slots[i].leftReach && GameCanvas2.crosshairY <= slots[i].hitMax[1] && GameCanvas2.crosshairY >= slots[i].hitMin[1] && GameScreen.pressedKeys == 16)
                                        {
                                            slots[i].bloodEffectActive  = true;
                                            slots[i].levelEffectActive = true;
                                        }
                                    } else if (!secondarySelected && Screen.primaryClip > 0 && slots[i] != null && slots[i].hitMin != null && slots[i].hitMax != null && GameCanvas2.crosshairX <= slots[i].hitMax[0] + slots[i].rightReach && GameCanvas2.crosshairX >= slots[i].hitMin[0] - slots[i].leftReach && GameCanvas2.crosshairY <= slots[i].hitMax[1] && GameCanvas2.crosshairY >= slots[i].hitMin[1] && GameScreen.pressedKeys == 16 && Screen.primaryClip > 0)
                                    {
                                        slots[i].bloodEffectActive  = true;
                                        slots[i].levelEffectActive = true;
                                    }
                                }
                            }

                            float        dist;
                            Vector3      dir;
                            // Pickups fly towards the camera once they have been shot
                            if (this.healthPhase == 1)
                            {
                                this.healthPhase = 2;
                                this.initTracking(this.healthModel);
                            }
                            else if (this.healthPhase == 3)
                            {
                                // Points from 1 unit above the pickup towards the camera. The
                                // pickup moves 6 units per frame, whatever the frame time.
                                dir   = new Vector3(GameLoop.cameraRig.matrix[3] - this.healthModel.matrix[3], GameLoop.cameraRig.matrix[7] - (this.healthModel.matrix[7] + 1f), GameLoop.cameraRig.matrix[11] - this.healthModel.matrix[11]);
                                dist  = dir.length();
                                dir.normalize();
                                this.healthModel.matrix[3]    += dir.x * 6f;
                                this.healthModel.matrix[7]    += dir.y * 6f;
                                this.healthModel.matrix[11]   += dir.z * 6f;
                                // Health, weapon and shield are caught within 3, half a step.
                                if (dist <= 3f)
                                {
                                    this.healthPhase = 4;
                                    healthPickupShown      = false;
                                    // The first collection passes 11, which adds 50 health. Later
                                    // ones pass 12 to 15, which heal the same way.
                                    this.applyHealthEffect(this.healthIndex);
                                    this.healthIndex++;
                                }
                            }

                            if (this.weaponPhase == 1)
                            {
                                this.weaponPhase = 2;
                                this.initTracking(this.weaponModel);
                            }
                            else if (this.weaponPhase == 3)
                            {
                                dir   = new Vector3(GameLoop.cameraRig.matrix[3] - this.weaponModel.matrix[3], GameLoop.cameraRig.matrix[7] - (this.weaponModel.matrix[7] + 1f), GameLoop.cameraRig.matrix[11] - this.weaponModel.matrix[11]);
                                dist  = dir.length();
                                dir.normalize();
                                this.weaponModel.matrix[3]  += dir.x * 6f;
                                this.weaponModel.matrix[7]  += dir.y * 6f;
                                this.weaponModel.matrix[11] += dir.z * 6f;
                                if (dist <= 3f)
                                {
                                    this.weaponPhase     = 4;
                                    weaponPickupShown = false;
                                    // The first collection passes 11 and grants the secondary
                                    // weapon. Later codes have no case.
                                    this.applyBonusEffect(this.weaponIndex);
                                    this.weaponIndex++;
                                }
                            }

                            if (this.shieldPhase == 1)
                            {
                                this.shieldPhase = 2;
                                this.initTracking(this.shieldModel);
                            }
                            else if (this.shieldPhase == 3 && foeDown)
                            {
                                this.shieldModel.node.setRenderingEnable(true);
                                dir   = new Vector3(GameLoop.cameraRig.matrix[3] - this.shieldModel.matrix[3], GameLoop.cameraRig.matrix[7] - (this.shieldModel.matrix[7] + 1f), GameLoop.cameraRig.matrix[11] - this.shieldModel.matrix[11]);
                                dist  = dir.length();
                                dir.normalize();
                                this.shieldModel.matrix[3]  += dir.x * 6f;
                                this.shieldModel.matrix[7]  += dir.y * 6f;
                                this.shieldModel.matrix[11] += dir.z * 6f;
                                if (dist <= 3f)
                                {
                                    this.shieldPhase  = 4;
                                    shieldPickupShown = false;
                                    // The first collection passes 11 and refills energy to 100.
                                    this.applyShieldEffect(this.shieldIndex);
                                    this.shieldIndex++;
                                }
                            }

                            // The hit flag stays set for 11 frames. Then the camera is snapped
                            // back to the rail pose at elapsed.
                            if (GameCanvas2.playerHit)
                            {
                                cameraRefreshTimer--;
                                // After 11 frames the camera is re-evaluated at the current
                                // elapsed time.
                                if (this.cameraRefreshTimer <= 1)
                                {
                                    this.cameraRefreshTimer   = 12;
                                    GameCanvas2.playerHit = false;
                                    GameLoop.cameraRig.updateAnimated(camera, LevelData.elapsed);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            System.out.println("Gamelevel..\t" + e);
                            e.printStackTrace();
                        }

                        if (speed == 0)
                        {
                            GameCanvas2.activeWeaponModel.setTransform(CameraRig.transform);
                            GameCanvas2.activeWeaponModel.translate(1.1f, -2.0f, -4.7f);
                        }
                    }

                    Vector3 aim    = new  Vector3(GameLoop.cameraRig.getMatrixElement(2), GameLoop.cameraRig.getMatrixElement(6), GameLoop.cameraRig.getMatrixElement(10));
                    aim.scale(-4f);
                    Vector3 offset = new  Vector3(GameLoop.cameraRig.getMatrixElement(0), GameLoop.cameraRig.getMatrixElement(4), GameLoop.cameraRig.getMatrixElement(8));
                    offset.scale(-1.5f);
                    aim.add(offset);
                    aim.add(GameLoop.cameraRig.getMatrixElement(3), GameLoop.cameraRig.getMatrixElement(7), GameLoop.cameraRig.getMatrixElement(11));

                    // Low health: tilt the view until the player recovers
                    if (GameCanvas2.health <= 20 && this.knockdownState == 0)
                    {
                        speed   = 0;
                        foesActive     = 0;
                        this.knockdownState  = 1;
                        this.rollAngle = 0.0f;
                        // Knockdowns are counted each time the tilt starts. The second foesActive
                        // assignment repeats the first.
                        knockDownCount++;
                        foesActive     = 0;
                        lockOnShown = false;
                    }

                    // continuesUsed counts recoveries. After more than three, low health enables the
                    // restart key in handleKeys instead of another tilt.
                    if (continuesUsed > 3 && GameCanvas2.health <= 20) missionOutcome = 2;
                    // The tilt runs only while fewer than four recoveries have been used. Past
                    // that, missionOutcome 2 leads to the restart path in handleKeys.
                    if (this.knockdownState == 1 && continuesUsed < 4)
                    {
                        if (this.rollAngle < 135.0f)
                        {
                            // The view rolls 0.09 degrees per millisecond, so it reaches 135
                            // degrees after about 1500 ms.
                            this.rollAngle += GameLoop.frameTimeMillis * 0.09f;
                            GameLoop.cameraRig.rotateView(GameLoop.frameTimeMillis * 0.09f, 0.0f, 0.0f, 1.0f);
                            lockOnShown = false;
                        }
                        else
                        {
                            knockedDown = true;
                            // The fire code recovers only while countdownX is between 1 and 252.
                            // Recovery sets health to 100 and countdownX to 251.
                            if (GameScreen.pressedKeys == 16 && countdownX <= 252 && countdownX > 0)
                            {
                                // Undoes the whole roll at once with the negated total angle,
                                // restoring the view's orientation before the tilt.
                                GameLoop.cameraRig.rotateView(-this.rollAngle, 0.0f, 0.0f, 1.0f);
                                this.rollAngle = 0.0f;
                                foesActive     = 1;
                                GameCanvas2.health         = 100;
                                this.knockdownState  = 0;
                                knockedDown      = false;
                                lockOnShown    = false;
                                countdownX     = 251;
                                continuesUsed++;
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Runs in every branch, each frame. State 0 hides weapon child 0. Otherwise child 0 is
        // shown and child 1 hidden.
        if (Screen.secondaryWeaponState == 0)
        {
            ((Group) weaponModel.node).getChild(0).setRenderingEnable(false);
        }
        else
        {
            ((Group) weaponModel.node).getChild(0).setRenderingEnable(true);
            ((Group) weaponModel.node).getChild(1).setRenderingEnable(false);
        }

    }

    /**
     * Draws the number 50 at the top right. The shoot prompt appears only on the first stop while
     * the camera is moving.
     */
    final void drawHud()
    {
        Screen.drawNumber(50    , Globals.screenWidth - 38, 5  );
        if (LevelData.stopIndex == 0 && speed == 1)
        {
            GameLoop.graphics.drawImage(GameLoop.stageScreen.shootImage, (Globals.screenWidth >> 1) - 16, (Globals.screenHeight >> 1) - 6, 0);
        }
    }

    /**
     * Screen bounds are taken once, at the moment tracking starts. The fire test in handleKeys does
     * not follow later camera motion. minBounds comes from a point 3 units higher, so it holds the
     * top edge.
     */
    private void initTracking(Sprite3D model )
    {
        // Uses matrix entries 0 and 8 as half extents along x and z. The left point is 3 units
        // higher, so its y gives the top edge.
        minBounds     = M3gUtils.worldToScreen(model.matrix[3] - model.matrix[0], model.matrix[7] + 3f, model.matrix[11] - model.matrix[8]);
        maxBounds     = M3gUtils.worldToScreen(model.matrix[3] + model.matrix[0], model.matrix[7], model.matrix[11] + model.matrix[8]);
        M3gUtils.worldToScreen(model.matrix[3], model.matrix[7] + 3f, model.matrix[11]);
        if (this.pickupMarker == null) {
            this.pickupMarker = new Collider( );
            addItem(this.pickupMarker);
        }
    }

    /**
     * Code 0 places the weapon pickup, and code 11 grants the weapon. Other codes do nothing.
     */
    private void applyBonusEffect(int effect )
    {
        switch (effect)
        {
        case 0:
            weaponModel.setTranslation(22f, 3f, -103f);
            break;
        case 11:
            // The first pickup unlocks the weapon with 30 ammo, and later ones add 30. secondaryWeaponState
            // 1 marks it unlocked for updateLevel's model children.
            if (Screen.secondaryWeaponState == 0) {
                equipSecondaryWeapon( );
                Screen.secondaryRounds = 30;
            }
            else
            {
                Screen.secondaryRounds += 30;
            }
            Screen.secondaryWeaponState = 1;
            break;
        }
    }

    /**
     * Code 0 faces the shield toward the camera, hides it and places it at (85, 0, -87). Code 11
     * refills energy. Other codes do nothing.
     */
    private void applyShieldEffect(int effect )
    {
        switch (effect)
        {
        case 0:
            Screen.faceCamera(shieldModel);
            shieldModel.node.setRenderingEnable(false);
            shieldModel.setTranslation(85f, 0.0f, -87f);
            break;
        case 11:
            GameCanvas2.energyValue = 100;
            break;
        }
    }

    private void applyHealthEffect(int effect )
    {
        switch (effect)
        {
        case 0:
            healthModel.setTranslation(86f, 2f, -55f);
            break;
        case 1:
            Screen.faceCamera(healthModel);
            healthModel.setTranslation(70f, 0.0f, -80f);
            break;
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
            // Heals 50, capped at 90. For example, 30 becomes 80, and 60 becomes 110 and is capped
            // to 90.
            GameCanvas2.health += 50;
            if (GameCanvas2.health >= 90) GameCanvas2.health = 90;
            break;
        // Snapshot read back by handleKeys when a restart follows a checkpoint. Indices must match
        // the restore there.
        case 9:
            // Checkpoint: snapshot progress so a retry can resume here
            checkpointCount++;
            savedState[0] = (byte) foeUpFrames;
            savedState[1] = (byte) primaryShots;
            savedState[2] = (byte) killCount;
            savedState[3] = (byte) finishedCount;
            savedState[4] = (byte) waveEndCount;
            savedState[5] = (byte) ActorController.sequenceIndex;
            savedState[6] = (byte) ActorController.pathIndex;
            savedState[7] = (byte) ActorController.spawnCount;
            savedState[8] = (byte) healthSpawnCount;
            savedState[9] = (byte) stage;
            savedState[10] = (byte) healthIndex;
            savedState[11] = (byte) LevelData.stopIndex;
            savedState[12] = (byte) scriptedProps;
            savedState[14] = (byte) waveIndex;
        }
    }

    /**
     * The code 2048 reloads the primary clip to 8. The code 16 fires, spending one round of the
     * selected weapon and testing the pickups. The code 256 restarts once missionOutcome is 2.
     */
    final void handleKeys()
    {
        // Copied before the reload branch clears pressedKeys. 2048 differs from 16, so the fire
        // test is unaffected.
        int key = GameScreen.pressedKeys;
        if (GameScreen.pressedKeys == 2048) {
            Screen.primaryClip = 8;
            GameScreen.pressedKeys = 0;
        }

        if (key == 16 && !GameCanvas2.isTransitioning)
        {
            // Copies taken before the decrements below. A shot with the last round (rounds 1)
            // still counts as a pickup hit.
            int rounds = Screen.primaryClip, bonusRounds = Screen.secondaryRounds;
            if (Screen.primaryClip > 0 && !secondarySelected)
            {
                Screen.primaryClip--;
                primaryShots++;
            }

            if (Screen.secondaryRounds > 0 && secondarySelected)
            {
                Screen.secondaryRounds--;
                // The secondary clip is decremented together with the total rounds.
                Screen.secondaryClip--;
            }

            if (healthPhase == 2)
            {
                // The box is widened by 10 pixels sideways only. A hit counts only if the active
                // weapon held a round before this shot.
                boolean hit = GameCanvas2.crosshairX <= maxBounds[0] + 10 && GameCanvas2.crosshairX >= minBounds[0] - 10 && GameCanvas2.crosshairY <= maxBounds[1] && GameCanvas2.crosshairY >= minBounds[1];
                if (hit)
                {
                    if (GameCanvas2.activeWeaponModel == GameCanvas2.primaryWeaponModel && rounds > 0)
                    {
                        healthPhase  = 3;
                    }
                    else if (GameCanvas2.activeWeaponModel == GameCanvas2.secondaryWeaponModel && bonusRounds > 0)
                    {
                        healthPhase  = 3;
                    }
                }
            }

            if (this.weaponPhase == 2)
            {
                boolean hit = GameCanvas2.crosshairX <= maxBounds[0] + 10 && GameCanvas2.crosshairX >= minBounds[0] - 10 && GameCanvas2.crosshairY <= maxBounds[1] && GameCanvas2.crosshairY >= minBounds[1];
                if (hit)
                {
                    if (GameCanvas2.activeWeaponModel == GameCanvas2.primaryWeaponModel && rounds > 0)
                    {
                        this.weaponPhase = 3;
                    }
                    else if (GameCanvas2.activeWeaponModel == GameCanvas2.secondaryWeaponModel && bonusRounds > 0)
                    {
                        this.weaponPhase = 3;
                    }
                }
            }

            // The shield needs no box test or ammo. Any fire press while it is tracked starts its
            // flight.
            if (this.shieldPhase == 2)
            {
                this.shieldPhase = 3;
            }
        }

        // Restart is only offered once missionOutcome is 2, set in updateLevel after more than three
        // recoveries.
        if (GameScreen.pressedKeys == 256 && missionOutcome == 2)
        {
            // Restores play defaults: full health, no energy, the rail at time 0 and stop 0, and
            // the secondary weapon emptied with its clip at 5.
            GameCanvas2.heroModel.playing           = true;
            speed                   = 1;
            GameCanvas2.health                    = 100;
            GameCanvas2.energyValue                = 0;
            waveIndex                    = 0;
            LevelData.stopIndex                   = 0;
            LevelData.elapsed                 = 0;
            knockdownState                = 0;
            Screen.secondaryRounds               = 0;
            Screen.secondaryClip     = 5;
            // checkpointCount above zero means a checkpoint exists. Otherwise the level restarts from
            // scratch.
            if (checkpointCount > 0)
            {
                // Restore the last checkpoint
                foeUpFrames  = savedState[0];
                primaryShots       = savedState[1];
                killCount        = savedState[2];
                finishedCount       = savedState[3];
                waveEndCount   = savedState[4];
                ActorController.sequenceIndex   = savedState[5];
                ActorController.pathIndex  = savedState[6];
                ActorController.spawnCount     = savedState[7];
                healthSpawnCount   = savedState[8];
                stage      = savedState[9];
                healthIndex = savedState[10];
                LevelData.stopIndex  = savedState[11];
                scriptedProps      = savedState[12];
                waveIndex       = savedState[14];
                healthPhase  = 0;
                // Needs the restored stopIndex to be at least 1. For example, restored stop 25
                // puts elapsed at eventTimes[24], the end of the previous stop.
                LevelData.elapsed = LevelData.eventTimes[LevelData.stopIndex-1];
                // These overwrite the values just read from indices 5 and 6, so both end up equal
                // to the restored finishedCount.
                ActorController.sequenceIndex = finishedCount;
                ActorController.pathIndex = finishedCount;
            }
            else
            {
                // With no checkpoint, resetLevel also turns the intro back on, so the level
                // replays from the beginning.
                resetLevel();
            }
        }

    }

    /**
     * The level set is always drawn. Foe slots are hidden during scripted sequences. Pickups spin
     * by a fixed angle per frame, health after drawing and weapon before.
     */
    final void renderScene()
    {
        levelModel.render();
        if (!scriptRunning)
        {
            for (int i = 0; i < waveSize ; i++)
            {
                slots[i].render();
            }
        }


        if (healthPickupShown)
        {
            healthModel.render();
            healthModel.rotateY(20f, 0.0f, 1.0f, 0.0f);
        }

        if (weaponPickupShown)
        {
            weaponModel.rotateY(15f, 0.0f, 1.0f, 0.0f);
            weaponModel.render();
        }

        if (shieldPickupShown)
        {
            shieldModel.render();
        }
    }

    /**
     * After this call, renderScene and resetLevel would dereference the nulled models, so neither
     * may run again on this instance.
     */
    final void releaseModels()
    {
        for (int i = 0; i < GameCanvas2.enemyModels.length; i++)
        {
            GameCanvas2.enemyModels[i] = null;
        }
        GameCanvas2.enemyModels[0] = null;
        GameCanvas2.enemyModels[1] = null;
        GameCanvas2.enemyModels[2] = null;
        GameCanvas2.enemyModels[4] = null;
        GameCanvas2.enemyModels[5] = null;
        GameCanvas2.enemyModels[6] = null;
        GameCanvas2.enemyModels[7] = null;
        weaponModel      = null;
        healthModel      = null;
        shieldModel      = null;
        camera = null;
        this.levelModel = null;
    }

    /**
     * Called by the constructor and by a restart without a checkpoint. It puts the screen back
     * into the intro and clears scores, counters and pickup state.
     */
    private void resetLevel()
    {
        Screen.gameRunning         = true;
        lockOnShown       = false;
        // Recoveries are cleared only once three or more have been used. A lower count carries
        // over.
        if (continuesUsed >= 3) continuesUsed       = 0;
        GameCanvas2.crosshairX             = Globals.screenWidth >> 1;
        GameCanvas2.crosshairY             = Globals.screenHeight >> 1;
        GameCanvas2.lockTargetX       = 0;
        GameCanvas2.lockTargetY      = 0;
        GameCanvas2.hitFlashState       = 1;
        scriptedProps        = 0;
        healthPhase = 0;
        minBounds      = null;
        maxBounds      = null;
        healthSpawnCount = 0;
        pickupMarker  = null;
        GameCanvas2.isTransitioning = true;
        GameCanvas2.introPlaying = true;
        // Turns the hero -270 degrees about y before the intro. The intro's first frame then
        // resets its matrix and sets its own pose.
        GameCanvas2.heroModel.rotateY(-270f, 0.0f, 1.0f, 0.0f);
        spinCounter = 0;
        spinAngle    = 0.0f;
        bonusCount   = 0;
        shieldCount  = 0;
        weaponPhase  = 0;
        crosshairVisible    = true;
        weaponVisible    = true;
        weaponPickupShown   = false;
        healthPickupShown     = false;
        missionOutcome          = 0;
        // 252 is the upper limit that the knockdown recovery test in updateLevel accepts.
        countdownX          = 252;
        weaponIndex    = 11;
        shieldIndex    = 11;
        foeUpFrames = 0;
        primaryShots   = 0;
        civiliansShot = 0;
        killCount        = 0;
        finishedCount       = 0;
        waveEndCount  = 0;
        GameLoop.stageScreen.civilianCount = 0;
        waveSpawned      = false;
        childIndex     = 0;
        points = 0;
        ActorController.finishedActorCount     = 0;
        ActorController.sequenceIndex    = 0;
        ActorController.pathIndex   = 0;
        ActorController.spawnCount      = 0;
        healthIndex    = 11;
        // Children 0 to 17 cover the base child and the 17 turn stages listed in isMovingStop.
        for (int i = 0; i <= 17; i++)
        {
            ((Group) levelModel.node).getChild(i).setOrientation(0.0f, 0.0f, 1.0f, 0.0f);
        }
        // Walks the previous wave's slots, so it must run before waveSize is zeroed below.
        // Otherwise the slots keep their old bodies and positions.
        for (int i = 0; i < waveSize; i++)
        {
            slots[i].shadow = null;
            slots[i].body.resetMatrix();
            slots[i].setPositionFromPath(0);
        }
        waveSize       = 0;
        // Selects the primary weapon. handleKeys compares activeWeaponModel against it when
        // testing pickup hits.
        GameCanvas2.activeWeaponModel = GameCanvas2.primaryWeaponModel;
        Screen.primaryClip    = 8;
        // Clears the pickups' transforms, so the placements in the apply methods start from
        // identity.
        shieldModel.resetMatrix();
        healthModel.resetMatrix();
        weaponModel.resetMatrix();
    }

}
