package unnamed;

import com.ea.simsdj.main;

public final class TextLayout {

    public Canvas2 canvas;

    public EffectPool holder;

    public ArchiveReader reader = new ArchiveReader();

    public ArchiveReader writer = new ArchiveReader();

    public byte[] resData;

    public int resOffset;

    public int resSize;

    public int soundType;

    public int loadedPack;

    public int screenWidth;

    public int screenHeight;

    /* Per resource: data offset in bits 16-31, part count in bits 8-15, pack index in bits 0-6. */
    public int[] resInfo = new int[1071];

    public byte[] locked = new byte[1071];

    public GlyphImage[] images = new GlyphImage[137];

    public int[] textOffsets = new int[917];

    public FontFace[] fonts = new FontFace[18];

    public FontData[] fontData = new FontData[2];

    public byte[] textData = null;

    public byte[] packData = null;

    public byte[] languageData = null;

    public byte[] largeBuffer = null;

    public byte[] soundBuffer = null;

    public int[] crcTable = new int[256];

    public int randomSeed;

    public int counter = 0;

    public boolean soundEnabled;

    public boolean loggingEnabled;

    public boolean canvasFlag;

    public boolean featureAvailable;

    public boolean supportAvailable;

    public byte[] deviceInfo = new byte[20];

    public int currentFont;

    public int fontHeight;

    public boolean customFont;

    public int language = -1;

    public int keysPressed;

    public int keysHeld;

    public int keysReleased;

    public int pendingPress;

    public int pendingRelease;

    public int repeatTimer;

    public int repeatDelay;

    public byte[] intBuffer = new byte[4];

    public byte[] formatBuffer = new byte[256];

    public byte[] placeholder = new byte[3];

    public byte[] digits = new byte[16];

    public ClipRect clipRect;

    public DrawOffset drawOffset;

    public static final int abs(int xxx) {
        return xxx < 0 ? -xxx : xxx;
    }

    public static final int min(int a, int b) {
        return a <= b ? a : b;
    }

    public static final int max(int a, int b) {
        return a >= b ? a : b;
    }

    public TextLayout() {
        this.canvas = new Canvas2();
        this.holder = new EffectPool();
    }

    public final boolean init(main porg) {
        this.canvas.init(porg);
        buildCrcTable();
        this.placeholder[0] = 37;
        this.placeholder[1] = 105;
        this.placeholder[2] = 0;
        this.screenWidth = this.canvas.screenWidth;
        this.screenHeight = this.canvas.screenHeight;
        setClip(0, 0, 0, 0);
        this.reader.init(porg, 1);
        this.writer.init(porg, 2);
        this.clipRect = this.canvas.createClipRect();
        this.drawOffset = this.canvas.createDrawOffset();
        for (int i = 0; i < 917; i++) {
            this.textOffsets[i] = 0;
        }
        for (int i2 = 0; i2 < 136; i2++) {
            this.images[i2] = null;
        }
        for (int i3 = 0; i3 < 17; i3++) {
            this.fonts[i3] = null;
        }
        for (int i4 = 0; i4 < 1; i4++) {
            this.fontData[i4] = null;
        }
        for (int i5 = 0; i5 < 1071; i5++) {
            this.locked[i5] = 0;
        }
        this.textData = new byte[37606];
        this.packData = new byte[11357];
        this.soundBuffer = new byte[15000];
        this.languageData = new byte[7050];
        // Arrays created with new are never null in Java, so this check cannot fail; allocation
        // failure would throw instead.
        if (this.textData == null || this.packData == null || this.soundBuffer == null) {
            return false;
        }
        byte[] ms = {105, 110, 105, 116, 46, 100, 97, 116, 0};
        if (!this.reader.open(ms, 0)) {
            return false;
        }
        if (!this.reader.read(this.packData, 4284)) {
            this.reader.close();
            return false;
        }
        // Each resInfo entry is 4 little-endian bytes, 1071 entries = 4284 bytes, matching the
        // read above. Text ids take their offset from the high 16 bits.
        int bip = 0;
        for (int i6 = 0; i6 < 1071; i6++) {
            this.resInfo[i6] = readInt(this.packData, bip);
            if (i6 >= 136 && i6 <= 916) {
                this.textOffsets[i6] = (this.resInfo[i6] >> 16) & 65535;
            }
            bip += 4;
        }
        if (!this.reader.read(this.languageData, 7050)) {
            this.reader.close();
            return false;
        }
        // The text block is read into the tail of textData at 35895. Text offsets index straight
        // into this array.
        if (!this.reader.read(this.textData, 35895, 687)) {
            this.reader.close();
            return false;
        }
        this.reader.close();
        this.loadedPack = -1;
        this.randomSeed = this.canvas.initialSeed();
        this.soundEnabled = false;
        this.loggingEnabled = false;
        this.canvasFlag = this.canvas.flag;
        this.featureAvailable = this.canvas.checkFeature();
        this.supportAvailable = this.canvas.checkSupport();
        this.canvas.readDeviceInfo(this.deviceInfo);
        return true;
    }

    public final void shutdown() {
        for (int i = 0; i < 1071; i++) {
            this.locked[i] = 0;
        }
        for (int i2 = 0; i2 < 17; i2++) {
            releaseFont(i2);
        }
        for (int i3 = 0; i3 < 136; i3++) {
            releaseImage(i3);
        }
        for (int i4 = 0; i4 < 1; i4++) {
            releaseFontData(i4);
        }
        stopSound();
        freeLargeBuffer();
        this.textData = null;
        this.packData = null;
        this.soundBuffer = null;
        this.languageData = null;
        this.reader.close();
        this.writer.close();
        this.holder.unload(this);
        this.canvas.shutdown();
    }

    /**
     * Locked parts survive releaseImage until shutdown clears the flags. Locking marks
     * uw..uw+count-1, so uw plus its part count must stay below 1071.
     */
    public final boolean lock(int uw) {
        int count = partCount(uw);
        while (true) {
            int n = count;
            count = n - 1;
            if (n <= 0) {
                break;
            }
            this.locked[uw + count] = 1;
        }
        if (uw >= 0 && uw <= 118) {
            return loadImage(uw);
        }
        if (uw >= 136 && uw <= 916) {
            return loadText(uw);
        }
        return false;
    }

    public final void loadLanguage(int lang) {
        // Language files are opened by the pack index stored in resource 136 plus 837, offset by
        // lang.
        int il = (this.resInfo[136] & 127) + 837 + lang;
        if (!this.reader.open(il)) {
            return;
        }
        // On a read failure the reader is closed and language stays unchanged.
        if (this.reader.readAll(this.textData, 35895) == 0) {
            this.reader.close();
            return;
        }
        this.reader.close();
        // Each language block in languageData is 1410 bytes. It holds a start index, a count of
        // resInfo offsets to replace in bits 16-31, and then the text offsets for resources
        // 136..836.
        int bpe = 1410 * lang;
        int st = readShort(this.languageData, bpe);
        bpe += 2;
        int nw = readShort(this.languageData, bpe);
        bpe += 2;
        while (true) {
            int n = nw;
            nw = n - 1;
            if (n <= 0) {
                break;
            }
            // Only the high half is replaced; the part count and pack index in the low 16 bits are
            // kept.
            this.resInfo[st] = (this.resInfo[st] & 65535) | (readShort(this.languageData, bpe) << 16);
            bpe += 2;
            st++;
        }
        // Text ids 837..916 are not covered here and keep the offsets loaded by init.
        for (int i = 136; i < 837; i++) {
            this.textOffsets[i] = readShort(this.languageData, bpe);
            bpe += 2;
        }
        this.language = lang;
    }

    public final void freeLargeBuffer() {
        if (this.largeBuffer != null) {
            this.largeBuffer = null;
        }
    }

    public final int partCount(int i) {
        if (i > -1 && i < 1071) {
            return (this.resInfo[i] >> 8) & 255;
        }
        return 0;
    }

    public final boolean loadResource(int i) {
        return loadResource(i, (byte[]) null, false);
    }

    /**
     * When bts is given, the data is copied there and resOffset becomes 0. Otherwise fl forces a
     * fresh array. Without fl, data up to 11357 bytes is used in place inside packData at
     * resOffset; larger data gets a new largeBuffer. Text ids report success without loading
     * anything.
     */
    public final boolean loadResource(int i, byte[] bts, boolean fl) {
        if (i <= -1 || i >= 1071) {
            return false;
        }
        if (i >= 136 && i <= 916) {
            return true;
        }
        freeLargeBuffer();
        // The offset points at a 4-byte size followed by the resource bytes inside the pack file.
        int offset = (this.resInfo[i] >> 16) & 65535;
        int nip = (this.resInfo[i] & 127) + 837;
        // A pack is reread only when a different pack is needed. Switching packs replaces
        // packData, so any resData still pointing into it becomes stale.
        if (nip != this.loadedPack) {
            if (!this.reader.open(nip)) {
                return false;
            }
            if (this.reader.readAll(this.packData, 11357) == 0) {
                this.reader.close();
                return false;
            }
            this.loadedPack = nip;
            this.reader.close();
            this.canvas.packChanged();
        }
        this.resOffset = offset;
        int nw = readInt(this.packData, this.resOffset);
        this.resOffset += 4;
        byte[] ne = bts;
        if (ne == null) {
            if (fl) {
                ne = new byte[nw];
            } else if (nw <= 11357) {
                ne = this.packData;
            } else {
                this.largeBuffer = new byte[nw];
                ne = this.largeBuffer;
            }
            if (ne == null) {
                return false;
            }
        }
        // For the in-place case below, resOffset keeps pointing past the size field within
        // packData.
        if (ne != this.packData) {
            // No size check is made against the destination; bts must be at least nw bytes long.
            System.arraycopy(this.packData, this.resOffset, ne, 0, nw);
            this.resOffset = 0;
        }
        // soundType is only set here, never reset, so it stays 1 after the first load in this
        // range.
        if (i >= 934 && i <= 1043) {
            this.soundType = 1;
        }
        this.resData = ne;
        this.resSize = nw;
        return true;
    }

    public final boolean load(int ii) {
        if (ii >= 0 && ii <= 118) {
            return loadImage(ii);
        }
        if (ii >= 136 && ii <= 916) {
            return loadText(ii);
        }
        return false;
    }

    public final void unload(int i) {
        if (i >= 0 && i <= 118) {
            releaseImage(i);
        }
    }

    public final boolean loadText(int i) {
        return true;
    }

    public final boolean loadImage(int yy) {
        return loadImage(yy, true);
    }

    /**
     * Decodes every part i..i+partCount-1 whenever the first part lacks data. Success depends only
     * on part i.
     */
    public final boolean loadImage(int i, boolean gn) {
        if (i < 0 || i >= 136) {
            return false;
        }
        if (this.images[i] == null) {
            this.images[i] = this.canvas.createImage();
        }
        if (this.images[i].data == null) {
            int gw = partCount(i);
            while (true) {
                int n = gw;
                gw = n - 1;
                if (n <= 0) {
                    break;
                }
                // Parts are decoded from last to first; a later loadResource can replace packData,
                // so each part is decoded right after its own load.
                int ib = i + gw;
                if (this.images[ib] == null) {
                    this.images[ib] = this.canvas.createImage();
                }
                decodeImage(ib, this.images[ib], gn);
            }
        }
        if (this.images[i].data != null) {
            return true;
        }
        return false;
    }

    public final boolean decodeImage(int nw, GlyphImage lm, boolean gn) {
        boolean decoded = false;
        if (loadResource(nw)) {
            decoded = this.canvas.decodeGlyph(this.resData, this.resOffset, this.resSize, lm);
        }
        return decoded;
    }

    public final void buildCrcTable() {
        for (int i = 0; i < 256; i++) {
            int val = i;
            for (int j = 0; j < 8; j++) {
                if ((val & 1) == 1) {
                    val = 0xEDB88320 ^ (val >>> 1);
                } else {
                    val >>>= 1;
                }
            }
            this.crcTable[i] = val;
        }
    }

    public final int crc32(byte[] bts, int bip, int nw) {
        int crc = -1;
        while (true) {
            int n = nw;
            nw = n - 1;
            if (n <= 0) {
                return ~crc;
            }
            int b = bts[bip++] & 255;
            crc = this.crcTable[(crc ^ b) & 255] ^ (crc >>> 8);
        }
    }

    /* Replaces one PNG palette entry and recomputes the PLTE chunk CRC before decoding. */
    public final boolean decodeWithPaletteEntry(int st, GlyphImage lm, int color, int entry, boolean gn) {
        // This edits resData in place. When the resource fits in packData, the cached pack buffer
        // itself is patched, and the change stays for later loads from the same pack until it is
        // read again.
        if (!loadResource(st)) {
            return false;
        }
        // Palette entries are 3 bytes each, starting 41 bytes into the resource (8-byte signature,
        // 25-byte IHDR chunk, then the 8-byte PLTE length and type). Entry 5 therefore lands at
        // resOffset + 56.
        int pos = entry * 3 + this.resOffset;
        this.resData[41 + pos + 0] = (byte) ((color >> 16) & 255);
        this.resData[41 + pos + 1] = (byte) ((color >> 8) & 255);
        this.resData[41 + pos + 2] = (byte) ((color >> 0) & 255);
        // The CRC must be recomputed after the edit, or the decoder would see a chunk whose
        // checksum no longer matches.
        int nr = (1 << this.resData[24 + this.resOffset]) * 3;
        int gk = crc32(this.resData, 37 + this.resOffset, nr + 4);
        int end = nr + this.resOffset;
        this.resData[41 + end + 3] = (byte) ((gk >> 0) & 255);
        this.resData[41 + end + 2] = (byte) ((gk >> 8) & 255);
        this.resData[41 + end + 1] = (byte) ((gk >> 16) & 255);
        this.resData[41 + end + 0] = (byte) ((gk >> 24) & 255);
        return this.canvas.decodeGlyph(this.resData, this.resOffset, this.resSize, lm);
    }

    /**
     * Copies palette entries zj..sm from sg into every part of image i that is not yet decoded.
     * Each source entry is 4 bytes stored in reverse channel order with a fourth byte that is
     * skipped. sg must hold at least 4 * (sm - zj + 1) bytes from uj.
     */
    public final boolean loadWithPalette(int i, int zj, int sm, byte[] sg, int uj, boolean fl) {
        if (i < 0 || i >= 136) {
            return false;
        }
        int gw = partCount(i);
        while (true) {
            int n = gw;
            gw = n - 1;
            if (n <= 0) {
                break;
            }
            int ib = i + gw;
            if (this.images[ib] == null) {
                this.images[ib] = this.canvas.createImage();
            }
            // Parts that are already decoded keep their old colours; they must be released first
            // to pick up a new palette.
            if (this.images[ib].data == null && loadResource(ib)) {
                int uk = uj;
                for (int tt = zj; tt <= sm; tt++) {
                    int pos = tt * 3 + this.resOffset;
                    this.resData[41 + pos + 2] = sg[uk++];
                    this.resData[41 + pos + 1] = sg[uk++];
                    this.resData[41 + pos + 0] = sg[uk++];
                    uk++;
                }
                int nr = (1 << this.resData[24 + this.resOffset]) * 3;
                int unw = crc32(this.resData, 37 + this.resOffset, nr + 4);
                int end = nr + this.resOffset;
                this.resData[41 + end + 3] = (byte) ((unw >> 0) & 255);
                this.resData[41 + end + 2] = (byte) ((unw >> 8) & 255);
                this.resData[41 + end + 1] = (byte) ((unw >> 16) & 255);
                this.resData[41 + end + 0] = (byte) ((unw >> 24) & 255);
                this.canvas.decodeGlyph(this.resData, this.resOffset, this.resSize, this.images[ib]);
            }
        }
        if (this.images[i].data != null) {
            return true;
        }
        return false;
    }

    /**
     * Each channel of entries he..xq is set to the entry's first channel divided by the matching
     * ld divisor; a divisor of 0 or less leaves that channel unchanged. With in = 200 and ld = {1,
     * 2, 4}, the entry becomes 200, 100, 50.
     */
    public final boolean loadWithScaledPalette(int i, int he, int xq, byte[] ld, boolean fl) {
        if (i < 0 || i >= 136) {
            return false;
        }
        int gw = partCount(i);
        while (true) {
            int n = gw;
            gw = n - 1;
            if (n <= 0) {
                break;
            }
            int ib = i + gw;
            if (this.images[ib] == null) {
                this.images[ib] = this.canvas.createImage();
            }
            if (this.images[ib].data == null && loadResource(ib)) {
                for (int tt = he; tt <= xq; tt++) {
                    int pos = tt * 3 + this.resOffset;
                    // Read once before any write, so all three channels derive from the original
                    // first byte.
                    int in = this.resData[41 + pos + 0] & 255;
                    if (ld[0] > 0) {
                        this.resData[41 + pos + 0] = (byte) (in / ld[0]);
                    }
                    if (ld[1] > 0) {
                        this.resData[41 + pos + 1] = (byte) (in / ld[1]);
                    }
                    if (ld[2] > 0) {
                        this.resData[41 + pos + 2] = (byte) (in / ld[2]);
                    }
                }
                int nr = (1 << this.resData[24 + this.resOffset]) * 3;
                int unw = crc32(this.resData, 37 + this.resOffset, nr + 4);
                int end = nr + this.resOffset;
                this.resData[41 + end + 3] = (byte) ((unw >> 0) & 255);
                this.resData[41 + end + 2] = (byte) ((unw >> 8) & 255);
                this.resData[41 + end + 1] = (byte) ((unw >> 16) & 255);
                this.resData[41 + end + 0] = (byte) ((unw >> 24) & 255);
                this.canvas.decodeGlyph(this.resData, this.resOffset, this.resSize, this.images[ib]);
            }
        }
        if (this.images[i].data != null) {
            return true;
        }
        return false;
    }

    /**
     * Releases each part unless locked; with a part count of 0, nothing is released.
     */
    public final void releaseImage(int es) {
        int oy = partCount(es);
        while (true) {
            int n = oy;
            oy = n - 1;
            if (n <= 0) {
                return;
            }
            int es2 = es + oy;
            if (this.images[es2] != null && this.locked[es2] == 0) {
                if (this.images[es2].data != null) {
                    this.canvas.releaseImage(this.images[es2]);
                }
                this.images[es2] = null;
            }
        }
    }

    public final void releaseFont(int rt) {
        if (this.fonts[rt] != null) {
            this.fonts[rt].release(this);
            this.fonts[rt] = null;
        }
    }

    public final GlyphImage getImage(int mi) {
        if (mi < 0 || mi >= 136) {
            return null;
        }
        if (this.images[mi] == null || this.images[mi].data == null) {
            return null;
        }
        return this.images[mi];
    }

    public final void setFont(int nt) {
        if (nt >= 119 && nt <= 122) {
            this.fontHeight = loadFont(nt);
            return;
        }
        this.customFont = false;
        this.fontHeight = this.canvas.fontHeight(nt);
        this.currentFont = nt;
    }

    public final void unloadFont(int yc) {
        if (yc >= 119 && yc <= 122) {
            releaseFont(yc - 119);
        }
    }

    /**
     * Font ids 119..122 map to fonts slots 0..3, and the matching image slot is created for the
     * face to fill.
     */
    public final int loadFont(int rz) {
        int oc = rz - 119;
        if (this.fonts[oc] == null) {
            this.fonts[oc] = new FontFace();
        }
        if (this.images[rz] == null) {
            this.images[rz] = this.canvas.createImage();
        }
        if (!this.fonts[oc].load(rz, this, true)) {
            return 0;
        }
        this.customFont = true;
        this.currentFont = rz;
        return this.fonts[oc].lineHeight;
    }

    /**
     * Only safe for custom font ids whose face was already loaded; otherwise fonts[rx - 119] is
     * null.
     */
    public final int getFontHeight(int rx) {
        if (rx >= 119 && rx <= 122) {
            return this.fonts[rx - 119].lineHeight;
        }
        return this.fontHeight;
    }

    /**
     * Counts wrapped lines times the line height. With qd <= 0 the text counts as one line
     * whatever its newlines. A line that cannot fit stops the count early.
     */
    public final int textHeight(int nn, int ld, int qd) {
        int ip = this.textOffsets[nn];
        int height = 0;
        int lineHeight = getFontHeight(ld);
        byte[] line = new byte[256];
        while (ip >= 0) {
            if (qd > 0) {
                int next = wrapLine(this.textData, ip, line, 0, qd, ld);
                if (next == ip) {
                    return height;
                }
                ip = next;
            } else {
                ip = -1;
            }
            height += lineHeight;
        }
        return height;
    }

    public final int drawText(int ss, int mv, int lh, int wr, int tj) {
        return drawText(ss, mv, lh, wr, 255, tj, 0);
    }

    public final int drawText(int i, int ho, int cq, int color, int alpha, int anchor, int width) {
        if (i >= 136 && i <= 916) {
            return drawText(i, ho, cq, this.currentFont, color, alpha, anchor, width);
        }
        return cq;
    }

    public final int drawText(int oy, int mi, int bw, int font, int color, int anchor) {
        if (oy >= 136 && oy <= 916) {
            return drawText(oy, mi, bw, font, color, 255, anchor, 0);
        }
        return bw;
    }

    public final int drawText(int tm, int ad, int rz, int font, int color, int alpha, int anchor, int width) {
        return drawText(this.textData, this.textOffsets[tm], ad, rz, font, color, alpha, anchor, width);
    }

    /**
     * Anchor bit 4 shifts up by the full line height and bit 2 by half. The same shift is added
     * back at the end, so the returned y is just below the last line in the caller's own anchor
     * frame. Bits 32 and 16 do the same horizontally for each line.
     */
    public final int drawText(byte[] bts, int ip, int x, int y, int font, int color, int alpha, int anchor, int width) {
        int a = x;
        int b = y;
        int qk = getFontHeight(font);
        if ((anchor & 6) != 0) {
            if ((anchor & 4) == 4) {
                b -= qk;
            } else {
                b -= qk >> 1;
            }
        }
        byte[] es = new byte[256];
        while (ip >= 0) {
            if (width > 0) {
                int tb = wrapLine(bts, ip, es, 0, width, font);
                if (tb == ip) {
                    break;
                }
                ip = tb;
                // x is reset per line so horizontal anchoring is applied to each line's own width,
                // not accumulated.
                a = x;
            } else {
                copyString(es, 0, bts, ip);
                ip = -1;
            }
            if ((anchor & 48) != 0) {
                int tb2 = stringWidth(es, 0, font);
                if ((anchor & 32) == 32) {
                    a -= tb2;
                } else {
                    a -= tb2 >> 1;
                }
            }
            // customFont follows the last setFont, not the font argument. A built-in font id while
            // a custom font is active still goes through fonts[font - 119].
            if (this.customFont) {
                this.fonts[font - 119].drawString(a, b, es, this);
            } else {
                int wc = length(es, 0);
                this.canvas.drawString(a, b, es, wc, color);
            }
            b += qk;
        }
        if ((anchor & 6) != 0) {
            if ((anchor & 4) == 4) {
                b += qk;
            } else {
                b += qk >> 1;
            }
        }
        return b;
    }

    /**
     * Wraps text mt from character qg into the storage of text rf. The returned position is
     * relative to the start of mt, or -1 when the rest fits.
     */
    public final int wrapTextInto(int mt, int qg, int rf, int lo, int fa) {
        int cu = wrapLine(this.textData, this.textOffsets[mt] + qg, this.textData, this.textOffsets[rf], lo, fa);
        if (cu != -1) {
            cu -= this.textOffsets[mt];
        }
        return cu;
    }

    public final int wrapText(int vy, int ip, byte[] ok, int os, int sr) {
        int vq = wrapLine(this.textData, this.textOffsets[vy] + ip, ok, 0, os, sr);
        if (vq != -1) {
            vq -= this.textOffsets[vy];
        }
        return vq;
    }

    /* Copies the next line that fits into the width to ld; returns where the rest starts, or -1 if all fits. */
    public final int wrapLine(byte[] po, int ip, byte[] ld, int iq, int w, int rz) {
        byte[] qb = {10, 0};
        if (stringWidth(po, ip, rz) < w && indexOf(po, ip, qb) == -1) {
            copyString(ld, iq, po, ip);
            return -1;
        }
        int ox = ip;
        int lw = 0;
        int fr = 0;
        while (fr == 0) {
            byte ch;
            // Scans one word; the break character (newline or hyphen) is consumed, while a space
            // or terminator is not.
            while (po[ip] != 32 && po[ip] != 0 && (ch = po[ip++]) != 10 && ch != 45) {
            }
            // A newline forces the line to end even if more would fit.
            fr = po[ip - 1] == 10 ? 1 : 0;
            int lr = lw;
            lw = ip - ox;
            copyBytes(ld, iq, po, ox, lw);
            ld[iq + lw] = 0;
            // The space after a word is skipped so the next word starts cleanly; it is still
            // counted in lw.
            if (po[ip] == 32) {
                ip++;
            }
            int gt = stringWidth(ld, iq, rz);
            if (gt < w) {
                continue;
            }
            // No earlier word fits (lr is 0), so the single word is shortened until it fits, and
            // the rest starts mid-word.
            if (lr == 0) {
                for (; gt >= w; gt = stringWidth(ld, iq, rz)) {
                    lw--;
                    ld[iq + lw] = 0;
                }
                lr = lw;
                ip = ox + lr;
            } else if (ip != -1) {
                ip = ox + lr;
                // Steps past the separating space, but not past a hyphen, which stays on the line
                // it ended.
                if (po[ip - 1] != 45) {
                    ip++;
                }
            }
            copyBytes(ld, iq, po, ox, lr);
            ld[iq + lr] = 0;
            break;
        }
        return ip;
    }

    public final int textWidth(int text, int font) {
        return textWidth(text, 0, font);
    }

    public final int textWidth(int text) {
        if (text >= 136 && text <= 916) {
            return stringWidth(this.textData, this.textOffsets[text]);
        }
        return 0;
    }

    /**
     * Uses the current font.
     */
    public final int stringWidth(byte[] ld, int di) {
        if (this.customFont) {
            return this.fonts[this.currentFont - 119].stringWidth(ld, di);
        }
        return this.canvas.stringWidth(ld, di, length(ld, di));
    }

    public final int textWidth(int text, int offset, int font) {
        if (text >= 136 && text <= 916) {
            return stringWidth(this.textData, this.textOffsets[text] + offset, font);
        }
        return 0;
    }

    public final int stringWidth(byte[] ld, int di, int rz) {
        if (rz >= 119 && rz <= 122) {
            return this.fonts[rz - 119].stringWidth(ld, di);
        }
        int len = length(ld, di);
        return this.canvas.stringWidth(ld, di, len);
    }

    public final int charWidth(byte b, int rz) {
        return stringWidth(new byte[]{b, 0}, 0, rz);
    }

    public final void drawFrame(int image, int frame, int frames, int x, int y, int anchor) {
        drawFrame(image, frame, frames, x, y, 255, anchor);
    }

    public final void drawFrame(int image, int frame, int frames, int x, int y, int alpha, int anchor) {
        if (image >= 0 && image < 136) {
            GlyphImage img;
            if ((img = this.images[image]) != null && img.data != null) {
                // The strip is split into frames equal-width frames. frames must not be 0, and any
                // leftover pixel columns are never shown.
                int frameWidth = img.width / frames;
                if ((anchor & 48) != 0) {
                    if ((anchor & 32) == 32) {
                        x -= frameWidth;
                    } else {
                        x -= frameWidth >> 1;
                    }
                }
                if ((anchor & 6) != 0) {
                    if ((anchor & 4) == 4) {
                        y -= img.height;
                    } else {
                        y -= img.height >> 1;
                    }
                }
                this.clipRect.x = x;
                this.clipRect.y = y;
                this.clipRect.width = frameWidth;
                this.clipRect.height = img.height;
                this.drawOffset.x = frame * frameWidth;
                this.drawOffset.y = 0;
                drawRegion(image, alpha, this.clipRect, this.drawOffset);
            }
        }
    }

    public final void drawRegion(int mi, int alpha, ClipRect qp, DrawOffset ph) {
        if (mi >= 0 && mi < 136 && this.images[mi] != null && this.images[mi].data != null) {
            this.canvas.drawImage(this.images[mi], alpha, qp, ph, false);
        }
    }

    public final void drawRegionMirrored(int mi, int alpha, ClipRect qp, DrawOffset ph) {
        if (mi >= 0 && mi < 136 && this.images[mi] != null && this.images[mi].data != null) {
            this.canvas.drawImage(this.images[mi], alpha, qp, ph, true);
        }
    }

    public final void drawImage(int image, int x, int y, int anchor) {
        drawImage(image, x, y, 255, anchor, false);
    }

    public final void drawImageMirrored(int image, int x, int y, int anchor) {
        drawImage(image, x, y, 255, anchor, true);
    }

    public final void drawImage(int image, int x, int y, int alpha, int anchor, boolean mirrored) {
        if (image >= 0 && image < 136) {
            GlyphImage img;
            if ((img = this.images[image]) != null && img.data != null) {
                if ((anchor & 48) != 0) {
                    if ((anchor & 32) == 32) {
                        x -= img.width;
                    } else {
                        x -= img.width >> 1;
                    }
                }
                if ((anchor & 6) != 0) {
                    if ((anchor & 4) == 4) {
                        y -= img.height;
                    } else {
                        y -= img.height >> 1;
                    }
                }
                this.clipRect.x = x;
                this.clipRect.y = y;
                this.clipRect.width = img.width;
                this.clipRect.height = img.height;
                this.drawOffset.x = 0;
                this.drawOffset.y = 0;
                this.canvas.drawImage(img, alpha, this.clipRect, this.drawOffset, mirrored);
            }
        }
    }

    public final int imageWidth(int image) {
        if (image >= 0 && image < 136) {
            GlyphImage img;
            if ((img = this.images[image]) != null && img.data != null) {
                return img.width;
            }
            return 0;
        }
        return 0;
    }

    public final int imageHeight(int image) {
        if (image >= 0 && image < 136) {
            GlyphImage img;
            if ((img = this.images[image]) != null && img.data != null) {
                return img.height;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Only id 1044 is accepted. The data is a little-endian count, then count shorts, then a byte
     * size, then that many bytes. Both counts are read as signed shorts, so values above 32767
     * turn negative and new fails.
     */
    public final boolean loadFontData(int i) {
        if (i >= 1044 && i <= 1044) {
            int idx = i - 1044;
            if (this.fontData[idx] == null) {
                this.fontData[idx] = new FontData();
            }
            if (this.fontData[idx].table != null) {
                return true;
            }
            if (!loadResource(idx + 1044)) {
                return false;
            }
            int pos = this.resOffset;
            short count = (short) (((this.resData[pos + 1] & 255) << 8) + (this.resData[pos] & 255));
            pos += 2;
            this.fontData[idx].table = new short[count];
            for (int j = 0; j < count; j++) {
                this.fontData[idx].table[j] = (short) (((this.resData[pos + 1] & 255) << 8) + (this.resData[pos] & 255));
                pos += 2;
            }
            short size = (short) (((this.resData[pos + 1] & 255) << 8) + (this.resData[pos] & 255));
            pos += 2;
            this.fontData[idx].data = new byte[size];
            for (int j = 0; j < size; j++) {
                this.fontData[idx].data[j] = this.resData[pos++];
            }
            // The table and bytes are copied out, so any large buffer is freed at once.
            freeLargeBuffer();
            return true;
        }
        return false;
    }

    public final void releaseFontData(int i) {
        if (this.fontData[i] != null) {
            this.fontData[i].table = null;
            this.fontData[i].data = null;
            this.fontData[i] = null;
        }
    }

    /**
     * Loads partCount faces starting at rx. A face already past state 0 is taken as loaded, along
     * with the rest of its parts. Parts must not run past slot 16 or the arrays overflow.
     */
    public final boolean loadFonts(int rx, boolean gn) {
        if (rx >= 119 && rx <= 135) {
            int oc = rx - 119;
            if (this.fonts[oc] == null) {
                this.fonts[oc] = new FontFace();
            }
            if (this.fonts[oc].state == 0) {
                int gw = partCount(rx);
                for (int i = 0; i < gw; i++) {
                    if (this.fonts[oc + i] == null) {
                        this.fonts[oc + i] = new FontFace();
                    }
                    if (this.images[rx + i] == null) {
                        this.images[rx + i] = this.canvas.createImage();
                    }
                    if (!this.fonts[oc + i].load(rx + i, this, gn)) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    public final void logValue(int zr) {
        if (this.loggingEnabled) {
            this.canvas.logValue(zr);
        }
    }

    public final boolean playSound(int i) {
        // The sound is always copied into soundBuffer, so it must fit in 15000 bytes.
        if (this.soundEnabled && loadResource(i, this.soundBuffer, true)) {
            int size = this.resSize;
            this.canvas.playSound(i, this.soundBuffer, size, this.soundType);
            return true;
        }
        return false;
    }

    public final boolean playData(byte[] bs, int offset, int length) {
        if (this.soundEnabled) {
            return this.canvas.playData(bs, offset, length);
        }
        return false;
    }

    public final void stopSound() {
        this.canvas.stopSound();
    }

    /**
     * Reads count little-endian ints from store 905. On a failed read the reader is closed and
     * values may be partly filled.
     */
    public final boolean loadSettings(int[] values, int count) {
        if (!this.reader.open(905)) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            if (!this.reader.read(this.intBuffer, 4)) {
                this.reader.close();
                return false;
            }
            values[i] = readInt(this.intBuffer, 0);
        }
        this.reader.close();
        return true;
    }

    public final boolean saveSettings(int[] values, int count) {
        if (!this.writer.open(905)) {
            return false;
        }
        int pos = 0;
        // Each value takes 4 bytes; pos advances by whatever writeInt reports.
        byte[] bs = new byte[count * 4];
        for (int i = 0; i < count; i++) {
            pos += this.writer.writeInt(bs, pos, values[i]);
        }
        this.writer.write(bs, pos);
        this.writer.close();
        return true;
    }

    /**
     * A 32-bit linear congruential step that wraps on overflow; bits 16..30 are returned, giving a
     * value in 0..32767.
     */
    public final int nextRandom() {
        this.randomSeed = 22695477 * this.randomSeed + 1;
        return (this.randomSeed >> 16) & 32767;
    }

    /**
     * random(n) yields 0..n-1. With n = 0 the range is abs(-1) + 1 = 2, so 0 or 1 can come back.
     */
    public final int random(int n) {
        return random(0, n - 1);
    }

    /**
     * The bounds may be given in either order for the width, but lo is always the base. random(5,
     * 2) yields 2..5 only when lo is the smaller bound; otherwise it yields 5..8. The result is
     * slightly biased when range does not divide 32768.
     */
    public final int random(int lo, int hi) {
        int range = abs(hi - lo) + 1;
        return nextRandom() % range + lo;
    }

    public final boolean isPressed(int tk) {
        if ((this.keysPressed & tk) != 0) {
            return true;
        }
        return false;
    }

    public final boolean isHeld(int nz) {
        if ((this.keysHeld & nz) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Call once per frame with the elapsed time mi. Presses queued by keyEvent become keysPressed
     * for exactly one frame. Releases are cleared from keysHeld after presses are added, so a key
     * pressed and released in the same frame still registers as a press.
     */
    public final void updateKeys(int mi) {
        int mm = this.keysHeld;
        this.keysPressed = this.pendingPress;
        this.keysHeld |= this.keysPressed;
        this.pendingPress = 0;
        this.keysReleased = this.pendingRelease;
        this.pendingRelease = 0;
        this.keysHeld &= ~this.keysReleased;
        /* Held keys in this mask generate repeated presses after a delay. */
        int repeatable;
        // Any change in the held set restarts the repeat cycle, so switching keys never inherits a
        // running timer.
        if ((repeatable = this.keysHeld & 10895) == 0 || this.keysHeld != mm) {
            this.repeatTimer = -1;
        }
        if (repeatable != 0) {
            // The first repeat comes after 500 time units and later ones every 125. When mi = 50,
            // the first repeated press comes on about the eleventh frame.
            if (this.repeatTimer == -1) {
                this.repeatDelay = 500;
            } else if (this.repeatTimer >= this.repeatDelay) {
                this.keysPressed |= repeatable;
                this.repeatDelay = 125;
                this.repeatTimer = 0;
            }
            this.repeatTimer += mi;
        }
    }

    public final void resetKeys() {
        this.keysPressed = 0;
        this.keysHeld = 0;
        this.pendingPress = 0;
        this.keysReleased = 0;
        this.pendingRelease = 0;
    }

    public final int pressedMask(int wq, int mv) {
        return this.keysPressed & wq;
    }

    /**
     * Unmapped key codes give kh = 0 and are ignored. Presses and releases only accumulate until
     * the next updateKeys.
     */
    public final void keyEvent(int tk, boolean wf) {
        int kh = 0;
        for (int i = 0; i < this.canvas.keyCount; i++) {
            if (this.canvas.keyMap[i][0] == tk) {
                kh = this.canvas.keyMap[i][1];
                break;
            }
        }
        if (wf) {
            this.pendingPress |= kh;
            return;
        }
        this.pendingRelease |= kh;
    }

    /**
     * A width or height of 0 means the full screen. The rectangle is then clamped to the screen.
     * It returns false when the result lies fully off screen, but the clamped values are stored on
     * the canvas in either case.
     */
    public final boolean setClip(int nt, int fya, int kz, int is) {
        if (kz == 0) {
            kz = this.screenWidth;
        }
        if (is == 0) {
            is = this.screenHeight;
        }
        if (nt >= this.screenWidth) {
            kz = 0;
        }
        if (fya >= this.screenHeight) {
            is = 0;
        }
        if (nt < 0) {
            kz += nt;
            nt = 0;
        }
        if (fya < 0) {
            is += fya;
            fya = 0;
        }
        if (nt + kz >= this.screenWidth) {
            kz -= (nt + kz) - this.screenWidth;
        }
        if (fya + is >= this.screenHeight) {
            is -= (fya + is) - this.screenHeight;
        }
        this.canvas.clip.x = nt;
        this.canvas.clip.y = fya;
        this.canvas.clip.width = kz;
        this.canvas.clip.height = is;
        if (nt < this.screenWidth && fya < this.screenHeight && nt + kz >= 0 && fya + is >= 0) {
            return true;
        }
        return false;
    }

    public final void setColor(int color) {
        this.canvas.setColor(color);
    }

    public final void fillRect(int i, int i1, int i2, int i3, int i4) {
        this.canvas.fillRect(i, i1, i2, i3, i4);
    }

    public final void drawRect(int i, int i1, int i2, int i3, int i4, int i5) {
        this.canvas.drawRect(i, i1, i2, i3, i4, i5);
    }

    /**
     * The bs argument is ignored; music always plays from soundBuffer. When sound is off, this
     * still returns true.
     */
    public final boolean playMusic(byte[] bs, int i, boolean loop, int i1) {
        if (this.soundEnabled) {
            stopSound();
            return this.canvas.playMusic(this.soundBuffer, i, loop, i1);
        }
        return true;
    }

    public final boolean isMusicPlaying() {
        return this.canvas.isMusicPlaying();
    }

    public final int readShort(byte[] bs, int i) {
        return ((bs[i + 1] & 255) << 8) | ((bs[i + 0] & 255) << 0);
    }

    public final int readInt(byte[] bs, int i) {
        return ((bs[i + 3] & 255) << 24) | ((bs[i + 2] & 255) << 16) | ((bs[i + 1] & 255) << 8) | ((bs[i + 0] & 255) << 0);
    }

    /**
     * Returns -2 for one special locale word, a language index 0..4, or -1. It tries the first
     * locale source, then the second.
     */
    public final int detectLanguage() {
        int index = -1;
        byte[] bs = new byte[10];
        if (this.canvas.readLocale(bs, true)) {
            if (compare(new byte[]{109, 101, 110, 117}, 0, bs, 0, 4) == 0) {
                return -2;
            }
            if ((index = languageIndex(bs)) != -1) {
                return index;
            }
        }
        if (this.canvas.readLocale(bs, false)) {
            index = languageIndex(bs);
        }
        return index;
    }

    /**
     * Only the first 2 bytes are compared against the names stored in texts 136..140.
     */
    public final int languageIndex(byte[] bs) {
        int index = -1;
        for (int i = 0; i < 5; i++) {
            if (compareText(136 + i, bs, 2) == 0) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Writes digits and a terminating 0. Integer.MIN_VALUE stays negative after negation, so its
     * digits come out wrong.
     */
    public final void intToString(byte[] bs, int offset, int value) {
        int pos = offset;
        int count = 0;
        if (value < 0) {
            bs[pos++] = 45;
            value = -value;
        }
        do {
            this.digits[count++] = (byte) (value % 10 + 48);
        } while ((value /= 10) != 0);
        while (true) {
            int n = count;
            count = n - 1;
            if (n <= 0) {
                break;
            }
            bs[pos++] = this.digits[count];
        }
        bs[pos] = 0;
    }

    public final void formatString(byte[] dest, int text, int arg) {
        substituteString(dest, 0, this.textData, this.textOffsets[text], this.textData, this.textOffsets[arg]);
    }

    public final void formatStringInto(int dest, int text, int arg) {
        substituteString(this.textData, this.textOffsets[dest], this.textData, this.textOffsets[text], this.textData, this.textOffsets[arg]);
    }

    public final void formatString(int dest, byte[] text, int arg) {
        substituteString(this.textData, this.textOffsets[dest], text, 0, this.textData, this.textOffsets[arg]);
    }

    public final void formatString(int dest, int text, byte[] arg) {
        substituteString(this.textData, this.textOffsets[dest], this.textData, this.textOffsets[text], arg, 0);
    }

    /**
     * Replaces only the first placeholder with arg, zero-terminated. dest must not overlap text
     * ahead of the copy, or the suffix is read after being overwritten.
     */
    public final void substituteString(byte[] dest, int destOffset, byte[] text, int textOffset, byte[] arg, int argOffset) {
        // Sets the shared placeholder's second byte to select the string form; substituteInt sets
        // the integer form.
        this.placeholder[1] = 115;
        int pos;
        if ((pos = indexOf(text, textOffset, this.placeholder)) == -1) {
            copyString(dest, destOffset, text, textOffset);
            return;
        }
        int prefix = pos - textOffset;
        copyBytes(dest, destOffset, text, textOffset, prefix);
        copyString(dest, destOffset + prefix, arg, argOffset);
        // The suffix is appended after the inserted argument, found by measuring dest again; the
        // 2-byte placeholder is skipped.
        copyString(dest, destOffset + length(dest, destOffset), text, textOffset + prefix + 2);
    }

    public final void formatInt(int dest, byte[] text, int value) {
        substituteInt(this.textData, this.textOffsets[dest], text, 0, value);
    }

    public final void formatInt(byte[] dest, int text, int value) {
        substituteInt(dest, 0, this.textData, this.textOffsets[text], value);
    }

    public final void formatIntInto(int dest, int text, int value) {
        substituteInt(this.textData, this.textOffsets[dest], this.textData, this.textOffsets[text], value);
    }

    public final void substituteInt(byte[] dest, int destOffset, byte[] text, int textOffset, int value) {
        this.placeholder[1] = 105;
        int pos;
        if ((pos = indexOf(text, textOffset, this.placeholder)) == -1) {
            copyString(dest, destOffset, text, textOffset);
            return;
        }
        int prefix = pos - textOffset;
        copyBytes(dest, destOffset, text, textOffset, prefix);
        intToString(dest, destOffset + prefix, value);
        copyString(dest, destOffset + length(dest, destOffset), text, textOffset + prefix + 2);
    }

    /**
     * formatBuffer is shared scratch space of 256 bytes; nested calls that also use it would
     * clobber it.
     */
    public final void formatTwoStrings(int dest, int text, int arg, int arg2) {
        formatString(this.formatBuffer, text, arg);
        formatString(dest, this.formatBuffer, arg2);
    }

    public final void formatTwoInts(int dest, int text, int value, int value2) {
        formatInt(this.formatBuffer, text, value);
        formatInt(dest, this.formatBuffer, value2);
    }

    /**
     * The first pass writes into the text of dest itself, which is then read back as the template.
     */
    public final void formatThreeStrings(int dest, int text, int arg, int arg2, int arg3) {
        formatStringInto(dest, text, arg);
        formatString(this.formatBuffer, dest, arg2);
        formatString(dest, this.formatBuffer, arg3);
    }

    public final void formatIntThenString(int dest, int text, int value, int arg) {
        formatInt(this.formatBuffer, text, value);
        formatString(dest, this.formatBuffer, arg);
    }

    public final void copyString(byte[] dest, byte[] sorc) {
        copyString(dest, 0, sorc, 0);
    }

    public final void copyText(int dest, int src) {
        copyString(this.textData, this.textOffsets[dest], this.textData, this.textOffsets[src]);
    }

    public final void copyText(int dest, byte[] src) {
        copyString(this.textData, this.textOffsets[dest], src, 0);
    }

    /**
     * Copies up to and including the terminator; the source must be zero-terminated.
     */
    public final void copyString(byte[] dest, int id, byte[] sorc, int dn) {
        int ow = id;
        int lv = dn;
        do {
            dest[ow++] = sorc[lv];
        } while (sorc[lv++] != 0);
    }

    public final void copyBytes(byte[] dst, int ty, byte[] uj, int sa, int ew) {
        int np = ty;
        int lu = sa;
        for (; ew > 0; ew--) {
            dst[np++] = uj[lu++];
        }
    }

    public final int indexOf(byte[] ea, int wi, byte[] bx) {
        return indexOf(ea, wi, bx, 0);
    }

    public final int indexOfText(byte[] ea, int wi, int tf) {
        return indexOf(ea, wi, this.textData, this.textOffsets[tf]);
    }

    /**
     * Returns the start of the first match or -1, and -1 for an empty pattern. The pattern length
     * is measured from index 0, not patternOffset. After a partial match, scanning resumes just
     * past the mismatch point rather than at start + 1, so overlapping matches can be missed.
     */
    public final int indexOf(byte[] bs, int offset, byte[] pattern, int patternOffset) {
        int matched = 0;
        int pos = offset;
        if (pattern[patternOffset] == 0) {
            return -1;
        }
        int patternLength = length(pattern);
        do {
            int start = pos;
            while (bs[pos] == pattern[patternOffset + matched++]) {
                if (matched == patternLength || pattern[patternOffset + matched] == 0) {
                    return start;
                }
                pos++;
                if (bs[pos] == 0) {
                    return -1;
                }
            }
            matched = 0;
        } while (bs[pos++] != 0);
        return -1;
    }

    public final int textLength(int text) {
        return length(this.textData, this.textOffsets[text]);
    }

    public final int length(byte[] ld) {
        return length(ld, 0);
    }

    /**
     * The string must contain a zero byte, or the scan runs off the array.
     */
    public final int length(byte[] bs, int offset) {
        int len = 0;
        int pos = offset;
        while (bs[pos++] != 0) {
            len++;
        }
        return len;
    }

    public final int compareText(int text, byte[] bs, int count) {
        return compare(this.textData, this.textOffsets[text], bs, 0, count);
    }

    /**
     * Compares count bytes from the last to the first, and returns only 0 (equal) or -1, never an
     * ordering.
     */
    public final int compare(byte[] bs, int offset, byte[] bs1, int offset1, int count) {
        do {
            int n = count;
            count = n - 1;
            if (n <= 0) {
                return 0;
            }
        } while (bs[offset + count] == bs1[offset1 + count]);
        return -1;
    }
}
