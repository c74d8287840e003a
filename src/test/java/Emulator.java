import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the program once in MicroEmulator, with no window, and makes canvases for the tests.
 */
class Emulator extends TileMapCanvas {
  static CMIDlet midlet;
  Runnable frame;

  // The MIDlet runs from this JVM's classpath, which holds the packaged jar.
  static synchronized void start() throws InterruptedException {
    if (midlet == null) {
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "CMIDlet"});
      // Waits for startApp to show the start canvas.
      while (MIDletBridge.getCurrentMIDlet() == null
          || Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == null) {
        Thread.sleep(50);
      }
      midlet = (CMIDlet) MIDletBridge.getCurrentMIDlet();
    }
  }

  static Emulator canvas() throws InterruptedException {
    start();
    return new Emulator();
  }

  Emulator() {
    super(midlet);
  }

  protected void drawGameLayer() {
    if (frame != null) {
      frame.run();
    }
  }

  // Paints one frame into an off-screen image, with frame as the game layer.
  Image paintFrame(Runnable frame) {
    this.frame = frame;
    Image image = Image.createImage(screenWidth, screenHeight);
    paint(image.getGraphics());
    return image;
  }

  static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  static int pixel(String name, int x, int y) throws IOException {
    return pixel(Image.createImage(name), x, y);
  }
}
