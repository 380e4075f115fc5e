/*
 * Runs the front-end menu as numbered states, where each state is a page such as the main list,
 * building select, settings, help text, high scores, credits, quit confirm or level start. A
 * change of page is queued in pendingState and takes effect at the start of the next tick(), which
 * runs that page's setup and then reads keys for currentState. update() binds the 3D target and
 * draws the state 0 backdrop and intro scene, and render() then draws the 2D page on top. The
 * pages share static fields with stageScreen, introScene, Globals and HighScoreStore. Keys for
 * states 7 and 8 are read in render() rather than tick(), and confirming in state 8 frees this
 * screen's resources and hands control to GameScreen state 6.
 */
import javax.microedition.lcdui.Image;

/**
 * A menu state machine. tick() applies a pending state change and reads keys, update() draws
 * the state 0 scrolling backdrop and the 3D scene, and render() draws the 2D page for
 * currentState.
 */
public final class MenuScreen extends GameLoop {

    /**
     * In state 0 its width sets the wrap period of the horizontal scroll in update(). In the other
     * states it is drawn once at 0,0 as a full backdrop. It stays null if loading fails in the
     * constructor.
     */
    private Image backgroundImage;
    
    /**
     * pendingState starts at 0, so the first tick() enters the main menu. -1 means no
     * transition is waiting.
     */
    public static int pendingState = 0;
    /**
     * Selects the branch in tick(), update() and render(). It is assigned only in tick(), from
     * pendingState, so every page change goes through the setup switch there.
     */
    public static int currentState = 0;
    /**
     * Row index 0..6 on the main menu, shown as string 29 + index. Row 0 can be reached only while
     * unlockedBuilding is at least 1.
     */
    public static int selectedItem = 1;
    /**
     * Settings row in state 3, kept in 0..2 by wrapping. Row 0 is volume, row 1 is vibration and
     * row 2 is language.
     */
    private int selectedRow = 0;
    /**
     * Written by render() from drawPagedText in state 4 and read by tick(), so it reflects the
     * text as it was last drawn.
     */
    private boolean scrollDone = false;
    /**
     * Number of scroll steps applied to the help text. Up presses decrement it only while it is
     * above 0, so it never goes below 0.
     */
    private float scrollSteps = 0f;
    private Image panelImage;
    /**
     * While true, the main menu ignores navigation and reads only confirm and back, which decide
     * whether the reset in state 2 goes ahead.
     */
    private boolean overlayShown = false;
    /**
     * Full wrapped height of help string 51, refreshed on every state 4 render(). tick() reads it
     * to size each thumb step.
     */
    private float scrollLength = 0f;
    /**
     * Top of the scrollbar thumb. It starts a quarter of the screen down and is reset to that
     * value each time state 4 is entered.
     */
    private float scrollThumbY = Globals.screenHeight >> 2;
    /**
     * Camera heading from the last state 0 update(), used only to place the scrolling backdrop.
     */
    private float scrollAngle;

    /**
     * Sets loadState to 1 before loadLevelImages() so stageScreen's images are loaded again after
     * an earlier release() set it to 0. Image load failures are swallowed, so any image that fails
     * stays null.
     */
    public MenuScreen() {
        try {
            stageScreen.loadState = 1;
            stageScreen.loadLevelImages();
            this.panelImage = Image.createImage("/trans.png");
            this.backgroundImage = Image.createImage("/background.png");
        } catch (Exception e) {
        }
        // Starts music when sound is enabled or the volume is above zero. Either condition alone
        // is enough.
        if (Globals.soundEnabled || SoundPlayer.volume > 0) {
            Globals.soundPlayer.start();
        }
        // introScene is shared and reused when it already exists. The frame and pose below are
        // set again each time.
        if (introScene == null) {
            introScene = new IntroScene();
            introScene.setUpScene(0);
        }
        introScene.titleModel.animFrame = 4500;
        introScene.titleShown = true;
        introScene.hero.frame = 2300;
        introScene.hero.node.setOrientation(180f, 0f, 1f, 0f);
        // translateXY() adds to the node's current position rather than setting it.
        introScene.hero.translateXY(-60f, -4f, 0f);
        // Resets the shared frame clock to the time this screen was built.
        nowMillis = System.currentTimeMillis();
        // With no background image, the clear in update() does not paint a picture over the 2D
        // backdrop drawn before it.
        background.setImage(null);
    }

    /**
     * Phase one applies a queued change and runs the setup for the new state. Phase two handles
     * keys for the current state. A change requested in phase two waits for the next tick(), so
     * render() still draws the old page for one frame.
     */
    public final void tick() {
        if (pendingState != -1) {
            switch (pendingState) {
                case 1:
                    // Building select opens on the highest unlocked building, with no scroll
                    // animation pending.
                    stageScreen.selectedBuilding = Globals.unlockedBuilding;
                    stageScreen.sceneIndex = 0;
                    stageScreen.mode = 0;
                    // For example, with screenWidth 240 and unlockedBuilding 3 this is -720.
                    stageScreen.scrollX = -Globals.screenWidth * stageScreen.selectedBuilding;
                    stageScreen.scrollingRight = false;
                    stageScreen.scrollingLeft = false;
                    break;
                // State 2 resets progress (unlockedBuilding and every levelScores entry) and saves it.
                // selectedItem is set again below from the new unlockedBuilding of 0.
                case 2:
                    Globals.unlockedBuilding = 0;
                    selectedItem = 1;
                    for (int i = 0; i < HighScoreStore.levelScores.length; i++) {
                        HighScoreStore.levelScores[i] = 0;
                    }
                    Globals.highScoreStore.save();
                    stageScreen.selectedBuilding = 0;
                    stageScreen.sceneIndex = 0;
                    stageScreen.mode = 0;
                    stageScreen.scrollX = 0;
                    stageScreen.scrollingRight = false;
                    stageScreen.scrollingLeft = false;
                    break;
                case 3:
                    // Entering settings reloads the working language from the stored value, so the
                    // settings page starts from what was saved.
                    Globals.language = HighScoreStore.storedLanguage;
                    break;
                case 4:
                    // Entering the help text starts it at the top, with the thumb back at its
                    // first position.
                    scrollSteps = 0f;
                    scrollDone = false;
                    scrollThumbY = Globals.screenHeight >> 2;
                    break;
            }
            currentState = pendingState;
            pendingState = -1;
            // Item 0 can be selected only when unlockedBuilding is at least 1, so the cursor starts on
            // the lowest item that can be chosen.
            if (Globals.unlockedBuilding >= 1) {
                selectedItem = 0;
            } else {
                selectedItem = 1;
            }
        }

        switch (currentState) {
            case 0:
                introScene.updateIntro(1);
                if (!overlayShown) {
                    // Bit 1 moves the cursor back and bit 2 moves it forward, wrapping within the
                    // rows that exist. For example, with unlockedBuilding 0 and selectedItem 1,
                    // bit 1 gives 0, which is below 1, so the cursor wraps to 6.
                    if ((GameScreen.pressedKeys & 1) != 0) {
                        if (Globals.unlockedBuilding >= 1) {
                            selectedItem--;
                            if (selectedItem < 0) {
                                selectedItem = 6;
                            }
                        } else {
                            selectedItem--;
                            if (selectedItem < 1) {
                                selectedItem = 6;
                            }
                        }
                    } else if ((GameScreen.pressedKeys & 2) != 0) {
                        if (Globals.unlockedBuilding >= 1) {
                            selectedItem++;
                            if (selectedItem > 6) {
                                selectedItem = 0;
                            }
                        } else {
                            selectedItem++;
                            if (selectedItem > 6) {
                                selectedItem = 1;
                            }
                        }
                    }
                    // Either confirm bit selects. Item n moves to state n + 1, so item 0 goes to
                    // state 1 and item 6 goes to state 7. Once unlockedBuilding is above 0, item 1
                    // first shows the overlay. This keeps state 2, which zeroes unlockedBuilding and
                    // the level scores, from starting with one press.
                    if ((GameScreen.pressedKeys & 0x40) != 0 || (GameScreen.pressedKeys & 0x10) != 0) {
                        if (selectedItem == 1 && Globals.unlockedBuilding > 0) {
                            overlayShown = true;
                        } else {
                            pendingState = selectedItem + 1;
                        }
                    }
                } else {
                    // Confirm on the overlay goes ahead with the reset in state 2. Back closes the
                    // overlay and queues state 0, which reruns the setup and places the cursor on
                    // the first row again.
                    if ((GameScreen.pressedKeys & 0x40) != 0 || (GameScreen.pressedKeys & 0x10) != 0) {
                        pendingState = 2;
                        overlayShown = false;
                    } else if ((GameScreen.pressedKeys & 0x20) != 0) {
                        pendingState = 0;
                        overlayShown = false;
                    }
                }
                break;
            case 1:
                // With nothing unlocked this page takes no input at all, so the player cannot
                // leave it from this branch.
                if (Globals.unlockedBuilding >= 1) {
                    // Bit 4 and bit 8 step selectedBuilding within 0..5 and set a scroll flag,
                    // which stageScreen uses to animate the move.
                    if ((GameScreen.pressedKeys & 4) != 0) {
                        if (stageScreen.selectedBuilding < 5) {
                            stageScreen.selectedBuilding++;
                            stageScreen.scrollingRight = true;
                        }
                    } else if ((GameScreen.pressedKeys & 8) != 0) {
                        if (stageScreen.selectedBuilding > 0) {
                            stageScreen.selectedBuilding--;
                            stageScreen.scrollingLeft = true;
                        }
                    } else if ((GameScreen.pressedKeys & 0x20) != 0) {
                        pendingState = 0;
                        overlayShown = false;
                        stageScreen.mode = 0;
                        if (stageScreen.mode == 3) {
                            stageScreen.mode = 2;
                        }
                    } else if (((GameScreen.pressedKeys & 0x40) != 0 || (GameScreen.pressedKeys & 0x10) != 0) && stageScreen.selectedBuilding <= Globals.unlockedBuilding) {
                        pendingState = 8;
                        stageScreen.mode = 3;
                    }
                }
                break;
            case 2:
                // Same input as state 1, but without the unlockedBuilding check, so it also works
                // right after the reset.
                if ((GameScreen.pressedKeys & 4) != 0) {
                    if (stageScreen.selectedBuilding < 5) {
                        stageScreen.selectedBuilding++;
                        stageScreen.scrollingRight = true;
                    }
                } else if ((GameScreen.pressedKeys & 8) != 0) {
                    if (stageScreen.selectedBuilding > 0) {
                        stageScreen.selectedBuilding--;
                        stageScreen.scrollingLeft = true;
                    }
                } else if ((GameScreen.pressedKeys & 0x20) != 0) {
                    pendingState = 0;
                    overlayShown = false;
                    stageScreen.mode = 0;
                    if (stageScreen.mode == 3) {
                        stageScreen.mode = 2;
                    }
                } else if (((GameScreen.pressedKeys & 0x40) != 0 || (GameScreen.pressedKeys & 0x10) != 0) && stageScreen.selectedBuilding <= Globals.unlockedBuilding) {
                    pendingState = 8;
                    stageScreen.mode = 3;
                }
                break;
            case 3:
                // Back leaves settings. Language changes are already stored as they are made, and
                // volume and vibration live in shared fields.
                if ((GameScreen.pressedKeys & 0x20) != 0) {
                    pendingState = 0;
                } else if ((GameScreen.pressedKeys & 0x40) != 0 || (GameScreen.pressedKeys & 0x10) != 0) {
                    // confirm does nothing on this screen
                } else if ((GameScreen.pressedKeys & 1) != 0) {
                    selectedRow--;
                    if (selectedRow < 0) {
                        selectedRow = 2;
                    }
                } else if ((GameScreen.pressedKeys & 2) != 0) {
                    selectedRow++;
                    if (selectedRow > 2) {
                        selectedRow = 0;
                    }
                } else if ((GameScreen.pressedKeys & 4) != 0) {
                    if (selectedRow == 0) {
                        // Each press lowers the volume by 25 and restarts the player at the new
                        // level. A press at 0 only pauses the player. For example, 100 becomes 75,
                        // then 50, 25 and 0, and the next press pauses.
                        if (SoundPlayer.volume > 0) {
                            SoundPlayer.volume -= 25;
                            Globals.soundPlayer.start();
                        } else if (SoundPlayer.volume <= 0) {
                            Globals.soundPlayer.pause();
                        }
                    } else if (selectedRow == 1) {
                        // vibrationLevel stays in 0..4. Its bar is 25 * vibrationLevel wide, so 4 fills
                        // the same 100-pixel frame.
                        if (Globals.vibrationLevel > 0) {
                            Globals.vibrationLevel--;
                            MainMIDlet.vibrate();
                        }
                    } else if (selectedRow == 2) {
                        // language wraps over 0..5 and picks string 53 + language. It is stored
                        // and the matching language is loaded at once.
                        Globals.language--;
                        if (Globals.language < 0) {
                            Globals.language = 5;
                        }
                        HighScoreStore.storedLanguage = Globals.language;
                        font.loadLanguage(HighScoreStore.storedLanguage);
                    }
                } else if ((GameScreen.pressedKeys & 8) != 0) {
                    if (selectedRow == 0) {
                        // Raises the volume by 25 up to 100 and restarts the player so the new
                        // level applies.
                        if (SoundPlayer.volume < 100) {
                            SoundPlayer.volume += 25;
                            Globals.soundPlayer.start();
                        } else if (SoundPlayer.volume <= 0) {
                            Globals.soundPlayer.pause();
                        }
                    } else if (selectedRow == 1) {
                        if (Globals.vibrationLevel < 4) {
                            Globals.vibrationLevel++;
                            MainMIDlet.vibrate();
                        }
                    } else if (selectedRow == 2) {
                        Globals.language++;
                        if (Globals.language > 5) {
                            Globals.language = 0;
                        }
                        HighScoreStore.storedLanguage = Globals.language;
                        font.loadLanguage(HighScoreStore.storedLanguage);
                    }
                }
                break;
            case 4:
                // Bit 1 scrolls up one step and bit 2 scrolls down one step. The thumb moves by
                // the same unitStep each way, so it returns to its start when scrollSteps returns
                // to 0.
                if ((GameScreen.pressedKeys & 1) != 0) {
                    // At the end, scrollDone is cleared so that the next check allows the up step.
                    // render() sets it again if the end is still reached.
                    if (scrollDone && scrollSteps > 0f) {
                        scrollDone = false;
                    }
                    if (!scrollDone && scrollSteps > 0f) {
                        scrollSteps -= 1f;
                        // The track is h/2 + h/16 high and the thumb is 20 high. The thumb's
                        // travel, times 16, is divided by the text height that overflows the
                        // track. For example, with screenHeight 320 the track is 180, giving (160
                        // << 4) = 2560. With scrollLength 500 this is 2560 / 320 = 8 pixels per
                        // step.
                        float unitStep = (((Globals.screenHeight >> 1) + (Globals.screenHeight >> 4) - 20) << 4) / (scrollLength - ((Globals.screenHeight >> 1) + (Globals.screenHeight >> 4)));
                        scrollThumbY -= unitStep;
                    }
                } else if ((GameScreen.pressedKeys & 2) != 0) {
                    // Down presses stop once render() reports that the last page was drawn.
                    if (!scrollDone) {
                        scrollSteps += 1f;
                        float unitStep = (((Globals.screenHeight >> 1) + (Globals.screenHeight >> 4) - 20) << 4) / (scrollLength - ((Globals.screenHeight >> 1) + (Globals.screenHeight >> 4)));
                        scrollThumbY += unitStep;
                    }
                } else if ((GameScreen.pressedKeys & 0x20) != 0) {
                    pendingState = 0;
                }
                break;
            case 5:
                if ((GameScreen.pressedKeys & 0x20) != 0) {
                    pendingState = 0;
                }
                break;
            case 6:
                if ((GameScreen.pressedKeys & 0x20) != 0) {
                    pendingState = 0;
                }
                break;
            case 7:
                break;
            case 8:
                // Back returns to state 1 when unlockedBuilding is at least 1. Otherwise it goes to
                // state 2, which reruns the state 2 reset in tick().
                if ((GameScreen.pressedKeys & 0x20) != 0) {
                    if (Globals.unlockedBuilding >= 1) {
                        pendingState = 1;
                    } else {
                        pendingState = 2;
                    }
                    stageScreen.mode = 0;
                }
                break;
        }
    }

    /**
     * Draws the 3D layer before render() adds 2D on top. The finally block releases the Graphics3D
     * target on every path, including after an exception, because the target stays bound until it
     * is released.
     */
    public final void update() {
        try {
            if (currentState == 0) {
                // Turning off the color clear keeps the 2D backdrop drawn next from being wiped
                // when clear() runs on the bound target.
                background.setColorClearEnable(false);

                // scroll the background by the current scene angle
                scrollAngle = FastMath.fastAngle(cameraRig.matrix[2], cameraRig.matrix[10]);
                // For example, with a screen width of 240 and a 480-wide image, an angle of 0
                // gives (180 * 240 / 90) % 480 = 480 % 480 = 0. The first copy is placed so it
                // ends at that offset, and the second starts there.
                int offset = ((int) ((scrollAngle + 180.0f) * Globals.screenWidth / 90.0f)) % this.backgroundImage.getWidth();
                graphics.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);
                // Two copies, side by side, cover the whole screen at any offset. The first ends
                // at the offset and the second begins there. Anchor 20 is TOP | LEFT in MIDP.
                graphics.drawImage(this.backgroundImage, offset - this.backgroundImage.getWidth(), 0, 20);
                graphics.drawImage(this.backgroundImage, offset, 0, 20);
                graphics.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);
            }
            graphics3D.bindTarget(graphics);
            graphics3D.clear(background);
            // Only the main menu shows the 3D intro scene. The other states only clear the target
            // here.
            if (currentState == 0) {
                introScene.render();
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            graphics3D.releaseTarget();
        }
    }

    /**
     * Draws the 2D page for currentState. It runs after update(), so it draws over the 3D output.
     * States 7 and 8 also act on keys here.
     */
    public final void render() {
        if (currentState > 0) {
            graphics.drawImage(this.backgroundImage, 0, 0, 0);
        }
        switch (currentState) {
            case 0:
                // The OK softkey image sits in the bottom-right corner, one pixel above the bottom
                // edge.
                graphics.drawImage(stageScreen.okImage, Globals.screenWidth - stageScreen.okImage.getWidth(), Globals.screenHeight - (stageScreen.okImage.getHeight() + 1), 0);
                if (Globals.unlockedBuilding >= 1) {
                    // Row i sits at h/2 + h/8 - 75 + 25i. For example, with screenHeight 320, row
                    // 0 is at y 125 and row 6 at y 275. The selected row gets a black box with a
                    // yellow (0xFFFF00) outline around its label.
                    for (int i = 0; i < 7; i++) {
                        graphics.drawImage(stageScreen.stripImage, 0, (Globals.screenHeight >> 1) + (Globals.screenHeight >> 3) - 75 + (i * 25), 0);
                        if (selectedItem == i) {
                            graphics.setColor(0);
                            graphics.fillRect((stageScreen.stripImage.getWidth() >> 1) - ((font.getStringWidth(i + 29) >> 1) + 25), ((Globals.screenHeight >> 1) + (Globals.screenHeight >> 3) - 75 + 5) + (i * 25), font.getStringWidth(i + 29) + 8, 16);
                            graphics.setColor(16776960);
                            graphics.drawRect((stageScreen.stripImage.getWidth() >> 1) - ((font.getStringWidth(i + 29) >> 1) + 25), ((Globals.screenHeight >> 1) + (Globals.screenHeight >> 3) - 75 + 5) + (i * 25), font.getStringWidth(i + 29) + 8, 16);
                            font.drawString(i + 29, (stageScreen.stripImage.getWidth() >> 1) - ((font.getStringWidth(i + 29) >> 1) + 20), ((Globals.screenHeight >> 1) + (Globals.screenHeight >> 3) - 75 + 3) + (i * 25));
                        } else {
                            font.drawStringBlack(i + 29, (stageScreen.stripImage.getWidth() >> 1) - ((font.getStringWidth(i + 29) >> 1) + 20), ((Globals.screenHeight >> 1) + (Globals.screenHeight >> 3) - 75 + 3) + (i * 25));
                        }
                    }
                } else {
                    // Without unlocked buildings the loop starts at row 1 and keeps the same
                    // positions, so the first row's slot is left empty.
                    for (int i = 1; i < 7; i++) {
                        graphics.drawImage(stageScreen.stripImage, 0, (Globals.screenHeight >> 1) + (Globals.screenHeight >> 3) - 75 + (i * 25), 0);
                        if (selectedItem == i) {
                            graphics.setColor(0);
                            graphics.fillRect((stageScreen.stripImage.getWidth() >> 1) - ((font.getStringWidth(i + 29) >> 1) + 25), ((Globals.screenHeight >> 1) + (Globals.screenHeight >> 3) - 75 + 5) + (i * 25), font.getStringWidth(i + 29) + 8, 16);
                            graphics.setColor(16776960);
                            graphics.drawRect((stageScreen.stripImage.getWidth() >> 1) - ((font.getStringWidth(i + 29) >> 1) + 25), ((Globals.screenHeight >> 1) + (Globals.screenHeight >> 3) - 75 + 5) + (i * 25), font.getStringWidth(i + 29) + 8, 16);
                            font.drawString(i + 29, (stageScreen.stripImage.getWidth() >> 1) - ((font.getStringWidth(i + 29) >> 1) + 20), ((Globals.screenHeight >> 1) + (Globals.screenHeight >> 3) - 75 + 3) + (i * 25));
                        } else {
                            font.drawStringBlack(i + 29, (stageScreen.stripImage.getWidth() >> 1) - ((font.getStringWidth(i + 29) >> 1) + 20), (((Globals.screenHeight >> 1) + (Globals.screenHeight >> 3)) - 75) + (i * 25) + 3);
                        }
                    }
                }
                if (overlayShown) {
                    graphics.setColor(0x3399ff);
                    // The box height allows 16 pixels for each line that string 84 needs at half
                    // the screen width, plus one more line. For example, a 600-pixel string on a
                    // 240-wide screen gives 600 / 120 = 5, so 5 * 16 + 16 = 96.
                    graphics.fillRect(15, (Globals.screenHeight >> 1) - 5, Globals.screenWidth - 20, (16 * (font.getStringWidth(84) / (Globals.screenWidth >> 1))) + 16);
                    font.drawWrappedText(84, 20, (Globals.screenHeight >> 1));
                    graphics.drawImage(stageScreen.noImage, 1, Globals.screenHeight - 1 - stageScreen.noImage.getHeight(), 0);
                }
                break;
            case 1:
                if (Globals.unlockedBuilding >= 1) {
                    stageScreen.drawScene();
                }
                break;
            case 2:
                stageScreen.drawScene();
                break;
            case 3:
                graphics.drawImage(stageScreen.stripImage, (Globals.screenWidth >> 1) - (stageScreen.stripImage.getWidth() >> 1), (Globals.screenHeight >> 3) - (stageScreen.stripImage.getHeight() - 8), 0);
                font.drawStringBlack(31, (Globals.screenWidth >> 1) - (font.getStringWidth(31) >> 1), (Globals.screenHeight >> 3) - (stageScreen.stripImage.getHeight() - 10));
                // Row labels are strings 61..63, spaced h/8 - (h/32 - 3) apart. With screenHeight
                // 320 that is 40 - 7 = 33 pixels.
                for (int i = 61; i < 64; i++) {
                    graphics.drawImage(stageScreen.stripImage, 0, ((Globals.screenHeight >> 1) - (Globals.screenHeight >> 3)) + ((i - 61) * ((Globals.screenHeight >> 3) - ((Globals.screenHeight >> 5) - 3))), 0);
                }
                graphics.setColor(0);
                // The highlight moves 32 pixels for each row, and its width fits the label of the
                // selected row.
                graphics.fillRect(7, (Globals.screenHeight >> 1) - ((Globals.screenHeight >> 3) - (selectedRow << 5) - 3), font.getStringWidth(61 + selectedRow) + 8, 16);
                graphics.setColor(16776960);
                graphics.drawRect(7, (Globals.screenHeight >> 1) - ((Globals.screenHeight >> 3) - (selectedRow << 5) - 3), font.getStringWidth(61 + selectedRow) + 8, 16);
                for (int i = 61; i < 64; i++) {
                    font.drawString(i, 10, ((Globals.screenHeight >> 1) - (Globals.screenHeight >> 3)) + ((i - 61) * ((Globals.screenHeight >> 3) - ((Globals.screenHeight >> 5) - 3))));
                }
                graphics.setColor(0xff7f);
                // The volume bar is as wide as the volume, 0..100. The vibration bar is 25 per
                // level. Both sit inside the 100-pixel frames drawn below.
                graphics.fillRect((Globals.screenWidth - 70) - (font.getStringWidth(53) >> 1), ((Globals.screenHeight >> 1) - ((Globals.screenHeight >> 3) - 7)), SoundPlayer.volume, 10);
                graphics.fillRect((Globals.screenWidth - 70) - (font.getStringWidth(53) >> 1), ((Globals.screenHeight >> 1) - ((Globals.screenHeight >> 3) - 38)), 25 * Globals.vibrationLevel, 10);
                graphics.setColor(16776960);
                graphics.drawRect((Globals.screenWidth - 70) - (font.getStringWidth(53) >> 1), ((Globals.screenHeight >> 1) - ((Globals.screenHeight >> 3) - 6)), 100, 11);
                graphics.drawRect((Globals.screenWidth - 70) - (font.getStringWidth(53) >> 1), ((Globals.screenHeight >> 1) - ((Globals.screenHeight >> 3) - 37)), 100, 11);
                graphics.drawImage(stageScreen.backImage, 0, Globals.screenHeight - (stageScreen.backImage.getHeight() + 1), 0);
                // The current language name is string 53 + language, drawn on the third row.
                font.drawString(Globals.language + 53, (Globals.screenWidth - 60) - (font.getStringWidth(Globals.language + 53) >> 1), (Globals.screenHeight >> 1) - (Globals.screenHeight >> 3) + 64);
                if (selectedRow <= 2) {
                    // Draws the arrow image twice with Sprite transforms 4 (mirror, rotate 270)
                    // and 7 (mirror, rotate 90), to the left and right of the centre, below the
                    // settings rows.
                    graphics.drawRegion(stageScreen.upDownImage, 0, 0, stageScreen.upDownImage.getWidth(), stageScreen.upDownImage.getHeight(), 4, ((Globals.screenWidth >> 1) - 10) - (stageScreen.upDownImage.getWidth() >> 1), Globals.screenHeight - stageScreen.upDownImage.getHeight(), 0);
                    graphics.drawRegion(stageScreen.upDownImage, 0, 0, stageScreen.upDownImage.getWidth(), stageScreen.upDownImage.getHeight(), 7, ((Globals.screenWidth >> 1) - 10) + stageScreen.upDownImage.getWidth(), Globals.screenHeight - stageScreen.upDownImage.getHeight(), 0);
                }
                break;
            case 4:
                graphics.drawImage(panelImage, 5, (Globals.screenHeight >> 3) + 20, 0);
                // Pages the text by scrollSteps and reports whether the end was reached.
                // tick() uses that to stop further down presses.
                scrollDone = font.drawPagedText(51, Globals.screenWidth >> 4, Globals.screenHeight >> 2, (Globals.screenHeight >> 1) + (Globals.screenHeight >> 4) + (Globals.screenHeight >> 2), (int) scrollSteps);
                // Stored for tick(), which needs the full text height to size each step of the
                // thumb.
                scrollLength = font.getWrappedHeight(51, Globals.screenWidth >> 4);
                graphics.setColor(16776960);
                graphics.drawRect(Globals.screenWidth - 15, (Globals.screenHeight >> 2) + 5, 10, (Globals.screenHeight >> 1) + (Globals.screenHeight >> 4));
                graphics.fillRect((Globals.screenWidth - 15) + 1, (int) scrollThumbY + 5, 10, 20);
                graphics.drawImage(stageScreen.stripImage, (Globals.screenWidth >> 1) - (stageScreen.stripImage.getWidth() >> 1), (Globals.screenHeight >> 3) - (stageScreen.stripImage.getHeight() - 8), 0);
                font.drawStringBlack(32, (Globals.screenWidth >> 1) - (font.getStringWidth(32) >> 1), (Globals.screenHeight >> 3) - (stageScreen.stripImage.getHeight() - 10));
                graphics.drawImage(stageScreen.backImage, 0, Globals.screenHeight - (stageScreen.backImage.getHeight() + 1), 0);
                // The up arrow shows only when there is text above. The flipped copy (transform 1,
                // mirror, rotate 180) shows only while there is text below.
                if (scrollSteps > 0f) {
                    graphics.drawImage(stageScreen.upDownImage, Globals.screenWidth >> 1, Globals.screenHeight - stageScreen.upDownImage.getHeight(), 0);
                }
                if (!scrollDone) {
                    graphics.drawRegion(stageScreen.upDownImage, 0, 0, stageScreen.upDownImage.getWidth(), stageScreen.upDownImage.getHeight(), 1, (Globals.screenWidth >> 1) + stageScreen.upDownImage.getWidth(), Globals.screenHeight - stageScreen.upDownImage.getHeight(), 0);
                }
                break;
            case 5:
                graphics.drawImage(panelImage, 5, (Globals.screenHeight >> 3) + 20, 0);
                // A failure while drawing an entry is printed and the frame goes on, so the rest
                // of the page stays on screen.
                try {
                    graphics.drawImage(stageScreen.stripImage, (Globals.screenWidth >> 1) - (stageScreen.stripImage.getWidth() >> 1), (Globals.screenHeight >> 3) - (stageScreen.stripImage.getHeight() - 8), 0);
                    font.drawStringBlack(33, (Globals.screenWidth >> 1) - (font.getStringWidth(33) >> 1), (Globals.screenHeight >> 3) - (stageScreen.stripImage.getHeight() - 10));
                    graphics.drawImage(stageScreen.backImage, 0, Globals.screenHeight - (stageScreen.backImage.getHeight() + 1), 0);
                    // The four entries are drawn at 11, 14, 17 and 20 times h/32. For example,
                    // with screenHeight 320 they are at y 110, 140, 170 and 200, each a name
                    // beside its score.
                    font.drawBytes(HighScoreStore.names[0], (Globals.screenWidth >> 1) - (stageScreen.stripImage.getWidth() >> 1), 11 * (Globals.screenHeight >> 5), HighScoreStore.names[0].length);
                    font.drawBytes(HighScoreStore.names[1], (Globals.screenWidth >> 1) - (stageScreen.stripImage.getWidth() >> 1), 14 * (Globals.screenHeight >> 5), HighScoreStore.names[1].length);
                    font.drawBytes(HighScoreStore.names[2], (Globals.screenWidth >> 1) - (stageScreen.stripImage.getWidth() >> 1), 17 * (Globals.screenHeight >> 5), HighScoreStore.names[2].length);
                    font.drawBytes(HighScoreStore.names[3], (Globals.screenWidth >> 1) - (stageScreen.stripImage.getWidth() >> 1), 20 * (Globals.screenHeight >> 5), HighScoreStore.names[3].length);
                    font.drawNumber(HighScoreStore.topScores[0], Globals.screenWidth - 30, 11 * (Globals.screenHeight >> 5));
                    font.drawNumber(HighScoreStore.topScores[1], Globals.screenWidth - 30, 14 * (Globals.screenHeight >> 5));
                    font.drawNumber(HighScoreStore.topScores[2], Globals.screenWidth - 30, 17 * (Globals.screenHeight >> 5));
                    font.drawNumber(HighScoreStore.topScores[3], Globals.screenWidth - 30, 20 * (Globals.screenHeight >> 5));
                } catch (Exception e) {
                    System.out.println("high score :::" + e);
                    e.printStackTrace();
                }
                break;
            case 6:
                graphics.drawImage(this.panelImage, 5, (Globals.screenHeight >> 3) + 20, 0);
                graphics.drawImage(stageScreen.stripImage, (Globals.screenWidth >> 1) - (stageScreen.stripImage.getWidth() >> 1), (Globals.screenHeight >> 3) - (stageScreen.stripImage.getHeight() - 8), 0);
                graphics.drawImage(stageScreen.backImage, 0, Globals.screenHeight - (stageScreen.backImage.getHeight() + 1), 0);
                font.drawStringBlack(34, (Globals.screenWidth >> 1) - (font.getStringWidth(34) >> 1), (Globals.screenHeight >> 3) - (stageScreen.stripImage.getHeight() - 10));
                // Credit lines are drawn 16 pixels apart, starting at a quarter of the screen
                // height plus 16. String 83 is placed between 40 and 41.
                font.drawString(37, (Globals.screenWidth >> 1) - (font.getStringWidth(37) >> 1), (Globals.screenHeight >> 2) + 16);
                font.drawString(38, (Globals.screenWidth >> 1) - (font.getStringWidth(38) >> 1), (Globals.screenHeight >> 2) + 32);
                font.drawString(39, (Globals.screenWidth >> 1) - (font.getStringWidth(39) >> 1), (Globals.screenHeight >> 2) + 48);
                font.drawString(40, (Globals.screenWidth >> 1) - (font.getStringWidth(40) >> 1), (Globals.screenHeight >> 2) + 64);
                font.drawString(83, (Globals.screenWidth >> 1) - (font.getStringWidth(83) >> 1), (Globals.screenHeight >> 2) + 80);
                font.drawString(41, (Globals.screenWidth >> 1) - (font.getStringWidth(41) >> 1), (Globals.screenHeight >> 2) + 96);
                font.drawString(42, (Globals.screenWidth >> 1) - (font.getStringWidth(42) >> 1), (Globals.screenHeight >> 2) + 112);
                font.drawString(43, (Globals.screenWidth >> 1) - (font.getStringWidth(43) >> 1), (Globals.screenHeight >> 2) + 128);
                break;
            case 7:
                graphics.drawImage(this.panelImage, 5, (Globals.screenHeight >> 3) + 20, 0);
                graphics.drawImage(stageScreen.stripImage, (Globals.screenWidth >> 1) - (stageScreen.stripImage.getWidth() >> 1), (Globals.screenHeight >> 3) - (stageScreen.stripImage.getHeight() - 8), 0);
                font.drawStringBlack(49, (Globals.screenWidth >> 1) - (font.getStringWidth(49) >> 1), (Globals.screenHeight >> 3) - (stageScreen.stripImage.getHeight() - 10));
                font.drawWrappedText(36, 25, (Globals.screenHeight >> 1) - 16);
                graphics.drawImage(stageScreen.okImage, Globals.screenWidth - stageScreen.okImage.getWidth(), Globals.screenHeight - (stageScreen.okImage.getHeight() + 1), 0);
                graphics.drawImage(stageScreen.noImage, 0, Globals.screenHeight - (stageScreen.noImage.getHeight() + 1), 0);
                // Keys for state 7 are read here in render(). tick() does nothing in that
                // state.
                if ((GameScreen.pressedKeys & 0x20) != 0) {
                    pendingState = 0;
                } else if ((GameScreen.pressedKeys & 0x40) != 0 || (GameScreen.pressedKeys & 0x10) != 0) {
                    // Confirm stops playback before the MIDlet quits. Back returns to the main
                    // menu.
                    Globals.soundPlayer.stop();
                    GameScreen.midlet.quit();
                }
                break;
            case 8:
                stageScreen.drawScene();
                // The level starts here, in render(), as soon as confirm is seen on the
                // level-start page.
                if ((GameScreen.pressedKeys & 0x40) != 0 || (GameScreen.pressedKeys & 0x10) != 0) {
                    Globals.soundPlayer.pause();
                    // These steps must come before release(), which sets introScene and its hero
                    // to null.
                    introScene.hero.render();
                    introScene.hero.playing = true;
                    // selectedBuilding 0..5 becomes level 1..6.
                    GameCanvas2.currentLevel = stageScreen.selectedBuilding + 1;
                    LevelData.stopIndex = 0;
                    LogoScene.finished = false;
                    LoadingBar.endsInMenu = true;
                    // release() nulls backgroundImage and introScene, so this screen must not
                    // update or render after it. The constructor builds a new introScene when it
                    // finds null.
                    release();
                    // Hands control to GameScreen state 6. From this point the screen's images and
                    // introScene are gone.
                    GameScreen.state = 6;
                }
                break;
        }
    }

    public final void enter() {
    }

    /**
     * Drops this screen's images and the stageScreen and introScene references so they can be
     * collected before the level loads. loadState 0 matches the constructor, which sets 1 and
     * reloads the images when a menu is built again.
     */
    public final void release() {
        stageScreen.stripImage = null;
        backgroundImage = null;
        panelImage = null;
        // Clears the first 5 building images and the first 7 terrorist image slots, which is as
        // many as these loops cover.
        for (int i = 0; i < 5; i++) {
            stageScreen.buildingImages[i] = null;
        }
        for (int i = 0; i < 7; i++) {
            stageScreen.terroristImages[i] = null;
        }
        stageScreen.loadState = 0;
        stageScreen.lockImage = null;
        introScene.titleModel = null;
        introScene.hero = null;
        introScene = null;
        // Asks the VM to collect now, so the released images can be reclaimed before the level
        // loads its own.
        System.gc();
    }
}
