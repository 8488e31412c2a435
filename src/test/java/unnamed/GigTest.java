package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The gig (menu 10) at a venue of the career map, its results (25, 26) and the summary (27). */
public class GigTest {
  /**
   * Shared by the helpers. Each test sets both through begin.
   */
  static DjScreen g;
  static SlotMachine m;

  /** From the main menu at the given rank, with mixes 0 and 1 (scored) in the playlist. */
  static void begin(int rank) throws Exception {
    g = BoardTest.mainMenu();
    m = g.slotMachine;
    // Rank is kept as a byte. The tests use 0, 1 and 8.
    g.level.rank = (byte)rank;
    g.level.playlist[0] = 0;
    g.level.playlist[1] = 1;
    g.level.playlistCount = 2;
    // Score 50 on every track of both mixes, so both count as scored.
    for (int i = 0; i < 4; i++)
      g.level.mixes[0].trackScores[i] = g.level.mixes[1].trackScores[i] = 50;
    // Runs only after every direct write above, so it sees the two-entry playlist and the scores.
    g.level.refresh();
  }

  /** Walks the map cursor along reels[].links to the venue and selects it. */
  static void pick(int venue) throws Exception {
    // From the main menu (6) FIRE opens the map. At any other tier the map is simply awaited.
    if (g.board.tier == 6)
      Play.press(Play.FIRE);
    Play.menu(8);
    // way[r] is the index into keys to press at reel r to step toward the venue. 4 marks the venue
    // itself, -1 a reel not reached yet.
    int[] keys = {Play.UP, Play.DOWN, Play.LEFT, Play.RIGHT}, way = new int[11];
    for (int i = 0; g.state[10] != venue; i++) {
      assertTrue("venue " + venue + " not reached", i < 20);
      java.util.Arrays.fill(way, -1);
      way[venue] = 4;
      // Fills backward from the venue, pass by pass, and stops once the cursor's reel has a way.
      // So the fill is redone after each move: the new reel may not have one yet.
      while (way[g.state[10]] < 0)
        for (int r = 0; r < 11; r++)
          for (int d = 0; d < 4; d++)
            if (way[r] < 0 && g.reels[r].links[d] >= 0 && way[g.reels[r].links[d]] >= 0)
              way[r] = d;
      Play.press(keys[way[g.state[10]]]);
    }
    // FIRE on the venue opens the gig (10).
    Play.press(Play.FIRE);
    Play.menu(10);
  }

  /**
   * Dismisses the stage's hints until a mix can be played, with the last play paid out (or until
   * results with end). The stage must stand so over a whole frame: a frame may be read half done.
   */
  static void ready(boolean end) throws Exception {
    for (long t = System.currentTimeMillis() + 30000; ; ) {
      assertTrue(System.currentTimeMillis() < t);
      // ok is read before the frame and settled again after it, so a play counts as ready only
      // when it held on both sides of a frame. For end, idle results (25) are enough.
      boolean ok = end ? g.board.tier == 25 && g.board.mode == 4 : settled();
      Play.frames(1);
      if (ok && (end || settled()))
        return;
      // In state 0 a shown hint waits for FIRE.
      if (m.state == 0 && g.board.hintActive)
        Play.press(Play.FIRE);
    }
  }

  static boolean settled() {
    // A playable state (1 or 2), no message left, HUD and payout done, and both move counters at
    // zero.
    return (m.state == 1 || m.state == 2) && m.messageCount == 0 && m.hudSettled && !m.payingOut
        && m.laneState.moves == 0 && m.laneState.lastMoves == 0;
  }

  /** Selects the playlist slot with RIGHT and plays it; a play after the first stops the bars. */
  static void play(int slot) throws Exception {
    ready(false);
    for (int i = 0; g.selectedIndex != slot; i++) {
      assertTrue("slot " + slot + " not reached", i < 20);
      Play.press(Play.RIGHT);
      // The frame after the one that moves the choice selects it.
      Play.waitFor(() -> g.selectedIndex == g.selected);
    }
    // The count this play must reach, taken before FIRE moves it.
    final int n = m.played + 1;
    Play.press(Play.FIRE);
    // State 3 (the bars) needs a second FIRE to stop them.
    if (m.state == 3)
      Play.press(Play.FIRE);
    Play.waitFor(new Play.Cond() { public boolean ok() { return m.played == n && m.state == 2 && m.matchCount == 0; } });
  }

  /** Ends the gig from the pause menu, at its results. */
  static void end() throws Exception {
    ready(false);
    Play.press(Play.SOFT2);
    Play.menu(9);
    // The third row of the pause menu ends the gig. The second (DOWN, FIRE) shows results view 26
    // instead.
    Play.press(Play.DOWN, Play.DOWN, Play.FIRE);
    Play.menu(25);
  }

  @Test public void wonGigPaysRanksUnlocksAndIsKept() throws Exception {
    begin(0);
    // Zeroed, so money and total earned must equal the gig's win exactly.
    g.level.money = g.level.totalEarned = 0;
    // Flag 2 is the won bit checked below. Cleared here so only this gig can set it.
    g.reels[2].flags = 0;
    // With rank bonus 1 the win takes rank 0 to 1 and clears the bonus.
    g.reels[2].rankBonus = 1;
    for (int i = 0; i < 4; i++)
      g.level.mixes[0].trackScores[i] = 100;
    g.level.refresh();
    pick(2);
    play(0);
    // Venue 2 deals four of symbol 0 first: mix 0's four tier-0 samples match them all.
    assertEquals(4, m.progress);
    assertEquals(4, m.spriteCount);
    assertEquals(1, m.winCounts[9]);
    for (int i = 0; i < 4; i++)
      assertEquals(g.level.mixes[0].samples[i], g.picks[i]);
    play(1);
    // At the full target (effect level 3) ambient particles wait out their interval: the timer
    // never runs below 0.
    assertEquals(3, m.effectLevel);
    Play.frames(1);
    assertTrue(m.particleTimers[2] >= 0);
    // Hidden during the "target reached" hint (with the music on), the game opens the pause
    // menu over it; resuming brings the hint back.
    Play.waitFor(new Play.Cond() { public boolean ok() { return m.state == 0 && g.board.hintActive && g.musicPlaying; } });
    // The platform's pause and resume. The game answers with its pause menu (9), and FIRE there
    // resumes.
    Play.midlet.pauseGame();
    Play.midlet.resumeGame();
    Play.menu(9);
    Play.press(Play.FIRE);
    Play.menu(10);
    assertTrue(m.state == 0 && g.board.hintActive);
    ready(true);
    int won = m.totalWin;
    assertTrue(m.progress >= m.target && won >= 1250 + 500);
    // The mixes' payout adds to the score, not to the pay; win 9 (four perfect tracks) gives a sample.
    assertTrue(m.score > won);
    assertTrue(g.rowValues[4] >= 1);
    assertEquals(won, g.level.money);
    assertEquals(won, g.level.totalEarned);
    assertEquals(1, g.level.rank);
    assertEquals(2, g.reels[2].flags & 2);
    assertEquals(0, g.reels[2].rankBonus);
    // After the gig the map cursor stands on reel 3.
    assertEquals(3, g.state[10]);
    Play.press(Play.FIRE);
    Play.menu(8);
    // After a restart, rank, money and the won flag must come back from the stores.
    g = Play.restart();
    assertEquals(1, g.level.rank);
    assertEquals(won, g.level.money);
    assertEquals(2, g.reels[2].flags & 2);
    assertEquals(0, g.reels[2].rankBonus);
  }

  @Test public void lostGigPausedAndResumedLeavesTheVenueOpen() throws Exception {
    begin(1);
    // Flags 8 and rank bonus 1, which a loss must leave as they are.
    g.reels[3].flags = 8;
    g.reels[3].rankBonus = 1;
    // Venue 5 marked done (flag 2), so these results add its style 5.
    g.reels[5].flags = 2;
    // Cleared so bit 5 can only come from these results.
    g.level.unlockedFlags = 0;
    // A loss still pays: money grows by the gig's total win.
    int money = g.level.money;
    pick(3);
    play(0);
    ready(false);
    // Snapshot before the pause menu, compared after resuming.
    int[] lane = m.laneState.slots.clone();
    int progress = m.progress, score = m.score;
    Play.press(Play.SOFT2);
    Play.menu(9);
    // The second row opens results view 26: target in row 0, total win in row 5. FIRE goes back to
    // the pause menu.
    Play.press(Play.DOWN, Play.FIRE);
    Play.menu(26);
    assertEquals(m.target, g.rowValues[0]);
    assertEquals(m.totalWin, g.rowValues[5]);
    Play.press(Play.FIRE);
    Play.menu(9);
    Play.press(Play.FIRE);
    Play.menu(10);
    assertArrayEquals(lane, m.laneState.slots);
    assertEquals(1, m.played);
    assertEquals(1, m.usedItems[0]);
    assertEquals(progress, m.progress);
    assertEquals(score, m.score);
    // Venue 3 asks 12 matches of two plays of at most 4.
    play(1);
    ready(true);
    assertTrue(m.progress < m.target);
    assertEquals(money + m.totalWin, g.level.money);
    assertEquals(1, g.level.rank);
    assertEquals(8, g.reels[3].flags);
    assertEquals(1, g.reels[3].rankBonus);
    assertEquals(3, g.state[10]);
    // Results give the style of every finished venue of 3-8 (venue 5's is 5).
    assertEquals(1 << 5, g.level.unlockedFlags & 1 << 5);
    Play.press(Play.FIRE);
    Play.menu(8);
  }

  @Test public void refusedPlayShakes() throws Exception {
    begin(0);
    g.reels[2].flags = 0;
    pick(2);
    play(0);
    // Phase 2 (target reached) never stands when a key is read: update leaves it in the frame it
    // is entered. While the play's messages run update leaves it alone, so the play is asked there.
    assertTrue(m.messageCount > 0 && m.progress < m.target);
    m.phase = 2;
    // Command 1 asks for a play. Refused, it starts a shake of 25.
    m.onCommand(g, g.screen, g.level, 1);
    assertEquals(25, g.point.time);
    // Set back to 0 so update goes on.
    m.phase = 0;
    assertEquals(1, m.played);
    assertEquals(0, m.usedItems[1]);
    // The shake runs down to 0 before the gig ends.
    Play.waitFor(new Play.Cond() { public boolean ok() { return g.point.time == 0; } });
    // Ending the gig from the pause menu gives its results.
    end();
    // A gig ended from the pause menu leaves the venue not won.
    assertEquals(0, g.reels[2].flags);
    Play.press(Play.FIRE);
    Play.menu(8);
  }

  @Test public void bonusMenuSpendsAConsumable() throws Exception {
    begin(0);
    g.reels[2].flags = 0;
    g.level.unlockedFlags = 0;
    // One consumable in slot 4 to spend.
    g.level.inventory[4] = 1;
    pick(2);
    play(0);
    // The menu handle docks once the play's messages are gone; UP opens it on the shuffle (6).
    Play.waitFor(new Play.Cond() { public boolean ok() { return g.panelDocked && m.messageCount == 0; } });
    Play.press(Play.UP);
    Play.waitFor(new Play.Cond() { public boolean ok() { return m.state == 4; } });
    assertEquals(6, m.menuIndex);
    Play.press(Play.FIRE);
    Play.waitFor(new Play.Cond() { public boolean ok() { return m.state == 2; } });
    assertEquals(0, g.level.inventory[4]);
    assertEquals(257, m.messages[0]);
    assertTrue(m.menuLocked);
    end();
    Play.press(Play.FIRE);
    Play.menu(8);
  }

  /** A venue played again (reel flag 1) shows its replay target (text 188 + venue - 1), and the ticker goes on. */
  @Test public void replayTickerCycles() throws Exception {
    begin(8);
    g.reels[8].flags = 1 | 8;
    pick(8);
    ready(false);
    // For venue 8 the text is 188 + 8 - 1 = 195.
    Play.waitFor(() -> m.tickerMessage == 195);
    Play.waitFor(() -> m.tickerMessage != 195);
    end();
    Play.press(Play.FIRE);
    Play.menu(8);
  }

  @Test public void summaryAfterVenueTen() throws Exception {
    begin(8);
    ReelState r = g.reels[10];
    r.flags = 8;
    r.rankBonus = 1;
    // Venue 10 asks 20 of its first target only, with no limits, so two plays can reach it. Rank
    // bonus 1 takes rank 8 to 9.
    r.price = 4;
    r.targets = new byte[] {20, 0, 0, 0, 0, 0};
    r.limits = new byte[2];
    pick(10);
    play(0);
    play(1);
    ready(true);
    assertTrue(m.progress >= m.target);
    assertEquals(9, g.level.rank);
    assertEquals(2, r.flags & 2);
    Play.press(Play.FIRE);
    // After venue 10's results FIRE opens the summary (27): best mix in row 8, total earned in row
    // 7.
    Play.menu(27);
    int best = g.level.bestMixIndex();
    assertEquals(best, g.rowValues[8]);
    assertEquals(g.level.totalEarned, g.rowValues[7]);
    assertTrue(g.rowValues[9] > 0);
    for (int i = 0; i < 4; i++)
      assertEquals(g.level.mixes[best].samples[i], g.picks[i]);
    Play.press(Play.FIRE);
    // The summary closes to the main menu.
    Play.menu(6);
  }
}
