/*
 * Loads game resources from numbered pack files, decodes them into images and font faces, lays out
 * and draws zero-terminated byte text, plays sounds, stores settings and tracks key input. init
 * must succeed before anything else: it sets up the canvas, fills resInfo from the index file and
 * reads the language table and a text block. After that, loadResource, loadLanguage and the image
 * and font loaders look up resInfo to find each id's pack, data offset and part count.
 * loadResource caches a whole pack in packData and reports the last result through resData,
 * resOffset and resSize, so each call replaces what the previous one reported. Text ids index
 * textOffsets into textData, and the wrapping, measuring, drawing and formatting methods all walk
 * those zero-terminated strings. keyEvent gathers key masks that updateKeys turns into per-frame
 * pressed, held and released masks.
 */
package unnamed;

import com.ea.simsdj.main;

public final class TextLayout {

    public Canvas2 canvas;

    public EffectPool effects;

    /**
     * Opened on store 1 by init; used for reads of the index, pack, language and settings files,
     * and each user closes it before returning.
     */
    public ArchiveReader reader = new ArchiveReader();

    /**
     * Opened on store 2 by init; saveSettings writes through it.
     */
    public ArchiveReader writer = new ArchiveReader();

    /**
     * Array holding the data of the last successful loadResource: packData itself, largeBuffer, a
     * fresh array or the caller's dest.
     */
    public byte[] resData;

    /**
     * Start of that data within resData, just past its 4-byte size prefix; 0 whenever the data was
     * copied out of packData.
     */
    public int resOffset;

    /**
     * Byte length of the last loaded resource, taken from the size prefix in the pack.
     */
    public int resSize;

    /**
     * Set to 1 by loadResource for ids 934..1043 and handed to canvas.playSound.
     */
    public int soundType;

    /**
     * Number of the pack now held in packData. -1 after init, so loadResource reads a pack only
     * when the number changes.
     */
    public int loadedPack;

    /**
     * Copied from the canvas in init; setClip clamps against these and treats a zero size as the
     * full screen.
     */
    public int screenWidth;

    public int screenHeight;

    /* Per resource: data offset in bits 16-31, part count in bits 8-15, pack index in bits 0-6. */
    public int[] resInfo = new int[1071];

    /**
     * One flag per resource id. A nonzero flag stops releaseImage from freeing that image slot
     * until shutdown clears the flags.
     */
    public byte[] locked = new byte[1071];

    /**
     * Image slots indexed by resource id. Ids 0..118 hold images; loadFont and loadFonts also
     * create slots at font ids from 119 on.
     */
    public GlyphImage[] images = new GlyphImage[137];

    /**
     * Start of each text id's string in textData. init fills ids 136..916 from resInfo, and
     * loadLanguage replaces ids 136..836.
     */
    public int[] textOffsets = new int[917];

    /**
     * Font faces indexed by font id minus 119.
     */
    public FontFace[] fonts = new FontFace[18];

    /**
     * Tables loaded by loadFontData; only slot 0, for id 1044, can be filled.
     */
    public FontData[] fontData = new FontData[2];

    /**
     * Shared text block. init reads a block into it and loadLanguage refills its first 35895
     * bytes; the format and wrap methods can also write into a text id's storage here.
     */
    public byte[] textData = null;

    /**
     * Holds the index table while init runs, then the whole of the most recently loaded pack;
     * 11357 bytes is the largest pack it can take.
     */
    public byte[] packData = null;

    /**
     * Language table read by init; loadLanguage reads one 1410-byte record per language from it.
     */
    public byte[] languageData = null;

    /**
     * Holds a resource larger than packData until the next loadResource or loadFontData drops it.
     */
    public byte[] largeBuffer = null;

    /**
     * Fixed 15000-byte target that playSound copies each sound into.
     */
    public byte[] soundBuffer = null;

    /**
     * Lookup table for crc32, built once by buildCrcTable during init.
     */
    public int[] crcTable = new int[256];

    /**
     * State of the linear congruential generator in nextRandom, seeded from the canvas in init.
     */
    public int randomSeed;

    public int counter = 0;

    /**
     * Both set to false by init. While false, vibrate does nothing and playSound and playData
     * return false without playing.
     */
    public boolean soundEnabled;

    public boolean vibrationEnabled;

    public boolean canvasFlag;

    public boolean featureAvailable;

    public boolean supportAvailable;

    /**
     * Filled by canvas.readDeviceInfo during init.
     */
    public byte[] deviceInfo = new byte[20];

    /**
     * Font id used when no font is passed, by the shorter drawText forms and the two-argument
     * stringWidth; set by setFont and loadFont.
     */
    public int currentFont;

    public int fontHeight;

    /**
     * True when the current font is a loaded face with id 119..122, so drawText and stringWidth go
     * through fonts instead of the canvas.
     */
    public boolean customFont;

    /**
     * Index of the language last loaded by loadLanguage, or -1 if none has been loaded.
     */
    public int language = -1;

    /**
     * Keys that count as pressed in this frame, including auto-repeat presses. Bits come from the
     * second column of canvas.keyMap.
     */
    public int keysPressed;

    /**
     * Keys down since their press and not yet released, as of the last updateKeys.
     */
    public int keysHeld;

    public int keysReleased;

    /**
     * Press and release masks gathered by keyEvent since the last updateKeys, which moves them
     * into keysPressed and keysReleased.
     */
    public int pendingPress;

    public int pendingRelease;

    /**
     * Time since the last repeat or since arming, or -1 while no repeat countdown is running.
     */
    public int repeatTimer;

    /**
     * Wait before the next auto-repeat: 500 before the first repeat, 125 after that.
     */
    public int repeatDelay;

    /**
     * Scratch for one 4-byte value in loadSettings.
     */
    public byte[] intBuffer = new byte[4];

    /**
     * Intermediate string for the two- and three-step format methods, so a single substitution
     * step never reads and writes the same bytes.
     */
    public byte[] formatBuffer = new byte[256];

    /**
     * Three-byte zero-terminated search pattern for the substitute methods. Byte 1 is set to 105
     * by substituteInt and to 115 by substituteString before each search.
     */
    public byte[] placeholder = new byte[3];

    /**
     * Scratch for intToString's digits, least significant first; 16 bytes cover the up to 10
     * digits of an int.
     */
    public byte[] digits = new byte[16];

    /**
     * Reused by drawFrame and drawImage to hand the target rectangle and source origin to the
     * canvas, so their contents change on every draw.
     */
    public ClipRect clipRect;

    public DrawOffset drawOffset;

    /**
     * Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
     */
    public static final int abs(int value) {
        return value < 0 ? -value : value;
    }

    public static final int min(int a, int b) {
        return a <= b ? a : b;
    }

    public static final int max(int a, int b) {
        return a >= b ? a : b;
    }

    /**
     * Creates only the canvas and effect pool; nothing else works until init returns true.
     */
    public TextLayout() {
        this.canvas = new Canvas2();
        this.effects = new EffectPool();
    }

    /**
     * Returns false if the index file cannot be opened or any of its three reads fails; after a
     * successful open, each failure path closes the reader.
     */
    public final boolean init(main midlet) {
        this.canvas.init(midlet);
        // The CRC table must exist before any palette-editing loader runs.
        buildCrcTable();
        this.placeholder[0] = 37;
        this.placeholder[1] = 105;
        this.placeholder[2] = 0;
        this.screenWidth = this.canvas.screenWidth;
        this.screenHeight = this.canvas.screenHeight;
        // A zero width and height mean the full screen, so this sets the canvas clip to the screen
        // size read just above.
        setClip(0, 0, 0, 0);
        this.reader.init(midlet, 1);
        this.writer.init(midlet, 2);
        this.clipRect = this.canvas.createClipRect();
        this.drawOffset = this.canvas.createDrawOffset();
        for (int i = 0; i < 917; i++) {
            this.textOffsets[i] = 0;
        }
        for (int i = 0; i < 136; i++) {
            this.images[i] = null;
        }
        for (int i = 0; i < 17; i++) {
            this.fonts[i] = null;
        }
        for (int i = 0; i < 1; i++) {
            this.fontData[i] = null;
        }
        for (int i = 0; i < 1071; i++) {
            this.locked[i] = 0;
        }
        // Buffers are allocated before the index file is read, because packData receives the index
        // table first.
        this.textData = new byte[37606];
        this.packData = new byte[11357];
        this.soundBuffer = new byte[15000];
        this.languageData = new byte[7050];
        if (this.textData == null || this.packData == null || this.soundBuffer == null) {
            return false;
        }
        // Name of the index file as a zero-terminated byte string.
        byte[] name = {105, 110, 105, 116, 46, 100, 97, 116, 0};
        if (!this.reader.open(name, 0)) {
            return false;
        }
        // The index is 1071 little-endian ints, one per resource: 1071 * 4 = 4284 bytes.
        if (!this.reader.read(this.packData, 4284)) {
            this.reader.close();
            return false;
        }
        int pos = 0;
        for (int i = 0; i < 1071; i++) {
            this.resInfo[i] = readInt(this.packData, pos);
            // Text ids keep their string start from the high half of their entry; an entry of
            // 0x01230000 gives offset 0x0123.
            if (i >= 136 && i <= 916) {
                this.textOffsets[i] = (this.resInfo[i] >> 16) & 65535;
            }
            pos += 4;
        }
        // Reads are sequential, so the language table and then the text block must follow the
        // index in this order in the file.
        if (!this.reader.read(this.languageData, 7050)) {
            this.reader.close();
            return false;
        }
        if (!this.reader.read(this.textData, 35895, 687)) {
            this.reader.close();
            return false;
        }
        this.reader.close();
        // Pack numbers are always 837 or more, so -1 forces the first loadResource to read its
        // pack even though packData still holds the index.
        this.loadedPack = -1;
        this.randomSeed = this.canvas.initialSeed();
        this.soundEnabled = false;
        this.vibrationEnabled = false;
        this.canvasFlag = this.canvas.flag;
        this.featureAvailable = this.canvas.checkFeature();
        this.supportAvailable = this.canvas.checkSupport();
        this.canvas.readDeviceInfo(this.deviceInfo);
        return true;
    }

    /**
     * Clearing the lock flags first lets releaseImage free locked parts too.
     */
    public final void shutdown() {
        for (int i = 0; i < 1071; i++) {
            this.locked[i] = 0;
        }
        for (int i = 0; i < 17; i++) {
            releaseFont(i);
        }
        for (int i = 0; i < 136; i++) {
            releaseImage(i);
        }
        for (int i = 0; i < 1; i++) {
            releaseFontData(i);
        }
        stopSound();
        freeLargeBuffer();
        this.textData = null;
        this.packData = null;
        this.soundBuffer = null;
        this.languageData = null;
        this.reader.close();
        this.writer.close();
        this.effects.unload(this);
        this.canvas.shutdown();
    }

    /**
     * Locked parts survive releaseImage until shutdown clears the flags. Locking marks
     * id..id+count-1, so id plus its part count must stay below 1071.
     */
    public final boolean lock(int id) {
        // Marks every part, then loads the id as load does, so ids outside 0..118 and 136..916 are
        // marked but report false.
        int count = partCount(id);
        while (true) {
            int n = count;
            count = n - 1;
            if (n <= 0) {
                break;
            }
            this.locked[id + count] = 1;
        }
        if (id >= 0 && id <= 118) {
            return loadImage(id);
        }
        if (id >= 136 && id <= 916) {
            return loadText(id);
        }
        return false;
    }

    /**
     * The file number is 837 plus the pack bits of resInfo[136], the first text id, plus lang;
     * with pack bits 5 and lang 2 that is file 844. A failed open leaves everything unchanged.
     */
    public final void loadLanguage(int lang) {
        int file = (this.resInfo[136] & 127) + 837 + lang;
        if (!this.reader.open(file)) {
            return;
        }
        // On a read failure the reader is closed and language stays unchanged.
        if (this.reader.readAll(this.textData, 35895) == 0) {
            this.reader.close();
            return;
        }
        this.reader.close();
        // Records are 1410 bytes apart. Each holds a first resource id and a count, count 16-bit
        // offsets for consecutive ids, then 701 offsets for text ids 136..836.
        int pos = 1410 * lang;
        int res = readShort(this.languageData, pos);
        pos += 2;
        int count = readShort(this.languageData, pos);
        pos += 2;
        while (true) {
            int n = count;
            count = n - 1;
            if (n <= 0) {
                break;
            }
            // Only the offset half is replaced; the part count and pack bits in the low 16 bits
            // stay. Entry 0x00200305 with offset 0x0150 becomes 0x01500305.
            this.resInfo[res] = (this.resInfo[res] & 65535) | (readShort(this.languageData, pos) << 16);
            pos += 2;
            res++;
        }
        // Text ids 837..916 keep the offsets init set.
        for (int i = 136; i < 837; i++) {
            this.textOffsets[i] = readShort(this.languageData, pos);
            pos += 2;
        }
        this.language = lang;
    }

    /**
     * Only the field is cleared; resData keeps its own reference to the same array until the next
     * load replaces it.
     */
    public final void freeLargeBuffer() {
        if (this.largeBuffer != null) {
            this.largeBuffer = null;
        }
    }

    /**
     * Part count is bits 8..15 of the entry; 0x00100300 gives 3. Out-of-range ids give 0, so
     * callers' part loops do nothing.
     */
    public final int partCount(int id) {
        if (id > -1 && id < 1071) {
            return (this.resInfo[id] >> 8) & 255;
        }
        return 0;
    }

    /**
     * Loads in place inside packData when the data fits; see the three-argument form.
     */
    public final boolean loadResource(int id) {
        return loadResource(id, null, false);
    }

    /**
     * When dest is given, the data is copied there and resOffset becomes 0. Otherwise fresh forces a
     * fresh array. Without fresh, data up to 11357 bytes is used in place inside packData at
     * resOffset; larger data gets a new largeBuffer. Text ids report success without loading
     * anything.
     */
    public final boolean loadResource(int id, byte[] dest, boolean fresh) {
        if (id <= -1 || id >= 1071) {
            return false;
        }
        if (id >= 136 && id <= 916) {
            return true;
        }
        // Any earlier large buffer is dropped first, so data held in largeBuffer is only valid
        // until the next call.
        freeLargeBuffer();
        // Entry 0x01200305 gives data offset 0x0120 = 288, part count 3 and pack 5 + 837 = 842.
        int offset = (this.resInfo[id] >> 16) & 65535;
        int pack = (this.resInfo[id] & 127) + 837;
        // Packs are read whole into packData and kept; canvas.packChanged is told each time the
        // cached pack changes.
        if (pack != this.loadedPack) {
            if (!this.reader.open(pack)) {
                return false;
            }
            if (this.reader.readAll(this.packData, 11357) == 0) {
                this.reader.close();
                return false;
            }
            this.loadedPack = pack;
            this.reader.close();
            this.canvas.packChanged();
        }
        this.resOffset = offset;
        // The 4-byte little-endian size comes before the data, so resOffset is moved past it.
        int size = readInt(this.packData, this.resOffset);
        this.resOffset += 4;
        byte[] data = dest;
        if (data == null) {
            if (fresh) {
                data = new byte[size];
            } else if (size <= 11357) {
                data = this.packData;
            } else {
                this.largeBuffer = new byte[size];
                data = this.largeBuffer;
            }
            if (data == null) {
                return false;
            }
        }
        if (data != this.packData) {
            // No size check is made against the destination; dest must be at least size bytes long.
            System.arraycopy(this.packData, this.resOffset, data, 0, size);
            this.resOffset = 0;
        }
        // Ids 934..1043 set the sound type that playSound passes on.
        if (id >= 934 && id <= 1043) {
            this.soundType = 1;
        }
        this.resData = data;
        this.resSize = size;
        return true;
    }

    /**
     * Image ids 0..118 are decoded; text ids 136..916 are already in textData. Every other id,
     * font ids included, reports false.
     */
    public final boolean load(int id) {
        if (id >= 0 && id <= 118) {
            return loadImage(id);
        }
        if (id >= 136 && id <= 916) {
            return loadText(id);
        }
        return false;
    }

    /**
     * Only image ids release anything; text stays in textData.
     */
    public final void unload(int id) {
        if (id >= 0 && id <= 118) {
            releaseImage(id);
        }
    }

    /**
     * Text strings arrive with textData during init and loadLanguage, so there is nothing to load.
     */
    public final boolean loadText(int id) {
        return true;
    }

    public final boolean loadImage(int id) {
        return loadImage(id, true);
    }

    /**
     * Decodes every part id..id+partCount-1 whenever the first part lacks data. Success depends only
     * on part id.
     */
    public final boolean loadImage(int id, boolean unused) {
        if (id < 0 || id >= 136) {
            return false;
        }
        // The slot object is created even if decoding later fails, so a slot may be non-null with
        // null data; getImage and the draw methods check data.
        if (this.images[id] == null) {
            this.images[id] = this.canvas.createImage();
        }
        if (this.images[id].data == null) {
            // Parts are decoded from the last down to id itself. A failure on a part other than id
            // does not change the result.
            int count = partCount(id);
            while (true) {
                int n = count;
                count = n - 1;
                if (n <= 0) {
                    break;
                }
                int part = id + count;
                if (this.images[part] == null) {
                    this.images[part] = this.canvas.createImage();
                }
                decodeImage(part, this.images[part], unused);
            }
        }
        if (this.images[id].data != null) {
            return true;
        }
        return false;
    }

    /**
     * False when the resource cannot be loaded or the canvas fails to decode it.
     */
    public final boolean decodeImage(int id, GlyphImage img, boolean unused) {
        boolean decoded = false;
        if (loadResource(id)) {
            decoded = this.canvas.decodeGlyph(this.resData, this.resOffset, this.resSize, img);
        }
        return decoded;
    }

    /**
     * Standard reflected CRC-32 table with polynomial 0xEDB88320: entry i is i shifted right eight
     * times, XORing the polynomial whenever the bit shifted out is 1. Entry 1 becomes 0x77073096.
     */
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

    /**
     * Starts from all ones and inverts the result, as CRC-32 does; a count of 0 gives 0.
     */
    public final int crc32(byte[] data, int offset, int count) {
        int crc = -1;
        while (true) {
            int n = count;
            count = n - 1;
            if (n <= 0) {
                return ~crc;
            }
            int b = data[offset++] & 255;
            crc = this.crcTable[(crc ^ b) & 255] ^ (crc >>> 8);
        }
    }

    /* Replaces one PNG palette entry and recomputes the PLTE chunk CRC before decoding. */
    public final boolean decodeWithPaletteEntry(int id, GlyphImage img, int color, int entry, boolean unused) {
        if (!loadResource(id)) {
            return false;
        }
        // Needs a PNG whose PLTE chunk comes right after IHDR: 8 signature bytes plus the 25-byte
        // IHDR chunk put PLTE's length at 33, its type at 37 and its data at 41. Entry n's red
        // byte is at 41 + 3n.
        int pos = entry * 3 + this.resOffset;
        // color is 0xRRGGBB, written red, green, blue. 0x336699 at entry 2 puts 0x33, 0x66 and
        // 0x99 at bytes 47..49.
        this.resData[41 + pos + 0] = (byte) ((color >> 16) & 255);
        this.resData[41 + pos + 1] = (byte) ((color >> 8) & 255);
        this.resData[41 + pos + 2] = (byte) ((color >> 0) & 255);
        // Byte 24 is the IHDR bit depth, and the palette is taken to hold 2^depth entries; depth 4
        // gives 16 * 3 = 48 bytes.
        int paletteLength = (1 << this.resData[24 + this.resOffset]) * 3;
        // The chunk CRC covers the 4 type bytes at 37 plus the palette data, hence the + 4.
        int crc = crc32(this.resData, 37 + this.resOffset, paletteLength + 4);
        int end = paletteLength + this.resOffset;
        // The CRC is stored big-endian right after the palette data, at 41 + paletteLength.
        this.resData[41 + end + 3] = (byte) ((crc >> 0) & 255);
        this.resData[41 + end + 2] = (byte) ((crc >> 8) & 255);
        this.resData[41 + end + 1] = (byte) ((crc >> 16) & 255);
        this.resData[41 + end + 0] = (byte) ((crc >> 24) & 255);
        // The edits are made in place, so while the same pack stays cached a later load of this id
        // sees the changed palette.
        return this.canvas.decodeGlyph(this.resData, this.resOffset, this.resSize, img);
    }

    /**
     * Copies palette entries first..last from palette into every part of image id that is not yet decoded.
     * Each source entry is 4 bytes stored in reverse channel order with a fourth byte that is
     * skipped. palette must hold at least 4 * (last - first + 1) bytes from offset.
     */
    public final boolean loadWithPalette(int id, int first, int last, byte[] palette, int offset, boolean unused) {
        if (id < 0 || id >= 136) {
            return false;
        }
        int count = partCount(id);
        while (true) {
            int n = count;
            count = n - 1;
            if (n <= 0) {
                break;
            }
            int part = id + count;
            if (this.images[part] == null) {
                this.images[part] = this.canvas.createImage();
            }
            // A part that is already decoded is skipped, so the palette only affects parts decoded
            // here.
            if (this.images[part].data == null && loadResource(part)) {
                int src = offset;
                for (int entry = first; entry <= last; entry++) {
                    int pos = entry * 3 + this.resOffset;
                    // Source bytes 0x10, 0x20, 0x30, 0xFF for one entry give red 0x30, green 0x20
                    // and blue 0x10.
                    this.resData[41 + pos + 2] = palette[src++];
                    this.resData[41 + pos + 1] = palette[src++];
                    this.resData[41 + pos + 0] = palette[src++];
                    src++;
                }
                // Same CRC refresh as decodeWithPaletteEntry, so the stored PLTE CRC matches the
                // edited bytes before decoding.
                int paletteLength = (1 << this.resData[24 + this.resOffset]) * 3;
                int crc = crc32(this.resData, 37 + this.resOffset, paletteLength + 4);
                int end = paletteLength + this.resOffset;
                this.resData[41 + end + 3] = (byte) ((crc >> 0) & 255);
                this.resData[41 + end + 2] = (byte) ((crc >> 8) & 255);
                this.resData[41 + end + 1] = (byte) ((crc >> 16) & 255);
                this.resData[41 + end + 0] = (byte) ((crc >> 24) & 255);
                // The decode result is not checked here; the return value below depends only on
                // part id.
                this.canvas.decodeGlyph(this.resData, this.resOffset, this.resSize, this.images[part]);
            }
        }
        if (this.images[id].data != null) {
            return true;
        }
        return false;
    }

    /**
     * Each channel of entries first..last is set to the entry's first channel divided by the matching
     * divisors entry; a divisor of 0 or less leaves that channel unchanged. With value = 200 and divisors = {1,
     * 2, 4}, the entry becomes 200, 100, 50.
     */
    public final boolean loadWithScaledPalette(int id, int first, int last, byte[] divisors, boolean unused) {
        if (id < 0 || id >= 136) {
            return false;
        }
        int count = partCount(id);
        while (true) {
            int n = count;
            count = n - 1;
            if (n <= 0) {
                break;
            }
            int part = id + count;
            if (this.images[part] == null) {
                this.images[part] = this.canvas.createImage();
            }
            if (this.images[part].data == null && loadResource(part)) {
                for (int entry = first; entry <= last; entry++) {
                    int pos = entry * 3 + this.resOffset;
                    // Red is read once before any write, so all three channels are divided from
                    // the original red value.
                    int value = this.resData[41 + pos + 0] & 255;
                    // Divisors are signed bytes, so a byte above 127 counts as negative and leaves
                    // that channel as it is.
                    if (divisors[0] > 0) {
                        this.resData[41 + pos + 0] = (byte) (value / divisors[0]);
                    }
                    if (divisors[1] > 0) {
                        this.resData[41 + pos + 1] = (byte) (value / divisors[1]);
                    }
                    if (divisors[2] > 0) {
                        this.resData[41 + pos + 2] = (byte) (value / divisors[2]);
                    }
                }
                int paletteLength = (1 << this.resData[24 + this.resOffset]) * 3;
                int crc = crc32(this.resData, 37 + this.resOffset, paletteLength + 4);
                int end = paletteLength + this.resOffset;
                this.resData[41 + end + 3] = (byte) ((crc >> 0) & 255);
                this.resData[41 + end + 2] = (byte) ((crc >> 8) & 255);
                this.resData[41 + end + 1] = (byte) ((crc >> 16) & 255);
                this.resData[41 + end + 0] = (byte) ((crc >> 24) & 255);
                this.canvas.decodeGlyph(this.resData, this.resOffset, this.resSize, this.images[part]);
            }
        }
        if (this.images[id].data != null) {
            return true;
        }
        return false;
    }

    /**
     * Walks the parts from last to first. Empty and locked slots stay; a slot whose decode failed
     * is set to null without calling the canvas.
     */
    public final void releaseImage(int id) {
        int count = partCount(id);
        while (true) {
            int n = count;
            count = n - 1;
            if (n <= 0) {
                return;
            }
            int part = id + count;
            if (this.images[part] != null && this.locked[part] == 0) {
                if (this.images[part].data != null) {
                    this.canvas.releaseImage(this.images[part]);
                }
                this.images[part] = null;
            }
        }
    }

    /**
     * The face frees its own resources through this object before the slot is cleared.
     */
    public final void releaseFont(int slot) {
        if (this.fonts[slot] != null) {
            this.fonts[slot].release(this);
            this.fonts[slot] = null;
        }
    }

    /**
     * A non-null result always has decoded data; out-of-range ids, missing slots and failed
     * decodes all give null.
     */
    public final GlyphImage getImage(int id) {
        if (id < 0 || id >= 136) {
            return null;
        }
        if (this.images[id] == null || this.images[id].data == null) {
            return null;
        }
        return this.images[id];
    }

    /**
     * On success loadFont sets customFont and currentFont. If it fails, fontHeight becomes 0 while
     * the previous font settings stay. Other ids use a canvas font.
     */
    public final void setFont(int font) {
        if (font >= 119 && font <= 122) {
            this.fontHeight = loadFont(font);
            return;
        }
        this.customFont = false;
        this.fontHeight = this.canvas.fontHeight(font);
        this.currentFont = font;
    }

    /**
     * Canvas fonts need no release.
     */
    public final void unloadFont(int font) {
        if (font >= 119 && font <= 122) {
            releaseFont(font - 119);
        }
    }

    /**
     * Creates the face and an image slot at the font's own id before loading the face. Returns the
     * face's line height, or 0 if loading fails.
     */
    public final int loadFont(int font) {
        int slot = font - 119;
        if (this.fonts[slot] == null) {
            this.fonts[slot] = new FontFace();
        }
        if (this.images[font] == null) {
            this.images[font] = this.canvas.createImage();
        }
        if (!this.fonts[slot].load(font, this, true)) {
            return 0;
        }
        this.customFont = true;
        this.currentFont = font;
        return this.fonts[slot].lineHeight;
    }

    /**
     * Only safe for custom font ids whose face was already loaded; otherwise fonts[font - 119] is
     * null.
     */
    public final int getFontHeight(int font) {
        if (font >= 119 && font <= 122) {
            return this.fonts[font - 119].lineHeight;
        }
        return this.fontHeight;
    }

    /**
     * Counts wrapped lines times the line height. With width <= 0 the text counts as one line
     * whatever its newlines. A line that cannot fit stops the count early.
     */
    public final int textHeight(int text, int font, int width) {
        // text must be a valid text id; no range check is made here.
        int pos = this.textOffsets[text];
        int height = 0;
        int lineHeight = getFontHeight(font);
        byte[] line = new byte[256];
        while (pos >= 0) {
            if (width > 0) {
                int next = wrapLine(this.textData, pos, line, 0, width, font);
                if (next == pos) {
                    return height;
                }
                pos = next;
            } else {
                pos = -1;
            }
            // Three wrapped lines at a line height of 12 give 36.
            height += lineHeight;
        }
        return height;
    }

    /**
     * Fully opaque and unwrapped, in the current font.
     */
    public final int drawText(int text, int x, int y, int color, int anchor) {
        return drawText(text, x, y, color, 255, anchor, 0);
    }

    /**
     * Text ids outside 136..916 draw nothing, and y comes back unchanged.
     */
    public final int drawText(int text, int x, int y, int color, int alpha, int anchor, int width) {
        if (text >= 136 && text <= 916) {
            return drawText(text, x, y, this.currentFont, color, alpha, anchor, width);
        }
        return y;
    }

    public final int drawText(int text, int x, int y, int font, int color, int anchor) {
        if (text >= 136 && text <= 916) {
            return drawText(text, x, y, font, color, 255, anchor, 0);
        }
        return y;
    }

    public final int drawText(int text, int x, int y, int font, int color, int alpha, int anchor, int width) {
        return drawText(this.textData, this.textOffsets[text], x, y, font, color, alpha, anchor, width);
    }

    /**
     * Returns the y just below the last line with the vertical anchor shift undone, so callers can
     * stack further text under it.
     */
    public final int drawText(byte[] data, int pos, int x, int y, int font, int color, int alpha, int anchor, int width) {
        int lineX = x;
        int lineY = y;
        int lineHeight = getFontHeight(font);
        // The vertical shift moves the first line only: bit 4 lifts it a full line height, bit 2
        // alone half of one. At height 12 with bit 2, drawing starts 6 above y.
        if ((anchor & 6) != 0) {
            if ((anchor & 4) == 4) {
                lineY -= lineHeight;
            } else {
                lineY -= lineHeight >> 1;
            }
        }
        // Each line is built in a 256-byte buffer, so one line, or the whole unwrapped string,
        // must fit in it with its terminator.
        byte[] line = new byte[256];
        while (pos >= 0) {
            if (width > 0) {
                int next = wrapLine(data, pos, line, 0, width, font);
                if (next == pos) {
                    break;
                }
                pos = next;
                // lineX is reset only on the wrapped path, because the unwrapped path draws a
                // single line.
                lineX = x;
            } else {
                copyString(line, 0, data, pos);
                pos = -1;
            }
            // The horizontal shift is worked out per line: bit 32 right-aligns to x, bit 16 alone
            // centers. A 40-wide centered line at x = 100 starts at 80.
            if ((anchor & 48) != 0) {
                int lineWidth = stringWidth(line, 0, font);
                if ((anchor & 32) == 32) {
                    lineX -= lineWidth;
                } else {
                    lineX -= lineWidth >> 1;
                }
            }
            // The drawing path follows customFont as set by setFont, while heights and widths use
            // the font argument.
            if (this.customFont) {
                this.fonts[font - 119].drawString(lineX, lineY, line, this);
            } else {
                int len = length(line, 0);
                this.canvas.drawString(lineX, lineY, line, len, color);
            }
            lineY += lineHeight;
        }
        // Height 12, bit 4, two lines from y = 100: drawing starts at 88, lineY ends at 112, and
        // 124 is returned, which is y plus two lines.
        if ((anchor & 6) != 0) {
            if ((anchor & 4) == 4) {
                lineY += lineHeight;
            } else {
                lineY += lineHeight >> 1;
            }
        }
        return lineY;
    }

    /**
     * Wraps text from character start into the storage of text dest. The returned position is
     * relative to the start of text, or -1 when the rest fits.
     */
    public final int wrapTextInto(int text, int start, int dest, int width, int font) {
        // The storage of dest must be long enough for the wrapped line and its terminator.
        int next = wrapLine(this.textData, this.textOffsets[text] + start, this.textData, this.textOffsets[dest], width, font);
        if (next != -1) {
            next -= this.textOffsets[text];
        }
        return next;
    }

    /**
     * The result is an offset from the start of text that can be passed back as start for the next
     * line, or -1 when the rest fit.
     */
    public final int wrapText(int text, int start, byte[] line, int width, int font) {
        int next = wrapLine(this.textData, this.textOffsets[text] + start, line, 0, width, font);
        if (next != -1) {
            next -= this.textOffsets[text];
        }
        return next;
    }

    /* Copies the next line that fits into the width to dest; returns where the rest starts, or -1 if all fits. */
    public final int wrapLine(byte[] src, int pos, byte[] dest, int destOffset, int width, int font) {
        byte[] newline = {10, 0};
        // Width alone is not enough: an embedded newline always forces the line-by-line path.
        if (stringWidth(src, pos, font) < width && indexOf(src, pos, newline) == -1) {
            copyString(dest, destOffset, src, pos);
            return -1;
        }
        int start = pos;
        int len = 0;
        int endOfLine = 0;
        // Each pass adds one word. A word stops before a space or the terminator, but takes in a
        // newline or hyphen that ends it.
        while (endOfLine == 0) {
            byte ch;
            while (src[pos] != 32 && src[pos] != 0 && (ch = src[pos++]) != 10 && ch != 45) {
            }
            // A newline just taken in ends the line after this word, whether or not it fits.
            endOfLine = src[pos - 1] == 10 ? 1 : 0;
            int prevLen = len;
            // From the second word on, len also counts the space skipped before that word.
            len = pos - start;
            copyBytes(dest, destOffset, src, start, len);
            dest[destOffset + len] = 0;
            // The space after a word is skipped so the next word starts cleanly; it is still
            // counted in len.
            if (src[pos] == 32) {
                pos++;
            }
            int lineWidth = stringWidth(dest, destOffset, font);
            // Still fits, so try one more word; after a newline word the loop ends here with pos
            // just past the newline.
            if (lineWidth < width) {
                continue;
            }
            // No earlier word fits (prevLen is 0), so the single word is shortened until it fits, and
            // the rest starts mid-word.
            if (prevLen == 0) {
                for (; lineWidth >= width; lineWidth = stringWidth(dest, destOffset, font)) {
                    len--;
                    dest[destOffset + len] = 0;
                }
                prevLen = len;
                pos = start + prevLen;
            } else if (pos != -1) {
                pos = start + prevLen;
                // A break after a hyphen starts the next line right after it; otherwise the space
                // after the last fitting word is skipped.
                if (src[pos - 1] != 45) {
                    pos++;
                }
            }
            // dest is rewritten with only the fitting part, replacing the last attempt that was
            // too wide.
            copyBytes(dest, destOffset, src, start, prevLen);
            dest[destOffset + prevLen] = 0;
            break;
        }
        return pos;
    }

    /**
     * Width of a whole text id in the given font; ids outside 136..916 give 0.
     */
    public final int textWidth(int text, int font) {
        return textWidth(text, 0, font);
    }

    /**
     * Measured in the current font; ids outside 136..916 give 0.
     */
    public final int textWidth(int text) {
        if (text >= 136 && text <= 916) {
            return stringWidth(this.textData, this.textOffsets[text]);
        }
        return 0;
    }

    /**
     * Uses the current font.
     */
    public final int stringWidth(byte[] bs, int offset) {
        if (this.customFont) {
            return this.fonts[this.currentFont - 119].stringWidth(bs, offset);
        }
        return this.canvas.stringWidth(bs, offset, length(bs, offset));
    }

    /**
     * offset lets callers measure from inside the string, as when continuing after a wrap.
     */
    public final int textWidth(int text, int offset, int font) {
        if (text >= 136 && text <= 916) {
            return stringWidth(this.textData, this.textOffsets[text] + offset, font);
        }
        return 0;
    }

    /**
     * Font ids 119..122 are measured by their face, which must already be loaded; other ids are
     * measured by the canvas from the string's byte length.
     */
    public final int stringWidth(byte[] bs, int offset, int font) {
        if (font >= 119 && font <= 122) {
            return this.fonts[font - 119].stringWidth(bs, offset);
        }
        int len = length(bs, offset);
        return this.canvas.stringWidth(bs, offset, len);
    }

    /**
     * Measures one byte by wrapping it in a temporary zero-terminated string.
     */
    public final int charWidth(byte b, int font) {
        return stringWidth(new byte[]{b, 0}, 0, font);
    }

    public final void drawFrame(int image, int frame, int frames, int x, int y, int anchor) {
        drawFrame(image, frame, frames, x, y, 255, anchor);
    }

    /**
     * Treats the image as frames laid side by side with equal widths; frames must be positive.
     * Width 96, frames 4, frame 2: a 24-wide region from source x 48. Anchor shifts use the frame
     * width and the full height.
     */
    public final void drawFrame(int image, int frame, int frames, int x, int y, int alpha, int anchor) {
        if (image >= 0 && image < 136) {
            GlyphImage img;
            if ((img = this.images[image]) != null && img.data != null) {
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

    /**
     * Hands the image to the canvas unmirrored with dst and src; out-of-range ids and undecoded
     * images draw nothing.
     */
    public final void drawRegion(int image, int alpha, ClipRect dst, DrawOffset src) {
        if (image >= 0 && image < 136 && this.images[image] != null && this.images[image].data != null) {
            this.canvas.drawImage(this.images[image], alpha, dst, src, false);
        }
    }

    /**
     * Same as drawRegion but asks the canvas for a mirrored draw.
     */
    public final void drawRegionMirrored(int image, int alpha, ClipRect dst, DrawOffset src) {
        if (image >= 0 && image < 136 && this.images[image] != null && this.images[image].data != null) {
            this.canvas.drawImage(this.images[image], alpha, dst, src, true);
        }
    }

    public final void drawImage(int image, int x, int y, int anchor) {
        drawImage(image, x, y, 255, anchor, false);
    }

    public final void drawImageMirrored(int image, int x, int y, int anchor) {
        drawImage(image, x, y, 255, anchor, true);
    }

    /**
     * Uses the same anchor bits as drawText, applied with the whole image size, and draws from
     * source origin 0, 0.
     */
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

    /**
     * 0 for ids out of range or images not decoded.
     */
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
     * Only id 1044 is accepted, in slot 0, and a slot that already has a table counts as loaded.
     * The resource holds a little-endian count, that many 16-bit entries, a little-endian byte
     * length and that many bytes.
     */
    public final boolean loadFontData(int id) {
        if (id >= 1044 && id <= 1044) {
            int idx = id - 1044;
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
            // Both counts are cast to short, so a value above 32767 turns negative.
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
            // Everything has been copied into the slot, so a large buffer used for this resource
            // is no longer needed.
            freeLargeBuffer();
            return true;
        }
        return false;
    }

    /**
     * slot must be a valid fontData index.
     */
    public final void releaseFontData(int slot) {
        if (this.fontData[slot] != null) {
            this.fontData[slot].table = null;
            this.fontData[slot].data = null;
            this.fontData[slot] = null;
        }
    }

    /**
     * Loads partCount faces starting at id. A face already past state 0 is taken as loaded, along
     * with the rest of its parts. Parts must not run past slot 16 or the arrays overflow.
     */
    public final boolean loadFonts(int id, boolean unused) {
        if (id >= 119 && id <= 135) {
            int slot = id - 119;
            if (this.fonts[slot] == null) {
                this.fonts[slot] = new FontFace();
            }
            if (this.fonts[slot].state == 0) {
                int count = partCount(id);
                for (int i = 0; i < count; i++) {
                    if (this.fonts[slot + i] == null) {
                        this.fonts[slot + i] = new FontFace();
                    }
                    // Each face gets an image slot at its own id before it loads.
                    if (this.images[id + i] == null) {
                        this.images[id + i] = this.canvas.createImage();
                    }
                    // Stops at the first face that fails; faces loaded before it stay loaded.
                    if (!this.fonts[slot + i].load(id + i, this, unused)) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    public final void vibrate(int value) {
        if (this.vibrationEnabled) {
            this.canvas.vibrate(value);
        }
    }

    /**
     * Loads into soundBuffer as dest, so the sound does not depend on which pack is cached later;
     * the sound must be at most 15000 bytes.
     */
    public final boolean playSound(int id) {
        if (this.soundEnabled && loadResource(id, this.soundBuffer, true)) {
            int size = this.resSize;
            this.canvas.playSound(id, this.soundBuffer, size, this.soundType);
            return true;
        }
        return false;
    }

    /**
     * Plays the caller's bytes directly; false while sound is off.
     */
    public final boolean playData(byte[] bs, int offset, int length) {
        if (this.soundEnabled) {
            return this.canvas.playData(bs, offset, length);
        }
        return false;
    }

    /**
     * Stops playback whether or not sound is on.
     */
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
            // Each value is one little-endian int.
            values[i] = readInt(this.intBuffer, 0);
        }
        this.reader.close();
        return true;
    }

    /**
     * Writes all values as one block of count * 4 bytes. writer.writeInt returns how many bytes it
     * wrote, which moves pos on. Returns true once the store opens.
     */
    public final boolean saveSettings(int[] values, int count) {
        if (!this.writer.open(905)) {
            return false;
        }
        int pos = 0;
        byte[] bs = new byte[count * 4];
        for (int i = 0; i < count; i++) {
            pos += this.writer.writeInt(bs, pos, values[i]);
        }
        this.writer.write(bs, pos);
        this.writer.close();
        return true;
    }

    /**
     * Step seed = seed * 22695477 + 1 with 32-bit wraparound, then bits 16..30 give 0..32767. From
     * seed 1 the next seed is 22695478, which returns 346.
     */
    public final int nextRandom() {
        this.randomSeed = 22695477 * this.randomSeed + 1;
        return (this.randomSeed >> 16) & 32767;
    }

    /**
     * Gives 0..n-1 for positive n; n = 0 goes through random(0, -1), whose range is 2, and gives 0
     * or 1.
     */
    public final int random(int n) {
        return random(0, n - 1);
    }

    /**
     * Inclusive range starting at lo: lo 3 and hi 7 give range 5 and results 3..7. With hi below
     * lo the result still starts at lo and runs upward, so lo 7 and hi 3 give 7..11.
     */
    public final int random(int lo, int hi) {
        int range = abs(hi - lo) + 1;
        return nextRandom() % range + lo;
    }

    /**
     * True if any key in mask was pressed this frame.
     */
    public final boolean isPressed(int mask) {
        if ((this.keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True if any key in mask is held.
     */
    public final boolean isHeld(int mask) {
        if ((this.keysHeld & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Call once per frame with the elapsed time. Presses queued by keyEvent become keysPressed for
     * exactly one frame. Releases are cleared from keysHeld after presses are added, so a key
     * pressed and released in the same frame still registers as a press.
     */
    public final void updateKeys(int elapsed) {
        int prevHeld = this.keysHeld;
        this.keysPressed = this.pendingPress;
        this.keysHeld |= this.keysPressed;
        this.pendingPress = 0;
        this.keysReleased = this.pendingRelease;
        this.pendingRelease = 0;
        this.keysHeld &= ~this.keysReleased;
        /* Held keys in this mask generate repeated presses after a delay. */
        int repeatable;
        // Any change in held keys, a new press included, restarts the repeat countdown.
        if ((repeatable = this.keysHeld & 10895) == 0 || this.keysHeld != prevHeld) {
            this.repeatTimer = -1;
        }
        if (repeatable != 0) {
            // The first repeat comes after 500 time units and later ones every 125. When elapsed = 50,
            // the first repeated press comes on about the eleventh frame.
            if (this.repeatTimer == -1) {
                this.repeatDelay = 500;
            } else if (this.repeatTimer >= this.repeatDelay) {
                this.keysPressed |= repeatable;
                this.repeatDelay = 125;
                this.repeatTimer = 0;
            }
            // Time is also added on a frame that fires a repeat, so that frame counts toward the
            // next 125.
            this.repeatTimer += elapsed;
        }
    }

    /**
     * Repeat state is left as it is; the next updateKeys stops it because no keys are held.
     */
    public final void resetKeys() {
        this.keysPressed = 0;
        this.keysHeld = 0;
        this.pendingPress = 0;
        this.keysReleased = 0;
        this.pendingRelease = 0;
    }

    public final int pressedMask(int mask, int unused) {
        return this.keysPressed & mask;
    }

    /**
     * Unmapped key codes give mask = 0 and are ignored. Presses and releases only accumulate until
     * the next updateKeys.
     */
    public final void keyEvent(int keyCode, boolean pressed) {
        int mask = 0;
        // The first matching key code wins.
        for (int i = 0; i < this.canvas.keyCount; i++) {
            if (this.canvas.keyMap[i][0] == keyCode) {
                mask = this.canvas.keyMap[i][1];
                break;
            }
        }
        if (pressed) {
            this.pendingPress |= mask;
            return;
        }
        this.pendingRelease |= mask;
    }

    /**
     * A zero width or height means the full screen. The rectangle is clamped to the screen and
     * stored in the canvas clip; the result says whether it still touches the screen. x -10, width
     * 50 becomes x 0, width 40; on a 240-wide screen, x 200, width 60 becomes width 40.
     */
    public final boolean setClip(int x, int y, int width, int height) {
        if (width == 0) {
            width = this.screenWidth;
        }
        if (height == 0) {
            height = this.screenHeight;
        }
        if (x >= this.screenWidth) {
            width = 0;
        }
        if (y >= this.screenHeight) {
            height = 0;
        }
        if (x < 0) {
            width += x;
            x = 0;
        }
        if (y < 0) {
            height += y;
            y = 0;
        }
        if (x + width >= this.screenWidth) {
            width -= (x + width) - this.screenWidth;
        }
        if (y + height >= this.screenHeight) {
            height -= (y + height) - this.screenHeight;
        }
        this.canvas.clip.x = x;
        this.canvas.clip.y = y;
        this.canvas.clip.width = width;
        this.canvas.clip.height = height;
        if (x < this.screenWidth && y < this.screenHeight && x + width >= 0 && y + height >= 0) {
            return true;
        }
        return false;
    }

    public final void setColor(int color) {
        this.canvas.setColor(color);
    }

    public final void drawLine(int x1, int y1, int x2, int y2, int color) {
        this.canvas.drawLine(x1, y1, x2, y2, color);
    }

    public final void drawRect(int x, int y, int width, int height, int fill, int border) {
        this.canvas.drawRect(x, y, width, height, fill, border);
    }

    /**
     * The music is played from soundBuffer with the given length, after any current sound stops.
     * With sound off this returns true without playing.
     */
    public final boolean playMusic(byte[] bs, int length, boolean loop, int type) {
        if (this.soundEnabled) {
            stopSound();
            return this.canvas.playMusic(this.soundBuffer, length, loop, type);
        }
        return true;
    }

    public final boolean isMusicPlaying() {
        return this.canvas.isMusicPlaying();
    }

    /**
     * Little-endian unsigned 16-bit: bytes 0x34, 0x12 give 0x1234.
     */
    public final int readShort(byte[] bs, int offset) {
        return ((bs[offset + 1] & 255) << 8) | ((bs[offset + 0] & 255) << 0);
    }

    /**
     * Little-endian 32-bit; the top byte carries the sign, so bytes 0, 0, 0, 0x80 give
     * Integer.MIN_VALUE.
     */
    public final int readInt(byte[] bs, int offset) {
        return ((bs[offset + 3] & 255) << 24) | ((bs[offset + 2] & 255) << 16) | ((bs[offset + 1] & 255) << 8) | ((bs[offset + 0] & 255) << 0);
    }

    /**
     * Asks the canvas for a locale with true, then with false. If the first answer starts with a
     * fixed 4-byte code the result is -2; otherwise the first match gives a language index, and -1
     * means no match.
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
     * Compares the first 2 bytes of bs with each of the 5 text ids 136..140; the first match gives
     * 0..4.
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
     * Digits are gathered least significant first, then written in reverse. For -305 it writes the
     * sign byte, collects 5, 0, 3, writes 3, 0, 5 and ends with a terminator.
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

    /**
     * Puts the string of text id arg in place of the placeholder in text id text, writing into
     * dest from 0.
     */
    public final void formatString(byte[] dest, int text, int arg) {
        substituteString(dest, 0, this.textData, this.textOffsets[text], this.textData, this.textOffsets[arg]);
    }

    /**
     * Writes into the storage of text id dest, which must not be the storage of text.
     */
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
     * Only the first placeholder is replaced; without one, text is copied as it is. The tail after
     * the two placeholder bytes goes at the new end: a 4-byte prefix and a 3-byte argument put it
     * at destOffset + 7.
     */
    public final void substituteString(byte[] dest, int destOffset, byte[] text, int textOffset, byte[] arg, int argOffset) {
        // Must be set on every call, because substituteInt changes the same byte.
        this.placeholder[1] = 115;
        int pos;
        if ((pos = indexOf(text, textOffset, this.placeholder)) == -1) {
            copyString(dest, destOffset, text, textOffset);
            return;
        }
        int prefix = pos - textOffset;
        copyBytes(dest, destOffset, text, textOffset, prefix);
        copyString(dest, destOffset + prefix, arg, argOffset);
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

    /**
     * Same steps as substituteString, with the integer placeholder and intToString in place of the
     * argument string.
     */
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
     * Fills the first placeholder into formatBuffer, then the next one from formatBuffer into
     * dest, so neither step writes over its own source.
     */
    public final void formatTwoStrings(int dest, int text, int arg, int arg2) {
        formatString(this.formatBuffer, text, arg);
        formatString(dest, this.formatBuffer, arg2);
    }

    /**
     * Same two-step pattern as formatTwoStrings, with integers.
     */
    public final void formatTwoInts(int dest, int text, int value, int value2) {
        formatInt(this.formatBuffer, text, value);
        formatInt(dest, this.formatBuffer, value2);
    }

    /**
     * Alternates between dest's storage and formatBuffer, so no step reads and writes the same
     * bytes.
     */
    public final void formatThreeStrings(int dest, int text, int arg, int arg2, int arg3) {
        formatStringInto(dest, text, arg);
        formatString(this.formatBuffer, dest, arg2);
        formatString(dest, this.formatBuffer, arg3);
    }

    /**
     * First the integer into formatBuffer, then the string into dest.
     */
    public final void formatIntThenString(int dest, int text, int value, int arg) {
        formatInt(this.formatBuffer, text, value);
        formatString(dest, this.formatBuffer, arg);
    }

    public final void copyString(byte[] dest, byte[] src) {
        copyString(dest, 0, src, 0);
    }

    public final void copyText(int dest, int src) {
        copyString(this.textData, this.textOffsets[dest], this.textData, this.textOffsets[src]);
    }

    public final void copyText(int dest, byte[] src) {
        copyString(this.textData, this.textOffsets[dest], src, 0);
    }

    /**
     * Copies up to and including the terminator; dest must have room for all of it.
     */
    public final void copyString(byte[] dest, int destOffset, byte[] src, int srcOffset) {
        int destPos = destOffset;
        int srcPos = srcOffset;
        do {
            dest[destPos++] = src[srcPos];
        } while (src[srcPos++] != 0);
    }

    /**
     * Copies exactly count bytes and adds no terminator; a count of 0 or less copies nothing.
     */
    public final void copyBytes(byte[] dest, int destOffset, byte[] src, int srcOffset, int count) {
        int destPos = destOffset;
        int srcPos = srcOffset;
        for (; count > 0; count--) {
            dest[destPos++] = src[srcPos++];
        }
    }

    public final int indexOf(byte[] bs, int offset, byte[] pattern) {
        return indexOf(bs, offset, pattern, 0);
    }

    /**
     * Searches bs for the string of a text id.
     */
    public final int indexOfText(byte[] bs, int offset, int text) {
        return indexOf(bs, offset, this.textData, this.textOffsets[text]);
    }

    /**
     * Searches bs from offset for the zero-terminated pattern and returns the absolute index where
     * the match starts, or -1. An empty pattern and reaching the end of bs both give -1.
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

    public final int length(byte[] bs) {
        return length(bs, 0);
    }

    /**
     * Counts the bytes before the first zero; the string must be terminated inside the array.
     */
    public final int length(byte[] bs, int offset) {
        int len = 0;
        int pos = offset;
        while (bs[pos++] != 0) {
            len++;
        }
        return len;
    }

    /**
     * Compares the first count bytes of a text id's string with bs.
     */
    public final int compareText(int text, byte[] bs, int count) {
        return compare(this.textData, this.textOffsets[text], bs, 0, count);
    }

    /**
     * Checks count bytes from last to first. Returns 0 when all match, or when count is 0 or less,
     * and -1 on any difference, with no ordering.
     */
    public final int compare(byte[] a, int aOffset, byte[] b, int bOffset, int count) {
        do {
            int n = count;
            count = n - 1;
            if (n <= 0) {
                return 0;
            }
        } while (a[aOffset + count] == b[bOffset + count]);
        return -1;
    }
}
