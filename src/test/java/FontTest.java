/*
 * Tests the canvas's text routines against pixels read from font 0's glyph image, r0006.png. It
 * covers string widths and heights for the bitmap and system fonts, freeing the font tile on
 * unload, text drawn at a point, centred or cut by a clip, and system-font text and boxed
 * multi-line text. Each drawing test paints one frame through Emulator.paintFrame and compares
 * single pixels.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class FontTest {
  // Glyph cells of 'A' and 'B' in font 0's 8 by 8 grid of 5 by 7 glyphs.
  int glyphA, glyphB;

  /**
   * Takes the expected glyph colours from the image itself, before each test, so the assertions
   * hold whatever colours the font image uses.
   */
  @Before
  public void readGlyphs() throws Exception {
    Emulator.start();
    glyphA = Emulator.pixel("/r0006.png", 5, 28);
    glyphB = Emulator.pixel("/r0006.png", 10, 28);
  }

  @Test
  public void measuresSystemAndBitmapFonts() throws Exception {
    Emulator canvas = Emulator.canvas();
    canvas.loadFont(0);
    canvas.loadFont(1);
    // Three glyphs measuring 18 means font 0 advances 6 pixels a glyph; font 1 advances 7.
    assertEquals(18, canvas.measureString(0, "ABC"));
    assertEquals(8, canvas.getFontHeight(0));
    assertEquals(21, canvas.measureString(1, "ABC"));
    assertEquals(10, canvas.getFontHeight(1));
    assertTrue(canvas.measureString(-1, "ABC") > canvas.measureString(-1, "A"));
    // The soft-key row sits one bold system-font height above the bottom of the screen.
    assertEquals(canvas.screenHeight - canvas.getFontHeight(-2), canvas.softKeyY);

    // Unloading font 0 frees tile 6, so the next getTile loads a new sprite.
    TileSprite font = canvas.getTile(6);
    canvas.unloadFont(0);
    assertNotSame(font, canvas.getTile(6));
  }

  @Test
  public void drawsTextAtAPointCentredAndClipped() throws Exception {
    final Emulator canvas = Emulator.canvas();
    canvas.loadFont(0);
    Image image = canvas.paintFrame(new Runnable() {
      public void run() {
        canvas.drawString("AB", 10, 10, Graphics.TOP | Graphics.LEFT, 0);
        // With both centre flags set, "AB" (12 by 8) is centred on 150, 100, so its top-left is
        // 150 - 6 = 144 and 100 - 4 = 96.
        canvas.drawText("AB", 0, true, 150, true, 100);
        canvas.setClipRect(0, 0, 100, 50);
        canvas.drawText("AB", 0, true, 0, true, 0);
        // Left-aligned at x 96, A covers 96 to 100 and B would start at 102, which is past the
        // 100-wide clip, so pixel 102 keeps the background white.
        canvas.drawText("AB", 0, false, 96, false, 0);
        // Restores the full-screen clip so that later drawing is not cut.
        canvas.setClipRect(0, 0, canvas.screenWidth, canvas.screenHeight);
      }
    });
    assertEquals(glyphA, Emulator.pixel(image, 10, 10));
    assertEquals(glyphB, Emulator.pixel(image, 16, 10));
    assertEquals(glyphA, Emulator.pixel(image, 144, 96));
    // Centred in the 100 by 50 clip, and cut at its edge.
    assertEquals(glyphA, Emulator.pixel(image, 44, 21));
    assertEquals(glyphA, Emulator.pixel(image, 99, 0));
    assertEquals(0xffffff, Emulator.pixel(image, 102, 0));
  }

  @Test
  public void drawsSystemTextAndBoxedLines() throws Exception {
    final Emulator canvas = Emulator.canvas();
    canvas.loadFont(0);
    Image image = canvas.paintFrame(new Runnable() {
      public void run() {
        canvas.graphics.setColor(0);
        canvas.graphics.fillRect(0, 0, 40, 40);
        canvas.drawString("WW", 0, 0, Graphics.TOP | Graphics.LEFT, -1);
        canvas.drawMultilineString("AB\nABCD", 88, 150, 0, 0x0000ff, 0xff0000);
      }
    });
    // Font -1 draws white, smoothed into greys.
    boolean lit = false;
    for (int x = 0; x < 20; ++x) {
      int p = Emulator.pixel(image, x, canvas.getFontHeight(-1) / 2);
      // Only a grey pixel counts, one whose red, green and blue bytes are equal; the black of the
      // filled square is excluded.
      lit |= p != 0 && p == (p & 0xff) * 0x010101;
    }
    assertTrue(lit);

    // Two lines of 8 pixels in a box 24 + 4 wide, padded by 2.
    assertEquals(0xff0000, Emulator.pixel(image, 74, 140));
    // Red at corners 74, 140 and 102, 160 marks the border of a 28 by 20 box around 88, 150; blue
    // just inside is the fill.
    assertEquals(0xff0000, Emulator.pixel(image, 102, 160));
    assertEquals(0x0000ff, Emulator.pixel(image, 75, 141));
    // The shorter first line is centred, so it starts to the right of the wider second line.
    assertEquals(glyphA, Emulator.pixel(image, 83, 144));
    assertEquals(glyphA, Emulator.pixel(image, 77, 152));
  }
}
