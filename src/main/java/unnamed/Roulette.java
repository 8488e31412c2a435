package unnamed;

/**
 * The performance of menu 14: the mix plays and the player presses in time with the marks of one
 * track at a time, tracks 0 to 3 in turn. DjScreen.buildBeatMarks fills beatTimes (ms of the music
 * clock DjScreen.timer) and beatTypes (0 tap, 1 hold start, 2 hold tick, 3 hold end). A press takes
 * the nearest open tap or hold start: 3 points within 50 ms, 2 within 100, 1 within 200; a mark
 * passed unpressed scores 0. Hold ticks and the end score 3 while the key stays down after a hit
 * start. Each judgement sets DjScreen.pendingPress to 297 + grade (0 best .. 3 miss).
 */
public final class Roulette {

  /** 0 idle, 1 count-in, 2 playing, 3 result. */
  public int mode;
  /** Count-in frame 0..15, one each 50 ms; the start key shows at 15. */
  public int countdown;
  /** Count-in left in ms (the result's time on screen in mode 3). */
  public int delay;
  /** Set by the pause menu on its way back: the track starts again and goes on from where it stood. */
  public boolean resumed;
  public int activeTrack;
  public int beatCount;
  /** The first mark the clock has not yet passed. */
  public int beatIndex;
  public int[] beatTypes = new int[200];
  public int[] beatTimes = new int[200];
  /** Mean points a mark, times 100 (0..300). */
  public int accuracy;
  /** Points of each track in percent of the most it could score. */
  public int[] trackScores = new int[4];
  /** Mean of the track scores (0..100). */
  public int rating;
  /** accuracy as the results' grade frame 0..5. */
  public int grade;
  /**
   * A tap or hold start stays open this long after its time, so a late press can still take it.
   */
  private static final int WINDOW = 200;  // ms a press may be off its mark
  /**
   * Angles use 256 steps a turn: a mark 500 ms ahead sits at 500 * 256 / 2000 = 64, a quarter
   * turn.
   */
  private static final int TURN = 2000;   // ms of one turn of the wheel
  private static final int[] COLORS = {0x00ff00, 0xffff00, 0xff8000, 0xff0000};
  private byte[] judged = new byte[200];
  private int points;
  private int marks;
  private int totalPoints;
  private int totalMarks;
  private boolean holding;
  private boolean first;                  // the next process is the first of a visit
  private int held;                       // mode when the menu was last left
  private int clock;
  private int flash;
  private int flashTime;
  private byte[] digits = new byte[8];

  public final void init(TextLayout screen) {
    mode = 0;
    first = true;
  }

  /** Runs the count-in and the result; false once the result has been shown. */
  public final boolean process(DjScreen world, TextLayout screen, int dt) {
    if (first) {
      first = false;
      // Coming from idle starts a new round. A left result is shown again. Otherwise the track
      // restarts, keeping its judged marks.
      if (!resumed || held == 0)
        startRound();
      else if (held == 3)
        mode = 3;
      else
        startTrack(true);
      resumed = false;
    }
    flashTime -= dt;
    if (mode == 1) {
      // countdown stops at 15 and the leftover time carries: 120 ms gives two frames and leaves 20
      // in clock.
      for (clock += dt; clock >= 50 && countdown < 15; clock -= 50)
        countdown++;
      delay -= dt;
      // handlePress sets delay to 0 during frame 15, so the player can start before the 2000 ms
      // have run out.
      if (countdown == 15 && delay <= 0) {
        // The music starts with the clock at 0; marks already judged stay judged.
        int keep = beatIndex;
        world.playMix(false);
        beatIndex = keep;
        mode = 2;
      }
    } else if (mode == 3 && (delay -= dt) <= 0) {
      mode = 0;
      return false;
    }
    return true;
  }

  /** Judges the marks the clock has passed; ends the track with the music. */
  public final void updateMusic(DjScreen world, TextLayout screen, int dt) {
    int now = world.timer;
    // DjScreen.tick sets the clock back to 0 at the end of the music, or lets it run on past it.
    boolean end = now < world.prevTimer || now >= world.musicLength;
    for (; beatIndex < beatCount; beatIndex++) {
      int type = beatTypes[beatIndex];
      // Ticks and ends are judged as soon as the clock reaches them. At the end of the music every
      // remaining mark is judged.
      if (!end && beatTimes[beatIndex] > now - (type < 2 ? WINDOW : 0))
        break;
      if (judged[beatIndex] == 0)
        judge(world, beatIndex, type >= 2 && holding && !end && screen.isHeld(-1) ? 0 : 3);
      if (type == 3)
        holding = false;
    }
    if (end)
      finishTrack();
  }

  /** A key press: starts the track early at the end of the count-in, or is judged while playing. */
  public final void handlePress(DjScreen world, TextLayout screen) {
    // The press that cuts the count-in short is not judged, because mode is still 1.
    if (mode == 1 && countdown == 15)
      delay = 0;
    if (mode != 2)
      return;
    int now = world.timer;
    int best = -1;
    int dist = WINDOW + 1;
    // The early stop assumes beatTimes ascend.
    for (int k = beatIndex; k < beatCount && beatTimes[k] <= now + WINDOW; k++)
      if (judged[k] == 0 && beatTypes[k] < 2 && TextLayout.abs(beatTimes[k] - now) < dist) {
        best = k;
        dist = TextLayout.abs(beatTimes[k] - now);
      }
    if (best >= 0) {
      holding = beatTypes[best] == 1;
      // For example, 50 ms off gives grade 0, 80 ms gives 1 and 150 ms gives 2.
      judge(world, best, dist <= 50 ? 0 : dist <= 100 ? 1 : 2);
    }
  }

  /** The judgement press (297 + grade) is being shown: the marker flashes in its colour. */
  public final void hitTrack(DjScreen world, int press) {
    // press is 297..300, so flash indexes COLORS 0..3.
    flash = press - 297;
    flashTime = 300;
  }

  /** The coming marks ride the wheel round to the marker at its top; a spoke shows it turning. */
  public final void drawWheel(DjScreen world, TextLayout screen, int x, int y) {
    int cx = x + screen.imageWidth(100);
    int cy = y + screen.imageHeight(100);
    int r = TextLayout.min(cx - x, cy - y) * 3 / 4;
    int now = mode == 2 ? world.timer : 0;
    int a = now * 256 / TURN & 255;
    // The >> 16 takes the table values as 16.16 fixed point.
    screen.drawLine(cx, cy, cx + (r * world.sinTable[a] >> 16), cy - (r * world.cosTable[a] >> 16), 0xffffff);
    for (int k = beatIndex; k < beatCount && beatTimes[k] < now + TURN; k++)
      if (judged[k] == 0) {
        a = (beatTimes[k] - now) * 256 / TURN & 255;
        int s = beatTypes[k] < 2 ? 2 : 1;
        screen.drawRect(cx - (r * world.sinTable[a] >> 16) - s, cy - (r * world.cosTable[a] >> 16) - s, 2 * s + 1, 2 * s + 1,
            beatTypes[k] == 0 ? 0xffff00 : 0x00ffff, 0);
      }
    if (mode == 1 && countdown == 15 && delay > 0) {
      screen.setFont(120);
      // Rounds up, so 1500 ms left shows 2 and 1 ms left shows 1.
      screen.intToString(digits, 0, (delay + 999) / 1000);
      screen.drawText(digits, 0, cx, cy, 120, 0xffffff, 255, 18, 0);
    }
  }

  public final void drawMarker(DjScreen world, TextLayout screen, int x, int y) {
    if (flashTime > 0) {
      int c = COLORS[flash];
      int x1 = x + screen.imageWidth(108);
      int y1 = y + screen.imageHeight(108);
      screen.drawLine(x - 1, y - 1, x1, y - 1, c);
      screen.drawLine(x - 1, y1, x1, y1, c);
      screen.drawLine(x - 1, y - 1, x - 1, y1, c);
      screen.drawLine(x1, y - 1, x1, y1, c);
    }
  }

  /** One box a track: a finished track filled to its score, the current one to its progress. */
  public final void drawHud(DjScreen world, TextLayout screen, Level level, int x, int y) {
    int w = screen.screenWidth / 4;
    for (int t = 0; t < 4; t++) {
      // The beatCount > 0 test guards the division before any marks are built.
      int v = t < activeTrack || mode == 3 ? trackScores[t] : t == activeTrack && beatCount > 0 ? beatIndex * 100 / beatCount : 0;
      int bx = x + t * w + 2;
      screen.drawRect(bx, y + 4, w - 4, 20, 0, t == activeTrack ? 0xffff00 : 1778262);
      if (v > 0)
        screen.drawRect(bx + 1, y + 5, (w - 6) * v / 100, 18, 47165, 47165);
    }
  }

  public final void exit(TextLayout screen) {
    // Remembered so that the next visit after the pause menu can carry on in the same mode.
    held = mode;
    mode = 0;
    first = true;
    flashTime = 0;
  }

  private void startRound() {
    activeTrack = 0;
    totalPoints = 0;
    totalMarks = 0;
    for (int t = 0; t < 4; t++)
      trackScores[t] = 0;
    startTrack(false);
  }

  /**
   * keep leaves the judged marks, points and marks of the track as they stood.
   */
  private void startTrack(boolean keep) {
    mode = 1;
    countdown = 0;
    delay = 2000;
    clock = 0;
    holding = false;
    if (!keep) {
      beatIndex = 0;
      beatCount = 0;
      points = 0;
      marks = 0;
      for (int k = 0; k < 200; k++)
        judged[k] = 0;
    }
  }

  private void judge(DjScreen world, int k, int g) {
    judged[k] = 1;
    points += 3 - g;
    marks++;
    if (g == 3)
      holding = false;
    world.pendingJudgement = 297 + g;
  }

  private void finishTrack() {
    // For example, 70 points over 30 marks gives 70 * 100 / 90 = 77.
    trackScores[activeTrack] = marks == 0 ? 0 : points * 100 / (marks * 3);
    totalPoints += points;
    totalMarks += marks;
    if (activeTrack < 3) {
      activeTrack++;
      startTrack(false);
      return;
    }
    rating = (trackScores[0] + trackScores[1] + trackScores[2] + trackScores[3]) / 4;
    accuracy = totalMarks == 0 ? 0 : totalPoints * 100 / totalMarks;
    // Maps 0..300 onto 0..5: 300 gives 100 / 17 = 5, and 150 gives 50 / 17 = 2.
    grade = accuracy * 100 / 300 / 17;
    mode = 3;
    delay = 3000;
  }
}
