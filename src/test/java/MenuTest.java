/*
 * Tests the menu, level select, help, high scores and name entry through the one GameApp that
 * Game.start launches, so the game's state carries from one test to the next. Each test therefore
 * sets what it needs, and returns to the menu through GameScreen.closeHelp. The states are checked
 * as numbers: 1 menu, 2 game, 3 level select, 4 help, 5 scores.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class MenuTest {
	/**
	 * closeHelp shows the menu from whatever screen is open, then Fire chooses the given entry.
	 */
	private static void menu(int entry) throws Exception {
		Game.start();
		GameScreen.closeHelp();
		Game.screen.menuIndex = entry;
		Game.press(Game.key(Canvas.FIRE));
		Game.frames(2);
	}

	@Test
	public void levelSelectWrapsWithinTheRoundsReachedAndStartsThere() throws Exception {
		Game.start();
		// With the highest round set to index 4, the selector starts at 4, Down wraps to 0, Up
		// wraps back to 4, and a second Up gives 3, the round that Fire then starts.
		Game.set("highestLevel", 4);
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
		Game.set("highestLevel", 4);
		menu(1);
		// Right followed by Fire leaves the selector for the menu and resets the chosen round to
		// 0.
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
		// The test takes the canvas as 240 pixels wide and looks for the white centred title one
		// font height below the top.
		int width = GraphicsUtil.stringWidth(null, StringTable.get("ht0")), height = GraphicsUtil.fontHeight(null);
		assertTrue("the page title is white on later frames too", Game.pixels(0xffffff, (240 - width) / 2, height, width, height) > 0);
		Game.press(Game.key(Canvas.UP));
		assertEquals("Up on the first page stays there", 0, Game.get("helpPage"));
		for (int page = 1; page <= 8; page++) {
			Game.press(Game.key(Canvas.DOWN));
			Game.frames(2);
			assertEquals(page, Game.get("helpPage"));
			if (page == 6) {
				Game.press(Game.key(Canvas.RIGHT));
				assertEquals("Right scrolls a long page", 1, text.selectedIndex);
				Game.press(Game.key(Canvas.LEFT));
				Game.press(Game.key(Canvas.LEFT));
				assertEquals(0, text.selectedIndex);
			}
		}
		assertEquals("no page after the last", 0, Game.get("hasNextPage"));
		Game.press(Game.key(Canvas.DOWN));
		assertEquals(8, Game.get("helpPage"));
		assertTrue("the about box", text.count >= 7);
		// Key 0 is none of the help keys, so it closes help.
		Game.press(Canvas.KEY_NUM0);
		assertEquals(1, Game.screen.state);
		assertEquals(-1, Game.get("helpPage"));
	}

	@Test
	public void highScoresShowTheTableUntilAKey() throws Exception {
		menu(2);
		assertEquals(5, Game.screen.state);
		Game.press(Canvas.KEY_NUM0);
		assertEquals(1, Game.screen.state);
	}

	@Test
	public void theMenuBubblesRiseBehindTheEntries() throws Exception {
		menu(2);
		Game.press(Canvas.KEY_NUM0);
		Game.screen.menuIndex = 0;
		// Matches paint's menu layout on a 320-pixel-high canvas: the block of five lines is
		// centred, and Exit is the fifth line, four line heights below the first.
		int lineHeight = GraphicsUtil.fontHeight(null) + 4, exitY = (320 - 5 * lineHeight) / 2 + 4 * lineHeight;
		int width = GraphicsUtil.stringWidth(null, StringTable.get("mex")), left = (240 - width) / 2;
		int[] y = (int[]) Game.value("particleY");
		Arrays.fill((int[]) Game.value("particleState"), 0);
		Arrays.fill((int[]) Game.value("particleX"), left);
		// Parking every particle at y 1000, off the screen, gives the white pixel count of Exit
		// alone; the particles are then moved onto the Exit row, and the count must stay the same.
		Arrays.fill(y, 1000);
		Game.frames(1);
		int alone = Game.pixels(0xffffff, left, exitY, width, lineHeight);
		Arrays.fill(y, exitY + 4);
		Game.frames(1);
		assertEquals("Exit stays readable", alone, Game.pixels(0xffffff, left, exitY, width, lineHeight));
	}

	@Test
	public void aScoreThatEntersTheTableAsksForANameAndIsKept() throws Exception {
		Game.start();
		Backdrop store = GameScreen.backdrop;
		GameScene.initScores();
		Game.set("highestLevel", 9);
		// A score of 150000 goes above the tenth entry after initScores, so the name box opens;
		// the assertions show it landing at rank 10.
		GameScreen.gameOver(true, 150000);
		assertNotNull(Game.screen.nameBox);
		Game.screen.nameBox.setString("ANN");
		Game.screen.commandAction(null, Game.screen.nameBox);
		assertEquals(5, Game.screen.state);
		assertEquals("ANN", store.getName(10));
		assertEquals(150000, store.getScore(10));
		// A score of 0 does not beat the tenth entry, so the store is written without a name box.
		GameScreen.gameOver(true, 0);
		assertNull("a score of 0 enters no table", Game.screen.nameBox);
		// Clearing highestLevel and reloading the store must bring it back as 9, which checks that
		// the selection saved after the scores is read back.
		Game.set("highestLevel", 0);
		Backdrop reloaded = new Backdrop();
		assertTrue(reloaded.load());
		assertEquals("the highest round survives a restart", 9, Game.get("highestLevel"));
		assertEquals(150000, reloaded.getScore(10));
	}
}
