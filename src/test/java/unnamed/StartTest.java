package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
  /** main creates DjScreen, which loads the placeholder data and opens its first menu. */
  @Test public void startsAndOpensFirstMenu() throws Exception {
    DjScreen g = Play.start();
    assertTrue(Play.midlet.running);
    assertEquals(0, g.screen.counter);
    // Tier is the open menu; any of the first three counts.
    assertTrue(g.board.tier == 0 || g.board.tier == 1 || g.board.tier == 2);
    assertTrue(g.board.itemCount > 0);
  }

  /** The device ends the MIDlet: main's loop stops and makes no new engine; the game starts again. */
  @Test public void destroyedByTheDevice() throws Exception {
    Play.start();
    com.ea.simsdj.main old = Play.midlet;
    // Unconditional destroy. A relaunch handed that same destroyed instance must still bring up a
    // board with items.
    old.destroyApp(true);
    assertTrue(Play.relaunch(old).board.itemCount > 0);
  }
}
