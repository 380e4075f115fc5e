/*
 * Runs the first scene: a language list, a sound choice, two logos revealed by black shutters, a
 * 3D intro, and then the menu. tick reads pressedKeys to step through the choices and to skip the
 * intro. render draws each phase and, in phases 2 and 3, moves the shutters that advance phase,
 * while update draws the 3D intro only in phase 4. Phase 5 frees the images, sets the static
 * finished flag, which LoadingBar also reads, and calls GameScreen.switchToMenu.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Mesh;

/**
 * Values of phase: 0 language list, 1 sound on or off, 2 and 3 logo images revealed by shutters, 4
 * intro effect, 5 hand-over to the menu.
 */
public final class LogoScene extends GameLoop
{
	private int phase=0;
	private Image logoImage=null, mobiImage=null, pointImage = null, pointImage1 = null;
	/**
	 * These are half the width and half the height of the shutter opening around the centre; they
	 * grow by 8 and 10 per frame up to 200 and 250.
	 */
	private int offsetX=0, offsetY=0;
	private int blinkFrame = 1, f = 0, blinkCount=0, r = 0;
	/**
	 * upOpening and upClosing mark the shutters opening or closing, and crossArrows draws four
	 * corner lines at the opening.
	 */
	private boolean upClosing=false, upOpening=false, crossArrows=false;
	public static boolean finished=false;
	private boolean playScene=true;
	private int delay=0, soundRow=1;
	public LogoScene()
	{
		// A language stored in storedLanguage skips the language list.
		if(HighScoreStore.storedLanguage!=-1) phase=1; else phase=0;
		try
		{
			logoImage = Image.createImage("/7s_dev_Logo.png");
			mobiImage = Image.createImage("/7s_Mobi3D.png");
			pointImage = Image.createImage("/7s_pointImage.png");
			pointImage1 = Image.createImage("/7s_pointImage1.png");
		}
		catch(Exception e){e.printStackTrace();}
		if(introScene==null) introScene= new IntroScene();
	    introScene.setUpScene(0);
		nowMillis=System.currentTimeMillis();
	}

	public final void enter()
	{
	}

	public final void tick()
	{
		//Intro Handling
		if(phase==4)
		{
			// After a skip, the title is forced to its end frame on each tick, and the phase moves
			// to 5 once 2000 ms of frame time has passed.
			if(playScene)
			introScene.updateIntro(0);
			else
			{
				delay+=frameTimeMillis;
				introScene.titleShown=true;
				introScene.titleModel.node.animate(4500);
				introScene.hero.frame=4800;
				if(delay>=2000) phase=5;
			}
			
		}
		//Intro Handling
		if(introScene.titleModel.animFrame>=4500)
		if(GameScreen.pressedKeys!=0) phase=5;
		// The switch compares the whole mask, so only one key per frame matches: 1 up, 2 down, 16
		// or 64 confirm, 32 skip. Two keys pressed together, for example 1|2=3, match no case.
		switch(GameScreen.pressedKeys)
		{
		case 1:
		if(phase==0)
		{
		// The language index wraps within 0 to 5, the six rows drawn in phase 0.
		Globals.language--;
		if(Globals.language<0)
		Globals.language=5; 
		}
		else if(phase==1)
		{
		soundRow--;
		if(soundRow<0)
		soundRow=1;
		}
		break;
		case 2:
		if(phase==0)
		{
		Globals.language++;
		if(Globals.language>5)
		Globals.language=0; 
		}
		else if(phase==1)
		{
		soundRow++;
		if(soundRow>1)
		{	soundRow=0; return;}
		}
		break;
		case 16: case 64:
		if(phase==0)
		{
		phase=1;
		// storedLanguage is the field the constructor checks to skip the language list.
		HighScoreStore.storedLanguage=Globals.language;
		font.loadLanguage(HighScoreStore.storedLanguage);
		return;
		}
		else if(phase==1)
		{
		// Row 0 turns sound on at volume 50, and row 1 turns it off at volume 0.
		if(soundRow==0)
		{
		Globals.soundEnabled=true;
		SoundPlayer.volume=50;
		}
		else
		{
		Globals.soundEnabled=false;
		SoundPlayer.volume=0;	
		}
		phase=2;
		return;
		}
		break;
		case 32:
		if(phase==4)
		{
		playScene=false;
		}
		break;
		}
	}

	public final void update()
	{
		try
		{
			graphics3D.bindTarget(graphics);
			graphics3D.clear(background);
			if(phase==4)
			introScene.render();
		}
		catch(Exception e){e.printStackTrace();}
		// releaseTarget sits outside the try, so the target is released even when clearing or
		// rendering throws.
		graphics3D.releaseTarget();
	}

	public final void render()
	{
		switch(phase)
		{
			case 0: //LANGUAGES
			graphics.drawImage(stageScreen.okImage, Globals.screenWidth-stageScreen.okImage.getWidth(), Globals.screenHeight-(stageScreen.okImage.getHeight()+1), 0);
			// Rows are 30 px apart, starting a quarter of the way down. The row with z-53 equal to
			// language is boxed.
			for(int z=53;z<59;z++)
			{
				font.drawString(z, (Globals.screenWidth>>1) - (font.getStringWidth(z)>>1), (Globals.screenHeight>>2) + (z-53)*30);
				graphics.setColor(0x00ffff00);
				if(Globals.language==(z-53))
				graphics.drawRect(((Globals.screenWidth>>1) - (font.getStringWidth(z)>>1))-3, (Globals.screenHeight>>2)+2 + (z-53)*30, font.getStringWidth(z)+5, 16);
			}
			break;
			case 1: //SOUND MENU
			font.drawStringBlack(7, (Globals.screenWidth>>1) - 30, (Globals.screenHeight>>1) - 30);
			graphics.drawImage(stageScreen.okImage, Globals.screenWidth-stageScreen.okImage.getWidth(), Globals.screenHeight-(stageScreen.okImage.getHeight()+1), 0);
			font.drawString(8, (Globals.screenWidth>>1) - 15, Globals.screenHeight>>1);
			font.drawString(9, (Globals.screenWidth>>1) - 20, (Globals.screenHeight>>1) + 25);
			//RECTANGLE
			graphics.setColor(0x00ffff00);
			// The box follows the chosen row. For soundRow 0 it starts at centre minus 18 and half
			// height plus 2; row 1 moves it 5 px left and 25 px down, beside string 9.
			graphics.drawRect(((Globals.screenWidth>>1) - 3) - 15 - 5*soundRow, (Globals.screenHeight>>1) + 2 + 25*soundRow, font.getStringWidth(8+soundRow)+5, 16);
			break;
			case 2: //LOGO
			graphics.drawImage(mobiImage, (Globals.screenWidth>>1) - (mobiImage.getWidth()>>1), (Globals.screenHeight>>1) - (mobiImage.getHeight()>>1), 0);
			break;
			case 3:
			graphics.drawImage(logoImage, 0, 0, 0);
			break;
			case 4: //INTRO FX
			if(introScene.titleModel.animFrame<4500)
			graphics.drawImage(stageScreen.backImage, 0, Globals.screenHeight-(stageScreen.backImage.getHeight()+1), 0);
			else if(introScene.titleModel.animFrame>=4500)
			{
			font.drawString(10, (Globals.screenWidth>>1)-(font.getStringWidth(10)>>1), (Globals.screenHeight>>1)+(Globals.screenHeight>>2));
			}
			break;
			case 5: //MENU BAR INTRODUCTION
			((Mesh) introScene.hero.node.find(2)).setRenderingEnable(false);
			finished=true;
			release();
			introScene.titleModel.animFrame=4500;
			Globals.soundPlayer.pause();
			GameScreen.switchToMenu(1);
			break;
		}
		if(phase<4 && phase>1) // FOR BOTH LOGOS
		{
			graphics.setColor(0x0);
			// The four black rectangles cover the screen in a pinwheel, leaving only a centre gap
			// 2*offsetX wide and 2*offsetY tall. At offsets 0 nothing of the logo shows.
			graphics.fillRect(0, 0, (Globals.screenWidth>>1) + offsetX, (Globals.screenHeight>>1) - offsetY);
			graphics.fillRect((Globals.screenWidth>>1) + offsetX, 0, Globals.screenWidth>>1, (Globals.screenHeight>>1) + offsetY);
			graphics.fillRect(0, (Globals.screenHeight>>1) - offsetY, (Globals.screenWidth>>1) - offsetX, (Globals.screenHeight>>1) + 1 + offsetY);
			graphics.fillRect((Globals.screenWidth>>1) - offsetX, (Globals.screenHeight>>1) + offsetY, (Globals.screenWidth>>1) + offsetX, (Globals.screenHeight>>1) + 1 );
			// blinkFrame cycles 1 to 5 and switches images at 3. Each completed cycle adds 1 to
			// blinkCount, and after two the shutters open.
			if(blinkCount<2 && phase<4)
			{
				if(blinkFrame<3)
					graphics.drawImage(pointImage, (Globals.screenWidth>>1) - (pointImage.getWidth()>>1), (Globals.screenHeight>>1) - (pointImage.getHeight()>>1), 0);
				else if(blinkFrame<6)
					graphics.drawImage(pointImage1, (Globals.screenWidth>>1) - (pointImage.getWidth()>>1), (Globals.screenHeight>>1) - (pointImage.getHeight()>>1), 0);
				blinkFrame++;
				if(blinkFrame==6) blinkFrame=1;
				if(blinkFrame==1) 
				blinkCount++;
			}
			if(crossArrows)
			{
			graphics.setColor(0x00ffff00);
			graphics.drawLine((Globals.screenWidth>>1) - 20 - offsetX, (Globals.screenHeight>>1) - 20 - offsetY, (Globals.screenWidth>>1) - 8 - offsetX, (Globals.screenHeight>>1) - 8 - offsetY);
			graphics.drawLine((Globals.screenWidth>>1) + 20 + offsetX, (Globals.screenHeight>>1) - 20 - offsetY, (Globals.screenWidth>>1) + 8 + offsetX, (Globals.screenHeight>>1) - 8 - offsetY);
			graphics.drawLine((Globals.screenWidth>>1) - 20 - offsetX, (Globals.screenHeight>>1) + 20 + offsetY, (Globals.screenWidth>>1) - 8 - offsetX, (Globals.screenHeight>>1) + 8 + offsetY);
			graphics.drawLine((Globals.screenWidth>>1) + 20 + offsetX, (Globals.screenHeight>>1) + 20 + offsetY, (Globals.screenWidth>>1) + 8 + offsetX, (Globals.screenHeight>>1) + 8 + offsetY);
			}
			if(r<20)
			{
			r+=2;
			f++;
			}
			if(phase<4)
			{
			if(!upClosing)
			{
				// Example: opening adds 8 and 10 per frame, so offsetX reaches 200 after 25
				// frames. Closing then takes 25 frames back to 0, where phase goes up by one, from
				// 2 to 3 or from 3 to 4.
				if(upOpening) 
				{
				offsetX+=8; 
				offsetY+=10;	
				}
				if(blinkCount==2)
				{
				upOpening=true;
				crossArrows=true;
				}
			}
			else
			{
			offsetX-=8;
			offsetY-=10;
			// Exact equality works because steps of 8 land exactly on 200 and 0.
			if(offsetX==0)
			{
			phase++;
			if(Globals.soundEnabled && phase==4)
			Globals.soundPlayer.start();
			
			blinkCount=0;
			upClosing=false;
			crossArrows=false;
			}
			}
			if(offsetX==200 && upOpening==true)
			{
			upClosing=true;
			upOpening=false;
			}
			}
		}
	}

	/**
	 * Drops the images for garbage collection. GameScreen state 1 calls it again, which only nulls
	 * them once more.
	 */
	public final void release()
	{
		logoImage=null;
		mobiImage=null;
		pointImage = null;
		pointImage1 = null;
		System.gc();
	}
}
