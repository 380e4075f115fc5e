import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Object3D;

public final class LevelController
extends Screen {
    private int scriptStage;
    private int waypointIndex;
    private Sprite3D leadCar;
    private Sprite3D followCar;
    private Sprite3D cube;
    private byte activeCar = 1;
    private int healthIndex;
    private int shieldIndex;
    private int healthState;
    private int shieldState;
    private Collider bonusTrail;
    private int bonusCounter = 10;
    private int shieldCounter = 11;
    private int weaponCounter = 11;
    private int weaponState;
    private int weaponIndex;
    private boolean loadPending;
    private Camera camera;
    private int cameraTimer = 12;
    private int resetState;
    private float cameraAngle;
    private Sprite3D levelSet = null;
    private Sprite3D healthItem = null;
    private Sprite3D weaponItem = null;
    private Sprite3D shieldItem = null;
    private int spinTicks = 0;
    private float spinAngle = 0.0f;
    private int[] bonusBoundsMin;
    private int[] bonusBoundsMax;
    // x/z pairs of the scripted car routes
    private short[] waypointPath = new short[]{-154, -153, -150, -92, -134, -65, -130, 111, -108, 128, -50, 126, -30, 101, -17, 75, -42, -85, -44, -100, 84, -100, 135, -115, 135, -65, 135, -40, 135, 0, 135, 71, 135, 109, 135, 186};
    // checkpoint snapshot restored after a game over
    private byte[] savedState = new byte[20];

    LevelController() {
        GameCanvas2.enemyModels[2] = null;
        GameCanvas2.enemyModels[1] = null;
        GameCanvas2.enemyModels[4] = null;
        GameCanvas2.enemyModels[7] = null;
        GameCanvas2.enemyModels[6] = new Sprite3D(M3gUtils.loadSceneNode("/common/Foe_B.m3g"));
        M3gUtils.applyTextureToMeshes(GameCanvas2.enemyModels[6].node, "/common/Foe_B_Txt.png", 3, 4, true);
        Screen.findMesh(GameCanvas2.enemyModels[6], GameCanvas2.appearance);
        camera = M3gUtils.loadActiveCamera("/Level2/Level2_Cam.m3g");
        healthItem = new Sprite3D(M3gUtils.loadSceneNode("/common/Health.m3g"));
        weaponItem = new Sprite3D(M3gUtils.loadSceneNode("/common/bonusWeapon.m3g"));
        shieldItem = new Sprite3D(M3gUtils.loadSceneNode("/common/shield.m3g"));
        levelSet = new Sprite3D(M3gUtils.loadSceneNode("/Level2/Level2_set.m3g"));
        leadCar = new Sprite3D(M3gUtils.loadSceneNode("/Level1/car_2.m3g"));
        followCar = new Sprite3D(M3gUtils.loadSceneNode("/Level1/car_1.m3g"));
        GameCanvas2.enemyModels[0] = new Sprite3D(M3gUtils.loadSceneNode("/common/Foe_A.m3g"));
        // Foe_A is duplicated before texturing, so kinds 0 and 5 are separate nodes with their own
        // textures.
        GameCanvas2.enemyModels[5] = new Sprite3D((Group)((Object3D)GameCanvas2.enemyModels[0].node).duplicate());
        GameCanvas2.enemyModels[3] = new Sprite3D(M3gUtils.loadSceneNode("/common/NPC.m3g"));
        M3gUtils.applyTexture(GameCanvas2.enemyModels[5].node, "/common/Foe_A_Txt1.png");
        M3gUtils.applyTexture(GameCanvas2.enemyModels[0].node, "/common/Foe_A_Txt.png");
        Screen.findMesh(GameCanvas2.enemyModels[0], GameCanvas2.appearance);
        Screen.findMesh(GameCanvas2.enemyModels[5], GameCanvas2.appearance);
        cube = new Sprite3D(M3gUtils.loadSceneNode("/cube.m3g"));
        cube.setTranslation(-135.0f, 10.0f, -65.0f);
        GameCanvas2.heroModel.setOffset(-135.0f, 5.0f, -142.0f);
        GameLoop.background.setColor(8372468);
        // Runs last, since it resets the models loaded above.
        resetLevel();
    }

    private void spawnFoes() {
        bonusTrail = null;
        hidden = false;
        // This must be read before score is overwritten: lives is raised to the new score only if
        // it was below the old one.
        boolean fade = lives < score;
        // -1 marks a wave with no foes. Only bonusTrail and hidden have been cleared when it
        // returns.
        if (LevelData.groupSizes[combo] == -1) {
            return;
        }
        // The wave covers slots 0..frameCount-1, and score marks the lives value at its end. For
        // example, lives 4 and length 3 give score 7.
        score = LevelData.groupSizes[combo] + lives;
        frameCount = LevelData.groupSizes[combo];
        shaking = combo == 22 || combo == 11 || combo == 10 || combo == 39;
        if (fade) {
            lives = score;
        }
        healthState = 0;
        // State machine shared by the health, weapon and shield items: 1 placed, 2 on-screen
        // bounds taken, 3 hit and flying to the camera, 4 collected.
        if (LevelData.stopIndex == 19 || LevelData.stopIndex == 38 || LevelData.stopIndex == 39) {
            Screen.aimAt(healthItem);
            onHealthStage(healthIndex);
            healthIndex++;
            healthState = 1;
            paused = true;
        } else {
            paused = false;
        }
        weaponState = 0;
        if (LevelData.stopIndex == 8) {
            Screen.aimAt(weaponItem);
            onWeaponStage(weaponIndex);
            weaponIndex++;
            weaponState = 1;
            gameOver = true;
        } else {
            gameOver = false;
        }
        shieldState = 0;
        if (LevelData.stopIndex == 23) {
            onShieldStage(shieldIndex);
            shieldIndex++;
            shieldState = 1;
            ready = true;
        }
        switch (LevelData.stopIndex) {
            case 33: {
                selected = true;
                scriptStage = 3;
                activeCar = 2;
                followCar.setTranslation(-30.0f, 0.0f, -20.0f);
                followCar.resetMatrix();
                followCar.rotateY(-90.0f, 0.0f, 1.0f, 0.0f);
                waypointIndex = 16;
                break;
            }
            case 0: {
                selected = true;
                leadCar.setTranslation(-154.0f, 1.9f, -153.0f);
                scriptStage = 0;
                break;
            }
            case 5: {
                selected = true;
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
        for (int i = 0; i < frameCount; i++) {
            int phase = lives + i;
            // Sprite table entries are 1-based kinds, and sequenceIndex moves forward once per
            // slot. Slots of the same kind share one Sprite3D from enemyModels.
            int kind = LevelData.enemyTypes[ActorController.sequenceIndex] - 1;
            slots[i].kind = kind;
            slots[i].body = GameCanvas2.enemyModels[kind];
            slots[i].body.resetMatrix();
            slots[i].setPositionFromPath(phase * 3);
            // Kinds 0 and 5 (the two Foe_A models) get behaviour -1, kinds 1 and 6 get 2, and all
            // others get 4.
            if (kind != 0 && kind != 5) {
                if (kind != 1 && kind != 6) {
                    slots[i].setupPhase(4);
                } else {
                    slots[i].setupPhase(2);
                }
            } else {
                slots[i].setupPhase(-1);
            }
            GameCanvas2.camera.set(slots[0].body.matrix[3], slots[0].body.matrix[7], slots[0].body.matrix[11]);
            ActorController.sequenceIndex++;
        }
    }

    public final void onKey(int n) {
        // Slots whose kind model is null have no body and are skipped.
        if (slots[n].body != null) {
            slots[n].faceTarget();
        }
    }

    final void onEnter() {
        if (GameCanvas2.isTransitioning) {
            if (GameCanvas2.isSceneReady) {
                if (speed == 1) {
                    // The hero is turned only on the first intro frame, while the clock is still
                    // at 0.
                    if (LevelData.elapsed == 0) {
                        GameCanvas2.heroModel.rotateY(90.0f, 0.0f, 1.0f, 0.0f);
                    }
                    // The first 600 ms play the camera animation; after that the hero walks 1.6
                    // units per ms until it has covered 4600.
                    if (LevelData.elapsed < 600) {
                        LevelData.elapsed += GameLoop.frameTimeMillis;
                        GameLoop.cameraRig.updateAnimated(camera, LevelData.elapsed);
                    } else {
                        exiting = true;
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
                    GameLoop.cameraRig.setPosition(GameCanvas2.heroModel.matrix[3] + 10.0f * (float)Math.sin(spinAngle), GameCanvas2.heroModel.matrix[7] + 5.0f,
                            GameCanvas2.heroModel.matrix[11] + 10.0f * (float)Math.cos(spinAngle));
                    GameLoop.cameraRig.lookAt(GameCanvas2.heroModel.matrix[3], GameCanvas2.heroModel.matrix[7] - 1.0f, GameCanvas2.heroModel.matrix[11]);
                    spinAngle -= GameLoop.frameTimeMillis * 0.002f;
                    if (spinAngle <= -3.56f) {
                        followCar.node.setRenderingEnable(true);
                        GameCanvas2.isTransitioning = false;
                        GameCanvas2.isSceneReady = false;
                        speed = 1;
                        exiting = false;
                        GameCanvas2.heroModel.resetMatrix();
                    }
                }
            }
        } else {
            initialized = lives == 2 || lives == 9 || lives == 15 || lives == 19 || lives == 20 || lives == 22 || lives == 23
                    || lives == 31 || lives == 45 || lives == 48 || lives == 50 || lives == 56 || lives == 59
                    || lives == 60 || lives == 62 || lives == 63 || lives == 64 || lives == 68 || lives == 70
                    || lives == 76;
            if (initialized) {
                // Lives values that are in the list but have no case keep the kind and tier left
                // from an earlier frame.
                switch (lives) {
                    case 2: {
                        kind = -1;
                        break;
                    }
                    case 9: {
                        kind = -1;
                        break;
                    }
                    case 15: {
                        kind = 1;
                        break;
                    }
                    case 20: {
                        kind = 1;
                        break;
                    }
                    case 22: {
                        kind = 1;
                        break;
                    }
                    case 23: {
                        tier = 2;
                        break;
                    }
                    case 31: {
                        kind = 1;
                        break;
                    }
                    case 45: {
                        kind = -1;
                        break;
                    }
                    case 48: {
                        kind = -1;
                        break;
                    }
                    case 62: {
                        kind = -1;
                        break;
                    }
                    case 64: {
                        kind = -1;
                        break;
                    }
                    case 70: {
                        kind = -1;
                        break;
                    }
                    case 76: {
                        kind = -1;
                        break;
                    }
                    default:
                        break;
                }
            } else {
                kind = 0;
                tier = 0;
            }
            if (Screen.debugMode) {
                try {
                    if (speed == 1) {
                        // The clock is clamped to the current level's end, so the camera animation
                        // never runs past that level.
                        if (LevelData.elapsed < LevelData.eventTimes[LevelData.stopIndex]) {
                            if (won) {
                                onKey(0);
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
                            // isFinished is checked once per level.
                            if (!loadPending) {
                                loadPending = isFinished();
                            }
                            if (loadPending) {
                                spawnFoes();
                                slots[0].state = 1;
                                speed = 1;
                                spawnDelay = 1;
                                won = true;
                                loadPending = false;
                            } else {
                                // won stops the wave from spawning again on the next frames while
                                // the camera is held at the same level end.
                                if (!won) {
                                    spawnFoes();
                                    slots[0].state = 1;
                                    won = true;
                                }
                                spawnDelay = 1;
                                speed = 0;
                            }
                            onKey(0);
                            LevelData.stopIndex++;
                        } else {
                            // Every level end has been passed; this shows the closing message and
                            // scrolls it into place.
                            stepCount = 1;
                            GameLoop.stageScreen.mode = 1;
                            // At least 2 frames of scroll offset are used.
                            if (Globals.unlockedBuilding <= 2) {
                                Globals.unlockedBuilding = 2;
                            }
                            HighScoreStore.levelScores[1] = scrollX;
                            GameLoop.stageScreen.selectedBuilding = Globals.unlockedBuilding;
                            GameLoop.stageScreen.scrollX = Globals.unlockedBuilding * -Globals.screenWidth;
                        }
                        GameCanvas2.activeWeaponModel.setTransform(CameraRig.transform);
                        GameCanvas2.activeWeaponModel.translate(1.1f, -2.0f, -4.7f);
                    } else if (speed == 2) {
                        // The check comes before the decrement, so the clock can drop one frame
                        // below zero before playback resumes.
                        if (LevelData.elapsed <= 0) {
                            speed = 1;
                        }
                        LevelData.elapsed -= GameLoop.frameTimeMillis;
                        GameLoop.cameraRig.updateAnimated(camera, LevelData.elapsed);
                    }
                    if (spawnDelay == 1) {
                        try {
                            super.onEnter();
                            if (!selected) {
                                // flashing marks the wave as cleared. combo moves on to the next
                                // wave, won is cleared so it can spawn, and the camera runs again.
                                if (flashing) {
                                    won = false;
                                    flashing = false;
                                    combo++;
                                    speed = 1;
                                }
                                for (int i = 0; i < frameCount; i++) {
                                    if (slots[i].kind != 3) {
                                        slots[i].tickScoring();
                                    } else {
                                        slots[i].updateRotation();
                                    }
                                    // A foe reaching state 4 while the camera is held turns on
                                    // hidden, which the shield pickup waits for.
                                    if (slots[i].state == 4 && speed == 0) {
                                        posX = (Globals.screenWidth >> 1) + 25;
                                        posY = (Globals.screenHeight >> 1) + 15 - (Globals.screenHeight >> 2);
                                        hidden = true;
                                    }
                                    // Each slot above state 4 on level 51 or later starts the
                                    // final car route once; setting it back to 3 stops a second
                                    // trigger.
                                    if (LevelData.stopIndex >= 51 && slots[i].state > 4) {
                                        enabled = false;
                                        soundOn = false;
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
                                    if (done && Screen.bonus > 0) {
                                        if (slots[i] != null && slots[i].hitMin != null && slots[i].hitMax != null
                                                && GameCanvas2.cameraX <= slots[i].hitMax[0] + slots[i].rightReach
                                                && GameCanvas2.cameraX >= slots[i].hitMin[0] - slots[i].leftReach
                                                && GameCanvas2.cameraY <= slots[i].hitMax[1]
                                                && GameCanvas2.cameraY >= slots[i].hitMin[1] && GameScreen.pressedKeys == 16) {
                                            slots[i].effectActive = true;
                                            slots[i].resetPending = true;
                                        }
                                    } else if (!done && Screen.maxCombo > 0 && slots[i] != null && slots[i].hitMin != null
                                            && slots[i].hitMax != null && GameCanvas2.cameraX <= slots[i].hitMax[0] + slots[i].rightReach
                                            && GameCanvas2.cameraX >= slots[i].hitMin[0] - slots[i].leftReach
                                            && GameCanvas2.cameraY <= slots[i].hitMax[1]
                                            && GameCanvas2.cameraY >= slots[i].hitMin[1] && GameScreen.pressedKeys == 16
                                            && Screen.maxCombo > 0) {
                                        slots[i].effectActive = true;
                                        slots[i].resetPending = true;
                                    }
                                }
                            } else {
                                moveCar();
                            }
                            if (healthState == 1) {
                                healthState = 2;
                                showBonusTarget(healthItem);
                            } else if (healthState == 3) {
                                // picked item flies towards the camera
                                Vector3 toCamera = new Vector3(GameLoop.cameraRig.matrix[3] - healthItem.matrix[3],
                                        GameLoop.cameraRig.matrix[7] - (healthItem.matrix[7] + 1.0f),
                                        GameLoop.cameraRig.matrix[11] - healthItem.matrix[11]);
                                float distance = toCamera.length();
                                toCamera.normalize();
                                healthItem.matrix[3] += toCamera.x * 6.0f;
                                healthItem.matrix[7] += toCamera.y * 6.0f;
                                healthItem.matrix[11] += toCamera.z * 6.0f;
                                if (distance <= 3.0f) {
                                    healthState = 4;
                                    paused = false;
                                    onHealthStage(bonusCounter);
                                    bonusCounter++;
                                }
                            }
                            if (weaponState == 1) {
                                weaponState = 2;
                                showBonusTarget(weaponItem);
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
                                    gameOver = false;
                                    onWeaponStage(weaponCounter);
                                    weaponCounter++;
                                }
                            }
                            if (shieldState == 1) {
                                shieldState = 2;
                                showBonusTarget(shieldItem);
                            } else if (shieldState == 3 && hidden) {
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
                                    ready = false;
                                    onShieldStage(shieldCounter);
                                    shieldCounter++;
                                }
                            }
                            // After a camera reset the animation is reapplied 11 frames later (12
                            // counted down to 1). The timer is then rearmed.
                            if (GameCanvas2.hasInitialized) {
                                cameraTimer--;
                                if (cameraTimer <= 1) {
                                    cameraTimer = 12;
                                    GameCanvas2.hasInitialized = false;
                                    GameLoop.cameraRig.updateAnimated(camera, LevelData.elapsed);
                                }
                            }
                        }
                        catch (Exception exception) {
                            System.out.println(new StringBuffer("Gamelevel..\t").append(exception).toString());
                            exception.printStackTrace();
                        }
                        if (speed == 0) {
                            // The weapon model follows the camera: 1.1 right, 2 down and 4.7
                            // ahead, since an M3G camera looks down -Z.
                            GameCanvas2.activeWeaponModel.setTransform(CameraRig.transform);
                            GameCanvas2.activeWeaponModel.translate(1.1f, -2.0f, -4.7f);
                        }
                    }
                    Vector3 forward = new Vector3(GameLoop.cameraRig.getMatrixElement(2), GameLoop.cameraRig.getMatrixElement(6), GameLoop.cameraRig.getMatrixElement(10));
                    forward.scale(-4.0f);
                    Vector3 side = new Vector3(GameLoop.cameraRig.getMatrixElement(0), GameLoop.cameraRig.getMatrixElement(4), GameLoop.cameraRig.getMatrixElement(8));
                    side.scale(-1.5f);
                    forward.add(side);
                    forward.add(GameLoop.cameraRig.getMatrixElement(3), GameLoop.cameraRig.getMatrixElement(7), GameLoop.cameraRig.getMatrixElement(11));
                    // Health of 20 or less freezes the camera and spawning once; resetState keeps
                    // this from firing again until the player continues.
                    if (GameCanvas2.health <= 20 && resetState == 0) {
                        speed = 0;
                        spawnDelay = 0;
                        resetState = 1;
                        cameraAngle = 0.0f;
                        bonusTimer++;
                        spawnDelay = 0;
                        hintShown = false;
                    }
                    // After more than 3 continues, low health sets stepCount 2 instead, and
                    // onPause then accepts the restart key.
                    if (offsetY > 3 && GameCanvas2.health <= 20) {
                        stepCount = 2;
                    }
                    // low health: roll the view and wait for fire to continue
                    if (resetState == 1 && offsetY < 4) {
                        // The view rolls 0.09 degrees per ms up to 135 degrees. After that a fire
                        // press undoes the whole roll and restores full health.
                        if (cameraAngle < 135.0f) {
                            cameraAngle += GameLoop.frameTimeMillis * 0.09f;
                            GameLoop.cameraRig.rotateView(GameLoop.frameTimeMillis * 0.09f, 0.0f, 0.0f, 1.0f);
                            hintShown = false;
                        } else {
                            hasItem = true;
                            // alpha must be in 1..252. resetLevel sets it to 252 and each continue
                            // leaves it at 251.
                            if (GameScreen.pressedKeys == 16 && alpha <= 252 && alpha > 0) {
                                GameLoop.cameraRig.rotateView(-cameraAngle, 0.0f, 0.0f, 1.0f);
                                cameraAngle = 0.0f;
                                spawnDelay = 1;
                                GameCanvas2.health = 100;
                                resetState = 0;
                                hasItem = false;
                                hintShown = false;
                                alpha = 251;
                                offsetY++;
                            }
                        }
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
        // With no secondary pickup yet, child 0 of the weapon model is hidden. Otherwise child 0
        // shows and child 1 is hidden.
        if (Screen.spawnCount == 0) {
            ((Group)weaponItem.node).getChild(0).setRenderingEnable(false);
            return;
        }
        ((Group)weaponItem.node).getChild(0).setRenderingEnable(true);
        ((Group)weaponItem.node).getChild(1).setRenderingEnable(false);
    }

    final void onLeave() {
        Screen.drawNumber(80, Globals.screenWidth - 38, 5);
        if (LevelData.stopIndex == 1 && speed == 1) {
            GameLoop.graphics.drawImage(GameLoop.stageScreen.shootImage, (Globals.screenWidth >> 1) - 16, (Globals.screenHeight >> 1) - 6, 0);
        }
        if (GameLoop.stageScreen.mode == 1) {
            GameLoop.stageScreen.drawScene();
        }
        // Once the logo scene reports unfinished, the level frees its assets.
        if (!LogoScene.finished) {
            onReset();
        }
    }

    private void showBonusTarget(Sprite3D sprite3D) {
        // Screen box of the item: x spans the centre plus and minus matrix[0], with the top 3
        // units above the base. The two projections feed onPause's hit test.
        bonusBoundsMin = M3gUtils.worldToScreen(sprite3D.matrix[3] - sprite3D.matrix[0], sprite3D.matrix[7] + 3.0f, sprite3D.matrix[11] - sprite3D.matrix[8]);
        bonusBoundsMax = M3gUtils.worldToScreen(sprite3D.matrix[3] + sprite3D.matrix[0], sprite3D.matrix[7], sprite3D.matrix[11] + sprite3D.matrix[8]);
        M3gUtils.worldToScreen(sprite3D.matrix[3], sprite3D.matrix[7] + 3.0f, sprite3D.matrix[11]);
        System.out.println(new StringBuffer("Bonus TGt ").append(bonusBoundsMax[0]).append("  ").append(bonusBoundsMin[0]).append("  ")
                .append(bonusBoundsMax[1]).append("  ").append(bonusBoundsMin[1]).append("  ").append(GameCanvas2.cameraX).append("  ").append(GameCanvas2.cameraY).toString());
        // One Collider per wave, because spawnFoes clears bonusTrail.
        if (bonusTrail == null) {
            bonusTrail = new Collider();
            addItem(bonusTrail);
        }
    }

    private void moveCar() {
        switch (scriptStage) {
            case 0: {
                Vector3 heading = new Vector3(leadCar.matrix[2], leadCar.matrix[6], leadCar.matrix[10]);
                heading.normalize();
                Vector3 toWaypoint = new Vector3(waypointPath[waypointIndex] - leadCar.matrix[3], 1.9f, waypointPath[waypointIndex + 1] - leadCar.matrix[11]);
                float distance = toWaypoint.length();
                toWaypoint.normalize();
                if (distance < 6.0f) {
                    waypointIndex += 2;
                    // The lead car starts on the first pair (-154, -153), so the first call is
                    // already within 6 units and moves on to index 2 at once. Turning waits for
                    // index 2 or above, and the route ends once pairs 0..5 are used.
                    if (waypointIndex >= 6) {
                        selected = false;
                    }
                }
                float alignment = Vector3.dot(heading, toWaypoint);
                // A dot product of -0.9 or less means the waypoint is almost straight behind; no
                // turn is applied then. Otherwise the turn is the signed orientation times 7.2
                // degrees (80 * 0.09).
                if (waypointIndex > 1 && alignment > -0.9) {
                    leadCar.rotateY(Vector3.orientation(heading, toWaypoint) * 80 * 0.09f, 0.0f, 1.0f, 0.0f);
                }
                leadCar.addTranslation(toWaypoint.x * 6.0f, toWaypoint.y, toWaypoint.z * 6.0f);
                new Vector3(GameLoop.cameraRig.getMatrixElement(3) - GameCanvas2.enemyModels[0].matrix[3], GameLoop.cameraRig.getMatrixElement(7) - GameCanvas2.enemyModels[0].matrix[7], GameLoop.cameraRig.getMatrixElement(11) - GameCanvas2.enemyModels[0].matrix[11]);
                return;
            }
            case 1: {
                Vector3 heading = new Vector3(followCar.matrix[2], followCar.matrix[6], followCar.matrix[10]);
                heading.normalize();
                Vector3 toWaypoint = new Vector3(waypointPath[waypointIndex] - followCar.matrix[3], 0.0f, waypointPath[waypointIndex + 1] - followCar.matrix[11]);
                float distance = toWaypoint.length();
                toWaypoint.normalize();
                // The arrival radius (0.14 per ms) is larger than one step (0.1 per ms). At 50 ms
                // a frame the car moves 5 units and arrives within 7, so it cannot step past a
                // waypoint.
                if (distance < GameLoop.frameTimeMillis * 0.14f) {
                    waypointIndex += 2;
                    if (waypointIndex > 15) {
                        selected = false;
                    }
                }
                float alignment = Vector3.dot(heading, toWaypoint);
                if (waypointIndex > 7 && alignment > -0.9) {
                    // The follow car turns twice as hard as the lead car: orientation times 14.4
                    // degrees (160 * 0.09).
                    followCar.rotateY(Vector3.orientation(heading, toWaypoint) * 160 * 0.09f, 0.0f, 1.0f, 0.0f);
                }
                followCar.addTranslation(toWaypoint.x * (GameLoop.frameTimeMillis * 0.1f), toWaypoint.y, toWaypoint.z * (GameLoop.frameTimeMillis * 0.1f));
                // While heading for pair 14 the car also yaws a further 20 degrees every call.
                if (waypointIndex == 14) {
                    followCar.rotateY(-20.0f, 0.0f, 1.0f, 0.0f);
                    return;
                }
                break;
            }
            case 3: {
                float turnStep = 0.0f + 10.0f;
                Vector3 heading = new Vector3(followCar.matrix[2], followCar.matrix[6], followCar.matrix[10]);
                heading.normalize();
                Vector3 toWaypoint = new Vector3(waypointPath[waypointIndex] - followCar.matrix[3], 0.0f, waypointPath[waypointIndex + 1] - followCar.matrix[11]);
                float distance = toWaypoint.length();
                toWaypoint.normalize();
                if (distance < GameLoop.frameTimeMillis * 0.14f) {
                    waypointIndex += 2;
                    if (waypointIndex > 21) {
                        selected = false;
                    }
                }
                float alignment = Vector3.dot(heading, toWaypoint);
                // This turns only on the leg toward pair 18, at 30 degrees a call (turnStep * 3),
                // until heading and target are within a dot product of 0.98.
                if (waypointIndex == 18 && alignment < 0.98f) {
                    followCar.rotateY(-turnStep * 3.0f, 0.0f, 1.0f, 0.0f);
                }
                followCar.addTranslation(toWaypoint.x * (GameLoop.frameTimeMillis * 0.05f), toWaypoint.y, toWaypoint.z * (GameLoop.frameTimeMillis * 0.05f));
                return;
            }
            case 4: {
                Vector3 heading = new Vector3(followCar.matrix[2], followCar.matrix[6], followCar.matrix[10]);
                heading.normalize();
                Vector3 toWaypoint = new Vector3(waypointPath[waypointIndex] - followCar.matrix[3], 0.0f, waypointPath[waypointIndex + 1] - followCar.matrix[11]);
                float distance = toWaypoint.length();
                toWaypoint.normalize();
                // Stage 4 keeps selected set on every call, so foes stay frozen and hidden until
                // the last waypoint is passed.
                selected = true;
                // Here the arrival radius equals the step (0.05 per ms). The route runs from pair
                // 22 to pair 34, the last pair in the table.
                if (distance < GameLoop.frameTimeMillis * 0.05f) {
                    waypointIndex += 2;
                    if (waypointIndex > 34) {
                        selected = false;
                        // 127 matches neither 1 nor 2, so once the route ends onResume draws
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

    private void onWeaponStage(int n) {
        switch (n) {
            case 0: {
                weaponItem.setTranslation(-96.0f, 5.0f, 58.0f);
                return;
            }
            // Only the first weapon pickup after resetLevel reaches case 11, since weaponCounter
            // restarts at 11 there and increments per pickup.
            case 11: {
                // The first secondary pickup resets the weapon and sets 20 rounds; later pickups
                // add 20. spawnCount 1 marks it as owned.
                if (Screen.spawnCount == 0) {
                    markDone();
                    Screen.bonus = 20;
                } else {
                    Screen.bonus += 20;
                }
                Screen.spawnCount = 1;
                break;
            }
            default:
                break;
        }
    }

    private void onShieldStage(int n) {
        switch (n) {
            case 0: {
                // The shield is added invisible and shown only once it starts flying to the
                // camera.
                Screen.aimAt(shieldItem);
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

    private void onHealthStage(int n) {
        switch (n) {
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
                missCount++;
                // Every field is narrowed to a byte, so only values in -128..127 come back
                // unchanged when the snapshot is restored.
                savedState[0] = (byte)itemCount;
                savedState[1] = (byte)fadeStep;
                savedState[2] = (byte)level;
                savedState[3] = (byte)lives;
                savedState[4] = (byte)score;
                savedState[5] = (byte)ActorController.sequenceIndex;
                savedState[6] = (byte)ActorController.pathIndex;
                savedState[7] = (byte)ActorController.spawnCount;
                savedState[8] = (byte)healthIndex;
                savedState[9] = (byte)stage;
                savedState[10] = (byte)bonusCounter;
                savedState[11] = (byte)LevelData.stopIndex;
                savedState[12] = activeCar;
                savedState[13] = (byte)scriptStage;
                savedState[14] = (byte)combo;
                return;
            }
            // bonusCounter starts at 11 after resetLevel, so at most five pickups (11..15) heal;
            // higher counts do nothing.
            case 10: 
            case 11: 
            case 12: 
            case 13: 
            case 14: 
            case 15: {
                // Each heal adds 50, capped at 90. From 60 it gives 90; from 30 it gives 80.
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
     * Drops this level's models and asks for a collection. Nothing here may run again after this.
     */
    public final void onReset() {
        this.leadCar = null;
        this.followCar = null;
        this.cube = null;
        this.bonusTrail = null;
        this.camera = null;
        this.levelSet = null;
        this.cube = null;
        this.bonusTrail = null;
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

    final void onPause() {
        int key = GameScreen.pressedKeys;
        // This key refills primary ammo to 8 and is consumed here. key keeps the value read before
        // it is cleared.
        if (GameScreen.pressedKeys == 2048) {
            Screen.maxCombo = 8;
            GameScreen.pressedKeys = 0;
        }
        if (key == 16 && !GameCanvas2.isTransitioning) {
            // Each shot spends ammo before the item checks below, which read the rounds held
            // before this shot.
            int rounds = Screen.maxCombo, bonusRounds = Screen.bonus;
            if (Screen.maxCombo > 0 && !done) {
                Screen.maxCombo--;
                fadeStep++;
            }
            if (Screen.bonus > 0 && done) {
                Screen.bonus--;
                Screen.tileSize--;
            }
            // Health and weapon share the last bounds taken by showBonusTarget, with 10 px of
            // horizontal slack. State 2 ensures they have been set.
            if (healthState == 2 && GameCanvas2.cameraX <= bonusBoundsMax[0] + 10 && GameCanvas2.cameraX >= bonusBoundsMin[0] - 10
                    && GameCanvas2.cameraY <= bonusBoundsMax[1] && GameCanvas2.cameraY >= bonusBoundsMin[1]) {
                if (GameCanvas2.activeWeaponModel == GameCanvas2.primaryWeaponModel && rounds > 0) {
                    healthState = 3;
                } else if (GameCanvas2.activeWeaponModel == GameCanvas2.secondaryWeaponModel && bonusRounds > 0) {
                    healthState = 3;
                }
            }
            if (weaponState == 2 && GameCanvas2.cameraX <= bonusBoundsMax[0] + 10 && GameCanvas2.cameraX >= bonusBoundsMin[0] - 10
                    && GameCanvas2.cameraY <= bonusBoundsMax[1] && GameCanvas2.cameraY >= bonusBoundsMin[1]) {
                if (GameCanvas2.activeWeaponModel == GameCanvas2.primaryWeaponModel && rounds > 0) {
                    weaponState = 3;
                } else if (GameCanvas2.activeWeaponModel == GameCanvas2.secondaryWeaponModel && bonusRounds > 0) {
                    weaponState = 3;
                }
            }
            // The shield needs no aim: any fire press while it waits collects it.
            if (shieldState == 2) {
                shieldState = 3;
            }
        }
        // Restart is only accepted once stepCount is 2, which the low-health path sets after more
        // than 3 continues.
        if (GameScreen.pressedKeys == 256 && stepCount == 2) {
            GameCanvas2.heroModel.playing = true;
            speed = 1;
            GameCanvas2.health = 100;
            GameCanvas2.energyValue = 0;
            combo = 0;
            LevelData.stopIndex = 0;
            LevelData.elapsed = 0;
            resetState = 0;
            Screen.bonus = 0;
            Screen.tileSize = 5;
            // missCount counts checkpoints reached (onHealthStage case 9). With none, the whole
            // level restarts from resetLevel.
            if (missCount > 0) {
                // continue from the last checkpoint snapshot
                itemCount = savedState[0];
                fadeStep = savedState[1];
                level = savedState[2];
                lives = savedState[3];
                score = savedState[4];
                ActorController.sequenceIndex = savedState[5];
                ActorController.pathIndex = savedState[6];
                ActorController.spawnCount = savedState[7];
                healthIndex = savedState[8];
                stage = savedState[9];
                bonusCounter = savedState[10];
                LevelData.stopIndex = savedState[11];
                activeCar = savedState[12];
                scriptStage = savedState[13];
                combo = savedState[14];
                healthState = 0;
                // The restored level must be 1 or more, because the clock is placed at the end of
                // the level before it.
                LevelData.elapsed = LevelData.eventTimes[LevelData.stopIndex - 1];
                // Both actor indices end up equal to lives, which replaces the two bytes restored
                // just above.
                ActorController.sequenceIndex = lives;
                ActorController.pathIndex = lives;
                return;
            }
            resetLevel();
        }
    }

    final void onResume() {
        // Draw order is the set, then one car, then bonus items, then foes. Foes are hidden while
        // a car script runs.
        levelSet.render();
        if (activeCar == 1) {
            leadCar.render();
        }
        if (activeCar == 2) {
            followCar.render();
        }
        if (paused) {
            healthItem.render();
            // The health item spins 20 degrees per drawn frame, after drawing; the weapon item
            // spins 15 degrees before drawing.
            healthItem.rotateY(20.0f, 0.0f, 1.0f, 0.0f);
        }
        if (gameOver) {
            weaponItem.rotateY(15.0f, 0.0f, 1.0f, 0.0f);
            weaponItem.render();
        }
        if (ready) {
            shieldItem.render();
        }
        if (!selected) {
            for (int i = 0; i < frameCount; i++) {
                slots[i].render();
            }
            return;
        }
    }

    final boolean isFinished() {
        // Only these waves let the camera keep playing while their foes are live; every other wave
        // holds the camera (speed 0) until it is cleared.
        if (LevelData.stopIndex != 0 && LevelData.stopIndex != 5 && LevelData.stopIndex != 11 && LevelData.stopIndex != 25) {
            return false;
        }
        return true;
    }

    /**
     * This touches the cars and items, so it must run after the constructor has loaded them.
     */
    private void resetLevel() {
        Screen.debugMode = true;
        // The continue count is cleared only after it has reached 3.
        if (offsetY >= 3) {
            offsetY = 0;
        }
        hintShown = false;
        GameCanvas2.cameraX = Globals.screenWidth >> 1;
        GameCanvas2.cameraY = Globals.screenHeight >> 1;
        GameCanvas2.shakeState = 1;
        GameCanvas2.isTransitioning = true;
        GameCanvas2.isSceneReady = true;
        GameCanvas2.heroModel.resetMatrix();
        GameCanvas2.heroModel.rotateY(180.0f, 0.0f, 1.0f, 0.0f);
        this.followCar.node.setRenderingEnable(false);
        this.spinTicks = 0;
        this.spinAngle = 0.0f;
        this.bonusTrail = null;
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
        enabled = true;
        visible = true;
        gameOver = false;
        paused = false;
        stepCount = 0;
        // 252 is the top of the range the continue check accepts.
        alpha = 252;
        this.weaponCounter = 11;
        this.shieldCounter = 11;
        itemCount = 0;
        fadeStep = 0;
        pulse = 0;
        level = 0;
        lives = 0;
        score = 0;
        scrollX = 0;
        GameLoop.stageScreen.civilianCount = 0;
        won = false;
        ActorController.sequenceIndex = 0;
        ActorController.pathIndex = 0;
        ActorController.spawnCount = 0;
        ActorController.levelIndex = 0;
        // The first health pickup after a reset uses case 11.
        this.bonusCounter = 11;
        for (int i = 0; i < frameCount; i++) {
            slots[i].shadow = null;
        }
        frameCount = 0;
        // Restarting always returns to the primary weapon with 8 rounds.
        GameCanvas2.activeWeaponModel = GameCanvas2.primaryWeaponModel;
        Screen.maxCombo = 8;
        this.healthItem.resetMatrix();
        this.weaponItem.resetMatrix();
        this.shieldItem.resetMatrix();
    }
}
