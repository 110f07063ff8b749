/*
 * Launches the game on a separate thread. startApp starts it once, and run builds the canvas and
 * blocks in GameScreen.run until the game ends. It then pauses the canvas, drops it and exits the
 * app.
 */
import javax.microedition.midlet.MIDlet;

public final class MoorhuhnX extends MIDlet implements Runnable {

    private Thread gameThread;
    public static MoorhuhnX instance;
    private static boolean started = false;
    public static GameCanvas canvas;
    
    public MoorhuhnX() {
        instance = this;
        MediaManager.errorDismissed = false;
    }

    public void startApp() {
        // The static flag stops a resume after pauseApp from starting a second game thread.
        if (!started) {
            started = true;
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    void exitApp() {
        destroyApp(false);
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void run() {
        canvas = new GameCanvas(this);
        GameScreen.run();
        canvas.pauseGame();
        canvas = null;
        exitApp();
    }
    
}
