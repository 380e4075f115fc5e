/*
 * Runs one level as a camera that follows an animated path and stops at segment ends, where waves
 * of foes are loaded into slots and pickups (health, bonus weapon, shield) can appear. The
 * constructor loads the models and calls reset, which raises the transition and intro flags.
 * updateLevel then plays the intro orbit, moves the camera through LevelData.eventTimes, calls
 * loadObjects at each segment end, and runs the base update and slot logic while foes are active.
 * handleKeys spends ammo, moves shot pickups into flight, and on restart either rebuilds a
 * checkpoint snapshot taken by applyHealthEvent or calls reset again. The code leans on static
 * state in LevelData, GameCanvas2, GameLoop and ActorController, so the order of these calls
 * matters.
 */
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;

public final class Level4Scene extends Screen {
    /**
     * Count of bonus pickups placed by loadObjects. It is passed to applyBonusEvent as the
     * placement index, so the first appearance uses case 0.
     */
    private int bonusCount;
    /**
     * Count of shield appearances. The first one calls applyShieldEvent(0), which hides the shield
     * and places it.
     */
    private int shieldCount;
    /**
     * Created by computeBounds and registered with addItem. loadObjects sets it to null, so every
     * wave that shows a pickup registers a new one.
     */
    private Collider collider;
    /**
     * Event index used when the bonus weapon is collected. It starts at 11 so that collection goes
     * to case 11 of applyBonusEvent.
     */
    private int bonusIndex;
    /**
     * Event index used when the health pickup appears. It is stored in checkpoint entry 8.
     */
    private int healthCount;
    /**
     * Event index used when health is collected. The constructor's value of 10 is overwritten by
     * reset, which sets it to 11.
     */
    private int healthIndex;
    /**
     * Latched from isMovingStop. It is cleared right after the wave it asked for has been loaded.
     */
    private boolean pendingLoad;
    /**
     * Frames left until playerHit is cleared. It is refilled to 12 each time.
     */
    private int cameraRefreshTimer;
    private Camera camera;
    /**
     * 0 while the player is upright. 1 once health has fallen to 20 or below and the camera roll
     * or revival is in progress.
     */
    private int knockdownState;
    /**
     * Degrees of roll accumulated during a knockdown. The revival undoes exactly this much.
     */
    private float rollAngle;
    /**
     * Pickup state from 0 to 4, as described in updateLevel. handleKeys moves it from 2 to 3, and
     * restoring a checkpoint sets it back to 0.
     */
    private int healthState;
    private int bonusState;
    private int shieldState;
    /**
     * Level geometry. Children 1 and 2 of its group are moved apart by the sway logic and put back
     * in reset.
     */
    private Sprite3D levelSet;
    private Sprite3D healthPickup;
    private Sprite3D bonusWeapon;
    private Sprite3D shield;
    private int shieldIndex;
    private int idleTicks;
    /**
     * Orbit angle in radians for the intro camera. It starts at 0 and the orbit ends once it
     * reaches -3.
     */
    private float orbitAngle;
    /**
     * Per-frame x shift applied in opposite directions to set children 1 and 2. It grows with
     * frame time and is clamped at 0.9.
     */
    private float swayOffset;
    private boolean swaying;
    /**
     * Screen-space corner from computeBounds, with [0] as x and [1] as y. handleKeys reads it
     * together with boundsMax to test whether a shot hit the pickup.
     */
    private int[] boundsMin;
    private int[] boundsMax;
    /**
     * Checkpoint snapshot of 20 bytes. Entries 0 to 12 and entry 14 are written at case 9 of
     * applyHealthEvent and read back on restart.
     */
    private byte[] savedState;

    /**
     * Updates a slot only after loadObjects has given it a body; slot must be a valid slot index.
     */
    public final void faceSlot(int slot) {
        if (this.slots[slot].body != null) {
            this.slots[slot].faceTarget();
        }
    }

    /**
     * True only on the first segment. updateLevel uses it to load the first wave while keeping the
     * camera moving.
     */
    final boolean isMovingStop() {
        if (LevelData.stopIndex == 0) {
            return true;
        }
        return false;
    }

    /**
     * Called once per frame. speed 1 moves the camera forward along the path, 0 holds it at a
     * segment end, and 2 runs it backward toward elapsed 0. The outer branches choose between the
     * intro, the ending loop and normal play.
     */
    final void updateLevel() {
        if (GameCanvas2.isTransitioning) {
            // Intro: a short camera move, then the hero's sequence 1, then the orbit. All of it
            // happens before normal play starts.
            if (GameCanvas2.introPlaying) {
                if (this.speed == 1) {
                    // elapsed is 0 only on the first intro frame, so the hero is placed once,
                    // facing +90 degrees about y at (-44, 0, 80).
                    if (LevelData.elapsed == 0) {
                        GameCanvas2.heroModel.resetMatrix();
                        GameCanvas2.heroModel.rotateY(90.0f, 0.0f, 1.0f, 0.0f);
                        GameCanvas2.heroModel.setTranslation(-44.0f, 0.0f, 80.0f);
                    }
                    // The camera animation runs only until elapsed reaches 50. With 50 ms frames
                    // that is a single frame, after which the hero animation takes over.
                    if (LevelData.elapsed < 50) {
                        LevelData.elapsed += GameLoop.frameTimeMillis;
                        GameLoop.cameraRig.updateAnimated(this.camera, LevelData.elapsed);
                    } else {
                        this.heroCutscene = true;
                        GameCanvas2.heroModel.sequenceIndex = 1;
                        GameCanvas2.heroModel.applyOnce();
                        // Plays the hero at 1.6 times the frame time. When the hero frame reaches
                        // 4600, speed 0 switches this branch to the orbit.
                        GameCanvas2.heroModel.updateAnimation(GameLoop.frameTimeMillis * 1.6f);
                        if (GameCanvas2.heroModel.frame >= 4600) {
                            this.speed = 0;
                        }
                    }
                } else if (this.speed == 0) {
                    // Orbit: the camera circles the hero at radius 20, 4 units up, looking at the
                    // same height. orbitAngle falls 0.002 rad per ms, so it reaches -3 after 1500
                    // ms, which is 30 frames of 50 ms.
                    this.idleTicks += 2;
                    GameLoop.cameraRig.setPosition(GameCanvas2.heroModel.matrix[3] + (20.0f * (-((float) Math.sin(this.orbitAngle)))), GameCanvas2.heroModel.matrix[7] + 4.0f, GameCanvas2.heroModel.matrix[11] + (20.0f * (-((float) Math.cos(this.orbitAngle)))));
                    GameLoop.cameraRig.lookAt(GameCanvas2.heroModel.matrix[3], GameCanvas2.heroModel.matrix[7] + 4.0f, GameCanvas2.heroModel.matrix[11]);
                    this.orbitAngle -= GameLoop.frameTimeMillis * 0.002f;
                    // Ending the orbit clears both flags and sets speed 1, so the next frame runs
                    // normal play from the current path time.
                    if (this.orbitAngle <= -3.0f) {
                        GameCanvas2.isTransitioning = false;
                        GameCanvas2.introPlaying = false;
                        this.speed = 1;
                        this.heroCutscene = false;
                        GameCanvas2.heroModel.resetMatrix();
                    }
                }
            } else if (LevelData.eventTimes[LevelData.stopIndex] >= 49500) {
                this.heroCutscene = true;
                // endingPending makes the placement run only once: the weapon is hidden, the hero
                // turns 180 degrees and moves to (56, 0, 21), and its animation restarts at frame
                // 0.
                if (this.endingPending) {
                    this.weaponVisible = false;
                    GameCanvas2.heroModel.rotateY(180.0f, 0.0f, 1.0f, 0.0f);
                    GameCanvas2.heroModel.setTranslation(56.0f, 0.0f, 21.0f);
                    this.endingPending = false;
                    GameCanvas2.heroModel.playing = true;
                    GameCanvas2.heroModel.frame = 0;
                }
                // Loops the hero animation over frames 0 to 2300, driven by frame time.
                if (GameCanvas2.heroModel.frame >= 2300) {
                    GameCanvas2.heroModel.frame = 0;
                }
                GameCanvas2.heroModel.frame += GameLoop.frameTimeMillis;
                GameCanvas2.heroModel.updateAnimation(GameCanvas2.heroModel.frame);
            }
        } else {
            // weaponVisible, crosshairVisible and hudVisible stay false until the current segment
            // is longer than 3600 ms.
            boolean beyondIntro = LevelData.eventTimes[LevelData.stopIndex] > 3600;
            this.weaponVisible = beyondIntro;
            this.crosshairVisible = beyondIntro;
            this.hudVisible = beyondIntro;
            // Special stages set hitTopOffset and hitBottomOffset from the finishedCount value. All
            // other values reset both to 0.
            this.specialHitBox = this.finishedCount == 11 || this.finishedCount == 14 || this.finishedCount == 16 || this.finishedCount == 17 || this.finishedCount == 26 || this.finishedCount == 18 || this.finishedCount == 29 || this.finishedCount == 30 || this.finishedCount == 45;
            if (this.specialHitBox) {
                // Cases that set only one offset leave the other one as it was. For example,
                // finishedCount 11 changes hitTopOffset alone, so hitBottomOffset keeps its
                // earlier value.
                switch (this.finishedCount) {
                    case 11:
                        this.hitTopOffset = -4;
                        break;
                    case 14:
                        this.hitTopOffset = -4;
                        this.hitBottomOffset = -2;
                        break;
                    case 16:
                        this.hitTopOffset = 1;
                        this.hitBottomOffset = 2;
                        break;
                    case 17:
                        this.hitTopOffset = -1;
                        this.hitBottomOffset = -2;
                        break;
                    case 18:
                        this.hitTopOffset = 1;
                        this.hitBottomOffset = 1;
                        break;
                    case 26:
                        this.hitTopOffset = 1;
                        break;
                    case 29:
                        this.hitBottomOffset = 2;
                        break;
                    case 30:
                        this.hitBottomOffset = 1;
                        break;
                    case 45:
                        this.hitBottomOffset = 1;
                        break;
                }
            } else {
                this.hitTopOffset = 0;
                this.hitBottomOffset = 0;
            }
            if (gameRunning) {
                try {
                    if (this.speed == 1) {
                        // Advances time toward the current segment end and clamps it there. For
                        // example, with an end of 1000, elapsed 980 and a 50 ms frame, the sum of
                        // 1030 is clamped to 1000, and the next frame takes the segment-end branch
                        // exactly once.
                        if (LevelData.elapsed < LevelData.eventTimes[LevelData.stopIndex]) {
                            if (this.waveSpawned) {
                                faceSlot(0);
                            }
                            LevelData.elapsed += GameLoop.frameTimeMillis;
                            if (LevelData.elapsed > LevelData.eventTimes[LevelData.stopIndex]) {
                                LevelData.elapsed = LevelData.eventTimes[LevelData.stopIndex];
                            }
                            GameLoop.cameraRig.updateAnimated(this.camera, LevelData.elapsed);
                        } else if (LevelData.elapsed < LevelData.eventTimes[LevelData.eventTimes.length - 1]) {
                            if (LevelData.stopIndex == LevelData.eventTimes.length) {
                                LevelData.stopIndex = 0;
                            }
                            // pendingLoad latches isMovingStop, which holds only on the first
                            // segment.
                            if (!this.pendingLoad) {
                                this.pendingLoad = isMovingStop();
                            }
                            // On the first segment the wave loads and the camera keeps moving.
                            // Otherwise the wave loads once per segment (the waveSpawned guard) and the
                            // camera stops (speed 0) until the wave is cleared.
                            if (this.pendingLoad) {
                                loadObjects();
                                this.slots[0].state = 1;
                                this.speed = 1;
                                this.foesActive = 1;
                                this.waveSpawned = true;
                                this.pendingLoad = false;
                            } else {
                                if (!this.waveSpawned) {
                                    loadObjects();
                                    this.slots[0].state = 1;
                                    this.waveSpawned = true;
                                }
                                this.foesActive = 1;
                                this.speed = 0;
                            }
                            faceSlot(0);
                            // Moves on to the next segment end. Because this happens after
                            // loadObjects, loadObjects sees the index of the segment that just
                            // ended.
                            LevelData.stopIndex++;
                        } else {
                            // This is the end of the whole camera path, so control passes to the
                            // transition. unlockedBuilding is raised to at least 4 before it sets the
                            // target; 4 and a 240-wide screen give scrollX -960.
                            GameCanvas2.isTransitioning = true;
                            this.missionOutcome = 1;
                            GameLoop.stageScreen.mode = 1;
                            if (Globals.unlockedBuilding <= 4) {
                                Globals.unlockedBuilding = 4;
                            }
                            // Stores this run's points in entry 3 of the level score table, then
                            // points the stage screen at the unlocked building.
                            HighScoreStore.levelScores[3] = this.points;
                            GameLoop.stageScreen.selectedBuilding = Globals.unlockedBuilding;
                            GameLoop.stageScreen.scrollX = Globals.unlockedBuilding * (-Globals.screenWidth);
                        }
                        // Re-attaches the weapon to the camera transform with a fixed offset each
                        // frame, so it stays in the same place on screen while the camera moves.
                        GameCanvas2.activeWeaponModel.setTransform(CameraRig.transform);
                        GameCanvas2.activeWeaponModel.translate(1.1f, -2.0f, -4.7f);
                    } else if (this.speed == 2) {
                        // Rewind: elapsed is tested before it is decreased, so the camera is
                        // updated once more with a value at or below 0 before forward motion
                        // resumes.
                        if (LevelData.elapsed <= 0) {
                            this.speed = 1;
                        }
                        LevelData.elapsed -= GameLoop.frameTimeMillis;
                        GameLoop.cameraRig.updateAnimated(this.camera, LevelData.elapsed);
                    }
                    if (this.foesActive == 1) {
                        try {
                            // The base screen update runs first. The scriptRunning and waveCleared
                            // flags read next are checked after it.
                            super.updateLevel();
                            // Once waveCleared is set, waveSpawned is reset so the next segment
                            // end loads again, waveIndex moves to the next groupSizes entry, and the
                            // camera resumes.
                            if (!this.scriptRunning) {
                                if (this.waveCleared) {
                                    this.waveSpawned = false;
                                    this.waveCleared = false;
                                    this.waveIndex++;
                                    this.speed = 1;
                                }
                                for (int i = 0; i < this.waveSize; i++) {
                                    // Kind 3 slots use the NPC model loaded in the constructor and
                                    // are ticked as civilians. Every other kind, including 4, goes
                                    // through tickScoring.
                                    if (this.slots[i].kind == 4) {
                                        this.slots[i].tickScoring();
                                    } else if (this.slots[i].kind != 3) {
                                        this.slots[i].tickScoring();
                                    } else {
                                        this.slots[i].tickCivilian();
                                    }
                                    // With the camera stopped, a slot in state 4 sets the screen
                                    // point and sets foeDown, which the shield needs before it can
                                    // fly in. A 240x320 screen gives popupX 145 and popupY 95.
                                    if (this.slots[i].state == 4 && this.speed == 0) {
                                        this.popupX = (Globals.screenWidth >> 1) + 25;
                                        this.popupY = ((Globals.screenHeight >> 1) + 15) - (Globals.screenHeight >> 2);
                                        this.foeDown = true;
                                    }
                                    // secondarySelected picks the ammo: secondaryRounds when set,
                                    // primaryClip when not. A slot is hit when key 16 is down and the
                                    // crosshair lies inside its screen box, widened by leftReach
                                    // and rightReach.
                                    if (this.secondarySelected && secondaryRounds > 0) {
                                        if (this.slots[i] != null && this.slots[i].hitMin != null && this.slots[i].hitMax != null && GameCanvas2.crosshairX <= this.slots[i].hitMax[0] + this.slots[i].rightReach && GameCanvas2.crosshairX >= this.slots[i].hitMin[0] - this.slots[i].leftReach && GameCanvas2.crosshairY <= this.slots[i].hitMax[1] && GameCanvas2.crosshairY >= this.slots[i].hitMin[1] && GameScreen.pressedKeys == 16) {
                                            this.slots[i].bloodEffectActive = true;
                                            this.slots[i].levelEffectActive = true;
                                        }
                                    } else if (!this.secondarySelected && primaryClip > 0 && this.slots[i] != null && this.slots[i].hitMin != null && this.slots[i].hitMax != null && GameCanvas2.crosshairX <= this.slots[i].hitMax[0] + this.slots[i].rightReach && GameCanvas2.crosshairX >= this.slots[i].hitMin[0] - this.slots[i].leftReach && GameCanvas2.crosshairY <= this.slots[i].hitMax[1] && GameCanvas2.crosshairY >= this.slots[i].hitMin[1] && GameScreen.pressedKeys == 16 && primaryClip > 0) {
                                        this.slots[i].bloodEffectActive = true;
                                        this.slots[i].levelEffectActive = true;
                                    }
                                }
                            }
                            // Each frame the children are translated by swayOffset, which adds
                            // 0.001 per ms. After about 900 ms it passes 0.9 and is clamped, child
                            // 1 is hidden, and both children keep moving about 0.9 per frame while
                            // swaying holds.
                            if (this.swaying) {
                                ((Group) this.levelSet.node).getChild(1).translate(this.swayOffset, 0.0f, 0.0f);
                                ((Group) this.levelSet.node).getChild(2).translate(-this.swayOffset, 0.0f, 0.0f);
                                this.swayOffset += GameLoop.frameTimeMillis * 0.001f;
                                if (this.swayOffset > 0.9d || this.swayOffset < -0.9d) {
                                    this.swayOffset = 0.9f;
                                    ((Group) this.levelSet.node).getChild(1).setRenderingEnable(false);
                                }
                            }
                            // Swaying is decided after the translation above, so a change takes
                            // effect on the next frame. It holds only on the first two segments,
                            // and only when the current segment is longer than 3600 ms.
                            if (LevelData.eventTimes[LevelData.stopIndex] > 3600 && LevelData.stopIndex <= 1) {
                                this.swaying = true;
                            } else {
                                this.swaying = false;
                            }
                            // Pickup states: 1 projects the pickup to a screen box, 2 waits for a
                            // shot in handleKeys, 3 flies toward the camera, 4 is collected. Health
                            // uses healthState; the same scheme repeats below for the bonus weapon and
                            // the shield.
                            if (this.healthState == 1) {
                                computeBounds(this.healthPickup);
                                this.healthState = 2;
                            } else if (this.healthState == 3) {
                                // The direction runs from a point 3 units above the pickup to the
                                // camera. Each frame moves 6 units along it, and coming closer
                                // than 3 units collects the pickup.
                                Vector3 dir = new Vector3(GameLoop.cameraRig.matrix[3] - this.healthPickup.matrix[3], GameLoop.cameraRig.matrix[7] - (this.healthPickup.matrix[7] + 3.0f), GameLoop.cameraRig.matrix[11] - this.healthPickup.matrix[11]);
                                // The distance is taken before the step. For example, a pickup 8
                                // units away moves to about 2 units this frame and is collected on
                                // the next frame.
                                float dist2 = dir.length();
                                dir.normalize();
                                this.healthPickup.matrix[3] = this.healthPickup.matrix[3] + (dir.x * 6.0f);
                                this.healthPickup.matrix[7] = this.healthPickup.matrix[7] + (dir.y * 6.0f);
                                this.healthPickup.matrix[11] = this.healthPickup.matrix[11] + (dir.z * 6.0f);
                                if (dist2 < 3.0f) {
                                    this.healthState = 4;
                                    this.healthPickupShown = false;
                                    // healthIndex starts at 11, so collection adds 50 health,
                                    // capped at 90.
                                    applyHealthEvent(this.healthIndex);
                                    this.healthIndex++;
                                }
                            }
                            if (this.bonusState == 1) {
                                computeBounds(this.bonusWeapon);
                                this.bonusState = 2;
                            } else if (this.bonusState == 3) {
                                Vector3 dir2 = new Vector3(GameLoop.cameraRig.matrix[3] - this.bonusWeapon.matrix[3], GameLoop.cameraRig.matrix[7] - (this.bonusWeapon.matrix[7] + 3.0f), GameLoop.cameraRig.matrix[11] - this.bonusWeapon.matrix[11]);
                                float dist4 = dir2.length();
                                dir2.normalize();
                                this.bonusWeapon.matrix[3] = this.bonusWeapon.matrix[3] + (dir2.x * 6.0f);
                                this.bonusWeapon.matrix[7] = this.bonusWeapon.matrix[7] + (dir2.y * 6.0f);
                                this.bonusWeapon.matrix[11] = this.bonusWeapon.matrix[11] + (dir2.z * 6.0f);
                                if (dist4 < 3.0f) {
                                    this.bonusState = 4;
                                    this.weaponPickupShown = false;
                                    applyBonusEvent(this.bonusIndex);
                                    this.bonusIndex++;
                                }
                            }
                            if (this.shieldState == 1) {
                                this.shieldState = 2;
                                computeBounds(this.shield);
                            } else if (this.shieldState == 3 && this.foeDown) {
                                // The shield flies in only after foeDown is set. It was hidden
                                // when placed by applyShieldEvent(0), so it is shown here.
                                this.shield.node.setRenderingEnable(true);
                                Vector3 dir3 = new Vector3(GameLoop.cameraRig.matrix[3] - this.shield.matrix[3], GameLoop.cameraRig.matrix[7] - (this.shield.matrix[7] + 3.0f), GameLoop.cameraRig.matrix[11] - this.shield.matrix[11]);
                                float dist6 = dir3.length();
                                dir3.normalize();
                                this.shield.matrix[3] = this.shield.matrix[3] + (dir3.x * 6.0f);
                                this.shield.matrix[7] = this.shield.matrix[7] + (dir3.y * 6.0f);
                                this.shield.matrix[11] = this.shield.matrix[11] + (dir3.z * 6.0f);
                                if (dist6 < 3.0f) {
                                    this.shieldState = 4;
                                    this.shieldPickupShown = false;
                                    // shieldIndex is 11, so collection sets energyValue to 100.
                                    applyShieldEvent(this.shieldIndex);
                                    this.shieldIndex++;
                                }
                            }
                            // Counts down from 12 and refreshes the camera animation on reaching
                            // 1, so playerHit is cleared about 11 frames after it is set.
                            if (GameCanvas2.playerHit) {
                                // The counter keeps decreasing only while playerHit is set. It
                                // goes from 12 down to 1 and is then refilled.
                                this.cameraRefreshTimer--;
                                if (this.cameraRefreshTimer <= 1) {
                                    this.cameraRefreshTimer = 12;
                                    GameCanvas2.playerHit = false;
                                    GameLoop.cameraRig.updateAnimated(this.camera, LevelData.elapsed);
                                }
                            }
                        } catch (Exception e) {
                            // Failures in the wave and pickup logic are printed. The frame then
                            // carries on to the knockdown checks.
                            System.out.println("Gamelevel..\t" + e);
                            e.printStackTrace();
                        }
                        if (this.speed == 0) {
                            GameCanvas2.activeWeaponModel.setTransform(CameraRig.transform);
                            GameCanvas2.activeWeaponModel.translate(1.1f, -2.0f, -4.7f);
                        }
                    }
                    // Knockdown starts once per fall: health 20 or below with knockdownState 0
                    // stops the camera and foes and counts the fall.
                    if (GameCanvas2.health <= 20 && this.knockdownState == 0) {
                        this.speed = 0;
                        this.foesActive = 0;
                        this.knockdownState = 1;
                        this.rollAngle = 0.0f;
                        this.knockDownCount++;
                        this.foesActive = 0;
                        this.lockOnShown = false;
                    }
                    // Low health after more than three revivals ends the run; missionOutcome 2 enables
                    // the restart key in handleKeys.
                    if (this.continuesUsed > 3 && GameCanvas2.health <= 20) {
                        this.missionOutcome = 2;
                    }
                    if (this.knockdownState == 1) {
                        // The roll is shown only while fewer than four revivals have been used. At
                        // 0.09 degrees per ms it reaches 135 degrees after 1500 ms, or 30 frames
                        // of 50 ms, and the last step can overshoot slightly.
                        if (this.continuesUsed < 4) {
                            if (this.rollAngle < 135.0f) {
                                this.rollAngle += GameLoop.frameTimeMillis * 0.09f;
                                GameLoop.cameraRig.rotateView(GameLoop.frameTimeMillis * 0.09f, 0.0f, 0.0f, 1.0f);
                                this.lockOnShown = false;
                            } else {
                                // Once the roll is complete the player counts as knocked down, and
                                // only a revival or a restart ends that state.
                                this.knockedDown = true;
                                // Key 16 with countdownX in 1..252 revives. The roll is undone by
                                // exactly the accumulated angle, health returns to 100, and
                                // continuesUsed counts the revival.
                                if (GameScreen.pressedKeys == 16 && this.countdownX <= 252 && this.countdownX > 0) {
                                    GameLoop.cameraRig.rotateView(-this.rollAngle, 0.0f, 0.0f, 1.0f);
                                    this.rollAngle = 0.0f;
                                    this.foesActive = 1;
                                    GameCanvas2.health = 100;
                                    this.knockdownState = 0;
                                    this.knockedDown = false;
                                    this.lockOnShown = false;
                                    this.countdownX = 251;
                                    this.continuesUsed++;
                                }
                            }
                        }
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        // Child 0 of the bonus weapon shows only once secondaryWeaponState is set, and child 1 is then
        // hidden.
        if (secondaryWeaponState == 0) {
            ((Group) this.bonusWeapon.node).getChild(0).setRenderingEnable(false);
        } else {
            ((Group) this.bonusWeapon.node).getChild(0).setRenderingEnable(true);
            ((Group) this.bonusWeapon.node).getChild(1).setRenderingEnable(false);
        }
    }

    final void drawHud() {
        drawNumber(50, Globals.screenWidth - 38, 5);
        // Shows shootImage on the second segment while the camera moves. On a 240x320 screen it is
        // drawn at (104, 154).
        if (LevelData.stopIndex == 1 && this.speed == 1) {
            GameLoop.graphics.drawImage(GameLoop.stageScreen.shootImage, (Globals.screenWidth >> 1) - 16, (Globals.screenHeight >> 1) - 6, 0);
        }
    }

    /**
     * Loads the models used by this level into enemyModels and clears slots 1, 5 and 6. Slot kinds
     * index this array directly, so kinds 0, 2, 3, 4 and 7 have models here.
     */
    Level4Scene() {
        this.healthIndex = 10;
        this.healthPickup = null;
        this.bonusWeapon = null;
        this.shield = null;
        this.shieldIndex = 11;
        this.orbitAngle = 0.0f;
        this.idleTicks = 0;
        this.levelSet = null;
        this.savedState = new byte[20];
        GameCanvas2.enemyModels[1] = null;
        GameCanvas2.enemyModels[5] = null;
        GameCanvas2.enemyModels[6] = null;
        GameCanvas2.enemyModels[0] = new Sprite3D(M3gUtils.loadSceneNode("/common/Foe_A.m3g"));
        GameCanvas2.enemyModels[2] = new Sprite3D(M3gUtils.loadSceneNode("/common/Foe_C.m3g"));
        // Kinds 2 and 7 share one mesh. They differ only by the texture applied below.
        GameCanvas2.enemyModels[7] = new Sprite3D(M3gUtils.loadSceneNode("/common/Foe_C.m3g"));
        GameCanvas2.enemyModels[4] = new Sprite3D(M3gUtils.loadSceneNode("/common/Foe_D.m3g"));
        GameCanvas2.enemyModels[3] = new Sprite3D(M3gUtils.loadSceneNode("/common/NPC.m3g"));
        M3gUtils.applyTexture(GameCanvas2.enemyModels[0].node, "/common/Foe_A_Txt.png");
        M3gUtils.applyTexture(GameCanvas2.enemyModels[2].node, "/common/Foe_C_Txt1.png");
        M3gUtils.applyTexture(GameCanvas2.enemyModels[7].node, "/common/Foe_C_Txt2.png");
        // Muzzle flashes go on the four armed models. The NPC model at index 3 gets none.
        showFlashMesh(GameCanvas2.enemyModels[0], GameCanvas2.muzzleFlashAppearance);
        showFlashMesh(GameCanvas2.enemyModels[2], GameCanvas2.muzzleFlashAppearance);
        showFlashMesh(GameCanvas2.enemyModels[7], GameCanvas2.muzzleFlashAppearance);
        showFlashMesh(GameCanvas2.enemyModels[4], GameCanvas2.muzzleFlashAppearance);
        // The three pickups are loaded before reset runs, because reset resets their matrices.
        this.healthPickup = new Sprite3D(M3gUtils.loadSceneNode("/common/Health.m3g"));
        this.bonusWeapon = new Sprite3D(M3gUtils.loadSceneNode("/common/bonusWeapon.m3g"));
        this.shield = new Sprite3D(M3gUtils.loadSceneNode("/common/shield.m3g"));
        this.camera = M3gUtils.loadActiveCamera("/Level4/Level4_Cam.m3g");
        this.levelSet = new Sprite3D(M3gUtils.loadSceneNode("/Level4/Level4_set.m3g"));
        GameLoop.background.setColor(8372468);
        this.bonusIndex = 11;
        this.cameraRefreshTimer = 12;
        // reset must come last: it uses levelSet, shield, healthPickup and bonusWeapon, and it
        // overwrites healthIndex, bonusIndex and shieldIndex set above.
        reset();
    }

    /**
     * Draws the set, then the current wave, then any shown pickups. Each pickup's visibility flag
     * is set in loadObjects and cleared when it is collected.
     */
    final void renderScene() {
        this.levelSet.render();
        // Slots are drawn only while no script is running, which matches the slot update in
        // updateLevel.
        if (!this.scriptRunning) {
            for (int i = 0; i < this.waveSize; i++) {
                this.slots[i].render();
            }
        }
        if (this.healthPickupShown) {
            this.healthPickup.render();
            // The health pickup turns 20 degrees after each draw and the bonus weapon 15 degrees
            // before each draw. Their spin speed therefore depends on how often renderScene is
            // called.
            this.healthPickup.rotateY(20.0f, 0.0f, 1.0f, 0.0f);
        }
        if (this.weaponPickupShown) {
            this.bonusWeapon.rotateY(15.0f, 0.0f, 1.0f, 0.0f);
            this.bonusWeapon.render();
        }
        if (this.shieldPickupShown) {
            this.shield.render();
        }
    }

    /**
     * Drops the level's model references. renderScene and reset read these fields, so neither may
     * run after this.
     */
    final void releaseModels() {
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
        this.collider = null;
        this.bonusWeapon = null;
        this.healthPickup = null;
        this.shield = null;
        this.levelSet = null;
        this.camera = null;
    }

    /**
     * Projects the sprite's footprint to the screen: the translation minus and plus matrix[0] on x
     * and matrix[8] on z, with the min corner raised 3 units. handleKeys tests the crosshair against
     * this box with 10 px of slack on x.
     */
    private void computeBounds(Sprite3D sprite) {
        this.boundsMin = M3gUtils.worldToScreen(sprite.matrix[3] - sprite.matrix[0], sprite.matrix[7] + 3.0f, sprite.matrix[11] - sprite.matrix[8]);
        this.boundsMax = M3gUtils.worldToScreen(sprite.matrix[3] + sprite.matrix[0], sprite.matrix[7], sprite.matrix[11] + sprite.matrix[8]);
        // Only one collider is registered per loadObjects call, even if more than one pickup
        // computes bounds.
        if (this.collider == null) {
            this.collider = new Collider();
            addItem(this.collider);
        }
    }

    /**
     * Called with bonusCount when the pickup appears, which places it, and with bonusIndex (11)
     * when it is collected, which grants ammo.
     */
    private void applyBonusEvent(int index) {
        switch (index) {
            // Places the bonus weapon for its first appearance, at stopIndex 3.
            case 0:
                this.bonusWeapon.setTranslation(-40.0f, 2.0f, -57.0f);
                return;
            case 1:
                return;
            // bonusIndex starts at 11, so the first collection calls equipSecondaryWeapon() and
            // grants 25 rounds; later collections add 25.
            case 11:
                if (secondaryWeaponState == 0) {
                    equipSecondaryWeapon();
                    secondaryRounds = 25;
                } else {
                    secondaryRounds += 25;
                }
                secondaryWeaponState = 1;
                return;
            default:
                return;
        }
    }

    /**
     * Called with shieldCount when the shield appears and with shieldIndex (11) when it is
     * collected.
     */
    private void applyShieldEvent(int index) {
        switch (index) {
            case 0:
                this.shield.node.setRenderingEnable(false);
                this.shield.setTranslation(39.0f, 3.0f, -41.0f);
                return;
            case 11:
                GameCanvas2.energyValue = 100;
                return;
            default:
                return;
        }
    }

    /**
     * healthCount values place the pickup when it appears, 9 takes a checkpoint, and 10 to 15
     * heal. Collection passes healthIndex, which starts at 11.
     */
    private void applyHealthEvent(int index) {
        switch (index) {
            // Indices 0 and 1 turn the pickup toward the camera, then move it to a fixed spot.
            case 0:
                faceCamera(this.healthPickup);
                this.healthPickup.setTranslation(59.0f, 6.0f, -34.0f);
                return;
            case 1:
                faceCamera(this.healthPickup);
                this.healthPickup.setTranslation(54.0f, 6.0f, -48.0f);
                return;
            case 9:
                // checkpoint: remember progress so a restart resumes from here
                this.checkpointCount++;
                // Each value is narrowed to a byte, so it must stay within -128..127 to come back
                // unchanged; a waveEndCount of 200 would be restored as -56.
                this.savedState[0] = (byte) this.foeUpFrames;
                this.savedState[1] = (byte) this.primaryShots;
                this.savedState[2] = (byte) this.killCount;
                this.savedState[3] = (byte) this.finishedCount;
                this.savedState[4] = (byte) this.waveEndCount;
                this.savedState[5] = (byte) ActorController.sequenceIndex;
                this.savedState[6] = (byte) ActorController.pathIndex;
                this.savedState[7] = (byte) ActorController.spawnCount;
                this.savedState[8] = (byte) this.healthCount;
                this.savedState[9] = (byte) this.stage;
                this.savedState[10] = (byte) this.healthIndex;
                // The saved segment index must be at least 1 for the restart, which reads
                // eventTimes at one less than it.
                this.savedState[11] = (byte) LevelData.stopIndex;
                this.savedState[12] = (byte) this.scriptedProps;
                this.savedState[14] = (byte) this.waveIndex;
                return;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                // The result is the smaller of health+50 and 90. For example, 30 becomes 80, and
                // 60 becomes 110 and is then capped at 90.
                GameCanvas2.health += 50;
                if (GameCanvas2.health >= 90) {
                    GameCanvas2.health = 90;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Keys are compared with ==, so a key acts only when it is the sole bit set in pressedKeys.
     */
    final void handleKeys() {
        int pressedKey = GameScreen.pressedKeys;
        // Key 2048 refills primary ammo to 8 and clears the key so it acts only once. pressedKey holds
        // the key as read before that clear.
        if (GameScreen.pressedKeys == 2048) {
            primaryClip = 8;
            GameScreen.pressedKeys = 0;
        }
        // Key 16 fires. It spends one round of primary ammo, or one bonus round while
        // secondarySelected is set.
        if (pressedKey == 16 && !GameCanvas2.isTransitioning) {
            // Ammo counts are copied before the shot spends them. The pickup tests below therefore
            // accept a shot that used the last round.
            int rounds = primaryClip, bonusRounds = secondaryRounds;
            if (primaryClip > 0 && !this.secondarySelected) {
                primaryClip--;
                this.primaryShots++;
            }
            if (secondaryRounds > 0 && this.secondarySelected) {
                secondaryRounds--;
                // A bonus shot also takes one from secondaryClip.
                secondaryClip--;
            }
            if (this.healthState == 2) {
                // Uses the box from computeBounds. The current weapon must have held a round
                // before this shot.
                boolean onTarget = GameCanvas2.crosshairX <= this.boundsMax[0] + 10 && GameCanvas2.crosshairX >= this.boundsMin[0] - 10 && GameCanvas2.crosshairY <= this.boundsMax[1] && GameCanvas2.crosshairY >= this.boundsMin[1];
                if (onTarget) {
                    // A pickup is hit only when the active weapon model is the primary or the
                    // secondary one and that weapon had a round.
                    if (GameCanvas2.activeWeaponModel == GameCanvas2.primaryWeaponModel && rounds > 0) {
                        this.healthState = 3;
                    } else if (GameCanvas2.activeWeaponModel == GameCanvas2.secondaryWeaponModel && bonusRounds > 0) {
                        this.healthState = 3;
                    }
                }
            }
            if (this.bonusState == 2) {
                boolean onTarget2 = GameCanvas2.crosshairX <= this.boundsMax[0] + 10 && GameCanvas2.crosshairX >= this.boundsMin[0] - 10 && GameCanvas2.crosshairY <= this.boundsMax[1] && GameCanvas2.crosshairY >= this.boundsMin[1];
                if (onTarget2) {
                    if (GameCanvas2.activeWeaponModel == GameCanvas2.primaryWeaponModel && rounds > 0) {
                        this.bonusState = 3;
                    } else if (GameCanvas2.activeWeaponModel == GameCanvas2.secondaryWeaponModel && bonusRounds > 0) {
                        this.bonusState = 3;
                    }
                }
            }
            // Any fire press sends the shield into flight, with no crosshair test. Its flight in
            // updateLevel then waits for foeDown.
            if (this.shieldState == 2) {
                this.shieldState = 3;
            }
        }
        // Restart is accepted only after the run has ended with missionOutcome 2. It refills
        // health, clears energy and bonus ammo, and moves the path back to the start.
        if (GameScreen.pressedKeys == 256 && this.missionOutcome == 2) {
            GameCanvas2.heroModel.playing = true;
            this.speed = 1;
            GameCanvas2.health = 100;
            GameCanvas2.energyValue = 0;
            this.waveIndex = 0;
            LevelData.stopIndex = 0;
            LevelData.elapsed = 0;
            this.knockdownState = 0;
            secondaryRounds = 0;
            secondaryClip = 5;
            // With a checkpoint, the saved counters are restored and the intro is not replayed.
            // Without one, reset replays the intro and clears all progress.
            if (this.checkpointCount > 0) {
                // restore the last checkpoint
                this.foeUpFrames = this.savedState[0];
                // Bytes are sign-extended when read back, so stored values above 127 return
                // negative.
                this.primaryShots = this.savedState[1];
                this.killCount = this.savedState[2];
                this.finishedCount = this.savedState[3];
                this.waveEndCount = this.savedState[4];
                ActorController.sequenceIndex = this.savedState[5];
                ActorController.pathIndex = this.savedState[6];
                ActorController.spawnCount = this.savedState[7];
                this.healthCount = this.savedState[8];
                this.stage = this.savedState[9];
                this.healthIndex = this.savedState[10];
                LevelData.stopIndex = this.savedState[11];
                this.scriptedProps = this.savedState[12];
                this.waveIndex = this.savedState[14];
                this.healthState = 0;
                // The camera restarts at the end time of the segment before the saved one. For
                // example, a saved stopIndex of 5 sets elapsed to eventTimes[4], so that segment
                // end is processed again.
                LevelData.elapsed = LevelData.eventTimes[LevelData.stopIndex - 1];
                // The restored finishedCount value replaces the saved sequence and path indices, so those
                // two snapshot entries do not survive the restore.
                ActorController.sequenceIndex = this.finishedCount;
                ActorController.pathIndex = this.finishedCount;
            } else {
                reset();
            }
        }
    }

    /**
     * Fills the first waveSize slots from LevelData for the segment that has just ended, then
     * decides which pickups appear.
     */
    private void loadObjects() {
        // Dropping the collider makes computeBounds register a new one for this wave's pickup.
        this.collider = null;
        this.foeDown = false;
        // This compares against the previous wave's waveEndCount, so it must be read before
        // waveEndCount is overwritten below.
        boolean behind = this.finishedCount < this.waveEndCount;
        // A -1 entry in groupSizes means no wave for this waveIndex. The return leaves waveSize,
        // waveEndCount and the pickup states as they were.
        if (LevelData.groupSizes[this.waveIndex] == -1) {
            // Returning here leaves the previous slots in place, and waveSpawned is still set by
            // the caller.
            return;
        }
        this.waveEndCount = this.finishedCount + LevelData.groupSizes[this.waveIndex];
        this.waveSize = LevelData.groupSizes[this.waveIndex];
        // chainSpawn is set only for the listed waveIndex values.
        this.chainSpawn = this.waveIndex == 2 || this.waveIndex == 4 || this.waveIndex == 6 || this.waveIndex == 10 || this.waveIndex == 11 || this.waveIndex == 15 || this.waveIndex == 24 || this.waveIndex == 25 || this.waveIndex == 47;
        if (behind) {
            // A wave not finished moves finishedCount past the new wave. For example,
            // finishedCount 4, an old waveEndCount of 6 and a group of 3 give waveEndCount 7, and
            // slots then start at path step 7.
            this.finishedCount = this.waveEndCount;
        }
        int i = 0;
        while (i < this.waveSize) {
            int pathStep = this.finishedCount + i;
            // enemyTypes holds 1-based kinds. sequenceIndex grows once per slot, so the table is
            // read one entry per foe across all waves.
            int type = LevelData.enemyTypes[ActorController.sequenceIndex] - 1;
            this.slots[i].kind = type;
            this.slots[i].body = GameCanvas2.enemyModels[type];
            this.slots[i].body.resetMatrix();
            // Each slot uses three consecutive path entries; finishedCount 4 and slot 2 give path index
            // 18.
            this.slots[i].setPositionFromPath(pathStep * 3);
            // Kinds 1 and 6 match none of these branches and keep whatever phase their slot had.
            if (type == 0 || type == 5) {
                this.slots[i].setupPhase(-1);
            } else if (type == 3) {
                this.slots[i].setupPhase(4);
            } else if (type == 4) {
                this.slots[i].setupPhase(5);
            } else if (type == 2 || type == 7) {
                this.slots[i].setupPhase(3);
            }
            // targetPosition ends as slot 0's body position. Every iteration writes the same
            // value.
            GameCanvas2.targetPosition.set(this.slots[0].body.matrix[3], this.slots[0].body.matrix[7], this.slots[0].body.matrix[11]);
            i++;
            ActorController.sequenceIndex++;
        }
        // Pickups depend on the segment just reached: health at 24, the bonus weapon at 3, the
        // shield at 17.
        if (LevelData.stopIndex == 24) {
            applyHealthEvent(this.healthCount);
            this.healthCount++;
            this.healthState = 1;
            this.healthPickupShown = true;
        } else {
            this.healthPickupShown = false;
        }
        // bonusState and shieldState go back to 0 on every load, so a pickup not collected stops
        // being updated at the next segment end.
        this.bonusState = 0;
        if (LevelData.stopIndex == 3) {
            applyBonusEvent(this.bonusCount);
            this.bonusCount++;
            this.bonusState = 1;
            this.weaponPickupShown = true;
        } else {
            this.weaponPickupShown = false;
        }
        this.shieldState = 0;
        if (LevelData.stopIndex == 17) {
            applyShieldEvent(this.shieldCount);
            this.shieldCount++;
            this.shieldState = 1;
            this.shieldPickupShown = true;
        }
    }

    /**
     * Restores the level to its first-run state and sets up the intro. The constructor calls it,
     * and so does a restart without a checkpoint.
     */
    private void reset() {
        gameRunning = true;
        // The crosshair is centred and the flags are set so updateLevel runs the intro first.
        // continuesUsed keeps its revival count only while it is under 3.
        if (this.continuesUsed >= 3) {
            this.continuesUsed = 0;
        }
        ((Group) this.levelSet.node).getChild(1).setTranslation(0.0f, 0.0f, 0.0f);
        ((Group) this.levelSet.node).getChild(2).setTranslation(0.0f, 0.0f, 0.0f);
        ((Group) this.levelSet.node).getChild(1).setRenderingEnable(true);
        // swayOffset returns to 0 along with the two set children, so the sway starts again from
        // rest.
        this.swayOffset = 0.0f;
        // Centres the crosshair on the screen, at (120, 160) on 240x320.
        GameCanvas2.crosshairX = Globals.screenWidth >> 1;
        GameCanvas2.crosshairY = Globals.screenHeight >> 1;
        GameCanvas2.hitFlashState = 1;
        GameCanvas2.isTransitioning = true;
        GameCanvas2.introPlaying = true;
        GameCanvas2.heroModel.rotateY(-270.0f, 0.0f, 1.0f, 0.0f);
        this.shield.resetMatrix();
        this.idleTicks = 0;
        this.orbitAngle = 0.0f;
        this.scriptedProps = 0;
        this.healthState = 0;
        this.healthCount = 0;
        this.healthState = 0;
        this.bonusCount = 0;
        this.bonusState = 0;
        this.shieldCount = 0;
        this.shieldIndex = 11;
        this.hudVisible = true;
        this.crosshairVisible = true;
        this.weaponPickupShown = false;
        this.healthPickupShown = false;
        this.missionOutcome = 0;
        // 252 lies inside the 1 to 252 range that the revival check accepts.
        this.countdownX = 252;
        this.bonusIndex = 11;
        this.foeUpFrames = 0;
        this.primaryShots = 0;
        this.civiliansShot = 0;
        this.killCount = 0;
        this.finishedCount = 0;
        this.waveEndCount = 0;
        this.collider = null;
        GameLoop.stageScreen.civilianCount = 0;
        this.waveSpawned = false;
        this.points = 0;
        ActorController.finishedActorCount = 0;
        ActorController.sequenceIndex = 0;
        ActorController.pathIndex = 0;
        ActorController.spawnCount = 0;
        this.swayOffset = 0.0f;
        // healthIndex 11 means the first health collection heals, instead of placing or saving.
        this.healthIndex = 11;
        // The previous wave's shadows are cleared before waveSize is zeroed. Reversing these steps
        // would skip the loop.
        for (int i = 0; i < this.waveSize; i++) {
            this.slots[i].shadow = null;
        }
        this.waveSize = 0;
        GameCanvas2.activeWeaponModel = GameCanvas2.primaryWeaponModel;
        // Same clip size as the refill on key 2048.
        primaryClip = 8;
        this.healthPickup.resetMatrix();
        this.bonusWeapon.resetMatrix();
        this.shield.resetMatrix();
    }
}
