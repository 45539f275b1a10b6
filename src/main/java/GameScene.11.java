import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {

		private static Backdrop stage;
		private static GameState gameState;
		private static int screenWidth;
		private static int screenHeight;
		private static Sprite[] sprites;
		private static int counter;
		private static int levelIndex2;
		private static int level;
		private static int maxIndex;
		private static Image bgImage;
		public static final byte[] tileMap = new byte[831];
		public static Image backBuffer;
		public static javax.microedition.lcdui.Graphics bufferGraphics;
		private static boolean needsRedraw = false;
		private static boolean keyHandled = false;
		private static int counter2;
		private static final byte[] ROUND_VALUES = { 0x27, 0x26, 0x25, 0x24, 0x23, 0x22, 0x25, 0x24, 0x23, 0x22,
				0x21, 0x20, 0x1f, 0x1e, 0x1d, 0x1c, 0x1b, 0x1a, 0x1d, 0x1c, 0x1b, 0x1a, 0x19, 0x18 };
		private static byte lastKey = -1;
		private static byte cheatPending = 0;
		private static byte levelCursor = -1;
		private static byte lastRenderedRow = -1;
		private static byte moveFlag = 1;
		private static byte hasNextLevel = 1;
		// text layout cached sizes
		private static int textY;
		private static int lineHeight;
		private static byte pausedFlag;
		// transient level-select UI state
		private static int focusRow = 0;
		private static int pendingLevel = 0;
		private static int scrollDirection = 0;
private static boolean dirty = true;

/**
 * Laying out help text takes two calls: the first only blanks the screen, shows the "w" string and
 * returns, and the next call does the layout. So the wait message stays up for one frame while the
 * new page is built.
 */
public static final void paint(Graphics g, boolean forceRedraw) {
		if(levelCursor == -1) {
			levelCursor = 0;
		}
		String levelKey = " ";
		String helpKey = " ";
		switch(levelCursor) {
			case 0:
				levelKey = StringTable.get("ht0");
				helpKey = StringTable.get("h0");
				break;
			case 1:
				levelKey = StringTable.get("ht1");
				helpKey = StringTable.get("h1");
				break;
			case 2:
				levelKey = StringTable.get("ht2");
				helpKey = StringTable.get("h2");
				break;
			case 3:
				levelKey = StringTable.get("ht3");
				helpKey = StringTable.get("h3");
				break;
			case 4:
				levelKey = StringTable.get("ht4");
				helpKey = StringTable.get("h4");
				break;
			case 5:
				levelKey = StringTable.get("ht5");
				helpKey = StringTable.get("h5");
				break;
			case 6:
				levelKey = StringTable.get("ht6");
				helpKey = StringTable.get("h6");
				break;
			case 7:
				levelKey = StringTable.get("ht7");
				helpKey = StringTable.get("h7");
				break;
			case 8:
				levelKey = StringTable.get("ht8");
				helpKey = StringTable.get("h8");
				break;
		}
		if(moveFlag == 1) {
			lineHeight = GraphicsUtil.fontHeight((Font) null);
			if(pausedFlag == 0) {
				pausedFlag = 1;
				GraphicsUtil.setColor(g, 0x00000000);
				GraphicsUtil.fillRect(g, 0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
				GraphicsUtil.setColor(g, 0x00ffffff);
				String waitStr = StringTable.get("w");
				GraphicsUtil.drawString(g, waitStr, (GameScreen.canvasWidth - GraphicsUtil.stringWidth(GraphicsUtil.getFont(g), waitStr)) / 2, (GameScreen.canvasHeight - lineHeight) / 2, 0);
				return;
			}
			pausedFlag = 0;
			moveFlag = 0;
			lastRenderedRow = -1;
			textY = lineHeight + 3 * lineHeight;
			gameState.clear();
			// A help string of exactly "!" is replaced by the built-in about text.
			if(helpKey.compareTo("!") == 0) {
				// about box
				gameState.append("%bBubble Bobble%b\n\n\u00a9 Example Studio\n\n2006\n\nV1.3.4");
			} else {
				gameState.append(helpKey);
			}
			gameState.setBounds(4, textY, screenWidth - 8, GameScreen.canvasHeight - 2 * lineHeight, 0);
			// pad with blank lines if too few
			int pages = gameState.totalLines;
			int lines = gameState.lineCount;
			// When lineCount is below totalLines, the difference is appended as newlines and the
			// text is laid out again with the same bounds.
			if(lines < pages) {
				int padding = pages - lines;
				for(int i = 0; i < padding; i++) {
					gameState.append("\n");
				}
				gameState.setBounds(4, textY, screenWidth - 8, GameScreen.canvasHeight - 2 * lineHeight, 0);
			}
		}
		GraphicsUtil.setColor(g, 0x00000000);
		// Only a forced paint or a changed selectedIndex repaints the whole text. Otherwise only
		// the strip above textY is cleared, so the title can be redrawn.
		if(forceRedraw || lastRenderedRow != gameState.selectedIndex) {
			// full repaint when forced or the selection changed
			lastRenderedRow = (byte) gameState.selectedIndex;
			GraphicsUtil.fillRect(g, 0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
			GraphicsUtil.setColor(g, 0x00ffffff);
			gameState.paint(g, true, true);
		} else {
			// just blank the title area
			GraphicsUtil.fillRect(g, 0, 0, GameScreen.canvasWidth, textY);
		}
		// draw page title and arrows
		GraphicsUtil.drawString(g, levelKey, 0, lineHeight, 1);
		GraphicsUtil.setColor(g, 0x00ffffff);
		int textWidth = GraphicsUtil.stringWidth((Font) null, levelKey);
		int startX = (screenWidth - textWidth) / 2 - 2 * GraphicsUtil.charWidth((Font) null, '<');
		int y = lineHeight;
		// active arrows depending on navigation possibilities
		if(levelCursor > 0) {
			GraphicsUtil.drawChar(g, '<', startX, y, 0);
		}
		if(hasNextLevel == 1) {
			GraphicsUtil.drawChar(g, '>', (screenWidth + textWidth) / 2 + GraphicsUtil.charWidth((Font) null, '>'), y, 0);
		}
	}

	public static final void onKeyPressed2(int keyCode) {
		if(Config.isLeft(keyCode)) {
			// scroll the help text back
			gameState.moveSelection(-1);
		} else if(Config.isRight(keyCode)) {
			// scroll the help text forward
			gameState.moveSelection(1);
		} else if(Config.isUp(keyCode)) {
			// previous help page
			if(levelCursor > 0) {
				levelCursor--;
				moveFlag = 1;
			}
		} else if(Config.isDown(keyCode)) {
			// next help page
			if(hasNextLevel == 1) {
				levelCursor++;
				moveFlag = 1;
			}
		} else {
			// any other key leaves the help screen
			lastRenderedRow = -1;
			// A value of -1 makes the next paint start again at page 0 and rebuild the text.
			levelCursor = -1;
			hasNextLevel = 1;
			moveFlag = 1;
			gameState.clear();
			clearState();
			GameScreen.clearHud();
			return;
		}
		// Any navigation key recomputes this from whether the string for the following page
		// exists. paint only maps pages 0 to 8, and higher pages show a blank title.
		hasNextLevel = StringTable.has("h" + (levelCursor + 1)) ? (byte) 1 : 0;
	}

	private static void restartLevel() {
		GameScreen.reset();
		lastKey = -1;
		updateResources();
		GraphicsUtil.reset();
		boolean editorMode = true;
		// With cheatPending set to 1, play starts at level 0 instead of levelIndex2.
		int levelToStart = (cheatPending == 1) ? 0 : levelIndex2;
		GameScreen.start(editorMode, levelToStart);
	}

	public static int resetSelection(int keyCode) {
		dirty = true;
		pendingLevel = maxIndex;
		GameScreen.frameCount = 0;
		return keyCode;
	}

	/**
	 * Fire returns 2 on the upper row. On the lower row it returns 1 after clearing pendingLevel.
	 * Every other key returns menuId.
	 */
	public static int processKey(int keyCode, int menuId) {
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
				// The selection wraps within 0..maxIndex. For example, with maxIndex 5, Up from 0
				// gives 5 and Down from 5 gives 0.
				if(pendingLevel < 0) {
					pendingLevel = maxIndex;
				} else if(pendingLevel > maxIndex) {
					pendingLevel = 0;
				}
				scrollDirection = -1;
				dirty = true;
				return menuId;
			}
			if(Config.isDown(keyCode)) {
				pendingLevel++;
				if(pendingLevel < 0) {
					pendingLevel = maxIndex;
				} else if(pendingLevel > maxIndex) {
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
		// Because dirty is set here, every call repaints the whole screen, and the method always
		// returns false.
		dirty = true;
		if(dirty) {
			g.setClip(0, 0, screenWidth, screenHeight);
			GraphicsUtil.setColor(g, 0x00000000);
			GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
			GraphicsUtil.drawImage(g, GameScreen.titleImage, screenWidth / 2, 4, 5);
			if(bgImage == null) {
				bgImage = GraphicsUtil.loadImage("/bubbles.png");
			}
			int l = GraphicsUtil.fontHeight((Font) null);
			int arrowMargin = 4;
			int x1 = (screenWidth - 64) / 2;
			// the bubble and the number slide while scrolling
			int spriteX = x1 + scrollDirection * 32 / 4;
			int leftArrowX = x1 - GraphicsUtil.stringWidth((Font) null, "=") - arrowMargin - 8;
			int rightArrowX = x1 + 64 + arrowMargin + 8;
			int textOffset = x1 + (64 - GraphicsUtil.stringWidth((Font) null, "" + (pendingLevel + 1))) / 2 + scrollDirection * 32 / 4;
			int title_menba = (screenWidth - GraphicsUtil.stringWidth((Font) null, StringTable.get("mba"))) / 2;
			// This centres the block of 4 + 5 lines between the bottom of the title image and the
			// top of the footer image.
			int y1 = 4 + GameScreen.titleImage.getHeight() + (screenHeight - GameScreen.footerImage.getHeight() - 4 - (4 + GameScreen.titleImage.getHeight())) / 2 - (4 + 5 * l) / 2;
			int arrowY = y1 + (64 - l) / 2;
			int levelTextY = y1 + 4 * l + 4;
			GraphicsUtil.setColor(g, 0x00ffffff);
			g.setClip(spriteX, y1, 64, 64);
			// Drawing at -128 inside a 64x64 clip shows only the 64x64 region of bubbles.png that
			// starts at (128,128).
			GraphicsUtil.drawImage(g, bgImage, spriteX - 128, y1 - 128, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
			GraphicsUtil.drawString(g, "" + (pendingLevel + 1), textOffset, arrowY, 0);
			GraphicsUtil.drawString(g, "<", leftArrowX - arrowMargin - GraphicsUtil.stringWidth((Font) null, "="), arrowY, 0);
			GraphicsUtil.drawString(g, ">", rightArrowX + GraphicsUtil.stringWidth((Font) null, "=") + arrowMargin, arrowY, 0);
			if(focusRow == 0) {
				GraphicsUtil.drawString(g, "=", leftArrowX, arrowY, 0);
				GraphicsUtil.drawString(g, "=", rightArrowX, arrowY, 0);
			}
			GraphicsUtil.drawString(g, StringTable.get("mba"), title_menba, levelTextY, 0);
			if(focusRow == 1) {
				GraphicsUtil.drawString(g, "=", title_menba - arrowMargin - GraphicsUtil.stringWidth((Font) null, "="), levelTextY, 0);
				GraphicsUtil.drawString(g, "=", title_menba + GraphicsUtil.stringWidth((Font) null, StringTable.get("mba")) + arrowMargin, levelTextY, 0);
			}
			// dirty is cleared only after a frame drawn without an offset, and the direction is
			// reset so the next frame draws centred.
			if(scrollDirection == 0) {
				dirty = false;
			}
			scrollDirection = 0;
			GraphicsUtil.drawImage(g, GameScreen.footerImage, screenWidth / 2, screenHeight - 4 - GameScreen.footerImage.getHeight(), 5);
			drawHud(g);
		}
		return false;
	}

	public static String menuLabel(int button, int index) {
		switch(index) {
			case 1:
				// Only button 'n' at index 1 gets a label, and it also puts focus on the upper row
				// at level 1. Every other pair gives "?".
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
			// Only a single byte is stored, and readByte sign-extends it, so values above 127 come
			// back negative.
			out.writeByte(maxIndex);
		} catch(Exception ignored) {
		}
	}

	public static final void loadSelection(DataInputStream in) {
		try {
			// On a read failure, maxIndex keeps its previous value.
			maxIndex = in.readByte();
		} catch(Exception ignored) {
		}
	}
}
