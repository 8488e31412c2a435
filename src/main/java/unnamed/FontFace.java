package unnamed;

/*
 * A bitmap font (ids 119..122) or a sprite frame set (123..135): the image of the same id plus the
 * descriptor in resource 917 + (id - 119), little-endian: u16 frameCount, u16 lineHeight, per frame
 * u16 x, y, w, h and s16 dx, dy (draw offset from the anchor); fonts then have u8 charToFrame[256]
 * (255 = no glyph) and u8 letterSpacing.
 */
public final class FontFace {
  public int id;
  public int state;
  public int frameCount;
  public int lineHeight;
  public int alpha = 255;
  public short[] frames;
  public byte[] charMap;
  public int spacing;

  public final boolean load(int rid, TextLayout l, boolean gn) {
    // Once loaded, a second call keeps the first id and changes nothing.
    if (this.state != 0) {
      return true;
    }
    this.id = rid;
    // The descriptor is rid + 798: 119 reads 917, 135 reads 933.
    if (!l.loadResource(rid + 798)) {
      return false;
    }
    byte[] b = l.resData;
    int p = l.resOffset;
    this.frameCount = l.readShort(b, p);
    this.lineHeight = l.readShort(b, p + 2);
    p += 4;
    // Six shorts per frame: x, y, w, h, dx, dy.
    this.frames = new short[this.frameCount * 6];
    for (int i = 0; i < this.frames.length; i++, p += 2) {
      this.frames[i] = (short) l.readShort(b, p);
    }
    // Only ids 119-122 are fonts carrying a char map and spacing.
    if (rid <= 122) {
      this.charMap = new byte[256];
      System.arraycopy(b, p, this.charMap, 0, 256);
      this.spacing = b[p + 256] & 255;
    }
    // The metrics are copied out first: decoding may load another pack.
    GlyphImage img = l.images[rid];
    if (img.data == null && !l.decodeImage(rid, img, gn)) {
      return false;
    }
    this.state = 1;
    return true;
  }

  /**
   * Only the image is released; the frames stay, and state 0 makes the next load read everything
   * again.
   */
  public final void release(TextLayout l) {
    if (l.images[this.id] != null) {
      l.canvas.releaseImage(l.images[this.id]);
    }
    this.state = 0;
  }

  /* With flip the frame is mirrored around the anchor x. */
  public final void drawFrame(int x, int y, int frame, boolean flip, TextLayout l) {
    int p = frame * 6;
    int w = this.frames[p + 2];
    ClipRect r = l.clipRect;
    // Mirrored, dx is measured leftwards, so the box ends at x - dx.
    r.x = flip ? x - this.frames[p + 4] - w : x + this.frames[p + 4];
    r.y = y + this.frames[p + 5];
    r.width = w;
    r.height = this.frames[p + 3];
    l.drawOffset.x = this.frames[p];
    l.drawOffset.y = this.frames[p + 1];
    if (flip) {
      l.drawRegionMirrored(this.id, this.alpha, r, l.drawOffset);
    } else {
      l.drawRegion(this.id, this.alpha, r, l.drawOffset);
    }
  }

  public final void drawString(int x, int y, byte[] s, TextLayout l) {
    for (int i = 0; s[i] != 0; i++) {
      // Bytes mapped to 255 have no glyph and take no width.
      int f = this.charMap[s[i] & 255] & 255;
      if (f != 255) {
        drawFrame(x, y, f, false, l);
        x += this.frames[f * 6 + 2] + this.spacing;
      }
    }
  }

  /* Glyph widths with letter spacing between glyphs, none after the last. */
  public final int stringWidth(byte[] s, int off) {
    int w = 0;
    for (int i = off; s[i] != 0; i++) {
      int f = this.charMap[s[i] & 255] & 255;
      if (f != 255) {
        w += this.frames[f * 6 + 2] + this.spacing;
      }
    }
    // Glyphs 5 and 6 wide with spacing 1 give 5 + 1 + 6 + 1 - 1 = 12.
    return w > 0 ? w - this.spacing : 0;
  }
}
