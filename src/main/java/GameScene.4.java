import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameScene class to handle game logic and rendering.
 */
public final class GameScene {

	private static GameApp app;
	private static int viewWidth;
	private static int viewHeight;
	public static int viewportOffset = 80;
	private static int inputBlock;
	private static int level;
	private static int maxIndex;
	private static int levelCount;
	private static byte selectedIndex = -1;
	private static Image itemsImage;
	private static CommonSprite heroSprite;
	private static CommonSprite itemSprite;
	private static CommonSprite bubbleSprite;
	private static CommonSprite bulletSprite;
	private static Image[] enemySprite;
	private static CommonSprite[] enemySprites;
	private static byte[] enemyFrames;
	private static Image bossImage = null;// boss_.png
	private static Image group_bitem = null;
	private static CommonSprite bigItemSprite = null;
	private static Image group_ghost = null;
	private static Image particle = null;
	private static int tickCount;
	public static final byte[] levelTileMap = new byte[831];
	private static byte reloadLevel;
	private static int frameCounter = 0;
	private static byte levelState = 0;
	private static byte levelPhase = 0;
	private static byte miniBossType = 0;
	private static byte intHeroY = 0;
	private static byte heroFlags = 0;
	private static int[] timers = new int[15];
	private static int posX;
	private static int posY;
	private static byte intHeroDirection = 0;
	private static byte intStandingSide = 0;
	private static int jumpStep;
	private static int driftX;
	private static int dirY;
	private static int dirX;
	private static int airTime;
	private static byte intHeroAnimState = 0;
	private static boolean shot = false;

	private static final byte[] ANIM_IDLE_LEFT = { 0, 0, 0, 2, 2 };
	private static final byte[] ANIM_IDLE_RIGHT = { 5, 5, 5, 7, 7 };
	private static final byte[] ANIM_WALK_LEFT = { 1, 2, 3, 4};
	private static final byte[] ANIM_WALK_RIGHT = { 6, 7, 8, 9};
	private static final byte[] ANIM_JUMP_LEFT = { 10, 11};
	private static final byte[] ANIM_JUMP_RIGHT = { 14, 15};
	private static final byte[] ANIM_FALL_LEFT = { 12, 13};
	private static final byte[] ANIM_FALL_RIGHT = { 16, 17};
	private static final byte[] ANIM_DEATH = { 22, 23, 24, 25, 
	22, 23, 24, 25,
	22, 23, 24, 25,
	26, 27, 28, 29,
	26, 27, 28, 29,
	26, 27, 28, 29 };
	private static final byte[] ANIM_ATTACK_LEFT = { 18, 18 };
	private static final byte[] ANIM_ATTACK_RIGHT = { 19, 19 };

	private static byte objectCount;
	private static int[] freeObjectSlots;
	private static int[] objectFlags;
	private static int[] freeEnemySlots;
	private static int specialEnemyIndex;
	private static int[] enemyFlags;
	private static byte enemyCount;

	private static final byte[] enemyTypeMap = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	private static byte bossMode = 0;
	private static int bossHealth;
	private static boolean bossHit;
	private static boolean bossVisible;
	private static boolean bossAngry;
	private static boolean bossDefeated;
	private static int leftDoorIndex;
	private static int rightDoorIndex;
	private static int exitDoorIndex;
	private static int bossSpeedX;
	private static int bossSpeedY;
	private static int bossX;
	private static int bossY;
	private static int bossDirX;
	private static int bossDirY;
	private static int[] freeBubbleSlots;
	private static int[] bubbleFlags;
	private static byte bubbleCount;
	private static int[] freeBulletSlots;
	private static int toolMask = 0;
	private static int levelItem = -1;
	private static int[] bulletFlags;
	private static byte bulletCount;
	private static boolean powerup;
	private static int[] effectFlags;
	private static int[] freeEffectSlots;
	private static int effectCount;
	private static int inputDelay = 0;
	private static int[] recordValues = new int[2];
	private static boolean isLevelLanded;

	private static final byte[][] keyCodeSequence = new byte[][] { { 55, 51, 52, 54, 50, 55 }, { 50, 55, 50, 52, 54 },
			{ 54, 50, 51, 52, 54, 51 }, { 50, 52, 51, 51, 55, 55 } };
	private static int cheatItem = -1;
	private static int cheatProgress;
	private static boolean cheatToggle = false;
	private static boolean skipLevelCheat = false;
	private static int cheatDigitCount = 0;
	private static final byte[] inputHistory = new byte[6];
	private static byte cheatFeedback;
	private static final int[] DIGIT_KEYS = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57 };

	private static boolean keyJustPressed = false;
	private static boolean inputDisabled = false;
	public static final int[] collisionCells = new int[9];
	private static boolean bonusShown = false;
	private static boolean warningShown = false;
	private static int levelTimer = 0;

	private static int[] decorX = null;
	private static int[] decorY = null;
	private static int[] particles = null;
	private static int[] spiralH_ = null;
	private static int[] spiralW_ = null;
	private static int[] spiralDX = null;
	private static int[] spiralDY = null;

	private static void resetLevelState() {
	    maxIndex = Math.max(maxIndex, level);
	    GameScreen.reset();

	    if (reloadLevel == 1) {
	        // Reset asset handles for the new level
	        particle = null;
	        bossImage = null;
	        group_ghost = null;
	        group_bitem = null;
	        bigItemSprite = null;

	        if (enemySprite != null) {
	            for (int i = 0; i < enemySprite.length; i++) {
	                enemySprite[i] = null;
	            }
	            for (int i = 0; i < enemySprites.length; i++) {
	                enemySprites[i] = null;
	            }
	        }
	        enemySprite = null;

	        decorX = null;
	        decorY = null;
	        particles = null;
	        spiralDX = null;
	        spiralDY = null;
	        spiralH_ = null;
	        spiralW_ = null;
	        
	        resetEntities();
	        
	        loadLevel(level);

	        // For each pool, the free list is refilled, bit 0 of every slot is cleared and the
	        // count returns to 0.
	        resetList(freeObjectSlots);
	        for (int i = 0; i < objectFlags.length; i++) {
	            objectFlags[i] &= ~1;
	        }
	        objectCount = 0;

	        resetList(freeEnemySlots);
	        for (int i = 0; i < enemyFlags.length; i++) {
	            enemyFlags[i] &= ~1;
	        }
	        enemyCount = 0;

	        resetList(freeBulletSlots);
	        for (int i = 0; i < bulletFlags.length; i++) {
	            bulletFlags[i] &= ~1;
	        }
	        bulletCount = 0;

	        resetList(freeBubbleSlots);
	        for (int i = 0; i < bubbleFlags.length; i++) {
	            bubbleFlags[i] &= ~1;
	        }
	        bubbleCount = 0;

	        resetList(freeEffectSlots);
	        for (int i = 0; i < effectFlags.length; i++) {
	            effectFlags[i] &= ~1;
	        }
	        effectCount = 0;

	        // -1 means no door; only the boss branch creates doors.
	        leftDoorIndex = -1;
	        rightDoorIndex = -1;
	        exitDoorIndex = -1;

	        // Levels above 99 take this branch but skip setupLevel and the big item images.
	        if (level != 99) {
	            if (itemsImage == null) {
	                itemsImage = GraphicsUtil.loadImage("/items.png");
	                itemSprite = new CommonSprite(itemsImage, 0, 0, 32, 32, 117);
	                itemSprite.setCollisionRect(2, 2, 28, 30);
	            }

	            // count the distinct enemy types placed in the level
	            byte countedTypes = 0;
	            byte typeCount = 0;
	            // Only the first seven level objects are scanned.
	            for (int objectIndex = 0; objectIndex < 7; objectIndex++) {
	            	int objectType = levelObjectType(objectIndex);
	            	byte enemyType;
					// Enemy types 1 to 8 are kept as bits 0 to 7 of a byte. Type 8 sets the sign
					// bit, which the shift and mask still read correctly.
					if ((enemyType = enemyTypeMap[objectType]) > 0 && (countedTypes >> enemyType - 1 & 1) == 0) {
	                    typeCount++;
	                    countedTypes = (byte) (countedTypes & ~(1 << enemyType - 1) | 1 << enemyType - 1);
	                }
	            }
	            // There is one image per distinct type plus a last slot for enemy9. enemyFrames
	            // maps enemy types 0 to 9 to their slot.
	            enemySprite = new Image[typeCount + 1];
	            enemySprites = new CommonSprite[typeCount + 1];
	            enemyFrames = new byte[10];

	            byte loadedTypes = 0;
	            byte spriteIndex = 0;

	            for (int objectIndex = 0; objectIndex < 7; objectIndex++) {
	                int objectX = levelObjectX(objectIndex);
	                int objectY = levelObjectY(objectIndex);
	                
	                // grid position to pixel position
	                int spawnX = objectX / 6 * 16;
	                int spawnY = objectY / 6 * 16 - 64;
	                int objectType = levelObjectType(objectIndex);
	                byte enemyType;

	                if ((enemyType = enemyTypeMap[objectType]) > 0) {
	                    
        				// if its not loaded, we load it
	                	if ((loadedTypes >> enemyType - 1 & 1) == 0) {
	                    	enemySprite[spriteIndex] = GraphicsUtil.loadImage("/enemy" + enemyType);
	                        enemySprites[spriteIndex] = new CommonSprite(enemySprite[spriteIndex], 32, 32);
	                        loadedTypes = (byte) (loadedTypes & ~(1 << enemyType - 1) | 1 << enemyType - 1);
	                        enemyFrames[enemyType] = spriteIndex;
	                        spriteIndex++;
	                    }

	                    // In levels 79, 85 and 86 the first enemy object spawns seven times and
	                    // the scan stops there. Later objects then load no image, and their slots
	                    // stay null.
	                    int spawnCount = 1;
	                    
	                    // these levels spawn seven enemies of the first type
	                    if (level == 79 || level == 86 || level == 85) {
	                        spawnCount = 7;
	                    }

	                    for (int i = 0; i < spawnCount; i++) {
	                        int slot;
	                        // A negative slot from popValue skips that spawn.
	                        if ((slot = popValue(freeEnemySlots)) >= 0) {
	                        	initSprite(slot, spawnX, spawnY, enemyType);
	                        }
	                    }

	                    if (spawnCount > 1) {
	                        break;
	                    }

	                } else {
	                    enemyFlags[objectIndex] &= ~1;
	                }
	            }

	            byte lastSprite = (byte) (enemySprite.length - 1);
	            enemySprite[lastSprite] = GraphicsUtil.loadImage("/enemy9");
	            enemySprites[lastSprite] = new CommonSprite(enemySprite[lastSprite], 32, 32);
	            enemySprites[lastSprite].setCollisionRect(8, 8, 16, 16);
	            enemyFrames[9] = lastSprite;

	            // This is taken after all spawns, so the special enemy gets a leftover slot and
	            // starts with bit 0 clear.
	            specialEnemyIndex = popValue(freeEnemySlots);
	            resetSprite(specialEnemyIndex);
	            enemyFlags[specialEnemyIndex] &= ~1;
	        } else {
	            itemsImage = null;
	            itemSprite = null;
	            
	            resetEntities();

	            if (bossImage == null) {
	                bossImage = GraphicsUtil.loadImage("/boss_.png");
	            }
	            
	            bossHealth = 50;
	            bossSpeedX = 0;
	            bossSpeedY = 0;
	            bossX = 176;
	            bossY = 176;
	    		bossDirX = -1;
	    		bossDirY = 1;
	    		
	            bossVisible = false;
	            bossHit = false;
	            bossAngry = false;
	            bossDefeated = false;

	            // This grants tool bits 0 to 2; bit 2 is the one keyPressed reads for the shorter
	            // fire cooldown.
	            toolMask |= 7;

	            createDoors();
	        }

	        levelTimer = 0;
	        powerup = false;

	        // recordValues[0] keeps the best value seen in [1], which restarts at 0 each level.
	        if (recordValues[0] < recordValues[1]) {
	        	recordValues[0] = recordValues[1];
	        }
	        recordValues[1] = 0;

	        // Every timer becomes -1 except timers[2], which carries over; timers 0, 7 and 12 then
	        // start at 0.
	        for (int i = 0; i < timers.length; i++) {
	            if (i != 2) {	
	                timers[i] = -1;
	            }
	        }

	        timers[0] = 0;
	        timers[12] = 0;
	        timers[7] = 0;
	        
	        shot = false;
	        warningShown = false;
	        bonusShown = false;

	        levelState = 0;
	        levelPhase = 0;
	        miniBossType = 0;
	        bossMode = 0;

	        if (level < 99) {
	            setupLevel();
	        }

	        // These tests read levelItem after setupLevel has run.
	        if (level < 99 && levelItem >= 12 && levelItem <= 21) {
	        	group_bitem = GraphicsUtil.loadImage("/bigitems.PNG");
	        	bigItemSprite = new CommonSprite(group_bitem, 0, 0, 64, 64, 11);
	            bigItemSprite.setCollisionRect(16, 16, 32, 48);
	        }
	        if (level < 99 && (levelItem == 9 || levelItem == 25)) {
	            group_ghost = GraphicsUtil.loadImage("/bigeffects.PNG");
	        }

	        cheatProgress = 0;
	        isLevelLanded = true;
	    }
	    resetLevel();
	    // Cleared so the next call skips the rebuild unless reloadLevel is set to 1 again.
	    reloadLevel = 0;
	    resetEntities();
	}

	private static void createDoors() {
		// left side
		leftDoorIndex = spawnBullet(80, 128, 4, 28, 0, false, false);
		bulletFlags[leftDoorIndex] &= ~2;
		// right side
		rightDoorIndex = spawnBullet(368, 128, 4, 28, 0, false, false);
		bulletFlags[rightDoorIndex] &= ~2;
	}

	/**
	 * The facing side is stored even when no sequence changes. Dying (5) always shows the death
	 * frames, and intHeroAnimState 2, set by firing, shows the attack frames. Any other sequence
	 * is set only when intHeroAnimState is 0 or below.
	 */
	private static void playAnimation(byte side) {
		intStandingSide = side;
		if (intHeroDirection == 5) {
			heroSprite.setFrameSequence(ANIM_DEATH);
			return;
		}
		if (intHeroAnimState == ANIM_ATTACK_LEFT.length) { // after an attack
			heroSprite.setFrameSequence(
					(intStandingSide == 0) ? ANIM_ATTACK_LEFT : ANIM_ATTACK_RIGHT);
			return;
		}
		byte[] anim = null;
		switch (intHeroDirection) {
		case 0:
			anim = (intStandingSide == 0) ? ANIM_IDLE_LEFT
					: ANIM_IDLE_RIGHT;
			break;
		case 1:
			anim = (intStandingSide == 0) ? ANIM_WALK_LEFT
					: ANIM_WALK_RIGHT;
			break;
		case 2:
		case 3:
		case 4:
			// A dirY of 0 counts as falling.
			if (dirY < 0) {
				anim = (intStandingSide == 0) ? ANIM_JUMP_LEFT
						: ANIM_JUMP_RIGHT;
			} else {
				anim = (intStandingSide == 0) ? ANIM_FALL_LEFT
						: ANIM_FALL_RIGHT;
			}
			break;
		default:
			break;
		}
		if (anim != null && intHeroAnimState <= 0) {
			heroSprite.setFrameSequence(anim);
		}
	}

	/**
	 * The fill covers the whole view, but the clip set first limits painting to the given
	 * rectangle.
	 */
	public static void drawViewport(Graphics graphics, int x, int y,
	                                 int width, int height) {
	  graphics.setClip(x, y, width, height);
	  GraphicsUtil.setColor(graphics, 0);
	  GraphicsUtil.fillRect(graphics, 0, 0, viewWidth, viewHeight);
	}

	/**
	 * Each key shifts into a six-key history, so a five- or six-key sequence is matched against
	 * the newest keys. After the level or item sequence, the next two keys are read as digits.
	 */
	private static void checkCheatCode(int keyCode) {

		if (inputBlock != 0) {
			return;
		}

		// shift the most recent keys into the input buffer
		int i;
		for (i = 0; i < inputHistory.length - 1; i++) {
			inputHistory[i] = inputHistory[i + 1];
		}

		inputHistory[i] = (byte) keyCode;

		switch (cheatProgress) {

		// compare the latest keys with every cheat sequence
		case 0: {
			for (int sequence = 0; sequence < keyCodeSequence.length; sequence++) {

				int matchCounter;

				// The loop has an empty body and stops at the first mismatch, so a count equal to
				// the sequence length means a full match.
				for (matchCounter = 0; matchCounter < keyCodeSequence[sequence].length
						&& keyCodeSequence[sequence][matchCounter] == inputHistory[inputHistory.length
						        - keyCodeSequence[sequence].length + matchCounter]; matchCounter++) {
				}

				if (matchCounter == keyCodeSequence[sequence].length) {
					switch (sequence) {
					case 0:
						// two level digits follow
						cheatProgress = 1;
						cheatDigitCount = 0;
						break;
					case 1:
						// two item digits follow
						cheatProgress = 2;
						cheatDigitCount = 0;
						break;
					case 2:
						cheatToggle = !cheatToggle;
						break;
					case 3:
						// toggles skipping the level with '#'
						skipLevelCheat = !skipLevelCheat;
						break;
					default:
						break;
					}

					cheatFeedback = 1;
				}
			}
			break;
		}

		// two digits choose the level
		case 1: {
			if (++cheatDigitCount >= 2) {
				
				int digits = 10 * digitIndex(inputHistory[inputHistory.length - 2])
						+ digitIndex(inputHistory[inputHistory.length - 1]);

				// Example: keys 1 and 2 give 12, so level 10; 00 selects level 98.
				level = (digits == 0) ? 98 : digits - 2;

				cheatProgress = 0;
				cheatFeedback = 1;
				setScreen(2);
				return;
			}
			break;
		}

		// two digits choose the item
		case 2: {
			if (++cheatDigitCount >= 2) {

				int digits = 10 * digitIndex(inputHistory[inputHistory.length - 2])
						+ digitIndex(inputHistory[inputHistory.length - 1]);

				// Values above 27 are dropped, but digit entry still ends.
				if (digits <= 27) {
					cheatItem = digits;
					cheatFeedback = 1;
				}

				cheatProgress = 0;
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * A key that is not a digit counts as 0.
	 */
	private static int digitIndex(int keyCode) {

		int index = 0;

		for (int i = 0; i < 10; i++) {
			if (keyCode == DIGIT_KEYS[i]) {
				index = i;
				break;
			}
		}

		return index;
	}

	/**
	 * Nothing changes when the state is already current or the hero is dying, so state 5 is final
	 * here.
	 */
	private static void setState(byte state, byte side) {
		if (state != intHeroDirection && intHeroDirection != 5) {
			intHeroDirection = state;

			if (state == 0) {
				Config.keyState = 0;

			// jumping
			} else if (state == 4) {
				airTime = 0;
				dirY = -24;

				// Tool bit 0x80 awards 500 points on every jump.
				if ((toolMask & 0x80) > 0) {
					addScore(500);
				}

				applyEffect(1, 2);

			// falling
			} else if (state == 3) {
				dirY = 12;
				jumpStep = 4;
				dirX = 0;

			// dying
			} else if (state == 5) {
				// The death timer starts at the length of ANIM_DEATH, 24.
				timers[14] = ANIM_DEATH.length;

				if ((enemyFlags[specialEnemyIndex] & 1) > 0) {
					setSpriteState(specialEnemyIndex, 5);
				}
			}

			playAnimation(side);
		}
	}
	
	public static void keyPressed(int keyCode) {
		
		if (intHeroDirection == 5) {
			return;
		}
		// Fire is latched before the delay and block checks, so a fire press is kept even when the
		// rest of the key is ignored.
		if (!inputDisabled && Config.isFireKey(keyCode)) {
			keyJustPressed = true;
		}
		
		if (inputDelay != 0) {
			return;
		}
		
		if (inputBlock != 0) {
			return;
		}

		checkCheatCode(keyCode);

		// Firing needs intHeroY 0, no attack frames running and the timers[11] cooldown spent.
		if (Config.isFireKey(keyCode) && intHeroDirection != 5
				&& intHeroY == 0 && intHeroAnimState <= 0
				&& timers[11] <= 0) {

			// a faster fire rate with this tool
			if ((toolMask & 4) > 0) {
				timers[11] = 3;
			} else {
				timers[11] = 6;
			}
			intHeroAnimState = (byte) ANIM_ATTACK_LEFT.length;
			shot = true;

		} else if (Config.isLeftKey(keyCode)
				|| (Config.keyState & 0x40) != 0) {

			if (intHeroDirection == 0) {
				setState((byte) 1, (byte) 1);
			} else {
				playAnimation((byte) 1);
			}

		} else if (Config.isRightKey(keyCode)
				|| (Config.keyState & 0x100) != 0) {
			if (intHeroDirection == 0) {
				setState((byte) 1, (byte) 0);
			} else {
				playAnimation((byte) 0);
			}
		}
		
		if (intHeroY == 1
				&& (Config.isUpKey(keyCode)
						|| (Config.keyState & 0x100) != 0 || (Config.keyState & 0x40) != 0)) {
			intHeroY = 0;
		}

		// Jumps start only from states 0 and 1. Holding either keyState bit also jumps, with dirX
		// 10 on side 0 and -10 on side 1.
		if (Config.isUpKey(keyCode) && (intHeroDirection == 1 || intHeroDirection == 0)) {
			setState((byte) 4, intStandingSide);
			dirX = 0;
			jumpStep = 4;

		} else if (((Config.keyState & 0x40) != 0 || (Config.keyState & 0x100) != 0)
				&& (intHeroDirection == 1 || intHeroDirection == 0)) {
			setState((byte) 4, intStandingSide);
			dirX = (intStandingSide == 0) ? 10 : -10;
			jumpStep = 4;
		}

		// '#' ends the level while the cheat is on
		if (skipLevelCheat && keyCode == 35) {
			cheatFeedback = 1;
			setScreen(2);
		}
	}

	// Collects the solid map cells covered by the sprite's collision box at (x, y);
	// mode 2 keeps only the cells that block horizontal movement.
	private static int collectCells(CommonSprite sprite, int x,
	                                 int y, int mode) {
	  final int left = x + sprite.collisionX;
	  final int top = y + sprite.collisionY;
	  final int firstColumn = left / 16;
	  final int firstRow = top / 16;
	  final int preciseRight = left + sprite.collisionWidth;
	  final int preciseBottom = top + sprite.collisionHeight;
	  int right = preciseRight / 16;
	  int bottom = preciseBottom / 16;
	  
	  // If sprite extends into next block's pixels, include that block
	  if (preciseRight > right * 16) {
		  right++;
	  }
	  if (preciseBottom > bottom * 16) {
		  bottom++;
	  }
	  
	  int arrayIndex = 0;

	  for (int row = firstRow; row < bottom; row++) {

	    int rowIndex = row;

	    // Mode 1 reads rows below -1 as row 25 and row -1 as row 0. Mode 0 clamps negative rows to
	    // 0, and mode 2 skips rows below 1. Any row past 25 reads row 25.
	    if (mode == 1) {
	      if (rowIndex < -1) {
	        rowIndex = 25;
	      } else {
	        rowIndex = rowIndex < 0 ? 0 : rowIndex;
	      }
	    } else if (mode == 0) {
	      rowIndex = rowIndex < 0 ? 0 : rowIndex;
	    } else if (rowIndex < 1) {
	      continue;
	    }
	    if (rowIndex > 25) {
	      rowIndex = 25;
	    }

	    for (int column = firstColumn; column < right; column++) {
	      // In mode 2, with driftX + dirX negative, column 29 is never kept. Other cells are kept
	      // only at column 0 or beside a cell with nonzero low bits. Positive motion mirrors this,
	      // and zero motion keeps every cell. The edge tests run before the neighbour reads, so
	      // column - 1 and column + 1 stay inside the 30-column row.
	      if ((levelTileMap[rowIndex * 30 + column] & 7) == 0 && (mode != 2 || (driftX + dirX < 0
	              ? column != 29
	              && (column == 0 || (levelTileMap[rowIndex * 30 + (column + 1)] & 7) != 0 || (levelTileMap[rowIndex * 30 + (column - 1)] & 7) != 0)
	              : driftX + dirX <= 0 || column != 0
	              && (column == 29 || (levelTileMap[rowIndex * 30 + (column + 1)] & 7) != 0 || (levelTileMap[rowIndex * 30 + (column - 1)] & 7) != 0)))
	              && arrayIndex < collisionCells.length) {
	        // At most nine cells are kept, each packed as row << 16 | column. The packed row is
	        // the unclamped one, not the row the tile was read from.
	        collisionCells[arrayIndex++] = row << 16 | column & 0xffff;
	      }
	    }
	  }

	  return arrayIndex;
	}

	// Nearest floor row below the sprite; -1 when there is none or the spot is blocked
	private static int findLandingY(CommonSprite sprite, int cellCount, int y,
	                                int x) {

		// The start value -10000 lets the first qualifying cell win; after that only a higher row
		// replaces it. A row qualifies only if it starts at or below the collision box's bottom.
		int landingY = -1;
		int nearestRowY = -10000;

		for (int i = 0; i < cellCount; i++) {
			int rowY;
			if ((rowY = (collisionCells[i] >> 16 & 0xffff) * 16) >= y + sprite.collisionY + sprite.collisionHeight
					&& (nearestRowY < 0 | rowY < nearestRowY)) {
				landingY = rowY - sprite.frameHeight;
				nearestRowY = rowY;
			}
		}

		// The clearance test uses the frame top rowY - frameHeight, but the returned y puts the
		// collision bottom on the row. For example, rowY 160, frameHeight 32, collisionY 8 and
		// collisionHeight 16 test y 128 and return 136. Note that y comes before x in the
		// parameters.
		if (landingY >= 0 && collectCells(sprite, x, landingY, 0) == 0) {
			return landingY + (sprite.frameHeight - sprite.collisionHeight - sprite.collisionY);
		}

		return -1;
	}

	/**
	 * A cell a full tile or more above the box top places the box top just under it. A cell at or
	 * below the box bottom places the box bottom on it. Overlapping cells are skipped; the last
	 * qualifying cell decides, and -1 means none.
	 */
	private static int findCeilingY(CommonSprite sprite, int cellCount, int y) {
		int result = -1;

		for (int i = 0; i < cellCount; i++) {
			int rowY;
			int edge;
			if ((rowY = (collisionCells[i] >> 16 & 0xffff) * 16) <= y + sprite.collisionY - 16) {
				edge = rowY + 16;
			} else {
				if (rowY < y + sprite.collisionY + sprite.collisionHeight) {
					continue;
				}
				edge = rowY - sprite.collisionHeight;
			}
			result = edge - sprite.collisionY;
		}

		return result;
	}

	/**
	 * A cell at or past the box's right edge places that edge on the cell's left side. A cell a
	 * full tile or more left of the box places the box's left edge on the cell's right side. Other
	 * cells are skipped; the last qualifying cell wins, and -1 means none.
	 */
	private static final int findWallX(CommonSprite sprite, int cellCount, int x) {
		int result = -1;

		for (int i = 0; i < cellCount; i++) {
			int columnX;
			int edge;
			short offset;
			if ((columnX = (collisionCells[i] & 0xffff) * 16) >= x + sprite.collisionX + sprite.collisionWidth) {
				edge = columnX - sprite.collisionX;
				offset = sprite.collisionWidth;
			} else {
				if (columnX > x + sprite.collisionX - 16) {
					continue;
				}
				edge = columnX + 16;
				offset = sprite.collisionX;
			}
			result = edge - offset;
		}

		return result;
	}
}
