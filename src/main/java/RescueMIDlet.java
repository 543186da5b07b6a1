/*
 * Starts the game as a MIDlet. The canvas is created once and reused on resume, its loop is
 * stopped on pause and on destroy, and sound is paused or stopped along with it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: shows the game's canvas and sets its frame loop going. */
public final class RescueMIDlet extends MIDlet {

    private GameMath canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameMath();
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
        canvas.stop();
        GameMath.sound.pause();
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
        SoundManager.stopCurrent();
    }
}
