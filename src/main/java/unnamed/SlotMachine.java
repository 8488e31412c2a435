/*
 * Runs one stage of a round-based matching game. LaneState keeps eleven slots of symbols drawn
 * from finite pools that slide along a column and a row, and SlotMachine drives a state and phase
 * machine around them. loadAssets must run once to create LaneState and read positions from a
 * resource; enterStage then starts or resumes a stage, update is called each tick with elapsed
 * milliseconds, onCommand handles the main input, and the draw methods render the result. A play
 * either resolves at once or first runs two timing bars; resolveWin then claims marked row slots,
 * queues score messages and adds winnings that updateScore folds into score. Queued messages are
 * shown newest first by drawTicker and expire in update, and update returns false once phase
 * reaches 5 and the text has stopped scrolling.
 */
package unnamed;

public final class SlotMachine {

    /**
     * Added to a sprite type (0 to 5) to form the first resource id given to
     * SpriteAnimation.start; addSprite subtracts it from a sprite's pose to recover the type when
     * it reorders sprites.
     */
    static final int FIRST_SPRITE = 123;

    /**
     * Second resource id passed to every SpriteAnimation.start call in this class.
     */
    static final int SPRITE_SCRIPTS = 1044;

    public int stage;
    /**
     * Set by enterStage to 0, 64 or 128. At 128 score drives progress and the target is multiplied
     * by 100; otherwise progress counts matched types in matchedType.
     */
    public int targetType;
    /**
     * Main state: 0 while a hint is shown, 1 on a fresh stage (a play resolves at once), 2 after a
     * play (the next play runs the timing bars), 3 while the bars run, 4 while the rule menu is
     * open, 5 after the menu is left.
     */
    public int state;
    /**
     * State saved by startHint and by opening the menu; onCommand restores it when the hint is
     * dismissed.
     */
    public int prevState;
    /**
     * Text ids for startHint: index 0 at stage start, 2 when the target is reached, 1 when plays
     * run out without reaching it.
     */
    public int[] hintTexts = new int[3];
    public LaneState laneState;
    /**
     * True only when drawHud last drew at left 0; onCommand will not start a play until then.
     */
    public boolean hudSettled;
    public int played;
    /**
     * One flag per playlist index, set to 1 when that item is played, so each item is played at
     * most once per stage.
     */
    public byte[] usedItems = new byte[12];
    /**
     * Bits 0 to 5 enable the matching rule options in the menu; using an option toggles its bit
     * off.
     */
    public byte ruleFlags;
    public int playLimit;
    /**
     * Stage progress: 0 playing, 2 target reached, 3 playing on after the target, 4 plays used up
     * without the target, 5 ending.
     */
    public int phase;
    /**
     * Nonzero tells updateScore to move roundWin into score on its next call.
     */
    public int winPending;
    public int payoutGain;
    public int roundWin;
    public int totalWin;
    public int score;
    /**
     * displayTarget, displayScore and displayTimer make the shown score trail the real score by
     * 250 ms; see updateScore.
     */
    public int displayTarget;
    public int displayScore;
    public int displayTimer;
    public boolean payingOut;
    /**
     * Indexed by win kind 0 to 9: winCounts counts how often each kind was scored and winValues
     * holds its points; the message id for kind k is 241 + k.
     */
    public int[] winCounts = new int[10];
    public int[] winValues = new int[10];
    public int messageCount;
    /**
     * Stack of queued message ids; drawTicker shows the last one and update pops one every 2000
     * ms.
     */
    public int[] messages = new int[40];
    public int messageTimer;
    /**
     * Countdown that drives text sliding; update moves it toward 0 by delta and the draw code
     * divides it by 25, 12 or 2 to get a pixel offset.
     */
    public int scroll;
    public int textOffset;
    public boolean menuLocked;
    public boolean resume;
    /**
     * Stage goal; progress is compared against it in update to move phase from 0 to 2.
     */
    public int target;
    public int progress;
    /**
     * Current fill and random end time of the two timing bars, in milliseconds; update adds delta
     * to each fill.
     */
    public int barPos1;
    public int barPos2;
    public int barLength1;
    public int barLength2;
    /**
     * Bar timing bonus from the last press during state 3: 0, 25, 50 or 100.
     */
    public int bonus;
    public int tickerMessage;
    public int tickerArg;
    public int tickerDelay;
    /**
     * spinToken is nonzero once the current play has been resolved; nextToken toggles with xor
     * 0x11 between 1 and 16, so every resolved play gets a nonzero token.
     */
    public int spinToken;
    public int nextToken;
    public int lastItem;
    /**
     * Payout timing from setupRound: time and last step time in ms, the per-step amount, and the
     * capped duration.
     */
    public int payoutTime;
    public int payoutLast;
    public int payoutSteps;
    public int payoutPerStep;
    public int payoutSeconds;
    public int payoutDuration;
    /**
     * Tier of each of the four samples of the current item, from DjScreen.sampleTier; these are
     * the symbols matched against the row.
     */
    public int[] itemSymbols = new int[4];
    public SpriteAnimation[] sprites = new SpriteAnimation[6];
    public DrawOffset[] spritePositions = new DrawOffset[6];
    public DrawOffset[] spawnPoints = new DrawOffset[10];
    public int[] frameLengths = new int[6];
    /**
     * Running count of matched symbols, raised by spawnParticles and by the input shortcut in
     * update; addMarks turns it into marks.
     */
    public int collected;
    /**
     * Menu cursor: 0 to 5 are rule options, 6 to 8 use inventory slots 4 to 6.
     */
    public int menuIndex;
    public int optionCount;
    public int arrowOffset;
    public int menuArrowOffset;
    public int matchCount;
    public int spriteCount;
    public int[] matchedTypes = new int[4];
    /**
     * 0 to 3 from spawnParticles, based on the share of the target reached.
     */
    public int effectLevel;
    public int animTime;
    /**
     * Eight marks drawn in a row; each is 0 (hidden) to 3, and addMarks never raises one past 3.
     */
    public int[] marks = new int[8];
    public DrawOffset[] markPositions = new DrawOffset[8];
    /**
     * Per stage index 2 to 10, two anchors read in loadAssets: [0] is where the mark row starts
     * and the lower limit for ambient particles, [1] is where the mark row ends.
     */
    public DrawOffset[][] stageAnchors = new DrawOffset[11][2];
    public int[] particleTimers = new int[3];
    public int[] particleIntervals = new int[3];
    public int[][] particleFrames = new int[2][2];
    /**
     * When positive, update subtracts delta and calls playMix once it reaches zero; setting it to
     * 1 delays the call to the next update.
     */
    public int refreshDelay;
    public int background;

    /**
     * Eleven slots: 0 to 6 form a column drawn with image 97 and 7 to 10 a row drawn with image
     * 96. New symbols enter at slot 0 and each advance pulls them toward slot 10; row slots can be
     * marked, claimed, lifted and burst.
     */
    final class LaneState {
        /**
         * -1 until begin first runs; load creates the offset objects only while it is still -1, so
         * they are made once and reused.
         */
        public int time = -1;
        /**
         * Height a claimed symbol rises before it bursts; begin sets it from image 96.
         */
        public int dropHeight;
        public int frame;
        public int[] symbolPool = new int[6];
        public int[] bonusPool = new int[2];
        public int[] slots = new int[11];
        public int[] slotBonus = new int[11];
        public DrawOffset[] targets = new DrawOffset[11];
        public DrawOffset[] positions = new DrawOffset[11];
        public DrawOffset[] offsets = new DrawOffset[11];
        /**
         * Per slot: 0 idle, 1 marked for collection, 2 collected and playing a five-frame burst.
         */
        public int[] states = new int[11];
        public int[] startTimes = new int[11];
        public int[] ages = new int[11];
        /**
         * Layout that advance copies into slots one differing slot per call while pending is true.
         */
        public int[] pendingSlots = new int[11];
        public int[] pendingBonus = new int[11];
        public boolean pending;
        /**
         * When true, markNearby marks any idle row slot and claimSprite accepts any symbol.
         */
        public boolean wildcard;
        /**
         * moves counts position changes in the current advance and lastMoves keeps the previous
         * count, so advance can report the moment movement stops.
         */
        public int moves;
        public int lastMoves;
        public int bonusTotal;
        /**
         * A bonus is dealt when bonusCountdown passes zero; bonusRemainder carries what is left of
         * the current window of bonusInterval deals into the next countdown.
         */
        public int bonusCountdown;
        public int bonusRemainder;
        public int bonusInterval;
        public int stage;
        /**
         * Deals made since begin; stage 2 uses it for its fixed opening sequence.
         */
        public int dealt;

        /**
         * Must run before begin, which writes into targets, positions and offsets.
         */
        public final void load(TextLayout layout) {
            if (time == -1) {
                for (int i = 0; i < 11; i++) {
                    targets[i] = layout.canvas.createDrawOffset();
                    positions[i] = layout.canvas.createDrawOffset();
                    offsets[i] = layout.canvas.createDrawOffset();
                }
            }
            layout.load(96);
            layout.load(90);
            layout.load(91);
        }

        /**
         * Copies the stage's six symbol counts and two bonus counts into the pools and spreads
         * bonuses evenly over the deals. With 30 symbols and 3 bonuses the interval is 10; if
         * random returns 4, the first bonus comes on the fifth deal and 10 - 4 - 1 = 5 deals of
         * that window remain.
         */
        public final void begin(TextLayout layout, int stage, byte[] symbols, byte[] bonuses) {
            this.stage = stage;
            dealt = 0;
            for (int i = 0; i < 6; i++) {
                symbolPool[i] = symbols[i];
            }
            bonusPool[0] = bonuses[0];
            bonusPool[1] = bonuses[1];
            bonusTotal = bonusPool[0] + bonusPool[1];
            if (bonusTotal > 0) {
                bonusInterval = remaining() / bonusTotal;
                bonusCountdown = layout.random(bonusInterval);
                bonusRemainder = bonusInterval - bonusCountdown - 1;
            }
            // Width of one symbol in image 96, which holds six frames side by side; it spaces the
            // row slots.
            int columnWidth = layout.imageWidth(96) / 6;
            int rowHeight = layout.imageHeight(97);
            // x and distance from the bottom of each slot: 7 in a column, 4 in a row
            int[] slotLayout = {3, 179, 3, 179 - (rowHeight + 3) * 1, 3, 179 - (rowHeight + 3) * 2, 3, 179 - (rowHeight + 3) * 3, 3,
                    179 - (rowHeight + 3) * 4, 3, 179 - (rowHeight + 3) * 5, 3, 179 - (rowHeight + 3) * 6, 39, 81, 39 + (columnWidth + 2) * 1, 81,
                    39 + (columnWidth + 2) * 2, 81, 39 + (columnWidth + 2) * 3, 81};
            // Setting time to 0 also keeps load from recreating the offset objects on later
            // stages.
            time = 0;
            frame = 0;
            pending = false;
            wildcard = false;
            // Each slot reads an x and a distance from the bottom from slotLayout, so slot 1 lands
            // at screenHeight - (179 - (rowHeight + 3)).
            dropHeight = layout.imageHeight(96);
            int index = 0;
            for (int i = 0; i < 11; i++) {
                slots[i] = -1;
                slotBonus[i] = -1;
                targets[i].x = slotLayout[index++];
                targets[i].y = layout.screenHeight - slotLayout[index++];
                offsets[i].x = offsets[i].y = 0;
                states[i] = 0;
            }
        }

        /**
         * Clears the slot and fills it with one symbol drawn from the pools; if the pools are
         * empty the slot stays -1.
         */
        public final void deal(TextLayout layout, int slot) {
            slots[slot] = -1;
            slotBonus[slot] = -1;
            if (isEmpty()) {
                return;
            }
            // stage 2 opens with a fixed sequence of symbols 0 and 1
            if (stage == 2 && dealt < 8) {
                int symbol;
                if (dealt < 4) {
                    symbol = 0;
                } else {
                    symbol = (dealt & 1) == 1 ? 0 : 1;
                }
                symbolPool[symbol]--;
                slots[slot] = symbol;
                dealt++;
                return;
            }
            // Picks random symbols until one with stock is found; isEmpty above ensures some pool
            // is nonzero, so the loop ends.
            int symbol;
            do {
                symbol = layout.random(6);
            } while (symbolPool[symbol] == 0);
            symbolPool[symbol]--;
            slots[slot] = symbol;
            // The countdown is tested before it drops, so a countdown of 4 gives the bonus on the
            // fifth deal. The bonus kind is weighted by what is left: with pools 2 and 1,
            // random(3) below 2 picks kind 0.
            if (bonusTotal > 0 && bonusCountdown-- == 0) {
                int bonus = layout.random(bonusTotal) < bonusPool[0] ? 0 : 1;
                slotBonus[slot] = bonus;
                bonusPool[bonus]--;
                bonusTotal--;
                // Next countdown is a random point in the next window plus what is left of this
                // one. With interval 10, remainder 5 and random 2 it becomes 7, and the new
                // remainder is 10 - (7 - 5) - 1 = 7.
                bonusCountdown = layout.random(bonusInterval) + bonusRemainder;
                bonusRemainder = bonusInterval - (bonusCountdown - bonusRemainder) - 1;
            }
        }

        /**
         * Total symbols left in the six pools; begin divides it by the bonus count and isEmpty
         * tests it.
         */
        public final int remaining() {
            int total = 0;
            for (int i = 0; i < 6; i++) {
                total += symbolPool[i];
            }
            return total;
        }

        public final boolean isEmpty() {
            if (remaining() == 0) {
                return true;
            }
            return false;
        }

        /**
         * Always returns true after clearing the flag.
         */
        public final boolean clearWildcard() {
            wildcard = false;
            return true;
        }

        /**
         * Moves symbols one tick and returns true only on the call where movement stops after
         * having moved. step counts the 4 ms boundaries crossed: from time 10 to 19 it is 19/4 -
         * 10/4 = 2 pixels. frame cycles 0 to 3 every 62 ms for the marker animation.
         */
        public final boolean advance(TextLayout layout, int delta) {
            int before = time;
            time += delta;
            int step = time / 4 - before / 4;
            frame = time / 62 % 4;
            lastMoves = moves;
            moves = 0;
            // A pending layout is copied one slot per call and the call returns false, so the
            // changes appear one at a time; lastMoves is set to 11 when it is done so this call
            // can report settled.
            if (pending) {
                // apply pending changes one slot per tick
                for (int i = 0; i < 11; i++) {
                    if (slots[i] != pendingSlots[i] || slotBonus[i] != pendingBonus[i]) {
                        slots[i] = pendingSlots[i];
                        slotBonus[i] = pendingBonus[i];
                        return false;
                    }
                }
                pending = false;
                lastMoves = 11;
            }
            // Walking from slot 10 down lets a symbol move at most one slot per call and lets a
            // slot freed now be filled by the one behind it on the next call.
            for (int i = 10; i >= 0; i--) {
                if (slots[i] == -1) {
                    int previous;
                    // Slot 0 is refilled from the pools and starts at x = -12 so it slides in; it
                    // counts as a move only if a symbol was dealt.
                    if ((previous = i - 1) == -1) {
                        deal(layout, i);
                        positions[i].x = -12;
                        positions[i].y = targets[0].y;
                        if (slots[i] >= 0) {
                            moves++;
                        }
                    } else if (slots[previous] >= 0 && positions[previous].x == targets[previous].x && positions[previous].y == targets[previous].y) {
                        slots[i] = slots[previous];
                        slotBonus[i] = slotBonus[previous];
                        positions[i].x = positions[previous].x;
                        positions[i].y = positions[previous].y;
                        slots[previous] = -1;
                        slotBonus[previous] = -1;
                        moves++;
                    }
                } else {
                    // Positions only grow toward their targets and are clamped by min, so they
                    // never pass them.
                    if (positions[i].x < targets[i].x) {
                        positions[i].x = TextLayout.min(positions[i].x + step, targets[i].x);
                        moves++;
                    }
                    if (positions[i].y < targets[i].y) {
                        positions[i].y = TextLayout.min(positions[i].y + step, targets[i].y);
                        moves++;
                    }
                    // A nonzero y offset marks a claimed symbol: it rises by half a step per call
                    // until dropHeight, then a marked slot enters the burst state and ages counts
                    // 62 ms frames; after 5 frames the slot is emptied so it refills.
                    if (offsets[i].y != 0) {
                        if (offsets[i].y < dropHeight) {
                            offsets[i].y = TextLayout.min(offsets[i].y + step / 2, dropHeight);
                        } else if (states[i] == 1) {
                            states[i] = 2;
                            ages[i] = 0;
                            startTimes[i] = time;
                        } else {
                            ages[i] = (time - startTimes[i]) / 62;
                            if (ages[i] >= 5) {
                                slots[i] = -1;
                                slotBonus[i] = -1;
                                offsets[i].x = offsets[i].y = 0;
                                states[i] = 0;
                            }
                        }
                    }
                }
            }
            // Edge-triggered: true when the previous call moved something and this one moved
            // nothing, which update uses to re-mark the row.
            if (lastMoves > 0 && moves == 0) {
                return true;
            }
            return false;
        }

        /**
         * Draws a backdrop rectangle at the column's and the row's first slot, then every occupied
         * slot that is not bursting; the y offset is subtracted so claimed symbols rise.
         */
        public final void draw(TextLayout layout, int left, int top) {
            layout.drawRect(left + targets[0].x, top + targets[0].y, 12, 109, 2171970, 2171970);
            layout.drawRect(left + targets[7].x, top + targets[7].y, 90, 21, 2171970, 2171970);
            for (int i = 0; i < 11; i++) {
                if (slots[i] >= 0) {
                    int px = left + positions[i].x + offsets[i].x;
                    int py = positions[i].y - offsets[i].y;
                    if (states[i] < 2) {
                        if (i < 7) {
                            layout.drawFrame(97, slots[i], 6, px, py, 9);
                        } else {
                            layout.drawFrame(96, slots[i], 6, px, py, 9);
                        }
                    }
                }
            }
        }

        /**
         * Draws what sits on top of the symbols: bonus badges on slots that are not rising, the
         * animated marker on marked row slots, and burst frame ages[i] (0 to 4) on bursting ones.
         */
        public final void drawOverlay(TextLayout layout, int left, int top) {
            int symbolWidth = layout.imageWidth(97) / 6;
            for (int i = 0; i < 11; i++) {
                if (slots[i] >= 0) {
                    int px = left + positions[i].x + offsets[i].x;
                    int py = positions[i].y - offsets[i].y;
                    if (slotBonus[i] != -1 && offsets[i].y == 0) {
                        if (i < 7) {
                            layout.drawFrame(99, slotBonus[i], 2, px + symbolWidth + 5, py, 9);
                        } else {
                            layout.drawFrame(98, slotBonus[i], 2, px, py - 3, 12);
                        }
                    }
                    if (i >= 7 && states[i] > 0) {
                        layout.drawFrame(90, frame, 4, px, py, 9);
                        if (states[i] == 2) {
                            layout.drawFrame(91, ages[i], 5, px + 10, py + 5, 18);
                        }
                    }
                }
            }
        }

        /**
         * Sets every row slot back to state 0, dropping marks and bursts alike.
         */
        public final void clearExtras() {
            for (int i = 7; i < 11; i++) {
                states[i] = 0;
            }
        }

        /**
         * Marks at most one row slot per call. Slots are tried with bonus kind 1 first, then 0,
         * then none, each from slot 10 down; a bonus slot needs level 85 (kind 1) or 45 (kind 0).
         * With level 60 and both kinds present, kind 1 fails and the kind 0 slot is marked. With
         * wildcard set the first idle slot from 10 down is taken.
         */
        public final void markNearby(int symbol, int level) {
            for (int bonus = 1; bonus >= -1; bonus--) {
                for (int i = 10; i >= 7; i--) {
                    if (wildcard) {
                        if (states[i] == 0) {
                            states[i] = 1;
                            return;
                        }
                    } else if (slots[i] == symbol && states[i] == 0 && slotBonus[i] == bonus && (bonus == -1 || level >= (bonus == 0 ? 45 : 85))) {
                        states[i] = 1;
                        return;
                    }
                }
            }
        }

        /**
         * Claims a row slot for resolveWin: it fails with -1 if the symbol differs without
         * wildcard, if the slot is already rising, or if it is not marked. On success the y offset
         * of 1 makes advance start lifting it, and the slot's own symbol is returned, which under
         * wildcard may differ from the one asked for.
         */
        public final int claimSprite(int slot, int symbol) {
            if (slots[slot] != symbol && !wildcard || offsets[slot].y != 0 || states[slot] != 1) {
                return -1;
            }
            offsets[slot].x = 0;
            offsets[slot].y = 1;
            return slots[slot];
        }

        /**
         * Builds pendingSlots from the current slots, keeping bonus badges, and sets pending so
         * advance applies the change gradually; mode 6 only sets wildcard and leaves pending
         * untouched.
         */
        public final void applyRule(TextLayout layout, int symbol, int mode) {
            int others = 0;
            switch (mode) {
                case 5:
                    for (int i = 0; i < 11; i++) {
                        pendingSlots[i] = slots[i];
                        pendingBonus[i] = slotBonus[i];
                        if (pendingSlots[i] != symbol && pendingSlots[i] != -1) {
                            others++;
                        }
                    }
                    // Mode 5 picks a random occupied slot holding another symbol and turns every
                    // slot with that symbol into the given one; others above 0 guarantees such a
                    // slot exists, so the loop ends.
                    if (others > 0) {
                        int slot;
                        int replaced;
                        do {
                            slot = layout.random(11);
                        } while ((replaced = pendingSlots[slot]) == symbol || replaced == -1);
                        for (int i = 0; i < 11; i++) {
                            if (pendingSlots[i] == replaced) {
                                pendingSlots[i] = symbol;
                            }
                        }
                    }
                    break;
                case 6:
                    wildcard = true;
                    return;
                default:
                    {
                        for (int i = 0; i < 11; i++) {
                            pendingSlots[i] = slots[i];
                            pendingBonus[i] = slotBonus[i];
                            if (pendingSlots[i] != -1 && pendingSlots[i] != symbol) {
                                others++;
                            }
                        }
                        // Other modes convert up to three random slots holding other symbols;
                        // capping at others keeps the loop from running forever when fewer than
                        // three exist.
                        int remaining = TextLayout.min(others, 3);
                        while (remaining > 0) {
                            int slot = layout.random(11);
                            if (pendingSlots[slot] != -1 && pendingSlots[slot] != symbol) {
                                pendingSlots[slot] = symbol;
                                remaining--;
                            }
                        }
                        break;
                    }
            }
            pending = true;
        }

        /**
         * Shuffles slots and their bonuses into a random order; -2 marks an unfilled target
         * position, distinct from -1 for an empty slot.
         */
        public final void randomize(TextLayout layout) {
            for (int i = 0; i < 11; i++) {
                pendingSlots[i] = -2;
            }
            for (int i = 0; i < 11; i++) {
                int slot;
                do {
                    slot = layout.random(11);
                } while (pendingSlots[slot] != -2);
                pendingSlots[slot] = slots[i];
                pendingBonus[slot] = slotBonus[i];
            }
            pending = true;
        }

        /**
         * Releases the images that load loaded.
         */
        public final void unload(TextLayout layout) {
            layout.unload(96);
            layout.unload(90);
            layout.unload(91);
        }
    }

    /**
     * Must run once before enterStage. loadResource sets resData and resOffset, and the reads
     * below consume 4-byte ints in a fixed order: ten spawn points, then two anchors for each
     * stage index 2 to 10, each as x then y.
     */
    public final void loadAssets(TextLayout layout) {
        laneState = new LaneState();
        layout.loadResource(1070);
        for(int i = 0; i < 10; i++){
            spawnPoints[i] = layout.canvas.createDrawOffset();
            spawnPoints[i].y = 0;
            spawnPoints[i].x = 0;
            spawnPoints[i].x = layout.readInt(layout.resData, layout.resOffset);
            layout.resOffset += 4;
            spawnPoints[i].y = layout.readInt(layout.resData, layout.resOffset);
            layout.resOffset += 4;
        }
        for(int i = 2; i < 11; i++){
            for(int j = 0; j < 2; j++){
                stageAnchors[i][j] = layout.canvas.createDrawOffset();
                stageAnchors[i][j].y = 0;
                stageAnchors[i][j].x = 0;
                stageAnchors[i][j].x = layout.readInt(layout.resData, layout.resOffset);
                layout.resOffset += 4;
                stageAnchors[i][j].y = layout.readInt(layout.resData, layout.resOffset);
                layout.resOffset += 4;
            }
        }
        for(int i = 0; i < 8; i++){
            markPositions[i] = layout.canvas.createDrawOffset();
            markPositions[i].y = 0;
            markPositions[i].x = 0;
        }
        for(int i = 0; i < 6; i++) {
            sprites[i] = new SpriteAnimation();
            spritePositions[i] = layout.canvas.createDrawOffset();
        }
        // Base frame time per sprite type; sprite setup divides it by tempoIndex + 1 and adds
        // random jitter of -10 to 10.
        frameLengths[0] = 400;
        frameLengths[1] = 500;
        frameLengths[2] = 400;
        frameLengths[3] = 500;
        frameLengths[4] = 500;
        frameLengths[5] = 400;
        // Win kinds as used by resolveWin: 0 to 2 for two, three or four claims of one type, 3 for
        // four different types, 4 to 6 for two to four claims in all, 7 to 9 for two to four
        // tracks at score 100 or more.
        winValues[0] = 100;
        winValues[1] = 250;
        winValues[2] = 1000;
        winValues[3] = 500;
        winValues[4] = 50;
        winValues[5] = 100;
        winValues[6] = 250;
        winValues[7] = 50;
        winValues[8] = 200;
        winValues[9] = 500;
        for(int i = 0; i < 3; i++) {
            particleTimers[i] = 0;
        }
        particleIntervals[0] = 500;
        particleIntervals[1] = 1000;
        particleIntervals[2] = 2000;
        particleFrames[0][0] = 4;
        particleFrames[0][1] = 5;
        particleFrames[1][0] = 6;
        particleFrames[1][1] = 7;
        resume = false;
    }

    /**
     * Starts stage stageIndex, or resumes it when resume is set: the resume path only rebuilds
     * sprites, the fresh path resets all round state, deals the lanes and shows hint 0. The flag
     * handling rewrites the stage's flags, so a flag-1 stage reads as type 64 on later entries
     * too.
     */
    public final void enterStage(DjScreen world, TextLayout layout, Level player, int stageIndex) {
        laneState.load(layout);
        stage = stageIndex;
        // Flag bit 1 forces target type 64 and sets 0x40 while clearing 0x80. Otherwise targetType
        // is either 0 or 128, taken from bit 0x80.
        if ((world.reels[stage].flags & 1) == 1) {
            targetType = 64;
            world.reels[stage].flags &= ~0x80;
            world.reels[stage].flags |= 0x40;
        } else
            targetType = world.reels[stage].flags & 0x80;
        // Stages 9 and 10 use the same hint texts whatever targetType is; unlisted stages keep the
        // previous texts.
        switch (stage) {
            case 2:
            case 3:
                hintTexts[0] = targetType != 64 ? 539 : 600;
                hintTexts[2] = targetType != 64 ? 541 : 602;
                hintTexts[1] = targetType != 64 ? 546 : 603;
                break;
            case 4:
                hintTexts[0] = targetType != 64 ? 548 : 604;
                hintTexts[2] = targetType != 64 ? 551 : 606;
                hintTexts[1] = targetType != 64 ? 554 : 607;
                break;
            case 5:
                hintTexts[0] = targetType != 64 ? 556 : 608;
                hintTexts[2] = targetType != 64 ? 558 : 610;
                hintTexts[1] = targetType != 64 ? 560 : 611;
                break;
            case 6:
                hintTexts[0] = targetType != 64 ? 562 : 612;
                hintTexts[2] = targetType != 64 ? 564 : 614;
                hintTexts[1] = targetType != 64 ? 566 : 615;
                break;
            case 7:
                hintTexts[0] = targetType != 64 ? 568 : 616;
                hintTexts[2] = targetType != 64 ? 576 : 618;
                hintTexts[1] = targetType != 64 ? 578 : 619;
                break;
            case 8:
                hintTexts[0] = targetType != 64 ? 581 : 620;
                hintTexts[2] = targetType != 64 ? 583 : 621;
                hintTexts[1] = targetType != 64 ? 585 : 622;
                break;
            case 9:
                hintTexts[0] = 587;
                hintTexts[2] = 588;
                hintTexts[1] = 591;
                break;
            case 10:
                hintTexts[0] = 593;
                hintTexts[2] = 597;
                hintTexts[1] = 599;
                break;
            default:
                break;
        }
        // drawBackground also draws the image with id background + 1, so each value names a pair
        // of images.
        switch(stageIndex) {
            case 2:
            case 9:
            case 10:
                background = 76;
                break;
            case 3:
            case 5:
            case 6:
                background = 72;
                break;
            case 4:
            case 7:
            case 8:
                background = 74;
                break;
            default:
                break;
        }
        layout.load(background);
        layout.load(92);
        layout.load(87);
        layout.load(-1);
        // A resumed stage keeps its counters; sprites are restarted from their saved pose, and
        // music restarts only if a payout was under way.
        if (resume) {
            if(state == 2) {
                world.playMix(true);
            }
            resume = false;
            refreshDelay = 0;
            hudSettled = false;
            for(int i = 0; i < 6; i++){
                int type = sprites[i].poseFrom(FIRST_SPRITE);
                sprites[i].start(layout, type + FIRST_SPRITE, SPRITE_SCRIPTS);
                sprites[i].setAnimation(type);
                sprites[i].frameLength = frameLengths[type] / (world.tempoIndex + 1) + world.screen.random(-10, 10);
            }
        } else {
            for(int i = 0; i < 6; i++)
                sprites[i].start(layout, i + FIRST_SPRITE, SPRITE_SCRIPTS);
            state = 1;
            played = 0;
            // One play per playlist entry; phase moves on when played reaches playLimit.
            playLimit = player.playlistCount;
            for(int i = 0; i < 12; i++)
                usedItems[i] = 0;
            for(int i = 0; i < 10; i++)
                winCounts[i] = 0;
            ruleFlags = player.unlockedFlags;
            optionCount = countBonus(player);
            menuIndex = 0;
            // A step of 0 leaves menuIndex on the first available option from its current value.
            moveSelection(layout, player, 0);
            payingOut = false;
            winPending = 0;
            totalWin = 0;
            displayScore = 0;
            displayTarget = 0;
            score = 0;
            spinToken = 0;
            nextToken = 1;
            roundWin = 0;
            // The stage price becomes the target; for type 128 it is scaled by 100 because score
            // counts toward it, so price 5 gives 500.
            target = world.reels[stage].price;
            if (targetType == 128)
                target *= 100;
            progress = 0;
            collected = 0;
            lastItem = -1;
            phase = 0;
            arrowOffset = 0;
            menuArrowOffset = 0;
            matchCount = 0;
            spriteCount = 0;
            messageCount = 0;
            messageTimer = 0;
            scroll = 0;
            tickerMessage = 0;
            tickerDelay = 0;
            hudSettled = false;
            refreshDelay = 0;
            // resetMarks reads stageAnchors for the stage set above, spawnParticles needs target,
            // and begin needs the stage's pools; startHint last sets state 0 with prevState 1.
            resetMarks();
            spawnParticles(layout);
            laneState.begin(layout, stage, world.reels[stage].targets, world.reels[stage].limits);
            startHint(world, 0);
        }
    }

    /**
     * Undoes enterStage: releases lane images, sprites, effects and the loaded images, and stops
     * the music.
     */
    public final void exitStage(DjScreen world, TextLayout layout) {
        laneState.unload(layout);
        world.stopMusic();
        layout.effects.clear();
        for (int i = 0; i < 6; i++)
            sprites[i].release();
        layout.unload(background);
        layout.unload(92);
        layout.unload(87);
        layout.unload(-1);
    }

    /**
     * Advances the stage by delta milliseconds and returns false only when phase 5 has finished
     * scrolling, meaning the stage is over. Order matters: text and input are handled first, then
     * the bars or menu or phase changes, then payout, score, lanes, particles and the delayed mix
     * restart.
     */
    public final boolean update(DjScreen world, TextLayout layout, Level player, int delta) {
        int arrowTarget = state == 4 ? -10 : 0;
        // The side arrows ease to -10 while the menu is open and back to 0 otherwise.
        if(arrowOffset != arrowTarget) arrowOffset = world.approach(arrowOffset, arrowTarget, 25);
        // When the 5 s ticker delay runs out, setMessage shows the next ticker text.
        if (tickerDelay > 0) {
            tickerDelay = TextLayout.max(tickerDelay - delta, 0);
            if (tickerDelay == 0)
                setMessage(layout);
        }
        // scroll moves toward 0 from either side; at 0 the menu text restarts from the right edge,
        // otherwise the ticker moves to its next text.
        if (scroll != 0) {
            if (scroll > 0)
                scroll = TextLayout.max(scroll - delta, 0);
            else
                scroll = TextLayout.min(scroll + delta, 0);
            if (scroll == 0) {
                if (state == 4)
                    scroll = 25 * (layout.screenWidth - textOffset);
                else if (tickerMessage != 0)
                    setMessage(layout);
            }
        }
        // The top message stays 2000 ms, then is popped and the next one slides in from scroll
        // 240.
        if (messageCount > 0) {
            messageTimer += delta;
            if (messageTimer > 2000) {
                messageCount--;
                messageTimer = 0;
                scroll = 240;
            }
        }
        // Outside stage 2, this input fills progress to the target, adds the target to collected
        // and uses up all plays.
        if (layout.isPressed(world.pendingMask & 16384) && stage != 2) {
            progress = target;
            collected += target;
            played = playLimit;
            spawnParticles(layout);
        }
        // While no token is set the bars fill at 1 per ms; if either bar reaches its end before
        // the player presses, the play resolves with no bar bonus. Once resolved, the game returns
        // to state 2 after world.timer passes 250.
        if (state == 3) {
            if(spinToken == 0) {
                barPos1 = TextLayout.min(barPos1 + delta, barLength1);
                barPos2 = TextLayout.min(barPos2 + delta, barLength2);
                if (barPos1 == barLength1 || barPos2 == barLength2) {
                    world.stopMusic();
                    spinToken = nextToken;
                    nextToken ^= 0x11;
                    resolveWin(world, layout, player, world.currentMix);
                    refreshDelay = 1;
                    queueMessage(layout, 234);
                }
            } else if (world.timer > 250) {
                optionCount = countBonus(player);
                state = 2;
            }
        } else {
            // Menu inputs: 520 moves back, 2052 forward, 8194 closes, 1040 uses the selected
            // option; moving recomputes the text width and slides the option name in from
            // mid-screen.
            if (state == 4) {
                if (layout.isPressed(520)) {
                    moveSelection(layout, player, -1);
                    textOffset = -layout.textWidth(260 + menuIndex);
                    scroll = 25 * (layout.screenWidth / 2 - textOffset);
                } else if (layout.isPressed(2052)) {
                    moveSelection(layout, player, 1);
                    textOffset = -layout.textWidth(260 + menuIndex);
                    scroll = 25 * (layout.screenWidth / 2 - textOffset);
                } else if (layout.isPressed(8194)) {
                    state = 5;
                    scroll = 2 * world.screen.screenWidth;
                } else if (layout.isPressed(1040)) {
                    // Row marks are dropped because applying an option changes the slots they
                    // point at.
                    laneState.clearExtras();
                    if (menuIndex < 6) {
                        // rule ends up equal to menuIndex. Rule options 0 to 5 toggle their flag bit
                        // and apply that rule as symbol rule.
                        int bit = 1 << menuIndex;
                        ruleFlags ^= bit;
                        int rule = 0;
                        while(bit != 1) {
                            bit >>= 1;
                            rule++;
                        }
                        queueMessage(layout, rule + 251);
                        laneState.applyRule(layout, rule, 0);
                        world.stopMusic();
                        layout.playSound(rule + 936);
                        if (prevState == 2)
                            refreshDelay = 1;
                    } else {
                        // Options 6 to 8 spend one item from inventory slots 4 to 6: slot 4
                        // shuffles the lanes, slot 5 runs the mode 5 rule with the stage's style
                        // symbol, slot 6 sets wildcard and re-marks the row at once.
                        final int slot = 4 + (menuIndex - 6);
                        player.inventory[slot]--;
                        queueMessage(layout, slot - 4 + 257);
                        if (slot == 4)
                            laneState.randomize(layout);
                        else {
                            laneState.applyRule(layout, world.reels[stage].style, slot);
                            if (slot == 6)
                                selectItem(world, player, world.selectedIndex, 0);
                        }
                        world.stopMusic();
                        if (prevState == 2)
                            refreshDelay = 1;
                    }
                    // After one option is used the menu stays locked until countBonus runs again
                    // and finds options left.
                    menuLocked = true;
                    moveSelection(layout, player, 0);
                    state = 5;
                    scroll = 2 * world.screen.screenWidth;
                }
            } else if (state != 5 && state != 0 && state != 3) {
                // The menu can open only in phase 0 or 3, with options available, the panel
                // docked, no message showing and input mask 129 pressed.
                if ((phase == 0 || phase == 3) && !menuLocked && world.panelDocked && messageCount == 0 && layout.isPressed(129)) {
                    prevState = state;
                    state = 4;
                    textOffset = -layout.textWidth(260 + menuIndex);
                    scroll = 25 * (layout.screenWidth / 2 - textOffset);
                    tickerMessage = 0;
                    tickerDelay = 0;
                }
            }
            // Phase changes wait until every queued message is gone and no hint is shown: reaching
            // the target shows hint 2 and then a message depending on plays left, running out
            // first queues a message and shows hint 1, and phase 5 ends the stage.
            if (messageCount == 0 && state != 0) {
                if(phase == 0) {
                    if(progress >= target) {
                        phase = 2;
                        startHint(world, 2);
                    } else if(played == playLimit && !payingOut) {
                        phase = 4;
                        queueMessage(layout, 239);
                    }
                } else if(phase == 2) {
                    if(played < playLimit) {
                        phase = 3;
                        queueMessage(layout, 240);
                    } else {
                        phase = 5;
                        queueMessage(layout, 238);
                    }
                } else if(phase == 3) {
                    if(played == playLimit) {
                        phase = 5;
                        queueMessage(layout, 238);
                    }
                } else if(phase == 4) {
                    phase = 5;
                    startHint(world, 1);
                    world.stopMusic();
                } else if(phase == 5 && scroll == 0) {
                    return false;
                }
            }
        }
        if (state == 2) {
            // payoutTime is clamped once to exactly payoutDuration so the last step always fires.
            payoutTime += delta;
            if (payoutLast < payoutDuration && payoutTime >= payoutDuration)
                payoutTime = payoutDuration;
            if (payoutTime <= payoutDuration && payoutDuration > 0) {
                // payout comes in larger and more frequent steps towards the middle of the duration
                int distance = TextLayout.abs(payoutDuration / 2 - payoutTime) * 1000 / (payoutDuration / 2);
                // distance is 0 at mid-payout and 1000 at either end, and a step needs at least
                // distance ms since the previous one. With perStep 20, last step at 900 and time
                // 1200 of 3000: distance 200, ease 20 * 800 / 1000 = 16, gain 1200 * 16 / 1000 -
                // 900 * 16 / 1000 = 19 - 14 = 5.
                if (payoutTime - payoutLast >= distance || payoutTime == payoutDuration) {
                    int ease = payoutPerStep * (1000 - distance) / 1000;
                    payoutGain = TextLayout.max(payoutTime * ease / 1000 - payoutLast * ease / 1000, 0);
                    payoutLast = payoutTime;
                    winPending = 1;
                }
                payingOut = true;
                state = 2;
            } else {
                // After the duration, payingOut clears once payoutTime crosses a whole-second
                // boundary past the end, which is what lets phase 0 end on plays used up.
                if ((payoutTime - payoutDuration) / 1000 != (payoutLast - payoutDuration) / 1000) {
                    payingOut = false;
                    payoutLast = payoutTime;
                }
            }
        }
        updateScore(layout, delta);
        // Lanes only move while an item is selected; when they settle the row is re-marked for the
        // selected item.
        if(world.selectedIndex != -1 && laneState.advance(layout, delta))
            selectItem(world, player, world.selectedIndex, 0);
        // effectLevel ranges from 0 to 3, so ambient particles spawn only at level 3 (i == 2), one
        // each particleIntervals[i] ms.
        for(int i = 2; i < effectLevel; i++) {
            particleTimers[i] += delta;
            if(particleTimers[i] < particleIntervals[i])
                continue;
            particleTimers[i] -= particleIntervals[i];
            int x = layout.random(layout.screenWidth);
            int y = layout.random(0, stageAnchors[stage][0].y);
            int sprite = layout.random(particleFrames[0][0], particleFrames[0][1]);
            int frameTime = 100;
            int loops = layout.random(5, 10);
            layout.effects.spawn(x, y, sprite, frameTime, loops);
        }
        // animTime drives the mark animation in drawBackground.
        animTime += delta;
        layout.effects.tick(delta);
        if(refreshDelay > 0) {
            refreshDelay -= delta;
            if(refreshDelay <= 0) {
                world.playMix(true);
                refreshDelay = 0;
            }
        }
        return true;
    }

    /**
     * Selects playlist entry index, slides the ticker in from the side given by direction (0 gives
     * no slide) and re-marks the row: each of the four sample tiers may mark one row slot, but
     * only while the item is unplayed.
     */
    public final void selectItem(DjScreen world, Level player, int index, int direction) {
        world.selectedIndex = index;
        world.currentMix = player.playlist[world.selectedIndex];
        scroll = 2 * world.screen.screenWidth * direction;
        tickerMessage = 0;
        tickerDelay = 0;
        laneState.clearExtras();
        for(int i = 0; i < 4; i++) {
            itemSymbols[i] = world.sampleTier(player.mixes[world.currentMix].samples[i]);
            if(usedItems[world.selectedIndex] == 0)
                laneState.markNearby(itemSymbols[i], player.mixes[world.currentMix].trackScores[i]);
        }
    }

    /**
     * Sets payout timing for a play. With payout 600 and duration 10: 20 per step, 10 * 30 / 100 =
     * 3 seconds, 3000 ms; duration 20 gives 6000 ms, which the cap brings to 3000.
     */
    public final void setupRound(TextLayout layout, Level player, int mix) {
        // compute timing of winnings
        payoutTime = 0;
        payoutLast = -1;
        payoutSteps = 30;
        payoutPerStep = player.mixes[mix].payout / payoutSteps;
        payoutSeconds = player.mixes[mix].duration * payoutSteps / 100;
        payoutDuration = payoutSeconds * 1000;
        payoutDuration = TextLayout.min(payoutDuration, 3000);
    }

    /**
     * Scores the current play: queues a plays-left message (237 when one play remains), lets each
     * item symbol claim one marked row slot, then adds win kinds, inventory bonuses and any bar
     * bonus already in roundWin to totalWin.
     */
    public final void resolveWin(DjScreen world, TextLayout layout, Level player, int mix) {
        int[] typeCounts = new int[6];
        for(int i = 0; i < 6; i++)
            typeCounts[i] = 0;
        if(played < playLimit) {
            queueMessage(layout, played == playLimit - 1 ? 237 : 236);
        }
        int matches = 0;
        int maxed = 0;
        // Each of the 4 item symbols claims at most one rising slot, searching 10 down to 7. matches
        // counts the claims, and typeCounts counts them per type.
        for(int i = 0; i < 4; i++) {
            if (player.mixes[mix].trackScores[i] >= 100)
                maxed++;
            int symbol = itemSymbols[i];
            for(int slot = 10; slot >= 7; slot--) {
                int type;
                if ((type = laneState.claimSprite(slot, symbol)) != -1) {
                    matchedTypes[matches++] = type;
                    typeCounts[type]++;
                    break;
                }
            }
        }
        // Two to four tracks at score 100 or more give kinds 7 to 9.
        if(maxed >= 2) {
            roundWin += queueScore(layout, 7 + maxed - 2);
        }
        // Two to four claims give kinds 4 to 6, plus the count in inventory slot 2.
        if(matches >= 2) {
            roundWin += queueScore(layout, 4 + matches - 2);
            roundWin += player.inventory[2];
        }
        // Each type claimed two to four times gives kinds 0 to 2; four claims of four different
        // types give kind 3.
        int singles = 0;
        for(int i = 0; i < 6; i++) {
            if (typeCounts[i] >= 2)
                roundWin += queueScore(layout, typeCounts[i] - 2);
            else if(typeCounts[i] == 1)
                singles++;
        }
        if(singles == 4)
            roundWin += queueScore(layout, 3);
        // When random(100) is below 10, the count in inventory slot 1 is added as well.
        if (layout.random(100) < 10)
            roundWin += player.inventory[1];
        // roundWin can already hold a bar bonus from onCommand, so it is checked after all
        // additions.
        if(roundWin > 0) {
            totalWin += roundWin;
            winPending = 1;
        }
        // matchCount is read later by addSprite and folded into collected by spawnParticles.
        matchCount = matches;
        spriteCount = 0;
        if(matchCount == 0) {
            world.timer = 0;
        }
    }

    /**
     * Only the first spriteCount sprites are live; addSprite raises the count.
     */
    public final void updateSprites(DjScreen world, TextLayout layout, int delta) {
        for(int i = 0; i < spriteCount; ++i) {
            sprites[i].advance(delta);
        }
    }

    /**
     * Draws the background image and its mirror side by side, the paired image below both the same
     * way, fills the rest of the screen, then effects and marks. Each mark cycles through three
     * frames once a second, offset by its index so neighbours differ.
     */
    public final void drawBackground(TextLayout layout) {
        int width = layout.imageWidth(background);
        int height = layout.imageHeight(background);
        final int fillColor = 997713;
        layout.drawImage(background, 0, 0, 9);
        layout.drawImageMirrored(background, width, 0, 9);
        layout.drawImage(background + 1, 0, height, 9);
        layout.drawImageMirrored(background + 1, width, height, 9);
        layout.drawRect(0, height * 2 - 2, layout.screenWidth, layout.screenHeight - height * 2 + 3, 0, fillColor);
        layout.effects.draw(layout);
        for(int i = 0; i < 8; i++) {
            if(marks[i] > 0) {
                int frameIdx = -1 + marks[i] - 1;
                int frameFrequency = 3;
                int xPos = markPositions[i].x;
                int yPos = markPositions[i].y;
                int frame = animTime / 1000;
                frame = (frame + i) % frameFrequency;
                layout.drawFrame(frameIdx, frame, frameFrequency, xPos, yPos, 20);
            }
        }
    }

    public final void drawSprites(TextLayout layout) {
        for(int i = 0; i < spriteCount; i++)
            sprites[i].draw(layout, spritePositions[i].x, spritePositions[i].y);
    }

    /**
     * Counts win kind index, queues its message 241 + index, and returns its points for the caller
     * to add.
     */
    public final int queueScore(TextLayout layout, int index) {
        winCounts[index]++;
        queueMessage(layout, index + 241);
        return winValues[index];
    }

    /**
     * Moves pending winnings and payout into score, and for type 128 lets progress follow score
     * upward. The shown score jumps to the latest score 250 ms after it changed: score 100 to 150
     * latches 150 with timer 0, and the call after 250 ms sets displayScore to 150.
     */
    public final void updateScore(TextLayout layout, int delta) {
        if(winPending != 0) {
            score += roundWin;
            roundWin = 0;
            winPending = 0;
        }
        score += payoutGain;
        payoutGain = 0;
        if(targetType == 128 && progress < score)
            progress = score;
        if (displayTarget != displayScore) {
            if (displayTimer >= 250) {
                displayScore = displayTarget;
                return;
            }
            displayTimer = TextLayout.min(displayTimer + delta, 250);
        } else {
            if (displayTarget != score) {
                displayTarget = score;
                displayTimer = 0;
            }
        }
    }

    /**
     * Shows, in order of priority, the menu option name, the newest queued message, or the round
     * ticker, plus the side arrows while plays remain.
     */
    public final void drawTicker(DjScreen world, TextLayout layout, Level player, int left, int top) {
        if (state == 4) {
            layout.setFont(121);
            int textX = textOffset + scroll / 25;
            layout.drawText(260 + menuIndex, textX, top + 8, 16777215, 10);
            return;
        }
        if (messageCount > 0) {
            layout.setFont(120);
            int message;
            // Win messages 241 to 250 are formatted with their points, 232 with the bar bonus (233
            // when it is 100), and 236 and 237 with the plays left; others are drawn unformatted.
            if ((message = messages[messageCount - 1]) >= 241 && message < 251) {
                layout.formatIntInto(914, message, winValues[message - 241]);
                message = 914;
            } else if (message != 236 && message != 237) {
                if (message == 232) {
                    if (bonus == 100) {
                        message = 233;
                    }
                    layout.formatIntInto(914, message, bonus);
                    message = 914;
                }
            } else {
                layout.formatIntInto(914, message, playLimit - played);
                message = 914;
            }
            // scroll / 12 lowers a new message by 20 pixels at scroll 240 and brings it up to rest
            // as scroll falls.
            int textY = top + (8 + scroll / 12);
            layout.drawText(message, layout.screenWidth / 2, textY, 16777215, 18);
            return;
        }
        if (top < layout.screenHeight && world.selectedIndex != -1) {
            if (state == 3) {
                layout.setFont(120);
                layout.drawText(231, layout.screenWidth / 2, top + 8, 16777215, 18);
            } else if (tickerMessage != 0) {
                layout.setFont(121);
                int textX = textOffset + scroll / 25;
                layout.formatIntInto(914, tickerMessage, tickerArg);
                layout.drawText(914, textX, top + 8, 16777215, 10);
            } else if (phase != 5) {
                // Re-arms the 5 s delay after which update calls setMessage to start the rotating
                // ticker.
                if (tickerDelay == 0 && state != 0) {
                    tickerDelay = 5000;
                }
                layout.setFont(121);
                layout.formatString(914, usedItems[world.selectedIndex] == 0 ? 229 : 230, player.getMixName(world.currentMix));
                layout.drawText(914, layout.screenWidth / 2 + scroll / 2, top + 8, 16777215, 18);
            }
            if (played < playLimit && state != 0) {
                layout.drawFrame(85, 2, 6, arrowOffset, top + 8, 10);
                layout.drawFrame(85, 3, 6, layout.screenWidth - arrowOffset, top + 8, 34);
            }
        }
    }

    /**
     * Draws the progress and target text, centred further right for type 128, and the lane
     * overlay; hudSettled records whether the HUD is at rest at left 0.
     */
    public final void drawHud(TextLayout layout, int left, int top) {
        layout.setFont(121);
        layout.formatTwoInts(914, 228, progress, target);
        if (targetType == 128) {
            layout.drawText(914, left + 64, 12, 16777215, 18);
        } else {
            layout.drawText(914, left + 32, 12, 16777215, 18);
        }
        laneState.drawOverlay(layout, left, top);
        hudSettled = left == 0;
    }

    public final void drawMeters(DjScreen world, TextLayout layout, Level player, int left, int top) {
        if (top < layout.screenHeight && world.selectedIndex != -1) {
            // beatLength is milliseconds per beat, so 120 bpm gives 500 ms; pulse falls from 10 to
            // 1 across each beat so the meters bounce with the music.
            int beatLength = 60000 / world.tempoBpm[player.mixes[world.currentMix].tempo];
            int raise = 10;
            int pulse = 10 - world.timer % beatLength * 10 / beatLength;
            int meterHeight = layout.imageHeight(92) - 10;
            int meterX = left + (layout.imageWidth(78) - 16);
            // Before the selected item has been played, or while the bars run, the meters are
            // taller and hold still at pulse 5.
            if (world.selectedIndex != lastItem || state == 3) {
                meterHeight += 10;
                pulse = 5;
                raise = 0;
            }
            for (int i = 0; i < 4; i++) {
                // Each track score is a percentage of meterHeight; the clip shows only the filled
                // part of that track's column, and an item already played shows frame 6 instead of
                // its symbol.
                int level = player.mixes[world.currentMix].trackScores[i] * meterHeight / 100;
                int columnWidth = layout.imageWidth(92 + i) / 7;
                int gap = meterHeight - (level + pulse);
                layout.setClip(meterX, top + 19 + raise + gap, columnWidth, meterHeight - gap);
                layout.drawFrame(92 + i, usedItems[world.selectedIndex] == 0 ? itemSymbols[i] : 6, 7, meterX, top + 18, 9);
                meterX += columnWidth;
            }
            layout.setClip(0, 0, 0, 0);
        }
        // The first bar fills from the left and the second from the right, so their markers at
        // centerX - 50 + fill1 and centerX + 50 - fill2 move toward each other.
        if (state == 3) {
            int centerX = layout.screenWidth / 2;
            int centerY = layout.screenHeight / 2 - 40;
            int fill1 = 100 * barPos1 / barLength1;
            int fill2 = 100 * barPos2 / barLength2;
            layout.drawImage(87, centerX, centerY, 18);
            layout.setClip(centerX - 50, 0, fill1, 0);
            layout.drawImage(88, centerX, centerY - 3, 18);
            layout.setClip(centerX - 50, 0, 100 - fill2, 0);
            layout.drawImage(88, centerX, centerY + 3, 18);
            layout.setClip(0, 0, 0, 0);
            layout.drawImage(89, centerX - 50 + fill1, centerY - 3, 18);
            layout.drawImage(89, centerX + 50 - fill2, centerY + 3, 18);
        }
    }

    /**
     * Command 1 dismisses hints, stops the bars or starts a play depending on state; command 2
     * only plays a sound.
     */
    public final void onCommand(DjScreen world, TextLayout layout, Level player, int command) {
        if (command == 1) {
            if (state == 0) {
                // In mode 0, the state saved by startHint is restored only when advanceHint
                // returns true.
                if (world.mode == 0 && world.advanceHint()) {
                    state = prevState;
                    return;
                }
            } else if (state != 1 && state != 2) {
                if (state == 3) {
                    if (spinToken != 0) {
                        return;
                    }
                    // the closer both bars stop to the middle, the higher the bonus
                    int distance = TextLayout.abs(100 * barPos1 / barLength1 - 50 - (50 - 100 * barPos2 / barLength2));
                    bonus = 0;
                    if (distance == 0) {
                        bonus = 100;
                    } else if (distance < 5) {
                        bonus = 50;
                    } else if (distance < 10) {
                        bonus = 25;
                    }
                    // The bonus is added before resolveWin so that winPending stays set even if
                    // nothing matched.
                    roundWin += bonus;
                    winPending = 1;
                    resolveWin(world, layout, player, world.currentMix);
                    world.stopMusic();
                    spinToken = nextToken;
                    nextToken ^= 0x11;
                    refreshDelay = 1;
                    if (bonus > 0) {
                        queueMessage(layout, 232);
                        return;
                    }
                    queueMessage(layout, 234);
                    return;
                }
            } else {
                // After the target is reached, a play is refused with a shake if progress has
                // fallen short or no plays remain.
                if (phase == 2 && (progress < target || played == playLimit)) {
                    world.point.shake(25);
                    return;
                }
                // A play needs an unplayed item and a settled HUD; it marks the item used and sets
                // up payout timing.
                if (usedItems[world.selectedIndex] == 0 && hudSettled) {
                    spinToken = 0;
                    world.currentMix = player.playlist[world.selectedIndex];
                    player.copySamples(world.currentMix, world.picks);
                    world.tempoIndex = player.mixes[world.currentMix].tempo;
                    usedItems[world.selectedIndex] = 1;
                    played++;
                    lastItem = world.selectedIndex;
                    setupRound(layout, player, world.currentMix);
                    if (state == 1) {
                        resolveWin(world, layout, player, world.currentMix);
                        spinToken = nextToken;
                        nextToken ^= 0x11;
                        optionCount = countBonus(player);
                        world.playMix(true);
                        // A negative timer delays the result display by one second.
                        world.timer = -1000;
                        state = 2;
                        return;
                    }
                    // From state 2 the play instead runs the bars, each lasting a random 2000 to
                    // 3000 ms, and marks are added for collected matches.
                    barPos2 = 0;
                    barPos1 = 0;
                    barLength1 = layout.random(2000, 3000);
                    barLength2 = layout.random(2000, 3000);
                    state = 3;
                    tickerMessage = 0;
                    tickerDelay = 0;
                    addMarks(layout);
                    return;
                }
            }
        } else if (command == 2) {
            layout.playSound(935);
        }
    }

    /**
     * Returns the type claimed at position index of the last resolveWin; each call with targetType
     * other than 128 may raise progress again, so it must be called once per index.
     */
    public final int matchedType(DjScreen world, int index) {
        if (targetType != 128) {
            // Progress counts a matched type only if its bit is in the stage's collected mask.
            // Target type 128 counts score instead.
            int bit = 1 << matchedTypes[index];
            if ((world.reels[stage].duration & bit) == bit) {
                progress++;
            }
        }
        return matchedTypes[index];
    }

    /**
     * Counts usable menu options: enabled rule bits 0 to 5 plus the item counts in inventory slots
     * 4 to 6. A count of 0 locks the menu.
     */
    public final int countBonus(Level player) {
        int count = 0;
        for (int i = 0; i < 9; i++) {
            if (i < 6) {
                if ((ruleFlags & 1 << i) != 0) {
                    count++;
                }
            } else {
                count += player.inventory[4 + (i - 6)];
            }
        }
        menuLocked = count == 0;
        return count;
    }

    /**
     * Moves menuIndex by step through 0 to 8, wrapping both ways (index 0 with step -1 becomes 8),
     * until it rests on an enabled rule or an owned item. A step of 0 first tests the current
     * index and then moves forward. The loop runs only while some rule bit is set or hasExtras is
     * true.
     */
    public final void moveSelection(TextLayout layout, Level player, int step) {
        while (ruleFlags != 0 || player.hasExtras()) {
            menuIndex += step;
            if (step == 0) {
                step = 1;
            }
            if (menuIndex < 0) {
                menuIndex = 8;
            }
            if (menuIndex >= 9) {
                menuIndex = 0;
            }
            if (menuIndex < 6) {
                int bit = 1 << menuIndex;
                if ((ruleFlags & bit) != 0) {
                    return;
                }
                continue;
            }
            int slot = 4 + (menuIndex - 6);
            if (player.inventory[slot] != 0) {
                break;
            }
        }
    }

    public final boolean resetWildcard() {
        return laneState.clearWildcard();
    }

    /**
     * Spreads the eight marks evenly from anchor 0 to anchor 1: x from 10 to 80 gives a step of
     * 10, so mark 7 lands at 80.
     */
    public final void resetMarks() {
        int px = stageAnchors[stage][0].x;
        int py = stageAnchors[stage][0].y;
        int step = (stageAnchors[stage][1].x - px) / 7;
        for (int i = 0; i < 8; i++) {
            marks[i] = 0;
            markPositions[i].x = px;
            markPositions[i].y = py;
            px += step;
        }
        animTime = 0;
    }

    /**
     * Raises marks so that their sum reaches collected, capped at 24, which is eight marks at 3
     * each.
     */
    public final void addMarks(TextLayout layout) {
        int goal = TextLayout.min(collected, 24);
        int total = 0;
        for (int i = 0; i < 8; i++) {
            total += marks[i];
        }
        // Stage 2 lights only the two end marks: level 3 once collected reaches the target, level
        // 2 once anything is collected.
        if (stage == 2) {
            if (goal >= target) {
                marks[0] = 3;
                marks[7] = 3;
                return;
            }
            if (goal > 0) {
                marks[0] = 2;
                marks[7] = 2;
                return;
            }
        } else {
            // Other stages raise random marks below 3 one level at a time.
            for (; total < goal; total++) {
                int slot;
                do {
                    slot = layout.random(8);
                } while (marks[slot] == 3);
                marks[slot]++;
            }
        }
    }

    /**
     * Sets effectLevel from the share of the target reached: 70 of 100 gives 70 / 33 = 2, a full
     * target 3, under 33 percent 0. It then rebuilds one particle group per live sprite,
     * alternating direction, and last moves matchCount into collected, so it must follow
     * resolveWin.
     */
    public final void spawnParticles(TextLayout layout) {
        effectLevel = TextLayout.min(progress, target) * 100 / target / 33;
        layout.effects.clear();
        int direction = 1;
        for (int i = 0; i < spriteCount; i++) {
            int px = spritePositions[i].x;
            int py = spritePositions[i].y;
            if (effectLevel == 1) {
                int particle = layout.effects.spawn(px, py, particleFrames[1][0], 100, -1);
                layout.effects.setPose(particle, direction, i);
            }
            if (effectLevel > 1) {
                // Above level 1 in phase 3, each sprite gets four particles placed 10 pixels above
                // and below and 20 to each side.
                if (phase == 3) {
                    for (int k = 0; k < 4; k++) {
                        int dx = k == 1 ? 20 : k == 3 ? -20 : 0;
                        int dy = k == 0 ? 10 : k == 2 ? -10 : 0;
                        int particle = layout.effects.spawn(px + dx, py + dy, particleFrames[1][1], 300, -1);
                        layout.effects.setPose(particle, direction, i);
                    }
                } else {
                    int particle = layout.effects.spawn(px, py, particleFrames[1][1], 100, -1);
                    layout.effects.setPose(particle, direction, i);
                }
            }
            direction = -direction;
        }
        collected += matchCount;
        matchCount = 0;
    }

    /**
     * Starts a new sprite of the given type at an unused spawn point in the group for the current
     * matchCount, then reorders the sprites by y.
     */
    public final void addSprite(DjScreen world, int type) {
        int index = spriteCount++;
        sprites[index].start(world.screen, type + FIRST_SPRITE, SPRITE_SCRIPTS);
        sprites[index].setAnimation(type);
        sprites[index].frameLength = frameLengths[type] / (world.tempoIndex + 1) + world.screen.random(-10, 10);
        boolean dupe = true;
        int groupStart = 0;
        // spawn points are grouped by match count: 1, 2, 3, 4 points
        for(int i = 1; i < matchCount; i++)
            groupStart += i;
        // Spawn points are drawn again until none of the earlier sprites sits on the same point;
        // the group has matchCount points and sprites are added up to matchCount, so one stays
        // free.
        while(dupe) {
            int point = groupStart + world.screen.random(matchCount);
            spritePositions[index].x = spawnPoints[point].x;
            spritePositions[index].y = spawnPoints[point].y;
            dupe = false;
            for(int i = 0; i < index && !dupe; i++)
                dupe = spritePositions[index].x == spritePositions[i].x && spritePositions[index].y == spritePositions[i].y;
        }
        // keep sprites sorted by y so lower ones are drawn on top
        boolean continueSorting = true;
        // A bubble sort that restarts after each swap; since the sprite objects stay in place, a
        // swap restarts each animation with the other's type and exchanges the positions.
        while(continueSorting) {
            continueSorting = false;
            for(int i = 0; i < spriteCount - 1; i++) {
                if(spritePositions[i].y > spritePositions[i + 1].y) {
                    int currentType = sprites[i].pose - FIRST_SPRITE;
                    int nextType = sprites[i + 1].pose - FIRST_SPRITE;
                    sprites[i].start(world.screen, nextType + FIRST_SPRITE, SPRITE_SCRIPTS);
                    sprites[i + 1].start(world.screen, currentType + FIRST_SPRITE, SPRITE_SCRIPTS);
                    sprites[i].setAnimation(nextType);
                    sprites[i + 1].setAnimation(currentType);
                    sprites[i].frameLength = frameLengths[nextType] / (world.tempoIndex + 1) + world.screen.random(-10, 10);
                    sprites[i + 1].frameLength = frameLengths[currentType] / (world.tempoIndex + 1) + world.screen.random(-10, 10);
                    int x = spritePositions[i].x;
                    int y = spritePositions[i].y;
                    spritePositions[i].x = spritePositions[i + 1].x;
                    spritePositions[i].y = spritePositions[i + 1].y;
                    spritePositions[i + 1].x = x;
                    spritePositions[i + 1].y = y;
                    continueSorting = true;
                    break;
                }
            }
        }
    }

    /**
     * Shows hint hintTexts[index] and pauses play in state 0 until onCommand restores prevState;
     * the ticker is cleared.
     */
    public final void startHint(DjScreen world, int index) {
        world.startHint(hintTexts[index], -1);
        prevState = state;
        state = 0;
        tickerMessage = 0;
        tickerDelay = 0;
    }

    /**
     * Pushes a message on top of the stack and restarts its slide from scroll 240.
     */
    public final void queueMessage(TextLayout layout, int message) {
        messages[messageCount++] = message;
        scroll = 240;
    }

    /**
     * Rotates the ticker from 235 (score) to 188 (target) to 236 (plays left) and back to 235.
     * Target text is skipped in state 1, and once phase has left 0; plays left is skipped when
     * none remain.
     */
    public final void setMessage(TextLayout layout) {
        int message;
        if ((message = tickerMessage) == 0)
            message = 235;
        else if (message == 235)
            message = 188;
        else if (message >= 188 && message <= 195)
            message = 236;
        else if (message == 236 || message == 237)
            message = 235;
        if (message == 235 && state == 1)
            message = 188;
        if (message == 188 && phase != 0)
            message = 236;
        if (message == 236 && played == playLimit)
            message = 235;
        tickerArg = 0;
        tickerMessage = message;
        if (tickerMessage == 235) {
            tickerArg = score;
        } else if(tickerMessage == 188) {
            // Target type 128 uses text 189, and type 64 uses 188 + stage - 1.
            if(targetType == 128)
                tickerMessage++;
            else if(targetType == 64)
                tickerMessage += stage - 2 + 1;
            tickerArg = target;
        } else if (tickerMessage == 236) {
            // Uses 237 when only one play remains.
            if(played == playLimit - 1)
                tickerMessage = 237;
            tickerArg = playLimit - played;
        }
        // Starting scroll at 25 * (screenWidth - textOffset) puts the text at the right edge; as
        // scroll falls to 0 it slides to x = textOffset, one text width left of the screen, and
        // update then calls this method again.
        layout.formatIntInto(914, tickerMessage, tickerArg);
        textOffset = -layout.textWidth(914);
        scroll = 25 * (layout.screenWidth - textOffset);
    }
}
