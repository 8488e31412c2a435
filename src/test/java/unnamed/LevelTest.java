/*
 * Tests in name order on one running game, so each test starts from the career the previous one
 * left: a new career, then a mix created, renamed, moved in and out of the playlist and deleted,
 * then a restart and a reset, compared against the level's fields and its saved store. The helpers
 * drive the real menus by key presses through Play, waiting for each menu to be idle before
 * reading it. The last test checks the sample, reward and style rules on a separate Level, away
 * from the shared career.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Play.*;

import java.util.Arrays;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The career, the mixes and the playlist. The tests run in name order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

  /** Goes on from the start screens or the main menu through the map (reel 0) to my mixes (16). */
  static DjScreen toMixes() throws Exception {
    DjScreen g = start();
    for (int k = 0; ; k++) {
      // The tier is read only once the menu is idle (mode 4), so a key is never aimed at a menu
      // that is still opening.
      waitFor(new Cond() { public boolean ok() { return game().board.mode == 4; } });
      if (g.board.tier == 16)
        return g;
      // Each FIRE should advance one menu; twelve passes bound the walk, so a menu that never
      // leads to 16 fails instead of looping.
      assertTrue("stuck in menu " + g.board.tier, k < 12);
      if (g.board.tier == 3)
        focus(0, 153); // no sound: the title music holds up the headless device for seconds
      if (g.board.tier == 6)
        focus(0, 164);
      keys(FIRE);
    }
  }

  /** From my mixes opens the options (12) of mix m and selects row id there. */
  static void option(int m, int id) throws Exception {
    // n counts mix rows (id 460) as Play.focus does, so m is the mix's position in the list.
    focus(m, 460);
    keys(FIRE);
    menu(12);
    assertEquals(m, game().currentMix);
    focus(0, id);
    keys(FIRE);
  }

  /**
   * Only the first playlistCount entries count; slots past it are ignored, so playlists compare by
   * content.
   */
  static int[] toInts(Level l) {
    int[] p = new int[l.playlistCount];
    for (int i = 0; i < p.length; i++)
      p[i] = l.playlist[i];
    return p;
  }

  @Test public void aMissingStoreStartsANewCareer() throws Exception {
    DjScreen g = start();
    Level l = g.level;
    // After store 908 answers -1, the level holds a fresh career, as the asserts below check.
    assertEquals(-1, l.loadData(g.screen, 908));
    assertEquals(0, l.rank);
    assertEquals(0, l.money);
    assertEquals(2, l.mixCount);
    assertArrayEquals(new int[] {0, 1}, toInts(l));
    assertEquals(6, l.playlistMax);
    assertEquals(0, g.mode);
    // The stores now hold that career.
    Level saved = new Level();
    saved.init(g.screen);
    assertEquals(2, saved.loadData(g.screen, 907));
  }

  @Test public void bMixIsCreated() throws Exception {
    final DjScreen g = toMixes();
    focus(0, 277);
    keys(FIRE);
    menu(11);
    // One FIRE and one DOWN for each of the four tracks.
    for (int t = 0; t < 4; t++)
      keys(FIRE, DOWN);
    // Frame 15 is when the mixer's OK shows; the picks are copied before the performance.
    waitFor(new Cond() { public boolean ok() { return g.shop.animFrame == 15; } });
    int[] picks = g.picks.clone();
    keys(SOFT1);
    menu(14);
    // FIRE at countdown 15 ends the count-in early.
    waitFor(new Cond() { public boolean ok() { return g.roulette.mode == 1 && g.roulette.countdown >= 15; } });
    keys(FIRE);
    // The performance runs with no keys and can outlast waitFor's 30 s limit, so this polls for up
    // to 60 s.
    for (long end = System.currentTimeMillis() + 60000; g.board.tier == 14 && System.currentTimeMillis() < end; )
      Thread.sleep(100);
    menu(15);
    keys(FIRE);
    menu(24);
    keys('2', '2', '3');
    byte[] name = g.textBuf.clone();
    keys(FIRE);
    menu(16);
    Level l = g.level;
    // The new mix is appended as index 2 and joins the playlist at its end.
    assertEquals(3, l.mixCount);
    Level.Mix m = l.mixes[2];
    assertArrayEquals(name, m.name);
    for (int t = 0; t < 4; t++)
      assertEquals(picks[t], m.samples[t]);
    assertEquals(g.roulette.rating, m.score);
    assertEquals(2, m.tempo);
    assertArrayEquals(new int[] {0, 1, 2}, toInts(l));
  }

  @Test public void cMixIsRenamed() throws Exception {
    DjScreen g = toMixes();
    Level l = g.level;
    byte[] samples = l.mixes[1].samples.clone();
    option(1, 223);
    menu(24);
    keys('4', '4');
    // With a name the left soft key shows; its label is drawn after the text box, outside it.
    final Board.Item ok = g.board.items[3];
    assertEquals(156, ok.id);
    waitFor(() -> screenPixel(ok.x + 1, ok.y + ok.height / 2) == 0xffffff);
    // assertArrayEquals needs equal lengths, so the copy is cut to the stored name's 13 bytes.
    byte[] name = Arrays.copyOf(g.textBuf, 13);
    keys(FIRE);
    menu(16);
    assertTrue(name[0] != 0);
    assertArrayEquals(name, l.mixes[1].name);
    assertArrayEquals(samples, l.mixes[1].samples);
    assertEquals(3, l.mixCount);
  }

  @Test public void dPlaylistTakesAndDropsAMix() throws Exception {
    DjScreen g = toMixes();
    Level l = g.level;
    // Row 220 toggles the mix: the first take removes mix 0, the second appends it at the end.
    option(0, 220);
    menu(16);
    assertArrayEquals(new int[] {1, 2}, toInts(l));
    option(0, 220);
    menu(16);
    assertArrayEquals(new int[] {1, 2, 0}, toInts(l));
  }

  @Test public void ePlaylistRefusesAMixWhenFull() throws Exception {
    DjScreen g = toMixes();
    Level l = g.level;
    // After the last test the playlist is {1, 2, 0}; the third mix row removes mix 2, leaving {1,
    // 0}.
    option(2, 220);
    menu(16);
    assertArrayEquals(new int[] {1, 0}, toInts(l));
    // A maximum equal to the count makes the playlist full; the row for mix 2 must then show both
    // flag bits 2 and 4. The maximum is restored for the later tests.
    l.playlistMax = 2;
    focus(2, 460);
    keys(FIRE);
    menu(12);
    Board b = g.board;
    for (int i = 0; i < b.itemCount; i++)
      if (b.items[i].id == 220)
        assertEquals(6, b.items[i].flags & 6);
    keys(SOFT2);
    menu(16);
    assertEquals(2, l.playlistCount);
    l.playlistMax = 6;
  }

  @Test public void fMixIsDeleted() throws Exception {
    DjScreen g = toMixes();
    Level l = g.level;
    byte[] name = l.mixes[1].name.clone();
    // Deleting mix 0 shifts mix 1 down to index 0, so the playlist {1, 0} becomes {0}.
    option(0, 222);
    menu(16);
    assertEquals(2, l.mixCount);
    assertArrayEquals(name, l.mixes[0].name);
    assertArrayEquals(new int[] {0}, toInts(l));
  }

  @Test public void gRestartKeepsCareerMixesAndPlaylist() throws Exception {
    DjScreen g = toMixes();
    Level l = g.level;
    // Set directly; restart's stop must save them and the new DjScreen read them back.
    l.money = 4321;
    l.rank = 2;
    g.reels[3].flags = 0x22;
    keys(SOFT2);
    menu(8);
    DjScreen h = restart();
    assertNotSame(g, h);
    Level k = h.level;
    assertEquals(4321, k.money);
    assertEquals(2, k.rank);
    assertEquals(0x22, h.reels[3].flags);
    assertEquals(l.mixCount, k.mixCount);
    assertArrayEquals(toInts(l), toInts(k));
    for (int i = 0; i < l.mixCount; i++) {
      assertArrayEquals(l.mixes[i].name, k.mixes[i].name);
      assertArrayEquals(l.mixes[i].samples, k.mixes[i].samples);
      assertArrayEquals(l.mixes[i].trackScores, k.mixes[i].trackScores);
      assertEquals(l.mixes[i].score, k.mixes[i].score);
      assertEquals(l.mixes[i].tempo, k.mixes[i].tempo);
    }
  }

  @Test public void hNewCareerResetsEverything() throws Exception {
    DjScreen g = toMixes();
    Level l = g.level;
    // Non-default values make the reset visible on the same Level and reels objects.
    l.playlistMax = 9;
    g.reels[5].price = 1;
    keys(SOFT2);
    menu(8);
    keys(SOFT2);
    menu(6);
    focus(0, 172);
    keys(FIRE);
    menu(13);
    keys(FIRE);
    menu(8);
    assertEquals(0, l.rank);
    assertEquals(0, l.money);
    assertEquals(6, l.playlistMax);
    assertEquals(2, l.mixCount);
    assertArrayEquals(new int[] {0, 1}, toInts(l));
    assertEquals(0, l.mixes[1].name[0]);
    assertEquals(0, l.mixes[0].score);
    for (int i = 0; i < 11; i++) {
      assertEquals(g.reelDefaults[i].price, g.reels[i].price);
      // Reels 4 and 7 start with flags -128, the others with 0.
      assertEquals(i == 4 || i == 7 ? -128 : 0, g.reels[i].flags);
    }
    assertEquals(1, g.mode);
  }

  /** The store offers the samples of open tiers not owned yet; rewards come from those; upgrades. */
  @Test public void iUnlockRewardAndUpgradeRules() throws Exception {
    DjScreen g = start();
    // A separate Level, so these unlocks leave the shared career alone.
    Level l = new Level();
    l.init(g.screen);
    l.sampleFlags = 1;
    int n = g.rangeEnds[0];
    assertTrue(l.isUnlocked(g, 2, 0));
    assertFalse(l.isUnlocked(g, 2, n));
    l.unlockSample(g, 2, 0);
    assertFalse(l.isUnlocked(g, 2, 0));
    assertFalse(l.rewardSample(g, 0));
    assertTrue(l.rewardSample(g, -1));
    // lastSample packs tier * 25 + sample: 57 is tier 2, sample 7.
    assertTrue(l.lastSample % 25 < n);
    assertFalse(l.isUnlocked(g, l.lastSample / 25, l.lastSample % 25));
    for (int t = 0; t < 4; t++)
      for (int s = 0; s < n; s++)
        l.unlockSample(g, t, s);
    assertFalse(l.rewardSample(g, -1));
    // collectNew reports each unlock once: 4 * n the first time, then 0.
    assertEquals(4 * n, l.collectNew(new int[25]));
    assertEquals(0, l.collectNew(new int[25]));
    l.unlockStyle(1);
    assertEquals(1, l.unlocked[1]);
    assertFalse(l.hasExtras());
    l.unlockStyle(5);
    // A second unlock of style 5 keeps unlocked[5] at 0 and counts the style twice in
    // inventory[5].
    l.unlockStyle(5);
    assertEquals(0, l.unlocked[5]);
    assertEquals(2, l.inventory[5]);
    assertTrue(l.hasExtras());
  }
}
