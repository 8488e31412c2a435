package unnamed;

/**
 * The menu engine. Each screen (menu id, tier) is built from its row in MENUS, and
 * DjScreen.handleButton(menu, item, event) customises it: 16 leave, 4 enter, 256 item setup,
 * 4096 after layout, 1 item update and 8 menu update every frame, 64 select, 128 format text
 * 914, 1024 before and 2 after an item is drawn, 512 a key press.
 */
public final class Board {

  /**
   * x and y are where the item is drawn; left and top are where place() moves it to. flags: 1 text
   * box; 2 or 4 hides the item from drawing and focus, and 2 also removes it from the list; 0x10
   * restarts its slide-in.
   */
  public static final class Item {
    public int id, type, target, flags, value, blink, timer, animMode, variant, rowHeight, font, width, height;
    public short x, y, left, top, right, bottom;
    public byte frame, pageCount;
  }

  /**
   * The item pool is fixed at 50. Menu 16 builds 49 items with its 40 repeated rows, and src has
   * the same limit.
   */
  public Item[] items = new Item[50];
  public int itemCount, selectedIndex, firstVisible, tier = -1, mode, frameTime, nextMenu, scrollFlags, pageOffset,
      listBottom;
  /**
   * One slot for each of the 30 rows of MENUS. go(-1) returns to the menu stored here.
   */
  public int[] values = new int[30]; // the menu each menu was opened from
  public boolean modal, hintActive, needsRedraw;

  private DjScreen world;
  private TextLayout screen;
  private int[] src = new int[50]; // offset of each item's definition in MENUS[tier]
  /**
   * pending is -1 while no menu switch waits.
   */
  private int pending = -1, clock, textItem, textH;

  // x and y codes: C centres the item, E ends it at the centre, L (y) puts it in the scrolling
  // list, B (y) puts it just below the screen; a negative value is measured from the right or
  // bottom edge.
  private static final int C = 999, E = 997, L = 998, B = 996, TOP = 28, D = 200;
  // Definition flags beside the item's own 1 (text box) and 4 (hidden): SPIN left/right select
  // too, DYN formatted text, SET/FLIP write/toggle state[flags >> 12 & 15] on select, bits 8-9
  // the font (119 + n) or an image's frame count - 1, R repeats the item with id and value + 1.
  private static final int SPIN = 8, DYN = 0x20, SET = 0x40, FLIP = 0x80, F120 = 0x100, F121 = 0x200, F122 = 0x300,
      FR3 = 0x200, BLINK = 0x400, S1 = 1 << 12, S5 = 5 << 12, S6 = 6 << 12, S14 = 14 << 12, R = 1 << 16;

  // Per menu 0-29: id, type, target, flags, value, x, y for each item. Type 1 and 2 are the soft
  // keys, 3 a focusable row, 7 an info row, 10 a wrapped, scrolling text. Ids below 136 are
  // images, -1 and -2 draw nothing (the handler draws).
  private static final int[][] MENUS = {
    {10, 0, 0, 0, 0, C, C, 156, 1, 3, BLINK, 0, 2, -2},
    {146, 0, 0, F122, 0, C, 4, 141, 3, 0, SET | S1 | 5 * R, 0, C, L, 148, 1, 0, 0, 0, 2, -2, 149, 2, -1, 0, 0, -2, -2},
    {},
    {160, 0, 0, F122, 0, C, 4, 150, 3, 4, SET | S5, 1, C, L, 153, 3, 4, SET | S5, 0, C, L, 148, 1, 0, 0, 0, 2, -2},
    {2, 0, 0, 0, 0, C, C, 156, 1, 5, BLINK, 0, 2, -2},
    {3, 0, 0, 0, 0, 0, 0, 147, 0, 0, F120, 0, C, -40},
    {163, 0, 0, F122, 0, C, 4, 164, 3, 8, 0, 0, C, L, 172, 3, 13, 0, 0, C, L, 173, 3, 7, 0, 0, C, L,
      174, 3, 18, 0, 0, C, L, 198, 3, 19, 0, 0, C, L, 200, 3, 21, 0, 0, C, L, 204, 3, 22, 0, 0, C, L,
      209, 3, 23, 0, 0, C, L, 210, 3, 28, 0, 0, C, L, 148, 1, 0, 0, 0, 2, -2},
    {913, 0, 0, F122, 0, C, 4, 114, 0, 0, 0, 0, 4, 24, 156, 1, -1, 0, 0, 2, -2, 149, 2, -1, 0, 0, -2, -2,
      13, 0, 0, 0, 0, 0, 24, 338, 3, 0, SPIN, 0, -10, 34, 341, 3, 0, SPIN, 0, -10, 74, 342, 3, 0, SPIN, 0, -10, 114},
    {298, 3, 0, 11 * R, 0, 0, 0, 175, 0, 0, 4 | F122, 0, C, C, 288, 0, 0, DYN | F121, 0, C, -20,
      148, 1, 0, 0, 0, 2, -2, 149, 2, 6, 0, 0, -2, -2, -2, 0, 0, 4, 0, 0, 0},
    {211, 0, 0, F122, 0, C, 4, 212, 3, -1, 0, 0, C, L, 201, 3, 26, 0, 0, C, L, 203, 3, 25, 0, 0, C, L,
      202, 3, 20, SET | S14, 3, C, L, 214, 3, 20, SET | S14, 2, C, L, 388, 3, 8, 0, 0, C, L, 198, 3, 19, 0, 0, C, L,
      174, 3, 18, 0, 0, C, L, 199, 3, 22, 0, 0, C, L, 148, 1, 0, 0, 0, 2, -2, 149, 2, -1, 0, 0, -2, -2},
    {79, 0, 0, 0, 0, 0, 0, 78, 0, 0, 0, 0, 0, -12, 84, 0, 0, 0, 0, 0, B, 156, 1, 0, F120, 0, 2, -2,
      154, 2, 9, F120, 0, -2, -2, -2, 0, 0, 4, 0, 0, 0},
    {-1, 0, 0, 0, 0, 0, 0, 227, 3, -1, 4 | F120, 0, C, C, 156, 1, 14, F120, 0, 2, -2, 149, 2, 0, F120, 0, -2, -2,
      -2, 0, 0, 4, 0, 0, 0},
    {460, 7, 0, DYN, 0, 34, L, 218, 7, 0, DYN | F121, 0, C, L, 220, 3, -1, 0, 0, C, L, 274, 3, 11, 0, 0, C, L,
      222, 3, -1, 0, 0, C, L, 223, 3, 24, 0, 0, C, L, 224, 3, 28, 0, 0, C, L, 225, 0, 0, 4, 0, C, C,
      5, 0, 0, FR3, 0, -2, 4, 148, 1, 0, 0, 0, 2, -2, 149, 2, -1, 0, 0, -2, -2},
    {215, 10, 0, F120, 0, 8, 30, 150, 1, 8, 0, 0, 2, -2, 153, 2, -1, 0, 0, -2, -2},
    {100, 0, 0, 0, 0, E, E, 108, 0, 0, 0, 0, C, 4, -1, 0, 0, 0, 0, 0, 0, 309, 0, 0, 4 | F120, 0, C, 30,
      291, 0, 0, 4 | F120, 0, C, C, 156, 1, 0, 4 | F120, 0, 2, -2, 154, 2, 9, F120, 0, -2, -2, -2, 0, 0, 4, 0, 0, 0},
    {23, 0, 0, FR3, 0, C, 4, 278, 0, 0, F120, 0, C, L, 281, 0, 0, F121, 0, C, L, 284, 0, 0, DYN | F121 | 4 * R, 0, C, L,
      156, 1, 24, 0, 0, 2, -2, 149, 2, 16, 0, 0, -2, -2},
    // 218 directly before 277, and the first two mix rows at items 8 and 9 (the tutorial's).
    {4, 0, 0, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 216, 0, 0, F122, 0, C, 4, 5, 0, 0, FR3, 0, -2, C,
      148, 1, 0, 0, 0, 2, -2, 149, 2, 8, 0, 0, -2, -2, 218, 7, 0, DYN | F121, 0, C, L, 277, 3, 11, 0, 0, C, L,
      460, 3, 12, DYN | 40 * R, 0, 34, L, -2, 0, 0, 4, 0, 0, 0},
    {51, 0, 0, 0, 0, 0, 0, 52, 0, 0, 4, 0, 2, -16, 53, 0, 0, 0, 0, -2, 2, 156, 1, 0, F120, 0, 2, -2,
      149, 2, -1, F120, 0, -2, -2, -2, 0, 0, 4, 0, 0, 0},
    {174, 0, 0, F122, 0, C, 4, 205, 3, 0, SPIN | FLIP | S5, 0, C, L, 207, 3, 0, SPIN | FLIP | S6, 0, C, L,
      146, 3, 1, 0, 0, C, L, 148, 1, 0, 0, 0, 2, -2, 149, 2, -1, 0, 0, -2, -2},
    {198, 0, 0, F122, 0, C, 4, 166, 3, 20, SET | S14 | 6 * R, 0, C, L, 148, 1, 0, 0, 0, 2, -2, 149, 2, -1, 0, 0, -2, -2},
    {198, 0, 0, F122, 0, C, 4, 394, 10, 0, F121, 0, 8, TOP, 5, 0, 0, FR3 | 4, 0, -2, C, 149, 2, -1, 0, 0, -2, -2},
    {200, 0, 0, F122, 0, C, 4, 289, 10, 0, DYN | F121, 0, 8, TOP, 5, 0, 0, FR3 | 4, 0, -2, C, 149, 2, -1, 0, 0, -2, -2},
    {831, 0, 0, F122, 0, C, 4, 834, 0, 0, F121, 0, 8, TOP, 830, 3, 0, 0, 0, C, -24, 148, 1, 0, 0, 0, 2, -2,
      149, 2, -1, 0, 0, -2, -2},
    {209, 0, 0, F122, 0, C, 4, 290, 10, 0, F121, 0, 8, TOP, 149, 2, -1, 0, 0, -2, -2},
    {217, 0, 0, F122, 0, C, 4, 450, 0, 0, F121, 0, -8, 32, -1, 0, 0, 1, 0, 8, 50, 156, 1, 0, 0, 0, 2, -2,
      149, 2, -1, 0, 0, -2, -2},
    {18, 0, 0, 0, 0, 2, 20, 5, 0, 0, FR3 | 4, 0, -2, C, 313, 10, 0, 4 | F121, 0, 8, -24, 156, 1, 8, 0, 0, 2, -2,
      -2, 0, 0, 4, 0, 0, 0},
    {18, 0, 0, 0, 0, 2, 20, 313, 10, 0, 4 | F121, 0, 8, -24, 156, 1, -1, 0, 0, 2, -2},
    {155, 0, 0, F122, 0, C, 4, 5, 0, 0, FR3 | 4, 0, -2, C, 156, 1, 6, 0, 0, 2, -2},
    {151, 10, 0, F120, 0, 8, 30, 150, 1, -1, 0, 0, 2, -2, 153, 2, -1, 0, 0, -2, -2},
    {226, 0, 0, F122, 0, C, 4, 454, 3, 0, 6 * R, 0, C, L, 148, 1, 0, 0, 0, 2, -2, 149, 2, -1, 0, 0, -2, -2}
  };

  public Board() {
    for (int i = 0; i < 50; i++)
      items[i] = new Item();
  }

  public final void init(DjScreen world) {
    this.world = world;
    screen = world.screen;
  }

  /* The switch waits for the next update: handlers call this from inside their events. */
  public final void openMenu(int menu) {
    // Reopening the current menu keeps its recorded parent, so back does not loop to itself.
    if (menu != tier)
      values[menu] = tier;
    pending = menu;
  }

  public final void openMenuAt(int first, int selected) {
    firstVisible = first;
    if (focusable(selected))
      selectedIndex = selected;
  }

  public final void update(int dt) {
    frameTime = dt;
    clock += dt;
    if (pending >= 0) {
      // The first menu opens at once. Any later one first spends D ms in mode 8 sliding out: modes
      // are 2 entering, 4 taking keys, 8 leaving.
      if (tier < 0 || mode == 8 && clock >= D) {
        enter();
      } else if (mode != 8) {
        mode = 8;
        clock = 0;
      }
    } else if (mode == 2 && clock >= D) {
      mode = 4;
    }
    // A refused play's shake (Point) is felt as a vibration.
    if (world.point.time > 0) {
      screen.vibrate(world.point.time);
      world.point.time = 0;
    }
    // Taken before the item updates: a hint that a handler opens or closes during this frame still
    // holds the keys for the frame.
    boolean lock = hintActive;
    for (int i = 0; i < itemCount; i++)
      fire(1, i);
    // On the map the focus is the reel in state[10] (reel items are 0-10), which handlers move.
    if (tier == 8)
      selectedIndex = world.state[10];
    fire(8, 0);
    place(false);
    // A hint holds the keys, but not in the pause menu, which the game opens over a hint too.
    if ((tier == 9 || !lock && !hintActive) && mode == 4)
      keys();
  }

  public final void paint() {
    screen.setClip(0, 0, 0, 0);
    // Menus 5 and 10 are drawn over the backdrop DjScreen.drawStage() has drawn.
    if (tier != 5 && tier != 10)
      screen.drawRect(0, 0, screen.screenWidth, screen.screenHeight, 0, 0);
    for (int i = 0; i < itemCount; i++) {
      Item o = items[i];
      // With blink 500 the item shows for 500 ms and hides for 500 ms. A list row that sticks out
      // of TOP..listBottom is not drawn at all.
      if ((o.flags & 6) != 0 || o.blink != 0 && clock / o.blink % 2 != 0
          || listed(i) && (o.top < TOP || o.top + o.height > listBottom))
        continue;
      // Only texts (id 136 and up) use a font.
      if (o.id >= 136)
        screen.setFont(o.font);
      if (i == selectedIndex && focusable(i))
        screen.drawRect(o.x - 3, o.y - o.rowHeight / 2, o.width + 6, o.height + o.rowHeight, 47165, 1778262);
      fire(1024, i);
      if ((o.flags & 1) != 0) {
        screen.drawRect(o.x, o.y, o.width, o.height, 0, 0xffffff);
      } else if (o.type == 10) {
        screen.setClip(o.x, o.y, o.width, o.height);
        // Type 10 text is shifted up by pageOffset and cut to its own box.
        block(o, i, o.x, o.y - pageOffset, o.width, true);
        screen.setClip(0, 0, 0, 0);
      } else if (o.id >= 136) {
        // A non-zero variant wraps the text at the item's width; 0 means one unwrapped line.
        block(o, i, o.x, o.y, o.variant != 0 ? o.width : 0, true);
      } else if (o.id >= 0) {
        screen.drawFrame(o.id, o.frame, frames(i), o.x, o.y, 9);
      }
      fire(2, i);
      // A handler may have clipped its own drawing (the text box, the rank bar): the next item gets the whole screen.
      screen.setClip(0, 0, 0, 0);
    }
  }

  public final void release() {
    images(false);
  }

  /* Leaves the menu, builds the pending one from its definition, enters it and lays it out. */
  private void enter() {
    int n = pending;
    pending = -1;
    nextMenu = n;
    if (tier >= 0) {
      fire(16, 0);
      images(false);
    }
    int[] d = MENUS[n];
    itemCount = 0;
    tier = n;
    for (int k = 0; k < d.length; k += 7) {
      int f = d[k + 3];
      // Bits 16 and up repeat the row. 0 still gives one item, and 5 * R gives ids id..id+4 with
      // values value..value+4.
      for (int r = 0; r < TextLayout.max(1, f >> 16); r++) {
        Item o = items[itemCount];
        src[itemCount++] = k;
        o.id = d[k] + r;
        o.type = d[k + 1];
        o.target = d[k + 2];
        // Only bits 0-2 of the definition are kept on the item; the other bits are read through
        // def().
        o.flags = f & 7;
        o.value = d[k + 4] + r;
        o.font = 119 + (f >> 8 & 3);
        o.blink = (f & BLINK) != 0 ? 500 : 0;
        // A FLIP row shows frame 1 while its state is 0, and frame 0 while it is 1.
        o.frame = (byte)((f & FLIP) != 0 ? 1 - world.state[f >> 12 & 15] : 0);
        o.timer = o.variant = o.pageCount = 0;
        o.animMode = 1;
        o.rowHeight = 6;
      }
    }
    selectedIndex = firstVisible = pageOffset = scrollFlags = 0;
    // The list stops 24 px above the bottom, above the soft keys.
    listBottom = screen.screenHeight - 24;
    mode = 2;
    clock = 0;
    images(true);
    fire(4, 0);
    layout();
    for (int i = 0; i < itemCount; i++)
      fire(256, i);
    layout();
    fire(4096, 0);
    place(true);
  }

  /* Sizes every item and places it by its x and y codes (list rows are placed by place()). */
  private void layout() {
    int w = screen.screenWidth;
    textItem = -1;
    for (int i = 0; i < itemCount; i++) {
      Item o = items[i];
      // For text boxes and wrapped text the x code is also the side margin. For example, 8 on a
      // 176 px screen gives a width of 160.
      int cx = MENUS[tier][src[i] + 5], iw = 0, ih = 0;
      if ((o.flags & 1) != 0) {
        iw = w - 2 * cx;
        ih = 20;
      } else if (o.id >= 136) {
        screen.setFont(o.font);
        boolean wrap = o.type == 10 || o.variant != 0;
        iw = wrap ? w - 2 * cx : screen.textWidth(text(o, i), o.font);
        ih = block(o, i, 0, 0, wrap ? iw : 0, false);
      } else if (o.id >= 0) {
        // The image strip holds frames(i) frames side by side.
        iw = screen.imageWidth(o.id) / frames(i);
        ih = screen.imageHeight(o.id);
      }
      int x = pos(cx, iw, w), y = pos(MENUS[tier][src[i] + 6], ih, screen.screenHeight);
      if (o.type == 10) {
        textItem = i;
        textH = ih;
        // textH keeps the full text height for scrolling, while the box is cut to end at
        // listBottom.
        ih = TextLayout.min(ih, listBottom - y);
      }
      o.width = iw;
      o.height = ih;
      o.x = o.left = (short)x;
      o.y = o.top = (short)y;
      o.right = (short)(x + iw);
      o.bottom = (short)(y + ih);
    }
  }

  private int pos(int c, int size, int full) {
    // On a 176 px axis with size 40: C gives 68, E gives 48, -2 gives 134, B gives 176. L falls
    // through as 998 until place() sets the list row's top.
    return c == C ? (full - size) / 2 : c == B ? full : c == E ? full / 2 - size : c < 0 ? full + c - size : c;
  }

  /*
   * Every frame: keeps the focus on a focusable row and in view, stacks the list rows from
   * firstVisible (centred when they fit), puts the map's reels at their positions, and moves
   * x (slide in from the right, out to the left while closing) and y (towards top).
   */
  private void place(boolean snap) {
    int w = screen.screenWidth, top = TOP, area = listBottom - TOP, total = 0, off = 0, fy = -1, fh = 0, vx = 0, vy = 0;
    // Outside the map the focus moves to the lowest focusable index. If no item is focusable, it
    // stays unchanged.
    if (tier != 8 && !focusable(selectedIndex))
      for (int i = itemCount; --i >= 0;)
        if (focusable(i))
          selectedIndex = i;
    for (int i = 0; i < itemCount; i++)
      if (listed(i)) {
        int p = items[i].height + items[i].rowHeight;
        if (i < firstVisible)
          off += p;
        if (i == selectedIndex) {
          fy = total;
          fh = p;
        }
        total += p;
      }
    if (total <= area) {
      top += (area - total) / 2;
      off = 0;
    } else if (fy >= 0 && (fy < off || fy + fh > off + area)) {
      // The list scrolls only as far as needed, rounded up to whole rows from the top.
      // firstVisible becomes the first row past that point.
      int need = fy < off ? fy : fy + fh - area;
      off = firstVisible = 0;
      for (int i = 0; i < itemCount && off < need; i++)
        if (listed(i)) {
          off += items[i].height + items[i].rowHeight;
          firstVisible = i + 1;
        }
    }
    if (tier == 8) {
      DrawOffset p = world.reels[items[selectedIndex].value].position;
      // The map view keeps the focused reel centred but never scrolls past the left or top edge.
      vx = TextLayout.max(0, p.x - w / 2);
      vy = TextLayout.max(0, p.y - screen.screenHeight / 2);
    }
    top -= off;
    for (int i = 0; i < itemCount; i++) {
      Item o = items[i];
      if (listed(i)) {
        o.top = (short)top;
        top += o.height + o.rowHeight;
      }
      if (tier == 8 && o.type == 3) {
        DrawOffset p = world.reels[o.value].position;
        o.left = (short)(p.x - vx);
        o.top = (short)(p.y - vy);
      }
      if ((o.flags & 0x10) != 0) {
        o.flags &= ~0x10;
        if (o.animMode != 0)
          o.timer = 0;
      }
      if (o.animMode != 0 && o.timer < D && !snap)
        o.timer += frameTime;
      // At timer 0 the item is a full screen width to the right and at D it is in place; for
      // example w 176 and timer 100 gives 88. While leaving, everything also moves left by clock *
      // w / D.
      o.x = (short)(o.left + (o.animMode != 0 && o.timer < D ? (D - o.timer) * w / D : 0) - (mode == 8 ? clock * w / D : 0));
      int dy = o.top - o.y;
      // y closes a third of the remaining gap each frame. Under 3 px it jumps straight to top.
      o.y = (short)(snap ? o.top : o.y + (dy / 3 != 0 ? dy / 3 : dy));
    }
    if (textItem >= 0) {
      int m = TextLayout.max(0, textH - items[textItem].height);
      pageOffset = TextLayout.max(0, TextLayout.min(pageOffset, m));
      // Bit 1 means there is more text above, bit 2 more text below.
      scrollFlags = (pageOffset > 0 ? 1 : 0) | (pageOffset < m ? 2 : 0);
    }
  }

  /* Up/down move the focus (and scroll the text), the map follows reels[].links; fire, 5 and
   * the left soft key select, the right soft key takes the back item. */
  private void keys() {
    if (screen.isPressed(-1))
      for (int i = 0; i < itemCount; i++)
        fire(512, i);
    // Each mask pairs a direction with its digit: 129 is up or 2, 8194 is down or 8.
    int up = screen.isPressed(129) ? 1 : 0, down = screen.isPressed(8194) ? 1 : 0, t;
    if (tier == 8) {
      byte[] links = world.reels[items[selectedIndex].value].links;
      // links are up, down, left, right in that order. 520 is left or 4, 2052 is right or 6, and a
      // negative link means no move.
      int d = up != 0 ? 0 : down != 0 ? 1 : screen.isPressed(520) ? 2 : screen.isPressed(2052) ? 3 : -1;
      if (d >= 0 && links[d] >= 0)
        world.state[10] = selectedIndex = links[d];
    } else if (up + down > 0) {
      if (textItem >= 0)
        pageOffset += (down - up) * screen.getFontHeight(items[textItem].font);
      for (int j = 1; j < itemCount; j++) {
        // The search wraps around and tries every other item once. With none focusable the focus
        // stays.
        int c = (selectedIndex + (down - up) * j + itemCount) % itemCount;
        if (focusable(c)) {
          selectedIndex = c;
          break;
        }
      }
    }
    // 2572 is left, right, 4 or 6: a spin row is selected sideways as well.
    if (focusable(selectedIndex) && (def(selectedIndex) & SPIN) != 0 && screen.isPressed(2572)) {
      choose(selectedIndex);
    } else if (screen.isPressed(0x20410)) {
      // The type 1 key acts first; with no target of its own the focused row is selected.
      if ((t = soft(1)) >= 0) {
        fire(64, t);
        if (items[t].target != 0) {
          go(items[t].target);
          return;
        }
      }
      if (focusable(selectedIndex))
        choose(selectedIndex);
    } else if (screen.isPressed(0x40000) && (t = soft(2)) >= 0) {
      fire(64, t);
      go(items[t].target);
    }
  }

  /* Writes the item's setting before the handler applies it, selects it and follows it. */
  private void choose(int i) {
    Item o = items[i];
    // s is the state slot held in bits 12-15 of the definition.
    int f = def(i), s = f >> 12 & 15;
    if ((f & SET) != 0)
      world.state[s] = o.value;
    if ((f & FLIP) != 0)
      o.frame = (byte)(1 - (world.state[s] ^= 1));
    fire(64, i);
    go(o.target);
  }

  /* target: above 0 a menu, 0 stay, -1 back to the parent, -2 quit. */
  private void go(int t) {
    if (t > 0)
      openMenu(t);
    else if (t == -1)
      pending = values[tier];
    else if (t == -2)
      world.state[15] = 1;
  }

  /* Draws (or measures) the item's text, with the texts that follow it for a type 10 run. */
  private int block(Item o, int i, int x, int y, int w, boolean draw) {
    // A type 10 item draws partCount(t) consecutive texts starting at t. The formatted text 914 is
    // always a single text.
    int t = text(o, i), n = o.type == 10 && t != 914 ? TextLayout.max(1, screen.partCount(t)) : 1, y0 = y;
    for (; n > 0; n--, t++)
      y = draw ? screen.drawText(t, x, y, i == selectedIndex && o.type == 3 ? 0xffff00 : 0xffffff, 255, 9, w)
          : y + screen.textHeight(t, o.font, w);
    return y - y0;
  }

  private int text(Item o, int i) {
    if ((def(i) & DYN) == 0)
      return o.id + o.frame;
    fire(128, i);
    return 914;
  }

  private void images(boolean load) {
    for (int i = 0; i < itemCount; i++) {
      int id = items[i].id;
      // Only ids 0-118 are images loaded per menu.
      if (id >= 0 && id < 119) {
        if (load)
          screen.load(id);
        else
          screen.unload(id);
      }
    }
  }

  private int soft(int type) {
    for (int i = 0; i < itemCount; i++)
      if (items[i].type == type && (items[i].flags & 6) == 0)
        return i;
    return -1;
  }

  private boolean focusable(int i) {
    return i < itemCount && items[i].type == 3 && (items[i].flags & 6) == 0;
  }

  private boolean listed(int i) {
    // List rows are those whose y code is L.
    return MENUS[tier][src[i] + 6] == L && (items[i].flags & 2) == 0;
  }

  private int def(int i) {
    return MENUS[tier][src[i] + 3];
  }

  private int frames(int i) {
    // Bits 8-9 give 1 to 4 frames.
    return (def(i) >> 8 & 3) + 1;
  }

  private void fire(int event, int i) {
    world.handleButton(tier, i, event);
  }
}
