/*
 * Acts as the MIDlet entry point: the constructor publishes itself in a static field and builds
 * the game canvas, startApp shows that canvas only once, pauseApp suspends the game, and quit
 * clears the canvas running flag before notifying destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SH extends MIDlet {
    public static SH instance;
    public static GameCanvas gameScreen;
    public boolean started;

    public SH() {
        try {
            instance = this;
            gameScreen = new GameCanvas();
        } catch (Exception e) {
            // instance is set before the canvas is built, so quit can still notify destruction
            // when construction fails.
            quit();
        }
    }

    public void startApp() {
        if (started) return;
        started = true;
        Display.getDisplay(this).setCurrent(gameScreen);
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        if (gameScreen != null) {
            GameCanvas.running = false;
        }
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public void pauseApp() {
        gameScreen.suspendGame();
    }
}
