import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet implements Runnable {

    private GameScreen game = null;
    private static Display display = null;
    private volatile boolean running = false;
    private Thread gameThread = null;

    public MainMIDlet() {
        display = Display.getDisplay(this);
        game = new GameScreen(this);
        gameThread = new Thread(this);
    }

    protected void startApp() {
        // startApp runs again after every pauseApp; the flag stops a second Thread.start on the
        // same thread, which would throw IllegalThreadStateException.
        if (!running) {
            display.setCurrent(game);
            running = true;
            gameThread.start();
        }
    }

    protected void pauseApp() {
        game.pause();
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
        gameThread = null;
        game.release();
        game = null;
        if (Globals.highScoreStore != null) {
            Globals.highScoreStore.save();
        }
        notifyDestroyed();
    }

    public final void quit() {
        destroyApp(true);
    }

    public void run() {
        // Runs until destroyApp clears running, sleeping 5 ms between updates to yield the CPU.
        // The screen is read once here, since destroyApp clears the field from another thread.
        GameScreen screen = game;
        while (running) {
            screen.update();
            try {
                Thread.sleep(5);
            } catch (Exception e) {
                System.out.println("Game Exception:  " + e);
            }
        }
    }

    public static void vibrate() {
        // The vibration level (0..4) is passed as the length in milliseconds; zero or less skips it.
        if (Globals.vibrationLevel > 0) {
            display.vibrate(Globals.vibrationLevel);
        }
    }
}
