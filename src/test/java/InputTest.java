/*
 * Feeds key events to an emulator canvas and reads back per-frame input state: the action of the
 * last key, the key bits a frame samples, and when the soft keys count. Presses made between
 * frames show up in prevAction and sampleKeys only after paintFrame has run the next frame.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class InputTest {
  @Test
  public void keysGiveActionsAndOneSampleAFrame() throws Exception {
    final Emulator canvas = Emulator.canvas();
    final int[] samples = new int[2];
    canvas.keyPressed(50);
    canvas.paintFrame(new Runnable() {
      public void run() {
        samples[0] = canvas.sampleKeys();
        // A key pressed during a frame does not change that frame's sample, so the second sample
        // still equals the first.
        canvas.keyPressed(57);
        samples[1] = canvas.sampleKeys();
      }
    });
    // Digit 2 is checked before the device's game actions: action 3, bit 4.
    assertEquals(3, canvas.prevAction);
    assertEquals(4, samples[0]);
    assertEquals(4, samples[1]);

    // A key pressed and released between two samples still shows in one.
    canvas.keyReleased(50);
    canvas.keyReleased(57);
    canvas.paintFrame(new Runnable() {
      public void run() {
        samples[0] = canvas.sampleKeys();
      }
    });
    assertEquals(4, canvas.prevAction);
    // 12 is bit 4 from digit 2 plus bit 8 from key 57 (action 4). Both keys were released before
    // this frame, yet both still count.
    assertEquals(12, samples[0]);
    canvas.paintFrame(null);
    // With no key held, the following frame samples no bits.
    assertEquals(0, canvas.sampleKeys());

    canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
    canvas.paintFrame(null);
    // The device's up game action gives action 1.
    assertEquals(1, canvas.prevAction);
    canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
    // resetInput drops the pending fire press, so the next frame samples nothing.
    canvas.resetInput();
    canvas.paintFrame(new Runnable() {
      public void run() {
        samples[0] = canvas.sampleKeys();
      }
    });
    assertEquals(0, samples[0]);
  }

  @Test
  public void softKeysActOnlyAfterTheirLabelWasDrawn() throws Exception {
    final Emulator canvas = Emulator.canvas();
    // Soft key -6 pressed before any label has been drawn gives no action.
    canvas.keyPressed(-6);
    canvas.paintFrame(null);
    assertEquals(0, canvas.prevAction);

    Image image = canvas.paintFrame(new Runnable() {
      public void run() {
        canvas.setLabels("L", "R", true, 0x00ff00, false);
      }
    });
    // The label colour shows at x 88, the middle of the 176-wide screen, on the soft-key row.
    assertEquals(0x00ff00, Emulator.pixel(image, 88, canvas.softKeyY));
    canvas.keyPressed(-6);
    // Labels last one frame: this one draws none, so the right soft key does nothing.
    image = canvas.paintFrame(null);
    // The frame at 374 drew labels, so -6 now gives action 10.
    assertEquals(10, canvas.prevAction);
    assertEquals(0xffffff, Emulator.pixel(image, 88, canvas.softKeyY));
    canvas.keyPressed(-7);
    canvas.paintFrame(null);
    assertEquals(0, canvas.prevAction);

    // Hidden labels are not drawn, yet their keys act.
    image = canvas.paintFrame(new Runnable() {
      public void run() {
        canvas.setLabels("L", "R", true, 0x00ff00, true);
      }
    });
    assertEquals(0xffffff, Emulator.pixel(image, 88, canvas.softKeyY));
    canvas.keyPressed(-7);
    canvas.paintFrame(null);
    // After a frame with hidden labels, right soft key -7 gives action 11.
    assertEquals(11, canvas.prevAction);
  }
}
