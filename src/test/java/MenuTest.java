import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class MenuTest {
	private static void menu(int entry) throws Exception {
		Game.start();
		GameScreen.clearHud();
		Game.screen.menuIndex = entry;
		Game.press(Game.key(Canvas.FIRE));
		Game.frames(2);
	}

	@Test
	public void levelSelectWrapsWithinTheRoundsReachedAndStartsThere() throws Exception {
		Game.start();
		Game.set("maxIndex", 4);
		menu(1);
		assertEquals(3, Game.screen.state);
		assertEquals("starts at the highest round reached", 4, Game.get("pendingLevel"));
		Game.press(Game.key(Canvas.DOWN));
		assertEquals(0, Game.get("pendingLevel"));
		Game.press(Game.key(Canvas.UP));
		assertEquals("Up from round 1 wraps to the highest", 4, Game.get("pendingLevel"));
		Game.press(Game.key(Canvas.UP));
		Game.press(Game.key(Canvas.FIRE));
		assertEquals(2, Game.screen.state);
		Game.toRound();
		assertEquals(3, Game.get("level"));
	}

	@Test
	public void levelSelectBackGoesToTheMenuAndNewGameStartsAtRoundOne() throws Exception {
		Game.start();
		Game.set("maxIndex", 4);
		menu(1);
		Game.press(Game.key(Canvas.RIGHT));
		Game.press(Game.key(Canvas.FIRE));
		assertEquals(1, Game.screen.state);
		assertEquals(0, Game.get("pendingLevel"));
	}

	@Test
	public void helpPagesTurnScrollAndCloseOnAnyOtherKey() throws Exception {
		menu(3);
		assertEquals(4, Game.screen.state);
		GameState text = GameScreen.gameState;
		assertTrue(text.count > 0);
		Game.frames(1);
		java.lang.reflect.Field f = GameScreen.class.getDeclaredField("buffer");
		f.setAccessible(true);
		javax.microedition.lcdui.Image screen = (javax.microedition.lcdui.Image) f.get(Game.screen);
		String title = StringTable.get("ht0");
		int width = GraphicsUtil.stringWidth(null, title), height = GraphicsUtil.fontHeight(null);
		int[] band = new int[width * height];
		screen.getRGB(band, 0, width, (240 - width) / 2, height, width, height);
		int lit = 0;
		for (int i = 0; i < band.length; i++)
			lit += (band[i] & 0xffffff) == 0xffffff ? 1 : 0;
		assertTrue("the page title is white on later frames too", lit > 0);
		Game.press(Game.key(Canvas.UP));
		assertEquals("Up on the first page stays there", 0, Game.get("levelCursor"));
		for (int page = 1; page <= 8; page++) {
			Game.press(Game.key(Canvas.DOWN));
			Game.frames(2);
			assertEquals(page, Game.get("levelCursor"));
			if (page == 6) {
				Game.press(Game.key(Canvas.RIGHT));
				assertEquals("Right scrolls a long page", 1, text.selectedIndex);
				Game.press(Game.key(Canvas.LEFT));
				Game.press(Game.key(Canvas.LEFT));
				assertEquals(0, text.selectedIndex);
			}
		}
		assertEquals("no page after the last", 0, Game.get("hasNextLevel"));
		Game.press(Game.key(Canvas.DOWN));
		assertEquals(8, Game.get("levelCursor"));
		assertTrue("the about box", text.count >= 7);
		Game.press(Canvas.KEY_NUM0);
		assertEquals(1, Game.screen.state);
		assertEquals(-1, Game.get("levelCursor"));
	}

	@Test
	public void highScoresShowTheTableUntilAKey() throws Exception {
		menu(2);
		assertEquals(5, Game.screen.state);
		Game.press(Canvas.KEY_NUM0);
		assertEquals(1, Game.screen.state);
	}

	@Test
	public void aScoreThatEntersTheTableAsksForANameAndIsKept() throws Exception {
		Game.start();
		Backdrop store = GameScreen.backdrop;
		GameScene.initScores();
		Game.set("maxIndex", 9);
		GameScreen.start(true, 150000);
		assertNotNull(Game.screen.nameBox);
		Game.screen.nameBox.setString("ANN");
		Game.screen.commandAction(null, Game.screen.nameBox);
		assertEquals(5, Game.screen.state);
		assertEquals("ANN", store.getName(10));
		assertEquals(150000, store.getScore(10));
		GameScreen.start(true, 0);
		assertNull("a score of 0 enters no table", Game.screen.nameBox);
		Game.set("maxIndex", 0);
		Backdrop reloaded = new Backdrop();
		assertTrue(reloaded.load());
		assertEquals("the highest round survives a restart", 9, Game.get("maxIndex"));
		assertEquals(150000, reloaded.getScore(10));
	}
}
