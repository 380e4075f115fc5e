/**
 * Process-wide state shared by all scenes. The screen size is set at init and on sizeChanged.
 */
public final class Globals
{ 
	public static HighScoreStore options;
	public static SoundPlayer controller;
	public static boolean shooting=false;
	public static int menuIndex;
	public static int screenWidth, screenHeight, frameCounter=0, frameLimit=0;
}
