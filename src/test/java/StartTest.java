/*
 * Checks the way into play: start-up lands on the menu, and FIRE on its first entry passes through
 * please wait and the intro into round 1. It also checks that pause freezes the round until a key
 * resumes it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class StartTest {
	@Test
	public void startsToTheMenuWithItsEntries() throws Exception {
		Game.start();
		assertEquals(1, Game.startState);
		assertEquals(240, GameScreen.canvasWidth);
		assertEquals("a new store gets the default table", 1000000, GameScreen.backdrop.getScore(1));
		assertEquals("Level select", GameScene.menuLabel('n', 1));
		assertNotNull(GameScreen.titleImage);
	}

	@Test
	public void newGameShowsPleaseWaitThenTheIntroThenRoundOne() throws Exception {
		GameScreen screen = Game.start();
		GameScreen.closeHelp();
		screen.menuIndex = 0;
		Game.press(Game.key(Canvas.FIRE));
		Game.frames(1);
		assertEquals(2, screen.state);
		assertEquals(7, Game.get("screenMode"));
		// Counts white (0xffffff) pixels in the strip 240 wide and 40 high at y 140.
		assertTrue("please wait is shown", Game.pixels(0xffffff, 0, 140, 240, 40) > 0);
		Game.frames(2);
		assertEquals("the intro", 5, Game.get("screenMode"));
		Game.play(0);
		assertEquals(0, Game.get("screenMode"));
		assertEquals(0, Game.get("level"));
		assertEquals(2, Game.get("lives"));
	}

	@Test
	public void pauseStopsTheRoundAndAnyKeyResumesIt() throws Exception {
		Game.play(0);
		GameScreen screen = Game.screen;
		int[] timers = (int[]) Game.value("timers");
		// Key code -6 goes straight to keyPressed and sets state -1; timers[0] holding still over
		// five frames shows the round stopped.
		screen.keyPressed(-6);
		assertEquals(-1, screen.state);
		int tick = timers[0];
		Game.frames(5);
		assertEquals(tick, timers[0]);
		Game.press(Game.key(Canvas.FIRE));
		Game.frames(3);
		assertEquals(2, screen.state);
		assertTrue(timers[0] > tick);
		screen.hideNotify();
		assertEquals("hiding the MIDlet pauses too", -1, screen.state);
		Game.press(Game.key(Canvas.FIRE));
	}
}
