/*
 * Saves a byte and two booleans through the record buffer and reads them back in the same order.
 * It then checks that a second save replaces the data and that a missing store loads as false.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RecordTest {
  @Test
  public void savesAndLoadsTheFirstRecord() throws Exception {
    Emulator canvas = Emulator.canvas();
    canvas.newRecordBuffer();
    canvas.writeByte(200);
    canvas.writeBoolean(true);
    canvas.writeBoolean(false);
    canvas.saveRecordStore("test");

    assertTrue(canvas.loadRecordStore("test"));
    // 200 comes back as 200 rather than -56, because the byte is read unsigned.
    assertEquals(200, canvas.readUnsignedByte());
    assertTrue(canvas.readBoolean());
    assertFalse(canvas.readBoolean());
    canvas.clearRecordBuffer();

    // A second save replaces the first record.
    canvas.newRecordBuffer();
    canvas.writeByte(7);
    canvas.saveRecordStore("test");
    assertTrue(canvas.loadRecordStore("test"));
    assertEquals(7, canvas.readUnsignedByte());

    assertFalse(canvas.loadRecordStore("missing"));
  }
}
