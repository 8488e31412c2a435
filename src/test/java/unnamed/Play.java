package unnamed;

import com.ea.simsdj.main;
import java.lang.reflect.Method;
import java.nio.file.Files;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;

/** Test helper: starts the MIDlet on MicroEmulator's headless device and presses its keys. */
public final class Play {
  /**
   * Device key codes: arrows, fire and soft keys are negative.
   */
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
  public static main midlet;
  /** As the README starts it: the MIDlet by class name, its attributes from the suite's descriptor. */
  static final String[] ARGS = {"--usesystemclassloader", "--rms", "file", "com.ea.simsdj.main", "--propertiesjad", "game.jad"};

  /** Starts the game once per test JVM and waits until its first menu is open. */
  public static DjScreen start() throws Exception {
    // The MIDlet is launched once per JVM. Later calls only wait for its menu.
    if (midlet == null) {
      // Saved data go to RecordStore files in a fresh home of this test JVM, so they outlive a restart.
      System.setProperty("user.home", Files.createTempDirectory("home").toString());
      Headless.main(ARGS);
      midlet = (main) MIDletBridge.getCurrentMIDlet();
    }
    // A tier of 0 or more in mode 4 means the first menu is open and idle.
    waitFor(new Cond() { public boolean ok() { return midlet.running && game().board.tier >= 0 && game().board.mode == 4; } });
    return game();
  }

  /** Quits as the exit menu does (state[15]; main's loop ends, DjScreen.stop saves), then starts again. */
  public static DjScreen restart() throws Exception {
    // The same flag the exit menu sets.
    game().state[15] = 1;
    return relaunch(midlet);
  }

  /** Waits until the old MIDlet has ended (its loop stopped, engine gone), then starts the game again. */
  static DjScreen relaunch(final main old) throws Exception {
    // The emulator's launcher takes the old MIDlet's place once notifyDestroyed has run.
    waitFor(() -> old.stage == 2 && old.engine == null && MIDletBridge.getCurrentMIDlet() != old);
    Headless.main(ARGS);
    // Waits for a new instance, since the old one may still be reported until it is replaced.
    waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof main && MIDletBridge.getCurrentMIDlet() != old);
    midlet = (main) MIDletBridge.getCurrentMIDlet();
    return start();
  }

  public static DjScreen game() {
    return midlet.engine;
  }

  /** Presses and releases a key as the device does, then waits until the game has run the frame that took it. */
  public static void press(int code) throws Exception {
    key(code, true);
    key(code, false);
    final TextLayout s = game().screen;
    // Both reach zero once a frame has taken the press. A press sent before then could merge with
    // it.
    waitFor(() -> s.pendingPress == 0 && s.keysPressed == 0);
  }

  public static void press(int... codes) throws Exception {
    for (int c : codes) press(c);
  }

  /** Waits until a menu is open and idle. */
  public static void menu(final int tier) throws Exception {
    waitFor(new Cond() { public boolean ok() { return game().board.tier == tier && game().board.mode == 4; } });
  }

  public interface Cond { boolean ok(); }

  public static void waitFor(Cond c) throws Exception {
    // A 30 s limit, polled every 20 ms.
    long end = System.currentTimeMillis() + 30000;
    while (!c.ok()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      Thread.sleep(20);
    }
  }

  /** Presses (down) or releases a key without waiting, for holds and timed presses. */
  public static void key(int code, boolean down) throws Exception {
    Method m = midlet.gameCanvas.getClass().getMethod("handleKey", int.class, boolean.class);
    m.setAccessible(true);
    m.invoke(midlet.gameCanvas, code, down);
  }

  /** Moves the focus down to the item with this id (ids of mix rows are 460; n counts them). */
  static void focus(int n, int id) throws Exception {
    Board b = game().board;
    int i = 0;
    // n drops only on rows with this id, so this finds the n-th such row, counted from 0.
    while (b.items[i].id != id || n-- > 0)
      i++;
    // Focus moves only DOWN, at most 50 times.
    for (int k = 0; k < 50 && b.selectedIndex != i; k++)
      keys(DOWN);
    org.junit.Assert.assertEquals(i, b.selectedIndex);
  }

  /** A pixel (RGB) of the device's screen as the game last drew it. */
  static int screenPixel(int x, int y) {
    int[] p = new int[1];
    ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(p, 0, 1, x, y, 1, 1);
    // The alpha is dropped.
    return p[0] & 0xffffff;
  }

  /** Presses keys at least two frames apart: presses within one frame would merge. */
  public static void keys(int... codes) throws Exception {
    for (int c : codes) {
      press(c);
      frames(2);
    }
  }

  /** Presses each key once the menu is idle, and lets three frames run before the next. */
  public static void tap(int... codes) throws Exception {
    for (int c : codes) {
      waitFor(() -> game().board.mode == 4);
      press(c);
      frames(3);
    }
  }

  /** Waits until the game has run n more frames (DjScreen.animClock counts the time of each). */
  static void frames(int n) throws Exception {
    for (; n > 0; n--) {
      // animClock changes every frame, so any change counts as one frame.
      final int s = game().animClock;
      waitFor(() -> game().animClock != s);
    }
  }
}
