/*
 * Runs a full-screen game canvas: a thread repaints about every 92 ms, and each paint latches key
 * input, clears the soft-key labels, lets a subclass draw through drawGameLayer, draws the labels
 * and then samples the held keys. Resources come from /resource.bin, which begins with an offset
 * table; records are copied from it or read from separate files, and tiles built from them are
 * cached, with each shared atlas image counted by the tiles that use it. Five MIDI players play
 * through a three-slot queue that updateSound advances. A byte buffer is saved to and loaded from
 * a record store. A tile map grid is loaded from a resource and drawn by drawMap.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Base canvas holding the frame loop, resource loading, fonts, sound, input, save records and tile map drawing.
 */
public abstract class TileMapCanvas extends FullCanvas implements Runnable {
  protected CMIDlet midlet;
  /**
   * Full screen size, read once in the constructor.
   */
  public int screenWidth, screenHeight;
  /**
   * clipRight and clipBottom stay equal to clipX + clipWidth and clipY + clipHeight, because
   * setClipRect updates all of them together; drawText and drawTile centre within them.
   */
  public int clipX, clipY, clipRight, clipBottom;
  public int clipWidth, clipHeight;
  /**
   * Non-null only while paint runs, so every drawing helper must be called from drawGameLayer or
   * from paint itself.
   */
  public Graphics graphics;
  public int frameCount;

  /**
   * The whole /resource.bin, loaded once; the table and getTile read offsets from its start.
   */
  private byte[] resourceData;
  /**
   * Atlas images by atlas id, and how many cached tiles use each one; an image is dropped when its
   * count reaches zero.
   */
  private Image[] images;
  private int[] imageRefs;
  /**
   * Tiles cached by resolved resource index, so each index builds its sprite once until it is
   * released.
   */
  private TileSprite[] tileCache;
  /**
   * Added, minus 4096, to any index with bit 0x1000 set; for example, index 0x1005 with bank 200
   * resolves to 205.
   */
  private int bankOffset;
  /**
   * Flag byte of the record most recently read by readResourceData; readString depends on it.
   */
  private int resourceFlags;
  private Font[] fonts;
  private int[] fontColors;
  private TileSprite[] bitmapFonts;
  public boolean busy;
  public boolean soundEnabled;
  /**
   * One player for each resource record from 140 to 144; the players are indexed 0 to 4.
   */
  private Player[] players;
  private int currentTrack;
  public boolean trackSwitching = false; // True if audio track is switching
  /**
   * Holds player indices 0 to 4, not resource ids; a free slot reads -1.
   */
  public int[] trackQueue = new int[3]; // Queue of pending track indices
  public int queueSize = 0;
  public long trackStartTime = 0L;
  /**
   * Indexed by player index: player 0 is stopped by updateSound after 17 s, and the others after 2
   * s.
   */
  public long[] trackTimeouts = {17000L, 2000L, 2000L, 2000L, 2000L};
  /**
   * Set by keyPressed on the event thread and moved into latchedKey and prevAction when the next
   * frame starts.
   */
  private int pendingKey;
  private int pendingAction;
  /**
   * heldKeys collects every key bit seen since the last sample; keyMask holds the bits of the keys
   * that are down now.
   */
  private int heldKeys;
  private int keyMask;
  /**
   * sampleKeys takes a new sample only once per frame; after that it returns the stored value.
   */
  private boolean inputSampled;
  private int sampledKeys;
  public boolean keyUp;
  public int latchedKey; // key code pressed during the previous frame
  public int lastKey;
  public int prevAction;
  /**
   * Action of the most recent press, reset to 0 by any key release.
   */
  public int currentAction;
  /**
   * Top of the soft-key bar, one line of font -2 above the bottom of the screen.
   */
  public int softKeyY;
  /**
   * The labels are set for one frame at a time: paint clears them before drawGameLayer, so a label
   * shows only while the game sets it every frame.
   */
  private String leftLabel;
  private String rightLabel;
  private boolean labelsEnabled;
  private int labelColor;
  private boolean labelsHidden;
  /**
   * Set by drawLabels from the labels of the frame just drawn; a soft key gives its action only
   * when its label existed, and only once.
   */
  private boolean hasLeftLabel;
  private boolean hasRightLabel;
  /**
   * Save buffer and its cursor, shared by the write and read helpers.
   */
  private byte[] recordBuffer;
  private int recordPos;
  private int mapDataLength;
  private byte[] mapData;
  private int mapReadX;
  private int mapReadY;
  private int mapReadIndex;
  public final boolean fullScreen;
  /**
   * Map sizes, set by loadMap; mapWidth and mapRows count cells, and the pixel sizes are the
   * header's dimensions times 16.
   */
  public int mapWidth, mapRows, tileWidth, tileHeight, mapPixelWidth, mapPixelHeight, overlayWidth,
      overlayHeight, scrollWidth, scrollHeight, mapTileWidth, mapTileHeight, originalWidth,
      originalHeight, mapOffsetY;
  public TileSprite overlayTile, currentTile;
  /**
   * Values that getCell returns for rows above the map and for cells outside it.
   */
  public byte aboveTile, outsideTile;
  public TileSprite mapTile;
  /**
   * Row-major grid of cells: the cell at column c of row r is at r * mapWidth + c.
   */
  private byte[] mapCells;

  /**
   * The order of the calls matters: the resource tables must exist before initSound reads records
   * 140 to 144, and font -2 must be loaded before layoutSoftKeys measures its height.
   */
  public TileMapCanvas(CMIDlet midlet) {
    fullScreen = true;
    this.midlet = midlet;
    screenWidth = getWidth();
    screenHeight = getHeight();
    clipRight = screenWidth;
    clipBottom = screenHeight;
    clipWidth = screenWidth;
    clipHeight = screenHeight;
    loadResourceTables();
    initFonts();
    loadFont(-1);
    loadFont(-2);
    layoutSoftKeys();
    initSound();
    resetInput();
  }

  /**
   * The loop runs only while this field holds the running thread, so clearing it or replacing it
   * ends the loop after the current frame.
   */
  private volatile Thread thread = null;

  /**
   * Calling this again starts a new thread and ends the previous loop, because that loop no longer
   * matches the field.
   */
  public synchronized void startLoop() {
    this.thread = new Thread(this);
    this.thread.start();
  }

  public synchronized void stopLoop() {
    thread = null;
  }

  /**
   * Each pass repaints the whole screen and waits in serviceRepaints until paint is done. A 30 ms
   * frame then waits 62 ms; a 120 ms frame does not wait and only yields.
   */
  public final void run() {
    Thread current = Thread.currentThread();

    try {
      long time = System.currentTimeMillis();

      while (current == thread) {
        repaint(0, 0, screenWidth, screenHeight);
        serviceRepaints();

        long now = System.currentTimeMillis();
        long elapsed = now - time;

        // Frames are paced at 92 ms.
        if (elapsed < 92L) {
          synchronized (this) {
            wait(92L - elapsed);
          }

          // The time restarts after the wait, so the next frame is measured from the moment
          // drawing resumes.
          time = System.currentTimeMillis();
        } else {
          time = now;
          Thread.yield();
        }
      }
    } catch (InterruptedException e) {
    }
  }

  /**
   * Input is latched first so that drawGameLayer sees the key and action of the last frame; labels
   * are cleared before drawing and shown after it; keys are sampled last, unless the game already
   * sampled them during this frame.
   */
  protected final void paint(Graphics graphics) {
    this.graphics = graphics;
    this.graphics.setClip(clipX, clipY, clipWidth, clipHeight);

    latchInput();
    clearLabels();
    drawGameLayer();
    drawLabels();
    updateInput();
    ++frameCount;

    // Dropped so that nothing draws outside paint.
    this.graphics = null;
  }

  private final InputStream openResource(String name) {
    return getClass().getResourceAsStream(name);
  }

  /**
   * Sets the clip rectangle and applies it to the graphics context.
   * @param x left edge of the clip rectangle
   * @param y top edge of the clip rectangle
   * @param w width of the clip rectangle
   * @param h height of the clip rectangle
   */
  public void setClipRect(int x, int y, int w, int h) {
    // Stores the rectangle and applies it; graphics must be non-null, so this works only during
    // paint.
    clipX = x;
    clipY = y;
    clipWidth = w;
    clipHeight = h;
    clipRight = clipX + clipWidth;
    clipBottom = clipY + clipHeight;
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Restores the stored clip on the graphics, after other drawing may have changed it.
   */
  public void applyClip() {
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Called once each frame, after the labels are cleared and before they are drawn; drawing here
   * and setting labels here both appear in the same frame.
   */
  protected void drawGameLayer() {
  }

  /**
   * Lifecycle hook. Called when the canvas is obscured by a system screen.
   * Default is no-op.
   */
  public void hideNotify() {
  }

  /**
   * Lifecycle hook. Called when the canvas returns to the foreground.
   * Default is no-op.
   */
  public void showNotify() {
  }

  /**
   * The stream is opened once to measure its length by skipping to the end, and opened again to
   * read it, because the stream cannot be rewound. The result is null if an IOException occurs.
   */
  private final byte[] readResource(String name) {
    byte[] data = null;

    try {
      InputStream stream = openResource(name);
      int len = (int) stream.skip(Integer.MAX_VALUE);
      stream.close();

      stream = openResource(name);
      data = new byte[len];

      for (int pos = 0; pos < len; pos += stream.read(data, pos, len - pos)) {
      }

      stream.close();
    } catch (IOException e) {
      System.out.println(e);
    }

    return data;
  }

  /**
   * Returns null if the image cannot be loaded.
   */
  private final Image loadImage(String name, boolean transparent) {
    Image image = null;

    try {
      image = Image.createImage(name);
    } catch (IOException e) {
      System.out.println(e);
    }

    return image;
  }

  private final int readResourceByte(int pos) {
    return resourceData[pos] & 255;
  }

  /**
   * Little-endian: the bytes 0x34 then 0x12 give 0x1234.
   */
  private final int readResourceShort(int pos) {
    return resourceData[pos] & 255 |
        (resourceData[pos + 1] & 255) << 8;
  }

  private final void loadResourceTables() {
    resourceData = readResource("/resource.bin");
    images = new Image[12];
    imageRefs = new int[12];
    tileCache = new TileSprite[115];
  }

  public final void setBankOffset(int bank) {
    bankOffset = bank;
  }

  public final int getBankOffset() {
    return bankOffset;
  }

  /**
   * Returns a copy of the record, or the contents of a separate file, or null when flag bit 1 is
   * set.
   */
  public final byte[] readResourceData(int index) {
    if ((index & 0x1000) != 0) {
      index += bankOffset - 4096;
    }

    // resourceData starts with a table of 16-bit little-endian offsets. Entry i starts the record,
    // and entry i + 1 ends it. The first byte of a record is its flags, and resourceFlags keeps
    // them for readString.
    int start = readResourceShort(index * 2);
    int end = readResourceShort((index + 1) * 2);
    resourceFlags = readResourceByte(start++);
    // The next table entry starts the next record, so the length leaves out this record's flag
    // byte.
    int len = end - start;
    // Flag bit 1: no data; flag bit 0: data lives in a separate /rNNNN.bin file.
    if ((resourceFlags & 2) != 0) {
      return null;
    } else {
      if ((resourceFlags & 1) == 0) {
        byte[] data = new byte[len];

        for (int i = 0; i < len; ++i) {
          data[i] = resourceData[start + i];
        }

        return data;
      } else {
        // The name is made of the four octal digits of the resolved index: index 205 gives
        // /r0315.bin.
        return readResource(
            new StringBuffer()
                .append("/r")
                .append(index >> 9 & 7)
                .append(index >> 6 & 7)
                .append(index >> 3 & 7)
                .append(index >> 0 & 7)
                .append(".bin")
                .toString());
      }
    }
  }

  /**
   * An index of 8192 or more picks a sub-entry of the record: index 16411 (0x4000 | 27) gives
   * entry 1 of record 27. That record then begins with 16-bit offsets, and entry e covers the
   * bytes from offset e up to offset e + 1.
   */
  public final String readString(int index) {
    int entry = -1;
    if (index >= 8192) {
      entry = (index >> 13) - 1;
      // The mask keeps bit 0x1000, so readResourceData still applies the bank offset.
      index &= 0x1fff;
    }

    byte[] data = readResourceData(index);
    if (data == null) {
      return null;
    } else {
      if (entry >= 0) {
        int start = data[entry * 2 + 0] & 255 | (data[entry * 2 + 1] & 255) << 8;
        int end = data[entry * 2 + 2] & 255 | (data[entry * 2 + 3] & 255) << 8;
        byte[] sub = new byte[end - start];

        for (int i = start; i < end; ++i) {
          sub[i - start] = data[i];
        }

        data = sub;
      }

      String result = null;
      // A record whose flags have bit 2 or bit 3 set gives null instead of text.
      if ((resourceFlags & 4) == 0 &&
          (resourceFlags & 8) == 0) {
        result = new String(data);
      }

      return result;
    }
  }

  /**
   * Returns the cached sprite, or builds it from the table record: a flag byte, then x and y
   * offset bytes, then, for atlas tiles, an atlas id byte and the x, y, width and height shorts.
   */
  public final TileSprite getTile(int index) {
    if ((index & 0x1000) != 0) {
      index += bankOffset - 4096;
    }

    if (tileCache[index] == null) {
      int start = readResourceShort(index * 2);
      int flags = readResourceByte(start++);
      // Flag bit 7: this entry redirects to another tile index.
      if (flags >> 7 != 0) {
        int target = readResourceShort(start);
        if (target == 65535) {
          return null;
        }

        return getTile(target);
      }

      int ox = readResourceByte(start++);
      int oy = readResourceByte(start++);
      // Bits 0 and 1 are inverted: a clear bit means lossless or alpha. Bits 2 to 3 and 4 to 5
      // hold the column and row shifts.
      boolean lossless = (flags >> 0 & 1) == 0;
      boolean hasAlpha = (flags >> 1 & 1) == 0;
      int columnShift = flags >> 2 & 3;
      int rowShift = flags >> 4 & 3;
      boolean inline = (flags >> 6 & 1) != 0;

      TileSprite sprite;
      // A tile that is not an atlas tile has its own /rNNNN.png, and the image's size gives the
      // sprite's size.
      if (!inline) {
        Image tile = loadImage(
            new StringBuffer()
                .append("/r")
                .append(index >> 9 & 7)
                .append(index >> 6 & 7)
                .append(index >> 3 & 7)
                .append(index >> 0 & 7)
                .append(".png")
                .toString(),
            hasAlpha);
        sprite =
            new TileSprite(
                this,
                tile.getWidth(),
                tile.getHeight(),
                ox,
                oy,
                columnShift,
                rowShift,
                tile,
                0,
                0,
                hasAlpha,
                index,
                -1,
                lossless);
      } else {
        int atlasId = readResourceByte(start++);
        int atlasX = readResourceShort(start);
        start += 2;
        int atlasY = readResourceShort(start);
        start += 2;
        int atlasWidth = readResourceShort(start);
        start += 2;
        int atlasHeight = readResourceShort(start);
        start += 2;

        // Atlas images are shared: a later tile from the same atlas reuses the loaded image and
        // does not load it again.
        Image image = images[atlasId];
        if (image == null) {
          image = loadImage(
              new StringBuffer()
                  .append("/c")
                  .append(atlasId >> 9 & 7)
                  .append(atlasId >> 6 & 7)
                  .append(atlasId >> 3 & 7)
                  .append(atlasId >> 0 & 7)
                  .append(".png")
                  .toString(),
              hasAlpha);
        }

        sprite =
            new TileSprite(
                this,
                atlasWidth,
                atlasHeight,
                ox,
                oy,
                columnShift,
                rowShift,
                image,
                atlasX,
                atlasY,
                hasAlpha,
                index,
                atlasId,
                lossless);
        // The image is kept and counted only when the sprite reports an atlas id, so releaseTileAt
        // can balance the count.
        if (sprite.atlasId != -1) {
          images[atlasId] = image;
          ++imageRefs[atlasId];
        }
      }

      tileCache[index] = sprite;
    }

    return tileCache[index];
  }

  /**
   * The index must be the resolved cache index, because no bank offset is applied here. Always
   * returns null, so callers can write field = releaseTileAt(...) to clear their own reference.
   */
  public final TileSprite releaseTileAt(int index) {
    if (tileCache[index] != null) {
      // An atlas image is dropped once no cached tile uses it.
      int atlasId = tileCache[index].atlasId;
      tileCache[index] = null;
      if (atlasId != -1 && --imageRefs[atlasId] == 0) {
        images[atlasId] = null;
      }
    }

    return null;
  }

  /**
   * Uses the sprite's resourceId, the index it was cached under.
   */
  public final TileSprite releaseTile(TileSprite sprite) {
    if (sprite != null) {
      releaseTileAt(sprite.resourceId);
    }

    return null;
  }

  /**
   * Every cache slot is released first, so the atlas counts fall, and then all atlas images are
   * cleared.
   */
  public final void releaseAllTiles() {
    for (int i = 0; i < tileCache.length; ++i) {
      releaseTileAt(i);
    }

    for (int i = 0; i < images.length; ++i) {
      images[i] = null;
    }
  }

  /**
   * Two system font slots, for ids -1 and -2, and three bitmap font slots, for ids 0 to 2.
   */
  public final void initFonts() {
    fonts = new Font[2];
    fontColors = new int[2];
    bitmapFonts = new TileSprite[3];
  }

  // Negative ids are system fonts, non-negative ids are bitmap fonts.
  public final void loadFont(int fontId) {
    // Id -1 maps to slot 0 and id -2 to slot 1; a font already loaded is kept, and FontTable
    // supplies the font and its colour through static fields.
    if (fontId < 0) {
      if (fonts[-fontId - 1] == null) {
        FontTable.selectFont(fontId);
        fonts[-fontId - 1] = FontTable.font;
        fontColors[-fontId - 1] = FontTable.fontColor;
      }
    } else if (bitmapFonts[fontId] == null) {
      bitmapFonts[fontId] = getTile(FontTable.fontTile(fontId));
    }
  }

  public final void unloadFont(int fontId) {
    if (fontId < 0) {
      fonts[-fontId - 1] = null;
      fontColors[-fontId - 1] = 0;
    } else {
      // The tile's cache entry is released, and the slot becomes null.
      bitmapFonts[fontId] = releaseTileAt(FontTable.fontTile(fontId));
    }
  }

  /**
   * Bitmap fonts use a fixed advance of the glyph width plus one: "abc" with 7-pixel glyphs
   * measures 24.
   */
  public final int measureString(int fontId, String str) {
    return fontId < 0
        ? fonts[-fontId - 1].stringWidth(str)
        : str.length() * (bitmapFonts[fontId].width + 1);
  }

  public final int getFontHeight(int fontId) {
    return fontId < 0 ? fonts[-fontId - 1].getHeight() : bitmapFonts[fontId].height + 1;
  }

  public final void drawString(String str, int x, int y, int anchor, int fontId) {
    drawChars(str.toCharArray(), x, y, anchor, fontId);
  }

  /**
   * Splits the text at newlines and draws a filled, bordered box around the lines, centred on (x,
   * y), sized to the widest line plus 2 pixels of padding on each side.
   */
  public final void drawMultilineString(String str, int x, int y, int fontId, int bg, int border) {
    int innerPad = 2;
    int h = getFontHeight(fontId);
    int count = 0;
    int pad = 2;

    int i;
    for (i = 0; i < str.length(); ++i) {
      if (str.charAt(i) == 10) {
        ++count;
      }
    }

    ++count;
    StringBuffer[] lines = new StringBuffer[count];

    int s = 0;
    lines[s] = new StringBuffer("");

    for (i = 0; i < str.length(); ++i) {
      if (str.charAt(i) == 10) {
        ++s;
        if (s >= lines.length) {
          break;
        }

        lines[s] = new StringBuffer("");
      } else {
        lines[s].append(str.charAt(i));
      }
    }

    int widest = 0;

    for (s = 0; s < lines.length; ++s) {
      if (measureString(fontId, lines[s].toString())
          >= measureString(fontId, lines[widest].toString())) {
        widest = s;
      }
    }

    int max = measureString(fontId, lines[widest].toString());
    int lineCount = lines.length;
    int startX = x - (max >> 1);
    // With 3 lines of height 10, the box starts 15 pixels above y and is 34 pixels tall.
    int startY = y - (h * (lines.length) >> 1);
    applyClip();
    graphics.setColor(bg);
    graphics.fillRect(startX - innerPad, startY - pad, max + (innerPad << 1),
        h * (lines.length) + (pad << 1));
    graphics.setColor(border);
    graphics.drawRect(startX - innerPad, startY - pad, max + (innerPad << 1),
        h * (lines.length) + (pad << 1));

    for (s = 0; s < lines.length; ++s) {
      // Each line is centred on the widest one; the y term is h * (s - lineCount / 2) in 8.8 fixed
      // point, so 3 lines of height 10 start at y - 13, y - 3 and y + 7.
      drawText(lines[s].toString(), fontId, false,
          startX + (max >> 1) - (measureString(fontId, lines[s].toString()) >> 1) + (innerPad >> 1),
          false, y + ((h << 8) * ((s << 8) - (lineCount << 8 >> 1)) >> 16) + pad);
    }
  }

  /**
   * System fonts honour the anchor; bitmap fonts ignore it and draw each glyph's cell, chosen by
   * FontTable.selectGlyph, at a fixed advance from x.
   */
  public final void drawChars(char[] chars, int x, int y, int anchor, int fontId) {
    if (fontId < 0) {
      applyClip();
      graphics.setColor(fontColors[-fontId - 1]);
      graphics.setFont(fonts[-fontId - 1]);
      graphics.drawChars(chars, 0, chars.length, x, y, anchor);
    } else {
      int advance = bitmapFonts[fontId].width + 1;

      for (int i = 0; i < chars.length; ++i) {
        FontTable.selectGlyph(chars[i], fontId);
        bitmapFonts[fontId].draw(
            x,
            y,
            FontTable.glyphColumn,
            FontTable.glyphRow);
        x += advance;
      }
    }
  }

  /**
   * Builds the five players from records 140 to 144 and prefetches them, because playTrack starts
   * only a player in the PREFETCHED state; a failure prints a message and the loop moves on to the
   * next track.
   */
  private final void initSound() {
    soundEnabled = true;
    players = new Player[5];

    for (int i = 0; i < 5; ++i) {
      byte[] midi = readResourceData(140 + i);

      try {
        ByteArrayInputStream stream = new ByteArrayInputStream(midi);
        players[i] = Manager.createPlayer(stream, "audio/midi");
        players[i].realize();
        players[i].prefetch();

        if (i < trackQueue.length) {
          trackQueue[i] = -1;
        }

        stream.close();
      } catch (MediaException e) {
        System.out.println("sound error - MediaException");
      } catch (IOException e) {
        System.out.println("sound error - IOException");
      }
    }
  }
  
  /**
   * Takes a resource id from 140 to 144; any other id, or a missing player, gives false.
   */
  public boolean isTrackPlaying(int track) {
    if(soundEnabled) {
       int i = track - 140;

       if (players == null || i < 0 || i >= 5 || players[i] == null) {
         return false;
       }
       return players[i].getState() == Player.STARTED;
    }
    return false;
}

  /**
   * stopTrack takes resource ids, so each player index is shifted back by 140.
   */
  public void stopAllTracks() {
    for (int i = 0; i < players.length; ++i) {
      stopTrack(i + 140);
    }
  }
  
  /**
   *  Resets the sound state: stops all tracks and clears the queue.
   * */
  public void resetSound() {
    queueSize = 0;
    currentTrack = -1;
    trackStartTime = 0;
  
    for (int i = 0; i < trackQueue.length; ++i) {
      trackQueue[i] = -1;
    }

    stopAllTracks();
}

  /**
   * Stores the player index; a duplicate of a queued entry is ignored, and a request made while
   * all three slots are full is dropped.
   */
  private void queueTrack(int track) {
    if(soundEnabled) {
      track -= 140;
      if (queueSize < trackQueue.length && track >= 0 && track < 5) {
        for (int i = 0; i < trackQueue.length; ++i) {
          if (trackQueue[i] == track)
            return;
        }

        trackQueue[queueSize] = track;
        ++queueSize;
      }
    }
  }

  /**
   * First retires the current track if it has stopped or has run past its timeout; for example,
   * player 0 started at time T is stopped at T + 17000. Then, if nothing is playing, it starts the
   * head of the queue.
   */
  public void updateSound() {
  if(soundEnabled) {

    if (players == null)
        return;
  

    if (currentTrack >= 0 && currentTrack < players.length) {
      if (players[currentTrack] != null && players[currentTrack].getState() != Player.STARTED) {
        trackStartTime = 0;
        currentTrack = -1;
      } else if (players[currentTrack] != null && trackStartTime > 0) {
        long now = System.currentTimeMillis();
        long elapsed = now - trackStartTime;

        if (elapsed >= trackTimeouts[currentTrack]) {
          trackStartTime = 0;

          try {
            players[currentTrack].stop();
          } catch (Exception e) {
          }

          currentTrack = -1;
        }
      }
    }

    // If no track is currently playing, play the first track in the queue,
    // then move to the next track if there is one.
    if (queueSize > 0) {
      // Queued tracks wait while the current track plays or while a switch is in progress.
      if (currentTrack != -1 && (trackSwitching || players[currentTrack].getState() == Player.STARTED))
        return;

      // The queue moves left by one after its head starts, the emptied last slot reads -1, and
      // queueSize counts the live entries.
      if (trackQueue[0] != -1) {
        trackSwitching = true;
        playTrack(trackQueue[0]);

        for (int i = 1; i < trackQueue.length; ++i)
          trackQueue[i-1] = trackQueue[i];
        trackQueue[trackQueue.length - 1] = -1;

        --queueSize;
      }  
    }
  }

  }

  /**
   * Does nothing if the track is already current or the current one is still playing. A player
   * that is not PREFETCHED becomes current without starting or a start time, and updateSound
   * retires it on its next call.
   */
  private void playTrack(int track) {
    if (track == currentTrack)
      return;

    try {
      if (currentTrack >= 0 && currentTrack < 5) {
        int state = players[currentTrack].getState();

        if (state == Player.STARTED)
          return;
      }
    } catch (Exception e) {
    }

    try {
      int state = players[track].getState();

      if (state == Player.PREFETCHED) {
        players[track].start();
        trackStartTime = System.currentTimeMillis();
      }
    } catch (Exception e) {
    }

    currentTrack = track;

    trackSwitching = false;
  }

  /**
   * Only resource ids from 140 to 144 are queued.
   */
  public final void requestTrack(int track) {
    if (soundEnabled && players != null && track >= 140 && track < 145) {
      queueTrack(track);
    }
  }

  /**
   * Stopping does not clear currentTrack; updateSound does that on its next call, once the player
   * is no longer STARTED.
   */
  public final void stopTrack(int track) {
   if(soundEnabled) {
    track -= 140;
    if (track >= 0 && track < 5 && players[track] != null) {
      try {
        players[track].stop();
      } catch (Exception e) {
      }
    }
   }
  }

  public final void pollState() {
    if (busy) {
    }
  }

  public final void pollStateAt(int key) {
    if (busy) {
    }
  }

  /**
   * The key and action pressed between frames are seen for exactly one frame; resetting
   * inputSampled allows one new sample in this frame.
   */
  private final void latchInput() {
    latchedKey = pendingKey;
    pendingKey = 0;
    prevAction = pendingAction;
    pendingAction = 0;
    inputSampled = false;
  }

  private final void updateInput() {
    sampleKeys();
  }

  /**
   * Soft keys -6 and -7 give actions 10 and 11. The other keys set a bit: 1 up, 2 down, 4 left, 8
   * right, 16 fire, plus 64, 128 and 256. Unmatched codes fall back to game actions, where GAME_A
   * to GAME_D give actions 6 to 9 and set no bit.
   */
  protected final void keyPressed(int keyCode) {
    int bit = 0;
    boolean found = false;
    keyUp = false;
    pendingKey = keyCode;
    lastKey = keyCode;

    switch (keyCode) {
      case -6:
        if (hasLeftLabel) {
          pendingAction = 10;
          hasLeftLabel = false;
        }
        found = true;
        break;
      case -7:
        if (hasRightLabel) {
          pendingAction = 11;
          hasRightLabel = false;
        }
        found = true;
        break;
      case Canvas.KEY_POUND:
      case Canvas.KEY_NUM5:
        bit = 16;
        pendingAction = 5;
        found = true;
        break;
      case Canvas.KEY_STAR:
      case Canvas.KEY_NUM4:
        bit = 64;
        found = true;
        break;
      case Canvas.KEY_NUM0:
      case Canvas.KEY_NUM1:
        bit = 1;
        pendingAction = 1;
        found = true;
        break;
      case Canvas.KEY_NUM2:
        bit = 4;
        pendingAction = 3;
        found = true;
        break;
      case Canvas.KEY_NUM3:
      case Canvas.KEY_NUM8:
        bit = 2;
        pendingAction = 2;
        found = true;
        break;
      case Canvas.KEY_NUM6:
        bit = 128;
        found = true;
        break;
      case Canvas.KEY_NUM7:
        bit = 256;
        found = true;
        break;
      case Canvas.KEY_NUM9:
        bit = 8;
        pendingAction = 4;
        found = true;
        break;
    }

    if (!found) {
      switch (getGameAction(keyCode)) {
        case Canvas.UP:
          pendingAction = 1;
          bit = 1;
          break;
        case Canvas.LEFT:
          pendingAction = 3;
          bit = 4;
          break;
        case Canvas.DOWN:
          pendingAction = 2;
          bit = 2;
          break;
        case Canvas.RIGHT:
          pendingAction = 4;
          bit = 8;
          break;
        case Canvas.FIRE:
          pendingAction = 5;
          bit = 16;
          break;
        case Canvas.GAME_A:
          pendingAction = 6;
          break;
        case Canvas.GAME_B:
          pendingAction = 7;
          break;
        case Canvas.GAME_C:
          pendingAction = 8;
          break;
        case Canvas.GAME_D:
          pendingAction = 9;
          break;
        default:
          bit = 0;
          break;
      }
    }

    // heldKeys takes every key that is down now, so a key pressed and released within one frame
    // still shows in the next sample.
    keyMask = keyMask | bit;
    heldKeys = heldKeys | keyMask;
    currentAction = pendingAction;
  }

  /**
   * Clears only the released key's bit; heldKeys keeps it until the next sample, while lastKey and
   * currentAction are reset whichever key is released.
   */
  protected final void keyReleased(int keyCode) {
    boolean found = false;
    keyUp = true;
    lastKey = 0;
    currentAction = 0;

    switch (keyCode) {
      case Canvas.KEY_POUND:
      case Canvas.KEY_NUM5:
        // Soft keys set no bit, so there is nothing to clear for them.
        keyMask = keyMask & ~16;
        found = true;
        break;
      case Canvas.KEY_STAR:
      case Canvas.KEY_NUM4:
        keyMask = keyMask & ~64;
        found = true;
        break;
      case Canvas.KEY_NUM0:
      case Canvas.KEY_NUM1:
        keyMask = keyMask & ~1;
        found = true;
        break;
      case Canvas.KEY_NUM2:
        keyMask = keyMask & ~4;
        found = true;
        break;
      case Canvas.KEY_NUM3:
      case Canvas.KEY_NUM8:
        keyMask = keyMask & ~2;
        found = true;
        break;
      case Canvas.KEY_NUM6:
        keyMask = keyMask & ~128;
        found = true;
        break;
      case Canvas.KEY_NUM7:
        keyMask = keyMask & ~256;
        found = true;
        break;
      case Canvas.KEY_NUM9:
        keyMask = keyMask & ~8;
        found = true;
        break;
    }

    if (!found) {
      switch (getGameAction(keyCode)) {
        case Canvas.UP:
          keyMask = keyMask & ~1;
          break;
        case Canvas.LEFT:
          keyMask = keyMask & ~4;
          break;
        case Canvas.DOWN:
          keyMask = keyMask & ~2;
          break;
        case Canvas.RIGHT:
          keyMask = keyMask & ~8;
          break;
        case Canvas.FIRE:
          keyMask = keyMask & ~16;
          break;
      }
    }
  }

  protected void pointerReleased(int x, int y) {
  }

  /**
   * Clears all key state; the action fields keep their values.
   */
  public final void resetInput() {
    latchedKey = 0;
    lastKey = 0;
    heldKeys = 0;
    pendingKey = 0;
    keyMask = 0;
    inputSampled = false;
    sampledKeys = 0;
    keyUp = true;
  }

  // Returns the keys held since the previous sample; sampled once per frame.
  public final int sampleKeys() {
    // Tapping up within one frame leaves keyMask at 0 and heldKeys at 1, so this returns 1 and
    // then restarts from the keys still down.
    if (!inputSampled) {
      sampledKeys = heldKeys;
      heldKeys = keyMask;
      inputSampled = true;
    }

    return sampledKeys;
  }

  private final void layoutSoftKeys() {
    computeSoftKeyY();
  }

  private final void computeSoftKeyY() {
    softKeyY = screenHeight - getFontHeight(-2);
  }

  /**
   * Must be called every frame, from drawGameLayer, because paint clears the labels before each
   * frame.
   */
  public final void setLabels(String left, String right, boolean enabled, int color, boolean hidden) {
    leftLabel = left;
    rightLabel = right;
    labelsEnabled = enabled;
    labelColor = color;
    labelsHidden = hidden;
  }

  private final void clearLabels() {
    leftLabel = null;
    rightLabel = null;
    labelsEnabled = false;
    labelColor = -1;
    labelsHidden = false;
  }

  private final void drawLabels() {
    // Set even when the labels are disabled or hidden, so the soft keys still give their actions.
    hasLeftLabel = leftLabel != null;
    hasRightLabel = rightLabel != null;

    if (labelsEnabled && !labelsHidden) {
      int saveX = clipX;
      int saveY = clipY;
      int saveW = clipWidth;
      int saveH = clipHeight;
      // The bar is drawn over the whole screen whatever clip the game used, and the game's clip is
      // restored afterwards.
      setClipRect(0, 0, screenWidth, screenHeight);

      // A colour of -1 means the labels are drawn without a background bar.
      if (labelColor != -1) {
        graphics.setColor(labelColor);
        graphics.fillRect(0, softKeyY, screenWidth, screenHeight - softKeyY);
      }

      int padX = 1;
      if (leftLabel != null) {
        drawString(leftLabel, padX, softKeyY, Graphics.TOP | Graphics.LEFT, -2);
      }

      if (rightLabel != null) {
        // Right-aligned, one pixel from the right edge.
        drawString(rightLabel,
            screenWidth
                - measureString(-2, rightLabel)
                - padX,
            softKeyY,
            Graphics.TOP | Graphics.LEFT,
            -2);
      }

      setClipRect(saveX, saveY, saveW, saveH);
    }
  }

  public final void writeByte(int value) {
    // The buffer from newRecordBuffer holds 128 bytes; a write past that throws
    // ArrayIndexOutOfBoundsException.
    recordBuffer[recordPos++] = (byte) value;
  }

  public final void writeBoolean(boolean value) {
    writeByte(value ? 1 : 0);
  }

  public final int readUnsignedByte() {
    byte b = recordBuffer[recordPos++];
    // Turns a signed byte into the range 0 to 255: -1 reads as 255.
    return b >= 0 ? b : b + 256;
  }

  public final boolean readBoolean() {
    // Only the value 1 counts as true.
    return readUnsignedByte() == 1;
  }

  /**
   * Returns the first id that an unordered enumeration gives, or -1 when that throws, including
   * when the store is empty.
   */
  private final int getFirstRecordId(RecordStore store) {
    RecordEnumeration enumeration = null;

    try {
      enumeration = store.enumerateRecords(null, null, false);
      int id = enumeration.nextRecordId();
      enumeration.destroy();
      return id;
    } catch (RecordStoreException e) {
      enumeration.destroy();
      return -1;
    }
  }

  /**
   * Opens without creating, so a missing store gives false; the whole first record becomes the
   * buffer, and reading starts at its first byte.
   */
  public final boolean loadRecordStore(String name) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(name, false);
      recordBuffer = store.getRecord(getFirstRecordId(store));
      store.closeRecordStore();
      recordPos = 0;
      return true;
    } catch (RecordStoreException e) {
      closeStore(store);
      return false;
    }
  }

  // A store left open by a failed read or write is closed again.
  private final void closeStore(RecordStore store) {
    try {
      if (store != null)
        store.closeRecordStore();
    } catch (RecordStoreException e) {
    }
  }

  public final void clearRecordBuffer() {
    recordBuffer = null;
    recordPos = 0;
  }

  public final void newRecordBuffer() {
    recordBuffer = new byte[128];
    recordPos = 0;
  }

  /**
   * Keeps a single record: it is added when the store is empty and overwritten otherwise; only the
   * recordPos bytes written so far are saved.
   */
  public final boolean saveRecordStore(String name) {
    boolean saved = false;
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(name, true);
      if (store.getNumRecords() == 0) {
        store.addRecord(recordBuffer, 0, recordPos);
      } else {
        store.setRecord(getFirstRecordId(store), recordBuffer, 0, recordPos);
      }

      store.closeRecordStore();
      saved = true;
    } catch (RecordStoreException e) {
      closeStore(store);
    }

    // The buffer is discarded even when saving fails, so a new save must start with
    // newRecordBuffer. The result says whether the record was written.
    recordBuffer = null;
    recordPos = 0;
    return saved;
  }

  /**
   * When centring is on, 0 means centre in the clip, and any other value is taken as the centre
   * point: a clip from 0 to 176 and text 40 wide give x = 68.
   */
  public final void drawText(String text, int fontId, boolean centerX, int x, boolean centerY, int y) {
    if (centerX) {
      int w = measureString(fontId, text);
      if (x == 0) {
        x = clipX + (clipRight - clipX - w) / 2;
      } else {
        x -= w / 2;
      }
    }

    if (centerY) {
      int h = getFontHeight(fontId);
      if (y == 0) {
        y = clipY + (clipBottom - clipY - h) / 2;
      } else {
        y -= h / 2;
      }
    }

    drawChars(text.toCharArray(), x, y, Graphics.TOP | Graphics.LEFT, fontId);
  }

  /**
   * Centres the same way as drawText, using the sprite's width and height.
   */
  public final void drawTile(TileSprite sprite, int column, int row, boolean centerX, int x, boolean centerY, int y) {
    if (centerX) {
      if (x == 0) {
        x = clipX + (clipRight - clipX - sprite.width) / 2;
      } else {
        x -= sprite.width / 2;
      }
    }

    if (centerY) {
      if (y == 0) {
        y = clipY + (clipBottom - clipY - sprite.height) / 2;
      } else {
        y -= sprite.height / 2;
      }
    }

    sprite.draw(x, y, column, row);
  }

  /**
   * Splits the text at newlines and replaces each '%' with the next argument. A '%' with no
   * argument left is dropped; with null args it is kept as it is. For example, "Score %\nLives %"
   * with {"10", "3"} gives "Score 10" and "Lives 3".
   */
  public final String[] wrapText(StringBuffer buffer, String[] args) {
    int count = 0;

    int i;
    for (i = 0; i < buffer.length(); ++i) {
      if (buffer.charAt(i) == '\n') {
        ++count;
      }
    }

    ++count;
    String[] result = new String[count];
    StringBuffer current = new StringBuffer();
    int index = 0;
    int line = 0;

    for (i = 0; i < buffer.length(); ++i) {
      if (args != null && buffer.charAt(i) == '%') {
        if (index < args.length) {
          current.append(args[index++]);
        }
      } else if (buffer.charAt(i) == '\n') {
        result[line] = current.toString();
        current = new StringBuffer();
        ++line;
      } else {
        current.append(buffer.charAt(i));
      }
    }

    result[line] = current.toString();
    return result;
  }

  public final String[] formatResourceString(int resId, String[] args) {
    // The resource must hold plain text, and args must hold at least as many entries as the text
    // has '%' characters.
    byte[] bytes = readString(resId).getBytes();

    int count = 0;
    int i;
    for (i = 0; i < bytes.length; ++i) {
      if (bytes[i] == 10) {
        ++count;
      }
    }

    ++count;
    String[] result = new String[count];
    StringBuffer current = new StringBuffer();
    int index = 0;
    int line = 0;

    for (i = 0; i < bytes.length + 1; ++i) {
      // A newline added past the end stores the last line; bytes below 32 are dropped, and bytes
      // from 32 to 255 become characters with the same code.
      int b = i < bytes.length ? bytes[i] : '\n';
      if (b < 0) {
        b += 256;
      }

      if (b >= 32 && b <= 256) {
        if (b == 37) {
          current.append(args[index++]);
        } else {
          current.append((char) b);
        }
      }

      if (b == 10) {
        result[line] = new String(current);
        current.setLength(0);
        ++line;
      }
    }

    return result;
  }

  /**
   * Reads the map record and resets the read cursor to its start.
   */
  public void loadMapData(int index) {
    mapReadX = 0;
    mapReadY = 0;
    mapData = readResourceData(index);
    mapReadIndex = 0;
    mapDataLength = mapData.length;
  }

  /**
   * The clip shows only the frame picked: frame 3 draws the image 48 pixels higher. The clip then
   * becomes the full screen, not the clip that was set before.
   */
  public void drawTileAt(int x, int y, int frame) {
    applyClip();
    setClipRect(x, y, mapTile.width, mapTile.height);
    // The image is a vertical strip of 16-pixel frames, and the clip shows only the one picked.
    graphics.drawImage(mapTile.image, x, y - (frame << 4), 0);
    setClipRect(0, 0, screenWidth, screenHeight);
  }

  public byte getCell(int col, int row) {
    byte tile = -1;

    // The column test comes first, so a cell left of and above the map gives outsideTile.
    if (col < 0 || col >= mapWidth || row >= mapRows) {
      tile = outsideTile;
    } else if (row < 0) {
      tile = aboveTile;
    } else {
      int cell = row * mapWidth + col;
      tile = mapCells[cell];
    }

    return tile;
  }

  /**
   * No bounds check: the column and row must lie inside the map.
   */
  public void setCell(int col, int row, byte value) {
    int cell = row * mapWidth + col;
    mapCells[cell] = value;
  }

  /**
   * Scans up from the bottom and fills the first row whose column 0 differs from the value. If
   * rows 8 and 9 of 10 already hold it in column 0, row 7 is filled; if every row does, nothing
   * changes.
   */
  public void fillLastRow(byte value) {
    int y = -1;

    for (int row = mapRows - 1; row >= 0; --row) {
      if (getCell(0, row) != value) {
        y = row;
        break;
      }
    }

    if (y >= 0) {
      for (int col = 0; col < mapWidth; ++col) {
        setCell(col, y, value);
      }
    }
  }

  /**
   * Header bytes 1 and 2 give the map size in 16-pixel units: 20 and 15 give 320 by 240 pixels,
   * and 20 by 15 cells with 16-pixel tiles. The overlay tile is always tileRes + 4.
   */
  public byte[] loadMap(int index, int tileRes) {
    mapTile = getTile(tileRes);
    currentTile = mapTile;
    overlayTile = getTile(tileRes + 4);
    loadMapData(index);
    byte[] data = readResourceData(index);
    mapPixelWidth = data[1] * 16;
    mapPixelHeight = data[2] * 16;
    originalWidth = mapPixelWidth;
    originalHeight = mapPixelHeight;
    scrollWidth = data[1] * 4;
    scrollHeight = data[2] * 4;
    tileWidth = mapTile.width;
    tileHeight = mapTile.height;
    mapWidth = mapPixelWidth / tileWidth;
    mapRows = mapPixelHeight / tileHeight;
    overlayWidth = overlayTile.width;
    mapTileWidth = mapTile.width;
    overlayHeight = overlayTile.height;
    mapTileHeight = mapTile.height;
    // The grid is sized by the header's units, which match the cell count only when the tiles are
    // 16 pixels.
    mapCells = new byte[data[1] * data[2]];

    // Cell data starts after a 44-byte header.
    for (int i = 0; i < mapCells.length; ++i) {
      mapCells[i] = data[i + 44];
    }

    return data;
  }

  public void releaseMapTiles() {
    // Both fields become null, because releaseTileAt returns null.
    mapTile = releaseTileAt(mapTile.resourceId);
    overlayTile = releaseTileAt(overlayTile.resourceId);
    mapCells = null;
  }

  /**
   * Finds the visible cells for a scroll of (startX, startY) and draws them: startX 40 on a
   * 176-pixel screen with 16-pixel tiles covers columns 2 to 13, clamped to the map.
   */
  public void drawMap(int startX, int startY, byte maxTile, boolean small) {
    int viewW = screenWidth;
    int viewH = screenHeight;
    int xEnd = startX + viewW - 1;
    int yEnd = startY + viewH - 1;
    int colStart;
    int colEnd;

    if (tileWidth == 16) {
      colStart = startX >> 4;
      colEnd = xEnd >> 4;
    } else if (tileWidth == 4) {
      colStart = startX >> 2;
      colEnd = xEnd >> 2;
    } else {
      colStart = startX / tileWidth;
      colEnd = xEnd / tileWidth;
    }

    int rowStart;
    int rowEnd;
    if (tileHeight == 16) {
      rowStart = startY >> 4;
      rowEnd = yEnd >> 4;
    } else if (tileHeight == 4) {
      rowStart = startY >> 2;
      rowEnd = yEnd >> 2;
    } else {
      rowStart = startY / tileHeight;
      rowEnd = yEnd / tileHeight;
    }

    if (colStart < 0) {
      colStart = 0;
    }

    if (rowStart < 0) {
      rowStart = 0;
    }

    if (colEnd >= mapWidth) {
      colEnd = mapWidth - 1;
    }

    if (rowEnd >= mapRows) {
      rowEnd = mapRows - 1;
    }

    // Offset of the first visible row, zero or negative, so that a partly scrolled row draws above
    // the top.
    int rowY = rowStart * tileHeight - startY;
    // Render mode 1 uses a vertical strip of tiles: each cell moves the image up by its value
    // times 16, or times 4 when small, and a band clip for each row shows one tile. Cells outside
    // 0 to maxTile are skipped.
    if (mapTile.renderMode == 1) {
      int col = 0;
      int cell = 0;

      int cx = clipX;
      int cy = clipY;
      int cw = clipWidth;
      int ch = clipHeight;
      Image atlas = mapTile.image;
      setClipRect(0, mapOffsetY, viewW, rowY + tileHeight);
      int drawY = rowY + mapOffsetY;

      for (int row = rowStart; row <= rowEnd; ++row) {
        cell = row * mapWidth + colStart;
        col = colStart;
        int drawX = colStart * tileWidth - startX;

        while (col <= colEnd) {
          byte tile = mapCells[cell];
          if (tile >= 0 && tile <= maxTile) {
            if (small) {
              graphics.drawImage(atlas, drawX, drawY - (tile << 2), 0);
            } else {
              graphics.drawImage(atlas, drawX, drawY - (tile << 4), 0);
            }
          }
          ++col;
          ++cell;
          drawX += tileWidth;
        }

        drawY += tileHeight;
        // The band for the next row is cut off at the bottom of the screen.
        if (drawY + tileHeight < viewH) {
          setClipRect(0, drawY, viewW, tileHeight);
        } else {
          setClipRect(0, drawY, viewW, viewH - drawY);
        }
      }

      // The caller's clip is restored after the bands.
      setClipRect(cx, cy, cw, ch);
    } else {
      // Cell value splits into atlas column (high bits) and row (low bits).
      int gridShift = 0;
      int gridMask = 0;
      int row = 0;
      int cell = 0;
      int col = 0;

      // For a grid of 4 columns, cell 13 draws column 3, row 1; any other column count uses the
      // whole value as the column with row 0. This path draws every cell and ignores maxTile and
      // mapOffsetY.
      if (mapTile.gridColumns == 2) {
        gridShift = 1;
        gridMask = 1;
      } else if (mapTile.gridColumns == 4) {
        gridShift = 2;
        gridMask = 3;
      } else if (mapTile.gridColumns == 8) {
        gridShift = 3;
        gridMask = 7;
      }

      for (row = rowStart; row <= rowEnd; ++row) {
        cell = row * mapWidth + colStart;
        int drawX = colStart * tileWidth - startX;

        for (col = colStart; col <= colEnd; ++col) {
          byte tile = mapCells[cell];
          int x = tile >> gridShift;
          int y = tile & gridMask;

          mapTile.draw(drawX, rowY, x, y);
          ++cell;
          drawX += tileWidth;
        }

        rowY += tileHeight;
      }
    }
  }
}
