/*
 * Runs one scripted on-rails shooting level: the constructor loads the set, cars, pickups and foe
 * models, and then updateLevel advances a camera animation through the time stops in
 * LevelData.eventTimes. At each stop, spawnFoes fills the inherited slots with a wave and may
 * place a health, weapon or shield pickup or start a car route, which moveCar drives while
 * scriptRunning hides and freezes the foes. handleKeys spends ammo, hit-tests the pickups against
 * bounds that projectBonusHitBox computed on an earlier frame, and handles the restart key by
 * restoring the savedState snapshot or calling resetLevel. renderScene draws whatever these flags
 * select, and all four methods share static state in GameCanvas2, LevelData and ActorController.
 */
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;

/**
 * Fields used here but not declared here, such as slots, waveSize, speed, waveIndex,
 * finishedCount, scriptRunning and the pickup-shown flags, come from Screen, whose updateLevel
 * this class calls during foe frames.
 */
public final class LevelController
extends Screen {
    /**
     * Selects the moveCar route: 0 drives leadCar, and 1, 3 and 4 drive followCar from different
     * start indices; the value goes into the checkpoint snapshot.
     */
    private int scriptStage;
    /**
     * Even index into waypointPath holding the x of the current target, with its z at
     * waypointIndex + 1.
     */
    private int waypointIndex;
    private Sprite3D leadCar;
    private Sprite3D followCar;
    private Sprite3D cube;
    /**
     * renderScene draws leadCar for 1 and followCar for 2; any other value draws neither car.
     */
    private byte activeCar = 1;
    /**
     * Counts health pickups placed this run and selects the placement in onHealthStage, so the
     * first three health stops use positions 0, 1 and 2.
     */
    private int healthIndex;
    private int shieldIndex;
    /**
     * Pickup state machine, shared in form with weaponState and shieldState: 0 none, 1 placed and
     * waiting for its screen box, 2 hittable, 3 flying to the camera, 4 collected.
     */
    private int healthState;
    private int shieldState;
    private Collider bonusMarker;
    /**
     * Event code passed to onHealthStage when a health item is collected, then incremented; it
     * selects the healing cases rather than a placement.
     */
    private int healthCounter = 10;
    private int shieldCounter = 11;
    private int weaponCounter = 11;
    private int weaponState;
    private int weaponIndex;
    /**
     * Set when the current stop is a moving stop, so that the wave spawns while the camera keeps
     * running.
     */
    private boolean loadPending;
    private Camera camera;
    /**
     * Frames left in a hit reaction; it counts down from 12 while GameCanvas2.playerHit is set.
     */
    private int cameraTimer = 12;
    /**
     * 0 while playing normally, and 1 once low health has frozen the level and the knock-down roll
     * is running.
     */
    private int cameraLockState;
    /**
     * Degrees of roll applied to the camera during the knock-down, kept so the exact amount can be
     * undone on continue.
     */
    private float cameraAngle;
    private Sprite3D levelSet = null;
    private Sprite3D healthItem = null;
    private Sprite3D weaponItem = null;
    private Sprite3D shieldItem = null;
    private int spinTicks = 0;
    /**
     * Orbit angle in radians for the intro camera; it starts at 0 and the intro ends at -3.56.
     */
    private float spinAngle = 0.0f;
    /**
     * Screen coordinates from M3gUtils.worldToScreen, with index 0 for x and index 1 for y; they
     * stay null until a pickup reaches state 2.
     */
    private int[] bonusBoundsMin;
    private int[] bonusBoundsMax;
    // x/z pairs of the scripted car routes
    private short[] waypointPath = new short[]{-154, -153, -150, -92, -134, -65, -130, 111, -108, 128, -50, 126, -30, 101, -17, 75, -42, -85, -44, -100, 84, -100, 135, -115, 135, -65, 135, -40, 135, 0, 135, 71, 135, 109, 135, 186};
    // checkpoint snapshot restored after a game over
    private byte[] savedState = new byte[20];

    /**
     * Loads every model the level uses into the shared GameCanvas2.enemyModels slots, where slot
     * index is foe kind: 0 and 5 are Foe_A, 3 is the NPC and 6 is Foe_B, while slots 1, 2, 4 and 7
     * are cleared.
     */
    LevelController() {
        GameCanvas2.enemyModels[2] = null;
        GameCanvas2.enemyModels[1] = null;
        GameCanvas2.enemyModels[4] = null;
        GameCanvas2.enemyModels[7] = null;
        GameCanvas2.enemyModels[6] = new Sprite3D(M3gUtils.loadSceneNode("/common/Foe_B.m3g"));
        M3gUtils.applyTextureToMeshes(GameCanvas2.enemyModels[6].node, "/common/Foe_B_Txt.png", 3, 4, true);
        Screen.showFlashMesh(GameCanvas2.enemyModels[6], GameCanvas2.muzzleFlashAppearance);
        camera = M3gUtils.loadActiveCamera("/Level2/Level2_Cam.m3g");
        healthItem = new Sprite3D(M3gUtils.loadSceneNode("/common/Health.m3g"));
        weaponItem = new Sprite3D(M3gUtils.loadSceneNode("/common/bonusWeapon.m3g"));
        shieldItem = new Sprite3D(M3gUtils.loadSceneNode("/common/shield.m3g"));
        levelSet = new Sprite3D(M3gUtils.loadSceneNode("/Level2/Level2_set.m3g"));
        leadCar = new Sprite3D(M3gUtils.loadSceneNode("/Level1/car_2.m3g"));
        followCar = new Sprite3D(M3gUtils.loadSceneNode("/Level1/car_1.m3g"));
        GameCanvas2.enemyModels[0] = new Sprite3D(M3gUtils.loadSceneNode("/common/Foe_A.m3g"));
        // Slot 5 is built from a duplicate of the Foe_A node so it can carry the other texture
        // applied below while sharing the same geometry.
        GameCanvas2.enemyModels[5] = new Sprite3D((Group)GameCanvas2.enemyModels[0].node.duplicate());
        GameCanvas2.enemyModels[3] = new Sprite3D(M3gUtils.loadSceneNode("/common/NPC.m3g"));
        M3gUtils.applyTexture(GameCanvas2.enemyModels[5].node, "/common/Foe_A_Txt1.png");
        M3gUtils.applyTexture(GameCanvas2.enemyModels[0].node, "/common/Foe_A_Txt.png");
        Screen.showFlashMesh(GameCanvas2.enemyModels[0], GameCanvas2.muzzleFlashAppearance);
        Screen.showFlashMesh(GameCanvas2.enemyModels[5], GameCanvas2.muzzleFlashAppearance);
        cube = new Sprite3D(M3gUtils.loadSceneNode("/cube.m3g"));
        cube.setTranslation(-135.0f, 10.0f, -65.0f);
        // The hero's start position for the intro walk, which the intro phase of updateLevel
        // animates.
        GameCanvas2.heroModel.setOffset(-135.0f, 5.0f, -142.0f);
        GameLoop.background.setColor(8372468);
        // resetLevel must come last because it dereferences followCar, leadCar and the three
        // pickup sprites loaded above.
        resetLevel();
    }

    /**
     * Starts the wave for waveIndex at the current stop: it updates the finished counters, places
     * any pickup tied to LevelData.stopIndex, starts a car route at stops 0, 5 and 33, and then
     * assigns models and positions to slots 0..waveSize-1.
     */
    private void spawnFoes() {
        bonusMarker = null;
        foeDown = false;
        // This must be read before waveEndCount is overwritten: finishedCount is raised to the new
        // waveEndCount only if it was below the old one.
        boolean behind = finishedCount < waveEndCount;
        // -1 marks a wave with no foes. Only bonusMarker and foeDown have been cleared when it
        // returns.
        if (LevelData.groupSizes[waveIndex] == -1) {
            return;
        }
        // The wave covers slots 0..waveSize-1, and waveEndCount marks the finishedCount value at its
        // end. For example, finishedCount 4 and length 3 give waveEndCount 7.
        waveEndCount = LevelData.groupSizes[waveIndex] + finishedCount;
        waveSize = LevelData.groupSizes[waveIndex];
        // chainSpawn is true only for waves 10, 11, 22 and 39.
        chainSpawn = waveIndex == 22 || waveIndex == 11 || waveIndex == 10 || waveIndex == 39;
        if (behind) {
            finishedCount = waveEndCount;
        }
        // Health pickups appear at stops 19, 38 and 39; state 1 makes the next foe frame project
        // the item's screen box before it can be shot.
        healthState = 0;
        if (LevelData.stopIndex == 19 || LevelData.stopIndex == 38 || LevelData.stopIndex == 39) {
            Screen.faceCamera(healthItem);
            onHealthStage(healthIndex);
            healthIndex++;
            healthState = 1;
            healthPickupShown = true;
        } else {
            healthPickupShown = false;
        }
        weaponState = 0;
        if (LevelData.stopIndex == 8) {
            Screen.faceCamera(weaponItem);
            onWeaponStage(weaponIndex);
            weaponIndex++;
            weaponState = 1;
            weaponPickupShown = true;
        } else {
            weaponPickupShown = false;
        }
        shieldState = 0;
        // There is no else branch here, so on other stops shieldPickupShown keeps whatever value
        // it had.
        if (LevelData.stopIndex == 23) {
            onShieldStage(shieldIndex);
            shieldIndex++;
            shieldState = 1;
            shieldPickupShown = true;
        }
        // Setting scriptRunning makes updateLevel call moveCar instead of ticking foes and makes
        // renderScene skip the foes until the route ends.
        switch (LevelData.stopIndex) {
            // The follow car takes route stage 3 from index 16, with its first target (-42, -85);
            // that stage ends after the pairs at 16, 18 and 20.
            case 33: {
                scriptRunning = true;
                scriptStage = 3;
                activeCar = 2;
                followCar.setTranslation(-30.0f, 0.0f, -20.0f);
                followCar.resetMatrix();
                followCar.rotateY(-90.0f, 0.0f, 1.0f, 0.0f);
                waypointIndex = 16;
                break;
            }
            // waypointIndex is not set here, so the lead car route uses whatever index resetLevel
            // or a checkpoint left.
            case 0: {
                scriptRunning = true;
                leadCar.setTranslation(-154.0f, 1.9f, -153.0f);
                scriptStage = 0;
                break;
            }
            // Stage 1 starts at index 6 with target (-130, 111) and runs through the pair at index
            // 14, ending once the index passes 15.
            case 5: {
                scriptRunning = true;
                scriptStage = 1;
                activeCar = 2;
                followCar.setTranslation(-130.0f, 0.0f, -10.0f);
                followCar.rotateY(90.0f, 0.0f, 1.0f, 0.0f);
                waypointIndex = 6;
                break;
            }
            default:
                break;
        }
        // Every slot of the same kind gets the same shared Sprite3D from enemyModels, so the slots
        // share one body object rather than owning their own.
        for (int i = 0; i < waveSize; i++) {
            int sequence = finishedCount + i;
            // enemyTypes holds 1-based kinds, so a table value of 1 selects model slot 0 (Foe_A)
            // and 4 selects slot 3 (NPC).
            int kind = LevelData.enemyTypes[ActorController.sequenceIndex] - 1;
            slots[i].kind = kind;
            slots[i].body = GameCanvas2.enemyModels[kind];
            slots[i].body.resetMatrix();
            slots[i].setPositionFromPath(sequence * 3);
            // Foe_A kinds 0 and 5 start in phase -1, kinds 1 and 6 in phase 2, and every other
            // kind, including the NPC, in phase 4.
            if (kind != 0 && kind != 5) {
                if (kind != 1 && kind != 6) {
                    slots[i].setupPhase(4);
                } else {
                    slots[i].setupPhase(2);
                }
            } else {
                slots[i].setupPhase(-1);
            }
            // targetPosition always tracks slot 0's position; repeating it each pass has the same
            // result as setting it once after the loop.
            GameCanvas2.targetPosition.set(slots[0].body.matrix[3], slots[0].body.matrix[7], slots[0].body.matrix[11]);
            ActorController.sequenceIndex++;
        }
    }

    /**
     * Slots never given a body since the last spawn are skipped, so it may be called before any
     * wave exists.
     */
    public final void faceSlot(int index) {
        if (slots[index].body != null) {
            slots[index].faceTarget();
        }
    }

    /**
     * Per-frame update. During the intro it plays the walk and then the orbit. Otherwise it moves
     * the camera along the event timeline, spawns and ticks foes, animates pickups, and handles
     * low health and continues. The weapon pickup's child visibility is refreshed at the end of
     * every frame.
     */
    final void updateLevel() {
        if (GameCanvas2.isTransitioning) {
            // In the intro, speed 1 means the walk phase and speed 0 means the camera orbit; the
            // orbit sets speed back to 1 for play when it finishes.
            if (GameCanvas2.introPlaying) {
                if (speed == 1) {
                    // elapsed is 0 only on the first intro frame, so the hero turns 90 degrees
                    // once, on top of the 180 set by resetLevel.
                    if (LevelData.elapsed == 0) {
                        GameCanvas2.heroModel.rotateY(90.0f, 0.0f, 1.0f, 0.0f);
                    }
                    // The first 600 ms play the camera animation; after that the hero's walk runs at
                    // 1.6 times speed until its animation frame reaches 4600.
                    if (LevelData.elapsed < 600) {
                        LevelData.elapsed += GameLoop.frameTimeMillis;
                        GameLoop.cameraRig.updateAnimated(camera, LevelData.elapsed);
                    } else {
                        heroCutscene = true;
                        GameCanvas2.heroModel.sequenceIndex = 1;
                        GameCanvas2.heroModel.applyOnce();
                        GameCanvas2.heroModel.updateAnimation(GameLoop.frameTimeMillis * 1.6f);
                        if (GameCanvas2.heroModel.frame >= 4600) {
                            speed = 0;
                        }
                    }
                } else if (speed == 0) {
                    // intro: orbit the camera around the hero
                    spinTicks += 2;
                    // The camera sits 10 units from the hero and 5 units up, looking 1 unit below
                    // the hero's origin; at 33 ms frames spinAngle drops 0.066 per frame, so the
                    // orbit lasts about 54 frames.
                    GameLoop.cameraRig.setPosition(GameCanvas2.heroModel.matrix[3] + 10.0f * (float)Math.sin(spinAngle), GameCanvas2.heroModel.matrix[7] + 5.0f,
                            GameCanvas2.heroModel.matrix[11] + 10.0f * (float)Math.cos(spinAngle));
                    GameLoop.cameraRig.lookAt(GameCanvas2.heroModel.matrix[3], GameCanvas2.heroModel.matrix[7] - 1.0f, GameCanvas2.heroModel.matrix[11]);
                    spinAngle -= GameLoop.frameTimeMillis * 0.002f;
                    // Ends the intro: the follow car becomes visible, the transition flags clear
                    // so the next frame takes the play branch, and the hero's cutscene transform
                    // is reset.
                    if (spinAngle <= -3.56f) {
                        followCar.node.setRenderingEnable(true);
                        GameCanvas2.isTransitioning = false;
                        GameCanvas2.introPlaying = false;
                        speed = 1;
                        heroCutscene = false;
                        GameCanvas2.heroModel.resetMatrix();
                    }
                }
            }
        } else {
            // specialHitBox and the offsets below are computed before foes update, so the
            // inherited hit-box code sees the values for the current finishedCount.
            specialHitBox = finishedCount == 2 || finishedCount == 9 || finishedCount == 15 || finishedCount == 19 || finishedCount == 20 || finishedCount == 22 || finishedCount == 23
                    || finishedCount == 31 || finishedCount == 45 || finishedCount == 48 || finishedCount == 50 || finishedCount == 56 || finishedCount == 59
                    || finishedCount == 60 || finishedCount == 62 || finishedCount == 63 || finishedCount == 64 || finishedCount == 68 || finishedCount == 70
                    || finishedCount == 76;
            if (specialHitBox) {
                // finishedCount values that are in the list but have no case keep the hitTopOffset and
                // hitBottomOffset left from an earlier frame.
                switch (finishedCount) {
                    case 2: {
                        hitTopOffset = -1;
                        break;
                    }
                    case 9: {
                        hitTopOffset = -1;
                        break;
                    }
                    case 15: {
                        hitTopOffset = 1;
                        break;
                    }
                    case 20: {
                        hitTopOffset = 1;
                        break;
                    }
                    case 22: {
                        hitTopOffset = 1;
                        break;
                    }
                    case 23: {
                        hitBottomOffset = 2;
                        break;
                    }
                    case 31: {
                        hitTopOffset = 1;
                        break;
                    }
                    case 45: {
                        hitTopOffset = -1;
                        break;
                    }
                    case 48: {
                        hitTopOffset = -1;
                        break;
                    }
                    case 62: {
                        hitTopOffset = -1;
                        break;
                    }
                    case 64: {
                        hitTopOffset = -1;
                        break;
                    }
                    case 70: {
                        hitTopOffset = -1;
                        break;
                    }
                    case 76: {
                        hitTopOffset = -1;
                        break;
                    }
                    default:
                        break;
                }
            } else {
                hitTopOffset = 0;
                hitBottomOffset = 0;
            }
            // Play only runs while Screen.gameRunning is set, which resetLevel turns on.
            if (Screen.gameRunning) {
                try {
                    // speed 1 advances the camera animation, 0 holds it at a stop, and 2 plays it
                    // backwards toward time 0.
                    if (speed == 1) {
                        // The camera runs until the current stop's event time and is clamped
                        // there; for example, an event time of 5000 with elapsed 4990 and a 33 ms
                        // frame gives 5023, which is cut back to 5000 so the stop is hit exactly.
                        if (LevelData.elapsed < LevelData.eventTimes[LevelData.stopIndex]) {
                            if (waveSpawned) {
                                faceSlot(0);
                            }
                            if ((LevelData.elapsed += GameLoop.frameTimeMillis) > LevelData.eventTimes[LevelData.stopIndex]) {
                                LevelData.elapsed = LevelData.eventTimes[LevelData.stopIndex];
                            }
                            GameLoop.cameraRig.updateAnimated(camera, LevelData.elapsed);
                        } else if (LevelData.elapsed < LevelData.eventTimes[LevelData.eventTimes.length - 1]) {
                            if (LevelData.stopIndex == LevelData.eventTimes.length) {
                                LevelData.stopIndex = 0;
                            }
                            // Once set, loadPending survives until a spawn consumes it, so
                            // isMovingStop is checked once per level.
                            if (!loadPending) {
                                loadPending = isMovingStop();
                            }
                            // A moving stop spawns the wave and keeps speed 1, so foes act while
                            // the camera travels; otherwise speed 0 parks the camera until the
                            // wave is cleared.
                            if (loadPending) {
                                spawnFoes();
                                slots[0].state = 1;
                                speed = 1;
                                foesActive = 1;
                                waveSpawned = true;
                                loadPending = false;
                            } else {
                                // waveSpawned stops the wave from spawning again on the next frames while
                                // the camera is held at the same level end.
                                if (!waveSpawned) {
                                    spawnFoes();
                                    slots[0].state = 1;
                                    waveSpawned = true;
                                }
                                foesActive = 1;
                                speed = 0;
                            }
                            faceSlot(0);
                            // Moves on to the next event time, so on the next frame the camera
                            // resumes toward it once speed is 1.
                            LevelData.stopIndex++;
                        } else {
                            // elapsed reached the last event time, so the level is won: outcome 1,
                            // and mode 1 makes drawHud draw the stage screen.
                            missionOutcome = 1;
                            GameLoop.stageScreen.mode = 1;
                            // Building 2 is unlocked unless a later one already is.
                            if (Globals.unlockedBuilding <= 2) {
                                Globals.unlockedBuilding = 2;
                            }
                            HighScoreStore.levelScores[1] = points;
                            GameLoop.stageScreen.selectedBuilding = Globals.unlockedBuilding;
                            // Scrolls the stage screen to the unlocked building; for example,
                            // building 2 on a 240-pixel-wide screen gives scrollX -480.
                            GameLoop.stageScreen.scrollX = Globals.unlockedBuilding * -Globals.screenWidth;
                        }
                        // Keeps the weapon model fixed to the camera, 1.1 right, 2 down and 4.7
                        // along the camera's -z axis, which is forward.
                        GameCanvas2.activeWeaponModel.setTransform(CameraRig.transform);
                        GameCanvas2.activeWeaponModel.translate(1.1f, -2.0f, -4.7f);
                    } else if (speed == 2) {
                        if (LevelData.elapsed <= 0) {
                            speed = 1;
                        }
                        LevelData.elapsed -= GameLoop.frameTimeMillis;
                        GameLoop.cameraRig.updateAnimated(camera, LevelData.elapsed);
                    }
                    // Foe, pickup and hit handling run only while foesActive is 1; the low-health
                    // freeze clears it.
                    if (foesActive == 1) {
                        try {
                            super.updateLevel();
                            if (!scriptRunning) {
                                // waveCleared marks the wave as cleared. waveIndex moves on to the next
                                // wave, waveSpawned is cleared so it can spawn, and the camera runs again.
                                if (waveCleared) {
                                    waveSpawned = false;
                                    waveCleared = false;
                                    waveIndex++;
                                    speed = 1;
                                }
                                // Kind 3 is the NPC model and takes the civilian tick; all other
                                // kinds take the scoring tick.
                                for (int i = 0; i < waveSize; i++) {
                                    if (slots[i].kind != 3) {
                                        slots[i].tickScoring();
                                    } else {
                                        slots[i].tickCivilian();
                                    }
                                    // A foe reaching state 4 while the camera is held turns on
                                    // foeDown, which the shield pickup waits for.
                                    if (slots[i].state == 4 && speed == 0) {
                                        // Popup anchor; on a 240x320 screen it is x = 145, y = 160
                                        // + 15 - 80 = 95.
                                        popupX = (Globals.screenWidth >> 1) + 25;
                                        popupY = (Globals.screenHeight >> 1) + 15 - (Globals.screenHeight >> 2);
                                        foeDown = true;
                                    }
                                    // From stop 51, a foe going past state 4 starts the final car
                                    // route from index 22 and hides the crosshair and HUD; putting
                                    // the slot back to state 3 keeps this from repeating every
                                    // frame.
                                    if (LevelData.stopIndex >= 51 && slots[i].state > 4) {
                                        crosshairVisible = false;
                                        hudVisible = false;
                                        scriptStage = 4;
                                        activeCar = 2;
                                        followCar.setTranslation(135.0f, 0.0f, -140.0f);
                                        followCar.resetMatrix();
                                        followCar.rotateY(90.0f, 0.0f, 1.0f, 0.0f);
                                        waypointIndex = 22;
                                        moveCar();
                                        slots[i].state = 3;
                                    }
                                    // fire pressed while the crosshair is over the foe
                                    if (secondarySelected && Screen.secondaryRounds > 0) {
                                        // Hits use the foe's projected box widened by leftReach
                                        // and rightReach in x with no slack in y, and need key 16,
                                        // the same fire code handleKeys uses.
                                        if (slots[i] != null && slots[i].hitMin != null && slots[i].hitMax != null
                                                && GameCanvas2.crosshairX <= slots[i].hitMax[0] + slots[i].rightReach
                                                && GameCanvas2.crosshairX >= slots[i].hitMin[0] - slots[i].leftReach
                                                && GameCanvas2.crosshairY <= slots[i].hitMax[1]
                                                && GameCanvas2.crosshairY >= slots[i].hitMin[1] && GameScreen.pressedKeys == 16) {
                                            slots[i].bloodEffectActive = true;
                                            slots[i].levelEffectActive = true;
                                        }
                                    } else if (!secondarySelected && Screen.primaryClip > 0 && slots[i] != null && slots[i].hitMin != null
                                            && slots[i].hitMax != null && GameCanvas2.crosshairX <= slots[i].hitMax[0] + slots[i].rightReach
                                            && GameCanvas2.crosshairX >= slots[i].hitMin[0] - slots[i].leftReach
                                            && GameCanvas2.crosshairY <= slots[i].hitMax[1]
                                            && GameCanvas2.crosshairY >= slots[i].hitMin[1] && GameScreen.pressedKeys == 16
                                            && Screen.primaryClip > 0) {
                                        slots[i].bloodEffectActive = true;
                                        slots[i].levelEffectActive = true;
                                    }
                                }
                            } else {
                                // While a car script runs, foes get neither ticks nor hit tests.
                                moveCar();
                            }
                            // State 1 projects the item's screen box once and moves to 2, which
                            // handleKeys then tests; state 3 flies the item toward the camera.
                            if (healthState == 1) {
                                healthState = 2;
                                projectBonusHitBox(healthItem);
                            } else if (healthState == 3) {
                                // picked item flies towards the camera
                                Vector3 toCamera = new Vector3(GameLoop.cameraRig.matrix[3] - healthItem.matrix[3],
                                        GameLoop.cameraRig.matrix[7] - (healthItem.matrix[7] + 1.0f),
                                        GameLoop.cameraRig.matrix[11] - healthItem.matrix[11]);
                                // distance is measured before the 6-unit step; for example, from
                                // 14 units the steps give 14, 8 and then 2, which is collected on
                                // the third frame.
                                float distance = toCamera.length();
                                toCamera.normalize();
                                healthItem.matrix[3] += toCamera.x * 6.0f;
                                healthItem.matrix[7] += toCamera.y * 6.0f;
                                healthItem.matrix[11] += toCamera.z * 6.0f;
                                // Collection hides the item and applies its effect through
                                // healthCounter (11 on the first one after resetLevel), not
                                // healthIndex.
                                if (distance <= 3.0f) {
                                    healthState = 4;
                                    healthPickupShown = false;
                                    onHealthStage(healthCounter);
                                    healthCounter++;
                                }
                            }
                            // Same state machine as health, but it shares bonusBoundsMin and
                            // bonusBoundsMax, so the box projected last is the one handleKeys
                            // tests.
                            if (weaponState == 1) {
                                weaponState = 2;
                                projectBonusHitBox(weaponItem);
                            } else if (weaponState == 3) {
                                Vector3 toCamera = new Vector3(GameLoop.cameraRig.matrix[3] - weaponItem.matrix[3],
                                        GameLoop.cameraRig.matrix[7] - (weaponItem.matrix[7] + 1.0f),
                                        GameLoop.cameraRig.matrix[11] - weaponItem.matrix[11]);
                                float distance = toCamera.length();
                                toCamera.normalize();
                                weaponItem.matrix[3] += toCamera.x * 6.0f;
                                weaponItem.matrix[7] += toCamera.y * 6.0f;
                                weaponItem.matrix[11] += toCamera.z * 6.0f;
                                if (distance <= 3.0f) {
                                    weaponState = 4;
                                    weaponPickupShown = false;
                                    // Only event 11 grants the weapon, so it takes effect on the
                                    // first weapon collection after resetLevel, when weaponCounter
                                    // is still 11.
                                    onWeaponStage(weaponCounter);
                                    weaponCounter++;
                                }
                            }
                            if (shieldState == 1) {
                                shieldState = 2;
                                projectBonusHitBox(shieldItem);
                            } else if (shieldState == 3 && foeDown) {
                                // The shield stays hidden (onShieldStage case 0) and waits at
                                // state 3 until a foe has gone down while the camera was held;
                                // only then does it appear and fly in.
                                shieldItem.node.setRenderingEnable(true);
                                Vector3 toCamera = new Vector3(GameLoop.cameraRig.matrix[3] - shieldItem.matrix[3],
                                        GameLoop.cameraRig.matrix[7] - (shieldItem.matrix[7] + 1.0f),
                                        GameLoop.cameraRig.matrix[11] - shieldItem.matrix[11]);
                                float distance = toCamera.length();
                                toCamera.normalize();
                                shieldItem.matrix[3] += toCamera.x * 6.0f;
                                shieldItem.matrix[7] += toCamera.y * 6.0f;
                                shieldItem.matrix[11] += toCamera.z * 6.0f;
                                if (distance <= 3.0f) {
                                    shieldState = 4;
                                    shieldPickupShown = false;
                                    onShieldStage(shieldCounter);
                                    shieldCounter++;
                                }
                            }
                            // A hit holds for 11 frames, with the timer going from 12 down to 1,
                            // and then the camera is re-posed from elapsed, dropping any offset
                            // the hit applied.
                            if (GameCanvas2.playerHit) {
                                cameraTimer--;
                                if (cameraTimer <= 1) {
                                    cameraTimer = 12;
                                    GameCanvas2.playerHit = false;
                                    GameLoop.cameraRig.updateAnimated(camera, LevelData.elapsed);
                                }
                            }
                        }
                        catch (Exception exception) {
                            // An exception in the foe or pickup update is logged, and the frame
                            // still continues with weapon placement and the low-health checks.
                            System.out.println("Gamelevel..\t" + exception);
                            exception.printStackTrace();
                        }
                        // speed can reach 0 in this frame at the stop handling, and the speed 1
                        // branch does not place the weapon then, so it is placed here instead.
                        if (speed == 0) {
                            GameCanvas2.activeWeaponModel.setTransform(CameraRig.transform);
                            GameCanvas2.activeWeaponModel.translate(1.1f, -2.0f, -4.7f);
                        }
                    }
                    // Health of 20 or less freezes the camera and spawning once; cameraLockState keeps
                    // this from firing again until the player continues.
                    if (GameCanvas2.health <= 20 && cameraLockState == 0) {
                        speed = 0;
                        foesActive = 0;
                        cameraLockState = 1;
                        cameraAngle = 0.0f;
                        knockDownCount++;
                        foesActive = 0;
                        lockOnShown = false;
                    }
                    // After more than 3 continues, low health sets missionOutcome 2 instead, and
                    // handleKeys then accepts the restart key.
                    if (continuesUsed > 3 && GameCanvas2.health <= 20) {
                        missionOutcome = 2;
                    }
                    // low health: roll the view and wait for fire to continue
                    if (cameraLockState == 1 && continuesUsed < 4) {
                        // Rolls the view 0.09 degrees per ms and adds the same amount to
                        // cameraAngle; at 33 ms frames that is about 2.97 degrees a frame, so the
                        // roll reaches 135 in about 46 frames.
                        if (cameraAngle < 135.0f) {
                            cameraAngle += GameLoop.frameTimeMillis * 0.09f;
                            GameLoop.cameraRig.rotateView(GameLoop.frameTimeMillis * 0.09f, 0.0f, 0.0f, 1.0f);
                            lockOnShown = false;
                        } else {
                            knockedDown = true;
                            // countdownX must be in 1..252. resetLevel sets it to 252 and each continue
                            // leaves it at 251.
                            if (GameScreen.pressedKeys == 16 && countdownX <= 252 && countdownX > 0) {
                                // Undoes the whole accumulated roll in one step, which works only
                                // because cameraAngle summed exactly the increments applied above.
                                GameLoop.cameraRig.rotateView(-cameraAngle, 0.0f, 0.0f, 1.0f);
                                cameraAngle = 0.0f;
                                foesActive = 1;
                                GameCanvas2.health = 100;
                                cameraLockState = 0;
                                knockedDown = false;
                                lockOnShown = false;
                                countdownX = 251;
                                continuesUsed++;
                            }
                        }
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
        // Runs every frame, including the intro: with no secondary weapon owned, child 0 of the
        // weapon pickup is hidden; once it is owned, child 0 shows and child 1 is hidden.
        if (Screen.secondaryWeaponState == 0) {
            ((Group)weaponItem.node).getChild(0).setRenderingEnable(false);
            return;
        }
        ((Group)weaponItem.node).getChild(0).setRenderingEnable(true);
        ((Group)weaponItem.node).getChild(1).setRenderingEnable(false);
    }

    /**
     * Overlay drawn after the 3D scene: a number near the top right, the shoot prompt, and the
     * stage screen once the level has been won.
     */
    final void drawHud() {
        Screen.drawNumber(80, Globals.screenWidth - 38, 5);
        // stopIndex is 1 right after stop 0 is handled, and stop 0 is a moving stop, so the prompt
        // shows while the camera travels toward the second stop.
        if (LevelData.stopIndex == 1 && speed == 1) {
            GameLoop.graphics.drawImage(GameLoop.stageScreen.shootImage, (Globals.screenWidth >> 1) - 16, (Globals.screenHeight >> 1) - 6, 0);
        }
        if (GameLoop.stageScreen.mode == 1) {
            GameLoop.stageScreen.drawScene();
        }
        // When LogoScene.finished is false, the level's model references are released during this
        // draw.
        if (!LogoScene.finished) {
            releaseModels();
        }
    }

    /**
     * Projects a pickup's world box to screen space for handleKeys and registers one Collider for
     * the current wave.
     */
    private void projectBonusHitBox(Sprite3D sprite3D) {
        // Screen box of the item: x spans the centre plus and minus matrix[0], with the top 3
        // units above the base. The two projections feed handleKeys's hit test.
        bonusBoundsMin = M3gUtils.worldToScreen(sprite3D.matrix[3] - sprite3D.matrix[0], sprite3D.matrix[7] + 3.0f, sprite3D.matrix[11] - sprite3D.matrix[8]);
        bonusBoundsMax = M3gUtils.worldToScreen(sprite3D.matrix[3] + sprite3D.matrix[0], sprite3D.matrix[7], sprite3D.matrix[11] + sprite3D.matrix[8]);
        // Prints the projected box and crosshair to the console every time an item is projected.
        System.out.println("Bonus TGt " + bonusBoundsMax[0] + "  " + bonusBoundsMin[0] + "  "
                + bonusBoundsMax[1] + "  " + bonusBoundsMin[1] + "  " + GameCanvas2.crosshairX + "  " + GameCanvas2.crosshairY);
        // One Collider per wave, because spawnFoes clears bonusMarker.
        if (bonusMarker == null) {
            // addItem is called only when a new Collider is made, so each wave registers at most
            // one.
            bonusMarker = new Collider();
            addItem(bonusMarker);
        }
    }

    /**
     * Advances the car for the current scriptStage by one step per call, and clears scriptRunning
     * when its route passes its last waypoint index.
     */
    private void moveCar() {
        switch (scriptStage) {
            case 0: {
                // Row-major matrix elements 2, 6 and 10 form the car's local z axis, which is used
                // as its heading.
                Vector3 heading = new Vector3(leadCar.matrix[2], leadCar.matrix[6], leadCar.matrix[10]);
                heading.normalize();
                Vector3 toWaypoint = new Vector3(waypointPath[waypointIndex] - leadCar.matrix[3], 1.9f, waypointPath[waypointIndex + 1] - leadCar.matrix[11]);
                float distance = toWaypoint.length();
                toWaypoint.normalize();
                // The lead car moves a fixed 6 units per call, whatever the frame time, and
                // arrives within 6 units.
                if (distance < 6.0f) {
                    waypointIndex += 2;
                    // The lead car starts on the first pair (-154, -153), so the first call is
                    // already within 6 units and moves on to index 2 at once. Turning waits for
                    // index 2 or above, and the route ends once entries 0..5 are used.
                    if (waypointIndex >= 6) {
                        scriptRunning = false;
                    }
                }
                float alignment = Vector3.dot(heading, toWaypoint);
                if (waypointIndex > 1 && alignment > -0.9) {
                    // Turns by the orientation of the target relative to the heading times 7.2
                    // degrees (80 * 0.09), but not while the target is almost straight behind (dot
                    // product -0.9 or lower).
                    leadCar.rotateY(Vector3.orientation(heading, toWaypoint) * 80 * 0.09f, 0.0f, 1.0f, 0.0f);
                }
                leadCar.addTranslation(toWaypoint.x * 6.0f, toWaypoint.y, toWaypoint.z * 6.0f);
                return;
            }
            // The follow car moves 0.1 units per ms and arrives within 0.14 per ms; at 33 ms that
            // is a 3.3-unit step with a 4.62-unit radius, so it cannot step past a waypoint
            // unnoticed.
            case 1: {
                Vector3 heading = new Vector3(followCar.matrix[2], followCar.matrix[6], followCar.matrix[10]);
                heading.normalize();
                Vector3 toWaypoint = new Vector3(waypointPath[waypointIndex] - followCar.matrix[3], 0.0f, waypointPath[waypointIndex + 1] - followCar.matrix[11]);
                float distance = toWaypoint.length();
                toWaypoint.normalize();
                if (distance < GameLoop.frameTimeMillis * 0.14f) {
                    waypointIndex += 2;
                    if (waypointIndex > 15) {
                        scriptRunning = false;
                    }
                }
                float alignment = Vector3.dot(heading, toWaypoint);
                // Turns at 14.4 degrees per step (160 * 0.09), but only once past index 7.
                if (waypointIndex > 7 && alignment > -0.9) {
                    followCar.rotateY(Vector3.orientation(heading, toWaypoint) * 160 * 0.09f, 0.0f, 1.0f, 0.0f);
                }
                followCar.addTranslation(toWaypoint.x * (GameLoop.frameTimeMillis * 0.1f), toWaypoint.y, toWaypoint.z * (GameLoop.frameTimeMillis * 0.1f));
                // While heading for index 14 the car also yaws a further 20 degrees every call.
                if (waypointIndex == 14) {
                    followCar.rotateY(-20.0f, 0.0f, 1.0f, 0.0f);
                    return;
                }
                break;
            }
            case 3: {
                // Moves 0.05 units per ms but arrives within 0.14 per ms; at 33 ms that is a 1.65
                // step and a 4.62 radius.
                float turnStep = 10.0f;
                Vector3 heading = new Vector3(followCar.matrix[2], followCar.matrix[6], followCar.matrix[10]);
                heading.normalize();
                Vector3 toWaypoint = new Vector3(waypointPath[waypointIndex] - followCar.matrix[3], 0.0f, waypointPath[waypointIndex + 1] - followCar.matrix[11]);
                float distance = toWaypoint.length();
                toWaypoint.normalize();
                if (distance < GameLoop.frameTimeMillis * 0.14f) {
                    waypointIndex += 2;
                    if (waypointIndex > 21) {
                        scriptRunning = false;
                    }
                }
                float alignment = Vector3.dot(heading, toWaypoint);
                // This turns only on the leg toward index 18, at 30 degrees a call (turnStep * 3),
                // until heading and target are within a dot product of 0.98.
                if (waypointIndex == 18 && alignment < 0.98f) {
                    followCar.rotateY(-turnStep * 3.0f, 0.0f, 1.0f, 0.0f);
                }
                followCar.addTranslation(toWaypoint.x * (GameLoop.frameTimeMillis * 0.05f), toWaypoint.y, toWaypoint.z * (GameLoop.frameTimeMillis * 0.05f));
                return;
            }
            // Final route, started from updateLevel once a foe passes state 4 at stop 51 or later;
            // it only translates and never turns.
            case 4: {
                Vector3 heading = new Vector3(followCar.matrix[2], followCar.matrix[6], followCar.matrix[10]);
                heading.normalize();
                Vector3 toWaypoint = new Vector3(waypointPath[waypointIndex] - followCar.matrix[3], 0.0f, waypointPath[waypointIndex + 1] - followCar.matrix[11]);
                float distance = toWaypoint.length();
                toWaypoint.normalize();
                // Stage 4 keeps scriptRunning set on every call, so foes stay frozen and hidden until
                // the last waypoint is passed.
                scriptRunning = true;
                // Here the arrival radius equals the step (0.05 per ms). The route runs from index
                // 22 to index 34, where the last pair in the table starts.
                if (distance < GameLoop.frameTimeMillis * 0.05f) {
                    waypointIndex += 2;
                    if (waypointIndex > 34) {
                        scriptRunning = false;
                        // 127 matches neither 1 nor 2, so once the route ends renderScene draws
                        // neither car.
                        activeCar = 127;
                    }
                }
                followCar.addTranslation(toWaypoint.x * (GameLoop.frameTimeMillis * 0.05f), toWaypoint.y, toWaypoint.z * (GameLoop.frameTimeMillis * 0.05f));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Event 0 places the weapon pickup at the first weapon stop; event 11 applies the collected
     * weapon; other events do nothing.
     */
    private void onWeaponStage(int event) {
        switch (event) {
            case 0: {
                weaponItem.setTranslation(-96.0f, 5.0f, 58.0f);
                return;
            }
            case 11: {
                // The first secondary pickup resets the weapon and sets 20 rounds; later pickups
                // add 20. secondaryWeaponState 1 marks it as owned.
                if (Screen.secondaryWeaponState == 0) {
                    equipSecondaryWeapon();
                    Screen.secondaryRounds = 20;
                } else {
                    Screen.secondaryRounds += 20;
                }
                Screen.secondaryWeaponState = 1;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Event 0 places the shield at its stop with rendering off; event 11 is the collection, which
     * fills energy.
     */
    private void onShieldStage(int event) {
        switch (event) {
            case 0: {
                // The item is turned to face the camera before it is hidden, because updateLevel
                // only reveals it later, without turning it again.
                Screen.faceCamera(shieldItem);
                shieldItem.node.setRenderingEnable(false);
                shieldItem.setTranslation(-99.0f, 0.0f, -28.0f);
                return;
            }
            // The shield counter restarts at 11 in resetLevel, so the first shield pickup of each
            // run restores energy.
            case 11: {
                GameCanvas2.energyValue = 100;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Events 0 to 2 place the three health pickups; 9 saves a checkpoint; 10 to 15 heal; other
     * values do nothing.
     */
    private void onHealthStage(int event) {
        switch (event) {
            case 0: {
                healthItem.setTranslation(45.0f, 0.0f, 20.0f);
                return;
            }
            case 1: {
                healthItem.setTranslation(97.0f, 0.0f, -57.0f);
                return;
            }
            case 2: {
                healthItem.setTranslation(44.0f, 6.0f, -60.0f);
                return;
            }
            case 9: {
                // checkpoint reached: snapshot the level progress
                checkpointCount++;
                // Each value is narrowed to a byte, so it only restores unchanged if it lies in
                // -128..127.
                savedState[0] = (byte)foeUpFrames;
                savedState[1] = (byte)primaryShots;
                savedState[2] = (byte)killCount;
                savedState[3] = (byte)finishedCount;
                savedState[4] = (byte)waveEndCount;
                savedState[5] = (byte)ActorController.sequenceIndex;
                savedState[6] = (byte)ActorController.pathIndex;
                savedState[7] = (byte)ActorController.spawnCount;
                savedState[8] = (byte)healthIndex;
                savedState[9] = (byte)stage;
                savedState[10] = (byte)healthCounter;
                savedState[11] = (byte)LevelData.stopIndex;
                savedState[12] = activeCar;
                savedState[13] = (byte)scriptStage;
                savedState[14] = (byte)waveIndex;
                return;
            }
            // healthCounter starts at 11 after resetLevel, so at most five pickups (11..15) heal;
            // higher counts do nothing.
            case 10: 
            case 11: 
            case 12: 
            case 13: 
            case 14: 
            case 15: {
                // Adds 50 and caps at 90; for example, 60 becomes 110 and is cut to 90, while 30
                // becomes 80.
                if ((GameCanvas2.health += 50) >= 90) {
                    GameCanvas2.health = 90;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Drops the level's model references and asks for garbage collection. renderScene and the
     * pickup code dereference these fields, so no further frame of this level may run afterwards.
     */
    public final void releaseModels() {
        this.leadCar = null;
        this.followCar = null;
        this.cube = null;
        this.bonusMarker = null;
        this.camera = null;
        this.levelSet = null;
        this.cube = null;
        this.bonusMarker = null;
        this.weaponItem = null;
        this.healthItem = null;
        for (int i = 0; i < 8; i++) {
            GameCanvas2.enemyModels[i] = null;
        }
        GameCanvas2.enemyModels[0] = null;
        GameCanvas2.enemyModels[1] = null;
        GameCanvas2.enemyModels[2] = null;
        GameCanvas2.enemyModels[4] = null;
        GameCanvas2.enemyModels[5] = null;
        GameCanvas2.enemyModels[6] = null;
        GameCanvas2.enemyModels[7] = null;
        System.gc();
    }

    /**
     * Key 2048 refills the primary clip to 8, key 16 fires and hit-tests pickups, and key 256
     * restarts after a lost mission.
     */
    final void handleKeys() {
        int key = GameScreen.pressedKeys;
        // Clearing pressedKeys consumes the reload press; key was read first, so the rest of this
        // call still sees the original value.
        if (GameScreen.pressedKeys == 2048) {
            Screen.primaryClip = 8;
            GameScreen.pressedKeys = 0;
        }
        // Firing is ignored during the intro transition.
        if (key == 16 && !GameCanvas2.isTransitioning) {
            // Each shot spends ammo before the item checks below, which read the rounds held
            // before this shot.
            int rounds = Screen.primaryClip, bonusRounds = Screen.secondaryRounds;
            if (Screen.primaryClip > 0 && !secondarySelected) {
                Screen.primaryClip--;
                primaryShots++;
            }
            if (Screen.secondaryRounds > 0 && secondarySelected) {
                Screen.secondaryRounds--;
                Screen.secondaryClip--;
            }
            // Health and weapon share the last bounds taken by projectBonusHitBox, with 10 px of
            // horizontal slack. State 2 ensures they have been set.
            if (healthState == 2 && GameCanvas2.crosshairX <= bonusBoundsMax[0] + 10 && GameCanvas2.crosshairX >= bonusBoundsMin[0] - 10
                    && GameCanvas2.crosshairY <= bonusBoundsMax[1] && GameCanvas2.crosshairY >= bonusBoundsMin[1]) {
                // A pickup is taken only if the active weapon had ammo before this shot.
                if (GameCanvas2.activeWeaponModel == GameCanvas2.primaryWeaponModel && rounds > 0) {
                    healthState = 3;
                } else if (GameCanvas2.activeWeaponModel == GameCanvas2.secondaryWeaponModel && bonusRounds > 0) {
                    healthState = 3;
                }
            }
            if (weaponState == 2 && GameCanvas2.crosshairX <= bonusBoundsMax[0] + 10 && GameCanvas2.crosshairX >= bonusBoundsMin[0] - 10
                    && GameCanvas2.crosshairY <= bonusBoundsMax[1] && GameCanvas2.crosshairY >= bonusBoundsMin[1]) {
                if (GameCanvas2.activeWeaponModel == GameCanvas2.primaryWeaponModel && rounds > 0) {
                    weaponState = 3;
                } else if (GameCanvas2.activeWeaponModel == GameCanvas2.secondaryWeaponModel && bonusRounds > 0) {
                    weaponState = 3;
                }
            }
            // The shield needs no aim; any fire press while it is in state 2 arms it, and
            // updateLevel starts its flight once foeDown is set.
            if (shieldState == 2) {
                shieldState = 3;
            }
        }
        // Restart is only accepted once missionOutcome is 2, which the low-health path sets after more
        // than 3 continues.
        if (GameScreen.pressedKeys == 256 && missionOutcome == 2) {
            // Restores play state shared by both restart paths before choosing between the
            // checkpoint and a full reset.
            GameCanvas2.heroModel.playing = true;
            speed = 1;
            GameCanvas2.health = 100;
            GameCanvas2.energyValue = 0;
            waveIndex = 0;
            LevelData.stopIndex = 0;
            LevelData.elapsed = 0;
            cameraLockState = 0;
            Screen.secondaryRounds = 0;
            Screen.secondaryClip = 5;
            // checkpointCount counts checkpoints reached (onHealthStage case 9). With none, the whole
            // level restarts from resetLevel.
            if (checkpointCount > 0) {
                // continue from the last checkpoint snapshot
                foeUpFrames = savedState[0];
                primaryShots = savedState[1];
                killCount = savedState[2];
                finishedCount = savedState[3];
                waveEndCount = savedState[4];
                ActorController.sequenceIndex = savedState[5];
                ActorController.pathIndex = savedState[6];
                ActorController.spawnCount = savedState[7];
                healthIndex = savedState[8];
                stage = savedState[9];
                healthCounter = savedState[10];
                LevelData.stopIndex = savedState[11];
                activeCar = savedState[12];
                scriptStage = savedState[13];
                waveIndex = savedState[14];
                healthState = 0;
                // Restarts the camera at the previous stop's event time; this needs a saved
                // stopIndex of at least 1, because 0 would index -1.
                LevelData.elapsed = LevelData.eventTimes[LevelData.stopIndex - 1];
                // Both actor indices end up equal to finishedCount, which replaces the two bytes restored
                // just above.
                ActorController.sequenceIndex = finishedCount;
                ActorController.pathIndex = finishedCount;
                return;
            }
            resetLevel();
        }
    }

    /**
     * Draws the set, then at most one car chosen by activeCar, then the visible pickups, spinning
     * health 20 and weapon 15 degrees per frame, and finally the wave, only when no car script is
     * running.
     */
    final void renderScene() {
        levelSet.render();
        if (activeCar == 1) {
            leadCar.render();
        }
        if (activeCar == 2) {
            followCar.render();
        }
        if (healthPickupShown) {
            healthItem.render();
            healthItem.rotateY(20.0f, 0.0f, 1.0f, 0.0f);
        }
        if (weaponPickupShown) {
            weaponItem.rotateY(15.0f, 0.0f, 1.0f, 0.0f);
            weaponItem.render();
        }
        if (shieldPickupShown) {
            shieldItem.render();
        }
        // Foes are hidden for the whole car route, matching updateLevel, which does not tick them
        // then.
        if (!scriptRunning) {
            for (int i = 0; i < waveSize; i++) {
                slots[i].render();
            }
            return;
        }
    }

    /**
     * Stops 0, 5, 11 and 25 are moving stops, where the wave spawns but the camera does not halt.
     */
    final boolean isMovingStop() {
        if (LevelData.stopIndex != 0 && LevelData.stopIndex != 5 && LevelData.stopIndex != 11 && LevelData.stopIndex != 25) {
            return false;
        }
        return true;
    }

    /**
     * Puts the level back to its start: the intro is queued, the cars return to their route
     * starts, pickups, counters, scores and actor indices are zeroed, and the primary weapon is
     * reselected with a full clip.
     */
    private void resetLevel() {
        Screen.gameRunning = true;
        // The continue count is cleared only when it has reached 3 or more.
        if (continuesUsed >= 3) {
            continuesUsed = 0;
        }
        lockOnShown = false;
        GameCanvas2.crosshairX = Globals.screenWidth >> 1;
        GameCanvas2.crosshairY = Globals.screenHeight >> 1;
        GameCanvas2.hitFlashState = 1;
        // Both flags send updateLevel through the intro before play resumes.
        GameCanvas2.isTransitioning = true;
        GameCanvas2.introPlaying = true;
        GameCanvas2.heroModel.resetMatrix();
        GameCanvas2.heroModel.rotateY(180.0f, 0.0f, 1.0f, 0.0f);
        // The follow car stays hidden until the intro orbit ends and turns it back on.
        this.followCar.node.setRenderingEnable(false);
        this.spinTicks = 0;
        this.spinAngle = 0.0f;
        this.bonusMarker = null;
        // Clearing the bounds is only safe because handleKeys checks the pickup state for 2 before
        // it reads them.
        this.bonusBoundsMin = null;
        this.bonusBoundsMax = null;
        this.leadCar.resetMatrix();
        this.leadCar.setTranslation(-154.0f, 1.9f, -153.0f);
        this.followCar.resetMatrix();
        this.followCar.setTranslation(-130.0f, 0.0f, -10.0f);
        this.waypointIndex = 0;
        this.scriptStage = 0;
        this.activeCar = 1;
        this.healthIndex = 0;
        this.healthState = 0;
        this.weaponIndex = 0;
        this.weaponState = 0;
        this.shieldIndex = 0;
        crosshairVisible = true;
        weaponVisible = true;
        weaponPickupShown = false;
        healthPickupShown = false;
        missionOutcome = 0;
        countdownX = 252;
        // The counters restart at 11, the only event the weapon and shield handlers act on, and
        // one of the healing cases for health.
        this.weaponCounter = 11;
        this.shieldCounter = 11;
        foeUpFrames = 0;
        primaryShots = 0;
        civiliansShot = 0;
        killCount = 0;
        finishedCount = 0;
        waveEndCount = 0;
        points = 0;
        GameLoop.stageScreen.civilianCount = 0;
        waveSpawned = false;
        ActorController.sequenceIndex = 0;
        ActorController.pathIndex = 0;
        ActorController.spawnCount = 0;
        ActorController.finishedActorCount = 0;
        this.healthCounter = 11;
        // Uses the old waveSize to clear the last wave's shadows, so it must run before waveSize
        // is zeroed.
        for (int i = 0; i < waveSize; i++) {
            slots[i].shadow = null;
        }
        waveSize = 0;
        GameCanvas2.activeWeaponModel = GameCanvas2.primaryWeaponModel;
        Screen.primaryClip = 8;
        // Clears the pickups' rotations and positions; the next spawn at their stops places them
        // again.
        this.healthItem.resetMatrix();
        this.weaponItem.resetMatrix();
        this.shieldItem.resetMatrix();
    }
}
