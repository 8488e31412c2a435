package unnamed;

import com.ea.simsdj.main;
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/*
 * Platform side of TextLayout: draws into the Graphics main sets on each paint, always inside clip
 * and at top-left positions (TextLayout resolves its own anchors), maps key codes to game bits,
 * decodes images and plays sound through one MMAPI player.
 */
public final class Canvas2 {
  public main midlet;
  public Graphics graphics;
  public ClipRect clip = new ClipRect();
  public int screenWidth;
  public int screenHeight;
  public Font font;
  public int[] rgb = new int[0];
  /* Pairs of {key code, game bit}. */
  public int[][] keyMap;
  public int keyCount;
  public boolean flag;
  public Player player;
  /* 2 while music started by playMusic plays, 0 once stopped (DjScreen also clears it at the end). */
  public int playState;
  /* Non-zero after playMusic until isMusicPlaying has seen the player running. */
  public int pendingFrames;

  public final void init(main porg) {
    this.midlet = porg;
    Canvas c = porg.gameCanvas;
    this.screenWidth = c.getWidth();
    this.screenHeight = c.getHeight();
    this.font = Font.getDefaultFont();
    this.keyMap = new int[255][];
    this.keyCount = 0;
    // Only codes -127..127 are mapped, hence 255 slots. Code 0 is skipped.
    for (int k = -127; k < 128; k++) {
      int b = k == 0 ? 0 : keyBit(c, k);
      if (b != 0) {
        this.keyMap[this.keyCount++] = new int[] {k, b};
      }
    }
  }

  /* Digits come before game actions, so 2/4/6/8 stay digits. */
  private int keyBit(Canvas c, int k) {
    if (k >= Canvas.KEY_NUM0 && k <= Canvas.KEY_NUM9) {
      // Digit n gives 0x20 << n: 0 gives 0x20, 5 gives 0x400, 9 gives 0x4000.
      return 0x20 << (k - Canvas.KEY_NUM0);
    }
    if (k == Canvas.KEY_STAR) {
      return 0x8000;
    }
    if (k == Canvas.KEY_POUND) {
      return 0x10000;
    }
    // These fixed codes are tested before getGameAction can claim them. Board selects on 0x20000
    // and goes back on 0x40000.
    if (k == -8) {
      return 0x1000000;
    }
    if (k == -6) {
      return 0x20000;
    }
    if (k == -7) {
      return 0x40000;
    }
    switch (c.getGameAction(k)) {
      case Canvas.UP:
        return 1;
      case Canvas.DOWN:
        return 2;
      case Canvas.RIGHT:
        return 4;
      case Canvas.LEFT:
        return 8;
      case Canvas.FIRE:
        return 16;
    }
    return 0;
  }

  public final ClipRect createClipRect() {
    return new ClipRect();
  }

  public final DrawOffset createDrawOffset() {
    return new DrawOffset();
  }

  public final GlyphImage createImage() {
    return new GlyphImage();
  }

  public final boolean decodeGlyph(byte[] b, int off, int len, GlyphImage img) {
    try {
      img.data = Image.createImage(b, off, len);
    } catch (Exception e) {
      return false;
    }
    img.width = img.data.getWidth();
    img.height = img.data.getHeight();
    return true;
  }

  public final void releaseImage(GlyphImage img) {
    img.data = null;
  }

  /* Nothing here depends on the loaded pack. */
  public final void packChanged() {
  }

  private Graphics clipped() {
    // Every draw call first reapplies clip, so a change to clip takes effect on the next draw.
    this.graphics.setClip(this.clip.x, this.clip.y, this.clip.width, this.clip.height);
    return this.graphics;
  }

  /* Copies the dst-sized region at src to dst; below alpha 255 through an ARGB copy with the
     alpha scaled (MicroEmulator's drawRGB neither clips nor blends, so the copy is an Image). */
  public final void drawImage(GlyphImage img, int alpha, ClipRect dst, DrawOffset src, boolean mirror) {
    int w = dst.width;
    int h = dst.height;
    Image m = img.data;
    int x = src.x;
    int y = src.y;
    if (alpha < 255) {
      // The buffer only grows and is reused across calls.
      if (this.rgb.length < w * h) {
        this.rgb = new int[w * h];
      }
      int[] p = this.rgb;
      m.getRGB(p, 0, w, x, y, w, h);
      for (int i = 0; i < w * h; i++) {
        // Only the pixel alpha is scaled: 255 at alpha 128 gives 128, and the colour bits are
        // kept.
        p[i] = ((p[i] >>> 24) * alpha / 255) << 24 | (p[i] & 0xffffff);
      }
      m = Image.createRGBImage(p, w, h, true);
      // The ARGB copy holds just the region, so the source now starts at 0, 0.
      x = y = 0;
    }
    clipped().drawRegion(m, x, y, w, h, mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, dst.x, dst.y, Graphics.TOP | Graphics.LEFT);
  }

  /* Built-in font; the id is not used, there is one. */
  public final int fontHeight(int id) {
    return this.font.getHeight();
  }

  private String text(byte[] s, int off, int len) {
    char[] c = new char[len];
    for (int i = 0; i < len; i++) {
      // Each byte becomes the char of the same value, 0-255.
      c[i] = (char) (s[off + i] & 255);
    }
    return new String(c);
  }

  public final void drawString(int x, int y, byte[] s, int len, int color) {
    Graphics g = clipped();
    g.setFont(this.font);
    g.setColor(color);
    g.drawString(text(s, 0, len), x, y, Graphics.TOP | Graphics.LEFT);
  }

  public final int stringWidth(byte[] s, int off, int len) {
    return this.font.stringWidth(text(s, off, len));
  }

  public final void setColor(int color) {
    this.graphics.setColor(color);
  }

  /* A line from (x1, y1) to (x2, y2). */
  public final void drawLine(int x1, int y1, int x2, int y2, int color) {
    Graphics g = clipped();
    g.setColor(color);
    g.drawLine(x1, y1, x2, y2);
  }

  /* A filled box with a 1-pixel border. */
  public final void drawRect(int x, int y, int w, int h, int fill, int border) {
    Graphics g = clipped();
    g.setColor(fill);
    g.fillRect(x, y, w, h);
    g.setColor(border);
    // Drawn 1 px smaller, so the border covers the same pixels as the fill.
    g.drawRect(x, y, w - 1, h - 1);
  }

  public final int initialSeed() {
    // Only the low 32 bits of the time are kept.
    return (int) System.currentTimeMillis();
  }

  public final boolean checkFeature() {
    return true;
  }

  public final boolean checkSupport() {
    return canShare();
  }

  private void copy(String s, byte[] b) {
    // null copies as an empty string. The text is cut to leave room for the closing zero, so b
    // needs at least one byte.
    int n = s == null ? 0 : Math.min(s.length(), b.length - 1);
    for (int i = 0; i < n; i++) {
      b[i] = (byte) s.charAt(i);
    }
    b[n] = 0;
  }

  public final void readDeviceInfo(byte[] b) {
    copy(System.getProperty("microedition.platform"), b);
  }

  /* First the application's own attribute (MicroEmulator answers an app property named
     microedition.locale with the JVM locale, so it has a name of its own), then the device locale. */
  public final boolean readLocale(byte[] b, boolean first) {
    String s = first ? this.midlet.getAppProperty("Locale") : System.getProperty("microedition.locale");
    if (s == null) {
      return false;
    }
    copy(s, b);
    return true;
  }

  /* Vibration, in ms. */
  public final void vibrate(int ms) {
    Display.getDisplay(this.midlet).vibrate(ms);
  }

  public final void compact() {
    System.gc();
  }

  /* Sound never stops the game: without an audio device it just does not play. */
  private boolean start(byte[] b, int off, int len, int type, boolean loop) {
    stopSound();
    try {
      // Type 1 plays as MIDI, any other type as WAV.
      this.player = Manager.createPlayer(new ByteArrayInputStream(b, off, len), type == 1 ? "audio/midi" : "audio/x-wav");
      if (loop) {
        this.player.setLoopCount(-1);
      }
      this.player.start();
      return true;
    } catch (Exception e) {
      // This also drops a player that was created but failed to start.
      stopSound();
      return false;
    }
  }

  public final void playSound(int id, byte[] b, int size, int type) {
    start(b, 0, size, type, false);
  }

  public final boolean playData(byte[] b, int off, int len) {
    return start(b, off, len, 1, false);
  }

  /* Java's sequencer takes tempo only from track 0; DjScreen writes it into the sample tracks, so
     the first tempo event after track 0 is copied to its front. */
  public final boolean playMusic(byte[] b, int len, boolean loop, int type) {
    // t is the end of track 0: its data starts at 22, and its length is read only from bytes
    // 20-21, so it must fit in 16 bits.
    int t = 22 + ((b[20] & 255) << 8 | b[21] & 255);
    // i + 5 < len makes sure all six bytes of the tempo event are inside the data.
    for (int i = t; i + 5 < len; i++) {
      if (b[i] == -1 && b[i + 1] == 81 && b[i + 2] == 3) {
        byte[] m = new byte[len + 7];
        // Seven bytes go in at offset 22: a zero delta time, left 0 by new, then the six-byte
        // tempo event.
        System.arraycopy(b, 0, m, 0, 22);
        System.arraycopy(b, i, m, 23, 6);
        System.arraycopy(b, 22, m, 29, len - 22);
        // The new length is the old one plus 7, which equals t - 15: a length of 10 gives t 32 and
        // a new length of 17.
        m[20] = (byte) ((t - 15) >> 8);
        m[21] = (byte) (t - 15);
        b = m;
        len += 7;
        break;
      }
    }
    if (!start(b, 0, len, type, loop)) {
      return false;
    }
    this.playState = 2;
    this.pendingFrames = 1;
    return true;
  }

  public final boolean isMusicPlaying() {
    if (this.player == null || this.player.getState() != Player.STARTED) {
      return false;
    }
    this.pendingFrames = 0;
    return true;
  }

  public final void stopSound() {
    if (this.player != null) {
      this.player.close();
      this.player = null;
    }
    this.playState = 0;
    this.pendingFrames = 0;
  }

  public final boolean canShare() {
    return true;
  }

  public final boolean shareGame() {
    return share(String.valueOf(this.midlet.getAppProperty("MIDlet-Name")));
  }

  /* The mix name, the four samples and the rating as the text of a message. */
  public final boolean shareMix(byte[] name, int[] picks, int rating) {
    StringBuffer s = new StringBuffer();
    // The name ends at its zero byte.
    for (int i = 0; name[i] != 0; i++) {
      s.append((char) (name[i] & 255));
    }
    for (int i = 0; i < picks.length; i++) {
      // The first pick follows a space and the rest follow dashes, for example "name 3-7-1-4 5".
      s.append(i == 0 ? ' ' : '-').append(picks[i]);
    }
    return share(s.append(' ').append(rating).toString());
  }

  /* Hands an sms: URL with the text to the platform; true once it took the request. */
  private boolean share(String text) {
    StringBuffer u = new StringBuffer("sms:?body=");
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') {
        u.append(c);
      } else {
        // Each other char becomes %hh of its low byte: a space gives %20.
        u.append('%').append(Integer.toHexString(0x100 | c & 255).substring(1));
      }
    }
    try {
      this.midlet.platformRequest(u.toString());
      // True only means platformRequest did not throw.
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public final void shutdown() {
    stopSound();
  }
}
