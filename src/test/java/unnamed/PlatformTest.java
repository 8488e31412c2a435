package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class PlatformTest {
  /** A 20x20 white image drawn into through a Canvas2 whose clip is (5, 5, 10, 10). */
  static Image target(Canvas2 c) {
    // createImage gives a mutable, all-white image.
    Image im = Image.createImage(20, 20);
    c.graphics = im.getGraphics();
    // The clip goes into Canvas2's own rectangle, not into the Graphics.
    c.clip.x = c.clip.y = 5;
    c.clip.width = c.clip.height = 10;
    return im;
  }

  static int[] pixels(Image im) {
    int[] p = new int[im.getWidth() * im.getHeight()];
    im.getRGB(p, 0, im.getWidth(), 0, 0, im.getWidth(), im.getHeight());
    return p;
  }

  static GlyphImage glyph(int... argb) {
    GlyphImage g = new GlyphImage();
    // A one-row image that keeps its alpha.
    g.data = Image.createRGBImage(argb, argb.length, 1, true);
    g.width = argb.length;
    g.height = 1;
    return g;
  }

  static int bit(Canvas2 c, int code) {
    // Each keyMap row holds {key code, bit}. An unmapped code gives 0.
    for (int i = 0; i < c.keyCount; i++) {
      if (c.keyMap[i][0] == code) return c.keyMap[i][1];
    }
    return 0;
  }

  /** Sound is switched on in the start menus, saved in store 905 at exit and read back at the next start. */
  @Test public void settingsComeBackAfterRestart() throws Exception {
    DjScreen g = Play.start();
    assertEquals(0, g.state[5]);
    Play.press(Play.FIRE);
    Play.menu(3);
    // FIRE in menu 3 turns sound on (state[5] becomes 1).
    Play.press(Play.FIRE);
    assertEquals(1, g.state[5]);
    g = Play.restart();
    assertEquals(1, g.state[5]);
    assertTrue(g.screen.soundEnabled);
  }

  /** Digits win over game actions (2 4 6 8 stay digits); arrows, fire, star, pound, clear and soft keys. */
  @Test public void keyCodesMapToGameBits() throws Exception {
    Play.start();
    Canvas2 c = new Canvas2();
    c.init(Play.midlet);
    int[] codes = {Play.UP, Play.DOWN, Play.RIGHT, Play.LEFT, Play.FIRE, '0', '2', '5', '9', '*', '#', -8, Play.SOFT1, Play.SOFT2};
    // Digit d maps to 32 << d: '5' gives 1024, '9' gives 16384. '*' and '#' follow as 32 << 10 and
    // 32 << 11.
    int[] bits = {1, 2, 4, 8, 16, 32, 128, 1024, 16384, 32768, 0x10000, 0x1000000, 0x20000, 0x40000};
    for (int i = 0; i < codes.length; i++) assertEquals("code " + codes[i], bits[i], bit(c, codes[i]));
    assertEquals(0, bit(c, 'a'));
  }

  /** Every primitive is cut to the stored clip: pixels outside it stay white. */
  @Test public void primitivesStayInsideClip() throws Exception {
    Play.start();
    Canvas2 c = new Canvas2();
    c.font = javax.microedition.lcdui.Font.getDefaultFont();
    Image im = target(c);
    c.drawString(0, 0, "WWWW".getBytes(), 4, 0);
    c.drawLine(0, 2, 19, 2, 0);
    c.drawLine(0, 0, 19, 19, 0);
    int[] red = new int[20];
    Arrays.fill(red, 0xffff0000);
    GlyphImage img = glyph(red);
    c.drawImage(img, 255, rect(0, 0, 20, 1), new DrawOffset(), false);
    c.drawImage(img, 204, rect(0, 19, 20, 1), new DrawOffset(), true);
    c.drawRect(0, 0, 20, 20, 0xff0000, 0xff0000);
    int[] p = pixels(im);
    for (int y = 0; y < 20; y++) {
      for (int x = 0; x < 20; x++) {
        boolean in = x >= 5 && x < 15 && y >= 5 && y < 15;
        if (!in) assertEquals("pixel " + x + "," + y, 0xffffffff, p[y * 20 + x]);
      }
    }
    // (10, 6) lies inside the clip, so the red there shows drawing inside still happens.
    assertEquals(0xffff0000, p[6 * 20 + 10]);
  }

  static ClipRect rect(int x, int y, int w, int h) {
    ClipRect r = new ClipRect();
    r.x = x;
    r.y = y;
    r.width = w;
    r.height = h;
    return r;
  }

  /** A frame drawn at alpha 204 blends 80 % of its colour over the screen; mirroring swaps its pixels. */
  @Test public void alphaFramesBlendAndMirror() throws Exception {
    Play.start();
    Canvas2 c = new Canvas2();
    Image im = target(c);
    Graphics g = im.getGraphics();
    // Black under the frames, so a blended channel reads as its share of 255.
    g.setColor(0);
    g.fillRect(0, 0, 20, 20);
    GlyphImage img = glyph(0xffff0000, 0xff0000ff);
    // Mirrored, so blue lands at x 6 and red at x 7. At alpha 204 each channel is 255 * 0.8 = 204,
    // within 2.
    c.drawImage(img, 204, rect(6, 6, 2, 1), new DrawOffset(), true);
    // At alpha 255 the mirrored pixels are copied unblended.
    c.drawImage(img, 255, rect(6, 8, 2, 1), new DrawOffset(), true);
    int[] p = pixels(im);
    assertEquals(204, p[6 * 20 + 6] & 255, 2);
    assertEquals(0, p[6 * 20 + 6] >> 16 & 255);
    assertEquals(204, p[6 * 20 + 7] >> 16 & 255, 2);
    assertEquals(0xff0000ff, p[8 * 20 + 6]);
    assertEquals(0xffff0000, p[8 * 20 + 7]);
  }

  /** The mix DjScreen builds plays at the mix tempo (70 BPM): its sequence lasts musicLength ms. */
  @Test public void musicPlaysAtTheMixTempo() throws Exception {
    DjScreen g = Play.start();
    g.screen.soundEnabled = true;
    g.picks = new int[] {0, 0, 0, 0};
    g.tempoIndex = 0;
    g.playMix(false);
    assertTrue(g.screen.isMusicPlaying());
    // MicroEmulator's MIDI player keeps the parsed file in a private field
    java.lang.reflect.Field f = g.screen.canvas.player.getClass().getDeclaredField("sequence");
    f.setAccessible(true);
    // Microseconds are turned into ms, and must match within 5 ms.
    assertEquals(g.musicLength, ((javax.sound.midi.Sequence) f.get(g.screen.canvas.player)).getMicrosecondLength() / 1000, 5);
    g.screen.stopSound();
  }

  /** open(id) opens the file whose name is text id: the pack of resource 0 and the language file. */
  @Test public void filesAreNamedByTexts() throws Exception {
    TextLayout l = Play.start().screen;
    ArchiveReader r = new ArchiveReader();
    r.init(Play.midlet, 1);
    byte[] b = new byte[35895];
    // A file's text id is 837 plus the low 7 bits of its resInfo. The language file also adds the
    // language index.
    assertTrue(r.open((l.resInfo[0] & 127) + 837));
    assertTrue(r.readAll(b, b.length) > 0);
    // The high 16 bits give the entry's offset in the pack.
    int off = l.resInfo[0] >> 16 & 65535;
    assertEquals('P', b[off + 5]);
    assertEquals('N', b[off + 6]);
    assertTrue(r.open((l.resInfo[136] & 127) + 837 + l.language));
    int n = r.readAll(b, b.length);
    assertTrue(n > 0);
    assertArrayEquals(Arrays.copyOf(l.textData, n), Arrays.copyOf(b, n));
    r.close();
    // Text 146 names no file.
    assertFalse(r.open(146));
  }
}
