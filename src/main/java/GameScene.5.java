import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameScene {
   private static Backdrop stage;
   private static Random random = new Random();
   private static int screenWidth;
   private static int inputLock;
   private static int levelIndex2;
   private static int level;
   private static int lives;
   private static final byte[][] DIRECTIONS = new byte[][]{{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
   private static final byte[][] spriteData = new byte[2][100];
   private static final byte[][] frameBuffers = new byte[2][100];
   private static byte lastKey2 = -1;
   private static byte pendingState = -1;
   private static Image itemsImage;
   private static Sprite animSprite;
   private static Sprite bombSprite;
   private static Sprite itemSprite;
   private static Sprite effectSprite2;
   private static int viewX;
   private static int counter;
   private static int areaWidth;
   private static int areaHeight;
   private static byte redrawRow;
   private static int pendingType = -1;
   private static byte startLevel = 0;
   private static byte fastMode = 0;
   private static byte attackState = 0;
   private static byte levelDone = 0;
   private static byte phase = 0;
   private static byte moveFlag2 = 1;
   private static byte gameState2 = 0;
   private static byte lastLevel = -2;
   private static final byte[] timersLevel1 = new byte[100];
   private static final byte[] timersLevel2 = new byte[100];
   private static int lastValue;
   private static int[] timers = new int[15];
   private static int playerX;
   private static int playerY;
   private static int anchorY;
   private static int anchorX;
   private static byte direction = 0;
   private static byte direction2 = 0;
   private static int moveTimer;
   private static int dirX;
   private static int dirY;
   private static int cameraX;
   private static int cameraY;
   private static boolean attacking = false;
   private static byte maxVisible;
   private static int[] freeSlots;
   private static int[] enemyX;
   private static int[] enemyY;
   private static int[] prevX;
   private static int[] prevY2;
   private static int[] entityParam;
   private static int[] entityFlags;
   private static final byte[] bubbleTable = new byte[100];
   private static final int[] enemyGroup0 = new int[10];
   private static final int[] enemyGroup1 = new int[10];
   private static final int[] enemyGroup2 = new int[10];
   private static final int[] enemyGroup3 = new int[10];
   private static final byte[] delays = new byte[]{0, (byte)4, (byte)4, (byte)4, (byte)2, (byte)2, (byte)2, (byte)2, (byte)4, (byte)2};
   private static final byte[] laneOffsets = new byte[]{0, (byte)2, (byte)4};
   private static final byte[] ANIM_FRAMES = new byte[]{8, 9, 10, 11, 12, 13, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 18, 19, 20, 21, 22, 23};
   private static int[] baseX;
   private static int[] baseY;
   private static int[] speedX;
   private static int[] delayTimer;
   private static int currentIndex;
   private static int[] blockFlags;
   private static byte coinCursor;
   private static boolean bossVisible;
   private static int itemFlags = 0;
   private static int levelIndex = -1;
   private static final int[] normalPool = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
   private static final int[] elitePool = new int[]{10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
   private static final int[] bossPool = new int[]{1, 4, 7, 10, 13, 16, 19, 22, 25, 28, 32, 35, 38, 41, 44, 47};
   private static final int[] specialPool = new int[]{21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36};
   private static boolean bonusActive;
   private static int[] bonusPos;
   private static Image backdropImage;
   private static int inputBlockCount = 0;
   private static int scrollOffset = 0;
   private static int[] levelCounts = new int[2];
   private static int[] inventorySlots = new int[]{4, 5, 6, 7, 8, 9};
   private static int[] slotOrder = new int[]{0, 1, 2, 3, 4, 5, 2, 0, 4, 1, 5, 3, 1, 0, 2, 4};
   private static boolean initialized;
   private static byte lastKey = -1;
   private static boolean cheatInvincible = false;
   private static boolean forceOverlay = false;
   private static boolean busy = false;
   private static int distanceAccum = 0;
   private static int stateTimer = 0;

   public static void tick() {
      // A value of 7 rebuilds the layout only once initialized is set. Any other non-zero value
      // skips the whole tick.
      if(inputLock == 7) {
         if(!initialized) {
            return;
         }

         initLayout();
      }

      try {
         if(inputLock != 0) {
            return;
         }

         ++timers[0];
         ++timers[12];

         // count the active entities other than the current one
         coinCursor = 0;
         for(int index = 0; index < blockFlags.length; ++index) {
            if(index != currentIndex && (blockFlags[index] & 1) > 0 && (blockFlags[index] >> 8 & 7) != 5) {
               ++coinCursor;
            }
         }

         // Level 99 is exempt. On other levels this runs once no counted entity remains.
         if(level < 99 && coinCursor <= 0 && !busy) {
            advanceFrame(true, -1, -1);
         }

         // timers[1] fires once, on the tick it reaches zero. A negative value keeps falling,
         // never fires, and is read below as not running.
         if(--timers[1] == 0) {
            setScreen(2);
            return;
         }

         --timers[11];
         if(inputBlockCount != 0) {
            if((timers[6] & 1) > 0) {
               ++timers[6];
            }
         } else {
            timers[6] = Math.max(0, timers[6] - 1);
            if(timers[6] == 0 && fastMode == 1) {
               fastMode = 0;
               attackState = 0;
            }
         }

         // timers[3] to [5] are one-shot countdowns. Each rests at -1 and acts only on the tick it
         // reaches 0.
         timers[3] = timers[3] > 0?timers[3] - 1:-1;
         if(timers[3] == 0) {
            forceOverlay = true;
            advanceFrame(false, 65, 68);
            return;
         }

         timers[4] = timers[4] > 0?timers[4] - 1:-1;
         if(timers[4] == 0) {
            timers[4] = -1;
            advanceFrame(false, 69, 69);
            return;
         }

         timers[5] = timers[5] > 0?timers[5] - 1:-1;
         if(timers[5] == 0) {
            timers[5] = -1;
            advanceFrame(false, 65, 66);
            return;
         }

         int newY;
         // The banner has three stages: it slides up to the centre, holds for 12 ticks, then
         // slides up out of view. Gameplay updates are skipped until it ends.
         if(level < 99 && inputBlockCount != 0) {
            switch(inputBlockCount) {
            case 1:
               newY = effectSprite2.y + scrollOffset;
               if(newY < (areaHeight - effectSprite2.height) / 2 + counter) {
                  inputBlockCount = 2;
                  timers[13] = 12;
                  effectSprite2.setPosition(effectSprite2.x, (areaHeight - effectSprite2.height) / 2 + counter);
               } else {
                  effectSprite2.setPosition(effectSprite2.x, newY);
               }
               break;
            case 2:
               if(--timers[13] <= 0) {
                  inputBlockCount = 3;
                  int distance = (areaHeight - effectSprite2.height) / 2 + effectSprite2.height + 1;
                  // The step is 16% of the travel per tick. With area height 320 and banner height
                  // 16, distance is 152 + 17 = 169 and the step is -(13520 / 500) = -27.
                  scrollOffset = -(distance * 80) / 500;
               }
               break;
            case 3:
               newY = effectSprite2.y + scrollOffset;
               if(newY < counter - Math.abs(scrollOffset)) {
                  inputBlockCount = 0;
                  finishStage();
               } else {
                  effectSprite2.setPosition(effectSprite2.x, newY);
               }
            }

            return;
         }

         if(level < 99 && timers[1] < 0) {
            // This happens on the single tick where timers[0] equals 84, and the branch below on
            // the tick where it equals 144.
            if(timers[0] == 84) {
               int enemyType;
               if(level == startLevel) {
                  enemyType = specialPool[Math.abs(random.nextInt() % specialPool.length)];
               } else if(lastLevel == level - 1) {
                  lastLevel = -2;
                  enemyType = bossPool[Math.abs(random.nextInt() % bossPool.length)];
               } else if(lastValue >= 12 * (timersLevel1[level - 1] + timersLevel2[level - 1])) {
                  enemyType = normalPool[Math.abs(random.nextInt() % normalPool.length)];
               } else if(lastValue >= timersLevel1[level - 1] * 12) {
                  enemyType = elitePool[Math.abs(random.nextInt() % elitePool.length)];
               } else {
                  // The fallback type drops as lastValue grows. A lastValue of 120 gives 20 + (29
                  // - 10) = 39, and 348 or more gives 20.
                  enemyType = 20 + (29 - Math.min(29, lastValue / 12));
               }

               activate(spriteData[0][level] * 16, spriteData[1][level] * 16, 0, enemyType, 0, false, false);
            } else if(timers[0] == 144 && pendingType >= 0) {
               activate(frameBuffers[0][level] * 16, frameBuffers[1][level] * 16, 4, pendingType, 0, false, false);
               pendingType = -1;
            }

            // The timersLevel tables count in units of 12 ticks, so a value of 5 starts the banner
            // at tick 60.
            if(timers[12] == timersLevel1[level] * 12) {
               effectSprite2.setImage(backdropImage, 0, 0, 128, 16, 2);
               effectSprite2.setPosition(viewX + (areaWidth - effectSprite2.width) / 2, counter + areaHeight + 1);
               timers[13] = 0;
               // This is the travel from just below the area to the centred position. With height
               // 320 and a 16-pixel banner it is 321 - 152 = 169.
               int distance = areaHeight + 1 - (areaHeight - effectSprite2.height) / 2;
               scrollOffset = -(distance * 80) / 500;
               // timers[13] was just zeroed, so the product is 0 and the step shrinks by one pixel
               // whenever distance is positive.
               scrollOffset = scrollOffset * timers[13] < distance?scrollOffset + 1:scrollOffset;
               inputBlockCount = 1;
            } else if(timers[12] == (timersLevel1[level] + timersLevel2[level]) * 12) {
               spawnEffect(currentIndex);
               blockFlags[currentIndex] |= 1;
            }
         }

         // While direction is 5, only the animation and the current entity run, until timers[14]
         // runs out.
         if(direction == 5) {
            animSprite.animate();
            if((blockFlags[currentIndex] & 1) > 0) {
               updateCurrentEntity();
            }

            if(--timers[14] == 0) {
               if(levelDone == 1) {
                  levelDone = 0;
                  GameScreen.stopSound();
                  GameScreen.playSound(lastKey2, 0);
                  lastKey = lastKey2;
               }

               // The post-decrement ends the game only when lives was already 0. With
               // cheatInvincible set, lives is never decremented.
               if(!cheatInvincible && lives-- <= 0) {
                  setScreen(4);
               } else {
                  resetLevel();
               }

               redrawRow = 1;
            }

            return;
         }

         if(level < 99) {
            advancePath();
            updateSprites();
         }

         updateEntities();
         updatePlayer();
         updateItems();
         updateBullets();
         updateGame();
      } catch (Exception exception) {
      }

   }

   private static void finishStage() {
      if(level == 99) {
         bossVisible = true;
      } else {
         for(int index = 0; index < blockFlags.length; ++index) {
            if((blockFlags[index] & 1) > 0) {
               // Bit 1 is set before the lookups below, so they read enemyGroup2 and enemyGroup3.
               // Bits 18 and 19 reverse the signs.
               blockFlags[index] |= 2;
               if((blockFlags[index] >> 8 & 7) == 0) {
                  int speed;
                  int group = blockFlags[index] >> 4 & 15;
                  speed = (blockFlags[index] & 2) > 0?enemyGroup2[group]:enemyGroup0[group];
                  int delay = (blockFlags[index] & 2) > 0?enemyGroup3[group]:enemyGroup1[group];
                  speedX[index] = (blockFlags[index] & 262144) > 0?-speed:speed;
                  delayTimer[index] = (blockFlags[index] & 524288) > 0?-delay:delay;
               }
            }

         }
      }

      GameScreen.stopSound();
      GameScreen.playSound(pendingState, 0);
      lastKey = pendingState;
   }

   private static boolean hasMoveInput() {
      // 332 is 264 | 68, the two key masks that set dirX in updatePlayer.
      return (Config.keyStates & 332) != 0 || dirX != 0;
   }

   private static void updatePlayer() {
      if(phase == 1) {
         // While phase is 1, the player follows bonusPos[2]. It is packed as tile x in bits 8-15
         // and tile y in bits 0-7, and the player sits 32 pixels above that tile.
         playerX = (bonusPos[2] >> 8 & 255) * 16;
         playerY = (bonusPos[2] >> 0 & 255) * 16 - 32;
         if(playerY > 416) {
            playerY = -32;
            phase = 0;
            setState((byte)3, direction2);
         }

      } else {
         try {
            int cells;
            animSprite.animate();
            dirX = (Config.keyStates & 264) != 0?moveTimer:((Config.keyStates & 68) != 0?-moveTimer:0);
            if(direction == 4) {
               if(cameraY >= 48) {
                  setState((byte)2, direction2);
               }
            } else if(direction == 2 && dirY < 24 && (dirY += 12) >= 24) {
               dirY = 24;
               playAnimation(direction2);
            } else if(direction == 2 && cameraY < 0 && cameraY + dirY >= 0) {
               setState((byte)3, direction2);
            }

            int found;
            anchorX = playerX;
            anchorY = playerY;
            int stepsX = 0;
            if(dirX != 0 || cameraX != 0) {
               stepsX = Math.abs(cameraX + dirX);
            }

            int stepsY = 0;
            if(dirY != 0) {
               stepsY = Math.abs(dirY);
            }

            int signX = cameraX + dirX < 0?-1:1;
            int signY = dirY < 0?-1:1;
            int steps = Math.max(stepsX, stepsY);

            // move one pixel at a time so that collisions are checked at every step
            for(int step = 0; step < steps; ++step) {
               if(stepsX > 0) {
                  playerX += signX;
                  --stepsX;
                  if(direction == 0 || direction == 1) {
                     // Ground is probed one pixel below while standing or walking. Losing it
                     // switches to state 3 and stops horizontal motion.
                     cells = collectCells(animSprite, playerX, playerY + 1, 0);
                     if(cells == 0) {
                        setState((byte)3, direction2);
                        stepsX = 0;
                     }
                  }

                  cells = collectCells(animSprite, playerX, playerY, 2);
                  if(cells > 0) {
                     found = findWallX(animSprite, cells, anchorX);
                     if(found >= 0) {
                        playerX = found;
                        if(direction == 1) {
                           Config.keyStates = 0;
                        }

                        stepsX = 1;
                     }
                  }

                  // The side limits at 16 and 464 apply only while the player is above or below
                  // the 416-pixel playfield.
                  if(playerY < 0 || playerY > 416 - animSprite.height) {
                     if(playerX < 16) {
                        playerX = 16;
                        ++stepsX;
                        Config.keyStates = 0;
                     } else if(playerX > 464 - animSprite.width) {
                        playerX = 464 - animSprite.width;
                        ++stepsX;
                        Config.keyStates = 0;
                     }
                  }
               }

               if(stepsY > 0) {
                  playerY += signY;
                  cameraY -= signY;
                  cells = collectCells(animSprite, playerX, playerY, 3);
                  if(cells > 0) {
                     found = findLandingY(animSprite, cells, anchorY, playerX);
                     if(found >= 0) {
                        playerY = found;
                        // Landing resets the walk speed to 10 and clears both vertical speed and
                        // carried momentum. It also ends all movement for this tick.
                        moveTimer = 10;
                        dirY = cameraX = 0;
                        setState((byte)1, direction2);
                        stepsY = 0;
                        stepsX = 0;
                     }
                  }

                  --stepsY;
               }
            }

            if(bonusActive && moveFlag2 == 1) {
               for(int index = 0; index < bonusPos.length; ++index) {
                  int centerX = (bonusPos[index] >> 8 & 255) * 16 + 8;
                  int centerY = (bonusPos[index] >> 0 & 255) * 16 + 8;
                  // A bonus is picked up when its tile centre lies strictly inside the player's 32
                  // by 32 box. moveFlag2 prevents a second pickup.
                  if(centerX > playerX && centerX < playerX + 32 && centerY > playerY && centerY < playerY + 32) {
                     phase = 1;
                     moveFlag2 = 0;
                     Config.keyStates = 0;
                     break;
                  }
               }
            }

            // Vertical wrap: past 416 (26 rows of 16 pixels) the player re-enters at -32, and
            // above -32 at 416.
            if(playerY > 416) {
               playerY = -32;
            } else if(playerY < -32) {
               playerY = 416;
            }

            if(direction == 1 && !hasMoveInput()) {
               setState((byte)0, direction2);
            } else if(direction == 0 && hasMoveInput()) {
               setState((byte)1, direction2);
            }

            if(direction == 1) {
               // Walking pays out per 16-pixel tile and carries the rest. 37 pixels give 2 tiles,
               // worth 20 points with item bit 64, and carry 5.
               distanceAccum += Math.abs(playerX - anchorX);
               int tiles = distanceAccum / 16;
               distanceAccum %= 16;
               if((itemFlags & 64) > 0) {
                  addScore(tiles * 10);
               }
            }
         } catch (Exception exception) {
         }

      }
   }

   private static void updateSpawnTimer() {
      if(bubbleTable[level] != 0 && timers[1] < 0) {
         // This runs once every 32 ticks, when the low five bits of timers[0] equal 16.
         if((timers[0] & 31) == 16) {
            if(levelCounts[0] > 0) {
               // levelIndex2 is shifted by the remaining count. Its low 4 bits index slotOrder,
               // whose values 0-5 index inventorySlots. The count drops only when trySpawn returns
               // true.
               int slot = slotOrder[levelIndex2 >> levelCounts[0] & 15];
               if(trySpawn(inventorySlots[slot])) {
                  --levelCounts[0];
               }
            } else {
               trySpawn(stateTimer);

               // The low four bits of bubbleTable[level] choose which of types 0-3 take turns. The
               // loop needs at least one of them set.
               do {
                  stateTimer = (stateTimer + 1) % 4;
               } while((bubbleTable[level] & 1 << stateTimer) == 0);
            }
         }

      }
   }

   private static boolean trySpawn(int type) {
      // This returns true whenever fewer than 16 are visible, even if no slot was free.
      if(maxVisible < 16) {
         int slot;
         if((slot = takeFreeSlot(freeSlots)) >= 0) {
            int spawnX;
            int spawnY;
            // Bit 6 of timers[0] alternates every 64 ticks. Adding 64 flips that bit, so each
            // inner test has a fixed outcome. When bit 6 is set, x comes from table bit 4 and y
            // from bit 7 (set gives 416). When it is clear, x comes from bit 5 and y from bit 6
            // (set gives -32).
            if((timers[0] & 64) > 0) {
               spawnX = (bubbleTable[level] & 16) > 0?144:304;
               if((timers[0] + 64 & 64) <= 0) {
                  spawnY = (bubbleTable[level] & 128) > 0?416:-32;
               } else if((bubbleTable[level] & 64) <= 0) {
                  spawnY = 416;
               } else {
                  spawnY = -32;
               }
            } else {
               spawnX = (bubbleTable[level] & 32) > 0?304:144;
               if((timers[0] + 64 & 64) > 0) {
                  if((bubbleTable[level] & 64) <= 0) {
                     spawnY = 416;
                  } else {
                     spawnY = -32;
                  }
               } else if((bubbleTable[level] & 128) > 0) {
                  spawnY = 416;
               } else {
                  spawnY = -32;
               }
            }

            placeBubble(slot, spawnX, spawnY, type);
            setBubbleState(slot, 1);
         }

         return true;
      }

      return false;
   }

   private static void updateBullets() {
      try {
         if(attacking) {
            performAttack();
            attacking = false;
         }

         updateSpawnTimer();
         int seen = 0;
         // The loop stops after maxVisible active entries, so maxVisible must match the number of
         // entries with bit 0 set.
         for(int index = 0; index < entityFlags.length && seen < maxVisible; ++index) {
            if((entityFlags[index] & 1) > 0) {
               ++seen;
               int timer = entityParam[index];
               // Bits 2-7 hold the kind and bits 8-11 the mode.
               int kind = entityFlags[index] >> 2 & 63;
               int mode = entityFlags[index] >> 8 & 15;
               switch(kind) {
               case 0: {
                  // Lifetime drops by 2 per tick, or by 1 with bit 21. Bit 22 doubles the drop and
                  // also doubles the travel to 32 pixels.
                  int decay = (entityFlags[index] & 2097152) > 0?1:2;
                  int remaining = timer - ((entityFlags[index] & 4194304) > 0?2 * decay:decay);
                  entityParam[index] = remaining;
                  if(remaining <= 0) {
                     setBubbleState(index, 1);
                     break;
                  }

                  int sign = (entityFlags[index] & 131072) > 0?1:-1;
                  int distance = (entityFlags[index] & 4194304) > 0?32:16;
                  // Rounding up gives whole tiles, so 32 pixels take 2 chunks.
                  int chunks = distance / 16;
                  if(chunks * 16 < distance) {
                     ++chunks;
                  }

                  prevX[index] = enemyX[index];
                  int moved = 0;
                  int chunk = 16;
                  // move in steps of at most one tile so walls are not skipped
                  for(int part = 0; part < chunks; ++part) {
                     chunk = moved + chunk > distance?distance - moved:chunk;
                     moved += chunk;
                     enemyX[index] += sign * chunk;
                     int cells;
                     int wallX;
                     if((cells = collectCells(bombSprite, enemyX[index], enemyY[index], 0)) > 0 && (wallX = findWallX(bombSprite, cells, prevX[index])) >= 0) {
                        setBubblePos(index, wallX, enemyY[index]);
                        prevX[index] = enemyX[index];
                        setBubbleState(index, 1);
                        // This return ends the whole pass, so later entries are not updated this
                        // tick.
                        return;
                     }
                  }

                  if(level < 99) {
                     for(int target = 0; target < blockFlags.length; ++target) {
                        // The target must be active, not already trapped (bit 3), have bit 2 set,
                        // and be within 32 pixels vertically.
                        if((blockFlags[target] & 1) > 0 && (blockFlags[target] & 8) <= 0 && (blockFlags[target] & 4) > 0 && Math.abs(baseY[target] - enemyY[index]) < 32) {
                           int frontX = sign < 0?enemyX[index] - 32:enemyX[index] + 32;
                           int backX = prevX[index];
                           // The product is zero or negative exactly when baseX lies between the
                           // previous x and the leading edge 32 pixels ahead. For example, back
                           // 100, front 148 and base 120 give -28 * 20 = -560.
                           if((baseX[target] - frontX) * (baseX[target] - backX) <= 0) {
                              trapEnemy(index, target);
                              break;
                           }
                        }
                     }
                  }
                  break;
               }
               case 1:
               case 2: {
                  --timer;
                  entityParam[index] = timer;
                  // In mode 0 the first expiry sets bit 1 and grants 60 more ticks. The second
                  // expiry pops the bubble.
                  if(mode == 0 && timer <= 0) {
                     if((entityFlags[index] & 2) > 0) {
                        popBubble(index, false, false, -1);
                        break;
                     }

                     entityFlags[index] |= 2;
                     entityParam[index] = 60;
                  }

                  int posX = enemyX[index];
                  int posY = enemyY[index];
                  // Rounding up picks the overlapped tile. Rows are clamped to 0-25 for the flow
                  // lookup; columns are not.
                  int cellX = (posX + 16 - 1) / 16;
                  int cellY = (posY + 16 - 1) / 16;
                  if(cellY < 0) {
                     cellY = 0;
                  } else if(cellY >= 26) {
                     cellY = 25;
                  }

                  int flow = flowDirection(cellX, cellY);
                  int speed = Math.max(1, flowSpeed(cellX, cellY));
                  // Velocities are in thousandths of a pixel: speed 1 pointing right gives 4000,
                  // or 4 pixels per tick.
                  int flowX = speed * 4 * DIRECTIONS[flow][0] * 1000;
                  int flowY = speed * 4 * DIRECTIONS[flow][1] * 1000;
                  int pushX = 0;
                  int pushY = 0;
                  int neighbours = 0;
                  int counted = 0;
                  // nearby floating bubbles push each other apart
                  for(int other = 0; other < entityFlags.length && counted < maxVisible; ++other) {
                     if(other != index && (entityFlags[other] & 1) > 0) {
                        ++counted;
                        if((entityFlags[other] >> 2 & 63 & 3) > 0) {
                           int dx = enemyX[index] - enemyX[other];
                           int dy = enemyY[index] - enemyY[other];
                           int dxSquared = dx * dx;
                           int dySquared = dy * dy;
                           // Bubbles push each other within a squared distance of 512, about 22
                           // pixels. At dx 16, dy 0 the force is 512000 / 256 = 2000, and pushX
                           // gains 8000, or 8 pixels.
                           if(dxSquared + dySquared < 512) {
                              int force = 512000 / Math.max(1, dxSquared + dySquared);
                              pushX += force * dx / 4;
                              pushY += force * dy / 4;
                              ++neighbours;
                           }
                        }
                     }
                  }

                  int divisor = Math.max(1, neighbours);
                  int jitterX = 0;
                  int jitterY = 0;
                  // A bubble still at its stored previous position gets a random nudge of up to ±2
                  // pixels on each axis.
                  if(Math.abs(prevX[index] - enemyX[index]) + Math.abs(prevY2[index] - enemyY[index]) == 0) {
                     jitterX = Math.abs(random.nextInt()) % 4000 - 2000;
                     jitterY = Math.abs(random.nextInt()) % 4000 - 2000;
                  }

                  // The push is clamped to 16 pixels times the neighbour count, so the averaged
                  // push is at most 16 pixels.
                  int limitX = 16 * (divisor * 1000);
                  int limitY = 16 * (divisor * 1000);
                  int clampedX = pushX < -limitX?-limitX:pushX;
                  clampedX = clampedX > limitX?limitX:clampedX;
                  int clampedY = pushY < -limitY?-limitY:pushY;
                  clampedY = clampedY > limitY?limitY:clampedY;
                  int nextX = posX + (jitterX + flowX + clampedX / divisor) / 1000;
                  int nextY = posY + (jitterY + flowY + clampedY / divisor) / 1000;
                  // If the combined move is blocked, only the flow is applied, without push or
                  // jitter.
                  if(collectCells(bombSprite, nextX, nextY, 0) > 0) {
                     setBubblePos(index, posX + flowX / 1000, posY + flowY / 1000);
                  } else {
                     setBubblePos(index, nextX, nextY);
                  }

                  updateBubbleSprite(index);
                  break;
               }
               case 4:
                  --timer;
                  entityParam[index] = timer;
                  if(timer <= 0) {
                     --maxVisible;
                     entityFlags[index] &= ~1;
                     releaseSlot(freeSlots, index);
                  }
                  break;
               default:
                  break;
               }

               // && binds tighter than ||, so an entry of any kind is freed once y passes 448. The
               // -64 limit applies only to kind 1.
               if(kind == 1 && enemyY[index] < -64 || enemyY[index] > 448) {
                  entityFlags[index] &= ~1;
                  releaseSlot(freeSlots, index);
                  --maxVisible;
               } else if(kind == 2) {
                  if(enemyY[index] < -32) {
                     enemyY[index] = 416;
                  } else if(enemyY[index] > 416) {
                     enemyY[index] = -32;
                  }
               }
            }
         }
      } catch (Exception exception) {
      }

   }

   private static void trapEnemy(int bubble, int enemy) {
      blockFlags[enemy] |= 8;
      entityFlags[bubble] |= 65536;
      // Bits 12-15 (61440) hold the trapped enemy's index, so that index must stay below 16. Bit
      // 16 marks the bubble as holding one.
      entityFlags[bubble] &= ~61440;
      entityFlags[bubble] |= enemy << 12;
      enemyX[bubble] = baseX[enemy];
      enemyY[bubble] = baseY[enemy];
      // This keeps the 32-pixel bubble between x 16 and 464.
      if(enemyX[bubble] + 32 > 464) {
         enemyX[bubble] = 432;
      } else if(enemyX[bubble] < 16) {
         enemyX[bubble] = 16;
      }

      setBubbleState(bubble, 2);
   }
}
