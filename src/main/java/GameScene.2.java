import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameScene
{
	private static Backdrop	stage;

	private static StringTable	hud;
	private static Actor		player;
	private static GameState	gameState;

	private static Random				random					= new Random();

	private static int screenWidth;

	private static int inputLock;
	private static int levelIndex2;
	private static int level;
	private static int	lives;

	private static final byte[][]	spriteData				= new byte[2][100];
	private static Image[] frames;

	private static Sprite activeSprite = null;

	private static int viewX;
	private static int counter;
	private static int areaWidth;
	private static int areaHeight;

	public static final byte[]	tileMap											= new byte[831];
	private static int bonusPoints = 0;
	private static int pendingType = -1;
	private static byte clearFlag = 0;
	private static final byte[]	stageRows								= new byte[100];
	private static int lastValue;

	private static int[] timers = new int[15];
	private static int		playerX;
	private static int		playerY;

	private static byte direction2 = 0;

	private static final byte[]	coinFrames										=
	{ 0, 0, 6, 6, 1, 1, 7, 7, 2, 2, 8, 8, 5, 5, 11, 11 };
	private static final byte[]	animFrames										=
	{ 21, 22, 23, 24, 23, 24 };

	private static byte maxVisible;
	private static int[] freeSlots;

	private static int[] enemyX;
	private static int[] enemyY;
	private static int[]	prevX;
	private static int[]	prevY2;
	private static int[] entityParam;
	private static int[] entityFlags;

	private static int[] coinSlots;
	private static int[] baseX;
	private static int[] baseY;
	private static int[] prevX2;
	private static int[] prevY;
	private static int[] speedX;
	private static int[] delayTimer;
	private static int[] accumX;
	private static int[] accumY;
	private static int[] animState;
	private static int[] effectId;
	private static int currentIndex;
	private static int dropDelay;
	private static int flashTimer;
	private static int[] blockFlags;
	private static byte coinCursor;
	private static boolean bonusMode;

	private static int[] bubbleFreeList;
	private static int[] bubbleX;
	private static int[] bubbleY;
	private static int[] bubbleVx;
	private static int[] bubbleVy;
	private static int[] bubbleColor;
	private static int[] bubbleState;
	private static int[] bubbleRow;
	private static int[] bubbleCol;
	private static int[] bubbleFlags;
	private static final byte[]	boltFrames =
	{ 100, 100, 101, 101, 102, 102 };
	private static int[] cellIndex;
	private static int[] bulletX;
	private static int[] bulletY;
	private static int[] bulletStartX;
	private static int[] bulletStartY;
	private static int itemFlags = 0;
	private static int[] bulletFlags;
	private static int[] bulletTimers;
	private static byte activeBullets;

	private static int[] bonusPos;

	private static int[] blockers;
	private static int[] blockerX;
	private static int[] blockerY;
	private static int[] cursorTimers;
	private static int[] cursorFree;
	private static int activeCount2;


	private static int[][] digitWidth = new int[][]
	{
		{ 10, 10, 12, 12, 12, 12, 12, 14, 12, 12 },
		{ 20, 20, 24, 24, 24, 24, 24, 28, 24, 24 },
		{ 16, 16, 16, 16, 16, 16, 16, 16, 16, 16 }
	};

	private static int inventoryBits;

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

	private static final int[]	stageColors =
	{ 20, 21, 15, 19, 34, 33, 69, 68, 67, 66, 65 };

	private static int direction2Count = 0;
	private static boolean busy = false;

	private static final byte[]	screenFood								= new byte[100];

	private static final byte[]	pulseIndices									=
	{ 29, 27, 31, 32, 33, 34, 41, 30, 26, 21 };

	private static void layoutHud()
	{
		int pad = 4;
		hudLeft = viewX + pad;
		// The HUD band is the 44 px above counter, so pauseY ends up at counter + 16.
		hudTop = counter - 44;
		int cellSize = digitWidth[2][0];
		livesX = hudLeft;
		livesY = (hudTop + pad);
		levelX = livesX;
		levelY = livesY + 18;
		int hiTextWidth = 142;
		int rightPad = 4;
		// With cellSize 16, this reserves max(78, 48) = 78 px plus 4 px padding at the right. For
		// viewX 0 and areaWidth 240, coinX is 158.
		coinX = viewX + areaWidth - rightPad
				- Math.max(78, 3 * cellSize);
		bestY = hudTop + pad;
		bestX = coinX;
		bestLabelY = bestY + 18;
		int playbarLeft = livesX + 7 * cellSize;
		int playbarRight = coinX;
		// Centers the 142 px text between playbarLeft and coinX. For the numbers above, that is
		// 116 + (42 - 142) / 2 = 66.
		nextX = levelX + 7 * cellSize + ((playbarRight - playbarLeft) - hiTextWidth)
				/ 2;
		nextY = hudTop + pad;
		timeValueX = nextX;
		timeValueY = nextY + 18;
		barX = hudLeft + 16;
		barY = counter + areaHeight - 16;
		pauseX = hudLeft;
		pauseY = hudTop + 44 + 16;
	}

	private static void allocateCells()
	{
		cellIndex = new int[50];
		bulletX = new int[50];
		bulletY = new int[50];
		bulletStartX = new int[50];
		bulletFlags = new int[50];
		bulletTimers = new int[50];
		bulletStartY = new int[51];
		for (int temp = 0; temp < bulletFlags.length; temp++)
			bulletFlags[temp] &= ~1;
	}

	private static void allocateSprites()
	{
		int lenght = 8;
		baseX = new int[lenght];
		baseY = new int[lenght];
		prevX2 = new int[lenght];
		prevY = new int[lenght];
		speedX = new int[lenght];
		delayTimer = new int[lenght];
		accumX = new int[lenght];
		accumY = new int[lenght];
		blockFlags = new int[lenght];
		animState = new int[lenght];
		effectId = new int[lenght];
		coinSlots = new int[lenght + 1];
		for (int temp = 0; temp < blockFlags.length; temp++)
			blockFlags[temp] &= ~1;
	}

	private static void allocateBubbles()
	{
		int lenght = 20;
		bubbleX = new int[lenght];
		bubbleY = new int[lenght];
		bubbleVx = new int[lenght];
		bubbleVy = new int[lenght];
		bubbleColor = new int[lenght];
		bubbleState = new int[lenght];
		bubbleRow = new int[lenght];
		bubbleCol = new int[lenght];
		bubbleFlags = new int[lenght];
		bubbleFreeList = new int[lenght + 1];
		for (int temp = 0; temp < bubbleFlags.length; temp++)
			bubbleFlags[temp] &= ~1;
	}

	private static void allocateSpriteArrays()
	{
		int lenght = 16 * 2;
		enemyX = new int[lenght];
		enemyY = new int[lenght];
		prevX = new int[lenght];
		prevY2 = new int[lenght];
		entityFlags = new int[lenght];
		entityParam = new int[lenght];
		maxVisible = 0;
		freeSlots = new int[lenght + 1];
		for (int temp = 0; temp < 16; temp++)
			entityFlags[temp] &= ~1;
	}

	private static void allocateQueue()
	{
		bonusPos = new int[10];
	}

	private static void allocateCursors()
	{
		blockers = new int[12];
		blockerX = new int[12];
		blockerY = new int[12];
		cursorTimers = new int[12];
		cursorFree = new int[12 + 1];
		for (int temp = 0; temp < blockers.length; temp++)
			blockers[temp] &= ~1;
		activeCount2 = 0;
	}

	// The last element of a free list holds the index of the next free entry.
	private static void resetIndexList(int[] list)
	{
		for (int temp = 0; temp < list.length - 1; temp++)
			list[temp] = temp;
		list[list.length - 1] = 0;
	}

	/**
	 * Returns the cursor kept in the last element, which is the number of entries already handed
	 * out, not the number still free. After a reset it is 0, and after 16 pops it is 16.
	 */
	private static int stackSize(int[] stack)
	{
		return stack[stack.length - 1];
	}

	/**
	 * Returns false when the cursor is 0, because every slot is then already back in the list.
	 * Otherwise it steps the cursor down and stores the value there.
	 */
	private static boolean pushValue(int[] stack, int value)
	{
		if (stack[stack.length - 1] == 0)
			return false;
		stack[--stack[stack.length - 1]] = value;
		return true;
	}

	/**
	 * Returns -1 when the cursor equals length - 1, because the list is then empty. Otherwise it
	 * returns the entry at the cursor and steps the cursor up.
	 */
	private static int popValue(int[] stack)
	{
		if (stack[stack.length - 1] == stack.length - 1)
			return -1;
		int value;
		return value = stack[stack[stack.length - 1]++];
	}

	private static void initSprite(int id, int x, int y, int mode)
	{
		baseX[id] = x;
		baseY[id] = y;
		prevX2[id] = x;
		prevY[id] = y;
		speedX[id] = 0;
		delayTimer[id] = 0;
		accumX[id] = 0;
		accumY[id] = 0;
		blockFlags[id] = 0;
		// The animation base goes into bits 8 to 15 and equals 24 + 2 * id. For example, id 3
		// gives 30.
		int anim = 24 + id * 2;
		animState[id] &= ~0xff00;
		animState[id] |= anim << 8;
		animState[id] &= ~0xff;
		blockFlags[id] &= ~(0x1 << 1);
		// Parking the state field at 7 makes the setSpriteState call below always see a change, so
		// its early return cannot skip the setup for state 0 or 3.
		blockFlags[id] &= ~(2 << 2);
		blockFlags[id] |= (2 << 1);
		blockFlags[id] &= ~(0xf << 4);
		blockFlags[id] |= (mode << 4);
		blockFlags[id] |= (1 << 22);
		blockFlags[id] |= (1 << 21);
		blockFlags[id] |= (7 << 8);
		blockFlags[id] &= ~(0x1 << 19);
		// Bit 18 is set when the right edge, at x + 16, reaches 240 or more.
		blockFlags[id] |= (baseX[id] + 16 >= 240 ? 1 << 18 : 0);
		int target;
		int state;
		if (mode == 6)
		{
			target = id;
			state = 0;
		}
		else if (mode == 7)
		{
			blockFlags[id] |= (4 * id % 16) << 24;
			target = id;
			state = 0;
		}
		else
		{
			target = id;
			state = 3;
		}
		setSpriteState(target, state);
		// The active bit is set last, after the state setup.
		blockFlags[id] |= 1;
	}

	private static void resetSprite(int id)
	{
		// Respawns at (32, 32) in mode 9.
		initSprite(id, 2 * 16, 2 * 16, 9);
		blockFlags[id] &= ~(0x1 << 2);
		flashTimer = 0;
	}

	private static void setSpriteState(int id, int state)
	{
		if (state == ((blockFlags[id] >> 8) & 7))
			return;
		blockFlags[id] &= ~(7 << 8);
		blockFlags[id] |= (((int) state << 8));
		int mode = (blockFlags[id] >> 4) & 0xf;
		blockFlags[id] &= ~(0x1f << 11);
		// Every state change clears the top byte of the flags.
		blockFlags[id] &= 0xffffff;
		int[] flags;
		int index;
		int current;
		int mask;
		int result;
		switch (state)
		{
		case 5:
			if (mode == 9)
			{
				blockFlags[id] &= ~(0x1f << 11);
				flags = blockFlags;
				index = id;
				result = flags[index] |
						(spriteFrames[9].length << 11);
				flags[index] = result;
			}
			else
			{
				setSpriteMode(id, (byte) 0);
				flags = blockFlags;
				index = id;
				current = flags[index];
				mask = ~(0x1 << 2);
				result = current & mask;
				flags[index] = result;
			}
			break;
		case 3:
			if (mode == 9)
			{
				blockFlags[id] &= ~(0x1f << 11);
				flags = blockFlags;
				index = id;
				result = flags[index] |
						(spriteFrames[9].length << 11);
				flags[index] = result;
			}
			break;
		case 0:
			if (mode == 9)
			{
				dropDelay = 36;
				flags = blockFlags;
				index = id;
				current = flags[index];
				mask = ~(0x1f << 11);
				result = current & mask;
				flags[index] = result;
			}
			break;
		case 4:
			if (mode == 5)
			{
				blockFlags[id] &= ~(0x1f << 11);
				flags = blockFlags;
				index = id;
				// 0x2000 is 4 << 11, so the frame count becomes 4. 0x3000 below is 6 << 11, giving
				// 6.
				result = flags[index] | 0x2000;
				flags[index] = result;
			}
			else if (mode == 2)
			{
				blockFlags[id] &= ~(0x1f << 11);
				flags = blockFlags;
				index = id;
				result = flags[index] | 0x3000;
				flags[index] = result;
			}
			else
			{
				flags = blockFlags;
				index = id;
				current = flags[index];
				mask = ~(0x1f << 11);
				result = current & mask;
				flags[index] = result;
			}
			break;
		case 2:
			blockFlags[id] &= ~(0x1f << 11);
			flags = blockFlags;
			index = id;
			result = flags[index] | 0x3000;
			flags[index] = result;
			break;
		}
		// This runs for every new state, including those the switch does not handle.
		setVelocity(id, state, mode);
	}

	private static void advanceFrame(boolean immediate, int target, int effect)
	{
		busy = true;
		try
		{
			// timers[1] starts at 84 here, which blocks the inventory pickups in setSpriteAnim
			// until it turns negative.
			timers[1] = 84;
			lastValue = timers[0];
			if (activeBullets > 0)
			{
				for (int temp = 0; temp < bulletFlags.length; temp++)
				{
					int kind;
					// Kind is read from bits 10 to 12, and only kind 4 bullets are released.
					if ((bulletFlags[temp] & 1) > 0 &&
							((kind = (bulletFlags[temp] >> 10) & 7) == 4))
						releaseBullet(temp);
				}
			}
			if (level < 99)
			{
				if (maxVisible > 0)
				{
					// These are the last three decimal digits. For 1330 they are 0, 3 and 3, which
					// picks pulseIndices[3] = 32.
					int digit0 = levelIndex2 - (levelIndex2 / 10) * 10;
					int digit1 = (levelIndex2 -
							(levelIndex2 / 100) * 100) / 10;
					int digit2 = (levelIndex2 -
							(levelIndex2 / 1000) * 1000) / 100;
					if (pendingType >= 0)
					{
						for (int slot = 0; slot < entityFlags.length; slot++)
						{
							if ((entityFlags[slot] & 1) > 0)
							{
								activate(slot, false, false, -1);
								spawnBullet(enemyX[slot], enemyY[slot], 2,
										stageColors[pendingType], 3, false, false);
								int row;
								// Scans column 15 upward from row 25 until the low 3 bits of a
								// tile are set, stopping at row 0. A hit at row 20 gives (21 * 16)
								// - 64 = 272.
								for (row = 25; row > 0 &&
										(tileMap[row * 30 + 15] & 7) == 0; row--)
									;
								direction2Count = (row + 1) * 16 - 64;
							}
						}
						spawnBullet(208, -64, 2, pendingType, 3, true, true);
						pendingType = -1;
					}
					else if (digit0 == 0 && digit1 == digit2)
					{
						byte pulse = pulseIndices[digit1];
						for (int slot = 0; slot < entityFlags.length; slot++)
							if ((entityFlags[slot] & 1) > 0)
							{
								activate(slot, false, !immediate, immediate ? -1 : target);
								spawnBullet(enemyX[slot], enemyY[slot], 2, pulse, 3, false, false);
							}
					}
					else if (screenFood[level] > 0)
					{
						byte screen = screenFood[level];

						for (int slot = 0; slot < entityFlags.length; slot++)
							if ((entityFlags[slot] & 1) > 0)
							{
								activate(slot, false, !immediate, immediate ? -1 : target);
								spawnBullet(enemyX[slot], enemyY[slot], 3, screen, 3, false, false);
							}
					}
					else
						for (int slot = 0; slot < entityFlags.length; slot++)
							if ((entityFlags[slot] & 1) > 0)
								activate(slot, false, !immediate, immediate ? -1 : target);
				}
			}
			else
			{
				if (maxVisible > 0)
					for (int index = 0; index < entityFlags.length; index++)
						if ((entityFlags[index] & 1) > 0)
							activate(index, false, false, -1);
			}
			// Level 99 only retires live entities and leaves the sprites and coin slots untouched.
			if (level == 99)
				return;
			if ((blockFlags[currentIndex] & 1) > 0)
				setSpriteState(currentIndex, 5);
			if (coinCursor > 0)
			{
				if (immediate)
				{
					for (int index = 0; index < blockFlags.length; index++)
					{
						blockFlags[index] &= ~1;
						pushValue(coinSlots, index);
					}
				}
				else
				{
					for (int index = 0; index < blockFlags.length; index++)
						if ((blockFlags[index] & 1) > 0 &&
								((blockFlags[index] >> 8) & 7) != 5)
						{
							setSpriteState(index, 5);
							effectId[index] = effect;
						}
				}
			}
		}
		catch (Exception e)
		{

		}
	}

	private static void setSpriteMode(int id, byte mode)
	{
		blockFlags[id] &= ~(0x3 << 16);
		blockFlags[id] |= (((int) mode << 16));
		int[] arr;
		int idx;
		int val;
		switch (mode)
		{
		case 1:
			blockFlags[id] &= 0xffffff;
			arr = blockFlags;
			idx = id;
			// Mode 1 puts 0x50 in the top byte after clearing it.
			val = arr[idx] | 0x50000000;
			break;
		case 0:
		{
			blockFlags[id] &= 0xffffff;
			int speed = 8000;
			// Gives a speed in the range 8000 to 15999. Its sign points away from the player's x.
			speed +=
					Math.abs(random.nextInt()) % speed;
			speedX[id] = playerX < baseX[id] ?
					speed : -speed;
			arr = delayTimer;
			idx = id;
			val = -24000;
			break;
		}
		case 2:
			speedX[id] = 0;
			arr = delayTimer;
			idx = id;
			val = 6000;
			break;
		default:
			return;
		}
		arr[idx] = val;
	}

	private static int getSpriteMode(int id)
	{
		return (blockFlags[id] >> 16) & 0x3;
	}

	private static void setCellType(int cell, int type)
	{
		bulletFlags[cell] &= ~(0x7 << 13);
		bulletFlags[cell] |= (((int) type << 13));
		int[] arr;
		int idx;
		int val;
		int cur;
		int mask;
		switch (type)
		{
		case 3:
			arr = bulletFlags;
			idx = cell;
			val = arr[idx] &
					~(0xff << 2);
			break;
		case 1:
			bulletFlags[cell] &= ~(0xff << 2);
			arr = bulletFlags;
			idx = cell;
			cur = arr[idx];
			// The frame field sits at bits 2 to 9. (6 - 1) << 2 stores 5, 144 stores 36, and 0x150
			// below stores 84.
			mask = (boltFrames.length - 1) << 2;
			val = cur | mask;
			break;
		case 2:
			bulletFlags[cell] &= ~(0xff << 2);
			arr = bulletFlags;
			idx = cell;
			cur = arr[idx];
			mask = 144;
			val = cur | mask;
			break;
		case 0:
			bulletFlags[cell] &= ~(0xff << 2);
			bulletFlags[cell] |= 0x150;
			arr = bulletFlags;
			idx = cell;
			cur = arr[idx];
			mask = 2;
			val = cur | mask;
			break;
		default:
			return;
		}
		arr[idx] = val;
	}

	private static void fireBubble()
	{
		if (timers[7] > 0)
		{
			spawnEnemy(playerX, playerY, -1, 0);
			--timers[7];
		}
		else
		{
			int slot;
			if ((slot = popValue(freeSlots)) < 0)
				return;
			setPlayerMode(1, 0);
			if ((itemFlags & 0x100) > 0)
				addScore(100);
			spawnSprite(slot, playerX, playerY,
					bonusMode ? 2 : 0);
			if ((itemFlags & 1) > 0)
				entityFlags[slot] |= (1 << 21);
			if ((itemFlags & 2) > 0)
				entityFlags[slot] |= (1 << 22);
			// Hits the first live sprite that is not mode 9, not in state 5 and without bit 3, if
			// it lies within 40 px horizontally and 31 px vertically.
			for (int s = 0; s < blockFlags.length; s++)
				if ((blockFlags[s] & 1) > 0 &&
						(((blockFlags[s] >> 4) & 0xf) !=
								9) &&
						(((blockFlags[s] >> 8) & 7) !=
								5)
						&& (blockFlags[s] & (0x1 << 3)) <= 0
						&& Math.abs(baseX[s] -
								enemyX[slot]) < 41
						&&
						Math.abs(baseY[s] - enemyY[slot]) < 32)
				{
					moveSprite(slot, baseX[s], baseY[s]);
					activate(slot, false, false, -1);
					setSpriteState(s, 5);
					effectId[s] = 17;
					playAnimation(direction2);
					return;
				}
			int col = playerX / 16;
			// Rounds to the nearest column. For x = 25, 25 % 16 = 9 gives column 2.
			if (playerX % 16 > 8)
				++col;
			// Probes one column behind when direction2 is 1, otherwise two ahead. Rows are 30
			// tiles wide.
			int probeCol = col +
					(direction2 == 1 ? -1 : 2);
			int probeRow = playerY / 16;
			if (playerY % 16 > 8)
				++probeRow;
			// If either probed cell has zero low bits, the new entity is activated at once and not
			// animated.
			if ((tileMap[probeRow * 30 +
					probeCol] & 7) == 0 ||
					(tileMap[(probeRow + 1) * 30 + probeCol]
							& 7) == 0)
			{
				activate(slot, true, false, -1);
				playAnimation(direction2);
				return;
			}
			setSpriteAnim(slot, 0);
			// Once 16 or more of the 32 slots are taken, the first live kind-1 entity is retired
			// to make room.
			if (stackSize(freeSlots) >= 16)
				for (int p = 0; p < entityFlags.length; p++)
				{
					int mode = (entityFlags[p] >> 8) & 0xf;
					int kind = (entityFlags[p] >> 2) & 0x3f;
					if ((entityFlags[p] & 1) > 0 &&
							kind == 1 &&
							(level == 99 || mode == 0))
					{
						activate(p, false, false, -1);
						break;
					}
				}
		}
		playAnimation(direction2);
	}

	private static void spawnSprite(int id, int x, int y, int mode)
	{
		entityFlags[id] = 0;
		entityParam[id] = 0;
		enemyX[id] = x;
		enemyY[id] = y;
		moveSprite(id, x, y);
		entityFlags[id] &= ~(0x1 << 1);
		entityFlags[id] &= ~(0x1 << 16);
		entityFlags[id] &= ~(0x1 << 18);
		entityFlags[id] &= ~(0x1 << 19);
		entityFlags[id] &= ~(0x1 << 20);
		entityFlags[id] |= (1 << 0);
		// Kind is set to 0x3f so that a following setSpriteAnim(id, 0) never takes its "same kind"
		// early return.
		entityFlags[id] |= (0x3f << 2);
		entityFlags[id] &= ~(0xf << 8);
		entityFlags[id] |= (((int) mode << 8));
		// Counts live entities. advanceFrame skips its entity loops when this is 0.
		maxVisible++;
	}

	private static void moveSprite(int id, int x, int y)
	{
		prevX[id] = enemyX[id];
		prevY2[id] = enemyY[id];
		enemyX[id] = x;
		enemyY[id] = y;
	}

	private static void setSpriteAnim(int id, int kind)
	{
		if (kind == (((entityFlags[id] >> 2) & 0x3f)))
			return;
		entityFlags[id] &= ~(0x3f << 2);
		entityFlags[id] |= (((int) kind << 2));
		switch (kind)
		{
		case 1:
			// 12 * 15 = 180.
			entityParam[id] = 12 * 15;
			break;
		case 0:
			entityParam[id] = coinFrames.length;
			if (direction2 == 0)
				entityFlags[id] |= (1 << 17);
			else
				entityFlags[id] &= ~(1 << 17);
			break;
		case 4:
			entityParam[id] = animFrames.length;
			final int subtype = (entityFlags[id] >> 8) & 0xf;
			switch (subtype)
			{
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				// A pickup counts only while timers[1] is negative. advanceFrame sets it to 84.
				if (timers[1] < 0)
				{
					// Subtypes 4 to 9 map to inventory bits 0 to 5.
					inventoryBits |= 1 << (subtype - 4);
					clearFlag = checkAllCleared() ? (byte) 1 : (byte) 0;
				}
				break;
			case 1:
				startPath(id);
				break;
			case 2:
				spawnEnemy(enemyX[id], enemyY[id], -1, 3);
				break;
			case 3:
				addCursor(enemyX[id], enemyY[id], direction2);
				break;
			}
			break;
		case 2:
			// level indexes stageRows, which has 100 entries.
			entityParam[id] = stageRows[level] * 12;
			break;
		}
	}

	private static boolean checkAllCleared()
	{
		// The mask keeps bits 6 and 7, so those must be clear as well as bits 0 to 5 being set.
		if ((inventoryBits & 0xff) == 0x3f)
		{
			advanceFrame(true, -1, -1);
			return true;
		}
		return false;
	}

	private static int addCursor(int x, int y, int type)
	{
		int cursor = popValue(cursorFree);
		try
		{
			// Accepts y only from 0 to 400 and at most 12 live cursors.
			if (y > 400 || y < 0 || activeCount2 == 12 || cursor < 0)
				return -1;
			// The stored point is offset 4 px from the given one, and the tile test uses that
			// offset point.
			blockerX[cursor] = x + 4;
			blockerY[cursor] = y + 4;
			int col = blockerX[cursor] / 16;
			int row;
			// Only rows 0 to 25 whose tile has nonzero low bits are accepted.
			if ((row = blockerY[cursor] / 16) < 0 ||
					row >= 26 ||
					(tileMap[row * 30 + col] & 7) == 0)
				return -1;
			cursorTimers[cursor] = 0;
			blockers[cursor] = 0;
			blockers[cursor] &= ~(0xff << 4);
			blockers[cursor] &= ~(0xff << 12);
			blockers[cursor] &= ~(0x3 << 1);
			blockers[cursor] |= (0 << 1);
			if (type == 1)
				blockers[cursor] |= (1 << 20);
			blockers[cursor] |= 1;
			activeCount2++;
		}
		catch (Exception e)
		{
		}
		return cursor;
	}

}
