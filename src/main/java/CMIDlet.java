import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: shows the start canvas full screen and runs its frame loop while the MIDlet is
 * active.
 */
public class CMIDlet extends MIDlet {
  private TileMapCanvas canvas;

  protected void startApp() {
    // A resumed MIDlet keeps its canvas and only restarts the loop.
    if (canvas == null) {
      canvas = new StartCanvas(this);
    }

    Display.getDisplay(this).setCurrent(canvas);
    canvas.startLoop();
  }

  protected void pauseApp() {
    canvas.stopLoop();
  }

  protected void destroyApp(boolean unconditional) {
    canvas.stopLoop();
  }
}
