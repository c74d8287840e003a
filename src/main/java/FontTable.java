import javax.microedition.lcdui.Font;

/**
 * The game's fonts: system fonts -1 and -2 (the soft-key font), and the glyph grids of bitmap
 * fonts 0 to 2. Results come back through the static fields.
 */
public class FontTable {
  public static Font font;
  public static int fontColor;
  public static int glyphColumn, glyphRow;

  public static void selectFont(int id) {
    font = Font.getFont(Font.FACE_SYSTEM, id == -2 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
        Font.SIZE_SMALL);
    fontColor = 0xffffff;
  }

  // Bitmap fonts 0 to 2 are tiles 6 to 8 of resource.bin.
  public static int fontTile(int id) {
    return 6 + id;
  }

  // Each glyph image is an 8 by 8 grid of characters 32 to 95 in order, row by row; lower case
  // shares the upper case glyphs and anything else shows as a space.
  public static void selectGlyph(char c, int id) {
    int i = c >= 'a' && c <= 'z' ? c - 64 : c - 32;
    if (i < 0 || i > 63) {
      i = 0;
    }

    glyphColumn = i & 7;
    glyphRow = i >> 3;
  }
}
