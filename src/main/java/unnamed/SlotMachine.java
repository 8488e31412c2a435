package unnamed;

public final class SlotMachine {

    static final int S_PRICE = 123;

    static final int E_SLOTBAR = 1044;

    public int stage;
    public int chestType;
    public int state;
    public int prevState;
    public int[] jingles = new int[3];
    public LaneState laneState;
    public boolean hudSettled;
    public int played;
    public byte[] usedItems = new byte[12];
    public byte ruleFlags;
    public int playLimit;
    public int phase;
    public int winPending;
    public int payoutGain;
    public int roundWin;
    public int totalWin;
    public int score;
    public int displayTarget;
    public int displayScore;
    public int displayTimer;
    public boolean payingOut;
    public int[] winCounts = new int[10];
    public int[] winValues = new int[10];
    public int messageCount;
    public int[] messages = new int[40];
    public int messageTimer;
    public int scroll;
    public int textOffset;
    public boolean menuLocked;
    public boolean resume;
    public int target;
    public int progress;
    public int barPos1;
    public int barPos2;
    public int barLength1;
    public int barLength2;
    public int bonus;
    public int tickerMessage;
    public int tickerArg;
    public int tickerDelay;
    public int spinToken;
    public int nextToken;
    public int lastItem;
    public int payoutTime;
    public int payoutLast;
    public int payoutSteps;
    public int payoutPerStep;
    public int payoutSeconds;
    public int payoutDuration;
    public int[] itemSymbols = new int[4];
    public SpriteAnimation[] sprites = new SpriteAnimation[6];
    public DrawOffset[] spritePositions = new DrawOffset[6];
    public DrawOffset[] spawnPoints = new DrawOffset[10];
    public int[] frameLengths = new int[6];
    public int collected;
    public int menuIndex;
    public int optionCount;
    public int arrowOffset;
    public int auxCounter;
    public int matchCount;
    public int spriteCount;
    public int[] matchedTypes = new int[4];
    public int effectLevel;
    public int animTime;
    public int[] marks = new int[8];
    public DrawOffset[] markPositions = new DrawOffset[8];
    public DrawOffset[][] stageAnchors = new DrawOffset[11][2];
    public int[] particleTimers = new int[3];
    public int[] particleIntervals = new int[3];
    public int[][] particleFrames = new int[2][2];
    public int refreshDelay;
    public int background;

    final class LaneState {
        public int time = -1;
        public int dropHeight;
        public int frame;
        public int[] symbolPool = new int[6];
        public int[] bonusPool = new int[2];
        public int[] slots = new int[11];
        public int[] slotBonus = new int[11];
        public DrawOffset[] targets = new DrawOffset[11];
        public DrawOffset[] positions = new DrawOffset[11];
        public DrawOffset[] offsets = new DrawOffset[11];
        public int[] states = new int[11];
        public int[] startTimes = new int[11];
        public int[] ages = new int[11];
        public int[] pendingSlots = new int[11];
        public int[] pendingBonus = new int[11];
        public boolean pending;
        public boolean wildcard;
        public int moves;
        public int lastMoves;
        public int bonusTotal;
        public int bonusCountdown;
        public int bonusRemainder;
        public int bonusInterval;
        public int stage;
        public int dealt;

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
                // Integer division. The first countdown is a random position inside the first
                // window, and bonusRemainder is how many deals of that window follow the bonus.
                bonusInterval = remaining() / bonusTotal;
                bonusCountdown = layout.random(bonusInterval);
                bonusRemainder = bonusInterval - bonusCountdown - 1;
            }
            int columnWidth = layout.imageWidth(96) / 6;
            int rowHeight = layout.imageHeight(97);
            // x and distance from the bottom of each slot: 7 in a column, 4 in a row
            int[] slotLayout = {3, 179, 3, 179 - (rowHeight + 3) * 1, 3, 179 - (rowHeight + 3) * 2, 3, 179 - (rowHeight + 3) * 3, 3,
                    179 - (rowHeight + 3) * 4, 3, 179 - (rowHeight + 3) * 5, 3, 179 - (rowHeight + 3) * 6, 39, 81, 39 + (columnWidth + 2) * 1, 81,
                    39 + (columnWidth + 2) * 2, 81, 39 + (columnWidth + 2) * 3, 81};
            time = 0;
            frame = 0;
            pending = false;
            wildcard = false;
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
            int symbol;
            // This rejection loop ends because isEmpty() returned false above, so at least one
            // pool entry is still non-zero.
            do {
                symbol = layout.random(6);
            } while (symbolPool[symbol] == 0);
            symbolPool[symbol]--;
            slots[slot] = symbol;
            // Bonuses are spread so each one falls in its own window of bonusInterval deals. When
            // the countdown hits zero, the next countdown is the rest of the current window plus a
            // random offset into the next one. Example: 60 symbols and 3 bonuses give an interval
            // of 20. A first countdown of 7 leaves a remainder of 12. If the next random offset is
            // 5, the countdown becomes 17 and the remainder 14.
            if (bonusTotal > 0 && bonusCountdown-- == 0) {
                int bonus = layout.random(bonusTotal) < bonusPool[0] ? 0 : 1;
                slotBonus[slot] = bonus;
                bonusPool[bonus]--;
                bonusTotal--;
                bonusCountdown = layout.random(bonusInterval) + bonusRemainder;
                bonusRemainder = bonusInterval - (bonusCountdown - bonusRemainder) - 1;
            }
        }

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

        public final boolean clearWildcard() {
            wildcard = false;
            return true;
        }

        public final boolean advance(TextLayout layout, int delta) {
            int before = time;
            time += delta;
            // One pixel of travel per 4 ms, counted across tick boundaries so leftover
            // milliseconds are kept. Example: time 6 plus delta 5 gives 11, so step = 2 - 1 = 1.
            int step = time / 4 - before / 4;
            // The lane animation advances one frame every 62 ms and cycles through 4 frames.
            frame = time / 62 % 4;
            lastMoves = moves;
            moves = 0;
            // While pending changes exist, only one differing slot is copied per call and nothing
            // moves. This makes a rule or shuffle appear slot by slot.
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
                // Forcing lastMoves to 11 makes the settle check at the end report true once the
                // lane stops after the pending copy, even if nothing else was moving.
                lastMoves = 11;
            }
            // Walking from slot 10 down to 0 lets each symbol shift one slot per tick. A slot is
            // filled only after the one behind it has been handled.
            for (int i = 10; i >= 0; i--) {
                if (slots[i] == -1) {
                    int previous;
                    // Slot 0 is refilled from the pool, entering off-screen at x = -12 on the
                    // column's top row. If the pool is empty, deal leaves it at -1 and no move is
                    // counted.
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
                    if (positions[i].x < targets[i].x) {
                        positions[i].x = TextLayout.min(positions[i].x + step, targets[i].x);
                        moves++;
                    }
                    if (positions[i].y < targets[i].y) {
                        positions[i].y = TextLayout.min(positions[i].y + step, targets[i].y);
                        moves++;
                    }
                    if (offsets[i].y != 0) {
                        // offsets.y is non-zero only after claimSprite. The symbol then rises at
                        // half speed until dropHeight.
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
            // Returns true only on the first tick where motion stops after a tick that had motion.
            if (lastMoves > 0 && moves == 0) {
                return true;
            }
            return false;
        }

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

        public final void clearExtras() {
            for (int i = 7; i < 11; i++) {
                states[i] = 0;
            }
        }

        public final void markNearby(int symbol, int level) {
            // Slots holding bonus 1 are preferred, then bonus 0, then plain ones. A bonus slot
            // qualifies only if the level is at least 85 for bonus 1 or 45 for bonus 0. Only one
            // slot of 7 to 10 is marked per call.
            for (int bonus = 1; bonus >= -1; bonus--) {
                for (int i = 10; i >= 7; i--) {
                    // With the wildcard active, the symbol is ignored and the first unmarked slot
                    // from 10 down is taken.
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

        public final int claimSprite(int slot, int symbol) {
            // && binds tighter than ||. Either a symbol mismatch without the wildcard, a symbol
            // already rising, or a slot not in state 1 refuses the claim.
            if (slots[slot] != symbol && !wildcard || offsets[slot].y != 0 || states[slot] != 1) {
                return -1;
            }
            offsets[slot].x = 0;
            // Setting offsets.y to 1 starts the rise in advance().
            offsets[slot].y = 1;
            return slots[slot];
        }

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
                    // Picks a random occupied slot holding another symbol and turns every slot
                    // with that symbol into the given one. The loop ends because others > 0
                    // guarantees such a slot exists.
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
                        // Up to three random occupied slots of other symbols are changed. The loop
                        // ends because others counts the eligible slots and at least min(others,
                        // 3) of them are free to hit.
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
            // Changes are staged in pendingSlots and applied gradually by advance().
            pending = true;
        }

        public final void randomize(TextLayout layout) {
            for (int i = 0; i < 11; i++) {
                // -2 marks an unfilled destination, since -1 is already a valid empty-slot value.
                // The result is a random permutation of slots and their bonuses.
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

        public final void unload(TextLayout layout) {
            layout.unload(96);
            layout.unload(90);
            layout.unload(91);
        }
    }

    public final void loadAssets(TextLayout layout) {
        laneState = new LaneState();
        SlotMachine _this = this;
        layout.loadResource(1070);
        for(int i = 0; i < 10; i++){
            _this.spawnPoints[i] = layout.canvas.createDrawOffset();
            _this.spawnPoints[i].y = 0;
            _this.spawnPoints[i].x = 0;
            _this.spawnPoints[i].x = layout.readInt(layout.resData, layout.resOffset);
            layout.resOffset += 4;
            _this.spawnPoints[i].y = layout.readInt(layout.resData, layout.resOffset);
            layout.resOffset += 4;
        }
        for(int i = 2; i < 11; i++){
            for(int j = 0; j < 2; j++){
                _this.stageAnchors[i][j] = layout.canvas.createDrawOffset();
                _this.stageAnchors[i][j].y = 0;
                _this.stageAnchors[i][j].x = 0;
                _this.stageAnchors[i][j].x = layout.readInt(layout.resData, layout.resOffset);
                layout.resOffset += 4;
                _this.stageAnchors[i][j].y = layout.readInt(layout.resData, layout.resOffset);
                layout.resOffset += 4;
            }
        }
        for(int i = 0; i < 8; i++){
            _this.markPositions[i] = layout.canvas.createDrawOffset();
            _this.markPositions[i].y = 0;
            _this.markPositions[i].x = 0;
        }
        for(int i = 0; i < 6; i++) {
            _this.sprites[i] = new SpriteAnimation();
            _this.spritePositions[i] = layout.canvas.createDrawOffset();
        }
        _this.frameLengths[0] = 400;
        _this.frameLengths[1] = 500;
        _this.frameLengths[2] = 400;
        _this.frameLengths[3] = 500;
        _this.frameLengths[4] = 500;
        _this.frameLengths[5] = 400;
        _this.winValues[0] = 100;
        _this.winValues[1] = 250;
        _this.winValues[2] = 1000;
        _this.winValues[3] = 500;
        _this.winValues[4] = 50;
        _this.winValues[5] = 100;
        _this.winValues[6] = 250;
        _this.winValues[7] = 50;
        _this.winValues[8] = 200;
        _this.winValues[9] = 500;
        for(int i = 0; i < 3; i++) {
            _this.particleTimers[i] = 0;
        }
        _this.particleIntervals[0] = 500;
        _this.particleIntervals[1] = 1000;
        _this.particleIntervals[2] = 2000;
        _this.particleFrames[0][0] = 4;
        _this.particleFrames[0][1] = 5;
        _this.particleFrames[1][0] = 6;
        _this.particleFrames[1][1] = 7;
        _this.resume = false;
    }

    public final void enterStage(DjScreen world, TextLayout layout, Level player, int stageIndex) {
        SlotMachine _this = this;
        _this.laneState.load(layout);
        _this.stage = stageIndex;
        // Flag bit 1 forces chest type 64 and sets 0x40 while clearing 0x80. Otherwise chestType
        // is either 0 or 128, taken from bit 0x80.
        if ((world.reels[_this.stage].flags & 1) == 1) {
            _this.chestType = 64;
            world.reels[_this.stage].flags &= ~0x80;
            world.reels[_this.stage].flags |= 0x40;
        } else
            _this.chestType = world.reels[_this.stage].flags & 0x80;
        switch (_this.stage) {
            case 2:
            case 3:
                _this.jingles[0] = _this.chestType != 64 ? 539 : 600;
                _this.jingles[2] = _this.chestType != 64 ? 541 : 602;
                _this.jingles[1] = _this.chestType != 64 ? 546 : 603;
                break;
            case 4:
                _this.jingles[0] = _this.chestType != 64 ? 548 : 604;
                _this.jingles[2] = _this.chestType != 64 ? 551 : 606;
                _this.jingles[1] = _this.chestType != 64 ? 554 : 607;
                break;
            case 5:
                _this.jingles[0] = _this.chestType != 64 ? 556 : 608;
                _this.jingles[2] = _this.chestType != 64 ? 558 : 610;
                _this.jingles[1] = _this.chestType != 64 ? 560 : 611;
                break;
            case 6:
                _this.jingles[0] = _this.chestType != 64 ? 562 : 612;
                _this.jingles[2] = _this.chestType != 64 ? 564 : 614;
                _this.jingles[1] = _this.chestType != 64 ? 566 : 615;
                break;
            case 7:
                _this.jingles[0] = _this.chestType != 64 ? 568 : 616;
                _this.jingles[2] = _this.chestType != 64 ? 576 : 618;
                _this.jingles[1] = _this.chestType != 64 ? 578 : 619;
                break;
            case 8:
                _this.jingles[0] = _this.chestType != 64 ? 581 : 620;
                _this.jingles[2] = _this.chestType != 64 ? 583 : 621;
                _this.jingles[1] = _this.chestType != 64 ? 585 : 622;
                break;
            case 9:
                _this.jingles[0] = 587;
                _this.jingles[2] = 588;
                _this.jingles[1] = 591;
                break;
            case 10:
                _this.jingles[0] = 593;
                _this.jingles[2] = 597;
                _this.jingles[1] = 599;
                break;
            default:
                break;
        }
        switch(stageIndex) {
            case 2:
            case 9:
            case 10:
                _this.background = 76;
                break;
            case 3:
            case 5:
            case 6:
                _this.background = 72;
                break;
            case 4:
            case 7:
            case 8:
                _this.background = 74;
                break;
            default:
                break;
        }
        layout.load(_this.background);
        layout.load(92);
        layout.load(87);
        layout.load(-1);
        if (_this.resume) {
            if(_this.state == 2) {
                world.forward(true);
            }
            _this.resume = false;
            _this.refreshDelay = 0;
            _this.hudSettled = false;
            for(int i = 0; i < 6; i++){
                // On resume, each sprite restarts with the type it already showed rather than its
                // index.
                int i_ = _this.sprites[i].remaining(123);
                _this.sprites[i].start(layout, i_ + 123, 1044);
                _this.sprites[i].setFrameIndex(i_ + 0);
                _this.sprites[i].frameLength = _this.frameLengths[i_] / (world.tier + 1) + world.screen.random(-10, 10);
            }
        } else {
            for(int i = 0; i < 6; i++)
                _this.sprites[i].start(layout, i + 123, 1044);
            _this.state = 1;
            _this.played = 0;
            _this.playLimit = player.playlistCount;
            for(int i = 0; i < 12; i++)
                _this.usedItems[i] = 0;
            for(int i = 0; i < 10; i++)
                _this.winCounts[i] = 0;
            _this.ruleFlags = player.unlockedFlags;
            _this.optionCount = _this.countBonus(player);
            _this.menuIndex = 0;
            _this.moveSelection(layout, player, 0);
            _this.payingOut = false;
            _this.winPending = 0;
            _this.totalWin = 0;
            _this.displayScore = 0;
            _this.displayTarget = 0;
            _this.score = 0;
            _this.spinToken = 0;
            _this.nextToken = 1;
            _this.roundWin = 0;
            _this.target = world.reels[_this.stage].price;
            if (_this.chestType == 128)
                _this.target *= 100;
            _this.progress = 0;
            _this.collected = 0;
            _this.lastItem = -1;
            _this.phase = 0;
            _this.arrowOffset = 0;
            _this.auxCounter = 0;
            _this.matchCount = 0;
            _this.spriteCount = 0;
            _this.messageCount = 0;
            _this.messageTimer = 0;
            _this.scroll = 0;
            _this.tickerMessage = 0;
            _this.tickerDelay = 0;
            _this.hudSettled = false;
            _this.refreshDelay = 0;
            _this.resetMarks();
            _this.spawnSymbols(layout);
            _this.laneState.begin(layout, _this.stage, world.reels[_this.stage].targets, world.reels[_this.stage].limits);
            _this.startDelay(world, 0);
        }
    }

    public final void exitStage(DjScreen world, TextLayout layout) {
        SlotMachine _this = this;
        _this.laneState.unload(layout);
        world.stopMusic();
        layout.holder.clear();
        for (int i = 0; i < 6; i++)
            _this.sprites[i].release();
        layout.unload(_this.background);
        layout.unload(92);
        layout.unload(87);
        layout.unload(-1);
    }

    public final boolean update(DjScreen world, TextLayout layout, Level player, int delta) {
        SlotMachine _this = this;
        int arrowTarget = _this.state == 4 ? -10 : 0;
        if(_this.arrowOffset != arrowTarget) _this.arrowOffset = world.approach(_this.arrowOffset, arrowTarget, 25);
        if (_this.tickerDelay > 0) {
            _this.tickerDelay = TextLayout.max(_this.tickerDelay - delta, 0);
            if (_this.tickerDelay == 0)
                _this.setMessage(layout);
        }
        if (_this.scroll != 0) {
            if (_this.scroll > 0)
                _this.scroll = TextLayout.max(_this.scroll - delta, 0);
            else
                _this.scroll = TextLayout.min(_this.scroll + delta, 0);
            if (_this.scroll == 0) {
                if (_this.state == 4)
                    _this.scroll = 25 * (layout.screenWidth - _this.textOffset);
                else if (_this.tickerMessage != 0)
                    _this.setMessage(layout);
            }
        }
        if (_this.messageCount > 0) {
            _this.messageTimer += delta;
            // Messages are shown newest first, each for 2000 ms. Popping one resets scroll to 240
            // so the next slides in.
            if (_this.messageTimer > 2000) {
                _this.messageCount--;
                _this.messageTimer = 0;
                _this.scroll = 240;
            }
        }
        // Holding this key completes the target and uses up all plays. Stage 2 is excluded.
        if (layout.isPressed(world.pendingMask & 16384) && _this.stage != 2) {
            _this.progress = _this.target;
            _this.collected += _this.target;
            _this.played = _this.playLimit;
            _this.spawnSymbols(layout);
        }
        if (_this.state == 3) {
            if(_this.spinToken == 0) {
                _this.barPos1 = TextLayout.min(_this.barPos1 + delta, _this.barLength1);
                _this.barPos2 = TextLayout.min(_this.barPos2 + delta, _this.barLength2);
                // When either bar reaches its end, the spin resolves automatically with no bonus.
                if (_this.barPos1 == _this.barLength1 || _this.barPos2 == _this.barLength2) {
                    world.stopMusic();
                    _this.spinToken = _this.nextToken;
                    // Toggles between 1 and 0x10, so spinToken is never 0 once a spin resolves. 0
                    // means the bars are still running.
                    _this.nextToken ^= 0x11;
                    _this.resolveWin(world, layout, player, world.pendingSlot);
                    _this.refreshDelay = 1;
                    _this.queueMessage(layout, 234);
                }
            } else if (world.timer > 250) {
                _this.optionCount = _this.countBonus(player);
                _this.state = 2;
            }
        } else {
            if (_this.state == 4) {
                if (layout.isPressed(520)) {
                    _this.moveSelection(layout, player, -1);
                    _this.textOffset = -layout.textWidth(260 + _this.menuIndex);
                    _this.scroll = 25 * (layout.screenWidth / 2 - _this.textOffset);
                } else if (layout.isPressed(2052)) {
                    _this.moveSelection(layout, player, 1);
                    _this.textOffset = -layout.textWidth(260 + _this.menuIndex);
                    _this.scroll = 25 * (layout.screenWidth / 2 - _this.textOffset);
                } else if (layout.isPressed(8194)) {
                    _this.state = 5;
                    _this.scroll = 2 * world.screen.screenWidth;
                } else if (layout.isPressed(1040)) {
                    _this.laneState.clearExtras();
                    if (_this.menuIndex < 6) {
                        // j_ ends up equal to menuIndex. Rule options 0 to 5 toggle their flag bit
                        // and apply that rule as symbol j_.
                        int i_ = 1 << _this.menuIndex;
                        _this.ruleFlags ^= i_;
                        int j_ = 0;
                        while(i_ != 1) {
                            i_ >>= 1;
                            j_++;
                        }
                        _this.queueMessage(layout, j_ + 251);
                        _this.laneState.applyRule(layout, j_, 0);
                        world.stopMusic();
                        layout.playSound(j_ + 936);
                        if (_this.prevState == 2)
                            _this.refreshDelay = 1;
                    } else {
                        // Menu entries 6 to 8 map to inventory slots 4 to 6. Slot 4 shuffles the
                        // lane, and slots 5 and 6 apply modes 5 and 6 of the stage rule.
                        final int i_ = 4 + (_this.menuIndex - 6);
                        player.inventory[i_]--;
                        _this.queueMessage(layout, i_ - 4 + 257);
                        if (i_ == 4)
                            _this.laneState.randomize(layout);
                        else {
                            _this.laneState.applyRule(layout, world.reels[_this.stage].style, i_);
                            if (i_ == 6)
                                _this.selectItem(world, player, world.selectedIndex, 0);
                        }
                        world.stopMusic();
                        if (_this.prevState == 2)
                            _this.refreshDelay = 1;
                    }
                    _this.menuLocked = true;
                    _this.moveSelection(layout, player, 0);
                    _this.state = 5;
                    _this.scroll = 2 * world.screen.screenWidth;
                }
            } else if (_this.state != 5 && _this.state != 0 && _this.state != 3) {
                if ((_this.phase == 0 || _this.phase == 3) && !_this.menuLocked && world.panelDocked && _this.messageCount == 0 && layout.isPressed(129)) {
                    _this.prevState = _this.state;
                    _this.state = 4;
                    _this.textOffset = -layout.textWidth(260 + _this.menuIndex);
                    _this.scroll = 25 * (layout.screenWidth / 2 - _this.textOffset);
                    _this.tickerMessage = 0;
                    _this.tickerDelay = 0;
                }
            }
            if (_this.messageCount == 0 && _this.state != 0) {
                // Phase 0 is playing, 2 means the target was reached, 3 means play continues after
                // the target, 4 means out of plays, and 5 means finished. update returns false
                // only in phase 5 once the ticker has stopped scrolling.
                if(_this.phase == 0) {
                    if(_this.progress >= _this.target) {
                        _this.phase = 2;
                        _this.startDelay(world, 2);
                    } else if(_this.played == _this.playLimit && !_this.payingOut) {
                        _this.phase = 4;
                        _this.queueMessage(layout, 239);
                    }
                } else if(_this.phase == 2) {
                    if(_this.played < _this.playLimit) {
                        _this.phase = 3;
                        _this.queueMessage(layout, 240);
                    } else {
                        _this.phase = 5;
                        _this.queueMessage(layout, 238);
                    }
                } else if(_this.phase == 3) {
                    if(_this.played == _this.playLimit) {
                        _this.phase = 5;
                        _this.queueMessage(layout, 238);
                    }
                } else if(_this.phase == 4) {
                    _this.phase = 5;
                    _this.startDelay(world, 1);
                    world.stopMusic();
                } else if(_this.phase == 5 && _this.scroll == 0) {
                    return false;
                }
            }
        }
        if (_this.state == 2) {
            _this.payoutTime += delta;
            // The time is clamped so the last step lands exactly on payoutDuration and the full
            // amount is paid.
            if (_this.payoutLast < _this.payoutDuration && _this.payoutTime >= _this.payoutDuration)
                _this.payoutTime = _this.payoutDuration;
            if (_this.payoutTime <= _this.payoutDuration && _this.payoutDuration > 0) {
                // payout comes in larger and more frequent steps towards the middle of the duration
                int qf = TextLayout.abs(_this.payoutDuration / 2 - _this.payoutTime) * 1000 / (_this.payoutDuration / 2);
                if (_this.payoutTime - _this.payoutLast >= qf || _this.payoutTime == _this.payoutDuration) {
                    int ease = _this.payoutPerStep * (1000 - qf) / 1000;
                    _this.payoutGain = TextLayout.max(_this.payoutTime * ease / 1000 - _this.payoutLast * ease / 1000, 0);
                    _this.payoutLast = _this.payoutTime;
                    _this.winPending = 1;
                }
                _this.payingOut = true;
                _this.state = 2;
            } else {
                // payoutLast starts this phase at payoutDuration, so payingOut clears once a whole
                // second has passed after the end.
                if ((_this.payoutTime - _this.payoutDuration) / 1000 != (_this.payoutLast - _this.payoutDuration) / 1000) {
                    _this.payingOut = false;
                    _this.payoutLast = _this.payoutTime;
                }
            }
        }
        _this.tickDelay(layout, delta);
        if(world.selectedIndex != -1 && _this.laneState.advance(layout, delta))
            _this.selectItem(world, player, world.selectedIndex, 0);
        // effectLevel ranges from 0 to 3, so ambient particles spawn only at level 3 (i == 2), one
        // each particleIntervals[i] ms.
        for(int i = 2; i < _this.effectLevel; i++) {
            _this.particleTimers[i] += delta;
            if(_this.particleTimers[i] < _this.particleIntervals[i])
                continue;
            _this.particleTimers[i] -= _this.particleIntervals[i];
            int n = layout.random(layout.screenWidth);
            int m = layout.random(0, _this.stageAnchors[_this.stage][0].y);
            int d = layout.random(_this.particleFrames[0][0], _this.particleFrames[0][1]);
            int l = 100;
            int e_ = layout.random(5, 10);
            layout.holder.spawn(n, m, d, l, e_);
        }
        _this.animTime += delta;
        layout.holder.tick(delta);
        if(_this.refreshDelay > 0) {
            _this.refreshDelay -= delta;
            if(_this.refreshDelay <= 0) {
                world.forward(true);
                _this.refreshDelay = 0;
            }
        }
        return true;
    }

    public final void selectItem(DjScreen world, Level player, int item_i, int i) {
        SlotMachine _this = this;
        world.selectedIndex = item_i;
        world.pendingSlot = player.playlist[world.selectedIndex];
        _this.scroll = 2 * world.screen.screenWidth * i;
        _this.tickerMessage = 0;
        _this.tickerDelay = 0;
        _this.laneState.clearExtras();
        for(int i_ = 0; i_ < 4; i_++) {
            _this.itemSymbols[i_] = world.sampleTier(player.mixes[world.pendingSlot].samples[i_]);
            if(_this.usedItems[world.selectedIndex] == 0)
                _this.laneState.markNearby(_this.itemSymbols[i_], player.mixes[world.pendingSlot].trackScores[i_]);
        }
    }

    public final void setupRound(TextLayout layout, Level player, int n) {
        SlotMachine _this = this;
        // compute timing of winnings
        _this.payoutTime = 0;
        _this.payoutLast = -1;
        _this.payoutSteps = 30;
        // Payout is split into 30 steps. The duration is duration * 30 / 100 whole seconds, capped
        // at 3000 ms. Example: a duration of 5 gives 1 s, and a duration of 20 gives 6 s, capped
        // to 3 s.
        _this.payoutPerStep = player.mixes[n].payout / _this.payoutSteps;
        _this.payoutSeconds = player.mixes[n].duration * _this.payoutSteps / 100;
        _this.payoutDuration = _this.payoutSeconds * 1000;
        _this.payoutDuration = TextLayout.min(_this.payoutDuration, 3000);
    }

    public final void resolveWin(DjScreen world, TextLayout layout, Level player, int n) {
        SlotMachine _this = this;
        int[] d = new int[6];
        for(int i = 0; i < 6; i++)
            d[i] = 0;
        if(_this.played < _this.playLimit) {
            _this.queueMessage(layout, _this.played == _this.playLimit - 1 ? 237 : 236);
        }
        int c = 0;
        int n2 = 0;
        // Each of the 4 item symbols claims at most one rising slot, searching 10 down to 7. c
        // counts the claims, and d counts them per type.
        for(int i = 0; i < 4; i++) {
            if (player.mixes[n].trackScores[i] >= 100)
                n2++;
            int symbol = _this.itemSymbols[i];
            for(int o = 10; o >= 7; o--) {
                int type;
                if ((type = _this.laneState.claimSprite(o, symbol)) != -1) {
                    _this.matchedTypes[c++] = type;
                    d[type]++;
                    break;
                }
            }
        }
        if(n2 >= 2) {
            // queueScore index: 7 to 9 for 2 to 4 maxed levels, 4 to 6 for 2 to 4 matches, 0 to 2
            // for a pair, triple or quad of one type, and 3 for four different types.
            _this.roundWin += _this.queueScore(layout, 7 + n2 - 2);
        }
        if(c >= 2) {
            _this.roundWin += _this.queueScore(layout, 4 + c - 2);
            _this.roundWin += player.inventory[2];
        }
        int same = 0;
        for(int i = 0; i < 6; i++) {
            if (d[i] >= 2)
                _this.roundWin += _this.queueScore(layout, 0 + d[i] - 2);
            else if(d[i] == 1)
                same++;
        }
        if(same == 4)
            _this.roundWin += _this.queueScore(layout, 3);
        // A 10% chance to add inventory slot 1 as an extra win.
        if (layout.random(100) < 10)
            _this.roundWin += player.inventory[1];
        if(_this.roundWin > 0) {
            _this.totalWin += _this.roundWin;
            _this.winPending = 1;
        }
        _this.matchCount = c;
        _this.spriteCount = 0;
        // With no matches there are no sprites to show, so the state timer restarts now.
        if(_this.matchCount == 0) {
            world.timer = 0;
        }
    }

    public final void updateSprites(DjScreen world, TextLayout layout, int delta) {
        SlotMachine _this = this;
        for(int i = 0; i < _this.spriteCount; ++i) {
            _this.sprites[i].advance(delta);
        }
    }

    public final void drawBackground(TextLayout layout) {
        SlotMachine _this = this;
        int w = layout.imageWidth(_this.background);
        int v = layout.imageHeight(_this.background);
        final int fillColor = 997713;
        layout.drawImage(_this.background, 0, 0, 9);
        layout.drawImageMirrored(_this.background, w, 0, 9);
        layout.drawImage(_this.background + 1, 0, v, 9);
        layout.drawImageMirrored(_this.background + 1, w, v, 9);
        layout.drawRect(0, v * 2 - 2, layout.screenWidth, layout.screenHeight - v * 2 + 3, 0, fillColor);
        layout.holder.draw(layout);
        for(int i = 0; i < 8; i++) {
            if(_this.marks[i] > 0) {
                // marks run from 1 to 3, giving image ids -1 to 1.
                int frameIdx = -1 + _this.marks[i] - 1;
                int frameFrequency = 3;
                int xPos = _this.markPositions[i].x;
                int yPos = _this.markPositions[i].y;
                int x = _this.animTime / 1000;
                // Each mark frame changes once a second, offset by its index so neighbouring marks
                // are out of step.
                x = (x + i) % frameFrequency;
                layout.drawFrame(frameIdx, x, frameFrequency, xPos, yPos, 20);
            }
        }
    }

    public final void drawSprites(TextLayout layout) {
        SlotMachine _this = this;
        for(int i = 0; i < _this.spriteCount; i++)
            _this.sprites[i].draw(layout, _this.spritePositions[i].x, _this.spritePositions[i].y);
    }

    public final int queueScore(TextLayout layout, int n) {
        SlotMachine _this = this;
        _this.winCounts[n]++;
        _this.queueMessage(layout, n + 241);
        return _this.winValues[n];
    }

    public final void tickDelay(TextLayout layout, int n) {
        SlotMachine _this = this;
        if(_this.winPending != 0) {
            _this.score += _this.roundWin;
            _this.roundWin = 0;
            _this.winPending = 0;
        }
        _this.score += _this.payoutGain;
        _this.payoutGain = 0;
        if(_this.chestType == 128 && _this.progress < _this.score)
            _this.progress = _this.score;
        if (_this.displayTarget != _this.displayScore) {
            if (_this.displayTimer >= 250) {
                _this.displayScore = _this.displayTarget;
                return;
            }
            _this.displayTimer = TextLayout.min(_this.displayTimer + n, 250);
        } else {
            if (_this.displayTarget != _this.score) {
                _this.displayTarget = _this.score;
                _this.displayTimer = 0;
            }
        }
    }

    public final void drawTicker(DjScreen world, TextLayout layout, Level player, int left, int top) {
        SlotMachine _this = this;
        if (_this.state == 4) {
            layout.setFont(121);
            int textX = _this.textOffset + _this.scroll / 25;
            layout.drawText(260 + _this.menuIndex, textX, top + 8, 16777215, 10);
            return;
        }
        if (_this.messageCount > 0) {
            layout.setFont(120);
            int message;
            // Messages 241 to 250 are win messages indexed into winValues by message - 241.
            if ((message = _this.messages[_this.messageCount - 1]) >= 241 && message < 251) {
                layout.formatIntInto(914, message, _this.winValues[message - 241]);
                message = 914;
            } else if (message != 236 && message != 237) {
                if (message == 232) {
                    // A perfect bar stop uses message 233 instead of 232.
                    if (_this.bonus == 100) {
                        message = 233;
                    }
                    layout.formatIntInto(914, message, _this.bonus);
                    message = 914;
                }
            } else {
                layout.formatIntInto(914, message, _this.playLimit - _this.played);
                message = 914;
            }
            int textY = top + (8 + _this.scroll / 12);
            layout.drawText(message, layout.screenWidth / 2, textY, 16777215, 18);
            return;
        }
        if (top < layout.screenHeight && world.selectedIndex != -1) {
            if (_this.state == 3) {
                layout.setFont(120);
                layout.drawText(231, layout.screenWidth / 2, top + 8, 16777215, 18);
            } else if (_this.tickerMessage != 0) {
                layout.setFont(121);
                int textX = _this.textOffset + _this.scroll / 25;
                layout.formatIntInto(914, _this.tickerMessage, _this.tickerArg);
                layout.drawText(914, textX, top + 8, 16777215, 10);
            } else if (_this.phase != 5) {
                if (_this.tickerDelay == 0 && _this.state != 0) {
                    _this.tickerDelay = 5000;
                }
                layout.setFont(121);
                layout.formatString(914, _this.usedItems[world.selectedIndex] == 0 ? 229 : 230, player.getMixName(world.pendingSlot));
                layout.drawText(914, layout.screenWidth / 2 + _this.scroll / 2, top + 8, 16777215, 18);
            }
            if (_this.played < _this.playLimit && _this.state != 0) {
                layout.drawFrame(85, 2, 6, _this.arrowOffset, top + 8, 10);
                layout.drawFrame(85, 3, 6, layout.screenWidth - _this.arrowOffset, top + 8, 34);
            }
        }
    }

    public final void drawHud(TextLayout layout, int left, int top) {
        SlotMachine _this = this;
        layout.setFont(121);
        layout.formatTwoInts(914, 228, _this.progress, _this.target);
        if (_this.chestType == 128) {
            layout.drawText(914, left + 64, 12, 16777215, 18);
        } else {
            layout.drawText(914, left + 32, 12, 16777215, 18);
        }
        _this.laneState.drawOverlay(layout, left, top);
        // Set only when the HUD is drawn at left 0. onCommand ignores play while it is sliding.
        _this.hudSettled = left == 0;
    }

    public final void drawMeters(DjScreen world, TextLayout layout, Level player, int left, int top) {
        SlotMachine _this = this;
        if (top < layout.screenHeight && world.selectedIndex != -1) {
            // Beat length in ms. pulse falls from 10 to 1 across each beat so the meters bounce.
            int beatLength = 60000 / world.tierValues[player.mixes[world.pendingSlot].tempo];
            int raise = 10;
            int pulse = 10 - world.timer % beatLength * 10 / beatLength;
            int meterHeight = layout.imageHeight(92) - 10;
            int meterX = left + (layout.imageWidth(78) - 16);
            // A newly selected item or a running spin shows the meters at full height without
            // pulsing.
            if (world.selectedIndex != _this.lastItem || _this.state == 3) {
                meterHeight += 10;
                pulse = 5;
                raise = 0;
            }
            for (int i = 0; i < 4; i++) {
                int level = player.mixes[world.pendingSlot].trackScores[i] * meterHeight / 100;
                int columnWidth = layout.imageWidth(92 + i) / 7;
                int gap = meterHeight - (level + pulse);
                layout.setClip(meterX, top + 19 + raise + gap, columnWidth, meterHeight - gap);
                layout.drawFrame(92 + i, _this.usedItems[world.selectedIndex] == 0 ? _this.itemSymbols[i] : 6, 7, meterX, top + 18, 9);
                meterX += columnWidth;
            }
            layout.setClip(0, 0, 0, 0);
        }
        if (_this.state == 3) {
            int centerX = layout.screenWidth / 2;
            int centerY = layout.screenHeight / 2 - 40;
            int fill1 = 100 * _this.barPos1 / _this.barLength1;
            int fill2 = 100 * _this.barPos2 / _this.barLength2;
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

    public final void onCommand(DjScreen world, TextLayout layout, Level player, int command) {
        SlotMachine _this = this;
        if (command == 1) {
            if (_this.state == 0) {
                if (world.mode == 0 && world.advanceHint()) {
                    _this.state = _this.prevState;
                    return;
                }
            } else if (_this.state != 1 && _this.state != 2) {
                if (_this.state == 3) {
                    if (_this.spinToken != 0) {
                        return;
                    }
                    // the closer both bars stop to the middle, the higher the bonus
                    int distance = TextLayout.abs(100 * _this.barPos1 / _this.barLength1 - 50 - (50 - 100 * _this.barPos2 / _this.barLength2));
                    _this.bonus = 0;
                    if (distance == 0) {
                        _this.bonus = 100;
                    } else if (distance < 5) {
                        _this.bonus = 50;
                    } else if (distance < 10) {
                        _this.bonus = 25;
                    }
                    _this.roundWin += _this.bonus;
                    _this.winPending = 1;
                    _this.resolveWin(world, layout, player, world.pendingSlot);
                    world.stopMusic();
                    _this.spinToken = _this.nextToken;
                    _this.nextToken ^= 0x11;
                    _this.refreshDelay = 1;
                    if (_this.bonus > 0) {
                        _this.queueMessage(layout, 232);
                        return;
                    }
                    _this.queueMessage(layout, 234);
                    return;
                }
            } else {
                // In phase 2, play is blocked while the target is unmet or no plays are left.
                if (_this.phase == 2 && (_this.progress < _this.target || _this.played == _this.playLimit)) {
                    world.point.shake(25);
                    return;
                }
                if (_this.usedItems[world.selectedIndex] == 0 && _this.hudSettled) {
                    _this.spinToken = 0;
                    world.pendingSlot = player.playlist[world.selectedIndex];
                    player.copySamples(world.pendingSlot, world.picks);
                    world.tier = player.mixes[world.pendingSlot].tempo;
                    _this.usedItems[world.selectedIndex] = 1;
                    _this.played++;
                    _this.lastItem = world.selectedIndex;
                    _this.setupRound(layout, player, world.pendingSlot);
                    if (_this.state == 1) {
                        _this.resolveWin(world, layout, player, world.pendingSlot);
                        _this.spinToken = _this.nextToken;
                        _this.nextToken ^= 0x11;
                        _this.optionCount = _this.countBonus(player);
                        world.forward(true);
                        // A negative timer delays the result display by one second.
                        world.timer = -1000;
                        _this.state = 2;
                        return;
                    }
                    _this.barPos2 = 0;
                    _this.barPos1 = 0;
                    // Each bar takes a random 2 to 3 s to run its full length.
                    _this.barLength1 = layout.random(2000, 3000);
                    _this.barLength2 = layout.random(2000, 3000);
                    _this.state = 3;
                    _this.tickerMessage = 0;
                    _this.tickerDelay = 0;
                    _this.addMarks(layout);
                    return;
                }
            }
        } else if (command == 2) {
            layout.playSound(935);
        }
    }

    public final int matchedType(DjScreen world, int i) {
        SlotMachine _this = this;
        if (_this.chestType != 128) {
            // Progress counts a matched type only if its bit is in the stage's collected mask.
            // Chest 128 counts score instead.
            int bit = 1 << _this.matchedTypes[i];
            if ((world.reels[_this.stage].duration & bit) == bit) {
                _this.progress++;
            }
        }
        return _this.matchedTypes[i];
    }

    public final int countBonus(Level player) {
        SlotMachine _this = this;
        int count = 0;
        for (int i = 0; i < 9; i++) {
            if (i < 6) {
                if ((_this.ruleFlags & 1 << i) != 0) {
                    count++;
                }
            } else {
                count += player.inventory[4 + (i - 6)];
            }
        }
        // The bonus menu is locked when no rule or extra item is available.
        _this.menuLocked = count == 0;
        return count;
    }

    public final void moveSelection(TextLayout layout, Level player, int step) {
        SlotMachine _this = this;
        // A step of 0 keeps the current entry if it is valid, otherwise it moves forward. Indices
        // wrap around 0 to 8. The loop runs only while some option exists.
        while (_this.ruleFlags != 0 || player.hasExtras()) {
            _this.menuIndex += step;
            if (step == 0) {
                step = 1;
            }
            if (_this.menuIndex < 0) {
                _this.menuIndex = 8;
            }
            if (_this.menuIndex >= 9) {
                _this.menuIndex = 0;
            }
            if (_this.menuIndex < 6) {
                int bit = 1 << _this.menuIndex;
                if ((_this.ruleFlags & bit) != 0) {
                    return;
                }
                continue;
            }
            int slot = 4 + (_this.menuIndex - 6);
            if (player.inventory[slot] != 0) {
                break;
            }
        }
    }

    public final boolean resetWildcard() {
        SlotMachine _this = this;
        return _this.laneState.clearWildcard();
    }

    public final void resetMarks() {
        SlotMachine _this = this;
        int px = _this.stageAnchors[_this.stage][0].x;
        int py = _this.stageAnchors[_this.stage][0].y;
        // 8 marks are spaced evenly between the two anchors, across 7 gaps.
        int step = (_this.stageAnchors[_this.stage][1].x - px) / 7;
        for (int i = 0; i < 8; i++) {
            _this.marks[i] = 0;
            _this.markPositions[i].x = px;
            _this.markPositions[i].y = py;
            px += step;
        }
        _this.animTime = 0;
    }

    public final void addMarks(TextLayout layout) {
        SlotMachine _this = this;
        // Capped at 24 (8 marks × 3). The loop always finds a mark below 3 while total < 24.
        int goal = TextLayout.min(_this.collected, 24);
        int total = 0;
        for (int i = 0; i < 8; i++) {
            total += _this.marks[i];
        }
        // Stage 2 shows only the two end marks: 2 after any collection and 3 at the target.
        if (_this.stage == 2) {
            if (goal >= _this.target) {
                _this.marks[0] = 3;
                _this.marks[7] = 3;
                return;
            }
            if (goal > 0) {
                _this.marks[0] = 2;
                _this.marks[7] = 2;
                return;
            }
        } else {
            for (; total < goal; total++) {
                int slot;
                do {
                    slot = layout.random(8);
                } while (_this.marks[slot] == 3);
                _this.marks[slot]++;
            }
        }
    }

    public final void spawnSymbols(TextLayout layout) {
        SlotMachine _this = this;
        // Completion percentage in thirds. Example: progress 20 of 30 gives 66 / 33 = 2. A full
        // target gives 3.
        _this.effectLevel = TextLayout.min(_this.progress, _this.target) * 100 / _this.target / 33;
        layout.holder.clear();
        int direction = 1;
        for (int i = 0; i < _this.spriteCount; i++) {
            int px = _this.spritePositions[i].x;
            int py = _this.spritePositions[i].y;
            if (_this.effectLevel == 1) {
                int particle = layout.holder.spawn(px, py, _this.particleFrames[1][0], 100, -1);
                layout.holder.setPose(particle, direction, i);
            }
            if (_this.effectLevel > 1) {
                if (_this.phase == 3) {
                    for (int k = 0; k < 4; k++) {
                        int dx = k == 1 ? 20 : k == 3 ? -20 : 0;
                        int dy = k == 0 ? 10 : k == 2 ? -10 : 0;
                        int particle = layout.holder.spawn(px + dx, py + dy, _this.particleFrames[1][1], 300, -1);
                        layout.holder.setPose(particle, direction, i);
                    }
                } else {
                    int particle = layout.holder.spawn(px, py, _this.particleFrames[1][1], 100, -1);
                    layout.holder.setPose(particle, direction, i);
                }
            }
            // Alternates link direction between neighbouring sprites.
            direction = -direction;
        }
        // Matches count toward collected only after the sprites for this round have been
        // decorated.
        _this.collected += _this.matchCount;
        _this.matchCount = 0;
    }

    public final void addSprite(DjScreen world, int type) {
        SlotMachine _this = this;
        int c = _this.spriteCount++;
        _this.sprites[c].start(world.screen, type + 123, E_SLOTBAR);
        _this.sprites[c].setFrameIndex(type + 0);
        _this.sprites[c].frameLength = _this.frameLengths[type] / (world.tier + 1) + world.screen.random(-10, 10);
        boolean dupe = true;
        int a = 0;
        // spawn points are grouped by match count: 1, 2, 3, 4 points
        for(int i = 1; i < _this.matchCount; i++)
            a += i;
        while(dupe) {
            int n = a + world.screen.random(_this.matchCount);
            _this.spritePositions[c].x = _this.spawnPoints[n].x;
            _this.spritePositions[c].y = _this.spawnPoints[n].y;
            dupe = false;
            for(int i = 0; i < c && !dupe; i++)
                dupe = _this.spritePositions[c].x == _this.spritePositions[i].x && _this.spritePositions[c].y == _this.spritePositions[i].y;
        }
        // keep sprites sorted by y so lower ones are drawn on top
        boolean continueSorting = true;
        // A bubble sort that restarts after each swap. Sprites are swapped by restarting them with
        // each other's type instead of swapping the objects.
        while(continueSorting) {
            continueSorting = false;
            for(int i = 0; i < _this.spriteCount - 1; i++) {
                if(_this.spritePositions[i].y > _this.spritePositions[i + 1].y) {
                    int type1 = _this.sprites[i].pose - SlotMachine.S_PRICE;
                    int type2 = _this.sprites[i + 1].pose - SlotMachine.S_PRICE;
                    _this.sprites[i].start(world.screen, type2 + 123, 1044);
                    _this.sprites[i + 1].start(world.screen, type1 + 123, 1044);
                    _this.sprites[i].setFrameIndex(type2 + 0);
                    _this.sprites[i + 1].setFrameIndex(type1 + 0);
                    _this.sprites[i].frameLength = _this.frameLengths[type2] / (world.tier + 1) + world.screen.random(-10, 10);
                    _this.sprites[i + 1].frameLength = _this.frameLengths[type1] / (world.tier + 1) + world.screen.random(-10, 10);
                    int tmp = _this.spritePositions[i].x;
                    int qq = _this.spritePositions[i].y;
                    _this.spritePositions[i].x = _this.spritePositions[i + 1].x;
                    _this.spritePositions[i].y = _this.spritePositions[i + 1].y;
                    _this.spritePositions[i + 1].x = tmp;
                    _this.spritePositions[i + 1].y = qq;
                    continueSorting = true;
                    break;
                }
            }
        }
    }

    public final void startDelay(DjScreen world, int n) {
        SlotMachine _this = this;
        world.startHint(_this.jingles[n], -1);
        _this.prevState = _this.state;
        _this.state = 0;
        _this.tickerMessage = 0;
        _this.tickerDelay = 0;
    }

    public final void queueMessage(TextLayout layout, int n) {
        SlotMachine _this = this;
        // Each queued message slides in from an offset of 240.
        _this.messages[_this.messageCount++] = n;
        _this.scroll = 240;
    }

    public final void setMessage(TextLayout layout) {
        SlotMachine _this = this;
        int i;
        // The ticker cycles: score (235), then target (188), then plays left (236), then score
        // again. Steps that don't apply are skipped: the target line only while phase is 0, and
        // plays left only while any remain.
        if ((i = _this.tickerMessage) == 0)
            i = 235;
        else if (i == 235)
            i = 188;
        else if (i >= 188 && i <= 195)
            i = 236;
        else if (i == 236 || i == 237)
            i = 235;
        if (i == 235 && _this.state == 1)
            i = 188;
        if (i == 188 && _this.phase != 0)
            i = 236;
        if (i == 236 && _this.played == _this.playLimit)
            i = 235;
        _this.tickerArg = 0;
        _this.tickerMessage = i;
        if (_this.tickerMessage == 235) {
            _this.tickerArg = _this.score;
        } else if(_this.tickerMessage == 188) {
            // Chest 128 uses text 189, and chest 64 uses 188 + stage - 1.
            if(_this.chestType == 128)
                _this.tickerMessage++;
            else if(_this.chestType == 64)
                _this.tickerMessage += _this.stage - 2 + 1;
            _this.tickerArg = _this.target;
        } else if (_this.tickerMessage == 236) {
            if(_this.played == _this.playLimit - 1)
                _this.tickerMessage = 237;
            _this.tickerArg = _this.playLimit - _this.played;
        }
        layout.formatIntInto(914, _this.tickerMessage, _this.tickerArg);
        _this.textOffset = -layout.textWidth(914);
        // New ticker text starts just past the right edge.
        _this.scroll = 25 * (layout.screenWidth - _this.textOffset);
    }
}
