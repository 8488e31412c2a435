package unnamed;

import javax.microedition.lcdui.Image;

/* A decoded image; data is null until Canvas2.decodeGlyph fills it. */
public final class GlyphImage {
  /**
   * Stays null when decoding has not filled it.
   */
  public Image data;
  public int width;
  public int height;
}
