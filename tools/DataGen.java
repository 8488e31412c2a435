import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/*
 * Writes the placeholder data files (init.dat, packs p0.., language file "lang") that TextLayout
 * reads. Run from the project root: java tools/DataGen.java src/main/resources
 * Layouts follow TextLayout.init/loadLanguage/loadResource; all TextLayout data is little-endian,
 * MIDI is big-endian. Images are plain-colour PNGs, texts are their ids.
 */
public class DataGen {
  static final int PACK_MAX = 11357, INIT_TEXT = 35895, INIT_TEXT_SIZE = 687;
  static byte[][] res = new byte[1071][];
  static int[] parts = new int[1071];

  // frame counts of image strips (drawFrame callers): id, frames
  static final int[] FRAMES = {0, 3, 1, 3, 5, 3, 12, 2, 14, 4, 17, 2, 20, 3, 21, 6, 22, 2, 23, 3, 56, 2, 57, 7,
      58, 6, 59, 6, 85, 6, 86, 2, 90, 4, 91, 5, 92, 7, 93, 7, 94, 7, 95, 7, 96, 6, 97, 6, 98, 2, 99, 2};
  // image part groups: first id, part count
  static final int[] GROUPS = {18, 2, 20, 3, 24, 5, 54, 6, 72, 2, 74, 2, 76, 2, 79, 5, 84, 3, 87, 3, 92, 4, 96, 4, 100, 4};
  // hint and help runs: starts get part count = distance to the next boundary
  static final int[] STARTS = {380, 394, 400, 405, 414, 422, 429, 469, 471, 472, 475, 478, 479, 481, 482, 488, 493,
      494, 497, 508, 510, 512, 519, 522, 523, 527, 528, 532, 536, 539, 541, 546, 548, 551, 554, 556, 558, 560, 562,
      564, 566, 568, 576, 578, 581, 583, 585, 587, 588, 591, 593, 597, 599, 600, 602, 603, 604, 606, 607, 608, 610,
      611, 612, 614, 615, 616, 618, 619, 620, 621, 622, 623, 628, 634, 641, 646, 650, 655, 665, 666, 670, 673, 676,
      680, 699, 702, 710, 722, 829};
  static final int[] ENDS = {388, 450, 506, 531, 727, 830};
  // texts filled by formatIntInto/formatString/... (DjScreen, SlotMachine, MenuPanel)
  static final int[] INT1 = {157, 188, 189, 190, 191, 192, 193, 194, 195, 196, 197, 232, 233, 235, 236, 237, 241,
      242, 243, 244, 245, 246, 247, 248, 249, 250, 288, 315, 328, 329, 339, 340, 348, 351, 378, 379,
      540, 549, 557, 563, 574, 582, 587, 596, 601, 605, 609, 613, 617, 620};
  static final int[] STR1 = {229, 230, 289, 347, 827, 472, 542, 543, 548, 553, 556, 560, 562, 565, 581, 586, 590, 600,
      629, 637, 650, 663, 677, 679, 706};
  static final String[] CODES = {"en", "fr", "de", "es", "it"};

  public static void main(String[] args) throws IOException {
    File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
    dir.mkdirs();
    for (int i = 0; i < 119; i++) {
      res[i] = i >= 60 && i <= 71 ? tintPng(i) : png(8 * frames(i), 8, 1, new int[] {colour(i)}, false, new byte[frames(i)]);
    }
    for (int i = 0; i < GROUPS.length; i += 2) parts[GROUPS[i]] = GROUPS[i + 1];
    int[][] fonts = {{5, 7, 9, 0xFFFFFF}, {4, 6, 8, 0xFFFF00}, {5, 7, 9, 0xFFFFFF}, {6, 9, 11, 0xFFFFFF}};
    for (int f = 0; f < 4; f++) {
      int gw = fonts[f][0], gh = fonts[f][1];
      byte[] row = new byte[(gw + 3 + 7) / 8];
      for (int x = 0; x < gw; x++) row[x / 8] |= 0x80 >> (x % 8);
      res[119 + f] = png(gw + 3, gh, 1, new int[] {0, fonts[f][3]}, true, row);
      Out m = new Out().le16(2).le16(fonts[f][2]).frame(0, 0, gw, gh, 0, 0).frame(gw, 0, 3, gh, 0, 0);
      for (int c = 0; c < 256; c++) m.u8(c == 32 ? 1 : c > 32 && c < 127 ? 0 : 0xFF);
      res[917 + f] = m.u8(1).bytes();
    }
    for (int i = 123; i < 136; i++) {
      res[i] = png(16, 16, 1, new int[] {colour(i)}, false, new byte[2]);
      res[i + 798] = new Out().le16(1).le16(16).frame(0, 0, 16, 16, -8, i < 129 ? -16 : -8).bytes();
    }
    for (int i = 934; i < 944; i++) res[i] = effect(60 + 2 * (i - 934));
    for (int slot = 0; slot < 4; slot++) {
      for (int pick = 0; pick < 25; pick++) res[944 + slot * 25 + pick] = sample(slot, pick);
    }
    Out anim = new Out().le16(6);
    for (int i = 0; i < 6; i++) anim.le16(2 * i);
    anim.le16(12);
    for (int i = 0; i < 6; i++) anim.u8(0).u8(-1);
    res[1044] = anim.bytes();
    // tint sources: 1045 + row*3 + colour (for 64+row), 1057 + row*3 + shade (for 60+row);
    // only the 17 B,G,R,0 quads from byte 54 are read
    int[] tints = {0xC03030, 0x30C030, 0x3030C0, 0xE0E0E0, 0xA0A0A0, 0x606060};
    for (int i = 0; i < 24; i++) {
      Out p = new Out().zeros(54);
      int c = tints[(i < 12 ? 0 : 3) + i % 3];
      for (int e = 0; e < 17; e++) p.u8(c).u8(c >> 8).u8(c >> 16).u8(0);
      res[1045 + i] = p.bytes();
    }
    // 1069: 25 samples x 4 slots; tier's first sample 1 (free), second 2, rest 3
    Out t = new Out();
    for (int s = 0; s < 25; s++) {
      int first = 0;
      for (int e : new int[] {5, 11, 15, 18, 22}) if (s >= e) first = e;
      for (int slot = 0; slot < 4; slot++) t.u8(s == first ? 1 : s == first + 1 ? 2 : 3);
    }
    res[1069] = t.bytes();
    // 1070: 10 distinct spawn points (groups of 1, 2, 3, 4), then 9 stages x 2 mark anchors
    Out sp = new Out();
    int[] pts = {88, 170, 58, 170, 118, 170, 44, 170, 88, 175, 132, 170, 30, 170, 70, 175, 106, 175, 146, 170};
    for (int v : pts) sp.le32(v);
    for (int i = 0; i < 9; i++) sp.le32(10).le32(40).le32(166).le32(40);
    res[1070] = sp.bytes();
    for (int i = 0; i < 1071; i++) {
      if (parts[i] == 0) parts[i] = 1;
    }
    for (int i = 0; i < STARTS.length; i++) {
      int next = 10000;
      for (int b : STARTS) if (b > STARTS[i] && b < next) next = b;
      for (int b : ENDS) if (b > STARTS[i] && b < next) next = b;
      parts[STARTS[i]] = next - STARTS[i];
    }
    // packs: resources in id order, a new pack when the next one would not fit
    int[] info = new int[1071];
    Out pack = new Out();
    int packs = 0;
    for (int i = 0; i < 1071; i++) {
      if (res[i] == null) continue;
      if (pack.size() + 4 + res[i].length > PACK_MAX) {
        write(dir, "p" + packs++, pack.bytes());
        pack = new Out();
      }
      info[i] = pack.size() << 16 | parts[i] << 8 | packs;
      pack.le32(res[i].length).raw(res[i]);
    }
    write(dir, "p" + packs++, pack.bytes());
    // language file: byte 0 is an empty string, then texts 136..836
    Out lang = new Out().u8(0);
    int[] langOff = new int[837];
    for (int i = 136; i < 837; i++) {
      langOff[i] = lang.size();
      lang.str(text(i));
    }
    write(dir, "lang", lang.bytes());
    // init text block (copied to textData[35895..]): codes, names and store names
    Out it = new Out();
    int[] initOff = new int[917];
    int none = it.size();
    it.str("?");
    // before a language is loaded: codes, 141..145 (language menu rows) as ids, "?" for the rest;
    // 837..: packs, then the one language file for all 5 languages, unused names as ids
    for (int i = 136; i < 913; i++) {
      if (i >= 146 && i < 837) {
        initOff[i] = none;
      } else if (i > 837 + packs && i < 837 + packs + 5) {
        initOff[i] = initOff[i - 1];
      } else {
        initOff[i] = it.size();
        it.str(i < 141 ? CODES[i - 136] : i >= 837 && i < 837 + packs ? "p" + (i - 837)
            : i == 837 + packs ? "lang" : i >= 905 && i <= 910 ? "s" + i : "" + i);
      }
    }
    for (int i = 913; i < 917; i++) initOff[i] = 36582 + 256 * (i - 913) - INIT_TEXT;
    if (it.size() > INIT_TEXT_SIZE) throw new IllegalStateException("init text block " + it.size());
    it.zeros(INIT_TEXT_SIZE - it.size());
    for (int i = 136; i < 917; i++) info[i] = (INIT_TEXT + initOff[i]) << 16 | parts[i] << 8 | (i == 136 ? packs : 0);
    Out init = new Out();
    for (int i = 0; i < 1071; i++) init.le32(info[i]);
    for (int l = 0; l < 5; l++) {
      init.le16(0).le16(0);
      for (int i = 136; i < 837; i++) init.le16(langOff[i]);
      init.zeros(4);
    }
    write(dir, "init.dat", init.raw(it.bytes()).bytes());
  }

  static int frames(int id) {
    for (int i = 0; i < FRAMES.length; i += 2) if (FRAMES[i] == id) return FRAMES[i + 1];
    return 1;
  }

  static boolean in(int[] set, int v) {
    for (int s : set) if (s == v) return true;
    return false;
  }

  static int colour(int id) {
    return (40 + id * 37 % 150) << 16 | (40 + id * 91 % 150) << 8 | (40 + id * 53 % 150);
  }

  // the id in decimal; hint pages start with byte 11 (speaker 0), templates keep their markers
  static String text(int i) {
    if (i < 141) return CODES[i - 136];
    String s = (i >= 380 && i <= 387 || i >= 469 && i <= 726 || i == 829 ? "\u000b" : "") + i;
    if (in(INT1, i)) return s + " %i";
    if (in(STR1, i)) return s + " %s";
    if (i == 218 || i == 228) return s + " %i %i";
    if (i >= 284 && i <= 287) return s + " %i %s";
    if (i == 336) return s + " %s %s";
    if (i == 349 || i == 350) return s + " %s %s %s";
    return s;
  }

  // indexed PNG, every row the same (filter 0); one PLTE entry per given colour
  static byte[] png(int w, int h, int depth, int[] pal, boolean trns, byte[] row) {
    Out raw = new Out();
    for (int y = 0; y < h; y++) raw.u8(0).raw(row);
    Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
    d.setInput(raw.bytes());
    d.finish();
    byte[] buf = new byte[1024];
    Out z = new Out();
    while (!d.finished()) z.raw(buf, d.deflate(buf));
    Out p = new Out().raw(new byte[] {-119, 80, 78, 71, 13, 10, 26, 10});
    chunk(p, "IHDR", new Out().be32(w).be32(h).u8(depth).u8(3).zeros(3).bytes());
    Out pl = new Out();
    for (int c : pal) pl.u8(c >> 16).u8(c >> 8).u8(c);
    chunk(p, "PLTE", pl.bytes());
    if (trns) chunk(p, "tRNS", new byte[] {0});
    chunk(p, "IDAT", z.bytes());
    chunk(p, "IEND", new byte[0]);
    return p.bytes();
  }

  // 60..71: 4-bit, exactly 16 PLTE entries right after IHDR, so loadWithPalette can patch them
  static byte[] tintPng(int id) {
    int[] pal = new int[16];
    pal[0] = colour(id);
    return png(8, 8, 4, pal, false, new byte[4]);
  }

  static void chunk(Out p, String type, byte[] data) {
    byte[] t = type.getBytes();
    CRC32 crc = new CRC32();
    crc.update(t);
    crc.update(data);
    p.be32(data.length).raw(t).raw(data).be32((int) crc.getValue());
  }

  // sound effect: format 0, one note
  static byte[] effect(int note) {
    Out t = new Out().raw(0, 0x90, note, 100, 48, note, 0, 0, 0xFF, 0x2F, 0);
    return new Out().raw('M', 'T', 'h', 'd').be32(6).be16(0).be16(1).be16(96).track(t.bytes()).bytes();
  }

  // sample for appendTrack: 3 tracks, division 96, tempo and 4 quarter notes in track 3
  static byte[] sample(int slot, int pick) {
    int ch = slot == 3 ? 9 : slot, base = slot == 3 ? 35 : 36 + 12 * slot;
    int[] steps = slot == 3 ? new int[] {0, 7, 3, 7} : new int[] {0, 4, 7, 12};
    Out t = new Out().raw(0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0, 0x90 | ch);
    for (int k = 0; k < 4; k++) {
      if (k > 0) t.u8(0);
      t.raw(base + pick + steps[k], 100, 96, base + pick + steps[k], 0);
    }
    t.raw(0, 0xFF, 0x2F, 0);
    byte[] eot = {0, -1, 0x2F, 0};
    return new Out().raw('M', 'T', 'h', 'd').be32(6).be16(1).be16(3).be16(96)
        .track(eot).track(eot).track(t.bytes()).bytes();
  }

  static void write(File dir, String name, byte[] b) throws IOException {
    FileOutputStream o = new FileOutputStream(new File(dir, name));
    o.write(b);
    o.close();
    System.out.println(name + " " + b.length);
  }

  static class Out extends ByteArrayOutputStream {
    Out u8(int v) { write(v & 255); return this; }
    Out le16(int v) { return u8(v).u8(v >> 8); }
    Out le32(int v) { return le16(v).le16(v >> 16); }
    Out be16(int v) { return u8(v >> 8).u8(v); }
    Out be32(int v) { return be16(v >> 16).be16(v); }
    Out zeros(int n) { return raw(new byte[n]); }
    Out raw(byte[] b) { return raw(b, b.length); }
    Out raw(byte[] b, int n) { write(b, 0, n); return this; }
    Out raw(int... b) { for (int v : b) u8(v); return this; }
    Out str(String s) { return raw(s.getBytes()).u8(0); }
    Out track(byte[] b) { return raw('M', 'T', 'r', 'k').be32(b.length).raw(b); }
    Out frame(int x, int y, int w, int h, int dx, int dy) { return le16(x).le16(y).le16(w).le16(h).le16(dx).le16(dy); }
    byte[] bytes() { return toByteArray(); }
  }
}
