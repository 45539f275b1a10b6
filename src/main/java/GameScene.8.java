import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {

    private static Backdrop stage;
    private static int screenWidth;
    private static int screenHeight;
    private static int inputLock;
    private static int level;     private static int lives;
    private static final byte[][] DIRECTIONS = new byte[][]{new byte[]{0, -1}, new byte[]{0, 1}, new byte[]{-1, 0}, new byte[]{1, 0}};
    private static final byte[][] frameBuffers = new byte[2][100];
    private static Image bgImage;      private static Sprite animSprite; private static Sprite bombSprite;  private static Sprite itemSprite;          private static Sprite bulletSprite; private static Sprite effectSprite;     private static Image[] frames;
    private static byte[] spriteIndex;
    private static Image bossImage    = null;      private static Sprite activeSprite       = null; private static int viewX;     private static int counter;
    private static int areaWidth;
    private static int areaHeight;
    /**
     * Bytes 0..809 form a grid 30 tiles wide and 27 rows deep. Bytes 810..830 hold seven RGB
     * triples, so item indexes are 0..6.
     */
    public static final byte[] tileMap = new byte[831];
    private static byte medalIndex = -1;
    private static int bonusPoints = 0;
    private static int pendingType = -1;
    private static byte fastMode = 0;
    private static byte attackState = 0;
    private static byte gameState2 = 0;
    private static byte lastLevel = -2; private static int[] timers = new int[15];
    private static int playerX;
    private static int playerY;
    private static int anchorY;
    private static int anchorX;
    private static byte direction = 0;
    private static byte direction2 = 0;
    private static int moveTimer; private static int dirX;
    private static int dirY;
    private static int cameraX;
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[] prevX;
    private static int[] prevY2;
    private static int[] entityFlags;   private static final byte[] ANIM_FRAMES = new byte[]{8, 9, 10, 11, 12, 13, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 18, 19, 20, 21, 22, 23}; private static int[] blockFlags;     private static boolean bonusMode;
    private static int[] bubbleFreeList; private static int[] bubbleX;
    private static int[] bubbleY;
    private static int[] bubbleVx;
    private static int[] bubbleVy;
    private static int[] bubbleColor;
    private static int[] bubbleState;
    private static int[] bubbleRow;
    private static int[] bubbleCol;
    private static final byte[] ATTACK_FRAMES = new byte[]{8, 7, 6};
    private static final byte[] BLINK_FRAMES = new byte[]{2, 3, 4};
    private static final byte[] DEATH_FRAMES = new byte[]{22, 23, 22, 23};
    private static final byte[] FALL_FRAMES = new byte[]{24, 25, 26, 27, 28, 29};     private static int[] bubbleFlags;
    private static byte activeCount;
    private static final int[][] SPEED_TABLE = new int[][]{{30000, 20000, 24000, 24000, 0, 8000}, {30000, 20000, 24000, 24000, 0, 12000}};
    private static final int[][] ACCEL_TABLE = new int[][]{{0, 0, 0, 0, 8000, 0}, {0, 0, 0, 0, 12000, 0}};  private static int[] cellIndex;   private static int[] bulletX;
    private static int[] bulletY;
    private static int[] bulletStartX; private static int[] bulletStartY; private static int itemFlags = 0; private static int[] bulletFlags;
    private static int[] bulletTimers; private static byte activeBullets;
    private static final byte[] SWAY_TABLE = new byte[]{2, 2, 2, 2, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0};
    private static final byte[] DRIFT_TABLE = new byte[]{0, -4, 4, -8, 8, -12, 12, -12, 12, -8, 8, -4, 4, 0};
    private static int panelX;
    private static int panelY; private static int scrollAccX;
    private static int scrollAccY;
    private static int floorY = 0;
    private static boolean pointerDown = false;

    /**
     * Acts only on a slot whose bit 2 (value 4) is set, with the player within 16 px on both axes,
     * and only when checkTimer(-1) agrees. Returns whether the action was taken.
     */
    private static boolean applyEntityAction(int slot, int action) {
        if((bubbleFlags[slot] & 4) > 0 && Math.abs(playerX - bubbleX[slot]) <= 16 && Math.abs(playerY - bubbleY[slot]) <= 16 && checkTimer( -1)) {
            switch(action) {
            case 1:
            case 2:
                releaseEntity(slot); break;
            case 3:
                bubbleFlags[slot] |= 2;
                // 16777215 keeps the low 24 bits, so the animation length goes alone into the top
                // byte.
                bubbleFlags[slot] &= 16777215;
                bubbleFlags[slot] |= FALL_FRAMES.length << 24; break;
            case 4:
                bubbleFlags[slot] |= 2;
                bubbleFlags[slot] &= 16777215;
                bubbleFlags[slot] |= DEATH_FRAMES.length << 24; break;
            case 5:
                bubbleFlags[slot] |= 2;
                bubbleFlags[slot] &= 16777215;
                bubbleFlags[slot] |= BLINK_FRAMES.length << 24; break;
            }

            return true;
        } else {
            return false;
        }
    }
    private static final int[] SCORE_VALUES = new int[]{100, 200, 300, 500, 1000, 2000, 3000, 0};
    private static final byte[] ITEM_TYPES = new byte[]{0, 0, 0, 1, 1, 1, 4, 4, 4, 6, 6, 6, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 1, 1, 6, 6, 4};
    private static int[][] animTable = new int[78][4];
    private static final int[] DISTANCES = new int[]{10000, 10000, 20000, 20000, 30000, 30000, 40000, 50000, 60000, 70000, 80000, 90000};

    private static void updateBullets() {
        try {
            int e = 0;

            // The loop stops once it has seen activeBullets active slots. spawnBullet and
            // releaseBullet must keep that counter equal to the number of slots with bit 0 set, or
            // later bullets are skipped.
            for(int type = 0; type < bulletFlags.length && e < activeBullets; ++type) {
                if((bulletFlags[type] & 1) > 0) {
                    ++e;
                    // bits 2..9 hold the frame countdown, bits 13..15 the bullet phase
                    int frame = bulletFlags[type] >> 2 & 255;
                    switch(bulletFlags[type] >> 13 & 7) {
                    case 0:
                        if((bulletFlags[type] & 2) > 0) {
                            if(frame > 0) {
                                bulletFlags[type] &= -1021;
                                bulletFlags[type] |= frame - 1 << 2;
                            } else {
                                setCellType(type, 1);
                            }
                        }

                        int dx;
                        int dy;
                        int range;
                        // Bullets with bit 25 set are checked from a point 16 px further along
                        // both axes, and they reach 48 px vertically instead of 32.
                        if((bulletFlags[type] & 33554432) > 0) {
                            dx = bulletX[type] + 16 - playerX;
                            dy = bulletY[type] + 16 - playerY;
                            range = 48;
                        } else {
                            dx = bulletX[type] - playerX;
                            dy = bulletY[type] - playerY;
                            range = 32;
                        }

                        if(Math.abs(dx) < 32 && Math.abs(dy) < range) {
                            fireBullet(type);
                        }
                        break;
                    case 1:
                        if(frame > 0) {
                            bulletFlags[type] &= -1021;
                            bulletFlags[type] |= frame - 1 << 2;
                        } else {
                            releaseBullet(type);
                        }
                        break;
                    case 2:
                        if(frame > 0) {
                            bulletFlags[type] &= -1021;
                            bulletFlags[type] |= frame - 1 << 2;
                            int speed = (bulletFlags[type] & 67108864) > 0?12:2;
                            bulletTimers[type] += speed * 800;
                            // Vertical movement is fixed point in thousandths of a pixel, with the
                            // remainder carried between frames. With speed 12 each frame adds
                            // 9600, so the bullet rises 9 px and keeps 600. With speed 2 it adds
                            // 1600: 1 px and 600 left, then 2200 gives 2 px and 200 left.
                            int rise = bulletTimers[type] / 1000;
                            bulletTimers[type] %= 1000;
                            bulletY[type] -= rise;
                        } else {
                            releaseBullet(type);
                        }
                        break;
                    case 3:
                        if((bulletFlags[type] & 33554432) > 0) {
                            dx = bulletX[type] + 16 - playerX;
                            dy = bulletY[type] + 16 - playerY;
                            range = 48;
                        } else {
                            dx = bulletX[type] - playerX;
                            dy = bulletY[type] - playerY;
                            range = 32;
                        }

                        if(Math.abs(dx) < 32 && Math.abs(dy) < range) {
                            fireBullet(type);
                        } else {
                            // Keep the Y before the 16 px fall so findLandingY can search between
                            // the old and new positions.
                            bulletStartY[type] = bulletY[type];
                            bulletY[type] += 16;
                            if((bulletFlags[type] & 33554432) > 0) {
                                if(bulletY[type] > floorY) {
                                    bulletY[type] = floorY;
                                    setCellType(type, 0);
                                }
                            } else {
                                int cells = collectCells(itemSprite, bulletX[type], bulletY[type], 0);
                                if(cells > 0) {
                                    int landingY = findLandingY(itemSprite, cells, bulletStartY[type], bulletX[type]);
                                    if(landingY >= 0) {
                                        bulletY[type] = landingY;
                                        setCellType(type, 0);
                                    }
                                }
                            }

                            // wrap vertically around the playfield
                            if((bulletFlags[type] & 33554432) == 0) {
                                if(bulletY[type] > 416) {
                                    bulletY[type] = -32;
                                } else if(bulletY[type] < -32) {
                                    bulletY[type] = 416;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            ;
        }

    }

    /**
     * Bubble flag layout: bit 0 active, bit 2 linked to a block, bits 4..7 zone, bits 8..11 block
     * index, bits 24..31 frame count. spriteIdx must fit in 4 bits and zone must be 0..5 to index
     * SPEED_TABLE. Returns the popped slot, which is negative when no slot is free.
     */
    private static int spawnEnemy(int x, int y, int spriteIdx, int zone) {
        int slot = 0;

        try {
            slot = popValue(bubbleFreeList);
            if(slot >= 0) {
                bubbleVx[slot] = bubbleX[slot] = x;
                bubbleVy[slot] = bubbleY[slot] = y;
                bubbleFlags[slot] = 0;
                int dir;
                int sign;
                if(spriteIdx >= 0) {
                    bubbleFlags[slot] |= 4;
                    bubbleFlags[slot] &= -3841;
                    bubbleFlags[slot] |= spriteIdx << 8;
                    // Block bit 18 reverses the direction, and block bit 1 selects the second row
                    // of the speed tables. For example zone 0 moving left gives velocity -30000.
                    dir = (blockFlags[spriteIdx] & 262144) > 0?-1:1;
                    sign = (blockFlags[spriteIdx] & 2) > 0?1:0;
                } else {
                    dir = direction2 == 1?(zone == 3?1:-1):(zone == 3?-1:1);
                    // Unlinked bubbles start 16 px to the side they move toward.
                    bubbleX[slot] += dir * 16;
                    sign = 0;
                }

                bubbleColor[slot] = dir * SPEED_TABLE[sign][zone];
                bubbleState[slot] = ACCEL_TABLE[sign][zone];
                bubbleRow[slot] = 0;
                bubbleCol[slot] = 0;
                bubbleFlags[slot] &= -241;
                bubbleFlags[slot] |= zone << 4;
                int frameCount = zone == 1?ATTACK_FRAMES.length:0;
                bubbleFlags[slot] &= 16777215;
                bubbleFlags[slot] |= frameCount << 24;
                bubbleFlags[slot] |= 1;
                bubbleFlags[slot] &= -9;
                ++activeCount;
            }
        } catch (Exception ignored) {
            ;
        }

        return slot;
    }

    /**
     * Must pair with spawnEnemy, because activeCount is incremented there. A linked bubble marks
     * its block with bit 21 on release.
     */
    private static void releaseEntity(int slot) {
        bubbleFlags[slot] &= -2;
        pushValue(bubbleFreeList, slot);
        --activeCount;
        if((bubbleFlags[slot] & 4) > 0) {
            int spriteIdx = bubbleFlags[slot] >> 8 & 15;
            blockFlags[spriteIdx] |= 2097152;
        }

    }

    /**
     * Bullet flag layout: bit 0 active, bits 2..9 countdown, bits 10..12 kind, bits 13..15 phase,
     * bits 16..23 param, bit 25 flag1, bit 26 flag2. param must fit in 8 bits and type in 3 bits.
     * Returns a negative value when cellIndex has no free slot.
     */
    private static int spawnBullet(int startX, int startY, int type, int param, int slot, boolean flag1, boolean flag2) {
        int freeSlot = popValue(cellIndex);

        try {
            if(freeSlot >= 0) {
                bulletStartX[freeSlot] = startX;
                bulletStartY[freeSlot] = startY;
                bulletX[freeSlot] = startX;
                bulletY[freeSlot] = startY;
                bulletTimers[freeSlot] = 0;
                bulletFlags[freeSlot] = 0;
                bulletFlags[freeSlot] &= -7169;
                bulletFlags[freeSlot] |= type << 10;
                setCellType(freeSlot, slot);
                bulletFlags[freeSlot] &= -16711681;
                bulletFlags[freeSlot] |= param << 16;
                bulletFlags[freeSlot] |= 1;
                if(flag2) {
                    bulletFlags[freeSlot] |= 67108864;
                }

                if(flag1) {
                    bulletFlags[freeSlot] |= 33554432;
                }

                ++activeBullets;
            }
        } catch (Exception ignored) {
            ;
        }

        return freeSlot;
    }

    private static void releaseBullet(int slot) {
        bulletFlags[slot] &= -2;
        pushValue(cellIndex, slot);
        --activeBullets;
    }

    /**
     * Score comes from DISTANCES when bit 25 is set, which needs value 0..11. Otherwise it comes
     * from animTable, which needs value 0..77 and kind 0..3. Kind 4 applies a level effect
     * instead.
     */
    private static void fireBullet(int slot) {
        try {
            int kind = bulletFlags[slot] >> 10 & 7;
            int value = bulletFlags[slot] >> 16 & 255;
            if(kind == 4) {
                applyLevelEffect(value);
            } else {
                int points;
                if((bulletFlags[slot] & 33554432) > 0) {
                    points = DISTANCES[value];
                } else {
                    points = animTable[value][kind];
                }

                addScore(points);
            }

            switch(kind) {
            case 0:
                playSound(1, 9);
                break;
            case 1:
                playSound(1, 27);
                break;
            case 4:
                playSound(1, 10);
                break;
            default:
                break;
            }

            if(level < 99) {
                setCellType(slot, 2);
            }
        } catch (Exception ignored) {
            ;
        }

    }

    private static void applyLevelEffect(int effect) {
        bonusPoints = 0;
        medalIndex = -1;
        switch(effect) {
        case 0:
        case 1:
        case 2:
        case 6:
        case 7:
        case 8:
            itemFlags |= 1 << effect;
            break;
        // higher bonuses fall through and add the lower ones
        case 5:
            bonusPoints += 2;
            ++medalIndex;
        case 4:
            bonusPoints += 2;
            ++medalIndex;
        case 3:
            bonusPoints += 3;
            level += bonusPoints - 1;
            ++medalIndex;
            lastLevel = (byte)level;
            setScreen(2);
            break;
        case 9:
            timers[8] = 2;
            panelX = 480;
            panelY = -114;
            scrollAccX = 0;
            scrollAccY = 0;
            break;
        case 10:
            timers[3] = 25;
            break;
        case 11:
            timers[7] = 16;
            break;
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
            pendingType = effect - 12;
            break;
        case 22:
            itemFlags |= 64;
            itemFlags |= 128;
            // Sets the same bits as effects 6, 7 and 8 together. Case 23 does the same for effects
            // 0, 1 and 2.
            itemFlags |= 256;
            break;
        case 23:
            itemFlags |= 4;
            itemFlags |= 2;
            itemFlags |= 1;
            break;
        case 24:
            attackState = 1;
            break;
        case 25:
            // The countdown starts at the last index, 14 for SWAY_TABLE and 13 for DRIFT_TABLE.
            timers[4] = SWAY_TABLE.length - 1;
            break;
        case 26:
            timers[5] = DRIFT_TABLE.length - 1;
            break;
        case 27:
            timers[6] = 96;
            fastMode = 1;
            attackState = 1;
            break;
        case 28:
            // The score for effect 28 is given only on the first pickup while bonusMode is off.
            // The return skips the shared addScore below.
            if(!bonusMode) {
                addScore(SCORE_VALUES[ITEM_TYPES[28]]);
            }

            bonusMode = true;
            return;
        default:
            break;
        }

        // effect must be 0..28 to index ITEM_TYPES. For example effect 22 maps to type 5, worth
        // 2000, and effect 12 maps to type 3, worth 500.
        addScore(SCORE_VALUES[ITEM_TYPES[effect]]);
    }

    private static void updateEnemy(int slot) {
        int dx = playerX - enemyX[slot];
        int dy = playerY - enemyY[slot];
        if(Math.abs(dx) <= 4 && Math.abs(dy) <= 4) {
            activate(slot, true, false, -1);
        } else if(Math.abs(dx) <= 32 && Math.abs(dy) <= 32) {
            // With no movement, or no change since the anchor, the enemy steers the player instead
            // of being pushed.
            if(direction == 0 || anchorX - playerX == 0 && anchorY - playerY == 0) {
                steerEnemy(slot, dx, dy);
                return;
            }

            boolean dir = false;
            if(dirY != 0 || direction == 2) {
                if(((entityFlags[slot] >> 2 & 63) & 3) > 0) {
                    dir = handleCollision(slot, dy);
                }
            }

            if(dirX + cameraX != 0 && !dir && ((entityFlags[slot] >> 2 & 63) & 3) > 0) {
                slideEnemy(slot, dx);
            }
        }

    }

    /**
     * tileX and tileY are the pixel offsets of the player minus the enemy, passed in from
     * updateEnemy.
     */
    private static void steerEnemy(int slot, int tileX, int tileY) {
        if(tileY > -32 && tileY < 0 && Math.abs(tileX) <= 16 && prevY2[slot] - enemyY[slot] > 0) {
            activate(slot, true, false, -1);
        } else if(tileY < 32 && tileY > 0 && Math.abs(tileX) <= 16 && prevY2[slot] - enemyY[slot] < 0) {
            activate(slot, true, false, -1);
        } else if(tileX < 0 && direction2 == 1 || tileX > 0 && direction2 == 0) {
            activate(slot, true, false, -1);
        } else {
            anchorX = playerX;
            int pushed = 0;
            // The push per frame follows the enemy's last horizontal move, clamped to 8..16 px,
            // and never exceeds the gap. For example, a 3 px move with tileX -20 moves the player
            // 8 px left.
            int limit = Math.min(16, Math.max(Math.abs(enemyX[slot] - prevX[slot]), 8));
            int step = Math.min(Math.abs(tileX), limit);
            playerX += step * (tileX < 0?-1:1);
            boolean free = true;
            int wall;
            if((wall = Math.abs(collectCells(animSprite, playerX, playerY, 0))) > 0) {
                int wallX;
                if((wallX = findWallX(animSprite, wall, anchorX)) >= 0) {
                    playerX = wallX;
                    gameState2 = 1;
                    moveSprite(slot, prevX[slot], prevY2[slot] - 1);
                }

                free = false;
            }

            int column;
            if(direction == 0) {
                // snap to the tile grid when both tiles below are solid
                column = playerX / 16;
                // Round to the nearest column. For example playerX 37 gives column 2, and playerX
                // 40 gives column 3.
                if(playerX % 16 >= 8) {
                    ++column;
                }

                int row;
                // Rows are 30 bytes wide. The row is the one just under the player's 32 px height.
                if((tileMap[(row = (playerY + 32 + 1) / 16) * 30 + column] & 7) != 0 && (tileMap[row * 30 + column + 1] & 7) != 0) {
                    playerX = column * 16;
                    setState((byte)3, direction2);
                }
            }

            int blockIndex = entityFlags[slot] >> 8 & 15;
            if(free && blockIndex == 0) {
                entityFlags[slot] |= 262144;
            }

        }
    }

    private static boolean handleCollision(int slot, int tileY) {
        int gap;
        // The key branch applies only when the enemy is at least 32 px below anchorY.
        if((gap = anchorY - enemyY[slot]) <= -32) {
            boolean pressed;
            if((pressed = (Config.keys & 320) != 0)) {
                // This leaves the player exactly 32 px from the enemy on the side given by the
                // sign of tileY, with zero counting as below. For example tileY -20 moves playerY
                // by -12, so the offset becomes -32.
                playerY += (32 - Math.abs(tileY)) * (tileY < 0?-1:1);
                setState((byte)4, direction2);
                cameraX = direction2 == 0?10:-10;
                moveTimer = 4;
            } else if((pressed = (Config.keys & 1) != 0)) {
                playerY += (32 - Math.abs(tileY)) * (tileY < 0?-1:1);
                setState((byte)4, direction2);
                cameraX = 0;
                moveTimer = 4;
            }

            if(pressed) {
                int blockIndex;
                if((blockIndex = entityFlags[slot] >> 8 & 15) == 0) {
                    entityFlags[slot] |= 524288;
                }

                return true;
            }
        }

        if(dirY < 0 && tileY > 0) {
            activate(slot, true, false, -1);
            return true;
        } else if(dirY > 0 && tileY < 0) {
            activate(slot, true, false, -1);
            return true;
        } else {
            return false;
        }
    }

    private static void slideEnemy(int slot, int tileX) {
        // Blocking is sampled before the move, so only newly entering a solid area activates the
        // enemy.
        boolean wasBlocked = collectCells(bombSprite, enemyX[slot], enemyY[slot], 0) != 0;
        if(tileX > 0 && direction2 == 0 || tileX < 0 && direction2 == 1) {
            activate(slot, true, false, -1);
        } else {
            int pushed = 0;
            // The slide is limited by how far the player moved from the anchor, and never more
            // than 16 px.
            int limit = Math.min(16, Math.abs(anchorX - playerX));
            int step = Math.min(Math.abs(tileX), limit);
            moveSprite(slot, enemyX[slot] + step * (tileX > 0?-1:1), enemyY[slot]);
            // Also activates within 16 px of the player or outside x 16..432.
            if(Math.abs(playerX - enemyX[slot]) <= 16 || collectCells(bombSprite, enemyX[slot], enemyY[slot], 0) != 0 && !wasBlocked || enemyX[slot] < 16 || enemyX[slot] > 432) {
                activate(slot, true, false, -1);
            }

        }
    }

    private static int getItemRed(int idx) {
        // & 255 turns the signed byte into 0..255.
        return tileMap[810 + idx * 3] & 255;
    }

    private static int getItemGreen(int idx) {
        return tileMap[810 + idx * 3 + 1] & 255;
    }

    private static int getItemBlue(int idx) {
        return tileMap[810 + idx * 3 + 2] & 255;
    }

    private static void drawTitle(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        GraphicsUtil.clear(graphics, 16777215);
        // Centered in the area, with 18 px taken as the text height.
        GraphicsUtil.drawText(graphics, StringTable.text("w"), viewX + (areaWidth - GraphicsUtil.textWidth(null, StringTable.text("w"))) / 2, counter + (areaHeight - 18) / 2, 0);
        pointerDown = true;
    }

}
