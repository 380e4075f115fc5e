/*
 * Runs the title intro. The constructor sets a narrow 15° perspective, moves the shared camera
 * transform 100 units along Z and loads the hero and title models. setUpScene places both models
 * and prepares a hidden, alpha-blended fire mesh on the hero. updateIntro is then called each
 * update with a phase, and render draws the hero, plus the title once titleShown is set.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;

public final class IntroScene {

  private CameraRig camera;
  public StageTrack hero;
  protected Sprite3D titleModel;
  private Appearance flameAppearance;
  protected boolean titleShown = false;
  private float flameScale = 0.0F;

  IntroScene() {
    this.camera = GameLoop.cameraRig;
    this.camera.setPerspective(15.0F, 0.1F, 1000.0F);
    // Only the transform moves, not the rig's matrix, so a later setPosition, resetMatrix or
    // lookAt rebuilds the transform without this offset.
    CameraRig.transform.postTranslate(0.0F, 0.0F, 100.0F);
    this.camera.applyCamera();

    this.hero = new StageTrack(M3gUtils.loadSceneNode("/common/Hero.m3g"));
    this.titleModel = new Sprite3D(M3gUtils.loadSceneNode("/GameTittle.m3g"));

  }

  public final void setUpScene(int phase)
  {
    this.titleModel.addTranslation(0.0F, 3.0F, 60.0F);
    this.titleModel.rotateY(270.0F, 0.0F, 1.0F, 0.0F);
    this.hero.rotateY(270.0F, 0.0F, 1.0F, 0.0F);
    this.hero.translateXY(70.0F, -3.5F, 0.0F);

    try
    {
      Texture2D fireTex = new Texture2D(new Image2D(Image2D.RGBA, Image.createImage("/FireEff.png")));
      fireTex.setBlending(Texture2D.FUNC_REPLACE);
      // find looks up the node with user ID 2 in the hero's tree; it stays hidden until the flame
      // window.
      Mesh fireMesh = (Mesh)this.hero.node.find(2);
      fireMesh.setRenderingEnable(false);
      fireMesh.setScale(3.0F, 3.0F, 3.0F);

      this.flameAppearance = ((Mesh)this.hero.node.find(2)).getAppearance(0);
      CompositingMode compMode = new CompositingMode();
      compMode.setBlending(CompositingMode.ALPHA);
      this.flameAppearance.setCompositingMode(compMode);
      this.flameAppearance.setTexture(0, fireTex);
      return;
    }
    catch (Exception e)
    {
      System.out.println("FireImage\t" + e);
    }
  }

  protected final void updateIntro(int phase)
  {
    switch (phase)
    {
      case 0:
      {
        // Hero time runs at full speed up to 4600, then at 0.4× inside (4600, 4800] while the
        // flame pulses; e.g. with 50 ms frames, 4600 becomes 4650 and then 4670 in the same
        // update, then rises by 20 per update.
        if (this.hero.frame <= 4600)
        {
          this.hero.frame += GameLoop.frameTimeMillis;
        }
        if ((this.hero.frame > 4600) && (this.hero.frame <= 4800))
        {
          Mesh fireMesh = (Mesh)this.hero.node.find(2);
          fireMesh.setRenderingEnable(true);

          this.hero.frame = (int)(this.hero.frame + GameLoop.frameTimeMillis * 0.4D);

          // The flame grows by 0.5 per update up to 4.5, is hidden for one update, and then
          // restarts from zero.
          if (this.flameScale <= 4.0F)
          {
            this.flameScale += 0.5F;
            fireMesh.setScale(this.flameScale, this.flameScale, this.flameScale);
          }
          else
          {
            fireMesh.setRenderingEnable(false);
            this.flameScale = 0.0F;
          }
        }

        // Until the title animation reaches 4200 the hero loops back to 4600; after that its time
        // passes 4800 and stops advancing, since neither branch above applies.
        if ((this.hero.frame > 4800) && (this.titleModel.animFrame < 4200))
        {
          this.hero.frame = 4600;
        }

        if ((this.hero.frame > 4700) && (this.titleModel.animFrame < 4500))
        {
          this.titleShown = true;
        }

        if (this.titleShown)
        {
          this.titleModel.node.animate(this.titleModel.animFrame);
          this.titleModel.animFrame += GameLoop.frameTimeMillis;
        }
        break;
      }
      case 1:
      {
        this.titleModel.node.animate(4500);

        this.camera.setPerspective(15.0F, 0.1F, 1000.0F);
        this.hero.setPosition(1.2F, -3.9F, 65.0F);

        // Hero time loops over 0 to 2000 at 0.4× speed, e.g. 20 per update with 50 ms frames.
        if (this.hero.frame >= 2000) {
          this.hero.frame = 0;
        }
        this.hero.frame = (int)(this.hero.frame + GameLoop.frameTimeMillis * 0.4D);
        break;
      }
    }
  }

  protected final void render()
  {
    this.hero.render();
    if (this.titleShown) {
      this.titleModel.render();
    }
  }
}
