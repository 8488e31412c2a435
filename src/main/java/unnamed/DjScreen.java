package unnamed;

import com.ea.simsdj.main;

/**
 * Owns the game's screens and state. handleButton takes menu id i, item index i1 and event code
 * i2, where 4 is enter, 16 leave, 8 update, 1 per-item update, 2 draw, 64 select, 256 item setup,
 * 128 text and 1024 pre-draw.
 */
public final class DjScreen
{

    public TextLayout screen;
    public Board board;
    public Level level;
    public ReelPainter painter;
    public MenuPanel menuPanel;
    public Shop shop;
    public Roulette roulette;
    public SlotMachine slotMachine;
    public Point point;
    public boolean running;
    public int[] state = new int[17];
    public int timer;
    public boolean waiting;
    public boolean queued;
    public boolean dirty;
    public int[] picks = new int[4];
    public int[] heldDigits = new int[4];
    public int[] lastPicks = new int[4];
    public int pendingPress;
    public int tier;
    public int[] tierValues = new int[4];
    public ReelState[] reels = new ReelState[11];
    public ReelState[] reelDefaults = new ReelState[11];
    public ReelState[] extras = new ReelState[6];
    public int selected;
    public int lastDir;
    public int selectedIndex;
    public int pendingSlot;
    public int pendingAdd;
    public int lastX;
    public int[] targets = new int[4];
    public int[] targetsB = new int[4];
    public int[] rangeEnds = new int[6];
    public int[][] slotTable = new int[4][25];
    public byte[] textBuf = new byte[13];
    public byte[] textOut = new byte[13];
    public int[] charWidths = new int[13];
    public int fontH;
    public int caretIndex;
    public int lineStart;
    public int lineEnd;
    public int textMode;
    public int lastKey;
    public int lastChar;
    public int holdTimer;
    public ClipRect clipRect;
    public int score;
    public int prevScore;
    public int prevTimer;
    public int segStart;
    public int segEnd;
    public int scrollY;
    public int scrollTarget;
    public int windowW;
    public int windowH;
    public int segLength;
    public boolean overflow;
    public int slideX;
    public int slideDelta;
    public int lastSlide;
    public int pendingMenu;
    public int nextMode;
    public int moveState;
    public int mode;
    public int subMode;
    public int maxPayout;
    public boolean loopOnce;
    public int[] seen = new int[256];
    public int minSpan;
    public int[] cursorSave = new int[10];
    public Bulb[] bulbs = new Bulb[1];
    public int[] sinTable = new int[256];
    public int[] cosTable = new int[256];
    public DrawOffset drawOffset;
    public byte hoverFlags;
    public int rowTop;
    public int rowBottom;
    public int rowIndex;
    public int[] rowValues = new int[10];
    public int[] drawnTiles = new int[25];
    public int[] prevPicks = new int[4];
    public int[] tierOfEach = new int[4];
    public int idleIndex;
    public int pendingMask;
    public int[] steps = new int[4];
    public boolean spinReady;
    public boolean bonusReady;
    public boolean wasOpen;
    public boolean pendingTick;
    public boolean panelDocked;
    public boolean toggled;

    public DjScreen()
    {
        score = 0;
        prevScore = 0;
        prevTimer = 0;
        spinReady = false;
        bonusReady = false;
        wasOpen = false;
        pendingTick = false;
        panelDocked = false;
        toggled = false;
    }

    /**
     * Loads and draws the player figure. row picks the figure (0 to 3), col the colour set and
     * colorIndex the shadow set. Glyphs 60, 64 and 68 are offset by row.
     */
    public final class ReelPainter
    {

        public int row;
        public int col;
        public int colorIndex;
        public boolean ready;
        public DrawOffset offsets[];
        public DrawOffset shadows[];
        public int colors[][];
        public int shadowColors[][];
        public byte glyphsA[][];
        public byte glyphsB[][];
        private final DjScreen outer;

        {
            outer = DjScreen.this;
            ready = false;
            offsets = new DrawOffset[4];
            shadows = new DrawOffset[4];
            colors = new int[4][3];
            shadowColors = new int[4][3];
            glyphsA = new byte[3][];
            glyphsB = new byte[3][];
            row = -1;
            for(int i1 = 0; i1 < 3; i1++)
                glyphsA[i1] = null;

            for(int i1 = 0; i1 < 3; i1++)
                glyphsB[i1] = null;

            ready = false;
        }

        public final void init()
        {
            int is[] = {
                6, 90, 10, 60, 5, 82, -6, 73, 12, 82, 
                0, 77, 7, 80, -8, 63
            };
            int i = 0;
            for(int i1 = 0; i1 < 4; i1++)
            {
                offsets[i1] = outer.screen.canvas.createDrawOffset();
                shadows[i1] = outer.screen.canvas.createDrawOffset();
                offsets[i1].x = is[i++];
                offsets[i1].y = is[i++];
                shadows[i1].x = is[i++];
                shadows[i1].y = is[i++];
            }

            int is1[] = {
                16631954, 5681919, 15440218, 16721703, 13265664, 4013373, 16776081, 2706568, 12589597, 7032832, 
                26744, 10158098
            };
            int i1 = 0;
            for(int i2 = 0; i2 < 4; i2++)
            {
                for(int i3 = 0; i3 < 3; i3++)
                    colors[i2][i3] = is1[i1++];

            }

            int is2[] = {
                11600643, 223409, 242019, 11213600, 1419543, 1776555, 6140619, 13327712, 6802269, 5185820, 
                5989636, 1192281
            };
            int i2 = 0;
            for(int i3 = 0; i3 < 4; i3++)
            {
                for(int i4 = 0; i4 < 3; i4++)
                    shadowColors[i3][i4] = is2[i2++];

            }

            row = -1;
            ready = false;
        }

        /**
         * Does nothing if the same look is already shown. Otherwise it frees the old images before
         * loading new ones.
         */
        public final void show(TextLayout h1, int i1, int j1, int k1)
        {
            if(ready && row == i1 && col == j1 && colorIndex == k1)
                return;
            h1.counter++;
            hide(h1);
            row = i1;
            col = j1;
            colorIndex = k1;
            for(int i = 0; i < 3; i++)
            {
                h1.loadResource(1045 + row * 3 + i, (byte[])null, true);
                glyphsA[i] = h1.resData;
            }

            for(int i = 0; i < 3; i++)
            {
                h1.loadResource(1057 + row * 3 + i, (byte[])null, true);
                glyphsB[i] = h1.resData;
            }

            h1.load(68 + row);
            h1.loadWithPalette(64 + row, 0, 16, glyphsA[col], 54, true);
            h1.loadWithPalette(60 + row, 0, 16, glyphsB[colorIndex], 54, true);
            ready = true;
            h1.counter--;
        }

        public final void hide(TextLayout h1)
        {
            if(!ready)
                return;
            h1.unload(68 + row);
            h1.unload(64 + row);
            h1.unload(60 + row);
            for(int i = 0; i < 3; i++)
                glyphsA[i] = null;

            for(int i = 0; i < 3; i++)
                glyphsB[i] = null;

            row = -1;
            ready = false;
        }

        public final void update(TextLayout h1, int i1, int j1, int k1)
        {
            if(!ready)
                return;
            // Changing the figure reloads everything. Other changes re-tint only the images whose
            // colour changed.
            if(row != i1)
            {
                hide(h1);
                show(h1, i1, j1, k1);
                return;
            }
            if(col != j1)
            {
                col = j1;
                h1.unload(64 + row);
                h1.loadWithPalette(64 + row, 0, 16, glyphsA[col], 54, true);
            }
            if(colorIndex != k1)
            {
                colorIndex = k1;
                h1.unload(60 + row);
                h1.loadWithPalette(60 + row, 0, 16, glyphsB[colorIndex], 54, true);
            }
        }

        public final void draw(TextLayout h1, int i1, int j1, int k1)
        {
            if(!ready)
                return;
            // Left-aligned drawing moves right when a shadow sticks out to the left.
            if(shadows[row].x < 0 && k1 == 8)
                i1 -= shadows[row].x;
            h1.drawImage(60 + row, i1, j1, 4 + k1);
            if(k1 == 32)
                i1 -= h1.imageWidth(60 + row);
            else
            if(k1 == 16)
                i1 -= h1.imageWidth(60 + row) / 2;
            h1.drawImage(64 + row, i1 + offsets[row].x, j1 - offsets[row].y, 9);
            h1.drawImage(68 + row, i1 + shadows[row].x, j1 - shadows[row].y, 9);
        }

        public final int currentColor()
        {
            if(ready)
                return colors[row][col];
            else
                return 0;
        }

        public final int currentShadow()
        {
            if(ready)
                return shadowColors[row][colorIndex];
            else
                return 0;
        }

    }

    public final void drawStatus(int i)
    {
        int i1 = screen.screenWidth / 2;
        int height = screen.screenHeight;
        int barHeight = TextLayout.max(screen.imageHeight(14), screen.getFontHeight(121));
        screen.drawRect(0, height - barHeight, screen.screenWidth, barHeight, 0, 0);
        int i2 = height - barHeight / 2;
        if(running && screen.language != -1)
        {
            screen.drawText(468, i1, i2, 121, 0xffffff, 18);
            i1 += screen.textWidth(468, 121) / 2;
        }
        screen.drawFrame(14, i, 4, i1 + 5, i2, 10);
    }

    public final boolean load(main main1)
    {
        screen = new TextLayout();
        board = new Board();
        if(!screen.init(main1))
            return false;
        board.init(this);
        screen.counter++;
        level = new Level();
        painter = new ReelPainter();
        menuPanel = new MenuPanel();
        shop = new Shop();
        roulette = new Roulette();
        slotMachine = new SlotMachine();
        point = new Point();
        for(int i = 0; i < 16; i++)
            state[i] = 0;

        screen.loadSettings(state, 13);
        screen.soundEnabled = state[5] == 1;
        screen.loggingEnabled = state[6] == 1;
        screen.language = state[1];
        mode = state[3];
        subMode = state[4];
        initTables();
        screen.counter--;
        int detected;
        // -2 means no version was found. On the first run state[2] is set, and the language menu
        // is forced.
        if((detected = screen.detectLanguage()) == -2 && state[2] == 0)
        {
            state[2] = 1;
            screen.language = -1;
            detected = -1;
        }
        if(screen.language == -1)
        {
            state[1] = detected;
            if(state[1] != -1)
                screen.language = state[1];
        }
        if(state[1] == -1)
            board.openMenu(1);
        else
        {
            screen.loadLanguage(state[1]);
            board.openMenu(2);
        }
        running = true;
        return running;
    }

    public final void stop()
    {
        running = false;
        screen.saveSettings(state, 13);
        painter.hide(screen);
        board.release();
        screen.shutdown();
    }

    public final boolean update(int i)
    {
        screen.updateKeys(i);
        if(screen.isPressed(32768))
            toggled = !toggled;
        if(pendingTick)
        {
            pendingTick = false;
            if(board.tier != 4 && board.tier != 5)
            {
                // Remembers the interrupted menu, so menu 9 can tell where it was opened from.
                board.values[9] = board.tier;
                board.openMenu(9);
            } else
            {
                forward(true);
            }
            screen.resetKeys();
        }
        tick(i);
        board.update(i);
        if(state[15] == 1)
            running = false;
        return running;
    }

    public final void tick(int i)
    {
        prevScore = score;
        prevTimer = timer;
        score += i;
        timer += i;
        // In menu 5 the music just restarts when it ends.
        if(board.tier == 5)
        {
            if(waiting && timer > maxPayout)
                forward(true);
        } else
        if(timer >= maxPayout && maxPayout > 0)
        {
            // When a track ends, a looping track restarts its timer. Otherwise playback stops.
            if(waiting)
                if(loopOnce)
                {
                    timer = 0;
                } else
                {
                    screen.canvas.playState = 0;
                    waiting = false;
                    timer = 0;
                }
            else
                screen.canvas.playState = 0;
        }
        if(board.tier == 10)
        {
            slotMachine.updateSprites(this, screen, i);
            return;
        }
        if(board.tier == 14 && roulette.mode == 2)
            roulette.updateMusic(this, screen, i);
    }

    public final void resume()
    {
        pause();
        board.paint();
    }

    public final void pause()
    {
        if(board.tier == 10 || board.tier == 5)
        {
            if(board.tier == 10)
                slotMachine.drawBackground(screen);
            slotMachine.drawSprites(screen);
        }
    }

    public final void forwardKey(int i, boolean z1)
    {
        screen.keyEvent(i, z1);
    }

    public final void prepareFrame()
    {
        // Playback is noted before pausing, so commitFrame can queue a restart.
        wasOpen = (waiting || screen.canvas.playState == 2) && board.tier != 9;
        stopMusic();
        screen.resetKeys();
    }

    public final void commitFrame()
    {
        pendingTick = wasOpen;
        screen.resetKeys();
    }

    public final void checkReady()
    {
        // An unfinished roulette round, a negative timer (tutorial hold) or an unready screen
        // leave the timer running.
        if(board.tier == 14 && roulette.mode != 2 || timer < 0 || !screen.isMusicPlaying())
            return;
        if(queued)
        {
            waiting = true;
            queued = false;
        }
        timer = 0;
    }

    public final void handleButton(int i, int i1, int i2)
    {
        Board.Item o = board.items[i1];
        switch(i)
        {
        case 1:
            if(i2 == 16)
            {
                if(screen.language != state[1])
                    screen.loadLanguage(state[1]);
                screen.saveSettings(state, 13);
                return;
            }
            if(i2 == 256)
            {
                if(o.type == 3)
                {
                    if(state[1] == -1)
                    {
                        o.target = 2;
                        return;
                    }
                    o.target = -1;
                    return;
                }
                if(o.type == 2 && state[1] == -1)
                {
                    o.flags |= 6;
                    return;
                }
            }
            break;

        case 2:
            if(i2 == 4 && hasAlpha())
            {
                board.openMenu(state[0]);
                return;
            }
            break;

        case 3:
            if(i2 == 16)
            {
                screen.soundEnabled = state[5] == 1;
                return;
            }
            break;

        case 4:
            if(i2 == 4)
            {
                picks[0] = 10;
                picks[1] = 10;
                picks[2] = 10;
                picks[3] = 10;
                forward(true);
                return;
            }
            if(i2 == 16)
                return;
            if(i2 == 256 && o.id == 2)
            {
                o.blink = 0;
                return;
            }
            break;

        case 5:
            if(i2 == 4)
            {
                int is[] = {
                    0, 3, 4, 1, 2, 5
                };
                for(int i3 = 0; i3 < 6; i3++)
                {
                    int i4 = is[i3];
                    slotMachine.sprites[i3].start(screen, i4 + 123, 1044);
                    slotMachine.sprites[i3].setFrameIndex(i4 + 0);
                    slotMachine.sprites[i3].frameLength = slotMachine.frameLengths[i4] / (tier + 1);
                    slotMachine.spritePositions[i3].x = (i3 + 1) * (screen.screenWidth / 7);
                    slotMachine.spritePositions[i3].y = screen.screenHeight - 20;
                }

                break;
            }
            if(i2 == 16)
            {
                for(int i3 = 0; i3 < 6; i3++)
                    slotMachine.sprites[i3].release();

                break;
            }
            if(i2 == 8)
            {
                for(int i3 = 0; i3 < 6; i3++)
                    slotMachine.sprites[i3].advance(board.frameTime);

                break;
            }
            if(i2 == 2)
            {
                if(o.id == 3)
                {
                    for(int i3 = 0; i3 < 6; i3 += 2)
                        slotMachine.sprites[i3].draw(screen, slotMachine.spritePositions[i3].x, slotMachine.spritePositions[i3].y);

                    for(int i3 = 1; i3 < 6; i3 += 2)
                        slotMachine.sprites[i3].draw(screen, slotMachine.spritePositions[i3].x, slotMachine.spritePositions[i3].y);

                }
                break;
            }
            if(i2 == 1 && o.id == 147)
            {
                if(board.mode == 4)
                {
                    int i3;
                    if((i3 = score / 500 % 2) == 0)
                        o.flags &= ~4;
                    else
                        o.flags |= 4;
                    if(screen.isPressed(-1))
                    {
                        stopMusic();
                        board.openMenu(6);
                        return;
                    }
                    break;
                }
                score = 0;
                return;
            }
            break;

        case 6:
            if(i2 == 4)
                return;
            break;

        case 7:
            handleLook(i, i1, i2);
            return;

        case 8:
            if(buttonBlocked(i, i1, i2))
                return;
            if(i2 == 4)
            {
                board.modal = true;
                idleIndex = 0;
                // The cursor defaults to the first reel.
                if(state[10] == -1)
                    state[10] = 0;
                if(state[11] <= -1)
                    state[10] = 0;
                screen.loadImage(12);
                return;
            }
            if(i2 == 16)
            {
                screen.releaseImage(12);
                board.modal = false;
                painter.hide(screen);
                return;
            }
            if(i2 == 256)
            {
                if(o.type == 3)
                {
                    int reel = o.value;
                    if(level.rank < reels[reel].minRank)
                    {
                        o.id = 162;
                        return;
                    }
                    if((reels[reel].flags & 2) == 2)
                    {
                        o.id = 161;
                        return;
                    }
                }
                break;
            }
            if(i2 == 4096)
            {
                if(state[12] > -1)
                {
                    board.openMenuAt(state[11], state[12]);
                    return;
                }
                break;
            }
            if(i2 == 8)
            {
                Board.Item o1 = board.items[board.selectedIndex];
                state[10] = o1.value;
                if(screen.isPressed(-1))
                {
                    checkCheatKey();
                    return;
                }
                break;
            }
            if(i2 == 1)
            {
                if(o.type == 1)
                {
                    int i3 = state[10];
                    if(level.rank >= reels[i3].minRank && (reels[i3].flags & 2) != 2)
                    {
                        o.flags &= ~4;
                        return;
                    }
                    o.flags |= 4;
                    return;
                }
                if(o.id == -2)
                {
                    int i3;
                    // Reels 0 and 1 do not use these reel hints.
                    if((i3 = state[10]) != 0 && i3 != 1)
                    {
                        if(level.playlistCount == 0)
                        {
                            if((reels[i3].flags & 4) == 4)
                            {
                                if((o.flags & 4) == 4)
                                {
                                    o.timer = 0;
                                    startHint(829, -1);
                                    o.flags &= ~4;
                                    return;
                                }
                                if(screen.isPressed(1040))
                                {
                                    if(advanceHint())
                                    {
                                        reels[i3].flags ^= 4;
                                        o.flags |= 4;
                                        return;
                                    }
                                    break;
                                }
                                scrollHint();
                                return;
                            }
                            break;
                        }
                        if((reels[i3].flags & 4) == 4)
                        {
                            if((o.flags & 4) == 4)
                            {
                                o.timer = 0;
                                showUnlockHint(i3);
                                o.value = segEnd;
                                o.pageCount = (byte)(o.value - segStart);
                                o.flags &= ~4;
                                return;
                            }
                            if(screen.isPressed(1040))
                            {
                                if(advanceHint())
                                {
                                    // Clears the unlock-hint flag (4) and sets the seen flag (8).
                                    reels[i3].flags ^= 0xc;
                                    o.flags |= 4;
                                    level.save(screen, reels);
                                    return;
                                }
                                break;
                            }
                            scrollHint();
                            return;
                        }
                        if((reels[i3].flags & 0x10) == 16)
                        {
                            if((o.flags & 4) == 4)
                            {
                                o.timer = 0;
                                o.flags &= ~4;
                                showCompleteHint(i3);
                                o.value = segEnd;
                                o.pageCount = (byte)(o.value - segStart);
                                return;
                            }
                            if(screen.isPressed(1040))
                            {
                                if(advanceHint())
                                {
                                    // Clears the complete flag (0x10) and sets the done flag
                                    // (0x20). Then the next selectable reel becomes current.
                                    reels[i3].flags ^= 0x30;
                                    o.flags |= 4;
                                    if(i3 == 10)
                                    {
                                        reels[0].flags &= ~0x14;
                                        reels[0].flags |= 0x28;
                                    } else
                                    {
                                        i3++;
                                        if(level.rank < reels[i3].minRank)
                                            i3 -= 2;
                                        else
                                        if((reels[i3].flags & 3) != 0)
                                            i3++;
                                        state[10] = i3;
                                    }
                                    level.save(screen, reels);
                                    return;
                                }
                                break;
                            }
                            scrollHint();
                            return;
                        }
                        o.flags |= 4;
                        return;
                    }
                    o.flags |= 4;
                    return;
                }
                break;
            }
            if(i2 == 128)
            {
                screen.formatIntInto(914, o.id, reels[state[10]].price);
                return;
            }
            if(i2 == 2)
            {
                if(o.type == 3)
                {
                    int reel = o.value;
                    if(board.mode == 4 && (reels[reel].flags & 3) == 0 && level.rank >= reels[reel].minRank && reels[reel].rankBonus > 0)
                    {
                        int i3 = o.x + o.width + 3;
                        screen.drawFrame(12, 1, 2, i3, o.y, 9);
                    }
                }
                if(o.id == -2)
                {
                    drawHint(o.x, o.y, o.left);
                    return;
                }
                break;
            }
            if(i2 == 64 && o.type == 1)
            {
                state[12] = board.selectedIndex;
                state[11] = board.firstVisible;
                int i3;
                if((i3 = state[10]) == 0)
                {
                    o.target = 16;
                    if(level.rank >= 8 && (reels[i3].flags & 0x20) == 0)
                    {
                        reels[i3].flags |= 0x10;
                        return;
                    }
                    if(level.rank >= 3 && (reels[i3].flags & 8) == 0)
                    {
                        reels[i3].flags |= 4;
                        return;
                    }
                    break;
                }
                if(i3 == 1)
                {
                    o.target = 17;
                    if(level.money > 0 && (reels[i3].flags & 8) == 0)
                    {
                        reels[i3].flags |= 4;
                        return;
                    }
                    break;
                }
                if(level.rank >= reels[i3].minRank && (reels[i3].flags & 0x12) == 0)
                {
                    if(level.playlistCount == 0)
                    {
                        reels[i3].flags |= 4;
                        o.target = 0;
                        return;
                    }
                    if((reels[i3].flags & 8) != 8 && i3 != 2)
                    {
                        reels[i3].flags |= 4;
                        o.target = 0;
                        return;
                    }
                    level.save(screen, reels);
                    o.target = 10;
                    return;
                }
                o.target = 0;
                return;
            }
            break;

        case 9:
            if(i2 == 4)
            {
                board.modal = true;
                return;
            }
            if(i2 == 16)
            {
                board.modal = false;
                if(board.nextMenu == 10)
                {
                    slotMachine.resume = true;
                    return;
                }
                if(board.nextMenu == 14)
                {
                    roulette.resumed = true;
                    return;
                }
                break;
            }
            if(i2 == 256)
            {
                if(o.id == 199)
                {
                    if(!screen.featureAvailable)
                    {
                        o.flags |= 6;
                        return;
                    }
                    break;
                }
                if(o.id == 214)
                {
                    if(mode != 2 && board.values[board.tier] == 11)
                        break;
                    o.flags |= 6;
                    return;
                }
                if(o.id == 388)
                {
                    if(board.values[board.tier] != 11 && board.values[board.tier] != 10 && board.values[board.tier] != 14)
                    {
                        o.flags |= 6;
                        return;
                    }
                    break;
                }
                if(o.id == 203)
                {
                    if(mode == 4 && subMode < 8 || board.values[board.tier] != 10)
                    {
                        o.flags |= 6;
                        return;
                    }
                    break;
                }
                if(o.id == 201)
                {
                    if(board.values[board.tier] != 10)
                    {
                        o.flags |= 6;
                        return;
                    }
                    break;
                }
                if(o.id == 202 && board.values[board.tier] != 14)
                {
                    o.flags |= 6;
                    return;
                }
                break;
            }
            if(i2 == 64 && o.target == 8)
            {
                level.refresh();
                return;
            }
            break;

        case 10:
            if(buttonBlocked(i, i1, i2))
                return;
            if(i2 == 4)
            {
                releaseMenuFonts();
                if(!slotMachine.resume)
                {
                    selectedIndex = -1;
                    selected = 0;
                }
                if(state[10] == 3)
                    setTutorial(0, 0);
                slotMachine.enterStage(this, screen, level, state[10]);
                return;
            }
            if(i2 == 16)
            {
                painter.hide(screen);
                slotMachine.exitStage(this, screen);
                return;
            }
            if(i2 == 8)
            {
                if(!slotMachine.update(this, screen, level, board.frameTime))
                {
                    board.openMenu(25);
                    return;
                }
                if(slotMachine.matchCount > 0)
                {
                    if(slotMachine.resetWildcard())
                    {
                        for(int i3 = 0; i3 < slotMachine.matchCount; i3++)
                        {
                            int bonus = slotMachine.matchedType(this, i3);
                            slotMachine.addSprite(this, bonus);
                        }

                        slotMachine.spawnSymbols(screen);
                        return;
                    }
                    break;
                }
                if(selectedIndex != selected)
                {
                    slotMachine.selectItem(this, level, selected, lastDir);
                    return;
                }
                if(slotMachine.state != 4 && slotMachine.state != 0)
                {
                    if(screen.isPressed(2572))
                    {
                        slotMachine.messageCount = 0;
                        slotMachine.messageTimer = 0;
                        slotMachine.scroll = 0;
                    }
                    int i3 = 0;
                    // Skips cleared slots unless the slot is locked. This never ends if every slot
                    // is cleared and none is locked.
                    do
                    {
                        if(screen.isPressed(520))
                        {
                            selected--;
                            lastDir = -1;
                            if(selected < 0)
                                selected = slotMachine.playLimit - 1;
                        } else
                        if(screen.isPressed(2052))
                        {
                            selected++;
                            lastDir = 1;
                            if(selected >= slotMachine.playLimit)
                                selected = 0;
                        }
                    } while(selected != slotMachine.lastItem && slotMachine.usedItems[selected] != 0);
                    if(selectedIndex == -1)
                        return;
                }
                break;
            }
            if(i2 == 256)
            {
                if(o.id == -2 && mode == 0)
                {
                    scrollY = 0;
                    scrollTarget = 0;
                    o.flags &= ~4;
                    return;
                }
                break;
            }
            if(i2 == 1)
            {
                if(o.type == 2)
                {
                    if(slotMachine.state == 4)
                    {
                        o.flags |= 4;
                        return;
                    }
                    o.flags &= ~4;
                    return;
                }
                if(o.type == 1)
                {
                    if(slotMachine.state != 4 && slotMachine.messageCount <= 0 && (selectedIndex != slotMachine.lastItem || slotMachine.state == 3))
                    {
                        o.flags &= ~4;
                        return;
                    }
                    o.flags |= 4;
                    return;
                }
                if(o.id == 84)
                {
                    int i3 = 0;
                    int glyphH = screen.imageHeight(84);
                    int i4;
                    if(slotMachine.state == 5)
                        i4 = o.top == screen.screenHeight - glyphH ? 1 : 0;
                    else
                    if(slotMachine.state == 4)
                    {
                        i4 = o.top == screen.screenHeight - 1 - 10 ? 1 : 0;
                        o.flags &= ~4;
                    } else
                    if(!slotMachine.menuLocked)
                    {
                        if(slotMachine.state != 3 && slotMachine.messageCount <= 0)
                            i4 = o.top == screen.screenHeight ? 1 : 0;
                        else
                            i4 = o.top < screen.screenHeight ? 1 : 0;
                        o.flags &= ~4;
                    } else
                    {
                        i4 = o.top < screen.screenHeight ? 1 : 0;
                    }
                    panelDocked = o.top == screen.screenHeight - 1 - 10;
                    if(i4 != 0)
                    {
                        o.timer = 0;
                        if(slotMachine.state == 5)
                        {
                            o.bottom = o.top;
                            o.top = (short)(screen.screenHeight - 1 - 10);
                            slotMachine.state = slotMachine.prevState;
                        } else
                        if(slotMachine.state == 4)
                        {
                            o.bottom = o.top;
                            o.top = (short)(screen.screenHeight - glyphH);
                        } else
                        if(!slotMachine.menuLocked && slotMachine.state != 3 && slotMachine.messageCount <= 0)
                        {
                            o.bottom = o.top;
                            o.top = (short)(screen.screenHeight - 1 - 10);
                        } else
                        {
                            o.bottom = o.top;
                            o.top = (short)screen.screenHeight;
                        }
                    }
                    if(slotMachine.state == 4 && slotMachine.optionCount > 1 && o.y == screen.screenHeight - glyphH)
                    {
                        if(slotMachine.auxCounter < 5)
                        {
                            slotMachine.auxCounter = approach(slotMachine.auxCounter, 5, 25);
                            return;
                        }
                        break;
                    }
                    slotMachine.auxCounter = -10;
                    return;
                }
                if(o.id == -2)
                {
                    if(mode == 0)
                    {
                        if(slotMachine.state == 0)
                        {
                            if((o.flags & 4) == 4)
                            {
                                scrollY = 0;
                                scrollTarget = 0;
                                o.timer = 0;
                                o.flags &= ~4;
                            }
                            if(screen.isPressed(1040))
                                slotMachine.onCommand(this, screen, level, 1);
                            scrollHint();
                            if(o.x == o.left)
                            {
                                o.value = approach(o.value, 0, 3);
                                return;
                            }
                            o.value = screen.screenWidth;
                            return;
                        }
                        o.flags |= 4;
                        return;
                    }
                    break;
                }
                if(o.id == 79 && slotMachine.state != 0)
                {
                    o.flags &= ~4;
                    return;
                }
                break;
            }
            if(i2 == 64)
            {
                slotMachine.onCommand(this, screen, level, o.type);
                return;
            }
            if(i2 == 1024)
            {
                if(o.id == 79)
                {
                    slotMachine.laneState.draw(screen, o.x, 0);
                    return;
                }
                if(o.id == 78)
                {
                    slotMachine.drawMeters(this, screen, level, o.x, o.y - 10);
                    return;
                }
                break;
            }
            if(i2 == 2)
            {
                if(o.id == 84)
                {
                    if(slotMachine.state == 4)
                    {
                        int glyphH = screen.imageHeight(84);
                        int i3 = screen.screenWidth / 2;
                        int i4 = o.y + glyphH / 2;
                        int i5 = slotMachine.menuIndex < 6 ? 0 : 1;
                        screen.setFont(121);
                        screen.drawFrame(86, i5, 2, i3 - 50, i4 + 1, 34);
                        screen.drawText(251 + slotMachine.menuIndex, i3, i4 + 3, 0xffffff, 18);
                        screen.drawFrame(85, 1, 6, i3, o.y, 17);
                        screen.drawFrame(85, 4, 6, slotMachine.auxCounter, i4 + 3, 10);
                        screen.drawFrame(85, 5, 6, screen.screenWidth - slotMachine.auxCounter, i4 + 3, 34);
                        return;
                    }
                    screen.drawFrame(85, 0, 6, screen.screenWidth / 2, o.y, 17);
                    return;
                }
                if(o.id == 78)
                {
                    screen.drawImageMirrored(78, (o.x + screen.imageWidth(78)) - 1, o.y, 9);
                    slotMachine.drawTicker(this, screen, level, o.x, o.y - 6);
                    return;
                }
                if(o.id == 79)
                {
                    screen.drawImage(80, o.x, o.y + 16, 12);
                    if(slotMachine.chestType == 128)
                    {
                        screen.drawImage(81, o.x, 0, 9);
                        screen.drawImage(82, o.x, 0, 9);
                    } else
                    {
                        screen.drawImage(81, o.x - 60, 0, 9);
                        screen.drawImage(83, o.x, 0, 9);
                    }
                    slotMachine.drawHud(screen, o.x, o.y);
                    return;
                }
                if(o.id == -2 && mode == 0)
                {
                    drawHint(o.x, o.y, o.left);
                    return;
                }
            }
            break;

        case 11:
            if(buttonBlocked(i, i1, i2))
                return;
            if(i2 == 4)
            {
                screen.unloadFont(119);
                screen.canvas.compact();
                shop.enter(this, screen);
                return;
            }
            if(i2 == 16)
            {
                shop.exit(screen);
                return;
            }
            if(i2 == 8)
            {
                shop.update(this, screen, level, board.frameTime);
                return;
            }
            if(i2 == 2)
            {
                if(o.id == -1)
                {
                    shop.draw(this, screen, level, 0, 0);
                    return;
                }
                break;
            }
            if(i2 == 1)
            {
                if(o.type == 3)
                {
                    if(shop.state == 7)
                    {
                        if((o.flags & 4) == 4)
                        {
                            o.flags &= ~4;
                            o.timer = 0;
                            o.flags |= 0x10;
                            return;
                        }
                        break;
                    }
                    o.flags |= 4;
                    return;
                }
                if(o.type == 1)
                {
                    if(shop.animFrame == 15)
                    {
                        o.flags &= ~4;
                        o.frame = (byte)(score / 1000 & 1);
                        return;
                    }
                    o.flags |= 4;
                    return;
                }
                break;
            }
            if(i2 == 64)
            {
                stopMusic();
                if(o.type == 1)
                    return;
                if(o.type == 2)
                {
                    screen.playSound(935);
                    if(state[10] == -1)
                    {
                        o.target = 8;
                        return;
                    }
                    shop.state = 7;
                    return;
                }
            }
            break;

        case 12:
            if(i2 == 4)
            {
                screen.load(20);
                loadMix(pendingSlot);
                return;
            }
            if(i2 == 16)
            {
                stopMusic();
                screen.unload(20);
                return;
            }
            if(i2 == 256)
            {
                holdTimer = -1000;
                if(o.id == 220)
                {
                    if(indexInPlaylist(pendingSlot) != -1)
                    {
                        o.frame = 1;
                        return;
                    }
                    if(level.playlistCount == level.playlistMax)
                    {
                        o.flags |= 6;
                        return;
                    }
                    break;
                }
                if(o.id == 218)
                {
                    o.value = level.playlistCount;
                    for(int i3 = 0; i3 < 4; i3++)
                        prevPicks[i3] = level.mixes[pendingSlot].trackScores[i3];

                    break;
                }
                if(o.id == 460)
                {
                    o.value = indexInPlaylist(pendingSlot);
                    screen.copyText(916, level.getMixName(pendingSlot));
                    for(int i3 = 0; i3 < 4; i3++)
                        tierOfEach[i3] = sampleTier(level.mixes[pendingSlot].samples[i3]);

                    break;
                }
                if(o.id == 224 && !screen.supportAvailable)
                {
                    o.flags |= 6;
                    return;
                }
                break;
            }
            if(i2 == 8)
            {
                holdTimer += board.frameTime;
                return;
            }
            if(i2 == 128)
            {
                if(o.id == 218)
                {
                    screen.formatTwoInts(914, o.id, o.value, level.playlistMax);
                    return;
                }
                if(o.id == 460)
                {
                    screen.copyText(914, 916);
                    return;
                }
                break;
            }
            if(i2 == 1)
            {
                if(o.type != 3 && o.type != 7)
                {
                    if(o.id == 225)
                    {
                        if(pendingSlot == -1)
                        {
                            o.flags &= ~4;
                            return;
                        }
                        o.flags |= 4;
                        return;
                    }
                    if(o.id == 5 && pendingSlot == -1)
                    {
                        o.flags |= 4;
                        return;
                    }
                    break;
                }
                if(pendingSlot == -1)
                {
                    o.flags |= 6;
                    return;
                }
                break;
            }
            if(i2 == 1024)
            {
                if(o.id == 460)
                {
                    int i3 = o.y - o.rowHeight / 2;
                    int i4 = i3 + screen.fontHeight + o.rowHeight;
                    screen.drawRect(0, i3, screen.screenWidth, (i4 - i3) + 1, 47165, 1778262);
                    int i5 = 0;
                    int i6 = screen.imageWidth(21) / 6 + 1;
                    screen.fillRect(30, i3, 30, i4, 1778262);
                    for(int i7 = 1; i7 <= 4; i7++)
                    {
                        i5 = (screen.screenWidth - 9) - i6 * i7;
                        screen.fillRect(i5, i3, i5, i4, 1778262);
                    }

                    int i7 = i5 - 31;
                    int textWidth;
                    if(holdTimer >= 0 && (textWidth = screen.textWidth(916, o.font)) >= i7)
                    {
                        int i8;
                        // Scrolls a long name every 25 ms. It wraps after twice its width, so it
                        // pauses and then repeats.
                        if((i8 = holdTimer / 25) > textWidth * 2)
                            holdTimer = 0;
                        if(i8 > textWidth)
                            i8 -= textWidth * 2;
                        o.x -= i8;
                    }
                    screen.setClip(31, 0, i7, 0);
                    return;
                }
                break;
            }
            if(i2 == 2)
            {
                if(o.id == 218)
                {
                    int i3 = screen.imageWidth(20) / 3 + 1;
                    screen.drawText(219, screen.screenWidth / 4, o.y, 0xffff00, 17);
                    for(int i4 = 0; i4 < 4; i4++)
                    {
                        int i5;
                        int i6 = (i5 = prevPicks[3 - i4]) < 45 ? 0 : i5 < 85 ? 1 : 2;
                        screen.drawFrame(20, i6, 3, (screen.screenWidth - 9) - i3 * i4, o.y + screen.fontHeight, 36);
                    }

                    break;
                }
                if(o.id == 460)
                {
                    screen.setClip(0, 0, 0, 0);
                    int i3 = o.value == -1 ? 0 : 1;
                    screen.drawFrame(22, i3, 2, 13, o.y + screen.fontHeight / 2, 10);
                    int i4 = screen.imageWidth(21) / 6 + 1;
                    for(int i5 = 0; i5 < 4; i5++)
                    {
                        int i6 = tierOfEach[3 - i5];
                        screen.drawFrame(21, i6, 6, (screen.screenWidth - 9) - i4 * i5, o.y + screen.fontHeight / 2, 34);
                    }

                }
                break;
            }
            if(i2 == 64)
            {
                if(o.type == 2)
                {
                    screen.playSound(935);
                    return;
                }
                if(o.id == 220)
                {
                    int position;
                    if((position = indexInPlaylist(pendingSlot)) == -1)
                    {
                        // Adds to the playlist. Item 220 is disabled during setup when the list is
                        // full.
                        level.playlist[level.playlistCount++] = (byte)pendingSlot;
                        return;
                    }
                    level.removeFromPlaylist(position);
                    return;
                }
                if(o.id == 274)
                {
                    selectedIndex = indexInPlaylist(pendingSlot);
                    for(int i3 = 0; i3 < 4; i3++)
                    {
                        heldDigits[i3] = level.getMixSample(pendingSlot, i3);
                        targets[i3] = heldDigits[i3];
                        targetsB[i3] = level.mixes[pendingSlot].samples[i3];
                    }

                    tier = level.mixes[pendingSlot].tempo;
                    return;
                }
                if(o.id == 222)
                {
                    deleteMix(pendingSlot);
                    return;
                }
                if(o.id == 223)
                {
                    selectedIndex = indexInPlaylist(pendingSlot);
                    screen.copyString(textOut, level.getMixName(pendingSlot));
                    return;
                }
                if(o.id == 224)
                {
                    for(int i3 = 0; i3 < 4; i3++)
                        picks[i3] = level.mixes[pendingSlot].samples[i3];

                    tier = level.mixes[pendingSlot].tempo;
                    spinReady = true;
                    return;
                }
            }
            break;

        case 13:
            if(i2 == 4)
            {
                board.modal = true;
                return;
            }
            if(i2 == 16)
            {
                board.modal = false;
                return;
            }
            if(i2 == 64 && o.type == 1)
            {
                resetLevel();
                setTutorial(1, 0);
                return;
            }
            break;

        case 14:
            if(buttonBlocked(i, i1, i2))
                return;
            handleRoulette(i, i1, i2);
            return;

        case 15:
            if(i2 == 4)
            {
                board.modal = true;
                forward(true);
                return;
            }
            if(i2 == 16)
            {
                board.modal = false;
                stopMusic();
                return;
            }
            if(i2 == 256)
            {
                if(o.id != 23 && o.id != 278 && o.id != 281)
                    break;
                o.frame = (byte)(roulette.rating < 45 ? 0 : roulette.rating < 85 ? 1 : 2);
                o.flags |= 0x10;
                return;
            }
            if(i2 == 4096)
            {
                int i3 = 0;
                for(int i4 = 0; i4 < board.itemCount; i4++)
                {
                    Board.Item o1;
                    if((o1 = board.items[i4]).id >= 284 && o1.id <= 287)
                    {
                        // The grade text id steps every 17 points of score.
                        int i5 = 291 + roulette.trackScores[o1.id - 284] / 17;
                        screen.formatIntThenString(914, o1.id, i4, i5);
                        int textWidth;
                        if((textWidth = screen.textWidth(914, o1.font)) > i3)
                            i3 = textWidth;
                    }
                }

                int i4 = screen.screenWidth / 2 - i3 / 2;
                for(int i5 = 0; i5 < board.itemCount; i5++)
                {
                    Board.Item o1;
                    if((o1 = board.items[i5]).id >= 284 && o1.id <= 287)
                        o1.value = i4;
                }

                break;
            }
            if(i2 == 128)
            {
                int i3 = roulette.trackScores[o.id - 284];
                int i4 = 291 + i3 / 17;
                screen.formatIntThenString(914, o.id, i3, i4);
                return;
            }
            if(i2 == 1024)
            {
                if(o.id >= 284 && o.id <= 287)
                {
                    o.x = (short)o.value;
                    return;
                }
                break;
            }
            if(i2 == 64 && o.type == 1)
            {
                if(pendingSlot == -1)
                {
                    textOut[0] = 0;
                    return;
                }
                screen.copyString(textOut, level.getMixName(pendingSlot));
                return;
            }
            break;

        case 16:
            if(buttonBlocked(i, i1, i2))
                return;
            if(i2 == 4)
            {
                board.modal = true;
                screen.load(20);
                return;
            }
            if(i2 == 16)
            {
                board.modal = false;
                screen.unload(20);
                return;
            }
            if(i2 == 256)
            {
                if(o.type == 3)
                {
                    if(o.id == 277)
                    {
                        if(level.mixCount == 40)
                            o.flags |= 6;
                    } else
                    {
                        // The list row ids 460 and up hold mix indices. Rows past mixCount are
                        // hidden.
                        o.id -= 460;
                        if(o.id < level.mixCount)
                        {
                            o.value = o.id;
                            o.id = 460;
                        } else
                        {
                            o.flags |= 6;
                        }
                    }
                    board.listBottom = screen.screenHeight - 20;
                    return;
                }
                break;
            }
            if(i2 == 4096)
            {
                if(pendingAdd > -1)
                {
                    board.openMenuAt(lastX, pendingAdd);
                    pendingAdd = -1;
                }
                holdTimer = -1000;
                return;
            }
            if(i2 == 8)
            {
                holdTimer += board.frameTime;
                if(screen.isPressed(8323))
                {
                    holdTimer = -1000;
                    return;
                }
                break;
            }
            if(i2 == 1)
            {
                int i3 = reels[0].flags & 0x14;
                if(o.id == -2)
                {
                    if(board.mode == 4 && i3 != 0)
                    {
                        if((o.flags & 4) == 4)
                        {
                            o.timer = 0;
                            startHint(i3 == 4 ? 710 : 722, -1);
                            if(segStart == 722)
                            {
                                reels[10].flags &= ~4;
                                reels[10].flags |= 8;
                            }
                            o.flags &= ~4;
                            return;
                        }
                        if(screen.isPressed(1040))
                        {
                            if(advanceHint())
                            {
                                if(i3 == 4)
                                    reels[0].flags ^= 0xc;
                                else
                                    reels[0].flags ^= 0x30;
                                o.flags |= 4;
                                painter.hide(screen);
                                level.save(screen, reels);
                                return;
                            }
                            break;
                        }
                        scrollHint();
                        return;
                    }
                    break;
                }
                if(o.type != 1 && o.type != 2)
                    break;
                if(board.mode == 4 && i3 != 0)
                {
                    o.flags |= 4;
                    return;
                }
                o.flags &= ~4;
                return;
            }
            if(i2 == 128)
            {
                if(o.id == 218)
                {
                    screen.formatTwoInts(914, o.id, level.playlistCount, level.playlistMax);
                    return;
                }
                if(o.id == 460)
                {
                    screen.copyText(914, level.getMixName(o.value));
                    return;
                }
                break;
            }
            if(i2 == 1024)
            {
                if(o.type == 3)
                {
                    int i3 = o.y - o.rowHeight / 2;
                    int i4 = i3 + screen.fontHeight + o.rowHeight;
                    if(i1 == board.selectedIndex || o.id == 460)
                    {
                        int i5 = i1 == board.selectedIndex ? 47165 : (o.value & 1) == 0 ? 21657 : 6715842;
                        screen.drawRect(0, i3, screen.screenWidth, (i4 - i3) + 1, i5, 1778262);
                    }
                    if(o.id == 460)
                    {
                        int i5 = 0;
                        int i6 = screen.imageWidth(21) / 6 + 1;
                        screen.fillRect(30, i3, 30, i4, 1778262);
                        for(int i7 = 1; i7 <= 4; i7++)
                        {
                            i5 = (screen.screenWidth - 9) - i6 * i7;
                            screen.fillRect(i5, i3, i5, i4, 1778262);
                        }

                        int i7 = i5 - 31;
                        int textWidth;
                        if(i1 == board.selectedIndex && holdTimer >= 0 && (textWidth = screen.stringWidth(level.getMixName(o.value), 0, o.font)) >= i7)
                        {
                            int i8;
                            if((i8 = holdTimer / 25) > textWidth * 2)
                                holdTimer = 0;
                            if(i8 > textWidth)
                                i8 -= textWidth * 2;
                            o.x -= i8;
                        }
                        screen.setClip(31, 0, i7, 0);
                        return;
                    }
                }
                break;
            }
            if(i2 == 2)
            {
                if(o.id == 218)
                {
                    Board.Item o1 = board.items[board.selectedIndex];
                    int mix = o1.value;
                    int i3 = screen.imageWidth(20) / 3 + 1;
                    screen.drawText(219, screen.screenWidth / 4, o.y, 0xffff00, 17);
                    if(board.selectedIndex != i1 + 1)
                    {
                        for(int i4 = 0; i4 < 4; i4++)
                        {
                            byte b;
                            int i5 = (b = level.mixes[mix].trackScores[3 - i4]) < 45 ? 0 : b < 85 ? 1 : 2;
                            screen.drawFrame(20, i5, 3, (screen.screenWidth - 9) - i3 * i4, o.y + screen.fontHeight, 36);
                        }

                    }
                    break;
                }
                if(o.id == 460)
                {
                    screen.setClip(0, 0, 0, 0);
                    int i3 = indexInPlaylist(o.value) == -1 ? 0 : 1;
                    screen.drawFrame(22, i3, 2, 13, o.y + screen.fontHeight / 2, 10);
                    int mix = o.value;
                    int i4 = screen.imageWidth(21) / 6 + 1;
                    for(int i5 = 0; i5 < 4; i5++)
                    {
                        int frame = sampleTier(level.mixes[mix].samples[3 - i5]);
                        screen.drawFrame(21, frame, 6, (screen.screenWidth - 9) - i4 * i5, o.y + screen.fontHeight / 2, 34);
                    }

                    break;
                }
                if(o.id == -2)
                {
                    drawHint(o.x, o.y, o.left);
                    return;
                }
                break;
            }
            if(i2 == 64)
            {
                if(o.type == 3)
                {
                    if(o.id == 277)
                    {
                        resetMix();
                        return;
                    }
                    if(o.id == 460)
                    {
                        pendingSlot = o.value;
                        pendingAdd = board.selectedIndex;
                        lastX = board.firstVisible;
                        return;
                    }
                    break;
                }
                if(o.type == 2)
                {
                    level.saveMixes(screen);
                    level.save(screen, reels);
                    return;
                }
            }
            break;

        case 17:
            if(i2 == 4)
            {
                releaseMenuFonts();
                menuPanel.open(this, screen, level);
                return;
            }
            if(i2 == 16)
            {
                menuPanel.close(screen);
                level.save(screen, reels);
                return;
            }
            if(i2 == 1)
            {
                if(o.type == 1)
                {
                    if(menuPanel.canAfford(level))
                    {
                        o.flags &= ~4;
                        return;
                    }
                    o.flags |= 4;
                    return;
                }
                if(o.type == 2)
                {
                    if((reels[1].flags & 4) == 0)
                    {
                        o.flags &= ~4;
                        return;
                    }
                    o.flags |= 4;
                    return;
                }
                if(o.id == 52)
                {
                    if((reels[1].flags & 4) == 0)
                    {
                        if((o.flags & 4) == 4)
                        {
                            o.timer = 0;
                            o.flags &= ~4;
                            return;
                        }
                        break;
                    }
                    o.flags |= 4;
                    return;
                }
                if(o.id == -2 && board.mode == 4 && (reels[1].flags & 4) == 4)
                {
                    if((o.flags & 4) == 4)
                    {
                        o.timer = 0;
                        startHint(380, -1);
                        screen.load(38);
                        o.flags &= ~4;
                        return;
                    }
                    if(screen.isPressed(1040))
                    {
                        if(advanceHint())
                        {
                            reels[1].flags ^= 0xc;
                            o.flags |= 4;
                            painter.hide(screen);
                            screen.unload(38);
                            level.save(screen, reels);
                            return;
                        }
                        break;
                    }
                    scrollHint();
                    return;
                }
                break;
            }
            if(i2 == 8)
            {
                if((reels[1].flags & 4) == 0)
                {
                    int keys = screen.pressedMask(10895, board.frameTime);
                    menuPanel.handleInput(this, screen, level, board.frameTime, keys);
                    return;
                }
                break;
            }
            if(i2 == 2)
            {
                if(o.id == 51)
                {
                    if((reels[1].flags & 4) == 0)
                    {
                        menuPanel.draw(this, screen, level, o.x, o.y);
                        return;
                    }
                    break;
                }
                if(o.id == 53)
                {
                    int glyphW = screen.imageWidth(53);
                    screen.setFont(120);
                    screen.drawText(165, (o.x + glyphW) - 65, o.y + 15, 0xffffff, 18);
                    screen.formatIntInto(914, 351, level.money);
                    screen.drawText(914, (o.x + glyphW) - 14, o.y + 36, 0xffffff, 34);
                    return;
                }
                if(o.id == -2)
                {
                    drawHint(o.x, o.y, o.left);
                    return;
                }
                break;
            }
            if(i2 == 64)
            {
                if(o.type == 1)
                {
                    if((reels[1].flags & 4) == 0)
                    {
                        menuPanel.buy(this, level);
                        return;
                    }
                    break;
                }
                if(o.type == 2)
                {
                    screen.playSound(935);
                    return;
                }
            }
            break;

        case 18:
            if(i2 == 4)
            {
                board.modal = true;
                return;
            }
            if(i2 == 16)
            {
                board.modal = false;
                screen.saveSettings(state, 13);
                return;
            }
            if(i2 == 256)
            {
                if(o.id == 146)
                    return;
                break;
            }
            if(i2 == 64)
            {
                if(o.id == 205)
                {
                    screen.soundEnabled = state[5] == 1;
                    return;
                }
                if(o.id == 207)
                {
                    screen.loggingEnabled = state[6] == 1;
                    screen.logValue(200);
                    board.modal = false;
                    return;
                }
            }
            break;

        case 19:
            if(i2 == 4)
            {
                board.modal = true;
                return;
            }
            if(i2 == 16)
            {
                board.modal = false;
                return;
            }
            break;

        case 20:
            if(i2 == 4)
            {
                board.modal = true;
                return;
            }
            if(i2 == 16)
            {
                board.modal = false;
                return;
            }
            if(i2 == 256)
            {
                if(o.type == 10)
                {
                    if(state[14] == 0)
                        o.id = 394;
                    if(state[14] == 1)
                        o.id = 400;
                    if(state[14] == 2)
                        o.id = 405;
                    if(state[14] == 3)
                        o.id = 414;
                    if(state[14] == 4)
                        o.id = 422;
                    if(state[14] == 5)
                    {
                        o.id = 429;
                        return;
                    }
                }
                break;
            }
            if(i2 == 1 && o.id == 5)
            {
                o.flags &= ~4;
                int i3;
                if((i3 = board.scrollFlags & 3) == 0)
                {
                    o.flags |= 4;
                    return;
                }
                if(i3 == 2)
                {
                    o.frame = 1;
                    return;
                }
                if(i3 == 1)
                {
                    o.frame = 2;
                    return;
                }
                o.frame = 0;
                return;
            }
            break;

        case 21:
            if(i2 == 4)
            {
                board.modal = true;
                return;
            }
            if(i2 == 16)
            {
                board.modal = false;
                return;
            }
            if(i2 == 1)
            {
                if(o.id == 5)
                {
                    o.flags &= ~4;
                    int i3;
                    if((i3 = board.scrollFlags & 3) == 0)
                    {
                        o.flags |= 4;
                        return;
                    }
                    if(i3 == 2)
                    {
                        o.frame = 1;
                        return;
                    }
                    if(i3 == 1)
                    {
                        o.frame = 2;
                        return;
                    }
                    o.frame = 0;
                    return;
                }
                break;
            }
            if(i2 == 128)
            {
                screen.formatString(914, o.id, screen.deviceInfo);
                return;
            }
            break;

        case 22:
            if(i2 == 4)
            {
                board.modal = true;
                state[14] = 0;
                return;
            }
            if(i2 == 16)
            {
                board.modal = false;
                return;
            }
            if(i2 == 8)
            {
                int i3 = state[14];
                if(screen.isPressed(520))
                {
                    if(--i3 < 0)
                        i3 = 2;
                } else
                if(screen.isPressed(2052) && ++i3 >= 3)
                    i3 = 0;
                state[14] = i3;
                return;
            }
            if(i2 == 256)
            {
                if(o.id == 834)
                {
                    o.variant = 1;
                    return;
                }
                break;
            }
            if(i2 == 1)
            {
                int i3 = state[14];
                if(o.id == 831)
                {
                    if(o.frame != i3)
                    {
                        o.frame = (byte)i3;
                        o.flags |= 0x10;
                        return;
                    }
                    break;
                }
                if(o.id == 834 && o.frame != i3)
                {
                    o.frame = (byte)i3;
                    o.flags |= 0x10;
                    return;
                }
                break;
            }
            if(i2 == 64 && o.id == 830)
            {
                bonusReady = screen.canvas.canShare();
                if(bonusReady)
                {
                    o.target = 28;
                    return;
                }
            }
            break;

        case 23:
            if(i2 == 4)
            {
                board.modal = true;
                return;
            }
            if(i2 == 16)
            {
                board.modal = false;
                return;
            }
            break;

        case 24:
            if(i2 == 4)
            {
                board.modal = true;
                return;
            }
            if(i2 == 16)
            {
                board.modal = false;
                return;
            }
            if(i2 == 256)
            {
                if((o.flags & 1) == 1)
                {
                    int i3 = o.right - o.left;
                    int i4 = o.bottom - o.top;
                    beginTextEntry(o.left, o.top, i3, i4, 119);
                    return;
                }
                break;
            }
            if(i2 == 1)
            {
                if(o.type == 1)
                {
                    if(screen.length(textBuf) > 0)
                    {
                        o.flags &= ~4;
                        o.target = 16;
                        return;
                    }
                    o.flags |= 4;
                    o.target = 0;
                    return;
                }
                if(o.id == 450)
                {
                    handleTextInput(board.frameTime);
                    o.frame = (byte)textMode;
                    return;
                }
                break;
            }
            if(i2 == 2)
            {
                if((o.flags & 1) == 1)
                {
                    drawTextEntry();
                    return;
                }
                break;
            }
            if(i2 == 64 && o.type == 1 && screen.length(textBuf) > 0)
            {
                // A new mix takes the next slot. selectedIndex -2 means the mix goes to the end of
                // the playlist if there is room.
                if(pendingSlot == -1)
                    pendingSlot = level.mixCount++;
                if(selectedIndex == -2 && level.playlistCount < level.playlistMax)
                    selectedIndex = level.playlistCount++;
                if(selectedIndex > -1)
                    level.playlist[selectedIndex] = (byte)pendingSlot;
                level.createMix(screen, pendingSlot, textBuf);
                if(board.values[24] == 12)
                    level.saveMixes(screen);
                else
                    saveMix(pendingSlot);
                stopMusic();
                return;
            }
            break;

        case 25:
            if(buttonBlocked(i, i1, i2))
                return;
            handleResults(i, i1, i2);
            return;

        case 26:
            handleScore(i, i1, i2);
            return;

        case 27:
            handleSummary(i, i1, i2);
            return;

        case 28:
            if(i2 == 4)
            {
                board.modal = true;
                screen.load(20);
                return;
            }
            if(i2 == 16)
            {
                spinReady = false;
                bonusReady = false;
                board.modal = false;
                return;
            }
            if(i2 == 256)
            {
                if(o.id == 151 && (spinReady || bonusReady))
                {
                    o.frame = 1;
                    return;
                }
                break;
            }
            if(i2 == 64 && o.type == 1)
            {
                if(spinReady)
                {
                    spinReady = false;
                    int rating;
                    int i3 = (rating = level.mixes[pendingSlot].score) < 45 ? 0 : rating < 85 ? 1 : 2;
                    if(screen.canvas.shareMix(level.getMixName(pendingSlot), picks, i3 + 1))
                    {
                        stopMusic();
                        return;
                    }
                    break;
                }
                if(bonusReady)
                {
                    bonusReady = false;
                    if(screen.canvas.shareGame())
                    {
                        stopMusic();
                        return;
                    }
                    break;
                }
                o.target = -2;
                state[15] = 1;
                return;
            }
            break;

        case 29:
            if(i2 == 64)
            {
                if(o.id == 454)
                {
                    level.money = 1000000;
                    level.totalEarned = level.money;
                    resetReels();
                    level.rank = 9;
                    unlockSamples(63, 3);
                    for(int i3 = 0; i3 < 7; i3++)
                        level.unlockStyle(i3);

                    level.unlockedFlags |= 0x3f;
                    level.playlistMax = 12;
                    level.saveProfile(screen);
                    level.saveMixes(screen);
                    pendingMask = 32704;
                    mode = 0;
                    state[3] = mode;
                    screen.saveSettings(state, 13);
                    reels[0].flags &= ~0x14;
                    reels[0].flags |= 0x28;
                    level.save(screen, reels);
                    return;
                }
                if(o.id == 455)
                {
                    level.rank = 1;
                    reels[2].minRank = 0;
                    mode = 0;
                    state[3] = mode;
                    screen.saveSettings(state, 13);
                    reels[0].flags &= ~0x14;
                    reels[0].flags |= 0x28;
                    level.save(screen, reels);
                    return;
                }
                if(o.id == 456)
                {
                    pendingMask = 32704;
                    return;
                }
                if(o.id == 457)
                {
                    level.money = 1000000;
                    level.totalEarned = level.money;
                    level.save(screen, reels);
                    return;
                }
                if(o.id == 458)
                {
                    resetReels();
                    level.rank = 9;
                    unlockSamples(63, 3);
                    for(int i3 = 0; i3 < 7; i3++)
                        level.unlockStyle(i3);

                    level.unlockedFlags |= 0x3f;
                    level.playlistMax = 12;
                    level.save(screen, reels);
                    return;
                }
                if(o.id == 459)
                {
                    level.saveProfile(screen);
                    level.saveMixes(screen);
                }
            }
            break;

        default:
            break;
        }
    }

    public final boolean hasAlpha()
    {
        return true;
    }

    public final void startHint(int i, int i1)
    {
        segEnd = segStart;
        int i2 = i;
        int i3 = i1;
        if(i1 == -1)
            i3 = i2 + screen.partCount(i2);
        scrollY = 0;
        scrollTarget = 0;
        moveState = 0;
        windowW = 104;
        windowH = screen.getFontHeight(121) * 4;
        int text = formatHint(i2, 916);
        segLength = screen.textHeight(text, 121, windowW);
        overflow = segLength > windowH;
        prepareHintIcon(i2);
        segStart = i2;
        segEnd = i3;
        board.hintActive = true;
    }

    public final boolean advanceHint()
    {
        if(overflow)
        {
            scrollTarget = windowH - segLength;
            return false;
        }
        if(!waiting && board.tier != 14)
            screen.stopSound();
        int i = segStart + 1;
        segStart = segEnd;
        if(i >= segEnd)
        {
            moveState = -1;
            board.hintActive = false;
            if(pendingMenu != -1)
                screen.unload(29 + pendingMenu - 1);
            pendingMenu = -1;
            return true;
        }
        scrollY = 0;
        scrollTarget = 0;
        moveState = 0;
        int text = formatHint(i, 916);
        segLength = screen.textHeight(text, 121, windowW);
        overflow = segLength > windowH;
        prepareHintIcon(i);
        segStart = i;
        return false;
    }

    public final boolean checkCheatKey()
    {
        if(screen.isPressed(steps[idleIndex++]))
        {
            if(idleIndex == 4)
            {
                idleIndex = 0;
                // A hint left open on the map would hold the cheat menu's keys.
                board.hintActive = false;
                board.openMenu(29);
            }
            return true;
        }
        idleIndex = 0;
        return false;
    }

    public final void handleResults(int i, int i1, int i2)
    {
        Board.Item o = board.items[i1];
        if(i2 == 4)
        {
            board.modal = true;
            screen.load(24);
            painter.show(screen, state[7], state[8], state[9]);
            for(int i3 = 0; i3 < 10; i3++)
                rowValues[i3] = i3 <= 6 ? 0 : -1;

            for(int i3 = 0; i3 < 10; i3++)
            {
                if(i3 >= 4 && i3 <= 6)
                    rowValues[3] += slotMachine.winCounts[i3];
                switch(i3)
                {
                case 1:
                case 2:
                case 3:
                    for(int i4 = 0; i4 < slotMachine.winCounts[i3]; i4++)
                        if(level.rewardSample(this, 10))
                            drawnTiles[rowValues[4]++] = level.lastSample;

                    break;

                case 6:
                    for(int i4 = 0; i4 < slotMachine.winCounts[i3]; i4++)
                        if(level.rewardSample(this, 5))
                            drawnTiles[rowValues[4]++] = level.lastSample;

                    break;

                case 9:
                    for(int i4 = 0; i4 < slotMachine.winCounts[i3]; i4++)
                        if(level.rewardSample(this, -1))
                            drawnTiles[rowValues[4]++] = level.lastSample;

                    break;

                default:
                    break;
                }
            }

            level.money += slotMachine.totalWin;
            level.totalEarned += slotMachine.totalWin;
            rowValues[0] = slotMachine.target;
            rowValues[1] = level.rank;
            rowValues[5] = slotMachine.totalWin;
            rowValues[6] = level.money;
            int i3 = state[10];
            if(slotMachine.progress >= slotMachine.target)
            {
                if(i3 == 4)
                    unlockSamples(40, 1);
                if(i3 == 5)
                    unlockSamples(4, 1);
                if(i3 == 6)
                    unlockSamples(16, 1);
                if(i3 == 10)
                    unlockSamples(63, 3);
                // Rank gains are capped at 9, and each reel's bonus is paid only once.
                level.rank = (byte)TextLayout.min(level.rank + reels[i3].rankBonus, 9);
                reels[i3].rankBonus = 0;
                if((reels[i3].flags & 3) == 0)
                {
                    if(i3 == 2)
                    {
                        reels[i3].flags |= 2;
                        state[10]++;
                    } else
                    if(i3 != 9 && i3 != 10)
                    {
                        if((reels[i3].flags & 0x20) == 0)
                        {
                            if(i3 != 7 && i3 != 8)
                            {
                                if(i3 != 5 && i3 != 6)
                                {
                                    reels[i3].flags |= 0x10;
                                    reels[i3].flags |= 2;
                                } else
                                {
                                    if(level.rank < 5)
                                        reels[i3].flags |= 2;
                                    else
                                    {
                                        // At rank 5 or above, reels 3 to 6 are all opened
                                        // together.
                                        for(int i4 = 3; i4 <= 6; i4++)
                                        {
                                            reels[i4].flags &= ~2;
                                            reels[i4].flags |= 1;
                                        }

                                    }
                                    reels[i3].flags |= 0x10;
                                }
                            } else
                            {
                                if(level.rank == 7)
                                    reels[i3].flags |= 0x10;
                                else
                                    state[10] ^= 0xf;
                                reels[i3].flags |= 1;
                            }
                        }
                        // Reels 3 to 8 use their extras entry for the next round.
                        int i4 = i3 - 3;
                        reels[i3].price = extras[i4].price;
                        reels[i3].minRank = extras[i4].minRank;
                        reels[i3].rankBonus = extras[i4].rankBonus;
                        for(int i5 = 0; i5 < 6; i5++)
                            reels[i3].targets[i5] = extras[i4].targets[i5];

                        reels[i3].limits[0] = extras[i4].limits[0];
                        reels[i3].limits[1] = extras[i4].limits[1];
                        reels[i3].duration = extras[i4].duration;
                        rowValues[2] = reels[i3].style + 1;
                    } else
                    {
                        reels[i3].flags |= 2;
                        reels[i3].flags |= 0x10;
                    }
                }
            }
            for(int i4 = 3; i4 <= 8; i4++)
                if((reels[i4].flags & 3) != 0)
                    level.unlockedFlags |= 1 << reels[i4].style;

            level.save(screen, reels);
            hoverFlags = 0;
            drawOffset.x = screen.screenWidth + 10;
            drawOffset.y = 40;
            rowValues[1] = level.rank - rowValues[1];
            rowIndex = -1;
            rowTop = 30;
            rowBottom = screen.screenHeight - 18;
            return;
        }
        if(i2 == 16)
        {
            board.modal = false;
            painter.hide(screen);
            screen.unload(24);
            return;
        }
        if(i2 == 256)
        {
            if(o.type == 1 && state[10] == 10 && slotMachine.progress >= slotMachine.target)
            {
                o.target = 27;
                return;
            }
        } else
        if(i2 == 8)
        {
            if(board.mode == 4)
            {
                if(rowIndex < 0)
                {
                    if(slotMachine.progress >= slotMachine.target)
                        screen.playSound(943);
                    else
                        screen.playSound(942);
                    rowIndex = 0;
                }
                int i3 = screen.imageWidth(28) + 20;
                rows:
                {
                    if(drawOffset.x <= i3)
                    {
                        do
                        {
                            if(rowIndex >= 10)
                                break rows;
                            rowIndex++;
                        } while(rowIndex >= 10 || rowValues[rowIndex] <= 0);
                        drawOffset.x = screen.screenWidth + 10;
                    } else
                    {
                        drawOffset.x = approach(drawOffset.x, i3, 3);
                    }
                }
                if(mode == 0)
                {
                    int keys = screen.pressedMask(8323, board.frameTime);
                    if((hoverFlags & 1) == 1 && (keys == 1 || keys == 128))
                        drawOffset.y += screen.fontHeight;
                    if((hoverFlags & 2) == 2 && (keys == 2 || keys == 8192))
                    {
                        drawOffset.y -= screen.fontHeight;
                        return;
                    }
                }
            }
        } else
        if(i2 == 1)
        {
            if(o.type == 10)
            {
                if(board.mode == 4)
                {
                    o.flags &= ~4;
                    return;
                }
            } else
            {
                if(o.id == 18)
                {
                    o.value = TextLayout.min(o.value + board.frameTime, 1000);
                    return;
                }
                if(o.id == 5)
                {
                    if(hoverFlags == 0)
                    {
                        o.flags |= 4;
                        return;
                    }
                    if((o.flags & 4) == 4)
                    {
                        o.flags &= ~4;
                        o.timer = 0;
                    }
                    if(hoverFlags == 2)
                    {
                        o.frame = 1;
                        return;
                    }
                    if(hoverFlags == 1)
                    {
                        o.frame = 2;
                        return;
                    }
                    o.frame = 0;
                    return;
                }
            }
        } else
        if(i2 == 2 && o.id == 18)
        {
            painter.draw(screen, 8, 107, 8);
            if(board.mode == 4 || board.mode == 8)
                drawResults(drawOffset.x, drawOffset.y, screen.imageWidth(28) + 20);
            if(level.rank > 0 && o.x == o.left)
            {
                int i3 = (9 - level.rank) * 7 + 5;
                int i4 = 0;
                // Animates the rank bar up from 68 px over 1000 ms, to 5 + 7 px per rank below 9.
                int i5 = (i3 - 68) * o.value / 1000 + 68;
                screen.setClip(0, o.y + i5, 0, 0);
                screen.drawImage(19, o.x + 13, o.y + 6, 9);
            }
            board.needsRedraw = true;
        }
    }

    public final void handleRoulette(int i, int i1, int i2)
    {
        Board.Item o = board.items[i1];
        if(i2 == 4)
        {
            releaseMenuFonts();
            board.modal = true;
            pendingPress = 0;
            return;
        }
        if(i2 == 16)
        {
            board.modal = false;
            stopMusic();
            roulette.exit(screen);
            return;
        }
        if(i2 == 8)
        {
            if(!roulette.process(this, screen, board.frameTime))
            {
                board.openMenu(15);
                return;
            }
        } else
        if(i2 == 512)
        {
            if(o.id == 100)
            {
                roulette.handlePress(this, screen);
                return;
            }
        } else
        {
            if(i2 == 1024)
                return;
            if(i2 == 2)
            {
                if(o.id == 100)
                {
                    int glyphW = screen.imageWidth(100);
                    int glyphH = screen.imageHeight(100);
                    screen.drawImage(101, o.x + glyphW, o.y, 9);
                    screen.drawImage(102, o.x, o.y + glyphH, 9);
                    screen.drawImage(103, o.x + glyphW, o.y + glyphH, 9);
                    roulette.drawWheel(this, screen, o.x, o.y);
                    return;
                }
                if(o.id == 108)
                {
                    roulette.drawMarker(this, screen, o.x, o.y);
                    return;
                }
                if(o.id == -1)
                {
                    roulette.drawHud(this, screen, level, 0, screen.screenHeight - 28);
                    return;
                }
            } else
            if(i2 == 1)
            {
                if(o.id == 309)
                {
                    switch(roulette.mode)
                    {
                    case 1:
                        return;

                    default:
                        o.animMode = 0;
                        o.flags |= 4;
                        return;
                    }
                }
                if(o.id == 291)
                {
                    switch(roulette.mode)
                    {
                    case 1:
                        if(o.frame != (309 + roulette.activeTrack) - o.id)
                        {
                            o.frame = (byte)((309 + roulette.activeTrack) - o.id);
                            o.timer = 0;
                            o.flags &= ~4;
                            o.flags |= 0x10;
                            return;
                        }
                        break;

                    case 2:
                        if(pendingPress != 0)
                        {
                            o.frame = (byte)(pendingPress - o.id);
                            roulette.hitTrack(this, pendingPress);
                            o.animMode = 0;
                            o.timer = 500;
                            o.flags &= ~4;
                            o.flags |= 0x10;
                            pendingPress = 0;
                            return;
                        }
                        if(o.timer != 0 && o.animMode == 0)
                        {
                            o.timer -= board.frameTime;
                            if(o.timer <= 0)
                            {
                                o.timer = 0;
                                o.flags |= 4;
                                return;
                            }
                        }
                        break;

                    case 3:
                        if(o.frame >= 297 - o.id)
                        {
                            // Maps accuracy (0 to 300) to a grade frame: one step per 17 percent.
                            o.frame = (byte)(roulette.accuracy * 100 / 300 / 17);
                            o.animMode = 4;
                            o.timer = 0;
                            o.flags &= ~4;
                            o.flags |= 0x10;
                            return;
                        }
                        break;

                    default:
                        o.frame = 0;
                        o.flags |= 4;
                        return;
                    }
                } else
                if(o.type == 1)
                {
                    if(roulette.mode == 1 && roulette.countdown == 15)
                    {
                        o.flags &= ~4;
                        return;
                    }
                    o.flags |= 4;
                }
            }
        }
    }

    public final void handleLook(int i, int i1, int i2)
    {
        Board.Item o = board.items[i1];
        if(i2 == 4)
        {
            if(state[7] == -1)
                state[7] = 0;
            cursorSave[0] = state[7];
            cursorSave[1] = state[8];
            cursorSave[2] = state[9];
            painter.show(screen, state[7], state[8], state[9]);
            return;
        }
        if(i2 == 16)
        {
            painter.hide(screen);
            screen.saveSettings(state, 13);
            return;
        }
        if(i2 == 8)
        {
            if(screen.isPressed(0x10000))
            {
                state[7] = screen.random(4);
                state[8] = screen.random(3);
                state[9] = screen.random(3);
                painter.update(screen, state[7], state[8], state[9]);
                return;
            }
        } else
        if(i2 == 256)
        {
            if(o.id == 913)
            {
                screen.copyText(913, level.playerName);
                return;
            }
        } else
        if(i2 == 1)
        {
            if(o.id == 13)
            {
                board.pageOffset = 0;
                return;
            }
        } else
        if(i2 == 1024)
        {
            if(o.id == 13)
            {
                screen.setClip(0, 0, 0, 0);
                o.left = (short)(screen.screenWidth - 103);
                o.x = o.left;
                screen.drawImage(116, screen.screenWidth - 8, o.y + 3, 33);
                screen.drawImage(117, o.x + 12, o.y + 17, 9);
                screen.setClip(o.x, o.y, o.width, o.height);
                return;
            }
        } else
        if(i2 == 2)
        {
            if(o.id == 114)
            {
                painter.draw(screen, o.x + 3, o.y + 86, 8);
                return;
            }
            if(o.id == 338)
            {
                if(board.mode == 4)
                {
                    int i3 = state[7];
                    int i4 = screen.screenWidth - 53;
                    int i5 = (o.y + screen.fontHeight) - 3;
                    screen.setFont(121);
                    screen.formatIntInto(914, 339 + i3 / 2, i3 % 2 + 1);
                    screen.drawText(914, i4, i5, 0xffffff, 17);
                    return;
                }
            } else
            if(o.id == 341)
            {
                if(board.mode == 4)
                {
                    int i3 = (screen.screenWidth - 53) - 7;
                    int i4 = (o.y + screen.fontHeight) - 3;
                    screen.drawRect(i3, i4, 15, 15, painter.currentColor(), 0x808080);
                    return;
                }
            } else
            if(o.id == 342 && board.mode == 4)
            {
                int i3 = (screen.screenWidth - 53) - 7;
                int i4 = (o.y + screen.fontHeight) - 3;
                screen.drawRect(i3, i4, 15, 15, painter.currentShadow(), 0x808080);
                return;
            }
        } else
        if(i2 == 64)
        {
            if(o.id != 338 && o.id != 341 && o.id != 342)
            {
                if(o.type == 2)
                {
                    state[7] = cursorSave[0];
                    state[8] = cursorSave[1];
                    state[9] = cursorSave[2];
                }
            } else
            if(screen.isPressed(2572))
            {
                int i3 = screen.isPressed(2052) ? 1 : -1;
                int i4 = o.id == 338 ? 7 : o.id == 341 ? 8 : 9;
                // Wraps the choice in state[i4] within 4 figures or 3 colours.
                int i5 = o.id == 338 ? 4 : o.id == 341 ? 3 : 3;
                state[i4] += i3;
                if(state[i4] >= i5)
                    state[i4] = 0;
                if(state[i4] < 0)
                    state[i4] = i5 - 1;
                painter.update(screen, state[7], state[8], state[9]);
                return;
            }
        }
    }

    public final void handleScore(int i, int i1, int i2)
    {
        Board.Item o = board.items[i1];
        if(i2 == 4)
        {
            board.modal = true;
            screen.load(24);
            painter.show(screen, state[7], state[8], state[9]);
            for(int i3 = 0; i3 < 10; i3++)
                rowValues[i3] = i3 <= 6 ? 0 : -1;

            rowValues[0] = slotMachine.target;
            rowValues[5] = slotMachine.totalWin;
            rowValues[6] = level.money + rowValues[5];
            hoverFlags = 0;
            drawOffset.x = screen.screenWidth + 10;
            drawOffset.y = 40;
            rowIndex = 0;
            rowTop = 30;
            rowBottom = screen.screenHeight - 18;
            return;
        }
        if(i2 == 16)
        {
            board.modal = false;
            painter.hide(screen);
            screen.unload(24);
            return;
        }
        if(i2 == 8)
        {
            rows:
            {
                if(board.mode == 4)
                {
                    int i3 = screen.imageWidth(28) + 20;
                    if(drawOffset.x <= i3)
                    {
                        do
                        {
                            if(rowIndex >= 10)
                                break rows;
                            rowIndex++;
                        } while(rowIndex >= 10 || rowValues[rowIndex] <= 0);
                        drawOffset.x = screen.screenWidth + 10;
                    } else
                    {
                        drawOffset.x = approach(drawOffset.x, i3, 3);
                    }
                }
            }
            int keys = screen.pressedMask(8323, board.frameTime);
            if((hoverFlags & 1) == 1 && (keys == 1 || keys == 128))
                drawOffset.y += screen.fontHeight;
            if((hoverFlags & 2) == 2 && (keys == 2 || keys == 8192))
            {
                drawOffset.y -= screen.fontHeight;
                return;
            }
        } else
        if(i2 == 1)
        {
            if(o.type == 10 && board.mode == 4)
            {
                o.flags &= ~4;
                return;
            }
        } else
        if(i2 == 2 && o.id == 18)
        {
            painter.draw(screen, 8, 107, 8);
            if(board.mode == 4 || board.mode == 8)
                drawResults(drawOffset.x, drawOffset.y, screen.imageWidth(28) + 20);
            if(level.rank > 0)
            {
                screen.setClip(0, o.y + 5 + (9 - level.rank) * 7, 0, 0);
                screen.drawImage(19, o.x + 13, o.y + 6, 9);
            }
            board.needsRedraw = true;
        }
    }

    public final void handleSummary(int i, int i1, int i2)
    {
        Board.Item o = board.items[i1];
        if(i2 == 4)
        {
            board.modal = true;
            screen.load(24);
            screen.load(20);
            painter.show(screen, state[7], state[8], state[9]);
            for(int i3 = 0; i3 < 10; i3++)
                rowValues[i3] = i3 <= 6 ? 0 : -1;

            rowValues[7] = level.totalEarned;
            rowValues[8] = level.bestMixIndex();
            rowValues[9] = level.collectNew(drawnTiles);
            hoverFlags = 0;
            drawOffset.x = 15;
            drawOffset.y = 70;
            rowTop = 65;
            rowBottom = screen.screenHeight - 18;
            rowIndex = 6;
            loadMix(rowValues[8]);
            return;
        }
        if(i2 == 16)
        {
            board.modal = false;
            stopMusic();
            screen.holder.clear();
            screen.unload(24);
            screen.unload(20);
            painter.hide(screen);
            return;
        }
        if(i2 == 8)
        {
            int i3 = 0;
            rows:
            {
                if(drawOffset.x >= 15)
                {
                    do
                    {
                        if(rowIndex >= 10 || screen.holder.activeCount() != 0)
                            break rows;
                        rowIndex++;
                    } while(rowIndex >= 10);
                    drawOffset.x = -screen.screenWidth / 2;
                } else
                {
                    drawOffset.x = approach(drawOffset.x, 15, 3);
                }
            }
            screen.holder.tick(board.frameTime);
            int keys = screen.pressedMask(8323, board.frameTime);
            if((hoverFlags & 1) == 1 && (keys == 1 || keys == 128))
                drawOffset.y += screen.getFontHeight(121);
            if((hoverFlags & 2) == 2 && (keys == 2 || keys == 8192))
            {
                drawOffset.y -= screen.getFontHeight(121);
                return;
            }
        } else
        if(i2 == 1)
        {
            if(o.id == 5)
            {
                if(hoverFlags == 0)
                {
                    o.flags |= 4;
                    return;
                }
                if((o.flags & 4) == 4)
                {
                    o.flags &= ~4;
                    o.timer = 0;
                }
                if(hoverFlags == 2)
                {
                    o.frame = 1;
                    return;
                }
                if(hoverFlags == 1)
                {
                    o.frame = 2;
                    return;
                }
                o.frame = 0;
                return;
            }
        } else
        if(i2 == 2 && o.id == 155)
        {
            screen.holder.draw(screen);
            painter.draw(screen, screen.screenWidth - 8, screen.screenHeight - 19, 32);
            if(board.mode == 4 || board.mode == 8)
                drawResults(drawOffset.x, drawOffset.y, 15);
        }
    }

    public final int indexInPlaylist(int i)
    {
        for(int i1 = 0; i1 < level.playlistCount; i1++)
            if(level.playlist[i1] == i)
                return i1;

        return -1;
    }

    public final void resetMix()
    {
        pendingSlot = -1;
        selectedIndex = -2;
        for(int i = 0; i < 4; i++)
        {
            heldDigits[i] = 0;
            targets[i] = -1;
            targetsB[i] = -1;
        }

        tier = 2;
    }

    public final void showUnlockHint(int i)
    {
        switch(i)
        {
        case 3:
            segStart = 623;
            break;

        case 4:
            segStart = 628;
            break;

        case 5:
            segStart = 634;
            break;

        case 6:
            segStart = 641;
            break;

        case 7:
            segStart = 646;
            break;

        case 8:
            segStart = 650;
            break;

        case 9:
            segStart = 655;
            break;

        case 10:
            segStart = 665;
            break;

        default:
            break;
        }
        startHint(segStart, -1);
    }

    public final void showCompleteHint(int i)
    {
        switch(i)
        {
        case 3:
            segStart = 666;
            break;

        case 4:
            segStart = 670;
            break;

        case 5:
        case 6:
            if(level.rank < 5)
            {
                segStart = 673;
                break;
            }
            segStart = 676;
            break;

        case 7:
        case 8:
            segStart = 680;
            break;

        case 9:
            segStart = 699;
            break;

        case 10:
            segStart = 702;
            break;

        default:
            break;
        }
        startHint(segStart, -1);
    }

    public final boolean isSeen(int i)
    {
        for(int i1 = 1; i1 <= seen[0]; i1++)
            if(i == seen[i1])
                return true;

        return false;
    }

    public final void initTables()
    {
        int is[] = {
            0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 
            15923, 17479, 19024, 20557, 22078, 23586, 25079, 26557, 28020, 29465, 
            30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319, 41575, 42806, 
            44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 52639, 53581, 
            54491, 55368, 56212, 57022, 57797, 58538, 59243, 59913, 60547, 61144, 
            61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571, 64826, 65043, 
            65220, 65358, 65457, 65516, 65535, 65516, 65457, 65358, 65220, 65043, 
            64826, 64571, 64276, 63943, 63571, 63162, 62714, 62228, 61705, 61144, 
            60547, 59913, 59243, 58538, 57797, 57022, 56212, 55368, 54491, 53581, 
            52639, 51665, 50660, 49624, 48558, 47464, 46340, 45189, 44011, 42806, 
            41575, 40319, 39039, 37736, 36409, 35061, 33692, 32302, 30893, 29465, 
            28020, 26557, 25079, 23586, 22078, 20557, 19024, 17479, 15923, 14359, 
            12785, 11204, 9616, 8022, 6423, 4821, 3215, 1608, 0, -1608, 
            -3215, -4821, -6423, -8022, -9616, -11204, -12785, -14359, -15923, -17479, 
            -19024, -20557, -22078, -23586, -25079, -26557, -28020, -29465, -30893, -32302, 
            -33692, -35061, -36409, -37736, -39039, -40319, -41575, -42806, -44011, -45189, 
            -46340, -47464, -48558, -49624, -50660, -51665, -52639, -53581, -54491, -55368, 
            -56212, -57022, -57797, -58538, -59243, -59913, -60547, -61144, -61705, -62228, 
            -62714, -63162, -63571, -63943, -64276, -64571, -64826, -65043, -65220, -65358, 
            -65457, -65516, -65535, -65516, -65457, -65358, -65220, -65043, -64826, -64571, 
            -64276, -63943, -63571, -63162, -62714, -62228, -61705, -61144, -60547, -59913, 
            -59243, -58538, -57797, -57022, -56212, -55368, -54491, -53581, -52639, -51665, 
            -50660, -49624, -48558, -47464, -46340, -45189, -44011, -42806, -41575, -40319, 
            -39039, -37736, -36409, -35061, -33692, -32302, -30893, -29465, -28020, -26557, 
            -25079, -23586, -22078, -20557, -19024, -17479, -15923, -14359, -12785, -11204, 
            -9616, -8022, -6423, -4821, -3215, -1608
        };
        int is1[] = {
            65536, 65516, 65457, 65358, 65220, 65043, 64826, 64571, 64276, 63943, 
            63571, 63162, 62714, 62228, 61705, 61144, 60547, 59913, 59243, 58538, 
            57797, 57022, 56212, 55368, 54491, 53581, 52639, 51665, 50660, 49624, 
            48558, 47464, 46340, 45189, 44011, 42806, 41575, 40319, 39039, 37736, 
            36409, 35061, 33692, 32302, 30893, 29465, 28020, 26557, 25079, 23586, 
            22078, 20557, 19024, 17479, 15923, 14359, 12785, 11204, 9616, 8022, 
            6423, 4821, 3215, 1608, 0, -1608, -3215, -4821, -6423, -8022, 
            -9616, -11204, -12785, -14359, -15923, -17479, -19024, -20557, -22078, -23586, 
            -25079, -26557, -28020, -29465, -30893, -32302, -33692, -35061, -36409, -37736, 
            -39039, -40319, -41575, -42806, -44011, -45189, -46340, -47464, -48558, -49624, 
            -50660, -51665, -52639, -53581, -54491, -55368, -56212, -57022, -57797, -58538, 
            -59243, -59913, -60547, -61144, -61705, -62228, -62714, -63162, -63571, -63943, 
            -64276, -64571, -64826, -65043, -65220, -65358, -65457, -65516, -65535, -65516, 
            -65457, -65358, -65220, -65043, -64826, -64571, -64276, -63943, -63571, -63162, 
            -62714, -62228, -61705, -61144, -60547, -59913, -59243, -58538, -57797, -57022, 
            -56212, -55368, -54491, -53581, -52639, -51665, -50660, -49624, -48558, -47464, 
            -46340, -45189, -44011, -42806, -41575, -40319, -39039, -37736, -36409, -35061, 
            -33692, -32302, -30893, -29465, -28020, -26557, -25079, -23586, -22078, -20557, 
            -19024, -17479, -15923, -14359, -12785, -11204, -9616, -8022, -6423, -4821, 
            -3215, -1608, 0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 
            12785, 14359, 15923, 17479, 19024, 20557, 22078, 23586, 25079, 26557, 
            28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319, 
            41575, 42806, 44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 
            52638, 53581, 54491, 55368, 56212, 57022, 57797, 58538, 59243, 59913, 
            60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571, 
            64826, 65043, 65220, 65358, 65457, 65516
        };
        for(int i = 0; i < 256; i++)
        {
            sinTable[i] = is[i];
            cosTable[i] = is1[i];
        }

        timer = 0;
        waiting = false;
        tierValues[0] = 70;
        tierValues[1] = 95;
        tierValues[2] = 115;
        tierValues[3] = 140;
        tier = 2;
        drawOffset = screen.canvas.createDrawOffset();
        clipRect = screen.canvas.createClipRect();
        int is2[] = {
            5, 6, 4, 3, 4, 3
        };
        // Cumulative slot counts per tier: 5, 11, 15, 18, 22, 25.
        for(int i = 0; i < 6; i++)
            rangeEnds[i] = is2[i] + (i > 0 ? rangeEnds[i - 1] : 0);

        // The table is stored as 25 rows of 4 bytes, one per slot.
        if(screen.loadResource(1069))
        {
            for(int i = 0; i < 25; i++)
            {
                for(int i1 = 0; i1 < 4; i1++)
                    slotTable[i1][i] = screen.resData[screen.resOffset++];

            }

        }
        loadFonts();
        screen.holder.load(screen);
        slotMachine.loadAssets(screen);
        shop.init(screen);
        roulette.init(screen);
        level.init(screen);
        score = 0;
        prevScore = 0;
        seen[0] = 0;
        pendingAdd = -1;
        moveState = -1;
        spinReady = false;
        bonusReady = false;
        pendingTick = false;
        pendingMenu = -1;
        idleIndex = 0;
        pendingMask = 0;
        int is3[] = {
            64, 256, 16384, 4096
        };
        for(int i = 0; i < 4; i++)
            steps[i] = is3[i];

        int is4[] = {
            0, 0, 0, 12, 0, 0, 0, 0, 0, 0, 
            0, 0, 63, 0, 75, 214, 7, 1, -1, 4, 
            0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 
            0, 0, 63, 0, 144, 288, 0, -1, 2, 3, 
            8, 0, 1, 7, 15, 15, 0, 0, 0, 0, 
            0, 0, 63, 0, 36, 347, -1, -1, -1, 1, 
            12, 1, 1, 11, 20, 10, 0, 0, 0, 0, 
            0, 0, 63, 0, 215, 333, 4, -1, 1, 10, 
            25, 2, 1, 17, 10, 20, 0, 0, 0, 0, 
            0, 0, 63, 1, 235, 225, 6, 3, 0, -1, 
            15, 3, 1, 20, 5, 5, 0, 5, 0, 20, 
            5, 0, 63, 5, 155, 10, -1, 6, 9, 8, 
            15, 3, 1, 12, 5, 5, 0, 20, 0, 5, 
            5, 0, 63, 3, 247, 116, 5, 4, 7, 8, 
            30, 5, 1, 19, 5, 5, 20, 5, 5, 5, 
            7, 3, 63, 2, 70, 114, 9, 0, -1, 6, 
            18, 5, 1, 18, 5, 5, 5, 5, 20, 5, 
            7, 3, 63, 4, 325, 21, -1, 6, 5, -1, 
            22, 7, 1, 4, 10, 10, 10, 10, 10, 10, 
            15, 10, 63, 0, 33, 18, -1, 7, -1, 5, 
            26, 8, 1, 6, 10, 10, 10, 10, 10, 10, 
            20, 20, 63, 0, 321, 361, -1, -1, 3, -1
        };
        int is5[] = {
            16, 1, 0, 10, 5, 10, 5, 10, 5, 0, 
            0, 21, 12, 2, 0, 5, 20, 5, 5, 5, 
            5, 0, 0, 2, 16, 3, 0, 5, 10, 5, 
            10, 5, 10, 5, 0, 42, 12, 3, 0, 5, 
            5, 5, 20, 5, 5, 5, 0, 8, 15, 5, 
            0, 5, 5, 22, 5, 5, 5, 5, 5, 63, 
            15, 5, 0, 5, 5, 5, 5, 22, 5, 5, 
            5, 16
        };
        int i = 0;
        // Each reel takes 19 numbers: price, minRank, rankBonus, icon, 6 targets, 2 limits,
        // duration, style, x, y and 4 links.
        for(int i1 = 0; i1 < 11; i1++)
        {
            reelDefaults[i1] = new ReelState();
            reels[i1] = new ReelState();
            reelDefaults[i1].position = screen.canvas.createDrawOffset();
            reels[i1].position = screen.canvas.createDrawOffset();
            reelDefaults[i1].price = (byte)is4[i++];
            reelDefaults[i1].minRank = (byte)is4[i++];
            reelDefaults[i1].rankBonus = (byte)is4[i++];
            reels[i1].icon = (byte)is4[i++];
            for(int i2 = 0; i2 < 6; i2++)
                reelDefaults[i1].targets[i2] = (byte)is4[i++];

            reelDefaults[i1].limits[0] = (byte)is4[i++];
            reelDefaults[i1].limits[1] = (byte)is4[i++];
            reelDefaults[i1].duration = (byte)is4[i++];
            reels[i1].style = (byte)is4[i++];
            reels[i1].position.x = is4[i++];
            reels[i1].position.y = is4[i++];
            for(int i2 = 0; i2 < 4; i2++)
                reels[i1].links[i2] = (byte)is4[i++];

        }

        resetReels();
        int i1 = 0;
        // Each extra takes 12 numbers: price, minRank, rankBonus, 6 targets, 2 limits and
        // duration.
        for(int i2 = 0; i2 < 6; i2++)
        {
            extras[i2] = new ReelState();
            extras[i2].position = screen.canvas.createDrawOffset();
            extras[i2].price = (byte)is5[i1++];
            extras[i2].minRank = (byte)is5[i1++];
            extras[i2].rankBonus = (byte)is5[i1++];
            for(int i3 = 0; i3 < 6; i3++)
                extras[i2].targets[i3] = (byte)is5[i1++];

            extras[i2].limits[0] = (byte)is5[i1++];
            extras[i2].limits[1] = (byte)is5[i1++];
            extras[i2].duration = (byte)is5[i1++];
        }

        painter.init();
        // Setup data is loaded if no saved data exists.
        if(level.loadData(screen, 907) == -1)
            initLevel();
        if(!level.loadProgress(screen, reels))
            resetLevel();
    }

    public final int pickLowestSample(int i, int i1, int i2)
    {
        int i3 = 4;
        int i4 = 0;
        int i5 = 0;
        if(i > 0)
            i5 = rangeEnds[i - 1];
        // Picks the sample in the tier with the lowest requirement, except i2. Ties keep the first
        // one, and the requirement must be under 4.
        for(int i6 = i5; i6 < rangeEnds[i]; i6++)
            if(slotTable[i1][i6] < i3 && i6 != i2)
            {
                i3 = slotTable[i1][i6];
                i4 = i6;
            }

        level.unlockSample(this, i1, i4);
        return i4;
    }

    public final void initLevel()
    {
        level.loadData(screen, 908);
        level.mixes[0].samples[0] = (byte)pickLowestSample(0, 0, -1);
        level.mixes[0].samples[1] = (byte)pickLowestSample(0, 1, -1);
        level.mixes[0].samples[2] = (byte)pickLowestSample(0, 2, -1);
        level.mixes[0].samples[3] = (byte)pickLowestSample(0, 3, -1);
        level.mixes[1].samples[0] = (byte)pickLowestSample(1, 0, -1);
        level.mixes[1].samples[1] = (byte)pickLowestSample(0, 1, level.mixes[0].samples[1]);
        level.mixes[1].samples[2] = (byte)pickLowestSample(1, 2, -1);
        level.mixes[1].samples[3] = (byte)pickLowestSample(0, 3, level.mixes[0].samples[3]);
        level.refresh();
    }

    public final void resetLevel()
    {
        level.reset();
        resetReels();
        unlockSamples(3, 1);
        initLevel();
        level.refresh();
        for(int i = 0; i < level.mixCount; i++)
            level.playlist[i] = (byte)i;

        level.playlistCount = (byte)level.mixCount;
        level.save(screen, reels);
        level.saveMixes(screen);
    }

    public final void unlockSamples(int i, int i1)
    {
        level.sampleFlags |= i;
        // Unlocks, for every tier bit set in i, each sample whose requirement is at most i1.
        for(int i2 = 0; i2 < 6; i2++)
            if((1 << i2 & i) != 0)
            {
                for(int i3 = 0; i3 < 4; i3++)
                {
                    int i4 = 0;
                    if(i2 > 0)
                        i4 = rangeEnds[i2 - 1];
                    for(int i5 = i4; i5 < rangeEnds[i2]; i5++)
                        if(slotTable[i3][i5] <= i1)
                            level.unlockSample(this, i3, i5);

                }

            }

    }

    public final void resetReels()
    {
        for(int i = 0; i < 11; i++)
        {
            reels[i].price = reelDefaults[i].price;
            reels[i].minRank = reelDefaults[i].minRank;
            reels[i].rankBonus = reelDefaults[i].rankBonus;
            for(int i1 = 0; i1 < 6; i1++)
                reels[i].targets[i1] = reelDefaults[i].targets[i1];

            reels[i].limits[0] = reelDefaults[i].limits[0];
            reels[i].limits[1] = reelDefaults[i].limits[1];
            reels[i].duration = reelDefaults[i].duration;
            // Reels 4 and 7 start with flag 0x80.
            reels[i].flags = (byte)(i != 4 && i != 7 ? 0 : 128);
        }

    }

    public final void saveMix(int i)
    {
        for(int i1 = 0; i1 < 4; i1++)
        {
            level.mixes[i].samples[i1] = (byte)picks[i1];
            level.mixes[i].trackScores[i1] = (byte)roulette.trackScores[i1];
        }

        level.mixes[i].tempo = (byte)tier;
        level.mixes[i].score = roulette.rating;
        level.mixes[i].grade = roulette.grade;
        level.saveMixes(screen);
        level.save(screen, reels);
    }

    public final void deleteMix(int i)
    {
        int position;
        if((position = indexInPlaylist(pendingSlot)) != -1)
            level.removeFromPlaylist(position);
        // Later mix indices shift down by one to match the compacted array.
        for(int i1 = 0; i1 < level.playlistCount; i1++)
            if(level.playlist[i1] > i)
                level.playlist[i1]--;

        for(int i1 = i + 1; i1 < level.mixCount; i1++)
        {
            level.mixes[i1 - 1].serial = level.mixes[i1].serial;
            level.mixes[i1 - 1].tempo = level.mixes[i1].tempo;
            level.mixes[i1 - 1].score = level.mixes[i1].score;
            level.mixes[i1 - 1].grade = level.mixes[i1].grade;
            level.mixes[i1 - 1].playCount = level.mixes[i1].playCount;
            for(int i2 = 0; i2 < 4; i2++)
            {
                level.mixes[i1 - 1].samples[i2] = level.mixes[i1].samples[i2];
                level.mixes[i1 - 1].trackScores[i2] = level.mixes[i1].trackScores[i2];
            }

            for(int i2 = 0; i2 < 13; i2++)
                level.mixes[i1 - 1].name[i2] = level.mixes[i1].name[i2];

        }

        level.mixCount--;
    }

    public final void stopMusic()
    {
        screen.stopSound();
        waiting = false;
        timer = 0;
    }

    public final void loadMix(int i)
    {
        for(int i1 = 0; i1 < 4; i1++)
            picks[i1] = level.mixes[i].samples[i1];

        tier = level.mixes[i].tempo;
        forward(true);
    }

    // Builds a format 1 MIDI file from the picked samples and starts playback
    public final void forward(boolean loop)
    {
        int i = 0;
        int i1 = 0;
        int i2 = 0;
        int i3 = 0;
        byte[] buffer = screen.soundBuffer;
        waiting = false;
        maxPayout = 0;
        loopOnce = loop;
        buffer[0] = 77;
        buffer[1] = 84;
        buffer[2] = 104;
        buffer[3] = 100;
        writeInt(buffer, 4, 6, 4);
        writeInt(buffer, 8, 1, 2);
        writeInt(buffer, 10, 0, 2);
        writeInt(buffer, 12, 100, 2);
        // The header is always 14 bytes, so track data starts at offset 14.
        i += 14;
        // Microseconds per quarter note for the chosen tempo. For example, tierValues[2] = 115
        // gives 60000000 / 115 = 521739.
        int i4 = 60000000 / tierValues[tier];
        // dirty tells appendTrack to copy the first source file's tempo/conductor track once.
        // Later samples skip theirs.
        dirty = true;
        // Counts that conductor track ahead of time, so i1 ends as 1 plus the number of sample
        // tracks appended.
        i1++;
        for(int i5 = 0; i5 < 4; i5++)
        {
            int length;
            // A pick of -1 means an empty slot. Each slot has 25 resources, so slot 2 with pick 7
            // reads resource 944 + 50 + 7 = 1001.
            if(picks[i5] != -1 && (length = appendTrack(944 + i5 * 25 + picks[i5], buffer, i, i5, i4, loop)) > 0)
            {
                i += length;
                i1++;
            }
        }

        // Replaces the zero track count written above with the real one, which is known only after
        // every track has been appended.
        writeInt(buffer, 10, i1, 2);
        // Only the conductor track was written, so there is nothing to play.
        if(i1 > 1)
        {
            if(screen.soundEnabled)
                queued = screen.playMusic(buffer, i, loopOnce, 1);
            else
                waiting = true;
        } else
        {
            stopMusic();
        }
        // Restarts the playback clock that tick compares against maxPayout. maxPayout was raised
        // by copyTrack as the tracks were copied.
        timer = 0;
    }

    // Reads a big-endian value of i1 bytes
    public final int readInt(byte abyte0[], int i, int i1)
    {
        int i2 = 0;
        int i3 = 0;
        while(i1-- > 0) 
            i3 |= (abyte0[i + i2++] & 0xff) << 8 * i1;
        return i3;
    }

    // Writes a big-endian value of i2 bytes
    public final int writeInt(byte abyte0[], int i, int i1, int i2)
    {
        int i3 = 0;
        while(i2-- > 0) 
            abyte0[i + i3++] = (byte)(i1 >> 8 * i2 & 0xff);
        return i3;
    }

    // Writes a MIDI variable-length quantity
    public final int writeVarLen(byte abyte0[], int i, int i1)
    {
        int i2 = 0;
        // Packs 7-bit groups in reverse order into i3, with the high bit set on every group except
        // the last. The bytes then come out most significant first.
        int i3 = i1 & 0x7f;
        while((i1 >>= 7) != 0)
        {
            int i4;
            i3 = (i4 = i3 << 8) | (i1 & 0x7f | 0x80);
        }
        do
        {
            abyte0[i + i2++] = (byte)(i3 & 0xff);
            if((i3 & 0x80) == 0)
                return i2;
            i3 >>= 8;
        } while(true);
    }

    // Reads a MIDI variable-length quantity into ai[0]
    public final int readVarLen(byte abyte0[], int i, int ai[])
    {
        int i1 = 0;
        i1++;
        if(((ai[0] = abyte0[i + 0] & 0xff) & 0x80) != 0)
        {
            ai[0] &= 0x7f;
            byte b;
            // Continues while the continuation bit is set. The first byte's 7 bits are already in
            // ai[0].
            do
                ai[0] = (ai[0] << 7) + ((b = (byte)(abyte0[i + i1++] & 0xff)) & 0x7f);
            while((b & 0x80) != 0);
        }
        return i1;
    }

    public final int appendTrack(int i, byte abyte0[], int i1, int i2, int i3, boolean flag)
    {
        int i4 = 0;
        int i5 = i1;
        if(screen.loadResource(i))
        {
            int pos = screen.resOffset;
            // Reads the source header fields: the track count at offset 10 and the division at
            // offset 12.
            int tracks = readInt(screen.resData, pos + 10, 2);
            int division = readInt(screen.resData, pos + 12, 2);
            if(tracks != 3)
                return 0;
            pos += 14;
            // i6 is the end of the first (conductor) track: its start plus 8 header bytes plus its
            // stated length.
            int i6 = readInt(screen.resData, pos + 4, 4) + pos + 8;
            if(dirty)
            {
                while(pos < i6)
                    abyte0[i1++] = screen.resData[pos++];
                dirty = false;
            } else
            {
                pos = i6;
            }
            // Clears the skipped-note list and resets the span to its default. The text meta event
            // in this track may refill both.
            seen[0] = 0;
            minSpan = 20;
            // scanTrackMeta returns the end of the second track. That is where the third track,
            // the one actually copied, begins.
            int trackStart = scanTrackMeta(pos, division, i2, i3, true);
            if(i2 == roulette.activeTrack)
                buildBeatMarks(trackStart, division, i3);
            int trackEnd;
            // Patches the chunk length after copying, once the track's size is known: the total
            // length minus the 8-byte chunk header.
            writeInt(abyte0, i1 + 4, (trackEnd = copyTrack(trackStart, division, abyte0, i1, i2, i3, flag)) - i1 - 8, 4);
            i4 = trackEnd - i5;
        }
        return i4;
    }

    public final int parseNumber(byte abyte0[], int i)
    {
        int i1 = 0;
        while(abyte0[i] >= 48 && abyte0[i] <= 57) 
        {
            int i2;
            i1 = (i2 = i1 * 10) + (abyte0[i] - 48);
            i++;
        }
        return i1;
    }

    public final int scanTrackMeta(int i, int i1, int i2, int i3, boolean flag)
    {
        int i4 = 0;
        int i5 = 0;
        int i6 = 0;
        int i7 = i;
        int i8 = readInt(screen.resData, i7 + 4, 4) + i7 + 8;
        i7 += 8;
        int ai[] = new int[1];
        while(i7 < i8)
        {
            i7 += readVarLen(screen.resData, i7, ai);
            int i9 = 0;
            int i10 = 0;
            int i11 = 0;
            int i12 = 0;
            int i13 = 0;
            int status;
            // 255 is a meta event: type byte, length, then data.
            if((status = readInt(screen.resData, i7++, 1)) == 255)
            {
                int metaType = readInt(screen.resData, i7++, 1);
                int i14 = i7 + readVarLen(screen.resData, i7, ai);
                if(metaType == 1 && flag)
                {
                    int i15 = 0;
                    int textPos;
                    // The text holds a count and then comma-separated note numbers after marker
                    // 911. The marker 912 is followed by the minimum span.
                    int i16 = (textPos = screen.indexOfText(screen.resData, i14, 911)) + screen.textLength(911);
                    seen[0] = parseNumber(screen.resData, i16);
                    for(int i17 = 0; i17 < seen[0]; i17++)
                    {
                        for(; screen.resData[i16] != 44; i16++);
                        int note = parseNumber(screen.resData, ++i16);
                        // Duplicate notes leave their slot unchanged. isSeen already reads the new
                        // seen[0], so later slots can hold stale values.
                        if(!isSeen(note))
                            seen[i17 + 1] = note;
                    }

                    int spanPos;
                    int i17 = (spanPos = screen.indexOfText(screen.resData, i14, 912)) + screen.textLength(912);
                    minSpan = parseNumber(screen.resData, i17);
                }
                i7 = i14 + ai[0];
                continue;
            }
            // SysEx events clear the running status.
            if(status >= 240)
            {
                int i14;
                i7 = (i14 = i7 + readVarLen(screen.resData, i7, ai)) + ai[0];
                i4 = 0;
                continue;
            }
            if(status >= 128)
            {
                i4 = status;
                i7++;
            }
            // Program change and channel pressure (0xC0 to 0xDF) have only one data byte. Running
            // status 0 means there is no channel status to use.
            if(i4 >= 192 && i4 < 224 || i4 == 0)
                continue;
            ai[0] = readInt(screen.resData, i7++, 1);
        }
        return i8;
    }

    public final void buildBeatMarks(int i, int i1, int i2)
    {
        int i3 = 0;
        int i4 = 0;
        int i5 = 0;
        int i6 = -1;
        int i7 = 0;
        int i8 = -10000;
        roulette.beatCount = 0;
        roulette.beatIndex = 0;
        int i9 = i;
        int i10 = readInt(screen.resData, i9 + 4, 4) + i9 + 8;
        i9 += 8;
        int ai[] = new int[1];
        while(i9 < i10)
        {
            i9 += readVarLen(screen.resData, i9, ai);
            int i11;
            // Converts accumulated ticks to milliseconds. The time in hundredths of a beat is
            // split into whole bars of 4 beats, beats and fractions, and each part is multiplied
            // by i2 (microseconds per beat) before dividing by 1000. This order keeps the products
            // within int range.
            int i12 = ((i11 = (i5 += ai[0]) * 100 / i1) / 400 * 4 * i2 + i11 / 100 % 4 * i2 + i11 % 100 * i2 / 100) / 1000;
            int status;
            if((status = readInt(screen.resData, i9++, 1)) == 255)
            {
                i9++;
                int i13;
                i9 = (i13 = i9 + readVarLen(screen.resData, i9, ai)) + ai[0];
                continue;
            }
            if(status >= 240)
            {
                int i13;
                i9 = (i13 = i9 + readVarLen(screen.resData, i9, ai)) + ai[0];
                i3 = 0;
                continue;
            }
            int i13 = status;
            if(status >= 128)
            {
                i3 = status;
                i13 = readInt(screen.resData, i9++, 1);
            }
            if(i3 >= 192 && i3 < 224 || i3 == 0)
                continue;
            ai[0] = readInt(screen.resData, i9++, 1);
            // A note-on with velocity above 0, on a note that is not in the skip list.
            if((i3 & 0xf0) == 144 && ai[0] > 0 && !isSeen(i13))
            {
                if(i6 != -1)
                {
                    i6 = -1;
                    int count = roulette.beatCount;
                    // A note held 600 ms or longer turns its mark into a hold and fills the gap
                    // with ticks every 200 ms.
                    if(i12 - i7 >= 600)
                    {
                        roulette.beatTypes[count - 1] = 1;
                        for(i7 = roulette.beatTimes[count - 1] + 200; i7 < i12 - 200 && roulette.beatCount < 200; i7 += 200)
                        {
                            roulette.beatTimes[count] = i7;
                            roulette.beatTypes[count++] = 2;
                            roulette.beatCount++;
                        }

                        roulette.beatTypes[count - 1] = 3;
                        i8 = i12 - 200;
                        if(roulette.beatCount >= 200)
                            return;
                    }
                }
                int count;
                int i14 = count = roulette.beatCount;
                // Notes closer than minSpan ms to the last mark are merged into it. The gap must
                // also be over 50 ms to create a new mark.
                if(i12 - i8 >= minSpan)
                {
                    if(i12 - i8 > 50)
                    {
                        roulette.beatTimes[i14] = i12;
                        roulette.beatTypes[i14++] = 0;
                        i8 = i12;
                    }
                    if(i6 == -1)
                    {
                        i6 = i13;
                        i7 = i8;
                    }
                }
                if(count != i14)
                {
                    roulette.beatCount++;
                    if(roulette.beatCount >= 200)
                        return;
                }
                continue;
            }
            // Only a note-off (or a note-on with velocity 0) for the currently held note can close
            // a hold.
            if(((i3 & 0xf0) != 144 || ai[0] != 0) && (i3 & 0xf0) != 128 || isSeen(i13) || i13 != i6)
                continue;
            i6 = -1;
            int count = roulette.beatCount;
            if(i12 - i7 < 600)
                continue;
            roulette.beatTypes[count - 1] = 1;
            for(i7 = roulette.beatTimes[count - 1] + 200; i7 < i12 - 200 && roulette.beatCount < 200; i7 += 200)
            {
                roulette.beatTimes[count] = i7;
                roulette.beatTypes[count++] = 2;
                roulette.beatCount++;
            }

            roulette.beatTypes[count - 1] = 3;
            i8 = i7 - 200;
            if(roulette.beatCount >= 200)
                break;
        }
    }

    public final int copyTrack(int i, int i1, byte abyte0[], int i2, int i3, int i4, boolean flag)
    {
        int i5 = i;
        int i6 = readInt(screen.resData, i5 + 4, 4) + i5 + 8;
        int i7 = i2;
        for(int i8 = 0; i8 < 8; i8++)
            abyte0[i7++] = screen.resData[i5++];

        int i8 = 0;
        int i9 = 0;
        int i10 = 0;
        int i11 = 0;
        int i12 = 0;
        int ai[] = new int[1];
        while(i5 < i6)
        {
            i5 += readVarLen(screen.resData, i5, ai);
            int i13;
            int i14;
            // The same tick-to-milliseconds conversion as buildBeatMarks, using i4.
            if((i14 = ((i13 = (i11 += ai[0]) * 100 / i1) / 400 * 4 * i4 + i13 / 100 % 4 * i4 + i13 % 100 * i4 / 100) / 1000) > maxPayout)
                maxPayout = i14;
            // Delta times are rewritten in hundredths of a beat. This matches the division of 100
            // written in the output header.
            i7 += writeVarLen(abyte0, i7, i13 - i12);
            i12 = i13;
            int status = readInt(screen.resData, i5, 1);
            abyte0[i7++] = screen.resData[i5++];
            if(status == 255)
            {
                int metaType = readInt(screen.resData, i5, 1);
                abyte0[i7++] = screen.resData[i5++];
                int lengthSize;
                int i15 = (lengthSize = readVarLen(screen.resData, i5, ai)) + ai[0];
                // 81 is the Set Tempo meta event. Its data is skipped and replaced with a 3-byte
                // value for the current tempo.
                if(metaType == 81)
                {
                    for(; i15-- > 0; i5++);
                    int i16 = 60000000 / tierValues[tier];
                    abyte0[i7++] = 3;
                    i7 += writeInt(abyte0, i7, i16, 3);
                } else
                {
                    for(; i15-- > 0;)
                        abyte0[i7++] = screen.resData[i5++];

                }
                i8 = 0;
                continue;
            }
            if(status >= 240)
            {
                int lengthSize;
                int i15 = (lengthSize = readVarLen(screen.resData, i5, ai)) + ai[0];
                for(; i15-- > 0;)
                    abyte0[i7++] = screen.resData[i5++];

                i8 = 0;
                continue;
            }
            if(status >= 128)
            {
                i8 = status;
                abyte0[i7++] = screen.resData[i5++];
            }
            if(i8 >= 192 && i8 < 224 || i8 == 0)
                continue;
            ai[0] = readInt(screen.resData, i5++, 1);
            // The active track plays at full velocity. When flag is false, other tracks drop to
            // 63.
            if((i8 & 0xf0) == 144 && ai[0] > 0)
                if(!flag && i3 != roulette.activeTrack)
                    ai[0] = 63;
                else
                    ai[0] = 127;
            i7 += writeInt(abyte0, i7, ai[0], 1);
        }
        // Appends the End of Track meta event: delta 0, FF 2F 00.
        abyte0[i7++] = 0;
        abyte0[i7++] = -1;
        abyte0[i7++] = 47;
        abyte0[i7++] = 0;
        return i7;
    }

    // Moves i toward i1 by the elapsed time divided by i2
    public final int approach(int i, int i1, int i2)
    {
        int divisor = TextLayout.max(i2, 1);
        int i3 = score / divisor - prevScore / divisor;
        if(i < i1)
            i = TextLayout.min(i + i3, i1);
        else
        if(i > i1)
            i = TextLayout.max(i - i3, i1);
        return i;
    }

    public final int sampleTier(int i)
    {
        for(int i1 = 0; i1 < 6; i1++)
            if(i < rangeEnds[i1])
                return i1;

        return 5;
    }

    // find character from key 
    public final int keyToChar(int i)
    {
        int i1 = 0;
        int i2 = 0;
        int i3 = 0;
        if((i & 0x20) == 32)
            return 48;
        if((i & 0x40) == 64)
            return 49;
        if((i & 0x80) == 128)
        {
            i2 = 97;
            i3 = 99;
            i1 = 50;
        } else
        if((i & 0x100) == 256)
        {
            i2 = 100;
            i3 = 102;
            i1 = 51;
        } else
        if((i & 0x200) == 512)
        {
            i2 = 103;
            i3 = 105;
            i1 = 52;
        } else
        if((i & 0x400) == 1024)
        {
            i2 = 106;
            i3 = 108;
            i1 = 53;
        } else
        if((i & 0x800) == 2048)
        {
            i2 = 109;
            i3 = 111;
            i1 = 54;
        } else
        if((i & 0x1000) == 4096)
        {
            i2 = 112;
            i3 = 115;
            i1 = 55;
        } else
        if((i & 0x2000) == 8192)
        {
            i2 = 116;
            i3 = 118;
            i1 = 56;
        } else
        if((i & 0x4000) == 16384)
        {
            i2 = 119;
            i3 = 122;
            i1 = 57;
        } else
        if((i & 0x10000) == 65536)
            return 32;
        int i4 = 0;
        if(i1 != 0)
        {
            if(textMode == 3)
                return i1;
            // Letters are compared in lower case, so the cycle works after auto-capitalisation.
            int i5 = lastChar > 57 ? lastChar | 0x20 : lastChar;
            int i6;
            if((i6 = i == lastKey ? 1 : 0) != 0 && i5 == i3)
                i4 = i1;
            else
            if(i6 != 0 && i5 != i1)
                i4 = i5 + 1;
            else
                i4 = i2;
            // Mode 2 capitalises every letter. Mode 0 capitalises the first letter and any letter
            // after a space.
            if(i4 != i1 && (textMode == 2 || textMode == 0 && (caretIndex == 0 || textBuf[caretIndex - 1] == 32)))
                i4 -= 32;
        }
        return i4;
    }

    // Tutorial handling; returns true when the tutorial consumed the event
    public final boolean buttonBlocked(int i, int i1, int i2)
    {
        if(mode == 0)
            return false;
        // In menu 8 the cheat key sequence is still checked during the tutorial.
        if(i == 8 && i2 == 8 && screen.isPressed(-1) && checkCheatKey())
            return true;
        Board.Item o = board.items[i1];
        switch(mode)
        {
        case 1:
            if(i != 8)
                return false;
            if(subMode == 0)
            {
                if(i2 == 4)
                {
                    textOut[0] = 0;
                    initLevel();
                    reels[2].minRank = 1;
                    return false;
                }
                if(i2 == 256)
                {
                    if(o.type == 1 || o.type == 2)
                        o.flags |= 4;
                    else
                    if(o.id == 175)
                        o.flags &= ~4;
                    else
                    if(o.type == 3)
                    {
                        int reel = o.value;
                        if(level.rank < reels[reel].minRank)
                            o.id = 162;
                        else
                        if((reels[reel].flags & 2) == 2)
                            o.id = 161;
                    }
                } else
                if(i2 == 8)
                {
                    Board.Item o1 = board.items[board.selectedIndex];
                    state[10] = o1.value;
                    subMode++;
                } else
                if(i2 == 1024 && o.id == 175)
                {
                    int i3 = screen.getFontHeight(o.font) / 2;
                    screen.drawRect(0, o.y - i3 - 5, screen.screenWidth, i3 * 4 + 11, 0, 0);
                }
                return true;
            }
            if(subMode == 1)
            {
                if(i2 == 1)
                {
                    if(o.id == 175)
                        o.flags |= 4;
                    else
                    if(o.id == -2)
                        if((o.flags & 4) == 4)
                        {
                            startHint(469, 471);
                            o.flags &= ~4;
                        } else
                        if(screen.isPressed(1040))
                        {
                            if(advanceHint())
                            {
                                startHint(471, 472);
                                beginTextEntry(59, screen.screenHeight / 2 - 50 + 25 + screen.getFontHeight(120) * 2, 100, 20, 120);
                                subMode++;
                            }
                        } else
                        {
                            scrollHint();
                        }
                } else
                if(i2 == 8)
                {
                    Board.Item o1 = board.items[board.selectedIndex];
                    state[10] = o1.value;
                } else
                if(i2 == 2 && o.id == -2)
                    drawHint(o.x, o.y, o.left);
                return true;
            }
            if(subMode == 2)
            {
                if(i2 == 1)
                {
                    if(o.id == -2)
                    {
                        handleTextInput(board.frameTime);
                        if(screen.isPressed(1040))
                        {
                            // The name must be non-empty before the tutorial moves on.
                            if(screen.length(textBuf) > 0 && advanceHint())
                            {
                                screen.copyString(level.playerName, textBuf);
                                level.save(screen, reels);
                                subMode++;
                                startHint(472, 475);
                            }
                        } else
                        {
                            scrollHint();
                        }
                    }
                } else
                if(i2 == 8)
                {
                    Board.Item o1 = board.items[board.selectedIndex];
                    state[10] = o1.value;
                } else
                if(i2 == 2 && o.id == -2)
                {
                    drawHint(o.x, o.y, o.left);
                    screen.drawText(450 + textMode, clipRect.x + clipRect.width, clipRect.y, 0xffff00, 36);
                    screen.drawRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height, 0, 0xffffff);
                    drawTextEntry();
                }
                return true;
            }
            if(subMode == 3)
            {
                if(i2 == 1)
                {
                    if(o.id == -2)
                        if(screen.isPressed(1040))
                        {
                            if(advanceHint())
                            {
                                subMode++;
                                board.openMenu(7);
                            }
                        } else
                        {
                            scrollHint();
                        }
                } else
                if(i2 == 8)
                {
                    Board.Item o1 = board.items[board.selectedIndex];
                    state[10] = o1.value;
                } else
                if(i2 == 2 && o.id == -2)
                    drawHint(o.x, o.y, o.left);
                return true;
            }
            if(subMode == 4)
            {
                if(i2 == 16)
                {
                    subMode++;
                    setTutorial(mode, subMode);
                    return false;
                }
                break;
            }
            if(subMode == 5)
            {
                if(i2 == 4)
                    return false;
                if(i2 == 256)
                {
                    if(o.type == 1 || o.type == 2)
                        o.flags |= 4;
                    else
                    if(o.type == 3)
                    {
                        int reel = o.value;
                        if(level.rank < reels[reel].minRank)
                            o.id = 162;
                        else
                        if((reels[reel].flags & 2) == 2)
                            o.id = 161;
                    }
                } else
                if(i2 == 8)
                {
                    Board.Item o1 = board.items[board.selectedIndex];
                    state[10] = o1.value;
                } else
                if(i2 == 1)
                {
                    if(o.id == -2)
                        if((o.flags & 4) == 4)
                        {
                            startHint(475, 478);
                            o.flags &= ~4;
                        } else
                        if(screen.isPressed(1040))
                        {
                            if(advanceHint())
                            {
                                startHint(478, -1);
                                subMode++;
                            }
                        } else
                        {
                            scrollHint();
                        }
                } else
                if(i2 == 2 && o.id == -2)
                    drawHint(o.x, o.y, o.left);
                return true;
            }
            if(subMode == 6)
            {
                if(i2 == 16)
                    return false;
                if(i2 == 8)
                {
                    Board.Item o1 = board.items[board.selectedIndex];
                    state[10] = o1.value;
                } else
                if(i2 == 1)
                {
                    if(o.id == -2)
                        if(screen.isPressed(1040))
                        {
                            if(advanceHint())
                            {
                                o.flags |= 4;
                                subMode++;
                                setTutorial(mode, subMode);
                            }
                        } else
                        {
                            scrollHint();
                        }
                } else
                if(i2 == 2 && o.id == -2)
                    drawHint(o.x, o.y, o.left);
                return true;
            }
            if(subMode == 7)
            {
                if(i2 == 16)
                {
                    if(board.nextMenu == 11)
                        setTutorial(2, 0);
                    break;
                }
                if(i2 == 1)
                {
                    if(o.type == 2)
                        o.flags &= ~4;
                    break;
                }
                if(i2 == 64 && o.type == 1)
                {
                    state[12] = board.selectedIndex;
                    state[11] = board.firstVisible;
                    if(state[10] == 0)
                        o.target = 11;
                    else
                    if(state[10] == 1)
                        o.target = 17;
                    return true;
                }
            }
            break;

        case 2:
            if(i != 11)
            {
                if(i == 8)
                    setTutorial(1, 7);
                return false;
            }
            if(i2 == 4)
            {
                if(subMode == 0)
                    resetMix();
                switch(subMode)
                {
                case 1:
                    subMode = 0;
                    resetMix();
                    break;

                case 3:
                    subMode = 2;
                    for(int i3 = 0; i3 < 4; i3++)
                        lastPicks[i3] = -1;

                    break;

                default:
                    break;
                }
                break;
            }
            if(i2 == 16)
            {
                if(board.nextMenu == 14)
                    setTutorial(3, 0);
                break;
            }
            if(i2 == 8)
            {
                if(subMode != 2)
                    screen.resetKeys();
                break;
            }
            if(i2 == 1)
            {
                if(o.type != 1 && o.type != 2)
                {
                    if(o.id == -2)
                    {
                        if((o.flags & 4) == 4)
                        {
                            if(subMode == 0)
                            {
                                startHint(479, 481);
                                o.flags &= ~4;
                                break;
                            }
                            if(subMode == 2 && shop.animFrame == 15)
                            {
                                int i3 = 0;
                                int i4 = 0;
                                // Stops at the first slot where the picks still match lastPicks.
                                // The hint advances only when every slot has changed.
                                for(; i4 < 4 && i3 == 0; i4++)
                                    i3 = picks[i4] == lastPicks[i4] ? 1 : 0;

                                if(i3 == 0)
                                {
                                    for(int i5 = 0; i5 < 4; i5++)
                                        lastPicks[i5] = picks[i5];

                                    o.flags &= ~4;
                                    if(segEnd != 488)
                                        segStart = 493;
                                    startHint(segStart, -1);
                                    o.timer = 0;
                                    subMode++;
                                }
                            }
                            break;
                        }
                        if(screen.isPressed(1040))
                        {
                            if(advanceHint())
                            {
                                if(segEnd == 481)
                                {
                                    shop.update(this, screen, level, board.frameTime);
                                    startHint(481, 482);
                                    subMode++;
                                    break;
                                }
                                if(segEnd == 482)
                                {
                                    startHint(482, 488);
                                    break;
                                }
                                if(segStart == 488)
                                {
                                    for(int i3 = 0; i3 < 4; i3++)
                                        lastPicks[i3] = -1;

                                    o.flags |= 4;
                                    screen.resetKeys();
                                    subMode++;
                                    break;
                                }
                                o.flags |= 4;
                                screen.resetKeys();
                                subMode--;
                            }
                            break;
                        }
                        scrollHint();
                    }
                    break;
                }
                if(subMode != 2)
                {
                    o.flags |= 4;
                    return true;
                }
                if(o.type == 2)
                    o.flags &= ~4;
                break;
            }
            if(i2 == 2 && o.id == -2)
                drawHint(o.x, o.y, o.left);
            break;

        case 3:
            if(i != 14 && i != 16)
            {
                if(i == 8)
                {
                    if(subMode == 3)
                    {
                        setTutorial(4, 0);
                        reels[2].minRank = 0;
                    } else
                    {
                        setTutorial(1, 7);
                    }
                }
                return false;
            }
            if(i2 == 4)
            {
                switch(subMode)
                {
                case 1:
                    subMode = 0;
                    break;

                case 2:
                    level.save(screen, reels);
                    screen.saveSettings(state, 13);
                    break;

                case 3:
                    level.save(screen, reels);
                    screen.saveSettings(state, 13);
                    break;

                default:
                    break;
                }
                break;
            }
            if(i2 == 16)
            {
                if(subMode == 3)
                    setTutorial(4, 0);
                break;
            }
            if(i2 == 8)
            {
                if(subMode == 0)
                    return true;
                if(subMode == 1 && roulette.countdown != 0 && timer > -2000)
                {
                    timer = -2000;
                    board.hintActive = true;
                    return true;
                }
                break;
            }
            if(i2 == 1)
            {
                if(o.type != 1 && o.type != 2)
                {
                    if(o.id == -2)
                    {
                        if((o.flags & 4) == 4)
                        {
                            if(subMode == 0)
                            {
                                startHint(494, 497);
                                o.flags &= ~4;
                                break;
                            }
                            if(subMode == 1)
                            {
                                if(board.hintActive)
                                {
                                    o.flags &= ~4;
                                    startHint(497, 506);
                                    o.timer = 0;
                                }
                                break;
                            }
                            if(subMode == 2 && i == 16)
                            {
                                o.flags &= ~4;
                                startHint(508, -1);
                            }
                            break;
                        }
                        if(screen.isPressed(1040))
                        {
                            if(advanceHint())
                            {
                                o.flags |= 4;
                                if(subMode == 1)
                                {
                                    roulette.delay = 2000;
                                    roulette.mode = 1;
                                    forward(false);
                                }
                                subMode++;
                                if(subMode == 3)
                                    setTutorial(mode, subMode);
                            }
                            break;
                        }
                        scrollHint();
                    }
                    break;
                }
                if(board.hintActive)
                {
                    o.flags |= 4;
                } else
                {
                    if(subMode >= 2)
                        o.flags &= ~4;
                    if(i == 16 && o.type == 1 && (board.selectedIndex == 8 || board.selectedIndex == 9))
                        o.flags |= 4;
                }
                return true;
            }
            if(i2 == 2)
            {
                if(o.id == -2)
                    drawHint(o.x, o.y, o.left);
                break;
            }
            if(i2 == 64 && i == 16 && o.type == 3 && (board.selectedIndex == 8 || board.selectedIndex == 9))
            {
                o.target = 0;
                return true;
            }
            break;

        case 4:
            if(i != 8 && i != 10 && i != 25)
            {
                if(i == 16)
                    setTutorial(3, 3);
                return false;
            }
            if(i2 == 4)
            {
                if(i == 8)
                {
                    if(subMode == 9)
                    {
                        setTutorial(0, 0);
                        return false;
                    }
                    subMode = 0;
                    reels[2].minRank = 0;
                    break;
                }
                if(i == 10)
                    switch(subMode)
                    {
                    case 3:
                        subMode = 2;
                        break;

                    case 5:
                        if(segStart < 527)
                        {
                            segStart = 523;
                            board.hintActive = true;
                        }
                        slotMachine.state = 2;
                        break;

                    case 6:
                        for(int i3 = 0; i3 < 4; i3++)
                            picks[i3] = lastPicks[i3];

                        slotMachine.state = 2;
                        break;

                    case 7:
                        slotMachine.state = 2;
                        break;

                    default:
                        break;
                    }
                break;
            }
            if(i2 == 16)
                break;
            if(subMode == 0)
            {
                if(i2 == 64 && o.type == 1 && state[10] == 2)
                {
                    subMode++;
                    return true;
                }
                break;
            }
            if(subMode == 1)
            {
                if(i2 == 1)
                {
                    if(o.type == 1 || o.type == 2)
                    {
                        o.flags |= 4;
                        return true;
                    }
                    if(o.id == -2)
                        if((o.flags & 4) == 4)
                        {
                            startHint(510, 512);
                            o.flags &= ~4;
                        } else
                        if(screen.isPressed(1040))
                        {
                            if(advanceHint())
                            {
                                o.flags |= 4;
                                subMode++;
                                board.openMenu(10);
                                return true;
                            }
                        } else
                        {
                            scrollHint();
                        }
                } else
                if(i2 == 2)
                {
                    if(o.id == -2)
                        drawHint(o.x, o.y, o.left);
                } else
                if(i2 == 8)
                {
                    Board.Item o1 = board.items[board.selectedIndex];
                    state[10] = o1.value;
                }
                return true;
            }
            if(subMode == 2)
            {
                if(i2 == 1)
                {
                    if(o.type != 1 && o.type != 2)
                    {
                        if(o.id == -2)
                        {
                            if((o.flags & 4) == 4)
                            {
                                startHint(512, 519);
                                slotMachine.state = 0;
                                slotMachine.tickerMessage = 0;
                                slotMachine.tickerDelay = 0;
                                o.flags &= ~4;
                                break;
                            }
                            if(screen.isPressed(1040))
                            {
                                if(advanceHint())
                                {
                                    o.flags |= 4;
                                    subMode++;
                                    slotMachine.state = 1;
                                    board.hintActive = true;
                                }
                                break;
                            }
                            scrollHint();
                        }
                        break;
                    }
                    o.flags |= 4;
                    return true;
                }
                if(i2 == 2 && o.id == -2)
                    drawHint(o.x, o.y, o.left);
                break;
            }
            if(subMode == 3)
            {
                if(i2 == 1)
                {
                    if(o.type != 1 && o.type != 2)
                    {
                        if(o.id == -2)
                        {
                            if((o.flags & 4) == 4)
                            {
                                if(slotMachine.hudSettled)
                                {
                                    o.timer = 0;
                                    startHint(519, 522);
                                    slotMachine.state = 0;
                                    slotMachine.tickerMessage = 0;
                                    slotMachine.tickerDelay = 0;
                                    o.flags &= ~4;
                                }
                                break;
                            }
                            if(screen.isPressed(1040))
                            {
                                if(advanceHint())
                                {
                                    o.flags |= 4;
                                    subMode++;
                                    slotMachine.state = 1;
                                    screen.resetKeys();
                                    return true;
                                }
                                break;
                            }
                            scrollHint();
                        }
                        break;
                    }
                    o.flags |= 4;
                    return true;
                }
                if(i2 == 2 && o.id == -2)
                    drawHint(o.x, o.y, o.left);
                break;
            }
            if(subMode == 4)
            {
                if(i2 == 1)
                {
                    if(o.type != 1 && o.type != 2)
                    {
                        if(o.id == -2)
                        {
                            if((o.flags & 4) == 4)
                            {
                                if(board.hintActive && slotMachine.hudSettled)
                                {
                                    o.timer = 0;
                                    startHint(522, 523);
                                    slotMachine.state = 0;
                                    slotMachine.tickerMessage = 0;
                                    slotMachine.tickerDelay = 0;
                                    o.flags &= ~4;
                                }
                                break;
                            }
                            if(screen.isPressed(1040))
                            {
                                if(advanceHint())
                                {
                                    o.flags |= 4;
                                    slotMachine.state = 1;
                                    screen.resetKeys();
                                    return true;
                                }
                                break;
                            }
                            scrollHint();
                        }
                        break;
                    }
                    if(board.hintActive)
                    {
                        o.flags |= 4;
                        break;
                    }
                    o.flags &= ~4;
                    break;
                }
                if(i2 == 2)
                {
                    if(o.id == -2)
                        drawHint(o.x, o.y, o.left);
                    break;
                }
                if(i2 == 64 && o.type == 1)
                {
                    board.hintActive = true;
                    pendingSlot = level.playlist[selectedIndex];
                    level.copySamples(pendingSlot, picks);
                    for(int i3 = 0; i3 < 4; i3++)
                        if(sampleTier(picks[i3]) != 0)
                            return true;

                    for(int i3 = 0; i3 < 4; i3++)
                        lastPicks[i3] = picks[i3];

                    subMode++;
                }
                break;
            }
            if(subMode == 5)
            {
                if(i2 == 1)
                {
                    if(o.type != 1 && o.type != 2)
                    {
                        if(o.id == -2)
                        {
                            if((o.flags & 4) == 4)
                            {
                                if(board.hintActive && slotMachine.hudSettled)
                                {
                                    if(segStart <= 523 && slotMachine.messageCount > 0)
                                        return false;
                                    if(segStart <= 523)
                                        startHint(523, 527);
                                    else
                                        startHint(527, 528);
                                    scrollY = 0;
                                    scrollTarget = 0;
                                    o.timer = 0;
                                    slotMachine.state = 0;
                                    slotMachine.tickerMessage = 0;
                                    slotMachine.tickerDelay = 0;
                                    o.flags &= ~4;
                                }
                                break;
                            }
                            if(screen.isPressed(1040))
                            {
                                if(advanceHint())
                                {
                                    if(segEnd == 528)
                                        segEnd = 527;
                                    startHint(segEnd, -1);
                                    board.hintActive = false;
                                    o.flags |= 4;
                                    slotMachine.state = 2;
                                    screen.resetKeys();
                                    return true;
                                }
                                break;
                            }
                            scrollHint();
                        }
                        break;
                    }
                    if(board.hintActive)
                    {
                        o.flags |= 4;
                        break;
                    }
                    o.flags &= ~4;
                    break;
                }
                if(i2 == 2)
                {
                    if(o.id == -2)
                        drawHint(o.x, o.y, o.left);
                    break;
                }
                if(i2 == 64 && o.type == 1 && slotMachine.usedItems[selectedIndex] == 0)
                {
                    int i3 = 2;
                    int i4 = 2;
                    board.hintActive = true;
                    pendingSlot = level.playlist[selectedIndex];
                    level.copySamples(pendingSlot, picks);
                    for(int i5 = 0; i5 < 4; i5++)
                    {
                        int sample;
                        if((sample = sampleTier(picks[i5])) == 0)
                            i3--;
                        if(sample == 1)
                            i4--;
                    }

                    // Moves on once both lowest-tier and both second-tier picks are matched.
                    if(i3 == 0 && i4 == 0)
                        subMode++;
                    return true;
                }
                break;
            }
            if(subMode == 6)
            {
                if(i2 == 1)
                {
                    if(o.id == -2)
                    {
                        if((o.flags & 4) == 4)
                        {
                            if(slotMachine.hudSettled)
                            {
                                startHint(528, 531);
                                o.timer = 0;
                                slotMachine.state = 0;
                                // Phase 1 has no step in SlotMachine.update: no win or loss until 2.
                                slotMachine.phase = 1;
                                slotMachine.tickerMessage = 0;
                                slotMachine.tickerDelay = 0;
                                o.flags &= ~4;
                            }
                            break;
                        }
                        if(screen.isPressed(1040))
                        {
                            if(advanceHint())
                            {
                                subMode++;
                                o.flags |= 4;
                                slotMachine.state = 2;
                                slotMachine.onCommand(this, screen, level, 1);
                            }
                            break;
                        }
                        scrollHint();
                    }
                    break;
                }
                if(i2 == 2 && o.id == -2)
                    drawHint(o.x, o.y, o.left);
                break;
            }
            if(subMode == 7)
            {
                if(i2 == 1)
                {
                    if(o.id == -2)
                    {
                        if((o.flags & 4) == 4)
                        {
                            if(slotMachine.state == 2 && slotMachine.messageCount == 0 && slotMachine.hudSettled)
                            {
                                startHint(532, 536);
                                o.timer = 0;
                                slotMachine.state = 0;
                                slotMachine.phase = 2;
                                slotMachine.tickerMessage = 0;
                                slotMachine.tickerDelay = 0;
                                o.flags &= ~4;
                            }
                            break;
                        }
                        if(screen.isPressed(1040))
                        {
                            if(advanceHint())
                            {
                                subMode++;
                                setTutorial(mode, subMode);
                                o.flags |= 4;
                                slotMachine.state = 2;
                            }
                            break;
                        }
                        scrollHint();
                    }
                    break;
                }
                if(i2 == 2 && o.id == -2)
                    drawHint(o.x, o.y, o.left);
                break;
            }
            if(subMode >= 8 && i == 25)
            {
                if(i2 == 1)
                {
                    if(o.id == -2)
                    {
                        board.hintActive = true;
                        if((o.flags & 4) == 4)
                        {
                            if(rowIndex == 10)
                            {
                                startHint(536, -1);
                                o.flags &= ~4;
                                subMode = 9;
                                setTutorial(mode, subMode);
                            }
                            break;
                        }
                        if(screen.isPressed(1040))
                        {
                            if(advanceHint())
                            {
                                o.flags |= 4;
                                setTutorial(0, 0);
                            }
                            break;
                        }
                        scrollHint();
                    }
                    break;
                }
                if(i2 == 2 && o.id == -2)
                    drawHint(o.x, o.y, o.left);
            }
            break;

        default:
            break;
        }
        return false;
    }

    public final void scrollHint()
    {
        if(screen.isHeld(129))
        {
            if(scrollTarget < 0)
                scrollTarget += screen.getFontHeight(121);
        } else
        if(screen.isHeld(8194) && overflow)
            scrollTarget -= screen.getFontHeight(121);
        // overflow means some text is still hidden below the window. advanceHint will not move on
        // while it is set.
        overflow = scrollTarget + segLength > windowH;
        if(moveState == 1)
            moveState = -1;
    }

    public final int formatHint(int i, int i1)
    {
        if(i == 472 || i == 542 || i == 543 || i == 629 || i == 548 || i == 553 || i == 637 || i == 556 || i == 560 || i == 562 || i == 565 || i == 677 || i == 679 || i == 650 || i == 581 || i == 586 || i == 663 || i == 590 || i == 706 || i == 600)
        {
            screen.formatString(i1, i, level.playerName);
            i = i1;
        }
        // These hints show the price of the selected reel. Reels with flag 0x80 show the price
        // times 100.
        if(i == 540 || i == 601 || i == 605 || i == 549 || i == 613 || i == 563 || i == 557 || i == 609 || i == 574 || i == 617 || i == 582 || i == 620 || i == 587 || i == 596)
        {
            int i2 = state[10];
            if((reels[i2].flags & 0x80) == 128)
                screen.formatIntInto(i1, i, reels[i2].price * 100);
            else
                screen.formatIntInto(i1, i, reels[i2].price);
            i = i1;
        }
        return i;
    }

    public final void prepareHintIcon(int i)
    {
        screen.counter++;
        if((i == 380 || i == 710 || i == 475 || i == 510 || i == 512 || i == 541 || i == 548 || i == 568 || i == 578 || i == 593 || i == 623 || i == 628 || i == 634 || i == 641 || i == 655 || i == 665 || i == 673 || i == 676 || i == 680 || i == 699 || i == 702) && !painter.ready)
            painter.show(screen, state[7], state[8], state[9]);
        int i1;
        if((i1 = screen.textData[screen.textOffsets[i]] - 11) != 0)
        {
            if(i1 != pendingMenu)
            {
                if(pendingMenu != -1)
                    screen.unload(29 + pendingMenu - 1);
                pendingMenu = i1;
            }
            screen.load(29 + i1 - 1);
        }
        screen.counter--;
    }

    public final void drawHint(int i, int i1, int i2)
    {
        // An empty range means no hint is active.
        if(segStart == segEnd)
            return;
        int i3 = 0;
        int i4 = board.tier != 10 && board.tier != 17 ? screen.screenHeight / 2 - 50 : 20;
        screen.drawRect(0, i4, screen.screenWidth, 100, 2171970, 0xffffff);
        int i5 = screen.textData[screen.textOffsets[segStart + 0]] - 11;
        nextMode = screen.textData[screen.textOffsets[segStart + 1]] - 11;
        int i6 = 176 + i5;
        screen.setFont(120);
        if(i5 == 0)
        {
            screen.copyText(913, level.playerName);
            i6 = 913;
        }
        screen.setClip(0, 0, 160, 0);
        screen.drawText(i6, 6, i4 + 9, 0xffff00, 10);
        screen.setClip(0, 0, 0, 0);
        // When the speaker changes, the bubble slides in from the side that matches the speaker.
        if(i5 != lastSlide)
        {
            if(i5 == 0)
            {
                slideX = -screen.screenWidth;
                slideDelta = screen.screenWidth * 2;
            } else
            {
                slideX = screen.screenWidth;
                slideDelta = -screen.screenWidth;
            }
            lastSlide = i5;
        }
        int text = formatHint(segStart, 913);
        if(moveState == 0)
            moveState = 1;
        i4 += 20;
        screen.setFont(120);
        if(i5 == 0)
        {
            i3 += 5;
            screen.drawText(187, 15, i4 + 71, 0xffff00, 10);
        } else
        {
            i3 += 47;
            screen.drawText(187, 72, i4 + 71, 0xffff00, 10);
        }
        if(i5 == 0)
        {
            slideDelta = approach(slideDelta, 0 + screen.screenWidth - 28, 1);
            painter.draw(screen, slideDelta, i4 + 76, 16);
        } else
        {
            slideDelta = approach(slideDelta, 3, 1);
            screen.drawImage(29 + i5 - 1, slideDelta, i4 + 76, 12);
        }
        slideX = approach(slideX, i3, 1);
        scrollY = approach(scrollY, scrollTarget, 6);
        screen.drawRect(slideX, i4, 124, 65, 0, 0xffffff);
        screen.setFont(121);
        screen.setClip(slideX + (i5 == 0 ? 6 : 8), i4 + 3, windowW, windowH);
        screen.drawText(text, slideX + (i5 == 0 ? 6 : 8), i4 + 3 + scrollY, 0xffffff, 255, 9, windowW);
        screen.setClip(0, 0, 0, 0);
        if(scrollY < 0)
            screen.drawFrame(17, 0, 2, slideX + 121, i4 + 5, 33);
        if(overflow)
            screen.drawFrame(17, 1, 2, slideX + 121, i4 + 5 + windowH, 36);
    }

    public final void setTutorial(int i, int i1)
    {
        mode = i;
        subMode = i1;
        state[3] = mode;
        state[4] = subMode;
        screen.saveSettings(state, 13);
    }

    public final void drawResults(int i, int i1, int i2)
    {
        int i3 = i1;
        screen.setClip(0, rowTop, 0, rowBottom - rowTop);
        byte b = 0;
        if(i1 < rowTop)
            b = 1;
        // Draws rows 0 to rowIndex. The current row uses the animated x; finished rows use i2.
        for(int i4 = 0; i4 <= rowIndex && i4 != 10; i4++)
        {
            // Rows 0 to 6 are hidden when 0. Rows 7 to 9 are hidden only when negative.
            if(rowValues[i4] < 0 || rowValues[i4] == 0 && i4 <= 6)
                continue;
            int i5 = i4 == rowIndex ? i : i2;
            screen.drawImage(24, i5, i3, 18);
            if(i4 < rowIndex)
                if(i4 == 0 && slotMachine.progress < rowValues[i4])
                    screen.drawImage(26, i5, i3, 18);
                else
                    screen.drawImage(25, i5 + 2, i3 - 4, 18);
            i5 += 10;
            int i6 = i5 < screen.imageWidth(28) ? screen.screenWidth / 2 - i5 : (screen.screenWidth - i2) - 10 - 10;
            switch(i4)
            {
            case 0:
                {
                    int i7 = 188;
                    if((reels[slotMachine.stage].flags & 0x80) == 128)
                        i7++;
                    else
                    if((reels[slotMachine.stage].flags & 0x40) == 64)
                        i7 = 188 + (slotMachine.stage - 2 + 1);
                    screen.setFont(121);
                    screen.formatIntInto(913, i7, rowValues[i4]);
                    i3 = screen.drawText(913, i5, i3, 0xffffff, 255, 10, i6);
                    break;
                }

            case 1:
                screen.setFont(120);
                screen.formatIntInto(913, 315, rowValues[i4]);
                i3 = screen.drawText(913, i5, i3, 0xff00, 255, 10, i6);
                break;

            case 2:
                {
                    screen.setFont(120);
                    int lineY = screen.drawText(316, i5, i3, 0xff00, 255, 10, i6);
                    screen.setFont(121);
                    i3 = screen.drawText(316 + rowValues[i4], i5, lineY, 0xffffff, 255, 10, i6);
                    break;
                }

            case 3:
                screen.setFont(120);
                i3 = screen.drawText(323, i5, i3, 0xff00, 255, 10, i6);
                screen.setFont(121);
                for(int i7 = 4; i7 <= 6; i7++)
                    if(slotMachine.winCounts[i7] > 0)
                        i3 = screen.drawText(323 + i7 - 4 + 1, i5, i3, 0xffffff, 255, 10, i6);

                break;

            case 4:
                screen.setFont(120);
                i3 = screen.drawText(327, i5, i3, 0xff00, 255, 10, i6);
                screen.setFont(121);
                for(int i7 = 0; i7 < rowValues[i4]; i7++)
                {
                    // Tiles are stored as sample * 25 + slot... here i8 is the track column and i9
                    // the sample, giving a name index of sample * 4 + column.
                    int i8 = drawnTiles[i7] / 25;
                    int i9;
                    int i10 = (i9 = drawnTiles[i7] % 25) * 4 + i8;
                    int sample = sampleTier(i9);
                    screen.formatStringInto(913, 827, 727 + i10);
                    screen.formatTwoStrings(914, 336, 913, 330 + sample);
                    i3 = screen.drawText(914, i5, i3, 0xffffff, 255, 10, i6);
                }

                break;

            case 5:
                screen.setFont(121);
                screen.formatIntInto(913, 328, rowValues[i4]);
                i3 = screen.drawText(913, i5, i3, 0xffffff, 255, 10, i6);
                break;

            case 6:
                screen.setFont(121);
                screen.formatIntInto(913, 329, rowValues[i4]);
                i3 = screen.drawText(913, i5, i3, 0xffffff, 255, 10, i6);
                break;

            case 7:
                screen.setFont(120);
                screen.formatIntInto(913, 157, rowValues[i4]);
                i3 = screen.drawText(913, i5, i3, 0xffff00, 10);
                break;

            case 8:
                {
                    screen.setFont(120);
                    int lineY = screen.drawText(158, i5, i3, 0xffff00, 10);
                    int rating;
                    int i7 = (rating = level.mixes[rowValues[i4]].score) < 45 ? 0 : rating < 85 ? 1 : 2;
                    screen.drawFrame(20, i7, 3, i5, lineY, 10);
                    int i8 = i5 + (screen.imageWidth(20) / 3 + 5);
                    screen.setFont(121);
                    screen.formatString(913, 827, level.getMixName(rowValues[i4]));
                    i3 = screen.drawText(913, i8, lineY, 0xffffff, 10);
                    break;
                }

            case 9:
                {
                    screen.setFont(120);
                    int lineY = screen.drawText(159, i5, i3, 0xffff00, 10);
                    screen.setFont(121);
                    for(int i7 = 0; i7 < rowValues[i4]; i7++)
                    {
                        int i8 = drawnTiles[i7] / 25;
                        int i9;
                        int i10 = (i9 = drawnTiles[i7] % 25) * 4 + i8;
                        int sample = sampleTier(i9);
                        screen.drawFrame(21, sample, 6, i5, lineY, 10);
                        screen.formatStringInto(913, 827, 727 + i10);
                        screen.drawText(913, i5 + screen.imageWidth(21) / 6 + 5, lineY, 0xffffff, 10);
                        lineY += screen.imageHeight(21) + 2;
                    }

                    i3 = lineY - (screen.imageHeight(21) + 2);
                    break;
                }

            default:
                break;
            }
            // Bit 1 means content extends below the view and bit 0 means above. The scroll arrows
            // read these bits.
            if(i3 > rowBottom)
                b |= 2;
            i3 += screen.fontHeight;
        }

        hoverFlags = b;
        board.needsRedraw = true;
    }

    public final void beginTextEntry(int x, int y, int width, int height, int font)
    {
        for(int i = 0; i < 13; i++)
            textBuf[i] = 0;

        // Copies the existing name into the buffer, with a 1 px gap before every character except
        // the first.
        for(int i = 0; i < screen.length(textOut); i++)
        {
            byte b1 = textOut[i];
            textBuf[i] = b1;
            charWidths[i] = screen.charWidth(b1, font) + (i > 0 ? 1 : 0);
        }

        fontH = font;
        caretIndex = 0;
        lineStart = 0;
        lineEnd = 0;
        textMode = 0;
        lastKey = 0;
        lastChar = 0;
        holdTimer = 0;
        clipRect.x = x;
        clipRect.y = y;
        clipRect.width = width;
        clipRect.height = height;
    }

    public final void handleTextInput(int i)
    {
        screen.repeatTimer = -1;
        if(screen.isPressed(-1))
        {
            int i1;
            // A different key while a letter is still pending commits that letter.
            if((i1 = lastKey != screen.keysPressed && lineStart != lineEnd ? 1 : 0) != 0)
            {
                caretIndex++;
                lastKey = 0;
                lineStart = lineEnd;
            }
            if(screen.keysPressed >= 32 && screen.keysPressed <= 16384 || screen.keysPressed == 0x10000)
            {
                byte b;
                if((b = (byte)keyToChar(screen.keysPressed)) == 0)
                    return;
                if(caretIndex < 12)
                {
                    // Inserting in the middle shifts the rest right. The 13th byte stays 0, so the
                    // text remains terminated.
                    if(caretIndex < screen.length(textBuf) && lineStart == lineEnd)
                    {
                        for(int i2 = 11; i2 > caretIndex; i2--)
                        {
                            textBuf[i2] = textBuf[i2 - 1];
                            charWidths[i2] = charWidths[i2 - 1];
                        }

                    }
                    // Keypad letter keys leave the character pending, so the next press of the
                    // same key can cycle it. Other keys commit at once.
                    if(textMode != 3 && screen.keysPressed >= 128 && screen.keysPressed <= 16384)
                    {
                        textBuf[caretIndex] = b;
                        int i2 = screen.charWidth(b, fontH) + (caretIndex > 0 ? 1 : 0);
                        charWidths[caretIndex] = i2;
                        lineEnd = lineStart + i2;
                    } else
                    {
                        textBuf[caretIndex] = b;
                        int i2 = screen.charWidth(b, fontH) + (caretIndex > 0 ? 1 : 0);
                        charWidths[caretIndex++] = i2;
                        lineEnd = lineStart + i2;
                        lineStart = lineEnd;
                        lastKey = 0;
                    }
                }
                lastChar = b;
            } else
            if(screen.keysPressed == 32768)
            {
                textMode++;
                textMode %= 4;
            } else
            if(screen.keysPressed == 2)
            {
                if(caretIndex > 0)
                {
                    lineEnd -= charWidths[--caretIndex];
                    lineStart = lineEnd;
                    lastKey = 0;
                }
            } else
            if(screen.keysPressed != 4 && screen.keysPressed != 1)
            {
                if(screen.keysPressed == 0x1000000 || screen.keysPressed == 8)
                {
                    if(caretIndex > 0)
                    {
                        lineEnd -= charWidths[--caretIndex];
                        lineStart = lineEnd;
                        lastKey = 0;
                    }
                    for(int k = caretIndex; k < 12; k++)
                    {
                        textBuf[k] = textBuf[k + 1];
                        charWidths[k] = charWidths[k + 1];
                    }

                }
            } else
            if(caretIndex < screen.length(textBuf))
            {
                lineEnd += charWidths[caretIndex++];
                lineStart = lineEnd;
                lastKey = 0;
            } else
            if(caretIndex < 12 && i1 == 0 && (caretIndex == 0 || textBuf[caretIndex - 1] != 32))
            {
                int i2 = 0;
                textBuf[caretIndex] = 32;
                int spaceWidth = screen.charWidth((byte)32, fontH);
                charWidths[caretIndex++] = spaceWidth;
                lineEnd = lineStart + spaceWidth;
                lineStart = lineEnd;
                lastKey = 0;
            }
            holdTimer = 0;
            lastKey = screen.keysPressed;
            if(screen.keysPressed >= 128 && screen.keysPressed <= 16384)
                screen.keysPressed = 0;
        }
        holdTimer += i;
        // After 2 s with no new press, the pending character is committed.
        if(holdTimer >= 2000 && lineStart != lineEnd)
        {
            caretIndex++;
            lastKey = 0;
            lineStart = lineEnd;
        }
    }

    public final void drawTextEntry()
    {
        screen.setFont(fontH);
        int i = clipRect.x + 3;
        int i1 = clipRect.y + 1;
        screen.setClip(i, i1, clipRect.width - 6, clipRect.height - 2);
        // Shifts the text left half a box at a time until the caret fits.
        for(; i + lineEnd >= (clipRect.x + 3 + clipRect.width) - 6; i -= clipRect.width / 2);
        int i2 = i1 + (clipRect.height - 2 - screen.fontHeight) / 2;
        screen.copyText(913, textBuf);
        screen.drawText(913, i, i2, 0xffff00, 9);
        if((holdTimer / 500 & 1) == 0)
            screen.fillRect(i + lineStart, i2, i + lineEnd, i2 + screen.fontHeight, 0xffffff);
        board.needsRedraw = true;
    }

    public final void loadFonts()
    {
        screen.setFont(120);
        screen.setFont(121);
        screen.setFont(122);
        int ai[] = {
            14, 15, 16, 17, 4, 5, 6, 7, 8, 9, 
            11, 12, 13, 20, 23, 24
        };
        for(int i = 0; i < ai.length; i++)
            screen.lock(ai[i]);

    }

    public final void releaseMenuFonts()
    {
        screen.unloadFont(119);
        screen.unloadFont(122);
        screen.canvas.compact();
    }

}
