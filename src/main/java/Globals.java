/**
 * Static fields shared across scenes: score store, sound, language, screen size and two ints.
 */
public final class Globals
{ 
	public static HighScoreStore highScoreStore;
	public static SoundPlayer soundPlayer;
	public static boolean soundEnabled=false;
	public static int language;
	public static int screenWidth, screenHeight, unlockedBuilding=0, vibrationLevel=0;
}
