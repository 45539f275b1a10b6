import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Game screen state: level setup, data tables, falling blocks, bonus path and score.
 */
public final class GameScene {

    private static Backdrop backdrop;
    private static StringTable hud;
    private static Actor player;
    private static Random random = new Random();
    private static int screenWidth;
    private static int screenHeight;
    private static int layoutLevel;
    private static int levelIndex2; // current score
    private static int highScore;
    private static int level;
    private static int lives;
    private static final byte[][] bubbleTable = new byte[2][100]; // from TimerItems.dat
    private static final byte[][] frameBuffers = new byte[2][100]; // from SpecialItems.dat
    private static Image lvBox;
    private static Sprite bubbleSprite;
    private static Image[] frames;
    private static Sprite[] sprites;
    private static Image lvOreo = null;
    private static Image lvLollipop = null;
    private static Sprite activeSprite = null;
    private static Image lvPotion = null;
    private static Image lvBell = null;
    private static int viewX;
    private static int counter; // top of the play area
    private static int areaWidth;
    private static int areaHeight;
    /**
     * The map is row-major with 30 columns per row: index = row * 30 + column.
     */
    public static final byte[] tileMap = new byte[831];
    private static byte needsRedraw2;
    private static byte redrawHud;
    private static int bonusPoints = 0;
    private static byte startLevel = 0;
    private static byte fastMode = 0;
    private static byte levelDone = 0;
    private static byte phase = 0;
    private static byte moveFlag2 = 1;
    private static byte gameState2 = 0;
    private static byte lastLevel = -2;

    // === TIMER DATA (Timers.dat, 100 bytes each) ===
    private static final byte[] timersLevel1 = new byte[100];
    private static final byte[] timersLevel2 = new byte[100];
    private static final byte[] stageRows = new byte[100];
    private static final byte[] spawnDelays = new byte[100];
    private static byte screenTick;
    private static int[] timers = new int[15];

    private static int playerX;
    private static int playerY;
    private static byte direction = 0;
    private static byte direction2 = 0;
    private static int moveTimer;
    private static int dirX;
    private static int dirY;
    private static int cameraX;
    private static int cameraY;
    private static byte attackTimer = 0;
    private static boolean attacking = false;
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[] entityFlags;
    private static final byte[] specialBubbles = new byte[100];
    private static final int[] enemyGroup0 = new int[10];
    private static final int[] enemyGroup1 = new int[10];
    private static final int[] enemyGroup2 = new int[10];
    private static final int[] enemyGroup3 = new int[10];
    private static final int[] enemyGroup4 = new int[10];
    private static final int[] enemyGroup5 = new int[10];
    private static int[] effectId;
    private static int[] blockFlags;
    private static boolean bonusMode;
    private static int[] specialValues = new int[29];
    private static int itemFlags = 0;
    private static byte[] specialFlags = new byte[29];

    // === BONUS PATH DATA ===
    private static boolean bonusActive;        // bonus path active flag
    private static int bonusProgress;          // accumulated time for path movement
    private static int bonusTurnIndex;         // current horizontal direction (0 or 1)
    private static int[] bonusPos;             // packed positions: direction << 16 | x << 8 | y
    /**
     * Rows are the x,y steps for right, left and down.
     */
    private static byte[][] directionOffsets = { {1,0}, {-1,0}, {0,1} };

    private static int[] blockers;
    private static int[] blockerX;
    private static int[] blockerY;
    private static int[] cursorTimers;
    private static int[] cursorFree;
    private static int activeCount2;
    private static final byte[] speedSteps = { 1, 2, 4, 6 };
    private static int activeCount;
    private static int[] levelCounts = new int[2];
    private static byte[] backgroundData;
    private static boolean levelReady;
    private static boolean initialized;
    private static byte lastKey = -1;
    private static final int[] scoreThresholds = { 10000, 50000, 100000, 250000, 500000, 750000, 1000000, 9999999 };
    private static int thresholdIndex = 0;
    private static byte cheatIndex;
    private static boolean overlayActive = false;
    private static boolean titleShown = false;
    private static boolean secondInput = false;
    private static boolean trustedTap = false;
    private static boolean pendingMenuTap = false;
    private static int timerSnapshot;
    private static int menuSelection = 0;
    private static final int[] frameIds = { 15, 68, 19, 65, 16, 64, 63, 17 };
    private static final byte[] screenFood = new byte[100];
    private static int[][] animTable = new int[78][4];

    /**
     * Each blocker word holds: bit 0 active, bits 1-2 stage (0 falling, 1 spread, 2 rising, 3
     * expire), bits 4-11 width in tiles, bits 12-19 stage countdown, and bit 20 spread direction
     * right.
     */
    private static void updateBlockers() {
        try {
            int active = 0;
            // The scan stops after activeCount2 active slots have been visited, so unused slots at
            // the end are not walked.
            for (int i = 0; i < blockers.length && active < activeCount2; i++) {
                if ((blockers[i] & 1) <= 0) continue;
                active++;
                for (int j = 0; j < entityFlags.length; j++) {
                    if ((entityFlags[j] & 1) <= 0 || (entityFlags[j] & 65536) <= 0) continue;
                    int tDistY = blockerY[i] + 8 - enemyY[j];
                    int bDistY = blockerY[i] + 8 - (enemyY[j] + 32);
                    // The product of the two signed distances is zero or negative only when the
                    // blocker's centre row (blockerY + 8) lies between the enemy's top and top +
                    // 32. For example, blockerY 100 and enemyY 90 give 18 * -14 = -252, which
                    // counts as an overlap.
                    if (tDistY * bDistY <= 0) {
                        int w = ((blockers[i] >> 4) & 255) * 16;
                        int lDistX = enemyX[j] + 16 - blockerX[i];
                        int rDistX = enemyX[j] + 16 - (blockerX[i] + w);
                        // The same sign test on x checks whether the enemy's centre (enemyX + 16)
                        // lies within the blocker's span from blockerX to blockerX + width * 16.
                        if (lDistX * rDistX <= 0) {
                            activate(j, false, false, 67);
                            reportHit(1, 26);
                            // Each blocker hits at most one enemy per tick.
                            break;
                        }
                    }
                }
                int type = ((blockers[i] >> 1) & 3);
                switch (type) {
                case 0: // Falling block
                    // Adding 10000 and dividing by 1000 always yields 10 here, because the
                    // remainder kept is below 1000. A falling block therefore moves 10 px per
                    // tick.
                    cursorTimers[i] += 10000;
                    int speed = cursorTimers[i] / 1000;
                    cursorTimers[i] %= 1000;
                    blockerY[i] += speed;
                    int baseX = (blockerX[i] + 8) / 16;
                    // This is the tile row just under a 16 px block. For example, blockerY 100
                    // gives (100 + 16) / 16 = 7.
                    int baseY = (blockerY[i] + 16) / 16;

                    // Out of bounds: release the slot
                    if (baseY < 0 || baseY >= 26) {
                        blockers[i] &= ~1;
                        pushValue(cursorFree, i);
                        activeCount2--;
                    }

                    // Settle only on a tile whose low bits are clear
                    if ((tileMap[baseY * 30 + baseX] & 7) != 0) break;

                    // Find how far the block spreads along the row above
                    int dir = (blockers[i] & (1 << 20)) > 0 ? 1 : -1;
                    int endX = baseX;
                    // Spreading is measured on the row the block occupies, one above the tile it
                    // landed on.
                    baseY--;
                    for (int step = 0; step < 30; step++) {
                        endX += dir;
                        // A column is accepted while its own tile has nonzero low bits and the
                        // tile beneath it has clear low bits. The first failing column is stepped
                        // back from, so endX is the last accepted column, at most 30 away.
                        if ((tileMap[baseY * 30 + endX] & 7) == 0
                                || (tileMap[(baseY + 1) * 30 + endX] & 7) != 0) {
                            endX -= dir;
                            break;
                        }
                    }

                    // The width counts both ends: baseX 5 and endX 2 give 4 tiles.
                    int width = Math.abs(baseX - endX) + 1;
                    blockers[i] &= ~(255 << 4);
                    blockers[i] |= width << 4;

                    blockers[i] &= ~(255 << 12);
                    // The spread stage lasts speedSteps.length ticks (4): the count drops 4 to 3,
                    // 2, 1, then 0 switches to rising.
                    blockers[i] |= (speedSteps.length << 12);

                    // blockerX is stored at the leftmost column, so the width always extends to
                    // the right.
                    blockerX[i] = (dir < 0 ? endX : baseX) * 16;
                    blockerY[i] = baseY * 16;
                    blockers[i] &= ~(3 << 1);
                    blockers[i] |= (1 << 1);
                    break;

                case 1: // Spread countdown
                    int spread = ((blockers[i] >> 12) & 255) - 1;
                    if (spread > 0) {
                        blockers[i] &= ~(255 << 12);
                        blockers[i] |= (spread << 12);
                    } else {
                        blockers[i] &= ~(3 << 1);
                        blockers[i] |= (2 << 1);
                        blockers[i] &= ~(255 << 12);
                        blockers[i] |= (20 << 12);
                    }
                    break;

                case 2: // Rising
                    // The count is tested before it is decremented, so rising lasts 21 ticks (20
                    // down to 0) before expiring with a count of 4.
                    int rise = (blockers[i] >> 12) & 255;
                    if (rise > 0) {
                        blockers[i] &= ~(255 << 12);
                        blockers[i] |= (rise - 1) << 12;
                    } else {
                        blockers[i] &= ~(3 << 1);
                        blockers[i] |= (3 << 1);
                        blockers[i] &= ~(255 << 12);
                        blockers[i] |= (speedSteps.length << 12);
                    }
                    break;

                case 3: // Expire
                    int expire = ((blockers[i] >> 12) & 255) - 1;
                    if (expire > 0) {
                        blockers[i] &= ~(255 << 12);
                        blockers[i] |= (expire << 12);
                    } else {
                        blockers[i] &= ~1;
                        // The slot index goes back to cursorFree for reuse, and activeCount2 is
                        // decremented in step so the scan limit above stays correct.
                        pushValue(cursorFree, i);
                        activeCount2--;
                    }
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only one bonus path runs at a time. The method returns false if one is active, or if neither
     * the enemy's nor the player's tile has nonzero low bits.
     */
    private static boolean startPath(int x) {
        if (bonusActive) return false;

        bonusProgress = 0;
        // Indices into directionOffsets are 0 right, 1 left and 2 down.
        bonusTurnIndex = (direction2 == 1) ? 0 : 1;

        // Start from the enemy's tile
        int startX = (enemyX[x] + 16 - 1) / 16;
        int startY = (enemyY[x] + 16 - 1) / 16;

        if ((tileMap[startY * 30 + startX] & 7) == 0) {
            // Fall back to the player's tile
            startX = (playerX + 16 - 1) / 16;
            startY = (playerY + 16 - 1) / 16;

            if ((tileMap[startY * 30 + startX] & 7) == 0)
                return false;
        }

        // Move down unless the tile below is clear
        int startDir = 2;
        if ((tileMap[(startY + 1) * 30 + startX] & 7) == 0) {
            startDir = bonusTurnIndex;
        }

        // Pack path array - all elements initialized the same
        int packed = 0;
        packed |= ((startX & 255) << 8);
        packed |= ((startY & 255) << 0);
        packed |= ((startDir & 3) << 16);

        // Every segment starts on the same tile, so the body unrolls from the start point as the
        // head moves.
        for (int i = 0; i < bonusPos.length; i++) {
            bonusPos[i] = packed;
        }

        bonusActive = true;
        moveFlag2 = 1;
        return true;
    }

    /**
     * Each call adds 2000, giving 2 steps of 1000 with nothing carried over. Each step moves the
     * head one tile and drags every segment one place along.
     */
    private static void advancePath() {
        try {
            if (!bonusActive) return;

            // Speed: calculate how many steps to move
            bonusProgress += 2000;
            int steps = bonusProgress / 1000;

            for (int step = 0; step < steps; step++) {
                bonusProgress %= 1000;

                // Shift path array
                for (int i = bonusPos.length - 1; i > 0; i--) {
                    bonusPos[i] = bonusPos[i - 1];
                }

                // Extract current position
                int curDir = (bonusPos[0] >> 16) & 3;
                int curX = (bonusPos[0] >> 8) & 255;
                int curY = (bonusPos[0] >> 0) & 255;
                int tailY = (bonusPos[bonusPos.length - 1] >> 0) & 255;

                // The path ends only once even the last segment has left the 26-row map.
                if (tailY > 26) { // 26 is map height
                    bonusActive = false;
                    return;
                }

                // Calculate new position based on current direction
                int newX = curX + (int) directionOffsets[curDir][0];
                int newY = curY + (int) directionOffsets[curDir][1];

                // Reset the first element's direction and position
                int[] slot0 = bonusPos;
                slot0[0] = 0;

                // Off the map, the head is forced to move down so later steps need no tile
                // lookups. Returning here skips any remaining steps of this call.
                if (newY >= 26) {
                    // Below the map - keep moving down
                    slot0[0] &= ~(3 << 16);
                    slot0[0] |= 2 << 16;
                    slot0[0] &= ~(255 << 8);
                    slot0[0] |= (newX << 8);
                    slot0[0] &= ~(255 << 0);
                    slot0[0] |= (newY << 0);
                    return;
                }

                // Check tile below new position
                int belowY = newY + 1;
                // newY is at most 25 here, so the largest index is 26 * 30 + 29 = 809, inside the
                // 831-byte map.
                int belowTile = (tileMap[belowY * 30 + newX] & 7);

                int flag;
                // Clear low bits below the new tile mean walk sideways. Anything else there makes
                // the path move down (direction 2).
                if (belowTile == 0) {
                    if (curDir == 2) { // Currently moving down
                        int turn = bonusTurnIndex;
                        if ((tileMap[newY * 30 + newX + directionOffsets[turn][0]] & 7) == 0) {
                            // Blocked in the current horizontal direction, flip
                            bonusTurnIndex = (turn == 1) ? 0 : 1;
                        }
                        flag = bonusTurnIndex;
                    } else { // Currently moving horizontally
                        int nextX = newX + directionOffsets[curDir][0];
                        if (nextX < 0 || nextX > 29 ||
                            (tileMap[newY * 30 + nextX] & 7) == 0) {
                            // Blocked or at the edge, reverse
                            bonusTurnIndex = (curDir == 1) ? 0 : 1;
                        }
                        flag = bonusTurnIndex;
                    }
                } else {
                    flag = 2;
                }

                // Set direction flag
                slot0[0] &= ~(3 << 16);
                slot0[0] |= flag << 16;

                // Set new position
                slot0[0] &= ~(255 << 8);
                slot0[0] |= (newX << 8);
                slot0[0] &= ~(255 << 0);
                slot0[0] |= (newY << 0);
            }
        } catch (Exception e) {
        }
    }

    private static boolean checkTimer(int x) {
        if (fastMode == 1 && x >= 0) {
            setSpriteState(x, 5);
            // Bits 4-7 of blockFlags[x] must be 1 to 8, selecting one of the eight frameIds.
            effectId[x] = frameIds[((blockFlags[x] >> 4) & 15) - 1];
            return false;
        }
        if (timers[6] <= 0 && phase == 0) {
            if (level < 99) itemFlags &= ~7;

            for (int j = 0; j < blockFlags.length; j++) {
                blockFlags[j] &= ~2; // Clear bit 1
                setVelocity(j, ((blockFlags[j] >> 8) & 7), ((blockFlags[j] >> 4) & 15));
            }
            // The level ends when timers[12] reaches 12 times the level's Timers.dat entry, for
            // example 60 for an entry of 5. timers[12] is reset either way.
            if (timers[12] >= timersLevel1[level] * 12) {
                levelDone = 1;
            }
            timers[12] = 0;
            setState((byte) 5, direction2);
            return true;
        }
        return false;
    }

    private static void resetLevel() {
        playerX = 32;
        // This is pixel (32, 368), the tile at column 2, row 23 with 16 px tiles.
        playerY = 368;
        moveTimer = 10;
        dirX = 0;
        dirY = 0;
        cameraX = 0;
        cameraY = 0;
        timers[7] = 0;
        attackTimer = -1;
        attacking = false;
        // 448 clears item bits 6-8.
        itemFlags &= ~448;
        bonusMode = false;
        phase = 0;
        moveFlag2 = 1;

        // levelReady is consumed once: when it is set, timers[6] keeps its value; otherwise it
        // restarts at 36.
        if (!levelReady) timers[6] = 36;
        else levelReady = false;

        direction = -1;
        setState((byte) 0, (byte) 0);
        GameLogic.tick = 0;
    }

    /**
     * 7 matches no screen mode, so the next setScreen call cannot return early.
     */
    public static void clearPending() {
        layoutLevel = 7;
        initialized = false;
    }

    private static void initLayout() {
        cheatIndex = 0;
        levelIndex2 = 0;
        level = menuSelection > 0 ? menuSelection : 0;
        lives = 2;
        menuSelection = 0;
        startLevel = (byte) level;
        // For example, a 360x640 screen gives a 360x416 area, viewX 0, and a top of (640 + 44 -
        // 416) / 2 = 134.
        areaWidth = Math.min(screenWidth, 480) - 0;
        areaHeight = Math.min(screenHeight - 44, 416) - 0;
        // Center the play area horizontally and in the space below the 44px top bar
        viewX = Math.max(0, (screenWidth - areaWidth) / 2);
        counter = Math.max(44, (screenHeight + 44 - areaHeight) / 2);
        activeCount = 0;
        levelCounts[0] = 0;
        levelCounts[1] = 0;
        thresholdIndex = 0;
        itemFlags = 0;
        resetLevel();
        allocateSpriteArrays();
        allocateSprites();
        allocateBubbles();
        allocateCells();
        allocateQueue();
        allocateCursors();
        allocateTables();
        // Only the low 16 bits are cleared. The upper bits hold values loaded from
        // SpecialItems.dat.
        for (int i = 0; i < specialValues.length; i++)
            specialValues[i] &= ~65535;
        needsRedraw2 = 1;
        // -1 makes the following setScreen always run its entry steps.
        layoutLevel = -1;
        setScreen(level > 0 ? 3 : 5);
        loadData();
        if (backgroundData == null) {
            backgroundData = GraphicsUtil.loadBytes("/bg.bin");
        }
        GraphicsUtil.applyBackground(backgroundData);
        refreshLayer();
        GameLogic.tick = 0;
    }

    /**
     * Every file is optional, and a missing file leaves its table unchanged. A short file stops
     * copying at the first bad index, keeping the bytes already copied.
     */
    private static void loadData() {
        byte[] data = null;

        // TimerItems.dat → two rows of 100
        if ((data = GraphicsUtil.loadBytes("/TimerItems.dat")) != null) {
            try {
                for (int i = 0; i < data.length; i++) {
                    // Byte 150 goes to row 1, column 50. Bytes from 200 on throw and are not
                    // copied.
                    byte row = (byte) (i / 100);
                    byte col = (byte) (i - row * 100);
                    bubbleTable[row][col] = data[i];
                }
            } catch (Exception e) {
            }
        }
        // SpecialItems.dat → two rows of 100, then 29 values, then 29 flags
        if ((data = GraphicsUtil.loadBytes("/SpecialItems.dat")) != null) {
            try {
                int idx = 0;
                for (; idx < 200; idx++) {
                    byte row = (byte) (idx / 100);
                    byte col = (byte) (idx - row * 100);
                    frameBuffers[row][col] = data[idx];
                }
                for (int i = 0; i < 29; i++) {
                    specialValues[i] = 0;
                    // The signed byte is shifted into bit 16 and up, so a negative byte
                    // sign-extends into the top bits as well. The file layout is 200 frame bytes,
                    // then 29 values, then 29 flags (258 bytes).
                    specialValues[i] |= (data[idx + i] << 16);
                }
                idx += 29;
                for (int i = 0; i < 29; i++) {
                    specialFlags[i] = data[idx + i];
                }
            } catch (Exception e) {
            }
        }
        if ((data = GraphicsUtil.loadBytes("/SpecialBubbleTable.dat")) != null) {
            try {
                for (int i = 0; i < specialBubbles.length; i++)
                    specialBubbles[i] = data[i];
            } catch (Exception e) {
            }
        }
        // Timers.dat → four tables of 100 bytes
        if ((data = GraphicsUtil.loadBytes("/Timers.dat")) != null) {
            try {
                for (int i = 0; i < data.length; i++) {
                    byte[] dst = i < 100 ? timersLevel1 : i < 200 ? timersLevel2 : i < 300 ? stageRows : spawnDelays;
                    dst[i % 100] = data[i];
                }
            } catch (Exception e) {
            }
        }
        if ((data = GraphicsUtil.loadBytes("/ScreenFood.dat")) != null) {
            try {
                for (int i = 0; i < screenFood.length; i++) screenFood[i] = data[i];
            } catch (Exception e) {
            }
        }
        // Enemies.dat (60 bytes) → six groups of 10, scaled by 100
        if ((data = GraphicsUtil.loadBytes("/Enemies.dat")) != null) {
            try {
                int[] arr = null;
                int localIdx = 0;
                for (int i = 0; i < 60; i++) {
                    if (i < 10) { arr = enemyGroup0; localIdx = i; }
                    else if (i < 20) { arr = enemyGroup1; localIdx = i - 10; }
                    else if (i < 30) { arr = enemyGroup2; localIdx = i - 20; }
                    else if (i < 40) { arr = enemyGroup3; localIdx = i - 30; }
                    else if (i < 50) { arr = enemyGroup4; localIdx = i - 40; }
                    else { arr = enemyGroup5; localIdx = i - 50; }
                    // Values are signed bytes times 100, so they range from -12800 to 12700.
                    arr[localIdx] = data[i + 0] * 100;
                }
            } catch (Exception e) {
            }
        }
        // FoodItems.dat → 78 rows of 4 values, each scaled by its row and column
        if ((data = GraphicsUtil.loadBytes("/FoodItems.dat")) != null) {
            for (int r = 0; r < 78; r++) {
                for (int c = 0; c < 4; c++) {
                    int src = data[r * 4 + c];
                    // The scaling depends on the row and column: row 77, column 1 with byte 9
                    // gives 90000, while unlisted cells are multiplied by 10. The file must hold
                    // 312 bytes.
                    if (r >= 27 && r <= 53 && c == 0) src *= 100;
                    else if ((r == 15 || r == 17 || r == 16 || r == 19
                       || r == 63 || r == 64 || r == 65) && c == 1) src *= 100;
                    else if (r >= 66 && r <= 76 && c == 1) src *= 1000;
                    else if (r == 77 && c == 1) src *= 10000;
                    else src *= 10;
                    animTable[r][c] = src;
                }
            }
        }
        refreshLayer();
    }

    public static int loadFont() {
        try {
            if (!GraphicsUtil.isFontLoaded()) {
                GraphicsUtil.loadFont("/font.png");
                GraphicsUtil.setFontActive(true);
            }
            if (player != null) {
                GameScreen.stopMusic();
            }
            refreshLayer();
        } catch (Exception e) {
        }
        // The method always returns -1.
        return -1;
    }

    public static void refresh() {
        try {
            refreshLayer();
            // Layouts 3 to 6 keep the font; every other layout releases it.
            if (layoutLevel == 3 || layoutLevel == 5 || layoutLevel == 4 ||
                layoutLevel == 6) {
                // gameplay screens — keep font resources loaded
            } else {
                GraphicsUtil.setFontActive(false);
                GraphicsUtil.releaseFont();
            }
            // The item sheet is only needed below level 99.
            if (level < 99) {
                if (lvBox == null) {
                    lvBox = GraphicsUtil.loadImage("/items.png");
                    bubbleSprite = new Sprite(lvBox, 0, 0, 32, 32, 117);
                    bubbleSprite.setHitBox(2, 2, 28, 30);
                }
            } else if (lvBox != null) {
                lvBox = null;
            }

            GameLogic.tick = 0;

            if (layoutLevel == 6 || layoutLevel == 5 ||
                (secondInput && layoutLevel == 3)) {
                screenTick = 1;
                if (layoutLevel == 3) pendingMenuTap = false;
            } else if (lastKey >= 0) {
                GameScreen.stopMusic();
                GameScreen.playMusic(lastKey, 0);
            }

            timerSnapshot = timers[0];

            if (layoutLevel == 3) {
                trustedTap = true;
            }

            playAnimation(direction2);
            refreshLayer();
        } catch (Exception e) {
        }
    }

    private static void updateResources() {
        // Screens 2 to 6 load the font on demand; all others release it.
        if (layoutLevel == 3 || layoutLevel == 2 || layoutLevel == 5 ||
                layoutLevel == 4 || layoutLevel == 6) {
            if (!GraphicsUtil.isFontLoaded()) {
                GraphicsUtil.loadFont("/font.png");
                GraphicsUtil.setFontActive(true);
            }
        } else if (GraphicsUtil.isFontLoaded()) {
            GraphicsUtil.setFontActive(false);
            GraphicsUtil.releaseFont();
        }
        refreshLayer();
    }

    private static void setScreen(int mode) {
        // Entry effects, such as timer presets and image release, run only when the mode actually
        // changes.
        if (layoutLevel == mode)
            return;

        layoutLevel = mode;
        updateResources();

        timerSnapshot = timers[0];

        screenTick = 1;

        switch (mode) {
        case 0:
            playAnimation(direction2);
            titleShown = false;
            break;

        case 1:
            timers[2] = 27;

            // The spawn delay is the level's Timers.dat entry plus 12 ticks.
            timers[9] = spawnDelays[level] + 12;
            break;

        case 2:
            timers[2] = 27;

            // lastLevel is reset only when it is below the current level.
            if (lastLevel < level)
                lastLevel = -2;
            break;

        case 3:
            timers[2] = 36;

            if (player != null) {
                GameScreen.stopMusic();
                lastKey = -1;
            }
            overlayActive = false;
            trustedTap = true;
            break;

        case 4:
            timers[2] = 48;
            // Release the images that are not needed on this screen.
            lvBell = null;
            lvOreo = null;
            lvPotion = null;
            lvLollipop = null;
            activeSprite = null;
            if (frames != null) {
                for (int i = 0; i < frames.length; i++)
                    frames[i] = null;
                for (int i = 0; i < sprites.length; i++)
                    sprites[i] = null;
            }
            frames = null;
            overlayActive = false;
            break;

        case 5:
            timers[2] = 0;
            overlayActive = false;
            break;

        case 6:
            timers[2] = 0;
            overlayActive = false;
            break;
        }

        pendingMenuTap = false;

        refreshLayer();
    }

    private static void addScore(int amount) {
        try {
            // The score is capped at 9,999,999, the last threshold.
            levelIndex2 = Math.min(9999999, levelIndex2 + amount);

            highScore = levelIndex2 > highScore ? levelIndex2 : highScore;

            // A large award crossing several thresholds grants one life per threshold, capped at
            // 6. For example, going from 45000 to 105000 crosses 50000 and 100000, giving two
            // lives.
            while (levelIndex2 >= scoreThresholds[thresholdIndex]) {
                lives = Math.min(6, lives + 1);
                thresholdIndex++;
            }

            redrawHud = 1;

        } catch (Exception e) {
        }
    }

}
