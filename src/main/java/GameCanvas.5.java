import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static GameCanvas current;
	public static Box engine;
	public static int dayTick;
	public static int frameLimit;
	public static int focusedItem;
	public static int[] keyBuffer;
	public static Sprite[] sprites;
	public static int spriteCount;
	public static int[] spriteOffsets;
	public static Sprite[] widgets;
	public static int frameCount;
	public static int[] colors;
	public static Sprite[] buttons;
	public static int objectCount;
	public static Object[] objectCache;
	public static int pageIndex;
	public static int[] extraTable;
	public static Object[] dataCache;
	public static String[] labelTexts;
	public static byte[] rawBytes;
	public static int[] intTable;
	public static int[] counters;
	public static long[] timestamps;
	public static String[] labels;
	public static boolean animating;
	public static int extraCount;
	public static int[] colorTable;
	public static Object[] extraObjects;
	public static int[] indexTable;
	public static int accentColor;
	public static int backgroundColor;
	public static int mapLeft;
	public static int mapTop;
	public static int columnCount;
	public static int fontHeight;
	public static int rowIndex;
	public static int cursorColumn;
	public static int menuState;
	public static int allowedMask;
	static boolean secretUnlocked;
	public static int aliveCount;
	public static byte modeByte;
	public static byte optionByte;
	public static int cachedGradStart;
	public static int cachedGradEnd;
	public static Graphics graphics;
	public static int flags;
	public static long prevTime;
	public static long lastFrameTime;
	public static long frameDelta;
	public static int frameCounter;
	public static int animFrame2;
	public static int queueTail;
	public static int fpsDisplay;
	public static boolean isLoading;
	public static boolean isConnecting;
	public static int[] keyQueue;
	public static boolean backRequested;
	public static boolean isVibrateOn;
	public static int inputLeft;
	public static int inputRight;
	public static int buttonWidth;
	public static int buttonHeight;
	public static int pressedKeys;
	public static int heldKeys;
	public static int flashTimer;
	public static int currentPhase;
	public static int lastTouchY;
	public static int dragStartX;
	public static int difficulty;
	public static int selectedSub;
	public static boolean demoMode;
	public static int backgroundColor2;
	public static int colorSecondary;
	public static int animTick4;
	public static Image backBuffer;
	public static boolean bufferReady;
	public static Random random;
	public static InputStream resourceStream;
	public static int resourceId;
	public static int resourceIndex;
	static int animTick3;
	public static boolean soundEnabled;
	public static int currentMode;
	public static int lastDifficulty;
	public static final int[] accentColors;
	public static int introTicks;
	public static int slotA;
	public static int slotB;
	public static int actionLabelA;
	public static int actionLabelB;
	static int introCounter;
	static boolean introDone2;
	static int paletteDifficulty;
	static int returnStep;
	static int carouselIndex;
	static int selectedTask;
	static int storyStep;
	
	
	public static final void paintFrame(Graphics screen) {
		if (engine == null) {
			engine = new Box();
		}
		if ((flags & 2) != 0) {
			return;
		}
		animTick3++;
		graphics = screen;
		// Drawing is limited to the fixed 128x128 area that the back buffer in the constructor
		// also uses.
		graphics.setClip(0, 0, 128, 128);
		graphics.clipRect(0, 0, 128, 128);
		// Presses gathered since the last frame are handed over once and then both gatherers are
		// cleared, so each press or release counts for exactly one frame.
		setKeyState(inputLeft);
		inputRight = 0;
		inputLeft = 0;
		
		if (isConnecting) {
			bufferReady = false;
			cachedGradStart = -1;
			cachedGradEnd = -1;
			dispatchKey(0);
			Sprite.textScrolling = false;
			isConnecting = false;
		}
		
		int phaseBefore = currentPhase;
		dispatchKey(1);
		dispatchKey(2);
		
		// A phase change starts a 7-frame countdown, and drawFlashing stays hidden until it
		// reaches zero.
		if(currentPhase != phaseBefore) {
			flashTimer = 7;
		}
		if(flashTimer > 0) {
			flashTimer--;
		}
		
		if (backRequested) {
			backRequested = false;
			// Steps back one slot in the 32-entry ring; adding 32 first keeps the index from going
			// negative, so 0 becomes 31.
			animFrame2 = (animFrame2 + 32 - 1) % 32;
			isConnecting = true;
		}
		if (isLoading) {
			dispatchKey(3);
			isLoading = false;
			if (!isVibrateOn) {
				isConnecting = true;
			} else {
				keyQueue[animFrame2] = -1;
			}
			isVibrateOn = false;
			// The ring index only moves forward while it has not caught up with queueTail.
			if (animFrame2 != queueTail) {
				animFrame2 = (animFrame2 + 1) % 32;
				fpsDisplay--;
			}
		}
		animTick4++;
		frameCounter++;
		int index = 0;
	}
	
	public static final void drawFlashing(Sprite sprite, int x, int y, int step) {
		if(flashTimer != 0) {
			return;
		}
		// Blinks with an 800 ms period and is visible in the upper half, when the remainder is 401
		// to 799.
		if(System.currentTimeMillis() % 800 > 400) {
			sprite.drawString(graphics, readString(rawBytes, 172), x, y, step);
		}
	}

	public GameCanvas() {
		setFullScreenMode(true);
		// The back buffer has to exist before initGame runs.
		backBuffer = Image.createImage(128, 128);
		initGame();
		current = this;
		Sprite.clearCache();
	}

	
	public final void run() {
		// If the main loop already set bit 1, a second thread entering here only runs load steps
		// until dayTick reaches frameLimit, then returns.
		if ((flags & 1) != 0) {
			while (frameLimit >= -1 && dayTick < frameLimit) {
				loadNextResource();
				Thread.yield();
			}
			return;
		}
		flags |= 1;
		while ((flags & 1) != 0) {
			prevTime = lastFrameTime;
			lastFrameTime = System.currentTimeMillis();
			frameDelta = lastFrameTime - prevTime;
			// A negative delta or one above 300 ms, such as after a clock change or a long stall,
			// is replaced by 100 ms so timers do not jump.
			if (frameDelta > 300L || frameDelta < 0L) {
				frameDelta = 100L;
			}
			if ((flags & 2) == 0) {
				repaint();
				Thread.yield();
				serviceRepaints();
			}
			try {
				// Aims at about 140 ms per frame; a 90 ms delta sleeps 50 ms. The delta runs from
				// one frame start to the next, so it includes the previous sleep.
				if (frameDelta < 140L && frameDelta >= 0L) {
					Thread.sleep(140L - frameDelta);
				}
			} catch (Exception ex) {
			}
		}
		// Clearing bit 1 elsewhere ends the loop and shuts the application down.
		Display.getDisplay(GloftMBRC.instance).setCurrent(null);
		GloftMBRC.instance.destroyApp(true);
	}

	
	public final void paint(Graphics graphics) {
		try {
			paintFrame(graphics);
			return;
		} catch (Error ex) {
			System.out.println(ex);
			ex.printStackTrace();
			return;
		}
	}

	public final void showNotify() {
		// Clears bit 2 (value 2), the hidden flag that hideNotify sets and that makes paintFrame
		// and run skip drawing.
		flags &= -3;
		// Keys held while hidden never get a release event, so all key state is dropped to avoid
		// stuck keys.
		if ((inputLeft | inputRight | buttonWidth | buttonHeight | pressedKeys | heldKeys) != 0) {
			heldKeys = 0;
			pressedKeys = 0;
			buttonHeight = 0;
			buttonWidth = 0;
			inputRight = 0;
			inputLeft = 0;
		}
		if (keyQueue[animFrame2] == 55) {
			counters[0] = 1;
		}
		// Must match the test in hideNotify so sound paused there is resumed here.
		if ((keyQueue[animFrame2] >= 5 && keyQueue[animFrame2] <= 12) || (keyQueue[animFrame2] == 41 && keyQueue[(animFrame2 + 1) % 32] >= 5 && keyQueue[(animFrame2 + 1) % 32] <= 12) || keyQueue[animFrame2] == 44) {
			resumeSound();
		}
		dispatchKey(6);
	}

	
	public final void hideNotify() {
		if (keyQueue[animFrame2] >= 15 && keyQueue[animFrame2] <= 24 && currentPhase > 1) {
			queueKeyFront(40);
		}
		if (keyQueue[animFrame2] == 55) {
			counters[0] = 1;
		}
		if ((keyQueue[animFrame2] >= 5 && keyQueue[animFrame2] <= 12) || (keyQueue[animFrame2] == 41 && keyQueue[(animFrame2 + 1) % 32] >= 5 && keyQueue[(animFrame2 + 1) % 32] <= 12) || keyQueue[animFrame2] == 44) {
			pauseSound();
		} else {
			stopSound();
		}
		// Set after the sound calls, so paintFrame returns early from here until showNotify.
		flags |= 2;
		if (keyQueue[animFrame2] == 40 && keyQueue[(animFrame2 + 32 - 1) % 32] != 41) {
			cursorColumn = 0;
		}
		if (keyQueue[animFrame2] == 55 && counters != null) {
			counters[0] = 0;
		}
	}

	
	protected final void keyPressed(int keyCode) {
		int mask = keyCodeToMask(keyCode);
		inputLeft |= mask;
		// Holds the mask of the last pressed key; keyReleased sets it to -1.
		buttonWidth = mask;
	}

	
	protected final void keyReleased(int keyCode) {
		int mask = keyCodeToMask(keyCode);
		inputRight |= mask;
		buttonWidth = -1;
	}

	
	/**
	 * Each key gets its own bit so several can be ORed together. 48 to 57, 35 and 42 are the
	 * character codes of the digit keys, '#' and '*'. Codes -5 and 20 share one bit, and any other
	 * code gives 0, which adds nothing.
	 */
	protected final int keyCodeToMask(int keyCode) {
		switch (keyCode) {
			case 48 :
				return 0x1;
			case 49  :
				return 0x2;
			case 50  :
				return 0x4;
			case 51  :
				return 0x8;
			case 52  :
				return 0x10;
			case 53 :
				return 0x20;
			case 54 :
				return 0x40;
			case 55 :
				return 0x80;
			case 56  :
				return 0x100;
			case 57  :
				return 0x200;
			case 35  :
				return 0x400;
			case 42 :
				return 0x800;
			case 23   :
				return 0x80000;
			case 24   :
				return 0x100000;
			case -1 :
				return 0x4000;
			case -2 :
				return 0x20000;
			case -3 :
				return 0x8000;
			case -4 :
				return 0x10000;
			case -5 :
			case 20  :
				return 0x40000;
			case -6  :
				return 0x2000;
			case -7  :
				return 0x1000;
		}
		return 0;
	}
	
	public static final void closeResource() {
		try {
			resourceStream.close();
		} catch (Exception ex) {
		}
		// Resetting stream and position makes the next loadResource reopen the file from its
		// start.
		resourceStream = null;
		resourceIndex = 0;
	}

	
	public static final String readString(byte[] byteArray, int index) {
		if (byteArray == null) {
			// With no byte table, the index looks up labelTexts instead.
			return labelTexts[index];
		}
		// First byte is the width of each number; the entry count and the offsets of the
		// null-terminated strings follow
		byte intSize = byteArray[0];
		// The count is big-endian over intSize bytes; with a width of 2, the bytes 0x01 0x2C give
		// 300.
		int amount = 0;
		for (int i = 0; i < intSize; i++) {
			amount = (amount << 8) + (byteArray[i + 1] & 0xff);
		}
		int stupidResourceOffset = 0;
		for (int i = 0; i < intSize; i++) {
			stupidResourceOffset = (stupidResourceOffset << 8) + (byteArray[3 + i + index * intSize] & 0xff);
		}
		int i = 0;
		int j = 0;
		i = j = stupidResourceOffset + (amount * intSize + 3);
		
		// The string must end with a 0 byte inside the array, or this loop runs past the end.
		while (byteArray[j] != 0) {
			j++;
		}
		String s = null;
		try {
			char[] f = new char[j - i];
			for (int k = 0; k < (j - i); k++) {
				// Each byte becomes one char, so only single-byte characters come out unchanged.
				f[k] = (char)byteArray[i + k];
			}
			s = new String(f);
		}catch (Exception ex) {
			
		}
		return s;
	}
	
	public static final String replaceFirst(String text, String target, String replacement) {
		// The target must occur in text; otherwise indexOf gives -1 and substring throws.
		int indexOf = text.indexOf(target);
		return new StringBuffer().append(text.substring(0, indexOf)).append(replacement).append(text.substring(indexOf + target.length())).toString();
	}
	
	public static final byte[] loadResource(int id, boolean close) {
		int tier = getPackIndex(id);
		int offset = getResourceOffset(id);
		int length = getResourceSize(id);
		if (resourceId != tier) {
			if (resourceStream != null) {
				closeResource();
			}
			resourceId = tier;
		}
		if (resourceStream == null) {
			resourceStream = ((Object) GloftMBRC.instance).getClass().getResourceAsStream(new StringBuffer().append("/").append(getPackName(id)).toString());
			resourceStream.mark(0);
			resourceIndex = 0;
		}
		int skipLeft;
		// The stream only moves forward, so an offset before the current position makes the method
		// return null.
		if ((skipLeft = offset - resourceIndex) >= 0) {
			try {
				long skip = resourceStream.skip(skipLeft);
				// skip may move fewer bytes than asked, so it is repeated for the rest.
				for (;skip < skipLeft; skip = resourceStream.skip(skipLeft)) {
					skipLeft -= skip;
				}
				byte[] bytes = new byte[length];
				resourceStream.read(bytes, 0, length);
				if (close) {
					closeResource();
				} else {
					resourceIndex += skipLeft + length;
				}
				resourceStream = null;
				return bytes;
			} catch (Exception ex) {
			}
		}
		
		return null;
	}

	public static final void enterStage(int stage) {
		if (stage == 0) {
			currentMode = peekNextKey();
			// Colours are set again only for mode 6, modes 8 to 12, or a difficulty different from
			// the one stage 3 last recorded.
			if (currentMode != 6 && lastDifficulty == difficulty && (currentMode < 8 || currentMode > 12)) {
			} else {
				if (currentMode == 6 || (currentMode >= 8 && currentMode <= 12)) {
					if (currentMode == 8) {
						frameCount = 1;
						colors = new int[] { 8, 1 };
						accentColor = 5328205;
						backgroundColor = 6858447;
					} else {
						frameCount = 1;
						colors = new int[] { 8, 1 };
						accentColor = 16089387;
						backgroundColor = 6858447;
					}
				} else {
					if (difficulty < 6) {
						int index = 0;
						frameCount = 1;
						colors = new int[] { 8, 1 };
						switch (difficulty) {
							case 0 :
								backgroundColor2 = 12254207;
								colorSecondary = 3187197;
								break;
							case 1 :
								backgroundColor2 = 16376288;
								colorSecondary = 15557710;
								break;
							case 2 :
								backgroundColor2 = 16377803;
								colorSecondary = 12290841;
								break;
							case 3 :
								backgroundColor2 = 13434850;
								colorSecondary = 445573;
								break;
							case 4 :
								backgroundColor2 = 15523580;
								colorSecondary = 13392636;
								break;
						}
						if (difficulty >= 0) {
							// accentColors holds two entries per difficulty: difficulty 2 uses
							// entries 4 and 5.
							accentColor = accentColors[difficulty << 1];
							backgroundColor = accentColors[(difficulty << 1) + 1];
						}
					}
				}
			}
			switch (currentMode) {
				case 6 :
					focusedItem = 3;
					keyBuffer = new int[] { 9, 1, 10, 1, -1, 1 };
					extraCount = 5;
					colorTable = new int[extraCount];
					indexTable = new int[extraCount];
					colorTable[0] = 11;
					indexTable[0] = 3;
					colorTable[1] = 32;
					indexTable[1] = 0;
					indexTable[2] = 1;
					colorTable[3] = 33;
					indexTable[3] = 2;
					break;
				case 5 :
					spriteCount = 9;
					spriteOffsets = new int[] { -1, 1, 2, 11, -1, 255, -1, 5, 3, 1, 4, 3, 5, 1, -1, 0, -1, -1, -1, 1 };
					focusedItem = 2;
					keyBuffer = new int[] { 20, 1, -1, 1 };
					extraCount = 1;
					colorTable = new int[extraCount];
					indexTable = new int[extraCount];
					colorTable[0] = 11;
					indexTable[0] = 0;
					animating = true;
					break;
				case 8 :
					focusedItem = 1;
					keyBuffer = new int[] { 9, 1 };
					extraCount = 2;
					colorTable = new int[extraCount];
					indexTable = new int[extraCount];
					colorTable[0] = 32;
					indexTable[0] = 0;
					break;
				case 9 :
					focusedItem = 1;
					keyBuffer = new int[] { 9, 1 };
					extraCount = 2;
					colorTable = new int[extraCount];
					indexTable = new int[extraCount];
					colorTable[0] = 32;
					indexTable[0] = 0;
					break;
				case 10 :
					focusedItem = 2;
					keyBuffer = new int[] { 9, 1 };
					extraCount = 2;
					colorTable = new int[extraCount];
					indexTable = new int[extraCount];
					colorTable[0] = 32;
					indexTable[0] = 0;
					break;
				case 13 :
					focusedItem = 2;
					keyBuffer = new int[] { 21, 1, 22, 3 };
					break;
				case 14 :
				case 141 :
					focusedItem = 2;
					if(currentMode == 140) {
						focusedItem++;
					}
					keyBuffer = new int[] { 9, 1, -1, 1, -1, 1, -1, 1 };
					extraCount = 10;
					colorTable = new int[extraCount];
					indexTable = new int[extraCount];
					colorTable = new int[extraCount];
					indexTable = new int[extraCount];
					colorTable[1] = 32;
					indexTable[1] = 0;
					colorTable[3] = 33;
					indexTable[3] = 2;
					colorTable[8] = 34;
					indexTable[8] = 4;
					break;
				case 15 :
					focusedItem = 1;
					keyBuffer = new int[] { 13, 255 };
					break;
				case 16 :
					focusedItem = 1;
					keyBuffer = new int[] { 23, 1 };
					break;
				case 17 :
					focusedItem = 1;
					keyBuffer = new int[] { 18, 1 };
					break;
				case 18 :
					focusedItem = 1;
					keyBuffer = new int[] { 12, 255 };
					break;
				case 19 :
					focusedItem = 2;
					keyBuffer = new int[] { 15, 255, 16, 1 };
					break;
				case 20 :
				case 24 :
					focusedItem = 0;
					keyBuffer = new int[0];
					break;
				case 21 :
					focusedItem = 1;
					keyBuffer = new int[] { 17, 255 };
					break;
				case 22 :
					focusedItem = 1;
					keyBuffer = new int[] { 14, 255 };
					break;
				case 23 :
					focusedItem = 0;
					keyBuffer = new int[0];
					break;
				case 55 :
					animating = false;
					break;
				case 106 :
					pageIndex = 2;
					extraTable = new int[] { 19 + readByte(20), 7 };
					break;
				case 2 :
					spriteCount = 9;
					spriteOffsets = new int[] { 1, 1, 2, 1, 6, 255, -1, 5, -1, 1, -1, 3, -1, 1, -1, 0, -1, -1, -1, 1 };
					break;
				case 3 :
					focusedItem = 1;
					keyBuffer = new int[] { 0, 1 };
					animating = false;
					break;
				default :
					animating = false;
					break;
			}
			// Modes 15 to 24 all share this 15-entry table, which replaces any table the switch
			// built.
			if (currentMode >= 15 && currentMode <= 24) {
				extraCount = 15;
				colorTable = new int[extraCount];
				indexTable = new int[extraCount];
				colorTable[0] = 25;
				indexTable[0] = 7;
				colorTable[1] = 26;
				indexTable[1] = 6;
				colorTable[2] = 27;
				indexTable[2] = 8;
				colorTable[3] = 28;
				indexTable[3] = 4;
				colorTable[4] = 29;
				indexTable[4] = 5;
				colorTable[5] = 30;
				indexTable[5] = 2;
				colorTable[6] = 31;
				indexTable[6] = 2;
				colorTable[11] = 32;
				indexTable[11] = 0;
				colorTable[13] = 33;
				indexTable[13] = 1;
				stopSound();
			}
		}
		if (stage == 1 && loadNextResource()) {
			hasQueuedKey();
		}
		if (stage == 2) {
			setPendingPosition(-5, -5);
			drawElapsed(graphics);
		}
		if (stage == 3) {
			// Records the difficulty so the next entry can skip the colour reload when it is
			// unchanged.
			if (currentMode == 6 || lastDifficulty != difficulty || (currentMode >= 8 && currentMode <= 12)) {
				lastDifficulty = difficulty;
			}
			Sprite.clearCache();
		}
	}
	
	public static final void exitStage(int stage) {
		if (stage == 0) {
			resetGame();
			// Button data is dropped under the same condition that makes enterStage reload
			// colours.
			if (currentMode == 6 || lastDifficulty != difficulty) {
				for (int i = 0; buttons != null && i < buttons.length; i++) {
					if (buttons[i] != null) {
						buttons[i].data = null;
					}
				}
				buttons = null;
				colors = null;
			}
			Sprite.clearCache();
			introTicks = 0;
		}
		if (stage == 1) {
			// The post-increment moves on at the sixth update call, when introTicks goes from 5 to
			// 6.
			if (introTicks++ >= 5) {
				hasQueuedKey();
			}
		}
	}
	
	public static final void startTitle(int stage) {
		if (stage == 0) {
			slotB = 165;
			actionLabelA = 166;
			actionLabelB = 167;
			queueKey(55, true);
			queueKey(5, true);
			hasQueuedKey();
		}
	}

	public static final void startLevelSelect(int stage) {
		if (stage == 0) {
			queueKey(2, true);
			hasQueuedKey();
		}
	}

	public static final void startGameOver(int stage) {
		if (stage == 0) {
			counters = new int[1];
			counters[0] = 0;
			graphics.setClip(0, 0, 128, 128);
			graphics.clipRect(0, 0, 128, 128);
			Loader.load(GloftMBRC.instance);
		}
		if (stage == 1) {
			// counters[0] gathers elapsed milliseconds; past 4000 ms the stage queues state 106.
			counters[0] += frameDelta;
			if (counters[0] > 4000) {
				counters[0] += frameDelta;
				if (counters[0] > 4000) {
					queueKey(106, true);
					hasQueuedKey();
				}
			}
		}
		if (stage == 2) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 128);
			graphics.setClip(0, 0, 128, 128);
			graphics.clipRect(0, 0, 128, 128);
			sprites[0].drawFrame(graphics, 0, 64, 64, 0, 0, 0);
		}
	}

	public static final void handleIntroPhase(int stage) {
		if (stage == 0) {
			if (slotA == 1) {
				soundEnabled = false;
			}
			graphics.setClip(0, 0, 128, 128);
			graphics.clipRect(0, 0, 128, 128);
			playSound(0);
		}
		if (stage == 1 && introDone2 && (pressedKeys | heldKeys) != 0) {
			stopSound();
			queueKey(6, true);
			hasQueuedKey();
		}
		if (stage == 2) {
			graphics.setClip(0, 0, 128, 128);
			graphics.clipRect(0, 0, 128, 128);
			sprites[0].drawFrame(graphics, 0, 64, 64, 0, 0, 0);
			// Input is accepted only from the seventh draw on, when introCounter has reached 6.
			if (introCounter > 5) {
				introDone2 = true;
			}
			widgets[1].setPalette(0);
			drawFlashing(widgets[1], 64, 110, 17);
			introCounter++;
		}
	}
	
	static final void applyPalette() {
		if (difficulty != paletteDifficulty) {
			// Defaults go first so a difficulty outside 0 to 4 gets the difficulty 0 colours.
			backgroundColor2 = 12254207;
			colorSecondary = 3187197;
			switch (difficulty) {
				case 0 :
					backgroundColor2 = 12254207;
					colorSecondary = 3187197;
					break;
				case 1 :
					backgroundColor2 = 16376288;
					colorSecondary = 15557710;
					break;
				case 2 :
					backgroundColor2 = 16377803;
					colorSecondary = 12290841;
					break;
				case 3 :
					backgroundColor2 = 13434850;
					colorSecondary = 445573;
					break;
				case 4 :
					backgroundColor2 = 15523580;
					colorSecondary = 13392636;
			}
			paletteDifficulty = difficulty;
		}
	}
	
	static final int keyToRowIndex(int key) {
		switch (key) {
			case 15 :
			case 16 :
				return 0;
			case 17 :
			case 18 :
				return 1;
			case 19 :
			case 20 :
				return 2;
			case 21 :
			case 22 :
				return 3;
			case 23 :
			case 24 :
				return 4;
		}
		// Keys 15 to 24 map in pairs to rows 0 to 4; every other key gives 6.
		return 6;
	}
	
	static final void resetRound() {
		demoMode = true;
		storyStep = -1;
		dragStartX = 0;
		
		queueKey(101, false);
		hasQueuedKey();
	}

	static final int nextPhase() {
		// The result is always in 0 to 5.
		return (carouselIndex + 2) % 6;
	}

	/**
	 * Chooses the next difficulty, a random one in phase 5
	 */
	static final void chooseDifficulty() {
		int mode;
		if ((mode = nextPhase()) == 5) {
			returnStep = 2;
			// Masking to 16 bits keeps the value non-negative, since Java % keeps the sign of a
			// negative nextInt.
			difficulty = (random.nextInt() & 0xFFFF) % 5;
			// Only the low two bits are tested, one per sub-choice; at least one must be set or
			// the loop below never ends.
			int mask = readInt(391) >> difficulty * 2 & 0xF;

			do {
				selectedSub = (random.nextInt() & 0xFFFF) % 2;
			} while ((mask & 1 << selectedSub) == 0);
			labels[1] = readString(rawBytes, 66);
			counters[2] = 1;
			// Spans 15 to 24: difficulty 3 with sub-choice 1 gives 22, which keyToRowIndex maps to
			// row 3.
			selectedTask = 15 + difficulty * 2 + selectedSub;
			lastTouchY = 12;
		} else {
			returnStep = 10;
			difficulty = mode;
			counters[2] = 0;
			lastTouchY = 10;
		}
		applyPalette();
	}
	
	static final void drawMenuRows(int top, int left, int rows) {
		int spacing = 0;
		widgets[1].setPalette(0);
		for (int row = 0; row < rows; row++) {
			if (row == cursorColumn) {
				drawBarSmall(104, top + 1 + spacing, left, true);
			} else {
				drawBarSmall(104, top + 1 + spacing, 5, false);
			}
			widgets[1].drawString(graphics, labels[4 + row], 50, top + 3 + spacing,
					20);
			// Rows whose bit in allowedMask is clear get the extra sprite drawn at the right.
			if ((allowedMask & 1 << row) != 1 << row) {
				sprites[0].drawFrame(graphics, 16, 112, top + 1 - 1, 0, 0,
						0);
			}

			// Rows are 19 pixels apart.
			top += 19;
		}
	}
}
