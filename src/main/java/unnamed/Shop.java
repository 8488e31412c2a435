package unnamed;

/**
 * The mixer of menu 11 (not a store): one owned sample for each of the four tracks, and a tempo.
 * Before it opens DjScreen sets sampleCursors (the cursor on each track's samples),
 * chosenSamples (the samples picked, -1 for none), savedSamples (the mix's samples on entry) and
 * tempoIndex. picks follows chosenSamples, so playMix(true) plays the mix as it stands. UP/DOWN
 * (2/8) choose a row, LEFT/RIGHT (4/6) step through the row's owned samples or the tempos, FIRE
 * (5) picks the sample shown.
 */
public final class Shop {

  /** 0 while mixing; 7 while the leave confirmation shows (DjScreen's back key sets it). */
  public int state;
  /** Intro frame 0..15, one each 50 ms; it waits at 14 until every track has a sample. OK shows at 15. */
  public int animFrame;
  private int row;                     // tracks 0..3, then the tempo (4)
  private int clock;
  private int tempoOnEntry;
  private DjScreen world;
  private byte[] digits = new byte[8];

  public final void init(TextLayout screen) {
    state = 0;
    animFrame = 0;
  }

  public final void enter(DjScreen world, TextLayout screen) {
    this.world = world;
    state = 0;
    animFrame = 0;
    clock = 0;
    row = 0;
    tempoOnEntry = world.tempoIndex;
    for (int t = 0; t < 4; t++) {
      world.picks[t] = world.chosenSamples[t];
      // dir 0 moves a cursor only when it is not on an owned sample.
      move(world.level, t, 0);
    }
    world.playMix(true);
  }

  public final void update(DjScreen world, TextLayout screen, Level level, int dt) {
    if (state == 7) {
      // The confirm row leaves; an arrow or 2/4/6/8 goes back to mixing.
      animFrame = 0;
      if (screen.isPressed(0x2a8f)) {
        state = 0;
        world.playMix(true);
      }
      return;
    }
    for (clock += dt; clock >= 50; clock -= 50)
      if (animFrame < 14 || animFrame == 14 && (world.picks[0] | world.picks[1] | world.picks[2] | world.picks[3]) >= 0)
        animFrame++;
    int dir = screen.isPressed(0x208) ? -1 : screen.isPressed(0x804) ? 1 : 0;
    if (screen.isPressed(0x81)) {
      // Adding 4 modulo 5 steps up and wraps: row 0 goes to 4.
      row = (row + 4) % 5;
    } else if (screen.isPressed(0x2002)) {
      row = (row + 1) % 5;
    } else if (row == 4) {
      // Tempo does not wrap; it stays within 0..3.
      if (dir != 0 && world.tempoIndex + dir >= 0 && world.tempoIndex + dir < 4) {
        world.tempoIndex += dir;
        world.playMix(true);
      }
    } else if (dir != 0 || screen.isPressed(0x410)) {
      move(level, row, dir);
      // When the track has no owned sample, the cursor stays and nothing is picked.
      if (owns(level, row, world.sampleCursors[row])) {
        world.chosenSamples[row] = world.picks[row] = world.sampleCursors[row];
        world.playMix(true);
      }
    }
  }

  public final void draw(DjScreen world, TextLayout screen, Level level, int x, int y) {
    int w = screen.screenWidth;
    int h = (screen.screenHeight - 40) / 5;
    screen.setFont(121);
    for (int r = 0; r < 5; r++) {
      int ry = y + 10 + r * h;
      int cy = ry + h / 2;
      screen.drawRect(x + 4, ry, w - 8, h - 2, r == row ? 47165 : 0, 1778262);
      if (r == 4) {
        // The four tempos, the chosen one lit, and its beats per minute.
        for (int i = 0; i < 4; i++)
          screen.drawRect(x + 12 + i * 12, cy - 4, 9, 9, i == world.tempoIndex ? 0xffff00 : 0, 0xffffff);
        screen.intToString(digits, 0, world.tempoBpm[world.tempoIndex]);
        screen.drawText(digits, 0, x + w - 12, cy, 121, 0xffffff, 255, 34, 0);
      } else {
        // Track name, then the sample under the cursor: white once picked, grey before.
        int s = world.sampleCursors[r];
        screen.drawText(373 + r, x + 10, cy, 0xffffff, 10);
        screen.drawFrame(21, world.sampleTier(s), 6, x + w / 2, cy, 18);
        // Four texts per sample, one for each track: sample 3 on track 1 is text 740.
        screen.drawText(727 + s * 4 + r, x + w / 2 + 12, cy, world.chosenSamples[r] == s ? 0xffffff : 0x808080, 10);
      }
    }
  }

  public final void exit(TextLayout screen) {
    // Leaving through the confirmation drops the changes.
    if (state == 7) {
      for (int t = 0; t < 4; t++)
        world.picks[t] = world.savedSamples[t];
      world.tempoIndex = tempoOnEntry;
    }
    state = 0;
  }

  // Owned samples are those of an open tier that the store no longer offers (Level.isUnlocked).
  private boolean owns(Level level, int track, int s) {
    // A negative s never counts as owned, so a -1 cursor fails here.
    return s >= 0 && (level.sampleFlags & 1 << world.sampleTier(s)) != 0 && !level.isUnlocked(world, track, s);
  }

  // Moves the track's cursor by dir to the next owned sample, wrapping; dir 0 keeps an owned one.
  private void move(Level level, int track, int dir) {
    int s = world.sampleCursors[track];
    if (dir == 0 && owns(level, track, s))
      return;
    // At most one pass of the 25 samples; with none owned, the cursor is left where it was.
    for (int i = 0; i < 25; i++) {
      // Adding 25 keeps the result non-negative when dir is -1: 0 goes to 24.
      s = (s + (dir == 0 ? 1 : dir) + 25) % 25;
      if (owns(level, track, s)) {
        world.sampleCursors[track] = s;
        return;
      }
    }
  }
}
