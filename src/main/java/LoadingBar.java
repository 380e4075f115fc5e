/**
 * Draws an animated loading screen on its own thread while the main thread loads a scene.
 * startLoading resets the bars and starts run. Every 40 ms, unless the canvas is paused, run sets
 * GameScreen.state to 8 so update does nothing, draws six pulsing bars and cycling dots, and
 * flushes the canvas. After 51 frames it picks the next sceneType and sets state 2.
 */
public final class LoadingBar implements Runnable
{
	private Thread thread = null;
	private GameScreen canvas;
	/**
	 * This is the loop flag of run; GameScreen reads it to avoid starting a second thread and to
	 * skip its own flush.
	 */
	public boolean running;
	private int screenWidth, screenHeight;
	public static boolean endsInMenu;
	private int barY1, barY2, barY3, barY4, barY5, barY6;
	private int barHeight1=20, barHeight2=20, barHeight3=20, barHeight4=20, barHeight5=20, barHeight6=20;
	private int animStep=18, frameCount=0, dotCount=1;
	
	public LoadingBar(GameScreen screen)
	{
		running=false;
		canvas=screen;
	}
	/**
	 * Leaves canvas null while run reads canvas.paused, so only the other constructor suits
	 * startLoading.
	 */
	public LoadingBar()
	{
			running=false;
	}

	public final void startLoading()
	{
		screenWidth=Globals.screenWidth;
		screenHeight=Globals.screenHeight;
		barY1=barY2=barY3=barY4=barY5=barY6=(screenHeight>>1)-10;
		running=true;
		endsInMenu=true;
		thread = new Thread(this);
		thread.start();
		GameLoop.nowMillis=System.currentTimeMillis();
	}

	public final void run()
	{
		while (running)
		{
				if(canvas.paused==false)
				{
					GameScreen.state=8;
					animStep+=2;
					// animStep steps by 2 from 18. Each bar grows three times, 4 px up and 8 px taller,
					// staggered one step per bar. Past its threshold it shrinks the same way while
					// taller than 30.
					if(animStep>20 && animStep<28)
					{
						barY1-=4;
						barHeight1+=8;
					}
					if(animStep>22 && animStep<30)
					{
						barY2-=4;
						barHeight2+=8;
					}
					if(animStep>24 && animStep<32)
					{
						barY3-=4;
						barHeight3+=8;
					}
					if(animStep>26 && animStep<34)
					{
						barY4-=4;
						barHeight4+=8;
					}
					if(animStep>28 && animStep<36)
					{
						barY5-=4;
						barHeight5+=8;
					}
					if(animStep>30 && animStep<38)
					{
						barY6-=4;
						barHeight6+=8;
					}
					GameLoop.graphics.setColor(0x0);
					GameLoop.graphics.fillRect(0, 0, screenWidth, screenHeight);
					GameLoop.font.drawString(18, (Globals.screenWidth>>1)-(GameLoop.font.getStringWidth(18)>>1), (Globals.screenHeight>>1)-65);
					// Each dot drawn adds 10 to the shared frameTimeMillis. At 100 a dot is added,
					// wrapping from 4 back to 1, and the counter restarts; starting from zero with
					// one dot, the count rises every ten frames.
					for(int t=0;t<dotCount;t++)
					{
						GameLoop.frameTimeMillis+=10;
						if(GameLoop.frameTimeMillis<100)
						GameLoop.font.drawChar((byte)14,(Globals.screenWidth>>1)+((GameLoop.font.getStringWidth(18)>>1)+2)+(t*7), (Globals.screenHeight>>1)-65);
						else
						{
							dotCount++;
							if(dotCount>4)
							dotCount=1;
							GameLoop.frameTimeMillis = 0;
						}
					}
					// Example for bar 1: at steps 22, 24 and 26 it grows from 20 to 44 px. From
					// step 32 it shrinks from 44 to 36 to 28, then stops, since 28 is not above
					// 30.
					if(animStep>30) {
						if(barHeight1>30 ) {
							barY1 += 4;
							barHeight1 -= 8;
						}
					}
					if(animStep>32) {
						if(barHeight2>30 ) {
							barY2 += 4;
							barHeight2 -= 8;
						}
					}
					if(animStep>34) {
						if(barHeight3>30 ) {
							barY3 += 4;
							barHeight3 -= 8;
						}
					}
					if(animStep>36) {
						if(barHeight4>30 ) {
							barY4 += 4;
							barHeight4 -= 8;
						}
					}
					if(animStep>38) {
						if(barHeight5>30 ) {
							barY5 += 4;
							barHeight5 -= 8;
						}
					}
					if(animStep>40) {
						if(barHeight6>30 ) {
							barY6 += 4;
							barHeight6 -= 8;
						}
					}
					// Bars are 12 px wide and 17 px apart. Their left edges sit at centre minus
					// 51, 34 and 17, then at centre plus 0, 17 and 34.
					GameLoop.graphics.setColor(0xccff);
					GameLoop.graphics.fillRect((screenWidth>>1)-51, barY1, 12, barHeight1);
					GameLoop.graphics.fillRect((screenWidth>>1)-51 + 17, barY2, 12, barHeight2);
					GameLoop.graphics.fillRect((screenWidth>>1)-51 + 34, barY3, 12, barHeight3);
					GameLoop.graphics.fillRect(screenWidth>>1, barY4, 12, barHeight4);
					GameLoop.graphics.fillRect((screenWidth>>1)+17, barY5, 12, barHeight5);
					GameLoop.graphics.fillRect((screenWidth>>1)+34, barY6, 12, barHeight6);
					if(animStep>52) animStep=18;
					// endsInMenu stays true only if the logo scene had already finished. At the end
					// that picks the menu; otherwise the game with score reset.
					if(endsInMenu && LogoScene.finished==false)
					{
						endsInMenu=false;
						LogoScene.finished=true;
					}
					frameCount++;
					canvas.flushGraphics();
					// The screen ends after 51 flushes, about two seconds at 40 ms each, with all
					// bars reset for the next use.
					if(frameCount>50)
					{
						frameCount=0;
						barHeight1=barHeight2=barHeight3=barHeight4=barHeight5=barHeight6=20;
						animStep=18;
						barY1=barY2=barY3=barY4=barY5=barY6=(screenHeight>>1)-10;
						// The scene type is set before state 2, which the main loop may act on at once.
						if(endsInMenu)
						GameScreen.sceneType=1;
						else { GameLoop.stageScreen.mode=0; GameScreen.sceneType=2; }
						GameScreen.state=2;
						running=false;
						stopLoading();
					break;
					}
				}
				// The sleep also runs while paused, so a paused thread checks again every 40 ms
				// without drawing.
				try {Thread.sleep(40L); } catch (Exception _ex) {}
		}
	}

	/**
	 * Called by run when the loop ends, and by the main thread in state 2, which then sets state
	 * 0.
	 */
	public final void stopLoading()
	{
		running=false;
		GameScreen.state=2;
		GameLoop.nowMillis=System.currentTimeMillis();
	}
	
}
