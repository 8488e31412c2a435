package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The mixer (menu 11), the performance (14), its results (15) and saving by name (24). */
public class MixTest {
  static DjScreen g;

  /** Opens "my mixes" (16) from the main menu over the map. */
  static void mixes() throws Exception {
    g = BoardTest.mainMenu();
    // FIRE opens the map (8), and SOFT1 opens my mixes there.
    Play.press(Play.FIRE);
    Play.menu(8);
    Play.press(Play.SOFT1);
    Play.menu(16);
  }

  /** Selects the row with this text id (and value 0: mix 0 in "my mixes") and takes it. */
  static void choose(int id, int menu) throws Exception {
    // Steps down until a row matches both id and value. There is no bound.
    while (g.board.items[g.board.selectedIndex].id != id || g.board.items[g.board.selectedIndex].value != 0)
      Play.press(Play.DOWN);
    Play.press(Play.FIRE);
    Play.menu(menu);
  }

  /** In the mixer: moves[t] times RIGHT on track t, the tempo by tempo steps, then OK once it shows. */
  static void mix(int[] moves, int tempo) throws Exception {
    for (int t = 0; t < 5; t++) {
      // Rows 0-3 are tracks, row 4 the tempo. Tempo -1 is one LEFT, 2 is two RIGHT.
      for (int i = 0; i < (t < 4 ? moves[t] : Math.abs(tempo)); i++)
        Play.press(t < 4 || tempo > 0 ? Play.RIGHT : Play.LEFT);
      Play.press(Play.DOWN);
    }
    Play.waitFor(() -> g.shop.animFrame == 15);
    Play.press(Play.FIRE);
    Play.menu(14);
  }

  /** Waits for the music clock to reach mark k of track t; false if the mark has gone by. */
  static boolean reach(int t, int k) throws Exception {
    Roulette r = g.roulette;
    // Spins until the clock reaches mark k, unless the track changes, mode 2 ends or the mark is
    // passed.
    while (g.timer < r.beatTimes[k] && r.mode == 2 && r.activeTrack == t && r.beatIndex <= k)
      Thread.sleep(1);
    return r.mode == 2 && r.activeTrack == t && r.beatIndex <= k;
  }

  @Test public void newMixReachesPerformanceWithItsPicksAndTempo() throws Exception {
    mixes();
    Play.press(Play.FIRE);
    Play.menu(11);
    assertArrayEquals(new int[] {-1, -1, -1, -1}, g.picks);
    Play.press(Play.RIGHT);
    // The pick is heard: the mix is built and plays.
    assertEquals(5, g.picks[0]);
    assertEquals(2, g.screen.canvas.playState);
    mix(new int[] {0, 1, 1, 1}, 1);
    // -1 marks a mix not yet saved.
    assertEquals(-1, g.currentMix);
    // Track 0 stays on 5 with no moves, and tracks 1-3 take one step each. The tempo is 2 + 1 = 3.
    assertArrayEquals(new int[] {5, 1, 5, 1}, g.picks);
    assertEquals(3, g.tempoIndex);
  }

  @Test public void editedMixLeavesUnchangedOnCancelOrReachesPerformance() throws Exception {
    mixes();
    choose(460, 12);
    choose(274, 11);
    Level.Mix m = g.level.mixes[0];
    int tempo = m.tempo;
    assertArrayEquals(new int[] {m.samples[0], m.samples[1], m.samples[2], m.samples[3]}, g.picks);
    Play.press(Play.RIGHT);
    assertEquals(5, g.picks[0]);
    // Back asks first (state 7); confirming leaves the mix as it was.
    Play.press(Play.SOFT2);
    assertEquals(7, g.shop.state);
    Play.press(Play.FIRE);
    Play.menu(12);
    assertEquals(0, m.samples[0]);
    assertEquals(0, g.picks[0]);
    assertEquals(tempo, g.tempoIndex);
    choose(274, 11);
    // Track 0 steps from 0 to 5. One LEFT lowers the tempo by one.
    mix(new int[] {1, 0, 0, 0}, -1);
    assertEquals(0, g.currentMix);
    assertArrayEquals(new int[] {5, m.samples[1], m.samples[2], m.samples[3]}, g.picks);
    assertEquals(tempo - 1, g.tempoIndex);
  }

  @Test public void samplesNotOwnedCannotBePicked() throws Exception {
    mixes();
    Play.press(Play.FIRE);
    Play.menu(11);
    // Track 0 owns samples 0 and 5 of a new career: stepping goes round those two only.
    int seen = 0;
    for (int i = 0; i < 4; i++) {
      Play.press(Play.RIGHT);
      seen |= 1 << g.picks[0];
    }
    // 1 | 1 << 5 = 33. Four presses go 5, 0, 5, 0.
    assertEquals(1 | 1 << 5, seen);
    // Once bought (the store's unlockSample), sample 7 can be picked.
    g.level.unlockSample(g, 0, 7);
    // From 0 the steps go 5, then 7.
    Play.press(Play.RIGHT);
    Play.press(Play.RIGHT);
    assertEquals(7, g.picks[0]);
    // SOFT2 asks first, and FIRE confirms leaving.
    Play.press(Play.SOFT2);
    Play.press(Play.FIRE);
    Play.menu(16);
  }

  /** Track 0: every hold held to its end; track 1: a short press on each start; 2 and 3: none. */
  @Test(timeout = 300000) public void pressesAndHeldHoldsScoreAndTheMixIsSavedByName() throws Exception {
    mixes();
    Play.press(Play.FIRE);
    Play.menu(11);
    // From a new mix's -1 the picks become {5, 1, 5, 1}. The tempo is 2 - 1 = 1.
    mix(new int[] {1, 1, 1, 1}, -1);
    int n = g.level.mixCount;
    Roulette r = g.roulette;
    for (int t = 0; t < 4; t++) {
      while (r.activeTrack != t || r.mode != 2) {
        // The start key ends the count-in early.
        if (r.mode == 1 && r.countdown == 15 && r.delay > 0)
          Play.press(Play.FIRE);
        Thread.sleep(5);
      }
      // Only tracks 0 and 1 are played. Beat type 1 starts a hold and type 3 ends it.
      for (int k = 0; k < r.beatCount && t < 2; k++) {
        if (r.beatTypes[k] != 1 || !reach(t, k))
          continue;
        Play.key(Play.FIRE, true);
        int e = k;
        while (t == 0 && r.beatTypes[e] != 3)
          e++;
        // Track 0 holds until its end mark has passed. Track 1 lets go at once.
        while (t == 0 && r.beatIndex <= e && r.mode == 2)
          Thread.sleep(1);
        Play.key(Play.FIRE, false);
      }
    }
    Play.menu(15);
    int[] s = r.trackScores;
    assertTrue(s[0] + " > " + s[1], s[0] > s[1]);
    assertTrue(s[1] > 0 && s[1] <= 34);
    assertEquals(0, s[2] + s[3]);
    // The rating is the four scores' sum over 4, e.g. 80 + 30 gives 27.
    assertEquals((s[0] + s[1]) / 4, r.rating);
    Play.press(Play.FIRE);
    Play.menu(24);
    Play.press('2');
    Play.press('3');
    byte[] name = g.textBuf.clone();
    Play.press(Play.FIRE);
    Play.menu(16);
    assertEquals(n + 1, g.level.mixCount);
    // Restarted so the mix is read back from the stores.
    g = Play.restart();
    Level.Mix m = g.level.mixes[n];
    assertEquals(n + 1, g.level.mixCount);
    assertArrayEquals(name, m.name);
    assertArrayEquals(new byte[] {5, 1, 5, 1}, m.samples);
    assertEquals(1, m.tempo);
    assertArrayEquals(new byte[] {(byte)s[0], (byte)s[1], 0, 0}, m.trackScores);
    assertEquals(r.rating, m.score);
  }
}
