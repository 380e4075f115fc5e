/*
 * Holds level state: counters and flags for waves, kills, pickups, weapons, score and popups, an
 * eight-entry array of ActorController slots, a growable Collider list and empty hooks for update,
 * drawing, input and release. Constructing one makes it the static ActorController.screen and may
 * start the sound player. Static helpers turn a sprite toward the camera in the XZ plane, show a
 * flash mesh on a model, draw right-aligned numbers from a digit image and total the level scores.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;

public class Screen {

  protected ActorController[] slots = null;
  protected int waveSize;
  protected int waveEndCount;
  protected int finishedCount;
  protected int killCount;
  protected boolean healthPickupShown;
  protected boolean weaponPickupShown;
  protected boolean shieldPickupShown;
  protected int stage;
  protected boolean chainSpawn = false;
  protected boolean waveCleared = false;
  protected int scriptedProps;
  protected boolean hudVisible = true;
  protected int waveIndex;
  protected static int primaryClip = 8;
  protected static int secondaryRounds;
  protected int checkpointCount;
  protected boolean waveSpawned;
  protected int speed = 1;
  protected int foesActive;
  protected boolean lockOnShown = false;
  protected int continuesUsed = 0;
  protected boolean knockedDown = false;
  protected int countdownX = 252;
  protected static boolean gameRunning = true;
  protected boolean weaponVisible = true;
  protected boolean heroCutscene = false;
  protected boolean endingPending = true;
  protected boolean secondarySelected;
  protected static int secondaryWeaponState = 0;
  protected boolean scriptRunning = false;
  protected int points = 0;
  protected int popupPoints = 0;
  protected int missionOutcome;
  protected boolean crosshairVisible = true;
  protected int popupX;
  protected int popupY;
  protected static int secondaryClip = 5;
  protected boolean bossUp = false;
  protected boolean bossHit;
  public Image banner;
  protected boolean foeDown;
  protected byte hitTopOffset;
  protected boolean specialHitBox = false;
  protected byte hitBottomOffset;
  protected Collider[] items;
  protected int foeUpFrames;
  protected int primaryShots;
  protected int civiliansShot;
  protected int knockDownCount;

  Screen() {
      slots = new ActorController[8];
      // Fills slots 5 down to 0; slots 6 and 7 stay null.
      for (int index = 6; index >= 0; --index) {
          if (index != 6) {
              this.slots[index] = new ActorController();
          }
      }

      // The static screen always points to the most recently constructed Screen.
      ActorController.screen = this;
      // The sound player starts if sound is on or the volume is above zero.
      if (Globals.soundEnabled || SoundPlayer.volume > 0) {
          Globals.soundPlayer.start();
      }
  }
  void updateLevel() {
  }

  void drawHud() {
  }

  void handleKeys() {
  }

  void renderScene() {
  }

  void releaseModels() {
  }

  public void faceSlot(int slot) {
  }

  /**
   * Makes the secondary weapon model the active one and flags the switch before marking this
   * weapon selected.
   */
  final void equipSecondaryWeapon() {
      GameCanvas2.weaponSwitched = true;
      GameCanvas2.activeWeaponModel = GameCanvas2.secondaryWeaponModel;
      secondarySelected = true;
  }

  protected static void faceCamera(Sprite3D sprite) {
      // This is the direction from the sprite to the camera position, read from entries 3, 7 and
      // 11 of the rig's matrix.
      Vector3 direction = new Vector3(GameLoop.cameraRig.getMatrixElement(3) - sprite.matrix[3], GameLoop.cameraRig.getMatrixElement(7) - sprite.matrix[7], GameLoop.cameraRig.getMatrixElement(11) - sprite.matrix[11]);
      direction.normalize();
      // Local Z (column 2) is pointed toward the camera and local X (column 0) is set at right
      // angles to it in the XZ plane; e.g. a camera at (0, 0, 10) and a sprite at the origin give
      // direction (0, 0, 1) and no turn. A sprite at the camera position normalizes a zero vector
      // and gets NaN entries.
      sprite.matrix[2] = direction.x;
      sprite.matrix[10] = direction.z;
      sprite.matrix[0] = direction.z;
      sprite.matrix[8] = -direction.x;
  }

  static Mesh showFlashMesh(Sprite3D sprite, Appearance appearance) {
      // find returns the node with user ID 2, which must be a Mesh for the cast to succeed; its
      // appearance in slot 0 is replaced.
      Mesh mesh = (Mesh) sprite.getNode().find(2);
      mesh.setRenderingEnable(true);
      mesh.setAppearance(0, appearance);
      mesh.setScale(3.0F, 3.0F, 3.0F);
      return mesh;
  }

  /**
   * The array grows by exactly one per call, copying all earlier items.
   */
  final void addItem(Collider item) {
      if (this.items == null) {
          this.items = new Collider[1];
          this.items[0] = item;
      } else {
          Collider[] previous = this.items;
          this.items = new Collider[previous.length + 1];
          System.arraycopy(previous, 0, this.items, 0, previous.length);
          this.items[this.items.length - 1] = item;
      }
  }

  boolean isMovingStop() {
      return false;
  }

  public static void drawNumber(int value, int x, int y) {
    int xPos = x;
    // The leading space leaves index 0 unused, so the loop stops at i > 0 and draws only digits.
    String numberAsString = " " + value;

    for (int i = numberAsString.length() - 1; i > 0; i--)
    {
      xPos -= 11;
      // Digits are drawn right to left from x, 11 px apart, each cut from an 11×13 strip at digit
      // × 11; e.g. 305 at x = 100 draws 5 at 89, 0 at 78 and 3 at 67.
      GameLoop.graphics.drawRegion(GameLoop.stageScreen.pointsFontImage, (numberAsString.charAt(i) - 48) * 11, 0, 11, 13, 0, xPos, y, 0);
    }
  }

  static void sumScores() {
      // levelScores[6] holds the sum of entries 0 to 5.
      HighScoreStore.levelScores[6] = HighScoreStore.levelScores[0] + HighScoreStore.levelScores[1] + HighScoreStore.levelScores[2] + HighScoreStore.levelScores[3] + HighScoreStore.levelScores[4] + HighScoreStore.levelScores[5];
  }
}
