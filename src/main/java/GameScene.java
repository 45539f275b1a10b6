import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Static game scene state, resource loading and the helpers that pick the next special slot.
public final class GameScene {
	private static Backdrop stage;

	private static StringTable hud;

	private static Actor player;

	private static GameState gameState;

	private static Random random = new Random();

	private static int screenWidth;

	private static int screenHeight;

	public static int groundLevel = 80;

	private static int inputLock;

	private static int levelIndex2;

	private static int highScore;

	private static int level;

	private static int maxIndex;

	private static int lives;

	/**
	 * Steps as (dx, dy) pairs in the order up, down, left, right, with y growing downwards.
	 */
	private static final byte DIRECTIONS[][] = { {0, -1}, {0, 1}, {-1, 0}, {1, 0} };

	private static final byte spriteData[][] = new byte[2][100];

	private static final byte frameBuffers[][] = new byte[2][100];

	private static byte lastKey2 = (byte)-1;

	private static byte musicTrack = (byte)-1;

	private static byte lastKey3 = (byte)-1;

	private static Image backImage;

	private static Image bgImage;

	private static Image itemsImage;

	private static Image backdrop;

	private static Sprite animSprite;

	private static Sprite bombSprite;

	private static Sprite itemSprite;

	private static Sprite bulletSprite;

	private static Sprite effectSprite;

	private static Sprite coinSprite;

	private static Sprite carLayer;

	private static Sprite effectSprite2;

	private static final Sprite cursorSprite = new Sprite();

	private static Image[] frames;

	private static Sprite[] sprites;

	private static byte[] spriteIndex;

	private static Image bossImage = null;

	private static Image bigItemImage = null;

	private static Sprite activeSprite = null;

	private static Image bigEffectImage = null;

	private static Image buttonImage = null;

	private static int viewX;

	private static int counter;

	private static int areaWidth;

	private static int areaHeight;

	public static final byte tileMap[] = new byte[831];

	public static Image backBuffer = null;

	public static Graphics bufferGraphics;

	private static byte cheatPending;

	private static byte levelCursor;

	private static byte lastRenderedRow;

	private static byte moveFlag;

	private static byte redrawFooter;

	private static byte medalIndex = (byte)-1;

	private static int bonusPoints = 0;

	private static int pendingType = -1;

	private static byte startLevel = (byte)0;

	private static byte fastMode = (byte)0;

	private static byte attackState = (byte)0;

	private static byte clearFlag = (byte)0;

	private static byte hitState = (byte)0;

	private static byte levelDone = (byte)0;

	private static byte phase = (byte)0;

	private static byte moveFlag2 = (byte)1;

	private static byte gameState2 = (byte)0;

	private static byte lastLevel = (byte)-2;

	private static final byte timersLevel1[] = new byte[100];

	private static final byte timersLevel2[] = new byte[100];

	private static final byte stageRows[] = new byte[100];

	private static final byte spawnDelays[] = new byte[100];

	private static byte pendingPhase;

	private static int lastValue;

	private static int timers[] = new int[15];

	private static int extroStep = 0;

	private static final Sprite extroAnimator = new Sprite();

	private static boolean needsRedraw = false;

	private static boolean keyHandled = false;

	private static boolean showSideTitles = false;

	private static boolean showScroll = false;

	private static int scrollState = 0;

	private static int finishedRows = 0;

	private static int scrollOffset = 0;

	private static int playerX;

	private static int playerY;

	private static int anchorY;

	private static int anchorX;

	private static byte direction = (byte)0;

	private static byte direction2 = (byte)0;

	private static int moveTimer;

	private static int dirX;

	private static int dirY;

	private static int cameraX;

	private static int cameraY;

	private static byte attackTimer = (byte)0;

	private static boolean attacking = false;

	private static final byte idleLeftFrames[] = { 0, 0, (byte)0, (byte)2, (byte)2 };

	private static final byte idleRightFrames[] = { 5, 5, (byte)5, (byte)7, (byte)7 };

	private static final byte walkLeftFrames[] = { 1, 2, (byte)3, (byte)4 };

	private static final byte walkRightFrames[] = { 6, 7, (byte)8, (byte)9 };

	private static final byte jumpLeftFrames[] = { 10, 11 };

	private static final byte jumpRightFrames[] = { 14, 15 };

	private static final byte fallLeftFrames[] = { 12, 13 };

	private static final byte fallRightFrames[] = { 16, 17 };

	private static final byte deathFrames[] = {
		22, 23, (byte)24, (byte)25, 22, (byte)23, 24, (byte)25, 22,
		23, (byte)24, (byte)25, (byte)26, (byte)27, (byte)28, (byte)29, 26,
		27, (byte)28, (byte)29, (byte)26, (byte)27, (byte)28, (byte)29
	};

	private static final byte walkFrames[] = { 34, 35 };

	private static final byte attackLeftFrames[] = { 18, 18 };

	private static final byte attackRightFrames[] = { 19, 19 };

	private static final byte castFrames[] = { 0, 1, (byte)2, (byte)3 };

	private static final byte coinFrames[] = { 0, 0, (byte)6, (byte)6, 1, 1, (byte)7, (byte)7, 2, 2, (byte)8, (byte)8, 5, 5, (byte)11, (byte)11 };

	private static final byte stepFramesA[] = { 13, 16, (byte)19 };

	private static final byte animFrames[] = { 14, 17, (byte)20 };

	private static final byte animFrames2[] = { 21, 22, (byte)23, (byte)24, 23, 24 };

	private static final byte hitFrames[] = { 1, 8, (byte)8, (byte)8, 1, 1, (byte)1, (byte)1, 1, 1 };

	private static final byte frameTable[][] = { 
		{ 12, 15, (byte)18 }, { 25, 25, 26, 26, 27, 27, 26, 26, 25, 25, 26, 26, 27, 27, 26, 26, 25, 25, 26, 26, 27, 27, 26, 26 }, { 31, 31, 32, 32, 33, 33, 32, 32, 31, 31, 32, 32, 33, 33, 32, 32, 31, 31, 32, 32, 33, 33, 32, 32 }, { 28, 28, 29, 29, 30, 30, 29, 29, 28, 28, 29, 29, 30, 30, 29, 29, 28, 28, 29, 29, 30, 30, 29, 29 }, { 34 },
		{ 35 }, { 36 }, { 37 }, { 38 }, { 39 }
	};

	private static final byte CHOICE_ORDER[] = { 0, 1, (byte)2 };

	private static final byte ROUND_ORDER[] = { 2, 3, (byte)4 };

	private static final byte jumpFrames[] = { 1, 2 };

	/**
	 * Holds 30 particles, the count set up by the loop in loadResources.
	 */
	private static int particleX[] = new int[30];

	private static int particleY[] = new int[30];

	private static int particleState2[] = new int[30];

	private static final int particleDx[] = { 
		0, 0, 2, 2, 4, 4, 2, 2, 0, 0, (int)-2, -2, (int)-4, -4, (int)-2, -2
	};

	private static final int particleDy[] = { -2, -4, (int)-6, -4, (int)-2 };

	private static final int scaleSteps[] = { 128, 160, 192, 224, 256, 288 };

	private static final int scaleStepsY[] = { 96, 96, 96, 96, 96, 96 };

	private static byte maxVisible;

	private static int freeSlots[];

	private static int enemyX[];

	private static int enemyY[];

	private static int prevX[];

	private static int prevY2[];

	private static int entityParam[];

	private static int entityFlags[];

	private static final byte bubbleTable[] = new byte[100];

	private static final int enemyGroup0[] = new int[10];

	private static final int enemyGroup1[] = new int[10];

	private static final int enemyGroup2[] = new int[10];

	private static final int enemyGroup3[] = new int[10];

	private static final int enemyGroup4[] = new int[10];

	private static final int enemyGroup5[] = new int[10];

	private static final byte frameOffsets[] = { 0, 4, 4, 4, 2, 2, 2, 2, 4, 0 };

	private static final byte delays[] = { 0, 4, 4, 4, 2, 2, 2, 2, 4, 2 };

	private static final byte laneOffsets[] = { 0, 2, 4 };

	private static final byte ANIM_FRAMES[] = { 
		8, 9, (byte)10, (byte)11, 12, 13, (byte)10, (byte)11, 12, 13, (byte)14, (byte)15, 16, 17, (byte)18, (byte)19, 20, 21, (byte)18, (byte)19, 20,
		21, (byte)22, (byte)23
	};

	private static final byte ROUND_VALUES[] = { 
		39, 38, (byte)37, (byte)36, 35, 34, (byte)37, (byte)36, 35, 34, (byte)33, (byte)32, 31, 30, (byte)29, (byte)28, 27, 26, (byte)29, (byte)28, 27,
		26, (byte)25, (byte)24
	};

	private static final byte upFrames[] = { 
		4, 5, (byte)6, (byte)7, (byte)8, (byte)9, (byte)10, (byte)11, 12, 13, (byte)14, (byte)15, 16, 17, (byte)18, (byte)19
	};

	private static final byte downFrames[] = { 
		35, 34, (byte)33, (byte)32, (byte)31, (byte)30, (byte)29, (byte)28, 27, 26, (byte)25, (byte)24, 23, 22, (byte)21, (byte)20
	};

	private static final byte pathSteps[][] = { 
		{ 2, 3 }, { 15, 14, 13, 12, 11, 10, 9, 8 }, { 47, 46, 45, 44, 43, 42, 41, 40 }, { 15, 14, 13, 12, 11, 10, 9, 8 }, { 0, 1, (byte)2, (byte)3 }, { 39, 38, (byte)37, (byte)36 }, { 7, 6, (byte)5, (byte)4 }, { 0, 1, (byte)2, (byte)3 }, { 15, 14, 13, 12, 11, 10, 9, 8 }, { 2, 3 }
	};

	private static final byte bossSteps[][] = { 
		{ 0, 1 }, { 0, 1, (byte)2, (byte)3, 4, 5, (byte)6, (byte)7 }, { 0, 1, (byte)2, (byte)3, 4, 5, (byte)6, (byte)7 }, { 0, 1, (byte)2, (byte)3, 4, 5, (byte)6, (byte)7 }, { 0, 1, (byte)2, (byte)3 }, { 0, 1, (byte)2, (byte)3 }, { 0, 1, (byte)2, (byte)3 }, { 0, 1, (byte)2, (byte)3 }, { 0, 1, (byte)2, (byte)3, 4, 5, (byte)6, (byte)7 }, { 0, 1 }
	};

	private static final byte slideSteps[][] = { 
		{ 6, 6, (byte)5, (byte)5, 4, 4 }, { 16, 16, (byte)17, (byte)17 }, { 48, 48, (byte)49, (byte)49 }, { 16, 16, (byte)17, (byte)17 }, { 4, 4, (byte)5, (byte)5 }, { 40, 40, (byte)41, (byte)41 }, { 8, 8, (byte)9, (byte)9 }, { 4, 4, (byte)5, (byte)5 }, { 16, 16, (byte)17, (byte)17 }, { 6, 6, (byte)5, (byte)5, 4, 4 }
	};

	private static final byte slideFrames[][] = { 
		{ 0, 0, (byte)0, (byte)0, 0, (byte)0, 0, (byte)0, (byte)0, 0, (byte)0, (byte)0 }, { 18, 19, (byte)20, (byte)21, 22, (byte)23 }, { 50, 51, (byte)52, (byte)53, 54, (byte)55 }, { 18, 19, (byte)20, (byte)21, 22, (byte)23 }, { 6, 7, (byte)8, (byte)9, 10, (byte)11 }, { 42, 43, (byte)44, (byte)45, 46, (byte)47 }, { 10, 11, (byte)12, (byte)13, 14, (byte)15 }, { 6, 7, (byte)8, (byte)9, 10, (byte)11 }, { 18, 19, (byte)20, (byte)21, 22, (byte)23 }, { 0, 0, (byte)0, (byte)0, 0, (byte)0, 0, (byte)0, (byte)0, 0, (byte)0, (byte)0 }
	};

	private static int trackX[];

	private static int baseX[];

	private static int baseY[];

	private static int prevX2[];

	private static int prevY[];

	private static int speedX[];

	private static int delayTimer[];

	private static int accumX[];

	private static int accumY[];

	private static int animState[];

	private static int effectId[];

	private static int currentIndex;

	private static int dropDelay;

	private static int flashTimer;

	private static int blockFlags[];

	private static byte coinCursor;

	private static final byte slotSequence[] = { 0, 1, (byte)2, (byte)3, 4, 5, (byte)6, (byte)7, (byte)8 };

	private static byte aliveCountByte = (byte)0;

	private static int bossHealth;

	private static boolean bossActive;

	private static boolean bossStunned;

	private static boolean bonusMode;

	private static boolean bossVisible;

	private static int activeBoss;

	private static int rightDoorSlot;

	private static int bossId;

	private static int accumX2;

	private static int accumY2;

	private static int bossLimitX;

	private static int bossLimitY;

	private static int bossDirX;

	private static int bossDirY;

	private static int bubbleFreeList[];

	private static int bubbleX[];

	private static int bubbleY[];

	private static int bubbleVx[];

	private static int bubbleVy[];

	private static int bubbleColor[];

	private static int bubbleState[];

	private static int bubbleRow[];

	private static int bubbleCol[];

	private static final byte ATTACK_FRAMES[] = { 8, 7, (byte)6 };

	private static final byte rightFrameIds[] = { 10, 11, (byte)12 };

	private static final byte BLINK_FRAMES[] = { 2, 3, (byte)4 };

	private static final byte DEATH_FRAMES[] = { 22, 23, (byte)22, (byte)23 };

	private static final byte FALL_FRAMES[] = { 24, 25, (byte)26, (byte)27, 28, (byte)29 };

	private static final byte cellFrameSets[][] = { 
		{ 5 }, { 5 }, { 15, 16, (byte)17, (byte)18 }, { 19, 20, (byte)21 }, { 9, 14 }, { 0, 0, (byte)1, (byte)1 }, { 15, 16, (byte)17, (byte)18 }
	};

	private static final byte altCellSets[][] = { 
		{ 13 }, { 13 }, { 15, 16, (byte)17, (byte)18 }, { 19, 20, (byte)21 }, { 9, 14 }, { 0, 0, (byte)1, (byte)1 }, { 15, 16, (byte)17, (byte)18 }
	};

	private static int orderTable[];

	private static byte activeCount;

	private static final int SPEED_TABLE[][] = { { 30000, 20000, 24000, 24000, 0, 8000 }, { 30000, 20000, 24000, 24000, 0, 12000 } };

	private static final int ACCEL_TABLE[][] = { { 0, 0, 0, 0, 8000, 0 }, { 0, 0, 0, 0, 12000, 0 } };

	private static final byte boltFrames[] = { (byte)100, (byte)100, (byte)101, (byte)101, (byte)102, (byte)102 };

	private static int cellIndex[];

	private static int bulletX[];

	private static int bulletY[];

	private static int bulletStartX[];

	private static int bulletStartY[];

	// Low 16 bits hold the current count, high 16 bits the cap.
	private static int specialValues[] = new int[29];

	private static int itemFlags = 0;

	/**
	 * Priority per slot for claimSlot. A higher value wins, and on a tie the slot offered first is
	 * kept.
	 */
	private static byte specialFlags[] = new byte[29];

	/**
	 * Slot picked by rebuildOrder, or -1 when none is picked.
	 */
	private static int levelIndex = -1;

	private static int bulletFlags[];

	private static int bulletTimers[];

	private static byte cellCursor;

	private static final int indexRow[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };

	private static final int valueRow[] = { 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };

	private static final int thresholdRow[] = { 1, 4, 7, 10, 13, 16, 19, 22, 25, 28, 32, 35, 38, 41, 44, 47 };

	private static final int altRow[] = { 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36 };

	private static boolean bonusActive;

	private static int moveAccum;

	private static int pathTurn;

	private static int bonusPos[];

	private static final int spawnColumns[] = { 8, 10, 12, 14, 16, 18, 20 };

	private static int spawnIndex = 0;

	private static byte turnTable[][] = { 
		{ 0, 0, (byte)9 }, { 0, 0, (byte)8 }, { 6, 7, (byte)1 }
	};

	private static byte edgeFrames[][] = { { 3, 2, (byte)4 }, { 2, 3, (byte)5 } };

	private static byte directionOffsets[][] = { { 1, 0 }, { -1, 0 }, { 0, (int)1 } };

	private static int blockers[];

	private static int blockerX[];

	private static int blockerY[];

	private static int cursorTimers[];

	private static int cursorFree[];

	private static int activeCount2;

	private static final byte singleFrame[] = { 0 };

	private static final byte shootFrames[] = { 1, 2, 4, 6 };

	private static final byte pulseFrames[] = { 0, 0, 1, 1 };

	private static final int panelBaseX[] = { 0, 64, 192 };

	private static final int panelBaseY[] = { 114, 114, 0 };

	private static final int panelWidths[] = { 64, 96, 192 };

	private static final int panelHeights[] = { 64, 96, 192 };

	private static final byte frameSeqA[] = { 2, 2, 2, 2, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0 };

	private static final byte DRIFT_TABLE[] = { 
		0, -4, 4, (byte)-8, 8, (byte)-12, 12, (byte)-12, 12, -8,
		8, (byte)-4, 4, 0
	};

	private static final int frameOffsetX[] = { 0, 64, 128 };

	private static final int frameOffsetY[] = { 0, 0, 0 };

	private static final int scrollSpeeds[] = { 60000, 45000, 30000 };

	private static final int scrollFactors[] = { 29334, 44000, 58666 };

	private static int panelX;

	private static int panelY;

	private static int scrollAccX;

	private static int scrollAccY;

	private static Image backdropImage;

	private static final Sprite buttonSprite = new Sprite();

	private static int hudXOffsets[] = { 0, 0, 118 };

	private static int hudYOffsets[] = { 48, 16, 48 };

	private static int levelOffsets[][] = { 
		{ 0, 10, 20, 32, 44, 56, 68, 80, 94, 106 }, { 0, 20, 40, 64, 88, 112, 136, 160, 188, 212 }, { 0, 16, 32, 48, 64, 80, 96, 112, 128, 144 }
	};

	private static int rowWidths[][] = { 
		{ 10, 10, 12, 12, 12, 12, 12, 14, 12, 12 }, { 20, 20, 24, 24, 24, 24, 24, 28, 24, 24 }, { 16, 16, 16, 16, 16, 16, 16, 16, 16, 16 }
	};

	private static int rowHeights[][] = { 
		{ 16, 16, 16, 16, 16, 16, 16, 16, 16, 16 }, { 32, 32, 32, 32, 32, 32, 32, 32, 32, 32 }, { 16, 16, 16, 16, 16, 16, 16, 16, 16, 16 }
	};

	private static int inputBlockCount = 0;

	private static int aliveTotal = 0;

	private static int inventoryBits;

	private static int levelCounts[] = new int[2];

	private static int inventorySlots[] = { 4, 5, 6, 7, 8, 9 };

	private static int pickOrder[] = { 0, 1, 2, 3, 4, 5, 2, 0, 4, 1, 5, 3, 1, 0, 2, 4 };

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

	/**
	 * Ten default names used by initScores, one per table entry, in table order.
	 */
	private static final String playerNames[] = { 
		"J.D", "P.Q", "L.S", "T.W", "C.V", "S.Z", "W.P", "Q.L.", "V.C", "Z.J"
	};

	private static final int stageColors[] = { 
		20, 21, 15, 19, 34, 33, 69, 68, 67, 66,
		65
	};

	private static int floorY = 0;

	private static byte backgroundData[];

	private static boolean levelReady;

	private static boolean initialized;

	private static byte lastDirection = (byte)-1;

	private static final int scoreThresholds[] = { 
		10000, 50000, 100000, 250000, 500000, 750000, 1000000, 9999999
	};

	private static int thresholdIndex = 0;

	private static final byte cheatCodes[][] = { 
		{ 55, 51, 52, 54, 50, 55 }, { 50, 55, 50, 52, 54 }, { 54, 50, 51, 52, 54, 51 }, { 50, 52, 51, 51, 55, 55 }
	};

	/**
	 * One-shot override for rebuildOrder, reset to -1 as soon as it is used.
	 */
	private static int selectedLevel = -1;

	private static int cheatState;

	private static boolean cheatInvincible = false;

	private static boolean cheatSkipLevel = false;

	private static int cheatCounter = 0;

	private static final byte keyHistory[] = new byte[6];

	private static byte cheatMark;

	private static final int digitKeys[] = { 
		48, 49, 50, 51, 52, 53, 54, 55, 56, 57
	};

	private static boolean anyKeyPressed = false;

	private static boolean keyLocked = false;

	private static boolean menuFirstDraw = false;

	private static boolean repaintNeeded = false;

	public static final int candidateCells[] = new int[9];

	private static boolean forceOverlay = false;

	private static boolean busy = false;

	private static int particleHead = 0;

	private static int stateTimer = 0;

	private static int queue[] = new int[17];

	private static final int effectIds[] = { 71, 72, 73, 74, 75, 76, 77 };

	private static final int angleTable[] = { 
		-14000, (int)-10000, (int)-4000, (int)-2000, (int)-2000, 0, 0, 0, 2000, 2000,
		4000, 10000, 14000
	};

	private static boolean pointerDown = false;

	private static int spiralRadii[] = null;

	private static int spiralHeights[] = null;

	private static int particleState[] = null;

	private static int particleFracX[] = null;

	private static int particleFracY[] = null;

	private static int particleDX[] = null;

	private static int particleDY[] = null;

	private static int maxRadiusSq = 0;

	private static int particlePhase = 0;

	private static int lastTick = 0;

	private static long startTimeMillis = 0L;

	private static String bonusLine = null;

	private static String roundLine = null;

	private static String colorLine = null;

	private static String prizeLine = null;

	private static String bannerText = null;

	private static byte tileData[];

	private static byte altTileData[] = null;

	private static Image tileSetImage;

	private static int flashIndex;

	private static int textY;

	private static int lineHeight;

	private static byte pausedFlag = (byte)-1;

	private static byte lastRenderedRowB = (byte)-1;

	private static byte moveFlagB = (byte)1;

	private static byte hasNextLevel = (byte)1;

	private static int lineSpacing;

	private static byte textAlign;

	private static int focusRow = 0;

	private static int pendingLevel = 0;

	private static int scrollDirection = 0;

	private static boolean showHint = true;

	private static final int frameIds[] = { 17, 15, 16, 19, 63, 64, 65, 68 };

	private static final int SCORE_VALUES[] = { 15, 68, 19, 65, 16, 64, 63, 17 };

	private static final byte spriteIndex2[] = new byte[100];

	private static final byte bubbleSlots[] = { 29, 27, (byte)31, (byte)32, 33, 34, 41, 30, 26, 21 };

	private static final int DISTANCES[] = { 100, 200, 300, 500, 1000, 2000, 3000, 0 };

	private static final byte ITEM_TYPES[] = { 
		0, 0, (byte)0, (byte)1, 1, 1, (byte)4, (byte)4, 4, (byte)6, (byte)6, 6, (byte)3, (byte)3, 3, (byte)3,
		3, (byte)3, (byte)4, (byte)4, 4, (byte)4, (byte)5, (byte)5, (byte)1, (byte)1, (byte)6, (byte)6, (byte)4
	};

	private static int animTable[][] = new int[78][4];

	private static final int DISTANCES2[] = { 
		10000, 10000, 20000, 20000, 30000, 30000, 40000, 50000, 60000, 70000,
		80000, 90000
	};

	/**
	 * Adds amount to the count in the low 16 bits of a slot and clamps it to the cap in the high
	 * 16 bits, leaving the cap as it was. For example, a slot holding cap 5 and count 3
	 * (0x00050003) plus 4 gives 7, which is clamped to 5, so the slot becomes 0x00050005.
	 */
	private static void addCapped(int amount, int slot) {
		if ((amount = (GameScene.specialValues[slot] & 65535) + amount) > (GameScene.specialValues[slot] >> 16 & 65535)) {
			amount = GameScene.specialValues[slot] >> 16 & 65535;
		}

		// The count is cleared and then ORed back in. A non-negative result never exceeds the cap,
		// so it fits in 16 bits and does not touch the cap bits.
		GameScene.specialValues[slot] &= -65536;
		GameScene.specialValues[slot] |= amount;
	}

	/**
	 * Picks the next slot into levelIndex, or leaves it at -1 when none qualifies. A pending
	 * selectedLevel wins outright and is consumed, so it affects only one rebuild. Otherwise each
	 * slot whose count has reached its cap is offered to claimSlot, and the one with the highest
	 * specialFlags entry is kept.
	 */
	private static void rebuildOrder() {
		levelIndex = -1;
		int i;
		int j;
		if (selectedLevel >= 0) {
			levelIndex = selectedLevel;
			selectedLevel = -1;
			return;
		} else {
			for (i = 0; i < GameScene.specialValues.length; ++i)
				if (i == 3) {
					// the count in slot 3 unlocks slots 3 to 5 at its cap, cap + 1 and cap + 2
					j = GameScene.specialValues[3] & 65535;
					// The highest threshold is tried first, so on equal priority slot 5 beats 4
					// and 4 beats 3.
					for (int k = 2; k >= 0; --k) {
						if (j >= (GameScene.specialValues[3] >> 16 & 65535) + k)
							claimSlot(3 + k);
					}
					// Together with the loop's ++i, this resumes the scan at slot 11. Slots 4 to
					// 10 are never tested through their own entries.
					i += 7;
				} else
				if ((GameScene.specialValues[i] & 65535) >= (GameScene.specialValues[i] >> 16 & 65535)) {
					claimSlot(i);
				}
		}

	}

	/**
	 * Makes slot the current pick only if its specialFlags priority is strictly higher than the
	 * current pick's, or at least 0 when nothing is picked yet. Ties keep the earlier pick, so
	 * scan order decides between equal priorities. A negative slot is refused. On success the
	 * slot's count is cleared and its cap kept. The count stays cleared even if a later slot then
	 * replaces this one as the pick.
	 */
	private static boolean claimSlot(int slot) {
		if (slot < 0)
			return false;
		if (GameScene.specialFlags[slot] > (levelIndex < 0 ? -1 : GameScene.specialFlags[levelIndex])) {
			levelIndex = slot;
			int[] values;
			// slots 3 to 5 share the counter kept in slot 3
			if (slot < 3 || slot > 5) {
				values = GameScene.specialValues;
			} else {
				values = GameScene.specialValues;
				slot = 3;
			}
			// Masking with -65536 keeps the high 16 bits, so only the count is reset.
			values[slot] &= -65536;
			return true;
		} else
			return false;
	}

	/**
	 * Requests a garbage collection and yields for 50 ms. An interrupt only ends the sleep early
	 * and is otherwise ignored.
	 */
	private static void pauseBriefly() {
		System.gc();
		try {
			Thread.sleep(50L);
		} catch (Exception ex) {}
	}

	public static void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	/**
	 * Resets the high-score table to ten default entries, highest first. The first name gets
	 * 1,000,000 and each following one 100,000 less, down to 100,000 for the tenth. The table is
	 * committed only after all ten entries are added.
	 */
	public static void initScores() {
		stage = GameScreen.backdrop;
		stage.clearScores();
		for (int i = 0; i < 10; ++i) {
			stage.addScore(playerNames[i], 1000000 - i * 100000);
		}
		stage.commitScores();
	}

	/**
	 * Fetches the shared objects from GameScreen before anything uses them, then loads sounds and
	 * sprite sheets, reporting progress 80, 90 and 100 along the way. setScreenSize must be called
	 * first with non-zero sizes. The particle setup takes random values modulo the screen width
	 * and height, which throws ArithmeticException on zero.
	 */
	public static void loadResources() {
		stage = GameScreen.backdrop;
		player = GameScreen.actor;
		hud = GameScreen.stringTable;
		gameState = GameScreen.gameState;
		GameScreen.setProgress(80);
		// loadSound's result is narrowed to a byte, so only values from -128 to 127 are kept
		// unchanged.
		lastKey2 = (byte)player.loadSound("/bbno.mid");
		musicTrack = (byte)player.loadSound("/bbhu.mid");
		lastKey3 = (byte)player.loadSound("/bbgr.mid");
		animSprite = new Sprite();
		bombSprite = new Sprite();
		itemSprite = new Sprite();
		bulletSprite = new Sprite();
		effectSprite = new Sprite();
		coinSprite = new Sprite();
		carLayer = new Sprite();
		effectSprite2 = new Sprite();
		GameScreen.setProgress(90);
		backImage = GraphicsUtil.loadImage("/dino.png");
		// Cuts 36 frames of 32 by 32 from dino.png. cursorSprite takes 4 more frames from the same
		// image, starting at 96, 96.
		animSprite.setFrames(backImage, 0, 0, 32, 32, 36);
		animSprite.setHitBox(4, 17, 24, 15);
		cursorSprite.setFrames(backImage, 96, 96, 32, 32, 4);
		// bubbles.png is loaded only on the first call and kept afterwards, while the other images
		// are reloaded on every call.
		if (bgImage == null) {
			bgImage = GraphicsUtil.loadImage("/bubbles.png");
		}

		bombSprite.setFrames(bgImage, 0, 0, 32, 32, 40);
		bombSprite.setHitBox(2, 2, 28, 28);
		bulletSprite.setFrames(bgImage, 0, 128, 64, 64, 5);
		bulletSprite.setHitBox(16, 16, 32, 48);
		backdrop = GraphicsUtil.loadImage("/projectiles.png");
		effectSprite.setFrames(backdrop, 0, 0, 32, 32, 30);
		effectSprite.setHitBox(2, 17, 28, 15);
		coinSprite.setFrames(backdrop, 0, 192, 16, 16, 7);
		carLayer.setFrames(backdrop, 112, 192, 16, 16, 10);
		backdropImage = GraphicsUtil.loadImage("/ui.png");
		buttonSprite.setFrames(backdropImage, 0, 64, 16, 20, 6);
		pendingLevel = 0;
		highScore = stage.getScore(1);
		for (int i = 0; i < 30; ++i) {
			// Particles start spread across the width, one screen height below the top. Their y
			// runs from screenHeight to 2 * screenHeight - 1.
			particleX[i] = Math.abs(random.nextInt()) % screenWidth;
			particleY[i] = screenHeight + Math.abs(random.nextInt()) % screenHeight;
			particleState2[i] = 0;
		}
		pauseBriefly();
		GameScreen.setProgress(100);
	}

}
