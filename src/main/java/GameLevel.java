/*
 * Drives one level's 3D scene. It loads the level's models, moves the camera along an animated
 * path from stop to stop, fills enemy slots at each stop, and runs scripted gate and car scenes
 * between waves. updateLevel advances the intro, the ending, the camera, the waves, the scripted
 * phases, the bonus flights and the low-health knock-down. handleKeys turns the reload, fire and
 * restart keys into ammo use, bonus hits and resets. renderScene and drawHud draw the models and
 * the hint text. Much of the state lives in the Screen base class and in static fields of
 * GameCanvas2, GameLoop, LevelData and ActorController, so the order of these calls within a frame
 * decides what each one sees.
 */
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;

public final class GameLevel extends Screen {

    /**
     * Both cars load the same model, and resetLevel parks both at (130, 0, 17). Phase 1 drives
     * leftCar and phase 2 drives rightCar along the waypoints.
     */
    private Sprite3D leftCar;
    private Sprite3D rightCar;
    /**
     * Moves toward targetPos during the intro and is drawn in every renderScene call.
     */
    private Sprite3D cityCar;
    /**
     * Scripted phase that runs while scriptRunning is set. 0 is the gate scene, 1 and 2 are the
     * car drives, and -1 means none. applyLevelSetup sets it at stops 0, 15 and 17.
     */
    private int phase = -1;
    /**
     * During the gate phase the first shot sinks gate only and the second shot sinks both gates.
     * resetLevel places gateClone 4 units below gate.
     */
    private Sprite3D gate;
    private Sprite3D gateClone;
    /**
     * healthIndex picks the placement event for the next health bonus. It counts up from 0 each
     * time stop 23 or 37 places one.
     */
    private int healthState;
    private int healthIndex;
    /**
     * Event number passed to onHealthEvent when a health bonus is collected. The constructor ends
     * with resetLevel, which replaces this 10 with 11, so pickups start at 11. Events 11 to 15
     * each add health.
     */
    private int healthCounter = 10;
    /**
     * weaponCounter and shieldCounter do the same job for weapon and shield pickups. resetLevel
     * sets both to 11, the only pickup event each one acts on.
     */
    private int weaponCounter = 11;
    private int shieldCounter = 11;
    private int weaponState;
    private int shieldState;
    private int weaponIndex;
    /**
     * Hint chosen by applyLevelSetup for drawHud, one of the HINT_ values or -1. The first shot in
     * the gate phase sets it back to -1.
     */
    private int hintType = -1;
    /**
     * Hint values are distinct (0 or a power of two), but hintType holds one value at a time and drawHud
     * switches on it. -1 means no hint.
     */
    final static int HINT_BONUS_HEALTH = 16;
    final static int HINT_ATTACK = 2;
    final static int HINT_SELECT = 4;
    final static int HINT_NAVIGATE = 8;
    final static int HINT_GATE_LOCKED = 0;
    final static int HINT_BONUS_WEAPON = 32;
    final static int HINT_OBJECTIVE_1 = 64;
    final static int HINT_OBJECTIVE_2 = 128;
    final static int HINT_OBJECTIVE_3 = 256;
    /**
     * Collider added the first time a bonus hit box is projected. null means none has been added
     * since the last setup or reset.
     */
    private Collider bonusMarker;
    /**
     * x and z of the point the city car drives to in the intro. The car stops moving once it is
     * within 2 units of it.
     */
    private float targetPos[] = {135, 5};
    /**
     * Set for a single frame when the stop just reached is a moving stop, so that its wave is set
     * up without halting the camera.
     */
    private boolean pendingLoad;
    /**
     * Passed with LevelData.elapsed to cameraRig.updateAnimated whenever the camera path time
     * changes.
     */
    private Camera camera;
    /**
     * Frames left before the camera is re-posed after the player is hit.
     */
    private int cameraRefreshTimer = 12;
    /**
     * 0 during play; 1 from the frame health drops to 20 or less until the player continues.
     * cameraAngle holds the roll applied so far, so one rotateView call can undo it.
     */
    private int cameraLockState;
    private float cameraAngle;
    private Sprite3D levelSet = null;
    private Sprite3D healthBonus = null;
    private Sprite3D weaponBonus = null;
    private Sprite3D shieldBonus = null;

    /**
     * Intro distance from the city car to targetPos. The car phases use local variables of the
     * same name instead.
     */
    private float distanceToTarget = 0;
    /**
     * Grows by 2 each frame once the hero animation passes 9700. It is 0 only on the first such
     * frame, so the rotateY(180) turn and the jump to frame 10100 happen just once.
     */
    private int turnCount = 0;
    /**
     * Orbit angle in radians, fed to Math.cos and Math.sin. It falls from 0 to -3.1 before the
     * intro ends.
     */
    private float orbitAngle = 0f;
    /**
     * Screen corners of the current bonus hit box, set by projectBonusHitBox. handleKeys reads
     * them while a bonus waits in state 2.
     */
    private int hitMin[];
    private int hitMax[];
    /**
     * Even index into waypoints. waypoints[i] is x and waypoints[i + 1] is z, which gives three
     * points: (-12, 21), (-45, 22) and (4, 18).
     */
    private int waypointIndex = 0;
    private float[] waypoints = {-12, 21, -45, 22, 4, 18};
    /**
     * Milliseconds accumulated while the gate phase runs.
     */
    private int levelTime;
    /**
     * Shots fired in the gate phase, from 0 to 2. resetLevel sets it back to 0.
     */
    private int fireCount;
    private Object currentTarget;
    // Checkpoint snapshot restored when the player retries
    private byte savedState[] = new byte[20];

    /**
     * Loads every model the level draws and fills the shared enemy model table. Slots 0, 1, 3 and
     * 5 receive models and slots 2, 4, 6 and 7 are cleared. It ends with resetLevel, which
     * positions several of the sprites loaded here.
     */
    public GameLevel() {
        healthBonus = new Sprite3D(M3gUtils.loadSceneNode("/common/Health.m3g"));
        weaponBonus = new Sprite3D(M3gUtils.loadSceneNode("/common/bonusWeapon.m3g"));
        shieldBonus = new Sprite3D(M3gUtils.loadSceneNode("/common/shield.m3g"));
        camera = M3gUtils.loadActiveCamera("/Level1/Level1_Cam.m3g");
        levelSet = new Sprite3D(M3gUtils.loadSceneNode("/Level1/Level1_set.m3g"));
        levelSet.setTranslation(0, 0, -.1f);
        GameCanvas2.enemyModels[2] = null;
        GameCanvas2.enemyModels[4] = null;
        GameCanvas2.enemyModels[6] = null;
        GameCanvas2.enemyModels[7] = null;
        GameCanvas2.enemyModels[0] = new Sprite3D(M3gUtils.loadSceneNode("/common/Foe_A.m3g"));
        GameCanvas2.enemyModels[1] = new Sprite3D(M3gUtils.loadSceneNode("/common/Foe_B.m3g"));
        // Slot 5 is a duplicate of slot 0's group, taken before either has a texture. The two
        // slots then receive different textures below.
        GameCanvas2.enemyModels[5] = new Sprite3D((Group) GameCanvas2.enemyModels[0].node.duplicate());
        GameCanvas2.enemyModels[3] = new Sprite3D(M3gUtils.loadSceneNode("/common/NPC.m3g"));
        M3gUtils.applyTextureToMeshes(GameCanvas2.enemyModels[1].node, "/common/Foe_B_Txt1.png", 4, 3, true);
        M3gUtils.applyTexture(GameCanvas2.enemyModels[5].node, "/common/Foe_A_Txt1.png");
        M3gUtils.applyTexture(GameCanvas2.enemyModels[0].node, "/common/Foe_A_Txt.png");
        // Each armed foe model gets the shared muzzle-flash appearance.
        Screen.showFlashMesh(GameCanvas2.enemyModels[0], GameCanvas2.muzzleFlashAppearance);
        Screen.showFlashMesh(GameCanvas2.enemyModels[1], GameCanvas2.muzzleFlashAppearance);
        Screen.showFlashMesh(GameCanvas2.enemyModels[5], GameCanvas2.muzzleFlashAppearance);
        // The same car file is loaded twice, so each car has its own node and matrix and can move
        // on its own.
        leftCar = new Sprite3D(M3gUtils.loadSceneNode("/Level1/car_2.m3g"));
        rightCar = new Sprite3D(M3gUtils.loadSceneNode("/Level1/car_2.m3g"));
        cityCar = new Sprite3D(M3gUtils.loadSceneNode("/Level1/car_1.m3g"));
        cityCar.setTranslation(134, 0, -75);
        cityCar.rotateY(90, 0, 1, 0);
        gate = new Sprite3D(M3gUtils.loadSceneNode("/Level1/Gate.m3g"));
        // Duplicating the gate's node gives the second gate its own animation state and
        // translation, so the two gates can sink separately.
        gateClone = new Sprite3D((Node) gate.node.duplicate());
        GameLoop.background.setColor(0x7FC0F4);
        // Must come after all the loads, because resetLevel moves the cars, the gates and the
        // three bonus sprites.
        resetLevel();
    }

    /**
     * Sets up the level LevelData.stopIndex for the current wave index waveIndex. It picks the hint
     * and the scripted phase, fills waveSize slots from the level tables, and places any bonus
     * for this level.
     */
    private void applyLevelSetup() {
        // step records how far setup got. The catch prints it together with
        // ActorController.sequenceIndex.
        int step = 0;
        try {
            scriptRunning = false;
            step = 1;
            bonusMarker = null;
            foeDown = false;
            switch (LevelData.stopIndex) {
                // Stop 0 starts the gate phase and returns before any wave is built, so waveSize
                // and the slots keep their previous contents.
                case 0:
                    scriptRunning = true;
                    phase = 0;
                    hintType = HINT_GATE_LOCKED;
                    return;
                case 2:
                    hintType = HINT_ATTACK;
                    break;
                case 4:
                    hintType = HINT_SELECT;
                    break;
                case 6:
                    hintType = HINT_NAVIGATE;
                    break;
                case 9:
                    hintType = HINT_BONUS_HEALTH;
                    break;
                case 14:
                    hintType = HINT_BONUS_WEAPON;
                    break;
                case 15:
                    // Stops 15 and 17 start the car drives. scriptedProps chooses which cars and
                    // which rider renderScene draws, and animate(530) poses foe model 0 at world
                    // time 530.
                    scriptRunning = true;
                    phase = 1;
                    scriptedProps = 1;
                    GameCanvas2.enemyModels[0].node.animate(530);
                    break;
                case 17:
                    scriptRunning = true;
                    phase = 2;
                    scriptedProps = 2;
                    GameCanvas2.enemyModels[0].node.animate(530);
                    break;
                default:
                    break;
            }
            step = 2;
            // This must be read before waveEndCount is overwritten. Example: finishedCount 3 and
            // waveEndCount 7 give behind = true. waveEndCount becomes 4 + 3 = 7, then finishedCount
            // jumps to 7, so this wave uses sequences 7..10.
            boolean behind = finishedCount < waveEndCount;
            // A wave size of -1 means the level has no wave. The slots, waveSize and bonus
            // states are then left as they were.
            if (LevelData.groupSizes[waveIndex] == -1) {
                return;
            }
            // finishedCount holds the first sequence number of the wave and waveEndCount holds one past
            // the last. Example: finishedCount 0, waveEndCount 0, wave size 4 gives waveEndCount 4, so
            // sequences 0..3 use path indices 0, 3, 6 and 9.
            waveEndCount = LevelData.groupSizes[waveIndex] + finishedCount;
            waveSize = LevelData.groupSizes[waveIndex];
            step = 3;
            if (behind) {
                finishedCount = waveEndCount;
            }
            // Fills slots 0 to waveSize - 1, so the slots array must hold at least waveSize
            // entries.
            for (int t = 0; t < waveSize; t++) {
                int sequence = finishedCount + t;
                step = 54;
                // The table counts types from 1, and subtracting one gives the enemyModels slot.
                // Only slots 0, 1, 3 and 5 hold models, so any other type leaves body null and the
                // next call throws into the catch, ending setup at step 55.
                int type = LevelData.enemyTypes[ActorController.sequenceIndex] - 1;
                slots[t].kind = type;
                slots[t].body = GameCanvas2.enemyModels[type];
                step = 55;
                slots[t].body.resetMatrix();
                slots[t].setPositionFromPath(sequence * 3);
                step = 56;
                // Types 0 and 5, the two slots built from the same foe model, get setupPhase(-1).
                // Type 1 gets 2, and every other type gets 4.
                if (type != 0 && type != 5) {
                    if (type == 1) {
                        slots[t].setupPhase(2);
                    } else {
                        slots[t].setupPhase(4);
                    }
                } else {
                    slots[t].setupPhase(-1);
                }
                step = 58;
                ActorController.sequenceIndex++;
            }
            // onHealthEvent ends by setting healthState to 0, so healthState = 1 must come after
            // that call. The first of stops 23 and 37 passes healthIndex 0 and the second passes
            // 1, and each picks a different spot.
            healthState = 0;
            if (LevelData.stopIndex != 23 && LevelData.stopIndex != 37) {
                healthPickupShown = false;
            } else {
                onHealthEvent(healthIndex);
                healthIndex++;
                healthState = 1;
                healthPickupShown = true;
            }
            // Only stop 11 places the weapon bonus. On the first pass it uses weaponIndex 0, which
            // onWeaponEvent maps to a position.
            weaponState = 0;
            if (LevelData.stopIndex == 11) {
                onWeaponEvent(weaponIndex);
                weaponIndex++;
                weaponState = 1;
                weaponPickupShown = true;
            } else {
                weaponPickupShown = false;
            }
            // Stop 31 places the shield hidden. shieldPickupShown is not set back to false at
            // other stops, so a placed shield is drawn until it is collected.
            shieldState = 0;
            if (LevelData.stopIndex == 31) {
                onShieldEvent(0);
                shieldState = 1;
                shieldPickupShown = true;
            }
            // Stop 1 hides all scripted props.
            if (LevelData.stopIndex == 1) {
                scriptedProps = -1;
            }
            step = 4;
            // chainSpawn is on for the third and fifth waves, indices 2 and 4.
            chainSpawn = waveIndex == 2 || waveIndex == 4;
            // Copies slot 0's translation, matrix elements 3, 7 and 11, into the shared target
            // position.
            GameCanvas2.targetPosition.set(slots[0].body.matrix[3], slots[0].body.matrix[7], slots[0].body.matrix[11]);
            currentTarget = null;
        } catch (Exception ex) {
            System.out.println(step + "  Ex  " + ex + " " + ActorController.sequenceIndex);
            ex.printStackTrace();
        }
    }

    /**
     * Turns the actor in the given slot to face its target and skips a slot with no body. index
     * must be below the length of slots.
     */
    public final void faceSlot(int index) {
        if (slots[index].body != null) {
            slots[index].faceTarget();
        }
    }

    /**
     * Advances one frame. While isTransitioning is set it plays the intro (when introPlaying is
     * set) or, from stop 59, the ending. Otherwise it moves the camera between stops, runs the
     * wave or scripted phase, flies the bonuses and handles low health. The weaponBonus child
     * toggle at the end runs in every case.
     */
    final void updateLevel() {
        if (GameCanvas2.isTransitioning) {
            if (GameCanvas2.introPlaying) {
                // Intro part one. At speed 1 the camera path plays in real time up to 3065 ms
                // while the city car drives. After that, speed 0 hands over to the hero's
                // animation.
                if (speed == 1) {
                    heroCutscene = false;
                    if (LevelData.elapsed <= 3065) {
                        LevelData.elapsed += GameLoop.frameTimeMillis;
                    } else {
                        speed = 0;
                        GameCanvas2.heroModel.sequenceIndex = 4;
                    }
                    GameLoop.cameraRig.updateAnimated(camera, LevelData.elapsed);
                    if (LevelData.elapsed <= 2810) {
                        // Elements 2, 6 and 10 form the third matrix column, the car's local z
                        // axis, which serves as its forward direction. Elements 3 and 11 are its x
                        // and z position.
                        Vector3 carForward = new Vector3(cityCar.matrix[2], cityCar.matrix[6], cityCar.matrix[10]);
                        carForward.normalize();
                        Vector3 toTarget = new Vector3(targetPos[0] - cityCar.matrix[3], 0, targetPos[1] - cityCar.matrix[11]);
                        distanceToTarget = toTarget.length();
                        toTarget.normalize();
                        if (distanceToTarget > 2) {
                            // The step per frame is (frame time / 3) * 0.1, so a 30 ms frame moves
                            // the car 1 unit toward targetPos.
                            cityCar.matrix[3] += toTarget.x * ((GameLoop.frameTimeMillis / 3) * .1f);
                            cityCar.matrix[11] += toTarget.z * ((GameLoop.frameTimeMillis / 3) * .1f);
                        }
                        float dot = Vector3.dot(carForward, toTarget);
                        // A dot product below 0.5 means the heading is more than 60 degrees off
                        // the target. The car turns only when it is within 20 units, by the
                        // orientation times 1.75 each frame.
                        if (dot < .5f) {
                            if (distanceToTarget < 20) {
                                cityCar.rotateY(-Vector3.orientation(carForward, toTarget) * 25 * .07f, 0, 1, 0);
                            }
                        }
                    }
                } else if (speed == 0) {
                    // Intro part two. The hero animates at (142, 0, 18) until the orbit below
                    // finishes.
                    heroCutscene = true;
                    GameCanvas2.heroModel.applyOnce();
                    GameCanvas2.heroModel.updateAnimation(GameLoop.frameTimeMillis);
                    GameCanvas2.heroModel.setOffset(142f, 0, 18f);
                    // Once the animation reaches 9700 ms, the first such frame jumps it to 10100
                    // and turns the hero. From then on, camera time runs at half speed up to 3500
                    // before the orbit starts.
                    if (GameCanvas2.heroModel.frame >= 9700) {
                        if (turnCount == 0) {
                            GameCanvas2.heroModel.frame = 10100;
                            GameCanvas2.heroModel.rotateY(180, 0, 1, 0);
                        }
                        turnCount += 2;
                        if (LevelData.elapsed <= 3500) {
                            LevelData.elapsed += (int) (GameLoop.frameTimeMillis * .5f);
                        } else {
                            // Places the camera 10 units from the hero, on the side opposite the
                            // orbit angle and 4 units up, aimed at the hero's x and z at height
                            // -2.
                            GameLoop.cameraRig.setPosition(GameCanvas2.heroModel.matrix[3] + 10f * (-((float) Math.cos(orbitAngle))), 4f, GameCanvas2.heroModel.matrix[11] + 10f * (-((float) Math.sin(orbitAngle))));
                            GameLoop.cameraRig.lookAt(GameCanvas2.heroModel.matrix[3], -2f, GameCanvas2.heroModel.matrix[11]);

                            // At 0.002 rad per ms, a 30 ms frame turns 0.06 rad, so swinging from
                            // 0 to -3.1 takes about 52 frames.
                            orbitAngle -= GameLoop.frameTimeMillis * .002f;
                            if (orbitAngle <= -3.1f) {

                                // Ending the intro sets camera time to 3316 and returns to normal
                                // play with the camera moving.
                                LevelData.elapsed = 3316;
                                GameCanvas2.isTransitioning = false;
                                GameCanvas2.introPlaying = false;
                                speed = 1;
                                heroCutscene = false;
                                GameCanvas2.heroModel.resetMatrix();
                            }
                        }
                    }
                }
            } else {
                // Ending. Once stopIndex reaches 59, the hero loops a pose and the level reports
                // success to the stage screen. These assignments repeat every frame while the
                // ending shows.
                if (LevelData.stopIndex >= 59) {
                    heroCutscene = true;
                    // endingPending guards the one-time placement of the hero for the ending. The hero's
                    // animation then loops every 2300 ms.
                    if (endingPending) {
                        hudVisible = false;
                        GameCanvas2.heroModel.rotateY(275, 0, 1, 0);
                        GameCanvas2.heroModel.setOffset(-101, 0, -60);
                        endingPending = false;
                        GameCanvas2.heroModel.playing = true;
                        GameCanvas2.heroModel.frame = 0;
                    }
                    if (GameCanvas2.heroModel.frame >= 2300) {
                        GameCanvas2.heroModel.frame = 0;
                    }
                    GameCanvas2.heroModel.frame += GameLoop.frameTimeMillis;
                    GameCanvas2.heroModel.updateAnimation(GameCanvas2.heroModel.frame);
                    missionOutcome = 1;
                    GameLoop.stageScreen.mode = 1;
                    // unlockedBuilding is raised to at least 1 and never lowered here.
                    if (Globals.unlockedBuilding <= 1) {
                        Globals.unlockedBuilding = 1;
                    }
                    MenuScreen.selectedItem = 0;
                    GameLoop.stageScreen.selectedBuilding = Globals.unlockedBuilding;
                    // scrollX is minus one screen width per building index. For example, building
                    // 1 on a 240-pixel-wide screen gives -240.
                    GameLoop.stageScreen.scrollX = (Globals.unlockedBuilding * -Globals.screenWidth);
                    crosshairVisible = false;
                    HighScoreStore.levelScores[0] = points;
                }
            }
        } else {
            // Hit box offsets keyed on finishedCount. A case that sets only one offset keeps the
            // other from the previous frame: 31 sets top 1 and bottom 2, and moving on to 32 sets
            // bottom 2 while top stays 1.
            specialHitBox = false;
            // This list must match the case labels below. A value added here without a case leaves
            // hitTopOffset and hitBottomOffset unchanged from the previous value of finishedCount.
            if (finishedCount == 11 || finishedCount == 14 || finishedCount == 16 || finishedCount == 21 || finishedCount == 24 || finishedCount == 28 || finishedCount == 31 || finishedCount == 32 || finishedCount == 33 || finishedCount == 38 || finishedCount == 46 || finishedCount == 47 || finishedCount == 48 || finishedCount == 49 || finishedCount == 50 || finishedCount == 51 || finishedCount == 52) {
                specialHitBox = true;
            }
            if (specialHitBox) {
                switch (finishedCount) {
                    case 11:
                        hitTopOffset = 1;
                        break;

                    case 14: {
                        hitTopOffset = 1;
                    }
                    break;

                    case 16:
                        hitBottomOffset = 1;
                        break;

                    case 21:
                        hitTopOffset = 1;
                        break;


                    case 24:
                        hitTopOffset = 1;
                        break;


                    case 28:
                        hitTopOffset = 1;
                        hitBottomOffset = 3;
                        break;


                    case 31:
                        hitTopOffset = 1;
                        hitBottomOffset = 2;
                        break;

                    case 32:
                        hitBottomOffset = 2;
                        break;

                    case 33:
                        hitTopOffset = 1;
                        hitBottomOffset = 2;
                        break;

                    case 38:
                        hitTopOffset = 1;
                        break;

                    case 46:
                        hitTopOffset = -1;
                        hitBottomOffset = 2;
                        break;

                    case 47:
                        hitTopOffset = 1;
                        hitBottomOffset = 2;
                        break;

                    case 48:
                        hitTopOffset = 1;
                        hitBottomOffset = 2;
                        break;

                    case 49:
                        hitTopOffset = 1;
                        hitBottomOffset = 2;
                        break;

                    case 50:
                        hitTopOffset = 2;
                        hitBottomOffset = 2;
                        break;

                    case 51:
                        hitBottomOffset = 2;
                        break;

                    case 52:
                        hitTopOffset = -1;
                        hitBottomOffset = 2;
                        break;
                }
            } else {
                hitTopOffset = 0;
                hitBottomOffset = 0;
            }

            // Reaching stop 59 switches to the ending branch from the next frame on and hides the
            // HUD and the weapon.
            if (LevelData.stopIndex >= 59) {
                GameCanvas2.isTransitioning = true;
                hudVisible = false;
                weaponVisible = false;
            }
            if (gameRunning) {
                try {
                    // At speed 1 the camera moves toward the event time of the next stop. At speed
                    // 0 it waits at a stop, and at speed 2 it rewinds.
                    if (speed == 1) {
                        if (LevelData.elapsed < LevelData.eventTimes[LevelData.stopIndex]) {
                            if (waveSpawned) {
                                faceSlot(0);
                            }
                            // The first 2300 ms of camera time run at half speed. Time is clamped
                            // so a frame never carries past a stop: with an event time of 5000 and
                            // elapsed at 4990, a 30 ms frame gives 5020, which is cut back to
                            // 5000.
                            if (LevelData.elapsed <= 2300) {
                                LevelData.elapsed += (int) (GameLoop.frameTimeMillis * .5f);
                            } else {
                                LevelData.elapsed += GameLoop.frameTimeMillis;
                            }
                            if (LevelData.elapsed > LevelData.eventTimes[LevelData.stopIndex]) {
                                LevelData.elapsed = LevelData.eventTimes[LevelData.stopIndex];
                            }
                            GameLoop.cameraRig.updateAnimated(camera, LevelData.elapsed);
                        } else {
                            // Arrival at a stop. stopIndex wraps to 0 once it equals the table
                            // length.
                            if (LevelData.stopIndex == LevelData.eventTimes.length) {
                                LevelData.stopIndex = 0;
                            }
                            // A moving stop sets up its wave and keeps speed 1. Any other stop
                            // sets up a wave only if none is spawned yet, then holds the camera at
                            // speed 0 until waveCleared sets speed 1. Either way stopIndex
                            // advances afterwards, so applyLevelSetup sees the stop just reached.
                            if (!pendingLoad) {
                                pendingLoad = isMovingStop();
                            }
                            if (pendingLoad) {
                                applyLevelSetup();
                                slots[0].state = 1;
                                speed = 1;
                                foesActive = 1;
                                waveSpawned = true;
                                pendingLoad = false;
                            } else {
                                if (!waveSpawned) {
                                    applyLevelSetup();
                                    slots[0].state = 1;
                                    waveSpawned = true;
                                }
                                foesActive = 1;
                                speed = 0;
                            }
                            faceSlot(0);
                            LevelData.stopIndex++;
                        }
                        // Keeps the weapon model in front of the camera, offset right, down and
                        // forward.
                        GameCanvas2.activeWeaponModel.setTransform(CameraRig.transform);
                        GameCanvas2.activeWeaponModel.translate(1.1f, -2, -4.7f);
                    } else if (speed == 2) {
                        // The check comes before the decrement, so elapsed can end below 0. From
                        // 10 with a 30 ms frame it reaches -20, and speed returns to 1 on the next
                        // frame.
                        if (LevelData.elapsed <= 0) {
                            speed = 1;
                        }
                        LevelData.elapsed -= GameLoop.frameTimeMillis;
                        GameLoop.cameraRig.updateAnimated(camera, LevelData.elapsed);
                    }
                    if (foesActive == 1) {
                        try {
                            // The base-class wave update runs before the per-slot ticks below.
                            super.updateLevel();
                            if (!scriptRunning) {
                                // waveCleared ends the current wave. waveIndex advances so the next
                                // applyLevelSetup reads the next wave size, and the camera moves
                                // again.
                                if (waveCleared) {
                                    waveSpawned = false;
                                    waveCleared = false;
                                    waveIndex++;
                                    speed = 1;
                                }

                                // Slots of kind 3 get the civilian tick and all other slots get
                                // the scoring tick.
                                for (int t = 0; t < waveSize; t++) {
                                    if (slots[t].kind == 4) {
                                        slots[t].tickScoring();
                                    } else if (slots[t].kind != 3) {
                                        slots[t].tickScoring();
                                    } else {
                                        slots[t].tickCivilian();
                                    }
                                    // A slot in state 4 while the camera is halted counts as a
                                    // downed foe. foeDown lets the shield fly. On a 240x320 screen
                                    // the popup goes to (145, 95): half width plus 25, and half
                                    // height plus 15 minus a quarter height.
                                    if (slots[t].state == 4 && speed == 0) {
                                        popupX = (Globals.screenWidth >> 1) + 25;
                                        popupY = (Globals.screenHeight >> 1) + 15 - (Globals.screenHeight >> 2);
                                        foeDown = true;
                                    }
                                    // Hit test against the slot's projected box, widened
                                    // horizontally by leftReach and rightReach. Fire key 16 turns
                                    // on both effects on the slot. The secondary weapon needs
                                    // rounds left, and the primary needs a loaded clip.
                                    if (secondarySelected && Screen.secondaryRounds > 0) {
                                        if (slots[t] != null && slots[t].hitMin != null && slots[t].hitMax != null && GameCanvas2.crosshairX <= slots[t].hitMax[0] + slots[t].rightReach && GameCanvas2.crosshairX >= slots[t].hitMin[0] - slots[t].leftReach && GameCanvas2.crosshairY <= slots[t].hitMax[1] && GameCanvas2.crosshairY >= slots[t].hitMin[1]) {
                                            if (GameScreen.pressedKeys == 16) {
                                                slots[t].bloodEffectActive = true;
                                                slots[t].levelEffectActive = true;
                                            }
                                        }
                                    } else if (!secondarySelected && Screen.primaryClip > 0) {
                                        if (slots[t] != null && slots[t].hitMin != null && slots[t].hitMax != null && GameCanvas2.crosshairX <= slots[t].hitMax[0] + slots[t].rightReach && GameCanvas2.crosshairX >= slots[t].hitMin[0] - slots[t].leftReach && GameCanvas2.crosshairY <= slots[t].hitMax[1] && GameCanvas2.crosshairY >= slots[t].hitMin[1]) {
                                            if (GameScreen.pressedKeys == 16 && Screen.primaryClip > 0) {
                                                slots[t].bloodEffectActive = true;
                                                slots[t].levelEffectActive = true;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Scripted phases run in place of the wave while scriptRunning is
                                // set.
                                switch (phase) {
                                    case 0:
                                        levelTime += GameLoop.frameTimeMillis;
                                        // The gate phase ends once both gate animations pass frame
                                        // 1001. The camera then moves again and foes are switched
                                        // off.
                                        if (gate.animFrame > 1001 && gateClone.animFrame > 1001) {
                                            phase = -1;
                                            speed = 1;
                                            foesActive = 0;
                                            scriptedProps = -1;
                                        }
                                        if (fireCount == 1) {
                                            // A gate sinks 0.05 units per ms while its y
                                            // translation, element 7, is above 0. A 30 ms frame
                                            // lowers it 1.5 units.
                                            if (gate.matrix[ 7 ] > 0) {
                                                gate.addTranslation(0, -GameLoop.frameTimeMillis * .05f, 0);
                                            }
                                            gate.advanceAnimation(GameLoop.frameTimeMillis);
                                        } else if (fireCount == 2) {
                                            gateClone.advanceAnimation(GameLoop.frameTimeMillis);
                                            gate.advanceAnimation(GameLoop.frameTimeMillis);
                                            if (gate.matrix[ 7 ] > 0) {
                                                gate.addTranslation(0, -GameLoop.frameTimeMillis * .05f, 0);
                                            }
                                            if (gateClone.matrix[ 7 ] > 0) {
                                                gateClone.addTranslation(0, -GameLoop.frameTimeMillis * .05f, 0);
                                            }
                                        }
                                        break;

                                    case 1: {
                                        // The left car heads for the current waypoint. It cannot
                                        // turn while waypointIndex is 0, so it moves straight to
                                        // the first point. After that it turns unless its heading
                                        // is almost opposite, with a dot product at or below -0.9.
                                        Vector3 carForward = new Vector3(leftCar.matrix[2], leftCar.matrix[6], leftCar.matrix[10]);
                                        carForward.normalize();
                                        Vector3 toTarget = new Vector3(waypoints[waypointIndex] - leftCar.matrix[3], 0, waypoints[waypointIndex + 1] - leftCar.matrix[11]);
                                        float distanceToTarget = toTarget.length();
                                        toTarget.normalize();
                                        GameCanvas2.enemyModels[0].node.animate(530);
                                        // Within 6 units the car takes the next pair.
                                        // waypointIndex goes 0, 2, 4, and 4 exceeds length - 3 =
                                        // 3, so the drive ends on reaching the second point and
                                        // waypointIndex stays at 4.
                                        if (distanceToTarget < 6) {
                                            waypointIndex += 2;
                                            if (waypointIndex > waypoints.length - 3) {
                                                scriptRunning = false;
                                            }
                                        }
                                        float dot = Vector3.dot(carForward, toTarget);
                                        if (waypointIndex > 1) {
                                            if (dot > -.9) {
                                                leftCar.rotateY(Vector3.orientation(carForward, toTarget) * GameLoop.frameTimeMillis * .09f, 0, 1, 0);
                                            }
                                        }
                                        // Moves 6 units per frame whatever the frame time.
                                        // toTarget.y is always 0.
                                        leftCar.addTranslation(toTarget.x * 6, toTarget.y, toTarget.z * 6);
                                        // The rider is placed 5 units above the car.
                                        GameCanvas2.enemyModels[0].setTranslation(leftCar.matrix[3], leftCar.matrix[7] + 5, leftCar.matrix[11]);
                                        GameCanvas2.enemyModels[0].resetMatrix();
                                        // Turn the rider to face the camera
                                        Vector3 toCamera = new Vector3(GameLoop.cameraRig.getMatrixElement(3) - GameCanvas2.enemyModels[0].matrix[3], GameLoop.cameraRig.getMatrixElement(7) - GameCanvas2.enemyModels[0].matrix[7], GameLoop.cameraRig.getMatrixElement(11) - GameCanvas2.enemyModels[0].matrix[11]);
                                        toCamera.normalize();
                                        // Writes the rotation so the rider's z axis points toward
                                        // the camera and its x axis is (z, 0, -x), at right angles
                                        // to it in the ground plane.
                                        GameCanvas2.enemyModels[0].matrix[2] = toCamera.x;
                                        GameCanvas2.enemyModels[0].matrix[10] = toCamera.z;
                                        GameCanvas2.enemyModels[0].matrix[0] = toCamera.z;
                                        GameCanvas2.enemyModels[0].matrix[8] = -toCamera.x;
                                    }
                                    break;

                                    case 2: {
                                        // When phase 2 follows phase 1, waypointIndex is still 4,
                                        // so the right car heads for the third point (4, 18).
                                        // Reaching it makes the index 6, which is above length - 1
                                        // = 5, so the index wraps.
                                        Vector3 carForward = new Vector3(rightCar.matrix[2], rightCar.matrix[6], rightCar.matrix[10]);
                                        carForward.normalize();
                                        Vector3 toTarget = new Vector3(waypoints[waypointIndex] - rightCar.matrix[3], 0, waypoints[waypointIndex + 1] - rightCar.matrix[11]);
                                        float distanceToTarget = toTarget.length();
                                        toTarget.normalize();
                                        if (distanceToTarget < 6) {
                                            waypointIndex += 2;
                                            // Phase 2 wraps the index to 0 after the last pair. It
                                            // sets scriptedProps 3, so renderScene draws both cars without
                                            // the rider.
                                            if (waypointIndex > waypoints.length - 1) {
                                                waypointIndex = 0;
                                                scriptRunning = false;
                                                scriptedProps = 3;
                                            }
                                        }
                                        // The right car moves only while waypointIndex is above 1.
                                        if (waypointIndex > 1) {
                                            rightCar.addTranslation(toTarget.x * 6, toTarget.y, toTarget.z * 6);
                                        }
                                        // The rider sits 3.5 units above the right car and 2 units
                                        // toward -z.
                                        GameCanvas2.enemyModels[0].setTranslation(rightCar.matrix[3], rightCar.matrix[7] + 3.5f, rightCar.matrix[11] - 2);
                                        GameCanvas2.enemyModels[0].resetMatrix();
                                        GameCanvas2.enemyModels[0].node.animate(530);
                                        Vector3 toCamera = new Vector3(GameLoop.cameraRig.getMatrixElement(3) - GameCanvas2.enemyModels[0].matrix[3], GameLoop.cameraRig.getMatrixElement(7) - GameCanvas2.enemyModels[0].matrix[7], GameLoop.cameraRig.getMatrixElement(11) - GameCanvas2.enemyModels[0].matrix[11]);
                                        toCamera.normalize();
                                        GameCanvas2.enemyModels[0].matrix[2] = toCamera.x;
                                        GameCanvas2.enemyModels[0].matrix[10] = toCamera.z;
                                        GameCanvas2.enemyModels[0].matrix[0] = toCamera.z;
                                        GameCanvas2.enemyModels[0].matrix[8] = -toCamera.x;
                                    }


                                    break;
                                }
                            }

                            // Bonus states: 1 is placed, 2 waits for a hit (set by projectBonusHitBox
                            // here, moved on by handleKeys), 3 flies toward the camera, and 4 or 0 is
                            // collected.
                            if (healthState == 1) {
                                healthState = 2;
                                projectBonusHitBox(healthBonus);
                            } else if (healthState == 3) {
                                // The bonus aims 1 unit below the camera and moves 6 units per
                                // frame whatever the frame time. It counts as collected within 3
                                // units, half a step, so an overshoot is caught on the next frame.
                                Vector3 toHealth = new Vector3(GameLoop.cameraRig.matrix[3] - healthBonus.matrix[3], GameLoop.cameraRig.matrix[7] - (healthBonus.matrix[7] + 1), GameLoop.cameraRig.matrix[11] - healthBonus.matrix[11]);
                                float distanceToTarget = toHealth.length();
                                toHealth.normalize();
                                healthBonus.matrix[3] += toHealth.x * 6;
                                healthBonus.matrix[7] += toHealth.y * 6;
                                healthBonus.matrix[11] += toHealth.z * 6;
                                if (distanceToTarget <= 3) {
                                    healthState = 4;
                                    healthPickupShown = false;
                                    onHealthEvent(healthCounter);
                                    healthCounter++;
                                }
                            }

                            // The weapon bonus follows the same states and flight rules as the
                            // health bonus. Collecting it passes weaponCounter to onWeaponEvent.
                            if (weaponState == 1) {
                                weaponState = 2;
                                projectBonusHitBox(weaponBonus);
                            } else if (weaponState == 3) {
                                Vector3 toWeapon = new Vector3(GameLoop.cameraRig.matrix[3] - weaponBonus.matrix[3], GameLoop.cameraRig.matrix[7] - (weaponBonus.matrix[7] + 1), GameLoop.cameraRig.matrix[11] - weaponBonus.matrix[11]);
                                float distanceToTarget = toWeapon.length();
                                toWeapon.normalize();
                                weaponBonus.matrix[3] += toWeapon.x * 6;
                                weaponBonus.matrix[7] += toWeapon.y * 6;
                                weaponBonus.matrix[11] += toWeapon.z * 6;
                                if (distanceToTarget <= 3) {
                                    weaponState = 4;
                                    weaponPickupShown = false;
                                    onWeaponEvent(weaponCounter);
                                    weaponCounter++;
                                }
                            }

                            if (shieldState == 1) {
                                shieldState = 2;
                                projectBonusHitBox(shieldBonus);
                            } else if (shieldState == 3) {
                                // Unlike the other bonuses, the shield in state 3 also waits for
                                // foeDown, and only then is it made visible and moved.
                                if (foeDown) {
                                    shieldBonus.node.setRenderingEnable(true);
                                    Vector3 toShield = new Vector3(GameLoop.cameraRig.matrix[3] - shieldBonus.matrix[3], GameLoop.cameraRig.matrix[7] - (shieldBonus.matrix[7] + 1), GameLoop.cameraRig.matrix[11] - shieldBonus.matrix[11]);
                                    float distanceToTarget = toShield.length();
                                    toShield.normalize();
                                    shieldBonus.matrix[3] += toShield.x * 6;
                                    shieldBonus.matrix[7] += toShield.y * 6;
                                    shieldBonus.matrix[11] += toShield.z * 6;
                                    if (distanceToTarget <= 3) {
                                        shieldState = 4;
                                        shieldPickupShown = false;
                                        onShieldEvent(shieldCounter);
                                        shieldCounter++;
                                    }
                                }
                            }
                            if (GameCanvas2.playerHit) {
                                // Counts down 11 frames after playerHit is set, then re-poses
                                // the camera at the current time and rearms to 12.
                                cameraRefreshTimer--;
                                if (cameraRefreshTimer <= 1) {
                                    cameraRefreshTimer = 12;
                                    GameCanvas2.playerHit = false;
                                    GameLoop.cameraRig.updateAnimated(camera, LevelData.elapsed);
                                }

                            }

                        } catch (Exception ex) {
                            System.out.println("Gamelevel..\t" + ex);
                            ex.printStackTrace();
                        }
                        if (speed == 0) {
                            GameCanvas2.activeWeaponModel.setTransform(CameraRig.transform);
                            GameCanvas2.activeWeaponModel.translate(1.1f, -2, -4.7f);
                        }
                    }
                    // Health at or below 20 counts as a knock-out.
                    boolean healthEnd = (GameCanvas2.health <= 20);

                    // cameraLockState lets this block run once per knock-out. The camera halts,
                    // foes stop and knockDownCount grows by one.
                    if (healthEnd && cameraLockState == 0) {
                        speed = 0;
                        foesActive = 0;
                        cameraLockState = 1;
                        cameraAngle = 0;
                        knockDownCount++;
                        foesActive = 0;
                        lockOnShown = false;
                    }
                    if (continuesUsed > 3 && healthEnd) {
                        missionOutcome = 2;
                    }
                    // Low health: tilt the view until the player continues
                    if (cameraLockState == 1 && continuesUsed < 4) {
                        // The view rolls about z by 0.09 per ms until it reaches 135. A 30 ms
                        // frame adds 2.7, so the roll takes 50 frames.
                        if (cameraAngle < 135) {
                            cameraAngle += GameLoop.frameTimeMillis * .09f;
                            GameLoop.cameraRig.rotateView(GameLoop.frameTimeMillis * .09f, 0, 0, 1);
                            lockOnShown = false;
                        } else {
                            knockedDown = true;
                            // Continuing needs the fire key and countdownX in 1..252. countdownX drops
                            // to 251 and continuesUsed counts the continues. Once continuesUsed exceeds
                            // 3, low health sets missionOutcome to 2 instead, which enables the restart
                            // key in handleKeys.
                            if (GameScreen.pressedKeys == 16 && countdownX <= 252 && countdownX > 0) {
                                // Undoes the whole roll in one call before health goes back to
                                // 100.
                                GameLoop.cameraRig.rotateView(-cameraAngle, 0, 0, 1);
                                cameraAngle = 0;
                                foesActive = 1;
                                GameCanvas2.health = 100;
                                cameraLockState = 0;
                                knockedDown = false;
                                lockOnShown = false;
                                countdownX = 251;
                                continuesUsed += 1;
                            }
                        }


                    }



                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }
        // Runs every frame, even during transitions. Child 0 of the weapon bonus stays hidden
        // until the secondary weapon is granted. From then on child 0 shows and child 1 is hidden.
        if (Screen.secondaryWeaponState == 0) {
            ((Group) weaponBonus.node).getChild(0).setRenderingEnable(false);

        } else {
            ((Group) weaponBonus.node).getChild(0).setRenderingEnable(true);

            ((Group) weaponBonus.node).getChild(1).setRenderingEnable(false);
        }
    }

    /**
     * Draws the number in the top-right corner and the tutorial overlays. The hint text shows only
     * while gameRunning is false. Anchor 0 in MIDP Graphics means top-left.
     */
    final void drawHud() {
        Screen.drawNumber(50, Globals.screenWidth - 38, 5);
        // stopIndex has already advanced when the camera halts. So stopIndex 2 with speed 0 means
        // the camera is waiting at stop 1, which is not a moving stop.
        if (LevelData.stopIndex == 2 && speed == 0) {
            // The shoot image is drawn 16 pixels left of and 6 pixels above the screen centre.
            GameLoop.graphics.drawImage(GameLoop.stageScreen.shootImage, (Globals.screenWidth >> 1) - 16, (Globals.screenHeight >> 1) - 6, 0);
        }
        if (!gameRunning) {
            // A hintType of -1, or any value without a case, draws nothing.
            switch (hintType) {
                case HINT_GATE_LOCKED:
                    GameLoop.graphics.drawString("They're locked, shoot 'em", 70, Globals.screenHeight - 80, 0);
                    break;
                case HINT_ATTACK:
                    GameLoop.graphics.drawString("Press 5 to shoot enemy", 70, Globals.screenHeight - 80, 0);
                    break;
                case HINT_SELECT:
                    GameLoop.graphics.drawString("Press 6 to set the target over enemy", 70, Globals.screenHeight - 80, 0);
                    break;
                case HINT_NAVIGATE:
                    GameLoop.graphics.drawString("Use 4 and 6 to set the target over enemy", 70, Globals.screenHeight - 80, 0);
                    break;
                case HINT_BONUS_HEALTH:
                    GameLoop.graphics.drawString("A Health bonus", 70, Globals.screenHeight - 80, 0);
                    break;
                case HINT_BONUS_WEAPON:
                    GameLoop.graphics.drawString("Weapon bonus", 70, Globals.screenHeight - 80, 0);
                    break;
                case HINT_OBJECTIVE_1:
                    GameLoop.graphics.drawString("Objective I-Satelite Phone", 70, Globals.screenHeight - 80, 0);
                    break;
                case HINT_OBJECTIVE_2:
                    GameLoop.graphics.drawString("Objective II-CD's", 70, Globals.screenHeight - 80, 0);
                    break;
                case HINT_OBJECTIVE_3:
                    GameLoop.graphics.drawString("Objective III-You got currency", 70, Globals.screenHeight - 80, 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the screen-space hit box from the sprite's translation plus and minus its first
     * matrix column in x and z. The top edge is raised 3 units. Only one Collider is added until
     * bonusMarker is cleared by applyLevelSetup or resetLevel.
     */
    private void projectBonusHitBox(Sprite3D element) {
        // Elements 0 and 8 are the x and z parts of the sprite's first matrix column, so the box
        // spans the sprite along its own x axis. handleKeys tests the crosshair between hitMin and
        // hitMax, so it can hit only when hitMin is the smaller screen corner in both x and y.
        hitMin = M3gUtils.worldToScreen(element.matrix[3] - element.matrix[0], element.matrix[7] + 3, element.matrix[11] - element.matrix[8]);
        hitMax = M3gUtils.worldToScreen(element.matrix[3] + element.matrix[0], element.matrix[7], element.matrix[11] + element.matrix[8]);
        // The guard keeps repeated projections within one setup to a single Collider.
        if (bonusMarker == null) {
            bonusMarker = new Collider();
            addItem(bonusMarker);
        }
    }

    /**
     * Drops the references to every model and to the shared enemy table, then requests garbage
     * collection. Afterwards updateLevel, renderScene and resetLevel would dereference nulls, so
     * the level must not run again.
     */
    public final void releaseModels() {
        leftCar = null;
        rightCar = null;
        cityCar = null;
        gate = null;
        gateClone = null;
        bonusMarker = null;
        targetPos = null;
        camera = null;
        for (int d = 0; d < 8; d++) {
            GameCanvas2.enemyModels[d] = null;
        }


        GameCanvas2.enemyModels[0] = null;
        GameCanvas2.enemyModels[1] = null;
        GameCanvas2.enemyModels[2] = null;

        GameCanvas2.enemyModels[4] = null;

        GameCanvas2.enemyModels[6] = null;

        GameCanvas2.enemyModels[7] = null;
        GameCanvas2.enemyModels[5] = null;
        levelSet = null;
        weaponBonus = null;
        healthBonus = null;
        shieldBonus = null;

        System.gc();

    }

    /**
     * Compares GameScreen.pressedKeys with exact values: 2048 reloads, 16 fires and 256 restarts
     * after a final knock-out. A combination of keys matches none of them.
     */
    final void handleKeys() {
        int keys = GameScreen.pressedKeys;
        // Reload refills the primary clip to 8 and clears pressedKeys, so the restart test later
        // in this call sees no key.
        if (GameScreen.pressedKeys == 2048) {
            Screen.primaryClip = 8;
            GameScreen.pressedKeys = 0;
        }
        // Firing is ignored during the intro and the ending.
        if (keys == 16 && !GameCanvas2.isTransitioning) {
            // Ammo is taken before the tests below, which read the rounds held before this shot,
            // so the last round can still hit a bonus or a gate.
            int rounds = Screen.primaryClip, bonusRounds = Screen.secondaryRounds;
            // Only the selected weapon loses a round, and an empty weapon fires nothing. A
            // secondary shot also lowers secondaryClip.
            if (Screen.primaryClip > 0 && !secondarySelected) {
                Screen.primaryClip--;
                primaryShots++;
            }
            if (Screen.secondaryRounds > 0 && secondarySelected) {
                Screen.secondaryRounds--;
                secondaryClip--;
            }

            // fireCount counts shots during the gate phase and stops at 2. updateLevel drops one gate
            // after the first shot and both after the second.
            if (scriptRunning && phase == 0 && fireCount < 2 && rounds > 0) {
                fireCount++;
                hintType = -1;
            }
            boolean hit;
            if (healthState == 2) {
                // The hit box from projectBonusHitBox is widened by 10 pixels on each side horizontally.
                // It is not widened vertically.
                hit = GameCanvas2.crosshairX <= hitMax[0] + 10 && GameCanvas2.crosshairX >= hitMin[0] - 10 && GameCanvas2.crosshairY <= hitMax[1] && GameCanvas2.crosshairY >= hitMin[1];
                if (hit) {
                    // A bonus counts as hit only if the active weapon model had a round before
                    // this shot.
                    if (GameCanvas2.activeWeaponModel == GameCanvas2.primaryWeaponModel && rounds > 0) {
                        healthState = 3;
                    } else if (GameCanvas2.activeWeaponModel == GameCanvas2.secondaryWeaponModel && bonusRounds > 0) {
                        healthState = 3;
                    }
                }
            }
            if (weaponState == 2) {
                hit = GameCanvas2.crosshairX <= hitMax[0] + 10 && GameCanvas2.crosshairX >= hitMin[0] - 10 && GameCanvas2.crosshairY <= hitMax[1] && GameCanvas2.crosshairY >= hitMin[1];
                if (hit) {
                    if (GameCanvas2.activeWeaponModel == GameCanvas2.primaryWeaponModel && rounds > 0) {
                        weaponState = 3;
                    } else if (GameCanvas2.activeWeaponModel == GameCanvas2.secondaryWeaponModel && bonusRounds > 0) {
                        weaponState = 3;
                    }
                }
            }
            // The shield needs no aim. Any fire press while it waits sends it flying, but it moves
            // only while foeDown is true.
            if (shieldState == 2) {
                shieldState = 3;
            }


        }

        // Restart after a final knock-out, when missionOutcome is 2. Health, camera time, the wave
        // index and ammo go back to their starting values, then either a checkpoint is restored or
        // resetLevel runs.
        if (GameScreen.pressedKeys == 256 && missionOutcome == 2) {
            GameCanvas2.heroModel.playing = true;
            speed = 1;
            GameCanvas2.health = 100;
            GameCanvas2.energyValue = 0;
            waveIndex = 0;
            LevelData.stopIndex = 0;
            LevelData.elapsed = 0;
            cameraLockState = 0;
            Screen.secondaryRounds = 0;
            secondaryClip = 5;
            // A saved checkpoint (checkpointCount > 0) is restored instead of a full reset. resetLevel
            // is then skipped.
            if (checkpointCount > 0) {
                // Reads the slots back in the order onHealthEvent(9) wrote them.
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
                scriptedProps = savedState[12];
                phase = savedState[13];
                waveIndex = savedState[14];
                healthState = 0;

                // Sets camera time to the event time of the previous stop, so savedState[11] must
                // be at least 1. With stopIndex 12 the camera resumes at eventTimes[11].
                LevelData.elapsed = LevelData.eventTimes[LevelData.stopIndex - 1];
                // These overwrite the values just restored from savedState[5] and savedState[6]. Both
                // counters restart at the wave's first sequence number.
                ActorController.sequenceIndex = finishedCount;
                ActorController.pathIndex = finishedCount;
                return;
            }
            resetLevel();
        }
    }

    /**
     * Draws the scene. scriptedProps picks the scripted props: 0 shows the gates, 1 the left car, rider
     * and NPC, 2 both cars and the NPC, 3 both cars, and -1 none of them.
     */
    final void renderScene() {
        // levelSet and cityCar are drawn every frame.
        try {
            levelSet.render();
            cityCar.render();
            // Values 3 and 2 both draw the two cars but are tested separately, so 3 never reaches
            // the else chain below.
            if (scriptedProps == 3) {
                leftCar.render();
                rightCar.render();
            }
            if (scriptedProps == 2) {
                leftCar.render();
                rightCar.render();

                GameCanvas2.enemyModels[3].render();
            } else if (scriptedProps == 1) {
                leftCar.render();
                GameCanvas2.enemyModels[0].render();
                GameCanvas2.enemyModels[3].render();
            } else if (scriptedProps == 0) {
                gate.render();
                gateClone.render();
            }
            // Wave actors are hidden while a scripted phase runs.
            if (!scriptRunning) {
                for (int c = 0; c < waveSize; c++) {
                    slots[c].render();
                }
            }
            // The health and weapon bonuses turn by 25 and 15 each frame as they are drawn. The
            // shield was turned to the camera when placed and does not spin.
            if (healthPickupShown) {
                healthBonus.rotateY(25, 0, 1, 0);
                healthBonus.render();
            }
            if (weaponPickupShown) {
                weaponBonus.rotateY(15, 0, 1, 0);
                weaponBonus.render();
            }
            if (shieldPickupShown) {
                shieldBonus.render();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Event 0 places the bonus before it is shown, and event 11 is the pickup. Any other event
     * does nothing.
     */
    private void onWeaponEvent(int event) {

        switch (event) {
            case 0:
                weaponBonus.setTranslation(-83, 3, 36);
                return;
            // Only event 11 grants the 15 secondary rounds. weaponCounter starts at 11 and is
            // incremented after each pickup, so only the first pickup after resetLevel grants
            // them.
            case 11: {
                equipSecondaryWeapon();
                Screen.secondaryWeaponState = 1;
                Screen.secondaryRounds = 15;
            }
            break;
        }


    }

    /**
     * Event 0 places the shield at stop 31, and event 11 is its pickup. Any other event does
     * nothing.
     */
    private void onShieldEvent(int event) {

        switch (event) {
            // The shield is placed hidden. updateLevel turns its rendering on only when it starts
            // flying.
            case 0:
                Screen.faceCamera(shieldBonus);
                shieldBonus.node.setRenderingEnable(false);
                shieldBonus.setTranslation(59, 9, -43);
                return;
            // shieldCounter starts at 11 and is set back by a restart, so the first shield pickup of
            // each run restores energy.
            case 11: {
                GameCanvas2.energyValue = 100;
            }
            break;
        }


    }

    /**
     * Events 0 to 2 are placements chosen by healthIndex, 9 saves a checkpoint, and 10 to 15 are
     * pickups chosen by healthCounter.
     */
    private void onHealthEvent(int event) {

        switch (event) {
            case 0:
                healthBonus.setTranslation(-8, 2, 14);
                break;
            case 1:
                Screen.faceCamera(healthBonus);
                healthBonus.setTranslation(-13, 6, 3);
                break;
            case 2:
                healthBonus.setTranslation(-52, 11, -47);
                break;
            case 9: {
                // A checkpointCount above 0 makes the restart key restore this snapshot.
                ++checkpointCount;

                // Each value is cast to byte, which keeps only the low 8 bits. A value must stay
                // within -128..127 to come back unchanged in handleKeys; for example, 200 would
                // restore as -56.
                savedState[0] = (byte) foeUpFrames;
                savedState[1] = (byte) primaryShots;
                savedState[2] = (byte) killCount;
                savedState[3] = (byte) finishedCount;
                savedState[4] = (byte) waveEndCount;
                savedState[5] = (byte) ActorController.sequenceIndex;
                savedState[6] = (byte) ActorController.pathIndex;
                savedState[7] = (byte) ActorController.spawnCount;
                savedState[8] = (byte) healthIndex;
                savedState[9] = (byte) stage;
                savedState[10] = (byte) healthCounter;
                savedState[11] = (byte) LevelData.stopIndex;
                savedState[12] = (byte) scriptedProps;
                savedState[13] = (byte) phase;
                savedState[14] = (byte) waveIndex;
            }
            break;

            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15: {
                // Adds 50 and caps the result at 90. Health 60 becomes 90, and health 30 becomes
                // 80.
                GameCanvas2.health += 50;
                if (GameCanvas2.health >= 90) {
                    GameCanvas2.health = 90;
                }
            }
            break;
        }
        // Runs for every event, known or not, so a pickup also ends the bonus flight and a
        // placement leaves the caller to set the state afterwards.
        healthState = 0;

    }

    /**
     * True for 23 stop indices. At these stops the wave is set up while the camera keeps moving;
     * updateLevel halts the camera at every other stop.
     */
    final boolean isMovingStop() {
        if (LevelData.stopIndex == 0 || LevelData.stopIndex == 2 || LevelData.stopIndex == 4 || LevelData.stopIndex == 6 || LevelData.stopIndex == 9 || LevelData.stopIndex == 15 || LevelData.stopIndex == 17 || LevelData.stopIndex == 21 || LevelData.stopIndex == 24 || LevelData.stopIndex == 27 || LevelData.stopIndex == 33 || LevelData.stopIndex == 35 || LevelData.stopIndex == 38 || LevelData.stopIndex == 40 || LevelData.stopIndex == 42 || LevelData.stopIndex == 44 || LevelData.stopIndex == 46 || LevelData.stopIndex == 49 || LevelData.stopIndex == 51 || LevelData.stopIndex == 53 || LevelData.stopIndex == 55 || LevelData.stopIndex == 57 || LevelData.stopIndex == 59) {
            return true;
        }
        return false;
    }

    /**
     * Precondition: every sprite is loaded, so this cannot run after releaseModels. It leaves the level
     * at the start of the intro, with gameRunning on and the hero animation 599 ms before the 9700
     * ms turn.
     */
    private void resetLevel() {

        gameRunning = true;

        continuesUsed = 0;
        // Both cars start at the same point, and only the scripted phases move them.
        leftCar.setTranslation(130, 0, 17);
        rightCar.setTranslation(130, 0, 17);
        cityCar.setTranslation(135, 0, -75);
        // Setting both flags makes the next updateLevel play the intro.
        GameCanvas2.isTransitioning = true;
        GameCanvas2.introPlaying = true;
        GameCanvas2.heroModel.resetMatrix();
        GameCanvas2.heroModel.setOffset(142f, 0, 18f);
        GameCanvas2.heroModel.frame = 9101;
        Screen.primaryClip = 8;
        // The crosshair starts at the screen centre.
        GameCanvas2.crosshairX = Globals.screenWidth >> 1;
        GameCanvas2.crosshairY = Globals.screenHeight >> 1;
        GameCanvas2.hitFlashState = 1;
        GameCanvas2.health = 100;
        turnCount = 0;
        orbitAngle = 0;
        // The two gates share x and z and differ by 4 units in height.
        gateClone.setTranslation(118.36002f, 2.11322f, 19.71375f);
        gate.setTranslation(118.36002f, 6.11322f, 19.71375f);
        // scriptedProps 0 draws the gates, which need to be on screen before stop 0 starts the
        // gate phase.
        scriptedProps = 0;
        healthState = 0;
        phase = -1;
        healthIndex = 0;
        healthState = 0;
        fireCount = 0;
        gate.resetAnimation(0);
        gateClone.resetAnimation(0);
        weaponIndex = 0;
        weaponState = 0;
        crosshairVisible = true;
        weaponVisible = true;
        weaponPickupShown = false;
        healthPickupShown = false;
        missionOutcome = 0;
        // 252 is the top of the countdownX range in which updateLevel accepts a continue.
        countdownX = 252;
        weaponCounter = 11;
        shieldCounter = 11;
        points = 0;
        foeUpFrames = 0;
        primaryShots = 0;
        civiliansShot = 0;
        killCount = 0;
        finishedCount = 0;
        hintType = -1;
        waveEndCount = 0;
        bonusMarker = null;
        // Only slots below the current waveSize have their shadow cleared.
        for (int i = 0; i < waveSize; i++) {
            slots[ i].shadow = null;
        }
        GameCanvas2.activeWeaponModel = GameCanvas2.primaryWeaponModel;
        Screen.primaryClip = 8;
        Screen.secondaryRounds = 0;
        secondaryClip = 5;
        GameLoop.stageScreen.civilianCount = 0;
        // The actor counters restart together with finishedCount at 0, so the first wave begins at
        // sequence 0.
        ActorController.sequenceIndex = 0;
        ActorController.pathIndex = 0;
        ActorController.spawnCount = 0;
        ActorController.finishedActorCount = 0;
        // healthCounter restarts at 11, the first pickup event that adds health.
        healthCounter = 11;
        healthBonus.resetMatrix();
        weaponBonus.resetMatrix();
        shieldBonus.resetMatrix();
    }
}
