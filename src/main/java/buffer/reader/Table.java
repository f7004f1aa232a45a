/*
 * Reads a table from a ByteBuffer: init finds the vtable through the signed offset stored at the
 * table position, and fieldOffset returns the offset held in a vtable slot.
 */
package buffer.reader;

import app.core.CommandUtils;

import java.nio.ByteBuffer;

public class Table {
  public ByteBuffer buffer;
  public int position;
  public int vtable;
  public int vtableSize;

  public Table() {
    if (CommandUtils.instance == null) {
      CommandUtils.instance = new CommandUtils();
    }
  }

  public final void init(int i, ByteBuffer byteBuffer) {
    this.buffer = byteBuffer;
    if (byteBuffer != null) {
      this.position = i;
      // The vtable lies at a signed offset stored at the table position.
      this.vtable = i - byteBuffer.getInt(i);
      this.vtableSize = this.buffer.getShort(this.vtable);
      return;
    }
    this.position = 0;
    this.vtable = 0;
    this.vtableSize = 0;
  }

  /**
   * A slot at or beyond vtableSize gives 0, so after init with a null buffer every non-negative
   * slot gives 0.
   */
  public final int fieldOffset(int i) {
    return i < this.vtableSize ? (int) this.buffer.getShort(this.vtable + i) : 0;
  }
}
