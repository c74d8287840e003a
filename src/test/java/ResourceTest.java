/*
 * Reads records of each kind from the resource data: plain bytes, bytes kept in a separate file,
 * and records with no data. It also reads strings, string-table entries picked by high bits of the
 * index, and format strings whose % marks are filled from arguments and split at newlines.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ResourceTest {
  @Test
  public void readsEachRecordKind() throws Exception {
    Emulator canvas = Emulator.canvas();
    assertArrayEquals(new byte[] {1, 2, 3, 4}, canvas.readResourceData(9));
    // Record 10 keeps its data in /r0012.bin.
    assertArrayEquals(new byte[] {10, 20, 30}, canvas.readResourceData(10));
    // Record 11 has no data; read as a string it also gives null.
    assertNull(canvas.readResourceData(11));

    // A banked index drops bit 12 and adds the bank offset.
    canvas.setBankOffset(5);
    // 0x1004 loses bit 12 and gains the offset: 4 + 5 = 9, the record read first.
    assertArrayEquals(new byte[] {1, 2, 3, 4}, canvas.readResourceData(0x1000 | 4));
  }

  @Test
  public void readsStringsAndTableEntries() throws Exception {
    Emulator canvas = Emulator.canvas();
    assertEquals("TILE MAP", canvas.readString(14));
    // 0x2000, 0x4000 and 0x6000 pick successive entries of record 15's table; 0x6000 gives the
    // two-line third entry.
    assertEquals("SAVE", canvas.readString(0x2000 | 15));
    assertEquals("ARROWS SCROLL\nFIRE PLAYS MUSIC", canvas.readString(0x6000 | 15));
    assertNull(canvas.readString(11));
    assertNull(canvas.readString(12));
    assertNull(canvas.readString(13));
  }

  @Test
  public void fillsMarksAndSplitsLines() throws Exception {
    Emulator canvas = Emulator.canvas();
    String[] args = {"1", "2"};
    // Record 16 reads as "X % Y %\nDONE": each % takes the next argument and the newline splits
    // the result into two strings.
    assertArrayEquals(new String[] {"X 1 Y 2", "DONE"}, canvas.formatResourceString(16, args));
    StringBuffer text = new StringBuffer(canvas.readString(16));
    assertArrayEquals(new String[] {"X 1 Y 2", "DONE"}, canvas.wrapText(text, args));
    // Marks past the arguments are dropped; with no arguments they stay as text.
    assertArrayEquals(new String[] {"X 1 Y ", "DONE"}, canvas.wrapText(text, new String[] {"1"}));
    assertArrayEquals(new String[] {"X % Y %", "DONE"}, canvas.wrapText(text, null));
  }
}
