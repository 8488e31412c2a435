/*
 * Central controller of the game. load builds the drawing layer, the menu board and the play
 * objects, restores settings into state and opens the first menu; from then on update, render,
 * pause, resume and stop are called from outside. The board's menu events reach handleButton,
 * whose branches share fields such as state, reels, picks and currentMix with the tutorial steps
 * in handleTutorial and with the results, roulette and look handlers. playMix joins one MIDI track
 * per picked sample into the sound buffer and records beat times for the active roulette track. A
 * scrolling hint window and a keypad text entry serve several menus.
 */
package unnamed;

import com.ea.simsdj.main;

/**
 * Owns the game's screens and state. handleButton(menu, item, event) takes the menu id, the item
 * index and the event code, where 4 is enter, 16 leave, 8 update, 1 per-item update, 2 draw, 64
 * select, 256 item setup, 128 text and 1024 pre-draw.
 */
public final class DjScreen
{

    /**
     * Drawing, text, image, sound and key layer. load creates it first, and every draw, load and
     * play call in this class goes through it, so no method here can run before load.
     */
    public TextLayout screen;
    /**
     * Menu board. board.tier is compared against the same numbers as handleButton's menu cases
     * (tick drives slotMachine while it is 10), and board.items, selectedIndex, frameTime and
     * modal are read and written throughout.
     */
    public Board board;
    public Level level;
    public ReelPainter painter;
    public MenuPanel menuPanel;
    public Shop shop;
    public Roulette roulette;
    public SlotMachine slotMachine;
    public Point point;
    /**
     * Set true at the end of load. It becomes false through stop, or in update once state[15] is
     * 1, and update returns it.
     */
    public boolean running;
    /**
     * Persisted settings and progress. [1] is the language, [3] and [4] mode and subMode, [5] and
     * [6] sound and vibration as 1 or 0, [7] to [9] figure, colour set and shadow set, [10] the
     * chosen reel, [11] and [12] a saved list position, [14] the share-menu choice, and [15] is
     * set to 1 to end the run.
     */
    public int[] state = new int[17];
    /**
     * Milliseconds since the current mix started. tick compares it with musicLength and checkReady
     * zeroes it once playback is confirmed. The roulette tutorial sets it to -2000, which makes
     * checkReady return early.
     */
    public int timer;
    /**
     * True while a mix counts as playing. It is also set when sound is off, so the loop and stop
     * logic in tick still runs without audio.
     */
    public boolean musicPlaying;
    /**
     * Result of screen.playMusic in playMix. checkReady turns it into musicPlaying once the layer
     * reports music playing.
     */
    public boolean queued;
    public boolean copyConductor;
    /**
     * Sample index per track slot. playMix skips a slot holding -1 and otherwise uses resource 944
     * + slot * 25 + picks[slot].
     */
    public int[] picks = new int[4];
    public int[] sampleCursors = new int[4];
    /**
     * Copy of picks kept by the shop and slot tutorials, so a later check can tell whether the
     * player changed the selection.
     */
    public int[] lastPicks = new int[4];
    /**
     * Judgement waiting for the roulette's item 291. While roulette.mode is 2, a non-zero value is
     * passed to hitTrack once and then reset to 0.
     */
    public int pendingJudgement;
    /**
     * Index 0 to 3 into tempoBpm. initTables and resetMix set it to 2. Case 5 divides sprite frame
     * lengths by tempoIndex + 1.
     */
    public int tempoIndex;
    public int[] tempoBpm = new int[4];
    /**
     * Working state of the 11 reels, indexed by state[10]. Flag pairs 4/8 and 0x10/0x20 track
     * pending and finished hints, 1 and 2 mark completion states, and 0x80 multiplies the shown
     * price by 100.
     */
    public ReelState[] reels = new ReelState[11];
    /**
     * Starting values that resetReels copies back into reels. icon, style, position and links are
     * not kept here.
     */
    public ReelState[] reelDefaults = new ReelState[11];
    /**
     * Follow-up settings for reels 3 to 8, at index reel - 3. handleResults copies them into the
     * reel after a winning round.
     */
    public ReelState[] extras = new ReelState[6];
    public int selected;
    /**
     * Direction of the last selection move on the slot stage (-1 or 1), passed to
     * slotMachine.selectItem.
     */
    public int lastDir;
    /**
     * Shared by several screens. While editing a mix it is a playlist position, where -2 (set by
     * resetMix) means append on save and -1 means none. On the slot stage it trails selected,
     * which triggers selectItem when the two differ.
     */
    public int selectedIndex;
    /**
     * Mix being viewed or edited; -1 means a new mix, which gets index level.mixCount when menu 24
     * saves it.
     */
    public int currentMix;
    /**
     * List position remembered by menu 16 when a mix is opened, restored once on the menu's event
     * 4096. -1 means none is pending.
     */
    public int savedSelection;
    public int savedFirstVisible;
    public int[] chosenSamples = new int[4];
    public int[] savedSamples = new int[4];
    /**
     * Cumulative end index of each of the six sample tiers, 5, 11, 15, 18, 22 and 25, so tier i
     * holds samples rangeEnds[i-1] up to rangeEnds[i] - 1.
     */
    public int[] rangeEnds = new int[6];
    /**
     * Requirement value for each [track][sample], read from resource 1069. pickLowestSample and
     * unlockSamples compare against it.
     */
    public int[][] slotTable = new int[4][25];
    /**
     * Name being typed. Up to 12 characters are edited, and index 12 is only read as the fill
     * value when a character is deleted.
     */
    public byte[] textBuf = new byte[13];
    /**
     * Starting text for the next beginTextEntry. Menus fill it with an existing mix name, or clear
     * it with a leading 0.
     */
    public byte[] textOut = new byte[13];
    /**
     * Pixel width of each character in textBuf. From the second character on it includes 1 pixel
     * of spacing, so caret positions are sums of these widths.
     */
    public int[] charWidths = new int[13];
    public int entryFont;
    /**
     * Index in textBuf where the next character goes, or where a letter is still being cycled by
     * repeated presses.
     */
    public int caretIndex;
    /**
     * Pixel start and end of the character at caretIndex. They differ only while a multi-tap
     * letter is pending; equal values mean nothing is pending.
     */
    public int caretLeft;
    public int caretRight;
    /**
     * Entry mode 0 to 3, cycled by key 32768. keyToChar gives digits only in mode 3, all capitals
     * in mode 2, a capital at the start or after a space in mode 0, and lower case in mode 1.
     */
    public int textMode;
    /**
     * Key mask of the previous press and the character it produced. keyToChar uses them to tell a
     * repeated press of the same key, which cycles the letter, from a new key.
     */
    public int lastKey;
    public int lastChar;
    /**
     * Milliseconds. In text entry it counts time since the last key: a pending letter is committed
     * at 2000 and the caret blinks every 500. In the mix menus it is a marquee clock that starts
     * at -1000, so long names wait a second before scrolling.
     */
    public int holdTimer;
    public ClipRect clipRect;
    /**
     * Running clock in milliseconds. approach moves values by how many period boundaries lie
     * between prevAnimClock and animClock, so motion follows elapsed time rather than frame count.
     */
    public int animClock;
    public int prevAnimClock;
    public int prevTimer;
    /**
     * Text id of the hint line on show, and the id one past the last line. drawHint draws nothing
     * while they are equal.
     */
    public int hintLine;
    public int hintEnd;
    /**
     * Vertical text offset inside the hint window, eased towards scrollTarget. Both are 0 or
     * negative, since scrolling only moves text up.
     */
    public int scrollY;
    public int scrollTarget;
    /**
     * Hint text area: 104 pixels wide and four lines of font 121 high, set by startHint.
     */
    public int windowW;
    public int windowH;
    /**
     * Wrapped height of the current hint line. overflow is true while part of the text lies below
     * the window.
     */
    public int contentHeight;
    public boolean overflow;
    /**
     * Animated x of the hint text box and of the portrait. Each changes of speaker moves both off
     * screen on opposite sides and drawHint eases them in.
     */
    public int slideX;
    public int portraitX;
    /**
     * Speaker drawn last, used to notice a speaker change. shownSpeaker is the speaker whose
     * portrait image is loaded (-1 for none), and nextSpeaker is the speaker of the following
     * line.
     */
    public int lastSpeaker;
    public int shownSpeaker;
    public int nextSpeaker;
    /**
     * Hint phase: startHint and advanceHint set 0, drawHint turns 0 into 1, scrollHint turns 1
     * into -1, and a finished hint leaves -1.
     */
    public int moveState;
    public int mode;
    public int subMode;
    /**
     * Length in milliseconds of the built mix, taken from the latest event time copyTrack saw.
     * tick ends or loops playback when timer passes it.
     */
    public int musicLength;
    /**
     * Loop flag passed to playMix. It decides between restart and stop at the end, and in
     * copyTrack whether non-active tracks are quieter.
     */
    public boolean loopMusic;
    /**
     * Notes to ignore when building beat marks. [0] is the count and [1] onward the note numbers,
     * read from a text event by scanTrackMeta.
     */
    public int[] skipNotes = new int[256];
    /**
     * Minimum milliseconds between beat marks. It is reset to 20 for each sample and can be
     * replaced by a value from the sample's text event.
     */
    public int minSpan;
    /**
     * Figure, colour set and shadow set on entry to the look menu, restored when an item of type 2
     * is selected there.
     */
    public int[] savedLook = new int[10];
    public Bulb[] bulbs = new Bulb[1];
    /**
     * Fixed-point lookup tables of 256 entries, filled once by initTables.
     */
    public int[] sinTable = new int[256];
    public int[] cosTable = new int[256];
    public DrawOffset drawOffset;
    /**
     * Set by drawResults: bit 1 when rows start above rowTop, bit 2 when a row ends below
     * rowBottom. The result screens allow scrolling and pick arrow frames from it.
     */
    public byte arrowFlags;
    /**
     * Clip band of the result rows, with rowTop as the top y and rowBottom as the bottom y.
     */
    public int rowTop;
    public int rowBottom;
    /**
     * Row currently sliding in on a result screen. Rows below it are drawn in place, and the value
     * 10 means every row is done, which the tutorial waits for.
     */
    public int rowIndex;
    /**
     * Values of the ten result rows. A negative value hides a row, and rows 0 to 6 are also hidden
     * at 0. Row 4 and row 9 hold counts of entries in newSamples.
     */
    public int[] rowValues = new int[10];
    /**
     * Newly gained samples, each stored as track * 25 + sample. drawResults splits them with / 25
     * and % 25.
     */
    public int[] newSamples = new int[25];
    /**
     * Per-track scores of currentMix, copied on setup of menu 12's item 218. tierOfEach holds the
     * tier of each of its samples, copied with item 460.
     */
    public int[] mixTrackScores = new int[4];
    public int[] tierOfEach = new int[4];
    /**
     * Number of cheatSequence keys matched so far, 0 to 3.
     */
    public int cheatProgress;
    public int pendingMask;
    public int[] cheatSequence = new int[4];
    /**
     * Menu 28 reads these to decide whether its confirm shares the current mix, shares the game or
     * quits. They are cleared when that menu closes.
     */
    public boolean shareMixPending;
    public boolean shareGamePending;
    /**
     * Whether music was playing when pause ran. resume copies it to resumePending, and the next
     * update restarts play or opens menu 9.
     */
    public boolean wasPlaying;
    public boolean resumePending;
    /**
     * True while menu 10's item 84 sits at its docked height, screenHeight - 11.
     */
    public boolean panelDocked;
    public boolean toggled;

    /**
     * Only resets flags. Arrays come from the field initialisers and every object is created later
     * in load.
     */
    public DjScreen()
    {
        animClock = 0;
        prevAnimClock = 0;
        prevTimer = 0;
        shareMixPending = false;
        shareGamePending = false;
        wasPlaying = false;
        resumePending = false;
        panelDocked = false;
        toggled = false;
    }

    /**
     * Loads and draws the player figure: figure (0 to 3), its colour set and its shadow set. Glyphs
     * 60, 64 and 68 are offset by figure.
     */
    public final class ReelPainter
    {

        /**
         * -1 while nothing is loaded. Otherwise 0 to 3, and the images in use are 60, 64 and 68
         * plus figure.
         */
        public int figure;
        /**
         * Index 0 to 2 into colorPalettes and shadowPalettes, and the column of colors and
         * shadowColors.
         */
        public int colorSet;
        public int shadowSet;
        /**
         * True between show and hide. draw, update and the colour getters do nothing or return 0
         * while false.
         */
        public boolean ready;
        /**
         * Per figure, the point where image 64 + figure sits relative to the drawing point.
         * shadows does the same for image 68 + figure.
         */
        public DrawOffset offsets[];
        public DrawOffset shadows[];
        /**
         * Per figure and colour set, the value currentColor returns for the look menu's swatch.
         * shadowColors serves currentShadow the same way.
         */
        public int colors[][];
        public int shadowColors[][];
        /**
         * Three palettes for the loaded figure, loaded in show and indexed by colorSet or
         * shadowSet. All are null while nothing is shown.
         */
        public byte colorPalettes[][];
        public byte shadowPalettes[][];

        {
            // Allocates the tables with every palette slot empty. The offsets and colour tables
            // stay unfilled until init runs from initTables.
            ready = false;
            offsets = new DrawOffset[4];
            shadows = new DrawOffset[4];
            colors = new int[4][3];
            shadowColors = new int[4][3];
            colorPalettes = new byte[3][];
            shadowPalettes = new byte[3][];
            figure = -1;
            for(int i = 0; i < 3; i++)
                colorPalettes[i] = null;

            for(int i = 0; i < 3; i++)
                shadowPalettes[i] = null;

            ready = false;
        }

        /**
         * Fills offsets, shadows, colors and shadowColors from constant tables. It needs
         * screen.canvas for the offset objects, so it runs only after load has created the screen.
         */
        public final void init()
        {
            // Four ints per figure, in order: offsets x, offsets y, shadows x, shadows y.
            int offsetData[] = {
                6, 90, 10, 60, 5, 82, -6, 73, 12, 82, 
                0, 77, 7, 80, -8, 63
            };
            int offsetPos = 0;
            for(int i = 0; i < 4; i++)
            {
                offsets[i] = screen.canvas.createDrawOffset();
                shadows[i] = screen.canvas.createDrawOffset();
                offsets[i].x = offsetData[offsetPos++];
                offsets[i].y = offsetData[offsetPos++];
                shadows[i].x = offsetData[offsetPos++];
                shadows[i].y = offsetData[offsetPos++];
            }

            // Three values per figure, read row by row into colors[figure][0..2].
            int colorData[] = {
                16631954, 5681919, 15440218, 16721703, 13265664, 4013373, 16776081, 2706568, 12589597, 7032832, 
                26744, 10158098
            };
            int colorPos = 0;
            for(int i = 0; i < 4; i++)
            {
                for(int j = 0; j < 3; j++)
                    colors[i][j] = colorData[colorPos++];

            }

            int shadowData[] = {
                11600643, 223409, 242019, 11213600, 1419543, 1776555, 6140619, 13327712, 6802269, 5185820, 
                5989636, 1192281
            };
            int shadowPos = 0;
            for(int i = 0; i < 4; i++)
            {
                for(int j = 0; j < 3; j++)
                    shadowColors[i][j] = shadowData[shadowPos++];

            }

            figure = -1;
            ready = false;
        }

        /**
         * Loads and tints the three figure images unless the same figure and sets are already
         * shown. The palettes for a figure are resources 1045 + figure * 3 + i and 1057 + figure *
         * 3 + i, so figure 2 uses 1051 to 1053 and 1063 to 1065.
         */
        public final void show(TextLayout layout, int newFigure, int newColorSet, int newShadowSet)
        {
            // Repeated calls from the look menu, the results screens and hint icons cost nothing
            // when the look is unchanged.
            if(ready && figure == newFigure && colorSet == newColorSet && shadowSet == newShadowSet)
                return;
            // Raised for the duration of the loads and lowered at the end, as load and
            // prepareHintIcon also do around their loads.
            layout.counter++;
            // Unloads the previous figure first, so a figure change never leaves the old figure's
            // images loaded.
            hide(layout);
            figure = newFigure;
            colorSet = newColorSet;
            shadowSet = newShadowSet;
            for(int i = 0; i < 3; i++)
            {
                layout.loadResource(1045 + figure * 3 + i, null, true);
                // loadResource leaves its bytes in layout.resData, so the reference is kept before
                // the next load replaces it.
                colorPalettes[i] = layout.resData;
            }

            for(int i = 0; i < 3; i++)
            {
                layout.loadResource(1057 + figure * 3 + i, null, true);
                shadowPalettes[i] = layout.resData;
            }

            // Image 68 is loaded untinted, image 64 with the colour palette and image 60 with the
            // shadow palette chosen by the sets.
            layout.load(68 + figure);
            layout.loadWithPalette(64 + figure, 0, 16, colorPalettes[colorSet], 54, true);
            layout.loadWithPalette(60 + figure, 0, 16, shadowPalettes[shadowSet], 54, true);
            ready = true;
            layout.counter--;
        }

        /**
         * Unloads the figure's images and drops the palettes, returning to figure -1. It is safe
         * to call again when nothing is shown.
         */
        public final void hide(TextLayout layout)
        {
            if(!ready)
                return;
            layout.unload(68 + figure);
            layout.unload(64 + figure);
            layout.unload(60 + figure);
            for(int i = 0; i < 3; i++)
                colorPalettes[i] = null;

            for(int i = 0; i < 3; i++)
                shadowPalettes[i] = null;

            figure = -1;
            ready = false;
        }

        /**
         * Applies a new look to a figure already shown. It is ignored when nothing is shown, so
         * callers use show for the first display.
         */
        public final void update(TextLayout layout, int newFigure, int newColorSet, int newShadowSet)
        {
            if(!ready)
                return;
            // Changing the figure reloads everything. Other changes re-tint only the images whose
            // colour changed.
            if(figure != newFigure)
            {
                hide(layout);
                show(layout, newFigure, newColorSet, newShadowSet);
                return;
            }
            // Only image 64 depends on colorSet, so only it is unloaded and loaded again with the
            // new palette, from those kept by show.
            if(colorSet != newColorSet)
            {
                colorSet = newColorSet;
                layout.unload(64 + figure);
                layout.loadWithPalette(64 + figure, 0, 16, colorPalettes[colorSet], 54, true);
            }
            if(shadowSet != newShadowSet)
            {
                shadowSet = newShadowSet;
                layout.unload(60 + figure);
                layout.loadWithPalette(60 + figure, 0, 16, shadowPalettes[shadowSet], 54, true);
            }
        }

        /**
         * Draws image 60 + figure at the given point, then images 64 and 68 from offsets measured
         * off that point.
         */
        public final void draw(TextLayout layout, int x, int y, int anchor)
        {
            if(!ready)
                return;
            // For anchor 8 with a negative shadow x, x moves right by that amount. For example
            // shadows x -6 adds 6, so image 68 lands at the caller's x.
            if(shadows[figure].x < 0 && anchor == 8)
                x -= shadows[figure].x;
            layout.drawImage(60 + figure, x, y, 4 + anchor);
            // Brings x to the image's left edge: anchor 32 subtracts the full width and anchor 16
            // half of it, so both overlays line up however image 60 was anchored.
            if(anchor == 32)
                x -= layout.imageWidth(60 + figure);
            else
            if(anchor == 16)
                x -= layout.imageWidth(60 + figure) / 2;
            // Offsets grow upward, so y subtracts them.
            layout.drawImage(64 + figure, x + offsets[figure].x, y - offsets[figure].y, 9);
            layout.drawImage(68 + figure, x + shadows[figure].x, y - shadows[figure].y, 9);
        }

        /**
         * Swatch value for the look menu: colors[figure][colorSet], or 0 when nothing is shown.
         */
        public final int currentColor()
        {
            if(ready)
                return colors[figure][colorSet];
            else
                return 0;
        }

        public final int currentShadow()
        {
            if(ready)
                return shadowColors[figure][shadowSet];
            else
                return 0;
        }

    }

    /**
     * Draws a black bar along the bottom of the screen. While running with a known language it
     * shows text 468 centred, followed by frame frame of image 14 (four frames) placed 5 pixels
     * right of the text's right edge.
     */
    public final void drawStatus(int frame)
    {
        int x = screen.screenWidth / 2;
        int height = screen.screenHeight;
        // The bar is as tall as the taller of image 14 and a line of font 121.
        int barHeight = TextLayout.max(screen.imageHeight(14), screen.getFontHeight(121));
        screen.drawRect(0, height - barHeight, screen.screenWidth, barHeight, 0, 0);
        int y = height - barHeight / 2;
        if(running && screen.language != -1)
        {
            screen.drawText(468, x, y, 121, 0xffffff, 18);
            // x moves from the text centre to its right edge, so the frame follows the text.
            // Without text the frame sits at the screen centre.
            x += screen.textWidth(468, 121) / 2;
        }
        screen.drawFrame(14, frame, 4, x + 5, y, 10);
    }

    /**
     * Builds every subsystem, restores settings and opens the first menu. It returns false, with
     * nothing else created, when the screen layer fails to start.
     */
    public final boolean load(main midlet)
    {
        screen = new TextLayout();
        board = new Board();
        if(!screen.init(midlet))
            return false;
        // The board receives this controller before the other objects exist. board.init must
        // therefore not use level, painter or the play objects.
        board.init(this);
        screen.counter++;
        level = new Level();
        painter = new ReelPainter();
        menuPanel = new MenuPanel();
        shop = new Shop();
        roulette = new Roulette();
        slotMachine = new SlotMachine();
        point = new Point();
        // Clears entries 0 to 15 so settings missing from storage read as 0. Entry 16 keeps its
        // initial 0.
        for(int i = 0; i < 16; i++)
            state[i] = 0;

        // Settings load before initTables, because initTables ends by loading the saved level,
        // which uses reels built from these tables.
        screen.loadSettings(state, 13);
        screen.soundEnabled = state[5] == 1;
        screen.vibrationEnabled = state[6] == 1;
        screen.language = state[1];
        mode = state[3];
        subMode = state[4];
        initTables();
        screen.counter--;
        int detected;
        // detectLanguage returning -2 while state[2] is still 0 forces the language chooser once.
        // state[2] becomes 1, so later starts do not force it again.
        if((detected = screen.detectLanguage()) == -2 && state[2] == 0)
        {
            state[2] = 1;
            screen.language = -1;
            detected = -1;
        }
        // With no language saved, the detected one is used and stored in state[1]. If that is -1
        // too, menu 1 lets the player pick.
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

    /**
     * Saves settings, then releases the figure images and the board before shutting down the
     * screen layer that owns them.
     */
    public final void stop()
    {
        running = false;
        screen.saveSettings(state, 13);
        painter.hide(screen);
        board.release();
        screen.shutdown();
    }

    /**
     * One frame of logic: keys, a queued resume, timers, then the board. It returns false once
     * running has dropped.
     */
    public final boolean update(int elapsed)
    {
        screen.updateKeys(elapsed);
        if(screen.isPressed(32768))
            toggled = !toggled;
        // After resume, a menu other than 4 or 5 opens pause menu 9 with board.values[9] holding
        // the interrupted menu. Menu 9's item setup reads board.values[board.tier] to show or hide
        // its options. Menus 4 and 5 just restart their looping mix.
        if(resumePending)
        {
            resumePending = false;
            if(board.tier != 4 && board.tier != 5)
            {
                board.values[9] = board.tier;
                board.openMenu(9);
            } else
            {
                playMix(true);
            }
            // Forgets keys held during the interruption so they do not act on the reopened menu.
            screen.resetKeys();
        }
        tick(elapsed);
        board.update(elapsed);
        // Menu 28's quit choice sets state[15] to 1, and this ends the run here.
        if(state[15] == 1)
            running = false;
        return running;
    }

    /**
     * Advances the clocks and handles the end of music. prevAnimClock and prevTimer hold the
     * previous frame's values, which approach uses for its step.
     */
    public final void tick(int elapsed)
    {
        prevAnimClock = animClock;
        prevTimer = timer;
        animClock += elapsed;
        timer += elapsed;
        // On menu 5 the mix is rebuilt and restarted once it passes its length, instead of using
        // the looping branch below.
        if(board.tier == 5)
        {
            if(musicPlaying && timer > musicLength)
                playMix(true);
        } else
        if(timer >= musicLength && musicLength > 0)
        {
            if(musicPlaying)
                if(loopMusic)
                {
                    timer = 0;
                } else
                {
                    screen.canvas.playState = 0;
                    musicPlaying = false;
                    timer = 0;
                }
            else
                screen.canvas.playState = 0;
        }
        // Menu 10 updates its sprites and returns, skipping the roulette check.
        if(board.tier == 10)
        {
            slotMachine.updateSprites(this, screen, elapsed);
            return;
        }
        if(board.tier == 14 && roulette.mode == 2)
            roulette.updateMusic(this, screen, elapsed);
    }

    /**
     * Draws the stage layer first and the board's menu on top.
     */
    public final void render()
    {
        drawStage();
        board.paint();
    }

    public final void drawStage()
    {
        // Menu 10 draws its background and sprites. Menu 5 draws the same sprites without a
        // background.
        if(board.tier == 10 || board.tier == 5)
        {
            if(board.tier == 10)
                slotMachine.drawBackground(screen);
            slotMachine.drawSprites(screen);
        }
    }

    public final void forwardKey(int keyCode, boolean pressed)
    {
        screen.keyEvent(keyCode, pressed);
    }

    /**
     * Clears keys as well, so keys held at suspension do not fire on return.
     */
    public final void pause()
    {
        // Playback is noted before pausing, so resume can queue a restart.
        wasPlaying = (musicPlaying || screen.canvas.playState == 2) && board.tier != 9;
        stopMusic();
        screen.resetKeys();
    }

    /**
     * Only queues the restart; update acts on it on the next frame.
     */
    public final void resume()
    {
        resumePending = wasPlaying;
        screen.resetKeys();
    }

    /**
     * Called when the screen reports music playing. It starts the mix clock from 0 at that moment,
     * so beat timing follows actual playback. It ignores the call during the roulette outside mode
     * 2 and while timer is negative, as the tutorial's -2000 hold makes it.
     */
    public final void checkReady()
    {
        if(board.tier == 14 && roulette.mode != 2 || timer < 0 || !screen.isMusicPlaying())
            return;
        if(queued)
        {
            musicPlaying = true;
            queued = false;
        }
        timer = 0;
    }

    /**
     * Entry point for board events. menu is the open menu number, item an index into board.items,
     * and event one of the codes in the class comment (events 512 and 4096 also reach some menus).
     * Each case handles the events it knows and returns; the rest fall through to break.
     */
    public final void handleButton(int menu, int item, int event)
    {
        // The item is fetched for every event, including menu-wide ones such as enter, so item
        // must always be a valid index.
        Board.Item o = board.items[item];
        switch(menu)
        {
        case 1:
            // Menu 1, leave: loads the language chosen in state[1] if it differs from the active
            // one, then saves.
            if(event == 16)
            {
                if(screen.language != state[1])
                    screen.loadLanguage(state[1]);
                screen.saveSettings(state, 13);
                return;
            }
            if(event == 256)
            {
                // While no language is chosen, the type 3 item leads to menu 2 and type 2 items
                // get flags 2 and 4 (6). Once a language exists the type 3 target becomes -1.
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
            // Menu 2 moves straight on to the menu number kept in state[0]. hasAlpha always
            // returns true, so this happens on every entry.
            if(event == 4 && hasAlpha())
            {
                board.openMenu(state[0]);
                return;
            }
            break;

        case 3:
            // Menu 3, leave: applies the sound setting kept in state[5].
            if(event == 16)
            {
                screen.soundEnabled = state[5] == 1;
                return;
            }
            break;

        case 4:
            if(event == 4)
            {
                // Menu 4 plays sample 10 on all four tracks, so each slot uses resource 944 + slot
                // * 25 + 10; slot 2, for example, uses 1004.
                picks[0] = 10;
                picks[1] = 10;
                picks[2] = 10;
                picks[3] = 10;
                playMix(true);
                return;
            }
            if(event == 16)
                return;
            if(event == 256 && o.id == 2)
            {
                o.blink = 0;
                return;
            }
            break;

        case 5:
            if(event == 4)
            {
                // Sprite i plays animation order[i], so the six dancers do not appear in animation
                // order.
                int order[] = {
                    0, 3, 4, 1, 2, 5
                };
                for(int i = 0; i < 6; i++)
                {
                    int n = order[i];
                    slotMachine.sprites[i].start(screen, n + SlotMachine.FIRST_SPRITE, SlotMachine.SPRITE_SCRIPTS);
                    slotMachine.sprites[i].setAnimation(n);
                    // Faster tempos shorten frames. At tempoIndex 2 a base length of 300 becomes
                    // 100.
                    slotMachine.sprites[i].frameLength = slotMachine.frameLengths[n] / (tempoIndex + 1);
                    // Spaces the six sprites at 1/7 to 6/7 of the screen width, 20 pixels above
                    // the bottom. With width 175, x runs 25, 50 and so on to 150.
                    slotMachine.spritePositions[i].x = (i + 1) * (screen.screenWidth / 7);
                    slotMachine.spritePositions[i].y = screen.screenHeight - 20;
                }

                break;
            }
            if(event == 16)
            {
                for(int i = 0; i < 6; i++)
                    slotMachine.sprites[i].release();

                break;
            }
            if(event == 8)
            {
                for(int i = 0; i < 6; i++)
                    slotMachine.sprites[i].advance(board.frameTime);

                break;
            }
            if(event == 2)
            {
                if(o.id == 3)
                {
                    // Even sprites draw first, so odd sprites overlap them.
                    for(int i = 0; i < 6; i += 2)
                        slotMachine.sprites[i].draw(screen, slotMachine.spritePositions[i].x, slotMachine.spritePositions[i].y);

                    for(int i = 1; i < 6; i += 2)
                        slotMachine.sprites[i].draw(screen, slotMachine.spritePositions[i].x, slotMachine.spritePositions[i].y);

                }
                break;
            }
            if(event == 1 && o.id == 147)
            {
                // Item 147 blinks with flag 4 toggling every 500 ms while board.mode is 4, and any
                // key then stops the music and opens menu 6. In any other board mode animClock is
                // held at 0, so the blink starts in phase.
                if(board.mode == 4)
                {
                    if(animClock / 500 % 2 == 0)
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
                animClock = 0;
                return;
            }
            break;

        case 6:
            if(event == 4)
                return;
            break;

        case 7:
            // Menu 7 is handled entirely by handleLook.
            handleLook(menu, item, event);
            return;

        case 8:
            // Menus 8, 10, 11, 14, 16 and 25 first offer each event to the tutorial. A true result
            // means the tutorial has handled it and the normal branch must not run.
            if(handleTutorial(menu, item, event))
                return;
            if(event == 4)
            {
                board.modal = true;
                cheatProgress = 0;
                // state[10] falls back to reel 0 when it is -1, or when state[11] holds no saved
                // list row.
                if(state[10] == -1)
                    state[10] = 0;
                if(state[11] <= -1)
                    state[10] = 0;
                screen.loadImage(12);
                return;
            }
            if(event == 16)
            {
                screen.releaseImage(12);
                board.modal = false;
                painter.hide(screen);
                return;
            }
            if(event == 256)
            {
                // Reel entries carry their reel index in o.value. The item id is swapped to 162
                // while the rank is too low and to 161 once the reel has flag 2.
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
            if(event == 4096)
            {
                // Event 4096 reopens the list at the row saved by the last select (state[11] first
                // visible, state[12] selected), when one is saved.
                if(state[12] > -1)
                {
                    board.openMenuAt(state[11], state[12]);
                    return;
                }
                break;
            }
            if(event == 8)
            {
                Board.Item focused = board.items[board.selectedIndex];
                // state[10] always follows the focused entry, so the later per-item, text and
                // select branches act on that reel.
                state[10] = focused.value;
                if(screen.isPressed(-1))
                {
                    // Any key also goes to checkCheatKey, which compares it with the next entry of
                    // cheatSequence.
                    checkCheatKey();
                    return;
                }
                break;
            }
            if(event == 1)
            {
                // Type 1 items get flag 4 unless the chosen reel is open to the rank and has no
                // flag 2.
                if(o.type == 1)
                {
                    int reel = state[10];
                    if(level.rank >= reels[reel].minRank && (reels[reel].flags & 2) != 2)
                    {
                        o.flags &= ~4;
                        return;
                    }
                    o.flags |= 4;
                    return;
                }
                // The hint item (id -2) shows a reel's pending hint. It starts while its own flag
                // 4 is set (clearing it), advances on keys 1040, scrolls on other frames, and when
                // advanceHint returns true it applies the reel flag change and sets its flag 4
                // again. Reels 0 and 1 have their hints on menus 16 and 17.
                if(o.id == -2)
                {
                    int reel;
                    if((reel = state[10]) != 0 && reel != 1)
                    {
                        // With an empty playlist only the reel's flag 4 hint is shown, as text
                        // 829. Finishing it clears flag 4 without setting 8, so the normal unlock
                        // hint can still run once a mix exists.
                        if(level.playlistCount == 0)
                        {
                            if((reels[reel].flags & 4) == 4)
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
                                        reels[reel].flags ^= 4;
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
                        if((reels[reel].flags & 4) == 4)
                        {
                            if((o.flags & 4) == 4)
                            {
                                o.timer = 0;
                                showUnlockHint(reel);
                                // The item's value and pageCount take the hint's end and length,
                                // which sizes the item to the text run.
                                o.value = hintEnd;
                                o.pageCount = (byte)(o.value - hintLine);
                                o.flags &= ~4;
                                return;
                            }
                            if(screen.isPressed(1040))
                            {
                                if(advanceHint())
                                {
                                    // XOR with 0xc turns pending flag 4 into finished flag 8, and
                                    // the change is saved at once.
                                    reels[reel].flags ^= 0xc;
                                    o.flags |= 4;
                                    level.save(screen, reels);
                                    return;
                                }
                                break;
                            }
                            scrollHint();
                            return;
                        }
                        if((reels[reel].flags & 0x10) == 16)
                        {
                            if((o.flags & 4) == 4)
                            {
                                o.timer = 0;
                                o.flags &= ~4;
                                showCompleteHint(reel);
                                o.value = hintEnd;
                                o.pageCount = (byte)(o.value - hintLine);
                                return;
                            }
                            if(screen.isPressed(1040))
                            {
                                if(advanceHint())
                                {
                                    // XOR with 0x30 turns pending 0x10 into finished 0x20.
                                    reels[reel].flags ^= 0x30;
                                    o.flags |= 4;
                                    if(reel == 10)
                                    {
                                        // After the last reel, reel 0 gets its finished flags 8
                                        // and 0x20 while 4 and 0x10 are cleared, so its hints on
                                        // menu 16 never show again.
                                        reels[0].flags &= ~0x14;
                                        reels[0].flags |= 0x28;
                                    } else
                                    {
                                        // Moves the cursor to the next reel. If the rank is too
                                        // low for it, the cursor steps back one before the
                                        // finished reel; if it is already in a completion state
                                        // (flags 1 or 2), it steps one further. For example,
                                        // finishing reel 5 below reel 6's rank leaves state[10] at
                                        // 4.
                                        reel++;
                                        if(level.rank < reels[reel].minRank)
                                            reel -= 2;
                                        else
                                        if((reels[reel].flags & 3) != 0)
                                            reel++;
                                        state[10] = reel;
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
            if(event == 128)
            {
                // Writes the chosen reel's price into text 914 for the item to show.
                screen.formatIntInto(914, o.id, reels[state[10]].price);
                return;
            }
            if(event == 2)
            {
                if(o.type == 3)
                {
                    int reel = o.value;
                    // In board mode 4 a marker (frame 1 of image 12) appears 3 pixels right of a
                    // reel that is open, unfinished and still offers a rank bonus.
                    if(board.mode == 4 && (reels[reel].flags & 3) == 0 && level.rank >= reels[reel].minRank && reels[reel].rankBonus > 0)
                    {
                        int x = o.x + o.width + 3;
                        screen.drawFrame(12, 1, 2, x, o.y, 9);
                    }
                }
                if(o.id == -2)
                {
                    drawHint(o.x, o.y, o.left);
                    return;
                }
                break;
            }
            if(event == 64 && o.type == 1)
            {
                // Saves the list position so event 4096 can reopen at it on return.
                state[12] = board.selectedIndex;
                state[11] = board.firstVisible;
                int reel;
                if((reel = state[10]) == 0)
                {
                    // Reel 0 leads to menu 16. Rank 8 queues its 0x10 hint unless 0x20 is set;
                    // otherwise rank 3 queues its flag 4 hint unless flag 8 is set.
                    o.target = 16;
                    if(level.rank >= 8 && (reels[reel].flags & 0x20) == 0)
                    {
                        reels[reel].flags |= 0x10;
                        return;
                    }
                    if(level.rank >= 3 && (reels[reel].flags & 8) == 0)
                    {
                        reels[reel].flags |= 4;
                        return;
                    }
                    break;
                }
                if(reel == 1)
                {
                    // Reel 1 leads to menu 17 and queues its flag 4 hint once the player has money
                    // and flag 8 is unset.
                    o.target = 17;
                    if(level.money > 0 && (reels[reel].flags & 8) == 0)
                    {
                        reels[reel].flags |= 4;
                        return;
                    }
                    break;
                }
                // Any other open reel without flags 0x10 or 2 goes to menu 10 only when the
                // playlist has mixes and the unlock hint has been seen (reel 2 needs no hint).
                // Otherwise it sets flag 4 and target 0, so the map's hint item runs.
                if(level.rank >= reels[reel].minRank && (reels[reel].flags & 0x12) == 0)
                {
                    if(level.playlistCount == 0)
                    {
                        reels[reel].flags |= 4;
                        o.target = 0;
                        return;
                    }
                    if((reels[reel].flags & 8) != 8 && reel != 2)
                    {
                        reels[reel].flags |= 4;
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
            // Menu 9 (opened by update after a resume). Leaving it tells the slot stage or the
            // roulette to continue, based on the next menu.
            if(event == 4)
            {
                board.modal = true;
                return;
            }
            if(event == 16)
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
            if(event == 256)
            {
                // Item visibility follows the paused menu stored in board.values[board.tier]: 199
                // needs screen.featureAvailable, 214 needs menu 11 outside mode 2, 388 needs menu
                // 10, 11 or 14, 203 needs menu 10 but not mode 4 before subMode 8, 201 needs 10,
                // and 202 needs 14. Hidden items get flags 2 and 4.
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
            if(event == 64 && o.target == 8)
            {
                // Selecting an item that targets menu 8 refreshes the level data before the map
                // opens.
                level.refresh();
                return;
            }
            break;

        case 10:
            if(handleTutorial(menu, item, event))
                return;
            if(event == 4)
            {
                // Menu 10: frees menu fonts, resets the slot selection unless resuming from the
                // pause menu, ends the tutorial when entering on reel 3, and starts the round for
                // reel state[10].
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
            if(event == 16)
            {
                painter.hide(screen);
                slotMachine.exitStage(this, screen);
                return;
            }
            if(event == 8)
            {
                // slotMachine.update returning false ends the round and opens results menu 25.
                if(!slotMachine.update(this, screen, level, board.frameTime))
                {
                    board.openMenu(25);
                    return;
                }
                if(slotMachine.matchCount > 0)
                {
                    // For each match, a sprite of its matched type is added and particles spawn,
                    // once per reset of the wildcard.
                    if(slotMachine.resetWildcard())
                    {
                        for(int i = 0; i < slotMachine.matchCount; i++)
                        {
                            int bonus = slotMachine.matchedType(this, i);
                            slotMachine.addSprite(this, bonus);
                        }

                        slotMachine.spawnParticles(screen);
                        return;
                    }
                    break;
                }
                // A selection change made in an earlier frame is handed to slotMachine before more
                // input is read.
                if(selectedIndex != selected)
                {
                    slotMachine.selectItem(this, level, selected, lastDir);
                    return;
                }
                if(slotMachine.state != 4 && slotMachine.state != 0)
                {
                    // Keys 2572 clear the message queue and the scroll of the ticker.
                    if(screen.isPressed(2572))
                    {
                        slotMachine.messageCount = 0;
                        slotMachine.messageTimer = 0;
                        slotMachine.scroll = 0;
                    }
                    // Moves the selection back (keys 520) or forward (keys 2052), wrapping within
                    // playLimit and repeating the step past items already used. lastItem stops the
                    // skipping even when used. For example, with playLimit 5, selected 0 and back
                    // pressed, selection wraps to 4.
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
            if(event == 256)
            {
                // The hint item starts with its scroll reset and is shown only in mode 0.
                if(o.id == -2 && mode == 0)
                {
                    scrollY = 0;
                    scrollTarget = 0;
                    o.flags &= ~4;
                    return;
                }
                break;
            }
            if(event == 1)
            {
                // Type 2 items are hidden while slotMachine.state is 4. Type 1 items appear only
                // outside state 4 with no queued message, and only when the selection differs from
                // lastItem or state is 3.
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
                // Item 84 is a sliding panel with three heights: raised at screenHeight - glyphH,
                // docked at screenHeight - 11 and hidden at screenHeight. Each branch first
                // decides whether a move should start from the current top and the machine state.
                if(o.id == 84)
                {
                    int glyphH = screen.imageHeight(84);
                    int move;
                    if(slotMachine.state == 5)
                        move = o.top == screen.screenHeight - glyphH ? 1 : 0;
                    else
                    if(slotMachine.state == 4)
                    {
                        move = o.top == screen.screenHeight - 1 - 10 ? 1 : 0;
                        o.flags &= ~4;
                    } else
                    if(!slotMachine.menuLocked)
                    {
                        if(slotMachine.state != 3 && slotMachine.messageCount <= 0)
                            move = o.top == screen.screenHeight ? 1 : 0;
                        else
                            move = o.top < screen.screenHeight ? 1 : 0;
                        o.flags &= ~4;
                    } else
                    {
                        move = o.top < screen.screenHeight ? 1 : 0;
                    }
                    // Recorded every frame so other code can tell when the panel rests docked.
                    panelDocked = o.top == screen.screenHeight - 1 - 10;
                    if(move != 0)
                    {
                        // Starting a move keeps the old top in o.bottom and puts the destination
                        // in o.top, with o.timer restarted. State 5 also returns the machine to
                        // prevState as it docks.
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
                    // With the panel fully raised and more than one option, the arrow offset eases
                    // from -10 towards 5 at one pixel per 25 ms. In every other case it is reset
                    // to -10.
                    if(slotMachine.state == 4 && slotMachine.optionCount > 1 && o.y == screen.screenHeight - glyphH)
                    {
                        if(slotMachine.menuArrowOffset < 5)
                        {
                            slotMachine.menuArrowOffset = approach(slotMachine.menuArrowOffset, 5, 25);
                            return;
                        }
                        break;
                    }
                    slotMachine.menuArrowOffset = -10;
                    return;
                }
                if(o.id == -2)
                {
                    // In mode 0, before play starts (state 0), the hint is shown: the first pass
                    // resets its scroll, keys 1040 send command 1 to the machine, and o.value
                    // eases to 0 while the item sits at its left position, else it jumps to the
                    // screen width.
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
            if(event == 64)
            {
                // Every select passes the item's type to slotMachine as the command number.
                slotMachine.onCommand(this, screen, level, o.type);
                return;
            }
            if(event == 1024)
            {
                if(o.id == 79)
                {
                    // Pre-draw lets items 79 and 78 draw the lane and the meters beneath the
                    // board's own drawing of them.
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
            if(event == 2)
            {
                if(o.id == 84)
                {
                    // With the option menu open (state 4), a centred label shows text 251 +
                    // menuIndex (menuIndex 3 gives 254) and uses frame 0 of image 86 for menu
                    // entries below 6. Arrows sit menuArrowOffset pixels in from each edge.
                    if(slotMachine.state == 4)
                    {
                        int glyphH = screen.imageHeight(84);
                        int cx = screen.screenWidth / 2;
                        int cy = o.y + glyphH / 2;
                        int frame = slotMachine.menuIndex < 6 ? 0 : 1;
                        screen.setFont(121);
                        screen.drawFrame(86, frame, 2, cx - 50, cy + 1, 34);
                        screen.drawText(251 + slotMachine.menuIndex, cx, cy + 3, 0xffffff, 18);
                        screen.drawFrame(85, 1, 6, cx, o.y, 17);
                        screen.drawFrame(85, 4, 6, slotMachine.menuArrowOffset, cy + 3, 10);
                        screen.drawFrame(85, 5, 6, screen.screenWidth - slotMachine.menuArrowOffset, cy + 3, 34);
                        return;
                    }
                    screen.drawFrame(85, 0, 6, screen.screenWidth / 2, o.y, 17);
                    return;
                }
                if(o.id == 78)
                {
                    // The mirrored image is placed by its right edge, so it spans o.x to o.x +
                    // width - 1.
                    screen.drawImageMirrored(78, (o.x + screen.imageWidth(78)) - 1, o.y, 9);
                    slotMachine.drawTicker(this, screen, level, o.x, o.y - 6);
                    return;
                }
                if(o.id == 79)
                {
                    screen.drawImage(80, o.x, o.y + 16, 12);
                    // Target type 128 uses images 81 and 82 at o.x. Other targets shift image 81
                    // 60 pixels left and add image 83.
                    if(slotMachine.targetType == 128)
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
            if(handleTutorial(menu, item, event))
                return;
            if(event == 4)
            {
                // Menu 11 (shop) frees font 119 and compacts memory before the shop loads its own
                // assets.
                screen.unloadFont(119);
                screen.canvas.compact();
                shop.enter(this, screen);
                return;
            }
            if(event == 16)
            {
                shop.exit(screen);
                return;
            }
            if(event == 8)
            {
                shop.update(this, screen, level, board.frameTime);
                return;
            }
            if(event == 2)
            {
                if(o.id == -1)
                {
                    shop.draw(this, screen, level, 0, 0);
                    return;
                }
                break;
            }
            if(event == 1)
            {
                if(o.type == 3)
                {
                    // Type 3 items reveal once while shop.state is 7: the first frame clears flag
                    // 4, restarts the timer and sets flag 0x10. They stay hidden in other states.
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
                    // Type 1 items show only when shop.animFrame is 15, alternating frames 0 and 1
                    // every second of animClock.
                    if(shop.animFrame == 15)
                    {
                        o.flags &= ~4;
                        o.frame = (byte)(animClock / 1000 & 1);
                        return;
                    }
                    o.flags |= 4;
                    return;
                }
                break;
            }
            if(event == 64)
            {
                // Any select stops the music. Type 2 then plays sound 935 and goes to menu 8 when
                // no reel is chosen, or switches the shop to state 7.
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
            if(event == 4)
            {
                // Menu 12: loads image 20 and starts currentMix playing on loop.
                screen.load(20);
                loadMix(currentMix);
                return;
            }
            if(event == 16)
            {
                stopMusic();
                screen.unload(20);
                return;
            }
            if(event == 256)
            {
                // Each item setup delays the name marquee by one second.
                holdTimer = -1000;
                if(o.id == 220)
                {
                    // Item 220 shows frame 1 when the mix is already in the playlist, and is
                    // hidden when the playlist is full.
                    if(indexInPlaylist(currentMix) != -1)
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
                    // Scores and sample tiers are copied at setup, so drawing does not index
                    // level.mixes each frame.
                    for(int i = 0; i < 4; i++)
                        mixTrackScores[i] = level.mixes[currentMix].trackScores[i];

                    break;
                }
                if(o.id == 460)
                {
                    o.value = indexInPlaylist(currentMix);
                    screen.copyText(916, level.getMixName(currentMix));
                    for(int i = 0; i < 4; i++)
                        tierOfEach[i] = sampleTier(level.mixes[currentMix].samples[i]);

                    break;
                }
                if(o.id == 224 && !screen.supportAvailable)
                {
                    o.flags |= 6;
                    return;
                }
                break;
            }
            if(event == 8)
            {
                holdTimer += board.frameTime;
                return;
            }
            if(event == 128)
            {
                if(o.id == 218)
                {
                    // Shows the playlist count against its maximum.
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
            if(event == 1)
            {
                // Type 3 and 7 items are hidden while there is no mix. Item 225 shows only for a
                // new mix, and item 5 is hidden then.
                if(o.type != 3 && o.type != 7)
                {
                    if(o.id == 225)
                    {
                        if(currentMix == -1)
                        {
                            o.flags &= ~4;
                            return;
                        }
                        o.flags |= 4;
                        return;
                    }
                    if(o.id == 5 && currentMix == -1)
                    {
                        o.flags |= 4;
                        return;
                    }
                    break;
                }
                if(currentMix == -1)
                {
                    o.flags |= 6;
                    return;
                }
                break;
            }
            if(event == 1024)
            {
                if(o.id == 460)
                {
                    // The row spans half a row gap above the text to half below. Column lines sit
                    // at x 30 and at four columns from the right, each image 21's width / 6 + 1
                    // wide.
                    int top = o.y - o.rowHeight / 2;
                    int bottom = top + screen.fontHeight + o.rowHeight;
                    screen.drawRect(0, top, screen.screenWidth, (bottom - top) + 1, 47165, 1778262);
                    int x = 0;
                    int colW = screen.imageWidth(21) / 6 + 1;
                    screen.drawLine(30, top, 30, bottom, 1778262);
                    for(int i = 1; i <= 4; i++)
                    {
                        x = (screen.screenWidth - 9) - colW * i;
                        screen.drawLine(x, top, x, bottom, 1778262);
                    }

                    // Names wider than the space between x 31 and the last column line scroll left
                    // at 1 pixel per 25 ms. Past one text width the offset wraps negative so the
                    // name re-enters from the right, and past two widths holdTimer restarts. For
                    // width 100 and holdTimer 3000, the offset 120 becomes -80.
                    int clipW = x - 31;
                    int textWidth;
                    if(holdTimer >= 0 && (textWidth = screen.textWidth(916, o.font)) >= clipW)
                    {
                        int offset;
                        if((offset = holdTimer / 25) > textWidth * 2)
                            holdTimer = 0;
                        if(offset > textWidth)
                            offset -= textWidth * 2;
                        o.x -= offset;
                    }
                    // The clip confines the name to its column. The draw event below clears it
                    // again.
                    screen.setClip(31, 0, clipW, 0);
                    return;
                }
                break;
            }
            if(event == 2)
            {
                if(o.id == 218)
                {
                    int colW = screen.imageWidth(20) / 3 + 1;
                    screen.drawText(219, screen.screenWidth / 4, o.y, 0xffff00, 17);
                    for(int i = 0; i < 4; i++)
                    {
                        int rating;
                        // Columns run right to left, so the rightmost shows track 3. Scores below
                        // 45 use frame 0, below 85 frame 1, and the rest frame 2.
                        int frame = (rating = mixTrackScores[3 - i]) < 45 ? 0 : rating < 85 ? 1 : 2;
                        screen.drawFrame(20, frame, 3, (screen.screenWidth - 9) - colW * i, o.y + screen.fontHeight, 36);
                    }

                    break;
                }
                if(o.id == 460)
                {
                    screen.setClip(0, 0, 0, 0);
                    int listFrame = o.value == -1 ? 0 : 1;
                    screen.drawFrame(22, listFrame, 2, 13, o.y + screen.fontHeight / 2, 10);
                    int colW = screen.imageWidth(21) / 6 + 1;
                    for(int i = 0; i < 4; i++)
                    {
                        int frame = tierOfEach[3 - i];
                        screen.drawFrame(21, frame, 6, (screen.screenWidth - 9) - colW * i, o.y + screen.fontHeight / 2, 34);
                    }

                }
                break;
            }
            if(event == 64)
            {
                if(o.type == 2)
                {
                    screen.playSound(935);
                    return;
                }
                if(o.id == 220)
                {
                    int position;
                    if((position = indexInPlaylist(currentMix)) == -1)
                    {
                        // Adding appends the mix at the end of the playlist. Item 220 is hidden
                        // during setup when the playlist is full.
                        level.playlist[level.playlistCount++] = (byte)currentMix;
                        return;
                    }
                    level.removeFromPlaylist(position);
                    return;
                }
                if(o.id == 274)
                {
                    // Item 274 loads the mix into the editing fields: playlist position, sample
                    // cursors, chosen and saved samples, and tempo.
                    selectedIndex = indexInPlaylist(currentMix);
                    for(int i = 0; i < 4; i++)
                    {
                        sampleCursors[i] = level.getMixSample(currentMix, i);
                        chosenSamples[i] = sampleCursors[i];
                        savedSamples[i] = level.mixes[currentMix].samples[i];
                    }

                    tempoIndex = level.mixes[currentMix].tempo;
                    return;
                }
                if(o.id == 222)
                {
                    deleteMix(currentMix);
                    return;
                }
                if(o.id == 223)
                {
                    selectedIndex = indexInPlaylist(currentMix);
                    // Item 223 copies the mix name into textOut, so name entry starts from it.
                    screen.copyString(textOut, level.getMixName(currentMix));
                    return;
                }
                if(o.id == 224)
                {
                    // Item 224 sets up picks and tempo from the mix and flags a pending mix share,
                    // which menu 28 acts on.
                    for(int i = 0; i < 4; i++)
                        picks[i] = level.mixes[currentMix].samples[i];

                    tempoIndex = level.mixes[currentMix].tempo;
                    shareMixPending = true;
                    return;
                }
            }
            break;

        case 13:
            if(event == 4)
            {
                board.modal = true;
                return;
            }
            if(event == 16)
            {
                board.modal = false;
                return;
            }
            if(event == 64 && o.type == 1)
            {
                // Menu 13's confirm wipes progress and restarts the tutorial at its first step.
                resetLevel();
                setTutorial(1, 0);
                return;
            }
            break;

        case 14:
            if(handleTutorial(menu, item, event))
                return;
            // Menu 14 is handled by handleRoulette after the tutorial has seen the event.
            handleRoulette(menu, item, event);
            return;

        case 15:
            if(event == 4)
            {
                board.modal = true;
                // Menu 15 plays the mix on loop while open and stops it on leave.
                playMix(true);
                return;
            }
            if(event == 16)
            {
                board.modal = false;
                stopMusic();
                return;
            }
            if(event == 256)
            {
                if(o.id != 23 && o.id != 278 && o.id != 281)
                    break;
                // Items 23, 278 and 281 show the rating band: below 45 frame 0, below 85 frame 1,
                // otherwise 2.
                o.frame = (byte)(roulette.rating < 45 ? 0 : roulette.rating < 85 ? 1 : 2);
                o.flags |= 0x10;
                return;
            }
            if(event == 4096)
            {
                // Event 4096 measures the widest of the four score lines (items 284 to 287) and
                // stores one shared left x in each item's value. Pre-draw then places every line
                // there, so the column is centred as a block.
                int maxW = 0;
                for(int i = 0; i < board.itemCount; i++)
                {
                    Board.Item entry;
                    if((entry = board.items[i]).id >= 284 && entry.id <= 287)
                    {
                        int grade = 291 + roulette.trackScores[entry.id - 284] / 17;
                        screen.formatIntThenString(914, entry.id, i, grade);
                        int textWidth;
                        if((textWidth = screen.textWidth(914, entry.font)) > maxW)
                            maxW = textWidth;
                    }
                }

                int x = screen.screenWidth / 2 - maxW / 2;
                for(int i = 0; i < board.itemCount; i++)
                {
                    Board.Item entry;
                    if((entry = board.items[i]).id >= 284 && entry.id <= 287)
                        entry.value = x;
                }

                break;
            }
            if(event == 128)
            {
                // Text for score items: points and grade text 291 + points / 17, so 60 points pick
                // text 294.
                int points = roulette.trackScores[o.id - 284];
                int grade = 291 + points / 17;
                screen.formatIntThenString(914, o.id, points, grade);
                return;
            }
            if(event == 1024)
            {
                if(o.id >= 284 && o.id <= 287)
                {
                    o.x = (short)o.value;
                    return;
                }
                break;
            }
            if(event == 64 && o.type == 1)
            {
                if(currentMix == -1)
                {
                    // The type 1 select sets up name entry: empty for a new mix, otherwise the
                    // current name.
                    textOut[0] = 0;
                    return;
                }
                screen.copyString(textOut, level.getMixName(currentMix));
                return;
            }
            break;

        case 16:
            if(handleTutorial(menu, item, event))
                return;
            if(event == 4)
            {
                board.modal = true;
                screen.load(20);
                return;
            }
            if(event == 16)
            {
                board.modal = false;
                screen.unload(20);
                return;
            }
            if(event == 256)
            {
                if(o.type == 3)
                {
                    // Item 277 is hidden once 40 mixes exist. Other list rows carry 460 + mix
                    // index in their id; it is converted into value = mix index and id = 460, so
                    // id 463 becomes mix 3. Rows past mixCount are hidden.
                    if(o.id == 277)
                    {
                        if(level.mixCount == 40)
                            o.flags |= 6;
                    } else
                    {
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
            if(event == 4096)
            {
                // The list reopens once at the row saved when a mix was opened.
                if(savedSelection > -1)
                {
                    board.openMenuAt(savedFirstVisible, savedSelection);
                    savedSelection = -1;
                }
                holdTimer = -1000;
                return;
            }
            if(event == 8)
            {
                holdTimer += board.frameTime;
                // A navigation key (mask 8323) restarts the marquee delay, so the newly selected
                // name waits before scrolling.
                if(screen.isPressed(8323))
                {
                    holdTimer = -1000;
                    return;
                }
                break;
            }
            if(event == 1)
            {
                // Reel 0's pending hint flags, 4 and 0x10, tell menu 16 which hint to show and
                // keep its type 1 and 2 items hidden until it is done.
                int hintFlags = reels[0].flags & 0x14;
                if(o.id == -2)
                {
                    if(board.mode == 4 && hintFlags != 0)
                    {
                        if((o.flags & 4) == 4)
                        {
                            o.timer = 0;
                            // Flag 4 alone starts text 710; any 0x10 starts text 722. Starting 722
                            // also marks reel 10 as having seen its flag 4 hint.
                            startHint(hintFlags == 4 ? 710 : 722, -1);
                            if(hintLine == 722)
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
                                // Clears the pending flag and sets its finished partner (4 to 8,
                                // or 0x10 to 0x20), then saves.
                                if(hintFlags == 4)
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
                if(board.mode == 4 && hintFlags != 0)
                {
                    o.flags |= 4;
                    return;
                }
                o.flags &= ~4;
                return;
            }
            if(event == 128)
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
            if(event == 1024)
            {
                if(o.type == 3)
                {
                    int top = o.y - o.rowHeight / 2;
                    int bottom = top + screen.fontHeight + o.rowHeight;
                    // The selected row is highlighted. Other mix rows alternate between two
                    // colours by the parity of their mix index.
                    if(item == board.selectedIndex || o.id == 460)
                    {
                        int color = item == board.selectedIndex ? 47165 : (o.value & 1) == 0 ? 21657 : 6715842;
                        screen.drawRect(0, top, screen.screenWidth, (bottom - top) + 1, color, 1778262);
                    }
                    if(o.id == 460)
                    {
                        int x = 0;
                        int colW = screen.imageWidth(21) / 6 + 1;
                        screen.drawLine(30, top, 30, bottom, 1778262);
                        for(int i = 1; i <= 4; i++)
                        {
                            x = (screen.screenWidth - 9) - colW * i;
                            screen.drawLine(x, top, x, bottom, 1778262);
                        }

                        int clipW = x - 31;
                        int textWidth;
                        // Only the selected row's name scrolls. The width is measured from the mix
                        // name itself.
                        if(item == board.selectedIndex && holdTimer >= 0 && (textWidth = screen.stringWidth(level.getMixName(o.value), 0, o.font)) >= clipW)
                        {
                            int offset;
                            if((offset = holdTimer / 25) > textWidth * 2)
                                holdTimer = 0;
                            if(offset > textWidth)
                                offset -= textWidth * 2;
                            o.x -= offset;
                        }
                        screen.setClip(31, 0, clipW, 0);
                        return;
                    }
                }
                break;
            }
            if(event == 2)
            {
                if(o.id == 218)
                {
                    Board.Item focused = board.items[board.selectedIndex];
                    int mix = focused.value;
                    int colW = screen.imageWidth(20) / 3 + 1;
                    screen.drawText(219, screen.screenWidth / 4, o.y, 0xffff00, 17);
                    // Shows the focused mix's four track ratings, skipped when focus is on the row
                    // just after this item.
                    if(board.selectedIndex != item + 1)
                    {
                        for(int i = 0; i < 4; i++)
                        {
                            byte rating;
                            int frame = (rating = level.mixes[mix].trackScores[3 - i]) < 45 ? 0 : rating < 85 ? 1 : 2;
                            screen.drawFrame(20, frame, 3, (screen.screenWidth - 9) - colW * i, o.y + screen.fontHeight, 36);
                        }

                    }
                    break;
                }
                if(o.id == 460)
                {
                    screen.setClip(0, 0, 0, 0);
                    // Frame 1 of image 22 marks mixes already in the playlist.
                    int listFrame = indexInPlaylist(o.value) == -1 ? 0 : 1;
                    screen.drawFrame(22, listFrame, 2, 13, o.y + screen.fontHeight / 2, 10);
                    int mix = o.value;
                    int colW = screen.imageWidth(21) / 6 + 1;
                    for(int i = 0; i < 4; i++)
                    {
                        int frame = sampleTier(level.mixes[mix].samples[3 - i]);
                        screen.drawFrame(21, frame, 6, (screen.screenWidth - 9) - colW * i, o.y + screen.fontHeight / 2, 34);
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
            if(event == 64)
            {
                if(o.type == 3)
                {
                    if(o.id == 277)
                    {
                        // Item 277 starts a new mix with cleared editing fields.
                        resetMix();
                        return;
                    }
                    if(o.id == 460)
                    {
                        // Opening a mix records it and the list position for the return trip.
                        currentMix = o.value;
                        savedSelection = board.selectedIndex;
                        savedFirstVisible = board.firstVisible;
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
            if(event == 4)
            {
                // Menu 17: frees fonts, opens the panel, and saves the level on leave.
                releaseMenuFonts();
                menuPanel.open(this, screen, level);
                return;
            }
            if(event == 16)
            {
                menuPanel.close(screen);
                level.save(screen, reels);
                return;
            }
            if(event == 1)
            {
                if(o.type == 1)
                {
                    // The buy item is enabled only when the panel reports the price affordable.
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
                    // The other controls are hidden while reel 1's flag 4 hint is pending.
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
                // Reel 1's hint shows text 380 with image 38 loaded. When it finishes, image 38 is
                // released and reel 1's flag 4 becomes flag 8.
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
            if(event == 8)
            {
                if((reels[1].flags & 4) == 0)
                {
                    // Panel input reads keys 10895 with repeat applied, and only once the hint is
                    // done.
                    int keys = screen.pressedMask(10895, board.frameTime);
                    menuPanel.handleInput(this, screen, level, board.frameTime, keys);
                    return;
                }
                break;
            }
            if(event == 2)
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
                    // Draws label 165 and the money amount (format 351) right-aligned inside image
                    // 53.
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
            if(event == 64)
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
            if(event == 4)
            {
                board.modal = true;
                return;
            }
            if(event == 16)
            {
                board.modal = false;
                screen.saveSettings(state, 13);
                return;
            }
            if(event == 256)
            {
                if(o.id == 146)
                    return;
                break;
            }
            if(event == 64)
            {
                if(o.id == 205)
                {
                    // Menu 18 applies the sound and vibration settings at once; vibration gives a
                    // 200 ms buzz as feedback.
                    screen.soundEnabled = state[5] == 1;
                    return;
                }
                if(o.id == 207)
                {
                    screen.vibrationEnabled = state[6] == 1;
                    screen.vibrate(200);
                    board.modal = false;
                    return;
                }
            }
            break;

        case 19:
            if(event == 4)
            {
                board.modal = true;
                return;
            }
            if(event == 16)
            {
                board.modal = false;
                return;
            }
            break;

        case 20:
            if(event == 4)
            {
                board.modal = true;
                return;
            }
            if(event == 16)
            {
                board.modal = false;
                return;
            }
            if(event == 256)
            {
                if(o.type == 10)
                {
                    // The text item shows one of six texts, picked by state[14] from 0 to 5.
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
            if(event == 1 && o.id == 5)
            {
                o.flags &= ~4;
                int scroll;
                // Scroll arrows follow board.scrollFlags bits 1 and 2: no bits hide the item, 2
                // alone gives frame 1, 1 alone frame 2, and both frame 0.
                if((scroll = board.scrollFlags & 3) == 0)
                {
                    o.flags |= 4;
                    return;
                }
                if(scroll == 2)
                {
                    o.frame = 1;
                    return;
                }
                if(scroll == 1)
                {
                    o.frame = 2;
                    return;
                }
                o.frame = 0;
                return;
            }
            break;

        case 21:
            if(event == 4)
            {
                board.modal = true;
                return;
            }
            if(event == 16)
            {
                board.modal = false;
                return;
            }
            if(event == 1)
            {
                if(o.id == 5)
                {
                    o.flags &= ~4;
                    int scroll;
                    if((scroll = board.scrollFlags & 3) == 0)
                    {
                        o.flags |= 4;
                        return;
                    }
                    if(scroll == 2)
                    {
                        o.frame = 1;
                        return;
                    }
                    if(scroll == 1)
                    {
                        o.frame = 2;
                        return;
                    }
                    o.frame = 0;
                    return;
                }
                break;
            }
            if(event == 128)
            {
                // Menu 21's text items are formatted with the device information string.
                screen.formatString(914, o.id, screen.deviceInfo);
                return;
            }
            break;

        case 22:
            if(event == 4)
            {
                board.modal = true;
                // Menu 22 starts at choice 0, and keys 520 and 2052 move through choices 0 to 2
                // with wrap.
                state[14] = 0;
                return;
            }
            if(event == 16)
            {
                board.modal = false;
                return;
            }
            if(event == 8)
            {
                int choice = state[14];
                if(screen.isPressed(520))
                {
                    if(--choice < 0)
                        choice = 2;
                } else
                if(screen.isPressed(2052) && ++choice >= 3)
                    choice = 0;
                state[14] = choice;
                return;
            }
            if(event == 256)
            {
                if(o.id == 834)
                {
                    o.variant = 1;
                    return;
                }
                break;
            }
            if(event == 1)
            {
                int choice = state[14];
                if(o.id == 831)
                {
                    // Items 831 and 834 follow the choice. A change sets flag 0x10 along with the
                    // new frame.
                    if(o.frame != choice)
                    {
                        o.frame = (byte)choice;
                        o.flags |= 0x10;
                        return;
                    }
                    break;
                }
                if(o.id == 834 && o.frame != choice)
                {
                    o.frame = (byte)choice;
                    o.flags |= 0x10;
                    return;
                }
                break;
            }
            if(event == 64 && o.id == 830)
            {
                // Item 830 leads to menu 28 only when the canvas says sharing is possible; the
                // pending flag records the answer either way.
                shareGamePending = screen.canvas.canShare();
                if(shareGamePending)
                {
                    o.target = 28;
                    return;
                }
            }
            break;

        case 23:
            if(event == 4)
            {
                board.modal = true;
                return;
            }
            if(event == 16)
            {
                board.modal = false;
                return;
            }
            break;

        case 24:
            if(event == 4)
            {
                board.modal = true;
                return;
            }
            if(event == 16)
            {
                board.modal = false;
                return;
            }
            if(event == 256)
            {
                // Menu 24: the input item (flag 1) starts text entry in its own bounds with font
                // 119.
                if((o.flags & 1) == 1)
                {
                    int width = o.right - o.left;
                    int height = o.bottom - o.top;
                    beginTextEntry(o.left, o.top, width, height, 119);
                    return;
                }
                break;
            }
            if(event == 1)
            {
                // The confirm item is enabled, targeting menu 16, only once a name has been typed.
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
                    // Item 450 runs keypad input every frame, and its frame shows textMode.
                    handleTextInput(board.frameTime);
                    o.frame = (byte)textMode;
                    return;
                }
                break;
            }
            if(event == 2)
            {
                if((o.flags & 1) == 1)
                {
                    drawTextEntry();
                    return;
                }
                break;
            }
            if(event == 64 && o.type == 1 && screen.length(textBuf) > 0)
            {
                // A new mix takes the next index. selectedIndex -2 (from resetMix) appends it to
                // the playlist while there is room, and any position of 0 or more stores it there.
                if(currentMix == -1)
                    currentMix = level.mixCount++;
                if(selectedIndex == -2 && level.playlistCount < level.playlistMax)
                    selectedIndex = level.playlistCount++;
                if(selectedIndex > -1)
                    level.playlist[selectedIndex] = (byte)currentMix;
                level.createMix(screen, currentMix, textBuf);
                // When board.values[24] is 12 only the mix list is saved. Otherwise saveMix also
                // stores picks, scores, tempo and rating.
                if(board.values[24] == 12)
                    level.saveMixes(screen);
                else
                    saveMix(currentMix);
                stopMusic();
                return;
            }
            break;

        case 25:
            if(handleTutorial(menu, item, event))
                return;
            handleResults(menu, item, event);
            return;

        case 26:
            handleScore(menu, item, event);
            return;

        case 27:
            handleSummary(menu, item, event);
            return;

        case 28:
            if(event == 4)
            {
                board.modal = true;
                screen.load(20);
                return;
            }
            if(event == 16)
            {
                shareMixPending = false;
                shareGamePending = false;
                board.modal = false;
                return;
            }
            if(event == 256)
            {
                // Item 151 shows frame 1 while a share is pending.
                if(o.id == 151 && (shareMixPending || shareGamePending))
                {
                    o.frame = 1;
                    return;
                }
                break;
            }
            if(event == 64 && o.type == 1)
            {
                // Confirm shares the mix with its rating band 1 to 3, or shares the game. With
                // neither pending it quits: state[15] = 1 makes update stop running.
                if(shareMixPending)
                {
                    shareMixPending = false;
                    int rating;
                    int band = (rating = level.mixes[currentMix].score) < 45 ? 0 : rating < 85 ? 1 : 2;
                    if(screen.canvas.shareMix(level.getMixName(currentMix), picks, band + 1))
                    {
                        stopMusic();
                        return;
                    }
                    break;
                }
                if(shareGamePending)
                {
                    shareGamePending = false;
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
            if(event == 64)
            {
                // Menu 29's items set up progress directly. 454 does everything: money, rank 9,
                // all six sample tiers and seven styles, a playlist of 12, tutorial off, and reel
                // 0's hints marked done, then saves all.
                if(o.id == 454)
                {
                    level.money = 1000000;
                    level.totalEarned = level.money;
                    resetReels();
                    level.rank = 9;
                    unlockSamples(63, 3);
                    for(int i = 0; i < 7; i++)
                        level.unlockStyle(i);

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
                    // Item 455 sets rank 1, opens reel 2, ends the tutorial and marks reel 0's
                    // hints done.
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
                    for(int i = 0; i < 7; i++)
                        level.unlockStyle(i);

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

    /**
     * Always true, so menu 2 always forwards to the menu in state[0].
     */
    public final boolean hasAlpha()
    {
        return true;
    }

    /**
     * Opens the hint window on text start. With end -1 the run ends at start + partCount(start);
     * otherwise it shows start to end - 1. For example startHint(469, 471) shows 469 then 470.
     */
    public final void startHint(int start, int end)
    {
        // hintEnd first equals the old hintLine, so drawHint shows nothing while the new text is
        // being measured.
        hintEnd = hintLine;
        int stop = end;
        if(end == -1)
            stop = start + screen.partCount(start);
        scrollY = 0;
        scrollTarget = 0;
        moveState = 0;
        windowW = 104;
        windowH = screen.getFontHeight(121) * 4;
        int text = formatHint(start, 916);
        // Measures the wrapped height at the window width to decide whether scrolling is needed.
        contentHeight = screen.textHeight(text, 121, windowW);
        overflow = contentHeight > windowH;
        prepareHintIcon(start);
        hintLine = start;
        hintEnd = stop;
        board.hintActive = true;
    }

    /**
     * Handles the confirm key in a hint. Text taller than the window first scrolls to its bottom
     * and returns false; the next press moves to the next line. It returns true when the run is
     * over.
     */
    public final boolean advanceHint()
    {
        if(overflow)
        {
            // windowH - contentHeight is negative, which moves the text up by exactly its excess.
            // scrollHint then finds overflow false.
            scrollTarget = windowH - contentHeight;
            return false;
        }
        if(!musicPlaying && board.tier != 14)
            screen.stopSound();
        int next = hintLine + 1;
        // hintLine is set to hintEnd, so a finished run draws nothing. Otherwise it is replaced
        // below by next.
        hintLine = hintEnd;
        // With hintLine 469 and hintEnd 471, the first press shows 470 and the second finishes.
        if(next >= hintEnd)
        {
            moveState = -1;
            board.hintActive = false;
            // The speaker portrait is freed once the hint ends.
            if(shownSpeaker != -1)
                screen.unload(29 + shownSpeaker - 1);
            shownSpeaker = -1;
            return true;
        }
        scrollY = 0;
        scrollTarget = 0;
        moveState = 0;
        int text = formatHint(next, 916);
        contentHeight = screen.textHeight(text, 121, windowW);
        overflow = contentHeight > windowH;
        prepareHintIcon(next);
        hintLine = next;
        return false;
    }

    /**
     * Checks the pressed key against the next entry of cheatSequence. Four matches in a row open
     * menu 29, and any wrong key restarts the count.
     */
    public final boolean checkCheatKey()
    {
        if(screen.isPressed(cheatSequence[cheatProgress++]))
        {
            if(cheatProgress == 4)
            {
                cheatProgress = 0;
                // A hint left open on the map would hold the cheat menu's keys.
                board.hintActive = false;
                board.openMenu(29);
            }
            return true;
        }
        cheatProgress = 0;
        return false;
    }

    /**
     * Results after a slot round (menu 25). Enter computes rewards, progress and row values;
     * update slides the rows in; draw shows the figure, rows and rank bar.
     */
    public final void handleResults(int menu, int index, int event)
    {
        Board.Item o = board.items[index];
        if(event == 4)
        {
            board.modal = true;
            screen.load(24);
            painter.show(screen, state[7], state[8], state[9]);
            // Rows 0 to 6 start at 0 and are hidden until filled. Rows 7 to 9 are -1 and stay
            // hidden on this screen.
            for(int i = 0; i < 10; i++)
                rowValues[i] = i <= 6 ? 0 : -1;

            for(int i = 0; i < 10; i++)
            {
                // Win counts 4 to 6 add up into row 3.
                if(i >= 4 && i <= 6)
                    rowValues[3] += slotMachine.winCounts[i];
                switch(i)
                {
                case 1:
                case 2:
                case 3:
                    // Each win in counts 1 to 3 tries a reward sample with argument 10, count 6
                    // with 5, and count 9 with -1. Every success appends level.lastSample to
                    // newSamples and raises row 4.
                    for(int j = 0; j < slotMachine.winCounts[i]; j++)
                        if(level.rewardSample(this, 10))
                            newSamples[rowValues[4]++] = level.lastSample;

                    break;

                case 6:
                    for(int j = 0; j < slotMachine.winCounts[i]; j++)
                        if(level.rewardSample(this, 5))
                            newSamples[rowValues[4]++] = level.lastSample;

                    break;

                case 9:
                    for(int j = 0; j < slotMachine.winCounts[i]; j++)
                        if(level.rewardSample(this, -1))
                            newSamples[rowValues[4]++] = level.lastSample;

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
            // On reaching the target, some reels unlock whole sample tiers up to requirement 1
            // (reel 4 mask 40, reel 5 mask 4, reel 6 mask 16), and reel 10 unlocks all six tiers
            // up to 3.
            int reel = state[10];
            if(slotMachine.progress >= slotMachine.target)
            {
                if(reel == 4)
                    unlockSamples(40, 1);
                if(reel == 5)
                    unlockSamples(4, 1);
                if(reel == 6)
                    unlockSamples(16, 1);
                if(reel == 10)
                    unlockSamples(63, 3);
                // Adds the reel's rank bonus, capped at 9, then zeroes the bonus so a replay
                // cannot grant it again.
                level.rank = (byte)TextLayout.min(level.rank + reels[reel].rankBonus, 9);
                reels[reel].rankBonus = 0;
                if((reels[reel].flags & 3) == 0)
                {
                    // Progress for reels not yet in a completion state. Reel 2 is marked 2 and the
                    // cursor moves to reel 3. Reels 9 and 10 take 2 and 0x10.
                    if(reel == 2)
                    {
                        reels[reel].flags |= 2;
                        state[10]++;
                    } else
                    if(reel != 9 && reel != 10)
                    {
                        // Unless the completion hint has been seen (0x20), reels 3 and 4 take 0x10
                        // and 2.
                        if((reels[reel].flags & 0x20) == 0)
                        {
                            if(reel != 7 && reel != 8)
                            {
                                if(reel != 5 && reel != 6)
                                {
                                    reels[reel].flags |= 0x10;
                                    reels[reel].flags |= 2;
                                } else
                                {
                                    // Reels 5 and 6 take 2 below rank 5. From rank 5 all of reels
                                    // 3 to 6 move from 2 to 1. Either way 0x10 queues the
                                    // completion hint.
                                    if(level.rank < 5)
                                        reels[reel].flags |= 2;
                                    else
                                    {
                                        for(int i = 3; i <= 6; i++)
                                        {
                                            reels[i].flags &= ~2;
                                            reels[i].flags |= 1;
                                        }

                                    }
                                    reels[reel].flags |= 0x10;
                                }
                            } else
                            {
                                // Reels 7 and 8 queue their hint only at rank 7. Otherwise XOR
                                // with 15 swaps the cursor between them (7 becomes 8, 8 becomes
                                // 7), and both outcomes mark 1.
                                if(level.rank == 7)
                                    reels[reel].flags |= 0x10;
                                else
                                    state[10] ^= 0xf;
                                reels[reel].flags |= 1;
                            }
                        }
                        // Winning reels 3 to 8 then take their follow-up settings from extras[reel
                        // - 3], and row 2 shows the reel's style as text 316 + style + 1.
                        int extra = reel - 3;
                        reels[reel].price = extras[extra].price;
                        reels[reel].minRank = extras[extra].minRank;
                        reels[reel].rankBonus = extras[extra].rankBonus;
                        for(int i = 0; i < 6; i++)
                            reels[reel].targets[i] = extras[extra].targets[i];

                        reels[reel].limits[0] = extras[extra].limits[0];
                        reels[reel].limits[1] = extras[extra].limits[1];
                        reels[reel].duration = extras[extra].duration;
                        rowValues[2] = reels[reel].style + 1;
                    } else
                    {
                        reels[reel].flags |= 2;
                        reels[reel].flags |= 0x10;
                    }
                }
            }
            // Every reel 3 to 8 in a completion state unlocks the style bit of its style.
            for(int i = 3; i <= 8; i++)
                if((reels[i].flags & 3) != 0)
                    level.unlockedFlags |= 1 << reels[i].style;

            level.save(screen, reels);
            arrowFlags = 0;
            // The first row starts just off the right edge. rowIndex -1 lets the first update play
            // the result sound once.
            drawOffset.x = screen.screenWidth + 10;
            drawOffset.y = 40;
            // Row 1 changes from the old rank to the ranks gained.
            rowValues[1] = level.rank - rowValues[1];
            rowIndex = -1;
            rowTop = 30;
            rowBottom = screen.screenHeight - 18;
            return;
        }
        if(event == 16)
        {
            board.modal = false;
            painter.hide(screen);
            screen.unload(24);
            return;
        }
        if(event == 256)
        {
            // After a winning round on reel 10, the continue item leads to summary menu 27.
            if(o.type == 1 && state[10] == 10 && slotMachine.progress >= slotMachine.target)
            {
                o.target = 27;
                return;
            }
        } else
        if(event == 8)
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
                // Rows slide from the right to stopX at one pixel per 3 ms. When a row arrives,
                // the next row with a positive value starts, and rowIndex stops at 10 when none
                // remain.
                int stopX = screen.imageWidth(28) + 20;
                rows:
                {
                    if(drawOffset.x <= stopX)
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
                        drawOffset.x = approach(drawOffset.x, stopX, 3);
                    }
                }
                // Outside the tutorial, keys 1 or 128 move the rows down a line when some are
                // hidden above, and keys 2 or 8192 move them up when some are cut off below.
                if(mode == 0)
                {
                    int keys = screen.pressedMask(8323, board.frameTime);
                    if((arrowFlags & 1) == 1 && (keys == 1 || keys == 128))
                        drawOffset.y += screen.fontHeight;
                    if((arrowFlags & 2) == 2 && (keys == 2 || keys == 8192))
                    {
                        drawOffset.y -= screen.fontHeight;
                        return;
                    }
                }
            }
        } else
        if(event == 1)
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
                // Item 18's value counts up to 1000 over a second and drives the rank bar
                // animation.
                if(o.id == 18)
                {
                    o.value = TextLayout.min(o.value + board.frameTime, 1000);
                    return;
                }
                if(o.id == 5)
                {
                    // Scroll arrows follow arrowFlags like board.scrollFlags elsewhere, and the
                    // item resets its timer when it first appears.
                    if(arrowFlags == 0)
                    {
                        o.flags |= 4;
                        return;
                    }
                    if((o.flags & 4) == 4)
                    {
                        o.flags &= ~4;
                        o.timer = 0;
                    }
                    if(arrowFlags == 2)
                    {
                        o.frame = 1;
                        return;
                    }
                    if(arrowFlags == 1)
                    {
                        o.frame = 2;
                        return;
                    }
                    o.frame = 0;
                    return;
                }
            }
        } else
        if(event == 2 && o.id == 18)
        {
            painter.draw(screen, 8, 107, 8);
            if(board.mode == 4 || board.mode == 8)
                drawResults(drawOffset.x, drawOffset.y, screen.imageWidth(28) + 20);
            if(level.rank > 0 && o.x == o.left)
            {
                // The bar grows from y 68 to (9 - rank) * 7 + 5 as value rises. For rank 5 and
                // value 500, targetY is 33 and barY is (33 - 68) / 2 + 68 = 51; the clip starts
                // there, so image 19 shows from that line down.
                int targetY = (9 - level.rank) * 7 + 5;
                int barY = (targetY - 68) * o.value / 1000 + 68;
                screen.setClip(0, o.y + barY, 0, 0);
                screen.drawImage(19, o.x + 13, o.y + 6, 9);
            }
            // Redraw is requested every frame while the animation runs.
            board.needsRedraw = true;
        }
    }

    /**
     * Roulette menu 14. Leaving stops music and closes the roulette; update hands off to menu 15
     * when roulette.process returns false; event 512 on item 100 is a press; the draw and per-item
     * branches show the wheel and judgements.
     */
    public final void handleRoulette(int menu, int index, int event)
    {
        Board.Item o = board.items[index];
        if(event == 4)
        {
            releaseMenuFonts();
            board.modal = true;
            pendingJudgement = 0;
            return;
        }
        if(event == 16)
        {
            board.modal = false;
            stopMusic();
            roulette.exit(screen);
            return;
        }
        if(event == 8)
        {
            if(!roulette.process(this, screen, board.frameTime))
            {
                board.openMenu(15);
                return;
            }
        } else
        if(event == 512)
        {
            if(o.id == 100)
            {
                roulette.handlePress(this, screen);
                return;
            }
        } else
        {
            if(event == 1024)
                return;
            if(event == 2)
            {
                if(o.id == 100)
                {
                    // Images 100 to 103 form a two-by-two block with 100 at the item's corner, and
                    // the wheel is drawn over it.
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
            if(event == 1)
            {
                if(o.id == 309)
                {
                    // Item 309 is left alone in mode 1 and hidden in every other mode.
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
                        // In mode 1 item 291 shows frame activeTrack + 18 (309 + activeTrack -
                        // 291). A change restarts its animation with flag 0x10.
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
                        // In mode 2 a waiting judgement is shown as frame pendingJudgement - 291
                        // and passed to hitTrack. The item then hides after 500 ms unless a new
                        // judgement arrives.
                        if(pendingJudgement != 0)
                        {
                            o.frame = (byte)(pendingJudgement - o.id);
                            roulette.hitTrack(this, pendingJudgement);
                            o.animMode = 0;
                            o.timer = 500;
                            o.flags &= ~4;
                            o.flags |= 0x10;
                            pendingJudgement = 0;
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
                        // In mode 3, once the frame is at or past 6, it switches to an accuracy
                        // frame of accuracy * 100 / 300 / 17. Accuracy 150 gives 15000 / 300 = 50,
                        // then 50 / 17 = frame 2.
                        if(o.frame >= 297 - o.id)
                        {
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
                    // The type 1 item shows only in mode 1 while countdown is 15.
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

    /**
     * Look menu 7: edits figure, colour and shadow in state[7] to state[9], with the painter
     * showing each change at once.
     */
    public final void handleLook(int menu, int index, int event)
    {
        Board.Item o = board.items[index];
        if(event == 4)
        {
            // Figure -1 (none chosen yet) starts at figure 0.
            if(state[7] == -1)
                state[7] = 0;
            savedLook[0] = state[7];
            savedLook[1] = state[8];
            savedLook[2] = state[9];
            painter.show(screen, state[7], state[8], state[9]);
            return;
        }
        if(event == 16)
        {
            painter.hide(screen);
            screen.saveSettings(state, 13);
            return;
        }
        if(event == 8)
        {
            // Key 0x10000 picks a random look: figure 0 to 3 and sets 0 to 2.
            if(screen.isPressed(0x10000))
            {
                state[7] = screen.random(4);
                state[8] = screen.random(3);
                state[9] = screen.random(3);
                painter.update(screen, state[7], state[8], state[9]);
                return;
            }
        } else
        if(event == 256)
        {
            if(o.id == 913)
            {
                screen.copyText(913, level.playerName);
                return;
            }
        } else
        if(event == 1)
        {
            if(o.id == 13)
            {
                board.pageOffset = 0;
                return;
            }
        } else
        if(event == 1024)
        {
            if(o.id == 13)
            {
                screen.setClip(0, 0, 0, 0);
                // The item is pinned 103 pixels from the right edge. Its decorations draw
                // unclipped, then the clip is narrowed back to the item.
                o.left = (short)(screen.screenWidth - 103);
                o.x = o.left;
                screen.drawImage(116, screen.screenWidth - 8, o.y + 3, 33);
                screen.drawImage(117, o.x + 12, o.y + 17, 9);
                screen.setClip(o.x, o.y, o.width, o.height);
                return;
            }
        } else
        if(event == 2)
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
                    int figure = state[7];
                    int x = screen.screenWidth - 53;
                    int y = (o.y + screen.fontHeight) - 3;
                    screen.setFont(121);
                    // Figure text 339 + figure / 2 with number figure % 2 + 1, so figure 3 shows
                    // text 340 with 2.
                    screen.formatIntInto(914, 339 + figure / 2, figure % 2 + 1);
                    screen.drawText(914, x, y, 0xffffff, 17);
                    return;
                }
            } else
            if(o.id == 341)
            {
                if(board.mode == 4)
                {
                    int x = (screen.screenWidth - 53) - 7;
                    int y = (o.y + screen.fontHeight) - 3;
                    // Swatches are 15-pixel squares filled with the painter's current colour or
                    // shadow value.
                    screen.drawRect(x, y, 15, 15, painter.currentColor(), 0x808080);
                    return;
                }
            } else
            if(o.id == 342 && board.mode == 4)
            {
                int x = (screen.screenWidth - 53) - 7;
                int y = (o.y + screen.fontHeight) - 3;
                screen.drawRect(x, y, 15, 15, painter.currentShadow(), 0x808080);
                return;
            }
        } else
        if(event == 64)
        {
            if(o.id != 338 && o.id != 341 && o.id != 342)
            {
                // Type 2 items restore the look saved on entry.
                if(o.type == 2)
                {
                    state[7] = savedLook[0];
                    state[8] = savedLook[1];
                    state[9] = savedLook[2];
                }
            } else
            if(screen.isPressed(2572))
            {
                // Keys 2572 change the selected entry: 2052 adds one, anything else subtracts one.
                int delta = screen.isPressed(2052) ? 1 : -1;
                int entry = o.id == 338 ? 7 : o.id == 341 ? 8 : 9;
                // Wraps the choice in state[entry] within 4 figures or 3 colours.
                int count = o.id == 338 ? 4 : o.id == 341 ? 3 : 3;
                state[entry] += delta;
                if(state[entry] >= count)
                    state[entry] = 0;
                if(state[entry] < 0)
                    state[entry] = count - 1;
                painter.update(screen, state[7], state[8], state[9]);
                return;
            }
        }
    }

    /**
     * Score screen (menu 26). It shares the row layout with handleResults but grants nothing: row
     * 6 shows money plus the win without adding it, rows slide in from row 0, and the rank bar is
     * drawn at its final height.
     */
    public final void handleScore(int menu, int index, int event)
    {
        Board.Item o = board.items[index];
        if(event == 4)
        {
            board.modal = true;
            screen.load(24);
            painter.show(screen, state[7], state[8], state[9]);
            for(int i = 0; i < 10; i++)
                rowValues[i] = i <= 6 ? 0 : -1;

            rowValues[0] = slotMachine.target;
            rowValues[5] = slotMachine.totalWin;
            // Only displayed; level.money is not changed here.
            rowValues[6] = level.money + rowValues[5];
            arrowFlags = 0;
            drawOffset.x = screen.screenWidth + 10;
            drawOffset.y = 40;
            rowIndex = 0;
            rowTop = 30;
            rowBottom = screen.screenHeight - 18;
            return;
        }
        if(event == 16)
        {
            board.modal = false;
            painter.hide(screen);
            screen.unload(24);
            return;
        }
        if(event == 8)
        {
            rows:
            {
                if(board.mode == 4)
                {
                    int stopX = screen.imageWidth(28) + 20;
                    if(drawOffset.x <= stopX)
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
                        drawOffset.x = approach(drawOffset.x, stopX, 3);
                    }
                }
            }
            // Row scrolling here runs in every mode, unlike the results screen.
            int keys = screen.pressedMask(8323, board.frameTime);
            if((arrowFlags & 1) == 1 && (keys == 1 || keys == 128))
                drawOffset.y += screen.fontHeight;
            if((arrowFlags & 2) == 2 && (keys == 2 || keys == 8192))
            {
                drawOffset.y -= screen.fontHeight;
                return;
            }
        } else
        if(event == 1)
        {
            if(o.type == 10 && board.mode == 4)
            {
                o.flags &= ~4;
                return;
            }
        } else
        if(event == 2 && o.id == 18)
        {
            painter.draw(screen, 8, 107, 8);
            if(board.mode == 4 || board.mode == 8)
                drawResults(drawOffset.x, drawOffset.y, screen.imageWidth(28) + 20);
            if(level.rank > 0)
            {
                // The clip starts at (9 - rank) * 7 + 5 below the item, the end point of the
                // results screen's animated bar.
                screen.setClip(0, o.y + 5 + (9 - level.rank) * 7, 0, 0);
                screen.drawImage(19, o.x + 13, o.y + 6, 9);
            }
            board.needsRedraw = true;
        }
    }

    /**
     * Summary screen (menu 27). Rows 7 to 9 show total earnings, the best mix (which plays) and
     * the samples gained, sliding in from the left while screen effects finish.
     */
    public final void handleSummary(int menu, int index, int event)
    {
        Board.Item o = board.items[index];
        if(event == 4)
        {
            board.modal = true;
            screen.load(24);
            screen.load(20);
            painter.show(screen, state[7], state[8], state[9]);
            for(int i = 0; i < 10; i++)
                rowValues[i] = i <= 6 ? 0 : -1;

            // Rows 0 to 6 stay 0, so drawResults skips them. rowIndex 6 makes the first step show
            // row 7.
            rowValues[7] = level.totalEarned;
            rowValues[8] = level.bestMixIndex();
            rowValues[9] = level.collectNew(newSamples);
            arrowFlags = 0;
            drawOffset.x = 15;
            drawOffset.y = 70;
            rowTop = 65;
            rowBottom = screen.screenHeight - 18;
            rowIndex = 6;
            loadMix(rowValues[8]);
            return;
        }
        if(event == 16)
        {
            board.modal = false;
            stopMusic();
            screen.effects.clear();
            screen.unload(24);
            screen.unload(20);
            painter.hide(screen);
            return;
        }
        if(event == 8)
        {
            rows:
            {
                // A row is done when it reaches x 15. The next row waits until no screen effect is
                // active, then starts half a screen width off the left.
                if(drawOffset.x >= 15)
                {
                    do
                    {
                        if(rowIndex >= 10 || screen.effects.activeCount() != 0)
                            break rows;
                        rowIndex++;
                    } while(rowIndex >= 10);
                    drawOffset.x = -screen.screenWidth / 2;
                } else
                {
                    drawOffset.x = approach(drawOffset.x, 15, 3);
                }
            }
            // Effects advance every frame, and their activity gates the rows above.
            screen.effects.tick(board.frameTime);
            int keys = screen.pressedMask(8323, board.frameTime);
            if((arrowFlags & 1) == 1 && (keys == 1 || keys == 128))
                drawOffset.y += screen.getFontHeight(121);
            if((arrowFlags & 2) == 2 && (keys == 2 || keys == 8192))
            {
                drawOffset.y -= screen.getFontHeight(121);
                return;
            }
        } else
        if(event == 1)
        {
            if(o.id == 5)
            {
                if(arrowFlags == 0)
                {
                    o.flags |= 4;
                    return;
                }
                if((o.flags & 4) == 4)
                {
                    o.flags &= ~4;
                    o.timer = 0;
                }
                if(arrowFlags == 2)
                {
                    o.frame = 1;
                    return;
                }
                if(arrowFlags == 1)
                {
                    o.frame = 2;
                    return;
                }
                o.frame = 0;
                return;
            }
        } else
        if(event == 2 && o.id == 155)
        {
            screen.effects.draw(screen);
            painter.draw(screen, screen.screenWidth - 8, screen.screenHeight - 19, 32);
            if(board.mode == 4 || board.mode == 8)
                drawResults(drawOffset.x, drawOffset.y, 15);
        }
    }

    /**
     * Linear search of the playlist for mix. Returns its position, or -1 when absent.
     */
    public final int indexInPlaylist(int mix)
    {
        for(int i = 0; i < level.playlistCount; i++)
            if(level.playlist[i] == mix)
                return i;

        return -1;
    }

    /**
     * Prepares a new mix: no mix index, append-on-save marker -2, sample cursors at 0, no chosen
     * or saved samples, and tempo index 2 (115 bpm).
     */
    public final void resetMix()
    {
        currentMix = -1;
        selectedIndex = -2;
        for(int i = 0; i < 4; i++)
        {
            sampleCursors[i] = 0;
            chosenSamples[i] = -1;
            savedSamples[i] = -1;
        }

        tempoIndex = 2;
    }

    /**
     * Sets hintLine to the first text of reel's unlock hint and shows the run up to its part
     * count. Reels without a case keep whatever hintLine held.
     */
    public final void showUnlockHint(int reel)
    {
        switch(reel)
        {
        case 3:
            hintLine = 623;
            break;

        case 4:
            hintLine = 628;
            break;

        case 5:
            hintLine = 634;
            break;

        case 6:
            hintLine = 641;
            break;

        case 7:
            hintLine = 646;
            break;

        case 8:
            hintLine = 650;
            break;

        case 9:
            hintLine = 655;
            break;

        case 10:
            hintLine = 665;
            break;

        default:
            break;
        }
        startHint(hintLine, -1);
    }

    public final void showCompleteHint(int reel)
    {
        switch(reel)
        {
        case 3:
            hintLine = 666;
            break;

        case 4:
            hintLine = 670;
            break;

        // Reels 5 and 6 share a completion text that depends on rank 5, the same split
        // handleResults uses for their flags.
        case 5:
        case 6:
            if(level.rank < 5)
            {
                hintLine = 673;
                break;
            }
            hintLine = 676;
            break;

        case 7:
        case 8:
            hintLine = 680;
            break;

        case 9:
            hintLine = 699;
            break;

        case 10:
            hintLine = 702;
            break;

        default:
            break;
        }
        startHint(hintLine, -1);
    }

    /**
     * Linear search of skipNotes[1..skipNotes[0]]. With a count of 0 every note passes.
     */
    public final boolean isSkipped(int note)
    {
        for(int i = 1; i <= skipNotes[0]; i++)
            if(note == skipNotes[i])
                return true;

        return false;
    }

    /**
     * One-time setup after settings load: math tables, tempos, tier ranges, the sample requirement
     * table, fonts, each play object's assets, and the reel tables, then the saved level. Objects
     * created in load must exist before this runs.
     */
    public final void initTables()
    {
        int sin[] = {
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
        int cos[] = {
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
        // Copies both constant tables into the fields.
        for(int i = 0; i < 256; i++)
        {
            sinTable[i] = sin[i];
            cosTable[i] = cos[i];
        }

        timer = 0;
        musicPlaying = false;
        // Beats per minute for tempo indexes 0 to 3.
        tempoBpm[0] = 70;
        tempoBpm[1] = 95;
        tempoBpm[2] = 115;
        tempoBpm[3] = 140;
        tempoIndex = 2;
        // Offset and clip objects come from the canvas, so they can be made only now.
        drawOffset = screen.canvas.createDrawOffset();
        clipRect = screen.canvas.createClipRect();
        int tierSizes[] = {
            5, 6, 4, 3, 4, 3
        };
        // Accumulates the tier sizes. Tier 1 ends at 5 + 6 = 11 and the last at 25, one end per
        // sample.
        for(int i = 0; i < 6; i++)
            rangeEnds[i] = tierSizes[i] + (i > 0 ? rangeEnds[i - 1] : 0);

        // Resource 1069 holds four bytes per sample, one per track, read sample by sample into
        // slotTable[track][sample]. Without it, all requirements stay 0.
        if(screen.loadResource(1069))
        {
            for(int i = 0; i < 25; i++)
            {
                for(int j = 0; j < 4; j++)
                    slotTable[j][i] = screen.resData[screen.resOffset++];

            }

        }
        // Fonts and locked images load before the subsystems that draw with them.
        loadFonts();
        screen.effects.load(screen);
        slotMachine.loadAssets(screen);
        shop.init(screen);
        roulette.init(screen);
        level.init(screen);
        animClock = 0;
        prevAnimClock = 0;
        // No notes are skipped until a sample's text event supplies some.
        skipNotes[0] = 0;
        savedSelection = -1;
        moveState = -1;
        shareMixPending = false;
        shareGamePending = false;
        resumePending = false;
        shownSpeaker = -1;
        cheatProgress = 0;
        pendingMask = 0;
        // Keys that checkCheatKey expects in order.
        int cheatKeys[] = {
            64, 256, 16384, 4096
        };
        for(int i = 0; i < 4; i++)
            cheatSequence[i] = cheatKeys[i];

        // Twenty ints per reel: price, minimum rank, rank bonus, icon, six targets, two limits,
        // duration, style, x, y and four links.
        int reelData[] = {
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
        // Twelve ints per follow-up entry: price, minimum rank, rank bonus, six targets, two
        // limits and duration.
        int extraData[] = {
            16, 1, 0, 10, 5, 10, 5, 10, 5, 0, 
            0, 21, 12, 2, 0, 5, 20, 5, 5, 5, 
            5, 0, 0, 2, 16, 3, 0, 5, 10, 5, 
            10, 5, 10, 5, 0, 42, 12, 3, 0, 5, 
            5, 5, 20, 5, 5, 5, 0, 8, 15, 5, 
            0, 5, 5, 22, 5, 5, 5, 5, 5, 63, 
            15, 5, 0, 5, 5, 5, 5, 22, 5, 5, 
            5, 16
        };
        int reelPos = 0;
        for(int i = 0; i < 11; i++)
        {
            reelDefaults[i] = new ReelState();
            reels[i] = new ReelState();
            reelDefaults[i].position = screen.canvas.createDrawOffset();
            reels[i].position = screen.canvas.createDrawOffset();
            // Price, rank, targets, limits and duration go to reelDefaults for resetReels to
            // restore. Icon, style, position and links go straight into reels, since nothing
            // resets them.
            reelDefaults[i].price = (byte)reelData[reelPos++];
            reelDefaults[i].minRank = (byte)reelData[reelPos++];
            reelDefaults[i].rankBonus = (byte)reelData[reelPos++];
            reels[i].icon = (byte)reelData[reelPos++];
            for(int j = 0; j < 6; j++)
                reelDefaults[i].targets[j] = (byte)reelData[reelPos++];

            reelDefaults[i].limits[0] = (byte)reelData[reelPos++];
            reelDefaults[i].limits[1] = (byte)reelData[reelPos++];
            reelDefaults[i].duration = (byte)reelData[reelPos++];
            reels[i].style = (byte)reelData[reelPos++];
            reels[i].position.x = reelData[reelPos++];
            reels[i].position.y = reelData[reelPos++];
            for(int j = 0; j < 4; j++)
                reels[i].links[j] = (byte)reelData[reelPos++];

        }

        // Fills the working reels from the defaults just read.
        resetReels();
        int extraPos = 0;
        for(int i = 0; i < 6; i++)
        {
            extras[i] = new ReelState();
            extras[i].position = screen.canvas.createDrawOffset();
            extras[i].price = (byte)extraData[extraPos++];
            extras[i].minRank = (byte)extraData[extraPos++];
            extras[i].rankBonus = (byte)extraData[extraPos++];
            for(int j = 0; j < 6; j++)
                extras[i].targets[j] = (byte)extraData[extraPos++];

            extras[i].limits[0] = (byte)extraData[extraPos++];
            extras[i].limits[1] = (byte)extraData[extraPos++];
            extras[i].duration = (byte)extraData[extraPos++];
        }

        // The painter's offsets need the canvas, so init waits until now.
        painter.init();
        // With no data saved under 907, the starting mixes are built. When loadProgress fails, the
        // whole level is reset and saved.
        if(level.loadData(screen, 907) == -1)
            initLevel();
        if(!level.loadProgress(screen, reels))
            resetLevel();
    }

    public final int pickLowestSample(int tierIndex, int track, int exclude)
    {
        int lowest = 4;
        int best = 0;
        int first = 0;
        // The tier starts where the previous one ends. Tier 1, for example, covers samples 5 to
        // 10.
        if(tierIndex > 0)
            first = rangeEnds[tierIndex - 1];
        // Picks the sample in the tier with the lowest requirement, except the sample exclude. Ties keep the first
        // one, and the requirement must be under 4.
        for(int sample = first; sample < rangeEnds[tierIndex]; sample++)
            if(slotTable[track][sample] < lowest && sample != exclude)
            {
                lowest = slotTable[track][sample];
                best = sample;
            }

        // The chosen sample is unlocked on that track as a side effect.
        level.unlockSample(this, track, best);
        return best;
    }

    /**
     * Loads data 908, then fills two starting mixes with low-requirement samples. Mix 1 reuses
     * tier 0 for tracks 1 and 3 but excludes mix 0's choice there, so the two mixes differ.
     */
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

    /**
     * Full reset: level data, reel defaults, tiers 0 and 1 up to requirement 1, starting mixes,
     * and a playlist holding every mix in order, all saved.
     */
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

    /**
     * Records mask in level.sampleFlags, where bit i stands for tier i. unlockSamples(3, 1) opens
     * tiers 0 and 1 on all four tracks for samples with requirement 1 or less.
     */
    public final void unlockSamples(int mask, int limit)
    {
        level.sampleFlags |= mask;
        // Unlocks, for every tier bit set in mask, each sample whose requirement is at most limit.
        for(int i = 0; i < 6; i++)
            if((1 << i & mask) != 0)
            {
                for(int track = 0; track < 4; track++)
                {
                    int first = 0;
                    if(i > 0)
                        first = rangeEnds[i - 1];
                    for(int sample = first; sample < rangeEnds[i]; sample++)
                        if(slotTable[track][sample] <= limit)
                            level.unlockSample(this, track, sample);

                }

            }

    }

    /**
     * Restores each reel's numbers from reelDefaults and clears its flags. Reels 4 and 7 keep flag
     * 0x80, which shows their price multiplied by 100.
     */
    public final void resetReels()
    {
        for(int i = 0; i < 11; i++)
        {
            reels[i].price = reelDefaults[i].price;
            reels[i].minRank = reelDefaults[i].minRank;
            reels[i].rankBonus = reelDefaults[i].rankBonus;
            for(int j = 0; j < 6; j++)
                reels[i].targets[j] = reelDefaults[i].targets[j];

            reels[i].limits[0] = reelDefaults[i].limits[0];
            reels[i].limits[1] = reelDefaults[i].limits[1];
            reels[i].duration = reelDefaults[i].duration;
            reels[i].flags = (byte)(i != 4 && i != 7 ? 0 : 128);
        }

    }

    /**
     * Stores picks, the roulette's per-track scores, tempo, rating and grade into mix, then saves
     * mixes and the level.
     */
    public final void saveMix(int mix)
    {
        for(int i = 0; i < 4; i++)
        {
            level.mixes[mix].samples[i] = (byte)picks[i];
            level.mixes[mix].trackScores[i] = (byte)roulette.trackScores[i];
        }

        level.mixes[mix].tempo = (byte)tempoIndex;
        level.mixes[mix].score = roulette.rating;
        level.mixes[mix].grade = roulette.grade;
        level.saveMixes(screen);
        level.save(screen, reels);
    }

    /**
     * Deletes mix by shifting the later mixes down one place. Playlist entries pointing past it
     * drop by one to match; the removed position is looked up from currentMix. Deleting mix 2 of 5
     * moves mixes 3 and 4 to 2 and 3, and a playlist entry 4 becomes 3.
     */
    public final void deleteMix(int mix)
    {
        int position;
        if((position = indexInPlaylist(currentMix)) != -1)
            level.removeFromPlaylist(position);
        for(int i = 0; i < level.playlistCount; i++)
            if(level.playlist[i] > mix)
                level.playlist[i]--;

        for(int i = mix + 1; i < level.mixCount; i++)
        {
            level.mixes[i - 1].serial = level.mixes[i].serial;
            level.mixes[i - 1].tempo = level.mixes[i].tempo;
            level.mixes[i - 1].score = level.mixes[i].score;
            level.mixes[i - 1].grade = level.mixes[i].grade;
            level.mixes[i - 1].playCount = level.mixes[i].playCount;
            for(int j = 0; j < 4; j++)
            {
                level.mixes[i - 1].samples[j] = level.mixes[i].samples[j];
                level.mixes[i - 1].trackScores[j] = level.mixes[i].trackScores[j];
            }

            for(int j = 0; j < 13; j++)
                level.mixes[i - 1].name[j] = level.mixes[i].name[j];

        }

        level.mixCount--;
    }

    /**
     * Stops sound and resets the flags and clock that tick and checkReady use.
     */
    public final void stopMusic()
    {
        screen.stopSound();
        musicPlaying = false;
        timer = 0;
    }

    /**
     * Loads a saved mix's samples and tempo into picks and plays it on loop.
     */
    public final void loadMix(int mix)
    {
        for(int i = 0; i < 4; i++)
            picks[i] = level.mixes[mix].samples[i];

        tempoIndex = level.mixes[mix].tempo;
        playMix(true);
    }

    // Builds a format 1 MIDI file from the picked samples and starts playback
    public final void playMix(boolean loop)
    {
        int pos = 0;
        int trackCount = 0;
        // The file is built in place in the screen's shared sound buffer, so building a new mix
        // overwrites whatever was there.
        byte[] buffer = screen.soundBuffer;
        musicPlaying = false;
        musicLength = 0;
        loopMusic = loop;
        buffer[0] = 77;
        buffer[1] = 84;
        buffer[2] = 104;
        buffer[3] = 100;
        // Header chunk: length 6, format 1, a track count filled in at the end, and division 100.
        // copyTrack writes deltas in hundredths of a beat, so 100 ticks is one quarter note.
        writeInt(buffer, 4, 6, 4);
        writeInt(buffer, 8, 1, 2);
        writeInt(buffer, 10, 0, 2);
        writeInt(buffer, 12, 100, 2);
        pos += 14;
        // Microseconds per quarter note for the chosen tempo. For example, tempoBpm[2] = 115
        // gives 60000000 / 115 = 521739.
        int microsPerBeat = 60000000 / tempoBpm[tempoIndex];
        // copyConductor tells appendTrack to copy the first source file's tempo/conductor track
        // once. Later samples skip theirs.
        copyConductor = true;
        // Counts that conductor track ahead of time, so trackCount ends as 1 plus the number of sample
        // tracks appended.
        trackCount++;
        for(int slot = 0; slot < 4; slot++)
        {
            int length;
            // A slot adds a track only if it has a pick and appendTrack copied something. A failed
            // load or a sample without three tracks adds nothing.
            if(picks[slot] != -1 && (length = appendTrack(944 + slot * 25 + picks[slot], buffer, pos, slot, microsPerBeat, loop)) > 0)
            {
                pos += length;
                trackCount++;
            }
        }

        writeInt(buffer, 10, trackCount, 2);
        if(trackCount > 1)
        {
            // Real playback is queued only when sound is on. Otherwise musicPlaying is set at
            // once, so tick's end-of-mix handling still runs.
            if(screen.soundEnabled)
                queued = screen.playMusic(buffer, pos, loopMusic, 1);
            else
                musicPlaying = true;
        } else
        {
            // With no sample track added, music stops instead of playing an empty file.
            stopMusic();
        }
        // Restarts the playback clock that tick compares against musicLength. musicLength was
        // raised by copyTrack as the tracks were copied.
        timer = 0;
    }

    // Reads a big-endian value of count bytes
    public final int readInt(byte data[], int offset, int count)
    {
        // For example bytes 0x01 0x02 with count 2 give 258.
        int i = 0;
        int value = 0;
        while(count-- > 0) 
            value |= (data[offset + i++] & 0xff) << 8 * count;
        return value;
    }

    // Writes a big-endian value of count bytes
    public final int writeInt(byte data[], int offset, int value, int count)
    {
        // Returns the number of bytes written, so callers can add it to their position.
        int i = 0;
        while(count-- > 0) 
            data[offset + i++] = (byte)(value >> 8 * count & 0xff);
        return i;
    }

    // Writes a MIDI variable-length quantity
    public final int writeVarLen(byte data[], int offset, int value)
    {
        // For 200 the groups are 0x48 and 0x01, packed as 0x4881, and the loop writes 0x81 then
        // 0x48. A value of 0 writes one 0 byte.
        int n = 0;
        // Packs 7-bit groups in reverse order into packed, with the high bit set on every group except
        // the last. The bytes then come out most significant first.
        int packed = value & 0x7f;
        while((value >>= 7) != 0)
        {
            packed = packed << 8 | (value & 0x7f | 0x80);
        }
        do
        {
            data[offset + n++] = (byte)(packed & 0xff);
            if((packed & 0x80) == 0)
                return n;
            packed >>= 8;
        } while(true);
    }

    // Reads a MIDI variable-length quantity into out[0]
    public final int readVarLen(byte data[], int offset, int out[])
    {
        // Returns the number of bytes read. For 0x81 0x48 it reads 2 and stores (1 << 7) + 0x48 =
        // 200.
        int n = 0;
        n++;
        if(((out[0] = data[offset + 0] & 0xff) & 0x80) != 0)
        {
            out[0] &= 0x7f;
            byte b;
            // Continues while the continuation bit is set. The first byte's 7 bits are already in
            // out[0].
            do
                out[0] = (out[0] << 7) + ((b = (byte)(data[offset + n++] & 0xff)) & 0x7f);
            while((b & 0x80) != 0);
        }
        return n;
    }

    /**
     * Appends one sample to the mix. The resource must hold a three-track MIDI file: the conductor
     * track is copied once per mix, the second track is only read for its settings, and the third
     * is copied re-timed. Returns the bytes appended, or 0.
     */
    public final int appendTrack(int res, byte out[], int outPos, int slot, int microsPerBeat, boolean loop)
    {
        int length = 0;
        int outStart = outPos;
        if(screen.loadResource(res))
        {
            int pos = screen.resOffset;
            // Track count and division come from the source's header chunk at offsets 10 and 12.
            int tracks = readInt(screen.resData, pos + 10, 2);
            int division = readInt(screen.resData, pos + 12, 2);
            if(tracks != 3)
                return 0;
            pos += 14;
            // conductorEnd is the end of the first (conductor) track: its start plus 8 header bytes plus its
            // stated length.
            int conductorEnd = readInt(screen.resData, pos + 4, 4) + pos + 8;
            if(copyConductor)
            {
                while(pos < conductorEnd)
                    out[outPos++] = screen.resData[pos++];
                copyConductor = false;
            } else
            {
                pos = conductorEnd;
            }
            // Each sample starts with no skipped notes and a 20 ms minimum span unless its text
            // event sets them.
            skipNotes[0] = 0;
            minSpan = 20;
            // scanTrackMeta reads the second track and returns its end, which is where the third
            // track starts.
            int trackStart = scanTrackMeta(pos, division, slot, microsPerBeat, true);
            // Beat marks come only from the sample in the roulette's active slot.
            if(slot == roulette.activeTrack)
                buildBeatMarks(trackStart, division, microsPerBeat);
            int trackEnd;
            // The chunk length is patched once copyTrack knows the end: bytes after the 8-byte
            // chunk header.
            writeInt(out, outPos + 4, (trackEnd = copyTrack(trackStart, division, out, outPos, slot, microsPerBeat, loop)) - outPos - 8, 4);
            length = trackEnd - outStart;
        }
        return length;
    }

    /**
     * Reads ASCII decimal digits from pos until a non-digit. It returns 0 when none are present.
     */
    public final int parseNumber(byte data[], int pos)
    {
        int value = 0;
        while(data[pos] >= 48 && data[pos] <= 57) 
        {
            value = value * 10 + (data[pos] - 48);
            pos++;
        }
        return value;
    }

    /**
     * Walks one MIDI track chunk from start. With parseText it takes the skip-note list and the
     * minimum span from a text meta event. Returns the chunk's end.
     */
    public final int scanTrackMeta(int start, int division, int slot, int microsPerBeat, boolean parseText)
    {
        int runningStatus = 0;
        int pos = start;
        int end = readInt(screen.resData, pos + 4, 4) + pos + 8;
        pos += 8;
        int value[] = new int[1];
        while(pos < end)
        {
            // Each event starts with a variable-length delta, which is only skipped here.
            pos += readVarLen(screen.resData, pos, value);
            int status;
            if((status = readInt(screen.resData, pos++, 1)) == 255)
            {
                int metaType = readInt(screen.resData, pos++, 1);
                int dataStart = pos + readVarLen(screen.resData, pos, value);
                if(metaType == 1 && parseText)
                {
                    // The note count follows text 911 in the event. Each note is parsed after the
                    // next comma.
                    int textPos = screen.indexOfText(screen.resData, dataStart, 911) + screen.textLength(911);
                    skipNotes[0] = parseNumber(screen.resData, textPos);
                    for(int i = 0; i < skipNotes[0]; i++)
                    {
                        for(; screen.resData[textPos] != 44; textPos++);
                        int note = parseNumber(screen.resData, ++textPos);
                        // Duplicate notes leave their slot unchanged. isSkipped already reads the new
                        // skipNotes[0], so later slots can hold stale values.
                        if(!isSkipped(note))
                            skipNotes[i + 1] = note;
                    }

                    // minSpan follows text 912 in the same event.
                    int spanPos = screen.indexOfText(screen.resData, dataStart, 912) + screen.textLength(912);
                    minSpan = parseNumber(screen.resData, spanPos);
                }
                pos = dataStart + value[0];
                continue;
            }
            // System exclusive events carry a variable-length length, and they end running status.
            if(status >= 240)
            {
                pos = pos + readVarLen(screen.resData, pos, value) + value[0];
                runningStatus = 0;
                continue;
            }
            // A status byte sets running status and skips the first data byte. Under running
            // status, the byte just read was that first data byte.
            if(status >= 128)
            {
                runningStatus = status;
                pos++;
            }
            // Program change and channel pressure (0xC0 to 0xDF) have one data byte, already
            // consumed. Other channel messages read a second.
            if(runningStatus >= 192 && runningStatus < 224 || runningStatus == 0)
                continue;
            value[0] = readInt(screen.resData, pos++, 1);
        }
        return end;
    }

    /**
     * Builds the roulette's beat list from the active sample's third track. Each note-on that is
     * not skipped marks a beat at its time in milliseconds. A note held for at least 600 ms turns
     * its mark into type 1, adds type 2 marks every 200 ms, and gives the last one type 3. The
     * list holds at most 200 beats.
     */
    public final void buildBeatMarks(int start, int division, int microsPerBeat)
    {
        int runningStatus = 0;
        int ticks = 0;
        int heldNote = -1;
        int holdStart = 0;
        // Starting far in the past ensures the first note always makes a mark.
        int lastMark = -10000;
        roulette.beatCount = 0;
        roulette.beatIndex = 0;
        int pos = start;
        int end = readInt(screen.resData, pos + 4, 4) + pos + 8;
        pos += 8;
        int value[] = new int[1];
        while(pos < end)
        {
            pos += readVarLen(screen.resData, pos, value);
            int hundredths;
            // Converts accumulated ticks to milliseconds. The time in hundredths of a beat is
            // split into whole bars of 4 beats, beats and fractions, and each part is multiplied
            // by microsPerBeat (microseconds per beat) before dividing by 1000. This order keeps the products
            // within int range.
            int time = ((hundredths = (ticks += value[0]) * 100 / division) / 400 * 4 * microsPerBeat + hundredths / 100 % 4 * microsPerBeat + hundredths % 100 * microsPerBeat / 100) / 1000;
            int status;
            if((status = readInt(screen.resData, pos++, 1)) == 255)
            {
                pos++;
                pos = pos + readVarLen(screen.resData, pos, value) + value[0];
                continue;
            }
            if(status >= 240)
            {
                pos = pos + readVarLen(screen.resData, pos, value) + value[0];
                runningStatus = 0;
                continue;
            }
            int note = status;
            if(status >= 128)
            {
                runningStatus = status;
                note = readInt(screen.resData, pos++, 1);
            }
            if(runningStatus >= 192 && runningStatus < 224 || runningStatus == 0)
                continue;
            value[0] = readInt(screen.resData, pos++, 1);
            // Note-on with velocity above 0. A still-held note is closed first, so a new note ends
            // a long note just as a note-off would.
            if((runningStatus & 0xf0) == 144 && value[0] > 0 && !isSkipped(note))
            {
                if(heldNote != -1)
                {
                    heldNote = -1;
                    int count = roulette.beatCount;
                    if(time - holdStart >= 600)
                    {
                        roulette.beatTypes[count - 1] = 1;
                        for(holdStart = roulette.beatTimes[count - 1] + 200; holdStart < time - 200 && roulette.beatCount < 200; holdStart += 200)
                        {
                            roulette.beatTimes[count] = holdStart;
                            roulette.beatTypes[count++] = 2;
                            roulette.beatCount++;
                        }

                        roulette.beatTypes[count - 1] = 3;
                        lastMark = time - 200;
                        if(roulette.beatCount >= 200)
                            return;
                    }
                }
                int count;
                int newCount = count = roulette.beatCount;
                // Marks at least minSpan apart start a hold. A mark is recorded only when more
                // than 50 ms have passed. Otherwise the hold begins at the previous mark.
                if(time - lastMark >= minSpan)
                {
                    if(time - lastMark > 50)
                    {
                        roulette.beatTimes[newCount] = time;
                        roulette.beatTypes[newCount++] = 0;
                        lastMark = time;
                    }
                    if(heldNote == -1)
                    {
                        heldNote = note;
                        holdStart = lastMark;
                    }
                }
                if(count != newCount)
                {
                    roulette.beatCount++;
                    if(roulette.beatCount >= 200)
                        return;
                }
                continue;
            }
            // Continues unless this is the held note ending (note-off, or note-on with velocity 0)
            // and not a skipped note.
            if(((runningStatus & 0xf0) != 144 || value[0] != 0) && (runningStatus & 0xf0) != 128 || isSkipped(note) || note != heldNote)
                continue;
            heldNote = -1;
            int count = roulette.beatCount;
            if(time - holdStart < 600)
                continue;
            // For a 1000 ms hold starting at mark 2000, fillers land at 2200 to 2600 (under 2800).
            // The last filler at 2600 becomes type 3 and lastMark 2600.
            roulette.beatTypes[count - 1] = 1;
            for(holdStart = roulette.beatTimes[count - 1] + 200; holdStart < time - 200 && roulette.beatCount < 200; holdStart += 200)
            {
                roulette.beatTimes[count] = holdStart;
                roulette.beatTypes[count++] = 2;
                roulette.beatCount++;
            }

            roulette.beatTypes[count - 1] = 3;
            lastMark = holdStart - 200;
            if(roulette.beatCount >= 200)
                break;
        }
    }

    /**
     * Copies one track chunk into out: header bytes, then events with deltas rewritten in
     * hundredths of a beat (division 100), tempo events replaced with the chosen tempo, and
     * note-on velocities set. An end-of-track event closes it. Returns the new output end.
     */
    public final int copyTrack(int start, int division, byte out[], int outStart, int slot, int microsPerBeat, boolean loop)
    {
        int pos = start;
        int end = readInt(screen.resData, pos + 4, 4) + pos + 8;
        int outPos = outStart;
        for(int i = 0; i < 8; i++)
            out[outPos++] = screen.resData[pos++];

        int runningStatus = 0;
        int ticks = 0;
        int lastHundredths = 0;
        int value[] = new int[1];
        while(pos < end)
        {
            pos += readVarLen(screen.resData, pos, value);
            int hundredths;
            int time;
            // The same tick-to-milliseconds conversion as buildBeatMarks, using microsPerBeat.
            if((time = ((hundredths = (ticks += value[0]) * 100 / division) / 400 * 4 * microsPerBeat + hundredths / 100 % 4 * microsPerBeat + hundredths % 100 * microsPerBeat / 100) / 1000) > musicLength)
                musicLength = time;
            // Deltas become differences of hundredths. Rounding happens on the running total, not
            // per event, so it never accumulates.
            outPos += writeVarLen(out, outPos, hundredths - lastHundredths);
            lastHundredths = hundredths;
            int status = readInt(screen.resData, pos, 1);
            out[outPos++] = screen.resData[pos++];
            if(status == 255)
            {
                int metaType = readInt(screen.resData, pos, 1);
                out[outPos++] = screen.resData[pos++];
                int remaining = readVarLen(screen.resData, pos, value) + value[0];
                // A set-tempo meta event (type 0x51) is replaced by a 3-byte tempo for
                // tempoBpm[tempoIndex]. remaining covers both the length field and the data being
                // skipped.
                if(metaType == 81)
                {
                    for(; remaining-- > 0; pos++);
                    int tempo = 60000000 / tempoBpm[tempoIndex];
                    out[outPos++] = 3;
                    outPos += writeInt(out, outPos, tempo, 3);
                } else
                {
                    // Other meta events are copied with their length field and data unchanged.
                    for(; remaining-- > 0;)
                        out[outPos++] = screen.resData[pos++];

                }
                runningStatus = 0;
                continue;
            }
            if(status >= 240)
            {
                int remaining = readVarLen(screen.resData, pos, value) + value[0];
                for(; remaining-- > 0;)
                    out[outPos++] = screen.resData[pos++];

                runningStatus = 0;
                continue;
            }
            if(status >= 128)
            {
                runningStatus = status;
                out[outPos++] = screen.resData[pos++];
            }
            if(runningStatus >= 192 && runningStatus < 224 || runningStatus == 0)
                continue;
            value[0] = readInt(screen.resData, pos++, 1);
            // The active track plays at full velocity. When loop is false, other tracks drop to
            // 63.
            if((runningStatus & 0xf0) == 144 && value[0] > 0)
                if(!loop && slot != roulette.activeTrack)
                    value[0] = 63;
                else
                    value[0] = 127;
            outPos += writeInt(out, outPos, value[0], 1);
        }
        // Delta 0 followed by the end-of-track meta event (0xFF 0x2F 0x00).
        out[outPos++] = 0;
        out[outPos++] = -1;
        out[outPos++] = 47;
        out[outPos++] = 0;
        return outPos;
    }

    // Moves value toward target by the elapsed time divided by period
    public final int approach(int value, int target, int period)
    {
        // Period is floored at 1. delta counts the period boundaries between prevAnimClock and
        // animClock, so at period 3 a clock going from 100 to 116 moves the value 38 - 33 = 5. The
        // result never passes target.
        int divisor = TextLayout.max(period, 1);
        int delta = animClock / divisor - prevAnimClock / divisor;
        if(value < target)
            value = TextLayout.min(value + delta, target);
        else
        if(value > target)
            value = TextLayout.max(value - delta, target);
        return value;
    }

    /**
     * Tier of a sample from rangeEnds: sample 12 is tier 2 (11 to 14). Values of 25 or more count
     * as tier 5, and negative values as tier 0.
     */
    public final int sampleTier(int sample)
    {
        for(int i = 0; i < 6; i++)
            if(sample < rangeEnds[i])
                return i;

        return 5;
    }

    // find character from key 
    public final int keyToChar(int keys)
    {
        int digit = 0;
        int firstLetter = 0;
        int lastLetter = 0;
        // Keys 0x20 and 0x40 give '0' and '1'. Keys 0x80 to 0x4000 each cycle through their
        // letters and then their digit, as on a phone keypad ('a' to 'c' then '2' on 0x80, 'w' to
        // 'z' then '9' on 0x4000). Key 0x10000 gives a space. Other keys return 0.
        if((keys & 0x20) == 32)
            return 48;
        if((keys & 0x40) == 64)
            return 49;
        if((keys & 0x80) == 128)
        {
            firstLetter = 97;
            lastLetter = 99;
            digit = 50;
        } else
        if((keys & 0x100) == 256)
        {
            firstLetter = 100;
            lastLetter = 102;
            digit = 51;
        } else
        if((keys & 0x200) == 512)
        {
            firstLetter = 103;
            lastLetter = 105;
            digit = 52;
        } else
        if((keys & 0x400) == 1024)
        {
            firstLetter = 106;
            lastLetter = 108;
            digit = 53;
        } else
        if((keys & 0x800) == 2048)
        {
            firstLetter = 109;
            lastLetter = 111;
            digit = 54;
        } else
        if((keys & 0x1000) == 4096)
        {
            firstLetter = 112;
            lastLetter = 115;
            digit = 55;
        } else
        if((keys & 0x2000) == 8192)
        {
            firstLetter = 116;
            lastLetter = 118;
            digit = 56;
        } else
        if((keys & 0x4000) == 16384)
        {
            firstLetter = 119;
            lastLetter = 122;
            digit = 57;
        } else
        if((keys & 0x10000) == 65536)
            return 32;
        int ch = 0;
        if(digit != 0)
        {
            if(textMode == 3)
                return digit;
            // The previous character is lower-cased (bit 0x20) when above '9', so cycling works on
            // capitals too.
            int prev = lastChar > 57 ? lastChar | 0x20 : lastChar;
            int sameKey;
            // A repeat of the same key steps to the next letter, or from the last letter to the
            // digit. After the digit, or with a new key, it starts at the first letter. Pressing
            // 0x80 five times gives a, b, c, 2, a.
            if((sameKey = keys == lastKey ? 1 : 0) != 0 && prev == lastLetter)
                ch = digit;
            else
            if(sameKey != 0 && prev != digit)
                ch = prev + 1;
            else
                ch = firstLetter;
            // Capitals in mode 2 always, and in mode 0 at the start or after a space. Subtracting
            // 32 gives the ASCII capital; digits are never changed.
            if(ch != digit && (textMode == 2 || textMode == 0 && (caretIndex == 0 || textBuf[caretIndex - 1] == 32)))
                ch -= 32;
        }
        return ch;
    }

    // Tutorial handling; returns true when the tutorial consumed the event
    public final boolean handleTutorial(int menu, int itemIndex, int event)
    {
        if(mode == 0)
            return false;
        // On the map, keys during the tutorial go to the cheat check here, because the map's own
        // update branch is not reached while the tutorial takes the event.
        if(menu == 8 && event == 8 && screen.isPressed(-1) && checkCheatKey())
            return true;
        Board.Item o = board.items[itemIndex];
        switch(mode)
        {
        // Mode 1 runs the first map tutorial (menu 8) through subModes 0 to 7.
        case 1:
            if(menu != 8)
                return false;
            if(subMode == 0)
            {
                // Step 0 clears textOut, builds the starting mixes, and keeps reel 2 locked at
                // rank 1. Later modes set its minimum rank back to 0.
                if(event == 4)
                {
                    textOut[0] = 0;
                    initLevel();
                    reels[2].minRank = 1;
                    return false;
                }
                if(event == 256)
                {
                    // Controls are hidden and item 175 shown, and reel rows are labelled as the
                    // map itself would label them.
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
                if(event == 8)
                {
                    Board.Item selectedItem = board.items[board.selectedIndex];
                    state[10] = selectedItem.value;
                    // The first update moves to step 1.
                    subMode++;
                } else
                if(event == 1024 && o.id == 175)
                {
                    // Pre-draw gives item 175 a black band of about two lines around it.
                    int half = screen.getFontHeight(o.font) / 2;
                    screen.drawRect(0, o.y - half - 5, screen.screenWidth, half * 4 + 11, 0, 0);
                }
                // Returning true keeps the map's normal handling from running during this step.
                return true;
            }
            if(subMode == 1)
            {
                if(event == 1)
                {
                    if(o.id == 175)
                        o.flags |= 4;
                    else
                    if(o.id == -2)
                        if((o.flags & 4) == 4)
                        {
                            // Step 1 shows texts 469 and 470. Once they finish it opens text 471
                            // with a 100 by 20 name box below the window's middle and moves to
                            // step 2.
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
                if(event == 8)
                {
                    Board.Item selectedItem = board.items[board.selectedIndex];
                    state[10] = selectedItem.value;
                } else
                if(event == 2 && o.id == -2)
                    drawHint(o.x, o.y, o.left);
                return true;
            }
            if(subMode == 2)
            {
                if(event == 1)
                {
                    if(o.id == -2)
                    {
                        handleTextInput(board.frameTime);
                        if(screen.isPressed(1040))
                        {
                            // The name is taken only when not empty. Confirm with an empty name
                            // does not advance the hint.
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
                if(event == 8)
                {
                    Board.Item selectedItem = board.items[board.selectedIndex];
                    state[10] = selectedItem.value;
                } else
                if(event == 2 && o.id == -2)
                {
                    drawHint(o.x, o.y, o.left);
                    // Shows the entry mode label at the box's right end, then the box and the
                    // text.
                    screen.drawText(450 + textMode, clipRect.x + clipRect.width, clipRect.y, 0xffff00, 36);
                    screen.drawRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height, 0, 0xffffff);
                    drawTextEntry();
                }
                return true;
            }
            if(subMode == 3)
            {
                if(event == 1)
                {
                    if(o.id == -2)
                        if(screen.isPressed(1040))
                        {
                            if(advanceHint())
                            {
                                subMode++;
                                // Step 3 finishes by opening the look menu (7) and moving to step
                                // 4.
                                board.openMenu(7);
                            }
                        } else
                        {
                            scrollHint();
                        }
                } else
                if(event == 8)
                {
                    Board.Item selectedItem = board.items[board.selectedIndex];
                    state[10] = selectedItem.value;
                } else
                if(event == 2 && o.id == -2)
                    drawHint(o.x, o.y, o.left);
                return true;
            }
            if(subMode == 4)
            {
                // The map's leave event on the way to menu 7 advances to step 5 and saves it.
                // Returning false lets the normal leave run.
                if(event == 16)
                {
                    subMode++;
                    setTutorial(mode, subMode);
                    return false;
                }
                break;
            }
            if(subMode == 5)
            {
                if(event == 4)
                    return false;
                if(event == 256)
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
                if(event == 8)
                {
                    Board.Item selectedItem = board.items[board.selectedIndex];
                    state[10] = selectedItem.value;
                } else
                if(event == 1)
                {
                    if(o.id == -2)
                        if((o.flags & 4) == 4)
                        {
                            // Step 5 shows texts 475 to 477, then 478 to its part count, and moves
                            // to step 6.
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
                if(event == 2 && o.id == -2)
                    drawHint(o.x, o.y, o.left);
                return true;
            }
            if(subMode == 6)
            {
                if(event == 16)
                    return false;
                if(event == 8)
                {
                    Board.Item selectedItem = board.items[board.selectedIndex];
                    state[10] = selectedItem.value;
                } else
                if(event == 1)
                {
                    if(o.id == -2)
                        if(screen.isPressed(1040))
                        {
                            if(advanceHint())
                            {
                                // Finishing step 6 saves step 7, from which the player picks a
                                // reel.
                                o.flags |= 4;
                                subMode++;
                                setTutorial(mode, subMode);
                            }
                        } else
                        {
                            scrollHint();
                        }
                } else
                if(event == 2 && o.id == -2)
                    drawHint(o.x, o.y, o.left);
                return true;
            }
            if(subMode == 7)
            {
                if(event == 16)
                {
                    // At step 7, leaving for the shop (menu 11) starts mode 2.
                    if(board.nextMenu == 11)
                        setTutorial(2, 0);
                    break;
                }
                if(event == 1)
                {
                    if(o.type == 2)
                        o.flags &= ~4;
                    break;
                }
                if(event == 64 && o.type == 1)
                {
                    state[12] = board.selectedIndex;
                    state[11] = board.firstVisible;
                    // Reel 0 leads to the shop (11) rather than its usual menu 16. Reel 1 still
                    // goes to 17.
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
            // Mode 2 runs in the shop (menu 11). Returning to the map puts the tutorial back at
            // mode 1, step 7.
            if(menu != 11)
            {
                if(menu == 8)
                    setTutorial(1, 7);
                return false;
            }
            if(event == 4)
            {
                // Entering at step 0 or 1 restarts at 0 with an empty mix. Entering at step 3 goes
                // back to 2 and forgets the compared picks.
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
                    for(int i = 0; i < 4; i++)
                        lastPicks[i] = -1;

                    break;

                default:
                    break;
                }
                break;
            }
            if(event == 16)
            {
                if(board.nextMenu == 14)
                    setTutorial(3, 0);
                break;
            }
            if(event == 8)
            {
                // Outside step 2 keys are cleared, so the shop ignores input while hints run.
                if(subMode != 2)
                    screen.resetKeys();
                break;
            }
            if(event == 1)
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
                            // At step 2, once the shop animation settles (frame 15), a new hint
                            // starts when no slot's pick equals its entry in lastPicks. It is text
                            // 488 straight after the 482 run, otherwise 493, and the step becomes
                            // 3.
                            if(subMode == 2 && shop.animFrame == 15)
                            {
                                int match = 0;
                                int i = 0;
                                for(; i < 4 && match == 0; i++)
                                    match = picks[i] == lastPicks[i] ? 1 : 0;

                                if(match == 0)
                                {
                                    for(int j = 0; j < 4; j++)
                                        lastPicks[j] = picks[j];

                                    o.flags &= ~4;
                                    if(hintEnd != 488)
                                        hintLine = 493;
                                    startHint(hintLine, -1);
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
                                // Finishing 479-480 updates the shop once, shows 481 and moves to
                                // step 1. Finishing 481 shows 482 to 487. Finishing that run
                                // (hintLine 488) clears lastPicks and moves to step 2. Any other
                                // finish returns from step 3 to 2.
                                if(hintEnd == 481)
                                {
                                    shop.update(this, screen, level, board.frameTime);
                                    startHint(481, 482);
                                    subMode++;
                                    break;
                                }
                                if(hintEnd == 482)
                                {
                                    startHint(482, 488);
                                    break;
                                }
                                if(hintLine == 488)
                                {
                                    for(int i = 0; i < 4; i++)
                                        lastPicks[i] = -1;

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
                // Outside step 2 the shop's controls stay hidden. At step 2 type 2 items appear.
                if(subMode != 2)
                {
                    o.flags |= 4;
                    return true;
                }
                if(o.type == 2)
                    o.flags &= ~4;
                break;
            }
            if(event == 2 && o.id == -2)
                drawHint(o.x, o.y, o.left);
            break;

        case 3:
            // Mode 3 covers the roulette (14) and mix list (16). Reaching the map after step 3
            // starts mode 4 and opens reel 2; reaching it earlier returns to mode 1, step 7.
            if(menu != 14 && menu != 16)
            {
                if(menu == 8)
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
            if(event == 4)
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
            if(event == 16)
            {
                if(subMode == 3)
                    setTutorial(4, 0);
                break;
            }
            if(event == 8)
            {
                if(subMode == 0)
                    return true;
                // At step 1, while the countdown runs, the music clock is held at -2000 and the
                // hint marked active once. checkReady ignores negative timers.
                if(subMode == 1 && roulette.countdown != 0 && timer > -2000)
                {
                    timer = -2000;
                    board.hintActive = true;
                    return true;
                }
                break;
            }
            if(event == 1)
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
                                    // Step 1's hint (497 to 505) starts only once step 1's update
                                    // has marked the hint active.
                                    startHint(497, 506);
                                    o.timer = 0;
                                }
                                break;
                            }
                            if(subMode == 2 && menu == 16)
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
                                // Finishing step 1 starts the roulette round: 2000 ms delay, mode
                                // 1, and a non-looping mix where non-active tracks play at
                                // velocity 63.
                                if(subMode == 1)
                                {
                                    roulette.delay = 2000;
                                    roulette.mode = 1;
                                    playMix(false);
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
                // Other items hide while a hint is active. On menu 16 the type 1 item also hides
                // while rows 8 or 9 are selected, and selecting those rows is blocked.
                if(board.hintActive)
                {
                    o.flags |= 4;
                } else
                {
                    if(subMode >= 2)
                        o.flags &= ~4;
                    if(menu == 16 && o.type == 1 && (board.selectedIndex == 8 || board.selectedIndex == 9))
                        o.flags |= 4;
                }
                return true;
            }
            if(event == 2)
            {
                if(o.id == -2)
                    drawHint(o.x, o.y, o.left);
                break;
            }
            if(event == 64 && menu == 16 && o.type == 3 && (board.selectedIndex == 8 || board.selectedIndex == 9))
            {
                o.target = 0;
                return true;
            }
            break;

        case 4:
            // Mode 4 covers the map, the slot stage and results. Reaching menu 16 returns to mode
            // 3, step 3.
            if(menu != 8 && menu != 10 && menu != 25)
            {
                if(menu == 16)
                    setTutorial(3, 3);
                return false;
            }
            if(event == 4)
            {
                if(menu == 8)
                {
                    // Re-entering the map at step 9 ends the tutorial. Otherwise mode 4 restarts
                    // at step 0 with reel 2 open.
                    if(subMode == 9)
                    {
                        setTutorial(0, 0);
                        return false;
                    }
                    subMode = 0;
                    reels[2].minRank = 0;
                    break;
                }
                // Re-entering the slot stage resumes at a safe step: 3 drops back to 2, 5 re-arms
                // its hint from 523 unless it got past 527, and 6 restores the saved picks. Each
                // of these sets machine state 2.
                if(menu == 10)
                    switch(subMode)
                    {
                    case 3:
                        subMode = 2;
                        break;

                    case 5:
                        if(hintLine < 527)
                        {
                            hintLine = 523;
                            board.hintActive = true;
                        }
                        slotMachine.state = 2;
                        break;

                    case 6:
                        for(int i = 0; i < 4; i++)
                            picks[i] = lastPicks[i];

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
            if(event == 16)
                break;
            if(subMode == 0)
            {
                // Step 0 advances when reel 2 is selected on the map.
                if(event == 64 && o.type == 1 && state[10] == 2)
                {
                    subMode++;
                    return true;
                }
                break;
            }
            if(subMode == 1)
            {
                if(event == 1)
                {
                    if(o.type == 1 || o.type == 2)
                    {
                        o.flags |= 4;
                        return true;
                    }
                    if(o.id == -2)
                        if((o.flags & 4) == 4)
                        {
                            // Step 1 shows 510-511 on the map, then opens the slot stage at step
                            // 2.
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
                if(event == 2)
                {
                    if(o.id == -2)
                        drawHint(o.x, o.y, o.left);
                } else
                if(event == 8)
                {
                    Board.Item selectedItem = board.items[board.selectedIndex];
                    state[10] = selectedItem.value;
                }
                return true;
            }
            if(subMode == 2)
            {
                if(event == 1)
                {
                    if(o.type != 1 && o.type != 2)
                    {
                        if(o.id == -2)
                        {
                            if((o.flags & 4) == 4)
                            {
                                // Each slot step stops the machine (state 0) and clears its ticker
                                // while its hint shows, and sets state 1 or 2 again when the hint
                                // ends. Steps 3 to 7 wait for slotMachine.hudSettled before
                                // starting.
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
                if(event == 2 && o.id == -2)
                    drawHint(o.x, o.y, o.left);
                break;
            }
            if(subMode == 3)
            {
                if(event == 1)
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
                if(event == 2 && o.id == -2)
                    drawHint(o.x, o.y, o.left);
                break;
            }
            if(subMode == 4)
            {
                if(event == 1)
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
                if(event == 2)
                {
                    if(o.id == -2)
                        drawHint(o.x, o.y, o.left);
                    break;
                }
                if(event == 64 && o.type == 1)
                {
                    board.hintActive = true;
                    // At step 4 the chosen playlist mix is loaded into picks. Any sample above
                    // tier 0 consumes the select; an all tier 0 mix is saved to lastPicks and
                    // reaches step 5.
                    currentMix = level.playlist[selectedIndex];
                    level.copySamples(currentMix, picks);
                    for(int i = 0; i < 4; i++)
                        if(sampleTier(picks[i]) != 0)
                            return true;

                    for(int i = 0; i < 4; i++)
                        lastPicks[i] = picks[i];

                    subMode++;
                }
                break;
            }
            if(subMode == 5)
            {
                if(event == 1)
                {
                    if(o.type != 1 && o.type != 2)
                    {
                        if(o.id == -2)
                        {
                            if((o.flags & 4) == 4)
                            {
                                if(board.hintActive && slotMachine.hudSettled)
                                {
                                    if(hintLine <= 523 && slotMachine.messageCount > 0)
                                        return false;
                                    if(hintLine <= 523)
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
                                    if(hintEnd == 528)
                                        hintEnd = 527;
                                    startHint(hintEnd, -1);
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
                if(event == 2)
                {
                    if(o.id == -2)
                        drawHint(o.x, o.y, o.left);
                    break;
                }
                // At step 5 an unused mix advances only when it has exactly two tier 0 and two
                // tier 1 samples. The select is always consumed.
                if(event == 64 && o.type == 1 && slotMachine.usedItems[selectedIndex] == 0)
                {
                    // Both counters start at 2 and drop per matching sample, so 0 and 0 means
                    // exactly two of each.
                    int lowestLeft = 2;
                    int secondLeft = 2;
                    board.hintActive = true;
                    currentMix = level.playlist[selectedIndex];
                    level.copySamples(currentMix, picks);
                    for(int i = 0; i < 4; i++)
                    {
                        int pickTier;
                        if((pickTier = sampleTier(picks[i])) == 0)
                            lowestLeft--;
                        if(pickTier == 1)
                            secondLeft--;
                    }

                    if(lowestLeft == 0 && secondLeft == 0)
                        subMode++;
                    return true;
                }
                break;
            }
            if(subMode == 6)
            {
                if(event == 1)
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
                if(event == 2 && o.id == -2)
                    drawHint(o.x, o.y, o.left);
                break;
            }
            if(subMode == 7)
            {
                if(event == 1)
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
                if(event == 2 && o.id == -2)
                    drawHint(o.x, o.y, o.left);
                break;
            }
            if(subMode >= 8 && menu == 25)
            {
                if(event == 1)
                {
                    if(o.id == -2)
                    {
                        board.hintActive = true;
                        if((o.flags & 4) == 4)
                        {
                            // On results, text 536 starts once every row has slid in (rowIndex 10)
                            // and step 9 is saved. Finishing it ends the tutorial.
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
                if(event == 2 && o.id == -2)
                    drawHint(o.x, o.y, o.left);
            }
            break;

        default:
            break;
        }
        return false;
    }

    /**
     * Keys 129 scroll up one line of font 121 until scrollTarget is back at 0. Keys 8194 scroll
     * down while text remains below. overflow is then recomputed from the new target.
     */
    public final void scrollHint()
    {
        if(screen.isHeld(129))
        {
            if(scrollTarget < 0)
                scrollTarget += screen.getFontHeight(121);
        } else
        if(screen.isHeld(8194) && overflow)
            scrollTarget -= screen.getFontHeight(121);
        overflow = scrollTarget + contentHeight > windowH;
        if(moveState == 1)
            moveState = -1;
    }

    /**
     * Returns the text id to draw. Listed ids are formatted into dest with the player name; others
     * with the chosen reel's price, times 100 for reels with flag 0x80. Any other id is returned
     * unchanged.
     */
    public final int formatHint(int text, int dest)
    {
        if(text == 472 || text == 542 || text == 543 || text == 629 || text == 548 || text == 553 || text == 637 || text == 556 || text == 560 || text == 562 || text == 565 || text == 677 || text == 679 || text == 650 || text == 581 || text == 586 || text == 663 || text == 590 || text == 706 || text == 600)
        {
            screen.formatString(dest, text, level.playerName);
            text = dest;
        }
        if(text == 540 || text == 601 || text == 605 || text == 549 || text == 613 || text == 563 || text == 557 || text == 609 || text == 574 || text == 617 || text == 582 || text == 620 || text == 587 || text == 596)
        {
            int reelIndex = state[10];
            if((reels[reelIndex].flags & 0x80) == 128)
                screen.formatIntInto(dest, text, reels[reelIndex].price * 100);
            else
                screen.formatIntInto(dest, text, reels[reelIndex].price);
            text = dest;
        }
        return text;
    }

    /**
     * Prepares images for a hint line. Listed texts need the player figure shown. The first byte
     * of the text's data minus 11 gives the speaker; for speakers other than 0 the portrait, image
     * 29 + speaker - 1, is loaded and any earlier portrait unloaded.
     */
    public final void prepareHintIcon(int text)
    {
        screen.counter++;
        if((text == 380 || text == 710 || text == 475 || text == 510 || text == 512 || text == 541 || text == 548 || text == 568 || text == 578 || text == 593 || text == 623 || text == 628 || text == 634 || text == 641 || text == 655 || text == 665 || text == 673 || text == 676 || text == 680 || text == 699 || text == 702) && !painter.ready)
            painter.show(screen, state[7], state[8], state[9]);
        int speaker;
        if((speaker = screen.textData[screen.textOffsets[text]] - 11) != 0)
        {
            if(speaker != shownSpeaker)
            {
                if(shownSpeaker != -1)
                    screen.unload(29 + shownSpeaker - 1);
                shownSpeaker = speaker;
            }
            screen.load(29 + speaker - 1);
        }
        screen.counter--;
    }

    /**
     * Draws the hint panel: a 100-pixel band, the speaker's name, the text box sliding in and the
     * portrait, with up and down arrows when text is scrolled or cut off. On tiers 10 and 17 the
     * panel sits at y 20; elsewhere it sits 50 above the middle.
     */
    public final void drawHint(int x, int y, int left)
    {
        if(hintLine == hintEnd)
            return;
        int targetX = 0;
        int top = board.tier != 10 && board.tier != 17 ? screen.screenHeight / 2 - 50 : 20;
        screen.drawRect(0, top, screen.screenWidth, 100, 2171970, 0xffffff);
        int speaker = screen.textData[screen.textOffsets[hintLine + 0]] - 11;
        nextSpeaker = screen.textData[screen.textOffsets[hintLine + 1]] - 11;
        int nameText = 176 + speaker;
        screen.setFont(120);
        // Speaker 0 is the player: the name comes from level.playerName and the portrait is the
        // painter figure. Other speakers use text 176 + speaker and their image.
        if(speaker == 0)
        {
            screen.copyText(913, level.playerName);
            nameText = 913;
        }
        screen.setClip(0, 0, 160, 0);
        screen.drawText(nameText, 6, top + 9, 0xffff00, 10);
        screen.setClip(0, 0, 0, 0);
        // On a speaker change the box and portrait restart from opposite off-screen sides: the
        // player's box from the left with the portrait from the right, and the reverse for others.
        if(speaker != lastSpeaker)
        {
            if(speaker == 0)
            {
                slideX = -screen.screenWidth;
                portraitX = screen.screenWidth * 2;
            } else
            {
                slideX = screen.screenWidth;
                portraitX = -screen.screenWidth;
            }
            lastSpeaker = speaker;
        }
        int text = formatHint(hintLine, 913);
        if(moveState == 0)
            moveState = 1;
        top += 20;
        screen.setFont(120);
        if(speaker == 0)
        {
            targetX += 5;
            screen.drawText(187, 15, top + 71, 0xffff00, 10);
        } else
        {
            targetX += 47;
            screen.drawText(187, 72, top + 71, 0xffff00, 10);
        }
        if(speaker == 0)
        {
            // Portraits move one pixel per millisecond to their rest position: near the right edge
            // for the player, x 3 for others.
            portraitX = approach(portraitX, screen.screenWidth - 28, 1);
            painter.draw(screen, portraitX, top + 76, 16);
        } else
        {
            portraitX = approach(portraitX, 3, 1);
            screen.drawImage(29 + speaker - 1, portraitX, top + 76, 12);
        }
        slideX = approach(slideX, targetX, 1);
        // Scrolling eases at one pixel per 6 ms.
        scrollY = approach(scrollY, scrollTarget, 6);
        screen.drawRect(slideX, top, 124, 65, 0, 0xffffff);
        screen.setFont(121);
        // The clip makes the window show only windowW by windowH of the text, offset by scrollY.
        screen.setClip(slideX + (speaker == 0 ? 6 : 8), top + 3, windowW, windowH);
        screen.drawText(text, slideX + (speaker == 0 ? 6 : 8), top + 3 + scrollY, 0xffffff, 255, 9, windowW);
        screen.setClip(0, 0, 0, 0);
        if(scrollY < 0)
            screen.drawFrame(17, 0, 2, slideX + 121, top + 5, 33);
        if(overflow)
            screen.drawFrame(17, 1, 2, slideX + 121, top + 5 + windowH, 36);
    }

    /**
     * Sets the tutorial mode and step and saves them at once, so the tutorial resumes at the same
     * point after a restart.
     */
    public final void setTutorial(int newMode, int newSubMode)
    {
        mode = newMode;
        subMode = newSubMode;
        state[3] = mode;
        state[4] = subMode;
        screen.saveSettings(state, 13);
    }

    /**
     * Draws the result rows from y = top within the rowTop to rowBottom band. The sliding row uses
     * currentX and rows already in place use doneX. It records in arrowFlags whether rows lie
     * above or below the band.
     */
    public final void drawResults(int currentX, int top, int doneX)
    {
        int y = top;
        screen.setClip(0, rowTop, 0, rowBottom - rowTop);
        byte flags = 0;
        if(top < rowTop)
            flags = 1;
        // Draws rows 0 to rowIndex. The current row uses the animated x; finished rows use doneX.
        for(int row = 0; row <= rowIndex && row != 10; row++)
        {
            // Negative rows are skipped, and so are rows 0 to 6 at 0.
            if(rowValues[row] < 0 || rowValues[row] == 0 && row <= 6)
                continue;
            int x = row == rowIndex ? currentX : doneX;
            screen.drawImage(24, x, y, 18);
            // Rows already in place get a mark: image 26 on row 0 when the target was missed,
            // image 25 otherwise.
            if(row < rowIndex)
                if(row == 0 && slotMachine.progress < rowValues[row])
                    screen.drawImage(26, x, y, 18);
                else
                    screen.drawImage(25, x + 2, y - 4, 18);
            x += 10;
            // Text wraps at half the screen width while x is left of image 28's right edge, and
            // otherwise at the screen width minus doneX minus 20.
            int width = x < screen.imageWidth(28) ? screen.screenWidth / 2 - x : (screen.screenWidth - doneX) - 10 - 10;
            switch(row)
            {
            case 0:
                {
                    // Row 0's label is text 188, 189 for reels with flag 0x80, or 188 + stage - 1
                    // for reels with flag 0x40 (stage 4 gives 191).
                    int label = 188;
                    if((reels[slotMachine.stage].flags & 0x80) == 128)
                        label++;
                    else
                    if((reels[slotMachine.stage].flags & 0x40) == 64)
                        label = 188 + (slotMachine.stage - 2 + 1);
                    screen.setFont(121);
                    screen.formatIntInto(913, label, rowValues[row]);
                    y = screen.drawText(913, x, y, 0xffffff, 255, 10, width);
                    break;
                }

            case 1:
                screen.setFont(120);
                screen.formatIntInto(913, 315, rowValues[row]);
                y = screen.drawText(913, x, y, 0xff00, 255, 10, width);
                break;

            case 2:
                {
                    screen.setFont(120);
                    int lineY = screen.drawText(316, x, y, 0xff00, 255, 10, width);
                    screen.setFont(121);
                    y = screen.drawText(316 + rowValues[row], x, lineY, 0xffffff, 255, 10, width);
                    break;
                }

            case 3:
                screen.setFont(120);
                y = screen.drawText(323, x, y, 0xff00, 255, 10, width);
                screen.setFont(121);
                for(int k = 4; k <= 6; k++)
                    if(slotMachine.winCounts[k] > 0)
                        y = screen.drawText(323 + k - 4 + 1, x, y, 0xffffff, 255, 10, width);

                break;

            case 4:
                screen.setFont(120);
                y = screen.drawText(327, x, y, 0xff00, 255, 10, width);
                screen.setFont(121);
                for(int k = 0; k < rowValues[row]; k++)
                {
                    // Tiles are stored as sample * 25 + slot... here track is the track column and
                    // sample the sample, giving a name index of sample * 4 + column.
                    int track = newSamples[k] / 25;
                    int sample;
                    // The name text is 727 + sample * 4 + track, and the tier label is 330 + tier.
                    // A stored 57 gives track 2 and sample 7, so name 757 and tier 1's label 331.
                    int nameIndex = (sample = newSamples[k] % 25) * 4 + track;
                    int tierIndex = sampleTier(sample);
                    screen.formatStringInto(913, 827, 727 + nameIndex);
                    screen.formatTwoStrings(914, 336, 913, 330 + tierIndex);
                    y = screen.drawText(914, x, y, 0xffffff, 255, 10, width);
                }

                break;

            case 5:
                screen.setFont(121);
                screen.formatIntInto(913, 328, rowValues[row]);
                y = screen.drawText(913, x, y, 0xffffff, 255, 10, width);
                break;

            case 6:
                screen.setFont(121);
                screen.formatIntInto(913, 329, rowValues[row]);
                y = screen.drawText(913, x, y, 0xffffff, 255, 10, width);
                break;

            case 7:
                screen.setFont(120);
                screen.formatIntInto(913, 157, rowValues[row]);
                y = screen.drawText(913, x, y, 0xffff00, 10);
                break;

            case 8:
                {
                    screen.setFont(120);
                    int lineY = screen.drawText(158, x, y, 0xffff00, 10);
                    int rating;
                    // Row 8 draws the best mix's rating frame (below 45, below 85, above), then
                    // its name.
                    int frame = (rating = level.mixes[rowValues[row]].score) < 45 ? 0 : rating < 85 ? 1 : 2;
                    screen.drawFrame(20, frame, 3, x, lineY, 10);
                    int textX = x + (screen.imageWidth(20) / 3 + 5);
                    screen.setFont(121);
                    screen.formatString(913, 827, level.getMixName(rowValues[row]));
                    y = screen.drawText(913, textX, lineY, 0xffffff, 10);
                    break;
                }

            case 9:
                {
                    screen.setFont(120);
                    int lineY = screen.drawText(159, x, y, 0xffff00, 10);
                    screen.setFont(121);
                    for(int k = 0; k < rowValues[row]; k++)
                    {
                        int track = newSamples[k] / 25;
                        int sample;
                        int nameIndex = (sample = newSamples[k] % 25) * 4 + track;
                        int tierIndex = sampleTier(sample);
                        screen.drawFrame(21, tierIndex, 6, x, lineY, 10);
                        screen.formatStringInto(913, 827, 727 + nameIndex);
                        screen.drawText(913, x + screen.imageWidth(21) / 6 + 5, lineY, 0xffffff, 10);
                        lineY += screen.imageHeight(21) + 2;
                    }

                    // y stops at the last icon line, since the shared step below adds a line of
                    // spacing.
                    y = lineY - (screen.imageHeight(21) + 2);
                    break;
                }

            default:
                break;
            }
            // Any row ending below the band sets bit 2, so scrolling down is allowed.
            if(y > rowBottom)
                flags |= 2;
            y += screen.fontHeight;
        }

        arrowFlags = flags;
        board.needsRedraw = true;
    }

    /**
     * Starts text entry in the given box with textOut as the starting text and the caret at index
     * 0, in mode 0 with nothing pending.
     */
    public final void beginTextEntry(int x, int y, int width, int height, int font)
    {
        for(int i = 0; i < 13; i++)
            textBuf[i] = 0;

        for(int i = 0; i < screen.length(textOut); i++)
        {
            byte ch = textOut[i];
            textBuf[i] = ch;
            // Width after the first character includes the 1-pixel gap, matching handleTextInput's
            // widths.
            charWidths[i] = screen.charWidth(ch, font) + (i > 0 ? 1 : 0);
        }

        entryFont = font;
        caretIndex = 0;
        caretLeft = 0;
        caretRight = 0;
        textMode = 0;
        lastKey = 0;
        lastChar = 0;
        holdTimer = 0;
        clipRect.x = x;
        clipRect.y = y;
        clipRect.width = width;
        clipRect.height = height;
    }

    /**
     * Edits textBuf from the pressed key. Letter keys leave a pending character that repeated
     * presses cycle. A different key, 2000 ms without a press, or a commit key fixes it. Key 32768
     * changes mode, 2 moves left, 1 and 4 move right or add one space at the end, and 8 or
     * 0x1000000 delete.
     */
    public final void handleTextInput(int elapsed)
    {
        // Key repeat is turned off so each press counts once, which multi-tap cycling needs.
        screen.repeatTimer = -1;
        if(screen.isPressed(-1))
        {
            int committed;
            // A different key while a letter is pending fixes that letter and moves on before the
            // new key is handled.
            if((committed = lastKey != screen.keysPressed && caretLeft != caretRight ? 1 : 0) != 0)
            {
                caretIndex++;
                lastKey = 0;
                caretLeft = caretRight;
            }
            if(screen.keysPressed >= 32 && screen.keysPressed <= 16384 || screen.keysPressed == 0x10000)
            {
                byte ch;
                if((ch = (byte)keyToChar(screen.keysPressed)) == 0)
                    return;
                if(caretIndex < 12)
                {
                    // Typing inside existing text with nothing pending shifts characters right to
                    // make room. The character at index 11 is lost.
                    if(caretIndex < screen.length(textBuf) && caretLeft == caretRight)
                    {
                        for(int k = 11; k > caretIndex; k--)
                        {
                            textBuf[k] = textBuf[k - 1];
                            charWidths[k] = charWidths[k - 1];
                        }

                    }
                    // Letters outside digit mode stay pending at caretIndex, so the next press of
                    // the same key replaces them. Digits, spaces and digit mode advance the caret
                    // at once.
                    if(textMode != 3 && screen.keysPressed >= 128 && screen.keysPressed <= 16384)
                    {
                        textBuf[caretIndex] = ch;
                        int width = screen.charWidth(ch, entryFont) + (caretIndex > 0 ? 1 : 0);
                        charWidths[caretIndex] = width;
                        caretRight = caretLeft + width;
                    } else
                    {
                        textBuf[caretIndex] = ch;
                        int width = screen.charWidth(ch, entryFont) + (caretIndex > 0 ? 1 : 0);
                        charWidths[caretIndex++] = width;
                        caretRight = caretLeft + width;
                        caretLeft = caretRight;
                        lastKey = 0;
                    }
                }
                lastChar = ch;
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
                    // Moving left subtracts the previous character's width from the caret
                    // position.
                    caretRight -= charWidths[--caretIndex];
                    caretLeft = caretRight;
                    lastKey = 0;
                }
            } else
            if(screen.keysPressed != 4 && screen.keysPressed != 1)
            {
                if(screen.keysPressed == 0x1000000 || screen.keysPressed == 8)
                {
                    if(caretIndex > 0)
                    {
                        caretRight -= charWidths[--caretIndex];
                        caretLeft = caretRight;
                        lastKey = 0;
                    }
                    // Deletion removes the character before the caret and pulls the rest left.
                    // textBuf[12] fills the freed end.
                    for(int k = caretIndex; k < 12; k++)
                    {
                        textBuf[k] = textBuf[k + 1];
                        charWidths[k] = charWidths[k + 1];
                    }

                }
            } else
            if(caretIndex < screen.length(textBuf))
            {
                caretRight += charWidths[caretIndex++];
                caretLeft = caretRight;
                lastKey = 0;
            } else
            if(caretIndex < 12 && committed == 0 && (caretIndex == 0 || textBuf[caretIndex - 1] != 32))
            {
                textBuf[caretIndex] = 32;
                int spaceWidth = screen.charWidth((byte)32, entryFont);
                charWidths[caretIndex++] = spaceWidth;
                caretRight = caretLeft + spaceWidth;
                caretLeft = caretRight;
                lastKey = 0;
            }
            holdTimer = 0;
            lastKey = screen.keysPressed;
            // Letter keys are cleared from screen.keysPressed after use.
            if(screen.keysPressed >= 128 && screen.keysPressed <= 16384)
                screen.keysPressed = 0;
        }
        holdTimer += elapsed;
        // A letter left pending for 2000 ms is fixed and the caret moves on.
        if(holdTimer >= 2000 && caretLeft != caretRight)
        {
            caretIndex++;
            lastKey = 0;
            caretLeft = caretRight;
        }
    }

    /**
     * Draws the entry box contents clipped to a 3-pixel margin, centred vertically. The text
     * shifts left by half the box width until the caret fits, so with a 100-pixel box and
     * caretRight 120 it moves 50 pixels once. The caret line blinks every 500 ms.
     */
    public final void drawTextEntry()
    {
        screen.setFont(entryFont);
        int x = clipRect.x + 3;
        int y = clipRect.y + 1;
        screen.setClip(x, y, clipRect.width - 6, clipRect.height - 2);
        for(; x + caretRight >= (clipRect.x + 3 + clipRect.width) - 6; x -= clipRect.width / 2);
        int textY = y + (clipRect.height - 2 - screen.fontHeight) / 2;
        screen.copyText(913, textBuf);
        screen.drawText(913, x, textY, 0xffff00, 9);
        if((holdTimer / 500 & 1) == 0)
            screen.drawLine(x + caretLeft, textY, x + caretRight, textY + screen.fontHeight, 0xffffff);
        board.needsRedraw = true;
    }

    /**
     * Sets the three fonts and locks the listed images so they stay loaded for the whole run.
     */
    public final void loadFonts()
    {
        screen.setFont(120);
        screen.setFont(121);
        screen.setFont(122);
        int images[] = {
            14, 15, 16, 17, 4, 5, 6, 7, 8, 9, 
            11, 12, 13, 20, 23, 24
        };
        for(int i = 0; i < images.length; i++)
            screen.lock(images[i]);

    }

    /**
     * Frees fonts 119 and 122 and compacts memory before heavy screens load their assets.
     */
    public final void releaseMenuFonts()
    {
        screen.unloadFont(119);
        screen.unloadFont(122);
        screen.canvas.compact();
    }

}
