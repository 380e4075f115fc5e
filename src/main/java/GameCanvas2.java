/*
 * Runs the in-level screen: the constructor loads the weapon, effect, hero and skybox models and
 * the HUD images and builds the muzzle-flash appearance, enter() loads the current level's data
 * and controller, and release() drops those resources again. Each frame, tick() updates the level,
 * the cursor colour, the lock-on target and the crosshair, and update() draws the 3D scene into
 * graphics. render() then draws the 2D HUD, popups, countdown, pause, options, high-score and
 * level-select screens, and acts on GameScreen.pressedKeys. Much of the state is static and shared
 * with other classes, such as health, the crosshair, the lock target and the isTransitioning and
 * introPlaying flags, which together gate the HUD, the weapon and pausing. enter must run before
 * the frame methods and before release, because release calls level.releaseModels().
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;

/**
 * Canvas for in-level play and its pause menu. render() draws the 2D HUD and menus and also
 * consumes the frame's key state. update() draws the 3D scene, and tick() runs aiming and
 * weapon logic. Most state is static, so it outlives a single GameCanvas2 instance.
 */
public final class GameCanvas2 extends GameLoop {
    /**
     * currentLevel picks the level class in enter (1 to 6). It is set to
     * stageScreen.selectedBuilding + 1 when a level starts from the selection flow, and from 6 up
     * render shows level.banner and skips that flow. activeWeaponModel is the model update draws
     * and tick flashes. It always points at one of the two weapon models: key 1024 in render swaps
     * them, and tick forces the primary back.
     */
    protected static int currentLevel = 1; protected static Sprite3D activeWeaponModel = null; protected static Sprite3D primaryWeaponModel = null; protected static Sprite3D secondaryWeaponModel = null;
    protected static Vector3 targetPosition;
    protected static boolean playerHit;
    protected static boolean npcActive = false;
    /**
     * pointsArePenalty picks which glyph is drawn in front of the score popup. enemyModels has
     * eight entries, and tick compares a slot's body with entry 3 to decide npcActive.
     */
    protected static boolean pointsArePenalty = false; protected static Sprite3D[] enemyModels = null; protected static Sprite3D bloodEffectModel; protected static Sprite3D levelEffectModel;
    /**
     * heroModel outlives instances: the constructor loads it only when it is null, release nulls
     * it, and enter arms its intro sequence through initPending.
     */
    protected static StageTrack heroModel;
    /**
     * While showExcellent or showGood is set and no transition runs, render slides the matching
     * message across by 10 px per frame. tick clears both whenever the intro or a transition is
     * active.
     */
    protected static boolean showExcellent = false;
    protected static boolean showGood = false;
    /**
     * showPoints runs the score popup slide in render. render clears it, together with
     * popupPoints, when the popup reaches (50, 50).
     */
    protected static boolean showPoints = false;
    /**
     * Built once per constructor and handed with the active weapon to Screen.showFlashMesh in
     * tick.
     */
    protected static Appearance muzzleFlashAppearance;
    /**
     * isTransitioning and introPlaying both start true and are set true again on every route to a
     * new level or to the menu. While either is set, tick hides the HUD, weapon and crosshair, and
     * render neither shows the pause icon nor lets key 64 pause.
     */
    protected static boolean isTransitioning = true;
    protected static boolean introPlaying = true;
    /**
     * Replaced by each constructor. It is drawn by render and ticked by tick only while
     * stageScreen.sceneIndex is 1.
     */
    protected static MultiTapInput nameEntry = new MultiTapInput();
    /**
     * The crosshair drawing and the hit-box test in tick both use this point. It starts at the
     * screen centre and is reset there when a level starts.
     */
    protected static int crosshairX; protected static int crosshairY;
    /**
     * health starts at 100 and, within this class, is reset only on the return-to-menu path.
     * render reads it for the HUD arc and to hide the HUD. level is the controller enter creates,
     * and render, update, tick and release all dereference it.
     */
    protected static boolean weaponSwitched; protected static int health = 100; protected static int energyValue = 0; private Screen level; private Sprite3D skybox;
    /**
     * These images are loaded by the constructor and nulled by release, so nothing may draw them
     * after release until a new instance is built.
     */
    private Image reloadIcon = null; private Image bulletIcon = null; private Image bullet2Icon = null; private Image healthBarIcon = null; private Image bulletBackAltIcon = null; private Image bulletBackIcon = null; private Image decalImage = null; private Image continueImage = null; private Image fontLargeImage = null; private int recoilTimer; private int flashTimer; private Image cursorEffectImage;
    /**
     * Computed when the class loads, so Globals.screenWidth and screenHeight must already be set.
     * tick later moves these to the lock target.
     */
    public static int lockTargetX = Globals.screenWidth >> 1;
    /**
     * The four offset pairs hold how far each corner image of the lock-on effect has slid in, and
     * tick zeroes all eight when the lock-on ends. menuRow (0..3) and optionRow (0..2) are the
     * highlighted rows of the pause list and of the options screen. menuState says which is open:
     * 0 the list, 1 options, 3 quit confirmation. The list rows use string ids menuTextBase + row,
     * 46 to 49. bgTileWidth and bgTileHeight are half the screen size, the size of bgPixels.
     */
    public static int lockTargetY = Globals.screenHeight >> 1; private int effectOffsetX = 0; private int effectOffsetY = 0; private int sweepX = 0; private int sweepY = 0; private int sweepX2 = 0; private int sweepY2 = 0; private int sweepX3 = 0; private int sweepY3 = 0; private int reloadElapsed; private Image bloodGradient = null; private Image heroIcon; private Image bossIcon; private Image fireImage; private Image shieldIcon = null; private Image cursorRedImage; private Image cursorImage; private Image cursorBlueImage = null; private boolean isMenuOpen = false; private Image missionCompletedImage = null; private Image failedImage = null; private Image pauseImage = null; private Image excellentImage = null; private Image goodImage = null; private int menuRow = 0; private int menuState = 0; private int menuTextBase = 46; private Image stripImage; private boolean pauseListHidden = false; private int bgTileWidth = Globals.screenWidth >> 1; private int bgTileHeight = Globals.screenHeight >> 1; private int[] bgPixels; private byte hitFlashOffset; protected static byte hitFlashState = 1; private int pulseOffset = 10; private int pulseDirection = 0; private int countdownTimer = 0; private int optionRow = 0; private int messageOffset = 0; private int reloadTimer = 0; private int healthArcAngle = 0; private int slotIndex; private boolean hasFiredOnce = false;
    /**
     * Order matters here. Both weapon models are loaded before activeWeaponModel points at one,
     * and fireImage must load inside the try block before createFireImage turns it into the muzzle
     * texture. An exception in the try block is printed and skips every later load in it, so those
     * images stay null.
     */
    protected GameCanvas2() {
        nameEntry = new MultiTapInput();
        background.setColorClearEnable(true);
        background.setColor(8372468);
        primaryWeaponModel = new Sprite3D(M3gUtils.loadSceneNode("/common/playerWeapon1.m3g"));
        secondaryWeaponModel = new Sprite3D(M3gUtils.loadSceneNode("/common/playerWeapon.m3g"));
        activeWeaponModel = primaryWeaponModel;
        bloodEffectModel = new Sprite3D(M3gUtils.loadSceneNode("/common/bloodEffect.m3g"));
        levelEffectModel = new Sprite3D(M3gUtils.loadSceneNode("/Level3/effect.m3g"));
        if (heroModel == null) {
            heroModel = new StageTrack(M3gUtils.loadSceneNode("/common/Hero.m3g"));
        }
        ((Mesh) ((Group) heroModel.node).find(2)).setRenderingEnable(false);
        skybox = new Sprite3D(M3gUtils.loadSceneNode("/common/Skybox.m3g"));
        try {
            cursorBlueImage = Image.createImage("/7s_cursor_Blue.png");
            cursorRedImage = Image.createImage("/7s_cursor_Red.png");
            cursorEffectImage = Image.createImage("/cursoreffNew.png");
            continueImage = Image.createImage("/continue.png");
            fontLargeImage = Image.createImage("/font_large.png");
            decalImage = Image.createImage("/Decal.png");
            missionCompletedImage = Image.createImage("/MissionCompleted.png");
            failedImage = Image.createImage("/7s_Failed.png");
            excellentImage = Image.createImage("/Excellent.png");
            goodImage = Image.createImage("/good.png");
            pauseImage = Image.createImage("/pause_img.png");
            stripImage = Image.createImage("/7s_Strip_img.png");
            fireImage = Image.createImage("/FireEff.png");
            // bgPixels covers one half-screen tile filled with a single ARGB value. The pause
            // screen tiles it across the screen with alpha processing, over the scene.
            bgPixels = new int[bgTileWidth * bgTileHeight];
            for (int i = 0; i < bgPixels.length; i++) {
                bgPixels[i] = 1999852119;
            }
            Image.createRGBImage(bgPixels, 10, 10, true);
            // stageScreen loads its effect images inside the same try, so a failure there also
            // skips the HUD icons below.
            stageScreen.loadEffectImages();
            reloadIcon = Image.createImage("/reload-2.png");
            bulletBackIcon = Image.createImage("/HUDNew/7s_bulletBack_img.png");
            bulletBackAltIcon = Image.createImage("/HUDNew/7s_bulletBack_img1.png");
            healthBarIcon = Image.createImage("/HUDNew/health-bar_green.png");
            heroIcon = Image.createImage("/HUDNew/hero.png");
            bossIcon = Image.createImage("/HUDNew/boss.png");
            bulletIcon = Image.createImage("/HUDNew/bullet.png");
            bullet2Icon = Image.createImage("/HUDNew/bullet2.png");
            shieldIcon = Image.createImage("/shield_img.png");
            // Playback starts only when sound is enabled or the volume is above 0.
            if (Globals.soundEnabled || SoundPlayer.volume > 0) {
                Globals.soundPlayer.start();
            }
        } catch (Exception ex) {
            System.out.println("HUD Probs\t" + ex);
            ex.printStackTrace();
        }
        targetPosition = new Vector3(0.0f, 0.0f, -10.0f);
        crosshairX = Globals.screenWidth >> 1;
        crosshairY = Globals.screenHeight >> 1;
        // bloodGradient is an instance field, so each new instance rebuilds the strip for the
        // current screen height.
        if (bloodGradient == null) {
            createGradientImage();
        }
        // Eight empty enemy slots. release and the return-to-menu path null all of them again.
        enemyModels = new Sprite3D[8];
        // The muzzle-flash texture comes from FireEff.png, so fireImage must have loaded above.
        Texture2D texture = new Texture2D(createFireImage());
        texture.setBlending(Texture2D.FUNC_REPLACE);
        texture.setFiltering(210, 210);
        muzzleFlashAppearance = new Appearance();
        CompositingMode compositing = new CompositingMode();
        // Alpha blending lets the transparent pixels of the RGBA texture show the scene behind the
        // flash.
        compositing.setBlending(CompositingMode.ALPHA);
        muzzleFlashAppearance.setCompositingMode(compositing);
        muzzleFlashAppearance.setTexture(0, texture);
        PolygonMode polygon = new PolygonMode();
        polygon.setCulling(162);
        muzzleFlashAppearance.setPolygonMode(polygon);
        // With no background image, graphics3D.clear in update fills with the colour set at the
        // top of the constructor.
        background.setImage(null);
        // Recorded after all of the loading above has finished.
        nowMillis = System.currentTimeMillis();
    }
    // 20 pixel wide strip whose alpha fades out from left to right; every row is a copy of the first
    private void createGradientImage() {
        // One int per pixel: 20 columns by screen-height rows, stored row by row.
        int[] pixels = new int[20 * Globals.screenHeight];
        for (int row = 0; row < Globals.screenHeight; row++) {
            if (row == 0) {
                for (int col = 0; col < 20; col++) {
                    // Alpha falls as 255 - col * 255 / 20, with red 197 and green and blue 0.
                    // Column 0 gets alpha 255, column 10 gets 128 and column 19 gets 13, so the
                    // strip fades from opaque at its left edge.
                    pixels[col + row * 20] = (255 - col * 255 / 20 & 0xFF) << 24 | (197 - col * 0 / 20 & 0xFF) << 16 | (0 - col * 0 / 20 & 0xFF) << 8 | 0 - col * 0 / 20 & 0xFF;
                }
            } else {
                // Later rows copy the finished first row, which is why row 0 must be filled before
                // any other row.
                System.arraycopy(pixels, 0, pixels, row * 20, 20);
            }
        }
        // processAlpha true keeps the per-pixel alpha when the strip is drawn.
        bloodGradient = Image.createRGBImage(pixels, 20, Globals.screenHeight, true);
    }
    /**
     * Drawing here changes state (messageOffset, sweeps, pulse, flash, timers). Calling it more
     * than once per frame speeds all of these up.
     */
    protected final void render() {
        // sceneIndex 1 is the name entry screen. It shows the multi-tap box with an outline,
        // string 73 as a centred title, okImage at the bottom left and noImage at the bottom
        // right.
        if (stageScreen.sceneIndex == 1) {
            // On a 240 by 320 screen the box starts at x 62 and y 160 - (20 - 17) = 157. The
            // outline below uses the same origin.
            nameEntry.draw((Globals.screenWidth >> 2) + 2, (Globals.screenHeight >> 1) - ((Globals.screenHeight >> 4) - 17));
            graphics.setColor(255);
            graphics.drawRect((Globals.screenWidth >> 2) + 2, (Globals.screenHeight >> 1) - ((Globals.screenHeight >> 4) - 17), (Globals.screenWidth >> 2) + 30, 18);
            font.drawString(73, (Globals.screenWidth >> 1) - (font.getStringWidth(73) >> 1), Globals.screenHeight >> 2);
            graphics.drawImage(stageScreen.noImage, Globals.screenWidth - stageScreen.noImage.getWidth(), Globals.screenHeight - stageScreen.noImage.getHeight(), 0);
            graphics.drawImage(stageScreen.okImage, 0, Globals.screenHeight - stageScreen.okImage.getHeight(), 0);
        } else if (stageScreen.sceneIndex == 2) {
            // sceneIndex 2 lists four stored names and scores. The rows sit at 14, 17, 20 and 23
            // thirty-seconds of the height, which is 140, 170, 200 and 230 on a 320 px screen.
            // Names align with the strip's left edge and scores sit 30 px from the right.
            graphics.drawImage(stripImage, (Globals.screenWidth >> 1) - (stripImage.getWidth() >> 1), Globals.screenHeight >> 3, 0);
            font.drawString(33, (Globals.screenWidth >> 1) - (font.getStringWidth(33) >> 1), Globals.screenHeight >> 3);
            graphics.drawImage(stageScreen.backImage, Globals.screenWidth - stageScreen.backImage.getWidth(), Globals.screenHeight - stageScreen.okImage.getHeight(), 0);
            font.drawBytes(HighScoreStore.names[0], (Globals.screenWidth >> 1) - (stripImage.getWidth() >> 1), 14 * (Globals.screenHeight >> 5), HighScoreStore.names[0].length);
            font.drawBytes(HighScoreStore.names[1], (Globals.screenWidth >> 1) - (stripImage.getWidth() >> 1), 17 * (Globals.screenHeight >> 5), HighScoreStore.names[1].length);
            font.drawBytes(HighScoreStore.names[2], (Globals.screenWidth >> 1) - (stripImage.getWidth() >> 1), 20 * (Globals.screenHeight >> 5), HighScoreStore.names[2].length);
            font.drawBytes(HighScoreStore.names[3], (Globals.screenWidth >> 1) - (stripImage.getWidth() >> 1), 23 * (Globals.screenHeight >> 5), HighScoreStore.names[3].length);
            font.drawNumber(HighScoreStore.topScores[0], Globals.screenWidth - 30, 14 * (Globals.screenHeight >> 5));
            font.drawNumber(HighScoreStore.topScores[1], Globals.screenWidth - 30, 17 * (Globals.screenHeight >> 5));
            font.drawNumber(HighScoreStore.topScores[2], Globals.screenWidth - 30, 20 * (Globals.screenHeight >> 5));
            font.drawNumber(HighScoreStore.topScores[3], Globals.screenWidth - 30, 23 * (Globals.screenHeight >> 5));
        } else {
            // The in-level HUD is drawn only in mode 0 while the game runs.
            if (stageScreen.mode == 0 && Screen.gameRunning) {
                if (!isTransitioning && !introPlaying) {
                    // The pause icon shows only once the intro and any transition are over. That
                    // is the same condition under which key 64 can pause.
                    graphics.drawImage(pauseImage, Globals.screenWidth - pauseImage.getWidth(), Globals.screenHeight - pauseImage.getHeight(), 0);
                }
                if (showPoints) {
                    // The popup slides toward the origin along its own position vector. From (120,
                    // 160) the unit direction is (0.6, 0.8), so one frame moves it to (111, 148)
                    // after truncation to int.
                    Vector3 dir = new Vector3(level.popupX, 0.0f, level.popupY);
                    dir.normalize();
                    level.popupX = (int) (level.popupX + dir.x * -15.0f);
                    level.popupY = (int) (level.popupY + dir.z * -15.0f);
                    // The slide pushes the position by -15 times the normalised (popupX, popupY)
                    // direction each frame. Once either coordinate reaches 50, both snap to 50 and
                    // the slide ends.
                    if (level.popupX <= 50 || level.popupY <= 50) {
                        level.popupX = 50;
                        level.popupY = 50;
                        showPoints = false;
                        level.popupPoints = 0;
                    }
                    // The number is still drawn on the frame that snaps to (50, 50), by then with
                    // popupPoints 0.
                    Screen.drawNumber(level.popupPoints, level.popupX, level.popupY);
                    // The glyph sits 43 px left of the number and comes from source x 131 or 121
                    // in pointsFontImage.
                    if (pointsArePenalty) {
                        graphics.drawRegion(stageScreen.pointsFontImage, 131, 0, 8, 12, 0, level.popupX - 43, level.popupY - 2, 0);
                    } else {
                        graphics.drawRegion(stageScreen.pointsFontImage, 121, 0, 8, 12, 0, level.popupX - 43, level.popupY - 2, 0);
                    }
                }
                // Excellent enters from the left and Good from the right, each 10 px per frame, at
                // the alternate panel's height below the top. Excellent wins if both flags are
                // set. Nothing here stops the slide: it runs until the flag clears or the level is
                // knocked down, and messageOffset returns to 0 as soon as neither message shows.
                if (showExcellent && !isTransitioning && !level.knockedDown) {
                    graphics.drawImage(excellentImage, messageOffset - excellentImage.getWidth(), bulletBackAltIcon.getHeight(), 0);
                    messageOffset += 10;
                } else if (showGood && !isTransitioning && !level.knockedDown) {
                    graphics.drawImage(goodImage, Globals.screenWidth + messageOffset + goodImage.getWidth(), bulletBackAltIcon.getHeight(), 0);
                    messageOffset -= 10;
                } else {
                    messageOffset = 0;
                }
                // Four corner copies of cursorEffectImage slide in from off screen until their
                // inner corners meet at (lockTargetX, lockTargetY). The top-left copy moves half
                // its distance per frame and the others a third, so they arrive in about two and
                // three frames. With the target at (120, 160) on a 240 px wide screen,
                // effectOffsetX goes 60, 120 and sweepX goes 40, 80, 120.
                if (level.lockOnShown && !npcActive && Screen.gameRunning) {
                    int targetX = lockTargetX;
                    int targetY = lockTargetY;
                    int stepX = targetX / 2;
                    int stepY = targetY / 2;
                    effectOffsetX += stepX;
                    if (effectOffsetX > targetX) {
                        effectOffsetX = targetX;
                    }
                    effectOffsetY += stepY;
                    if (effectOffsetY > targetY) {
                        effectOffsetY = targetY;
                    }
                    graphics.drawImage(cursorEffectImage, 0 - cursorEffectImage.getWidth() + effectOffsetX, 0 - cursorEffectImage.getHeight() + effectOffsetY, 0);
                    int spanX = Globals.screenWidth - lockTargetX;
                    int targetY2 = lockTargetY;
                    int dx = spanX / 3;
                    int dy = targetY2 / 3;
                    sweepX += dx;
                    if (sweepX > spanX) {
                        sweepX = spanX;
                    }
                    sweepY += dy;
                    if (sweepY > targetY2) {
                        sweepY = targetY2;
                    }
                    // Each copy uses a different drawRegion transform, so the one image serves all
                    // four corners.
                    graphics.drawRegion(cursorEffectImage, 0, 0, cursorEffectImage.getWidth(), cursorEffectImage.getHeight(), 2, Globals.screenWidth - sweepX, 0 - cursorEffectImage.getHeight() + sweepY, 0);
                    int targetX2 = lockTargetX;
                    int spanY = Globals.screenHeight - lockTargetY;
                    int dx2 = targetX2 / 3;
                    int dy2 = spanY / 3;
                    sweepX2 += dx2;
                    if (sweepX2 > targetX2) {
                        sweepX2 = targetX2;
                    }
                    sweepY2 += dy2;
                    if (sweepY2 > spanY) {
                        sweepY2 = spanY;
                    }
                    graphics.drawRegion(cursorEffectImage, 0, 0, cursorEffectImage.getWidth(), cursorEffectImage.getHeight(), 1, 0 - cursorEffectImage.getWidth() + sweepX2, Globals.screenHeight - sweepY2, 0);
                    int spanX2 = Globals.screenWidth - lockTargetX;
                    int spanY2 = Globals.screenHeight - lockTargetY;
                    int dx3 = spanX2 / 3;
                    int dy3 = spanY2 / 3;
                    sweepX3 += dx3;
                    if (sweepX3 > spanX2) {
                        sweepX3 = spanX2;
                    }
                    sweepY3 += dy3;
                    if (sweepY3 > spanY2) {
                        sweepY3 = spanY2;
                    }
                    graphics.drawRegion(cursorEffectImage, 0, 0, cursorEffectImage.getWidth(), cursorEffectImage.getHeight(), 3, Globals.screenWidth - sweepX3, Globals.screenHeight - sweepY3, 0);
                }
                // The whole cursor image is the top arm, and 4 by 11 px slices of it, transformed,
                // are the other three arms. The arms move with pulseOffset. At 10 the top arm
                // starts at crosshairY - 19 and at 2 at crosshairY - 27, so a smaller offset
                // spreads the arms wider.
                if (Screen.gameRunning && level.crosshairVisible) {
                    Image cursor = cursorImage;
                    graphics.drawImage(cursor, crosshairX, crosshairY - 18 + 10 - 11 - 10 + pulseOffset, 0);
                    graphics.drawRegion(cursor, 0, 0, 4, 11, 1, crosshairX, crosshairY - 18 + 10 + 3 + 10 - pulseOffset, 0);
                    graphics.drawRegion(cursor, 0, 0, 4, 11, 6, crosshairX - 11 - 10 + pulseOffset, crosshairY - 18 + 10, 0);
                    graphics.drawRegion(cursor, 0, 0, 4, 11, 5, crosshairX + 3 + 10 - pulseOffset, crosshairY - 18 + 10, 0);
                    // pulseOffset steps 8, 6, 4, 2, holds 2 on the frame that flips direction,
                    // then climbs 4, 6, 8, 10 and holds again. That makes a 10-frame cycle while
                    // the crosshair shows.
                    if (pulseDirection == 0) {
                        if (pulseOffset > 2) {
                            pulseOffset -= 2;
                        } else {
                            pulseDirection = 1;
                        }
                    } else if (pulseDirection == 1) {
                        if (pulseOffset < 10) {
                            pulseOffset += 2;
                        } else {
                            pulseDirection = 0;
                        }
                    }
                }
                // Both timers are topped up by 4 per frame while at or below 0. A shot made while
                // flashTimer is above 0 lowers it by 10.
                if (flashTimer <= 0) {
                    flashTimer += 4;
                }
                if (recoilTimer <= 0) {
                    recoilTimer += 4;
                }
                // The HUD is hidden at 20 health or less and while hudVisible is false.
                if (health > 20 && level.hudVisible && Screen.gameRunning) {
                    // This is the primary weapon panel; the alternate panel below replaces it
                    // while the alternate weapon is selected.
                    if (!level.secondarySelected) {
                        graphics.drawImage(bulletBackIcon, 0, Globals.screenHeight - bulletBackIcon.getHeight(), 0);
                        // At most 8 rounds are drawn, 11 px apart, whatever primaryClip holds.
                        for (int i = 0; i < Screen.primaryClip && i < 8; i++) {
                            graphics.drawImage(bulletIcon, 6, Globals.screenHeight - bulletBackIcon.getHeight() + 6 + i * 11, 0);
                        }
                        // An empty primary clip shows a blinking reload icon and string 72.
                        // reloadElapsed gains twice the frame time, and the icon shows only while
                        // the count is below 500. With 50 ms frames the counter reads 100 to 400
                        // while shown and 500 to 1000 while hidden, then restarts, giving four
                        // frames on and six off.
                        if (Screen.primaryClip == 0) {
                            int reloadX = (Globals.screenWidth >> 1) - (reloadIcon.getWidth() >> 1);
                            int reloadY = Globals.screenHeight - (bulletBackIcon.getHeight() >> 1);
                            reloadElapsed += frameTimeMillis << 1;
                            if (reloadElapsed < 500) {
                                graphics.drawImage(reloadIcon, reloadX, reloadY, 0);
                            } else if (reloadElapsed >= 1000) {
                                reloadElapsed = 0;
                            }
                            font.drawString(72, (Globals.screenWidth >> 1) - (font.getStringWidth(72) >> 1), Globals.screenHeight - 30);
                        }
                    }
                    // This is tested separately from the primary panel, but nothing in between
                    // changes the flag, so only one panel draws each frame.
                    if (level.secondarySelected) {
                        graphics.drawImage(bulletBackAltIcon, 0, Globals.screenHeight - bulletBackAltIcon.getHeight(), 0);
                        // Because of &&, reloadTimer only accumulates while secondaryRounds >= 5 and
                        // secondaryClip == 0. After 30 ms of that, the five alternate rounds are
                        // refilled at once.
                        if (Screen.secondaryRounds >= 5 && Screen.secondaryClip == 0 && (reloadTimer += frameTimeMillis) >= 30) {
                            Screen.secondaryClip = 5;
                            reloadTimer = 0;
                        }
                        // Alternate rounds are 12 px apart, starting 23 px below the panel top.
                        for (int i = 0; i < Screen.secondaryClip; i++) {
                            graphics.drawImage(bullet2Icon, 5, Globals.screenHeight - bulletBackAltIcon.getHeight() + 6 + 17 + i * 12, 0);
                        }
                    }
                    // The shield bar, its outline and its icon show only while energyValue is
                    // above 0. The bar is energyValue >> 1 px wide, so 100 fills 50 px inside the
                    // 51 px outline.
                    graphics.setColor(4914687);
                    if (energyValue > 0) {
                        graphics.fillRect(shieldIcon.getWidth(), healthBarIcon.getHeight() + heroIcon.getHeight() + 8, energyValue >> 1, 10);
                        graphics.setColor(9935773);
                        graphics.drawRect(shieldIcon.getWidth(), healthBarIcon.getHeight() + heroIcon.getHeight() + 7, 51, 11);
                        graphics.drawImage(shieldIcon, 0, heroIcon.getHeight() + healthBarIcon.getHeight(), 0);
                    }
                    // The arc spans 3 * health - 20 degrees from -90. That gives 280 at full
                    // health and 43 at 21, the lowest health that still shows the HUD. Up to 140
                    // degrees, which means health 53 or less, the first colour is used.
                    healthArcAngle = health * 3 - 20;
                    if (healthArcAngle <= 140) {
                        graphics.setColor(15612731);
                    } else {
                        graphics.setColor(65407);
                    }
                    graphics.fillArc(healthBarIcon.getWidth() - 10, healthBarIcon.getHeight() - 8, 35, 35, -90, healthArcAngle);
                    graphics.drawImage(heroIcon, 0, 0, 0);
                    graphics.drawImage(healthBarIcon, 0, heroIcon.getHeight(), 0);
                    graphics.drawImage(bossIcon, Globals.screenWidth - bossIcon.getWidth(), 0, 0);
                    // level.drawHud runs after the icons, so anything it draws lands on top of
                    // them.
                    level.drawHud();
                    // The kill count and its glyph (source x 110) go at the top right, and the
                    // points go under the hero icon at the left.
                    Screen.drawNumber(level.killCount, Globals.screenWidth - (heroIcon.getHeight() + 21), 5);
                    graphics.drawRegion(stageScreen.pointsFontImage, 110, 0, 7, 12, 0, Globals.screenWidth - (heroIcon.getWidth() - 27), 5, 0);
                    Screen.drawNumber(level.points, healthBarIcon.getWidth(), heroIcon.getHeight() + 3);
                    // The alternate round count is drawn only with the alternate weapon selected
                    // and a count of 0 or more.
                    if (Screen.secondaryRounds >= 0 && level.secondarySelected) {
                        Screen.drawNumber(Screen.secondaryRounds, bulletBackAltIcon.getWidth() - 5, Globals.screenHeight - (bulletBackAltIcon.getHeight() - 3));
                    }
                }
                // hitFlashState is static and protected, so setting it to 0 from any caller starts
                // the edge flash on the next render.
                if (hitFlashState == 0) {
                    if (hitFlashOffset < 20 && hitFlashState == 0) {
                        // hitFlashOffset is post-incremented twice per frame, so it goes 0, 2, ...,
                        // 18 and the flash lasts 10 frames before hitFlashState returns to 1. The
                        // left strip slides off to the left. The right strip is mirrored
                        // (transform 2) so its opaque edge sits at the screen edge.
                        graphics.drawRegion(bloodGradient, 0, 0, 20, Globals.screenHeight, 0, 0 - hitFlashOffset++, 0, 0);
                        graphics.drawRegion(bloodGradient, 0, 0, 20, Globals.screenHeight, 2, Globals.screenWidth - 20 + hitFlashOffset++, 0, 0);
                    } else {
                        // This is reached on the frame after the tenth draw, with hitFlashOffset
                        // at 20. It draws nothing and rearms the flash for the next trigger.
                        hitFlashState = 1;
                        hitFlashOffset = 0;
                    }
                }
                // Once missionOutcome is 2 and countdownX has reached 0, knockedDown is cleared so
                // the countdown below stops drawing.
                if (level.missionOutcome == 2) {
                    if (level.countdownX == 0) {
                        level.knockedDown = false;
                    }
                    // The failed screen sets isTransitioning on every frame, so tick hides the
                    // HUD, weapon and crosshair and pausing stays blocked.
                    isTransitioning = true;
                    graphics.drawImage(failedImage, (Globals.screenWidth >> 1) - 39, (Globals.screenHeight >> 1) - 20, 0);
                    font.drawString(6, (Globals.screenWidth >> 1) - 85, (Globals.screenHeight >> 1) + 30);
                }
                // Countdown: level.countdownX is the source X in fontLargeImage, so each 1000 ms
                // step moves back one 28 px cell. Passing below 0 clamps to cell 0 and sets
                // missionOutcome 2, which shows the failed screen.
                if (level.knockedDown && level.continuesUsed < 4) {
                    // The continue prompt shows a decal, the continue image, the current countdown
                    // cell and string 5. It appears while knocked down with fewer than four
                    // continues used.
                    graphics.drawImage(decalImage, Globals.screenWidth >> 1, Globals.screenHeight >> 3, 0);
                    graphics.drawImage(continueImage, (Globals.screenWidth >> 1) - continueImage.getWidth() / 2, (Globals.screenHeight >> 1) - continueImage.getHeight() - 50, 0);
                    graphics.drawRegion(fontLargeImage, level.countdownX, 0, 28, 28, 0, (Globals.screenWidth >> 1) - 14, Globals.screenHeight >> 1, 0);
                    font.drawStringBlack(5, (Globals.screenWidth >> 1) - (font.getStringWidth(5) >> 1), (Globals.screenHeight >> 1) + (Globals.screenHeight >> 2));
                    // countdownTimer resets only when a step happens, so each cell stays a little
                    // over 1000 ms. Starting from countdownX 84, the cells shown are 84, 56, 28
                    // and 0, and the step after 0 fails the mission.
                    countdownTimer += frameTimeMillis;
                    if (countdownTimer > 1000) {
                        level.countdownX -= 28;
                        if (level.countdownX < 0) {
                            level.countdownX = 0;
                            level.missionOutcome = 2;
                        }
                        countdownTimer = 0;
                    }
                }
            } else if (!Screen.gameRunning) {
                // Paused: the translucent tile is drawn in two rows across the width. On a 240 px
                // screen the 120 px tile is drawn at x 0 and 120.
                for (int i = 0; i < Globals.screenWidth / bgTileWidth; i++) {
                    graphics.drawRGB(bgPixels, 0, bgTileWidth, bgTileWidth * i, 0, bgTileWidth, bgTileHeight, true);
                    graphics.drawRGB(bgPixels, 0, bgTileWidth, bgTileWidth * i, bgTileHeight, bgTileWidth, bgTileHeight, true);
                }
                // This is the four-row pause list, hidden while a submenu is open or after
                // resuming. Rows are 25 px apart from five-eighths of the height minus 75, so 125,
                // 150, 175 and 200 on a 320 px screen.
                if (!pauseListHidden) {
                    graphics.drawImage(stageScreen.okImage, Globals.screenWidth - stageScreen.okImage.getWidth(), Globals.screenHeight - stageScreen.okImage.getHeight(), 0);
                    for (int i = 0; i < 4; i++) {
                        graphics.drawImage(stripImage, 0, (Globals.screenHeight >> 1) + (Globals.screenHeight >> 3) - 75 + i * 25, 0);
                        if (i == menuRow) {
                            graphics.setColor(0);
                            // The selected row gets a filled box and an outline of the same
                            // rectangle, 12 px wider than its string and 16 px tall, then its text
                            // in the normal font. Other rows use the black font.
                            int highlightX = (stripImage.getWidth() >> 1) - ((font.getStringWidth(menuTextBase + i) >> 1) + 25);
                            int highlightY = (Globals.screenHeight >> 1) + (Globals.screenHeight >> 3) - 75 + 5 + i * 25;
                            int highlightWidth = font.getStringWidth(menuTextBase + i) + 12;
                            graphics.fillRect(highlightX, highlightY, highlightWidth, 16);
                            graphics.setColor(16776960);
                            int frameX = (stripImage.getWidth() >> 1) - ((font.getStringWidth(menuTextBase + i) >> 1) + 25);
                            int frameY = (Globals.screenHeight >> 1) + (Globals.screenHeight >> 3) - 75 + 5 + i * 25;
                            int frameWidth = font.getStringWidth(menuTextBase + i) + 12;
                            graphics.drawRect(frameX, frameY, frameWidth, 16);
                            font.drawString(menuTextBase + i, (stripImage.getWidth() >> 1) - ((font.getStringWidth(menuTextBase + i) >> 1) + 20),
                                    (Globals.screenHeight >> 1) + (Globals.screenHeight >> 3) - 75 + 3 + i * 25);
                        } else {
                            font.drawStringBlack(menuTextBase + i, (stripImage.getWidth() >> 1) - ((font.getStringWidth(menuTextBase + i) >> 1) + 20),
                                    (Globals.screenHeight >> 1) + (Globals.screenHeight >> 3) - 75 + 3 + i * 25);
                        }
                    }
                }
                // menuState 1 is the options screen. It has three rows, string ids 61 to 63,
                // matching optionRow 0 volume, 1 vibration and 2 language in the key handling
                // below, with each current value on the right.
                switch (menuState) {
                    case 1:
                        graphics.drawImage(stripImage, (Globals.screenWidth >> 1) - (stripImage.getWidth() >> 1), Globals.screenHeight >> 3, 0);
                        font.drawStringBlack(31, (Globals.screenWidth >> 1) - (font.getStringWidth(31) >> 1), Globals.screenHeight >> 3);
                        for (int i = 61; i < 64; i++) {
                            graphics.drawImage(stripImage, 0,
                                    (Globals.screenHeight >> 1) - (Globals.screenHeight >> 3) + (i - 61) * ((Globals.screenHeight >> 3) - ((Globals.screenHeight >> 5) - 3)), 0);
                        }
                        font.drawString(slotIndex, 10,
                                (Globals.screenHeight >> 1) - (Globals.screenHeight >> 3) + (slotIndex - 61) * ((Globals.screenHeight >> 3) - ((Globals.screenHeight >> 5) - 5)));
                        graphics.setColor(0);
                        // The highlight box moves 34 px per optionRow. On a 320 px screen it sits
                        // at y 123, 157 or 191.
                        int rowY = (Globals.screenHeight >> 1) - ((Globals.screenHeight >> 3) - optionRow * 34 - 3);
                        int rowWidth = font.getStringWidth(61 + optionRow) + 8;
                        graphics.fillRect(7, rowY, rowWidth, 16);
                        graphics.setColor(16776960);
                        int outlineY = (Globals.screenHeight >> 1) - ((Globals.screenHeight >> 3) - optionRow * 34 - 3);
                        int outlineWidth = font.getStringWidth(61 + optionRow) + 8;
                        graphics.drawRect(7, outlineY, outlineWidth, 16);
                        for (int i = 61; i < 64; i++) {
                            font.drawString(i, 10, (Globals.screenHeight >> 1) - (Globals.screenHeight >> 3) + (i - 61) * ((Globals.screenHeight >> 3) - ((Globals.screenHeight >> 5) - 5)));
                        }
                        graphics.drawRect(Globals.screenWidth - 70 - (font.getStringWidth(53) >> 1), (Globals.screenHeight >> 1) - ((Globals.screenHeight >> 3) - 3), 100, 11);
                        graphics.drawRect(Globals.screenWidth - 70 - (font.getStringWidth(53) >> 1), (Globals.screenHeight >> 1) - ((Globals.screenHeight >> 3) - 37), 100, 11);
                        graphics.setColor(65407);
                        // The volume bar's width is SoundPlayer.volume itself. The keys change it
                        // in steps of 25 within 0 to 100, so full volume fills the 100 px outline.
                        graphics.fillRect(Globals.screenWidth - 70 - (font.getStringWidth(53) >> 1), (Globals.screenHeight >> 1) - ((Globals.screenHeight >> 3) - 3), SoundPlayer.volume, 11);
                        // vibrationLevel is 0..4, so 25 * vibrationLevel also fills at most 100 px.
                        graphics.fillRect(Globals.screenWidth - 70 - (font.getStringWidth(53) >> 1), (Globals.screenHeight >> 1) - ((Globals.screenHeight >> 3) - 37), 25 * Globals.vibrationLevel, 11);
                        graphics.drawImage(stageScreen.backImage, 0, Globals.screenHeight - stageScreen.backImage.getHeight(), 0);
                        // The language name is string 53 + Globals.language, centred on a point 60
                        // px from the right.
                        font.drawString(Globals.language + 53, Globals.screenWidth - 60 - (font.getStringWidth(Globals.language + 53) >> 1),
                                (Globals.screenHeight >> 1) - (Globals.screenHeight >> 3) + 69);
                        graphics.setColor(16776960);
                        if (optionRow <= 2) {
                            graphics.drawRegion(stageScreen.upDownImage, 0, 0, stageScreen.upDownImage.getWidth(), stageScreen.upDownImage.getHeight(), 6, (Globals.screenWidth >> 1) - 10 - (stageScreen.upDownImage.getWidth() >> 1),
                                    Globals.screenHeight - stageScreen.upDownImage.getHeight(), 0);
                            graphics.drawRegion(stageScreen.upDownImage, 0, 0, stageScreen.upDownImage.getWidth(), stageScreen.upDownImage.getHeight(), 5, (Globals.screenWidth >> 1) - 10 + stageScreen.upDownImage.getWidth(),
                                    Globals.screenHeight - stageScreen.upDownImage.getHeight(), 0);
                        }
                        break;
                    case 3:
                        // menuState 3 is the quit confirmation: title 49, wrapped text 36, okImage
                        // at the bottom right and noImage at the bottom left.
                        graphics.drawImage(stripImage, (Globals.screenWidth >> 1) - (stripImage.getWidth() >> 1), Globals.screenHeight >> 3, 0);
                        font.drawStringBlack(49, (Globals.screenWidth >> 1) - (font.getStringWidth(49) >> 1), Globals.screenHeight >> 3);
                        font.drawWrappedText(36, 25, (Globals.screenHeight >> 1) - 16);
                        graphics.drawImage(stageScreen.okImage, Globals.screenWidth - stageScreen.okImage.getWidth(), Globals.screenHeight - stageScreen.okImage.getHeight(), 0);
                        graphics.drawImage(stageScreen.noImage, 0, Globals.screenHeight - stageScreen.noImage.getHeight(), 0);
                        break;
                    default:
                        break;
                }
            }
            // The mission result shows after a completed level. Level 6 and above shows
            // level.banner, earlier levels show the mission-completed image, and both then show
            // string 50, the points and string 5.
            if (stageScreen.mode == 1 && level.missionOutcome == 1) {
                if (currentLevel >= 6) {
                    graphics.drawImage(level.banner, (Globals.screenWidth >> 1) - (level.banner.getWidth() >> 1), level.banner.getWidth() >> 1, 0);
                } else {
                    graphics.drawImage(missionCompletedImage, (Globals.screenWidth >> 1) - 30 - (missionCompletedImage.getWidth() >> 1), missionCompletedImage.getHeight() + 15, 0);
                }
                font.drawString(50, 20, Globals.screenHeight >> 1);
                font.drawNumber(level.points, Globals.screenWidth - 50, Globals.screenHeight >> 1);
                font.drawString(5, (Globals.screenWidth >> 1) - (font.getStringWidth(5) >> 1), (Globals.screenHeight >> 1) + (missionCompletedImage.getHeight() + 25));
            }
            // From mode 2 up, stageScreen draws the whole overlay, and update skips the 3D scene
            // in these modes.
            if (stageScreen.mode >= 2) {
                stageScreen.drawScene();
            }
        }
        // Key handling follows the drawing. On the score table, key 64 alone returns to the main
        // menu. It resets level pacing, the hero, the camera and the stage images, and release
        // frees this screen's resources. The method then returns, so nothing later in this call
        // reads what release cleared.
        if (stageScreen.sceneIndex == 2) {
            if (GameScreen.pressedKeys == 64) {
                MenuScreen.currentState = 0;
                MenuScreen.pendingState = 0;
                MenuScreen.selectedItem = 0;
                LevelData.stopIndex = 0;
                LevelData.elapsed = 0;
                level.speed = 1;
                ActorController.sequenceIndex = 0;
                stageScreen.civilianCount = 0;
                heroModel.resetMatrix();
                stageScreen.sceneIndex = 0;
                stageScreen.mode = 0;
                stageScreen.selectedBuilding = 0;
                for (int i = 0; i <= level.waveSize; i++) {
                    ActorController.pathIndex = 0;
                }
                // The primary clip is refilled to 8 rounds for the next level.
                Screen.primaryClip = 8;
                isTransitioning = true;
                introPlaying = true;
                cameraRig.resetMatrix();
                // The camera goes back to identity, moved 1 unit along Z, before it is applied.
                CameraRig.transform.setIdentity();
                CameraRig.transform.postTranslate(0.0f, 0.0f, 1.0f);
                cameraRig.applyCamera();
                LogoScene.finished = true;
                LoadingBar.endsInMenu = false;
                GameScreen.state = 6;
                GameScreen.sceneType = 1;
                for (int i = 0; i < 5; i++) {
                    stageScreen.buildingImages[i] = null;
                }
                for (int i = 0; i < 7; i++) {
                    stageScreen.terroristImages[i] = null;
                }
                stageScreen.loadState = 0;
                stageScreen.lockImage = null;
                stageScreen.stripImage = null;
                stageScreen.upDownImage = null;
                release();
                GameScreen.sharedScene = null;
                return;
            }
        } else {
            // This is the level-select flow for levels below 6. In mode 1, which shows the result,
            // key 16 moves to mode 2. Key 16 or 64 in mode 2 moves to 3 once the choice is
            // unlocked, and 16 or 64 in mode 3 starts that level. Bit 32 goes from 3 back to 2, or
            // from 2 to the main menu.
            if (stageScreen.mode >= 1 && currentLevel < 6) {
                if ((GameScreen.pressedKeys == 64 || GameScreen.pressedKeys == 16) && stageScreen.mode == 3) {
                    crosshairX = Globals.screenWidth >> 1;
                    crosshairY = Globals.screenHeight >> 1;
                    // The selectedBuilding value is the level choice: 2 starts level 3.
                    currentLevel = stageScreen.selectedBuilding + 1;
                    // Stopping sound and setting GameScreen.state 6 with sceneType 2 and
                    // endsInMenu true switches to loading the chosen level. The menu routes use
                    // sceneType 1 instead.
                    Globals.soundPlayer.stop();
                    stageScreen.mode = 0;
                    LoadingBar.endsInMenu = true;
                    LogoScene.finished = false;
                    GameScreen.state = 6;
                    GameScreen.sceneType = 2;
                    LevelData.stopIndex = 0;
                    LevelData.elapsed = 0;
                    LevelData.positionData = null;
                    LevelData.eventTimes = null;
                    level.speed = 1;
                    ActorController.sequenceIndex = 0;
                    stageScreen.civilianCount = 0;
                    ActorController.sequenceIndex = 0;
                    stageScreen.civilianCount = 0;
                    isTransitioning = true;
                    introPlaying = true;
                    // Loops to waveSize inclusive, like the scan in tick. Every slot up to
                    // that index must be non-null before slots is dropped.
                    for (int i = 0; i <= level.waveSize; i++) {
                        level.slots[i].animId = 0;
                        level.slots[i].clock = 0;
                        level.slots[i].state = 0;
                        ActorController.sequenceIndex = 0;
                        ActorController.spawnCount = 0;
                        ActorController.pathIndex = 0;
                        level.slots[i].kind = 0;
                        level.slots[i].shadow = null;
                        level.slots[i].hitMin = null;
                        level.slots[i].hitMax = null;
                    }
                    // slots is dropped only after every entry up to waveSize is reset.
                    // releaseModels below frees the level's models.
                    level.slots = null;
                    stageScreen.lockImage = null;
                    stageScreen.stripImage = null;
                    for (int i = 0; i < 5; i++) {
                        stageScreen.buildingImages[i] = null;
                    }
                    for (int i = 0; i < 7; i++) {
                        stageScreen.terroristImages[i] = null;
                    }
                    stageScreen.loadState = 0;
                    level.releaseModels();
                    // Clearing pressedKeys makes handleKey and every test below see no key for the
                    // rest of this call, so the starting press acts only once.
                    GameScreen.pressedKeys = 0;
                }
                // stageScreen acts on the same key state before the mode tests below read it.
                stageScreen.handleKey();
                // Confirm in mode 2 goes to mode 3 only once stageScreen.selectedBuilding is no longer above
                // Globals.unlockedBuilding. Until then the press falls through to the back-key test.
                // The level-start check above runs first, so the press that enters mode 3 cannot
                // also start the level in the same call.
                if ((GameScreen.pressedKeys & 16) == 0 && (GameScreen.pressedKeys & 64) == 0 || stageScreen.mode != 2 || stageScreen.selectedBuilding > Globals.unlockedBuilding) {
                    if ((GameScreen.pressedKeys & 32) != 0) {
                        if (stageScreen.mode == 2) {
                            // Leaving mode 2 for the main menu does the same slot and image reset
                            // as starting a level. It also resets the camera and releases and
                            // drops GameScreen.sharedScene.
                            stageScreen.mode = 0;
                            MenuScreen.currentState = 0;
                            MenuScreen.pendingState = 0;
                            MenuScreen.selectedItem = 0;
                            LogoScene.finished = true;
                            LoadingBar.endsInMenu = false;
                            GameScreen.state = 6;
                            GameScreen.sceneType = 1;
                            LevelData.stopIndex = 0;
                            LevelData.elapsed = 0;
                            LevelData.positionData = null;
                            LevelData.eventTimes = null;
                            ActorController.sequenceIndex = 0;
                            stageScreen.civilianCount = 0;
                            ActorController.sequenceIndex = 0;
                            stageScreen.civilianCount = 0;
                            for (int i = 0; i <= level.waveSize; i++) {
                                level.slots[i].animId = 0;
                                level.slots[i].clock = 0;
                                level.slots[i].state = 0;
                                ActorController.sequenceIndex = 0;
                                ActorController.spawnCount = 0;
                                ActorController.pathIndex = 0;
                                level.slots[i].kind = 0;
                                level.slots[i].shadow = null;
                                level.slots[i].hitMin = null;
                                level.slots[i].hitMax = null;
                            }
                            level.slots = null;
                            stageScreen.lockImage = null;
                            stageScreen.stripImage = null;
                            for (int i = 0; i < 5; i++) {
                                stageScreen.buildingImages[i] = null;
                            }
                            for (int i = 0; i < 7; i++) {
                                stageScreen.terroristImages[i] = null;
                            }
                            stageScreen.loadState = 0;
                            level.releaseModels();
                            GameScreen.pressedKeys = 0;
                            isTransitioning = true;
                            introPlaying = true;
                            cameraRig.resetMatrix();
                            CameraRig.transform.setIdentity();
                            CameraRig.transform.postTranslate(0.0f, 0.0f, 1.0f);
                            cameraRig.applyCamera();
                            GameScreen.sharedScene.release();
                            GameScreen.sharedScene = null;
                            Screen.primaryClip = 8;
                        } else if (stageScreen.mode == 3) {
                            stageScreen.mode = 2;
                        }
                    }
                } else {
                    // The level's models are released before mode 3 opens.
                    level.releaseModels();
                    stageScreen.mode = 3;
                }
                // Confirm in mode 1 opens mode 2 and releases the level's models first.
                if (GameScreen.pressedKeys == 16 && stageScreen.mode == 1) {
                    stageScreen.mode = 2;
                    level.releaseModels();
                    stageScreen.loadState = 1;
                    stageScreen.loadLevelImages();
                }
            } else if (GameScreen.pressedKeys == 16 && stageScreen.mode == 1 && currentLevel == 6) {
                stageScreen.sceneIndex = 1;
            }
            // In-level input. Weapon switching and level.handleKeys run only in mode 0, and the
            // pause key below also requires mode 0.
            if (Screen.gameRunning) {
                if (stageScreen.mode == 0) {
                    // Switching weapons needs secondaryWeaponState > 0 and secondaryRounds > 0.
                    // level.secondarySelected selects the alternate weapon and its HUD panel.
                    if (GameScreen.pressedKeys == 1024 && Screen.secondaryWeaponState > 0 && Screen.secondaryRounds > 0) {
                        level.secondarySelected = !level.secondarySelected;
                        weaponSwitched = true;
                        if (level.secondarySelected) {
                            activeWeaponModel = secondaryWeaponModel;
                        } else {
                            activeWeaponModel = primaryWeaponModel;
                        }
                    }
                    level.handleKeys();
                }
                if (GameScreen.pressedKeys == 16) {
                    if (flashTimer > 0) {
                        flashTimer -= 10;
                    }
                    if (!hasFiredOnce) {
                        hasFiredOnce = true;
                    }
                } else if (GameScreen.pressedKeys == 64) {
                    switch (menuRow) {
                        case 0:
                            if (menuState == 0) {
                                if (stageScreen.mode == 0 && !isTransitioning && !introPlaying) {
                                    Screen.gameRunning = false;
                                    pauseListHidden = false;
                                }

                                GameScreen.pressedKeys = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // Pause-menu input. The submenu switch runs first, then the row switch, then up and
            // down, and pressedKeys is cleared at the end so each press acts once.
            if (!Screen.gameRunning) {
                switch (menuState) {
                    case 1:
                        // Options keys act only without bits 64 and 16. Bit 32 returns to the
                        // list, bit 4 lowers the value on optionRow and bit 8 raises it.
                        if ((GameScreen.pressedKeys & 64) == 0 && (GameScreen.pressedKeys & 16) == 0) {
                            if ((GameScreen.pressedKeys & 32) != 0) {
                                menuRow = 0;
                                menuState = 0;
                                pauseListHidden = false;
                                break;
                            }
                            if ((GameScreen.pressedKeys & 4) != 0) {
                                if (optionRow == 0) {
                                    // Volume moves in steps of 25. From 25 a lower press gives 0
                                    // but still starts the player, and only a further lower press
                                    // at 0 stops it.
                                    if (SoundPlayer.volume > 0) {
                                        SoundPlayer.volume -= 25;
                                        Globals.soundEnabled = true;
                                        Globals.soundPlayer.start();
                                        break;
                                    }
                                    if (SoundPlayer.volume <= 0) {
                                        Globals.soundPlayer.stop();
                                    }
                                    break;
                                }
                                if (optionRow == 1) {
                                    // vibrationLevel is kept within 0..4 and each change vibrates.
                                    if (Globals.vibrationLevel > 0) {
                                        Globals.vibrationLevel--;
                                        MainMIDlet.vibrate();
                                    }
                                    break;
                                }
                                if (optionRow == 2) {
                                    // language wraps within 0..5, and the font reloads its
                                    // strings for the new index at once so the menu redraws in it.
                                    if (--Globals.language < 0) {
                                        Globals.language = 5;
                                    }
                                    HighScoreStore.storedLanguage = Globals.language;
                                    font.loadLanguage(HighScoreStore.storedLanguage);
                                }
                                break;
                            }
                            if ((GameScreen.pressedKeys & 8) != 0) {
                                if (optionRow == 0) {
                                    // At 100 a raise press changes nothing, and the stop test
                                    // below only matches a volume at or below 0.
                                    if (SoundPlayer.volume < 100) {
                                        SoundPlayer.volume += 25;
                                        Globals.soundEnabled = true;
                                        Globals.soundPlayer.start();
                                        break;
                                    }
                                    if (SoundPlayer.volume <= 0) {
                                        Globals.soundPlayer.stop();
                                    }
                                    break;
                                }
                                if (optionRow == 1) {
                                    if (Globals.vibrationLevel < 4) {
                                        Globals.vibrationLevel++;
                                        MainMIDlet.vibrate();
                                    }
                                    break;
                                }
                                if (optionRow == 2) {
                                    if (++Globals.language > 5) {
                                        Globals.language = 0;
                                    }
                                    HighScoreStore.storedLanguage = Globals.language;
                                    font.loadLanguage(HighScoreStore.storedLanguage);
                                }
                            }
                        }
                        break;
                    case 3:
                        // In the quit confirmation, bit 32 alone returns to the list, and a press
                        // with bit 64 or 16 quits.
                        if ((GameScreen.pressedKeys & 64) == 0 && (GameScreen.pressedKeys & 16) == 0) {
                            if ((GameScreen.pressedKeys & 32) != 0) {
                                menuRow = 0;
                                menuState = 0;
                                pauseListHidden = false;
                            }
                            break;
                        }
                        // Close the sound player before quitting so playback is released first.
                        Globals.soundPlayer.stop();
                        GameScreen.midlet.quit();
                        break;
                    default:
                        break;
                }

                // This switch runs in every menuState. Up and down change menuRow only in the
                // list, so inside a submenu menuRow is still the row that opened it. A 64 or 16
                // press there therefore re-selects the same submenu after the switch above has
                // handled it.
                switch (menuRow) {
                    case 0:
                        if ((GameScreen.pressedKeys & 64) == 0 && (GameScreen.pressedKeys & 16) == 0) {
                            break;
                        }
                        // Resume hides the list so render stops drawing it.
                        Screen.gameRunning = true;
                        pauseListHidden = true;
                        break;
                    case 1:
                        if ((GameScreen.pressedKeys & 64) == 0 && (GameScreen.pressedKeys & 16) == 0) {
                            break;
                        }
                        menuState = 1;
                        pauseListHidden = true;
                        break;
                    case 2:
                        if ((GameScreen.pressedKeys & 64) == 0 && (GameScreen.pressedKeys & 16) == 0) {
                            break;
                        }
                        // This returns to the main menu with a full reset: health, energy, the
                        // primary clip and the alternate rounds go back to their start values. The
                        // menu highlights item 0 when Globals.unlockedBuilding is at least 1 and
                        // item 1 otherwise, and release frees this screen's resources.
                        pauseListHidden = true;
                        Globals.soundPlayer.stop();
                        MenuScreen.currentState = 0;
                        MenuScreen.pendingState = 0;
                        if (Globals.unlockedBuilding >= 1) {
                            MenuScreen.selectedItem = 0;
                        } else {
                            MenuScreen.selectedItem = 1;
                        }
                        LevelData.stopIndex = 0;
                        LevelData.elapsed = 0;
                        isTransitioning = true;
                        introPlaying = true;
                        health = 100;
                        energyValue = 0;
                        level.speed = 1;
                        ActorController.sequenceIndex = 0;
                        stageScreen.civilianCount = 0;
                        heroModel.resetMatrix();
                        for (int i = 0; i <= level.waveSize; i++) {
                            ActorController.pathIndex = 0;
                        }
                        Screen.primaryClip = 8;
                        Screen.secondaryRounds = 0;
                        isTransitioning = true;
                        introPlaying = true;
                        cameraRig.resetMatrix();
                        CameraRig.transform.setIdentity();
                        CameraRig.transform.postTranslate(0.0f, 0.0f, 1.0f);
                        cameraRig.applyCamera();
                        LogoScene.finished = true;
                        LoadingBar.endsInMenu = false;
                        GameScreen.state = 6;
                        GameScreen.sceneType = 1;

                        for (int i = 0; i < 8; i++) {
                            enemyModels[i] = null;
                        }
                        release();
                        GameScreen.sharedScene = null;
                        stageScreen.lockImage = null;
                        stageScreen.stripImage = null;
                        for (int i = 0; i < 5; i++) {
                            stageScreen.buildingImages[i] = null;
                        }
                        for (int i = 0; i < 7; i++) {
                            stageScreen.terroristImages[i] = null;
                        }
                        stageScreen.loadState = 0;
                        break;
                    case 3:
                        if ((GameScreen.pressedKeys & 64) == 0 && (GameScreen.pressedKeys & 16) == 0) {
                            break;
                        }
                        menuState = 3;
                        pauseListHidden = true;
                        break;
                    default:
                        break;
                }

                // Exact key 1 or 2 moves the highlight up or down with wrap-around: menuRow 0 to 3
                // in the list and optionRow 0 to 2 in options.
                if (GameScreen.pressedKeys == 1) {
                    if (menuState == 0) {
                        menuRow--;
                        if (menuRow < 0) {
                            menuRow = 3;
                        }
                    }
                    if (menuState == 1) {
                        optionRow--;
                        if (optionRow < 0) {
                            optionRow = 2;
                        }
                    }
                } else if (GameScreen.pressedKeys == 2) {
                    if (menuState == 0) {
                        menuRow++;
                        if (menuRow > 3) {
                            menuRow = 0;
                        }
                    }
                    if (menuState == 1) {
                        optionRow++;
                        if (optionRow > 2) {
                            optionRow = 0;
                        }
                    }
                }

                GameScreen.pressedKeys = 0;
            }
        }
    }

    /**
     * Level data loads before the level object is created. Level 6 keeps the previous skybox
     * translation, and an unknown level keeps the previous level object.
     */
    protected final void enter() {
        StageScreen.loadLevelData(currentLevel);
        // Each level's intro selects its own hero sequence through applyOnce.
        heroModel.initPending = true;
        // Levels 1, 3, 4 and 5 put the skybox 35 units down and level 2 puts it 55 down. Levels 5
        // and 6 use Level4Screen and Level5Scene.
        switch (currentLevel) {
            case 1:
                level = new GameLevel();
                skybox.setTranslation(0.0f, -35.0f, 0.0f);
                break;
            case 2:
                level = new LevelController();
                skybox.setTranslation(0.0f, -55.0f, 0.0f);
                break;
            case 3:
                level = new Level3Scene();
                skybox.setTranslation(0.0f, -35.0f, 0.0f);
                break;
            case 4:
                level = new Level4Scene();
                skybox.setTranslation(0.0f, -35.0f, 0.0f);
                break;
            case 5:
                level = new Level4Screen();
                skybox.setTranslation(0.0f, -35.0f, 0.0f);
                break;
            case 6:
                level = new Level5Scene();
                break;
            default:
                break;
        }

        // The camera projection is reset on every entry, whatever level number was chosen.
        cameraRig.setPerspective(45.0f, 1.0f, 1000.0f);
    }
    /**
     * Returns fireImage as an RGBA Image2D. If the conversion fails, it prints the exception and
     * returns null.
     */
    private Image2D createFireImage() {
        try {
            // RGBA keeps the PNG's alpha for the blending above.
            return new Image2D(Image2D.RGBA, fireImage);
        } catch (Exception ex) {
            System.out.println("FireImage\t" + ex);
            ex.printStackTrace();
        }
        return null;
    }
    /**
     * Drops this screen's images, models and level data and then asks for a collection. heroModel
     * is nulled too, so the next constructor loads the hero again. The LevelData arrays are
     * nulled, so enter must reload them through StageScreen.loadLevelData before the next level
     * runs.
     */
    protected final void release() {
        for (int i = 0; i < 5; i++) {
            stageScreen.buildingImages[i] = null;
        }
        for (int i = 0; i < 7; i++) {
            stageScreen.terroristImages[i] = null;
        }
        stageScreen.loadState = 0;
        heroModel = null;
        skybox = null;
        for (int i = 0; i < 8; i++) {
            enemyModels[i] = null;
        }
        stageScreen.upDownImage = null;
        stripImage = null;
        stageScreen.stripImage = null;
        background.setImage(null);
        bgPixels = null;
        activeWeaponModel = null;
        primaryWeaponModel = null;
        secondaryWeaponModel = null;
        targetPosition = null;
        skybox = null;
        bloodEffectModel = null;
        levelEffectModel = null;
        reloadIcon = null;
        bulletIcon = null;
        bullet2Icon = null;
        healthBarIcon = null;
        bulletBackAltIcon = null;
        bulletBackIcon = null;
        decalImage = null;
        continueImage = null;
        fontLargeImage = null;
        cursorEffectImage = null;
        bloodGradient = null;
        shieldIcon = null;
        heroIcon = null;
        bossIcon = null;
        cursorRedImage = null;
        cursorImage = null;
        cursorBlueImage = null;
        missionCompletedImage = null;
        failedImage = null;
        pauseImage = null;
        excellentImage = null;
        goodImage = null;
        stripImage = null;
        fireImage = null;
        LevelData.groupSizes = null;
        LevelData.enemyTypes = null;
        LevelData.animationIds = null;
        LevelData.eventTimes = null;
        LevelData.positionData = null;
        // level must be non-null here, so enter must have run before release.
        level.releaseModels();
        stageScreen.shootImage = null;
        stageScreen.pointsFontImage = null;
        for (int i = 0; i < 8; i++) {
            enemyModels[i] = null;
        }

        // System.gc only requests a collection, and the VM may defer it.
        System.gc();
    }
    /**
     * Draws the 3D frame: graphics3D is bound to the 2D graphics and cleared with background. The
     * finally block releases the binding even when drawing throws or the catch returns, so render
     * can draw on graphics afterwards.
     */
    protected final void update() {
        try {
            graphics3D.bindTarget(graphics);
            graphics3D.clear(background);
            // 3D is drawn only in sceneIndex 0 and below mode 2. Overlays from mode 2 up hide the
            // scene.
            if (stageScreen.sceneIndex == 0 && stageScreen.mode < 2) {
                // applyOnce runs while the level's hero cutscene flag is set, and enter armed it
                // through initPending.
                if (level.heroCutscene) {
                    heroModel.applyOnce();
                }
                // Drawn in this order: skybox, level scene, then the weapon when the level shows
                // it.
                skybox.render();
                level.renderScene();
                if (level.weaponVisible) {
                    activeWeaponModel.render();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        } finally {
            graphics3D.releaseTarget();
        }
    }
    /**
     * Apart from sceneIndex 1, this does work only in sceneIndex 0, below mode 2 and with
     * Screen.gameRunning set.
     */
    protected final void tick() {
        if (stageScreen.sceneIndex == 1) {
            // The name entry screen clears to colour 0 and only advances the multi-tap input.
            background.setColor(0);
            nameEntry.tick(frameTimeMillis);
            return;
        } else if (stageScreen.sceneIndex == 0 && stageScreen.mode < 2 && Screen.gameRunning) {
            // When the alternate weapon runs out with secondaryWeaponState still 1, it moves to 2
            // and the primary weapon is forced back.
            if (Screen.secondaryRounds == 0 && Screen.secondaryWeaponState == 1) {
                Screen.secondaryWeaponState = 2;
                activeWeaponModel = primaryWeaponModel;
                level.secondarySelected = false;
            }
            // The level updates before the cursor and lock-on checks, so those checks see this
            // frame's slot states.
            level.updateLevel();
            // Blue is the default each frame, and the scan below may switch it to red.
            cursorImage = cursorBlueImage;
            if (level.speed == 0 && level.foesActive == 1) {
                // Scans slots 0..waveSize inclusive, so the slots array needs at least
                // waveSize + 1 entries. Null entries are skipped.
                for (slotIndex = 0; slotIndex <= level.waveSize; slotIndex++) {
                    if (level.slots[slotIndex] != null && level.slots[slotIndex].state == 2) {
                        // Setting npcActive only when the slot's body is enemyModels[3] suppresses
                        // the corner sweep in render, which requires !npcActive.
                        if (level.slots[slotIndex].body == enemyModels[3]) {
                            npcActive = true;
                        } else {
                            npcActive = false;
                        }
                        // Slots of kind 3 always keep the blue cursor. Any other kind turns it red
                        // only while foesActive is 1 and the cursor point is in its hit box.
                        if (level.slots[slotIndex].kind != 3) {
                            if (level.foesActive == 1 && level.slots[slotIndex].isInHitBox(crosshairX, crosshairY)) {
                                cursorImage = cursorRedImage;
                            }
                        } else {
                            cursorImage = cursorBlueImage;
                        }
                        // lockTargetX and lockTargetY are overwritten here with the X
                        // centre of this slot's hit box and a Y 32 below its top edge. The corner
                        // sweep in render converges on this point, not on the screen centre. Each
                        // slot in state 2 overwrites it, so the highest-indexed such slot wins.
                        lockTargetX = level.slots[slotIndex].hitMin[0] + (level.slots[slotIndex].hitMax[0] - level.slots[slotIndex].hitMin[0]) / 2;
                        lockTargetY = level.slots[slotIndex].hitMin[1] + 32;
                        level.lockOnShown = true;
                    }
                }
                // the last slot scanned above
                if (level.slots[slotIndex - 1].state == 4) {
                    // State 4 in that slot ends the lock-on and zeroes every sweep offset, so the
                    // next lock-on slides in from the corners again.
                    level.lockOnShown = false;
                    effectOffsetX = 0;
                    effectOffsetY = 0;
                    sweepX = 0;
                    sweepY = 0;
                    sweepX2 = 0;
                    sweepY2 = 0;
                    sweepX3 = 0;
                    sweepY3 = 0;
                }
            } else if (level.speed == 1) {
                // With level.speed 1 each tick turns the lock-on off, restores the blue cursor and
                // zeroes the offsets.
                level.lockOnShown = false;
                cursorImage = cursorBlueImage;
                effectOffsetX = 0;
                effectOffsetY = 0;
                sweepX = 0;
                sweepY = 0;
                sweepX2 = 0;
                sweepY2 = 0;
                sweepX3 = 0;
                sweepY3 = 0;
            }
            // The HUD, weapon and crosshair only show while neither introPlaying nor
            // isTransitioning is set. Otherwise the Good and Excellent messages are also
            // cancelled.
            if (!introPlaying && !isTransitioning) {
                level.hudVisible = true;
                level.weaponVisible = true;
                level.crosshairVisible = true;
            } else {
                level.hudVisible = false;
                level.weaponVisible = false;
                level.crosshairVisible = false;
                showGood = false;
                showExcellent = false;
            }
            // Key 16 alone, with rounds in the primary clip, shows the muzzle flash on the active
            // weapon. Any other frame hides the weapon's mesh with user ID 2.
            if (GameScreen.pressedKeys == 16 && Screen.primaryClip > 0) {
                Screen.showFlashMesh(activeWeaponModel, muzzleFlashAppearance);
            } else {
                ((Mesh) ((Group) activeWeaponModel.node).find(2)).setRenderingEnable(false);
            }
            // The crosshair moves by GameScreen.keyState, read on every tick, rather than by the
            // pressedKeys that render consumes.
            switch (GameScreen.keyState) {
                case 1:
                    // crosshairY moves 10 per frame within half a screen height of the centre. For
                    // height 320, starting at 160, it stays within 80..240, since the bound is
                    // checked before the step.
                    if (crosshairY > (Globals.screenHeight >> 1) - (Globals.screenHeight >> 2)) {
                        crosshairY -= 10;
                        break;
                    }
                    break;
                case 2:
                    // For height 320 the limit is 235, so from 160 the crosshair stops at 240.
                    if (crosshairY < (Globals.screenHeight >> 1) + (Globals.screenHeight >> 2) - 5) {
                        crosshairY += 10;
                        break;
                    }
                    break;
                case 4:
                    // The step needs crosshairX above 0 first. From a centre of 120 on a 240 px
                    // screen, the crosshair reaches 0 on the left.
                    if (crosshairX > 0) {
                        crosshairX -= 10;
                        break;
                    }
                    break;
                case 8:
                    // On the right it stops once crosshairX reaches screenWidth - 20, which is 220
                    // on a 240 px screen when starting from 120.
                    if (crosshairX < Globals.screenWidth - 20) {
                        crosshairX += 10;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
