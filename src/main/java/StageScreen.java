/*
 * Holds the images and selection state of a screen that picks one of six buildings and shows the
 * enemies of the picked one. It also fills LevelData for a stage. The constructor loads the arrow
 * and button images, loadLevelImages loads the building, lock, strip and enemy images once
 * loadState is 1, and drawScene paints one frame per call through GameLoop.graphics and
 * GameLoop.font, using the Globals screen sizes. handleKey reads GameScreen.pressedKeys, changes
 * selectedBuilding at once and raises a scroll flag; drawScene then moves scrollX one step per
 * frame toward the new target and clears the flag. drawScene in modes 0, 2 and 3 reads arrays and
 * images that only loadLevelImages creates, so loadLevelImages must have run first.
 */
import javax.microedition.lcdui.Image;

/**
 * Draws a strip of six building images that scrolls sideways (modes 0 and 2) or a page of enemy
 * images and text for selectedBuilding (mode 3). Mode 4 and any other mode draw nothing beyond the
 * background colour. loadLevelData fills LevelData for stages 1 to 6.
 */
public final class StageScreen
{

	protected int sceneIndex;
	/**
	 * Loaded by the constructor and loaded again by loadLevelImages; drawScene does not draw it.
	 */
	protected Image upDownImage;
	protected Image backImage;
	/**
	 * Drawn in the bottom-right corner, one pixel above the bottom edge, in modes 0, 2 and 3;
	 * backImage goes in the bottom-left corner at the same height.
	 */
	protected Image okImage;
	protected Image noImage;

	/**
	 * Set by handleKey when selectedBuilding grows; drawScene then lowers scrollX by up to 20 per
	 * frame and clears the flag once scrollX reaches -screenWidth*selectedBuilding. scrollingLeft
	 * is the mirror case and raises scrollX. Both can be true at once when the direction changes
	 * mid-scroll.
	 */
	protected boolean scrollingRight;
	protected boolean scrollingLeft;

	/**
	 * 0 after construction. loadLevelImages works only while this is 1 and then sets it to 2, even
	 * when an image fails to load, so a repeat call loads nothing.
	 */
	protected int loadState;

	/**
	 * Six images, where index i is drawn at strip offset i*screenWidth, so the index matches
	 * selectedBuilding. Created only in loadLevelImages.
	 */
	protected Image[] buildingImages;
	/**
	 * Nine slots, with slot 0 never filled; drawScene reads slots 1 to 8 only.
	 */
	protected Image[] terroristImages;

	/**
	 * Drawn over locked buildings in the strip; stays null until loadLevelImages runs.
	 */
	protected Image lockImage;
	/**
	 * Drawn centred at the top of mode 3, under the black header text.
	 */
	protected Image stripImage;
	/**
	 * shootImage and pointsFontImage are filled only by loadEffectImages and are not drawn in this
	 * class.
	 */
	protected Image shootImage;
	protected Image pointsFontImage;

	/**
	 * Index of the chosen building, kept between 0 and 5 by handleKey. It sets the strip target,
	 * which arrows show, the label number and the enemy page in mode 3.
	 */
	protected int selectedBuilding;
	/**
	 * Rests at -screenWidth*selectedBuilding and moves 20 per drawn frame toward that value.
	 */
	protected int scrollX;
	/**
	 * Picks the branch of drawScene; handleKey moves the selection only in mode 2.
	 */
	protected int mode;

	protected int civilianCount;


	/**
	 * Sets the counters and flags to zero or false and the level image fields to null, then loads
	 * the four images used before any level images. A failed load prints the error, and every
	 * image after the failing one in the try stays null.
	 */
	protected StageScreen()
	{
		sceneIndex = 0;
		scrollingRight = false; scrollingLeft = false;
		loadState = 0;
		lockImage = null; stripImage = null;
		shootImage = null; pointsFontImage = null;
		selectedBuilding = 0;  scrollX = 0;
		mode = 0; civilianCount = 0;
		
		try  
		{       
			upDownImage = Image.createImage("/7s_UpAndDown_img.png");
			backImage = Image.createImage("/back.png");
			okImage = Image.createImage("/ok.png");
			noImage = Image.createImage("/no.png");
		}
		catch(Exception e) { System.out.println("Error: "+e); }
	}

	/**
	 * Builds fresh arrays and loads every level image inside one try block, guarded by loadState
	 * so it does its work at most once per time loadState is set to 1.
	 */
	protected final void loadLevelImages()
	{
		if( this.loadState == 1 ) 
		{	
			try  
			{     
				this.buildingImages = new Image[6];
				this.terroristImages = new Image[9];

				this.stripImage = Image.createImage("/7s_Strip_img.png"); 
				this.lockImage = Image.createImage("/lock2.png");

				this.buildingImages[0] = Image.createImage("/7s_buiding_img.png");
				this.buildingImages[1] = Image.createImage("/7s_cellar_img.png");
				this.buildingImages[2] = Image.createImage("/7s_railwaystation_img.png");
				this.buildingImages[3] = Image.createImage("/7s_hotel_img.png");
				this.buildingImages[4] = Image.createImage("/7s_hotel1_img.png");
				this.buildingImages[5] = Image.createImage("/7s_pub_img.png");

				this.terroristImages[1] = Image.createImage("/7s_terrorist_1a.png");
				this.terroristImages[2] = Image.createImage("/7s_terrorist_1b.png");
				this.terroristImages[3] = Image.createImage("/7s_terrorist_2a.png");
				this.terroristImages[4] = Image.createImage("/7s_terrorist_2b.png");
				this.terroristImages[5] = Image.createImage("/7s_terrorist_3a.png");
				this.terroristImages[6] = Image.createImage("/7s_terrorist_3b.png");
				this.terroristImages[7] = Image.createImage("/7s_terrorist_lady.png");
				this.terroristImages[8] = Image.createImage("/7s_terrorist_boss.png");

				this.upDownImage = Image.createImage("/7s_UpAndDown_img.png");

				// Reached only if every load above succeeded, since an exception skips straight to
				// the catch and leaves the later images unset.
				GameLoop.background.setColorClearEnable(true);
			}
			catch(Exception e) { e.printStackTrace(); }
			// Placed outside the try, so the state still advances after a failure, and a later
			// call does not retry.
			this.loadState = 2;
		}
	}

	/**
	 * Does not look at loadState and may be called on its own. A failed load is ignored; if the
	 * first image fails, the second is not attempted.
	 */
	protected final void loadEffectImages()
	{
		try 
		{
			this.shootImage = Image.createImage("/Shoot.png");
			this.pointsFontImage = Image.createImage("/7s_PointsFont.png");
		}
		catch(Exception exception) {}
	}

	/**
	 * Paints one frame for the current mode. In modes 0 and 2 it also advances the scroll
	 * animation, so scrolling only progresses while this method keeps being called.
	 */
	protected final void drawScene()
	{

		GameLoop.background.setColor(0);

		switch(this.mode)
		{

		case 0:
		case 2: 

			
			// Each building sits centred in its own screen-wide slot, shifted by scrollX. With
			// screenWidth 240, a 100-pixel-wide image at index 2 and scrollX -480, x = 120 - 50 +
			// 480 - 480 = 70, so the selected building is centred.
			for( int loopIndex = 0; loopIndex < 6; loopIndex++ )
			{
				GameLoop.graphics.drawImage( buildingImages[loopIndex], ((Globals.screenWidth>>1)-(buildingImages[loopIndex].getWidth()>>1)) + (loopIndex*Globals.screenWidth) + scrollX, (Globals.screenHeight>>2)-15, 0 ); 
			}
			
			// Lock icons go on every building above index Globals.unlockedBuilding, but only while
			// selectedBuilding is past that index. With unlockedBuilding 2 and selectedBuilding 4,
			// buildings 3, 4 and 5 get a lock.
			for( int loopIndex = Globals.unlockedBuilding+1; loopIndex < 6; loopIndex++ )
			{
				if( selectedBuilding > Globals.unlockedBuilding ) GameLoop.graphics.drawImage( lockImage, (Globals.screenWidth>>1)-10 + (loopIndex*Globals.screenWidth) + scrollX, (Globals.screenHeight>>2)+25, 0 );
			}
			// Green by default; yellow marks the arrow whose scroll is running.
			if( scrollingRight ) GameLoop.graphics.setColor(255,255,0);
			else GameLoop.graphics.setColor(124,252,0);
			// The arrow at the left edge appears while selectedBuilding can still grow, and the one
			// at the right edge while it can still shrink. Each turns yellow while its scroll is
			// in progress.
			if( selectedBuilding < 5 ) GameLoop.graphics.fillTriangle(0,(Globals.screenHeight>>1)-25,20,(Globals.screenHeight>>1)-25-20,20,(Globals.screenHeight>>1)-25+20);
			if( scrollingLeft ) GameLoop.graphics.setColor(255,255,0);
			else GameLoop.graphics.setColor(124,252,0);
			if( selectedBuilding > 0 ) GameLoop.graphics.fillTriangle(Globals.screenWidth,(Globals.screenHeight>>1)-25,Globals.screenWidth-20,(Globals.screenHeight>>1)-25-20,Globals.screenWidth-20,(Globals.screenHeight>>1)-25+20);
			// The label number is 19 plus selectedBuilding, so 19 to 24. It is centred across the
			// screen at three quarters of its height.
			GameLoop.font.drawString((19+selectedBuilding), (Globals.screenWidth>>1)-(GameLoop.font.getStringWidth(19+selectedBuilding)>>1), (Globals.screenHeight>>1)+(Globals.screenHeight>>2));

			GameLoop.graphics.drawImage( okImage, Globals.screenWidth-okImage.getWidth(), Globals.screenHeight-(okImage.getHeight()+1), 0 );
			GameLoop.graphics.drawImage( backImage, 0, Globals.screenHeight-(backImage.getHeight()+1), 0 );
			// slide the stage strip until the selected stage is centred
			int target = -Globals.screenWidth*selectedBuilding;
			// Math.max(0, ...) stops a step from pushing away from the target. When the direction
			// flips mid-scroll, both flags may be set. At scrollX -300 heading for building 2, a
			// left key makes the target -240: the right step is 0, its flag clears since -300 <=
			// -240, and the left step adds 20.
			if( scrollingRight ) scrollX -= Math.min(20, Math.max(0, scrollX-target));
			// Both stop checks run every frame, so a flag clears on the frame scrollX reaches
			// target; a step is cut short there, so it never passes it. With screenWidth 240, going
			// from position 1 to 2 moves scrollX from -240 to -480 in 12 steps of 20.
			if( scrollX <= target ) scrollingRight = false;
			// Mirror of the right step: the distance target - scrollX, capped at 20 and floored at
			// 0.
			if( scrollingLeft ) scrollX += Math.min(20, Math.max(0, target-scrollX));
			if( scrollX >= target ) scrollingLeft = false;
			break;

		// Enemy page for selectedBuilding: the buttons, the header strip, a fixed text, one or two
		// title lines and three enemy images, each with a text id beside it.
		case 3:

			GameLoop.graphics.drawImage( okImage, Globals.screenWidth-okImage.getWidth(), Globals.screenHeight-(okImage.getHeight()+1), 0 );
			GameLoop.graphics.drawImage( backImage, 0, Globals.screenHeight-(backImage.getHeight()+1), 0 );

			GameLoop.graphics.drawImage( stripImage, (Globals.screenWidth>>1)-(stripImage.getWidth()>>1), 5, 0 );
			
			// Header text 16 is drawn in black on top of stripImage, which was drawn just before
			// it.
			GameLoop.font.drawStringBlack(16, (Globals.screenWidth>>1)-(GameLoop.font.getStringWidth(16)>>1), 7);

			GameLoop.font.drawString(17, 20, (Globals.screenHeight>>3)+35);
			
			// Each branch stacks three images at x 30, starting a quarter of the height plus 20
			// down. Rows are spaced by the image height plus 7, with the text 15 pixels lower at
			// half the width. With screenHeight 320 and images 40 tall, the second row's image is
			// at y 80 + 47 + 20 = 147 and its text at 162.
			if( selectedBuilding == 0 )
			{
				GameLoop.font.drawString(64, (Globals.screenWidth>>1)-(GameLoop.font.getStringWidth(64)>>1), (Globals.screenHeight>>4)+10);

				GameLoop.font.drawString(13, (Globals.screenWidth>>1)-(GameLoop.font.getStringWidth(13)>>1), (Globals.screenHeight>>4)+30);

				// Building 0 shows images 1 to 3 beside texts 75 to 77; the text id is the image
				// index plus 74.
				for( int loopIndex = 1; loopIndex <= 3; loopIndex++ )
				{
					GameLoop.graphics.drawImage( terroristImages[loopIndex], 30, (Globals.screenHeight>>1)-(Globals.screenHeight>>2)+((loopIndex-1)*(terroristImages[loopIndex].getHeight()+7))+20, 0 );
					GameLoop.font.drawString( (loopIndex+74), Globals.screenWidth>>1, (Globals.screenHeight>>1)-(Globals.screenHeight>>2)+((loopIndex-1)*(terroristImages[loopIndex].getHeight()+7))+35 );
				}
			}
			
			else
			{
				if( selectedBuilding == 1 )
				{
					GameLoop.font.drawString(65, (Globals.screenWidth>>1)-(GameLoop.font.getStringWidth(65)>>1), (Globals.screenHeight>>4)+20);

					// Building 1 shifts the window by one, to images 2 to 4 and texts 76 to 78.
					// The row offset subtracts 2 so the first row still starts at the top.
					for( int loopIndex = 2; loopIndex <= 4; loopIndex++ )
					{
						GameLoop.graphics.drawImage( terroristImages[loopIndex], 30, (Globals.screenHeight>>1)-(Globals.screenHeight>>2)+((loopIndex-2)*(terroristImages[loopIndex].getHeight()+7))+20, 0 );
						GameLoop.font.drawString( (loopIndex+74), Globals.screenWidth>>1, (Globals.screenHeight>>1)-(Globals.screenHeight>>2)+((loopIndex-2)*(terroristImages[loopIndex].getHeight()+7))+35 );
					}
				}
				else if( selectedBuilding == 2 )
				{
					GameLoop.font.drawString(66, (Globals.screenWidth>>1)-(GameLoop.font.getStringWidth(66)>>1), (Globals.screenHeight>>4)+10);
					GameLoop.font.drawString(67, (Globals.screenWidth>>1)-(GameLoop.font.getStringWidth(67)>>1), (Globals.screenHeight>>4)+30);

					// Images 3 to 5 with texts 77 to 79, rows counted from loopIndex minus 3.
					for( int loopIndex = 3; loopIndex <= 5; loopIndex++ )
					{
						GameLoop.graphics.drawImage( terroristImages[loopIndex], 30, (Globals.screenHeight>>1)-(Globals.screenHeight>>2)+((loopIndex-3)*(terroristImages[loopIndex].getHeight()+7))+20, 0 );
						GameLoop.font.drawString( (loopIndex+74), Globals.screenWidth>>1, (Globals.screenHeight>>1)-(Globals.screenHeight>>2)+((loopIndex-3)*(terroristImages[loopIndex].getHeight()+7))+35 );
					}
				}
				else if( selectedBuilding == 3 )
				{
					GameLoop.font.drawString(68, (Globals.screenWidth>>1)-(GameLoop.font.getStringWidth(68)>>1), (Globals.screenHeight>>4)+10);
					GameLoop.font.drawString(69, (Globals.screenWidth>>1)-(GameLoop.font.getStringWidth(69)>>1), (Globals.screenHeight>>4)+30);

					// Images 5 to 7 with texts 79 to 81, rows counted from loopIndex minus 5.
					for( int loopIndex = 5; loopIndex <= 7; loopIndex++ )
					{
						GameLoop.graphics.drawImage( terroristImages[loopIndex], 30, (Globals.screenHeight>>1)-(Globals.screenHeight>>2)+((loopIndex-5)*(terroristImages[loopIndex].getHeight()+7))+20, 0 );
						GameLoop.font.drawString( (loopIndex+74), Globals.screenWidth>>1, (Globals.screenHeight>>1)-(Globals.screenHeight>>2)+((loopIndex-5)*(terroristImages[loopIndex].getHeight()+7))+35 );
					}
				}
				else if( selectedBuilding == 4 )
				{
					// Rows here are placed by hand, spaced by terroristImages[1]'s height plus 5
					// rather than each image's height plus 7. They show images 3, 6 and 7 beside
					// texts 78, 79 and 81.
					GameLoop.font.drawString(70, (Globals.screenWidth>>1)-(GameLoop.font.getStringWidth(70)>>1), (Globals.screenHeight>>4)+20);

					GameLoop.graphics.drawImage( terroristImages[3], 30, (Globals.screenHeight>>1)-(Globals.screenHeight>>2)+20, 0 ); 
					GameLoop.graphics.drawImage( terroristImages[6], 30, (Globals.screenHeight>>1)-((Globals.screenHeight>>2)-(terroristImages[1].getHeight()+5))+20, 0 );
					GameLoop.graphics.drawImage( terroristImages[7], 30, (Globals.screenHeight>>1)-((Globals.screenHeight>>2)-((terroristImages[1].getHeight()*2)+10))+20, 0 );
					

					GameLoop.font.drawString(78, Globals.screenWidth>>1, (Globals.screenHeight>>1)-(Globals.screenHeight>>2)+35);
					GameLoop.font.drawString(79, Globals.screenWidth>>1, (Globals.screenHeight>>1)-((Globals.screenHeight>>2)-(terroristImages[1].getHeight()+5))+35);
					GameLoop.font.drawString(81, Globals.screenWidth>>1, (Globals.screenHeight>>1)-((Globals.screenHeight>>2)-((terroristImages[1].getHeight()*2)+10))+35);
				}
				else if( selectedBuilding == 5 ) 
				{	
					GameLoop.font.drawString(71, (Globals.screenWidth>>1)-(GameLoop.font.getStringWidth(71)>>1), (Globals.screenHeight>>4)+20);

					// Counts down, so image 8 takes the top row and image 6 the bottom, with texts
					// 82, 81 and 80. The term 8 - loopIndex turns the index into rows 0, 1 and 2.
					for( int loopIndex = 8; loopIndex >= 6; loopIndex-- )
					{
						GameLoop.graphics.drawImage( terroristImages[loopIndex], 30, (Globals.screenHeight>>1)-(Globals.screenHeight>>2)+((8-loopIndex)*(terroristImages[loopIndex].getHeight()+7))+20, 0 );
						GameLoop.font.drawString( (loopIndex+74), Globals.screenWidth>>1, (Globals.screenHeight>>1)-(Globals.screenHeight>>2)+((8-loopIndex)*(terroristImages[loopIndex].getHeight()+7))+35 );
					}
				}
			}

			break;		

		// Nothing is drawn beyond the background colour set at the top.
		case 4: break;

		}

	}

	/**
	 * Only key states 8 and 4 do anything, and only in mode 2. In mode 0 the strip is drawn but
	 * does not move. selectedBuilding stays within 0 to 5, one value per building image.
	 */
	final void handleKey()
	{

		// Only the two listed values act; any other value leaves the state unchanged.
		switch (GameScreen.pressedKeys) 
		{
		case 8: 
			
			// Moves the selection at once. The strip catches up over later frames as drawScene
			// raises scrollX toward the new target. At 0 the key is ignored.
			if( mode == 2 && selectedBuilding > 0 ) 
			{
				selectedBuilding--;
				scrollingLeft = true;
			}	

			break;

		case 4:
			
			// At 5 the key is ignored, which keeps the index inside buildingImages.
			if( mode == 2 && selectedBuilding < 5 ) 
			{
				selectedBuilding++;
				scrollingRight = true;
			}

			break;
		}
	}

	/**
	 * Replaces the five LevelData arrays with new arrays for stages 1 to 6; any other stage leaves
	 * them as they were. It reads and writes no instance field, so it runs without a StageScreen.
	 * In every stage the eventTimes values never decrease, though some times repeat in stages 3
	 * and 6.
	 */
	protected static void loadLevelData( int stage )
	{
		switch(stage)
		{
		case 1:
			
			LevelData.eventTimes = new int[] { 2800, 3400, 4200, 5000, 5300, 5587, 6560, 6663, 7710, 8500, 9602, 10144, 11245, 12475, 14271, 15800, 16480, 17400, 18421, 19091, 19913, 21800, 22107, 22713, 23600, 24107, 24862, 25400, 26682, 27070, 27630, 32000, 33380, 34500, 35500, 37300, 37800, 38300, 39000, 40720, 41000, 41380, 42846, 43000, 44860, 45000, 45440, 46000, 47655, 48000, 48195, 48500, 48950, 49000, 49610, 51300, 55700, 56500, 62000 };
			LevelData.positionData = new short[] { 69, 0, 25, 1, 0, 36, -31, 0, 38, -36, 0, 43, -57, 0, 53, -116, 0, 52, -95, 0, 40, -115, 0, 50, -87, 0, 36, -82, 0, 46, -87, 0, 35, -119, 9, 35, -105, 0, 32, -117, 0, 57, -62, 7, 37, 130, 5, 17, 130, 3, 17, -21, 0, 55, -24, 0, 53, -29, 0, 30, -21, 0, 29, -38, 0, 9, -43, 0, 15, -2, 0, 12, 112, 0, 36, 113, 0, 37, 113, 0, 50, 95, 0, -49, 101, 1, -57, 103, 2, -56, 108, 4, -55, 51, 7, -49, 49, 6, -47, 52, 6, -43, 39, 6, -24, 39, 6, -22, 13, 6, -33, 10, 6, -42, 10, 6, 1, -9, 6, 1, -9, 6, 3, -8, 6, -35, -7, 6, -37, -21, 6, -3, -19, 6, -35, -17, 6, -35, -53, 6, -49, -52, 6, -41, -29, 26, -26, -11, 26, -26, 8, 26, -26, 30, 26, -26, -95, 6, -19 };
			// Stage 1's groupSizes is the only one here that ends in 0.
			LevelData.groupSizes = new byte[] { 1, 1, 2, 1, 3, 3, 2, 1, 1, 1, 1, 2, 2, 2, 1, 2, 1, 1, 2, 1, 3, 2, 2, 1, 2, 2, 1, 2, 1, 1, 1, 1, 1, 1, 1, 0 };
			LevelData.enemyTypes = new byte[] { 6, 1, 6, 1, 1, 6, 1, 1, 6, 4, 1, 6, 1, 1, 1, 1, 1, 6, 1, 4, 1, 6, 1, 1, 6, 2, 1, 6, 1, 4, 1, 2, 1, 2, 2, 1, 1, 2, 6, 2, 1, 2, 1, 6, 2, 1, 2, 6, 1, 2, 6, 2, 1 };
			LevelData.animationIds = new byte[] { 1, 2, 1, 20, 3, 4, 2, 5, 1, 30, 6, 7, 6, 4, 21, 1, 4, 4, 2, 30, 1, 7, 1, 1, 9, 28, 1, 10, 11, 15, 1, -13, 1, 13, 14, 2, 12, 45, 16, 13, 2, -14, -2, 1, 13, 2, 19, 1, 22, 24, 23, 24, 20, 19 };
			
			break;

		case 2:
			
			LevelData.eventTimes = new int[] { 600, 2422, 2872, 3950, 6710, 8000, 11285, 13370, 13990, 14460, 15500, 16000, 17300, 20000, 20530, 22500, 22830, 24740, 25290, 25890, 26700, 27500, 29200, 31400, 32800, 33000, 34300, 35600, 36270, 36590, 37410, 38615, 44000, 45000, 49000, 53480, 54190, 55580, 61000, 63700, 64680, 66000, 69600, 71000, 73683, 76900, 80000, 82525, 84320, 86155, 90500, 93000 };
			LevelData.positionData = new short[] { -135, 10, -65, -144, 6, -66, -137, 5, -59, -117, 0, 110, -118, 0, 120, -116, 0, 113, -45, 0, 108, -50, 0, 109, -50, 0, 109, -109, 0, 103, -104, 0, 106, -96, 3, 53, -102, 0, 54, -88, 5, 53, -64, 0, 51, -62, 0, 53, 6, 0, 57, 0, 0, 49, -1, 0, 55, 9, 0, 148, 18, 0, 135, 17, 0, 147, 24, 5, 140, 31, 0, 141, 53, 0, 104, 65, 0, 107, 65, 0, 104, 56, 0, 49, 56, 0, 51, 71, 0, 54, 70, 0, 50, 52, 0, 25, 51, 0, 25, 53, 0, 26, 80, 0, 3, 80, 0, 5, 36, 0, 5, -62, 0, 2, -57, 0, 1, -99, 0, -28, -99, 0, -25, -102, 0, -24, -101, 0, -28, -102, 0, -49, -77, 0, -69, -105, 0, -121, -100, 0, -122, -101, 0, -156, -88, 5, -150, -49, 0, -137, -37, 0, -134, -70, 0, -86, -73, 0, -81, -68, 0, -95, -2, 0, -84, 7, 0, -85, 0, 0, -84, 50, 0, -70, 51, 0, -67, 62, 0, -86, 81, 0, -112, 83, 0, -111, 94, 0, -54, 90, 0, -52, 42, 5, -60, 5, 0, -63, 26, 0, -98, 20, 0, -98, 80, 0, -133, 81, 0, -133, 46, 0, -151, 45, 0, -147, 50, 0, -151, 7, 0, -131, 4, 0, -134, 26, 0, -156, 29, 0, -156, 54, 0, -112, 111, 0, -79, 109, 0, -80, 91, 0, -94, 94, 0, -90, 93, 0, -93, 117, 0, -110, 128, 0, -89 };
			LevelData.groupSizes = new byte[] { 1, 1, 1, 3, 3, 2, 2, 1, 2, 3, 3, 2, 1, 2, 2, 2, 3, 2, 1, 2, 2, 2, 1, 1, 2, 1, 1, 2, 2, 1, 3, 2, 1, 2, 2, 1, 1, 2, 2, 3, 2, 2, 1, 2, 3, 1, 1 };
			LevelData.enemyTypes = new byte[] { 7, 1, 7, 1, 4, 7, 7, 1, 6, 7, 6, 1, 7, 6, 7, 6, 6, 7, 1, 4, 1, 7, 6, 1, 7, 6, 1, 7, 1, 4, 1, 7, 6, 1, 7, 6, 1, 7, 1, 6, 1, 7, 1, 7, 1, 7, 1, 6, 7, 1, 7, 4, 7, 1, 1, 7, 6, 1, 6, 7, 1, 7, 7, 1, 7, 1, 7, 1, 1, 6, 4, 7, 1, 1, 7, 1, 7, 1, 7, 1, 1, 7, 1, 6, 7 };
			LevelData.animationIds = new byte[] { -19, 8, 26, 1, 15, -14, 13, -12, -20, 26, 27, 1, 13, 1, 13, 12, -12, 13, 27, 30, 27, 25, 16, 20, 13, 10, 8, 13, 1, 30, 20, 13, 1, 8, 45, -3, 1, 28, 12, 11, 8, -45, 2, 13, 8, 26, -8, -10, -26, 27, 25, 30, 13, -8, 3, 13, -27, 3, 6, 28, 7, -13, 19, 20, 26, 27, 45, 10, 27, 2, 15, 19, 20, 16, 28, 10, 26, 8, -14, 20, 20, -13, 16, 12, 13 };
			
			break;

		case 3:
			
			// Equal neighbours occur at 18000, 34500, 40000 and 44150, so each of those pairs
			// shares one time.
			LevelData.eventTimes = new int[] { 2500, 4000, 4200, 4700, 5000, 6000, 6500, 7000, 8000, 8500, 9000, 9500, 10000, 11000, 13000, 15000, 16000, 17000, 18000, 18000, 19500, 21000, 22900, 23500, 24000, 27000, 27500, 29000, 30800, 31000, 31300, 32000, 33000, 34000, 34500, 34500, 37500, 38000, 38500, 39000, 39500, 40000, 40000, 40500, 40850, 41500, 42000, 42300, 42500, 43000, 44150, 44150, 44500, 45000, 45250, 45500, 45750, 46000, 46500, 47000, 47550, 48000 };
			LevelData.positionData = new short[] { 5, 0, 58, 8, 0, 45, 10, 0, 46, 7, 0, 25, 9, 0, 27, 25, 0, 32, 27, 2, 28, 26, 0, 44, 20, 0, 43, -17, 0, 39, -28, 4, 39, -17, 0, 29, -30, 5, 25, -10, 0, 12, -7, 0, 10, -9, 0, 11, 1, 0, -6, -3, 0, -13, 5, 0, -14, -15, 0, -16, -15, 0, -14, -27, 0, -22, -19, 0, -20, -30, 0, -24, -18, 0, -30, -15, 0, -30, -24, 2, -37, -24, 1, -35, 4, 0, -44, 7, 0, -44, 10, 0, -42, -4, 0, -52, -7, 0, -52, 9, 0, -99, 39, 0, -82, 26, 0, -79, -16, 0, -73, -14, 0, -77, -38, 0, -89, -34, 0, -81, -37, 0, -77, -39, 0, -84, -36, 0, -80, -20, 0, -81, -20, 0, -82, -5, 0, -84, -6, 0, -87, 3, 0, -79, 5, 0, -76, 30, 0, -91, 30, 0, -90, 45, 0, -82, 42, 0, -77, 45, 0, -75, 44, 0, -79, 54, 0, -69, -14, 0, -111, -15, 0, -115, -23, 0, -111, -55, 0, -112, -53, 0, -110, -30, 0, -113, -29, 0, -111, -31, 0, -107, -26, 0, -109, -14, 0, -109, -12, 0, -112, -7, 0, -111, 6, 0, -110, 2, 0, -112, -15, 0, -114, -17, 0, -109, -36, 0, -112, -33, 0, -110, -40, 0, -111, -57, 0, -112, -60, 0, -113, -60, 0, -114, -67, 0, -139, -57, 0, -138, -48, 0, -139, -57, 0, -138, -33, 0, -140, -31, 0, -136, -24, 0, -141, -31, 0, -135, -24, 0, -138, -6, 0, -139, 0, 0, -136, -37, 0, -138, -62, 0, -137, -32, 0, -141, -25, 0, -138, -21, 0, -137 };
			LevelData.groupSizes = new byte[] { 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 3, 3, 2, 1, 2, 2, 1, 1, 3, 2, 1, 2, 2, 1, 2, 2, 1, 1, 2, 2, 2, 2, 2, 1, 1, 1, 1, 2, 2, 1, 1, 2, 3, 2, 2, 1, 1, 2, 1, 1, 2, 2, 1, 1, 1, 2, 1, 1, 3 };
			LevelData.enemyTypes = new byte[] { 1, 2, 1, 1, 2, 3, 1, 3, 1, 3, 1, 2, 1, 2, 1, 3, 1, 3, 2, 1, 2, 2, 1, 3, 3, 2, 4, 1, 3, 1, 2, 1, 2, 4, 3, 2, 1, 2, 3, 3, 2, 1, 2, 2, 1, 3, 1, 1, 3, 2, 1, 2, 3, 1, 2, 3, 1, 2, 3, 2, 1, 3, 2, 4, 1, 2, 3, 1, 3, 2, 3, 1, 3, 1, 1, 2, 3, 1, 2, 4, 2, 1, 3, 1, 2, 3, 2, 1, 2, 1, 2, 3, 1, 2 };
			LevelData.animationIds = new byte[] { 1, 13, 2, 5, 19, 35, 4, 32, -5, 36, -5, -45, 10, 13, 2, -32, 2, 32, 45, 3, 45, 45, 5, 35, 32, 45, 15, -9, 33, 3, 45, -3, 45, 30, 34, 45, 5, 45, 34, 32, -46, -3, 45, -46, 1, -32, -9, 1, -32, -13, 5, -13, -32, -3, -45, 37, -5, 45, 35, 45, 1, 32, -46, 30, -5, 45, 33, -9, 32, 45, -32, 4, 33, 1, 1, 45, 35, 5, 45, 15, 45, 1, 32, 1, 45, 32, 45, -9, 45, 1, 45, 32, 1, 45 };
			
			break;

		case 4:
			
			LevelData.eventTimes = new int[] { 3600, 6700, 8500, 9500, 10500, 12500, 13000, 13500, 15000, 18000, 18500, 19000, 20500, 21000, 21500, 22730, 24000, 25000, 26000, 26500, 28000, 33000, 33500, 36800, 38500, 41200, 45000, 47000, 48000, 49500 };
			LevelData.positionData = new short[] { -65, 0, 19, -52, 0, -27, -40, 0, -66, -39, 0, -51, -33, 0, -40, -12, 0, 20, -14, 0, 21, -17, 0, 22, -13, 0, 19, 15, 0, 20, 10, 0, 22, -9, 2, 40, -7, 0, 55, -4, 0, 56, 1, 0, 64, 3, 0, 60, 9, 0, 61, 15, 0, 50, 12, 0, 54, 12, 0, 24, 16, 0, 20, 25, 0, 37, 40, 0, 18, 39, 0, 14, 40, 0, 18, 33, 0, -4, 30, 0, -10, 33, 0, -12, 39, 0, -41, 25, 0, -32, 6, 0, -36, -6, 5, -42, -9, 5, -55, -6, 5, -52, -6, 5, -52, -5, 5, -55, 3, 5, -53, -4, 5, -62, -2, 5, -58, 52, 5, -47, 59, 5, -51, 56, 5, -50, 56, 4, -35, 63, 0, -17, 52, 0, -20, 60, 0, -17, 56, 0, -20, 32, 0, 5, 31, 0, 11, 26, 0, 10, 65, 0, 34, 63, 0, 59, 66, 0, 52 };
			LevelData.groupSizes = new byte[] { 1, 1, 2, 1, 3, 1, 2, 3, 2, 1, 2, 2, 1, 3, 1, 2, 1, 1, 1, 1, 4, 3, 3, 1, 4, 3, 1, 2 };
			LevelData.enemyTypes = new byte[] { 5, 3, 1, 5, 8, 3, 5, 1, 5, 8, 1, 5, 4, 1, 3, 5, 1, 8, 1, 1, 3, 1, 5, 1, 5, 5, 1, 8, 1, 5, 3, 1, 4, 1, 5, 8, 5, 1, 5, 5, 1, 5, 1, 4, 5, 3, 1, 5, 1, 3, 1, 8, 1 };
			LevelData.animationIds = new byte[] { 38, -32, 6, 43, 35, 32, 43, 3, 39, 32, 1, 40, 15, -1, 34, -41, 8, 31, 20, 10, 32, 10, 39, 1, 41, 43, 8, -32, -6, 38, -35, 27, 15, 1, 39, -32, 43, 1, 39, 41, 27, 39, -18, 30, -38, 32, 2, 43, 11, 35, 8, 32, -2 };
			
			break;

		case 5:
			
			LevelData.eventTimes = new int[] { 2000, 2700, 3000, 3800, 4100, 5800, 6200, 6700, 7000, 8200, 9700, 10000, 12000, 12700, 15350, 16000, 17500, 17700, 18000, 18500, 18700, 20500, 21700, 22000, 24000, 25000, 26800, 27100, 27200, 27500, 30000, 30500, 31200, 32000, 32200, 32500, 34200, 34500, 34700, 35000, 37500, 39000, 41500, 44200, 44500, 44700, 45000, 45700, 46000, 46200, 46500, 47800 };
			LevelData.positionData = new short[] { -5, 0, -49, 4, 0, -93, 7, 0, -84, 6, 0, -88, 8, 0, -89, 34, 0, -85, 32, 0, -84, 30, 0, -90, 23, 0, -97, 26, 0, -103, 43, 0, -121, 41, 0, -123, 16, 0, -119, 16, 0, -98, 68, 0, -94, 70, 0, -89, 67, 0, -78, 71, 0, -74, 68, 0, -67, 70, 0, -49, 71, 0, -47, 90, 0, -58, 105, 0, -31, 106, 0, -30, 83, 0, -55, 76, 0, -47, 74, 0, -14, 71, 0, -10, 68, 0, -14, 63, 0, -84, 62, 0, -90, 62, 0, -84, 82, 0, -84, 85, 0, -87, 101, 0, -85, 101, 0, -85, 102, 0, -91, 105, 0, -91, 140, 0, -90, 142, 0, -90, 141, 0, -84, 70, 0, -77, 75, 0, -76, 76, 0, -98, 77, 0, -96, 75, 0, -100, 67, 0, -99, 67, 0, -125, 76, 0, -132, 76, 0, -128, 74, 0, -161, 69, 0, -163, 70, 0, -164 };
			LevelData.groupSizes = new byte[] { 1, 1, 1, 2, 2, 1, 2, 2, 1, 1, 2, 2, 1, 1, 1, 1, 2, 1, 1, 2, 1, 3, 2, 2, 2, 2, 1, 2, 3, 1, 1, 2, 1, 2 };
			LevelData.enemyTypes = new byte[] { 1, 2, 5, 1, 3, 1, 5, 5, 5, 3, 2, 3, 1, 1, 3, 2, 5, 3, 1, 5, 2, 4, 5, 1, 3, 2, 5, 3, 1, 2, 3, 5, 5, 3, 4, 1, 5, 1, 2, 3, 5, 3, 5, 5, 1, 3, 1, 5, 4, 3, 5, 3, 2 };
			LevelData.animationIds = new byte[] { -4, 26, 39, 3, 47, 9, 43, -39, -41, -32, 26, 47, 5, -4, 32, 13, 43, -32, -10, -38, 14, 15, 43, 3, 47, -28, 38, 32, 9, -26, 32, 39, 41, 33, 15, 2, -43, 8, -28, 32, 41, 32, 38, 39, 2, -34, 4, -43, 30, 31, 39, 32, -46 };
			
			break;

		case 6:
			
			// Here groupSizes sum to 37, which is also the length of enemyTypes and animationIds
			// and the number of three-value entries in positionData.
			LevelData.eventTimes = new int[] { 4750, 5542, 7450, 8708, 9896, 10560, 11479, 13000, 18000, 20791, 23166, 23166, 24750, 27125, 31292, 32600, 34200 };
			LevelData.positionData = new short[] { 0, 2, -24, -3, 2, -20, 3, 2, -20, 10, 2, -18, 13, 2, -21, 15, 2, -22, -3, 2, -22, 2, 2, -21, -28, 0, -16, -27, 0, -12, -21, 0, -9, -28, 0, 14, -32, 0, 19, -26, 2, -19, -29, 0, -15, 7, 2, -35, 1, 2, -30, 0, 2, -33, 20, 0, 4, 20, 0, 7, 17, 0, 1, -1, 2, -31, 3, 2, -29, 10, 2, -28, -30, 0, -13, -32, 0, 29, -32, 0, 21, -29, 0, 24, -9, 0, 2, -4, 0, 5, -3, 0, -1, 25, 0, 20, 23, 0, 23, -17, 2, -23, -19, 2, -26, -21, 0, -20, -3, 0, 3 };
			LevelData.groupSizes = new byte[] { 3, 3, 2, 3, 2, 2, 3, 3, 3, 1, 1, 2, 3, 2, 3, 1 };
			LevelData.enemyTypes = new byte[] { 6, 3, 5, 1, 3, 5, 3, 1, 6, 3, 5, 1, 3, 5, 1, 6, 3, 5, 3, 5, 1, 6, 1, 5, 3, 6, 1, 3, 1, 5, 3, 1, 5, 6, 5, 1, 6 };
			LevelData.animationIds = new byte[] { 49, 32, -38, 5, 32, -38, 35, 2, 49, 36, 38, -5, 37, 41, 4, 49, 32, -43, 33, 43, 1, 49, 5, -43, -34, 49, -3, 35, 3, 38, 36, 3, 44, 49, -43, -3, 50 };
			
			break;
		}
	}
}
