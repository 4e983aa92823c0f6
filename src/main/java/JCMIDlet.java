import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JCMIDlet extends MIDlet {

    private GameCanvasBase canvas;

    public JCMIDlet() {
    }

    /**
     * Called when MIDlet is started. Checks whether the MIDlet have been already
     * started and initialize/starts or resumes the MIDlet.
     */
    public void startApp() {
        // startApp runs again after every pause, so only the first call builds the canvas and
        // makes it current; later calls resume the existing canvas.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            canvas.showNotify();
        }
    }

    /**
     * Called when MIDlet is paused.
     */
    public void pauseApp() {
        canvas.hideNotify();
    }

    public void destroyApp(boolean d) {
        canvas.requestState(3);
    }
}
