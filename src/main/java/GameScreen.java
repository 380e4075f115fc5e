/*
 * Steps a state machine once per update call and turns key events into bit masks. Start-up goes 5,
 * then 4 (build globals, 3D graphics, font and loading bar), then 2 (build the scene chosen by
 * sceneType), then 0, which ticks, updates and renders that scene on each call. State 1 releases
 * the scene with the loading bar shown and returns to 2, and state 3 draws the pause text.
 */
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;

public final class GameScreen extends GameCanvas
{
	public static MainMIDlet midlet;
	private static GameLoop scene;
	public static GameLoop sharedScene;
	/**
	 * keyState holds the bits of keys now held, and pressedKeys those pressed since the last
	 * frame. sceneType picks the scene built in state 2: 0 logo, 1 menu, 2 game.
	 */
	public static int keyState=0, pressedKeys=0, state, sceneType;
	/**
	 * Collects press bits between frames, so a press released before the next frame still reaches
	 * pressedKeys once.
	 */
	private int pendingPresses=0; 
	private LoadingBar loadingBar;
	public boolean paused;
	public GameScreen(MainMIDlet owner)
	{
		super(false);
		setFullScreenMode(true);
		paused=false;
		midlet=owner;
		state=5;
		sceneType=0;
	}
	//Loading Page Alternate
	public static void switchToMenu(int mode)
	{
		sceneType=1;
		state=1;
	}
	//Screen size transition
	public final void sizeChanged(int w, int h)
	{
		GameLoop.graphics=getGraphics();
		Globals.screenWidth=w;
		Globals.screenHeight=h;
	}
	//App Pause
	public final void hideNotify()
	{
		System.out.println("Hiding...");
		// Pauses only a running, unpaused scene; input is cleared either way so no key stays held
		// while the app is hidden.
		if(!paused && state==0)
		{
			paused=true;
			pause();
			keyState = 0;
			pressedKeys = 0;
		}
		keyState = 0;
		pressedKeys = 0;
	}
	public final void pause()
	{
		if(state==0 || paused) state=3;
		if (Globals.soundPlayer != null)
			Globals.soundPlayer.pause();
	}
	//CORE LOOP
	public final void update()
	{
		try
		{
			switch (state)
			{
				case 1: //DESTROY SCENE
				if(scene!=null)
				{
					if(loadingBar!=null)
						if(loadingBar.running==false)
							loadingBar.startLoading();
					scene.release();
				}
				state=2;
				break;
				
				//SHARED CLASS
				case 2: //ALLOCATE SCENE
				switch(sceneType)
				{
					case 0: //LOGO
					Globals.soundPlayer.stop();
					Globals.soundPlayer.playTrack(0); 
					scene = new LogoScene();
					break;
					
					case 1: //MENU
					Globals.soundPlayer.stop();
					Globals.soundPlayer.playTrack(1);
					scene = new MenuScreen();
					break;
					
					case 2: //GAME
					// Once sharedScene is set, no new game object is made and scene keeps its
					// current value, which enter() is then called on.
					if(sharedScene==null)
					{
							Globals.soundPlayer.stop();
							Globals.soundPlayer.playTrack(2);
							scene = new GameCanvas2();
							sharedScene=scene;
					}
					break;
				}
				scene.enter();
				// stopLoading sets state 2 itself, so state=0 must follow it. loadingBar is only
				// made in state 4, which must run before the first state 2.
				loadingBar.stopLoading();
				System.gc();
				// Keys pressed during loading are dropped so they do not reach the new scene's
				// first frame.
				pressedKeys=0;
				pendingPresses=0;
				state=0;
				GameLoop.resetTimer();
				break;
				
				case 6: //LOADING BAR
				// One loading thread: this case runs every few ms until that thread sets state 8.
				if(loadingBar.running==false)
					loadingBar.startLoading();
				break;
				
				case 0: //RUN SCENE
				// pressedKeys gets the keys pressed since the last frame. keyState keeps the keys
				// currently held.
				pressedKeys=pendingPresses;
				pendingPresses=0;
				scene.updateFrameTime();
				scene.tick();
				scene.update();
				scene.render();
				// While running, the loading thread flushes its own frames, so the main loop skips
				// its flush.
				if(loadingBar.running==false)
					flushGraphics();
				break;
				
				case 3: //PAUSE SCENE
				GameLoop.graphics.setColor(0x0);
				GameLoop.graphics.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
				GameLoop.font.drawString(10, (Globals.screenWidth>>1) - (GameLoop.font.getStringWidth(10)>>1), Globals.screenHeight>>1);
				break;
				
				case 4: //INIT GRAPHICS
				Globals.screenWidth=getWidth();
				Globals.screenHeight=getHeight();
				Globals.highScoreStore=new HighScoreStore();
				Globals.highScoreStore.load();
				Globals.soundPlayer=new SoundPlayer();
				GameLoop.graphics=getGraphics();
				GameLoop.graphics3D=Graphics3D.getInstance();
				GameLoop.cameraRig=new CameraRig();
				GameLoop.cameraRig.setPerspective(60.0f, 0.1f, 2000.0f);
				GameLoop.font = new ImageFont(GameLoop.graphics);
				loadingBar = new LoadingBar(this);
				state=2;
				break;
				
				case 5: //INIT VARS
				state=4;
				break;
			}	
		}
		catch(Exception e)
		{e.printStackTrace();}
	}
	//KEY EVENTS
	//soft keys, navigation keys and their number pad twins set one bit each
	public final void keyPressed(int keyCode)
	{
		// Name entry gets every raw key code when stageScreen.mode is 1, before the pause check
		// and the bit mapping.
		if(GameLoop.stageScreen.mode==1) GameCanvas2.nameEntry.keyPressed(keyCode);
		if(state==3 && keyCode!=0) return;
		switch(keyCode)
		{
			// Each key sets one bit; number keys 2, 8, 4, 6 and 5 share their bits with codes -1
			// to -5. Example: KEY_NUM6 or -4 sets 8 in both masks.
			case -22: case -7:
			keyState|=0x40;
			pendingPresses|=0x40;
			break;
			
			case -21: case -6:
			keyState|=0x20;
			pendingPresses|=0x20;
			break;
			
			case -5: case KEY_NUM5:
			keyState|=0x10;
			pendingPresses|=0x10;
			break;
			
			case -4: case KEY_NUM6:
			keyState|=8;
			pendingPresses|=8;
			break;
			
			case -3: case KEY_NUM4:
			keyState|=4;
			pendingPresses|=4;
			break;
			
			case -2: case KEY_NUM8:
			keyState|=2;
			pendingPresses|=2;
			break;
			
			case -1: case KEY_NUM2:
			keyState|=1;
			pendingPresses|=1;
			break;
			
			case KEY_POUND:
			keyState|=0x80;
			pendingPresses|=0x80;
			break;
			
			case KEY_STAR:
			keyState|=0x100;
			pendingPresses|=0x100;
			break;
			
			case KEY_NUM0:
			keyState|=0x200;
			pendingPresses|=0x200;
			break;
			
			case KEY_NUM1:
			keyState|=0x400;
			pendingPresses|=0x400;
			break;
			
			case KEY_NUM3:
			keyState|=0x800;
			pendingPresses|=0x800;
			break;
			
			case KEY_NUM7:
			keyState|=0x1000;
			pendingPresses|=0x1000;
			break;
			
			case KEY_NUM9:
			keyState|=0x2000;
			pendingPresses|=0x2000;
			break;
		}
	}
	public final void keyReleased(int keyCode)
	{
		// Any key release while paused resumes: input is cleared, state returns to 0, and sound
		// restarts if enabled or if its volume is above zero.
		if(paused)
		{
			pressedKeys=0;
			keyState=0;
			paused = false;
			state=0;
			if(Globals.soundEnabled || SoundPlayer.volume>0)
				Globals.soundPlayer.start();
			return;
		}
		// Only keyState is cleared; pendingPresses keeps the bit until the next frame copies it.
		switch(keyCode)
		{
			case -22: case -7:
			keyState&=~0x40;
			break;
			
			case -21: case -6:
			keyState&=~0x20;
			break;
			
			case -5: case KEY_NUM5:
			keyState&=~0x10;
			break;
			
			case -4: case KEY_NUM6:
			keyState&=~8;
			break;
			
			case -3: case KEY_NUM4:
			keyState&=~4;
			break;
			
			case -2: case KEY_NUM8:
			keyState&=~2;
			break;
			
			case -1: case KEY_NUM2:
			keyState&=~1;
			break;
			
			case KEY_POUND:
			keyState&=~0x80;
			break;
			
			case KEY_STAR:
			keyState&=~0x100;
			break;
			
			case KEY_NUM0:
			keyState&=~0x200;
			break;
			
			case KEY_NUM1:
			keyState&=~0x400;
			break;
			
			case KEY_NUM3:
			keyState&=~0x800;
			break;
			
			case KEY_NUM7:
			keyState&=~0x1000;
			break;
			
			case KEY_NUM9:
			keyState&=~0x2000;
			break;
		}
	}
	/**
	 * Stops the loading thread and releases the scene; nulling the fields makes a second call do
	 * nothing.
	 */
	public final void release()
	{
		if(loadingBar!=null)
		{
			loadingBar.stopLoading();
			loadingBar=null;
		}
		if(scene!=null)
		{
			scene.release();
			scene=null;
		}
	}
}
