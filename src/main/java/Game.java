/*
 * Runs the game as a full-screen MIDP Canvas: a thread started by the constructor repaints at most
 * once every 60 ms, and paint both updates and draws whichever gameState is current. changeState
 * is the single switch point; it tears down the state being left, then sets up the target, so
 * callers set fields such as dialogMode, dialogIndex, selectSlot or targetX first. Key and touch
 * events become KeyState masks that paint reads. Stage loading advances loadProgress through
 * loadStep, and paint calls restoreState at 100. All actors share one static array whose visible
 * and y-sorted draw lists updateVisible rebuilds each frame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable {
	public static MIDlet midlet;
	/**
	 * Minimum frame length in milliseconds for run's wait loop; a frame that takes longer than
	 * this starts the next one at once, with no catch-up.
	 */
	private static byte frameMillis = 60;

	private static byte stageCount;
	/**
	 * Start offsets of each stage's record in l.bin, read with one more entry than there are
	 * stages; loadStage uses only the start offset, skipping straight to stageOffsets[stage].
	 */
	private static int[] stageOffsets;
	private static short animationCount;
	public static short spriteTotal;
	private static short motionCount;
	/**
	 * For each stage, the animation ids it needs; runLoadStep both keeps these sheets when freeing
	 * others and loads the missing ones, one per step.
	 */
	private static short[][] stageAnimIds;

	/**
	 * Class table from c.bin, indexed by an actor's class id (attributes[0], element 0 of a
	 * record). classTypes picks the Actor subclass in createActor and the visibility rule in
	 * updateVisible, and classKinds bits 8, 32 and 64 mark the stage-config, exit and
	 * drop-template records in spawnStageActors.
	 */
	private static short classCount;
	private static short[] classIds;
	public static short[] classTypes;
	public static byte[] classFlags;
	public static byte[] classKinds;
	private static byte[] classExtra;

	private static short stageId;
	/**
	 * Stage flags read from l.bin and tested with hasFlag: bit 1 decides hero flag 1024 in
	 * restoreState, and bit 2 changes getLevelOffset and the counting of variable 55 in
	 * updateVisible.
	 */
	private static int mapFlags;
	private static short initialActorCount;
	public static String[] texts;
	private static short iconAnimId;
	public static short fxId;
	/**
	 * Frame state pairs for the inline icons of a dialog; drawDialog animates at most five icons,
	 * one pair each.
	 */
	private static short[][] iconFrameStates;

	public static boolean running;
	/**
	 * State in force before the latest changeState; the trailer state returns to it when its
	 * duration runs out.
	 */
	private static byte lastState;
	public static byte gameState;
	/**
	 * Frames since the last changeState, counted at the start of each paint that is not paused or
	 * blocked by a popup; the logo timing and the stage-change sequence read it, so the first
	 * frame of a state sees 1.
	 */
	private static int stateFrames;
	private static byte previousStage;
	public static byte currentStage;
	private static long lastFrameTime = 0;
	/**
	 * Page of the in-game menu state: 1 shows hero stats, 2 shows the help and return-to-title
	 * choice. It is public, and changeState(10) resets it to 0.
	 */
	public static short menuPage = 0;
	/**
	 * Cursor on menu page 2, kept within 0..1: 0 opens help, 1 asks to return to the title.
	 */
	private static short menuCursor = 0;
	private static boolean helpOpen = false;
	private static boolean confirmOpen = false;
	public static boolean paused = false;
	public static boolean showMoreGame;

	/**
	 * Touch hotspots as {x, y, width, height} on the 240x320 screen, tested by hitRect.
	 * pointerPressed maps 0 to key 4096 and 1 to 8192 in most states, 2 to 4 to the title menu's
	 * confirm, left and right, 5 and 6 to the two rows of title sub-state 5, 7 to 10 to play keys
	 * 256 to 2048, 11 to 14 to the in-game menu and 15 to leaving the death box.
	 */
	private static final short[][] BTN_RECT = { { 0, 302, 30, 18 },
			{ 210, 302, 30, 18 }, { 70, 290, 100, 30 },
			{ 10, 290, 60, 30 }, { 170, 290, 60, 30 },
			{ 70, 160, 100, 22 }, { 70, 182, 100, 22 },
			{ 38, 280, 22, 22 }, { 68, 280, 22, 22 },
			{ 152, 280, 22, 22 }, { 182, 280, 22, 22 },
			{ 53, 195, 37, 30 }, { 150, 195, 37, 30 },
			{ 70, 110, 100, 33 }, { 70, 148, 100, 33 },
			{ 140, 165, 40, 25 } };

	/**
	 * Hero position and direction to apply after a stage change; state 11 copies them from savedX,
	 * savedY and savedDir, and restoreState applies them when loadMode is 2.
	 */
	private static int entryX;
	private static int entryY;
	private static int entryDir;

	private static Image logoImage1;
	private static Image logoImage2;
	private static Image logoImage3;
	private static Image currentImage;
	/**
	 * Shared counter: during loading it indexes the current stage's animation list (changeState(2)
	 * sets -1 so the first pre-increment gives 0); in title sub-state 5 it tells which row a tap
	 * confirms; changeState sets it to 0 around the death state.
	 */
	private static byte loadPhase = 0;
	/**
	 * Help and about page area as {x, y, width, height}; callers size it 180x160 and centre it,
	 * giving x = (240 - 180) >> 1 = 30 and y = (320 - 160) >> 1 = 80.
	 */
	private static short[] dialogBox = new short[4];
	/**
	 * Title menu entries; null entries are skipped when the cursor moves, and the index, not the
	 * text, selects the action in paint.
	 */
	private static String[] menuLabels = new String[] { "开始游戏", "继续游戏", "更多游戏",
			null, null, null, "帮助", "关于", "退出" };
	private static byte menuIndex = 0;
	/**
	 * Title screen sub-mode: -1 main menu, -2 waits for a key once waitingRelease is false, 0 asks
	 * to delete the save, 6 help, 7 about, 8 quit confirmation; clearDialogImage sets it back to
	 * -1 when the title state is left.
	 */
	private static byte subState = -1;
	private static boolean waitingRelease = true;
	/**
	 * Level handed to setGlowStyle on the first frame of a stage change.
	 */
	private static short fadeLevel = 255;

	public static byte targetStage;
	public static short savedX;
	public static short savedY;
	public static short savedDir;
	// 0 = new game, 1 = saved game, 2 = stage change
	private static byte loadMode;

	public static AnimPlayer effects = new AnimPlayer();

	static {
		// Gives the shared effect player 50 slots if its arrays are not yet allocated; drawWorld
		// walks every one of them each frame and skips the null ones.
		if (effects.anims == null) {
			effects.anims = new short[50][];
		}
		if (effects.frameStates == null) {
			effects.frameStates = new short[50][];
		}
	}

	private static Image uiImage = null;
	private static Image uiImageHp = null;
	private static Image uiImageMp = null;
	private static Image uiImageExp = null;

	public static short dialogMode;
	public static short dialogActorId;
	public static short dialogIndex;
	private static Actor dialogActor;
	private static String dialogText;
	private static int dialogSegCount;
	private static short[] dialogSigns;
	private static int dialogColor;
	private static int savedColor;
	private static int dialogFirst;
	private static int dialogLast;
	private static short[] dialogBoxRect;
	/**
	 * Top padding that centres one text line in an 18-pixel row: with a 12-pixel font, (18 - 12)
	 * >> 1 = 3.
	 */
	private static byte dialogLineOffset = (byte) ((18 - TextRenderer.fontHeight) >> 1);
	/**
	 * Number of icon signs in the current dialog text, recounted by layoutDialog; drawDialog stops
	 * looking at signs once more icons than this have been placed.
	 */
	private static byte dialogIconCount = 18;
	private static boolean dialogReady = false;
	private static short dialogAlpha = 0;
	private static byte dialogFadeState = 0;
	private static byte dialogStep = 0;
	private static byte dialogWait = 0;
	public static int moveSpeed;
	private static int moveDx;
	private static int moveDy;
	public static int targetX;
	public static int targetY;
	private static int moveStartX;
	private static int moveStartY;
	private static int moveFrames;
	private static short loadProgress;
	/**
	 * Raw records of the current stage's actors from l.bin, indexed by actor id; element 0 is the
	 * class id used with classTypes and classKinds.
	 */
	public static short[][] actorInfos = null;
	public static byte auxActorId = 0;
	public static byte exitActorId = 0;
	public static byte dropTemplateId = 0;
	public static byte ambientId = -1;
	private static byte bonus = 0;

	public static int cameraX;
	public static int cameraY;
	/**
	 * Visible world area as {left, top, right, bottom}, set by clampCamera; wideViewRect spans
	 * twice as far from the same centre and lets off-screen hero-type actors keep updating.
	 */
	public static short[] viewRect = new short[4];
	public static short[] wideViewRect = new short[4];
	private static boolean cameraLocked = false;
	private static Actor focusActor;
	/**
	 * Index of the actor restoreState focuses the camera on, taken from the stage-config record;
	 * if it is -1, empty or flagged 128 the hero gets the focus.
	 */
	private static short stageActorIndex;
	public static int trailerIndex;
	public static int trailerFrame;
	public static int trailerTimer;
	private static int trailerCount;
	/**
	 * Trailer (cutscene) tables filled by readTrailers, indexed by trailer: duration in frames,
	 * actor count, actor ids, and for each actor a byte block of 9 bytes per frame.
	 */
	private static short[] trailerDurations;
	private static byte[] trailerActorCounts;
	private static short[][] trailerActorIds;
	public static byte[][][] trailerFrames;
	public static Actor trailerActor;
	/**
	 * When non-null it is drawn after every state's frame, and keyPressed hands it key masks
	 * directly instead of KeyState.
	 */
	public static StageScreen overlay = null;

	/**
	 * Position in visibleIndices where updateActors resumes after an actor's update switched the
	 * game to the script state; -1 means start from the beginning.
	 */
	private static int actorScanIndex = -1;
	/**
	 * Saved actor state per stage, keyed by the stage number as a string and filled by saveActors
	 * on a stage change; restoreState reads it back, and entering the title clears it.
	 */
	public static Hashtable extraData = new Hashtable();
	public static Level hero;
	public static short[] heroInfo = null;
	private static short nextActorIndex;
	/**
	 * Actor slots: indices below initialActorCount hold stage actors at their record index, slot 0
	 * is the hero's, and the 50 slots after them take actors added at run time.
	 */
	public static Actor[] actors;
	public static short visibleCount;
	/**
	 * Per-frame index lists rebuilt by updateVisible: visibleIndices holds up to 120 actors to
	 * update, drawFrontIndices up to 60 actors sorted by y for drawing, drawBackIndices up to 30
	 * drawn after them; entries past capacity are dropped.
	 */
	public static short[] visibleIndices = new short[120];
	public static byte drawFrontCount;
	public static short[] drawFrontIndices = new short[60];
	private static byte drawBackCount;
	private static short[] drawBackIndices = new short[30];
	private static byte tempCount;
	private static short[] tempIndices = new short[10];
	private static byte trailerActorsCount;
	/**
	 * Actor indices of the running trailer; addTrailerActors puts them in the visible and front
	 * lists even when they are off screen.
	 */
	private static short[] trailerActorIdList = new short[120];

	/**
	 * Per effect type (FX_SHAKE, FX_FLASH, FX_FADE): [0] frames remaining, [1] level or style.
	 */
	private static short[][] screenEffects = new short[5][2];
	public static final byte FX_SHAKE = 0;
	public static final byte FX_FLASH = 1;
	private static final byte FX_FADE = 2;
	private static final byte FADE_OUT = 0;
	private static final byte FADE_IN = 1;
	private static short fadeDirection = 0;
	private static short fadeAlpha = 0;
	private static short fadeStep = 0;
	private static boolean shakeFlip = false;
	private static short flashCount = 0;
	/**
	 * Ring buffer of four on-screen messages starting at messageHead; each holds a type, a text
	 * and a countdown that starts at messageDuration frames.
	 */
	private static short[] messageTypes = new short[4];
	private static String[] messageTexts = new String[4];
	private static short[] messageTimers = new short[4];
	private static byte messageDuration = 50;
	private static byte messageCount = 0;
	private static byte messageHead = 0;
	/**
	 * Current popup; popupMode -1 means none, 0 draws only in the play state and closes by itself,
	 * 1 closes on any key, 2 asks confirm or cancel, and modes 1 and 2 take over the whole frame.
	 */
	private static String popupText = null;
	private static byte popupMode = -1;
	private static byte popupFrame = 0;
	private static short[] popupRect = new short[4];
	private static byte popupOption = -1;
	/**
	 * Popup texts indexed by the option passed to showPopup; option 0 is the delete-save question
	 * that drawPopup acts on.
	 */
	private static String[] popupLabels = new String[] { "是否删除存档？", "没有存档！", "恭喜升级",
			"恭喜达到满级！", "没有药品！", "一剑封喉", "天罗地网", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "" };

	/**
	 * Current choice: title and options come from ActorRegistry at selectSlot, and the chosen
	 * index is written back to ActorRegistry.selectResults[selectSlot].
	 */
	private static String selectTitle;
	private static String[] selectOptions;
	public static byte selectSlot;
	private static int selectIndex;
	/**
	 * While set, the play state decrements ActorRegistry variable 57 every frame and clears this
	 * and pendingAck once it reaches 0.
	 */
	public static boolean pendingReset = false;

	public static boolean pendingAck = false;

	/**
	 * Data, registry and the c.bin header are loaded before the tile map and UI images, the splash
	 * state is entered, and the loop thread is started last, after everything paint touches is set
	 * up.
	 */
	public Game(MIDlet midlet) {
		gameState = -1;
		lastState = -1;
		GameData.load();
		ActorRegistry.init();
		ActorRegistry.reset();
		loadHeader();
		TileMap.createInstance();
		GraphicsUtil.loadDigits();
		GraphicsUtil.loadBorders();
		if (uiImage == null) {
			uiImage = GraphicsUtil.loadImage("uiImg");
		}
		if (uiImageHp == null) {
			uiImageHp = GraphicsUtil.loadImage("uiImgHp");
		}
		if (uiImageMp == null) {
			uiImageMp = GraphicsUtil.loadImage("uiImgMp");
		}
		if (uiImageExp == null) {
			uiImageExp = GraphicsUtil.loadImage("uiImgExp");
		}
		HelpText.loadText();
		ItemStore.refreshSlots();
		setFullScreenMode(true);
		Game.midlet = midlet;
		new SplashScreen();
		changeState((byte) 15);
		new Thread(this).start();
	}

	/**
	 * Each pass polls input, then repaint plus serviceRepaints make paint run to completion before
	 * the pass goes on, and the inner loop yields until 60 ms have passed since the pass began.
	 * When running turns false the loop ends and the MIDlet is destroyed.
	 */
	public final void run() {
		running = true;
		lastFrameTime = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			Flags.test((byte) 0, (int) (now - lastFrameTime));
			KeyState.poll();
			repaint();
			serviceRepaints();
			while (now + frameMillis > System.currentTimeMillis()) {
				Thread.yield();
			}
			lastFrameTime = now;
		}
		if (!running) {
			quitGame();
		}
	}

	/**
	 * All game logic runs here, once per frame. The pause screen and popups of mode above 0 return
	 * early, so no state logic runs and stateFrames does not advance while they show. Each state
	 * first handles input and updates, then draws only if gameState is unchanged, because the
	 * update may already have called changeState.
	 */
	public final void paint(Graphics g) {
		if (!running)
			return;
		g.setFont(TextRenderer.font);
		if (paused) {
			fillScreen(g, 0);
			TextRenderer.drawString(g, "游戏暂停中..", 120, 160, 17, 16777215);
			TextRenderer.drawString(g, "返回", 240, 320, 40, 16777215);
			// Only key 8192 leaves the pause screen, after which key state is reset.
			if (KeyState.isPressed(8192)) {
				paused = false;
				KeyState.reset();
			}
			return;
		} else if (popupMode > 0) {
			drawPopup(g);
			return;
		}
		stateFrames++;
		try {
			switch (gameState) {
			case 0: {
				// Three logos, 15 frames each (about 0.9 s at 60 ms per frame); a missing image
				// falls through to the next time band, and after frame 45 the title menu opens.
				if (stateFrames < 15 && logoImage1 != null) {
					currentImage = logoImage1;
				} else if (stateFrames < 30 && logoImage2 != null) {
					currentImage = logoImage2;
				} else if (stateFrames < 45 && logoImage3 != null) {
					currentImage = logoImage3;
				} else {
					changeState((byte) 1);
					subState = -1;
				}
				if (gameState == 0) {
					fillScreen(g, 16777215);
					if (currentImage != null) {
						g.drawImage(currentImage, 120, 160, 3);
					}
				}
				break;
			}
			case 1: {
				switch (subState) {
				case -2:
					if (!waitingRelease && KeyState.anyPressed()) {
						subState = -1;
					}
					break;
				case -1:
					// 20480 is 4096 | 16384, so either confirm key activates the highlighted
					// entry.
					if (KeyState.isPressed(20480)) {
						switch (menuIndex) {
						case 0:
							// currentSlot is 1-based. With no save in the slot a new game starts
							// at stage 0; otherwise a type-2 popup with option 0 asks whether to
							// delete the existing save.
							if (ItemStore.slots[ItemStore.currentSlot - 1] == null) {
								loadMode = 0;
								enterStage((byte) 0);
							} else {
								showPopup((byte) 2, (byte) 0);
								subState = 0;
							}
							break;
						case 1:
							if (KeyState.isPressed(20480)) {
								if (!ItemStore.slotUsed
										|| ItemStore.slots[ItemStore.currentSlot - 1] == null) {
									showPopup((byte) 1, (byte) 1);
								} else {
									byte slot = ItemStore.currentSlot;
									// The slot's two records are read before the hero is taken
									// from the slot, and loadMode 1 tells restoreState to keep
									// that hero as loaded.
									ItemStore.loadSlot("ARMS_SEN", slot);
									ItemStore.loadSlot("ARMS_ROL", slot);
									hero = ItemStore.slots[slot - 1];
									loadMode = 1;
									changeState((byte) 2);
								}
							}
							break;
						case 2:
							changeState((byte) 16);
							break;
						case 6:
							subState = 6;
							dialogBox[2] = 180;
							dialogBox[3] = 160;
							dialogBox[0] = (short) (240 - dialogBox[2] >> 1);
							dialogBox[1] = (short) (320 - dialogBox[3] >> 1);
							GraphicsUtil.paginate(HelpText.helpText, dialogBox);
							break;
						case 7:
							dialogBox[2] = 180;
							dialogBox[3] = 160;
							dialogBox[0] = (short) (240 - dialogBox[2] >> 1);
							dialogBox[1] = (short) (320 - dialogBox[3] >> 1);
							GraphicsUtil.paginate(HelpText.aboutText, dialogBox);
							subState = 7;
							break;
						case 8:
							subState = 8;
							break;
						}
					} else if (KeyState.isPressed(1) || KeyState.isPressed(4)) {
						// Moving back wraps by adding the length before the modulo: from 0, -1 + 9
						// = 8 and 8 % 9 = 8. The inner skip loop does not wrap, so it depends on
						// menuLabels[0] not being null.
						menuIndex = (byte) (--menuIndex + menuLabels.length);
						menuIndex = (byte) (menuIndex % menuLabels.length);
						while (menuLabels[menuIndex] == null) {
							menuIndex = (byte) (--menuIndex % menuLabels.length);
						}
					} else if (KeyState.isPressed(2) || KeyState.isPressed(8)) {
						// Moving forward skips the null entries: from 2 the index passes 3, 4 and
						// 5 to reach 6, the help entry.
						menuIndex = (byte) (++menuIndex % menuLabels.length);
						while (menuLabels[menuIndex] == null) {
							menuIndex = (byte) (++menuIndex % menuLabels.length);
						}
					}
					break;
				case 0: {
					if (KeyState.isPressed(20480)) {
						ItemStore.deleteSave(ItemStore.currentSlot);
						subState = -1;
					} else if (KeyState.isPressed(8192)) {
						subState = -1;
					}
					break;
				}
				case 8: {
					if (KeyState.isPressed(8192)) {
						subState = -1;
					} else if (KeyState.isPressed(20480)) {
						// Quitting from the title releases everything, tile sprites included,
						// before the MIDlet is destroyed.
						clearDialogImage();
						unloadResources(true);
						quitGame();
					}
					break;
				}
				case 6: {
					if (KeyState.isPressed(8192)) {
						subState = -1;
					}
					if (KeyState.isPressed(4)) {
						GraphicsUtil.prevPage();
					}
					if (KeyState.isPressed(8)) {
						GraphicsUtil.nextPage();
					}
					break;
				}
				case 7: {
					if (KeyState.isPressed(8192)) {
						subState = -1;
					}
					if (KeyState.isPressed(4)) {
						GraphicsUtil.prevPage();
					}
					if (KeyState.isPressed(8)) {
						GraphicsUtil.nextPage();
					}
					break;
				}
				}

				if (1 == gameState) {
					if (!running)
						return;
					switch (subState) {
					case -1: {
						fillScreen(g, 0);
						g.drawImage(currentImage, 0, 0, Graphics.TOP
								| Graphics.LEFT);
						// The entry is drawn between arrows, in red for index 2 and in white
						// otherwise.
						TextRenderer.drawOutlined(g, new StringBuffer().append("<< ").append(menuLabels[menuIndex]).append(" >>").toString(),
								120, 290, 17, 0,
								menuIndex == 2 ? 16711680 : 16777215);
						break;
					}
					case 8: {
						fillScreen(g, 0);
						TextRenderer.drawString(g, "确定退出游戏吗？", 120, 160, 33,
								16777215);
						TextRenderer.drawString(g, "确定", 0, 320, 36, 16777215);
						TextRenderer.drawString(g, "取消", 240, 320, 40, 16777215);
						break;
					}
					case 6: {
						fillScreen(g, 0);
						TextRenderer.drawString(g, "游戏帮助", dialogBox[0],
								dialogBox[1] - 10, 36, 16777215);
						TextRenderer.drawString(g, new StringBuffer().append(GraphicsUtil.pageIndex + 1).append("/")
								.append(GraphicsUtil.pageStarts.length).toString(),
								dialogBox[0] + dialogBox[2], dialogBox[1] - 10,
								40, 16777215);
						g.setColor(6710886);
						g.drawLine(dialogBox[0], dialogBox[1] - 5,
								dialogBox[0] + dialogBox[2], dialogBox[1] - 5);
						g.drawLine(dialogBox[0], dialogBox[1] + dialogBox[3] + 10,
								dialogBox[0] + dialogBox[2], dialogBox[1]
										+ dialogBox[3] + 10);
						if (GraphicsUtil.pageIndex < GraphicsUtil.pageStarts.length - 1) {
							TextRenderer.drawString(g, "下一页", dialogBox[0]
									+ dialogBox[2], dialogBox[1]
									+ dialogBox[3] + 10 + 5, 24, 16777215);
						}
						if (GraphicsUtil.pageIndex > 0) {
							TextRenderer.drawString(g, "上一页", dialogBox[0], dialogBox[1]
									+ dialogBox[3] + 10 + 5, 20, 16777215);
						}
						GraphicsUtil.drawPage(g, HelpText.helpText, dialogBox,
								13421772);
						TextRenderer.drawString(g, "返回", 240, 320, 40, 16777215);
						break;
					}
					case 7: {
						fillScreen(g, 0);
						TextRenderer.drawString(g, "游戏关于", dialogBox[0],
								dialogBox[1] - 10, 36, 16777215);
						TextRenderer.drawString(g, new StringBuffer().append(GraphicsUtil.pageIndex + 1).append("/")
								.append(GraphicsUtil.pageStarts.length).toString(),
								dialogBox[0] + dialogBox[2], dialogBox[1] - 10,
								40, 16777215);
						g.setColor(6710886);
						g.drawLine(dialogBox[0], dialogBox[1] - 5,
								dialogBox[0] + dialogBox[2], dialogBox[1] - 5);
						g.drawLine(dialogBox[0], dialogBox[1] + dialogBox[3] + 10,
								dialogBox[0] + dialogBox[2], dialogBox[1]
										+ dialogBox[3] + 10);
						if (GraphicsUtil.pageIndex < GraphicsUtil.pageStarts.length - 1) {
							TextRenderer.drawString(g, "下一页", dialogBox[0]
									+ dialogBox[2], dialogBox[1]
									+ dialogBox[3] + 10 + 5, 24, 16777215);
						}
						if (GraphicsUtil.pageIndex > 0) {
							TextRenderer.drawString(g, "上一页", dialogBox[0], dialogBox[1]
									+ dialogBox[3] + 10 + 5, 20, 16777215);
						}
						GraphicsUtil.drawPage(g, HelpText.aboutText, dialogBox,
								13421772);
						TextRenderer.drawString(g, "返回", 240, 320, 40, 16777215);
						break;
					}
					}
				}
				break;
			}
			case 2:
				// restoreState switches to the play state, so the loading screen is drawn only
				// while progress is below 100.
				if (loadProgress >= 100) {
					restoreState();
				}
				if (2 == gameState) {
					drawLoading(g);
				}
				break;
			case 3: {
				// Order matters: lists are rebuilt with the previous frame's camera, trailer
				// actors are added, actors get both animation and logic (mode 3), and the camera
				// then follows the focus actor before drawing.
				updateVisible();
				addTrailerActors();
				updateActors((byte) 3);
				updateFocus();
				if (pendingReset) {
					ActorRegistry.variables[57]--;
					if (ActorRegistry.variables[57] <= 0) {
						pendingReset = false;
						pendingAck = false;
					}
				}
				if (3 == gameState) {
					drawWorld(g);
					drawMessages(g);
					drawHud(g);
					if (popupMode == 0) {
						drawPopup(g);
					}
				}
				break;
			}
			case 4:
				// Dead hero: key 8192 returns to the title; the box is drawn over the map and its
				// text appears once animateBox reports it has opened.
				if (KeyState.isPressed(8192)) {
					changeState((byte) 1);
				}
				if (gameState == 4) {
					TileMap.drawMap(g, cameraX, cameraY);
					if (GraphicsUtil.animateBox(g, dialogBoxRect, -1056968771)) {
						TextRenderer.drawString(g, "主角已死亡", dialogBoxRect[0]
								+ (dialogBoxRect[2] >> 1), dialogBoxRect[1] + 4,
								17, 0);
						g.setColor(2820724);
						TextRenderer.drawString(g, "返回", dialogBoxRect[0]
								+ dialogBoxRect[2] - 3, dialogBoxRect[1]
								+ dialogBoxRect[3] - 3, 40, 0);
						dialogReady = true;
					}
				}
				break;
			case 5: {
				changeState((byte) 1);
				break;
			}
			case 6: {
				// Cutscene: actors only animate (mode 2) and follow their trailer scripts, the
				// timer rises by 3 per frame, and when trailerFrame reaches the trailer's duration
				// the previous state returns.
				updateVisible();
				addTrailerActors();
				updateActors((byte) 2);
				trailerTimer += 3;
				trailerFrame++;
				if (trailerFrame >= trailerDurations[trailerIndex]) {
					changeState(lastState);
				} else {
					updateFocus();
				}
				TileMap.markRedraw();
				if (6 == gameState) {
					drawWorld(g);
				}
				break;
			}
			case 7: {
				// runScript may itself call changeState, hence the check before painting.
				ActorRegistry.runScript();
				if (gameState == 7) {
					ActorRegistry.paint(g);
				}
				break;
			}
			case 8: {
				// During a dialog, actors keep animating but do not run their logic.
				updateActors((byte) 2);

				if (dialogReady) {
					switch (dialogMode) {
					case 4: {
						break;
					}
					case 2: {
						// Mode 2 advances on 16392 (16384 | 8) and closes on 8192. If the whole
						// text has been shown the script resumes; otherwise the next page starts
						// where drawDialog stopped, in the colour it was using.
						if (KeyState.isPressed(16392)) {
							if (dialogLast == dialogText.length()) {
								changeState((byte) 7);
							} else {
								dialogFirst = dialogLast;
								dialogLast = dialogText.length();
								dialogColor = savedColor;
							}
							KeyState.reset();
						} else if (KeyState.isPressed(8192)) {
							changeState((byte) 7);
						}
						break;
					}
					case 3: {
						// A press during the fade-in jumps straight to full opacity and starts the
						// fade-out.
						if (KeyState.isPressed(16384) && dialogFadeState == 0) {
							dialogAlpha = 255;
							dialogFadeState = 1;
						}
						break;
					}
					default:
						if (KeyState.isPressed(16384)) {
							if (dialogLast == dialogText.length()) {
								changeState((byte) 7);
							} else {
								dialogFirst = dialogLast;
								dialogLast = dialogText.length();
								dialogColor = savedColor;
							}
							KeyState.reset();
						}
						break;
					}
				}
				if (8 == gameState) {
					drawWorld(g);
					switch (dialogMode) {
					case 0:
						// Mode 0 is a bubble placed by layoutDialog, mode 1 a fixed box across the
						// middle; in both the text appears once the box animation is done.
						if (GraphicsUtil.animateBoxMark(g, dialogBoxRect, -1056968771)) {
							drawDialog(g, 2, dialogBoxRect);
							dialogReady = true;
						}
						break;
					case 1:
						if (GraphicsUtil.animateBox(g, dialogBoxRect, -1056968771)) {
							drawDialog(g, 2, dialogBoxRect);
							dialogReady = true;
						}
						break;
					case 3:
						dialogReady = true;
						if (dialogFadeState == 0) {
							// Alpha rises by 8 per frame, so a fade-in takes 32 frames (8 x 32 =
							// 256, clamped to 255), then falls the same way; at 0 the script
							// resumes.
							dialogAlpha += 8;
							if (dialogAlpha >= 255) {
								dialogAlpha = 255;
								dialogFadeState = 1;
							}
						} else if (dialogFadeState == 1) {
							dialogAlpha -= 8;
							if (dialogAlpha <= 0) {
								dialogAlpha = 0;
								changeState((byte) 7);
								break;
							}
						}
						// The strip behind the text uses half the text's alpha in its top byte.
						GraphicsUtil.tileImageRect(g, 0, dialogBoxRect[1],
								240, TextRenderer.fontHeight + 4, dialogAlpha / 2
										<< 24);
						drawDialog(g, 2, dialogBoxRect);
						break;
					case 4:
						// Mode 4: step 0 plays the bubble in; once it is shown, 21 more frames
						// pass before step 1 plays it out, and the script resumes when that
						// finishes.
						if (dialogStep == 0) {
							if (GraphicsUtil.animateBubble(g, dialogText,
									dialogBoxRect, -2013265920, dialogStep)) {
								dialogReady = true;
								dialogWait++;
							}
							if (dialogWait > 20) {
								dialogWait = 0;
								dialogStep = 1;
							}
						} else if (GraphicsUtil.animateBubble(g, dialogText,
								dialogBoxRect, -2013265920, dialogStep))
							changeState((byte) 7);
						break;
					}
				}
				break;
			}
			case 9: {
				// Camera pan: each frame moves the centre by (moveDx, moveDy) and clamps it, for
				// moveFrames frames, then returns to the script state.
				if (moveFrames == 0) {
					changeState((byte) 7);
				} else {
					moveFrames--;
					moveStartX += moveDx;
					moveStartY += moveDy;
					clampCamera(moveStartX, moveStartY);
					updateVisible();
					TileMap.markRedraw();
					updateActors((byte) 2);
				}
				if (9 == gameState) {
					drawWorld(g);
				}
				break;
			}
			case 10: {
				// Overlays take precedence: the return-to-title confirmation first, then help,
				// then the menu page.
				if (confirmOpen) {
					if (KeyState.isPressed(20480)) {
						changeState((byte) 1);
						confirmOpen = false;
					} else if (KeyState.isPressed(8192)) {
						confirmOpen = false;
					}
				} else if (helpOpen) {
					if (KeyState.isPressed(8192)) {
						helpOpen = false;
					} else if (KeyState.isPressed(4)) {
						GraphicsUtil.prevPage();
					} else if (KeyState.isPressed(8)) {
						GraphicsUtil.nextPage();
					}
				} else if (menuPage == 1) {
					if (KeyState.isPressed(20480)) {
						changeState((byte) 3);
					}
				} else if (menuPage == 2) {
					if (KeyState.isPressed(20480)) {
						if (menuCursor == 0) {
							helpOpen = true;
							dialogBox[2] = 180;
							dialogBox[3] = 160;
							dialogBox[0] = (short) (240 - dialogBox[2] >> 1);
							dialogBox[1] = (short) (320 - dialogBox[3] >> 1);
							GraphicsUtil.paginate(HelpText.helpText, dialogBox);
						} else if (menuCursor == 1) {
							confirmOpen = true;
						}
					} else if (KeyState.isPressed(8192)) {
						changeState((byte) 3);
					} else if (KeyState.isPressed(1)) {
						// Keeps the cursor within 0 and 1.
						menuCursor = menuCursor > 0 ? --menuCursor : (short) 0;
					} else if (KeyState.isPressed(2)) {
						menuCursor = menuCursor <= 0 ? ++menuCursor : (short) 1;
					}
				}
				if (10 == gameState) {
					TileMap.drawMap(g, cameraX, cameraY);
					drawActors(g);
					if (helpOpen) {
						fillScreen(g, 0);
						TextRenderer.drawString(g, "游戏帮助", dialogBox[0],
								dialogBox[1] - 10, 36, 16777215);
						TextRenderer.drawString(g, new StringBuffer().append(GraphicsUtil.pageIndex + 1).append("/")
								.append(GraphicsUtil.pageStarts.length).toString(),
								dialogBox[0] + dialogBox[2], dialogBox[1] - 10,
								40, 16777215);
						g.setColor(6710886);
						g.drawLine(dialogBox[0], dialogBox[1] - 5,
								dialogBox[0] + dialogBox[2], dialogBox[1] - 5);
						g.drawLine(dialogBox[0], dialogBox[1] + dialogBox[3] + 10,
								dialogBox[0] + dialogBox[2], dialogBox[1]
										+ dialogBox[3] + 10);
						if (GraphicsUtil.pageIndex < GraphicsUtil.pageStarts.length - 1) {
							TextRenderer.drawString(g, "下一页", dialogBox[0]
									+ dialogBox[2], dialogBox[1]
									+ dialogBox[3] + 10 + 5, 24, 16777215);
						}
						if (GraphicsUtil.pageIndex > 0) {
							TextRenderer.drawString(g, "上一页", dialogBox[0], dialogBox[1]
									+ dialogBox[3] + 10 + 5, 20, 16777215);
						}
						GraphicsUtil.drawPage(g, HelpText.helpText, dialogBox,
								13421772);
						TextRenderer.drawString(g, "返回", 240, 320, 40, 16777215);
					} else if (confirmOpen) {
						fillScreen(g, 0);
						TextRenderer.drawString(g, "确定返回主菜单吗？", 120, 160, 17,
								16777215);
						TextRenderer.drawString(g, "确定", 0, 320, 36, 16777215);
						TextRenderer.drawString(g, "返回", 240, 320, 40, 16777215);
					} else {
						// A 120x120 panel centred on the screen; stats use the digit font with
						// their labels right-aligned at x 100.
						short[] rect = new short[] { 60, 100, 120, 120 };
						GraphicsUtil.animateBox(g, rect, -1056968771);
						g.setColor(240895);
						if (menuPage == 1) {
							short[] hpRect = new short[] { 120, 120, 40, 20 };
							short[] mpRect = new short[] { 120, 140, 40, 20 };
							short[] expRect = new short[] { 120, 160, 40, 20 };
							short[] defenseRect = new short[] { 120, 180, 40, 20 };
							short[] levelRect = new short[] { 120, 200, 40, 20 };
							// hero.values indices follow the labels drawn beside them: 0/1 life,
							// 2/3 power, 15/11 experience, 5 defence, 12 level.
							g.drawString("生命:", 100, 120, 40);
							GraphicsUtil.drawDigits(g, new StringBuffer()
									.append(hero.values[0])
									.append("/").append(hero.values[1]).toString(),
									hpRect, 17, (byte) 3);
							g.drawString("功力:", 100, 140, 40);
							GraphicsUtil.drawDigits(g, new StringBuffer()
									.append(hero.values[2])
									.append("/").append(hero.values[3]).toString(),
									mpRect, 17, (byte) 3);
							g.drawString("经验:", 100, 160, 40);
							GraphicsUtil.drawDigits(g, new StringBuffer()
									.append(hero.values[15])
									.append("/")
									.append(hero.values[11]).toString(),
									expRect, 17, (byte) 3);
							g.drawString("防御:", 100, 180, 40);
							GraphicsUtil.drawDigits(g, String
									.valueOf(hero.values[5]), defenseRect,
									17, (byte) 3);
							g.drawString("等级:", 100, 200, 40);
							GraphicsUtil.drawDigits(g, String
									.valueOf(hero.values[12]), levelRect,
									17, (byte) 3);
							TextRenderer.drawString(g, "确定", rect[0], rect[1] + rect[3]
									- 2, 36, 2820724);
						} else if (menuPage == 2) {
							TextRenderer.drawString(g, "查看帮助", rect[0] + rect[2] / 2,
									rect[1] + (rect[3] >> 2) - 15, 17, 240895);
							TextRenderer.drawString(g, "返回主菜单", rect[0] + rect[2] / 2,
									rect[1] + (rect[3] >> 2) + 20, 17, 240895);
							g.setColor(0);
							// The highlight box moves 35 pixels down per cursor step, matching the
							// two option rows.
							g.drawRect(rect[0] + 10, rect[1] + (rect[3] >> 2)
									- 17 + menuCursor * 35, rect[2] - 20, 20);
							TextRenderer.drawString(g, "取消", rect[0] + rect[2], rect[1]
									+ rect[3] - 2, 40, 2820724);
							TextRenderer.drawString(g, "确定", rect[0], rect[1] + rect[3]
									- 2, 36, 2820724);
						}
					}
				}
				break;
			}
			case 11: {
				if (11 == gameState) {
					// Stage change, timed by stateFrames: frame 1 draws the world and sets the
					// glow, frames 2, 4 and 6 draw the glow, and on frame 8 the current stage's
					// actors are saved and the target stage loaded with loadMode 2, placing the
					// hero at savedX, savedY facing savedDir.
					if (stateFrames == 1) {
						drawWorld(g);
						GraphicsUtil.setGlowStyle((byte) 2, fadeLevel);
					} else if (stateFrames >= 8) {
						fillScreen(g, 0);
						byte stage = targetStage;
						entryX = savedX;
						entryY = savedY;
						entryDir = savedDir;
						saveActors(currentStage);
						loadMode = 2;
						enterStage(stage);
					} else if (stateFrames % 2 == 0) {
						GraphicsUtil.drawGlow(g);
					}
				}
				break;
			}
			case 12: {
				if (dialogReady) {
					// Up and down move the choice within the option list without wrapping; 16384
					// stores it for the script and returns to the script state.
					if (KeyState.isPressed(1)) {
						if (--selectIndex < 0) {
							selectIndex = 0;
						}
					} else if (KeyState.isPressed(2)
							&& ++selectIndex >= selectOptions.length) {
						selectIndex = selectOptions.length - 1;
					}
					if (KeyState.isPressed(8)) {
						if (dialogLast == selectTitle.length()) {
							dialogFirst = 0;
							dialogLast = selectTitle.length();
						} else {
							dialogFirst = dialogLast;
							dialogLast = selectTitle.length();
						}
					}
					if (KeyState.isPressed(16384)) {
						ActorRegistry.selectResults[selectSlot] = selectIndex;
						changeState((byte) 7);
						KeyState.reset();
					}
				}
				if (12 == gameState) {
					drawWorld(g);
					if (GraphicsUtil.animateBox(g, dialogBoxRect, -1056968771)) {
						drawSelect(g, dialogBoxRect);
						dialogReady = true;
					}
				}
				break;
			}
			case 13:
				break;
			case 14:
				break;
			case 15:
				if (gameState == 15) {
					SplashScreen.paint(g);
				}
				break;
			case 16:
				SplashScreen.handleAction(true);
				if (gameState == 16) {
					SplashScreen.drawExitDialog(g, true);
				}
				break;
			default: {
				// Unknown states are only logged; the frame draws nothing.
				ErrorLog.log(new StringBuffer().append(
						"undefined game state: gameState=").append(
						gameState).toString());
				break;
			}
			}
			if (overlay != null) {
				overlay.render(g);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called when the canvas is hidden: pauses unless in state 14 and resets key state.
	 */
	protected final void hideNotify() {
		if (gameState != 14) {
			paused = true;
		}
		KeyState.reset();
	}

	/**
	 * Key codes are taken by absolute value so negative codes map like positive ones. An overlay
	 * receives keys directly unless paused; otherwise the mask bit is latched into heldKeys until
	 * release.
	 */
	protected final void keyPressed(int code) {
		int mask = KeyState.toKeyMask(Math.abs(code));

		if (overlay != null && !paused) {
			overlay.handleKeys(mask);
		} else {
			KeyState.enqueue(KeyState.heldKeys |= mask);
		}
	}

	/**
	 * Clears this key's bit in heldKeys and queues the new combination.
	 */
	protected final void keyReleased(int code) {
		int mask = KeyState.toKeyMask(Math.abs(code));

		KeyState.enqueue(KeyState.heldKeys &= ~mask);
	}

	/**
	 * Turns taps into virtual key presses for the logic in paint. The pause screen listens only to
	 * hotspot 1; popups take the tap first: mode 1 on any tap, mode 2 only in the bottom 30-pixel
	 * band, left of x 40 for 4096 and right of x 200 for 8192.
	 */
	public final void pointerPressed(int x, int y) {
		int px = x;
		int py = y;
		if (paused) {
			if (hitRect(px, py, BTN_RECT[1])) {
				KeyState.pressKey(8192);
			}
			return;
		} else if (popupMode > 0 && popupText != null) {
			switch (popupMode) {
			case 1:
				KeyState.pressKey(16384);
				break;
			case 2:
				if (py < popupRect[1] + popupRect[3]
						&& py > popupRect[1] + popupRect[3] - 30) {
					if (px < 40) {
						KeyState.pressKey(4096);
					} else if (px > 200) {
						KeyState.pressKey(8192);
					}
				}
				break;
			}
			return;
		}
		switch (gameState) {
		case 1: {
			switch (subState) {
			case -2:
				KeyState.pressKey(16384);
				break;
			case -1: {
				if (hitRect(px, py, BTN_RECT[2])) {
					KeyState.pressKey(16384);
				} else if (hitRect(px, py, BTN_RECT[3])) {
					KeyState.pressKey(4);
				} else if (hitRect(px, py, BTN_RECT[4])) {
					KeyState.pressKey(8);
				}
				break;
			}
			case 0:
				break;
			// Each of the two rows confirms when loadPhase already points at it and otherwise
			// moves the selection with key 1 or key 2.
			case 5: {
				if (hitRect(px, py, BTN_RECT[5])) {
					if (loadPhase == 0) {
						KeyState.pressKey(16384);
					} else {
						KeyState.pressKey(1);
					}
				} else if (hitRect(px, py, BTN_RECT[6])) {
					if (loadPhase == 1) {
						KeyState.pressKey(16384);
					} else {
						KeyState.pressKey(2);
					}
				} else if (hitRect(px, py, BTN_RECT[0])) {
					KeyState.pressKey(4096);
				} else if (hitRect(px, py, BTN_RECT[1])) {
					KeyState.pressKey(8192);
				}
				break;
			}
			case 6:
			case 7:
				if (hitRect(px, py, BTN_RECT[1])) {
					KeyState.pressKey(8192);
				} else if (px < dialogBox[0] + dialogBox[2]
						&& px > dialogBox[0] + dialogBox[2] - 45
						&& py > dialogBox[1] + dialogBox[3] + 10
						&& py < dialogBox[1] + dialogBox[3] + 28) {
					KeyState.pressKey(8);
				} else if (px < dialogBox[0] + 45 && px > dialogBox[0]
						&& py > dialogBox[1] + dialogBox[3] + 10
						&& py < dialogBox[1] + dialogBox[3] + 28) {
					KeyState.pressKey(4);
				}
				break;
			case 8: {
				if (hitRect(px, py, BTN_RECT[0])) {
					KeyState.pressKey(4096);
				} else if (hitRect(px, py, BTN_RECT[1])) {
					KeyState.pressKey(8192);
				}
				break;
			}
			}
			break;
		}
		case 3: {
			if (hitRect(px, py, BTN_RECT[0])) {
				KeyState.pressKey(4096);
				break;
			} else if (hitRect(px, py, BTN_RECT[1])) {
				KeyState.pressKey(8192);
				break;
			} else if (hitRect(px, py, BTN_RECT[7])) {
				KeyState.pressKey(256);
				break;
			} else if (hitRect(px, py, BTN_RECT[8])) {
				KeyState.pressKey(512);
				break;
			} else if (hitRect(px, py, BTN_RECT[9])) {
				KeyState.pressKey(1024);
				break;
			} else if (hitRect(px, py, BTN_RECT[10])) {
				KeyState.pressKey(2048);
				break;
			} else {
				// A tap on the hero's frame confirms; any other tap presses the arrow key for the
				// direction from the hero to the tapped point in world coordinates.
				int worldX = cameraX + px;
				int worldY = cameraY + py;
				boolean onHero = false;

				short bounds[] = hero.getFrameData();
				if ((worldX >= bounds[0]) && (worldX <= bounds[2])
						&& (worldY >= bounds[1]) && (worldY <= bounds[3])) {
					onHero = true;
				}
				if (onHero) {
					KeyState.pressKey(16384);
					break;
				}
			}
			int dir = Actor.directionOf(cameraX + px - hero.attributes[8], cameraY
					+ py - hero.attributes[9]);
			switch (dir) {
			case Actor.ACTOR_DIRECTION_LEFT:
				KeyState.pressKey(4);
				break;
			case Actor.ACTOR_DIRECTION_RIGHT:
				KeyState.pressKey(8);
				break;
			case Actor.ACTOR_DIRECTION_UP:
				KeyState.pressKey(1);
				break;
			case Actor.ACTOR_DIRECTION_DOWN:
				KeyState.pressKey(2);
				break;
			}
			break;
		}
		// Any tap advances a dialog.
		case 8: {
			KeyState.pressKey(16384);
			break;
		}
		case 4: {
			if (hitRect(px, py, BTN_RECT[15])) {
				KeyState.pressKey(8192);
				break;
			}
			break;
		}
		case 10: {
			if (confirmOpen) {
				if (hitRect(px, py, BTN_RECT[0])) {
					KeyState.pressKey(4096);
				} else if (hitRect(px, py, BTN_RECT[1])) {
					KeyState.pressKey(8192);
				}
				break;
			} else if (helpOpen) {
				if (hitRect(px, py, BTN_RECT[1])) {
					KeyState.pressKey(8192);
				} else if (px < dialogBox[0] + dialogBox[2]
						&& px > dialogBox[0] + dialogBox[2] - 45
						&& py > dialogBox[1] + dialogBox[3] + 10
						&& py < dialogBox[1] + dialogBox[3] + 28) {
					KeyState.pressKey(8);
				} else if (px < dialogBox[0] + 45 && px > dialogBox[0]
						&& py > dialogBox[1] + dialogBox[3] + 10
						&& py < dialogBox[1] + dialogBox[3] + 28) {
					KeyState.pressKey(4);
				}
			} else if (hitRect(px, py, BTN_RECT[11])) {
				KeyState.pressKey(4096);
				break;
			} else if (hitRect(px, py, BTN_RECT[12])) {
				KeyState.pressKey(8192);
				break;
			} else if (hitRect(px, py, BTN_RECT[13])) {
				// Tapping a menu option only moves the cursor; confirming still needs the soft
				// key.
				menuCursor = 0;
				return;
			} else if (hitRect(px, py, BTN_RECT[14])) {
				menuCursor = 1;
				return;
			}
			break;
		}
		case 13:
		case 16: {
			if (hitRect(px, py, BTN_RECT[0])) {
				KeyState.pressKey(4096);
				break;
			} else if (hitRect(px, py, BTN_RECT[1])) {
				KeyState.pressKey(8192);
				break;
			}
			break;
		}
		}
	}

	/**
	 * Edges are inclusive: BTN_RECT[0] {0, 302, 30, 18} accepts x 0..30 and y 302..320.
	 */
	private static boolean hitRect(int x, int y, short[] rect) {
		int cur_x = x;
		int cur_y = y;
		if ((cur_x >= rect[0])
				&& (cur_x <= (rect[0] + rect[2]))
				&& (cur_y >= rect[1])
				&& (cur_y <= (rect[1] + rect[3]))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Lifting the finger resets all key state.
	 */
	public final void pointerReleased(int x, int y) {
		KeyState.reset();
	}

	/**
	 * Finishes a load: restores saved actor states, prepares the hero according to loadMode,
	 * enters the play state, puts the hero in slot 0, resets per-stage variables and effects, and
	 * sets the camera focus before the first visibility pass.
	 */
	private static void restoreState() {
		byte stage = currentStage;
		byte[] data;
		if ((data = (byte[]) extraData.get(String.valueOf(stage))) != null) {
			ByteArrayInputStream bais;
			DataInputStream dis;
			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);
			// The read order mirrors saveActors: both walk from the last slot down and take only
			// actors with flag 32, so each record goes back into the actor it came from.
			for (int i = actors.length - 1; i >= 0; i--) {
				Actor obj;
				if ((obj = actors[i]) != null && obj.hasFlag(32)) {
					try {
						obj.load(dis);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		// 0 builds a new hero from the stage's hero record and clears progress, 2 places the
		// existing hero at the entry point, 1 keeps the hero loaded from the save.
		switch (loadMode) {
		case 0:
			hero = null;
			hero = new Level();
			hero.bind(heroInfo);
			resetProgress();
			break;
		case 2:
			hero.setPosition((short) entryX, (short) entryY);
			hero.setDirection((short) entryDir);
			break;
		}
		changeState((byte) 3);
		// Slot 0 is the hero's; spawnStageActors puts no actor there, because createActor returns
		// null for the hero's class type 0.
		actors[0] = hero;
		hero.setState((short) 0);
		hero.resetMessages();
		// Map flag 1 clears hero flag 1024, otherwise it is set; a loaded save keeps its own
		// value.
		if (loadMode != 1) {
			if (hasFlag((byte) 1)) {
				hero.clearFlag(1024);
			} else {
				hero.setFlag(1024);
			}
		}
		// Variables of type 2 reset on every stage entry, while resetProgress resets every
		// non-zero type for a new game.
		for (int i = 0; i < ActorRegistry.variables.length; i++) {
			if (ActorRegistry.variableTypes[i] == 2) {
				ActorRegistry.variables[i] = 0;
			}
		}
		resetScreenEffects();
		KeyState.reset();
		short actorIndex;
		if ((actorIndex = stageActorIndex) != -1 && actors[actorIndex] != null
				&& !actors[actorIndex].hasFlag(128)) {
			setFocus(actors[actorIndex]);
		} else {
			setFocus(hero);
		}
		// The camera is placed before updateVisible so the lists use this stage's view rectangle.
		updateFocus();
		messageCount = 0;

		resetScreenEffects();
		Actor.targetIndex = -1;

		updateVisible();
		// The leader starts on the hero's position in a run-time slot.
		if (hero.leader != null) {
			hero.leader.setPosition(hero.attributes[8], hero.attributes[9]);
			addActor(hero.leader);
		}
	}

	/**
	 * Clears every typed registry variable and the id of every actor definition for a new game.
	 */
	private static void resetProgress() {
		for (int i = 0; i < ActorRegistry.variables.length; i++) {
			if (ActorRegistry.variableTypes[i] != 0) {
				ActorRegistry.variables[i] = 0;
			}
		}
		for (int i = 0; i < ActorDef.defs.length; i++) {
			if (ActorDef.defs[i] != null) {
				ActorDef.defs[i].id = 0;
			}
		}
	}

	/**
	 * The stage being left is kept in previousStage before the new one loads.
	 */
	private static void enterStage(byte stage) {
		previousStage = currentStage;
		currentStage = stage;
		changeState((byte) 2);
	}

	public static void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, 240, 320);
	}

	/**
	 * Draws map, actors, screen effects, ambient effects and the effect player's animations,
	 * advancing each effect by one frame. Shake offsets cameraY by the level, alternating down and
	 * up every frame.
	 */
	public static void drawWorld(Graphics g) {
		if (screenEffects[FX_SHAKE][0] > 0) {
			cameraY += shakeFlip ? -screenEffects[FX_SHAKE][1]
					: screenEffects[FX_SHAKE][1];
			shakeFlip = !shakeFlip;
			if (screenEffects[FX_SHAKE][0] > 0) {
				screenEffects[FX_SHAKE][0]--;
			} else {
				clearScreenEffect(FX_SHAKE);
			}
		}
		TileMap.drawMap(g, cameraX, cameraY);
		drawActors(g);
		if (screenEffects[FX_FLASH][0] > 0) {
			// Flash styles: 1 black, 2 white, 3 red, 4 red and black alternating, 5 white and
			// black alternating, switching on flashCount parity.
			switch ((int) screenEffects[FX_FLASH][1]) {
			case 1:
				fillScreen(g, 0);
				break;
			case 2:
				fillScreen(g, 16777215);
				break;
			case 3:
				fillScreen(g, 16711680);
				break;
			case 4:
				fillScreen(g, (flashCount & 1) == 0 ? 16711680 : 0);
				break;
			case 5:
				fillScreen(g, (flashCount & 1) == 0 ? 16777215 : 0);
				break;
			}
			if (screenEffects[FX_FLASH][0] > 0) {
				screenEffects[FX_FLASH][0]--;
				flashCount++;
			} else {
				clearScreenEffect(FX_FLASH);
			}
		}
		// A finished fade-out keeps the screen filled: black for style 1, white otherwise. During
		// a fade the alpha goes in the top byte, over black for style 1 or white for style 2.
		if (fadeAlpha == 255) {
			fillScreen(g, screenEffects[FX_FADE][1] == 1 ? 0 : 16777215);
		} else if (screenEffects[FX_FADE][0] > 0) {
			switch ((int) screenEffects[FX_FADE][1]) {
			case 1:
				GraphicsUtil.tileImageRect(g, 0, 0, 240, 320,
						fadeAlpha << 24);
				break;
			case 2:
				GraphicsUtil.tileImageRect(g, 0, 0, 240, 320,
						fadeAlpha << 24 | 0xffffff);
				break;
			}
			// Fade-out adds fadeStep until 255 and fade-in subtracts it until 0; either end sets
			// the remaining frames to 0 so the fade stops.
			switch ((int) fadeDirection) {
			case FADE_OUT:
				fadeAlpha += fadeStep;
				if (fadeAlpha >= 255) {
					fadeAlpha = 255;
					screenEffects[FX_FADE][0] = 0;
				}
				break;
			case FADE_IN:
				fadeAlpha -= fadeStep;
				if (fadeAlpha <= 0) {
					fadeAlpha = 0;
					screenEffects[FX_FADE][0] = 0;
				}
				break;
			}
		}
		AmbientEffects.render(g);
		AnimPlayer me = effects;
		// Each effect record holds the animation id in [0], the index passed to draw in [1], the
		// position in [2] and [3] and flags in [4]; empty slots are null.
		for (byte i = 0; i < me.anims.length; i++) {
			short[] info;
			if (me.anims[i] == null) {
				continue;
			}
			info = me.anims[i];
			SpriteSheet sheet;
			if ((sheet = SpriteSheet.animations[info[0]]) == null) {
				ErrorLog.log(new StringBuffer().append(
						"AniPlayer >> 动画没有载入！animationID = ").append(info[0])
						.toString());
				me.remove(i);
				continue;
			}
			// flag 4: world coordinates, 2: mirrored, 1: looping
			if ((info[4] & 4) != 0) {
				// Longer records repeat groups of five; the same frame is drawn at each group's
				// position and the shared frame state advances once.
				if (info.length > 5) {
					for (byte j = 0; j < info.length; j += 5) {
						sheet.draw(g, info[j + 1], me.frameStates[i][0],
								info[j + 2] - cameraX, info[j + 3] - cameraY,
								(info[4] & 2) != 0);
					}
					sheet.playFrame(info[1], me.frameStates[i]);
				} else {
					sheet.draw(g, info[1], me.frameStates[i],
							info[2] - cameraX, info[3] - cameraY,
							(info[4] & 2) != 0);
				}
			} else {
				sheet.draw(g, info[1], me.frameStates[i], info[2],
						info[3], (info[4] & 2) != 0);
			}
			// A non-looping effect is removed once its frame state is back at (0, 0).
			if ((info[4] & 1) == 0
					&& me.frameStates[i][0] == 0 && me.frameStates[i][1] == 0) {
				me.remove(i);
			}
		}
	}

	/**
	 * Drops actors, scripts, texts and trailer tables. A full unload also frees the tile sprites
	 * and every animation; otherwise animation 0 stays loaded through bit 0 of the keep set.
	 */
	private static void unloadResources(boolean full) {
		hero = null;
		focusActor = null;
		if (full) {
			TileMap.instance.releaseSprites();
		}
		// One bit per animation: 130 animations need 130 / 64 + 1 = 3 longs.
		long[] used = new long[animationCount / 64 + 1];
		if (!full) {
			used[0] |= 1;
		}
		releaseUnused(used);
		if (actors != null) {
			for (int i = actors.length - 1; i >= 0; i--) {
				actors[i] = null;
			}
			actors = null;
		}
		ActorRegistry.scripts = null;
		ActorRegistry.scriptOffsets = null;
		ActorRegistry.dialogTexts = null;
		texts = null;
		trailerDurations = null;
		trailerActorCounts = null;
		trailerActorIds = null;
		trailerFrames = null;
		trailerActor = null;
	}

	private static void quitGame() {
		TileMap.releaseBuffers();
		running = false;
		midlet.notifyDestroyed();
	}

	/**
	 * The first switch frees or resets what the old state used, the second prepares targetState,
	 * and gameState is assigned only at the end, so code in the second switch still sees the old
	 * state. stateFrames restarts at 0, and calling it for the current state runs both parts
	 * again.
	 */
	public static void changeState(final byte targetState) {
		stateFrames = 0;
		switch (gameState) {
		case 0:
			logoImage1 = null;
			logoImage2 = null;
			logoImage3 = null;
			currentImage = null;
			break;
		case 1:
			clearDialogImage();
			break;
		case 3:
			KeyState.reset();
			break;
		case 4:
			loadPhase = 0;
			dialogBoxRect = null;
			break;
		case 6:
			trailerActorsCount = 0;
			trailerIndex = -1;
			trailerFrame = -1;
			// The trailer actor, which must be set while in this state, gets flag 128 so
			// updateVisible treats it as removed, and loses flags 8 and 16.
			trailerActor.setFlag(128);
			trailerActor.clearFlag(8);
			trailerActor.clearFlag(16);
			trailerActor = null;
			if (hero.scriptId >= 0) {
				hero.setState((short) 0);
			}
			break;
		case 8:
			if (dialogActor != null) {
				dialogActor = null;
			}
			dialogText = null;
			dialogSegCount = 0;
			dialogSigns = null;
			GraphicsUtil.animStep = 1;
			dialogReady = false;
			break;
		case 12:
			selectTitle = null;
			selectOptions = null;
			dialogBoxRect = null;
			GraphicsUtil.animStep = 0;
			dialogReady = false;
			break;
		}
		switch (targetState) {
		case 0:
			logoImage1 = GraphicsUtil.loadImage("logo_1");
			logoImage2 = GraphicsUtil.loadImage("logo_2");
			logoImage3 = GraphicsUtil.loadImage("logo_3");
			break;
		case 1: {
			// Returning to the title forgets the current stage and all saved stage states and
			// unloads actors; the cursor starts on continue if a save slot is in use.
			currentStage = -1;
			previousStage = -1;
			extraData.clear();
			KeyState.reset();
			unloadResources(false);
			menuIndex = ItemStore.slotUsed ? (byte) 1 : (byte) 0;
			currentImage = GraphicsUtil.loadImage("fengmian");
			break;
		}
		case 2:
			// Progress 0 and phase -1, so the first animation step pre-increments to index 0.
			loadProgress = 0;
			loadPhase = -1;
			new LoadThread().start();
			break;
		case 3:
			KeyState.reset();
			break;
		case 4:
			loadPhase = 0;

			// Death box 110 wide and 56 high, or 74 when Level.initFlag is positive, centred: x =
			// 120 - 55 = 65, y = 160 - 28 = 132.
			dialogBoxRect = new short[4];
			dialogBoxRect[2] = 110;
			dialogBoxRect[3] = (short) (56 + (Level.initFlag > 0 ? 18 : 0));
			dialogBoxRect[0] = (short) (120 - (dialogBoxRect[2] >> 1));
			dialogBoxRect[1] = (short) (160 - (dialogBoxRect[3] >> 1));
			break;
		// trailerIndex must already be set. All actors lose their scripts, then each trailer actor
		// found gets its script index, flags 8 and 16 and its first step; ids with no actor are
		// printed and skipped.
		case 6: {
			trailerActorsCount = 0;
			Actor actor = null;
			for (short i = 0; i < actors.length; i++) {
				if ((actor = actors[i]) != null) {
					actor.scriptId = -1;
				}
			}
			hero.scriptId = -1;
			trailerFrame = 0;
			trailerTimer = 0;
			for (int i = 0; i < trailerActorCounts[trailerIndex]; i++) {
				short id;
				if ((actor = getActor(id = trailerActorIds[trailerIndex][i])) == null) {
					System.out.println(new StringBuffer().append(
							"InitCurrentTrailer():actor=null, actorID=").append(
							id).toString());
				} else {
					trailerActorIdList[trailerActorsCount++] = id;
					actor.setFlag(8);
					actor.setFlag(16);
					actor.scriptId = i;
					actor.scriptStep = 0;
					actor.updateScript();
				}
			}
			break;
		}
		case 8:
			// Callers set dialogActorId, dialogIndex and dialogMode first. The sign table holds
			// triples, so its length / 3 is the segment count, and an idle-unit speaker turns to
			// face the hero.
			dialogActor = getActor(dialogActorId);
			dialogText = ActorRegistry.dialogTexts[dialogIndex];
			dialogSigns = ActorRegistry.dialogSigns[dialogIndex];
			dialogSegCount = dialogSigns.length / 3;
			if (ActorRegistry.activeActor instanceof IdleUnit) {
				ActorRegistry.activeActor.setDirection(ActorRegistry.activeActor
						.directionTo(hero));
			}
			if (!hero.hasFlag(512)) {
				hero.setState((short) 0);
			}
			dialogFirst = 0;
			dialogLast = dialogText.length();
			dialogColor = 2820724;
			switch (dialogMode) {
			case 0:
				dialogBoxRect = null;
				dialogBoxRect = layoutDialog(dialogActor, dialogText);
				break;
			case 1:
				dialogBoxRect = null;
				dialogBoxRect = new short[] { 10, 136, 220, 48 };
				break;
			case 2:
				dialogBoxRect = null;
				break;
			case 3: {
				dialogBoxRect = null;
				dialogAlpha = 0;
				dialogFadeState = 0;
				dialogBoxRect = new short[] { 10, 136, 220, 48 };
				break;
			}
			case 4: {
				// The mode 4 box is twice the text width, centred on x 120: 10 characters with
				// asciiWidth 6 give w 60, x 60 and width 120.
				short w = (short) (dialogText.length() * TextRenderer.asciiWidth);

				GraphicsUtil.animStep = 0;
				dialogStep = 0;
				dialogBoxRect = new short[] { (short) (120 - w),
						80, (short) (w << 1),
						(short) (TextRenderer.fontHeight + 4) };
				break;
			}
			}
			break;
		case 9: {
			// The pan starts from the screen centre in world coordinates; speed defaults to 5, and
			// frames = distance / speed, so 100 pixels at 5 take 20 frames and a remainder under
			// one step is dropped.
			moveStartX = cameraX + 120;
			moveStartY = cameraY + 160;
			int angle = GraphicsUtil.angleOf(targetX - moveStartX, targetY
					- moveStartY);

			if (moveSpeed <= 0)
				moveSpeed = 5;
			moveDx = GraphicsUtil.cosScaled(moveSpeed, angle);
			moveDy = GraphicsUtil.sinScaled(moveSpeed, angle);
			moveFrames = GraphicsUtil.approxDistance(Math.abs(moveStartX
					- targetX), Math.abs(moveStartY - targetY))
					/ moveSpeed;
			break;
		}
		case 10:
			menuPage = 0;
			menuCursor = 0;
			break;
		case 11:
			stateFrames = 0;
			break;
		case 12: {
			selectTitle = ActorRegistry.selectTitles[selectSlot];
			selectOptions = ActorRegistry.selectOptions[selectSlot];
			dialogFirst = 0;
			dialogLast = selectTitle.length();
			selectIndex = 0;
			KeyState.reset();

			// One row per option plus the title, fontHeight + 3 each, plus 8: 3 options with a
			// 12-pixel font give 4 x 15 + 8 = 68; width is the title's width.
			short dlg_h = (short) ((selectOptions.length + 1)
					* (TextRenderer.fontHeight + 3) + 8);

			short dlg_w = TextRenderer.stringWidth(selectTitle);
			dialogBoxRect = new short[] {
					(short) (120 - (dlg_w >> 1)), (short) (160 - (dlg_h >> 1)),
					dlg_w, dlg_h };

			GraphicsUtil.animStep = 0;
			dialogReady = false;
			break;
		}
		case 16:
			SplashScreen.loadMoreGame();
			showMoreGame = true;
			break;
		}

		lastState = gameState;
		gameState = targetState;
	}

	private static void clearDialogImage() {
		currentImage = null;
		subState = -1;
	}

	/**
	 * Shows the percentage, a loading label and progress % 4 dots, so the dots cycle as steps
	 * complete.
	 */
	private static void drawLoading(Graphics g) {
		fillScreen(g, 0);
		g.drawString(new StringBuffer().append(loadProgress).append("%").toString(), 120, 160, 33);
		TextRenderer.drawString(g, "载入中", 240 - 7 * TextRenderer.asciiWidth, 320,
				40, 16777215);
		for (int i = 0; i < loadProgress % 4; i++) {
			TextRenderer.drawString(g, ".", 240 - 7 * TextRenderer.asciiWidth + i * 6, 320,
					36, 16777215);
		}
		TextRenderer.drawString(g, new StringBuffer().append(loadProgress).append("%").toString(), 240, 320, 40, 16777215);
	}

	/**
	 * Potion counts sum item slots 0-3 and 4-7; each bar is cut to value / max of its image width,
	 * so an 80-pixel bar at 30 of 120 life draws 20 pixels, and the max values must not be 0.
	 */
	private static void drawHud(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.drawImage(uiImage, 120, 320, 33);
		int hpPotions = 0;
		int mpPotions = 0;
		for (byte i = 0; i < 8; i++) {
			if (i < 4) {
				hpPotions += hero.getItemCount(i);
			} else {
				mpPotions += hero.getItemCount(i);
			}
		}

		int hpWidth = uiImageHp.getWidth() * hero.values[0] / hero.values[1];
		int mpWidth = uiImageMp.getWidth() * hero.values[2] / hero.values[3];
		int expWidth = uiImageExp.getWidth() * hero.values[15]
				/ hero.values[11];
		g.drawRegion(uiImageHp, 0, 0, hpWidth, uiImageHp.getHeight(), 0, 27,
				304, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(uiImageMp, 0, 0, mpWidth, uiImageMp.getHeight(), 0, 134,
				304, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(uiImageExp, 0, 0, expWidth, uiImageExp.getHeight(), 0, 34,
				314, Graphics.TOP | Graphics.LEFT);
		short[] hpCountRect = new short[] { 173, 282, 10, 10 };
		short[] mpCountRect = new short[] { 203, 282, 10, 10 };
		GraphicsUtil.drawDigits(g, String.valueOf(hpPotions), hpCountRect, 20,
				(byte) 3);
		GraphicsUtil.drawDigits(g, String.valueOf(mpPotions), mpCountRect, 20,
				(byte) 3);
	}

	/**
	 * Sizes and places the mode-0 bubble above the speaker. Type-0 signs (line breaks) and type-1
	 * signs (16-pixel icons) are counted; text with no breaks that fits 120 pixels gets one
	 * 18-pixel line, otherwise a fixed 124x36 box. Five wide characters at 12 pixels give 64x18.
	 * Elements 4 and 5 hold the speaker's screen x and a point 40 pixels above it.
	 */
	private static short[] layoutDialog(Actor speaker, String text) {
		short anchorX = (short) (speaker.attributes[8] - cameraX);
		short anchorY = (short) (speaker.attributes[9] - cameraY);

		// each sign is a triple: text position, type, value
		int signCount = 0;
		int pos1 = 1;
		for (int i = 0; i < dialogSegCount; i++) {
			if (dialogSigns[pos1] == 0) {
				signCount++;
			}
			pos1 += 3;
		}
		dialogIconCount = 0;
		pos1 = 1;
		for (int i = 0; i < dialogSegCount; i++) {
			if (dialogSigns[pos1] == 1) {
				dialogIconCount++;
			}
			pos1 += 3;
		}

		short boxW;
		int boxH;
		if (signCount <= 0
				&& text.length() * TextRenderer.wideWidth + (dialogIconCount << 4) <= 120) {
			boxW = (short) (text.length() * TextRenderer.wideWidth
					+ (dialogIconCount << 4) + 4);
			boxH = 18;
		} else {
			boxW = 124;
			boxH = 36;
		}

		short x = (short) (anchorX - (boxW >> 1) - 2);
		short y = (short) (anchorY - boxH - 50);

		byte border = 6;
		// Clamps x to 6..240 - boxW - 12 and y to 6..320 - boxH - 12.
		x = (short) (x > border ? (x > 240 - boxW - 2 * border ? 240 - boxW
				- 2 * border : x) : border);
		y = (short) (y > border ? (y > 320 - boxH - 2 * border ? 320 - boxH
				- 2 * border : y) : border);

		GraphicsUtil.animStep = 1;

		return new short[] { x, y, boxW, (short) boxH, anchorX,
				(short) (anchorY - 50 + 10) };
	}

	/**
	 * Draws from dialogFirst up to dialogLast, one character at a time. At each index it applies
	 * the signs placed there: 0 breaks the line, 1 draws a 16-pixel icon, 2 takes a palette
	 * colour, 3 restores the default colour. On the second line break dialogLast is cut back to
	 * that index, ending the page; savedColor keeps the colour in use for the next page.
	 */
	private static void drawDialog(Graphics g, int style, short[] rect) {
		int x = rect[0];
		int y = rect[1] + dialogLineOffset;
		int lineCount = 0;
		byte optCount = 0;
		g.setColor(dialogColor);
		for (int i = dialogFirst; i <= dialogLast; i++) {
			boolean rc = false;
			int signTypeIndex = 0;
			for (int j = 0; j < dialogSegCount && optCount <= dialogIconCount; j++) {
				if (i == dialogSigns[signTypeIndex]) {
					switch (dialogSigns[signTypeIndex + 1]) {
					case 0:
						rc = true;
						break;
					case 1: {
						// Icon frames are stored 1-based.
						byte frame = (byte) (dialogSigns[signTypeIndex + 2] - 1);
						if (x + 16 > rect[0] + rect[2] - 2) {
							lineCount++;
							x = rect[0] + 2;
							y += TextRenderer.fontHeight + 4;
							if (lineCount >= 2) {
								dialogLast = i;
								break;
							}
						}
						byte slot = optCount;
						optCount++;
						// Only the first five icons have frame states to draw with; later ones
						// still take up space.
						if (slot < 5) {
							SpriteSheet.animations[iconAnimId].draw(g, frame,
									iconFrameStates[slot], (short) (x + 8),
									(short) (y + 8), false);
						}
						x += 16;
						break;
					}
					case 2: {
						short index = dialogSigns[signTypeIndex + 2];
						g.setColor(GraphicsUtil.palette[index]);
						break;
					}
					case 3: {
						g.setColor(2820724);
						break;
					}
					default:
						System.out
								.println(new StringBuffer()
										.append(
												"matchDialogSign():no match the dialog text sign = ")
										.append(dialogSigns[j + 1])
										.toString());
						continue;
					}
				}
				signTypeIndex += 3;
			}
			if (i < dialogLast) {
				char c = dialogText.charAt(i);
				if (rc || x + TextRenderer.charWidth(c) > rect[0] + rect[2]) {
					lineCount++;
					x = rect[0];
					y += 18;
					if (lineCount >= 2) {
						dialogLast = i;
						continue;
					}
				}
				int txt_color = g.getColor();
				if (dialogMode == 3) {
					txt_color = dialogAlpha << 24 | txt_color & 0xffffff;
				}
				TextRenderer.drawString(g, String.valueOf(c), x, y, 20, txt_color);
				x += c < 127 ? TextRenderer.asciiWidth : TextRenderer.wideWidth;
				// Reaching the last character sets dialogLast to the full length, which the key
				// handlers read as the text being complete.
				if (i == dialogText.length() - 1) {
					dialogLast = dialogText.length();
				}
			}
		}
		savedColor = g.getColor();
	}

	/**
	 * Id 0 is the hero and other ids index actors; negative ids give null quietly, and missing or
	 * out-of-range ones are logged and give null.
	 */
	public static final Actor getActor(int id) {
		if (id < 0) {
			return null;
		}
		Actor actor = null;
		if (id == 0) {
			actor = hero;
		} else if (id < actors.length) {
			actor = actors[id];
		}
		if (actor == null) {
			ErrorLog.log(new StringBuffer().append(
					"runScript()->getObject(): 角色没有创建,请检测是否为全局激活！actorID=")
					.append(id).toString());
		}
		return actor;
	}

	/**
	 * Reads c.bin in file order: stage count, one more offset than stages into l.bin, effect ids,
	 * array sizes, each stage's animation list and the class table. Two unnamed shorts are skipped.
	 * A read error leaves the later tables unset.
	 */
	private static void loadHeader() {
		DataInputStream dis = null;
		try {
			dis = GraphicsUtil.openResource("c.bin");
			stageCount = dis.readByte();
			stageOffsets = new int[stageCount + 1];
			for (int i = 0; i < stageOffsets.length; i++) {
				stageOffsets[i] = dis.readInt();
			}
			iconAnimId = dis.readShort();
			dis.readShort();
			dis.readShort();
			fxId = dis.readShort();
			iconFrameStates = new short[5][2];

			animationCount = dis.readShort();
			SpriteSheet.animations = new SpriteSheet[animationCount];
			spriteTotal = dis.readShort();
			TileMap.sprites = new Sprite[spriteTotal];
			motionCount = dis.readShort();
			SpriteSheet.motions = new Sprite[motionCount];
			stageAnimIds = new short[stageCount][];
			for (int i = 0; i < stageCount; i++) {
				stageAnimIds[i] = new short[dis.readShort()];
				for (int j = 0; j < stageAnimIds[i].length; j++) {
					stageAnimIds[i][j] = dis.readShort();
				}
			}
			classCount = dis.readByte();
			classIds = new short[classCount];
			classTypes = new short[classCount];
			classFlags = new byte[classCount];
			classKinds = new byte[classCount];
			classExtra = new byte[classCount];
			for (int i = 0; i < classCount; i++) {
				classIds[i] = dis.readShort();
				classTypes[i] = dis.readShort();
				classFlags[i] = dis.readByte();
				classKinds[i] = dis.readByte();
				classExtra[i] = dis.readByte();
			}
			dis.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Texts from block 0 of n.bin are loaded now; loadStage replaces them with the block for
		// the stage's id.
		loadTexts(0);

		StageDataLoader.loadData();
	}

	/**
	 * Does one loading step per call, chosen by loadProgress, and returns the value before
	 * incrementing it. 0 frees unneeded animations and scripts, 5 loads the tile map, 10 the
	 * scripts, 15 onward one missing animation per step, 99 reads the stage record and spawns
	 * actors; other values only count. With 30 animations, indices 0-29 load at 15-44, progress
	 * jumps to 96 at 45, and at 100 paint calls restoreState.
	 */
	private static int runLoadStep() {
		if (loadProgress == 0) {
			byte stage = currentStage;
			long[] used = new long[animationCount / 64 + 1];
			for (int i = stageAnimIds[stage].length - 1; i >= 0; i--) {
				short aid = stageAnimIds[stage][i];
				// Sets the bit for animation aid: 70 lands in used[1], bit 6.
				used[aid / 64] |= 1L << aid % 64;
			}
			// Animation 0 is kept whatever the stage, as in unloadResources(false), and so is the
			// hero leader's animation.
			used[0] |= 1L;
			if (hero != null && hero.leader != null) {
				short aid = hero.leader.attributes[6];
				used[aid / 64] |= 1L << aid % 64;
			}
			releaseUnused(used);
			ActorRegistry.scripts = null;
			ActorRegistry.scriptOffsets = null;
			ActorRegistry.dialogTexts = null;
			actorScanIndex = -1;
			System.gc();
		} else if (loadProgress == 5) {
			TileMap.instance.loadStage(currentStage);
			System.gc();
		} else if (loadProgress == 10) {
			ActorRegistry.loadScripts(currentStage);
		} else if (loadProgress >= 15 && loadProgress <= 95) {
			if (++loadPhase < stageAnimIds[currentStage].length) {
				short aid = stageAnimIds[currentStage][loadPhase];
				if (SpriteSheet.animations[aid] == null) {
					DataInputStream dis = null;
					try {
						dis = GraphicsUtil.openResource(new StringBuffer()
								.append("ani/").append(aid).append("a.bin")
								.toString());
						SpriteSheet.animations[aid] = SpriteSheet.read(dis);
						dis.close();
						// The new sheet's motions are loaded unless already present.
						short[] t = SpriteSheet.animations[aid].motionIds;
						for (byte i = 0; i < t.length; i++) {
							if (SpriteSheet.motions[t[i]] == null) {
								loadMotion(t[i]);
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					System.gc();
				}
				// Holds progress at 95 while animations remain, however many there are, so the
				// list finishes before step 99.
				loadProgress = (loadProgress == 95) ? 94 : loadProgress;
			} else {
				loadProgress = 95;
			}
		} else if (loadProgress == 99) {
			loadStage(currentStage);
		}
		return loadProgress++;
	}

	/**
	 * Reads the stage's record from l.bin: ids and flags, then an offset table with one more entry
	 * than actors; each record's length in shorts is the difference of neighbouring offsets / 2,
	 * so offsets 0 and 40 give 20 shorts. Trailers and texts follow, then the actors are spawned.
	 */
	private static void loadStage(int stage) {
		actorInfos = null;
		DataInputStream dis = null;
		try {
			dis = GraphicsUtil.openResource("l.bin");
			dis.skip(stageOffsets[stage]);
			stageId = dis.readShort();
			dis.readShort();
			mapFlags = dis.readInt();
			dis.readShort();
			initialActorCount = dis.readShort();
			int[] baseInfoIndex = new int[initialActorCount + 1];
			for (int i = 0; i < baseInfoIndex.length; i++) {
				baseInfoIndex[i] = dis.readInt();
			}
			actorInfos = new short[initialActorCount][];
			for (int i = 0; i < actorInfos.length; i++) {
				actorInfos[i] = new short[(baseInfoIndex[i + 1] - baseInfoIndex[i]) >> 1];
				for (int j = 0; j < actorInfos[i].length; j++) {
					actorInfos[i][j] = dis.readShort();
				}
			}
			readTrailers(dis);
			loadTexts(stageId);
			dis.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		spawnStageActors();
	}

	public static boolean hasFlag(byte mask) {
		if ((mapFlags & mask) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Creates the actor array with 50 run-time slots. Record 0 must be of class type 0, the hero;
	 * an existing hero keeps its attributes and only takes the record's class and animation ids.
	 * Records marked by classKinds set stage data instead of actors; other records get an actor
	 * only if bit 2 of element 2 is set.
	 */
	private static void spawnStageActors() {
		nextActorIndex = initialActorCount;
		actors = new Actor[initialActorCount + 50];
		short[] s = actorInfos[0];

		if (classTypes[s[0]] != 0) {
			ErrorLog.log("HERO_ACTOR_ID != DEF_HERO_ACTOR_ID");
		} else {
			heroInfo = s;
			if (hero != null) {
				if (hero.attributes == null) {
					hero.attributes = heroInfo;
				} else {
					hero.attributes[6] = s[6];
					hero.attributes[0] = s[0];
				}
			}
		}
		auxActorId = -1;
		dropTemplateId = -1;
		exitActorId = -1;
		for (short i = 0; i < initialActorCount; i++) {
			s = actorInfos[i];

			if ((classKinds[s[0]] & 8) == 8) {
				// The stage-config record gives the level bonus [18], the focus actor [17],
				// auxActorId [1], an image under sm/ [16] and the ambient effect [15], which
				// replaces the previous one.
				bonus = (byte) s[18];
				stageActorIndex = s[17];
				auxActorId = (byte) s[1];
				GraphicsUtil.loadImage(new StringBuffer().append("sm/").append(s[16]).toString());
				AmbientEffects.disable(ambientId);
				AmbientEffects.enable(ambientId = (byte) s[15]);
			} else if ((classKinds[s[0]] & 32) == 32) {
				exitActorId = (byte) s[6];
			} else if ((classKinds[s[0]] & 64) == 64) {
				dropTemplateId = (byte) s[1];
			} else if ((s[2] & 2) == 2) {
				actors[i] = createActor(s[0]);
				if (actors[i] != null) {
					actors[i].bind(actorInfos[i]);
				}
			}
		}
	}

	/**
	 * Keeps the animations whose bits are set and frees the rest; a motion is freed only when no
	 * kept animation marks it, so a motion shared with a kept animation stays.
	 */
	private static final void releaseUnused(long[] keepSet) {
		long[] temp = new long[motionCount / 64 + 1];
		for (int i = 0; i < animationCount; i++) {
			if ((keepSet[i / 64] & 1L << i % 64) != 0) {

				if (SpriteSheet.animations[i] != null) {
					SpriteSheet.animations[i].markUsed(temp);
				}
			} else if (SpriteSheet.animations[i] != null) {

				SpriteSheet.animations[i].release();
				SpriteSheet.animations[i] = null;
			}
		}
		for (int i = 0; i < motionCount; i++) {
			if (SpriteSheet.motions[i] != null
					&& (temp[i / 64] & 1L << i % 64) == 0) {

				SpriteSheet.motions[i].release();
				SpriteSheet.motions[i] = null;
			}
		}
	}

	/**
	 * Loads one motion; a read failure leaves the slot empty without a log.
	 */
	private static void loadMotion(short id) {
		if (SpriteSheet.motions[id] == null) {
			DataInputStream dis = null;
			try {
				dis = GraphicsUtil.openResource(new StringBuffer().append("ani/")
						.append(id).append("m.bin").toString());
				SpriteSheet.motions[id] = Sprite.read(dis);
				dis.close();
			} catch (Exception ex) {
				return;
			}
		}
	}

	public static void updateFocus() {
		if (focusActor != null) {
			clampCamera(focusActor.attributes[8], focusActor.attributes[9]);
		}
	}

	/**
	 * The map is marked for a full redraw only when the focus actually changes.
	 */
	public static void setFocus(Actor actor) {
		if (actor != null && actor != focusActor) {
			TileMap.markRedraw();
		}
		focusActor = actor;
	}

	/**
	 * Takes the point to centre on and clamps it so the 240x320 view stays on the map: x in
	 * 120..width - 120, y in 160..height - 160, or half the size on an axis of at most 120 pixels.
	 * On a 480-wide map x 50 gives cameraX 0 and x 400 gives 360 - 120 = 240.
	 */
	private static void clampCamera(int x, int y) {
		if (y < 120 + 40) {
			y = 160;
		} else if (y > TileMap.getPixelHeight() - (160)) {
			y = TileMap.getPixelHeight() - (160);
		}
		if (x < 120) {
			x = 120;
		} else if (x > TileMap.getPixelWidth() - 120) {
			x = TileMap.getPixelWidth() - 120;
		}
		if (TileMap.getPixelWidth() <= 120) {
			x = (TileMap.getPixelWidth() >> 1);
		}
		if (TileMap.getPixelHeight() <= 120) {
			y = (TileMap.getPixelHeight() >> 1);
		}
		cameraX = x - 120;
		cameraY = y - 160;
		viewRect[0] = (short) (x - 120);
		viewRect[1] = (short) (y - 160);
		viewRect[2] = (short) (x + 120);
		viewRect[3] = (short) (y + 160);
		wideViewRect[0] = (short) (x - 2 * 120);
		wideViewRect[1] = (short) (y - 2 * 160);
		wideViewRect[2] = (short) (x + 2 * 120);
		wideViewRect[3] = (short) (y + 2 * 160);
	}

	/**
	 * Per trailer: a duration short, an actor count byte, then per actor its id, a frame count and
	 * 9 bytes per frame. The running trailer is reset.
	 */
	private static void readTrailers(DataInputStream dis) throws IOException {
		trailerDurations = new short[trailerCount = dis.readByte()];
		trailerActorCounts = new byte[trailerCount];
		trailerActorIds = new short[trailerCount][];
		trailerFrames = new byte[trailerCount][][];
		for (int i = 0; i < trailerCount; i++) {
			trailerDurations[i] = dis.readShort();
			byte actorCount = dis.readByte();
			trailerActorCounts[i] = actorCount;
			trailerActorIds[i] = new short[actorCount];
			trailerFrames[i] = new byte[actorCount][];
			for (int j = 0; j < actorCount; j++) {
				trailerActorIds[i][j] = dis.readShort();
				int frameCount = dis.readByte();
				int frameSize = frameCount * 9;
				trailerFrames[i][j] = new byte[frameSize];
				dis.readFully(trailerFrames[i][j]);
			}
		}
		trailerIndex = -1;
		trailerFrame = -1;
		trailerActor = null;
	}

	/**
	 * Returns the first trailer that lists the actor id, or -1.
	 */
	public static int findTrailer(int id) {
		for (int i = 0; i < trailerCount; i++) {
			for (int j = 0; j < trailerActorCounts[i]; j++) {
				if (trailerActorIds[i][j] == id)
					return i;
			}
		}
		return -1;
	}

	/**
	 * n.bin starts with a block count and count + 1 offsets; the offsets count from the end of
	 * that table, since skip runs after reading it. A block is a string count followed by UTF
	 * strings, and a negative id reads the block right after the table.
	 */
	private static void loadTexts(int stageId) {
		DataInputStream dis = null;
		try {
			dis = GraphicsUtil.openResource("n.bin");
			int[] offsets = new int[dis.readShort() + 1];
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = dis.readInt();
			}
			if (stageId >= 0) {
				dis.skip(offsets[stageId]);
			}
			texts = new String[dis.readShort()];
			for (int i = 0; i < texts.length; i++) {
				texts[i] = dis.readUTF();
			}
			dis.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Joins a signed high byte and an unsigned low byte: hi 1 and lo (byte) 0xFF give 0x01FF =
	 * 511.
	 */
	public static short tileCoord(byte hi, byte lo) {
		return (short) (hi << 8 | lo & 0xff);
	}

	/**
	 * Bit 2 of mode plays animations and bit 1 runs update logic; play passes 3, other states 2.
	 * Actors on a running trailer run their trailer script instead. When an update switches to the
	 * script state, the scan stops and the next call resumes at that same actor.
	 */
	public static void updateActors(byte mode) {
		Actor obj = null;
		boolean hasTrailer = trailerFrame >= 0 && trailerIndex >= 0;
		for (int i = actorScanIndex >= 0 ? actorScanIndex : 0; i < visibleCount; i++) {
			if ((obj = actors[visibleIndices[i]]) == null) {
				continue;
			}
			if ((mode & 2) != 0) {
				obj.playAnim();
			}
			if (hasTrailer && obj.scriptId >= 0) {
				obj.updateScript();
			} else if (obj.hasFlag(8)) {
				if ((mode & 1) != 0) {
					obj.update();
					// a script state was entered; resume from this actor next time
					if (7 == gameState) {
						actorScanIndex = i;
						return;
					}
				}
			}
		}
		actorScanIndex = -1;
	}

	/**
	 * Writes every actor with flag 32, last slot first, into one buffer stored under the stage id;
	 * restoreState reads them back in the same order.
	 */
	public static final void saveActors(int id) {
		try {
			ByteArrayOutputStream byteArrOutputStream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(byteArrOutputStream);
			for (int i = actors.length - 1; i >= 0; i--) {
				Actor obj;
				if ((obj = actors[i]) != null && obj.hasFlag(32)) {
					obj.save(dos);
				}
			}
			byte[] data = byteArrOutputStream.toByteArray();
			extraData.put(String.valueOf(id), data);
			byteArrOutputStream.close();
			dos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Searches only the run-time slots after the stage actors; logs and returns -1 once all are
	 * taken.
	 */
	private static short findFreeSlot() {
		for (short i = initialActorCount; i < actors.length; i++) {
			if (actors[i] == null) {
				nextActorIndex = i;
				return i;
			}
		}
		ErrorLog.log("CGame():createObject():扩展人数已已经超过：50");
		return -1;
	}

	/**
	 * attributes[1] must hold the slot index, because the visibility and draw lists store that
	 * value.
	 */
	public static final boolean addActor(Actor obj) {
		short idx;
		if ((idx = findFreeSlot()) == -1) {
			return false;
		}
		actors[idx] = obj;
		obj.attributes[1] = idx;
		return true;
	}

	/**
	 * The new actor gets its own copy of the record, so binding does not change the template; if
	 * the class makes no actor the slot stays empty and null is returned.
	 */
	public static final Actor spawnActor(short[] info) {
		short idx;
		if ((idx = findFreeSlot()) == -1) {
			return null;
		}
		actors[idx] = createActor(info[0]);
		if (actors[idx] != null) {
			short[] temp = new short[info.length];
			System.arraycopy(info, 0, temp, 0, info.length);
			actors[idx].bind(temp);
			actors[idx].attributes[1] = idx;
		}
		return actors[idx];
	}

	/**
	 * Copies the source's attributes before onInit runs, then sets the clone's own slot index.
	 */
	public static final Actor cloneActor(Actor src) {
		short idx;
		if ((idx = findFreeSlot()) == -1) {
			return null;
		}
		actors[idx] = createActor(src.attributes[0]);
		if (actors[idx] != null) {
			actors[idx].attributes = new short[src.attributes.length];
			System.arraycopy(src.attributes, 0, actors[idx].attributes, 0,
					src.attributes.length);
			actors[idx].onInit();
			actors[idx].attributes[1] = idx;
		}
		return actors[idx];
	}

	/**
	 * On maps with flag 2 the hero's level is added: level 16, bonus 2, variable 54 = 1 and
	 * variable 53 = 0 give 16 + 2 + 3 + randomBelow(16 / 8 + 1). Otherwise it is randomBelow(level
	 * / 8 + 1) + bonus, and bonus alone with no hero.
	 */
	public static final int getLevelOffset() {
		if (hero == null) {
			return bonus;
		} else {
			if (hasFlag((byte) 2)) {
				short level = hero.values[12];
				level += bonus;
				level += ActorRegistry.variables[54] * 3;
				level += ActorRegistry.variables[53];
				level += GraphicsUtil.randomBelow(
						(hero.values[12] >> 3) + 1);
				return level;
			} else {
				return GraphicsUtil.randomBelow((hero.values[12] >> 3) + 1) + bonus;
			}
		}
	}

	/**
	 * Maps the class's type to an Actor subclass; types 0 (the hero record) and 8 give no actor,
	 * unknown types a plain Actor.
	 */
	private static Actor createActor(int id) {
		int type = classTypes[id];
		switch (type) {
		case 0:
			return null;
		case 8:
			return null;
		case 50:
			return new EnemyActor();
		case 51:
			return new EnemyActor();
		case 60:
			return new EnemyActor();
		case 101:
			return new StageScreen();
		case 102:
			return new StageScreen();
		case 104:
			return new StageScreen();
		case 10:
			return new IdleUnit();
		case 9:
			return new MoverUnit();
		case 20:
			return new Hero();
		case 120:
			return new HeroActor();
		default:
			return new Actor();
		}
	}

	/**
	 * Rebuilds the per-frame lists from the last slot down. Actors flagged 128 are removed from
	 * run-time slots (adjusting variable 55 for types 20 and 60 on flag-2 maps) or, for respawning
	 * stage actors, counted down and brought back at their start with effect 58. Live actors join
	 * the lists by their class type's rule.
	 */
	public static void updateVisible() {
		Actor obj = null;
		visibleCount = 0;
		drawFrontCount = 0;
		drawBackCount = 0;
		tempCount = 0;
		for (int i = actors.length - 1; i >= 0; i--) {
			if ((obj = actors[i]) == null) {
				continue;
			}
			if (obj.hasFlag(128)) {
				if (i >= initialActorCount) {
					if (hasFlag((byte) 2)) {
						switch (classTypes[obj.attributes[0]]) {
						case 20:
							ActorRegistry.variables[55]++;
							break;
						case 60:
							ActorRegistry.variables[55]--;
						}
					}
					actors[i] = null;
				} else if (obj.hasClassFlag(1)
						&& obj.attributes[18] > 0) {
					obj.counter--;
					if (obj.counter <= 0) {
						if (classTypes[obj.attributes[0]] == 60) {
							obj.setAnimation((short) 0);
							obj.setFlag(16);
							obj.setFlag(8);
							obj.clearFlag(128);
							effects.play(fxId, (short) 58,
									obj.startX,
									obj.startY, (short) 4);
						} else {
							obj.onInit();
							obj.clearFlag(128);
							obj.setFlag(16);
							obj.setFlag(8);
							obj.setState((short) 0);
							obj.setPosition(
									obj.startX,
									obj.startY);
							effects.play(fxId, (short) 58,
									obj.startX,
									obj.startY, (short) 4);
						}
					}
				}
				if (Actor.targetIndex == i) {
					Actor.targetIndex = -1;
				}
			} else {
				switch (classTypes[obj.attributes[0]]) {
				case 0:
					addVisible(obj);
					drawFrontCount = addToList(obj,
							drawFrontIndices, drawFrontCount);
					break;
				case 9:
					// Type 9 stays hidden while values[9] counts down: from 3 it is hidden for
					// three passes and listed from the fourth on, in the back list.
					if (obj.values[9]-- <= 0) {
						addVisible(obj);
						drawBackCount = addToList(obj,
								drawBackIndices, drawBackCount);
					}
					break;
				case 20:
				case 120:
					// Hero types on screen are drawn; off screen they still update with flag 4 or
					// inside wideViewRect, and stop being the target.
					if (GraphicsUtil.rectsIntersect(obj.getFrameData(),
							viewRect)) {
						addVisible(obj);
						drawFrontCount = addToList(obj,
								drawFrontIndices,
								drawFrontCount);
						break;
					}
					if (obj.hasFlag(4)
							|| GraphicsUtil.rectsIntersect(
									obj.getFrameData(),
									wideViewRect)) {
						addVisible(obj);
					}
					if (Actor.targetIndex == i) {
						Actor.targetIndex = -1;
					}
					break;
				case 50:
					if (GraphicsUtil.rectsIntersect(
							obj.getAreaRect(), viewRect)) {
						addVisible(obj);
						drawFrontCount = addToList(obj,
								drawFrontIndices,
								drawFrontCount);
					} else if (obj.hasFlag(4)) {
						addVisible(obj);
					}
					break;
				// Types 101 and 102 are updated but never put in a draw list.
				case 101:
				case 102:
					if (obj.hasFlag(4)) {
						addVisible(obj);
					} else if (GraphicsUtil.rectsIntersect(
							obj.getAreaRect(), viewRect)) {
						addVisible(obj);
					}
					break;
				default:
					if (GraphicsUtil.rectsIntersect(obj.getFrameData(),
							viewRect)) {
						addVisible(obj);
						drawFrontCount = addToList(obj,
								drawFrontIndices,
								drawFrontCount);
					} else if (obj.hasFlag(4)) {
						addVisible(obj);
					}
					break;
				}
			}
		}
	}

	/**
	 * Beyond 120 entries an actor is not updated this frame.
	 */
	private static void addVisible(Actor obj) {
		if (visibleCount < visibleIndices.length) {
			visibleIndices[visibleCount++] = obj.attributes[1];
		}
	}

	/**
	 * Only actors with flag 16 are drawn. Inserts keep the list sorted by y (attributes[9]) from
	 * largest to smallest, so drawActors, walking from the end, draws lower actors last and on
	 * top.
	 */
	private static byte addToList(Actor obj, short[] drawArray,
			byte drawArrayCount) {
		if (!obj.hasFlag(16)) {
			return drawArrayCount;
		}
		if (drawArrayCount < drawArray.length) {
			if (drawArrayCount > 0) {

				short s = (short) searchList(obj.attributes[9], drawArray,
						drawArrayCount);
				if (s != drawArrayCount) {
					for (short m = drawArrayCount; m > s; m--) {
						drawArray[m] = drawArray[m - 1];
					}
				}
				drawArray[s] = obj.attributes[1];
				drawArrayCount += 1;
			} else {
				byte slot = drawArrayCount;
				drawArrayCount += 1;
				drawArray[slot] = obj.attributes[1];
			}
		}
		return drawArrayCount;
	}

	/**
	 * Binary search over a list sorted by descending y, returning the insert position for key.
	 * With ys [200, 150, 100] and key 120 it returns 2, giving [200, 150, 120, 100]; an equal y
	 * returns that element's index, and an empty list returns -1.
	 */
	public static int searchList(short key, short[] list, byte elementCount) {
		int low = 0;
		int high = elementCount - 1;
		int middle = -1;
		while (low <= high) {
			middle = low + high >> 1;
			if (key > actors[list[middle]].attributes[9]) {
				if ((middle != 0)
						&& (key >= actors[list[middle - 1]].attributes[9])) {
					high = middle - 1;
				} else {
					return middle;
				}
			} else if (key >= actors[list[middle]].attributes[9]) {
				return middle;
			} else if ((middle == elementCount - 1)
					|| (key > actors[list[middle + 1]].attributes[9])) {
				return middle + 1;
			} else {
				low = middle + 1;
			}
		}
		return middle;
	}

	/**
	 * Adds each trailer actor that updateVisible left out, found by linear search of
	 * visibleIndices.
	 */
	private static final void addTrailerActors() {
		int i = trailerActorsCount;
		while (--i >= 0) {
			int k = 0;
			for (k = visibleCount; --k >= 0;) {
				if (trailerActorIdList[i] == visibleIndices[k]) {
					break;
				}
			}
			if (k < 0) {
				addVisible(actors[trailerActorIdList[i]]);
				drawFrontCount = addToList(actors[trailerActorIdList[i]],
						drawFrontIndices, drawFrontCount);
			}
		}
	}

	/**
	 * Both lists are drawn from the end, smallest y first, so lower actors overlap higher ones;
	 * the back list is drawn after the front list.
	 */
	private static final void drawActors(Graphics g) {
		Actor obj = null;
		for (int i = drawFrontCount - 1; i >= 0; i--) {
			obj = actors[drawFrontIndices[i]];
			obj.draw(g, obj.attributes[8] - cameraX, obj.attributes[9] - cameraY);
		}
		for (int i = drawBackCount - 1; i >= 0; i--) {
			obj = actors[drawBackIndices[i]];
			obj.draw(g, obj.attributes[8] - cameraX, obj.attributes[9] - cameraY);
		}
	}

	/**
	 * A zero duration or level keeps the current value. For a fade, step = 255 / duration (17
	 * frames give 15 per frame); from full cover it fades in, otherwise out, and the first step is
	 * applied at once.
	 */
	public static void triggerEffect(byte type, short duration, short level) {
		if (level != 0) {
			screenEffects[type][1] = level;
		}
		if (duration != 0) {
			screenEffects[type][0] = duration;
			if (type == FX_FADE) {
				fadeStep = (short) (255 / duration);
				if (fadeAlpha == 255) {
					fadeAlpha -= fadeStep;
					fadeDirection = FADE_IN;
				} else {
					fadeAlpha += fadeStep;
					fadeDirection = FADE_OUT;
				}
			}
		}
	}

	/**
	 * Stops every effect and leaves the fade uncovered and set to fade out.
	 */
	private static void resetScreenEffects() {
		for (int i = 0; i < screenEffects.length; i++) {
			clearScreenEffect(i);
		}
		fadeAlpha = 0;
		fadeStep = 0;
		fadeDirection = FADE_OUT;
		flashCount = 0;
	}

	private static void clearScreenEffect(int i) {
		screenEffects[i][0] = 0;
		screenEffects[i][1] = 0;
	}

	/**
	 * Appends after the current messages; with four already shown the count stays 4 and the newest
	 * slot, head + 3, is overwritten.
	 */
	public static void pushMessage(String message, byte msgType) {
		messageCount = messageCount >= 4 ? messageCount
				: ++messageCount;
		int slot = (messageHead + messageCount - 1) % 4;
		messageTypes[slot] = msgType;
		messageTexts[slot] = null;
		messageTexts[slot] = message;
		messageTimers[slot] = messageDuration;
	}

	/**
	 * Type 4 texts are item slot numbers shown as a potion name (below 4 life, below 8 power),
	 * rows 17 pixels apart upward from y 265; type 5 texts are right-aligned with rows 13 apart.
	 * Only the head message can expire per frame, which advances the head.
	 */
	private static void drawMessages(Graphics g) {
		int slot;
		for (int i = 0; i < messageCount; i++) {
			slot = (messageHead + i) % 4;
			if (messageTimers[slot] > 0) {
				messageTimers[slot]--;
				switch (messageTypes[slot]) {
				case 4:
					if (Integer.parseInt(messageTexts[slot]) < 4) {
						TextRenderer.drawOutlined(g, "生命药剂", 150, 265 - i * 17,
								6, 0, 16777215);
					} else if (Integer.parseInt(messageTexts[slot]) < 8) {
						TextRenderer.drawOutlined(g, "功力药剂", 150, 265 - i * 17,
								6, 0, 16777215);
					}
					TextRenderer.drawOutlined(g, "x1", 210, 265 - i * 17,
							6, 0, 16777215);
					break;
				case 5:
					TextRenderer.drawOutlined(g, messageTexts[slot], 240, 265 - i * 13,
							24, 0, 16777215);
					break;
				}
			}
		}
		if (messageTimers[messageHead] == 0
				&& messageTexts[messageHead] != null) {
			messageTexts[messageHead] = null;
			messageCount--;
			messageHead = (byte) ((++messageHead) % 4);
		}
	}

	/**
	 * Returns another actor with class flag 2 whose frame overlaps actor's frame placed at (x, y).
	 * The y-sorted front list limits the search to actors within two tiles in y: with 16-pixel
	 * tiles, y ± 32.
	 */
	public static Actor actorAt(Actor actor, short x, short y) {
		if (!actor.hasClassFlag(2)) {
			return null;
		}
		int startRect = searchList((short) (y + (TileMap.instance.tileHeight << 1)),
				drawFrontIndices, drawFrontCount);
		int endRect = searchList((short) (y - (TileMap.instance.tileHeight << 1)),
				drawFrontIndices, drawFrontCount);
		short[] rect = actor.getFrameCoords(x, y);
		for (int i = startRect; i < endRect; i++) {
			Actor obj = actors[drawFrontIndices[i]];
			if (actor != obj && obj.hasClassFlag(2)
					&& GraphicsUtil.rectsIntersect(rect, obj.getFrameData())) {
				return obj;
			}
		}
		return null;
	}

	/**
	 * Full-width box centred vertically; its height is width / 240 text lines plus two rows, or
	 * three for mode 2's buttons, so a 300-pixel label in mode 2 gives 4 font heights.
	 */
	public static void showPopup(byte type, byte option) {
		popupOption = option;
		popupText = popupLabels[option];
		popupMode = type;
		popupFrame = 0;
		int lines = TextRenderer.stringWidth(popupLabels[option]) / 240;
		popupRect[3] = (short) ((lines + (type == 2 ? 3 : 2)) * TextRenderer.fontHeight);
		popupRect[2] = 240;
		popupRect[1] = (short) (160 - popupRect[3] / 2);
		popupRect[0] = 0;
	}

	private static void closePopup() {
		popupText = null;
		popupMode = -1;
		popupOption = -1;
		KeyState.reset();
	}

	private static void drawPopup(Graphics g) {
		switch (popupMode) {
		case 0:
			GraphicsUtil.tileImageInRect(g, popupRect, -1056968771);
			GraphicsUtil.drawWrappedText(g, popupText,
					TextRenderer.halfHeight, popupRect, 17, 2820724);
			// Closes itself after 31 frames.
			if (popupFrame <= 30) {
				popupFrame++;
			}
			if (popupFrame > 30) {
				closePopup();
			}
			break;
		case 1:
			if (popupFrame <= 3) {
				GraphicsUtil.tileImageInRect(g, popupRect, -251662403);
			}
			GraphicsUtil.drawWrappedText(g, popupText,
					TextRenderer.halfHeight, popupRect, 17, 2820724);
			if (KeyState.anyPressed()) {
				closePopup();
			}
			break;
		case 2:
			if (popupFrame <= 3) {
				GraphicsUtil.tileImageInRect(g, popupRect, -251662403);
			}
			GraphicsUtil.drawWrappedText(g, popupText,
					TextRenderer.halfHeight, popupRect, 17, 2820724);
			TextRenderer.drawString(g, "取消", popupRect[0] + popupRect[2], popupRect[1]
					+ popupRect[3] - 2, 40, 2820724);
			TextRenderer.drawString(g, "确定", popupRect[0], popupRect[1] + popupRect[3]
					- 2, 36, 2820724);
			// Confirm deletes the current slot's save when the popup asked about it; either key
			// returns the title to its main menu.
			if (KeyState.isPressed(4096)) {
				if (popupOption == 0) {
					ItemStore.deleteSave(ItemStore.currentSlot);
					subState = -1;
				}
				closePopup();
			}
			if (KeyState.isPressed(8192)) {
				if (popupOption == 0) {
					subState = -1;
				}
				closePopup();
			}
			// Key state is reset every frame while this popup shows.
			KeyState.reset();
			break;
		}
	}

	/**
	 * Title at the top, a line under it, and one centred row per option, fontHeight + 3 apart; the
	 * chosen option is red.
	 */
	private static void drawSelect(Graphics g, short[] rect) {
		TextRenderer.drawString(g, selectTitle, rect[0], rect[1] + 4, 20, 0);
		g.setColor(2820724);
		g.drawLine(rect[0] + 6, rect[1] + TextRenderer.wideWidth + 4,
				rect[0] + rect[2] - 6, rect[1] + TextRenderer.wideWidth + 4);
		for (int i = 0; i < selectOptions.length; i++) {
			if (selectIndex == i) {
				TextRenderer.drawString(g, selectOptions[i], rect[0] + (rect[2] >> 1),
						rect[1] + 9 + (TextRenderer.fontHeight + 3) * (i + 1),
						17, 16711680);
			} else {
				TextRenderer.drawString(g, selectOptions[i], rect[0] + (rect[2] >> 1),
						rect[1] + 9 + (TextRenderer.fontHeight + 3) * (i + 1),
						17, 2820724);
			}
		}
	}

	/**
	 * Package-level access to the loading progress and to one loading step.
	 */
	static short getLoadProgress() {
		return loadProgress;
	}

	static int loadStep() {
		return runLoadStep();
	}
}
