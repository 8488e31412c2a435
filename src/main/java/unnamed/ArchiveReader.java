package unnamed;

import com.ea.simsdj.main;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.rms.RecordStore;

/*
 * Kind 1 reads, kind 2 writes. The reader takes a jar resource of that name, else record 1 of the
 * RecordStore of that name, whole into a buffer. The writer collects writes and stores them as
 * record 1 at close.
 */
public final class ArchiveReader {
  public main midlet;
  public int kind;
  public byte[] buffer;
  public int pos;
  public RecordStore store;
  public ByteArrayOutputStream out;

  public final void init(main porg, int k) {
    this.midlet = porg;
    this.kind = k;
  }

  /* The name is text id of the layout the engine holds. */
  public final boolean open(int id) {
    TextLayout l = this.midlet.engine.screen;
    return open(l.textData, l.textOffsets[id]);
  }

  public final boolean open(byte[] name, int off) {
    // Closing first saves any writer still open into its store before another name is opened.
    close();
    int n = 0;
    // The name must end with a zero byte inside the array. This scan runs before the try, so
    // nothing here is caught.
    while (name[off + n] != 0) {
      n++;
    }
    String s = new String(name, off, n);
    try {
      if (this.kind == 2) {
        this.store = RecordStore.openRecordStore(s, true);
        this.out = new ByteArrayOutputStream();
        return true;
      }
      // A jar resource takes precedence over a record store of the same name.
      InputStream in = getClass().getResourceAsStream("/" + s);
      if (in == null) {
        RecordStore rs = RecordStore.openRecordStore(s, false);
        this.buffer = rs.getRecord(1);
        rs.closeRecordStore();
      } else {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] t = new byte[1024];
        for (int r; (r = in.read(t)) > 0; ) {
          o.write(t, 0, r);
        }
        in.close();
        this.buffer = o.toByteArray();
      }
      this.pos = 0;
      // RecordStore.getRecord gives null for a record holding no data, so an empty record opens as
      // false.
      return this.buffer != null;
    } catch (Exception e) {
      // A missing store or a missing record 1 also ends here, as false.
      return false;
    }
  }

  public final boolean read(byte[] b, int n) {
    return read(b, 0, n);
  }

  public final boolean read(byte[] b, int off, int n) {
    // A short read copies nothing and leaves pos where it was.
    if (this.buffer == null || this.pos + n > this.buffer.length) {
      return false;
    }
    System.arraycopy(this.buffer, this.pos, b, off, n);
    this.pos += n;
    return true;
  }

  /* Reads the rest, at most max bytes; returns the count, 0 on failure. */
  public final int readAll(byte[] b, int max) {
    if (this.buffer == null) {
      return 0;
    }
    // At the end of the buffer n is 0, and the read below copies nothing.
    int n = Math.min(max, this.buffer.length - this.pos);
    read(b, 0, n);
    return n;
  }

  public final void write(byte[] b, int n) {
    this.out.write(b, 0, n);
  }

  /**
   * Little-endian, low byte first: v = 0x01020304 puts 04 03 02 01 at p..p+3. Returns the 4 bytes
   * it wrote.
   */
  public final int writeInt(byte[] b, int p, int v) {
    b[p] = (byte) v;
    b[p + 1] = (byte) (v >> 8);
    b[p + 2] = (byte) (v >> 16);
    b[p + 3] = (byte) (v >> 24);
    return 4;
  }

  public final void close() {
    try {
      if (this.store != null) {
        byte[] b = this.out.toByteArray();
        // The first record added to a new store gets id 1, so later closes overwrite that same
        // record.
        if (this.store.getNumRecords() == 0) {
          this.store.addRecord(b, 0, b.length);
        } else {
          this.store.setRecord(1, b, 0, b.length);
        }
        this.store.closeRecordStore();
      }
    } catch (Exception e) {
    }
    // The fields are cleared even when saving threw, so a failed save is never retried.
    this.store = null;
    this.out = null;
    this.buffer = null;
  }
}
