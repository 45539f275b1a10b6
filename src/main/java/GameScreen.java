/*
 * Runs the whole game on one canvas. The constructor publishes the canvas in the static screen
 * field, makes an off-screen buffer of the full-screen size and starts the thread that runs run.
 * run loads strings, the record store, the music player, the text box, the images and GameScene's
 * resources while advancing the progress bar, then calls step about every 80 ms. The other classes
 * reach the static fields, which stay null until run has created them. paint draws the current
 * state into the buffer and copies it out, and keyPressed sends each key to the current state's
 * handler.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// The full-screen canvas: loading screen, menu, game loop, level select, help and high scores.
public class GameScreen extends Canvas implements Runnable, CommandListener {
	// screens; PAUSED is the value GameScene.pauseGame returns
	private static final int PAUSED = -1;
	private static final int LOADING = 0;
	private static final int MENU = 1;
	private static final int GAME = 2;
	private static final int LEVEL_SELECT = 3;
	private static final int HELP = 4;
	private static final int SCORES = 5;
	/**
	 * run sleeps whatever is left of this period after a step, but at least 10 ms: a 30 ms step
	 * sleeps 50 ms, and a 75 ms step sleeps 10 ms rather than 5.
	 */
	private static final int FRAME_MILLIS = 80;
	/**
	 * StringTable keys for the five menu entries in menuIndex order, matching selectMenu's cases 0
	 * to 3 and its default (exit); the null entry takes its label from GameScene.menuLabel
	 * instead.
	 */
	private static final String[] MENU_KEYS = { "mng", null, "mhs", "mhe", "mex" };

	public static GameScreen screen;
	public static Backdrop backdrop;
	public static Actor actor;
	public static StringTable stringTable;
	public static GameState gameState;
	public static int canvasWidth;
	public static int canvasHeight;
	public static Image titleImage;
	public static Image footerImage;
	public static int frameCount;

	private final GameApp app;
	private final Image buffer;
	private final Graphics bufferGraphics;
	private volatile boolean running = true;
	int state = LOADING;
	/**
	 * Set on every change of screen; paint reads it once, clears it and passes it to
	 * GameScene.render or paintHelp.
	 */
	private boolean fullRedraw = true;
	private int progress;
	int menuIndex;
	private String[] menuLabels;
	/**
	 * Holds the score while nameBox is on the display, until commandAction stores it under the
	 * typed name.
	 */
	private int pendingScore;
	TextBox nameBox;

	public GameScreen(GameApp app) {
		this.app = app;
		screen = this;
		setFullScreenMode(true);
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		buffer = Image.createImage(canvasWidth, canvasHeight);
		bufferGraphics = buffer.getGraphics();
		// The thread is started only after the buffer exists, because run's first setProgress
		// already paints into it.
		new Thread(this).start();
	}

	/**
	 * serviceRepaints waits until paint has run, so the bar is drawn even while the loading thread
	 * is still busy.
	 */
	public static void setProgress(int percent) {
		screen.progress = percent;
		screen.repaint();
		screen.serviceRepaints();
	}

	public static void stopMusic() {
		actor.stop();
	}

	public static void playMusic(int id, int mode) {
		actor.play(id, mode);
	}

	// The help screen has closed.
	public static void closeHelp() {
		screen.showMenu();
	}

	// A game has ended with score: the store is written, a score that enters the table asks for a
	// name, then the table shows when showScores is set, else the menu.
	public static void gameOver(boolean showScores, int score) {
		// The next screen is chosen before the name box appears, so when commandAction shows the
		// canvas again that screen is drawn.
		if (showScores) {
			screen.state = SCORES;
			screen.fullRedraw = true;
		} else {
			screen.showMenu();
		}
		// getScore(10) is 0 while the table holds fewer than ten entries, so then any positive
		// score asks for a name; with a tenth score of 1000, a score of 1500 asks and 1000 does
		// not.
		if (score > backdrop.getScore(10)) {
			screen.pendingScore = score;
			screen.nameBox = new TextBox(StringTable.get("mnm"), "", 8, TextField.ANY);
			screen.nameBox.addCommand(new Command(StringTable.get("mok"), Command.OK, 1));
			screen.nameBox.setCommandListener(screen);
			screen.app.show(screen.nameBox);
		} else {
			backdrop.commitScores();
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		// addScore finds the rank; the store is written only here on this path, after the name is
		// known.
		backdrop.addScore(nameBox.getString(), pendingScore);
		backdrop.commitScores();
		nameBox = null;
		app.show(this);
	}

	public void run() {
		stringTable = new StringTable();
		setProgress(10);
		backdrop = new Backdrop();
		// When the store is new or unreadable, GameScene.initScores is called instead.
		if (!backdrop.load())
			GameScene.initScores();
		setProgress(20);
		actor = new Actor();
		setProgress(30);
		gameState = new GameState();
		setProgress(40);
		titleImage = GraphicsUtil.loadImage("/title.png");
		footerImage = GraphicsUtil.loadImage("/footer.png");
		setProgress(60);
		GameScene.setScreenSize(canvasWidth, canvasHeight);
		GameScene.loadResources();
		showMenu();
		while (running) {
			long start = System.currentTimeMillis();
			step();
			long wait = FRAME_MILLIS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 10 ? wait : 10);
			} catch (InterruptedException e) {
			}
		}
	}

	// One frame of the main loop.
	void step() {
		// Only the GAME state advances the game; every other screen just repaints.
		if (state == GAME)
			GameScene.tick();
		repaint();
		serviceRepaints();
		frameCount++;
	}

	public void stop() {
		running = false;
	}

	private void showMenu() {
		menuLabels = new String[MENU_KEYS.length];
		for (int i = 0; i < MENU_KEYS.length; i++)
			menuLabels[i] = MENU_KEYS[i] == null ? GameScene.menuLabel('n', 1) : StringTable.get(MENU_KEYS[i]);
		state = MENU;
		fullRedraw = true;
	}

	public void pause() {
		// GameScene.pauseGame returns the next state, normally PAUSED.
		if (state == GAME)
			state = GameScene.pauseGame();
	}

	protected void hideNotify() {
		pause();
	}

	protected void paint(Graphics screenGraphics) {
		Graphics g = bufferGraphics;
		boolean full = fullRedraw;
		fullRedraw = false;
		// every frame starts with the whole screen as the clip, as a device's paint does
		g.setClip(0, 0, canvasWidth, canvasHeight);
		switch (state) {
		case LOADING:
			GraphicsUtil.setColor(g, 0);
			GraphicsUtil.fillRect(g, 0, 0, canvasWidth, canvasHeight);
			GraphicsUtil.setColor(g, 0xffffff);
			g.drawRect(20, canvasHeight / 2 - 6, canvasWidth - 41, 11);
			// The bar grows with progress: on a 240-pixel canvas at 60 percent it is (240 - 44) *
			// 60 / 100 = 117 pixels wide.
			GraphicsUtil.fillRect(g, 22, canvasHeight / 2 - 4, (canvasWidth - 44) * progress / 100, 8);
			break;
		case MENU:
			GraphicsUtil.setColor(g, 0);
			GraphicsUtil.fillRect(g, 0, 0, canvasWidth, canvasHeight);
			GraphicsUtil.drawImage(g, titleImage, canvasWidth / 2, 4, 5);
			GraphicsUtil.drawImage(g, footerImage, canvasWidth / 2, canvasHeight - 4 - footerImage.getHeight(), 5);
			GameScene.drawSparkles(g);
			int lineHeight = GraphicsUtil.fontHeight(null) + 4;
			// Centres the block of entries vertically, with 4 pixels between lines.
			int y = (canvasHeight - menuLabels.length * lineHeight) / 2;
			for (int i = 0; i < menuLabels.length; i++, y += lineHeight) {
				GraphicsUtil.setColor(g, i == menuIndex ? 0xffff00 : 0xffffff);
				GraphicsUtil.drawString(g, menuLabels[i], 0, y, 1);
			}
			break;
		case GAME:
			GameScene.render(g, full);
			break;
		case PAUSED:
			GameScene.drawViewport(g, 0, canvasHeight / 2 - 16, canvasWidth, 32);
			GraphicsUtil.setColor(g, 0xffffff);
			GraphicsUtil.drawString(g, StringTable.get("pau"), canvasWidth / 2, canvasHeight / 2, 7);
			break;
		case LEVEL_SELECT:
			GameScene.paintLevelSelect(g);
			break;
		case HELP:
			GameScene.paintHelp(g, full);
			break;
		case SCORES:
			GraphicsUtil.setColor(g, 0);
			GraphicsUtil.fillRect(g, 0, 0, canvasWidth, canvasHeight);
			GraphicsUtil.setColor(g, 0xffffff);
			int rowHeight = GraphicsUtil.fontHeight(null) + 2;
			// Eleven rows: the heading and then ranks 1 to 10.
			int top = (canvasHeight - 11 * rowHeight) / 2;
			GraphicsUtil.drawString(g, StringTable.get("mhs"), 0, top, 1);
			for (int rank = 1; rank <= 10; rank++) {
				String score = String.valueOf(backdrop.getScore(rank));
				GraphicsUtil.drawString(g, rank + ". " + backdrop.getName(rank), 16, top + rank * rowHeight, 0);
				GraphicsUtil.drawString(g, score, canvasWidth - 16 - GraphicsUtil.stringWidth(null, score), top + rank * rowHeight, 0);
			}
			break;
		}
		screenGraphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void keyPressed(int keyCode) {
		// Key codes -6 and -7 pause the game instead of reaching GameScene.
		boolean softKey = keyCode == -6 || keyCode == -7;
		switch (state) {
		case MENU:
			if (Config.isUp(keyCode) || Config.isDown(keyCode)) {
				// Up adds length - 1 so that the index wraps without going negative: with five
				// entries, Up from 0 gives 4 and Down from 4 gives 0.
				menuIndex = (menuIndex + (Config.isUp(keyCode) ? menuLabels.length - 1 : 1)) % menuLabels.length;
			} else if (Config.isFire(keyCode)) {
				selectMenu();
			}
			break;
		case GAME:
			if (softKey) {
				pause();
			} else {
				// The key's bit stays set until keyReleased clears it.
				Config.keyStates |= Config.keyBit(keyCode);
				GameScene.keyPressed(keyCode);
			}
			break;
		case PAUSED:
			// Any key resumes a paused game.
			GameScene.resumeGame();
			state = GAME;
			fullRedraw = true;
			break;
		case LEVEL_SELECT:
			// GameScene returns the next state: GAME starts a game, MENU goes back, and any other
			// value stays on the level select.
			int next = GameScene.levelSelectKeyPressed(keyCode, LEVEL_SELECT);
			if (next == GAME)
				newGame();
			else if (next == MENU)
				showMenu();
			break;
		case HELP:
			GameScene.helpKeyPressed(keyCode);
			break;
		case SCORES:
			showMenu();
			break;
		}
	}

	protected void keyReleased(int keyCode) {
		Config.keyStates &= ~Config.keyBit(keyCode);
	}

	private void selectMenu() {
		fullRedraw = true;
		switch (menuIndex) {
		case 0:
			newGame();
			break;
		case 1:
			// GameScene decides the screen the level-select entry leads to.
			state = GameScene.openLevelSelect(LEVEL_SELECT);
			break;
		case 2:
			state = SCORES;
			break;
		case 3:
			state = HELP;
			break;
		default:
			app.exit();
		}
	}

	private void newGame() {
		// Clears any bits left from keys held before the game started.
		Config.keyStates = 0;
		GameScene.startNewGame();
		state = GAME;
		fullRedraw = true;
	}
}
