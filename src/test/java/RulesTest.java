/*
 * Calls the game's rule methods by name through Game.call on a started game and checks each result
 * against a worked value, mostly without running frames. The rules covered are free lists, capped
 * counters with a priority pick, extra lives, map loading, collision, the score table, text
 * layout, sprite frames, and the fire and item pools.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

// The rules the jobs rest on, called as the scene calls them.
public class RulesTest {
	@Test
	public void freeListsHandOutEachSlotOnceAndTakeThemBack() throws Exception {
		Game.start();
		int[] list = new int[4];
		// A 4-element list hands out only 0, 1 and 2, in that order, then -1.
		Game.call("resetIndexList", list);
		assertEquals(0, Game.call("popValue", list));
		assertEquals(1, Game.call("popValue", list));
		assertEquals(2, Game.call("popValue", list));
		assertEquals("empty", -1, Game.call("popValue", list));
		// A pushed slot is popped next; once all three are back, pushing 3 returns false.
		assertEquals(true, Game.call("pushValue", list, 1));
		assertEquals(1, Game.call("popValue", list));
		for (int i = 0; i < 3; i++)
			Game.call("pushValue", list, i);
		assertEquals("all slots are back", false, Game.call("pushValue", list, 3));
	}

	@Test
	public void specialCountersAreCappedAndTheHighestPriorityAtItsCapIsPicked() throws Exception {
		Game.start();
		int[] values = (int[]) Game.value("specialValues");
		byte[] priority = (byte[]) Game.value("specialFlags");
		for (int i = 0; i < values.length; i++) {
			// Counters pack cap << 16 | count, so here each gets cap 100 and count 0.
			values[i] = 100 << 16;
			priority[i] = -1;
		}
		values[0] = 5 << 16 | 3;
		// 3 + 4 = 7 is clamped to slot 0's cap of 5.
		Game.call("addCapped", 4, 0);
		assertEquals("clamped to the cap, cap kept", 5 << 16 | 5, values[0]);
		priority[0] = 1;
		// Slot 3 is at cap + 2 (count 4, cap 2). Priority 2 lets slot 5 beat the priority-1 slots,
		// and the counts of slots 3 and 0 restart.
		values[3] = 2 << 16 | 4;
		priority[3] = 1;
		priority[4] = 1;
		priority[5] = 2;
		Game.call("rebuildOrder");
		assertEquals("cap + 2 of slot 3 unlocks slot 5, which has the higher priority", 5, Game.get("levelIndex"));
		assertEquals("the picked counter restarts", 2 << 16, values[3]);
		assertEquals("so does one offered first and replaced", 5 << 16, values[0]);
		Game.call("rebuildOrder");
		assertEquals("nothing at its cap", -1, Game.get("levelIndex"));
		priority[5] = 1;
		values[3] = 2 << 16 | 4;
		// From no pick, claimSlot(5) wins, while slot 4 at equal priority and -1 are both refused.
		Game.set("levelIndex", -1);
		Game.call("claimSlot", 5);
		assertEquals("a tie keeps the earlier pick", false, Game.call("claimSlot", 4));
		assertEquals(false, Game.call("claimSlot", -1));
		Game.set("selectedLevel", 11);
		Game.call("rebuildOrder");
		assertEquals("a cheat's pick wins once", 11, Game.get("levelIndex"));
		assertEquals(-1, Game.get("selectedLevel"));
	}

	@Test
	public void scoreThresholdsGiveALifeEachUpToSix() throws Exception {
		Game.start();
		// 45000 + 60000 = 105000 passes 50000 and 100000 from thresholdIndex 1, so lives go from 2
		// to 4; lives stop at 6 and the score stops at 9999999.
		Game.set("currentScore", 45000);
		Game.set("thresholdIndex", 1);
		Game.set("lives", 2);
		Game.call("addScore", 60000);
		assertEquals("50000 and 100000 crossed", 4, Game.get("lives"));
		Game.set("lives", 5);
		Game.call("addScore", 900000);
		assertEquals(6, Game.get("lives"));
		Game.call("addScore", 99999999);
		assertEquals(9999999, Game.get("currentScore"));
		assertTrue(Game.get("highScore") >= 9999999);
	}

	@Test
	public void mapsLoadWithSideWallsAirCurrentsAndObjects() throws Exception {
		Game.start();
		byte[] map = (byte[]) Game.value("tileMap");
		// Cells are map[row * 30 + column]; bits 0-2 are 0 for floor or wall and 1 for a gap, and
		// bits 5-7 hold the air speed.
		Game.call("loadLevel", 46);
		assertEquals(56, map[0]);
		assertEquals(48, map[29]);
		assertEquals("speed forced to 1", 1, map[5 * 30 + 10] >> 5 & 7);
		assertEquals(39, map[218]);
		Game.call("loadLevel", 0);
		assertEquals("floor under the start", 0, map[25 * 30 + 2] & 7);
		assertEquals("gap in the floor", 1, map[25 * 30 + 14] & 7);
		assertEquals("air current up", 0, Game.call("getTileVariant", 14, 20));
		assertEquals("round 1's first enemy", 1, Game.call("levelObjectType", 0));
		// Object coordinates divided by 6 give the cell, and row y / 6 - 2 is the one the object
		// stands on.
		assertEquals("standing on a ledge", 0, map[((Integer) Game.call("levelObjectY", 0) / 6 - 2) * 30 + (Integer) Game.call("levelObjectX", 0) / 6] & 7);
		// Each of rounds 1 to 99 must stand every object on a solid cell and hold at least one
		// enemy of kind 1 to 8.
		for (int round = 0; round < 99; round++) {
			Game.call("loadLevel", round);
			int enemies = 0;
			for (int i = 0; i < 7; i++) {
				int kind = (Integer) Game.call("levelObjectType", i);
				int x = (Integer) Game.call("levelObjectX", i) / 6, y = (Integer) Game.call("levelObjectY", i) / 6;
				if (kind > 0)
					assertEquals("round " + round + " enemy " + i + " stands on a wall", 0, map[(y - 2) * 30 + x] & 7);
				enemies += kind > 0 && kind <= 8 ? 1 : 0;
			}
			assertTrue("round " + round, enemies >= 1);
		}
		Game.call("loadLevel", 0);
		Game.call("loadLevel", 100);
		assertEquals("a round past 100 leaves the map", 0, map[25 * 30 + 2] & 7);
	}

	@Test
	public void collisionFindsTheFloorTheWallAndTheCeiling() throws Exception {
		Game.start();
		Game.call("loadLevel", 0);
		Sprite hero = (Sprite) Game.value("playerSprite");
		// With last argument 3 and y 372, collectCells finds two cells, and findLandingY settles
		// the hero at 368.
		hero.setHitBox(4, 17, 24, 15);
		assertEquals("standing clear of the floor", 0, Game.call("collectCells", hero, 32, 368, 0));
		int cells = (Integer) Game.call("collectCells", hero, 32, 372, 3);
		assertEquals(2, cells);
		assertEquals("lands on the floor", 368, Game.call("findLandingY", hero, cells, 368, 32));
		cells = (Integer) Game.call("collectCells", hero, 8, 368, 0);
		// At x 8 the side wall pushes the hero to 12, and at y 330 the ledge above gives a ceiling
		// y of 335.
		assertEquals("stopped by the side wall", 12, Game.call("findWallX", hero, cells, 14));
		cells = (Integer) Game.call("collectCells", hero, 32, 330, 0);
		assertEquals("under the ledge above", 335, Game.call("findCeilingY", hero, cells, 340));
	}

	@Test
	public void theScoreTableKeepsTenEntriesBestFirst() {
		Backdrop table = new Backdrop();
		// Eleven scores, 10 to 110, keep only the best ten. TIE at 50 goes after P5's 50 at rank 8
		// and drops 20, leaving 30 at rank 10.
		for (int i = 1; i <= 11; i++)
			table.addScore("P" + i, i * 10);
		table.addScore("TIE", 50);
		assertEquals(110, table.getScore(1));
		assertEquals("P11", table.getName(1));
		assertEquals("a tie goes after the earlier entry", "TIE", table.getName(8));
		assertEquals(30, table.getScore(10));
		assertEquals(0, new Backdrop().getScore(1));
	}

	@Test
	public void textsAndTheTextBoxLayout() throws Exception {
		Game.start();
		assertEquals("ROUND", StringTable.get("rd"));
		assertTrue(StringTable.get("h1").indexOf('\n') > 0);
		assertFalse(StringTable.has("h9"));
		assertEquals("xyz", StringTable.get("xyz"));
		GameState box = new GameState();
		// The width fits two words per line; the break and the trailing newline give 4 lines, of
		// which a height of 36 shows 2.
		int word = GraphicsUtil.stringWidth(null, "aaaa");
		box.addLine("aaaa aaaa %baaaa\naaaa%b\n");
		box.addArea(0, 0, word * 2 + GraphicsUtil.charWidth(null, ' '), 36, 0);
		assertEquals("two words a line, a break, an empty last line", 4, box.count);
		assertEquals("two lines fit", 2, box.first);
		assertFalse(box.isAtEnd());
		// Scrolling clamps to 0 .. count - first = 4 - 2, so 5 stops at 2 and -9 stops at 0.
		box.scroll(5);
		assertEquals("scrolled within the text", 2, box.selectedIndex);
		assertTrue(box.isAtEnd());
		box.scroll(-9);
		assertEquals(0, box.selectedIndex);
	}

	@Test
	public void spritesCutFramesRowByRowAndStepThroughTheirSequence() throws Exception {
		Game.start();
		int[] rgb = new int[64 * 32];
		for (int i = 0; i < rgb.length; i++)
			rgb[i] = 0xff000000 | (i % 64 / 16) << 4 | (i / 64 / 16);
		// Frames run from x 32 along row 0 and on into row 1, giving 0x20, 0x30, 0x01 and 0x11,
		// each read at (8, 8).
		Sprite sprite = new Sprite(Image.createRGBImage(rgb, 64, 32, false), 32, 0, 16, 16, 4);
		Image screen = Image.createImage(16, 16);
		Graphics g = screen.getGraphics();
		int[] pixel = new int[1];
		int[] expected = { 0x20, 0x30, 0x01, 0x11 };
		for (int frame = 0; frame < 4; frame++) {
			sprite.setFrame(frame);
			sprite.paint(g);
			screen.getRGB(pixel, 0, 1, 8, 8, 1, 1);
			assertEquals("frame " + frame, expected[frame], pixel[0] & 0xffffff);
		}
		// Two steps through {3, 1} wrap back to frame 3, colour 0x11.
		sprite.setFrames(new byte[] { 3, 1 });
		sprite.animate();
		sprite.animate();
		sprite.paint(g);
		screen.getRGB(pixel, 0, 1, 8, 8, 1, 1);
		assertEquals("the sequence wraps to its first frame", 0x11, pixel[0] & 0xffffff);
	}

	@Test
	public void aRefusedFireKeepsItsSlotAndFiftyItemsFit() throws Exception {
		Game.play(0);
		// Thirteen fires at y 500 are refused, yet one at (100, 100) still starts, so the refused
		// calls leave a slot free.
		for (int i = 0; i < 13; i++)
			assertEquals(-1, Game.call("addFire", 100, 500, 0));
		assertTrue("a fire still starts", (Integer) Game.call("addFire", 100, 100, 0) >= 0);
		for (int i = 0; i < 50; i++)
			Game.call("spawnItem", 100, 100, 1, 17, 1, false, false);
		assertEquals(50, Game.get("activeItems"));
	}
}
