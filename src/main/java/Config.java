import javax.microedition.lcdui.Canvas;

// The held keys as bits (1 up, 4 left, 8 right, 64 up-left, 256 up-right) and the key tests: game
// actions and the 2/4/6/8/5 keypad keys.
public class Config {
	public static int keyStates;

	// The bit that a held key sets in keyStates.
	public static int keyBit(int keyCode) {
		if (keyCode == Canvas.KEY_NUM1)
			return 64;
		if (keyCode == Canvas.KEY_NUM3)
			return 256;
		return isUp(keyCode) ? 1 : isLeft(keyCode) ? 4 : isRight(keyCode) ? 8 : 0;
	}

	public static boolean isLeft(int keyCode) {
		return keyCode == Canvas.KEY_NUM4 || action(keyCode) == Canvas.LEFT;
	}

	public static boolean isRight(int keyCode) {
		return keyCode == Canvas.KEY_NUM6 || action(keyCode) == Canvas.RIGHT;
	}

	public static boolean isUp(int keyCode) {
		return keyCode == Canvas.KEY_NUM2 || action(keyCode) == Canvas.UP;
	}

	public static boolean isDown(int keyCode) {
		return keyCode == Canvas.KEY_NUM8 || action(keyCode) == Canvas.DOWN;
	}

	public static boolean isFire(int keyCode) {
		return keyCode == Canvas.KEY_NUM5 || action(keyCode) == Canvas.FIRE;
	}

	private static int action(int keyCode) {
		try {
			return GameScreen.screen.getGameAction(keyCode);
		} catch (Exception e) {
			return 0;
		}
	}
}
