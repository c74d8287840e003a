import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tile image cut into a grid of equal frames: its own image, or a region of a shared atlas.
 */
public class TileSprite {
  private TileMapCanvas canvas;
  public int width, height; // one frame
  public Image image;
  private int srcX, srcY;
  public int resourceId;
  public int atlasId;
  public int renderMode; // 1: an own image of one column, drawn by drawMap as a strip
  public int gridColumns;

  // w and h are the whole image, or the atlas region; the grid is 1 << columnShift columns by
  // 1 << rowShift rows.
  public TileSprite(TileMapCanvas canvas, int w, int h, int ox, int oy, int columnShift,
      int rowShift, Image image, int srcX, int srcY, boolean hasAlpha, int resourceId, int atlasId,
      boolean lossless) {
    this.canvas = canvas;
    width = w >> columnShift;
    height = h >> rowShift;
    this.image = image;
    this.srcX = srcX;
    this.srcY = srcY;
    this.resourceId = resourceId;
    this.atlasId = atlasId;
    gridColumns = 1 << columnShift;
    renderMode = atlasId == -1 && columnShift == 0 ? 1 : 0;
  }

  // Draws frame (column, row) with its top-left at x, y, inside the canvas clip.
  public void draw(int x, int y, int column, int row) {
    Graphics g = canvas.graphics;
    g.clipRect(x, y, width, height);
    g.drawImage(image, x - srcX - column * width, y - srcY - row * height,
        Graphics.TOP | Graphics.LEFT);
    canvas.applyClip();
  }
}
