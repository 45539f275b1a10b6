/*
 * Runs a tile-based arcade platform game from static state: a 30-column tile map with object
 * records, a player, and pools of bubbles, enemies, shots, items and fires. The pools are parallel
 * arrays whose flag words pack several bit fields, and index stacks hand out their free slots.
 * tick advances one gameplay step in mode 0 and render draws it, while every other mode chosen by
 * setScreen (intro, round title, curtains, game over, ending) is drawn and sequenced by
 * paintPhase. The expected order is setScreenSize and loadResources, then startNewGame; the next
 * paint marks the scene initialized and the next tick runs initLayout, which allocates the pools
 * and reads the level tables. A level's map and enemies are loaded later by resetLevelState, once
 * the round title has been drawn, and most update and draw methods catch and drop exceptions.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Static game scene state, resource loading and the helpers that pick the next special slot.
public final class GameScene {
	/**
	 * Score table handle, taken from GameScreen.backdrop by initScores and loadResources;
	 * initScores rewrites it with ten default entries and loadResources reads entry 1 into
	 * highScore.
	 */
	private static Backdrop scoreStore;

	private static StringTable strings;

	/**
	 * Sound handle from GameScreen.actor; loadResources loads the three tracks through it, and
	 * pauseGame and setScreen only stop music once it has been set.
	 */
	private static Actor music;

	/**
	 * Text layout helper from GameScreen.gameState. The intro, ending and help screens clear it,
	 * add lines, lay them out with addArea, then scroll and draw it; its first, count and offset
	 * fields drive the scrolling arithmetic in paintPhase.
	 */
	private static GameState gameState;

	/**
	 * Shared generator for enemy launch speeds, timed item pools, bubble jitter and the
	 * title-screen sparkles.
	 */
	private static Random random = new Random();

	/**
	 * Set by setScreenSize, which must run before loadResources because the sparkle setup there
	 * takes a remainder by the width and height; a zero size throws ArithmeticException.
	 */
	private static int screenWidth;

	private static int screenHeight;

	public static int groundLevel = 80;

	/**
	 * Selects what tick and render do: 0 runs gameplay, 1 to 6 are the full-screen phases drawn by
	 * paintPhase, 7 waits for the first paintPhase call before initLayout, and -1 is set by
	 * initLayout so that setScreen never takes its same-mode early return.
	 */
	private static int screenMode;

	/**
	 * Capped at 9,999,999 by addScore; endGame reports 0 instead when a cheat code was used during
	 * the game.
	 */
	private static int currentScore;

	private static int highScore;

	/**
	 * Zero-based round index; the HUD shows level + 1. Level 99 is the boss round, which swaps the
	 * enemies for the boss and skips most of the per-level tables.
	 */
	private static int level;

	/**
	 * Largest level reached, raised in resetLevelState, saved as one byte by saveSelection and
	 * used as the upper bound of the level-select screen.
	 */
	private static int highestLevel;

	/**
	 * Spare lives: initLayout starts at 2, addScore and a completed letter set add one up to 6,
	 * and a death with 0 left ends the game.
	 */
	private static int lives;

	/**
	 * Unit vectors for up, down, left and right, indexed by getTileVariant (tile bits 3 and 4) to
	 * give the drift of floating bubbles in updateBubbles.
	 */
	private static final byte DIRECTIONS[][] = { {0, -1}, {0, 1}, {-1, 0}, {1, 0} };

	/**
	 * Per-level tile coordinates of the timed item: row 0 holds x and row 1 holds y, both
	 * multiplied by 16 in tick when the item appears at timers[0] 84.
	 */
	private static final byte timerItemTiles[][] = new byte[2][100];

	/**
	 * Like timerItemTiles, for the level's special item, spawned at timers[0] 144 when
	 * rebuildOrder picked one.
	 */
	private static final byte specialItemTiles[][] = new byte[2][100];

	/**
	 * Sound handles returned by music.loadSound: roundTrack plays when a round starts, hurryTrack
	 * once the hurry banner has passed, introTrack on the intro screen.
	 */
	private static byte roundTrack = -1;

	private static byte hurryTrack = -1;

	private static byte introTrack = -1;

	private static Image playerImage;

	private static Image bubblesImage;

	private static Image itemsImage;

	private static Image projectilesImage;

	private static Sprite playerSprite;

	private static Sprite bubbleSprite;

	private static Sprite itemSprite;

	private static Sprite orbitSprite;

	private static Sprite effectSprite;

	private static Sprite coinSprite;

	private static Sprite pathSprite;

	private static Sprite bannerSprite;

	/**
	 * Four 32 by 32 frames cut from playerImage at (96, 96); drawPlayer loops them 32 px above the
	 * player while playerState is 5.
	 */
	private static final Sprite castSprite = new Sprite();

	/**
	 * One image per distinct enemy type of the current level plus a last slot for the enemy9
	 * image, rebuilt in resetLevelState; sprites is parallel to it, and spriteIndex maps an enemy
	 * type 0 to 9 to its slot.
	 */
	private static Image[] enemyImages;

	private static Sprite[] sprites;

	private static byte[] spriteIndex;

	/**
	 * Boss-round and big-item images; setScreen(4) and resetLevelState drop these references, and
	 * resetLevelState loads again only the ones the new level needs.
	 */
	private static Image bossImage = null;

	private static Image bigItemsImage = null;

	private static Sprite bigItemSprite = null;

	private static Image bigEffectImage = null;

	private static Image endingImage = null;

	/**
	 * Screen position and size of the play area, set in initLayout. The world is 480 by 416
	 * pixels, so render and paintPhase scroll whenever the area is smaller.
	 */
	private static int viewX;

	private static int viewY;

	private static int areaWidth;

	private static int areaHeight;

	/**
	 * Level map: 27 rows of 30 tile bytes (810 bytes), then seven 3-byte object records (x, y,
	 * type) read by levelObjectX, levelObjectY and levelObjectType. A tile whose low 3 bits are 0
	 * is solid; bits 3 and 4 give a drift direction and bits 5 to 7 a drift speed.
	 */
	public static final byte tileMap[] = new byte[831];

	/**
	 * 480 by 416 image of the solid tiles, created once by renderMap and redrawn for each level;
	 * drawShakenImage copies the visible part of it to the screen.
	 */
	public static Image backBuffer = null;

	public static Graphics bufferGraphics;

	/**
	 * Set to 1 when the next round must load a new map; resetLevelState only reloads the level and
	 * its resources while it is 1, and then clears it.
	 */
	private static byte reloadLevel;

	/**
	 * Redraw requests for the HUD parts; render and paintPhase set all four to 1 every frame, and
	 * the draw methods clear them again.
	 */
	private static byte redrawScore;

	private static byte redrawLives;

	private static byte redrawLetters;

	private static byte redrawRound;

	/**
	 * -1, or 0 to 2 after a level-skip item (effects 3 to 5); the round title then draws item
	 * frame 74 + medalIndex on both sides of the bonus line.
	 */
	private static byte medalIndex = -1;

	/**
	 * Rounds added by the last level-skip item, 3, 5 or 7, shown on the round title.
	 */
	private static int bonusPoints = 0;

	/**
	 * Big-item index 0 to 9 set by effects 12 to 21; advanceFrame drops that big item from the top
	 * of the screen when the level ends and resets this to -1.
	 */
	private static int pendingType = -1;

	/**
	 * Level the game started on. The timed item in tick uses the special pool on that level, which
	 * also keeps it from reading the level - 1 table entries.
	 */
	private static byte startLevel = 0;

	/**
	 * fastMode, set only by effect 27, ends together with attackState when timers[6] reaches 0.
	 * attackState alone, set by effect 24, freezes enemy movement in updateGame and their frames
	 * in drawScene until resetLevelState clears it.
	 */
	private static byte fastMode = 0;

	private static byte attackState = 0;

	/**
	 * 1 after all six letter bits were collected; the round-end curtain then adds a life and
	 * clears inventoryBits, and drawInventory cycles a highlight over the letters while timers[1]
	 * counts down.
	 */
	private static byte clearFlag = 0;

	/**
	 * Enemy release bookkeeping for updateGame: releasedCount is the next enemy slot to receive
	 * bit 20, and allReleased turns 1 when every slot has it.
	 */
	private static byte allReleased = 0;

	/**
	 * Set by checkTimer when the player dies after the hurry threshold; the death handler in tick
	 * then restarts roundTrack.
	 */
	private static byte levelDone = 0;

	/**
	 * 1 while the player rides the bonus path: updatePlayer then follows bonusPos[2] instead of
	 * the controls, firing is blocked and checkTimer spares the player.
	 */
	private static byte phase = 0;

	/**
	 * 1 until the player touches the bonus path once; startPath sets it again.
	 */
	private static byte bonusPickable = 1;

	/**
	 * One-frame request from steerBubble; drawPlayer then shows the pushed pose once and clears
	 * it.
	 */
	private static byte pushedOut = 0;

	/**
	 * Level set by a level-skip item, or -2. setScreen(2) keeps it only while it is not below
	 * level, so the first round after the skip sees lastLevel == level - 1 and draws its timed
	 * item from bossPool.
	 */
	private static byte lastLevel = -2;

	/**
	 * Per-level tables from Timers.dat. timers[12] reaching timersLevel1 × 12 starts the hurry
	 * banner and (timersLevel1 + timersLevel2) × 12 brings in the chaser; stageRows × 12 is the
	 * countdown of a bubble holding an enemy, and spawnDelays is the gap in ticks between enemy
	 * releases.
	 */
	private static final byte timersLevel1[] = new byte[100];

	private static final byte timersLevel2[] = new byte[100];

	private static final byte stageRows[] = new byte[100];

	private static final byte spawnDelays[] = new byte[100];

	/**
	 * Set by setScreen and resumeGame; the first paintPhase or render call on the new screen runs
	 * its one-time setup and clears it.
	 */
	private static byte newLevelPending;

	/**
	 * timers[0] at the moment advanceFrame ended the level. At tick 84 of the next level the timed
	 * item is chosen from this, with sooner clears giving higher item numbers.
	 */
	private static int lastValue;

	/**
	 * Countdowns and counters shared by tick, paintPhase and the effects: 0 level ticks, 1
	 * end-of-level countdown, 2 screen-phase frames, 3 to 5 effect countdowns, 6 invulnerability,
	 * 7 shot ammo, 8 hero passes, 9 enemy release, 10 boss stun, 11 fire cooldown, 12 time toward
	 * the hurry banner, 13 banner hold, 14 death animation. resetLevelState sets all but index 2
	 * to -1.
	 */
	private static int timers[] = new int[15];

	private static int endingPhase = 0;

	private static final Sprite endingSprite = new Sprite();

	/**
	 * Ending and intro text state: textScrolling switches from the chest animation to the
	 * scrolling credits, hasItem and shopPending reveal pieces of extro.png, and showText hides
	 * the text area while the closing text waits.
	 */
	private static boolean textScrolling = false;

	private static boolean hasItem = false;

	private static boolean shopPending = false;

	private static boolean showText = false;

	/**
	 * Text scroll state for the intro and ending: scrollPhase steps through its wait, scroll and
	 * advance stages, scrolledLines counts advanced lines in the ending, and scrollOffset is
	 * passed to gameState.offset in pixels.
	 */
	private static int scrollPhase = 0;

	private static int scrolledLines = 0;

	private static int scrollOffset = 0;

	/**
	 * Player top-left in world pixels, within 480 by 416 apart from the vertical wrap margin.
	 */
	private static int playerX;

	private static int playerY;

	/**
	 * Player position at the start of the current updatePlayer call; findWallX and findLandingY
	 * take it as the pre-move position, and steerBubble and updateBubble use it to tell whether
	 * the player moved.
	 */
	private static int anchorY;

	private static int anchorX;

	/**
	 * 0 idle, 1 walking, 4 rising after a jump, 2 airborne after the rise, 3 falling, 5 dying;
	 * setState changes it and ignores requests once it is 5.
	 */
	private static byte playerState = 0;

	/**
	 * 0 makes fired bubbles travel toward +x and picks the *_LEFT animation tables; 1 is the
	 * opposite. Left input sets 1 and right input sets 0.
	 */
	private static byte playerSide = 0;

	/**
	 * Horizontal speed in pixels per tick: 10 on the ground, 4 while jumping or falling.
	 */
	private static int moveTimer;

	/**
	 * Per-tick velocity in pixels: dirX comes from the held direction keys and moveTimer, dirY
	 * from the jump and fall states (-24 up to 24).
	 */
	private static int dirX;

	private static int dirY;

	/**
	 * cameraX is an extra horizontal push of 10 either way for directional jumps. cameraY counts
	 * pixels risen during a jump: each upward step adds 1, and reaching 48 ends the rising state.
	 */
	private static int cameraX;

	private static int cameraY;

	/**
	 * Set to 2 when firing; drawPlayer shows one attack frame per frame while it counts down, then
	 * sets -1 and restores the pose.
	 */
	private static byte attackTimer = 0;

	/**
	 * Fire request from keyPressed, consumed by updateBubbles on the next tick.
	 */
	private static boolean attacking = false;

	private static final byte ANIM_IDLE_LEFT[] = { 0, 0, 0, 2, 2 };

	private static final byte ANIM_IDLE_RIGHT[] = { 5, 5, 5, 7, 7 };

	private static final byte ANIM_WALK_LEFT[] = { 1, 2, 3, 4 };

	private static final byte ANIM_WALK_RIGHT[] = { 6, 7, 8, 9 };

	private static final byte ANIM_JUMP_LEFT[] = { 10, 11 };

	private static final byte ANIM_JUMP_RIGHT[] = { 14, 15 };

	private static final byte ANIM_FALL_LEFT[] = { 12, 13 };

	private static final byte ANIM_FALL_RIGHT[] = { 16, 17 };

	private static final byte ANIM_DEATH[] = {
		22, 23, 24, 25, 22, 23, 24, 25, 22,
		23, 24, 25, 26, 27, 28, 29, 26,
		27, 28, 29, 26, 27, 28, 29
	};

	private static final byte walkFrames[] = { 34, 35 };

	private static final byte ANIM_ATTACK_LEFT[] = { 18, 18 };

	private static final byte ANIM_ATTACK_RIGHT[] = { 19, 19 };

	private static final byte castFrames[] = { 0, 1, 2, 3 };

	private static final byte coinFrames[] = { 0, 0, 6, 6, 1, 1, 7, 7, 2, 2, 8, 8, 5, 5, 11, 11 };

	private static final byte stepFramesA[] = { 13, 16, 19 };

	private static final byte shakeOffsets[] = { 14, 17, 20 };

	private static final byte animFrames[] = { 21, 22, 23, 24, 23, 24 };

	private static final byte hitFrames[] = { 1, 8, 8, 8, 1, 1, 1, 1, 1, 1 };

	private static final byte frameTable[][] = { 
		{ 12, 15, 18 }, { 25, 25, 26, 26, 27, 27, 26, 26, 25, 25, 26, 26, 27, 27, 26, 26, 25, 25, 26, 26, 27, 27, 26, 26 }, { 31, 31, 32, 32, 33, 33, 32, 32, 31, 31, 32, 32, 33, 33, 32, 32, 31, 31, 32, 32, 33, 33, 32, 32 }, { 28, 28, 29, 29, 30, 30, 29, 29, 28, 28, 29, 29, 30, 30, 29, 29, 28, 28, 29, 29, 30, 30, 29, 29 }, { 34 },
		{ 35 }, { 36 }, { 37 }, { 38 }, { 39 }
	};

	private static final byte CHOICE_ORDER[] = { 0, 1, 2 };

	private static final byte ROUND_ORDER[] = { 2, 3, 4 };

	private static final byte orbitFrames[] = { 1, 2 };

	private static int particleX[] = new int[30];

	private static int particleY[] = new int[30];

	private static int particleState[] = new int[30];

	private static final int particleDx[] = { 
		0, 0, 2, 2, 4, 4, 2, 2, 0, 0, -2, -2, -4, -4, -2, -2
	};

	private static final int particleDy[] = { -2, -4, -6, -4, -2 };

	private static final int scaleSteps[] = { 128, 160, 192, 224, 256, 288 };

	private static final int scaleStepsY[] = { 96, 96, 96, 96, 96, 96 };

	private static byte activeBubbles;

	private static int bubbleFree[];

	private static int bubbleX[];

	private static int bubbleY[];

	private static int bubblePrevX[];

	private static int bubblePrevY[];

	private static int bubbleParam[];

	private static int bubbleFlags[];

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
		8, 9, 10, 11, 12, 13, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 18, 19, 20,
		21, 22, 23
	};

	private static final byte ROUND_VALUES[] = { 
		39, 38, 37, 36, 35, 34, 37, 36, 35, 34, 33, 32, 31, 30, 29, 28, 27, 26, 29, 28, 27,
		26, 25, 24
	};

	private static final byte upFrames[] = { 
		4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19
	};

	private static final byte downFrames[] = { 
		35, 34, 33, 32, 31, 30, 29, 28, 27, 26, 25, 24, 23, 22, 21, 20
	};

	private static final byte pathSteps[][] = { 
		{ 2, 3 }, { 15, 14, 13, 12, 11, 10, 9, 8 }, { 47, 46, 45, 44, 43, 42, 41, 40 }, { 15, 14, 13, 12, 11, 10, 9, 8 }, { 0, 1, 2, 3 }, { 39, 38, 37, 36 }, { 7, 6, 5, 4 }, { 0, 1, 2, 3 }, { 15, 14, 13, 12, 11, 10, 9, 8 }, { 2, 3 }
	};

	private static final byte bossSteps[][] = { 
		{ 0, 1 }, { 0, 1, 2, 3, 4, 5, 6, 7 }, { 0, 1, 2, 3, 4, 5, 6, 7 }, { 0, 1, 2, 3, 4, 5, 6, 7 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3, 4, 5, 6, 7 }, { 0, 1 }
	};

	private static final byte cycleFrames[][] = { 
		{ 6, 6, 5, 5, 4, 4 }, { 16, 16, 17, 17 }, { 48, 48, 49, 49 }, { 16, 16, 17, 17 }, { 4, 4, 5, 5 }, { 40, 40, 41, 41 }, { 8, 8, 9, 9 }, { 4, 4, 5, 5 }, { 16, 16, 17, 17 }, { 6, 6, 5, 5, 4, 4 }
	};

	private static final byte slideFrames[][] = { 
		{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 18, 19, 20, 21, 22, 23 }, { 50, 51, 52, 53, 54, 55 }, { 18, 19, 20, 21, 22, 23 }, { 6, 7, 8, 9, 10, 11 }, { 42, 43, 44, 45, 46, 47 }, { 10, 11, 12, 13, 14, 15 }, { 6, 7, 8, 9, 10, 11 }, { 18, 19, 20, 21, 22, 23 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }
	};

	private static int enemyFree[];

	private static int enemyX[];

	private static int enemyY[];

	private static int enemyPrevX[];

	private static int enemyPrevY[];

	private static int speedX[];

	private static int speedY[];

	private static int accumX[];

	private static int accumY[];

	private static int animState[];

	private static int effectId[];

	private static int currentIndex;

	private static int dropDelay;

	private static int flashTimer;

	private static int enemyFlags[];

	private static byte coinCursor;

	private static final byte enemyTypeMap[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };

	private static byte releasedCount = 0;

	private static int bossHealth;

	private static boolean bossActive;

	private static boolean bossStunned;

	private static boolean bonusMode;

	private static boolean bossVisible;

	private static int activeBoss;

	private static int rightDoorSlot;

	private static int bossId;

	private static int bossAccumX;

	private static int bossAccumY;

	private static int bossLimitX;

	private static int bossLimitY;

	private static int bossDirX;

	private static int bossDirY;

	private static int shotFree[];

	private static int shotX[];

	private static int shotY[];

	private static int shotVx[];

	private static int shotVy[];

	private static int shotDir[];

	private static int shotState[];

	private static int shotRow[];

	private static int shotCol[];

	private static final byte ATTACK_FRAMES[] = { 8, 7, 6 };

	private static final byte rightFrameIds[] = { 10, 11, 12 };

	private static final byte BLINK_FRAMES[] = { 2, 3, 4 };

	private static final byte DEATH_FRAMES[] = { 22, 23, 22, 23 };

	private static final byte FALL_FRAMES[] = { 24, 25, 26, 27, 28, 29 };

	private static final byte tileFrames[][] = { 
		{ 5 }, { 5 }, { 15, 16, 17, 18 }, { 19, 20, 21 }, { 9, 14 }, { 0, 0, 1, 1 }, { 15, 16, 17, 18 }
	};

	private static final byte altTileFrames[][] = { 
		{ 13 }, { 13 }, { 15, 16, 17, 18 }, { 19, 20, 21 }, { 9, 14 }, { 0, 0, 1, 1 }, { 15, 16, 17, 18 }
	};

	private static int shotFlags[];

	private static byte activeShots;

	private static final int SPEED_TABLE[][] = { { 30000, 20000, 24000, 24000, 0, 8000 }, { 30000, 20000, 24000, 24000, 0, 12000 } };

	private static final int ACCEL_TABLE[][] = { { 0, 0, 0, 0, 8000, 0 }, { 0, 0, 0, 0, 12000, 0 } };

	private static final byte boltFrames[] = { 100, 100, 101, 101, 102, 102 };

	private static int itemFree[];

	private static int itemX[];

	private static int itemY[];

	private static int itemStartX[];

	private static int itemStartY[];

	// Low 16 bits hold the current count, high 16 bits the cap.
	private static int specialValues[] = new int[29];

	private static int powerUps = 0;

	private static byte specialFlags[] = new byte[29];

	private static int levelIndex = -1;

	private static int itemFlags[];

	private static int itemTimers[];

	private static byte activeItems;

	private static final int normalPool[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };

	private static final int elitePool[] = { 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };

	private static final int bossPool[] = { 1, 4, 7, 10, 13, 16, 19, 22, 25, 28, 32, 35, 38, 41, 44, 47 };

	private static final int specialPool[] = { 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36 };

	private static boolean bonusActive;

	private static int bonusProgress;

	private static int bonusTurnIndex;

	private static int bonusPos[];

	private static final int spawnColumns[] = { 8, 10, 12, 14, 16, 18, 20 };

	private static int spawnIndex = 0;

	private static byte cellFrames[][] = { 
		{ 0, 0, 9 }, { 0, 0, 8 }, { 6, 7, 1 }
	};

	private static byte edgeFrames[][] = { { 3, 2, 4 }, { 2, 3, 5 } };

	private static byte directionOffsets[][] = { { 1, 0 }, { -1, 0 }, { 0, 1 } };

	private static int fires[];

	private static int fireX[];

	private static int fireY[];

	private static int fireTimers[];

	private static int fireFree[];

	private static int fireCount;

	private static final byte singleFrame[] = { 0 };

	private static final byte shakeFrames[] = { 1, 2, 4, 6 };

	private static final byte pulseFrames[] = { 0, 0, 1, 1 };

	private static final int panelBaseX[] = { 0, 64, 192 };

	private static final int panelBaseY[] = { 114, 114, 0 };

	private static final int panelWidths[] = { 64, 96, 192 };

	private static final int panelHeights[] = { 64, 96, 192 };

	private static final byte SWAY_TABLE[] = { 2, 2, 2, 2, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0 };

	private static final byte DRIFT_TABLE[] = { 
		0, -4, 4, -8, 8, -12, 12, -12, 12, -8,
		8, -4, 4, 0
	};

	private static final int frameOffsetX[] = { 0, 64, 128 };

	private static final int frameOffsetY[] = { 0, 0, 0 };

	private static final int scrollSpeeds[] = { 60000, 45000, 30000 };

	private static final int scrollFactors[] = { 29334, 44000, 58666 };

	private static int panelX;

	private static int panelY;

	private static int scrollAccX;

	private static int scrollAccY;

	private static Image uiImage;

	private static final Sprite buttonSprite = new Sprite();

	private static int hudXOffsets[] = { 0, 0, 118 };

	private static int hudYOffsets[] = { 48, 16, 48 };

	private static int digitOffsets[][] = { 
		{ 0, 10, 20, 32, 44, 56, 68, 80, 94, 106 }, { 0, 20, 40, 64, 88, 112, 136, 160, 188, 212 }, { 0, 16, 32, 48, 64, 80, 96, 112, 128, 144 }
	};

	private static int digitWidth[][] = { 
		{ 10, 10, 12, 12, 12, 12, 12, 14, 12, 12 }, { 20, 20, 24, 24, 24, 24, 24, 28, 24, 24 }, { 16, 16, 16, 16, 16, 16, 16, 16, 16, 16 }
	};

	private static int digitHeight[][] = { 
		{ 16, 16, 16, 16, 16, 16, 16, 16, 16, 16 }, { 32, 32, 32, 32, 32, 32, 32, 32, 32, 32 }, { 16, 16, 16, 16, 16, 16, 16, 16, 16, 16 }
	};

	private static int bannerPhase = 0;

	private static int bannerStep = 0;

	private static int inventoryBits;

	private static int levelCounts[] = new int[2];

	private static int inventorySlots[] = { 4, 5, 6, 7, 8, 9 };

	private static int slotOrder[] = { 0, 1, 2, 3, 4, 5, 2, 0, 4, 1, 5, 3, 1, 0, 2, 4 };

	private static int hudLeft;

	private static int hudTop;

	private static int scoreLabelX;

	private static int scoreLabelY;

	private static int scoreX;

	private static int scoreY;

	private static int highLabelX;

	private static int highLabelY;

	private static int highScoreX;

	private static int highScoreY;

	private static int roundLabelX;

	private static int roundLabelY;

	private static int roundX;

	private static int roundY;

	private static int lettersX;

	private static int lettersY;

	private static int livesX;

	private static int livesY;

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

	private static byte currentTrack = -1;

	private static final int scoreThresholds[] = { 
		10000, 50000, 100000, 250000, 500000, 750000, 1000000, 9999999
	};

	private static int thresholdIndex = 0;

	private static final byte keyCodeSequence[][] = { 
		{ 55, 51, 52, 54, 50, 55 }, { 50, 55, 50, 52, 54 }, { 54, 50, 51, 52, 54, 51 }, { 50, 52, 51, 51, 55, 55 }
	};

	private static int selectedLevel = -1;

	private static int cheatProgress;

	private static boolean cheatInvincible = false;

	private static boolean skipLevelCheat = false;

	private static int cheatDigitCount = 0;

	private static final byte inputHistory[] = new byte[6];

	private static byte cheated;

	private static final int DIGIT_KEYS[] = { 
		48, 49, 50, 51, 52, 53, 54, 55, 56, 57
	};

	private static boolean keyPressedFlag = false;

	private static boolean firstFrame = false;

	private static boolean titleVisible = false;

	private static boolean trustedTap = false;

	public static final int collisionCells[] = new int[9];

	private static boolean forceOverlay = false;

	private static boolean busy = false;

	private static int distanceAccum = 0;

	private static int stateTimer = 0;

	private static int queue[] = new int[17];

	private static final int effectIds[] = { 71, 72, 73, 74, 75, 76, 77 };

	private static final int angleTable[] = { 
		-14000, -10000, -4000, -2000, -2000, 0, 0, 0, 2000, 2000,
		4000, 10000, 14000
	};

	private static boolean roundReady = false;

	private static int sparkleFrameX[] = null;

	private static int sparkleFrameY[] = null;

	private static int particles[] = null;

	private static int particleFracX[] = null;

	private static int particleFracY[] = null;

	private static int sinTable[] = null;

	private static int cosTable[] = null;

	private static int radiusSq = 0;

	private static int particleIndex = 0;

	private static int particleAngle = 0;

	private static int lastTick = 0;

	private static long startTime = 0L;

	private static String topPlayer = null;

	private static String levelRank = null;

	private static String extraRank = null;

	private static String lastRank = null;

	private static String bannerText = null;

	private static byte savedFrame[];

	private static byte altFrame[] = null;

	private static Image tileSetImage;

	private static int flashIndex;

	private static int textY;

	private static int lineHeight;

	private static byte helpPage = -1;

	private static byte lastTopLine = -1;

	private static byte pageChanged = 1;

	private static byte hasNextPage = 1;

	private static int lineSpacing;

	private static byte waitShown;

	private static int focusRow = 0;

	private static int pendingLevel = 0;

	private static int scrollDirection = 0;

	private static boolean dirty = true;

	private static final int scoreTable[] = { 17, 15, 16, 19, 63, 64, 65, 68 };

	private static final int frameIds[] = { 15, 68, 19, 65, 16, 64, 63, 17 };

	private static final byte screenFood[] = new byte[100];

	private static final byte pulseIndices[] = { 29, 27, 31, 32, 33, 34, 41, 30, 26, 21 };

	private static final int SCORE_VALUES[] = { 100, 200, 300, 500, 1000, 2000, 3000, 0 };

	private static final byte ITEM_TYPES[] = { 
		0, 0, 0, 1, 1, 1, 4, 4, 4, 6, 6, 6, 3, 3, 3, 3,
		3, 3, 4, 4, 4, 4, 5, 5, 1, 1, 6, 6, 4
	};

	private static int animTable[][] = new int[78][4];

	private static final int DISTANCES[] = { 
		10000, 10000, 20000, 20000, 30000, 30000, 40000, 50000, 60000, 70000,
		80000, 90000
	};

	private static void addCapped(int amount, int slot) {
		if ((amount = (GameScene.specialValues[slot] & 65535) + amount) > (GameScene.specialValues[slot] >> 16 & 65535)) {
			amount = GameScene.specialValues[slot] >> 16 & 65535;
		}

		GameScene.specialValues[slot] &= -65536;
		GameScene.specialValues[slot] |= amount;
	}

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
					for (int k = 2; k >= 0; --k) {
						if (j >= (GameScene.specialValues[3] >> 16 & 65535) + k)
							claimSlot(3 + k);
					}
					i += 7;
				} else
				if ((GameScene.specialValues[i] & 65535) >= (GameScene.specialValues[i] >> 16 & 65535)) {
					claimSlot(i);
				}
		}

	}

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
			values[slot] &= -65536;
			return true;
		} else
			return false;
	}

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

	public static void initScores() {
		scoreStore = GameScreen.backdrop;
		scoreStore.clearScores();
		for (int i = 0; i < 10; ++i) {
			scoreStore.addScore(playerNames[i], 1000000 - i * 100000);
		}
		scoreStore.commitScores();
	}

	public static void loadResources() {
		scoreStore = GameScreen.backdrop;
		music = GameScreen.actor;
		strings = GameScreen.stringTable;
		gameState = GameScreen.gameState;
		GameScreen.setProgress(80);
		roundTrack = (byte)music.loadSound("/bbno.mid");
		hurryTrack = (byte)music.loadSound("/bbhu.mid");
		introTrack = (byte)music.loadSound("/bbgr.mid");
		playerSprite = new Sprite();
		bubbleSprite = new Sprite();
		itemSprite = new Sprite();
		orbitSprite = new Sprite();
		effectSprite = new Sprite();
		coinSprite = new Sprite();
		pathSprite = new Sprite();
		bannerSprite = new Sprite();
		GameScreen.setProgress(90);
		playerImage = GraphicsUtil.loadImage("/dino.png");
		// Cuts 36 frames of 32 by 32 from dino.png. castSprite takes 4 more frames from the same
		// image, starting at 96, 96.
		playerSprite.setFrames(playerImage, 0, 0, 32, 32, 36);
		playerSprite.setHitBox(4, 17, 24, 15);
		castSprite.setFrames(playerImage, 96, 96, 32, 32, 4);
		if (bubblesImage == null) {
			bubblesImage = GraphicsUtil.loadImage("/bubbles.png");
		}

		bubbleSprite.setFrames(bubblesImage, 0, 0, 32, 32, 40);
		bubbleSprite.setHitBox(2, 2, 28, 28);
		orbitSprite.setFrames(bubblesImage, 0, 128, 64, 64, 5);
		orbitSprite.setHitBox(16, 16, 32, 48);
		projectilesImage = GraphicsUtil.loadImage("/projectiles.png");
		effectSprite.setFrames(projectilesImage, 0, 0, 32, 32, 30);
		effectSprite.setHitBox(2, 17, 28, 15);
		coinSprite.setFrames(projectilesImage, 0, 192, 16, 16, 7);
		pathSprite.setFrames(projectilesImage, 112, 192, 16, 16, 10);
		uiImage = GraphicsUtil.loadImage("/ui.png");
		buttonSprite.setFrames(uiImage, 0, 64, 16, 20, 6);
		pendingLevel = 0;
		highScore = scoreStore.getScore(1);
		for (int i = 0; i < 30; ++i) {
			particleX[i] = Math.abs(random.nextInt()) % screenWidth;
			particleY[i] = screenHeight + Math.abs(random.nextInt()) % screenHeight;
			particleState[i] = 0;
		}
		pauseBriefly();
		GameScreen.setProgress(100);
	}

	private static void layoutHud()
	{
		int pad = 4;
		hudLeft = viewX + pad;
		// The HUD band is the 44 px above viewY, so lettersY ends up at viewY + 16.
		hudTop = viewY - 44;
		int cellSize = digitWidth[2][0];
		scoreLabelX = hudLeft;
		scoreLabelY = (hudTop + pad);
		scoreX = scoreLabelX;
		scoreY = scoreLabelY + 18;
		int hiTextWidth = 142;
		int rightPad = 4;
		// With cellSize 16, this reserves max(78, 48) = 78 px plus 4 px padding at the right. For
		// viewX 0 and areaWidth 240, roundLabelX is 158.
		roundLabelX = viewX + areaWidth - rightPad
				- Math.max(78, 3 * cellSize);
		roundLabelY = hudTop + pad;
		roundX = roundLabelX;
		roundY = roundLabelY + 18;
		int playbarLeft = scoreLabelX + 7 * cellSize;
		int playbarRight = roundLabelX;
		// Centers the 142 px text between playbarLeft and roundLabelX. For the numbers above, that is
		// 116 + (42 - 142) / 2 = 66.
		highLabelX = scoreX + 7 * cellSize + ((playbarRight - playbarLeft) - hiTextWidth)
				/ 2;
		highLabelY = hudTop + pad;
		highScoreX = highLabelX;
		highScoreY = highLabelY + 18;
		livesX = hudLeft + 16;
		livesY = viewY + areaHeight - 16;
		lettersX = hudLeft;
		lettersY = hudTop + 44 + 16;
	}

	private static void allocateItems()
	{
		itemFree = new int[51];
		itemX = new int[50];
		itemY = new int[50];
		itemStartX = new int[50];
		itemFlags = new int[50];
		itemTimers = new int[50];
		itemStartY = new int[50];
		for (int temp = 0; temp < itemFlags.length; temp++)
			itemFlags[temp] &= ~1;
	}

	private static void allocateEnemies()
	{
		int length = 8;
		enemyX = new int[length];
		enemyY = new int[length];
		enemyPrevX = new int[length];
		enemyPrevY = new int[length];
		speedX = new int[length];
		speedY = new int[length];
		accumX = new int[length];
		accumY = new int[length];
		enemyFlags = new int[length];
		animState = new int[length];
		effectId = new int[length];
		enemyFree = new int[length + 1];
		for (int temp = 0; temp < enemyFlags.length; temp++)
			enemyFlags[temp] &= ~1;
	}

	private static void allocateShots()
	{
		int length = 20;
		shotX = new int[length];
		shotY = new int[length];
		shotVx = new int[length];
		shotVy = new int[length];
		shotDir = new int[length];
		shotState = new int[length];
		shotRow = new int[length];
		shotCol = new int[length];
		shotFlags = new int[length];
		shotFree = new int[length + 1];
		for (int temp = 0; temp < shotFlags.length; temp++)
			shotFlags[temp] &= ~1;
	}

	private static void allocateBubbles()
	{
		int length = 16 * 2;
		bubbleX = new int[length];
		bubbleY = new int[length];
		bubblePrevX = new int[length];
		bubblePrevY = new int[length];
		bubbleFlags = new int[length];
		bubbleParam = new int[length];
		activeBubbles = 0;
		bubbleFree = new int[length + 1];
		for (int temp = 0; temp < 16; temp++)
			bubbleFlags[temp] &= ~1;
	}

	private static void allocateQueue()
	{
		bonusPos = new int[10];
	}

	private static void allocateFires()
	{
		fires = new int[12];
		fireX = new int[12];
		fireY = new int[12];
		fireTimers = new int[12];
		fireFree = new int[12 + 1];
		for (int temp = 0; temp < fires.length; temp++)
			fires[temp] &= ~1;
		fireCount = 0;
	}

	// The last element of a free list holds the index of the next free entry.
	private static void resetIndexList(int[] list)
	{
		for (int temp = 0; temp < list.length - 1; temp++)
			list[temp] = temp;
		list[list.length - 1] = 0;
	}

	private static int stackSize(int[] stack)
	{
		return stack[stack.length - 1];
	}

	private static boolean pushValue(int[] stack, int value)
	{
		if (stack[stack.length - 1] == 0)
			return false;
		stack[--stack[stack.length - 1]] = value;
		return true;
	}

	private static int popValue(int[] stack)
	{
		if (stack[stack.length - 1] == stack.length - 1)
			return -1;
		int value;
		return value = stack[stack[stack.length - 1]++];
	}

	private static void initEnemy(int id, int x, int y, int mode)
	{
		enemyX[id] = x;
		enemyY[id] = y;
		enemyPrevX[id] = x;
		enemyPrevY[id] = y;
		speedX[id] = 0;
		speedY[id] = 0;
		accumX[id] = 0;
		accumY[id] = 0;
		enemyFlags[id] = 0;
		int anim = 24 + id * 2;
		animState[id] &= ~0xff00;
		animState[id] |= anim << 8;
		animState[id] &= ~0xff;
		enemyFlags[id] &= ~(0x1 << 1);
		// Parking the state field at 7 makes the setEnemyState call below always see a change, so
		// its early return cannot skip the setup for state 0 or 3.
		enemyFlags[id] &= ~(2 << 2);
		enemyFlags[id] |= (2 << 1);
		enemyFlags[id] &= ~(0xf << 4);
		enemyFlags[id] |= (mode << 4);
		enemyFlags[id] |= (1 << 22);
		enemyFlags[id] |= (1 << 21);
		enemyFlags[id] |= (7 << 8);
		enemyFlags[id] &= ~(0x1 << 19);
		enemyFlags[id] |= (enemyX[id] + 16 >= 240 ? 1 << 18 : 0);
		int target;
		int state;
		if (mode == 6)
		{
			target = id;
			state = 0;
		}
		else if (mode == 7)
		{
			enemyFlags[id] |= (4 * id % 16) << 24;
			target = id;
			state = 0;
		}
		else
		{
			target = id;
			state = 3;
		}
		setEnemyState(target, state);
		enemyFlags[id] |= 1;
	}

	private static void resetEnemy(int id)
	{
		initEnemy(id, 2 * 16, 2 * 16, 9);
		enemyFlags[id] &= ~(0x1 << 2);
		flashTimer = 0;
	}

	private static void setEnemyState(int id, int state)
	{
		if (state == ((enemyFlags[id] >> 8) & 7))
			return;
		enemyFlags[id] &= ~(7 << 8);
		enemyFlags[id] |= (state << 8);
		int mode = (enemyFlags[id] >> 4) & 0xf;
		enemyFlags[id] &= ~(0x1f << 11);
		enemyFlags[id] &= 0xffffff;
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
				enemyFlags[id] &= ~(0x1f << 11);
				flags = enemyFlags;
				index = id;
				result = flags[index] |
						(cycleFrames[9].length << 11);
				flags[index] = result;
			}
			else
			{
				setEnemyMode(id, (byte) 0);
				flags = enemyFlags;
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
				enemyFlags[id] &= ~(0x1f << 11);
				flags = enemyFlags;
				index = id;
				result = flags[index] |
						(cycleFrames[9].length << 11);
				flags[index] = result;
			}
			break;
		case 0:
			if (mode == 9)
			{
				dropDelay = 36;
				flags = enemyFlags;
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
				enemyFlags[id] &= ~(0x1f << 11);
				flags = enemyFlags;
				index = id;
				result = flags[index] | 0x2000;
				flags[index] = result;
			}
			else if (mode == 2)
			{
				enemyFlags[id] &= ~(0x1f << 11);
				flags = enemyFlags;
				index = id;
				result = flags[index] | 0x3000;
				flags[index] = result;
			}
			else
			{
				flags = enemyFlags;
				index = id;
				current = flags[index];
				mask = ~(0x1f << 11);
				result = current & mask;
				flags[index] = result;
			}
			break;
		case 2:
			enemyFlags[id] &= ~(0x1f << 11);
			flags = enemyFlags;
			index = id;
			result = flags[index] | 0x3000;
			flags[index] = result;
			break;
		}
		setVelocity(id, state, mode);
	}

	private static void advanceFrame(boolean immediate, int target, int effect)
	{
		busy = true;
		try
		{
			// timers[1] starts at 84 here, which blocks the inventory pickups in setBubbleKind
			// until it turns negative.
			timers[1] = 84;
			lastValue = timers[0];
			if (activeItems > 0)
			{
				for (int temp = 0; temp < itemFlags.length; temp++)
				{
					int kind;
					// Kind is read from bits 10 to 12, and only kind 4 items are released.
					if ((itemFlags[temp] & 1) > 0 &&
							((kind = (itemFlags[temp] >> 10) & 7) == 4))
						releaseItem(temp);
				}
			}
			if (level < 99)
			{
				if (activeBubbles > 0)
				{
					int digit0 = currentScore - (currentScore / 10) * 10;
					int digit1 = (currentScore -
							(currentScore / 100) * 100) / 10;
					int digit2 = (currentScore -
							(currentScore / 1000) * 1000) / 100;
					if (pendingType >= 0)
					{
						for (int slot = 0; slot < bubbleFlags.length; slot++)
						{
							if ((bubbleFlags[slot] & 1) > 0)
							{
								activate(slot, false, false, -1);
								spawnItem(bubbleX[slot], bubbleY[slot], 2,
										stageColors[pendingType], 3, false, false);
								int row;
								for (row = 25; row > 0 &&
										(tileMap[row * 30 + 15] & 7) == 0; row--)
									;
								floorY = (row + 1) * 16 - 64;
							}
						}
						spawnItem(208, -64, 2, pendingType, 3, true, true);
						pendingType = -1;
					}
					else if (digit0 == 0 && digit1 == digit2)
					{
						byte pulse = pulseIndices[digit1];
						for (int slot = 0; slot < bubbleFlags.length; slot++)
							if ((bubbleFlags[slot] & 1) > 0)
							{
								activate(slot, false, !immediate, immediate ? -1 : target);
								spawnItem(bubbleX[slot], bubbleY[slot], 2, pulse, 3, false, false);
							}
					}
					else if (screenFood[level] > 0)
					{
						byte screen = screenFood[level];

						for (int slot = 0; slot < bubbleFlags.length; slot++)
							if ((bubbleFlags[slot] & 1) > 0)
							{
								activate(slot, false, !immediate, immediate ? -1 : target);
								spawnItem(bubbleX[slot], bubbleY[slot], 3, screen, 3, false, false);
							}
					}
					else
						for (int slot = 0; slot < bubbleFlags.length; slot++)
							if ((bubbleFlags[slot] & 1) > 0)
								activate(slot, false, !immediate, immediate ? -1 : target);
				}
			}
			else
			{
				if (activeBubbles > 0)
					for (int index = 0; index < bubbleFlags.length; index++)
						if ((bubbleFlags[index] & 1) > 0)
							activate(index, false, false, -1);
			}
			if (level == 99)
				return;
			if ((enemyFlags[currentIndex] & 1) > 0)
				setEnemyState(currentIndex, 5);
			if (coinCursor > 0)
			{
				if (immediate)
				{
					for (int index = 0; index < enemyFlags.length; index++)
					{
						if ((enemyFlags[index] & 1) == 0)
							continue;
						enemyFlags[index] &= ~1;
						pushValue(enemyFree, index);
					}
				}
				else
				{
					for (int index = 0; index < enemyFlags.length; index++)
						if ((enemyFlags[index] & 1) > 0 &&
								((enemyFlags[index] >> 8) & 7) != 5)
						{
							setEnemyState(index, 5);
							effectId[index] = effect;
						}
				}
			}
		}
		catch (Exception e)
		{

		}
	}

	private static void setEnemyMode(int id, byte mode)
	{
		enemyFlags[id] &= ~(0x3 << 16);
		enemyFlags[id] |= (mode << 16);
		int[] arr;
		int idx;
		int val;
		switch (mode)
		{
		case 1:
			enemyFlags[id] &= 0xffffff;
			arr = enemyFlags;
			idx = id;
			val = arr[idx] | 0x50000000;
			break;
		case 0:
		{
			enemyFlags[id] &= 0xffffff;
			int speed = 8000;
			speed +=
					Math.abs(random.nextInt()) % speed;
			speedX[id] = playerX < enemyX[id] ?
					speed : -speed;
			arr = speedY;
			idx = id;
			val = -24000;
			break;
		}
		case 2:
			speedX[id] = 0;
			arr = speedY;
			idx = id;
			val = 6000;
			break;
		default:
			return;
		}
		arr[idx] = val;
	}

	private static int getEnemyMode(int id)
	{
		return (enemyFlags[id] >> 16) & 0x3;
	}

	private static void setItemKind(int cell, int type)
	{
		itemFlags[cell] &= ~(0x7 << 13);
		itemFlags[cell] |= (type << 13);
		int[] arr;
		int idx;
		int val;
		int cur;
		int mask;
		switch (type)
		{
		case 3:
			arr = itemFlags;
			idx = cell;
			val = arr[idx] &
					~(0xff << 2);
			break;
		case 1:
			itemFlags[cell] &= ~(0xff << 2);
			arr = itemFlags;
			idx = cell;
			cur = arr[idx];
			mask = (boltFrames.length - 1) << 2;
			val = cur | mask;
			break;
		case 2:
			itemFlags[cell] &= ~(0xff << 2);
			arr = itemFlags;
			idx = cell;
			cur = arr[idx];
			mask = 144;
			val = cur | mask;
			break;
		case 0:
			itemFlags[cell] &= ~(0xff << 2);
			itemFlags[cell] |= 0x150;
			arr = itemFlags;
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
			spawnShot(playerX, playerY, -1, 0);
			--timers[7];
		}
		else
		{
			int slot;
			if ((slot = popValue(bubbleFree)) < 0)
				return;
			addCapped(1, 0);
			if ((powerUps & 0x100) > 0)
				addScore(100);
			spawnBubble(slot, playerX, playerY,
					bonusMode ? 2 : 0);
			if ((powerUps & 1) > 0)
				bubbleFlags[slot] |= (1 << 21);
			if ((powerUps & 2) > 0)
				bubbleFlags[slot] |= (1 << 22);
			for (int s = 0; s < enemyFlags.length; s++)
				if ((enemyFlags[s] & 1) > 0 &&
						(((enemyFlags[s] >> 4) & 0xf) !=
								9) &&
						(((enemyFlags[s] >> 8) & 7) !=
								5)
						&& (enemyFlags[s] & (0x1 << 3)) <= 0
						&& Math.abs(enemyX[s] -
								bubbleX[slot]) < 41
						&&
						Math.abs(enemyY[s] - bubbleY[slot]) < 32)
				{
					moveBubble(slot, enemyX[s], enemyY[s]);
					activate(slot, false, false, -1);
					setEnemyState(s, 5);
					effectId[s] = 17;
					playAnimation(playerSide);
					return;
				}
			int col = playerX / 16;
			if (playerX % 16 > 8)
				++col;
			// Probes one column behind when playerSide is 1, otherwise two ahead. Rows are 30
			// tiles wide.
			int probeCol = col +
					(playerSide == 1 ? -1 : 2);
			int probeRow = playerY / 16;
			if (playerY % 16 > 8)
				++probeRow;
			if ((tileMap[probeRow * 30 +
					probeCol] & 7) == 0 ||
					(tileMap[(probeRow + 1) * 30 + probeCol]
							& 7) == 0)
			{
				activate(slot, true, false, -1);
				playAnimation(playerSide);
				return;
			}
			setBubbleKind(slot, 0);
			if (stackSize(bubbleFree) >= 16)
				for (int p = 0; p < bubbleFlags.length; p++)
				{
					int mode = (bubbleFlags[p] >> 8) & 0xf;
					int kind = (bubbleFlags[p] >> 2) & 0x3f;
					if ((bubbleFlags[p] & 1) > 0 &&
							kind == 1 &&
							(level == 99 || mode == 0))
					{
						activate(p, false, false, -1);
						break;
					}
				}
		}
		playAnimation(playerSide);
	}

	private static void spawnBubble(int id, int x, int y, int mode)
	{
		bubbleFlags[id] = 0;
		bubbleParam[id] = 0;
		bubbleX[id] = x;
		bubbleY[id] = y;
		moveBubble(id, x, y);
		bubbleFlags[id] &= ~(0x1 << 1);
		bubbleFlags[id] &= ~(0x1 << 16);
		bubbleFlags[id] &= ~(0x1 << 18);
		bubbleFlags[id] &= ~(0x1 << 19);
		bubbleFlags[id] &= ~(0x1 << 20);
		bubbleFlags[id] |= (1 << 0);
		// Kind is set to 0x3f so that a following setBubbleKind(id, 0) never takes its "same kind"
		// early return.
		bubbleFlags[id] |= (0x3f << 2);
		bubbleFlags[id] &= ~(0xf << 8);
		bubbleFlags[id] |= (mode << 8);
		activeBubbles++;
	}

	private static void moveBubble(int id, int x, int y)
	{
		bubblePrevX[id] = bubbleX[id];
		bubblePrevY[id] = bubbleY[id];
		bubbleX[id] = x;
		bubbleY[id] = y;
	}

	private static void setBubbleKind(int id, int kind)
	{
		if (kind == (((bubbleFlags[id] >> 2) & 0x3f)))
			return;
		bubbleFlags[id] &= ~(0x3f << 2);
		bubbleFlags[id] |= (kind << 2);
		switch (kind)
		{
		case 1:
			bubbleParam[id] = 12 * 15;
			break;
		case 0:
			bubbleParam[id] = coinFrames.length;
			if (playerSide == 0)
				bubbleFlags[id] |= (1 << 17);
			else
				bubbleFlags[id] &= ~(1 << 17);
			break;
		case 4:
			bubbleParam[id] = animFrames.length;
			final int subtype = (bubbleFlags[id] >> 8) & 0xf;
			switch (subtype)
			{
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				if (timers[1] < 0)
				{
					inventoryBits |= 1 << (subtype - 4);
					clearFlag = checkAllCleared() ? (byte) 1 : (byte) 0;
				}
				break;
			case 1:
				startPath(id);
				break;
			case 2:
				spawnShot(bubbleX[id], bubbleY[id], -1, 3);
				break;
			case 3:
				addFire(bubbleX[id], bubbleY[id], playerSide);
				break;
			}
			break;
		case 2:
			bubbleParam[id] = stageRows[level] * 12;
			break;
		}
	}

	private static boolean checkAllCleared()
	{
		if ((inventoryBits & 0xff) == 0x3f)
		{
			advanceFrame(true, -1, -1);
			return true;
		}
		return false;
	}

	private static int addFire(int x, int y, int type)
	{
		int slot = popValue(fireFree);
		try
		{
			// Accepts y only from 0 to 400 and at most 12 live fires.
			if (y > 400 || y < 0 || fireCount == 12 || slot < 0) {
				if (slot >= 0)
					pushValue(fireFree, slot);
				return -1;
			}
			fireX[slot] = x + 4;
			fireY[slot] = y + 4;
			int col = fireX[slot] / 16;
			int row;
			if ((row = fireY[slot] / 16) < 0 ||
					row >= 26 ||
					(tileMap[row * 30 + col] & 7) == 0) {
				pushValue(fireFree, slot);
				return -1;
			}
			fireTimers[slot] = 0;
			fires[slot] = 0;
			fires[slot] &= ~(0xff << 4);
			fires[slot] &= ~(0xff << 12);
			fires[slot] &= ~(0x3 << 1);
			fires[slot] |= (0 << 1);
			if (type == 1)
				fires[slot] |= (1 << 20);
			fires[slot] |= 1;
			fireCount++;
		}
		catch (Exception e)
		{
		}
		return slot;
	}

    /**
     * Each fire word holds: bit 0 active, bits 1-2 stage (0 falling, 1 spread, 2 rising, 3
     * expire), bits 4-11 width in tiles, bits 12-19 stage countdown, and bit 20 spread direction
     * right.
     */
    private static void updateFires() {
        try {
            int active = 0;
            // The scan stops after fireCount active slots have been visited, so unused slots at
            // the end are not walked.
            for (int i = 0; i < fires.length && active < fireCount; i++) {
                if ((fires[i] & 1) <= 0) continue;
                active++;
                for (int j = 0; j < bubbleFlags.length; j++) {
                    if ((bubbleFlags[j] & 1) <= 0 || (bubbleFlags[j] & 65536) <= 0) continue;
                    int tDistY = fireY[i] + 8 - bubbleY[j];
                    int bDistY = fireY[i] + 8 - (bubbleY[j] + 32);
                    // The product of the two signed distances is zero or negative only when the
                    // fire's centre row (fireY + 8) lies between the enemy's top and top +
                    // 32. For example, fireY 100 and bubbleY 90 give 18 * -14 = -252, which
                    // counts as an overlap.
                    if (tDistY * bDistY <= 0) {
                        int w = ((fires[i] >> 4) & 255) * 16;
                        int lDistX = bubbleX[j] + 16 - fireX[i];
                        int rDistX = bubbleX[j] + 16 - (fireX[i] + w);
                        // The same sign test on x checks whether the enemy's centre (bubbleX + 16)
                        // lies within the fire's span from fireX to fireX + width * 16.
                        if (lDistX * rDistX <= 0) {
                            activate(j, false, false, 67);
                            addCapped(1, 26);
                            // Each fire hits at most one enemy per tick.
                            break;
                        }
                    }
                }
                int type = ((fires[i] >> 1) & 3);
                switch (type) {
                case 0: // Falling block
                    fireTimers[i] += 10000;
                    int speed = fireTimers[i] / 1000;
                    fireTimers[i] %= 1000;
                    fireY[i] += speed;
                    int baseX = (fireX[i] + 8) / 16;
                    // This is the tile row just under a 16 px block. For example, fireY 100
                    // gives (100 + 16) / 16 = 7.
                    int baseY = (fireY[i] + 16) / 16;

                    // Out of bounds: release the slot
                    if (baseY < 0 || baseY >= 26) {
                        fires[i] &= ~1;
                        pushValue(fireFree, i);
                        fireCount--;
                        active--;
                    }

                    // Settle only on a tile whose low bits are clear
                    if ((tileMap[baseY * 30 + baseX] & 7) != 0) break;

                    // Find how far the block spreads along the row above
                    int dir = (fires[i] & (1 << 20)) > 0 ? 1 : -1;
                    int endX = baseX;
                    baseY--;
                    for (int step = 0; step < 30; step++) {
                        endX += dir;
                        if ((tileMap[baseY * 30 + endX] & 7) == 0
                                || (tileMap[(baseY + 1) * 30 + endX] & 7) != 0) {
                            endX -= dir;
                            break;
                        }
                    }

                    int width = Math.abs(baseX - endX) + 1;
                    fires[i] &= ~(255 << 4);
                    fires[i] |= width << 4;

                    fires[i] &= ~(255 << 12);
                    // The spread stage lasts shakeFrames.length ticks (4): the count drops 4 to 3,
                    // 2, 1, then 0 switches to rising.
                    fires[i] |= (shakeFrames.length << 12);

                    // fireX is stored at the leftmost column, so the width always extends to
                    // the right.
                    fireX[i] = (dir < 0 ? endX : baseX) * 16;
                    fireY[i] = baseY * 16;
                    fires[i] &= ~(3 << 1);
                    fires[i] |= (1 << 1);
                    break;

                case 1: // Spread countdown
                    int spread = ((fires[i] >> 12) & 255) - 1;
                    if (spread > 0) {
                        fires[i] &= ~(255 << 12);
                        fires[i] |= (spread << 12);
                    } else {
                        fires[i] &= ~(3 << 1);
                        fires[i] |= (2 << 1);
                        fires[i] &= ~(255 << 12);
                        fires[i] |= (20 << 12);
                    }
                    break;

                case 2: // Rising
                    int rise = (fires[i] >> 12) & 255;
                    if (rise > 0) {
                        fires[i] &= ~(255 << 12);
                        fires[i] |= (rise - 1) << 12;
                    } else {
                        fires[i] &= ~(3 << 1);
                        fires[i] |= (3 << 1);
                        fires[i] &= ~(255 << 12);
                        fires[i] |= (shakeFrames.length << 12);
                    }
                    break;

                case 3: // Expire
                    int expire = ((fires[i] >> 12) & 255) - 1;
                    if (expire > 0) {
                        fires[i] &= ~(255 << 12);
                        fires[i] |= (expire << 12);
                    } else {
                        fires[i] &= ~1;
                        // The slot index goes back to fireFree for reuse, and it leaves both
                        // fireCount and the visited count, so the scan still reaches later slots.
                        pushValue(fireFree, i);
                        fireCount--;
                        active--;
                    }
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    private static boolean startPath(int x) {
        if (bonusActive) return false;

        bonusProgress = 0;
        bonusTurnIndex = (playerSide == 1) ? 0 : 1;

        // Start from the enemy's tile
        int startX = (bubbleX[x] + 16 - 1) / 16;
        int startY = (bubbleY[x] + 16 - 1) / 16;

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

        for (int i = 0; i < bonusPos.length; i++) {
            bonusPos[i] = packed;
        }

        bonusActive = true;
        bonusPickable = 1;
        return true;
    }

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

                if (tailY > 26) { // 26 is map height
                    bonusActive = false;
                    return;
                }

                // Calculate new position based on current direction
                int newX = curX + directionOffsets[curDir][0];
                int newY = curY + directionOffsets[curDir][1];

                // Reset the first element's direction and position
                int[] slot0 = bonusPos;
                slot0[0] = 0;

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
                int belowTile = (tileMap[belowY * 30 + newX] & 7);

                int newDir;
                if (belowTile == 0) {
                    if (curDir == 2) { // Currently moving down
                        int turn = bonusTurnIndex;
                        if ((tileMap[newY * 30 + newX + directionOffsets[turn][0]] & 7) == 0) {
                            // Blocked in the current horizontal direction, flip
                            bonusTurnIndex = (turn == 1) ? 0 : 1;
                        }
                        newDir = bonusTurnIndex;
                    } else { // Currently moving horizontally
                        int nextX = newX + directionOffsets[curDir][0];
                        if (nextX < 0 || nextX > 29 ||
                            (tileMap[newY * 30 + nextX] & 7) == 0) {
                            // Blocked or at the edge, reverse
                            bonusTurnIndex = (curDir == 1) ? 0 : 1;
                        }
                        newDir = bonusTurnIndex;
                    }
                } else {
                    newDir = 2;
                }

                // Set the new direction
                slot0[0] &= ~(3 << 16);
                slot0[0] |= newDir << 16;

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
            setEnemyState(x, 5);
            // Bits 4-7 of enemyFlags[x] must be 1 to 8, selecting one of the eight frameIds.
            effectId[x] = frameIds[((enemyFlags[x] >> 4) & 15) - 1];
            return false;
        }
        if (timers[6] <= 0 && phase == 0) {
            if (level < 99) powerUps &= ~7;

            for (int j = 0; j < enemyFlags.length; j++) {
                enemyFlags[j] &= ~2; // Clear bit 1
                setVelocity(j, ((enemyFlags[j] >> 8) & 7), ((enemyFlags[j] >> 4) & 15));
            }
            if (timers[12] >= timersLevel1[level] * 12) {
                levelDone = 1;
            }
            timers[12] = 0;
            setState((byte) 5, playerSide);
            return true;
        }
        return false;
    }

    private static void resetLevel() {
        playerX = 32;
        playerY = 368;
        moveTimer = 10;
        dirX = 0;
        dirY = 0;
        cameraX = 0;
        cameraY = 0;
        timers[7] = 0;
        attackTimer = -1;
        attacking = false;
        powerUps &= ~448;
        bonusMode = false;
        phase = 0;
        bonusPickable = 1;

        if (!levelReady) timers[6] = 36;
        else levelReady = false;

        playerState = -1;
        setState((byte) 0, (byte) 0);
        GameScreen.frameCount = 0;
    }

    public static void startNewGame() {
        screenMode = 7;
        initialized = false;
    }

    private static void initLayout() {
        cheated = 0;
        currentScore = 0;
        level = pendingLevel > 0 ? pendingLevel : 0;
        lives = 2;
        pendingLevel = 0;
        startLevel = (byte) level;
        areaWidth = Math.min(screenWidth, 480) - 0;
        areaHeight = Math.min(screenHeight - 44, 416) - 0;
        // Center the play area horizontally and in the space below the 44px top bar
        viewX = Math.max(0, (screenWidth - areaWidth) / 2);
        viewY = Math.max(44, (screenHeight + 44 - areaHeight) / 2);
        inventoryBits = 0;
        levelCounts[0] = 0;
        levelCounts[1] = 0;
        thresholdIndex = 0;
        powerUps = 0;
        resetLevel();
        allocateBubbles();
        allocateEnemies();
        allocateShots();
        allocateItems();
        allocateQueue();
        allocateFires();
        layoutHud();
        for (int i = 0; i < specialValues.length; i++)
            specialValues[i] &= ~65535;
        reloadLevel = 1;
        screenMode = -1;
        setScreen(level > 0 ? 3 : 5);
        loadData();
        if (backgroundData == null) {
            backgroundData = GraphicsUtil.loadBytes("/bg.bin");
        }
        GraphicsUtil.applyBackground(backgroundData);
        pauseBriefly();
        GameScreen.frameCount = 0;
    }

    private static void loadData() {
        byte[] data = null;

        // TimerItems.dat → two rows of 100
        if ((data = GraphicsUtil.loadBytes("/TimerItems.dat")) != null) {
            try {
                for (int i = 0; i < data.length; i++) {
                    byte row = (byte) (i / 100);
                    byte col = (byte) (i - row * 100);
                    timerItemTiles[row][col] = data[i];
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
                    specialItemTiles[row][col] = data[idx];
                }
                for (int i = 0; i < 29; i++) {
                    specialValues[i] = 0;
                    // The signed byte is shifted into bit 16 and up, so a negative byte
                    // sign-extends into the top bits as well. The file layout is 200 tile bytes,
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
                for (int i = 0; i < bubbleTable.length; i++)
                    bubbleTable[i] = data[i];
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
        pauseBriefly();
    }

    public static int pauseGame() {
        try {
            if (!GraphicsUtil.isFontLoaded()) {
                GraphicsUtil.loadFont("/font.png");
                GraphicsUtil.setFontActive(true);
            }
            if (music != null) {
                GameScreen.stopMusic();
            }
            pauseBriefly();
        } catch (Exception e) {
        }
        return -1;
    }

    public static void resumeGame() {
        try {
            pauseBriefly();
            if (screenMode == 3 || screenMode == 5 || screenMode == 4 ||
                screenMode == 6) {
                // gameplay screens — keep font resources loaded
            } else {
                GraphicsUtil.setFontActive(false);
                GraphicsUtil.releaseFont();
            }
            // The item sheet is only needed below level 99.
            if (level < 99) {
                if (itemsImage == null) {
                    itemsImage = GraphicsUtil.loadImage("/items.png");
                    itemSprite = new Sprite(itemsImage, 0, 0, 32, 32, 117);
                    itemSprite.setHitBox(2, 2, 28, 30);
                }
            } else if (itemsImage != null) {
                itemsImage = null;
            }

            GameScreen.frameCount = 0;

            if (screenMode == 6 || screenMode == 5 ||
                (titleVisible && screenMode == 3)) {
                newLevelPending = 1;
                if (screenMode == 3) roundReady = false;
            } else if (currentTrack >= 0) {
                GameScreen.stopMusic();
                GameScreen.playMusic(currentTrack, 0);
            }

            lastTick = timers[0];

            if (screenMode == 3) {
                trustedTap = true;
            }

            playAnimation(playerSide);
            pauseBriefly();
        } catch (Exception e) {
        }
    }

    private static void updateResources() {
        if (screenMode == 3 || screenMode == 2 || screenMode == 5 ||
                screenMode == 4 || screenMode == 6) {
            if (!GraphicsUtil.isFontLoaded()) {
                GraphicsUtil.loadFont("/font.png");
                GraphicsUtil.setFontActive(true);
            }
        } else if (GraphicsUtil.isFontLoaded()) {
            GraphicsUtil.setFontActive(false);
            GraphicsUtil.releaseFont();
        }
        pauseBriefly();
    }

    private static void setScreen(int mode) {
        if (screenMode == mode)
            return;

        screenMode = mode;
        updateResources();

        lastTick = timers[0];

        newLevelPending = 1;

        switch (mode) {
        case 0:
            playAnimation(playerSide);
            firstFrame = false;
            break;

        case 1:
            timers[2] = 27;

            timers[9] = spawnDelays[level] + 12;
            break;

        case 2:
            timers[2] = 27;

            if (lastLevel < level)
                lastLevel = -2;
            break;

        case 3:
            timers[2] = 36;

            if (music != null) {
                GameScreen.stopMusic();
                currentTrack = -1;
            }
            keyPressedFlag = false;
            trustedTap = true;
            break;

        case 4:
            timers[2] = 48;
            // Release the images that are not needed on this screen.
            endingImage = null;
            bossImage = null;
            bigEffectImage = null;
            bigItemsImage = null;
            bigItemSprite = null;
            if (enemyImages != null) {
                for (int i = 0; i < enemyImages.length; i++)
                    enemyImages[i] = null;
                for (int i = 0; i < sprites.length; i++)
                    sprites[i] = null;
            }
            enemyImages = null;
            keyPressedFlag = false;
            break;

        case 5:
            timers[2] = 0;
            keyPressedFlag = false;
            break;

        case 6:
            timers[2] = 0;
            keyPressedFlag = false;
            break;
        }

        roundReady = false;

        pauseBriefly();
    }

    private static void addScore(int amount) {
        try {
            currentScore = Math.min(9999999, currentScore + amount);

            highScore = currentScore > highScore ? currentScore : highScore;

            while (thresholdIndex < scoreThresholds.length && currentScore >= scoreThresholds[thresholdIndex]) {
                lives = Math.min(6, lives + 1);
                thresholdIndex++;
            }

            redrawScore = 1;

        } catch (Exception e) {
        }
    }

	private static void resetLevelState() {
	    highestLevel = Math.max(highestLevel, level);
	    GameScreen.stopMusic();

	    if (reloadLevel == 1) {
	        // Reset asset handles for the new level
	        endingImage = null;
	        bossImage = null;
	        bigEffectImage = null;
	        bigItemsImage = null;
	        bigItemSprite = null;

	        if (enemyImages != null) {
	            for (int i = 0; i < enemyImages.length; i++) {
	                enemyImages[i] = null;
	            }
	            for (int i = 0; i < sprites.length; i++) {
	                sprites[i] = null;
	            }
	        }
	        enemyImages = null;

	        sparkleFrameX = null;
	        sparkleFrameY = null;
	        particles = null;
	        sinTable = null;
	        cosTable = null;
	        particleFracX = null;
	        particleFracY = null;
	        
	        pauseBriefly();
	        
	        loadLevel(level);

	        resetIndexList(bubbleFree);
	        for (int i = 0; i < bubbleFlags.length; i++) {
	            bubbleFlags[i] &= ~1;
	        }
	        activeBubbles = 0;

	        resetIndexList(enemyFree);
	        for (int i = 0; i < enemyFlags.length; i++) {
	            enemyFlags[i] &= ~1;
	        }
	        coinCursor = 0;

	        resetIndexList(itemFree);
	        for (int i = 0; i < itemFlags.length; i++) {
	            itemFlags[i] &= ~1;
	        }
	        activeItems = 0;

	        resetIndexList(shotFree);
	        for (int i = 0; i < shotFlags.length; i++) {
	            shotFlags[i] &= ~1;
	        }
	        activeShots = 0;

	        resetIndexList(fireFree);
	        for (int i = 0; i < fires.length; i++) {
	            fires[i] &= ~1;
	        }
	        fireCount = 0;

	        activeBoss = -1;
	        rightDoorSlot = -1;
	        bossId = -1;

	        // Levels above 99 take this branch but skip rebuildOrder and the big item images.
	        if (level != 99) {
	            if (itemsImage == null) {
	                itemsImage = GraphicsUtil.loadImage("/items.png");
	                itemSprite = new Sprite(itemsImage, 0, 0, 32, 32, 117);
	                itemSprite.setHitBox(2, 2, 28, 30);
	            }

	            // count the distinct enemy types placed in the level
	            byte countedTypes = 0;
	            byte typeCount = 0;
	            for (int objectIndex = 0; objectIndex < 7; objectIndex++) {
	            	int objectType = levelObjectType(objectIndex);
	            	byte enemyType;
					if ((enemyType = enemyTypeMap[objectType]) > 0 && (countedTypes >> enemyType - 1 & 1) == 0) {
	                    typeCount++;
	                    countedTypes = (byte) (countedTypes & ~(1 << enemyType - 1) | 1 << enemyType - 1);
	                }
	            }
	            // There is one image per distinct type plus a last slot for enemy9. spriteIndex
	            // maps enemy types 0 to 9 to their slot.
	            enemyImages = new Image[typeCount + 1];
	            sprites = new Sprite[typeCount + 1];
	            spriteIndex = new byte[10];

	            byte loadedTypes = 0;
	            byte loadedSlot = 0;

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
	                    	enemyImages[loadedSlot] = GraphicsUtil.loadImage("/enemy" + enemyType);
	                        sprites[loadedSlot] = new Sprite(enemyImages[loadedSlot], 32, 32);
	                        loadedTypes = (byte) (loadedTypes & ~(1 << enemyType - 1) | 1 << enemyType - 1);
	                        spriteIndex[enemyType] = loadedSlot;
	                        loadedSlot++;
	                    }

	                    int spawnCount = 1;
	                    
	                    // these levels spawn seven enemies of the first type
	                    if (level == 79 || level == 86 || level == 85) {
	                        spawnCount = 7;
	                    }

	                    for (int i = 0; i < spawnCount; i++) {
	                        int slot;
	                        if ((slot = popValue(enemyFree)) >= 0) {
	                        	initEnemy(slot, spawnX, spawnY, enemyType);
	                        }
	                    }

	                    if (spawnCount > 1) {
	                        break;
	                    }

	                } else {
	                    enemyFlags[objectIndex] &= ~1;
	                }
	            }

	            byte lastSprite = (byte) (enemyImages.length - 1);
	            enemyImages[lastSprite] = GraphicsUtil.loadImage("/enemy9");
	            sprites[lastSprite] = new Sprite(enemyImages[lastSprite], 32, 32);
	            sprites[lastSprite].setHitBox(8, 8, 16, 16);
	            spriteIndex[9] = lastSprite;

	            currentIndex = popValue(enemyFree);
	            resetEnemy(currentIndex);
	            enemyFlags[currentIndex] &= ~1;
	        } else {
	            itemsImage = null;
	            itemSprite = null;
	            
	            pauseBriefly();

	            if (bossImage == null) {
	                bossImage = GraphicsUtil.loadImage("/boss_.png");
	            }
	            
	            bossHealth = 50;
	            bossAccumX = 0;
	            bossAccumY = 0;
	            bossLimitX = 176;
	            bossLimitY = 176;
	    		bossDirX = -1;
	    		bossDirY = 1;
	    		
	            bossStunned = false;
	            bossActive = false;
	            bonusMode = false;
	            bossVisible = false;

	            powerUps |= 7;

	            createDoors();
	        }

	        stateTimer = 0;
	        bonusActive = false;

	        // levelCounts[0] keeps the best value seen in [1], which restarts at 0 each level.
	        if (levelCounts[0] < levelCounts[1]) {
	        	levelCounts[0] = levelCounts[1];
	        }
	        levelCounts[1] = 0;

	        for (int i = 0; i < timers.length; i++) {
	            if (i != 2) {	
	                timers[i] = -1;
	            }
	        }

	        timers[0] = 0;
	        timers[12] = 0;
	        timers[7] = 0;
	        
	        attacking = false;
	        busy = false;
	        forceOverlay = false;

	        fastMode = 0;
	        attackState = 0;
	        allReleased = 0;
	        releasedCount = 0;

	        if (level < 99) {
	            rebuildOrder();
	        }

	        // These tests read levelIndex after rebuildOrder has run.
	        if (level < 99 && levelIndex >= 12 && levelIndex <= 21) {
	        	bigItemsImage = GraphicsUtil.loadImage("/bigitems.PNG");
	        	bigItemSprite = new Sprite(bigItemsImage, 0, 0, 64, 64, 11);
	            bigItemSprite.setHitBox(16, 16, 32, 48);
	        }
	        if (level < 99 && (levelIndex == 9 || levelIndex == 25)) {
	            bigEffectImage = GraphicsUtil.loadImage("/bigeffects.PNG");
	        }

	        cheatProgress = 0;
	        levelReady = true;
	    }
	    resetLevel();
	    reloadLevel = 0;
	    pauseBriefly();
	}

	private static void createDoors() {
		// left side
		activeBoss = spawnItem(80, 128, 4, 28, 0, false, false);
		itemFlags[activeBoss] &= ~2;
		// right side
		rightDoorSlot = spawnItem(368, 128, 4, 28, 0, false, false);
		itemFlags[rightDoorSlot] &= ~2;
	}

	/**
	 * The facing side is stored even when no sequence changes. Dying (5) always shows the death
	 * frames, and attackTimer 2, set by firing, shows the attack frames. Any other sequence
	 * is set only when attackTimer is 0 or below.
	 */
	private static void playAnimation(byte side) {
		playerSide = side;
		if (playerState == 5) {
			playerSprite.setFrames(ANIM_DEATH);
			return;
		}
		if (attackTimer == ANIM_ATTACK_LEFT.length) { // after an attack
			playerSprite.setFrames(
					(playerSide == 0) ? ANIM_ATTACK_LEFT : ANIM_ATTACK_RIGHT);
			return;
		}
		byte[] anim = null;
		switch (playerState) {
		case 0:
			anim = (playerSide == 0) ? ANIM_IDLE_LEFT
					: ANIM_IDLE_RIGHT;
			break;
		case 1:
			anim = (playerSide == 0) ? ANIM_WALK_LEFT
					: ANIM_WALK_RIGHT;
			break;
		case 2:
		case 3:
		case 4:
			if (dirY < 0) {
				anim = (playerSide == 0) ? ANIM_JUMP_LEFT
						: ANIM_JUMP_RIGHT;
			} else {
				anim = (playerSide == 0) ? ANIM_FALL_LEFT
						: ANIM_FALL_RIGHT;
			}
			break;
		default:
			break;
		}
		if (anim != null && attackTimer <= 0) {
			playerSprite.setFrames(anim);
		}
	}

	public static void drawViewport(Graphics graphics, int x, int y,
	                                 int width, int height) {
	  graphics.setClip(x, y, width, height);
	  GraphicsUtil.setColor(graphics, 0);
	  GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
	}

	private static void checkCheatCode(int keyCode) {

		if (screenMode != 0) {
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
						cheatInvincible = !cheatInvincible;
						break;
					case 3:
						// toggles skipping the level with '#'
						skipLevelCheat = !skipLevelCheat;
						break;
					default:
						break;
					}

					cheated = 1;
				}
			}
			break;
		}

		// two digits choose the level
		case 1: {
			if (++cheatDigitCount >= 2) {
				
				int digits = 10 * digitIndex(inputHistory[inputHistory.length - 2])
						+ digitIndex(inputHistory[inputHistory.length - 1]);

				level = (digits == 0) ? 98 : digits - 2;

				cheatProgress = 0;
				cheated = 1;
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

				if (digits <= 27) {
					selectedLevel = digits;
					cheated = 1;
				}

				cheatProgress = 0;
			}
			break;
		}

		default:
			break;
		}
	}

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

	private static void setState(byte state, byte side) {
		if (state != playerState && playerState != 5) {
			playerState = state;

			if (state == 0) {
				Config.keyStates = 0;

			// jumping
			} else if (state == 4) {
				cameraY = 0;
				dirY = -24;

				if ((powerUps & 0x80) > 0) {
					addScore(500);
				}

				addCapped(1, 2);

			// falling
			} else if (state == 3) {
				dirY = 12;
				moveTimer = 4;
				cameraX = 0;

			// dying
			} else if (state == 5) {
				timers[14] = ANIM_DEATH.length;

				if ((enemyFlags[currentIndex] & 1) > 0) {
					setEnemyState(currentIndex, 5);
				}
			}

			playAnimation(side);
		}
	}

	
	public static void keyPressed(int keyCode) {
		
		if (playerState == 5) {
			return;
		}
		if (!firstFrame && Config.isFire(keyCode)) {
			keyPressedFlag = true;
		}
		
		if (bannerPhase != 0) {
			return;
		}
		
		if (screenMode != 0) {
			return;
		}

		checkCheatCode(keyCode);

		// Firing needs phase 0, no attack frames running and the timers[11] cooldown spent.
		if (Config.isFire(keyCode) && playerState != 5
				&& phase == 0 && attackTimer <= 0
				&& timers[11] <= 0) {

			// a faster fire rate with this tool
			if ((powerUps & 4) > 0) {
				timers[11] = 3;
			} else {
				timers[11] = 6;
			}
			attackTimer = (byte) ANIM_ATTACK_LEFT.length;
			attacking = true;

		} else if (Config.isLeft(keyCode)
				|| (Config.keyStates & 0x40) != 0) {

			if (playerState == 0) {
				setState((byte) 1, (byte) 1);
			} else {
				playAnimation((byte) 1);
			}

		} else if (Config.isRight(keyCode)
				|| (Config.keyStates & 0x100) != 0) {
			if (playerState == 0) {
				setState((byte) 1, (byte) 0);
			} else {
				playAnimation((byte) 0);
			}
		}
		
		if (phase == 1
				&& (Config.isUp(keyCode)
						|| (Config.keyStates & 0x100) != 0 || (Config.keyStates & 0x40) != 0)) {
			phase = 0;
		}

		// Jumps start only from states 0 and 1. Holding either Config.keyStates bit also jumps, with dirX
		// 10 on side 0 and -10 on side 1.
		if (Config.isUp(keyCode) && (playerState == 1 || playerState == 0)) {
			setState((byte) 4, playerSide);
			cameraX = 0;
			moveTimer = 4;

		} else if (((Config.keyStates & 0x40) != 0 || (Config.keyStates & 0x100) != 0)
				&& (playerState == 1 || playerState == 0)) {
			setState((byte) 4, playerSide);
			cameraX = (playerSide == 0) ? 10 : -10;
			moveTimer = 4;
		}

		// '#' ends the level while the cheat is on
		if (skipLevelCheat && keyCode == 35) {
			cheated = 1;
			setScreen(2);
		}
	}

	// Collects the solid map cells covered by the sprite's collision box at (x, y);
	// mode 2 keeps only the cells that block horizontal movement.
	private static int collectCells(Sprite sprite, int x,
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
	      // In mode 2, with dirX + cameraX negative, column 29 is never kept. Other cells are kept
	      // only at column 0 or beside a cell with nonzero low bits. Positive motion mirrors this,
	      // and zero motion keeps every cell. The edge tests run before the neighbour reads, so
	      // column - 1 and column + 1 stay inside the 30-column row.
	      if ((tileMap[rowIndex * 30 + column] & 7) == 0 && (mode != 2 || (dirX + cameraX < 0
	              ? column != 29
	              && (column == 0 || (tileMap[rowIndex * 30 + (column + 1)] & 7) != 0 || (tileMap[rowIndex * 30 + (column - 1)] & 7) != 0)
	              : dirX + cameraX <= 0 || column != 0
	              && (column == 29 || (tileMap[rowIndex * 30 + (column + 1)] & 7) != 0 || (tileMap[rowIndex * 30 + (column - 1)] & 7) != 0)))
	              && arrayIndex < collisionCells.length) {
	        collisionCells[arrayIndex++] = row << 16 | column & 0xffff;
	      }
	    }
	  }

	  return arrayIndex;
	}

	// Nearest floor row below the sprite; -1 when there is none or the spot is blocked
	private static int findLandingY(Sprite sprite, int cellCount, int y,
	                                int x) {

		int landingY = -1;
		int nearestRowY = -10000;

		for (int i = 0; i < cellCount; i++) {
			int rowY;
			if ((rowY = (collisionCells[i] >> 16 & 0xffff) * 16) >= y + sprite.collisionY + sprite.collisionHeight
					&& (nearestRowY < 0 | rowY < nearestRowY)) {
				landingY = rowY - sprite.height;
				nearestRowY = rowY;
			}
		}

		// The clearance test uses the frame top rowY - sprite.height, but the returned y puts the
		// collision bottom on the row. For example, rowY 160, sprite.height 32, collisionY 8 and
		// collisionHeight 16 test y 128 and return 136. Note that y comes before x in the
		// parameters.
		if (landingY >= 0 && collectCells(sprite, x, landingY, 0) == 0) {
			return landingY + (sprite.height - sprite.collisionHeight - sprite.collisionY);
		}

		return -1;
	}

	private static int findCeilingY(Sprite sprite, int cellCount, int y) {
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

	private static final int findWallX(Sprite sprite, int cellCount, int x) {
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

   public static void tick() {
      if(screenMode == 7) {
         if(!initialized) {
            return;
         }

         initLayout();
      }

      try {
         if(screenMode != 0) {
            return;
         }

         ++timers[0];
         ++timers[12];

         // count the active entities other than the current one
         coinCursor = 0;
         for(int index = 0; index < enemyFlags.length; ++index) {
            if(index != currentIndex && (enemyFlags[index] & 1) > 0 && (enemyFlags[index] >> 8 & 7) != 5) {
               ++coinCursor;
            }
         }

         if(level < 99 && coinCursor <= 0 && !busy) {
            advanceFrame(true, -1, -1);
         }

         if(--timers[1] == 0) {
            setScreen(2);
            return;
         }

         --timers[11];
         if(bannerPhase != 0) {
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
         if(level < 99 && bannerPhase != 0) {
            switch(bannerPhase) {
            case 1:
               newY = bannerSprite.y + bannerStep;
               if(newY < (areaHeight - bannerSprite.height) / 2 + viewY) {
                  bannerPhase = 2;
                  timers[13] = 12;
                  bannerSprite.setPosition(bannerSprite.x, (areaHeight - bannerSprite.height) / 2 + viewY);
               } else {
                  bannerSprite.setPosition(bannerSprite.x, newY);
               }
               break;
            case 2:
               if(--timers[13] <= 0) {
                  bannerPhase = 3;
                  int distance = (areaHeight - bannerSprite.height) / 2 + bannerSprite.height + 1;
                  bannerStep = -(distance * 80) / 500;
               }
               break;
            case 3:
               newY = bannerSprite.y + bannerStep;
               if(newY < viewY - Math.abs(bannerStep)) {
                  bannerPhase = 0;
                  hurryUp();
               } else {
                  bannerSprite.setPosition(bannerSprite.x, newY);
               }
            }

            return;
         }

         if(level < 99 && timers[1] < 0) {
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
                  enemyType = 20 + (29 - Math.min(29, lastValue / 12));
               }

               spawnItem(timerItemTiles[0][level] * 16, timerItemTiles[1][level] * 16, 0, enemyType, 0, false, false);
            } else if(timers[0] == 144 && levelIndex >= 0) {
               spawnItem(specialItemTiles[0][level] * 16, specialItemTiles[1][level] * 16, 4, levelIndex, 0, false, false);
               levelIndex = -1;
            }

            if(timers[12] == timersLevel1[level] * 12) {
               bannerSprite.setFrames(uiImage, 0, 0, 128, 16, 2);
               bannerSprite.setPosition(viewX + (areaWidth - bannerSprite.width) / 2, viewY + areaHeight + 1);
               timers[13] = 0;
               int distance = areaHeight + 1 - (areaHeight - bannerSprite.height) / 2;
               bannerStep = -(distance * 80) / 500;
               bannerStep = bannerStep * timers[13] < distance?bannerStep + 1:bannerStep;
               bannerPhase = 1;
            } else if(timers[12] == (timersLevel1[level] + timersLevel2[level]) * 12) {
               resetEnemy(currentIndex);
               enemyFlags[currentIndex] |= 1;
            }
         }

         // While playerState is 5, only the animation and the current entity run, until timers[14]
         // runs out.
         if(playerState == 5) {
            playerSprite.animate();
            if((enemyFlags[currentIndex] & 1) > 0) {
               updateCurrentEntity();
            }

            if(--timers[14] == 0) {
               if(levelDone == 1) {
                  levelDone = 0;
                  GameScreen.stopMusic();
                  GameScreen.playMusic(roundTrack, 0);
                  currentTrack = roundTrack;
               }

               if(!cheatInvincible && lives-- <= 0) {
                  setScreen(4);
               } else {
                  resetLevel();
               }

               redrawLives = 1;
            }

            return;
         }

         if(level < 99) {
            advancePath();
            updateFires();
         }

         updateEntities();
         updatePlayer();
         updateItems();
         updateBubbles();
         updateGame();
      } catch (Exception exception) {
      }

   }

   private static void hurryUp() {
      if(level == 99) {
         bossVisible = true;
      } else {
         for(int index = 0; index < enemyFlags.length; ++index) {
            if((enemyFlags[index] & 1) > 0) {
               enemyFlags[index] |= 2;
               if((enemyFlags[index] >> 8 & 7) == 0) {
                  int speed;
                  int group = enemyFlags[index] >> 4 & 15;
                  speed = (enemyFlags[index] & 2) > 0?enemyGroup2[group]:enemyGroup0[group];
                  int delay = (enemyFlags[index] & 2) > 0?enemyGroup3[group]:enemyGroup1[group];
                  speedX[index] = (enemyFlags[index] & 262144) > 0?-speed:speed;
                  speedY[index] = (enemyFlags[index] & 524288) > 0?-delay:delay;
               }
            }

         }
      }

      GameScreen.stopMusic();
      GameScreen.playMusic(hurryTrack, 0);
      currentTrack = hurryTrack;
   }

   private static boolean hasMoveInput() {
      return (Config.keyStates & 332) != 0 || dirX != 0;
   }

   private static void updatePlayer() {
      if(phase == 1) {
         playerX = (bonusPos[2] >> 8 & 255) * 16;
         playerY = (bonusPos[2] >> 0 & 255) * 16 - 32;
         if(playerY > 416) {
            playerY = -32;
            phase = 0;
            setState((byte)3, playerSide);
         }

      } else {
         try {
            int cells;
            playerSprite.animate();
            dirX = (Config.keyStates & 264) != 0?moveTimer:((Config.keyStates & 68) != 0?-moveTimer:0);
            if(playerState == 4) {
               if(cameraY >= 48) {
                  setState((byte)2, playerSide);
               }
            } else if(playerState == 2 && dirY < 24 && (dirY += 12) >= 24) {
               dirY = 24;
               playAnimation(playerSide);
            } else if(playerState == 2 && cameraY < 0 && cameraY + dirY >= 0) {
               setState((byte)3, playerSide);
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
                  if(playerState == 0 || playerState == 1) {
                     cells = collectCells(playerSprite, playerX, playerY + 1, 0);
                     if(cells == 0) {
                        setState((byte)3, playerSide);
                        stepsX = 0;
                     }
                  }

                  cells = collectCells(playerSprite, playerX, playerY, 2);
                  if(cells > 0) {
                     found = findWallX(playerSprite, cells, anchorX);
                     if(found >= 0) {
                        playerX = found;
                        if(playerState == 1) {
                           Config.keyStates = 0;
                        }

                        stepsX = 1;
                     }
                  }

                  if(playerY < 0 || playerY > 416 - playerSprite.height) {
                     if(playerX < 16) {
                        playerX = 16;
                        ++stepsX;
                        Config.keyStates = 0;
                     } else if(playerX > 464 - playerSprite.width) {
                        playerX = 464 - playerSprite.width;
                        ++stepsX;
                        Config.keyStates = 0;
                     }
                  }
               }

               if(stepsY > 0) {
                  playerY += signY;
                  cameraY -= signY;
                  cells = collectCells(playerSprite, playerX, playerY, 3);
                  if(cells > 0) {
                     found = findLandingY(playerSprite, cells, anchorY, playerX);
                     if(found >= 0) {
                        playerY = found;
                        moveTimer = 10;
                        dirY = cameraX = 0;
                        setState((byte)1, playerSide);
                        stepsY = 0;
                        stepsX = 0;
                     }
                  }

                  --stepsY;
               }
            }

            if(bonusActive && bonusPickable == 1) {
               for(int index = 0; index < bonusPos.length; ++index) {
                  int centerX = (bonusPos[index] >> 8 & 255) * 16 + 8;
                  int centerY = (bonusPos[index] >> 0 & 255) * 16 + 8;
                  // A bonus is picked up when its tile centre lies strictly inside the player's 32
                  // by 32 box. bonusPickable prevents a second pickup.
                  if(centerX > playerX && centerX < playerX + 32 && centerY > playerY && centerY < playerY + 32) {
                     phase = 1;
                     bonusPickable = 0;
                     Config.keyStates = 0;
                     break;
                  }
               }
            }

            if(playerY > 416) {
               playerY = -32;
            } else if(playerY < -32) {
               playerY = 416;
            }

            if(playerState == 1 && !hasMoveInput()) {
               setState((byte)0, playerSide);
            } else if(playerState == 0 && hasMoveInput()) {
               setState((byte)1, playerSide);
            }

            if(playerState == 1) {
               distanceAccum += Math.abs(playerX - anchorX);
               int tiles = distanceAccum / 16;
               distanceAccum %= 16;
               if((powerUps & 64) > 0) {
                  addScore(tiles * 10);
               }
            }
         } catch (Exception exception) {
         }

      }
   }

   private static void updateSpawnTimer() {
      if(bubbleTable[level] != 0 && timers[1] < 0) {
         if((timers[0] & 31) == 16) {
            if(levelCounts[0] > 0) {
               // currentScore is shifted by the remaining count. Its low 4 bits index slotOrder,
               // whose values 0-5 index inventorySlots. The count drops only when trySpawn returns
               // true.
               int slot = slotOrder[currentScore >> levelCounts[0] & 15];
               if(trySpawn(inventorySlots[slot])) {
                  --levelCounts[0];
               }
            } else {
               trySpawn(stateTimer);

               do {
                  stateTimer = (stateTimer + 1) % 4;
               } while((bubbleTable[level] & 1 << stateTimer) == 0);
            }
         }

      }
   }

   private static boolean trySpawn(int type) {
      if(activeBubbles < 16) {
         int slot;
         if((slot = popValue(bubbleFree)) >= 0) {
            int spawnX;
            int spawnY;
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

            spawnBubble(slot, spawnX, spawnY, type);
            setBubbleKind(slot, 1);
         }

         return true;
      }

      return false;
   }

   private static void updateBubbles() {
      try {
         if(attacking) {
            fireBubble();
            attacking = false;
         }

         updateSpawnTimer();
         int seen = 0;
         // The loop stops after activeBubbles active entries, so activeBubbles must match the number of
         // entries with bit 0 set.
         for(int index = 0; index < bubbleFlags.length && seen < activeBubbles; ++index) {
            if((bubbleFlags[index] & 1) > 0) {
               ++seen;
               int timer = bubbleParam[index];
               int kind = bubbleFlags[index] >> 2 & 63;
               int mode = bubbleFlags[index] >> 8 & 15;
               switch(kind) {
               case 0: {
                  int decay = (bubbleFlags[index] & 2097152) > 0?1:2;
                  int remaining = timer - ((bubbleFlags[index] & 4194304) > 0?2 * decay:decay);
                  bubbleParam[index] = remaining;
                  if(remaining <= 0) {
                     setBubbleKind(index, 1);
                     break;
                  }

                  int sign = (bubbleFlags[index] & 131072) > 0?1:-1;
                  int distance = (bubbleFlags[index] & 4194304) > 0?32:16;
                  int chunks = distance / 16;
                  if(chunks * 16 < distance) {
                     ++chunks;
                  }

                  bubblePrevX[index] = bubbleX[index];
                  int moved = 0;
                  int chunk = 16;
                  // move in steps of at most one tile so walls are not skipped
                  for(int part = 0; part < chunks; ++part) {
                     chunk = moved + chunk > distance?distance - moved:chunk;
                     moved += chunk;
                     bubbleX[index] += sign * chunk;
                     int cells;
                     int wallX;
                     if((cells = collectCells(bubbleSprite, bubbleX[index], bubbleY[index], 0)) > 0 && (wallX = findWallX(bubbleSprite, cells, bubblePrevX[index])) >= 0) {
                        moveBubble(index, wallX, bubbleY[index]);
                        bubblePrevX[index] = bubbleX[index];
                        setBubbleKind(index, 1);
                        return;
                     }
                  }

                  if(level < 99) {
                     for(int target = 0; target < enemyFlags.length; ++target) {
                        if((enemyFlags[target] & 1) > 0 && (enemyFlags[target] & 8) <= 0 && (enemyFlags[target] & 4) > 0 && Math.abs(enemyY[target] - bubbleY[index]) < 32) {
                           int frontX = sign < 0?bubbleX[index] - 32:bubbleX[index] + 32;
                           int backX = bubblePrevX[index];
                           // The product is zero or negative exactly when enemyX lies between the
                           // previous x and the leading edge 32 pixels ahead. For example, back
                           // 100, front 148 and base 120 give -28 * 20 = -560.
                           if((enemyX[target] - frontX) * (enemyX[target] - backX) <= 0) {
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
                  bubbleParam[index] = timer;
                  if(mode == 0 && timer <= 0) {
                     if((bubbleFlags[index] & 2) > 0) {
                        activate(index, false, false, -1);
                        break;
                     }

                     bubbleFlags[index] |= 2;
                     bubbleParam[index] = 60;
                  }

                  int posX = bubbleX[index];
                  int posY = bubbleY[index];
                  int cellX = (posX + 16 - 1) / 16;
                  int cellY = (posY + 16 - 1) / 16;
                  if(cellY < 0) {
                     cellY = 0;
                  } else if(cellY >= 26) {
                     cellY = 25;
                  }

                  int flow = getTileVariant(cellX, cellY);
                  int speed = Math.max(1, getTileType(cellX, cellY));
                  int flowX = speed * 4 * DIRECTIONS[flow][0] * 1000;
                  int flowY = speed * 4 * DIRECTIONS[flow][1] * 1000;
                  int pushX = 0;
                  int pushY = 0;
                  int neighbours = 0;
                  int counted = 0;
                  // nearby floating bubbles push each other apart
                  for(int other = 0; other < bubbleFlags.length && counted < activeBubbles; ++other) {
                     if(other != index && (bubbleFlags[other] & 1) > 0) {
                        ++counted;
                        if((bubbleFlags[other] >> 2 & 63 & 3) > 0) {
                           int dx = bubbleX[index] - bubbleX[other];
                           int dy = bubbleY[index] - bubbleY[other];
                           int dxSquared = dx * dx;
                           int dySquared = dy * dy;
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
                  if(Math.abs(bubblePrevX[index] - bubbleX[index]) + Math.abs(bubblePrevY[index] - bubbleY[index]) == 0) {
                     jitterX = Math.abs(random.nextInt()) % 4000 - 2000;
                     jitterY = Math.abs(random.nextInt()) % 4000 - 2000;
                  }

                  int limitX = 16 * (divisor * 1000);
                  int limitY = 16 * (divisor * 1000);
                  int clampedX = pushX < -limitX?-limitX:pushX;
                  clampedX = clampedX > limitX?limitX:clampedX;
                  int clampedY = pushY < -limitY?-limitY:pushY;
                  clampedY = clampedY > limitY?limitY:clampedY;
                  int nextX = posX + (jitterX + flowX + clampedX / divisor) / 1000;
                  int nextY = posY + (jitterY + flowY + clampedY / divisor) / 1000;
                  if(collectCells(bubbleSprite, nextX, nextY, 0) > 0) {
                     moveBubble(index, posX + flowX / 1000, posY + flowY / 1000);
                  } else {
                     moveBubble(index, nextX, nextY);
                  }

                  updateBubble(index);
                  break;
               }
               case 4:
                  --timer;
                  bubbleParam[index] = timer;
                  if(timer <= 0) {
                     --activeBubbles;
                     bubbleFlags[index] &= ~1;
                     pushValue(bubbleFree, index);
                  }
                  break;
               default:
                  break;
               }

               if(kind == 1 && bubbleY[index] < -64 || bubbleY[index] > 448) {
                  bubbleFlags[index] &= ~1;
                  pushValue(bubbleFree, index);
                  --activeBubbles;
               } else if(kind == 2) {
                  if(bubbleY[index] < -32) {
                     bubbleY[index] = 416;
                  } else if(bubbleY[index] > 416) {
                     bubbleY[index] = -32;
                  }
               }
            }
         }
      } catch (Exception exception) {
      }

   }

   private static void trapEnemy(int bubble, int enemy) {
      enemyFlags[enemy] |= 8;
      bubbleFlags[bubble] |= 65536;
      bubbleFlags[bubble] &= ~61440;
      bubbleFlags[bubble] |= enemy << 12;
      bubbleX[bubble] = enemyX[enemy];
      bubbleY[bubble] = enemyY[enemy];
      if(bubbleX[bubble] + 32 > 464) {
         bubbleX[bubble] = 432;
      } else if(bubbleX[bubble] < 16) {
         bubbleX[bubble] = 16;
      }

      setBubbleKind(bubble, 2);
   }

    
    private static void activate(int index, boolean flag, boolean override, int effect)
    {
        if(!flag){
            if((bubbleFlags[index] & 65536)>0){
                int i=(bubbleFlags[index]>>12)&15;
                enemyFlags[i]&=-9;
                bubbleFlags[index]&=-65537;
                int y=Math.min(367, bubbleY[index]);
                enemyPrevX[i] = enemyX[i]=bubbleX[index];
                enemyY[i] = enemyPrevY[i] =y;
                if(override){
                    setEnemyState(i, 5);
                    effectId[i]=effect;
                }else {
                    enemyFlags[i]|=2;
                    setEnemyState(i, 3);
                }
            }
            
            setBubbleKind(index, 4);
            return;
        }
        initStack(queue);
        pushStack(queue, index);
        int count=processQueue();
        int score=(1<<count-1)*1000;
        addScore(score);
        if(count>1){
            int digits=score>9999?5:4;
            int offset=digits*digitWidth[1][0]/2;
            spawnItem(bubbleX[index]-offset, bubbleY[index],1, effectIds[count-2], 2, false, true);
            if(count>2&&levelCounts[1]<count-2)
                levelCounts[1]=count-2;
        }
    }

        
    private static void initStack(int[] stack)
    {
        stack[stack.length - 1] = stack.length - 1;
    }

    private static int popStack(int[] stack)
    {
        if (stack[stack.length - 1] == stack.length - 1)
        {
            return -1;
        }
        return stack[stack[stack.length - 1]++];
    }

    private static void pushStack(int[] stack, int i)
    {
        if (stack[stack.length - 1] > 0)
        {
            stack[--stack[stack.length - 1]] = i;
        }
    }

    private static boolean isStackEmpty(int[] stack)
    {
        if (stack[stack.length - 1] == stack.length - 1)
        {
            return true;
        }
        return false;
    }

    /**
     * Pops entities one at a time and pushes every flagged neighbour within 32 pixels. Bit 20 of
     * bubbleFlags marks an entity as already queued, so each one is pushed once. Returns how many
     * of the popped entities carried a block (bit 16); that count picks the chain bonus.
     */
    private static int processQueue()
    {
        int carried=0,sprite, kind;
        
        while (!isStackEmpty(queue))
        {
            sprite=popStack(queue);
            bubbleFlags[sprite]&=-1048577;
            // Bits 12 to 15 hold the enemyFlags slot of the carried block. Clearing bit 3 there
            // and bit 16 here breaks the link from both sides before the block is sent flying in
            // state 5.
            if((bubbleFlags[sprite]&65536)>0){
                int block=(bubbleFlags[sprite]>>12)&15;
                enemyFlags[block]&=-9;
                effectId[block]=scoreTable[carried];
                bubbleFlags[sprite]&=-65537;
                enemyX[block]=bubbleX[sprite];
                enemyY[block]=bubbleY[sprite];
                setEnemyState(block, 5);
                carried++;
            }else {
                addCapped(1, 1);
            }
            
            setBubbleKind(sprite, 4);
            switch(kind=(bubbleFlags[sprite]>>8)&15){
                case 0: addScore(10);break;
                case 1:
                    addScore(100);
                    addCapped(1, 3);
                    break;
                case 2:
                    addScore(100);
                    addCapped(1, 24);
                    break;
                case 3:
                    addScore(100);
                    addCapped(1, 25);
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    addCapped(1, 13+(kind-4));
                    break;
            }
            try{
                int i=0;
                // Counting stops after activeBubbles active entities have been seen, which ends the
                // scan early once all active entities have been counted.
                for(int other=0;other<bubbleFlags.length&&i<activeBubbles;other++){
                    if(other==sprite||(bubbleFlags[other]&1)<=0)continue;
                    i++;
                    if((bubbleFlags[other]&1048576)>0||((bubbleFlags[other]>>2)&63&3)<=0)continue;
                    int dx=bubbleX[sprite]-bubbleX[other];
                    int dy=bubbleY[sprite]-bubbleY[other];
                    if(dx*dx+dy*dy>=1024)continue;
                    pushStack(queue, other);
                    bubbleFlags[other]|=1048576;
                }
            }catch(Exception ex){}
        }
        return carried;
    }

    /**
     * speed picks the motion mode and angle indexes the group tables (0 to 9). Bit 2 of enemyFlags
     * switches to groups 2 and 3. Bit 18 mirrors the horizontal speed and bit 19 mirrors the
     * vertical speed.
     */
    private static void setVelocity(int index, int speed, int angle)
    {
        int value;
        switch (speed)
        {
        case 0:
            value = (enemyFlags[index] & 2) > 0 ? enemyGroup2[angle] : enemyGroup0[angle];
            speedX[index] = (enemyFlags[index] & 262144) > 0 ? -value : value;
            value = (enemyFlags[index] & 2) > 0 ? enemyGroup3[angle] : enemyGroup1[angle];
            speedY[index] = (enemyFlags[index] & 524288) > 0 ? -value : value;
            break;
        case 1:
            speedX[index] = (enemyFlags[index] & 262144) > 0 ? -enemyGroup5[angle] : enemyGroup5[angle];
            speedY[index] = 0;
            break;
        case 2:
            speedX[index] = 0;
            speedY[index] = -enemyGroup4[angle];
            break;
        case 3:
            speedX[index] = 0;
            speedY[index] = enemyGroup4[angle];
            enemyFlags[index] &= -524289;
            break;
        case 4:
            speedX[index] = 0;
            speedY[index] = 0;
            break;
        }
    }

    
    private static void updateGame()
    {
        try
        {
            if(level == 99)
            {
                moveBoss();
                return;
            }
            
            if((enemyFlags[currentIndex] & 1) > 0)
            {
                updateCurrentEntity();
            }
            
            // Release enemies one by one over time
            timers[9]--;
            if(allReleased == 0 && timers[9] == 0)
            {
                enemyFlags[releasedCount++] |= 1048576;
                if(releasedCount == enemyFlags.length)
                {
                    allReleased = 1;
                }
                else
                {
                    timers[9] = spawnDelays[level];
                }
            }
            
            if(timers[9] == 0)
            {
                allReleased = 1;
                for(int index = 0; index < enemyFlags.length; index++)
                {
                    enemyFlags[index] |= 1048576;
                }
            }
            
            for(int index = 0; index < enemyFlags.length; index++)
            {
                int state = (enemyFlags[index] >> 8) & 7;
                int type = (enemyFlags[index] >> 4) & 15;
                
                // Only process visible entities
                if((enemyFlags[index] & 1) > 0 && type != 9 && (enemyFlags[index] & 8) == 0)
                {
                    Sprite sprite;
                    int x;
                    int y;
                    int width;
                    int height;
                    
                    // Set collision box based on entity type
                    if(type == 7 || type == 6)
                    {
                        sprite = sprites[spriteIndex[type]];
                        x = 4;
                        y = 4;
                        width = 24;
                        height = 24;
                    }
                    else
                    {
                        sprite = sprites[spriteIndex[type]];
                        x = 4;
                        y = 17;
                        width = 24;
                        height = 15;
                    }
                    sprite.setHitBox(x, y, width, height);
                    
                    // Handle different states
                    if(state == 5)
                    {
                        int mode = getEnemyMode(index);
                        
                        advanceX(index);
                        advanceY(index);
                        
                        switch(mode)
                        {
                        case 0:
                            // Moving up
                            int distance = (byte)((enemyFlags[index] >> 24) & 255);
                            // The top byte of enemyFlags is a signed distance counter. The check
                            // runs before this frame's distance is added, so the mode changes the
                            // frame after the counter reaches 80.
                            if(distance >= 80)
                            {
                                setEnemyMode(index, (byte)1);
                            }
                            distance = (byte)(((enemyFlags[index] >> 24) & 255) + Math.abs(enemyY[index] - enemyPrevY[index]));
                            // Clear the top byte before storing the new one. For a negative byte,
                            // distance<<24 leaves the low 24 bits at zero.
                            enemyFlags[index] &= 16777215;
                            enemyFlags[index] |= distance << 24;
                            
                            // Bounce off the side walls
                            if(enemyX[index] < 16)
                            {
                                speedX[index] *= -1;
                                enemyX[index] = 16;
                            }
                            else if(enemyX[index] + 32 > 464)
                            {
                                speedX[index] *= -1;
                                enemyX[index] = 432;
                            }
                            break;
                            
                        case 1:
                            // Moving down
                            byte distanceLeft = (byte)((enemyFlags[index] >> 24) & 255);
                            if(distanceLeft < 0)
                            {
                                setEnemyMode(index, (byte)2);
                            }
                            
                            if(speedY[index] < 24000)
                            {
                                speedY[index] += 4000;
                            }
                            
                            distanceLeft = (byte)(((enemyFlags[index] >> 24) & 255) - Math.abs(enemyY[index] - enemyPrevY[index]));
                            enemyFlags[index] &= 16777215;
                            enemyFlags[index] |= distanceLeft << 24;
                            
                            // Bounce off the side walls
                            if(enemyX[index] < 16)
                            {
                                speedX[index] *= -1;
                                enemyX[index] = 16;
                            }
                            else if(enemyX[index] + 32 > 464)
                            {
                                speedX[index] *= -1;
                                enemyX[index] = 432;
                            }
                            break;
                            
                        case 2:
                            // Falling
                            int cells = collectCells(sprites[spriteIndex[type]], enemyX[index], enemyY[index], 0);
                            if(cells > 0)
                            {
                                int stageY = findLandingY(sprites[spriteIndex[type]], cells, enemyPrevY[index], enemyX[index]);
                                if(stageY >= 0)
                                {
                                    enemyFlags[index] &= -2;
                                    pushValue(enemyFree, index);
                                    spawnItem(enemyX[index], stageY / 16 * 16, 1, effectId[index], 0, false, false);
                                }
                            }
                            break;
                            
                        case 3:
                            // Following bonus block
                            enemyX[index] = (bonusPos[2] >> 8 & 255) * 16;
                            enemyY[index] = (bonusPos[2] >> 0 & 255) * 16 - 32;
                            if(enemyY[index] > 416)
                            {
                                enemyFlags[index] &= -2;
                                pushValue(enemyFree, index);
                                spawnItem(spawnColumns[spawnIndex] * 16, -32, 1, 68, 3, false, false);
                                spawnIndex = (spawnIndex + 1) % spawnColumns.length;
                            }
                            break;
                        }
                    }
                    else
                    {
                        // Handle normal state updates
                        if(attackState == 0 && (enemyFlags[index] & 1048576) > 0)
                        {
                            int step = enemyFlags[index] >> 11 & 31;
                            int frame = animState[index] >> 0 & 255;
                            if(frame >= (animState[index] >> 8 & 255))
                            {
                                enemyFlags[index] ^= 4194304;
                                animState[index] &= -256;
                            }
                            else
                            {
                                animState[index] &= -256;
                                animState[index] |= frame + 1 << 0;
                            }
                            
                            // Update sprite state
                            switch(type)
                            {
                            case 1:
                                updateJumper(index, state, step);
                                break;
                            case 2:
                                updateMovement(index, state, step);
                                break;
                            case 3:
                                updateSpriteLogic(index, state, step);
                                break;
                            case 4:
                                updateAnimation(index, state);
                                break;
                            case 5:
                                updateState(index, state, step);
                                break;
                            case 6:
                            case 7:
                                movePosition(index, state);
                                break;
                            case 8:
                                updateMode(index, state, step);
                                break;
                            }
                        }
                        
                        // Check collisions with blocks
                        if(type != 9 && (enemyFlags[index] & 8) <= 0)
                        {
                            int visited = 0;
                            for(int fire = 0; fire < fires.length && visited < fireCount; fire++)
                            {
                                if((fires[fire] & 1) > 0)
                                {
                                    visited++;
                                    // (a-b)*(a-c) <= 0 holds when a lies between b and c
                                    // inclusive. Here it tests whether the fire row's centre
                                    // lies within the entity's 32 rows.
                                    if((fireY[fire] + 8 - enemyY[index]) * (fireY[fire] + 8 - (enemyY[index] + 32)) <= 0)
                                    {
                                        int fireWidth = fires[fire] >> 4 & 255;
                                        // The fire width in 16-pixel cells comes from bits 4 to
                                        // 11 and is tested against the entity's centre x.
                                        if((enemyX[index] + 16 - fireX[fire]) * (enemyX[index] + 16 - (fireX[fire] + fireWidth * 16)) <= 0)
                                        {
                                            setEnemyState(index, 5);
                                            effectId[index] = 67;
                                            addCapped(1, 26);
                                            break;
                                        }
                                    }
                                }
                            }
                            
                            // Check bonus block collisions
                            if(bonusActive)
                            {
                                for(int cell = 0; cell < bonusPos.length; cell++)
                                {
                                    int centerX = (bonusPos[cell] >> 8 & 255) * 16 + 8;
                                    int centerY = (bonusPos[cell] >> 0 & 255) * 16 + 8;
                                    if(centerX >= enemyX[index] && centerX <= enemyX[index] + 32 && centerY >= enemyY[index] && centerY <= enemyY[index] + 32)
                                    {
                                        setEnemyState(index, 5);
                                        setEnemyMode(index, (byte)3);
                                        addCapped(1, 11);
                                        break;
                                    }
                                }
                            }
                        }
                        
                        // Check player collision
                        int dx = playerX - enemyX[index];
                        int dy = playerY - enemyY[index];
                        // The state is read again from enemyFlags, because the type handler may have
                        // switched it to 5 this frame.
                        if(Math.abs(dx) <= 16 && Math.abs(dy) <= 16 && (enemyFlags[index] >> 8 & 7) != 5)
                        {
                            checkTimer(index);
                        }
                    }
                    
                    // Wrap around vertical screen bounds
                    if(enemyY[index] < -32)
                    {
                        enemyY[index] = 416;
                    }
                    else if(enemyY[index] > 416)
                    {
                        enemyY[index] = -32;
                    }
                }
            }
        }
        catch(Exception e1) {}
    }

    private static final void advanceX(int i)
    {
        enemyPrevX[i] = enemyX[i];
        accumX[i] += speedX[i];
        int j = accumX[i] / 1000;
        accumX[i] %= 1000;
        enemyX[i] += j;
    }

    private static final void advanceY(int i)
    {
        enemyPrevY[i] = enemyY[i];
        accumY[i] += speedY[i];
        int j = accumY[i] / 1000;
        accumY[i] %= 1000;
        enemyY[i] += j;
    }

    private static void moveBoss()
    {
        if(bossActive)
        {
            bossAccumX += 8000;
            int i = bossAccumX / 1000;
            bossAccumX %= 1000;
            bossLimitX -= i;
    
            bossAccumY += 8000;
            i = bossAccumY / 1000;
            bossAccumY %= 1000;
            bossLimitY -= i;
        }
        else if(bossStunned)
        {
            if(--timers[10] == 0)
            {
                timers[10] = -1;
                bossStunned = false;
                bossVisible = true;
                bossHealth = 50;
                bossDirX = playerX < bossLimitX + 64 ? -1 : 1;
                bossDirY = -1;
            }
            else
            {
                int i = playerX + 16;
                int j = playerY + 16;
    
                if(i > bossLimitX + 0 && i < bossLimitX + 128 - 0 && j > bossLimitY + 0 && j < bossLimitY + 128 - 0)
                {
                    bossStunned = false;
                    bossActive = true;
                    addScore(1000000);
                    
                    i = 7 * digitWidth[1][0];
                    bossId = spawnItem(bossLimitX + 64 - i / 2, bossLimitY + 64, 1, 77, 2, false, true);
                    advanceFrame(true, -1, -1);
                }
            }
        }
        else
        {
            int i = (bossVisible ? 2 : 1) * 12000;
            bossAccumX += i;
            i = bossAccumX / 1000;
            bossAccumX %= 1000;
            bossLimitX += bossDirX * i;
            if(bossLimitX < 16)
            {
                bossLimitX = 16;
                bossDirX = 1;
            }
            else if(bossLimitX > 336)
            {
                bossLimitX = 336;
                bossDirX = -1;
            }
    
            i = (bossVisible ? 2 : 1) * 12000;
            bossAccumY += i;
            i = bossAccumY / 1000;
            bossAccumY %= 1000;
            bossLimitY += bossDirY * i;
            if(bossLimitY < 16)
            {
                bossLimitY = 16;
                bossDirY = 1;
            }
            else if(bossLimitY > 272)
            {
                bossLimitY = 272;
                bossDirY = -1;
            }
            int j = playerX + 16;
            int k = playerY + 16;
            if(j > bossLimitX + 0 && j < bossLimitX + 128 - 0 && k > bossLimitY + 0 && k < bossLimitY + 128 - 0 && checkTimer(-1))
            {
                bonusMode = false;
            }
        }
    }

    private static void updateJumper(int index, int state, int step)
    {
        if(state == 0)
        {
            if(!isBlockedAhead(index))
            {
                if((enemyFlags[index] & 4194304) > 0)
                {
                    setEnemyState(index, 1);
                }
                else if(playerY < enemyY[index] && !tryDetourUp(index))
                {
                    setEnemyState(index, 1);
                }
                else if(playerY >= enemyY[index])
                {
                    setEnemyState(index, 1);
                }
            }
        }
        else
        {
            if(state == 1)
            {
                if(step < angleTable.length)
                {
                    speedY[index] = angleTable[step];
                    enemyFlags[index] &= -63489;
                    enemyFlags[index] |= step + 1 << 11;
                }
                else
                {
                    setEnemyState(index, 3);
                }
                // The state is read again because setEnemyState may have changed it before
                // handleBlocked runs.
                state = enemyFlags[index] >> 8 & 7;
            }
            handleBlocked(index, state);
        }
    }

    private static void updateMovement(int index, int state, int step)
    {
        if(state == 0)
        {
            if((enemyFlags[index] & 2097152) <= 0)
            {
                return;
            }
            if(!isBlockedAhead(index))
            {
                if((enemyFlags[index] & 4194304) > 0)
                {
                    if(Math.abs(playerY - enemyY[index]) <= 32)
                    {
                        int dx = enemyX[index] - playerX;
                        if(Math.abs(dx) > 128)
                        {
                            setEnemyState(index, 4);
                        }
                    }
                    else if(playerY <= enemyY[index])
                    {
                        tryTurnAway(index);
                    }
                }
                else if(playerY < enemyY[index])
                {
                    if(!tryDetourUp(index))
                    {
                        tryTurnAway(index);
                    }
                }
                else if(playerY == enemyY[index])
                {
                    tryTurnAway(index);
                }
            }
            state = enemyFlags[index] >> 8 & 7;
        }
        else if(state == 1)
        {
            if(step < angleTable.length)
            {
                speedY[index] = angleTable[step];
                enemyFlags[index] &= -63489;
                enemyFlags[index] |= step + 1 << 11;
            }
            else
            {
                setEnemyState(index, 3);
            }
            state = enemyFlags[index] >> 8 & 7;
        }
        else if(state == 4)
        {
            if(step - 1 > 0)
            {
                enemyFlags[index] &= -63489;
                enemyFlags[index] |= step - 1 << 11;
            }
            else
            {
                // The shot appears 32 pixels ahead on the facing side (bit 18 means left).
                // shotDir holds its direction sign.
                int spawnX = enemyX[index] + ((enemyFlags[index] & 262144) > 0 ? -32 : 32);
                int shot = spawnShot(spawnX, enemyY[index], index, 2);
                if(shotX[shot] > 16 && shotX[shot] + 32 < 464)
                {
                    int cells = collectCells(effectSprite, shotX[shot], shotY[shot], 0);
                    if(cells > 0)
                    {
                        int wallX = findWallX(effectSprite, cells, shotVx[shot]);
                        shotX[shot] = wallX > 0 ? wallX : shotX[shot];
                        shotDir[shot] *= -1;
                        shotFlags[shot] |= 8;
                    }
                }
                else
                {
                    shotX[shot] = shotDir[shot] < 0 ? 16 : 432;
                    shotDir[shot] *= -1;
                    shotFlags[shot] |= 8;
                }
                enemyFlags[index] &= -2097153;
                setEnemyState(index, 0);
            }
            return;
        }
        handleBlocked(index, state);
    }

    private static void updateSpriteLogic(int index, int state, int step)
    {
        if(state == 0)
        {
            if(!isBlockedAhead(index))
            {
                if((enemyFlags[index] & 4194304) > 0)
                {
                    if(Math.abs(playerY - enemyY[index]) <= 32)
                    {
                        int dx = enemyX[index] - playerX;
                        if((enemyFlags[index] & 2097152) > 0 && Math.abs(dx) > 128)
                        {
                            int spawnX = enemyX[index] + ((enemyFlags[index] & 262144) > 0 ? -32 : 32);
                            int shot = spawnShot(spawnX, enemyY[index], index, 1);
                            if(shotX[shot] > 16 && shotX[shot] + 32 < 464 && collectCells(effectSprite, shotX[shot], shotY[shot], 0) <= 0)
                            {
                                enemyFlags[index] &= -2097153;
                            }
                            else
                            {
                                releaseShot(shot);
                            }
                        }
                    }
                    else if(playerY <= enemyY[index])
                    {
                        tryTurnAway(index);
                    }
                }
                else if(playerY < enemyY[index])
                {
                    if(!tryDetourUp(index))
                    {
                        tryTurnAway(index);
                    }
                }
                else if(playerY == enemyY[index])
                {
                    tryTurnAway(index);
                }
            }
            state = enemyFlags[index] >> 8 & 7;
        }
        else if(state == 1)
        {
            if(step < angleTable.length)
            {
                speedY[index] = angleTable[step];
                enemyFlags[index] &= -63489;
                enemyFlags[index] |= step + 1 << 11;
            }
            else
            {
                setEnemyState(index, 3);
            }
            state = enemyFlags[index] >> 8 & 7;
        }
        handleBlocked(index, state);
    }

    private static void updateAnimation(int index, int state)
    {
        if(state == 0)
        {
            if(!isBlockedAhead(index))
            {
                if((enemyFlags[index] & 4194304) <= 0)
                {
                    if((enemyFlags[index] & 2097152) > 0)
                    {
                        if(playerY > enemyY[index])
                        {
                            spawnShot(enemyX[index], enemyY[index] + 32, index, 4);
                            enemyFlags[index] &= -2097153;
                        }
                    }
                }
            }
            if(finishTurn(index))
            {
                enemyFlags[index] ^= 262144;
                speedX[index] *= -1;
            }
        }
        else if(tryMove(index, state))
        {
            setEnemyState(index, 0);
        }
    }

   private static void updateCurrentEntity(){
		// Counts here run down once per tick; the run length, the chase axis and the facing are
		// all rebuilt from enemyFlags on every call.
		int state=(enemyFlags[currentIndex]>>8)&0x7;
		int count=(enemyFlags[currentIndex]>>11)&0x1F;
		switch (state){
			case 0:
				dropDelay--;
				if (dropDelay==0){
					enemyFlags[currentIndex]&=~0xF800;
					enemyFlags[currentIndex]|=0xA<<11;
				}
				else if (dropDelay<0){
					if ((--count)==0){
						dropDelay=Math.max(12,36-(2*(++flashTimer)));
						enemyFlags[currentIndex]^=0x400000;
					}
					else {
						enemyFlags[currentIndex]&=~0xF800;
						enemyFlags[currentIndex]|=count<<11;
						if ((enemyFlags[currentIndex]&0x400000)>0){
							accumX[currentIndex]+=12000;
							int step=accumX[currentIndex]/1000;
							accumX[currentIndex]%=1000;
							int dir=(playerX-enemyX[currentIndex])<0?-step:step;
							enemyX[currentIndex]+=dir;
						}
						else {
							accumY[currentIndex]+=12000;
							int step=accumY[currentIndex]/1000;
							accumY[currentIndex]%=1000;
							int dir=(playerY-enemyY[currentIndex])<0?-step:step;
							enemyY[currentIndex]+=dir;
						}
					}
				}
				if ((Math.abs(playerX-enemyX[currentIndex])<32)&&(Math.abs(playerY-enemyY[currentIndex])<32)&&checkTimer(-1)) setEnemyState(currentIndex,5);
				enemyFlags[currentIndex]&=~0x40000;
				enemyFlags[currentIndex]|=(playerX<enemyX[currentIndex])?0x40000:0;
				break;
			case 3:
				if ((--count)==0) setEnemyState(currentIndex,0);
				else {
					enemyFlags[currentIndex]&=~0xF800;
					enemyFlags[currentIndex]|=count<<11;
				}
				break;
			case 5:
				if ((--count)==0) enemyFlags[currentIndex]&=~1;
				else {
					enemyFlags[currentIndex]&=~0xF800;
					enemyFlags[currentIndex]|=count<<11;
				}
				break;
		}
   }

   private static boolean finishTurn(int index){
		int offset=(enemyFlags[index]>>4)&0xF;
		if (speedX[index]!=0){
			advanceX(index);
			int found,max;
			if ((found=collectCells(sprites[spriteIndex[offset]],enemyX[index],enemyY[index],0))>0){
				if ((max=findWallX(sprites[spriteIndex[offset]],found,enemyPrevX[index]))>0){
					enemyX[index]=max;
					return true;
				}
			}
		}
		return false;
   }

   private static void updateMode(int index, int state, int action){
	if (state==0){
		if (!isBlockedAhead(index)){
			if ((enemyFlags[index] & 0x400000)>0){
				if (playerY<=enemyY[index])
					tryTurnAway(index);
			}
			else if (playerY<enemyY[index]){
				if (!tryDetourUp(index)){
					tryTurnAway(index);
				}
			}
			else if (playerY==enemyY[index])
				tryTurnAway(index);
		}
	}
	else if (state==1){
		if (action<angleTable.length){
			speedY[index]=angleTable[action];
			enemyFlags[index]&=~0xF800;
			enemyFlags[index]|=(action+1)<<11;
		}
		else
			setEnemyState(index,3);
	}
	handleBlocked(index,(enemyFlags[index]>>8)&0x7);
    }

   private static void updateState(int index, int state, int action){
	if (state==0){
		if (!isBlockedAhead(index)){
			if ((enemyFlags[index] & 0x400000)>0){
				if (Math.abs(playerY-enemyY[index])<=32){
					if ((enemyFlags[index]&0x200000)>0 && Math.abs(enemyX[index]-playerX)>128)
						setEnemyState(index,4);
				}
				else if (playerY<=enemyY[index])
					tryTurnAway(index);
			}
			else if (playerY<enemyY[index]){
				if (!tryDetourUp(index)){
					tryTurnAway(index);
				}
			}
			else if (playerY==enemyY[index])
				tryTurnAway(index);
		}
		state=(enemyFlags[index]>>8)&0x7;
	}
	else if (state==1){
		if (action<angleTable.length){
			speedY[index]=angleTable[action];
			enemyFlags[index]&=~0xF800;
			enemyFlags[index]|=(action+1)<<11;
		}
		else
			setEnemyState(index,3);
		state=(enemyFlags[index]>>8)&0x7;
	}
	else if (state==4){
		if ((--action)>0){
			enemyFlags[index]&=~0xF800;
			enemyFlags[index]|=action<<11;
			return;
		}
		else {
			int newX=enemyX[index]+(((enemyFlags[index]&0x40000)>0)?-32:32);
			int newY=enemyY[index];
			int found,max,newIndex=spawnShot(newX,newY,index,5);
			enemyFlags[index]&=~0x200000;
			if (shotX[newIndex]>16 && (shotX[newIndex]+32)<464){
				if ((found=collectCells(effectSprite,shotX[newIndex],shotY[newIndex],0))>0){
					if ((max=findWallX(effectSprite,found,shotVx[newIndex]))>0)
						shotX[newIndex]=max;
					shotFlags[newIndex]|=0x2;
					shotFlags[newIndex]&=0xFFFFFF;
					shotFlags[newIndex]|=(BLINK_FRAMES.length)<<24;
				}
			}
			else {
				shotX[newIndex]=(shotDir[newIndex]<0)?0:448;
				shotFlags[newIndex]|=0x2;
				shotFlags[newIndex]&=0xFFFFFF;
				shotFlags[newIndex]|=(BLINK_FRAMES.length)<<24;
			}
			setEnemyState(index,0);
			return;
		}
	}
	handleBlocked(index,state);
   }

   private static boolean isBlockedAhead(int index){
			int xx=enemyX[index]/16;
			xx=(enemyX[index]%16)<8?xx:xx+1;
			int yy=(enemyY[index]+32+1)/16;
			if ((tileMap[yy*30+xx]&7)!=0 && (tileMap[yy*30+xx+1]&7)!=0){
				enemyX[index]=xx*16;
				setEnemyState(index,3);
				return true;
			}
			return false;
   }

   private static boolean tryDetourUp(int index){
			int xx=enemyX[index]/16;
			xx=(enemyX[index]%16)<8?xx:xx+1;
			int from=(enemyY[index]/16);
			int to=from;
			from=Math.max(from-4,1);
			boolean found=false;
			int speed=0,yy=0;
			//Scan up to four rows above the entity for an opening.
			for (yy=from;yy<to && !found;yy++){
				boolean solidLeft=(tileMap[yy*30+xx]&7)==0;
				boolean solidRight=(tileMap[yy*30+xx+1]&7)==0;
				boolean solidLeftBelow=(tileMap[(yy+1)*30+xx]&7)==0;
				boolean solidRightBelow=(tileMap[(yy+1)*30+xx+1]&7)==0;
				if ((!solidLeftBelow && !solidRightBelow) || (solidLeft || solidRight)){
					if (solidLeftBelow && solidRight && !solidLeft)
						speed=-16000/(((to-(yy-1))*1000*16)/10000);
					else if (solidRightBelow && solidLeft && !solidRight)
						speed=16000/(((to-(yy-1))*1000*16)/10000);
					else continue;
				}
				found=true;
			}
			yy=yy-1;
			if (found){
				enemyPrevX[index]=enemyX[index];
				enemyX[index]=xx*16;
				setEnemyState(index,2);
				speedX[index]=speed;
				enemyFlags[index]&=0xFFFFFF;
				enemyFlags[index]|=(yy-1)<<24;
			}
			return found;
   }

	private static boolean tryTurnAway(int index){
		int xx=enemyX[index]/16;
		xx=(enemyX[index]%16)<=8?xx:xx+1;
		int yy=(enemyY[index]+32+1)/16;
		int step=((enemyFlags[index]&0x40000)>0)?-1:1;
		int speed=0,dir=(enemyFlags[index]&0x40000)>0?xx:xx+1;
		for (int i=0;i<3;i++){
			int offset=step*i;
			if ((dir+offset)>=0 && (dir+offset)<30 && (tileMap[yy*30+dir+offset]&7)!=0) speed++;
			else speed=0;
			if (speed==2){
				enemyPrevX[index]=enemyX[index];
				enemyX[index]=xx*16;
				setEnemyState(index,1);
				return true;
			}
		}
		return false;
	}

   private static boolean tryMove(int index, int state){
    int offset=(enemyFlags[index]>>4)&0xF;           //value 0-15
    int count=(enemyFlags[index]>>11)&0x1F;        //Count 0-31
    if (state==2 && count>0){
        enemyFlags[index]&=~0xF800;
        enemyFlags[index]|=(count-1)<<11;
        if ((count&1)>0) enemyFlags[index]^=0x40000;
    }
    else if (speedY[index]!=0){
        advanceY(index);
        if (state==2){
            int safeTop=((enemyFlags[index]>>24)&0xFF)*16;
            if (enemyPrevY[index]>safeTop && enemyY[index]<=safeTop){
                setEnemyState(index,3);
                return false;
            }
        }
        else {
            int found,max;
            if ((found=collectCells(sprites[spriteIndex[offset]],enemyX[index],enemyY[index],0))>0)
                if ((max=findLandingY(sprites[spriteIndex[offset]],found,enemyPrevY[index],enemyX[index]))>=0){
                   enemyY[index]=max;
                   return true;
                }
        }
    }
    return false;
   }

    private static void handleBlocked(int index, int state){
		if (finishTurn(index)){
			enemyFlags[index]^=0x40000;
			if (state==1)
				setEnemyState(index,3);
			else speedX[index]*=-1;
		}
		if (tryMove(index,state))
			setEnemyState(index,0);
    }

    private static void movePosition(int index, int state){
		enemyPrevX[index]=enemyX[index];
		enemyPrevY[index]=enemyY[index];
		/*Horizontal movement...*/
		if (speedX[index]!=0){
			int newX,dir=((enemyFlags[index]&0x40000)>0)?-1:1;
			accumX[index]+=Math.abs(speedX[index]);
			int step=accumX[index]/1000;
			accumX[index]%=1000;
			enemyX[index]+=dir*step;
			/*Check horizontal collision...*/
			if ((newX=collectCells(sprites[spriteIndex[6]],enemyX[index],enemyY[index],1))>0)
				if ((newX=findWallX(sprites[spriteIndex[6]],newX,enemyPrevX[index]))>0){
					enemyX[index]=newX;
					enemyFlags[index]^=0x40000;
				}
		}
		/*Vertical movement...*/
		int newY,dir=((enemyFlags[index]&0x80000)>0)?-1:1;
		// The magnitude comes from speedY and the sign from 0x80000, which flips on a ceiling
		// hit.
		accumY[index]+=Math.abs(speedY[index]);
		int step=accumY[index]/1000;
		accumY[index]%=1000;
		enemyY[index]+=dir*step;
		if ((newY=collectCells(sprites[spriteIndex[6]],enemyX[index],enemyY[index],1))>0)
			if ((newY=findCeilingY(sprites[spriteIndex[6]],newY,enemyPrevY[index]))>0){
				enemyY[index]=newY;
				enemyFlags[index]^=0x80000;
				if (state==3)
					setEnemyState(index,0);
			}
    }

	private static void updateEntities(){
		try {
			int spriteOffset=0,dir=0,dx=0;
			if (timers[8]>=0){
				if (panelX>=(viewX-64) && panelY<=(viewY+400+16)){
					scrollAccX+=scrollSpeeds[timers[8]];
					dx=scrollAccX/1000;
					scrollAccX%=1000;
					panelX-=dx;
					scrollAccY+=scrollFactors[timers[8]];
					dx=scrollAccY/1000;
					scrollAccY%=1000;
					panelY+=dx;
					int left,top;
					for (int i=0;i<bubbleFlags.length;i++){
						if ((bubbleFlags[i]&1)>0){
							if ((bubbleFlags[i]&0x10000)>0){
								left=bubbleX[i]+16;
								top=bubbleY[i]+16;
								if (left>=panelX && left<=(panelX+64) && top>=panelY && top<=(panelY+113+1)){
									activate(i,false,false,0x42);
								}
							}
						}
					}
					for (int i=0;i<enemyFlags.length;i++){
						if ((enemyFlags[i]&1)>0){
							if ((((enemyFlags[i]>>8)&0x7)!=5)){
								left=enemyX[i]+16;
								top=enemyY[i]+16;
								if (left>=panelX && left<=(panelX+64) && top>=panelY && top<=(panelY+113+1)){
									setEnemyState(i,5);
									effectId[i]=0x42;
								}
							}
						}
					}
				}
				else {
					if ((--timers[8])>=0){
						panelX=480;panelY=-(114);
						scrollAccX=scrollAccY=0;
					}
				}
			}
			for (int i=0;i<shotFlags.length && spriteOffset<activeShots;i++){
				dir=(shotFlags[i]>>4)&0xF;
				if ((shotFlags[i]&1)>0){
					if (((shotFlags[i]>>1)&0x1)>0){
						int step=(shotFlags[i]>>24)&0xFF;
						step--;
						if (step>0){
							shotFlags[i]&=0xFFFFFF;
							shotFlags[i]|=step<<24;
						}
						else {
							//Release entity...
							releaseShot(i);
						}
					}
					else {
						if (shotDir[i]!=0){
							boolean complete=false;
							int accum=0,max=0,playerState=0,step=1,steps=0,wall=0;
							//Calculate delta....
							shotRow[i]+=Math.abs(shotDir[i]);
							max=shotRow[i]/1000;
							shotRow[i]%=1000;
							//Move in steps of at most 16 pixels...
							steps=(max/(16));
							if ((steps*16)<max) steps++;
							// shotVx keeps the X from before this move for findWallX.
							shotVx[i]=shotX[i];
							for (int n=0;n<steps && !complete;n++){
								//Step 16...
								step=16;
								if ((accum+16)>max)
									step=max-accum;
								accum+=step;
								shotX[i]+=(shotDir[i]<0)?-step:step;
								switch ((dir&0xFF)){
									case 1:
										playerState=(shotFlags[i]>>24)&0xFF;
										if (playerState>0){
											shotFlags[i]&=0xFFFFFF;
											shotFlags[i]|=(playerState-1)<<24;
										}
										if (((shotX[i]>16 && ((shotX[i])+32)<464)) && collectCells(effectSprite,shotX[i],shotY[i],0)<=0){
											break;
										}
										releaseShot(i);
										complete=true;
										break;
									case 0:
										if (shotX[i] > 16 && ((shotX[i])+32)<464){
											for (int w=0;w<enemyFlags.length;w++){
												if ((enemyFlags[w]&1)!=0){
													if ((enemyFlags[w]&0x8)==0 && ((enemyFlags[w]>>4)&0xF)!=9){
														if (Math.abs(enemyX[w]-shotX[i])<=16 && Math.abs(enemyY[w]-shotY[i])<=16){
															setEnemyState(w,5);
															effectId[w]=0x43;
														}
													}
												}
											}
										}
										else {
											releaseShot(i);
											complete=true;
										}
										break;
									case 2:
										if ((shotFlags[i]&0x8)>0){
											playerState=(shotFlags[i]>>8)&0xF;
											if (((enemyFlags[playerState]&1)!=0)){
												if ((enemyFlags[playerState]&0x8)==0 && ((enemyFlags[playerState]>>8)&0x7)!=5){
													if (Math.abs(enemyX[playerState]-shotX[i])<32){
														//Release entity...
														releaseShot(i);
														complete=true;
													}
													break;
												}
											}
											if (!((shotX[i]<16) || ((shotX[i])+32)>464)){
												if ((dx=collectCells(effectSprite,shotX[i],shotY[i],0))<=0)
													break;
											}
											//Release entity...
											releaseShot(i);
											complete=true;
											break;
										}
										if (shotX[i]<16 || ((shotX[i])+32)>464){
											shotX[i]=(shotDir[i]<0)?16:432;
											shotDir[i]*=-1;
											shotFlags[i]|=0x8;
											break;
										}
										if ((dx=collectCells(effectSprite,shotX[i],shotY[i],0))>0){
											wall=findWallX(effectSprite,dx,shotVx[i]);
											shotX[i]=(wall>0)?wall:shotX[i];
											shotDir[i]*=-1;
											shotFlags[i]|=0x8;
										}
										break;
									case 3:
										if (shotX[i]>16 && ((shotX[i])+32)<464){
											if (level==99){
												dx=shotX[i]+16;int x=shotY[i]+16;
												if (dx>(bossLimitX+0) && dx<((bossLimitX+128)-(0)) && x>(bossLimitY+0) && x<((bossLimitY+128)-(0))){
													if ((--bossHealth)==0){
														bossStunned=true;
														timers[0xA]=60;
													}
													shotFlags[i]|=0x2;
													shotFlags[i]&=0xFFFFFF;
													shotFlags[i]|=(FALL_FRAMES.length)<<24;
													complete=true;
												}
												break;
											}
											/*Check collision near entity.. */
											for (int w=0;w<enemyFlags.length;w++){
												if ((enemyFlags[w]&1)!=0){
													if ((enemyFlags[w]&0x8)==0 && ((enemyFlags[w]>>4)&0xF)!=9){
														if (Math.abs(enemyX[w]-shotX[i])<=16 && Math.abs(enemyY[w]-shotY[i])<=16){
															setEnemyState(w,5);
															effectId[w]=0x42;
														}
													}
												}
											}
											break;
										}
										shotX[i]=(shotDir[i]<0)?0:448;
										shotFlags[i]|=0x2;
										shotFlags[i]&=0xFFFFFF;
										shotFlags[i]|=(FALL_FRAMES.length)<<24;
										complete=true;
										break;
									case 5:
										if (shotX[i]>16 && ((shotX[i])+32)<464){
											if ((dx=collectCells(effectSprite,shotX[i],shotY[i],0))<=0) break;
											wall=findWallX(effectSprite,dx,shotVx[i]);
											shotX[i]=(wall>0)?wall:shotX[i];
										}
										else
											shotX[i]=(shotDir[i]<0)?0:448;
										//Dissolve bubble....
										shotFlags[i]|=0x2;
										shotFlags[i]&=0xFFFFFF;
										shotFlags[i]|=(BLINK_FRAMES.length)<<24;
										complete=true;
										break;
								}
								if (!complete && ((shotFlags[i]&0x2)==0)){
									complete=applyEntityAction(i,dir);
								}
							}
						}
						else {
							if (shotState[i]>0 && dir==4){
								shotVy[i]=shotY[i];
								shotCol[i]+=shotState[i];
								int max=shotCol[i]/1000;
								shotCol[i]%=1000;
								shotY[i]+=max;
								max=(shotY[i]+32);
								if (max>400){
									shotY[i]=(400-16);
									shotFlags[i]|=0x2;
									shotFlags[i]&=0xFFFFFF;
									shotFlags[i]|=(DEATH_FRAMES.length)<<24;
								}
								else
									applyEntityAction(i,dir);
							}
						}
					}
				}
			}
		}
		catch (Exception e){
			//Errors during the update are ignored.
		}
	}

    private static boolean applyEntityAction(int slot, int action) {
        if((shotFlags[slot] & 4) > 0 && Math.abs(playerX - shotX[slot]) <= 16 && Math.abs(playerY - shotY[slot]) <= 16 && checkTimer( -1)) {
            switch(action) {
            case 1:
            case 2:
                releaseShot(slot); break;
            case 3:
                shotFlags[slot] |= 2;
                shotFlags[slot] &= 16777215;
                shotFlags[slot] |= FALL_FRAMES.length << 24; break;
            case 4:
                shotFlags[slot] |= 2;
                shotFlags[slot] &= 16777215;
                shotFlags[slot] |= DEATH_FRAMES.length << 24; break;
            case 5:
                shotFlags[slot] |= 2;
                shotFlags[slot] &= 16777215;
                shotFlags[slot] |= BLINK_FRAMES.length << 24; break;
            }

            return true;
        } else {
            return false;
        }
    }

    private static void updateItems() {
        try {
            int e = 0;

            // The loop stops once it has seen activeItems active slots. spawnItem and
            // releaseItem must keep that counter equal to the number of slots with bit 0 set, or
            // later items are skipped; a slot released in this pass leaves e as well.
            for(int type = 0; type < itemFlags.length && e < activeItems; ++type) {
                if((itemFlags[type] & 1) > 0) {
                    ++e;
                    // bits 2..9 hold the frame countdown, bits 13..15 the item phase
                    int frame = itemFlags[type] >> 2 & 255;
                    switch(itemFlags[type] >> 13 & 7) {
                    case 0:
                        if((itemFlags[type] & 2) > 0) {
                            if(frame > 0) {
                                itemFlags[type] &= -1021;
                                itemFlags[type] |= frame - 1 << 2;
                            } else {
                                setItemKind(type, 1);
                            }
                        }

                        int dx;
                        int dy;
                        int range;
                        // Items with bit 25 set are checked from a point 16 px further along
                        // both axes, and they reach 48 px vertically instead of 32.
                        if((itemFlags[type] & 33554432) > 0) {
                            dx = itemX[type] + 16 - playerX;
                            dy = itemY[type] + 16 - playerY;
                            range = 48;
                        } else {
                            dx = itemX[type] - playerX;
                            dy = itemY[type] - playerY;
                            range = 32;
                        }

                        if(Math.abs(dx) < 32 && Math.abs(dy) < range) {
                            collectItem(type);
                        }
                        break;
                    case 1:
                        if(frame > 0) {
                            itemFlags[type] &= -1021;
                            itemFlags[type] |= frame - 1 << 2;
                        } else {
                            releaseItem(type);
                            --e;
                        }
                        break;
                    case 2:
                        if(frame > 0) {
                            itemFlags[type] &= -1021;
                            itemFlags[type] |= frame - 1 << 2;
                            int speed = (itemFlags[type] & 67108864) > 0?12:2;
                            itemTimers[type] += speed * 800;
                            // Vertical movement is fixed point in thousandths of a pixel, with the
                            // remainder carried between frames. With speed 12 each frame adds
                            // 9600, so the item rises 9 px and keeps 600. With speed 2 it adds
                            // 1600: 1 px and 600 left, then 2200 gives 2 px and 200 left.
                            int rise = itemTimers[type] / 1000;
                            itemTimers[type] %= 1000;
                            itemY[type] -= rise;
                        } else {
                            releaseItem(type);
                            --e;
                        }
                        break;
                    case 3:
                        if((itemFlags[type] & 33554432) > 0) {
                            dx = itemX[type] + 16 - playerX;
                            dy = itemY[type] + 16 - playerY;
                            range = 48;
                        } else {
                            dx = itemX[type] - playerX;
                            dy = itemY[type] - playerY;
                            range = 32;
                        }

                        if(Math.abs(dx) < 32 && Math.abs(dy) < range) {
                            collectItem(type);
                        } else {
                            itemStartY[type] = itemY[type];
                            itemY[type] += 16;
                            if((itemFlags[type] & 33554432) > 0) {
                                if(itemY[type] > floorY) {
                                    itemY[type] = floorY;
                                    setItemKind(type, 0);
                                }
                            } else {
                                int cells = collectCells(itemSprite, itemX[type], itemY[type], 0);
                                if(cells > 0) {
                                    int landingY = findLandingY(itemSprite, cells, itemStartY[type], itemX[type]);
                                    if(landingY >= 0) {
                                        itemY[type] = landingY;
                                        setItemKind(type, 0);
                                    }
                                }
                            }

                            // wrap vertically around the playfield
                            if((itemFlags[type] & 33554432) == 0) {
                                if(itemY[type] > 416) {
                                    itemY[type] = -32;
                                } else if(itemY[type] < -32) {
                                    itemY[type] = 416;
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

    private static int spawnShot(int x, int y, int spriteIdx, int zone) {
        int slot = 0;

        try {
            slot = popValue(shotFree);
            if(slot >= 0) {
                shotVx[slot] = shotX[slot] = x;
                shotVy[slot] = shotY[slot] = y;
                shotFlags[slot] = 0;
                int dir;
                int sign;
                if(spriteIdx >= 0) {
                    shotFlags[slot] |= 4;
                    shotFlags[slot] &= -3841;
                    shotFlags[slot] |= spriteIdx << 8;
                    dir = (enemyFlags[spriteIdx] & 262144) > 0?-1:1;
                    sign = (enemyFlags[spriteIdx] & 2) > 0?1:0;
                } else {
                    dir = playerSide == 1?(zone == 3?1:-1):(zone == 3?-1:1);
                    // Unlinked shots start 16 px to the side they move toward.
                    shotX[slot] += dir * 16;
                    sign = 0;
                }

                shotDir[slot] = dir * SPEED_TABLE[sign][zone];
                shotState[slot] = ACCEL_TABLE[sign][zone];
                shotRow[slot] = 0;
                shotCol[slot] = 0;
                shotFlags[slot] &= -241;
                shotFlags[slot] |= zone << 4;
                int frameCount = zone == 1?ATTACK_FRAMES.length:0;
                shotFlags[slot] &= 16777215;
                shotFlags[slot] |= frameCount << 24;
                shotFlags[slot] |= 1;
                shotFlags[slot] &= -9;
                ++activeShots;
            }
        } catch (Exception ignored) {
            ;
        }

        return slot;
    }

    /**
     * Must pair with spawnShot, because activeShots is incremented there. A linked shot marks
     * its block with bit 21 on release.
     */
    private static void releaseShot(int slot) {
        shotFlags[slot] &= -2;
        pushValue(shotFree, slot);
        --activeShots;
        if((shotFlags[slot] & 4) > 0) {
            int spriteIdx = shotFlags[slot] >> 8 & 15;
            enemyFlags[spriteIdx] |= 2097152;
        }

    }

    /**
     * Item flag layout: bit 0 active, bits 2..9 countdown, bits 10..12 kind, bits 13..15 phase,
     * bits 16..23 param, bit 25 bigItem, bit 26 bigNumber. param must fit in 8 bits and type in 3 bits.
     * Returns a negative value when itemFree has no free slot.
     */
    private static int spawnItem(int startX, int startY, int type, int param, int slot, boolean bigItem, boolean bigNumber) {
        int freeSlot = popValue(itemFree);

        try {
            if(freeSlot >= 0) {
                itemStartX[freeSlot] = startX;
                itemStartY[freeSlot] = startY;
                itemX[freeSlot] = startX;
                itemY[freeSlot] = startY;
                itemTimers[freeSlot] = 0;
                itemFlags[freeSlot] = 0;
                itemFlags[freeSlot] &= -7169;
                itemFlags[freeSlot] |= type << 10;
                setItemKind(freeSlot, slot);
                itemFlags[freeSlot] &= -16711681;
                itemFlags[freeSlot] |= param << 16;
                itemFlags[freeSlot] |= 1;
                if(bigNumber) {
                    itemFlags[freeSlot] |= 67108864;
                }

                if(bigItem) {
                    itemFlags[freeSlot] |= 33554432;
                }

                ++activeItems;
            }
        } catch (Exception ignored) {
            ;
        }

        return freeSlot;
    }

    private static void releaseItem(int slot) {
        itemFlags[slot] &= -2;
        pushValue(itemFree, slot);
        --activeItems;
    }

    private static void collectItem(int slot) {
        try {
            int kind = itemFlags[slot] >> 10 & 7;
            int value = itemFlags[slot] >> 16 & 255;
            if(kind == 4) {
                applyLevelEffect(value);
            } else {
                int points;
                if((itemFlags[slot] & 33554432) > 0) {
                    points = DISTANCES[value];
                } else {
                    points = animTable[value][kind];
                }

                addScore(points);
            }

            switch(kind) {
            case 0:
                addCapped(1, 9);
                break;
            case 1:
                addCapped(1, 27);
                break;
            case 4:
                addCapped(1, 10);
                break;
            default:
                break;
            }

            if(level < 99) {
                setItemKind(slot, 2);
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
            powerUps |= 1 << effect;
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
            powerUps |= 64;
            powerUps |= 128;
            powerUps |= 256;
            break;
        case 23:
            powerUps |= 4;
            powerUps |= 2;
            powerUps |= 1;
            break;
        case 24:
            attackState = 1;
            break;
        case 25:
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
            if(!bonusMode) {
                addScore(SCORE_VALUES[ITEM_TYPES[28]]);
            }

            bonusMode = true;
            return;
        default:
            break;
        }

        addScore(SCORE_VALUES[ITEM_TYPES[effect]]);
    }

    private static void updateBubble(int slot) {
        int dx = playerX - bubbleX[slot];
        int dy = playerY - bubbleY[slot];
        if(Math.abs(dx) <= 4 && Math.abs(dy) <= 4) {
            activate(slot, true, false, -1);
        } else if(Math.abs(dx) <= 32 && Math.abs(dy) <= 32) {
            if(playerState == 0 || anchorX - playerX == 0 && anchorY - playerY == 0) {
                steerBubble(slot, dx, dy);
                return;
            }

            boolean dir = false;
            if(dirY != 0 || playerState == 2) {
                if(((bubbleFlags[slot] >> 2 & 63) & 3) > 0) {
                    dir = handleCollision(slot, dy);
                }
            }

            if(dirX + cameraX != 0 && !dir && ((bubbleFlags[slot] >> 2 & 63) & 3) > 0) {
                slideBubble(slot, dx);
            }
        }

    }

    /**
     * tileX and tileY are the pixel offsets of the player minus the enemy, passed in from
     * updateBubble.
     */
    private static void steerBubble(int slot, int tileX, int tileY) {
        if(tileY > -32 && tileY < 0 && Math.abs(tileX) <= 16 && bubblePrevY[slot] - bubbleY[slot] > 0) {
            activate(slot, true, false, -1);
        } else if(tileY < 32 && tileY > 0 && Math.abs(tileX) <= 16 && bubblePrevY[slot] - bubbleY[slot] < 0) {
            activate(slot, true, false, -1);
        } else if(tileX < 0 && playerSide == 1 || tileX > 0 && playerSide == 0) {
            activate(slot, true, false, -1);
        } else {
            anchorX = playerX;
            int pushed = 0;
            int limit = Math.min(16, Math.max(Math.abs(bubbleX[slot] - bubblePrevX[slot]), 8));
            int step = Math.min(Math.abs(tileX), limit);
            playerX += step * (tileX < 0?-1:1);
            boolean free = true;
            int wall;
            if((wall = Math.abs(collectCells(playerSprite, playerX, playerY, 0))) > 0) {
                int wallX;
                if((wallX = findWallX(playerSprite, wall, anchorX)) >= 0) {
                    playerX = wallX;
                    pushedOut = 1;
                    moveBubble(slot, bubblePrevX[slot], bubblePrevY[slot] - 1);
                }

                free = false;
            }

            int column;
            if(playerState == 0) {
                // snap to the tile grid when both tiles below are solid
                column = playerX / 16;
                if(playerX % 16 >= 8) {
                    ++column;
                }

                int row;
                if((tileMap[(row = (playerY + 32 + 1) / 16) * 30 + column] & 7) != 0 && (tileMap[row * 30 + column + 1] & 7) != 0) {
                    playerX = column * 16;
                    setState((byte)3, playerSide);
                }
            }

            int blockIndex = bubbleFlags[slot] >> 8 & 15;
            if(free && blockIndex == 0) {
                bubbleFlags[slot] |= 262144;
            }

        }
    }

    private static boolean handleCollision(int slot, int tileY) {
        int gap;
        if((gap = anchorY - bubbleY[slot]) <= -32) {
            boolean pressed;
            if((pressed = (Config.keyStates & 320) != 0)) {
                playerY += (32 - Math.abs(tileY)) * (tileY < 0?-1:1);
                setState((byte)4, playerSide);
                cameraX = playerSide == 0?10:-10;
                moveTimer = 4;
            } else if((pressed = (Config.keyStates & 1) != 0)) {
                playerY += (32 - Math.abs(tileY)) * (tileY < 0?-1:1);
                setState((byte)4, playerSide);
                cameraX = 0;
                moveTimer = 4;
            }

            if(pressed) {
                int blockIndex;
                if((blockIndex = bubbleFlags[slot] >> 8 & 15) == 0) {
                    bubbleFlags[slot] |= 524288;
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

    private static void slideBubble(int slot, int tileX) {
        boolean wasBlocked = collectCells(bubbleSprite, bubbleX[slot], bubbleY[slot], 0) != 0;
        if(tileX > 0 && playerSide == 0 || tileX < 0 && playerSide == 1) {
            activate(slot, true, false, -1);
        } else {
            int pushed = 0;
            int limit = Math.min(16, Math.abs(anchorX - playerX));
            int step = Math.min(Math.abs(tileX), limit);
            moveBubble(slot, bubbleX[slot] + step * (tileX > 0?-1:1), bubbleY[slot]);
            if(Math.abs(playerX - bubbleX[slot]) <= 16 || collectCells(bubbleSprite, bubbleX[slot], bubbleY[slot], 0) != 0 && !wasBlocked || bubbleX[slot] < 16 || bubbleX[slot] > 432) {
                activate(slot, true, false, -1);
            }

        }
    }

    private static int levelObjectX(int idx) {
        return tileMap[810 + idx * 3] & 255;
    }

    private static int levelObjectY(int idx) {
        return tileMap[810 + idx * 3 + 1] & 255;
    }

    private static int levelObjectType(int idx) {
        return tileMap[810 + idx * 3 + 2] & 255;
    }

    private static void drawTitle(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        GraphicsUtil.setColor(graphics, 16777215);
        GraphicsUtil.drawString(graphics, StringTable.get("w"), viewX + (areaWidth - GraphicsUtil.stringWidth(null, StringTable.get("w"))) / 2, viewY + (areaHeight - 18) / 2, 0);
        roundReady = true;
    }

	// Renders one frame of the current scene state
	private static void paintPhase(Graphics g, boolean recalcOffsets) {
		if (!initialized) {
			g.setClip(0, 0, screenWidth, screenHeight);
			GraphicsUtil.setColor(g, 0);
			GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
			GraphicsUtil.setColor(g, 16777215);
			GraphicsUtil.drawString(g, StringTable.get("w"), screenWidth / 2, screenHeight / 2, 7);
			initialized = true;
			return;
		}

		try {
	        // compute scroll offsets
	        int scrollX;
	        int scrollY;
	        int worldEdge;
	        // The view is centred on the player and clamped so it never passes the 480 px world
	        // edge. When the world is narrower than the view, the offset is 0. Example: areaWidth
	        // 240 and playerX 400 give 296; since 480 - 296 < 240, the offset becomes 240.
	        if ((worldEdge = 480) - (scrollX = Math.max(0, playerX - (areaWidth - 32) / 2)) < areaWidth && (scrollX = worldEdge - areaWidth) < 0) scrollX = 0;
	        if ((worldEdge = 416) - (scrollY = Math.max(0, playerY - (areaHeight - 32) / 2)) < areaHeight && (scrollY = worldEdge - areaHeight) < 0) scrollY = 0;

	        redrawLives = redrawLetters = redrawScore = redrawRound = 1;

	        switch (screenMode) {
	        case 1: {
	            if (newLevelPending == 1) {
	                allReleased = 0;
	                try {
						GameScreen.stopMusic();
						GameScreen.playMusic(roundTrack, 0);
						currentTrack = roundTrack;
	                } catch (Exception e) {}
	                newLevelPending = 0;
	                return;
	            }
	            // Curtain closing over the level
	            timers[2]--;
	            int curtainPhase = timers[2] < ROUND_ORDER.length ? 1 : 2;
	            int curtainFrame = curtainPhase == 1 ? ROUND_ORDER.length - timers[2] - 1 : -1;

	            g.setClip(0, 0, screenWidth, screenHeight);
				GraphicsUtil.setColor(g, 0);
				GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);

	            drawShakenImage(g, scrollX, scrollY);
	            drawScene(g, scrollX, scrollY);

	            int curtainY = (timers[2] - 1) * 16;
	            if (curtainY > 0) {
					GraphicsUtil.setColor(g, 0);
					GraphicsUtil.fillRect(g, viewX, viewY, areaWidth, curtainY);
	            }

	            // Draw the curtain's lower edge
	            if (curtainY >= 0) {
	                for (int col = 0; col < 30; col++) {
						g.setClip(viewX + col * 16, viewY + curtainY, 16, 16);
						// All 30 columns, 480 px in total, show the same 16x16 tile taken from
						// bubblesImage at (252, 32).
						GraphicsUtil.drawImage(g, uiImage, viewX + col * 16 - 252, viewY + curtainY - 32, 0);
	                }
	            }

				g.setClip(viewX, viewY, areaWidth, areaHeight);
				drawOrbitingEffect(g, scrollX, scrollY, curtainPhase, curtainFrame);
				drawHud(g);
				drawInventory(g);
				drawCornerIcon(g, false);
	            g.setClip(viewX, viewY, areaWidth, areaHeight);

	            if (timers[2] == 0) {
					pauseBriefly();
					setScreen(0);
					return;
	            }
	            return;
	        }

	        case 2: {
	            if (newLevelPending == 1) {
	                if (clearFlag == 1) {
	                    lives = Math.min(lives + 1, 6);
	                    inventoryBits = 0;
	                    clearFlag = 0;
	                }
	                pauseBriefly();
	                newLevelPending = 0;
	                return;
	            }

	            g.setClip(0, 0, screenWidth, screenHeight);
				GraphicsUtil.setColor(g, 0);
				GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);

	            // Curtain opening over the level
	            int openPhase = 27 - timers[2] > CHOICE_ORDER.length - 1 ? 2 : 0;
	            int openFrame = openPhase == 0 ? 27 - timers[2] : -1;
	            timers[2]--;

	            drawShakenImage(g, scrollX, scrollY);

	            int curtainY = viewY + timers[2] * 16;
				GraphicsUtil.setColor(g, 0);
				GraphicsUtil.fillRect(g, viewX, curtainY, areaWidth, areaHeight + viewY - curtainY);
	            curtainY -= 16;
	            for (int col = 0; col < 30; col++) {
					g.setClip(viewX + col * 16, curtainY, 16, 16);
					GraphicsUtil.drawImage(g, uiImage, viewX + col * 16 - 236, curtainY - 32, 0);
	            }

				g.setClip(viewX, viewY, areaWidth, areaHeight);
				drawHud(g);
				drawInventory(g);
				drawCornerIcon(g, false);
				g.setClip(viewX, viewY, areaWidth, areaHeight);
				drawOrbitingEffect(g, scrollX, scrollY, openPhase, openFrame);

	            if (timers[2] < 0) {
					g.setClip(0, 0, screenWidth, screenHeight);
					GraphicsUtil.setColor(g, 0);
					GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
					g.setClip(viewX, viewY, areaWidth, areaHeight);
					drawHud(g);
					drawInventory(g);
					drawCornerIcon(g, false);
					g.setClip(viewX, viewY, areaWidth, areaHeight);
	                if (level == 99) {
						setScreen(6);
						return;
	                }
	                level++;
	                reloadLevel = 1;
					setScreen(3);
	                return;
	            }
	            return;
	        }

	        case 3: {
	            if (trustedTap) {
	                if (medalIndex >= 0) {
	                    topPlayer = new StringBuffer()
	                        .append(" +").append(bonusPoints)
	                        .append(" ").append(StringTable.get("rds"))
	                        .append(" ").toString();
	                }
					levelRank = new StringBuffer()
						.append(StringTable.get("rd")).append(" ")
						.append(level + 1).toString();
					extraRank = StringTable.get("gre");
					lastRank = StringTable.get("fir");
					trustedTap = false;
	            }

	            if (newLevelPending == 1) {
	                // Until roundReady is set, only the title is drawn and the state stays
	                // pending. resetLevelState runs on the first frame after that.
	                if (!roundReady) {
						firstFrame = true;
						titleVisible = true;
						g.setClip(0, 0, screenWidth, screenHeight);
						GraphicsUtil.setColor(g, 0);
						GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);

						g.setClip(viewX, viewY, areaWidth, areaHeight);

						drawHud(g);

						drawInventory(g);
						drawCornerIcon(g, false);
						drawTitle(g);

						g.setClip(viewX, viewY, areaWidth, areaHeight);
						return;
	                }
	                resetLevelState();
	                keyPressedFlag = false;
	                newLevelPending = 0;
	                return;
	            }
	            titleVisible = false;
	            g.setClip(0, 0, screenWidth, screenHeight);
	            GraphicsUtil.setColor(g, 0);
	            GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
	            if (!firstFrame && keyPressedFlag) {
	                // Clear round texts
	                topPlayer = null;
	                levelRank = null;
	                extraRank = null;
	                lastRank = null;

	                pauseBriefly();
	                medalIndex = -1;
	                bonusPoints = 0;

	                g.setClip(0, 0, screenWidth, screenHeight);
	                GraphicsUtil.setColor(g, 0);
	                GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);

	                g.setClip(viewX, viewY, areaWidth, areaHeight);

					drawHud(g);

					drawInventory(g);
					drawCornerIcon(g, false);

					g.setClip(viewX, viewY, areaWidth, areaHeight);

					setScreen(1);
	                return;
	            }

	            int lineCount = (medalIndex >= 0) ? 4 : 3;

	            // Compute vertical centering y coordinate
	            int lineY = viewY + (areaHeight - (2 * lineCount - 1) * 18) / 2;

	            // If we have a bonus medal, show it on both sides of the text
	            if (medalIndex >= 0) {
	                int cw = GraphicsUtil.stringWidth(null, topPlayer);
	                itemSprite.setFrames(null);
	                itemSprite.setFrame(74 + medalIndex);

					itemSprite.setPosition(viewX + (areaWidth - cw) / 2 - 32, lineY - 16);
					itemSprite.paint(g);

					itemSprite.setPosition(viewX + (areaWidth - cw) / 2 + cw, lineY - 16);
					itemSprite.paint(g);

					GraphicsUtil.drawString(g, topPlayer, 0, lineY, 1);
	                lineY += 36;
	            }

				GraphicsUtil.drawString(g, levelRank, 0, lineY, 1);
	            lineY += 36;
				GraphicsUtil.drawString(g, extraRank, 0, lineY, 1);
	            lineY += 36;
				GraphicsUtil.drawString(g, lastRank, 0, lineY, 1);

				drawHud(g);

				drawInventory(g);
				drawCornerIcon(g, false);
				g.setClip(viewX, viewY, areaWidth, areaHeight);

	            firstFrame = false;
	            return;
	        }

	        case 4: {
	            // Game over: count down, then restart
	            if (newLevelPending != 1 && !recalcOffsets) {
	                if (--timers[2] != 0 && !keyPressedFlag) {
	                    return;
	                }
					g.setClip(0, 0, screenWidth, screenHeight);
					GraphicsUtil.setColor(g, 0);
					GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
					g.setClip(viewX, viewY, areaWidth, areaHeight);
					drawHud(g);
					drawInventory(g);
					drawCornerIcon(g, false);
					g.setClip(viewX, viewY, areaWidth, areaHeight);
	                endGame();
	                return;
	            }
	            newLevelPending = 0;
				g.setClip(0, 0, screenWidth, screenHeight);
				GraphicsUtil.setColor(g, 0);
				GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
	            GraphicsUtil.setColor(g, 16777215);
	            int textY = viewY + (areaHeight - 18) / 2;
	            GraphicsUtil.drawString(g, StringTable.get("gov"), 0, textY, 1);
				g.setClip(viewX, viewY, areaWidth, areaHeight);
				drawHud(g);
				drawInventory(g);
				drawCornerIcon(g, false);
				g.setClip(viewX, viewY, areaWidth, areaHeight);
	            break;
	        }

	        case 5: {
	            // Start the sparkle intro effect
	            if (newLevelPending == 1) {
					startTime = System.currentTimeMillis();
	                newLevelPending = 0;

					GameScreen.stopMusic();
					GameScreen.playMusic(introTrack, 1);
					currentTrack = introTrack;

					sparkleFrameX = new int[] {128, 160, 192, 224, 256, 288};
					sparkleFrameY = new int[] {96, 96, 96, 96, 96, 96};
					sinTable = new int[] {0, 383, 707, 924};
					cosTable = new int[] {1000, 924, 707, 383};

	                particles = new int[60];
	                particleFracX = new int[60];
	                particleFracY = new int[60];

	                // Place all particles at the emitter
	                for (int p = 0; p < particles.length; p++) {
	                    particles[p] = (viewX + areaWidth / 2 - 16) << 12 | (viewY + 4 + areaHeight / 2 / 18 * 18);
	                }

					playerX = areaWidth / 4 - 16;
					playerY = (areaHeight + areaHeight / 2 / 18 * 18) / 2 - 16;

	                // Set up intro text; enlarge and scroll it if it does not fit
					gameState.clear();
					gameState.addLine(StringTable.get("int"));
					// The text area height is half the view rounded down to whole 18 px lines. For
					// areaHeight 320 that is 8 * 18 = 144.
					gameState.addArea(viewX + 4, viewY + 4, viewX + 4 + (areaWidth - 2 * (viewX + 4)), viewY + 4 + areaHeight / 2 / 18 * 18, 0);
	                if (gameState.first < gameState.count) {
						gameState.addArea(viewX + 4, viewY + 4, viewX + 4 + (areaWidth - 2 * (viewX + 4)), viewY + 4 + areaHeight / 2 / 18 * 18 + 36, 0);
	                    textScrolling = true;
						scrollPhase = 0;
						scrollOffset = 0;
	                } else {
	                    textScrolling = false;
	                }
	            }

	            long currentMillis = System.currentTimeMillis();

	            g.setClip(0, 0, screenWidth, screenHeight);
	            GraphicsUtil.setColor(g, 0);
	            GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);

	            // Every other frame emit four particles in rotating directions
	            if ((timers[2] & 1) > 0) {
	                for (int dirIdx = 0; dirIdx < 4; dirIdx++) {
	                    particles[particleIndex] = (particleAngle + dirIdx * 4) << 24 | (viewX + areaWidth / 2 - 16) << 12 | (viewY + 4 + areaHeight / 2 / 18 * 18);
	                    particleIndex = (particleIndex + 1) % 60;
	                }
	                particleAngle = (particleAngle + 1) % 16;
	            }

	            radiusSq = (areaWidth / 2) * (areaWidth / 2);
	            int angle = 0, posX = 0, posY = 0;

	            for (int i = 0; i < particles.length; i++) {
	                angle = (particles[i] >> 24) & 0xFF;
	                posX = (particles[i] >> 12) & 0xFFF;
	                posY = (particles[i] & 0xFFF);

	                int sin = sinTable[angle % 4];
	                int cos = cosTable[angle % 4];
	                int rotation = angle / 4;

	                int velocityX = 10 * sin;
	                int velocityY = -10 * cos;

	                // Rotate the direction by quarter turns
	                for (int rot = 0; rot < rotation; rot++) {
	                    int tmpVal = velocityX;
	                    velocityX = -velocityY;
	                    velocityY = tmpVal;
	                }

	                int moveX = 0, moveY = 0;

	                particleFracX[i] = particleFracX[i] + Math.abs(velocityX);
	                moveX = particleFracX[i] / 1000;
	                particleFracX[i] = particleFracX[i] % 1000;

	                int nextX = posX + (velocityX < 0 ? -moveX : moveX);

	                particleFracY[i] = particleFracY[i] + Math.abs(velocityY);
	                moveY = particleFracY[i] / 1000;
	                particleFracY[i] = particleFracY[i] % 1000;

	                int nextY = posY + (velocityY < 0 ? -moveY : moveY);

	                particles[i] &= 0xFF000FFF;
	                particles[i] |= nextX << 12;
	                particles[i] &= 0xFFFFF000;
	                particles[i] |= nextY;

	                int deltaX = Math.abs(nextX - ((viewX + areaWidth / 2 - 16)));
	                int deltaY = Math.abs(nextY - ((viewY + 4 + areaHeight / 2 / 18 * 18)));

	                // Pick the sparkle frame by distance from the emitter
	                int distanceSq = deltaX * deltaX + deltaY * deltaY;
	                // The frame index is 6 * d² / r², clamped to 0..5. With areaWidth 240, r² is
	                // 14400; a particle 60 px out has d² = 3600, giving 1500 / 1000 = frame 1.
	                int radiusIdx = sparkleFrameX.length * 1000 * distanceSq / radiusSq;

	                radiusIdx = Math.max(0, Math.min(sparkleFrameX.length - 1, radiusIdx / 1000));

	                int widthPatch = sparkleFrameX[radiusIdx];
	                int heightPatch = sparkleFrameY[radiusIdx];

	                g.setClip(viewX, viewY, areaWidth, areaHeight);

	                g.clipRect(nextX, nextY, 32, 32);

	                GraphicsUtil.drawImage(g, bubblesImage, nextX - widthPatch, nextY - heightPatch, 0);
	            }

	            g.setClip(viewX, viewY, areaWidth, areaHeight);

	            // Intro text scrolling
	            if (textScrolling) {
	                switch (scrollPhase) {
	                case 0: // wait before scrolling
	                    if (timers[2] == 36) {
	                        scrollPhase = 2;
	                    }
	                    break;

	                case 1: // scroll one line up
						scrollOffset--;
						if (scrollOffset <= -18) {
	                        scrollPhase = 2;
	                    }
	                    break;

	                case 2: // advance to the next line
	                    if (gameState.isAtEnd()) {
	                        scrollPhase = 3;
	                    } else {
							gameState.scroll(1);
							scrollOffset += 17;
		                    scrollPhase = 1;
						}
						break;

	                case 3: // scroll the remaining lines out
	                    scrollOffset--;
						if (-scrollOffset >= (gameState.count - gameState.first + 2) * 18) {
	                        timers[2] = 60;
	                        textScrolling = false;
	                    }
	                    break;

	                default:
	                    break;
	                }
	            }

	            g.setClip(viewX + 4, viewY + 4, areaWidth - 2 * (viewX + 4), areaHeight / 2 / 18 * 18);
				gameState.offset = scrollOffset;
				gameState.draw(g, true, false);

	            g.setClip(viewX, viewY, areaWidth, areaHeight);

				drawOrbitingEffect(g, 0, 0, 2, timers[2] & 1);
				drawHud(g);
				drawInventory(g);
				drawCornerIcon(g, false);
	            g.setClip(viewX, viewY, areaWidth, areaHeight);

				timers[2]++;

	            if ((!textScrolling && currentMillis - startTime > 12000L && timers[2] > 72) || keyPressedFlag) {
	                sparkleFrameX = null;
	                sparkleFrameY = null;
	                particles = null;
	                sinTable = null;
	                cosTable = null;
	                particleFracX = null;
	                particleFracY = null;
					g.setClip(0, 0, screenWidth, screenHeight);
					GraphicsUtil.setColor(g, 0);
					GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
					g.setClip(viewX, viewY, areaWidth, areaHeight);
					drawHud(g);
					drawInventory(g);
					drawCornerIcon(g, false);
					g.setClip(viewX, viewY, areaWidth, areaHeight);
					pauseBriefly();
					gameState.clear();
					setScreen(3);
					return;
	            }
	            return;
	        }

	        case 6: {
	            final int endPaddingX = 4;
	            final int endTextY = 136;
	            int frameIdx = 4;
	            final int endScrollHeight = areaHeight - endTextY - 36;

	            if (newLevelPending == 1) {
	                newLevelPending = 0;
					gameState.clear();
					gameState.addLine(StringTable.get("end"));
					gameState.addArea(viewX + endPaddingX, viewY + endTextY,
						viewX + areaWidth - endPaddingX,
						viewY + endTextY + endScrollHeight + 36, 0);
					scrollOffset = endScrollHeight;
					scrollPhase = 0;
					textScrolling = false;
					showText = true;
	                hasItem = false;
	                shopPending = false;
	                if (endingImage == null) {
                        endingImage = GraphicsUtil.loadImage("/extro.png");
                    }
	                endingSprite.setFrames(endingImage, 0, 64, 64, 32, 5);
					timers[2] = 0;
					endingPhase = 0;
	            }

	            // Any key ends the credits
	            if (keyPressedFlag) {
					g.setClip(0, 0, screenWidth, screenHeight);
					GraphicsUtil.setColor(g, 0);
					GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
					gameState.clear();
	                endingImage = null;
					pauseBriefly();
					endGame();
					return;
				}

				g.setClip(0, 0, screenWidth, screenHeight);
				GraphicsUtil.setColor(g, 0);
				GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
				g.setClip(viewX, viewY, areaWidth, areaHeight);
				drawHud(g);
				drawInventory(g);

	            // Scrolling text
				if (textScrolling) {
					switch (scrollPhase) {
	                    case 0: // scroll one line up
							scrollOffset--;
							if (scrollOffset <= -18) {
								scrollPhase = 1;
	                        }
	                        break;
	                    case 1: // advance to the next line
	                        if (gameState.isAtEnd()) {
								scrollPhase = 2;
	                        } else {
								gameState.scroll(1);
								scrolledLines++;
								scrollOffset += 17;
			                    scrollPhase = 0;
							}
	                        break;

	                    case 2: // scroll the rest out, then show the closing text
							scrollOffset--;
							if (-scrollOffset >= (gameState.count - scrolledLines) * 18) {
	                            gameState.clear();
								gameState.addLine(StringTable.get("thx"));
								gameState.addArea(viewX + endPaddingX, viewY + endTextY,
									viewX + areaWidth - endPaddingX,
									viewY + endTextY + endScrollHeight, 0);
								scrollOffset = 0;
								timers[2] = 0;
								showText = false;
								scrollPhase = 3;
							}
							break;

	                    case 3: // show the closing text after a delay, then finish
							timers[2]++;
							if (timers[2] >= 60) {
								keyPressedFlag = true;
							} else {
								showText = timers[2] >= 12;
							}
	                        break;

	                    default:
	                        break;
	                }
	            } else {
					switch (endingPhase) {
						case 0: // chest opening
							timers[2]++;
							if (timers[2] == 7) hasItem = true;
							if (timers[2] >= 15) {
								textScrolling = true;
								shopPending = true;
							} else {
								frameIdx = timers[2] / 3 % 5;
							}
							break;
						default: break;
					}
				}

				if (showText) {
					g.setClip(viewX + endPaddingX, viewY + endTextY,
						areaWidth - 2 * endPaddingX, endScrollHeight);
					gameState.offset = scrollOffset;
					gameState.draw(g, true, false);
				}

				drawCornerIcon(g, false);

				g.setClip(viewX, viewY, areaWidth, areaHeight);

	            // The chest
				endingSprite.setFrame(frameIdx);
				endingSprite.setPosition(viewX + (areaWidth - 64) / 2, viewY + 96);
				endingSprite.paint(g);

				if (hasItem) {
					int hOffset = (viewX + ((areaWidth - (2 * 69)) / 2));
					g.setClip(hOffset, viewY + 8, 2 * 69, 32);
					GraphicsUtil.drawImage(g, endingImage, hOffset - 0, viewY + 8 - 0, 0);

					hOffset = (viewX + ((areaWidth - (2 * 59)) / 2));
					g.setClip(hOffset, viewY + 48, 2 * 59, 32);
					GraphicsUtil.drawImage(g, endingImage, hOffset - 0, viewY + 48 - 32, 0);
				}

				if (shopPending) {
					// Items on both sides of the chest
					g.setClip(viewX + (areaWidth - 64) / 2 - 64, viewY + 96, 32, 32);
					GraphicsUtil.drawImage(g, endingImage, (viewX + (areaWidth - 64) / 2 - 64) - 59 - 59, viewY + 96 - 32, 0);

					g.setClip(viewX + (areaWidth + 64) / 2 + 32, viewY + 96, 32, 32);
					GraphicsUtil.drawImage(g, endingImage, (viewX + (areaWidth + 64) / 2 + 32) - 59 - 59, viewY + 96 - 32, 0);
	            }
	            return;
	        }

			default:
				return;
		}
		return;
		} catch (Exception ignored) {
			return;
		}
	}

    public static void drawSparkles(Graphics g) {
        int j = random.nextInt();
        bubbleSprite.setFrames(animFrames);

        for (int i = 0; i < 30; ++i) {
            // bit 0: bursting, bits 1-7: burst frame, bits 8-19: vertical step, bits 20-31: horizontal step
            if ((particleState[i] & 1) > 0) {
                g.setClip(0, 0, screenWidth, screenHeight);
                int k = particleState[i] >> 1 & 127;
                bubbleSprite.setFrame(k);
                bubbleSprite.setPosition(particleX[i], particleY[i]);
                bubbleSprite.paint(g);
                ++k;
                if (k >= animFrames.length) {
                    particleX[i] = 16 + Math.abs(random.nextInt() % (screenWidth - 32));
                    particleY[i] = screenHeight;
                    particleState[i] = 0;
                } else {
                    particleState[i] &= -255;
                    particleState[i] |= k << 1;
                }
            } else {
                int k = particleState[i] >> 20 & 4095;
                particleX[i] += particleDx[k];
                k += (j & 1) > 0 ? -1 : 1;
                if (k < 0) {
                    k = particleDx.length - 1;
                } else if (k > particleDx.length - 1) {
                    k = 0;
                }

                particleState[i] &= 1048575;
                particleState[i] |= k << 20;
                k = particleState[i] >> 8 & 4095;
                particleY[i] += particleDy[k];
                k += (j >> 1 & 1) > 0 ? -1 : 1;
                if (k < 0) {
                    k = particleDy.length - 1;
                } else if (k > particleDy.length - 1) {
                    k = 0;
                }

                particleState[i] &= -1048321;
                particleState[i] |= k << 8;
                if (particleY[i] < -32 || particleY[i] < screenHeight / 2 && (j & 63) == 63) {
                    particleState[i] &= -256;
                    particleState[i] |= 1;
                } else {
                    g.setClip(particleX[i], particleY[i], 32, 32);
                    // The clip limits this to a 32x32 cut of bubblesImage, taken at the offset given by
                    // the last scaleSteps and scaleStepsY entries (288, 96).
                    GraphicsUtil.drawImage(g, bubblesImage, particleX[i] - scaleSteps[scaleSteps.length - 1], particleY[i] - scaleStepsY[scaleStepsY.length - 1], 0);
                }
            }

            j = random.nextInt();
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static boolean render(Graphics g, boolean redrawAll) {
        if (screenMode != 0) {
            paintPhase(g, redrawAll);
            return false;
        }
        if (newLevelPending == 1 || redrawAll) {
            g.setClip(0, 0, screenWidth, screenHeight);
            newLevelPending = 0;
            redrawScore = 1;
            redrawLives = 1;
            redrawLetters = 1;
            redrawRound = 1;
            GraphicsUtil.setColor(g, 0);
            GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
        }

        // These flags are forced to 1 on every frame, so the HUD and inventory are repainted each
        // frame whatever the newLevelPending test above decided.
        redrawScore = 1;
        redrawLives = 1;
        redrawLetters = 1;
        redrawRound = 1;
        int x;
        int y;
        if (redrawScore == 1 || redrawRound == 1) {
            drawHud(g);
            redrawScore = 0;
            redrawRound = 0;
        }

        x = Math.max(0, playerX - (areaWidth - 32) / 2);
        y = Math.max(0, playerY - (areaHeight - 32) / 2);
        if (480 - x < areaWidth) {
            x = 480 - areaWidth;
        }

        if (416 - y < areaHeight) {
            y = 416 - areaHeight;
        }

        if (x < 0) {
            x = 0;
        }

        if (y < 0) {
            y = 0;
        }

        drawShakenImage(g, x, y);
        if (redrawLives == 1 || redrawLetters == 1) {
            drawInventory(g);
            redrawLives = 0;
            redrawLetters = 0;
        }

        if (timers[3] >= 0 || forceOverlay) {
            drawMapTiles(g, x, y);
        }

        drawScene(g, x, y);

        drawBubbles(g, x, y);
        drawPlayer(g, x, y);
        drawShots(g, x, y);
        drawObjects(g, x, y);
        if (bonusActive) {
            drawGrid(g, x, y);
        }

        if (fireCount > 0) {
            drawFlashes(g, x, y);
        }

        if (bannerPhase != 0) {
            if (timers[0] % 2 == 0) {
                bannerSprite.animate();
            }

            bannerSprite.paint(g);
        }

        if (timers[4] >= 0) {
            drawPanel(g, x, y);
        }

        if (timers[8] >= 0) {
            drawHero(g, x, y);
        }

        drawCornerIcon(g, true);
        return false;
    }

    private static void drawHud(Graphics g) {
        if (bannerText == null) {
            bannerText = StringTable.get("rd");
        }

        g.setClip(0, hudTop, screenWidth, 44);
        GraphicsUtil.setColor(g, 0);
        GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
        GraphicsUtil.setColor(g, 16777215);
        if (redrawScore == 1 || screenMode != 0) {
            redrawScore = 0;
            g.setClip(scoreLabelX, scoreLabelY, 46, 14);
            GraphicsUtil.drawImage(g, uiImage, scoreLabelX - 96, scoreLabelY - 64, 0);
            g.setClip(highLabelX, highLabelY, 142, 14);
            GraphicsUtil.drawImage(g, uiImage, highLabelX - 144, highLabelY - 64, 0);
            g.setClip(hudLeft, hudTop, areaWidth, 44);
            GraphicsUtil.setColor(g, 16777215);
            drawNumber(g, currentScore, scoreX, scoreY, 2);
            drawNumber(g, highScore, highScoreX, highScoreY, 2);
        }

        if (redrawRound == 1 || screenMode != 0) {
            redrawRound = 0;
            g.setClip(roundLabelX, roundLabelY, 78, 14);
            GraphicsUtil.drawImage(g, uiImage, roundLabelX - 96, roundLabelY - 78, 0);
            g.setClip(hudLeft, hudTop, screenWidth, 44);

            drawNumber(g, level + 1, roundX, roundY, 2);
        }

        g.setClip(viewX, viewY, areaWidth, areaHeight);
    }

    private static void drawNumber(Graphics g, int value, int x, int y, int type) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int digitCount = 0;
        int bucket = 1;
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

        int offset = 0;
        int i = 0;
        bucket = 1;
        for (i = 0; i < digitCount - 1; ++i) {
            bucket *= 10;
        }

        for (i = 0; i < digitCount; ++i) {
            int digit = value / bucket;
            if (type != 0 && type != 1) {
                g.setClip(x + offset, y, digitWidth[type][digit], digitHeight[type][digit]);
            } else {
                g.clipRect(x + offset, y, digitWidth[type][digit], digitHeight[type][digit]);
            }

            GraphicsUtil.drawImage(g, uiImage, x - hudXOffsets[type] - digitOffsets[type][digit] + offset, y - hudYOffsets[type], 0);
            offset += digitWidth[type][digit];
            value -= digit * bucket;
            bucket /= 10;
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }

    }

    private static void drawShakenImage(Graphics g, int scrollX, int scrollY) {
        byte shake = 0;
        if (timers[5] >= 0) {
            shake = DRIFT_TABLE[timers[5]];
        }

        g.setClip(viewX, viewY + shake, areaWidth, areaHeight);
        GraphicsUtil.drawImage(g, backBuffer, viewX - scrollX, viewY - scrollY + shake, 0);
        g.setClip(viewX, viewY, areaWidth, areaHeight);
    }

    private static void drawInventory(Graphics g) {
        int idxToFlip = -1;
        int i = 0;
        if (redrawLives == 1 || screenMode != 0) {
            redrawLives = 0;

            for (i = 0; i < lives; ++i) {
                g.setClip(livesX + i * 16, livesY, 16, 16);
                GraphicsUtil.drawImage(g, uiImage, livesX + i * 16 - 236, livesY - 16, 0);
            }
        }

        if (redrawLetters == 1 || screenMode != 0) {
            redrawLetters = 0;
            if (clearFlag == 1 && timers[1] > 0) {
                idxToFlip = (84 - timers[1]) % 6;
            }

            for (i = 0; i < 6; ++i) {
                if ((inventoryBits & 1 << inventorySlots[i] - 4) > 0) {
                    g.setClip(lettersX + (i == idxToFlip ? 16 : 0), lettersY + i * 22, 16, 20);
                    GraphicsUtil.drawImage(g, uiImage, lettersX - 0 - i * 16 + (i == idxToFlip ? 16 : 0), lettersY - 64 + i * 22, 0);
                }
            }
        }

        g.setClip(viewX, viewY, areaWidth, areaHeight);
    }

    private static void drawMapTiles(Graphics g, int scrollX, int scrollY) {
        int startTileRow = Math.max(0, timers[3]);
        GraphicsUtil.setColor(g, 6316287);

        for (int ty = startTileRow + 1; ty < 26; ++ty) {
            int py = viewY - scrollY + ty * 16;

            for (int tx = 1; tx < 29; ++tx) {
                int px = viewX - scrollX + tx * 16;
                if ((tileMap[ty * 30 + tx] & 7) != 0) {
                    GraphicsUtil.fillRect(g, px, py, 16, 16);
                }
            }
        }

        int rowOffset = Math.max(0, startTileRow * 16);
        GraphicsUtil.setColor(g, 16711680);
        int py = viewY - scrollY + rowOffset;

        // The first visible row is drawn from projectiles.png instead of a solid fill. Each
        // tile's clip is rebuilt from the play area, since clipRect only narrows.
        for (int tx = 1; tx < 29; ++tx) {
            int px2 = viewX - scrollX + tx * 16;
            if ((tileMap[startTileRow * 30 + tx] & 7) != 0) {
                g.setClip(viewX, viewY, areaWidth, areaHeight);
                g.clipRect(px2, py, 16, 16);
                GraphicsUtil.drawImage(g, projectilesImage, px2 - 112, py - 208, 0);
            }
        }

        g.setClip(viewX, viewY, areaWidth, areaHeight);
    }

    private static void drawPlayer(Graphics g, int scrollX, int scrollY) {
        if (timers[6] == 0 || (timers[6] & 1) == 0) {
            playerSprite.setPosition(playerX + viewX - scrollX, playerY + viewY - scrollY);
            if (attackTimer > 0 && playerState != 5) {
                playerSprite.setFrame(ANIM_ATTACK_LEFT.length - attackTimer);
                --attackTimer;
                if (attackTimer == 0) {
                    attackTimer = -1;
                    playAnimation(playerSide);
                }

                playerSprite.paint(g);
            } else if (pushedOut == 1 && playerState != 5) {
                pushedOut = 0;
                savedFrame = playerSprite.frames;
                playerSprite.setFrames(altFrame);
                playerSprite.setFrame(playerSide == 1 ? 21 : 20);
                playerSprite.paint(g);
                playerSprite.setFrames(savedFrame);
            } else {
                playerSprite.paint(g);
            }

            // In state 5 the attack and pose frames are skipped, and a looping effect is drawn
            // 32 pixels above the player.
            if (playerState == 5) {
                castSprite.setFrames(castFrames);
                castSprite.setFrame(timers[0] % castFrames.length);
                castSprite.setPosition(playerX + viewX - scrollX, playerY + viewY - scrollY - 32);
                castSprite.paint(g);
            }
        }
    }

    private static void drawOrbitingEffect(Graphics g, int scrollX, int scrollY, int idx, int x) {
        switch (idx) {
            case 0:
                orbitSprite.setFrames(CHOICE_ORDER);
                orbitSprite.setFrame(x);
                break;
            case 1:
                orbitSprite.setFrames(ROUND_ORDER);
                orbitSprite.setFrame(x);
                break;
            case 2:
                orbitSprite.setFrames(orbitFrames);
                orbitSprite.setFrame(timers[2] / 4 % orbitFrames.length);
                break;
            default:
                break;
        }

        orbitSprite.setPosition(viewX - scrollX + playerX - 16, viewY - scrollY + playerY - 16);
        orbitSprite.paint(g);
        playerSprite.setFrames(walkFrames);
        playerSprite.setFrame(timers[2] / 4 % walkFrames.length);
        playerSprite.setPosition(playerX + viewX - scrollX, playerY + viewY - scrollY);
        playerSprite.paint(g);
    }

    private static void drawBubbles(Graphics g, int scrollX, int scrollY) {
        int i = 0;
        int phase = 0;
        byte variant = 0;
        int drawn = 0;

        // Entity flags: bit 0 active, bit 1 flashing, bits 2-7 kind, bits 8-11 variant, bits 12-15
        // block slot. The scan stops after activeBubbles active entries.
        for (int entity = 0; entity < bubbleFlags.length && drawn < activeBubbles; ++entity) {
            if ((bubbleFlags[entity] & 1) > 0) {
                ++drawn;
                i = bubbleFlags[entity] >> 2 & 63;
                int flash = bubbleParam[entity];
                variant = (byte) (bubbleFlags[entity] >> 8 & 15);
                switch (i) {
                    case 0:
                        bubbleSprite.setFrames(coinFrames);
                        // The frame index is length minus bubbleParam, so the parameter counts
                        // down from the table length to 1.
                        bubbleSprite.setFrame(coinFrames.length - flash);
                        break;
                    case 1:
                        phase = 0;
                        if ((bubbleFlags[entity] & 2) > 0) {
                            phase = 60 / flash > 1 ? 1 + flash % 2 : 1;
                            phase *= hitFrames[variant];
                        }

                        if ((bubbleFlags[entity] & 524288) > 0) {
                            bubbleFlags[entity] &= -524289;
                            bubbleSprite.setFrames(stepFramesA);
                        } else if ((bubbleFlags[entity] & 262144) > 0) {
                            bubbleFlags[entity] &= -262145;
                            bubbleSprite.setFrames(shakeOffsets);
                        } else {
                            bubbleSprite.setFrames(frameTable[variant]);
                        }

                        bubbleSprite.setFrame(phase + timers[0] % hitFrames[variant]);
                        break;
                    case 2: {
                        int slot = bubbleFlags[entity] >> 12 & 15;
                        int type = enemyFlags[slot] >> 4 & 15;
                        phase = 0;
                        if ((bubbleFlags[entity] & 2) > 0) {
                            phase = 60 / flash > 1 ? 1 + flash % 2 : 1;
                        }

                        sprites[spriteIndex[type]].setFrames(slideFrames[type]);
                        sprites[spriteIndex[type]].setFrame(timers[0] / 2 % 2 + laneOffsets[phase]);
                        sprites[spriteIndex[type]].setPosition(bubbleX[entity] + viewX - scrollX, bubbleY[entity] + viewY - scrollY);
                        sprites[spriteIndex[type]].paint(g);
                        continue;
                    }
                    case 3:
                    default:
                        continue;
                    case 4:
                        bubbleSprite.setFrames(animFrames);
                        bubbleSprite.setFrame(animFrames.length - flash);
                }

                i = bubbleX[entity];
                phase = bubbleY[entity];
                bubbleSprite.setPosition(i + viewX - scrollX, phase + viewY - scrollY);
                bubbleSprite.paint(g);
            }
        }
    }

    private static void drawObjects(Graphics g, int scrollX, int scrollY) {
        try {
            int i = 0;
            int type = 0;
            int b = 0;
            int x;
            int y;
            if (level == 99) {
                if (bossId >= 0) {
                    if ((itemFlags[bossId] & 1) > 0) {
                        drawNumber(g, animTable[77][1], viewX - scrollX + itemX[bossId], viewY - scrollY + itemY[bossId], 1);
                    }

                    return;
                }

                if (!bonusMode) {
                    x = itemX[activeBoss];
                    y = itemY[activeBoss];
                    g.setClip(viewX - scrollX + x, viewY - scrollY + y, 32, 32);
                    GraphicsUtil.drawImage(g, bossImage, viewX - scrollX + x - 356, viewY - scrollY + y - 128, 0);
                    x = itemX[rightDoorSlot];
                    y = itemY[rightDoorSlot];
                    g.setClip(viewX - scrollX + x, viewY - scrollY + y, 32, 32);
                    GraphicsUtil.drawImage(g, bossImage, viewX - scrollX + x - 356, viewY - scrollY + y - 128, 0);
                }

                return;
            } else {
                int drawn = 0;

                // Object flags: bit 0 active, bits 2-9 bolt frame, bits 10-12 type, bits 13-15
                // kind, bits 16-23 frame, bit 25 alternate, bit 26 larger digits.
                for (int item = 0; item < itemFlags.length && drawn < activeItems; ++item) {
                    if ((itemFlags[item] & 1) > 0) {
                        g.setClip(viewX, viewY, areaWidth, areaHeight);
                        ++drawn;
                        i = itemFlags[item] >> 13 & 7;
                        type = itemFlags[item] >> 10 & 7;
                        b = itemFlags[item] >> 16 & 255;
                        int animIdx = b;
                        switch (i) {
                            case 0:
                            case 3:
                                if ((itemFlags[item] & 33554432) > 0) {
                                    bigItemSprite.setFrame(b);
                                    bigItemSprite.setPosition(itemX[item] + viewX - scrollX, itemY[item] + viewY - scrollY);
                                    bigItemSprite.paint(g);
                                } else {
                                    b += type == 4 ? 71 : 0;
                                    itemSprite.setFrames(null);
                                    itemSprite.setFrame(b);
                                    itemSprite.setPosition(itemX[item] + viewX - scrollX, itemY[item] + viewY - scrollY);
                                    itemSprite.paint(g);
                                }
                                break;
                            case 1:
                                animIdx = itemFlags[item] >> 2 & 255;
                                itemSprite.setFrames(boltFrames);
                                itemSprite.setFrame(animIdx);
                                if ((itemFlags[item] & 33554432) > 0) {
                                    itemSprite.setPosition(itemX[item] + 16 + viewX - scrollX, itemY[item] + 16 + viewY - scrollY);
                                } else {
                                    itemSprite.setPosition(itemX[item] + viewX - scrollX, itemY[item] + viewY - scrollY);
                                }

                                itemSprite.paint(g);
                                break;
                            case 2:
                                int numberType = (itemFlags[item] & 67108864) > 0 ? 1 : 0;
                                int valueIndex;
                                int[] values;
                                if (type == 4) {
                                    values = SCORE_VALUES;
                                    valueIndex = ITEM_TYPES[animIdx];
                                } else if ((itemFlags[item] & 33554432) > 0) {
                                    values = DISTANCES;
                                    valueIndex = animIdx;
                                } else {
                                    values = animTable[animIdx];
                                    valueIndex = type;
                                }

                                // The number's source depends on the flags: a score for type 4, a
                                // distance for bit 25, otherwise an animTable entry.
                                drawNumber(g, values[valueIndex], itemX[item] - scrollX + viewX, itemY[item] - scrollY + viewY, numberType);
                        }
                    }
                }
            }
        } catch (Exception var25) {
        }

        g.setClip(viewX, viewY, areaWidth, areaHeight);
    }

public static final void paintHelp(Graphics g, boolean forceRedraw) {
		if(helpPage == -1) {
			helpPage = 0;
		}
		String pageTitle = " ";
		String pageText = " ";
		switch(helpPage) {
			case 0:
				pageTitle = StringTable.get("ht0");
				pageText = StringTable.get("h0");
				break;
			case 1:
				pageTitle = StringTable.get("ht1");
				pageText = StringTable.get("h1");
				break;
			case 2:
				pageTitle = StringTable.get("ht2");
				pageText = StringTable.get("h2");
				break;
			case 3:
				pageTitle = StringTable.get("ht3");
				pageText = StringTable.get("h3");
				break;
			case 4:
				pageTitle = StringTable.get("ht4");
				pageText = StringTable.get("h4");
				break;
			case 5:
				pageTitle = StringTable.get("ht5");
				pageText = StringTable.get("h5");
				break;
			case 6:
				pageTitle = StringTable.get("ht6");
				pageText = StringTable.get("h6");
				break;
			case 7:
				pageTitle = StringTable.get("ht7");
				pageText = StringTable.get("h7");
				break;
			case 8:
				pageTitle = StringTable.get("ht8");
				pageText = StringTable.get("h8");
				break;
		}
		if(pageChanged == 1) {
			lineHeight = GraphicsUtil.fontHeight(null);
			if(waitShown == 0) {
				waitShown = 1;
				GraphicsUtil.setColor(g, 0x00000000);
				GraphicsUtil.fillRect(g, 0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
				GraphicsUtil.setColor(g, 0x00ffffff);
				String waitStr = StringTable.get("w");
				GraphicsUtil.drawString(g, waitStr, (GameScreen.canvasWidth - GraphicsUtil.stringWidth(GraphicsUtil.getFont(g), waitStr)) / 2, (GameScreen.canvasHeight - lineHeight) / 2, 0);
				return;
			}
			waitShown = 0;
			pageChanged = 0;
			lastTopLine = -1;
			textY = lineHeight + 3 * lineHeight;
			gameState.clear();
			if(pageText.compareTo("!") == 0) {
				// about box
				gameState.addLine("%bBubble Bobble%b\n\n\u00a9 Example Studio\n\n2006\n\nV1.3.4");
			} else {
				gameState.addLine(pageText);
			}
			gameState.addArea(4, textY, screenWidth - 8, GameScreen.canvasHeight - 2 * lineHeight, 0);
			// pad with blank lines if too few
			int visibleLines = gameState.first;
			int lineCount = gameState.count;
			// When lineCount is below visibleLines, the difference is appended as newlines and the
			// text is laid out again with the same bounds.
			if(lineCount < visibleLines) {
				int padding = visibleLines - lineCount;
				for(int i = 0; i < padding; i++) {
					gameState.addLine("\n");
				}
				gameState.addArea(4, textY, screenWidth - 8, GameScreen.canvasHeight - 2 * lineHeight, 0);
			}
		}
		GraphicsUtil.setColor(g, 0x00000000);
		if(forceRedraw || lastTopLine != gameState.selectedIndex) {
			// full repaint when forced or the selection changed
			lastTopLine = (byte) gameState.selectedIndex;
			GraphicsUtil.fillRect(g, 0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
			GraphicsUtil.setColor(g, 0x00ffffff);
			gameState.draw(g, true, true);
		} else {
			// just blank the title area
			GraphicsUtil.fillRect(g, 0, 0, GameScreen.canvasWidth, textY);
		}
		// draw page title and arrows
		GraphicsUtil.setColor(g, 0x00ffffff);
		GraphicsUtil.drawString(g, pageTitle, 0, lineHeight, 1);
		int textWidth = GraphicsUtil.stringWidth(null, pageTitle);
		int startX = (screenWidth - textWidth) / 2 - 2 * GraphicsUtil.charWidth(null, '<');
		int y = lineHeight;
		// active arrows depending on navigation possibilities
		if(helpPage > 0) {
			GraphicsUtil.drawChar(g, '<', startX, y, 0);
		}
		if(hasNextPage == 1) {
			GraphicsUtil.drawChar(g, '>', (screenWidth + textWidth) / 2 + GraphicsUtil.charWidth(null, '>'), y, 0);
		}
	}

	public static final void helpKeyPressed(int keyCode) {
		if(Config.isLeft(keyCode)) {
			// scroll the help text back
			gameState.scroll(-1);
		} else if(Config.isRight(keyCode)) {
			// scroll the help text forward
			gameState.scroll(1);
		} else if(Config.isUp(keyCode)) {
			// previous help page
			if(helpPage > 0) {
				helpPage--;
				pageChanged = 1;
			}
		} else if(Config.isDown(keyCode)) {
			// next help page
			if(hasNextPage == 1) {
				helpPage++;
				pageChanged = 1;
			}
		} else {
			// any other key leaves the help screen
			lastTopLine = -1;
			helpPage = -1;
			hasNextPage = 1;
			pageChanged = 1;
			gameState.clear();
			pauseBriefly();
			GameScreen.closeHelp();
			return;
		}
		// Any navigation key recomputes this from whether the string for the following page
		// exists. paintHelp only maps pages 0 to 8, and higher pages show a blank title.
		hasNextPage = StringTable.has("h" + (helpPage + 1)) ? (byte) 1 : 0;
	}

	private static void endGame() {
		GameScreen.stopMusic();
		currentTrack = -1;
		updateResources();
		GraphicsUtil.reset();
		// A game with a cheat ends with score 0.
		GameScreen.gameOver(true, (cheated == 1) ? 0 : currentScore);
	}

	public static int openLevelSelect(int keyCode) {
		dirty = true;
		pendingLevel = highestLevel;
		GameScreen.frameCount = 0;
		return keyCode;
	}

	public static int levelSelectKeyPressed(int keyCode, int menuId) {
		if(Config.isLeft(keyCode) || Config.isRight(keyCode)) {
			// toggle focus between the two rows
			dirty = true;
			focusRow = focusRow == 0 ? 1 : 0;
		} else if(Config.isFire(keyCode)) {
			if(focusRow == 0) {
				return 2;
			}
			// the lower entry resets the chosen level
			pendingLevel = 0;
			return 1;
		} else {
			if(focusRow != 0) {
				return menuId;
			}
			if(Config.isUp(keyCode)) {
				pendingLevel--;
				// The selection wraps within 0..highestLevel. For example, with highestLevel 5, Up from 0
				// gives 5 and Down from 5 gives 0.
				if(pendingLevel < 0) {
					pendingLevel = highestLevel;
				} else if(pendingLevel > highestLevel) {
					pendingLevel = 0;
				}
				scrollDirection = -1;
				dirty = true;
				return menuId;
			}
			if(Config.isDown(keyCode)) {
				pendingLevel++;
				if(pendingLevel < 0) {
					pendingLevel = highestLevel;
				} else if(pendingLevel > highestLevel) {
					pendingLevel = 0;
				}
				scrollDirection = 1;
				dirty = true;
				return menuId;
			}
		}
		return menuId;
	}

	public static boolean paintLevelSelect(Graphics g) {
		dirty = true;
		if(dirty) {
			g.setClip(0, 0, screenWidth, screenHeight);
			GraphicsUtil.setColor(g, 0x00000000);
			GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
			GraphicsUtil.drawImage(g, GameScreen.titleImage, screenWidth / 2, 4, 5);
			if(bubblesImage == null) {
				bubblesImage = GraphicsUtil.loadImage("/bubbles.png");
			}
			int textHeight = GraphicsUtil.fontHeight(null);
			int arrowMargin = 4;
			int boxX = (screenWidth - 64) / 2;
			// the bubble and the number slide while scrolling
			int spriteX = boxX + scrollDirection * 32 / 4;
			int leftArrowX = boxX - GraphicsUtil.stringWidth(null, "=") - arrowMargin - 8;
			int rightArrowX = boxX + 64 + arrowMargin + 8;
			int textOffset = boxX + (64 - GraphicsUtil.stringWidth(null, "" + (pendingLevel + 1))) / 2 + scrollDirection * 32 / 4;
			int backX = (screenWidth - GraphicsUtil.stringWidth(null, StringTable.get("mba"))) / 2;
			int boxY = 4 + GameScreen.titleImage.getHeight() + (screenHeight - GameScreen.footerImage.getHeight() - 4 - (4 + GameScreen.titleImage.getHeight())) / 2 - (4 + 5 * textHeight) / 2;
			int arrowY = boxY + (64 - textHeight) / 2;
			int levelTextY = boxY + 4 * textHeight + 4;
			GraphicsUtil.setColor(g, 0x00ffffff);
			g.setClip(spriteX, boxY, 64, 64);
			GraphicsUtil.drawImage(g, bubblesImage, spriteX - 128, boxY - 128, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
			GraphicsUtil.drawString(g, "" + (pendingLevel + 1), textOffset, arrowY, 0);
			GraphicsUtil.drawString(g, "<", leftArrowX - arrowMargin - GraphicsUtil.stringWidth(null, "="), arrowY, 0);
			GraphicsUtil.drawString(g, ">", rightArrowX + GraphicsUtil.stringWidth(null, "=") + arrowMargin, arrowY, 0);
			if(focusRow == 0) {
				GraphicsUtil.drawString(g, "=", leftArrowX, arrowY, 0);
				GraphicsUtil.drawString(g, "=", rightArrowX, arrowY, 0);
			}
			GraphicsUtil.drawString(g, StringTable.get("mba"), backX, levelTextY, 0);
			if(focusRow == 1) {
				GraphicsUtil.drawString(g, "=", backX - arrowMargin - GraphicsUtil.stringWidth(null, "="), levelTextY, 0);
				GraphicsUtil.drawString(g, "=", backX + GraphicsUtil.stringWidth(null, StringTable.get("mba")) + arrowMargin, levelTextY, 0);
			}
			if(scrollDirection == 0) {
				dirty = false;
			}
			scrollDirection = 0;
			GraphicsUtil.drawImage(g, GameScreen.footerImage, screenWidth / 2, screenHeight - 4 - GameScreen.footerImage.getHeight(), 5);
			drawSparkles(g);
		}
		return false;
	}

	public static String menuLabel(int button, int index) {
		switch(index) {
			case 1:
				if(button == 'n') {
					focusRow = 0;
					pendingLevel = 0;
					return StringTable.get("mls");
				}
		}
		return "?";
	}

	public static final void saveSelection(DataOutputStream out) {
		try {
			out.writeByte(highestLevel);
		} catch(Exception ignored) {
		}
	}

	public static final void loadSelection(DataInputStream in) {
		try {
			// On a read failure, highestLevel keeps its previous value.
			highestLevel = in.readByte();
		} catch(Exception ignored) {
		}
	}

	private static void drawScene(Graphics g, int cx, int cy) {
		int shift=0, sub=0;
		int height=0;
		int rem=0;
		if (level == 99) {
			g.setClip(viewX, viewY, areaWidth, areaHeight);
			boolean shouldDraw;
			if (bossActive) {
				g.clipRect(bossLimitX - cx + viewX, bossLimitY - cy + viewY,
						128, 128);
				int flick = (timers[0] / 3) % 2;
				GraphicsUtil.drawImage(g, bossImage, bossLimitX - cx + viewX
						- 128 - (flick * 128), bossLimitY - cy + viewY - 160,
						0);
				g.setClip(viewX, viewY, areaWidth, areaHeight);
			} else if (bossStunned) {
				g.setClip(bossLimitX - cx + viewX, bossLimitY - cy + viewY,
						128, 128);
				GraphicsUtil.drawImage(g, bossImage, bossLimitX - cx + viewX
						- 0, bossLimitY - cy + viewY - 160, 0);
				g.setClip(viewX, viewY, areaWidth, areaHeight);
			} else {
				shouldDraw = bossDirX < 0;

				shift = shouldDraw ? 0 : 32;
				g.setClip(bossLimitX - cx + viewX + shift, bossLimitY - cy
						+ viewY + 0, 96, 96);
				GraphicsUtil.drawImage(g, bossImage, shouldDraw ? (bossLimitX
						- cx + viewX + 0 - 0) : (bossLimitX - cx + viewX
						+ shift - 236), bossLimitY - cy + viewY + 0, 0);
				if (bossVisible) {
					rem = shouldDraw ? 32 : 58;
					g.setClip(bossLimitX - cx + viewX + rem, bossLimitY - cy
							+ viewY + 26, 38, 46);
					GraphicsUtil.drawImage(g, bossImage, shouldDraw ? (bossLimitX
							- cx + viewX + rem - 128) : (bossLimitX - cx
							+ viewX + rem - 166), bossLimitY - cy + viewY
							+ 26 - 114, 0);
				}
				boolean flickMouth = (timers[0] >> 2 & 1) == 0;
				height = flickMouth ? 32 : 0;
				g.setClip(bossLimitX - cx + viewX + 0, bossLimitY - cy
						+ viewY + 96, 128, 32);
				GraphicsUtil.drawImage(g, bossImage, shouldDraw ? (bossLimitX
						- cx + viewX + 0 - 0) : (bossLimitX - cx + viewX + 0
						- 204), bossLimitY - cy + viewY + 96
						- 96 - 0 - height, 0);
				boolean flickArms = (timers[0] >> 3 & 1) == 0;
				height = flickArms ? 32 : 0;
				sub = shouldDraw ? 96 : 0;
				g.setClip(bossLimitX - cx + viewX + sub, bossLimitY - cy
						+ viewY + 0, 32, 96);
				GraphicsUtil.drawImage(g, bossImage, shouldDraw ? (bossLimitX
						- cx + viewX + sub - 96 - height) : (bossLimitX - cx
						+ viewX + sub - 172 - height), bossLimitY - cy
						+ viewY + 0, 0);
				if (bossVisible) {
					boolean flickEye = (timers[0] >> 2 & 1) == 0;
					height = flickEye ? 18 : 0;
					shift = shouldDraw ? 28 : 82;
					g.setClip(bossLimitX - cx + viewX + shift, bossLimitY - cy
							+ viewY + 76, 18, 16);
					GraphicsUtil.drawImage(g, bossImage, bossLimitX - cx
							+ viewX + shift - 168 - height, bossLimitY - cy
							+ viewY + 76 - 96, 0);
				} else {
					boolean flickEye = (timers[0] >> 3 & 1) == 0;
					if (flickEye) {
						shift = shouldDraw ? 28 : 82;
						g.setClip(bossLimitX - cx + viewX + shift, bossLimitY
								- cy + viewY + 76, 18, 16);
						GraphicsUtil.drawImage(g, bossImage, bossLimitX - cx
								+ viewX + shift - 128, bossLimitY - cy
								+ viewY + 76 - 96, 0);
					}
				}
				g.setClip(viewX, viewY, areaWidth, areaHeight);
			}
		} else {
			for (int i = 0; i < enemyFlags.length; i++)
				if ((enemyFlags[i] & 1) > 0 && (enemyFlags[i] & 8) <= 0) {
					int bmKind = enemyFlags[i] >> 8 & 7;
					int spriteKey = enemyFlags[i] >> 4 & 0xf;
					int animFrame = enemyFlags[i] >> 11 & 0x1f;
					switch (bmKind) {
					case 3:
						if (spriteKey == 9) {
							sprites[spriteIndex[9]]
									.setFrames(cycleFrames[9]);
							sprites[spriteIndex[9]].setFrame(animFrame - 1);
							break;
						}

					case 0:
					case 1:
					case 2:
						if ((enemyFlags[i] & 0x40000) > 0)
							sprites[spriteIndex[spriteKey]]
									.setFrames(bossSteps[spriteKey]);
						else
							sprites[spriteIndex[spriteKey]]
									.setFrames(pathSteps[spriteKey]);
						if (attackState == 0)
							sprites[spriteIndex[spriteKey]]
									.setFrame(timers[0]
											% delays[spriteKey]
											+ ((enemyFlags[i] & 2) <= 0 ? 0
													: frameOffsets[spriteKey]));
						else
							sprites[spriteIndex[spriteKey]].setFrame(0
									+ ((enemyFlags[i] & 2) <= 0 ? 0
											: frameOffsets[spriteKey]));
						break;

					case 4:
						if (spriteKey == 2) {
							int directionOffset = (enemyFlags[i] & 2) <= 0 ? 0
									: 12;
							int x, y;
							if ((enemyFlags[i] & 0x40000) > 0) {
								sprites[spriteIndex[2]].setFrames(ANIM_FRAMES);
								x = enemyX[i] - 32;
							} else {
								sprites[spriteIndex[2]].setFrames(ROUND_VALUES);
								x = enemyX[i] + 32;
							}
							y = enemyY[i];
							sprites[spriteIndex[2]].setFrame(directionOffset
									+ (2 * (6 - animFrame)));
							sprites[spriteIndex[2]]
									.setPosition(x + viewX - cx, y + viewY
											- cy);
							sprites[spriteIndex[2]].paint(g);
							// The second half of the pair is painted at enemyX by the shared paint
							// after the switch, while the first sits 32 pixels to the side. For
							// example, animFrame 3 with bit1 set shows frames 18 then 19.
							// animFrame must stay in 1..6 to index the 24-entry tables.
							sprites[spriteIndex[2]]
									.setFrame(directionOffset
											+ (2 * (6 - animFrame)) + 1);
							break;
						}
						if (spriteKey == 5) {
							byte stretchOffset = (byte) ((enemyFlags[i] & 2) <= 0 ? 0
									: 8);
							int pairX, pairY;
							if ((enemyFlags[i] & 0x40000) > 0) {
								sprites[spriteIndex[spriteKey]]
										.setFrames(upFrames);
								pairX = enemyX[i] - 32;
							} else {
								sprites[spriteIndex[spriteKey]]
										.setFrames(downFrames);
								pairX = enemyX[i] + 32;
							}
							pairY = enemyY[i];
							sprites[spriteIndex[spriteKey]]
									.setFrame(stretchOffset
											+ (2 * (4 - animFrame)));
							sprites[spriteIndex[spriteKey]].setPosition(pairX
									+ viewX - cx, pairY + viewY - cy);
							sprites[spriteIndex[spriteKey]].paint(g);
							sprites[spriteIndex[spriteKey]]
									.setFrame(stretchOffset
											+ (2 * (4 - animFrame)) + 1);
						}
						break;

					case 5:
						if (spriteKey == 9) {
							sprites[spriteIndex[9]]
									.setFrames(cycleFrames[9]);
							sprites[spriteIndex[9]]
									.setFrame(cycleFrames[9].length
											- animFrame);
							break;
						}
						sprites[spriteIndex[spriteKey]]
								.setFrames(cycleFrames[spriteKey]);
						sprites[spriteIndex[spriteKey]]
								.setFrame(timers[0]
										% cycleFrames[spriteKey].length);
						break;

					case 6:
					default:
						break;
					}
					int x = enemyX[i];
					int y = enemyY[i];
					sprites[spriteIndex[spriteKey]].setPosition(
							x + viewX - cx, y + viewY - cy);
					sprites[spriteIndex[spriteKey]].paint(g);
				}

		}
	}

	private static void drawShots(Graphics g, int cx, int cy) {
		int frameIndex = 0;
		for (int pieceId = 0; pieceId < shotFlags.length; pieceId++) {
			// This only stops when activeShots is zero or below; it is not counted down in this
			// loop.
			if (0 >= activeShots)
				break;
			if ((shotFlags[pieceId] & 1) <= 0)
				continue;
			int spriteKey = shotFlags[pieceId] >> 4 & 15;
			frameIndex = shotFlags[pieceId] >> 24 & 255;
			if (frameIndex > 0) {
				if ((shotFlags[pieceId] & 2) > 0) {
					if (spriteKey == 5)
						effectSprite.setFrame(BLINK_FRAMES[BLINK_FRAMES.length
								- frameIndex]);
					else if (spriteKey == 4)
						effectSprite.setFrame(DEATH_FRAMES[DEATH_FRAMES.length
								- frameIndex]);
					else if (spriteKey == 3)
						effectSprite.setFrame(FALL_FRAMES[FALL_FRAMES.length
								- frameIndex]);
				} else if (spriteKey == 1)
					if (shotVx[pieceId] < shotX[pieceId])
						effectSprite.setFrame(rightFrameIds[rightFrameIds.length
								- frameIndex]);
					else
						effectSprite.setFrame(ATTACK_FRAMES[ATTACK_FRAMES.length
								- frameIndex]);
			} else {
				if (shotVx[pieceId] < shotX[pieceId])
					effectSprite.setFrame(altTileFrames[spriteKey][timers[0]
							% altTileFrames[spriteKey].length]);
				else
					effectSprite.setFrame(tileFrames[spriteKey][timers[0]
							% tileFrames[spriteKey].length]);
			}
			effectSprite.setPosition(shotX[pieceId] + viewX - cx,
					shotY[pieceId] + viewY - cy);
			effectSprite.paint(g);
		}
	}

	private static void drawGrid(Graphics g, int cx, int cy) {
		int tileIndex;
		int posX = 0;
		int posY = 0;
		int stateIdx = 0;
		int nextState = 0;
		for (tileIndex = 0; tileIndex < 10; tileIndex++) {
			posX = bonusPos[tileIndex] >> 8 & 0xff;
			posY = bonusPos[tileIndex] >> 0 & 0xff;
			stateIdx = bonusPos[tileIndex] >> 16 & 3;
			nextState = tileIndex != 9 ? bonusPos[tileIndex + 1] >> 16 & 3
					: bonusPos[tileIndex - 1] >> 16 & 3;
			if (tileIndex != 0) {
				if (tileIndex != 9)
					pathSprite.setFrame(cellFrames[nextState][stateIdx]);
				else
					pathSprite.setFrame(edgeFrames[1][stateIdx]);
			} else {
				stateIdx = nextState;
				pathSprite.setFrame(edgeFrames[0][stateIdx]);
			}
			pathSprite.setPosition(posX * 16 + viewX - cx, posY * 16 + viewY
					- cy);
			pathSprite.paint(g);
		}
	}

		
	private static void drawFlashes(Graphics g, int cx, int cy) {
		int displayCount = 0;
		// fireCount is the number of live entries, and the loop ends once that many are drawn.
		// Bits 1-2 give the mode, bits 4-11 the repeat count and bits 12-19 the frame.
		for (int i = 0; i < fires.length; i++) {
			if (displayCount >= fireCount)
				break;
			if ((fires[i] & 1) <= 0)
				continue;
			displayCount++;
			int repeat = fires[i] >> 4 & 0xff;
			int diffMode = fires[i] >> 1 & 3;
			int frameIndex = fires[i] >> 12 & 255;
			switch (diffMode) {
			case 0:
				coinSprite.setFrames(singleFrame);
				coinSprite.setFrame(0);
				coinSprite.setPosition(fireX[i] + viewX - cx, fireY[i]
						+ viewY - cy);
				coinSprite.paint(g);
				break;

			case 1:
				for (int j = 0; j < repeat; j++) {
					coinSprite.setFrames(shakeFrames);
					coinSprite.setFrame(frameIndex - 1);
					coinSprite.setPosition(fireX[i] + j * 16 + viewX - cx,
							fireY[i] + viewY - cy);
					coinSprite.paint(g);
				}
				break;

			case 2:
				for (int j = 0; j < repeat; j++) {
					coinSprite.setFrames(pulseFrames);
					coinSprite.setFrame(timers[0] % pulseFrames.length);
					coinSprite.setPosition(fireX[i] + j * 16 + viewX - cx,
							fireY[i] + viewY - cy);
					coinSprite.paint(g);
				}
				break;

			case 3:
				for (int j = 0; j < repeat; j++) {
					coinSprite.setFrames(shakeFrames);
					coinSprite.setFrame(shakeFrames.length - frameIndex);
					coinSprite.setPosition(fireX[i] + j * 16 + viewX - cx,
							fireY[i] + viewY - cy);
					coinSprite.paint(g);
				}
				break;
			}
		}
	}

	private static void drawPanel(Graphics g, int cx, int cy) {
		byte frameIndex = SWAY_TABLE[timers[4]];

		g.setClip(viewX - cx + (480 - panelWidths[frameIndex]) / 2, viewY
				- cy + (416 - panelHeights[frameIndex]) / 2,
				panelWidths[frameIndex], panelHeights[frameIndex]);
		GraphicsUtil.drawImage(g, bigEffectImage, viewX - cx
				+ (480 - panelWidths[frameIndex]) / 2 - panelBaseX[frameIndex],
				viewY - cy
						+ (416 - panelHeights[frameIndex]) / 2
						- panelBaseY[frameIndex], 0);
		g.setClip(viewX, viewY, areaWidth, areaHeight);
	}

	private static void drawHero(Graphics g, int cx, int cy) {
		g.setClip(viewX, viewY, areaWidth, areaHeight);
		int frameIndex = timers[0] / 3 % 3;
		g.clipRect(viewX - cx + panelX, viewY - cy + panelY, 64, 114);
		GraphicsUtil.drawImage(g, bigEffectImage,
				viewX - cx + panelX - frameOffsetX[frameIndex],
				viewY - cy + panelY - frameOffsetY[frameIndex], 0);
		g.setClip(viewX, viewY, areaWidth, areaHeight);
	}

	private static int getTileVariant(int col, int row) {
		return (tileMap[col + (row * 30)] & 0xff) >> 3 & 3;
	}

	private static int getTileType(int col, int row) {
		int tile = (tileMap[col + (row * 30)]) & 0xff;
		return tile >> 5 & 7;
	}

	private static void loadLevel(int level) {
		InputStream in = null;
		int size = 0;
		if (!(level >= 0 && level <= 99))
			return;
		byte[] data = null;
		String fileName = null;
		fileName = "/map" + (1 + level / 25) + ".bin";
		in = GraphicsUtil
				.openResource(fileName);
		if (in == null)
			return;
		try {
			long left = (level % 25) * 777;
			while (left > 0 && in.read() >= 0)
				left--;
			for (; size < 831; size++) {
				data = tileMap;

				if (size % 30 == 0 && size < 810)
					data[size] = 56;
				else if ((size + 1) % 30 == 0 && size < 810)
					data[size] = 48;
				else {
					data[size] = (byte) (in.read() & 0xff);
					if (size < 780)
						data[size] = (byte) (data[size] & ~0xe0 | 0x20);
					if (level == 46
							&& (size == 218 || size == 231 || size == 308
									|| size == 321 || size == 398
									|| size == 411 || size == 488 || size == 501))
						data[size] = 39;
				}
			}

		} catch (Exception e) {
		}
		try {
			if (in != null)
				in.close();
		} catch (Exception exception) {
		}
		if (size != 831)
			return;
		renderMap(data, level);
	}

	private static void renderMap(byte data[], int level) {
		try {
			if (backBuffer == null) {
				backBuffer = Image.createImage(480, 416);
				bufferGraphics = backBuffer.getGraphics();
			}
			GraphicsUtil.setColor(bufferGraphics, 0);
			GraphicsUtil.fillRect(bufferGraphics, 0, 0, 480, 416);
			tileSetImage = GraphicsUtil.loadTileImage(level + 1);
			for (int row = 0; row < 26; row++) {
				for (int col = 0; col < 30; col++) {
					int tile = data[col + (row * 30)] & 0xff;
					if ((tile & 7) == 0)
						GraphicsUtil.drawImage(bufferGraphics, tileSetImage,
								col * 16, row * 16, 0);
				}

			}

			// The tileset reference is dropped after drawing; pauseBriefly runs only if nothing
			// above threw.
			tileSetImage = null;
			pauseBriefly();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Draws the icon, or its animation, in the lower right corner.
	 */
	private static void drawCornerIcon(Graphics g, boolean isFast) {
		if (screenWidth - (viewX + areaWidth) > 40
				|| screenHeight - (viewY + areaHeight) > 40)
			isFast = false;
		if (isFast && timers[0] - lastTick == 36) {
			flashIndex = 0;
			return;
		}
		if (isFast && timers[0] - lastTick >= 36) {
			if (screenHeight - 8 > viewY + areaHeight) {
				g.setClip(screenWidth - 32 - 8, viewY + areaHeight, 32,
						screenHeight - (viewY + areaHeight));
				GraphicsUtil.setColor(g, 0);
				GraphicsUtil.fillRect(g, screenWidth - 32 - 8, screenHeight
						- 32 - 8, 32, 32);
			}
			g.setClip(screenWidth - 32 - 8, screenHeight - 32 - 8, 32, 32);
			flashIndex++;
			if (flashIndex >= animFrames.length)
				return;
			bubbleSprite.setFrames(animFrames);
			bubbleSprite.setFrame(flashIndex);
			bubbleSprite.setPosition(screenWidth - 32 - 8, screenHeight - 32 - 8);
			bubbleSprite.paint(g);
		} else {
			g.setClip(screenWidth - 32 - 8, screenHeight - 32 - 8, 32, 32);
			GraphicsUtil.drawImage(g, uiImage, screenWidth - 32 - 8
					- 256, screenHeight - 32 - 8 - 0, 0);
		}
	}

}
