package unnamed;

import static org.junit.Assert.*;
import static unnamed.Play.*;

import com.ea.simsdj.main;
import java.lang.reflect.Method;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** The menus as a player goes through them with the keys (menu ids are Board.tier). */
public class BoardTest {

  /**
   * From wherever the shared game stands, even where a failed test left it: through the start-up
   * screens, past a hint, out of a gig or a performance through the pause menu, or back, to the main menu.
   */
  static DjScreen mainMenu() throws Exception {
    final DjScreen g = start();
    for (int k = 0; ; k++) {
      // tier is read only once the board reaches mode 4.
      waitFor(new Cond() { public boolean ok() { return g.board.mode == 4; } });
      final int t = g.board.tier;
      if (t == 6)
        return g;
      // Gives up after 40 keys, rather than looping forever on a menu that does not respond.
      assertTrue("stuck in menu " + t, k < 40);
      // The pause menu's row 388 goes to the map (shown over a gig, a performance or the mixer).
      boolean toMap = t == 9 && shown(388);
      if (toMap)
        focus(0, 388);
      // FIRE goes on through start-up screens, hints and the pause row; SOFT2 backs out of
      // everything else.
      keys(t == 0 || t == 3 || t == 4 || t == 5 || t >= 25 && t <= 27 || toMap || g.board.hintActive && t != 9 ? FIRE : SOFT2);
    }
  }

  static boolean shown(int id) {
    Board b = game().board;
    for (int i = 0; i < b.itemCount; i++)
      if (b.items[i].id == id)
        return (b.items[i].flags & 6) == 0;
    return false;
  }

  /** The device hides or shows main's canvas. */
  static void canvas(String call) throws Exception {
    Method m = midlet.gameCanvas.getClass().getMethod(call);
    m.setAccessible(true);
    m.invoke(midlet.gameCanvas);
  }

  static void options() throws Exception {
    keys(DOWN, DOWN, DOWN, FIRE);
    menu(18);
  }

  @Test public void languageChosenAndKept() throws Exception {
    DjScreen g = mainMenu();
    options();
    keys(DOWN, DOWN, FIRE);
    menu(1);
    // The third language; its row goes back to the options, and leaving menu 1 loads and saves it.
    keys(DOWN, DOWN, FIRE);
    menu(18);
    assertEquals(2, g.state[1]);
    assertEquals(2, g.screen.language);
    // The choice must survive a restart, so it must be in the saved settings.
    g = restart();
    assertEquals(2, g.state[1]);
    assertEquals(2, g.screen.language);
  }

  @Test public void soundAndVibrationAppliedAndSaved() throws Exception {
    final DjScreen g = mainMenu();
    options();
    // Compared with the starting values, so the test passes whichever way the toggles stood.
    final boolean sound = g.screen.soundEnabled, vibration = g.screen.vibrationEnabled;
    keys(FIRE);
    // RIGHT turns a toggle row too.
    keys(DOWN, RIGHT);
    waitFor(new Cond() { public boolean ok() { return g.screen.soundEnabled != sound && g.screen.vibrationEnabled != vibration; } });
    assertEquals(sound ? 0 : 1, g.state[5]);
    assertEquals(vibration ? 0 : 1, g.state[6]);
    keys(SOFT2);
    menu(6);
    int[] saved = new int[13];
    assertTrue(g.screen.loadSettings(saved, 13));
    assertEquals(g.state[5], saved[5]);
    assertEquals(g.state[6], saved[6]);
  }

  @Test public void helpTextScrolls() throws Exception {
    final DjScreen g = mainMenu();
    // Help topic 0 (text 394) as long as a real one: it wraps to more lines than the box holds.
    byte[] text = new String(new char[80]).replace("\0", "help text ").getBytes(), d = g.screen.textData;
    // copyOf pads the one extra byte with 0, which ends the text.
    byte[] data = java.util.Arrays.copyOf(d, d.length + text.length + 1);
    System.arraycopy(text, 0, data, d.length, text.length);
    g.screen.textData = data;
    g.screen.textOffsets[394] = d.length;
    keys(DOWN, DOWN, DOWN, DOWN, FIRE);
    menu(19);
    keys(FIRE);
    menu(20);
    final Board b = g.board;
    assertEquals(394, b.items[1].id);
    // The test expects 2 at the top, 3 in the middle and 1 at the bottom.
    assertEquals(2, b.scrollFlags);
    waitFor(new Cond() { public boolean ok() { return b.items[2].frame == 1 && (b.items[2].flags & 4) == 0; } });
    keys(DOWN);
    waitFor(new Cond() { public boolean ok() { return b.scrollFlags == 3 && b.items[2].frame == 0; } });
    assertTrue(b.pageOffset > 0);
    // Bounded so that a box which never reaches the bottom fails instead of hanging.
    for (int i = 0; i < 60 && b.scrollFlags != 1; i++)
      keys(DOWN);
    waitFor(new Cond() { public boolean ok() { return b.scrollFlags == 1 && b.items[2].frame == 2; } });
    keys(SOFT2);
    menu(19);
  }

  @Test public void backReturnsToParent() throws Exception {
    DjScreen g = mainMenu();
    keys(DOWN, DOWN, DOWN, DOWN, FIRE);
    menu(19);
    keys(DOWN, FIRE);
    menu(20);
    assertEquals(1, g.state[14]);
    keys(SOFT2);
    menu(19);
    keys(SOFT2);
    menu(6);
  }

  @Test public void pauseMenuAfterHiddenWhileMusicPlays() throws Exception {
    final DjScreen g = mainMenu();
    keys(FIRE);
    menu(8);
    // Reel 0, my mixes; the first mix's options play it.
    keys(FIRE);
    menu(16);
    keys(DOWN, FIRE);
    menu(12);
    waitFor(new Cond() { public boolean ok() { return g.musicPlaying || g.screen.canvas.playState == 2; } });
    canvas("hideNotify");
    waitFor(new Cond() { public boolean ok() { return main.paused; } });
    canvas("showNotify");
    menu(9);
    // values[9] holds the menu that Resume returns to.
    assertEquals(12, g.board.values[9]);
    // Resume goes back to the interrupted menu.
    keys(FIRE);
    menu(12);
  }

  @Test public void hiddenWithoutMusicStays() throws Exception {
    DjScreen g = mainMenu();
    canvas("hideNotify");
    waitFor(new Cond() { public boolean ok() { return main.paused; } });
    canvas("showNotify");
    waitFor(new Cond() { public boolean ok() { return !main.paused; } });
    frames(3);
    assertEquals(6, g.board.tier);
    assertEquals(4, g.board.mode);
  }

  /** While a hint holds the input, Board's own keys do nothing. */
  @Test public void hintHoldsTheKeys() throws Exception {
    DjScreen g = mainMenu();
    g.board.hintActive = true;
    keys(DOWN, FIRE);
    assertEquals(6, g.board.tier);
    assertEquals(4, g.board.mode);
    assertEquals(1, g.board.selectedIndex);
    g.board.hintActive = false;
    keys(FIRE);
    menu(8);
  }

  /** Sharing (menu 28) hands the platform an sms: request with the text, then goes back. */
  @Test public void mixAndGameShared() throws Exception {
    final java.util.List<String> sent = new java.util.concurrent.CopyOnWriteArrayList<String>();
    Message.addListener((type, title, text, e) -> {
      if (text.contains("sms:"))
        sent.add(text.substring(text.indexOf("sms:")));
    });
    DjScreen g = mainMenu();
    keys(FIRE);
    menu(8);
    keys(FIRE);
    menu(16);
    Level.Mix m = g.level.mixes[0];
    // The name ends at the NUL; in the body %20 is a space and %2d a hyphen.
    System.arraycopy("AB12\0".getBytes(), 0, m.name, 0, 5);
    m.score = 50;
    focus(0, 460);
    keys(FIRE);
    menu(12);
    focus(0, 224);
    keys(FIRE);
    menu(28);
    keys(SOFT1);
    menu(12);
    // The request arrives through the listener asynchronously, so it is waited for.
    waitFor(() -> sent.size() == 1);
    assertEquals("sms:?body=AB12%20" + m.samples[0] + "%2d" + m.samples[1] + "%2d" + m.samples[2] + "%2d" + m.samples[3] + "%202", sent.get(0));
    keys(SOFT2);
    menu(16);
    keys(SOFT2);
    menu(8);
    keys(SOFT2);
    menu(6);
    focus(0, 204);
    keys(FIRE);
    menu(22);
    focus(0, 830);
    keys(FIRE);
    menu(28);
    keys(SOFT1);
    menu(22);
    waitFor(() -> sent.size() == 2);
    assertEquals("sms:?body=DJ%20Game", sent.get(1));
  }

  @Test public void cheatSequenceOnMapOpens29() throws Exception {
    DjScreen g = mainMenu();
    keys(FIRE);
    menu(8);
    // A wrong key starts the sequence again.
    keys('1', '3', '7');
    assertEquals(8, g.board.tier);
    assertEquals(4, g.board.mode);
    keys('1', '3', '9', '7');
    menu(29);
    keys(SOFT2);
    menu(8);
  }
}
