package unnamed;

import static org.junit.Assert.*;
import static unnamed.Play.*;

import org.junit.Test;

/** The store (menu 17, reel 1 of the map) and the look editor (menu 7, from the main menu). */
public class StoreTest {
  static DjScreen g;

  /** From the main menu over the map to the store, with the given money, past its first hint. */
  static void store(int money) throws Exception {
    g = BoardTest.mainMenu();
    g.screen.soundEnabled = false;
    tap(FIRE);
    menu(8);
    // One DOWN moves the map cursor onto reel 1 when it is not there yet.
    if (g.state[10] == 0)
      tap(DOWN);
    assertEquals(1, g.state[10]);
    // Money is set before entering, so the store's first-visit hint check sees it.
    g.level.money = money;
    tap(SOFT1);
    menu(17);
    // The store's first visit with money opens with a hint (reel flag 4 until it has been read).
    while ((g.reels[1].flags & 4) != 0)
      tap(FIRE);
  }

  /** Keys to the store wait until its cursor has stopped sliding. */
  static void shop(int... codes) throws Exception {
    for (int c : codes) {
      waitFor(() -> !g.menuPanel.scrolling);
      tap(c);
    }
  }

  @Test public void purchaseRefusedWithoutMoney() throws Exception {
    store(0);
    // Copies taken before buying; with no money all four must come out unchanged.
    int[] unlocked = g.level.unlocked.clone(), inventory = g.level.inventory.clone();
    int max = g.level.playlistMax;
    shop(FIRE, DOWN, FIRE);
    int sample = g.menuPanel.cursor;
    // A cursor index is slot times 25 plus pick, e.g. 37 is slot 1, pick 12.
    assertTrue(g.level.isUnlocked(g, sample / 25, sample % 25));
    shop(DOWN, FIRE);
    assertEquals(2, g.menuPanel.tab);
    assertFalse(g.menuPanel.canAfford(g.level));
    assertEquals(0, g.level.money);
    assertArrayEquals(unlocked, g.level.unlocked);
    assertArrayEquals(inventory, g.level.inventory);
    assertEquals(max, g.level.playlistMax);
  }

  @Test public void purchasesOfEachTabStayAfterRestart() throws Exception {
    store(20000);
    assertEquals(0, g.menuPanel.tab);
    // The expected balance is taken from the cursor row's cost before FIRE spends it.
    int up = g.menuPanel.cursor, money = g.level.money - g.menuPanel.costs[up];
    shop(FIRE);
    assertEquals(money, g.level.money);
    shop(DOWN);
    int sample = g.menuPanel.cursor;
    money -= g.menuPanel.costs[sample];
    assertTrue(g.level.isUnlocked(g, sample / 25, sample % 25));
    shop(FIRE);
    assertEquals(money, g.level.money);
    // The second playlist size on offer costs both steps and gives both.
    shop(DOWN, RIGHT);
    int max = g.level.playlistMax;
    money -= g.menuPanel.costs[1];
    shop(FIRE);
    assertEquals(money, g.level.money);
    // Leaving the store saves the career.
    tap(SOFT2);
    menu(8);
    g = restart();
    assertEquals(money, g.level.money);
    assertEquals(max + 2, g.level.playlistMax);
    // One purchase can land in either array, so a non-zero entry in one is enough.
    assertTrue(g.level.unlocked[up] != 0 || g.level.inventory[up] != 0);
    assertFalse(g.level.isUnlocked(g, sample / 25, sample % 25));
  }

  static int pixel(int image) {
    int[] p = new int[1];
    g.screen.images[image].data.getRGB(p, 0, 1, 0, 0, 1, 1);
    // Alpha is masked off so only the RGB part is compared with the tint table.
    return p[0] & 0xffffff;
  }

  /** The figure's two tinted images carry the colours of the palettes the look picks. */
  static void tinted() {
    int[] tints = {0xC03030, 0x30C030, 0x3030C0, 0xE0E0E0, 0xA0A0A0, 0x606060};
    assertEquals(g.state[7], g.painter.figure);
    // Image 64+figure takes one of the first three tints, 60+figure one of the last three; figure
    // 2, colour 1 gives 0x30C030 in image 66.
    assertEquals(tints[g.state[8]], pixel(64 + g.state[7]));
    assertEquals(tints[3 + g.state[9]], pixel(60 + g.state[7]));
  }

  @Test public void lookChangedKeptAndCancelled() throws Exception {
    g = BoardTest.mainMenu();
    tap(DOWN, DOWN, FIRE);
    menu(7);
    int figure = g.state[7], colour = g.state[8];
    tap(RIGHT, DOWN, LEFT);
    // RIGHT steps the figure through 4. LEFT on the colour row steps back one of 3, so colour 0
    // becomes 2.
    assertEquals((figure + 1) % 4, g.state[7]);
    assertEquals((colour + 2) % 3, g.state[8]);
    tinted();
    int[] look = {g.state[7], g.state[8], g.state[9]};
    tap(SOFT1);
    menu(6);
    tap(DOWN, DOWN, FIRE);
    menu(7);
    // At most ten presses of # to get a figure other than the kept one.
    for (int i = 0; i < 10 && g.state[7] == look[0]; i++)
      tap(35);
    tinted();
    // A # that keeps the figure but changes both colours re-tints both images.
    for (int i = 0; ; i++) {
      // Capped at 100 presses so the loop fails instead of hanging.
      assertTrue(i < 100);
      int[] was = {g.state[7], g.state[8], g.state[9]};
      tap(35);
      if (g.state[7] == was[0] && g.state[8] != was[1] && g.state[9] != was[2])
        break;
    }
    tinted();
    tap(DOWN, DOWN, RIGHT, SOFT2);
    menu(6);
    // SOFT2 drops the changes, leaving the look kept with SOFT1; the restart shows that one was
    // saved.
    assertArrayEquals(look, new int[] {g.state[7], g.state[8], g.state[9]});
    g = restart();
    assertArrayEquals(look, new int[] {g.state[7], g.state[8], g.state[9]});
  }
}
