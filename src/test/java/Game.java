import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

// Test helper: starts GameApp once in MicroEmulator's headless host, stops its loop and drives
// frames and keys itself; reads and calls GameScene's private members by name.
public class Game {
	static GameScreen screen;
	// the screen the loading ended on
	static int startState;

	static GameScreen start() throws Exception {
		if (screen == null) {
			Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", "GameApp" });
			for (int i = 0; i < 300 && (GameScreen.screen == null || GameScreen.screen.state != 1); i++)
				Thread.sleep(50);
			screen = GameScreen.screen;
			startState = screen.state;
			screen.stop();
			Thread.sleep(300);
		}
		return screen;
	}

	// The pixels of colour rgb in a rectangle of the last frame drawn.
	static int pixels(int rgb, int x, int y, int width, int height) throws Exception {
		Field f = GameScreen.class.getDeclaredField("buffer");
		f.setAccessible(true);
		int[] band = new int[width * height];
		((Image) f.get(screen)).getRGB(band, 0, width, x, y, width, height);
		int n = 0;
		for (int i = 0; i < band.length; i++)
			n += (band[i] & 0xffffff) == rgb ? 1 : 0;
		return n;
	}

	static int key(int gameAction) {
		return screen.getKeyCode(gameAction);
	}

	// Steps the main loop once the canvas is on the display again (setCurrent takes effect later).
	static void frames(int n) throws Exception {
		for (int i = 0; i < 100 && !screen.isShown(); i++)
			Thread.sleep(20);
		for (int i = 0; i < n; i++)
			screen.step();
	}

	static void press(int keyCode) {
		screen.keyPressed(keyCode);
		screen.keyReleased(keyCode);
	}

	// Holds the key for n frames.
	static void hold(int keyCode, int n) throws Exception {
		screen.keyPressed(keyCode);
		frames(n);
		screen.keyReleased(keyCode);
	}

	static Field field(String name) throws Exception {
		Field f = GameScene.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static int get(String name) throws Exception {
		return ((Number) field(name).get(null)).intValue();
	}

	static Object value(String name) throws Exception {
		return field(name).get(null);
	}

	static void set(String name, Object value) throws Exception {
		field(name).set(null, value);
	}

	static Object call(String name, Object... args) throws Exception {
		for (Method m : GameScene.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	// From the menu: New game at round index level (through the level select when above 0), then
	// keys until the round is in play.
	static void play(int level) throws Exception {
		start();
		GameScreen.closeHelp();
		if (level > 0) {
			set("highestLevel", level);
			screen.menuIndex = 1;
			press(key(Canvas.FIRE));
			press(key(Canvas.FIRE));
		} else {
			screen.menuIndex = 0;
			press(key(Canvas.FIRE));
		}
		toRound();
	}

	// Fire through the intro and the round title until the round is in play.
	static void toRound() throws Exception {
		for (int i = 0; i < 400 && (screen.state != 2 || get("screenMode") != 0); i++) {
			frames(1);
			if (i % 20 == 19)
				press(key(Canvas.FIRE));
		}
		if (get("screenMode") != 0)
			throw new AssertionError("the round is not in play");
	}
}
