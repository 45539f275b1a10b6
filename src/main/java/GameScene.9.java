import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
	private static GameCore core;
	private static StringTable stringTable;
	private static TextBox gameState;

	// Offscreen buffer dimensions
	private static int bufWidth;
	private static int bufHeight;

	private static int state;
	private static int level;
	private static int lives;

	// Direction vectors: up, down, left, right
	private static final byte[][] DIRECTIONS = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};

	private static byte pendingKey = -1;
	private static byte pendingDir = -1;

	private static Image sparkleImage;
	private static Sprite itemSprite;
	private static Image buttonImage = null;

	// Visible play area
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;

	private static byte cursorFlag1;
	private static byte cursorFlag2;
	private static byte cursorFlag3;
	private static byte cursorFlag4;
	private static byte redrawFlag1;
	private static byte medalIndex = -1;
	private static int score = 0;
	private static byte levelWon = 0;
	private static byte specialState = 0;
	// 1 on the first frame after entering a state
	private static byte newLevelPending;

	// General-purpose counters; index 2 is the per-state frame timer
	private static int[] timers = new int[15];
	private static int endingPhase = 0;

	// Ending animation
	private static final Sprite chest = new Sprite();
	private static boolean textScrolling = false;
	private static boolean hasItem = false;
	private static boolean shopPending = false;
	private static boolean showText = false;
	private static int scrollPhase = 0;
	private static int scrolledLines = 0;
	private static int scrollOffset = 0;

	private static int playerX;
	private static int playerY;

	private static final byte[] levelStartFrames = {0, 1, 2};
	private static final byte[] levelEndFrames = {2, 3, 4};
	private static final byte[] frameTable = {39, 38, 37, 36, 35, 34, 37, 36, 35, 34, 33, 32, 31, 30, 29, 28, 27, 26, 29, 28, 27,
			26, 25, 24};

	private static Image bgImage;
	private static int usedContinue;
	private static boolean initialized;
	private static byte currentMode = -1;
	private static boolean keyPressedFlag = false;
	private static boolean firstFrame = false;
	private static boolean titleVisible = false;
	private static boolean rebuildTexts = false;
	private static boolean roundReady = false;

	// Sparkle effect: source frame offsets, packed particles, sub-pixel remainders, direction tables
	private static int[] sparkleFrameX = null;
	private static int[] sparkleFrameY = null;
	private static int[] particles = null;
	private static int[] particleFracX = null;
	private static int[] particleFracY = null;
	private static int[] sinTable = null;
	private static int[] cosTable = null;
	private static int particleIndex = 0;
	private static int particleAngle = 0;
	private static int radiusSq = 0;
	private static long startTime = 0L;

	// Texts shown between rounds
	private static String topPlayer = null;
	private static String levelRank = null;
	private static String extraRank = null;
	private static String lastRank = null;

	// Renders one frame of the current scene state
	private static void paintPhase(Graphics g, boolean recalcOffsets) {
		// The very first call only paints a black screen with a message and returns. Scene drawing
		// starts on the next call.
		if (!initialized) {
			g.setClip(0, 0, bufWidth, bufHeight);
			GraphicsUtil.setColor(g, 0);
			GraphicsUtil.fillRect(g, 0, 0, bufWidth, bufHeight);
			GraphicsUtil.drawString(g, StringTable.getText("w"), bufWidth / 2, bufHeight / 2, 7);
			initialized = true;
			return;
		}

		try {
	        // compute scroll offsets
	        int iScrollOffsetX;
	        int dScrollOffsetY;
	        int iMaxScrollX;
	        // The view is centred on the player and clamped so it never passes the 480 px world
	        // edge. When the world is narrower than the view, the offset is 0. Example: viewWidth
	        // 240 and playerX 400 give 296; since 480 - 296 < 240, the offset becomes 240.
	        if ((iMaxScrollX = 480) - (iScrollOffsetX = Math.max(0, playerX - (viewWidth - 32) / 2)) < viewWidth && (iScrollOffsetX = iMaxScrollX - viewWidth) < 0) iScrollOffsetX = 0;
	        // This applies the same clamp vertically against a world height of 416.
	        if ((iMaxScrollX = 416) - (dScrollOffsetY = Math.max(0, playerY - (viewHeight - 32) / 2)) < viewHeight && (dScrollOffsetY = iMaxScrollX - viewHeight) < 0) dScrollOffsetY = 0;

	        cursorFlag3 = cursorFlag4 = cursorFlag2 = redrawFlag1 = 1;

	        switch (state) {
	        case 1: {
	            if (newLevelPending == 1) {
	                specialState = 0;
	                try {
						GameScreen.reset();
						GameScreen.setMode(pendingKey, 0);
						currentMode = pendingKey;
	                } catch (Exception e) {}
	                newLevelPending = 0;
	                return;
	            }
	            // Curtain closing over the level
	            timers[2]--;
	            // The orbiting effect animates only during the last 3 frames. Frame index is 0 at
	            // timers[2] == 2 and 2 at timers[2] == 0.
	            int curtainPhase = timers[2] < levelEndFrames.length ? 1 : 2;
	            int curtainFrame = curtainPhase == 1 ? levelEndFrames.length - timers[2] - 1 : -1;

	            g.setClip(0, 0, bufWidth, bufHeight);
				GraphicsUtil.setColor(g, 0);
				GraphicsUtil.fillRect(g, 0, 0, bufWidth, bufHeight);

	            drawShakenImage(g, iScrollOffsetX, dScrollOffsetY);
	            drawActors(g, iScrollOffsetX, dScrollOffsetY);

	            // The black band is (timers[2] - 1) * 16 high. At timers[2] == 1 only the edge row
	            // is drawn, and at 0 neither is.
	            int curtainY = (timers[2] - 1) * 16;
	            if (curtainY > 0) {
					GraphicsUtil.setColor(g, 0);
					GraphicsUtil.fillRect(g, viewX, viewY, viewWidth, curtainY);
	            }

	            // Draw the curtain's lower edge
	            if (curtainY >= 0) {
	                for (int col = 0; col < 30; col++) {
						g.setClip(viewX + col * 16, viewY + curtainY, 16, 16);
						// All 30 columns, 480 px in total, show the same 16x16 tile taken from
						// bgImage at (252, 32).
						GraphicsUtil.drawImage(g, bgImage, viewX + col * 16 - 252, viewY + curtainY - 32, 0);
	                }
	            }

				g.setClip(viewX, viewY, viewWidth, viewHeight);
				drawOrbitingEffect(g, iScrollOffsetX, dScrollOffsetY, curtainPhase, curtainFrame);
				drawHud(g);
				drawInventory(g);
				drawCursor(g, false);
	            g.setClip(viewX, viewY, viewWidth, viewHeight);

	            // Reaching zero resets the round and leaves for screen 0.
	            if (timers[2] == 0) {
					resetRound();
					setScreen(0);
					return;
	            }
	            return;
	        }

	        case 2: {
	            if (newLevelPending == 1) {
	                if (levelWon == 1) {
	                    // Winning a level grants one life, capped at 6.
	                    lives = Math.min(lives + 1, 6);
	                    usedContinue = 0;
	                    levelWon = 0;
	                }
	                resetRound();
	                newLevelPending = 0;
	                return;
	            }

	            g.setClip(0, 0, bufWidth, bufHeight);
				GraphicsUtil.setColor(g, 0);
				GraphicsUtil.fillRect(g, 0, 0, bufWidth, bufHeight);

	            // Curtain opening over the level
	            int openPhase = 27 - timers[2] > levelStartFrames.length - 1 ? 2 : 0;
	            int openFrame = openPhase == 0 ? 27 - timers[2] : -1;
	            timers[2]--;

	            drawShakenImage(g, iScrollOffsetX, dScrollOffsetY);

	            // Everything below the curtain line is black. Its edge row, tile (236, 32), sits
	            // one row above it.
	            int curtainY = viewY + timers[2] * 16;
				GraphicsUtil.setColor(g, 0);
				GraphicsUtil.fillRect(g, viewX, curtainY, viewWidth, viewHeight + viewY - curtainY);
	            curtainY -= 16;
	            for (int col = 0; col < 30; col++) {
					g.setClip(viewX + col * 16, curtainY, 16, 16);
					GraphicsUtil.drawImage(g, bgImage, viewX + col * 16 - 236, curtainY - 32, 0);
	            }

				g.setClip(viewX, viewY, viewWidth, viewHeight);
				drawHud(g);
				drawInventory(g);
				drawCursor(g, false);
				g.setClip(viewX, viewY, viewWidth, viewHeight);
				drawOrbitingEffect(g, iScrollOffsetX, dScrollOffsetY, openPhase, openFrame);

	            if (timers[2] < 0) {
					g.setClip(0, 0, bufWidth, bufHeight);
					GraphicsUtil.setColor(g, 0);
					GraphicsUtil.fillRect(g, 0, 0, bufWidth, bufHeight);
					g.setClip(viewX, viewY, viewWidth, viewHeight);
					drawHud(g);
					drawInventory(g);
					drawCursor(g, false);
					g.setClip(viewX, viewY, viewWidth, viewHeight);
	                // After level 99 the ending screen follows instead of the next round.
	                if (level == 99) {
						setScreen(6);
						return;
	                }
	                level++;
	                cursorFlag1 = 1;
					setScreen(3);
	                return;
	            }
	            return;
	        }

	        case 3: {
	            if (rebuildTexts) {
	                if (medalIndex >= 0) {
	                    topPlayer = new StringBuffer()
	                        .append(" +").append(score)
	                        .append(" ").append(StringTable.getText("rds"))
	                        .append(" ").toString();
	                }
					levelRank = new StringBuffer()
						.append(StringTable.getText("rd")).append(" ")
						.append(level + 1).toString();
					extraRank = StringTable.getText("gre");
					lastRank = StringTable.getText("fir");
					rebuildTexts = false;
	            }

	            if (newLevelPending == 1) {
	                // Until roundReady is set, only the title is drawn and the state stays
	                // pending. beginRound runs on the first frame after that.
	                if (!roundReady) {
						firstFrame = true;
						titleVisible = true;
						g.setClip(0, 0, bufWidth, bufHeight);
						GraphicsUtil.setColor(g, 0);
						GraphicsUtil.fillRect(g, 0, 0, bufWidth, bufHeight);

						g.setClip(viewX, viewY, viewWidth, viewHeight);

						drawHud(g);

						drawInventory(g);
						drawCursor(g, false);
						drawTitle(g);

						g.setClip(viewX, viewY, viewWidth, viewHeight);
						return;
	                }
	                beginRound();
	                keyPressedFlag = false;
	                newLevelPending = 0;
	                return;
	            }
	            titleVisible = false;
	            g.setClip(0, 0, bufWidth, bufHeight);
	            GraphicsUtil.setColor(g, 0);
	            GraphicsUtil.fillRect(g, 0, 0, bufWidth, bufHeight);
	            // firstFrame is cleared only after one full text frame, at the end of this case. A
	            // key held during the pending frames therefore cannot skip the round texts.
	            if (!firstFrame && keyPressedFlag) {
	                // Clear round texts
	                topPlayer = null;
	                levelRank = null;
	                extraRank = null;
	                lastRank = null;

	                resetRound();
	                medalIndex = -1;
	                score = 0;

	                g.setClip(0, 0, bufWidth, bufHeight);
	                GraphicsUtil.setColor(g, 0);
	                GraphicsUtil.fillRect(g, 0, 0, bufWidth, bufHeight);

	                g.setClip(viewX, viewY, viewWidth, viewHeight);

					drawHud(g);

					drawInventory(g);
					drawCursor(g, false);

					g.setClip(viewX, viewY, viewWidth, viewHeight);

					setScreen(1);
	                return;
	            }

	            int lineCount = (medalIndex >= 0) ? 4 : 3;

	            // Compute vertical centering y coordinate
	            int lineY = viewY + (viewHeight - (2 * lineCount - 1) * 18) / 2;

	            // If we have a bonus medal, show it on both sides of the text
	            if (medalIndex >= 0) {
	                int cw = GraphicsUtil.stringWidth(null, topPlayer);
	                itemSprite.setFrame(74 + medalIndex);

					// Medal sprites, 32 px wide, sit directly left and right of the bonus text.
					itemSprite.setPosition(viewX + (viewWidth - cw) / 2 - 32, lineY - 16);
					itemSprite.draw(g);

					itemSprite.setPosition(viewX + (viewWidth - cw) / 2 + cw, lineY - 16);
					itemSprite.draw(g);

					GraphicsUtil.drawString(g, topPlayer, 0, lineY, 1);
	                lineY += 36;
	            }

				GraphicsUtil.drawString(g, levelRank, 0, lineY, 1);
	            lineY += 36;
				GraphicsUtil.drawString(g, extraRank, 0, lineY, 1);
	            lineY += 36;
				GraphicsUtil.drawString(g, lastRank, 0, lineY, 1);

				drawHud(g);

				drawInventory(g);
				drawCursor(g, false);
				g.setClip(viewX, viewY, viewWidth, viewHeight);

	            firstFrame = false;
	            return;
	        }

	        case 4: {
	            // Game over: count down, then restart
	            if (newLevelPending != 1 && !recalcOffsets) {
	                // The screen ends when the countdown reaches zero or a key is pressed.
	                if (--timers[2] != 0 && !keyPressedFlag) {
	                    return;
	                }
					g.setClip(0, 0, bufWidth, bufHeight);
					GraphicsUtil.setColor(g, 0);
					GraphicsUtil.fillRect(g, 0, 0, bufWidth, bufHeight);
					g.setClip(viewX, viewY, viewWidth, viewHeight);
					drawHud(g);
					drawInventory(g);
					drawCursor(g, false);
					g.setClip(viewX, viewY, viewWidth, viewHeight);
	                restartLevel();
	                return;
	            }
	            newLevelPending = 0;
				g.setClip(0, 0, bufWidth, bufHeight);
				GraphicsUtil.setColor(g, 0);
				GraphicsUtil.fillRect(g, 0, 0, bufWidth, bufHeight);
	            GraphicsUtil.setColor(g, 16777215);
	            int textY = viewY + (viewHeight - 18) / 2;
	            GraphicsUtil.drawString(g, StringTable.getText("gov"), 0, textY, 1);
				g.setClip(viewX, viewY, viewWidth, viewHeight);
				drawHud(g);
				drawInventory(g);
				drawCursor(g, false);
				g.setClip(viewX, viewY, viewWidth, viewHeight);
	            break;
	        }

	        case 5: {
	            // Start the sparkle intro effect
	            if (newLevelPending == 1) {
					startTime = System.currentTimeMillis();
	                newLevelPending = 0;

					GameScreen.reset();
					GameScreen.setMode(pendingDir, 1);
					currentMode = pendingDir;

					sparkleFrameX = new int[] {128, 160, 192, 224, 256, 288};
					sparkleFrameY = new int[] {96, 96, 96, 96, 96, 96};
					sinTable = new int[] {0, 383, 707, 924};
					cosTable = new int[] {1000, 924, 707, 383};

	                particles = new int[60];
	                particleFracX = new int[60];
	                particleFracY = new int[60];

	                // Place all particles at the emitter
	                for (int p = 0; p < particles.length; p++) {
	                    // Each particle packs three fields into one int: bits 24-31 hold the angle
	                    // index, bits 12-23 the x and bits 0-11 the y. Both coordinates must
	                    // therefore stay within 0..4095. New particles start with angle 0.
	                    particles[p] = (viewX + viewWidth / 2 - 16) << 12 | (viewY + 4 + viewHeight / 2 / 18 * 18);
	                }

					playerX = viewWidth / 4 - 16;
					playerY = (viewHeight + viewHeight / 2 / 18 * 18) / 2 - 16;

	                // Set up intro text; enlarge and scroll it if it does not fit
					gameState.clear();
					gameState.addLine(StringTable.getText("int"));
					// The text area height is half the view rounded down to whole 18 px lines. For
					// viewHeight 320 that is 8 * 18 = 144.
					gameState.addArea(viewX + 4, viewY + 4, viewX + 4 + (viewWidth - 2 * (viewX + 4)), viewY + 4 + viewHeight / 2 / 18 * 18, 0);
	                // Extra lines mean the text overflowed. The area grows by two lines so the
	                // next line is laid out below the clip while it scrolls in.
	                if (gameState.first < gameState.count) {
						gameState.addArea(viewX + 4, viewY + 4, viewX + 4 + (viewWidth - 2 * (viewX + 4)), viewY + 4 + viewHeight / 2 / 18 * 18 + 36, 0);
	                    textScrolling = true;
						scrollPhase = 0;
						scrollOffset = 0;
	                } else {
	                    textScrolling = false;
	                }
	            }

	            long currentMillis = System.currentTimeMillis();

	            g.setClip(0, 0, bufWidth, bufHeight);
	            GraphicsUtil.setColor(g, 0);
	            GraphicsUtil.fillRect(g, 0, 0, bufWidth, bufHeight);

	            // Every other frame emit four particles in rotating directions
	            if ((timers[2] & 1) > 0) {
	                for (int dirIdx = 0; dirIdx < 4; dirIdx++) {
	                    // The four particles are 4 angle steps apart, which is a quarter turn.
	                    // particleAngle runs 0..15, so an index here is at most 15 + 12 = 27.
	                    particles[particleIndex] = (particleAngle + dirIdx * 4) << 24 | (viewX + viewWidth / 2 - 16) << 12 | (viewY + 4 + viewHeight / 2 / 18 * 18);
	                    // The 60 slots form a ring, so each new particle overwrites the oldest
	                    // one.
	                    particleIndex = (particleIndex + 1) % 60;
	                }
	                particleAngle = (particleAngle + 1) % 16;
	            }

	            radiusSq = (viewWidth / 2) * (viewWidth / 2);
	            int mi2 = 0, mi3 = 0, mi4 = 0;

	            for (int i = 0; i < particles.length; i++) {
	                mi2 = (particles[i] >> 24) & 0xFF;
	                mi3 = (particles[i] >> 12) & 0xFFF;
	                mi4 = (particles[i] & 0xFFF);

	                // Angle index k means a 22.5 degree step of k % 4 plus k / 4 quarter turns.
	                // The tables hold sin and cos times 1000 for 0, 22.5, 45 and 67.5 degrees.
	                int idxX = sinTable[mi2 % 4];
	                int idxY = cosTable[mi2 % 4];
	                int rotation = mi2 / 4;

	                // Velocity is in thousandths of a pixel per frame. Index 0 gives (0, -10000),
	                // which is 10 px straight up per frame.
	                int dummy = 10 * idxX;
	                int finalVal = -10 * idxY;

	                // Rotate the direction by quarter turns
	                for (int rot = 0; rot < rotation; rot++) {
	                    int tmpVal = dummy;
	                    dummy = -finalVal;
	                    finalVal = tmpVal;
	                }

	                int moveX = 0, moveY = 0;

	                // Only the magnitude accumulates and the sign is applied afterwards, so the
	                // carried remainder is never negative. For example, 7070 moves 7 px and
	                // carries 70 into the next frame.
	                particleFracX[i] = particleFracX[i] + Math.abs(dummy);
	                moveX = particleFracX[i] / 1000;
	                particleFracX[i] = particleFracX[i] % 1000;

	                int nextX = mi3 + (dummy < 0 ? -moveX : moveX);

	                particleFracY[i] = particleFracY[i] + Math.abs(finalVal);
	                moveY = particleFracY[i] / 1000;
	                particleFracY[i] = particleFracY[i] % 1000;

	                int nextY = mi4 + (finalVal < 0 ? -moveY : moveY);

	                particles[i] &= 0xFF000FFF;
	                particles[i] |= nextX << 12;
	                particles[i] &= 0xFFFFF000;
	                particles[i] |= nextY;

	                int deltaX = Math.abs(nextX - ((viewX + viewWidth / 2 - 16)));
	                int deltaY = Math.abs(nextY - ((viewY + 4 + viewHeight / 2 / 18 * 18)));

	                // Pick the sparkle frame by distance from the emitter
	                int distanceSq = deltaX * deltaX + deltaY * deltaY;
	                // The frame index is 6 * d² / r², clamped to 0..5. With viewWidth 240, r² is
	                // 14400; a particle 60 px out has d² = 3600, giving 1500 / 1000 = frame 1.
	                int radiusIdx = sparkleFrameX.length * 1000 * distanceSq / radiusSq;

	                radiusIdx = Math.max(0, Math.min(sparkleFrameX.length - 1, radiusIdx / 1000));

	                int widthPatch = sparkleFrameX[radiusIdx];
	                int heightPatch = sparkleFrameY[radiusIdx];

	                g.setClip(viewX, viewY, viewWidth, viewHeight);

	                // The clip is cut down to the particle's 32x32 cell. The whole sheet is then
	                // offset so that the frame at (sparkleFrameX, sparkleFrameY) lands in that
	                // cell.
	                g.clipRect(nextX, nextY, 32, 32);

	                GraphicsUtil.drawImage(g, sparkleImage, nextX - widthPatch, nextY - heightPatch, 0);
	            }

	            g.setClip(viewX, viewY, viewWidth, viewHeight);

	            // Intro text scrolling
	            if (textScrolling) {
	                switch (scrollPhase) {
	                case 0: // wait before scrolling
	                    // Scrolling begins once the frame timer reaches 36.
	                    if (timers[2] == 36) {
	                        scrollPhase = 2;
	                    }
	                    break;

	                case 1: // scroll one line up
						scrollOffset--;
						if (scrollOffset <= -18) {
	                        scrollPhase = 2;
	                    }
	                    break;

	                case 2: // advance to the next line
	                    if (gameState.isAtEnd()) {
	                        scrollPhase = 3;
	                    } else {
							gameState.scroll(1);
							// Adding 17 after a one-line scroll leaves the offset at -1. Each
							// following line then takes 17 frames to reach -18.
							scrollOffset += 17;
		                    scrollPhase = 1;
						}
						break;

	                case 3: // scroll the remaining lines out
	                    scrollOffset--;
						if (-scrollOffset >= (gameState.count - gameState.first + 2) * 18) {
	                        // Resetting the timer to 60 means the exit condition below needs more
	                        // than 12 further frames.
	                        timers[2] = 60;
	                        textScrolling = false;
	                    }
	                    break;

	                default:
	                    break;
	                }
	            }

	            g.setClip(viewX + 4, viewY + 4, viewWidth - 2 * (viewX + 4), viewHeight / 2 / 18 * 18);
				gameState.offset = scrollOffset;
				gameState.draw(g, true, false);

	            g.setClip(viewX, viewY, viewWidth, viewHeight);

				drawOrbitingEffect(g, 0, 0, 2, timers[2] & 1);
				drawHud(g);
				drawInventory(g);
				drawCursor(g, false);
	            g.setClip(viewX, viewY, viewWidth, viewHeight);

				timers[2]++;

	            // The intro ends after scrolling has finished, at least 12 seconds have passed and
	            // the timer is above 72, or at once on a key press.
	            if ((!textScrolling && currentMillis - startTime > 12000L && timers[2] > 72) || keyPressedFlag) {
	                // The effect arrays are dropped on exit and allocated again on the next entry.
	                sparkleFrameX = null;
	                sparkleFrameY = null;
	                particles = null;
	                sinTable = null;
	                cosTable = null;
	                particleFracX = null;
	                particleFracY = null;
					g.setClip(0, 0, bufWidth, bufHeight);
					GraphicsUtil.setColor(g, 0);
					GraphicsUtil.fillRect(g, 0, 0, bufWidth, bufHeight);
					g.setClip(viewX, viewY, viewWidth, viewHeight);
					drawHud(g);
					drawInventory(g);
					drawCursor(g, false);
					g.setClip(viewX, viewY, viewWidth, viewHeight);
					resetRound();
					gameState.clear();
					setScreen(3);
					return;
	            }
	            return;
	        }

	        case 6: {
	            final int endPaddingX = 4;
	            final int endTextY = 136;
	            int frameIdx = 4;
	            // The visible text box lies between y 136 and 36 px above the bottom. The area
	            // gets 36 px more for the incoming line.
	            final int endScrollHeight = viewHeight - endTextY - 36;

	            if (newLevelPending == 1) {
	                newLevelPending = 0;
					gameState.clear();
					gameState.addLine(StringTable.getText("end"));
					gameState.addArea(viewX + endPaddingX, viewY + endTextY,
						viewX + viewWidth - endPaddingX,
						viewY + endTextY + endScrollHeight + 36, 0);
					// The text starts just below the visible box and scrolls up into it.
					scrollOffset = endScrollHeight;
					scrollPhase = 0;
					textScrolling = false;
					showText = true;
	                hasItem = false;
	                shopPending = false;
	                if (buttonImage == null) {
                        buttonImage = GraphicsUtil.loadImage("/extro.png");
                    }
	                chest.init(buttonImage, 0, 64, 64, 32, 5);
					timers[2] = 0;
					endingPhase = 0;
	            }

	            // Any key ends the credits
	            if (keyPressedFlag) {
					g.setClip(0, 0, bufWidth, bufHeight);
					GraphicsUtil.setColor(g, 0);
					GraphicsUtil.fillRect(g, 0, 0, bufWidth, bufHeight);
					gameState.clear();
	                buttonImage = null;
					resetRound();
					restartLevel();
					return;
				}

				g.setClip(0, 0, bufWidth, bufHeight);
				GraphicsUtil.setColor(g, 0);
				GraphicsUtil.fillRect(g, 0, 0, bufWidth, bufHeight);
				g.setClip(viewX, viewY, viewWidth, viewHeight);
				drawHud(g);
				drawInventory(g);

	            // Scrolling text
				if (textScrolling) {
					switch (scrollPhase) {
	                    case 0: // scroll one line up
							scrollOffset--;
							if (scrollOffset <= -18) {
								scrollPhase = 1;
	                        }
	                        break;
	                    case 1: // advance to the next line
	                        if (gameState.isAtEnd()) {
								scrollPhase = 2;
	                        } else {
								gameState.scroll(1);
								scrolledLines++;
								scrollOffset += 17;
			                    scrollPhase = 0;
							}
	                        break;

	                    case 2: // scroll the rest out, then show the closing text
							scrollOffset--;
							if (-scrollOffset >= (gameState.count - scrolledLines) * 18) {
	                            gameState.clear();
								gameState.addLine(StringTable.getText("thx"));
								gameState.addArea(viewX + endPaddingX, viewY + endTextY,
									viewX + viewWidth - endPaddingX,
									viewY + endTextY + endScrollHeight, 0);
								scrollOffset = 0;
								timers[2] = 0;
								showText = false;
								scrollPhase = 3;
							}
							break;

	                    case 3: // show the closing text after a delay, then finish
							timers[2]++;
							if (timers[2] >= 60) {
								// Setting the key flag reuses the key-exit path on the next frame.
								keyPressedFlag = true;
							} else {
								// The closing text appears 12 frames after it is set up.
								showText = timers[2] >= 12;
							}
	                        break;

	                    default:
	                        break;
	                }
	            } else {
					switch (endingPhase) {
						case 0: // chest opening
							timers[2]++;
							// The item appears at frame 7. Scrolling starts at frame 15, from
							// where frameIdx stays at its default 4.
							if (timers[2] == 7) hasItem = true;
							if (timers[2] >= 15) {
								textScrolling = true;
								shopPending = true;
							} else {
								// Five frames of 3 ticks each; the first tick shows frame 0.
								frameIdx = timers[2] / 3 % 5;
							}
							break;
						default: break;
					}
				}

				if (showText) {
					g.setClip(viewX + endPaddingX, viewY + endTextY,
						viewWidth - 2 * endPaddingX, endScrollHeight);
					gameState.offset = scrollOffset;
					gameState.draw(g, true, false);
				}

				drawCursor(g, false);

				g.setClip(viewX, viewY, viewWidth, viewHeight);

	            // The chest
				chest.setFrame(frameIdx);
				chest.setPosition(viewX + (viewWidth - 64) / 2, viewY + 96);
				chest.draw(g);

				if (hasItem) {
					int hOffset = (viewX + ((viewWidth - (2 * 69)) / 2));
					g.setClip(hOffset, viewY + 8, 2 * 69, 32);
					// The first banner strip comes from sheet row 0 and the second from row 32 of
					// the same image.
					GraphicsUtil.drawImage(g, buttonImage, hOffset - 0, viewY + 8 - 0, 0);

					hOffset = (viewX + ((viewWidth - (2 * 59)) / 2));
					g.setClip(hOffset, viewY + 48, 2 * 59, 32);
					GraphicsUtil.drawImage(g, buttonImage, hOffset - 0, viewY + 48 - 32, 0);
				}

				if (shopPending) {
					// Items on both sides of the chest
					g.setClip(viewX + (viewWidth - 64) / 2 - 64, viewY + 96, 32, 32);
					// Both side items show the sheet cell at x 118, y 32.
					GraphicsUtil.drawImage(g, buttonImage, (viewX + (viewWidth - 64) / 2 - 64) - 59 - 59, viewY + 96 - 32, 0);

					g.setClip(viewX + (viewWidth + 64) / 2 + 32, viewY + 96, 32, 32);
					GraphicsUtil.drawImage(g, buttonImage, (viewX + (viewWidth + 64) / 2 + 32) - 59 - 59, viewY + 96 - 32, 0);
	            }
	            return;
	        }

			default:
				return;
		}
		return;
		} catch (Exception ignored) {
			return;
		}
	}
}
