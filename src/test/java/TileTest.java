/*
 * Checks the tile cache: getTile returns the same sprite until it is released, redirect entries
 * give their target or null, and atlas tiles share one image until each get is matched by a
 * release. It also checks that drawTile places one frame at a point or centres it in the clip.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TileTest {
  @Test
  public void tilesAreCachedUntilReleased() throws Exception {
    Emulator canvas = Emulator.canvas();
    TileSprite strip = canvas.getTile(0);
    assertEquals(16, strip.width);
    assertEquals(16, strip.height);
    assertSame(strip, canvas.getTile(0));
    canvas.releaseTile(strip);
    assertNotSame(strip, canvas.getTile(0));

    TileSprite grid = canvas.getTile(1);
    canvas.releaseAllTiles();
    assertNotSame(grid, canvas.getTile(1));
  }

  @Test
  public void redirectsGiveTheTargetOrNothing() throws Exception {
    Emulator canvas = Emulator.canvas();
    // Tile 4 gives the very sprite of tile 1, and tile 3 gives nothing.
    assertSame(canvas.getTile(1), canvas.getTile(4));
    assertNull(canvas.getTile(3));
  }

  @Test
  public void atlasIsSharedUntilItsLastTileIsReleased() throws Exception {
    Emulator canvas = Emulator.canvas();
    Image atlas = canvas.getTile(2).image;
    assertSame(atlas, canvas.getTile(5).image);
    // Tile 2 was fetched twice and tile 5 once, so the image stays shared after this release and
    // is reloaded only after the third release.
    canvas.releaseTileAt(2);
    assertSame(atlas, canvas.getTile(2).image);
    canvas.releaseTileAt(2);
    canvas.releaseTileAt(5);
    assertNotSame(atlas, canvas.getTile(5).image);
  }

  @Test
  public void drawsOneFrameAtAPointOrCentred() throws Exception {
    final Emulator canvas = Emulator.canvas();
    Image image = canvas.paintFrame(new Runnable() {
      public void run() {
        // Row 2 of tile 0 drawn at 10, 20 covers x 10 to 25 and y 20 to 35, 16 pixels each way.
        canvas.drawTile(canvas.getTile(0), 0, 2, false, 10, false, 20);
        // Centring a 16 by 16 frame gives (176 - 16) / 2 = 80 and (220 - 16) / 2 = 102.
        canvas.drawTile(canvas.getTile(0), 0, 1, true, 0, true, 0);
        // Frame 1 of the atlas region that starts at x 16.
        canvas.drawTile(canvas.getTile(2), 1, 0, false, 40, false, 0);
      }
    });
    int frame2 = Emulator.pixel("/r0000.png", 0, 32);
    assertEquals(frame2, Emulator.pixel(image, 10, 20));
    assertEquals(frame2, Emulator.pixel(image, 25, 35));
    assertNotEquals(frame2, Emulator.pixel(image, 25, 36));
    assertNotEquals(frame2, Emulator.pixel(image, 9, 20));
    // Centred in the 176 by 220 clip.
    assertEquals(Emulator.pixel("/r0000.png", 0, 16), Emulator.pixel(image, 80, 102));
    assertNotEquals(Emulator.pixel("/r0000.png", 0, 16), Emulator.pixel(image, 79, 102));
    // Frame 1's left edge in the atlas is 16 + 1 × 16 = 32; drawn at x 40 it spans 40 to 55.
    assertEquals(Emulator.pixel("/c0000.png", 32, 0), Emulator.pixel(image, 40, 0));
    assertEquals(Emulator.pixel("/c0000.png", 32, 0), Emulator.pixel(image, 55, 15));
  }
}
