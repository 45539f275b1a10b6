import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld {

	private static Backdrop backdrop;
	private static int screenWidth;
	private static int screenHeight;
	private static int level;
	private static int lives;
	private static Sprite bombSprite;
	private static Sprite StageSprite;
	private static Sprite effectSprite;
	private static Sprite coinSprite;
	private static Sprite itemSprite;
	private static Sprite[] sprites;
	private static byte[] spriteIndex;

	/**
	 * 角色图片
	 */
	private static Image bossImage = null;
	private static Sprite activeSprite = null;
	private static Image bigEffectImage = null;
	private static int viewX;
	private static int counter;
	private static int areaWidth;
	private static int areaHeight;
	public static final byte[] tileMap = new byte[831];
	public static Image backBuffer = null;
	public static Graphics bufferGraphics;
	private static int bonusPoints = 0;
	private static byte attackState = 0;
	private static int[] timers = new int[15];

	private static final byte animFrames[] = { 21, 22, 23, 24, 23, 24 };
	private static final byte frameOffsets[] = { 0, 4, 4, 4, 2, 2, 2, 2, 4, 0 };
	private static final byte delays[] = { 0, 4, 4, 4, 2, 2, 2, 2, 4, 2 };
	private static final byte ANIM_FRAMES[] = { 8, 9, 10, 11, 12, 13, 10, 11,
			12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 18, 19, 20, 21, 22, 23 };
	private static final byte ROUND_VALUES[] = { 39, 38, 37, 36, 35, 34, 37, 36,
			35, 34, 33, 32, 31, 30, 29, 28, 27, 26, 29, 28, 27, 26, 25, 24 };
	private static final byte upFrames[] = { 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
			14, 15, 16, 17, 18, 19 };
	private static final byte downFrames[] = { 35, 34, 33, 32, 31, 30, 29, 28,
			27, 26, 25, 24, 23, 22, 21, 20 };
	private static int[] baseX;
	private static int[] baseY;
	/**
	 * 位域：bit0 有效，bit1 帧偏移，bit3 跳过绘制，bit4-7 精灵索引，bit8-10 类别，bit11-15 帧，bit18 另一组帧
	 */
	private static int[] blockFlags;
	private static boolean bossActive;
	private static boolean bossStunned;
	private static boolean bossVisible;
	private static int bossLimitX;
	private static int bossLimitY;
	private static int bossDirX;
	/**
	 * 游戏中的小精灵
	 */
	private static int[] bubbleX;
	private static int[] bubbleY;
	private static int[] bubbleVx;
	private static final byte ATTACK_FRAMES[] = { 8, 7, 6 };
	private static final byte rightFrameIds[] = { 10, 11, 12 };
	private static final byte BLINK_FRAMES[] = { 2, 3, 4 };
	private static final byte DEATH_FRAMES[] = { 22, 23, 22, 23 };
	private static final byte FALL_FRAMES[] = { 24, 25, 26, 27, 28, 29 };
	private static final byte tileFrames[][] = { { 5 }, { 5 },
			{ 15, 16, 17, 18 }, { 19, 20, 21 }, { 9, 14 }, { 0, 0, 1, 1 },
			{ 15, 16, 17, 18 } };
	private static final byte altTileFrames[][] = { { 13 }, { 13 },
			{ 15, 16, 17, 18 }, { 19, 20, 21 }, { 9, 14 }, { 0, 0, 1, 1 },
			{ 15, 16, 17, 18 } };
	private static int bubbleState[];
	private static byte activeCount;
	private static int bonusPos[];
	private static byte cellFrames[][] = { { 0, 0, 9 }, { 0, 0, 8 }, { 6, 7, 1 } };
	private static byte edgeFrames[][] = { { 3, 2, 4 }, { 2, 3, 5 } };

	private static int[] blockers;
	private static int[] blockerX;
	private static int[] blockerY;
	private static int activeCount2;
	private static final byte singleFrame[] = { 0 };
	private static final byte shakeFrames[] = { 1, 2, 4, 6 };
	private static final byte pulseFrames[] = { 0, 0, 1, 1 };

	private static final int panelBaseX[] = { 0, 64, 192 };
	private static final int panelBaseY[] = { 114, 114, 0 };
	private static final int panelWidths[] = { 64, 96, 192 };
	private static final int panelHeights[] = { 64, 96, 192 };
	private static final byte SWAY_TABLE[] = { 2, 2, 2, 2, 1, 1, 1, 1, 1, 0, 0,
			0, 0, 0, 0 };
	private static final int frameOffsetX[] = { 0, 64, 128 };
	private static final int frameOffsetY[] = { 0, 0, 0 };
	private static int panelX;
	private static int panelY;
	private static int lastTick;
	private static int flashIndex;

	private static void drawScene(Graphics g, int cx, int cy) {
		int shift=0, sub=0;
		int height=0;
		int rem=0;
		// Level 99 draws only the boss. Each part is clipped, then the whole image is offset so
		// the wanted region lands in the clip, and the clip is reset to the play area after each
		// part.
		if (level == 99) {
			g.setClip(viewX, counter, areaWidth, areaHeight);
			boolean shouldDraw;
			if (bossActive) {
				g.clipRect(bossLimitX - cx + viewX, bossLimitY - cy + counter,
						128, 128);
				// Alternates between two 128-pixel-wide cells every 3 ticks.
				int flick = (timers[0] / 3) % 2;
				GraphicsUtil.drawImage(g, bossImage, bossLimitX - cx + viewX
						- 128 - (flick * 128), bossLimitY - cy + counter - 160,
						0);
				g.setClip(viewX, counter, areaWidth, areaHeight);
			} else if (bossStunned) {
				g.setClip(bossLimitX - cx + viewX, bossLimitY - cy + counter,
						128, 128);
				GraphicsUtil.drawImage(g, bossImage, bossLimitX - cx + viewX
						- 0, bossLimitY - cy + counter - 160, 0);
				g.setClip(viewX, counter, areaWidth, areaHeight);
			} else {
				// A negative bossDirX selects one set of source offsets; otherwise a second set
				// further along the image is used.
				shouldDraw = bossDirX < 0;

				shift = shouldDraw ? 0 : 32;
				g.setClip(bossLimitX - cx + viewX + shift, bossLimitY - cy
						+ counter + 0, 96, 96);
				GraphicsUtil.drawImage(g, bossImage, shouldDraw ? (bossLimitX
						- cx + viewX + 0 - 0) : (bossLimitX - cx + viewX
						+ shift - 236), bossLimitY - cy + counter + 0, 0);
				if (bossVisible) {
					rem = shouldDraw ? 32 : 58;
					g.setClip(bossLimitX - cx + viewX + rem, bossLimitY - cy
							+ counter + 26, 38, 46);
					GraphicsUtil.drawImage(g, bossImage, shouldDraw ? (bossLimitX
							- cx + viewX + rem - 128) : (bossLimitX - cx
							+ viewX + rem - 166), bossLimitY - cy + counter
							+ 26 - 114, 0);
				}
				// Bit 2 toggles every 4 ticks and bit 3, used for the arms, every 8.
				boolean flickMouth = (timers[0] >> 2 & 1) == 0;
				height = flickMouth ? 32 : 0;
				g.setClip(bossLimitX - cx + viewX + 0, bossLimitY - cy
						+ counter + 96, 128, 32);
				GraphicsUtil.drawImage(g, bossImage, shouldDraw ? (bossLimitX
						- cx + viewX + 0 - 0) : (bossLimitX - cx + viewX + 0
						- 204), bossLimitY - cy + counter + 96
						- 96 - 0 - height, 0);
				boolean flickArms = (timers[0] >> 3 & 1) == 0;
				height = flickArms ? 32 : 0;
				sub = shouldDraw ? 96 : 0;
				g.setClip(bossLimitX - cx + viewX + sub, bossLimitY - cy
						+ counter + 0, 32, 96);
				GraphicsUtil.drawImage(g, bossImage, shouldDraw ? (bossLimitX
						- cx + viewX + sub - 96 - height) : (bossLimitX - cx
						+ viewX + sub - 172 - height), bossLimitY - cy
						+ counter + 0, 0);
				if (bossVisible) {
					boolean flickEye = (timers[0] >> 2 & 1) == 0;
					height = flickEye ? 18 : 0;
					shift = shouldDraw ? 28 : 82;
					g.setClip(bossLimitX - cx + viewX + shift, bossLimitY - cy
							+ counter + 76, 18, 16);
					GraphicsUtil.drawImage(g, bossImage, bossLimitX - cx
							+ viewX + shift - 168 - height, bossLimitY - cy
							+ counter + 76 - 96, 0);
				} else {
					boolean flickEye = (timers[0] >> 3 & 1) == 0;
					if (flickEye) {
						shift = shouldDraw ? 28 : 82;
						g.setClip(bossLimitX - cx + viewX + shift, bossLimitY
								- cy + counter + 76, 18, 16);
						GraphicsUtil.drawImage(g, bossImage, bossLimitX - cx
								+ viewX + shift - 128, bossLimitY - cy
								+ counter + 76 - 96, 0);
					}
				}
				g.setClip(viewX, counter, areaWidth, areaHeight);
			}
		} else {
			for (int i = 0; i < blockFlags.length; i++)
				if ((blockFlags[i] & 1) > 0 && (blockFlags[i] & 8) <= 0) {
					int bmKind = blockFlags[i] >> 8 & 7;
					int spriteKey = blockFlags[i] >> 4 & 0xf;
					int animFrame = blockFlags[i] >> 11 & 0x1f;
					switch (bmKind) {
					case 3:
						if (spriteKey == 9) {
							sprites[spriteIndex[9]]
									.setFrames(cycleFrames[9]);
							sprites[spriteIndex[9]].setFrame(animFrame - 1);
							break;
						}

					// Case 3 with any key other than 9 falls through to here.
					case 0:
					case 1:
					case 2:
						if ((blockFlags[i] & 0x40000) > 0)
							sprites[spriteIndex[spriteKey]]
									.setFrames(mirroredFrames[spriteKey]);
						else
							sprites[spriteIndex[spriteKey]]
									.setFrames(defaultFrames[spriteKey]);
						// While attackState is nonzero, every block is held on its first frame
						// plus the bit1 offset.
						if (attackState == 0)
							sprites[spriteIndex[spriteKey]]
									.setFrame(timers[0]
											% (int) delays[spriteKey]
											+ ((blockFlags[i] & 2) <= 0 ? (byte) 0
													: (byte) frameOffsets[spriteKey]));
						else
							sprites[spriteIndex[spriteKey]].setFrame(0
									+ ((blockFlags[i] & 2) <= 0 ? (byte) 0
											: (byte) frameOffsets[spriteKey]));
						break;

					case 4:
						if (spriteKey == 2) {
							int directionOffset = (blockFlags[i] & 2) <= 0 ? 0
									: 12;
							int x, y;
							if ((blockFlags[i] & 0x40000) > 0) {
								sprites[spriteIndex[2]].setFrames(ANIM_FRAMES);
								x = baseX[i] - 32;
							} else {
								sprites[spriteIndex[2]].setFrames(ROUND_VALUES);
								x = baseX[i] + 32;
							}
							y = baseY[i];
							sprites[spriteIndex[2]].setFrame(directionOffset
									+ (2 * (6 - animFrame)));
							sprites[spriteIndex[2]]
									.setPosition(x + viewX - cx, y + counter
											- cy);
							sprites[spriteIndex[2]].paint(g);
							// The second half of the pair is painted at baseX by the shared paint
							// after the switch, while the first sits 32 pixels to the side. For
							// example, animFrame 3 with bit1 set shows frames 18 then 19.
							// animFrame must stay in 1..6 to index the 24-entry tables.
							sprites[spriteIndex[2]]
									.setFrame(directionOffset
											+ (2 * (6 - animFrame)) + 1);
							break;
						}
						if (spriteKey == 5) {
							byte stretchOffset = (byte) ((blockFlags[i] & 2) <= 0 ? 0
									: 8);
							int x2, y2;
							if ((blockFlags[i] & 0x40000) > 0) {
								sprites[spriteIndex[spriteKey]]
										.setFrames(upFrames);
								x2 = baseX[i] - 32;
							} else {
								sprites[spriteIndex[spriteKey]]
										.setFrames(downFrames);
								x2 = baseX[i] + 32;
							}
							y2 = baseY[i];
							sprites[spriteIndex[spriteKey]]
									.setFrame(stretchOffset
											+ (2 * (4 - animFrame)));
							sprites[spriteIndex[spriteKey]].setPosition(x2
									+ viewX - cx, y2 + counter - cy);
							sprites[spriteIndex[spriteKey]].paint(g);
							// Same pairing as above; animFrame must stay in 1..4 to index the
							// 16-entry tables.
							sprites[spriteIndex[spriteKey]]
									.setFrame(stretchOffset
											+ (2 * (4 - animFrame)) + 1);
						}
						break;

					case 5:
						if (spriteKey == 9) {
							sprites[spriteIndex[9]]
									.setFrames(cycleFrames[9]);
							// Counts down, so animFrame 1 shows the last frame of the cycle.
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
					int x = baseX[i];
					int y = baseY[i];
					sprites[spriteIndex[spriteKey]].setPosition(
							x + viewX - cx, y + counter - cy);
					sprites[spriteIndex[spriteKey]].paint(g);
				}

		}
	}

	private static void drawPieces(Graphics g, int cx, int cy) {
		int frameIndex = 0;
		for (int pieceId = 0; pieceId < bubbleState.length; pieceId++) {
			// This only stops when activeCount is zero or below; it is not counted down in this
			// loop.
			if (0 >= activeCount)
				break;
			if ((bubbleState[pieceId] & 1) <= 0)
				continue;
			int spriteKey = bubbleState[pieceId] >> 4 & 15;
			frameIndex = bubbleState[pieceId] >> 24 & 255;
			// Bits 24-31 are a countdown, and the frame is TABLE[length - frameIndex]. Counting
			// frameIndex down from the table length to 1 plays the table forward. Zero selects the
			// looping idle frames driven by timers[0].
			if (frameIndex > 0) {
				if ((bubbleState[pieceId] & 2) > 0) {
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
					if (bubbleVx[pieceId] < bubbleX[pieceId])
						effectSprite.setFrame(rightFrameIds[rightFrameIds.length
								- frameIndex]);
					else
						effectSprite.setFrame(ATTACK_FRAMES[ATTACK_FRAMES.length
								- frameIndex]);
			} else {
				if (bubbleVx[pieceId] < bubbleX[pieceId])
					effectSprite.setFrame(altTileFrames[spriteKey][timers[0]
							% altTileFrames[spriteKey].length]);
				else
					effectSprite.setFrame(tileFrames[spriteKey][timers[0]
							% tileFrames[spriteKey].length]);
			}
			effectSprite.setPosition(bubbleX[pieceId] + viewX - cx,
					bubbleY[pieceId] + counter - cy);
			effectSprite.paint(g);
		}
	}

	private static void drawGrid(Graphics g, int cx, int cy) {
		int tileIndex;
		int posX = 0;
		int posY = 0;
		int stateIdx = 0;
		int nextState = 0;
		// Ten packed entries: bits 8-15 column, bits 0-7 row (16-pixel cells), bits 16-17 state
		// 0..2. A middle piece's frame depends on its own state and the next piece's. The first
		// piece uses edgeFrames[0] with the second piece's state; the last uses edgeFrames[1] with
		// its own.
		for (tileIndex = 0; tileIndex < 10; tileIndex++) {
			posX = bonusPos[tileIndex] >> 8 & 0xff;
			posY = bonusPos[tileIndex] >> 0 & 0xff;
			stateIdx = bonusPos[tileIndex] >> 16 & 3;
			nextState = tileIndex != 9 ? bonusPos[tileIndex + 1] >> 16 & 3
					: bonusPos[tileIndex - 1] >> 16 & 3;
			if (tileIndex != 0) {
				if (tileIndex != 9)
					itemSprite.setFrame(cellFrames[nextState][stateIdx]);
				else
					itemSprite.setFrame(edgeFrames[1][stateIdx]);
			} else {
				stateIdx = nextState;
				itemSprite.setFrame(edgeFrames[0][stateIdx]);
			}
			itemSprite.setPosition(posX * 16 + viewX - cx, posY * 16 + counter
					- cy);
			itemSprite.paint(g);
		}
	}

		
	private static void drawFlashes(Graphics g, int cx, int cy) {
		int displayCount = 0;
		// activeCount2 is the number of live entries, and the loop ends once that many are drawn.
		// Bits 1-2 give the mode, bits 4-11 the repeat count and bits 12-19 the frame.
		for (int i = 0; i < blockers.length; i++) {
			if (displayCount >= activeCount2)
				break;
			if ((blockers[i] & 1) <= 0)
				continue;
			displayCount++;
			int repeat = blockers[i] >> 4 & 0xff;
			int diffMode = blockers[i] >> 1 & 3;
			int frameIndex = blockers[i] >> 12 & 255;
			switch (diffMode) {
			case 0:
				coinSprite.setFrames(singleFrame);
				coinSprite.setFrame(0);
				coinSprite.setPosition(blockerX[i] + viewX - cx, blockerY[i]
						+ counter - cy);
				coinSprite.paint(g);
				break;

			case 1:
				// Modes 1 to 3 draw repeat copies 16 pixels apart; mode 1 expects frameIndex in
				// 1..4, and mode 3 plays the same frames reversed.
				for (int j = 0; j < repeat; j++) {
					coinSprite.setFrames(shakeFrames);
					coinSprite.setFrame(frameIndex - 1);
					coinSprite.setPosition(blockerX[i] + j * 16 + viewX - cx,
							blockerY[i] + counter - cy);
					coinSprite.paint(g);
				}
				break;

			case 2:
				for (int j = 0; j < repeat; j++) {
					coinSprite.setFrames(pulseFrames);
					coinSprite.setFrame(timers[0] % pulseFrames.length);
					coinSprite.setPosition(blockerX[i] + j * 16 + viewX - cx,
							blockerY[i] + counter - cy);
					coinSprite.paint(g);
				}
				break;

			case 3:
				for (int j = 0; j < repeat; j++) {
					coinSprite.setFrames(shakeFrames);
					coinSprite.setFrame(shakeFrames.length - frameIndex);
					coinSprite.setPosition(blockerX[i] + j * 16 + viewX - cx,
							blockerY[i] + counter - cy);
					coinSprite.paint(g);
				}
				break;
			}
		}
	}

	private static void drawPanel(Graphics g, int cx, int cy) {
		byte frameIndex = SWAY_TABLE[timers[4]];

		// Centres the panel in the 480x416 area; the 64-pixel frame starts at (480 - 64) / 2 = 208
		// across and (416 - 64) / 2 = 176 down. timers[4] must stay within 0..14 to index
		// SWAY_TABLE.
		g.setClip(viewX - cx + (480 - panelWidths[frameIndex]) / 2, counter
				- cy + (416 - panelHeights[frameIndex]) / 2,
				panelWidths[frameIndex], panelHeights[frameIndex]);
		GraphicsUtil.drawImage(g, bigEffectImage, viewX - cx
				+ (480 - panelWidths[frameIndex]) / 2 - panelBaseX[frameIndex],
				counter - cy
						+ (416 - panelHeights[frameIndex]) / 2
						- panelBaseY[frameIndex], 0);
		g.setClip(viewX, counter, areaWidth, areaHeight);
	}

	private static void drawHero(Graphics g, int cx, int cy) {
		g.setClip(viewX, counter, areaWidth, areaHeight);
		// Advances every 3 ticks through three 64-pixel-wide strips at x 0, 64 and 128.
		int frameIndex = timers[0] / 3 % 3;
		g.clipRect(viewX - cx + panelX, counter - cy + panelY, 64, 114);
		GraphicsUtil.drawImage(g, bigEffectImage,
				viewX - cx + panelX - frameOffsetX[frameIndex],
				counter - cy + panelY - frameOffsetY[frameIndex], 0);
		g.setClip(viewX, counter, areaWidth, areaHeight);
	}

	private static int getTileVariant(int col, int row) {
		// tileMap rows are 30 bytes wide; bits 3-4 hold the variant.
		return (tileMap[col + (row * 30)] & 0xff) >> 3 & 3;
	}

	private static int getTileType(int col, int row) {
		int tile = (tileMap[col + (row * 30)]) & 0xff;
		return tile >> 5 & 7;
	}

	private static void loadLevel(int level) {
		InputStream in = null;
		int size = 0;
		// Levels outside 0..99 are ignored and leave tileMap untouched.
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
			// Each map file holds 25 levels of 777 stored bytes, so level 30 reads /map2.bin after
			// skipping 5 * 777 = 3885 bytes.
			in.skip((level % 25) * 777);
			for (; size < 831; size++) {
				data = tileMap;

				// The first and last column of the first 27 rows (indices below 810) are filled
				// here instead of read, so 831 - 27 * 2 = 777 bytes come from the stream, matching
				// the skip stride.
				if (size % 30 == 0 && size < 810)
					data[size] = 56;
				else if ((size + 1) % 30 == 0 && size < 810)
					data[size] = 48;
				else {
					data[size] = (byte) (in.read() & 0xff);
					// For the first 26 rows (indices below 780) the top three bits, which
					// getTileType reads, are forced to type 1; the last 51 bytes keep their stored
					// value.
					if (size < 780)
						data[size] = (byte) (data[size] & ~0xe0 | 0x20);
					// Level 46 has eight fixed cells overridden after reading.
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
		// A read or skip exception leaves size below 831; the map is then neither rendered nor
		// restarted, though tileMap may already be partly overwritten.
		if (size != 831)
			return;
		byte abyte0[] = data;
		renderMap(abyte0, level);
	}

	private static void renderMap(byte data[], int level) {
		try {
			if (backBuffer == null) {
				// The back buffer is created once and reused; 30 columns by 26 rows of 16-pixel
				// cells make exactly 480x416.
				backBuffer = Image.createImage(480, 416);
				bufferGraphics = backBuffer.getGraphics();
			}
			GraphicsUtil.clearGraphics(bufferGraphics, 0);
			GraphicsUtil.fillRect(bufferGraphics, 0, 0, 480, 416);
			tileSetImage = GraphicsUtil.loadTileImage(level + 1);
			for (int row = 0; row < 26; row++) {
				for (int col = 0; col < 30; col++) {
					int tile = data[col + (row * 30)] & 0xff;
					// Only cells whose low three bits are zero receive the tile image.
					if ((tile & 7) == 0)
						GraphicsUtil.drawImage(bufferGraphics, tileSetImage,
								col * 16, row * 16, 0);
				}

			}

			// The tileset reference is dropped after drawing; restartLevel runs only if nothing
			// above threw.
			tileSetImage = null;
			restartLevel();
		} catch (Exception e) {
			return;
		}
	}

	private static Image backdropImage;
	private static Image tileSetImage;

	/**
	 * 绘制右下角的图标或动画
	 */
	private static void drawCursor(Graphics g, boolean isFast) {
		// The animated indicator is allowed only when the play area leaves at most 40 pixels to
		// its right and below; otherwise the static cell is drawn.
		if (screenWidth - (viewX + areaWidth) > 40
				|| screenHeight - (counter + areaHeight) > 40)
			isFast = false;
		// At exactly 36 ticks the animation resets and nothing is drawn. Each later call advances
		// one frame, and drawing stops once the six animFrames are used up. Because the increment
		// comes first, painting starts at index 1.
		if (isFast && timers[0] - lastTick == 36) {
			flashIndex = 0;
			return;
		}
		if (isFast && timers[0] - lastTick >= 36) {
			if (screenHeight - 8 > counter + areaHeight) {
				g.setClip(screenWidth - 32 - 8, counter + areaHeight, 32,
						screenHeight - (counter + areaHeight));
				GraphicsUtil.clearGraphics(g, 0);
				GraphicsUtil.fillRect(g, screenWidth - 32 - 8, screenHeight
						- 32 - 8, 32, 32);
			}
			g.setClip(screenWidth - 32 - 8, screenHeight - 32 - 8, 32, 32);
			flashIndex++;
			if (flashIndex >= animFrames.length)
				return;
			bombSprite.setFrames(animFrames);
			bombSprite.setFrame(flashIndex);
			bombSprite.setPosition(screenWidth - 32 - 8, screenHeight - 32 - 8);
			bombSprite.paint(g);
		} else {
			g.setClip(screenWidth - 32 - 8, screenHeight - 32 - 8, 32, 32);
			// The image is shifted left by 256 so that the 32x32 cell at x 256 lands in the clip.
			GraphicsUtil.drawImage(g, backdropImage, screenWidth - 32 - 8
					- 256, screenHeight - 32 - 8 - 0, 0);
		}
	}

}
