/*
 * Plays whole rounds through the Game harness. Each test starts a round with Game.play and stages
 * a situation by writing fields and arrays it fetches by name. It then runs frames or presses keys
 * and reads the fields back. The helpers decode the packed flag words of the bubble and item pools
 * (a live bit 0 plus kind, phase and type fields) to find a slot by what it holds, and special and
 * popSpecial spawn a special bubble and pop it where a test needs it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

// The jobs of a round, played through the canvas's keys and frames.
public class RoundTest {
	private static int[] ints(String name) throws Exception {
		return (int[]) Game.value(name);
	}

	// The number a floating bullet shows: column 1 of its animTable row (flag bits 16-23).
	private static int shownNumber(int bullet) throws Exception {
		// Example: an itemFlags word of 0x00050001 gives 5, so row 5 of animTable is read.
		return ((int[][]) Game.value("animTable"))[ints("itemFlags")[bullet] >> 16 & 255][1];
	}

	// The first live slot of a pool whose flags match kind (bits 2-7) or -1.
	private static int entity(int kind) throws Exception {
		int[] flags = ints("bubbleFlags");
		// Example: flags 5 is live (bit 0) with kind 5 >> 2 = 1, the floating kind.
		for (int i = 0; i < flags.length; i++)
			if ((flags[i] & 1) != 0 && (flags[i] >> 2 & 63) == kind)
				return i;
		return -1;
	}

	// The first live item of that kind and phase (bits 10-12, 13-15) or -1.
	private static int item(int kind, int phase) throws Exception {
		int[] flags = ints("itemFlags");
		for (int i = 0; i < flags.length; i++)
			if ((flags[i] & 1) != 0 && (flags[i] >> 10 & 7) == kind && (flags[i] >> 13 & 7) == phase)
				return i;
		return -1;
	}

	// Stands the hero still at (x, y).
	private static void hero(int x, int y) throws Exception {
		Game.set("playerState", (byte) 0);
		Game.set("playerX", x);
		Game.set("playerY", y);
	}

	@Test
	public void theHeroWalksJumpsLandsStopsAtWallsAndWrapsFromBottomToTop() throws Exception {
		Game.play(0);
		Game.hold(Game.key(Canvas.RIGHT), 3);
		assertEquals(62, Game.get("playerX"));
		Game.hold(Game.key(Canvas.LEFT), 20);
		assertEquals("stopped by the side wall", 12, Game.get("playerX"));
		// One frame after UP the state is 4, the jump, and eight frames later the hero rests at y
		// 304.
		Game.press(Game.key(Canvas.UP));
		Game.frames(1);
		assertEquals(4, Game.get("playerState"));
		Game.frames(8);
		assertEquals("landed on the ledge above", 304, Game.get("playerY"));
		// A y under 100 after walking right from x 150 means the hero dropped through the gap and
		// came back in at the top.
		hero(150, 368);
		Game.hold(Game.key(Canvas.RIGHT), 12);
		assertTrue("fell through the floor gap and came back at the top", Game.get("playerY") < 100);
	}

	@Test
	public void fireBlowsABubbleThatFloatsUpAndPopsWhenItExpires() throws Exception {
		Game.play(0);
		hero(100, 368);
		Game.press(Game.key(Canvas.FIRE));
		Game.frames(1);
		int bubble = entity(0);
		int[] x = ints("bubbleX"), y = ints("bubbleY"), timer = ints("bubbleParam");
		assertTrue(x[bubble] > 100);
		// The same slot turns kind 1, floating, and then rises to a smaller y.
		Game.frames(12);
		assertEquals("floating", bubble, entity(1));
		int floatY = y[bubble];
		Game.frames(3);
		assertTrue("carried up by the air current", y[bubble] < floatY);
		// A timer of 1 before each of two frames runs it out; the check asks only that the kind is
		// no longer 1.
		timer[bubble] = 1;
		Game.frames(1);
		timer[bubble] = 1;
		Game.frames(1);
		assertNotEquals("popped", 1, ints("bubbleFlags")[bubble] >> 2 & 63);
	}

	@Test
	public void trappedEnemiesPopInAChainForTheChainBonusAndLandAsItems() throws Exception {
		Game.play(0);
		int[] enemyX = ints("enemyX"), enemyY = ints("enemyY"), x = ints("bubbleX"), y = ints("bubbleY");
		hero(100, 304);
		Game.set("playerSide", (byte) 1);
		Game.press(Game.key(Canvas.FIRE));
		Game.frames(3);
		assertTrue("trapped", (ints("enemyFlags")[0] & 8) != 0);
		int first = entity(2);
		enemyX[1] = 40;
		enemyY[1] = 304;
		Game.frames(6);
		Game.press(Game.key(Canvas.FIRE));
		Game.frames(3);
		assertTrue((ints("enemyFlags")[1] & 8) != 0);
		int second = -1;
		// Mask 0x10001 needs both bit 0 and bit 16; of the 32 slots, the last such slot other than
		// first is kept.
		for (int i = 0; i < 32; i++)
			if (i != first && (ints("bubbleFlags")[i] & 0x10001) == 0x10001)
				second = i;
		// Twenty px apart at one height, the two bubbles pop together when the hero touches the
		// first, 4 px above it.
		x[second] = x[first] + 20;
		y[second] = y[first];
		int score = Game.get("currentScore");
		hero(x[first], y[first] - 4);
		Game.frames(1);
		// Two enemies give 2000 and each bubble gives 10: 2000 + 2 × 10 = 2020.
		assertEquals("1000 for one, 2000 for two, and 10 a bubble", score + 2020, Game.get("currentScore"));
		assertEquals("the chain bonus shows the points added", 2000, shownNumber(item(1, 2)));
		int[][] table = (int[][]) Game.value("animTable");
		int[] chainIds = (int[]) Game.value("effectIds");
		// 1 << n - 1 shifts by n - 1, because minus binds before shift: a chain of 3 shows 4000
		// and a chain of 7 shows 64000.
		for (int n = 3; n <= 7; n++)
			assertEquals("a chain of " + n, (1 << n - 1) * 1000, table[chainIds[n - 2]][1]);
		for (int i = 0; i < 60 && item(1, 0) < 0; i++)
			Game.frames(1);
		int food = item(1, 0);
		assertTrue("landed as an item", food >= 0);
		score = Game.get("currentScore");
		hero(ints("itemX")[food], ints("itemY")[food]);
		Game.frames(1);
		assertTrue("walking over it gives its points", Game.get("currentScore") > score);
	}

	@Test
	public void theEnemyKindsMoveAndTouchingOneCostsALifeUntilTheGameIsOver() throws Exception {
		// Round 5 holds kinds 2 to 8 in slots 0 to 6, read from bits 4-7.
		Game.play(4);
		int[] flags = ints("enemyFlags"), enemyX = ints("enemyX"), enemyY = ints("enemyY");
		int[] startX = (int[]) enemyX.clone(), startY = (int[]) enemyY.clone();
		Game.frames(150);
		for (int i = 0; i < 7; i++) {
			int kind = flags[i] >> 4 & 15;
			assertEquals(i + 2, kind);
			assertTrue("kind " + kind + " moves", startX[i] != enemyX[i] || startY[i] != enemyY[i]);
		}
		ints("timers")[6] = 0;
		// With lives at 0, one touch means dying (state 5), game over (mode 4) after 24 frames,
		// and the table (state 5) after 60 more.
		Game.set("lives", 0);
		hero(enemyX[0], enemyY[0]);
		Game.frames(1);
		assertEquals("dying", 5, Game.get("playerState"));
		Game.frames(24);
		assertEquals("game over", 4, Game.get("screenMode"));
		Game.frames(60);
		assertEquals("the high-score table", 5, Game.screen.state);
	}

	@Test
	public void hurryUpSlidesInThenTheGhostChasesTheHero() throws Exception {
		Game.play(0);
		int[] timers = ints("timers");
		// 359 is one below 30 × 12; two frames bring the banner, and 40 more end it with the hurry
		// track playing.
		timers[12] = 30 * 12 - 1;
		Game.frames(2);
		assertEquals("the banner", 1, Game.get("bannerPhase"));
		Game.frames(40);
		assertEquals(0, Game.get("bannerPhase"));
		assertEquals("the hurry-up music", Game.get("hurryTrack"), Game.get("currentTrack"));
		// At 479, one below 40 × 12, the next frame makes the ghost live in the slot that
		// currentIndex names.
		timers[12] = 40 * 12 - 1;
		Game.frames(1);
		int ghost = Game.get("currentIndex");
		assertTrue((ints("enemyFlags")[ghost] & 1) != 0);
		int distance = Math.abs(ints("enemyX")[ghost] - Game.get("playerX")) + Math.abs(ints("enemyY")[ghost] - Game.get("playerY"));
		Game.frames(150);
		assertTrue("closer", Math.abs(ints("enemyX")[ghost] - Game.get("playerX")) + Math.abs(ints("enemyY")[ghost] - Game.get("playerY")) < distance);
	}

	// Floats a special bubble of that type in where the round's table says; returns its slot.
	private static int special(int type) throws Exception {
		// The scan has no bound: if no live floating bubble has that type in bits 8-11, it runs
		// off the array and throws ArrayIndexOutOfBoundsException.
		Game.call("trySpawn", type);
		int[] flags = ints("bubbleFlags");
		int slot = 0;
		while ((flags[slot] & 1) == 0 || (flags[slot] >> 8 & 15) != type || (flags[slot] >> 2 & 63) != 1)
			slot++;
		return slot;
	}

	// Floats a special bubble of that type in at (x, y) and pops it; returns its slot.
	private static int popSpecial(int type, int x, int y) throws Exception {
		int slot = special(type);
		ints("bubbleX")[slot] = x;
		ints("bubbleY")[slot] = y;
		Game.call("activate", slot, true, false, -1);
		return slot;
	}

	@Test
	public void waterCarriesTheHeroAndEnemiesLightningAndFireKillLettersGiveALife() throws Exception {
		Game.play(0);
		hero(64, 304);
		// Water popped near the hero has him riding (phase 1), carries enemy 0 off (state 5 in
		// bits 8-10), and releases him 30 frames later.
		popSpecial(1, 130, 290);
		Game.frames(3);
		assertEquals("the hero rides the water", 1, Game.get("phase"));
		Game.frames(2);
		assertEquals("the enemy on its way is carried off", 5, ints("enemyFlags")[0] >> 8 & 7);
		Game.frames(30);
		assertEquals(0, Game.get("phase"));

		int[] enemyX = ints("enemyX"), enemyY = ints("enemyY");
		enemyX[2] = 100;
		enemyY[2] = 150;
		popSpecial(2, 200, 150);
		Game.frames(6);
		assertEquals("struck by lightning", 5, ints("enemyFlags")[2] >> 8 & 7);

		// Fire spreads to 4 in bits 4-11 of fires[0]; enemy 1, moved into it with its state
		// cleared by & ~0x700, burns on the next frame.
		popSpecial(3, 100, 100);
		Game.frames(4);
		assertEquals("the fire spread along the floor", 4, ints("fires")[0] >> 4 & 255);
		enemyX[1] = 70;
		enemyY[1] = 110;
		ints("enemyFlags")[1] &= ~(7 << 8);
		Game.frames(1);
		assertEquals("burnt", 5, ints("enemyFlags")[1] >> 8 & 7);
		for (int i = 0; i < 60 && (ints("enemyFlags")[0] & 1) != 0; i++)
			Game.frames(1);
		assertEquals("the first enemy has landed and left its slot", 0, ints("enemyFlags")[0] & 1);

		int lives = Game.get("lives");
		// Types 4 to 9 each set one bit, so all six give 0b111111 = 63, and the round then clears
		// with one life more.
		for (int type = 4; type <= 9; type++)
			popSpecial(type, 300, 100);
		assertEquals(63, Game.get("inventoryBits"));
		for (int i = 0; i < 120 && Game.get("screenMode") == 0; i++)
			Game.frames(1);
		Game.frames(2);
		assertEquals("the round clears", 2, Game.get("screenMode"));
		assertEquals(lives + 1, Game.get("lives"));
		int[] slots = ints("enemyFree");
		// The last element marks where the free entries begin, and every pair from there to length
		// - 2 must differ.
		for (int i = slots[slots.length - 1]; i < slots.length - 1; i++)
			for (int j = i + 1; j < slots.length - 1; j++)
				assertTrue("slot " + slots[i] + " is free once", slots[i] != slots[j]);
	}

	@Test
	public void specialBubblesFromAboveDriftDownIntoTheRound() throws Exception {
		Game.play(4);
		// Round 5 starts the bubble at y -32, above the screen; after 30 frames it still floats,
		// now at a positive y.
		int slot = special(1);
		assertEquals("round 5 floats them in from above", -32, ints("bubbleY")[slot]);
		Game.frames(30);
		assertEquals("still floating", 1, ints("bubbleFlags")[slot] >> 2 & 63);
		assertTrue(ints("bubbleY")[slot] > 0);
	}

	@Test
	public void timedFoodAndTheSpecialItemAppearAndTakeEffect() throws Exception {
		Game.play(0);
		int[] timers = ints("timers");
		// A timer value of 83 makes kind-0 food appear a frame later at the first timerItemTiles
		// cell, at 16 px a tile.
		timers[0] = 83;
		Game.frames(1);
		int food = item(0, 0);
		byte[][] at = (byte[][]) Game.value("timerItemTiles");
		assertEquals(at[0][0] * 16, ints("itemX")[food]);
		assertEquals(at[1][0] * 16, ints("itemY")[food]);
		int[] counts = ints("specialValues");
		// ORs the cap (high 16 bits) into the count: 5 << 16 becomes 5 << 16 | 5, which is at its
		// cap, so rebuildOrder picks counter 2.
		counts[2] |= counts[2] >> 16;
		Game.call("rebuildOrder");
		assertEquals("the jump counter reached its cap", 2, Game.get("levelIndex"));
		// A timer value of 143 brings the special item (kind 4), and collecting it sets powerUps
		// bit 2 (value 4).
		timers[0] = 143;
		Game.frames(1);
		int special = item(4, 0);
		assertTrue(special >= 0);
		hero(ints("itemX")[special], ints("itemY")[special]);
		Game.frames(1);
		assertTrue("rapid fire", (Game.get("powerUps") & 4) != 0);
	}

	@Test
	public void aClearedRoundClosesShowsTheNextTitleAndOpens() throws Exception {
		Game.play(0);
		int[] flags = ints("enemyFlags");
		// With bit 0 cleared on enemies 0 to 2 the round is empty, so it clears (mode 2) and then
		// shows the title (mode 3) for level 1.
		for (int i = 0; i < 3; i++)
			flags[i] &= ~1;
		Game.frames(90);
		assertEquals(2, Game.get("screenMode"));
		for (int i = 0; i < 40 && Game.get("screenMode") != 3; i++)
			Game.frames(1);
		assertEquals("round 2", 1, Game.get("level"));
		Game.frames(4);
		Game.press(Game.key(Canvas.FIRE));
		Game.frames(3);
		assertEquals(1, Game.get("screenMode"));
		Game.frames(40);
		assertEquals("round 2 in play", 0, Game.get("screenMode"));
	}

	@Test
	public void aWarpTakenAfterBoltsLeadsThroughItsTitleToTheRoundAhead() throws Exception {
		Game.play(0);
		// Effect 3 reaches mode 3 within 200 frames; with boltFrames on itemSprite, toRound lands
		// three rounds ahead.
		Game.call("applyLevelEffect", 3);
		for (int i = 0; i < 200 && Game.get("screenMode") != 3; i++)
			Game.frames(1);
		((Sprite) Game.value("itemSprite")).setFrames((byte[]) Game.value("boltFrames"));
		Game.toRound();
		assertEquals("three rounds ahead", 3, Game.get("level"));
	}

	@Test
	public void lightningHurtsTheBossWhichIsBeatenByTouchWhenStunnedThenTheEndingPlays() throws Exception {
		// Level index 99 is round 100, the boss round, and a changed bossLimitX shows the boss
		// moving.
		Game.play(99);
		int x = Game.get("bossLimitX");
		Game.frames(2);
		assertTrue("moves", x != Game.get("bossLimitX"));
		// From health 2 at (200, 200), each lightning bubble popped at (280, 240) takes one point,
		// and the second leaves the boss stunned.
		Game.set("bossHealth", 2);
		Game.set("bossLimitX", 200);
		Game.set("bossLimitY", 200);
		hero(20, 368);
		popSpecial(2, 280, 240);
		Game.frames(1);
		assertEquals(1, Game.get("bossHealth"));
		popSpecial(2, 280, 240);
		Game.frames(1);
		assertEquals("stunned", Boolean.TRUE, Game.value("bossStunned"));
		int score = Game.get("currentScore");
		// A touch at (bossLimitX + 40, bossLimitY + 40) adds 1000000, the number shown by the
		// bossId row of animTable.
		hero(Game.get("bossLimitX") + 40, Game.get("bossLimitY") + 40);
		Game.frames(1);
		assertEquals(score + 1000000, Game.get("currentScore"));
		assertEquals("the boss's number is the points added", 1000000, shownNumber(Game.get("bossId")));
		Game.frames(120);
		assertEquals("the ending", 6, Game.get("screenMode"));
		for (int i = 0; i < 3000 && Game.screen.state == 2; i++)
			Game.frames(1);
		assertNotNull("the game ended with a score for the table", Game.screen.nameBox);
		Game.screen.commandAction(null, Game.screen.nameBox);
	}

	private static void type(String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++) {
			Game.press(keys.charAt(i));
			Game.frames(1);
		}
	}

	@Test
	public void keypadCheatsSelectRoundsAndItemsAndEndTheGameWithScoreZero() throws Exception {
		Game.play(0);
		hero(300, 368);
		// These are seven keys; the last two, "11", come back as selectedLevel 11.
		type("27246" + "11");
		assertEquals("item select", 11, Game.get("selectedLevel"));
		type("623463");
		assertEquals(Boolean.TRUE, Game.value("cheatInvincible"));
		type("243377");
		// '#' ends the round on the press itself, without running a frame.
		Game.press('#');
		assertEquals("'#' ends the round", 2, Game.get("screenMode"));
		Game.play(0);
		hero(300, 368);
		// The last two keys, "12", leave level at 10 and end the round.
		type("734627" + "12");
		assertEquals(2, Game.get("screenMode"));
		assertEquals("round select", 10, Game.get("level"));
		// In game-over mode 4 a game with a cheat ends with no name box, despite the 500000 score.
		Game.set("currentScore", 500000);
		Game.set("screenMode", 4);
		Game.call("endGame");
		assertNull("a game with a cheat ends with score 0", Game.screen.nameBox);
		Game.set("cheatInvincible", false);
	}
}
