import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
    private static Backdrop screenBackdrop;
    private static Actor player;
    private static Random random = new Random();
    private static int screenWidth;
    private static int screenHeight;
    private static int inputLock;
    private static int levelIndex2;
    private static int highScore;
    private static int level;
    private static int lives;
    private static final byte[][] DIRECTIONS = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
    private static Image bgImage;
    private static Image backdrop;
    private static Sprite animSprite;
    private static Sprite bombSprite;
    private static Sprite itemSprite;
    private static Sprite bulletSprite;
    private static Sprite effectSprite2;
    private static final Sprite cursorSprite = new Sprite();
    private static Sprite[] sprites;
    private static byte[] spriteIndex;
    private static Image bossImage = null;
    private static Sprite activeSprite = null;
    private static int viewX;
    private static int counter;
    private static int areaWidth;
    private static int areaHeight;
    public static final byte[] tileMap = new byte[831];
    public static Image backBuffer = null;
    private static byte redrawHud;
    private static byte redrawRow;
    private static byte redrawStatus;
    private static byte redrawFooter;
    private static byte clearFlag = 0;
    private static byte gameState2 = 0;
    private static byte pendingPhase;
    private static int[] timers = new int[15];
    private static int playerX;
    private static int playerY;
    private static byte direction = 0;
    private static byte direction2 = 0;
    private static byte attackTimer = 0;
    private static final byte[] walkFrames = {34, 35};
    private static final byte[] attackLeftFrames = {18, 18};
    private static final byte[] castFrames = {0, 1, 2, 3};
    private static final byte[] coinFrames = {0, 0, 6, 6, 1, 1, 7, 7, 2, 2, 8, 8, 5, 5, 11, 11};
    private static final byte[] stepFramesA = {13, 16, 19};
    private static final byte[] shakeOffsets = {14, 17, 20};
    private static final byte[] animFrames = {21, 22, 23, 24, 23, 24};
    private static final byte[] hitFrames = {1, 8, 8, 8, 1, 1, 1, 1, 1, 1};
    private static final byte[] CHOICE_ORDER = {0, 1, 2};
    private static final byte[] ROUND_ORDER = {2, 3, 4};
    private static final byte[] orbitFrames = {1, 2};
    private static int[] particleX = new int[30];
    private static int[] particleY = new int[30];
    private static int[] particleState2 = new int[30];
    private static final int[] particleDx = {0, 0, 2, 2, 4, 4, 2, 2, 0, 0, -2, -2, -4, -4, -2, -2};
    private static final int[] particleDy = {-2, -4, -6, -4, -2};
    private static final int[] scaleSteps = {128, 160, 192, 224, 256, 288};
    private static final int[] scaleStepsY = {96, 96, 96, 96, 96, 96};
    private static byte maxVisible;
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[] entityParam;
    private static int[] entityFlags;
    private static final byte[] laneOffsets = {0, 2, 4};
    private static int[] blockFlags;
    private static boolean bonusMode;
    private static int activeBoss;
    private static int rightDoorSlot;
    private static int bossId;
    private static final byte[] boltFrames = {100, 100, 101, 101, 102, 102};
    private static int[] bulletX;
    private static int[] bulletY;
    private static int[] bulletFlags;
    private static byte activeBullets;
    private static boolean bonusActive;
    private static int activeCount2;
    private static final byte[] DRIFT_TABLE = {0, -4, 4, -8, 8, -12, 12, -12, 12, -8, 8, -4, 4, 0};
    private static Image backdropImage;
    private static int[] hudXOffsets = {0, 0, 118};
    private static int[] hudYOffsets = {48, 16, 48};
    private static int[][] digitOffsets = {{0, 10, 20, 32, 44, 56, 68, 80, 94, 106},
            {0, 20, 40, 64, 88, 112, 136, 160, 188, 212}, {0, 16, 32, 48, 64, 80, 96, 112, 128, 144}};
    private static int[][] digitWidth = {{10, 10, 12, 12, 12, 12, 12, 14, 12, 12}, {20, 20, 24, 24, 24, 24, 24, 28, 24, 24},
            {16, 16, 16, 16, 16, 16, 16, 16, 16, 16}};
    private static int[][] digitHeight = {{16, 16, 16, 16, 16, 16, 16, 16, 16, 16}, {32, 32, 32, 32, 32, 32, 32, 32, 32, 32},
            {16, 16, 16, 16, 16, 16, 16, 16, 16, 16}};
    private static int inputBlockCount = 0;
    private static int inventoryBits;
    private static int[] inventorySlots = {4, 5, 6, 7, 8, 9};
    private static int hudLeft;
    private static int hudTop;
    private static int livesX;
    private static int livesY;
    private static int levelX;
    private static int levelY;
    private static int nextX;
    private static int nextY;
    private static int timeValueX;
    private static int timeValueY;
    private static int coinX;
    private static int bestY;
    private static int bestX;
    private static int bestLabelY;
    private static int pauseX;
    private static int pauseY;
    private static int barX;
    private static int barY;
    private static boolean forceOverlay = false;
    private static String bannerText = null;
    private static byte[] savedFrame;
    private static byte[] altFrame = null;
    private static final int[] SCORE_VALUES = {100, 200, 300, 500, 1000, 2000, 3000, 0};
    private static int[][] animTable = new int[78][4];

    public static void drawSparkles(Graphics g) {
        // A fresh random value is drawn for each particle. Bit 0 sets the horizontal walk
        // direction and bit 1 sets the vertical one.
        int j = random.nextInt();
        bombSprite.setFrames(animFrames);

        for (int i = 0; i < 30; ++i) {
            // bit 0: bursting, bits 1-7: burst frame, bits 8-19: vertical step, bits 20-31: horizontal step
            if ((particleState2[i] & 1) > 0) {
                g.setClip(0, 0, screenWidth, screenHeight);
                int k = particleState2[i] >> 1 & 127;
                bombSprite.setFrame(k);
                bombSprite.setPosition(particleX[i], particleY[i]);
                bombSprite.paint(g);
                ++k;
                if (k >= animFrames.length) {
                    // This respawns the particle at the bottom edge, at an x from 16 to
                    // screenWidth - 17. A screenWidth of exactly 32 makes the modulus zero and
                    // throws.
                    particleX[i] = 16 + Math.abs(random.nextInt() % (screenWidth - 32));
                    particleY[i] = screenHeight;
                    particleState2[i] = 0;
                } else {
                    // -255 is ~254, so this clears only the burst frame in bits 1-7 and keeps bit
                    // 0 set; the particle stays in its burst until the frame reaches
                    // animFrames.length.
                    particleState2[i] &= -255;
                    particleState2[i] |= k << 1;
                }
            } else {
                int k = particleState2[i] >> 20 & 4095;
                particleX[i] += particleDx[k];
                // The step index walks one entry up or down each frame and wraps at both ends, so
                // the sideways drift sways through the 16-entry table.
                k += (j & 1) > 0 ? -1 : 1;
                if (k < 0) {
                    k = particleDx.length - 1;
                } else if (k > particleDx.length - 1) {
                    k = 0;
                }

                // 1048575 keeps bits 0-19 and clears the horizontal step in bits 20-31 before the
                // new step is written back.
                particleState2[i] &= 1048575;
                particleState2[i] |= k << 20;
                k = particleState2[i] >> 8 & 4095;
                // Every particleDy entry is negative, so a drifting particle always rises, by 2 to
                // 6 pixels per frame.
                particleY[i] += particleDy[k];
                k += (j >> 1 & 1) > 0 ? -1 : 1;
                if (k < 0) {
                    k = particleDy.length - 1;
                } else if (k > particleDy.length - 1) {
                    k = 0;
                }

                // -1048321 is ~0xFFF00, so this clears only the vertical step in bits 8-19 before
                // the new step is stored.
                particleState2[i] &= -1048321;
                particleState2[i] |= k << 8;
                // A particle bursts once it is 32 pixels past the top, or, while in the upper half
                // of the screen, when the low six random bits are all set (about 1 frame in 64).
                if (particleY[i] < -32 || particleY[i] < screenHeight / 2 && (j & 63) == 63) {
                    // Clearing the low byte resets the burst frame to 0, and setting bit 0 starts
                    // the burst on the next call.
                    particleState2[i] &= -256;
                    particleState2[i] |= 1;
                } else {
                    g.setClip(particleX[i], particleY[i], 32, 32);
                    // The clip limits this to a 32x32 cut of bgImage, taken at the offset given by
                    // the last scaleSteps and scaleStepsY entries (288, 96).
                    GraphicsUtil.drawImage(g, bgImage, particleX[i] - scaleSteps[scaleSteps.length - 1], particleY[i] - scaleStepsY[scaleStepsY.length - 1], 0);
                }
            }

            j = random.nextInt();
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static boolean render(Graphics g, boolean redrawAll) {
        // While input is locked, paintPhase draws the whole frame and the normal scene is skipped.
        if (inputLock != 0) {
            paintPhase(g, redrawAll);
            return false;
        }
        if (pendingPhase == 1 || redrawAll) {
            g.setClip(0, 0, screenWidth, screenHeight);
            pendingPhase = 0;
            redrawHud = 1;
            redrawRow = 1;
            redrawStatus = 1;
            redrawFooter = 1;
            GraphicsUtil.setColor(g, 0);
            GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
        }

        // These flags are forced to 1 on every frame, so the HUD and inventory are repainted each
        // frame whatever the pendingPhase test above decided.
        redrawHud = 1;
        redrawRow = 1;
        redrawStatus = 1;
        redrawFooter = 1;
        int x;
        int y;
        if (redrawHud == 1 || redrawFooter == 1) {
            drawHud(g);
            redrawHud = 0;
            redrawFooter = 0;
        }

        // The camera centres the 32-pixel player in the play area and is clamped to a 480x416
        // world. With areaWidth 240 and playerX 400, x is first 296 and then clamped to 240.
        x = Math.max(0, playerX - (areaWidth - 32) / 2);
        y = Math.max(0, playerY - (areaHeight - 32) / 2);
        if (480 - x < areaWidth) {
            x = 480 - areaWidth;
        }

        if (416 - y < areaHeight) {
            y = 416 - areaHeight;
        }

        // If the play area is larger than the world, the clamp above goes negative, so it is
        // pulled back to 0.
        if (x < 0) {
            x = 0;
        }

        if (y < 0) {
            y = 0;
        }

        // The back buffer goes down first, and every later layer paints over it in call order, so
        // entities appear under the player.
        drawShakenImage(g, x, y);
        if (redrawRow == 1 || redrawStatus == 1) {
            drawInventory(g);
            redrawRow = 0;
            redrawStatus = 0;
        }

        // A negative timers[3] means the tile overlay is off. forceOverlay draws it anyway.
        if (timers[3] >= 0 || forceOverlay) {
            drawMapTiles(g, x, y);
        }

        drawScene(g, x, y);

        drawEntities(g, x, y);
        drawPlayer(g, x, y);
        drawPieces(g, x, y);
        drawObjects(g, x, y);
        if (bonusActive) {
            drawGrid(g, x, y);
        }

        if (activeCount2 > 0) {
            drawFlashes(g, x, y);
        }

        if (inputBlockCount != 0) {
            if (timers[0] % 2 == 0) {
                effectSprite2.nextFrame();
            }

            effectSprite2.paint(g);
        }

        if (timers[4] >= 0) {
            drawPanel(g, x, y);
        }

        if (timers[8] >= 0) {
            drawHero(g, x, y);
        }

        drawCursor(g, true);
        return false;
    }

    private static void drawHud(Graphics g) {
        if (bannerText == null) {
            bannerText = StringTable.getText("rd");
        }

        g.setClip(0, hudTop, screenWidth, 44);
        GraphicsUtil.setColor(g, 0);
        GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
        GraphicsUtil.setColor(g, 16777215);
        if (redrawHud == 1 || inputLock != 0) {
            redrawHud = 0;
            g.setClip(livesX, livesY, 46, 14);
            GraphicsUtil.drawImage(g, backdropImage, livesX - 96, livesY - 64, 0);
            g.setClip(nextX, nextY, 142, 14);
            GraphicsUtil.drawImage(g, backdropImage, nextX - 144, nextY - 64, 0);
            g.setClip(hudLeft, hudTop, areaWidth, 44);
            GraphicsUtil.setColor(g, 16777215);
            drawNumber(g, levelIndex2, levelX, levelY, 2);
            drawNumber(g, highScore, timeValueX, timeValueY, 2);
        }

        if (redrawFooter == 1 || inputLock != 0) {
            redrawFooter = 0;
            g.setClip(coinX, bestY, 78, 14);
            GraphicsUtil.drawImage(g, backdropImage, coinX - 96, bestY - 78, 0);
            g.setClip(hudLeft, hudTop, screenWidth, 44);

            drawNumber(g, level + 1, bestX, bestLabelY, 2);
        }

        // Later drawing relies on the clip being back on the play area.
        g.setClip(viewX, counter, areaWidth, areaHeight);
    }

    private static void drawNumber(Graphics g, int value, int x, int y, int type) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int digitCount = 0;
        int bucket = 1;
        // Zero still shows one digit. A negative value gives a count of 0, and nothing is drawn.
        if (value == 0) {
            digitCount = 1;
        } else {
            while (true) {
                if (value / bucket <= 0) {
                    break;
                }

                ++digitCount;
                bucket *= 10;
            }
        }

        // bucket becomes the place value of the leading digit. For 305, digitCount is 3 and bucket
        // is 100, which gives digits 3, 0 and 5 at offsets 0, 16 and 32 for type 2.
        int offset = 0;
        int i = 0;
        bucket = 1;
        for (i = 0; i < digitCount - 1; ++i) {
            bucket *= 10;
        }

        for (i = 0; i < digitCount; ++i) {
            int digit = value / bucket;
            // Types 0 and 1 intersect the caller's clip, so a number can be cut off by it. Other
            // types replace the clip outright.
            if (type != 0 && type != 1) {
                g.setClip(x + offset, y, digitWidth[type][digit], digitHeight[type][digit]);
            } else {
                g.clipRect(x + offset, y, digitWidth[type][digit], digitHeight[type][digit]);
            }

            GraphicsUtil.drawImage(g, backdropImage, x - hudXOffsets[type] - digitOffsets[type][digit] + offset, y - hudYOffsets[type], 0);
            offset += digitWidth[type][digit];
            value -= digit * bucket;
            bucket /= 10;
            // The caller's clip is restored after every digit, so each digit's narrowing starts
            // from the same rectangle.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }

    }

    private static void drawShakenImage(Graphics g, int scrollX, int scrollY) {
        byte shake = 0;
        if (timers[5] >= 0) {
            // While timers[5] is non-negative it indexes DRIFT_TABLE, so it must stay below 14.
            // The offset moves the clip and the image together.
            shake = DRIFT_TABLE[timers[5]];
        }

        g.setClip(viewX, counter + shake, areaWidth, areaHeight);
        GraphicsUtil.drawImage(g, backBuffer, viewX - scrollX, counter - scrollY + shake, 0);
        g.setClip(viewX, counter, areaWidth, areaHeight);
    }

    private static void drawInventory(Graphics g) {
        int idxToFlip = -1;
        int i = 0;
        if (redrawRow == 1 || inputLock != 0) {
            redrawRow = 0;

            for (i = 0; i < lives; ++i) {
                g.setClip(barX + i * 16, barY, 16, 16);
                GraphicsUtil.drawImage(g, backdropImage, barX + i * 16 - 236, barY - 16, 0);
            }
        }

        if (redrawStatus == 1 || inputLock != 0) {
            redrawStatus = 0;
            if (clearFlag == 1 && timers[1] > 0) {
                // During a clear, one slot at a time shows its alternate cell, cycling through all
                // six. For example, timers[1] = 80 picks slot 4.
                idxToFlip = (84 - timers[1]) % 6;
            }

            for (i = 0; i < 6; ++i) {
                // Slot values 4-9 map onto inventoryBits bits 0-5.
                if ((inventoryBits & 1 << inventorySlots[i] - 4) > 0) {
                    // For the flipped slot, the clip and the source both shift 16 pixels to show
                    // the neighbouring cell of the sheet.
                    g.setClip(pauseX + (i == idxToFlip ? 16 : 0), pauseY + i * 22, 16, 20);
                    GraphicsUtil.drawImage(g, backdropImage, pauseX - 0 - i * 16 + (i == idxToFlip ? 16 : 0), pauseY - 64 + i * 22, 0);
                }
            }
        }

        g.setClip(viewX, counter, areaWidth, areaHeight);
    }

    private static void drawMapTiles(Graphics g, int scrollX, int scrollY) {
        int startTileRow = Math.max(0, timers[3]);
        GraphicsUtil.setColor(g, 6316287);

        for (int ty = startTileRow + 1; ty < 26; ++ty) {
            int py = counter - scrollY + ty * 16;

            for (int tx = 1; tx < 29; ++tx) {
                int px = viewX - scrollX + tx * 16;
                // tileMap rows are 30 bytes wide. A tile is drawn when any of its low 3 bits is
                // set, and the border row and columns are skipped.
                if ((tileMap[ty * 30 + tx] & 7) != 0) {
                    GraphicsUtil.fillRect(g, px, py, 16, 16);
                }
            }
        }

        int rowOffset = Math.max(0, startTileRow * 16);
        GraphicsUtil.setColor(g, 16711680);
        int py = counter - scrollY + rowOffset;

        // The first visible row is drawn from the backdrop image instead of a solid fill. Each
        // tile's clip is rebuilt from the play area, since clipRect only narrows.
        for (int tx = 1; tx < 29; ++tx) {
            int px2 = viewX - scrollX + tx * 16;
            if ((tileMap[startTileRow * 30 + tx] & 7) != 0) {
                g.setClip(viewX, counter, areaWidth, areaHeight);
                g.clipRect(px2, py, 16, 16);
                GraphicsUtil.drawImage(g, backdrop, px2 - 112, py - 208, 0);
            }
        }

        g.setClip(viewX, counter, areaWidth, areaHeight);
    }

    private static void drawPlayer(Graphics g, int scrollX, int scrollY) {
        // While timers[6] is non-zero, the player is drawn only on even values, which makes it
        // blink.
        if (timers[6] == 0 || (timers[6] & 1) == 0) {
            animSprite.setPosition(playerX + viewX - scrollX, playerY + counter - scrollY);
            if (attackTimer > 0 && direction != 5) {
                // With attackTimer going 2 then 1, the frame goes 0 then 1. Setting the timer to
                // -1 at zero makes the follow-up animation start only once.
                animSprite.setFrame(attackLeftFrames.length - attackTimer);
                --attackTimer;
                if (attackTimer == 0) {
                    attackTimer = -1;
                    playAnimation(direction2);
                }

                animSprite.paint(g);
            } else if (gameState2 == 1 && direction != 5) {
                // This is a one-frame pose. The frame set is swapped for a single paint and then
                // restored.
                gameState2 = 0;
                savedFrame = animSprite.frames;
                animSprite.setFrames(altFrame);
                animSprite.setFrame(direction2 == 1 ? 21 : 20);
                animSprite.paint(g);
                animSprite.setFrames(savedFrame);
            } else {
                animSprite.paint(g);
            }

            // In direction 5 the attack and pose frames are skipped, and a looping effect is drawn
            // 32 pixels above the player.
            if (direction == 5) {
                cursorSprite.setFrames(castFrames);
                cursorSprite.setFrame(timers[0] % castFrames.length);
                cursorSprite.setPosition(playerX + viewX - scrollX, playerY + counter - scrollY - 32);
                cursorSprite.paint(g);
            }
        }
    }

    private static void drawOrbitingEffect(Graphics g, int scrollX, int scrollY, int idx, int x) {
        switch (idx) {
            case 0:
                bulletSprite.setFrames(CHOICE_ORDER);
                bulletSprite.setFrame(x);
                break;
            case 1:
                bulletSprite.setFrames(ROUND_ORDER);
                bulletSprite.setFrame(x);
                break;
            case 2:
                bulletSprite.setFrames(orbitFrames);
                bulletSprite.setFrame(timers[2] / 4 % orbitFrames.length);
                break;
            default:
                break;
        }

        bulletSprite.setPosition(viewX - scrollX + playerX - 16, counter - scrollY + playerY - 16);
        bulletSprite.paint(g);
        animSprite.setFrames(walkFrames);
        animSprite.setFrame(timers[2] / 4 % walkFrames.length);
        animSprite.setPosition(playerX + viewX - scrollX, playerY + counter - scrollY);
        animSprite.paint(g);
    }

    private static void drawEntities(Graphics g, int scrollX, int scrollY) {
        int i = 0;
        int phase = 0;
        byte b = 0;
        int drawn = 0;

        // Entity flags: bit 0 active, bit 1 flashing, bits 2-7 kind, bits 8-11 variant, bits 12-15
        // block slot. The scan stops after maxVisible active entries.
        for (int i2 = 0; i2 < entityFlags.length && drawn < maxVisible; ++i2) {
            if ((entityFlags[i2] & 1) > 0) {
                ++drawn;
                i = entityFlags[i2] >> 2 & 63;
                int flash = entityParam[i2];
                b = (byte) (entityFlags[i2] >> 8 & 15);
                switch (i) {
                    case 0:
                        bombSprite.setFrames(coinFrames);
                        // The frame index is length minus entityParam, so the parameter counts
                        // down from the table length to 1.
                        bombSprite.setFrame(coinFrames.length - flash);
                        break;
                    case 1:
                        phase = 0;
                        if ((entityFlags[i2] & 2) > 0) {
                            // Flash values of 30 or less alternate phase 1 and 2 by parity, and
                            // larger values hold phase 1. A flash of 0 while bit 1 is set divides
                            // by zero.
                            phase = 60 / flash > 1 ? 1 + flash % 2 : 1;
                            phase *= hitFrames[b];
                        }

                        // Bits 19 and 18 pick a frame set for a single frame and are cleared once
                        // used.
                        if ((entityFlags[i2] & 524288) > 0) {
                            entityFlags[i2] &= -524289;
                            bombSprite.setFrames(stepFramesA);
                        } else if ((entityFlags[i2] & 262144) > 0) {
                            entityFlags[i2] &= -262145;
                            bombSprite.setFrames(shakeOffsets);
                        } else {
                            bombSprite.setFrames(enemyFrameSets[b]);
                        }

                        bombSprite.setFrame(phase + timers[0] % hitFrames[b]);
                        break;
                    case 2: {
                        int slot = entityFlags[i2] >> 12 & 15;
                        int type = blockFlags[slot] >> 4 & 15;
                        phase = 0;
                        if ((entityFlags[i2] & 2) > 0) {
                            phase = 60 / flash > 1 ? 1 + flash % 2 : 1;
                        }

                        sprites[spriteIndex[type]].setFrames(monsterFrameSets[type]);
                        sprites[spriteIndex[type]].setFrame(timers[0] / 2 % 2 + laneOffsets[phase]);
                        sprites[spriteIndex[type]].setPosition(enemyX[i2] + viewX - scrollX, enemyY[i2] + counter - scrollY);
                        sprites[spriteIndex[type]].paint(g);
                        // Kind 2 paints its own sprite, and kind 3 or unknown kinds paint nothing,
                        // so the shared position code below runs only for kinds 0, 1 and 4.
                        continue;
                    }
                    case 3:
                    default:
                        continue;
                    case 4:
                        bombSprite.setFrames(animFrames);
                        bombSprite.setFrame(animFrames.length - flash);
                }

                i = enemyX[i2];
                phase = enemyY[i2];
                bombSprite.setPosition(i + viewX - scrollX, phase + counter - scrollY);
                bombSprite.paint(g);
            }
        }
    }

    private static void drawObjects(Graphics g, int scrollX, int scrollY) {
        try {
            int i = 0;
            int phase = 0;
            int b = 0;
            int x;
            int y;
            // Level 99 draws only a number at bossId, or two 32x32 cuts of bossImage, in place of
            // the object list.
            if (level == 99) {
                if (bossId >= 0) {
                    if ((bulletFlags[bossId] & 1) > 0) {
                        drawNumber(g, animTable[77][1], viewX - scrollX + bulletX[bossId], counter - scrollY + bulletY[bossId], 1);
                    }

                    return;
                }

                if (!bonusMode) {
                    x = bulletX[activeBoss];
                    y = bulletY[activeBoss];
                    g.setClip(viewX - scrollX + x, counter - scrollY + y, 32, 32);
                    GraphicsUtil.drawImage(g, bossImage, viewX - scrollX + x - 356, counter - scrollY + y - 128, 0);
                    x = bulletX[rightDoorSlot];
                    y = bulletY[rightDoorSlot];
                    g.setClip(viewX - scrollX + x, counter - scrollY + y, 32, 32);
                    GraphicsUtil.drawImage(g, bossImage, viewX - scrollX + x - 356, counter - scrollY + y - 128, 0);
                }

                return;
            } else {
                int drawn = 0;

                // Object flags: bit 0 active, bits 2-9 bolt frame, bits 10-12 phase, bits 13-15
                // kind, bits 16-23 frame, bit 25 alternate, bit 26 larger digits.
                for (int i2 = 0; i2 < bulletFlags.length && drawn < activeBullets; ++i2) {
                    if ((bulletFlags[i2] & 1) > 0) {
                        g.setClip(viewX, counter, areaWidth, areaHeight);
                        ++drawn;
                        i = bulletFlags[i2] >> 13 & 7;
                        phase = bulletFlags[i2] >> 10 & 7;
                        b = bulletFlags[i2] >> 16 & 255;
                        int animIdx = b;
                        switch (i) {
                            case 0:
                            case 3:
                                if ((bulletFlags[i2] & 33554432) > 0) {
                                    activeSprite.setFrame(b);
                                    activeSprite.setPosition(bulletX[i2] + viewX - scrollX, bulletY[i2] + counter - scrollY);
                                    activeSprite.paint(g);
                                } else {
                                    // Phase 4 selects the second run of frames, starting 71
                                    // entries on.
                                    b += phase == 4 ? 71 : 0;
                                    itemSprite.setFrameTable((int[]) null);
                                    itemSprite.setFrame(b);
                                    itemSprite.setPosition(bulletX[i2] + viewX - scrollX, bulletY[i2] + counter - scrollY);
                                    itemSprite.paint(g);
                                }
                                break;
                            case 1:
                                animIdx = bulletFlags[i2] >> 2 & 255;
                                itemSprite.setFrames(boltFrames);
                                itemSprite.setFrame(animIdx);
                                if ((bulletFlags[i2] & 33554432) > 0) {
                                    itemSprite.setPosition(bulletX[i2] + 16 + viewX - scrollX, bulletY[i2] + 16 + counter - scrollY);
                                } else {
                                    itemSprite.setPosition(bulletX[i2] + viewX - scrollX, bulletY[i2] + counter - scrollY);
                                }

                                itemSprite.paint(g);
                                break;
                            case 2:
                                int b2 = (bulletFlags[i2] & 67108864) > 0 ? 1 : 0;
                                int b3;
                                int[] arr;
                                if (phase == 4) {
                                    arr = SCORE_VALUES;
                                    b3 = ITEM_TYPES[animIdx];
                                } else if ((bulletFlags[i2] & 33554432) > 0) {
                                    arr = DISTANCES;
                                    b3 = animIdx;
                                } else {
                                    arr = animTable[animIdx];
                                    b3 = phase;
                                }

                                // The number's source depends on the flags: a score for phase 4, a
                                // distance for bit 25, otherwise an animTable entry.
                                drawNumber(g, arr[b3], bulletX[i2] - scrollX + viewX, bulletY[i2] - scrollY + counter, b2);
                        }
                    }
                }
            }
        } catch (Exception var25) {
        }

        g.setClip(viewX, counter, areaWidth, areaHeight);
    }

}
