/**
 * The start screen: the tile map scrolled by the arrow keys, a title, a message and the soft-key
 * labels. Fire plays a track, the left soft key saves the scroll position, the right one leaves.
 */
public class StartCanvas extends TileMapCanvas {
  private int scrollX, scrollY;
  private String title, message, saveLabel, exitLabel;

  public StartCanvas(CMIDlet midlet) {
    super(midlet);
    loadMap(17, 0);
    loadFont(0);
    title = readString(14);
    // Entries 0 to 2 of the string table in record 15.
    saveLabel = readString(0x2000 | 15);
    exitLabel = readString(0x4000 | 15);
    message = readString(0x6000 | 15);

    if (loadRecordStore("scroll")) {
      scrollX = readUnsignedByte();
      scrollY = readUnsignedByte();
      clearRecordBuffer();
    }
  }

  protected void drawGameLayer() {
    int keys = sampleKeys();
    // Key bits: 1 up, 2 down, 4 left, 8 right. The view stays on the map.
    scrollX += ((keys & 8) != 0 ? 4 : 0) - ((keys & 4) != 0 ? 4 : 0);
    scrollY += ((keys & 2) != 0 ? 4 : 0) - ((keys & 1) != 0 ? 4 : 0);
    scrollX = Math.max(0, Math.min(mapPixelWidth - screenWidth, scrollX));
    scrollY = Math.max(0, Math.min(mapPixelHeight - screenHeight, scrollY));

    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    drawMap(scrollX, scrollY, (byte) 3, false);
    drawText(title, 0, true, 0, false, 4);
    drawMultilineString(message, screenWidth / 2, screenHeight / 2, -1, 0x000080, 0xffffff);
    setLabels(saveLabel, exitLabel, true, 0x404040, false);

    if (prevAction == 5) {
      requestTrack(140);
    } else if (prevAction == 10) {
      newRecordBuffer();
      writeByte(scrollX);
      writeByte(scrollY);
      saveRecordStore("scroll");
    } else if (prevAction == 11) {
      stopLoop();
      stopAllTracks();
      midlet.notifyDestroyed();
    }

    updateSound();
  }
}
