/*
 * Checks the live start canvas in the emulator: a 176 by 220 full screen, its frame rate, and that
 * pauseApp stops the frame loop and startApp restarts it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
  @Test
  public void startShowsCanvasFullScreenAndPacesFramesUntilPaused() throws Exception {
    Emulator.start();
    TileMapCanvas canvas = (TileMapCanvas) Display.getDisplay(Emulator.midlet).getCurrent();
    assertEquals(176, canvas.screenWidth);
    assertEquals(220, canvas.screenHeight);

    int first = canvas.frameCount;
    Thread.sleep(1000);
    int frames = canvas.frameCount - first;
    // 92 ms a frame: about eleven in a second.
    assertTrue("frames " + frames, frames >= 6 && frames <= 12);

    Emulator.midlet.pauseApp();
    // Waits out any frame still under way before taking the paused count.
    Thread.sleep(200);
    int paused = canvas.frameCount;
    Thread.sleep(300);
    assertEquals(paused, canvas.frameCount);

    Emulator.midlet.startApp();
    Thread.sleep(300);
    assertTrue(canvas.frameCount > paused);
  }
}
