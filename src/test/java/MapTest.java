/*
 * Exercises the tile map loaded from record 17: cell reads and writes, the tiles given for cells
 * off the map, filling the last row, releasing map tiles, and drawing in strip and grid modes.
 * Drawn pixels are compared with frames of r0000.png and r0001.png.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MapTest {
  @Test
  public void loadsReadsAndChangesCells() throws Exception {
    Emulator canvas = Emulator.canvas();
    canvas.loadMap(17, 0);
    assertEquals(20, canvas.mapWidth);
    assertEquals(16, canvas.mapRows);
    assertEquals(3, canvas.getCell(3, 0));
    // -1 is a cell that drawMap leaves blank, as the strip test shows at x 32.
    assertEquals(-1, canvas.getCell(1, 3));

    // Left, right or below the map is outsideTile, even above it; only above is aboveTile.
    canvas.outsideTile = 7;
    canvas.aboveTile = 9;
    assertEquals(7, canvas.getCell(-1, -1));
    assertEquals(7, canvas.getCell(0, 16));
    assertEquals(9, canvas.getCell(0, -1));

    canvas.setCell(2, 5, (byte) 6);
    assertEquals(6, canvas.getCell(2, 5));
    // After two calls the bottom two rows hold 5 and row 13 does not.
    canvas.fillLastRow((byte) 5);
    assertEquals(5, canvas.getCell(19, 15));
    canvas.fillLastRow((byte) 5);
    assertEquals(5, canvas.getCell(19, 14));
    assertNotEquals(5, canvas.getCell(19, 13));

    TileSprite strip = canvas.mapTile;
    // Releasing clears mapTile and drops tile 0 from the cache, so getTile returns a new sprite.
    canvas.releaseMapTiles();
    assertNull(canvas.mapTile);
    assertNotSame(strip, canvas.getTile(0));
  }

  @Test
  public void stripModeDrawsFramesUpToMaxTile() throws Exception {
    final Emulator canvas = Emulator.canvas();
    canvas.loadMap(17, 0);
    canvas.setCell(1, 0, (byte) 1);
    canvas.setCell(2, 0, (byte) 2);
    canvas.setCell(3, 0, (byte) -1);
    canvas.setCell(1, 1, (byte) 4);
    Image image = canvas.paintFrame(new Runnable() {
      public void run() {
        // Scroll x 16 puts map column 1 at screen x 0. With max tile 1 only cell 1 draws, as strip
        // frame 1 at y 16; cell 2 and cell -1 leave white.
        canvas.drawMap(16, 0, (byte) 1, false);
      }
    });
    assertEquals(Emulator.pixel("/r0000.png", 0, 16), Emulator.pixel(image, 0, 0));
    assertEquals(0xffffff, Emulator.pixel(image, 16, 0));
    assertEquals(0xffffff, Emulator.pixel(image, 32, 0));

    // Small maps step frames by 4 pixels: cell 4 draws frame 1.
    image = canvas.paintFrame(new Runnable() {
      public void run() {
        canvas.drawMap(16, 0, (byte) 4, true);
      }
    });
    // Cell 1, 1 at scroll 16, 0 lands at screen 0, 16.
    assertEquals(Emulator.pixel("/r0000.png", 0, 16), Emulator.pixel(image, 0, 16));

    image = canvas.paintFrame(new Runnable() {
      public void run() {
        // Frame 3 of the 16-high strip is at y 48 of the image, so screen y 116 is already past
        // it.
        canvas.drawTileAt(100, 100, 3);
      }
    });
    assertEquals(Emulator.pixel("/r0000.png", 0, 48), Emulator.pixel(image, 100, 100));
    assertEquals(0xffffff, Emulator.pixel(image, 100, 116));
  }

  @Test
  public void gridModeSplitsCellsByGridColumns() throws Exception {
    final Emulator canvas = Emulator.canvas();
    canvas.loadMap(17, 1);
    canvas.setCell(0, 0, (byte) 1);
    canvas.setCell(1, 0, (byte) 2);
    Image image = canvas.paintFrame(new Runnable() {
      public void run() {
        // Max tile 0 still lets cells 1 and 2 draw in grid mode.
        canvas.drawMap(0, 0, (byte) 0, false);
      }
    });
    assertEquals(Emulator.pixel("/r0001.png", 0, 16), Emulator.pixel(image, 0, 0));
    assertEquals(Emulator.pixel("/r0001.png", 16, 0), Emulator.pixel(image, 16, 0));
  }
}
