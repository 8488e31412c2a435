package unnamed;

import static org.junit.Assert.*;
import static unnamed.Play.*;

import org.junit.Test;

/** The tutorial a new career starts (menu 13), and the cheat menu (29) that can end it. */
public class TutorialTest {
  static DjScreen g;

  /** Presses FIRE (to page through hints) until the condition holds. */
  static void fireUntil(Cond c) throws Exception {
    // At most 60 presses; the failure names the tutorial step and the open menu.
    for (int i = 0; i < 60; i++) {
      waitFor(() -> g.board.mode == 4);
      if (c.ok())
        return;
      tap(FIRE);
    }
    fail("tutorial " + g.mode + "." + g.subMode + " in menu " + g.board.tier);
  }

  /** Waits up to a minute, for the performance and the gig. */
  static void await(Cond c) throws Exception {
    // Up to four waitFor rounds; a round's timeout is swallowed, and only the final assert fails.
    for (int i = 0; i < 4 && !c.ok(); i++)
      try {
        waitFor(c);
      } catch (AssertionError e) {
        // waits on
      }
    assertTrue(c.ok());
  }

  static void newCareer() throws Exception {
    g = BoardTest.mainMenu();
    g.screen.soundEnabled = false;
    tap(DOWN, FIRE);
    menu(13);
    tap(SOFT1);
    menu(8);
    assertEquals(1, g.mode);
  }

  @Test public void tutorialRunsToItsEnd() throws Exception {
    newCareer();
    // Part 1 on the map: hints, the player's name, the look editor, the way to the studio.
    fireUntil(() -> g.subMode == 2);
    // Types the player's name, which must be non-empty back on the map.
    tap('2');
    fireUntil(() -> g.board.tier == 7);
    tap(SOFT1);
    menu(8);
    assertTrue(g.level.playerName[0] != 0);
    fireUntil(() -> g.subMode == 7);
    tap(SOFT1);
    menu(11);
    // Part 2, the mixer: a sample for every track, then on to the performance.
    assertEquals(2, g.mode);
    fireUntil(() -> g.subMode == 2);
    // Alternating RIGHT and DOWN puts a sample on each of the four tracks.
    tap(RIGHT, DOWN, RIGHT, DOWN, RIGHT, DOWN, RIGHT);
    fireUntil(() -> g.subMode == 2 && !g.board.hintActive && g.shop.animFrame == 15);
    tap(SOFT1);
    menu(14);
    // Part 3: the performance plays out, the mix is named and saved, back to the map.
    assertEquals(3, g.mode);
    fireUntil(() -> g.subMode == 2);
    await(() -> g.board.tier == 15 && g.board.mode == 4);
    tap(SOFT1);
    menu(24);
    tap('2', SOFT1);
    menu(16);
    fireUntil(() -> g.subMode == 3);
    tap(SOFT2);
    menu(8);
    // Part 4: the first gig, at venue 2.
    assertEquals(4, g.mode);
    tap(DOWN, LEFT);
    assertEquals(2, g.state[10]);
    tap(SOFT1);
    fireUntil(() -> g.board.tier == 10);
    SlotMachine m = g.slotMachine;
    // The gig is capped at two minutes of key presses.
    for (long end = System.currentTimeMillis() + 120000; g.board.tier != 25; ) {
      assertTrue(System.currentTimeMillis() < end);
      // An already used item is skipped with RIGHT instead of being fired again.
      boolean used = (m.state == 1 || m.state == 2) && !g.board.hintActive && g.selectedIndex >= 0 && m.usedItems[g.selectedIndex] != 0;
      tap(used && g.mode == 4 && g.subMode >= 5 ? RIGHT : FIRE);
    }
    fireUntil(() -> g.mode == 0);
    assertEquals(0, g.state[3]);
    assertEquals(25, g.board.tier);
    tap(SOFT1);
    menu(8);
  }

  @Test public void cheatOverATutorialHintEndsTheTutorial() throws Exception {
    newCareer();
    assertTrue(g.board.hintActive);
    // Typed while a tutorial hint is still showing.
    tap('1', '3', '9', '7');
    menu(29);
    // Rows 454..459 follow the title; 455 sets rank 1 and ends the tutorial.
    tap(DOWN, FIRE);
    assertEquals(1, g.level.rank);
    assertEquals(0, g.mode);
    assertEquals(0, g.state[3]);
    // Back on the map its keys work: the cursor follows a link.
    tap(SOFT2);
    menu(8);
    int d = 0;
    // A negative link means no exit that way; d indexes UP, DOWN, LEFT, RIGHT.
    while (g.reels[g.state[10]].links[d] < 0)
      d++;
    int to = g.reels[g.state[10]].links[d];
    tap(new int[] {UP, DOWN, LEFT, RIGHT}[d]);
    assertEquals(to, g.state[10]);
  }
}
