package unnamed;

/**
 * One venue of the career map (DjScreen.reels, reelDefaults and extras; the stage SlotMachine
 * plays). DjScreen.initTables fills it; flags, price, minRank, rankBonus, targets, limits and
 * duration change in play and Level.save keeps them.
 */
public final class ReelState {
  public byte flags;                   // state bits, e.g. 0x80 score target, 0x40 replay target
  public byte price;                   // stage target (times 100 with flag 0x80)
  public byte minRank;                 // rank needed to enter
  public byte rankBonus;               // rank gained by the first win
  public byte icon;                    // map icon
  /**
   * Level.save writes exactly 6 targets, 2 limits and the byte fields as one 13-byte venue record;
   * changing these sizes breaks saved progress.
   */
  public byte[] targets = new byte[6]; // count of each symbol in the lanes
  public byte[] limits = new byte[2];  // count of the two bonus symbols
  public byte duration;                // mask of the symbols that count towards the target
  public byte style;                   // the venue's rule symbol
  public DrawOffset position;          // map position
  public byte[] links = new byte[4];   // neighbouring venues on the map, -1 = none
}
