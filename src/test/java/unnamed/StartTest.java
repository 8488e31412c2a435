package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
  /** main creates DjScreen, which loads the placeholder data and opens its first menu. */
  @Test public void startsAndOpensFirstMenu() throws Exception {
    DjScreen g = Play.start();
    assertTrue(Play.midlet.running);
    assertEquals(0, g.screen.counter);
    assertTrue(g.board.tier == 0 || g.board.tier == 1 || g.board.tier == 2);
    assertTrue(g.board.itemCount > 0);
  }
}
