package unnamed;

/**
 * The career: profile, mixes, playlist, owned samples and upgrades (SlotMachine and MenuPanel call
 * it the player). Kept in RecordStores named by texts: 907 the mixes, 908 the setup mixes (same
 * layout, only read), 909 the profile, 910 the venue progress. A missing store leaves the defaults.
 */
public final class Level {

  /** One recorded mix. */
  public static final class Mix {
    public byte[] samples = new byte[4];
    public byte[] trackScores = new byte[4];
    public byte tempo;
    public int score;
    public int grade;
    public int serial;
    public int playCount;
    public byte[] name = new byte[13];
    // Set by refresh: what one play of the mix adds to the stage score, and over how long (in
    // percent of SlotMachine's 30 payout steps).
    public int payout;
    public int duration;
  }

  public byte rank;
  public int money;
  public int totalEarned;
  public byte[] playerName = new byte[13];
  public byte[] playlist = new byte[12];
  public byte playlistCount;
  public int playlistMax;
  public Mix[] mixes = new Mix[40];
  public int mixCount;
  public byte unlockedFlags;
  public int sampleFlags;
  public int lastSample;
  public int[] unlocked = new int[7];
  public int[] inventory = new int[7];
  // Owned samples and those owned since the last collectNew: bit s of entry c is sample s of track c.
  private int[] owned = new int[4];
  private int[] fresh = new int[4];
  // What upgrades 1 and 2 add to a win (SlotMachine.resolveWin); 0 and 3 are only marked bought.
  private static final int[] BONUS = {0, 500, 100, 0};
  /**
   * Sized for the largest write, the mixes: 1 count byte + 40 mixes of 38 bytes = 1521 bytes.
   */
  private byte[] buf = new byte[1600];
  private int pos;

  public final void init(TextLayout screen) {
    reset();
  }

  /** New career: rank 0, no money, no samples or upgrades, 6 playlist places and 2 empty mixes. */
  public final void reset() {
    rank = 0;
    money = 0;
    totalEarned = 0;
    playerName[0] = 0;
    playlistCount = 0;
    playlistMax = 6;
    unlockedFlags = 0;
    sampleFlags = 0;
    lastSample = 0;
    for (int i = 0; i < 7; i++) {
      unlocked[i] = 0;
      inventory[i] = 0;
    }
    for (int i = 0; i < 4; i++) {
      owned[i] = 0;
      fresh[i] = 0;
    }
    mixCount = 2;
    // All 40 slots get a Mix, not only mixCount of them, because refresh walks every slot.
    for (int i = 0; i < 40; i++) {
      mixes[i] = new Mix();
      mixes[i].tempo = 2;
    }
  }

  /** Reads the mixes of store id; returns their count, or -1 when the store is absent. */
  public final int loadData(TextLayout screen, int id) {
    // fetch sets pos back to 0 first, even when the store is absent.
    if (!fetch(screen, id))
      return -1;
    // The count is a single byte; saveMixes writes at most 40, the size of mixes, and a larger
    // count would overrun it.
    mixCount = buf[pos++];
    for (int i = 0; i < mixCount; i++) {
      Mix m = mixes[i];
      m.serial = getInt(screen);
      m.tempo = buf[pos++];
      m.score = getInt(screen);
      m.grade = getInt(screen);
      m.playCount = getInt(screen);
      get(m.samples, 4);
      get(m.trackScores, 4);
      get(m.name, 13);
    }
    // payout and duration are not stored; they are worked out again from the loaded track scores.
    refresh();
    return mixCount;
  }

  /** Writes mixes[0..mixCount) to store 907: count, then 38 bytes a mix. */
  public final void saveMixes(TextLayout screen) {
    refresh();
    pos = 0;
    buf[pos++] = (byte)mixCount;
    for (int i = 0; i < mixCount; i++) {
      Mix m = mixes[i];
      putInt(screen, m.serial);
      buf[pos++] = m.tempo;
      putInt(screen, m.score);
      putInt(screen, m.grade);
      putInt(screen, m.playCount);
      put(m.samples, 4);
      put(m.trackScores, 4);
      put(m.name, 13);
    }
    // When the writer cannot open the store, nothing is written and no error is reported.
    store(screen, 907);
  }

  /** Writes the profile to store 909. */
  public final void saveProfile(TextLayout screen) {
    pos = 0;
    put(playerName, 13);
    putInt(screen, money);
    putInt(screen, totalEarned);
    buf[pos++] = rank;
    // Written as one byte and read back signed, so playlistMax must stay within 0..127.
    buf[pos++] = (byte)playlistMax;
    buf[pos++] = playlistCount;
    put(playlist, 12);
    buf[pos++] = unlockedFlags;
    putInt(screen, sampleFlags);
    for (int i = 0; i < 4; i++)
      putInt(screen, owned[i]);
    for (int i = 0; i < 7; i++) {
      putInt(screen, unlocked[i]);
      putInt(screen, inventory[i]);
    }
    store(screen, 909);
  }

  /** Writes the profile, then the changing venue fields to store 910 (13 bytes a venue). */
  public final void save(TextLayout screen, ReelState[] reels) {
    // The profile goes first because both records share buf and pos; the venue record starts again
    // at 0 once 909 is written.
    saveProfile(screen);
    pos = 0;
    for (int i = 0; i < reels.length; i++) {
      ReelState r = reels[i];
      buf[pos++] = r.flags;
      buf[pos++] = r.price;
      buf[pos++] = r.minRank;
      buf[pos++] = r.rankBonus;
      put(r.targets, 6);
      put(r.limits, 2);
      buf[pos++] = r.duration;
    }
    store(screen, 910);
  }

  /** Reads what save wrote; false when either store is absent. */
  public final boolean loadProgress(TextLayout screen, ReelState[] reels) {
    if (!fetch(screen, 909))
      return false;
    get(playerName, 13);
    money = getInt(screen);
    totalEarned = getInt(screen);
    rank = buf[pos++];
    playlistMax = buf[pos++];
    playlistCount = buf[pos++];
    get(playlist, 12);
    unlockedFlags = buf[pos++];
    sampleFlags = getInt(screen);
    for (int i = 0; i < 4; i++)
      owned[i] = getInt(screen);
    for (int i = 0; i < 7; i++) {
      unlocked[i] = getInt(screen);
      inventory[i] = getInt(screen);
    }
    // When 910 is absent, the profile fields have already been replaced by then.
    if (!fetch(screen, 910))
      return false;
    // The record holds no venue count, so reels must be the same length as when it was saved.
    for (int i = 0; i < reels.length; i++) {
      ReelState r = reels[i];
      r.flags = buf[pos++];
      r.price = buf[pos++];
      r.minRank = buf[pos++];
      r.rankBonus = buf[pos++];
      get(r.targets, 6);
      get(r.limits, 2);
      r.duration = buf[pos++];
    }
    return true;
  }

  /** Works out each mix's payout and duration from its track scores (0..100 each). */
  public final void refresh() {
    for (int i = 0; i < 40; i++) {
      Mix m = mixes[i];
      // sum is 0..400. For example, scores 80, 90, 70 and 60 give sum 300, payout 3000 and
      // duration 75.
      int sum = m.trackScores[0] + m.trackScores[1] + m.trackScores[2] + m.trackScores[3];
      m.payout = sum * 10;
      m.duration = sum / 4;
    }
  }

  public final byte[] getMixName(int slot) {
    return mixes[slot].name;
  }

  public final int getMixSample(int slot, int track) {
    return mixes[slot].samples[track];
  }

  public final void copySamples(int slot, int[] out) {
    for (int i = 0; i < 4; i++)
      out[i] = mixes[slot].samples[i];
  }

  public final void removeFromPlaylist(int position) {
    // Shifts the later entries down one place. position must be below playlistCount, and the old
    // last slot keeps a stale value.
    for (int i = position; i < playlistCount - 1; i++)
      playlist[i] = playlist[i + 1];
    playlistCount--;
  }

  /** Names a new or renamed mix; its samples and scores stay. */
  public final void createMix(TextLayout screen, int slot, byte[] name) {
    // Always copies 13 bytes, so name must be at least 13 long.
    System.arraycopy(name, 0, mixes[slot].name, 0, 13);
  }

  /** The mix with the best score (the first on a tie, 0 without mixes). */
  public final int bestMixIndex() {
    int best = 0;
    for (int i = 1; i < mixCount; i++)
      if (mixes[i].score > mixes[best].score)
        best = i;
    return best;
  }

  /** Buys upgrade i (MenuPanel tab 0): 4..6 are consumables that stack and stay for sale. */
  public final void unlockStyle(int i) {
    // BONUS has only four entries; the i >= 4 return keeps it from being indexed past 3.
    if (i >= 4) {
      inventory[i]++;
      return;
    }
    unlocked[i] = 1;
    inventory[i] = BONUS[i];
  }

  public final void unlockSample(DjScreen world, int track, int sample) {
    int bit = 1 << sample;
    // Only a newly owned sample is marked fresh, so a sample given twice is reported once.
    if ((owned[track] & bit) == 0)
      fresh[track] |= bit;
    owned[track] |= bit;
  }

  /** True when the shop offers the sample: its tier is open and it is not owned yet. */
  public final boolean isUnlocked(DjScreen world, int track, int sample) {
    // Shift binds tighter than &, so this tests owned[track] & (1 << sample).
    return (owned[track] & 1 << sample) == 0 && (sampleFlags & 1 << world.sampleTier(sample)) != 0;
  }

  /** With an n percent chance (always for n < 0) gives one sample the shop offers, as lastSample. */
  public final boolean rewardSample(DjScreen world, int n) {
    if (n >= 0 && world.screen.random(100) >= n)
      return false;
    int count = 0;
    // i runs over 4 tracks of 25 samples each: i = 57 is track 2, sample 7.
    for (int i = 0; i < 100; i++)
      if (isUnlocked(world, i / 25, i % 25))
        count++;
    if (count == 0)
      return false;
    count = world.screen.random(count);
    // No bound is needed: it stops at offer number count, which exists while random(count) stays
    // below count and isUnlocked answers as it did in the counting loop.
    for (int i = 0; ; i++)
      if (isUnlocked(world, i / 25, i % 25) && count-- == 0) {
        unlockSample(world, i / 25, i % 25);
        lastSample = i;
        return true;
      }
  }

  /** Puts the samples owned since the last call into out (track * 25 + sample) and returns how many. */
  public final int collectNew(int[] out) {
    int n = 0;
    for (int i = 0; i < 100; i++)
      if ((fresh[i / 25] & 1 << i % 25) != 0 && n < out.length)
        out[n++] = i;
    for (int i = 0; i < 4; i++)
      fresh[i] = 0;
    return n;
  }

  public final boolean hasExtras() {
    return (inventory[4] | inventory[5] | inventory[6]) != 0;
  }

  private boolean fetch(TextLayout screen, int id) {
    pos = 0;
    if (!screen.reader.open(id))
      return false;
    int n = screen.reader.readAll(buf, buf.length);
    screen.reader.close();
    // An empty record counts as absent.
    return n > 0;
  }

  private void store(TextLayout screen, int id) {
    if (screen.writer.open(id)) {
      screen.writer.write(buf, pos);
      screen.writer.close();
    }
  }

  private void put(byte[] b, int n) {
    System.arraycopy(b, 0, buf, pos, n);
    pos += n;
  }

  private void get(byte[] b, int n) {
    System.arraycopy(buf, pos, b, 0, n);
    pos += n;
  }

  private void putInt(TextLayout screen, int v) {
    // writeInt returns how many bytes it wrote, but getInt always steps 4; the two layouts only
    // agree while that is 4.
    pos += screen.writer.writeInt(buf, pos, v);
  }

  private int getInt(TextLayout screen) {
    pos += 4;
    return screen.readInt(buf, pos - 4);
  }
}
