/*
 * Runs the game's frame loop and holds almost all shared game state as static fields that other
 * classes read and write. A dedicated thread calls repaint and serviceRepaints at most once every
 * 66 ms. Each paint measures the frame time, lets Game.tick do the frame's logic and drawing
 * through gfx, then ages the key states that keyPressed and keyReleased set. The static
 * initializer builds the fixed car, track, part, objective and bonus tables that the menu painters
 * index. drawTrack, called from updateRace, projects six road rows ahead of the camera and paints
 * road and walls near to far while shrinking a visible window, then paints tunnels, scenery and
 * car sprites far to near inside each row's clip; the remaining methods paint menu, HUD and result
 * screens and count stars and unlocks from lockState, starRows and objectivesDone.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
	extends Canvas
	implements Runnable
{
	static final int idsD[] = {18, 29, 372};
	static final int idsE[] = {12, 17};
	static final int idsF[] = {4, 8, 6, 5, 9, 10};
	static final int idsG[] = {291, 3};
	static final int idsH[] = {411, 412, 413, 414, 415, 416, 417, 418, 420, 421, 424, 425, 423, 422, 426};
	/**
	 * Thirty-one ascending values: 0, 8000, then steps of 20000 from 20000 up to 300000, then
	 * steps of 50000 up to 1000000.
	 */
	static final int scoreLevels[] = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000,
			240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000,
			800000, 850000, 900000, 950000, 1000000};
	/**
	 * While suspended is set, run skips repainting and paint does no frame work.
	 */
	static boolean paused;
	static int sleepCount;
	static Graphics gfx;
	private static long frameStart;
	/**
	 * Snapshot of keyStates taken in paint just before each aging step, so a value of 1 here means
	 * the key had just gone down when the snapshot was taken.
	 */
	static byte prevKeyStates[];
	/**
	 * One entry per mapped key: 0 is up, a positive value counts paints while held (up to 126),
	 * and a negative value marks a release that paint clears on the next frame.
	 */
	static byte keyStates[];
	static byte keyBuffer[];
	static boolean suspended;
	static long nowTime;
	private static boolean running;
	static int frames;
	/**
	 * Milliseconds since the previous paint, capped at 819.
	 */
	static int frameDelta;
	private static long lastNow;
	/**
	 * Sum of capped frame times; blinking elements test (elapsed & 0x1ff) <= 255, which shows them
	 * for 256 ms of every 512 ms.
	 */
	static long elapsed;
	public static Engine engine;
	private long lastPaintTime;
	/**
	 * A negative value ends the loop in run.
	 */
	static int gameState;
	/**
	 * Set to -1 by the constructor; nextEventIndex treats 63 as a request to keep the current
	 * event.
	 */
	static int pendingState;
	static int stateArg;
	static int fromState;
	static byte lastKey;
	static boolean redraw;
	/**
	 * Set by resetTimer and moved into wasReset by the next paint, so wasReset is true for exactly
	 * one tick after a reset.
	 */
	private static boolean needReset;
	static boolean wasReset;
	/**
	 * Copied from fullRedrawRequested at the end of each paint, so a request made during a tick
	 * takes effect on the following tick and lasts one tick.
	 */
	static boolean fullRedraw;
	static boolean fullRedrawRequested;
	static int frameStep;
	static Graphics bufGfx;
	static Image buffer;
	static Graphics scratchGfx;
	static int bufferWidth;
	static int bufferHeight;
	static boolean bufferReady;
	static Sprite titleSprite;
	static Sprite menuSprite;
	static Sprite iconSprite;
	static Sprite arrowSprite;
	static Sprite frameSprite;
	static Sprite buttonSprite;
	static Sprite logoSprite;
	static Sprite carPreview;
	static byte saveData[];
	static boolean dataLoaded;
	static int menuIndex;
	static int menuCount;
	/**
	 * Indexed by menuDepth, as is menuDirty; drawLevelSelect repaints its static parts only while
	 * the flag for the current depth is set or fullRedraw is on, then clears the flag.
	 */
	static int menuCursor[];
	static boolean menuScrolling;
	static boolean menuLocked;
	static int menuOffset;
	static boolean menuDirty[];
	static int menuItems[];
	static int menuDepth;
	static int menuSize;
	/**
	 * Slots used here: 0 picks the bonusTable badge, 1 the group, 2 the event, 4 the car on the
	 * result screen (negative reads as 0), and drawLevelSelect writes 6 and 7 with the chosen
	 * track and part.
	 */
	static byte selection[];
	static byte choice;
	static int raceMode;
	static int raceResults[];
	static boolean raceWon;
	static boolean raceOver;
	static int trackOrder[];
	static String playerName;
	static String inputName;
	static int inputCursor;
	static int inputLength;
	static int inputChar;
	static boolean useOverride;
	static int overrideCar;
	static int overrideTrack;
	static boolean hasBonus;
	static boolean demoMode;
	static boolean tutorialMode;
	static int hudStep;
	static long hudTimer;
	static boolean hudVisible;
	static int xOffsets[];
	static int yOffsets[];
	static byte rawData[];
	static int lapGrid[][];
	static byte tileRows[][];
	static byte tileCube[][][];
	static byte sceneBuf[];
	static int sceneX[];
	static int sceneY[];
	/**
	 * Indexed by bonus; entry 0 is the palette of the badge sprite and entry 1 the palette of its
	 * sprites[8] overlay.
	 */
	static byte colorFlags[][];
	static byte stripBuf[];
	static int cellX[][];
	static int cellY[][];
	static byte roadBuf[];
	static short roadShort[][];
	static int roadPos[];
	static byte roadMode;
	static int zIndex;
	static int zBase;
	static int zCount;
	static byte sceneCube[][][];
	static int sceneInts[][][];
	static Sprite btnGo;
	static boolean busy;
	static int optionValues[];
	static boolean isMetric;
	static boolean soundOn;
	static boolean musicOn;
	static boolean vibrationOn;
	static int coins;
	static int bestScore;
	static int starTotal;
	static int unlockedCount;
	static int records[];
	/**
	 * Per group and event rating: -1 means no result yet, otherwise starsFor awards 3 minus the
	 * rating, so 0 is worth three stars.
	 */
	static byte starRows[][];
	/**
	 * Per group and event, two flags set to 1 when the matching objective is done; each adds one
	 * star in starsFor.
	 */
	static byte objectivesDone[][][];
	/**
	 * Two flags for the objectives met in the last race; drawLevelStats fills one extra star for
	 * each flag set.
	 */
	static byte pickedTop[];
	static int lapRecords[][];
	static int resultStep;
	static int resultTimer;
	static int resultIndex;
	static boolean newRecord;
	static boolean recordShown;
	static long resultTime;
	static int bonusPercent;
	static int score;
	static int comboCount;
	static int comboTimer;
	static int boostLevel;
	static int bonusTime;
	static int messageTimer;
	static int messageId;
	private static int gapRatio;
	static long bonusStart;
	static int speedMax;
	static int targetSpeed;
	static int displaySpeed;
	static int blurSpeed;
	static int gear;
	static int rpm;
	static int rpmTarget;
	static int shiftTimer;
	static int throttle;
	static boolean braking;
	static Sprite sprites[];
	static int spriteRefs[];
	static Image sky;
	/**
	 * frameOffsets[anim] holds an x,y byte pair per frame of animFrames[anim], added to the draw
	 * position in drawAnimation.
	 */
	static byte frameOffsets[][];
	static Image animFrames[][];
	static int gridW;
	static int gridH;
	static int gridX;
	static int gridY;
	static int sideX[];
	static int sideY[];
	static boolean visibleFlags[];
	static int spawnSegment;
	static int spawnLane;
	static int spawnTimer;
	static int spawnCount;
	static Sprite labels[];
	static Sprite hudIcons;
	static int pickupCount;
	static int slowMotionTime;
	static boolean slowMotion;
	static short segmentAngles[];
	static short segmentProps[][];
	static byte laneFlags[];
	static byte surfaceTypes[];
	static byte curveTypes[];
	static byte hillTypes[];
	static String labelText[];
	static Sprite digitFont;
	static int cameraLag;
	static int cameraBase;
	static int horizon;
	static int camDepth;
	static int nitro;
	static int trackPos;
	static int trackOffset;
	static int curSeg;
	static int rollOff;
	static int rollTilt;
	static int bankAngle;
	static int rideHeight;
	static int bankTarget;
	static int cameraBlend;
	static int horizonY;
	static int cloudX[];
	static int cloudY[];
	static Image backdrop;
	static Sprite skyline;
	static int skylineX;
	static int skylineSpeed;
	static int skylineY;
	static int skylineWidth;
	static int camHeight;
	static int skyColor;
	static int bottomColor;
	static int fogStart;
	static int edgeFogColor;
	static int shadeColor;
	static int nearCutoff;
	static int roadEdgeColorA;
	static int roadEdgeColorB;
	static Image stripeImages[];
	static int halfWidth;
	static int laneWidth;
	static int lineColorA;
	static int lineColorB;
	static int groundColor;
	static int grassColor;
	static byte laneCount;
	static short dashWidth[];
	static int tileW;
	static int tileH;
	static int tileX;
	static int tileY;
	static int segCount;
	static int segDelta[];
	static int segPos[];
	/**
	 * Per segment: bits 2 and 3 count lanes closed from the left and bits 4 and 5 lanes closed
	 * from the right, narrowing the drawn road.
	 */
	static byte segFlags[];
	static int finishSegment;
	static int startSegment;
	static boolean loopTrack;
	static int firstCheckpoint;
	static int secondCheckpoint;
	static int thirdCheckpoint;
	static byte poleCount[];
	static short poleData[][][];
	static short decorData[][];
	static int decorCount;
	static int barrierWidths[];
	static int barrierColors[][];
	static byte barrierSides[];
	static short signShapes[][];
	static short signColors[][];
	static int signHeights[];
	static int signWidths[];
	static int signCount;
	static byte signTypes[];
	static short signOffsets[];
	/**
	 * Per segment: the top four bits choose the kind of roadside object (0x1000 sign, 0x2000 wall
	 * block, 0x3000 pole shape), bit 0x800 mirrors it to the other side, and the low eleven bits
	 * index that kind's tables; zero means nothing.
	 */
	static short segmentObjects[];
	/**
	 * Per segment: the top two bits select wall sides (0x80), barrier (0x40) or tunnel (0xc0); the
	 * low bits give wall sides or a barrier index, 0x20 ends the current run of walls or barriers,
	 * and 0x10 marks a tunnel gate.
	 */
	static byte segFlagsB[];
	/**
	 * Row arrays written by drawTrack's first loop: entry r holds the segment, camera-relative
	 * position and step of road row r, and entry 6 the far end of row 5, so each needs at least
	 * seven slots.
	 */
	static int rowSegment[];
	static int rowX[];
	static int rowZ[];
	static int rowY[];
	static int rowStepX[];
	static int rowStepZ[];
	static int rowStepY[];
	/**
	 * Projection factor of each row in 1/4096 units, (horizon << 12) / z; 0 marks a row behind the
	 * near plane or not projected.
	 */
	static int rowScale[];
	/**
	 * Per-row clip bottom, left and width, set while the road is painted near to far; the
	 * far-to-near pass clips each row's tunnels, scenery and cars to them so nearer walls and
	 * crests hide what lies behind.
	 */
	static int rowClipBottom[];
	static int rowClipLeft[];
	static int rowClipWidth[];
	/**
	 * Count and list of cars to draw on each road row; the B lists are drawn first, as shadows.
	 */
	static short sprCount[];
	static Car sprLists[][];
	static short sprCountB[];
	static Car sprListsB[][];
	/**
	 * Topmost screen line already painted by nearer road rows; farther rows start just above it
	 * and the skyline stops there.
	 */
	static int roadLimit;
	static int rowLeft[];
	static int rowTop[];
	static int rowWidth[];
	static int railOffset;
	static int shadeFront;
	static int shadeDark;
	static int shadeLight;
	static int shadeSide;
	static int wallColors[];
	static short wallWidths[];
	static short wallHeights[];
	static int tunnelWallA;
	static int tunnelRoofA;
	static int tunnelWallB;
	static int tunnelRoofB;
	static int tunnelGateColor;
	static int tunnelGateWidth;
	static int tunnelGateHeight;
	static int tunnelHeight;
	static int roadColorA;
	static int roadColorB;
	/**
	 * Indexed by playerCar.stage; updateRace eases camDepth, horizon and camHeight toward these
	 * while cameraBlend counts down.
	 */
	static int cameraDepths[];
	static int cameraFocals[];
	static int cameraHeights[];
	static int viewMode;
	static Car playerCar;
	static Car trafficCar;
	static boolean carsReady;
	static int activeCars;
	public static String userName;
	static boolean useDefault;
	static Car sideCar;
	static int rivalIndex;
	static Car nearCar;
	static Car rivalCar;
	static Car bonusCar;
	static Car carList[];
	static int curOption;
	static int subOption;
	static int raceStep;
	static int raceTime;
	static int bestRaceTime;
	static int lapStart;
	static int lapTime;
	static String statusText;
	static int clockY;
	static long playTime;
	static int tuneLevels[];
	static int lapTimer;
	static int lapBest;
	static int lapStage;
	static int countdown;
	static boolean trafficHidden;
	static int lapSpeed;
	static int extraSegments;
	static int lapCount;
	static int speedLines[][];
	static int speedLineShift;
	static int podium[];
	static int rainFrame;
	static boolean finished;
	static boolean pauseMenu;
	static boolean showIntro;
	static int panelMode;
	static boolean confirmExit;
	static boolean firstRun;
	static int ranking[];
	static final byte saveBuffer[];
	static int saveSize;
	static int saveVersion;
	static boolean saving;
	static RecordStore recordStore;
	static final int rewardTable[];
	static int rewardCoins;
	static int rewardStars;
	static int rewardBonus;
	static final int charCodes[];
	static boolean doneFlags[];
	static int dialWidth;
	static int dialHeight;
	static int dialX;
	static int dialY;
	static int timeX;
	static int timeY;
	static int shakeX;
	static int shakeY;
	private static int rainDrops[];
	private static int rainPatterns[][];
	/**
	 * The clip rectangle captured during drawTrack's sprite pass while clipSaved is false;
	 * fillClipped trims its rectangles to it.
	 */
	public static boolean clipSaved;
	public static int clipX;
	public static int clipY;
	public static int clipW;
	public static int clipH;
	static boolean hintSteer;
	static boolean hintBrake;
	static boolean hintNitro;
	static boolean hintDrift;
	static boolean hintJump;
	static boolean hintBonus;
	static boolean hintCoins;
	static boolean hintLap;
	static boolean hintTime;
	static boolean hintRival;
	static boolean hintShop;
	static boolean hintStars;
	static int nextAction;
	static boolean hideSoftKeys;
	static int softKeyTimer;
	static int itemLevels[];
	static int itemIndex;
	public static boolean demoPlayed;
	static int tipIndex;
	static boolean trackSeen[];
	static char alphabet[];
	static int letterIndex;
	public static String inputText;
	public static boolean soundReady;
	static final int unlockOrder[];
	/**
	 * Per group and event: 0 is locked, 1 unlocked and shown with a blinking marker, and 2 is the
	 * state countCompleted counts.
	 */
	static byte lockState[][];
	static byte itemState[];
	static byte itemFlags[];
	static byte trophies[][][];
	static int bestScores[][];
	static int recordSlot;
	static int recordDirty;
	static int rowSlot;
	static int pageIndex;
	static int pageCount;
	static int pageOffset;
	static int pageTotal;
	static boolean dirty;
	static int tallyIndex;
	static int tallyTable[][];
	static boolean tallyDone;
	static int tallyTotal;

	/**
	 * Fills the fixed tables first and then sizes the per-group state arrays from their row
	 * counts, so carCount and bonusCount are set before lockState, itemState and trophies are
	 * allocated.
	 */
	static
	{
		int baseCosts[] = {8000, 4000, 2000};
		int groupIds[] = {3, 2, 7, 9};
		gfx = null;
		suspended = false;
		running = false;
		scratchGfx = null;
		raceResults = new int[3];
		pickedTop = new byte[2];
		labelText = new String[2];
		userName = "USER";
		useDefault = false;
		tuneLevels = new int[tuneCount];
		speedLines = new int[5][2];
		podium = new int[3];
		pauseMenu = false;
		showIntro = true;
		panelMode = 0;
		confirmExit = false;
		firstRun = true;
		saveBuffer = new byte[30];
		saving = false;
		rewardTable = new int[] {0, 10, 25, 50, 350, 250, 400, 1000, 1500, 3000, 5000, 10000, 15000, 20000, 30000, 50000, 1, 2,
				100};
		charCodes = new int[] {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33,
				39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76,
				77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202,
				203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530,
				531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550,
				551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379};
		doneFlags = null;
		rainDrops = new int[] {-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20,
				5, 14, -20, 15};
		rainPatterns = new int[][] {{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6},
				{4, 5, 7, 8}, {0, 1, 2, 3}, {2, 3, 5, 6}, {7, 8, 4, 5}, {3, 2, 6}, {7, 8, 0, 1}};
		clipSaved = false;
		hintSteer = false;
		hintBrake = false;
		hintNitro = false;
		hintDrift = false;
		hintJump = false;
		hintBonus = false;
		hintCoins = false;
		hintLap = false;
		hintTime = false;
		hintRival = false;
		hintShop = false;
		hintStars = false;
		nextAction = -1;
		itemLevels = new int[Garage.items.length];
		demoPlayed = false;
		trackSeen = new boolean[carTableB.length];
		alphabet = new char[] {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
				'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
		soundReady = true;
		int tierLimits[][] = {{60, 90000}, {60, 90000}, {80, 150000}, {80, 150000}, {80, 150000}, {100, 200000}};
		unlockOrder = new int[] {3, 6, 4, 7, 5, 8};
		// Five events per group, matching the five event columns of carTable.
		lockState = new byte[carCount][5];
		itemState = new byte[bonusCount];
		itemFlags = new byte[Garage.itemCount];
		// Indexed by a trophy row, a column and a bonus; countTrophies reads the slice of the
		// current selection[0].
		trophies = new byte[9][4][bonusCount];
	}

	/**
	 * Allocates key state for all 46 mapped keys, queues state 1, marks pending state, argument
	 * and previous state as -1, switches to full screen and creates and initialises the Engine.
	 * paint reads the key arrays on every frame, so they must exist before the first repaint.
	 */
	GameCanvas()
	{
		prevKeyStates = new byte[0x2e];
		keyStates = new byte[0x2e];
		Util.setNextState(1);
		pendingState = -1;
		stateArg = -1;
		fromState = -1;
		lastKey = 0;
		redraw = true;
		setFullScreenMode(true);
		engine = new Engine();
		Engine.init();
	}

	public final void hideNotify()
	{
	}

	public final void showNotify()
	{
	}

	/**
	 * Prepares a fresh start after an interruption: forces a redraw, makes the next paint report
	 * wasReset, clears input through Util.resetInput, and moves both time bases to now so the
	 * pause is not counted as one long frame.
	 */
	static void resetTimer()
	{
		redraw = true;
		needReset = true;
		Util.resetInput();
		frameStart = lastNow = System.currentTimeMillis();
		suspended = false;
	}

	/**
	 * Thread body: while gameState is not negative and the canvas is not suspended, it requests a
	 * paint, waits for it, then yields until 66 ms have passed since the frame began. Any
	 * exception is painted in red; either way the Engine is shut down and the application
	 * destroyed when the loop ends.
	 */
	public final void run()
	{
		try {
			setCommandListener(null);
			running = true;
			while(gameState >= 0) {
				if(!suspended) {
					frameStart = System.currentTimeMillis();
					repaint();
					// serviceRepaints blocks until paint returns, so frameStart covers the whole
					// frame's logic and drawing and the wait below only fills what is left of the
					// 66 ms.
					serviceRepaints();
					// about 15 frames per second
					while(System.currentTimeMillis() - frameStart < 66L)
						Thread.yield();
				}
			}
		}
		catch(Exception exception) {
			// The exception text is split at fixed positions into two lines drawn at y 40 and 60,
			// with getMessage on a third line at 80.
			gfx.setColor(0xff0000);
			String s = exception.toString().substring(0, 15);
			String s1 = exception.toString().substring(16, exception.toString().length() - 1);
			gfx.drawString(s, 0, 40, 0);
			gfx.drawString(s1, 0, 60, 0);
			gfx.drawString(exception.getMessage(), 0, 80, 0);
		}
		// Reached when the loop ends normally or after an exception.
		Engine.shutdown();
		engine = null;
		GloftASP6.instance.destroyApp(true);
	}

	/**
	 * One frame: restarts the application after a gap of over a second between paints, then, if
	 * the loop is running and not suspended, updates the timers, runs Game.tick against this
	 * Graphics, requests a collection when memory is low, ages the key states and latches the full
	 * redraw request.
	 */
	public final void paint(Graphics aGraphics)
	{
		long now = System.currentTimeMillis();
		// a long gap between frames means the application was interrupted
		if(now - lastPaintTime > 1000L && lastPaintTime != 0L) {
			GloftASP6.instance.pauseApp();
			GloftASP6.instance.startApp();
		}
		// Stored even while suspended, so the gap test measures the time between any two paints.
		lastPaintTime = now;
		Graphics g = aGraphics;
		if(running && !suspended) {
			// needReset is consumed here, so wasReset is true only for the tick right after
			// resetTimer.
			wasReset = needReset;
			needReset = false;
			// nowTime and lastNow share the same reading, so no time is lost between frames.
			frameDelta = (int)((nowTime = System.currentTimeMillis()) - lastNow);
			lastNow = nowTime;
			// Caps a stalled frame at 819 ms; a 3000 ms hitch advances elapsed and every timer by
			// only 819.
			if(frameDelta > 819)
				frameDelta = 819;
			elapsed += frameDelta;
			frames++;
			try {
				gfx = g;
				// gfx must point at this frame's Graphics before Game.tick, because all the static
				// draw helpers paint through it.
				Game.tick();
			}
			catch(Exception exception) {
				gfx.setColor(0xff0000);
				String s = exception.toString().substring(0, 15);
				String s1 = exception.toString().substring(16, exception.toString().length() - 1);
				gfx.drawString(s, 0, 40, 0);
				gfx.drawString(s1, 0, 60, 0);
				gfx.drawString(exception.getMessage(), 0, 80, 0);
			}
			// Requests a collection when fewer than 20000 bytes are free.
			if(Runtime.getRuntime().freeMemory() < 20000L)
				System.gc();
			// held keys count up; negative values are releases cleared on the next frame
			for(int i = 0; i < 46; i++) {
				prevKeyStates[i] = keyStates[i];
				// A release (negative) becomes 0 and a held key counts up until 126. Keys with
				// index 18 or more are negated right after counting, so they read as pressed for
				// one frame, then as released, then as up, even if still held. Example: a press
				// sets 1; this paint copies 1 to prevKeyStates and leaves 2, or -2 for index 18
				// and above.
				if(keyStates[i] != 0) {
					if(keyStates[i] < 0) {
						keyStates[i] = 0;
					}
					else
					if(keyStates[i] < 126) {
						keyStates[i]++;
						if(i >= 18 && i != 9 && i != 12)
							keyStates[i] = (byte)-keyStates[i];
					}
				}
			}
			// A request raised during this tick becomes fullRedraw for the next tick and is then
			// cleared.
			fullRedraw = fullRedrawRequested;
			fullRedrawRequested = false;
		}
	}

	/**
	 * Ignores auto-repeat of a key already held; otherwise turns every other held key except 9 and
	 * 12 into a release, so at most one key plus those two counts as held, and marks the new key
	 * as just pressed with 1.
	 */
	protected final void keyPressed(int i)
	{
		byte key = Util.mapKey(i);
		if(keyStates[key] > 0)
			return;
		for(int j = 0; j < 46; j++) {
			if(keyStates[j] > 0 && key != j && j != 9 && j != 12)
				keyStates[j] = (byte)-keyStates[j];
		}
		keyStates[key] = 1;
	}

	protected final void keyRepeated(int i)
	{
	}

	/**
	 * Turns a held key into a release, which paint clears on the next frame; a key already
	 * released or up is left alone.
	 */
	protected final void keyReleased(int i)
	{
		byte key = Util.mapKey(i);
		if(keyStates[key] > 0)
			keyStates[key] = (byte)-keyStates[key];
	}

	/**
	 * Queues aState through Util.setNextState and stores aParam in stateArg for the new state to
	 * read.
	 */
	static void setState(int aState, int aParam)
	{
		Util.setNextState(aState);
		stateArg = aParam;
	}

	/**
	 * Draws one frame of animation anim chosen by time, progress in 1/4096 steps capped at 4096:
	 * frame = (frameCount * time - 1) >> 12. With 8 frames, time 2048 gives 16383 >> 12 = 3 and
	 * time 4096 gives 7. The frame's offset pair is added to x and y; the frame is skipped when it
	 * lies wholly left of or above the area, or starts past its right or bottom edge. The frame
	 * index is returned whether drawn or not.
	 */
	static int drawAnimation(int anim, int time, int x, int y, int anchor, int areaX, int areaY, int areaW, int areaH)
	{
		Image imgs[] = animFrames[anim];
		int frameCount = imgs.length;
		if(time > 4096)
			time = 4096;
		int frame = frameCount * time - 1 >> 12;
		int offset = frame << 1;
		byte offsets[] = frameOffsets[anim];
		int drawX = x + offsets[offset];
		int drawY = y + offsets[offset + 1];
		Image img = imgs[frame];
		int w = img.getWidth();
		int h = img.getHeight();
		if(drawX < areaX && drawX + w < areaX || drawY + h < areaY && drawY < areaY)
			return frame;
		if(drawX <= areaW + areaX && drawY <= areaH + areaY) {
			drawRegion(gfx, img, 0, 0, w, h, Sprite.transforms[0], drawX, drawY, 0);
			return frame;
		}
		return frame;
	}

	/**
	 * Closes the record store if one is open; a failure to close is ignored and the field is
	 * cleared in every case.
	 */
	static void closeRecords()
	{
		if(recordStore == null)
			return;
		try {
			recordStore.closeRecordStore();
		}
		catch(Exception _ex) {
		}
		recordStore = null;
	}

	/**
	 * Starts the visual effect for bonusId through Util.startEffect; ids without a case start
	 * nothing. Id 15 instead records gapRatio, and only before the player's second lap. Afterwards
	 * the bonus percentage and boost are capped and the bonus message is shown, except in race
	 * modes 2 and 3.
	 */
	static void applyBonus(int bonusId)
	{
		switch(bonusId) {
		case 0:
			Util.startEffect(2, 0, 10, 5, 6, false);
			break;

		case 1:
			Util.startEffect(3, 0, 20, 7, 8, false);
			break;

		case 2:
			if(playerCar.stage != -1)
				Util.startEffect(1, 2, 25, 13, -1, false);
			break;

		case 3:
			if(playerCar.distance > 227555)
				Util.startEffect(3, 2, 512, 11, 12, false);
			break;

		case 4:
			Util.startEffect(3, 0, 16, 9, 10, false);
			break;

		case 6:
			Util.startEffect(5, 2, 85, 3, 4, false);
			break;

		case 7:
		case 12:
			Util.startEffect(4, 5, 51, 3, 4, false);
			break;

		case 8:
		case 10:
		case 14:
			Util.startEffect(6, 5, 256, 3, 4, true);
			break;

		case 11:
			Util.startEffect(1, 5, 256, 3, 4, true);
			break;

		case 13:
			Util.startEffect(6, 5, 256, 3, 4, true);
			break;

		case 15:
			if(playerCar.lap >= 2)
				return;
			// Remaining segments plus extra ones, in 1/1024 units, divided by 100: for segCount
			// 200, segment 50 and no extra segments, (150 << 10) / 100 = 1536.
			gapRatio = ((segCount - playerCar.segment + extraSegments) << 10) / 100;
			break;

		case 16:
		case 20:
			Util.startEffect(7, 15, 1536, 1, 2, true);
			break;

		case 17:
			Util.startEffect(8, 20, 2048, 1, 2, true);
			break;

		case 18:
			Util.startEffect(8, 20, 1536, 1, 2, true);
			break;

		case 19:
			Util.startEffect(7, 15, 768, 1, 2, true);
			break;

		default:
			break;
		}
		// The caps apply after every case, including values changed before this call.
		if(bonusPercent > 100)
			bonusPercent = 100;
		if(boostLevel > 4096)
			boostLevel = 4096;
		// Ids 16, 17 and 18 always take over messageId; the test below then always passes for
		// them, so outside modes 2 and 3 their message restarts at once.
		if(bonusId == 17 || bonusId == 18 || bonusId == 16)
			messageId = bonusId + 83;
		// Any other id shows its message only when none is running or its id is at least the
		// current one, so a lower id cannot cut off a higher one; the timer restarts at 0x4000.
		if((messageTimer <= 0 || bonusId + 83 >= messageId) && raceMode != 3 && raceMode != 2) {
			messageId = bonusId + 83;
			messageTimer = 0x4000;
		}
	}

	/**
	 * Loads sprite spriteType through Gfx.loadSprite and stores it at the same index of the shared
	 * sprites table.
	 */
	static void loadSprite(int spriteType, boolean flag)
	{
		sprites[spriteType] = Gfx.loadSprite(spriteType, flag, 0, -1);
	}

	/**
	 * Renders the road view. The first loop walks six segments from curSeg, stepping a
	 * camera-relative point by a quarter of each segment's heading and pitch vector and projecting
	 * each row's near edge to the screen. The second loop paints road stripes, walls and barriers
	 * near to far, starting each farther row just above what is already painted and narrowing a
	 * horizontal window as walls cover the screen. The skyline fills the remaining gap, cars are
	 * passed to Draw.drawCar, and a third loop paints tunnels, roadside objects and queued sprites
	 * far to near inside each row's clip; speed lines and rain go on top.
	 */
	static void drawTrack()
	{
		int endX = 0;
		int endZ = 0;
		int endY = 0;
		int segIndex = curSeg;
		int heading = trackPos;
		// Angles index Res.sinTable masked to 0x7ff, a full turn of 2048 steps with results in
		// 1/4096 units; sinTable[512 - a] therefore gives the cosine.
		int pitch = segPos[segIndex] - trackOffset;
		int posX = -rollTilt;
		int posZ = -rollOff;
		int baseY = -camDepth;
		// The camera rises with the player's position inside its segment, scaled by the cosine of
		// that segment's slope; when the player is on a different segment than curSeg, one full
		// segment of 1024 units at curSeg's slope is added.
		int lift = playerCar.segmentPos * Res.sinTable[512 - (segPos[playerCar.segment] - trackOffset) & 0x7ff] >> 12;
		if(playerCar.segment != curSeg)
			lift += Res.sinTable[512 - (segPos[curSeg] - trackOffset) & 0x7ff] << 10 >> 12;
		int posY = baseY - (lift + rideHeight);
		// roadWidth is the full road width; halfWidth is measured from the centre line.
		int roadWidth = halfWidth << 1;
		int stepZ = 0;
		int row;
		// project the road rows ahead of the camera
		for(row = 0; row < 6; row++) {
			sprCount[row] = 0;
			sprCountB[row] = 0;
			// Per-row step vector from heading and pitch; the position advances by a quarter of
			// it, so each row spans at most 1024 units.
			int stepX = -Res.sinTable[512 - heading & 0x7ff];
			stepZ = Res.sinTable[heading & 0x7ff] * Res.sinTable[pitch & 0x7ff] >> 12;
			short stepY = Res.sinTable[512 - pitch & 0x7ff];
			rowSegment[row] = segIndex;
			rowX[row] = posX;
			rowZ[row] = posZ;
			rowY[row] = posY;
			rowStepX[row] = stepX;
			rowStepZ[row] = stepZ;
			rowStepY[row] = stepY;
			int nearX = posX - halfWidth;
			int nearZ = posZ;
			int nearY = posY;
			posX += stepX >> 2;
			posZ += stepZ >> 2;
			posY += stepY >> 2;
			endX = posX - halfWidth;
			endZ = posZ;
			endY = posY;
			rowWidth[row] = 0;
			rowScale[row] = 0;
			// Rows whose far end is closer than z 500 keep width and scale 0 and are not drawn.
			if(endZ >= 500) {
				// Clips the near end to the plane z = 500 by linear interpolation: nearZ 0, endZ
				// 1000, nearX 0 and endX 200 give nearX = 200 * 500 / 1000 = 100.
				if(nearZ < 500) {
					nearX = (endX - nearX) * (500 - nearZ) / (endZ - nearZ) + nearX;
					nearY = (endY - nearY) * (500 - nearZ) / (endZ - nearZ) + nearY;
					nearZ = 500;
				}
				// Perspective about screen centre x 160 and horizonY: a point at z equal to
				// horizon keeps its size (scale 4096), and doubling z halves it.
				int scale = (horizon << 12) / nearZ;
				int top = horizonY - (nearY * scale >> 12);
				int left = 160 + (nearX * scale >> 12);
				int width = roadWidth * scale >> 12;
				// Rounds the top up to an even line because the road is painted two lines per
				// step; 101 becomes 102 and 100 stays 100.
				int evenTop = top + 1 & ~1;
				// At least 22 pixels wide, which keeps the stripe image index (width - 22) >> 3
				// from going negative; the row widens about its centre.
				if(width < 22) {
					left += width - 22 >> 1;
					width = 22;
				}
				else
				if(width > 430) {
					// Widths above 430 are cut to 430, which caps the stripe index at 51; the cut
					// is centred and then shifted by extra * rollTilt / roadWidth.
					int extra = width - 430;
					left += (extra >> 1) + extra * rollTilt / (halfWidth << 1);
					width = 430;
				}
				rowLeft[row] = left;
				rowTop[row] = evenTop;
				rowWidth[row] = width;
				rowScale[row] = scale;
			}
			// Segment indexes wrap from segCount - 1 back to 0.
			segIndex++;
			if(segIndex >= segCount)
				segIndex = 0;
			heading += segDelta[segIndex];
			pitch = segPos[segIndex] - trackOffset;
		}

		// Slot 6 stores the far end of row 5; it is filled only when that end is past z 500 and
		// the road still recedes, otherwise its width of 0 stops the painting loop from drawing
		// row 5.
		rowWidth[row] = 0;
		rowScale[row] = 0;
		if(endZ >= 500 && stepZ > 0) {
			int scale = (horizon << 12) / endZ;
			int top = horizonY - (endY * scale >> 12);
			int left = 160 + (endX * scale >> 12);
			int width = roadWidth * scale >> 12;
			int evenTop = top + 1 & ~1;
			rowX[row] = posX;
			rowZ[row] = posZ;
			rowY[row] = posY;
			if(width < 22) {
				left += width - 22 >> 1;
				width = 22;
			}
			rowLeft[row] = left;
			rowTop[row] = evenTop;
			rowWidth[row] = width;
			rowScale[row] = scale;
		}
		Gfx.resetClip();
		int prevLeftLanes = 0;
		int prevRightLanes = 0;
		int leftBarrier = 0;
		int rightBarrier = 0;
		// Set while a run of walls or barriers carries over from the previous row, so later rows
		// join its edges instead of starting new ones.
		int continuing = 0;
		int leftWall = 0;
		int rightWall = 0;
		int segment = curSeg;
		// Rows are painted upward from the bottom of the road area.
		roadLimit = View.roadBottom;
		int bottom = View.roadBottom;
		// The window starts as the full 320-pixel screen, shifted by the horizontal shake.
		int clipLeft = 0 - shakeX;
		int clipWidth = 320;
		int clipRight = clipLeft + 320;
		gfx.setColor(0xff0000);
		Gfx.resetClip();
		// draw the road from near to far, narrowing the visible window as walls cover it
		for(int r = 0; r < 6; r++) {
			int leftDone = 0;
			int rightDone = 0;
			// A row is painted only when both its near and far ends were projected.
			if(rowWidth[r] != 0 && rowWidth[r + 1] != 0) {
				rowClipBottom[r] = bottom;
				rowClipLeft[r] = clipLeft;
				rowClipWidth[r] = clipWidth;
				int nearLeft = rowLeft[r];
				int nearTop = rowTop[r];
				int nearWidth = rowWidth[r];
				int farLeft = rowLeft[r + 1];
				int farTop = rowTop[r + 1];
				int farWidth = rowWidth[r + 1];
				// Lane counts come from segFlags; a change from the previous row ends the current
				// wall or barrier run.
				int leftLanes = segFlags[segment] >> 2 & 3;
				int rightLanes = segFlags[segment] >> 4 & 3;
				int nearRoadLeft;
				int farRoadLeft;
				int nearRoadWidth;
				int farRoadWidth;
				if(leftLanes <= 0 && rightLanes <= 0) {
					nearRoadLeft = nearLeft;
					farRoadLeft = farLeft;
					nearRoadWidth = nearWidth;
					farRoadWidth = farWidth;
				}
				else
				if(leftLanes + rightLanes >= laneCount) {
					// With every lane closed the road shrinks to zero width at the row centre.
					nearRoadLeft = nearLeft + (nearWidth >> 1);
					farRoadLeft = farLeft + (farWidth >> 1);
					nearRoadWidth = 0;
					farRoadWidth = 0;
				}
				else {
					// Example: width 300, laneCount 3, one lane closed on the left and none on the
					// right give a lane of 100, so the road starts 100 pixels in and is 200 wide.
					int nearLane = nearWidth / laneCount;
					int farLane = farWidth / laneCount;
					int nearShift = nearLane * leftLanes;
					int farShift = farLane * leftLanes;
					nearRoadLeft = nearLeft + nearShift;
					nearRoadWidth = nearWidth - (nearShift + nearLane * rightLanes);
					farRoadLeft = farLeft + farShift;
					farRoadWidth = farWidth - (farShift + farLane * rightLanes);
				}
				if(leftLanes != prevLeftLanes || rightLanes != prevRightLanes)
					continuing = 0;
				prevLeftLanes = leftLanes;
				prevRightLanes = rightLanes;
				byte flags = segFlagsB[segment];
				// Only rows that overlap the road area vertically are painted.
				if(nearTop >= View.roadTop && farTop <= View.roadBottom) {
					int z;
					int fog;
					// Fog is 0 up to nearCutoff and rises linearly to 256 at z 6144; for
					// nearCutoff 2048 and z 4096 it is (2048 << 8) / 4096 = 128, a half blend
					// toward the fog colour.
					if((z = rowZ[r]) > nearCutoff)
						fog = (z - nearCutoff << 8) / (6144 - nearCutoff);
					else
						fog = 0;
					// A wall row: the side flags are read only at the start of a run, and each
					// wall fills the full road area height from the screen edge to the road edge.
					if((flags & 0xc0) == 128) {
						if(continuing == 0) {
							leftWall = (flags & 1) != 0 ? 1 : 0;
							rightWall = (flags & 2) != 0 ? 1 : 0;
						}
						// Alternate segments use roadColorA and roadColorB.
						int baseColor = (segment & 1) == 0 ? roadColorA : roadColorB;
						int color = Gfx.blend(shadeColor, baseColor, fog);
						gfx.setColor(color);
						int limit = roadLimit;
						if(leftWall != 0) {
							int fillLeft;
							int fillRight;
							// The left wall reaches the road edge nearer the centre; when the far
							// edge lies further left, this row's own clip starts at the near edge
							// so its sprites stay off the wall.
							if(nearRoadLeft < farRoadLeft) {
								fillLeft = nearRoadLeft;
								fillRight = farRoadLeft;
							}
							else {
								fillLeft = farRoadLeft;
								fillRight = nearRoadLeft;
								if(nearRoadLeft > clipLeft) {
									rowClipWidth[r] += rowClipLeft[r] - fillRight;
									rowClipLeft[r] = fillRight;
								}
							}
							if(fillRight > clipRight)
								fillRight = clipRight;
							if(fillRight > clipLeft) {
								// A new run, or the nearest row, fills from the left screen edge
								// instead of from the window edge.
								if(continuing == 0 || r == 0)
									fillLeft = 0 - shakeX;
								if(fillLeft < clipLeft)
									fillLeft = clipLeft;
								gfx.fillRect(fillLeft, View.roadTop, fillRight - fillLeft, limit - View.roadTop);
								// The shared window now starts at the wall edge, so farther rows
								// and the skyline are clipped behind it.
								clipWidth += clipLeft - fillRight;
								clipLeft = fillRight;
							}
							leftDone = 1;
						}
						if(rightWall != 0) {
							int fillRight = nearRoadLeft + nearRoadWidth;
							int fillLeft;
							// Mirrors the left wall: the edges are swapped so fillLeft is the
							// inner one, and the row clip is cut there when needed.
							if((fillLeft = farRoadLeft + farRoadWidth) > fillRight) {
								int swap = fillRight;
								fillRight = fillLeft;
								fillLeft = swap;
								if(swap < clipRight)
									rowClipWidth[r] = fillLeft - rowClipLeft[r];
							}
							if(fillLeft < clipLeft)
								fillLeft = clipLeft;
							if(fillLeft < clipRight) {
								if(continuing == 0 || r == 0)
									fillRight = 320 - shakeX;
								if(fillRight > clipRight)
									fillRight = clipRight;
								gfx.fillRect(fillLeft, View.roadTop, fillRight - fillLeft, limit - View.roadTop);
								// The shared window now ends where the right wall begins.
								clipWidth = fillLeft - clipLeft;
							}
							rightDone = 1;
						}
						continuing = 1;
					}
					clipRight = clipLeft + clipWidth;
					// When the near end projects above the far end, the road dips away behind a
					// crest; the row is not painted and its clip bottom moves up so the
					// far-to-near pass hides what lies behind.
					if(nearTop < farTop) {
						if(nearTop < bottom)
							bottom = nearTop + 1;
						rowClipBottom[r] = bottom;
					}
					else
					if(nearTop >= farTop) {
						// Painting starts at the near end but two lines above any line nearer rows
						// already covered (roadLimit) or the road area bottom.
						int line = nearTop;
						if(nearTop >= roadLimit)
							line = roadLimit - 2;
						else
						if(line >= View.roadBottom)
							line = View.roadBottom - 2;
						if(farTop < View.roadTop)
							farTop = View.roadTop;
						// Nothing is painted if the start is above the far end or this row's
						// window has no width left.
						if(line >= farTop && rowClipWidth[r] > 0) {
							int edgeBase = (segment & 1) == 0 ? roadEdgeColorA : roadEdgeColorB;
							int edgeColor = Gfx.blend(edgeFogColor, edgeBase, fog);
							// A barrier row: at the start of a run each enabled side gets an edge
							// offset by barrierWidth scaled to this row; later rows use the
							// previous row's far edge as their near edge so the pieces join
							// without gaps.
							if((flags & 0xc0) == 64) {
								int barrier = flags & 0xf;
								int barrierBase = barrierColors[barrier][segment & 1];
								int barrierColor = Gfx.blend(shadeColor, barrierBase, fog);
								int barrierWidth = barrierWidths[barrier];
								int farScale = rowScale[r + 1];
								if(continuing == 0) {
									leftWall = 0;
									rightWall = 0;
									byte sides = barrierSides[barrier];
									int nearOffset = barrierWidth * rowScale[r] >> 12;
									if((sides & 1) != 0) {
										leftBarrier = nearRoadLeft - nearOffset;
										leftWall = 1;
									}
									if((sides & 2) != 0) {
										rightBarrier = nearRoadLeft + nearRoadWidth + nearOffset;
										rightWall = 1;
									}
									continuing = 1;
								}
								// Barrier offset at the far end of the row, scaled by that end's
								// projection.
								int farOffset = barrierWidth * farScale >> 12;
								int leftLimit = 0;
								if(leftWall != 0) {
									int prevEdge = leftBarrier;
									int newEdge;
									leftBarrier = newEdge = farRoadLeft - farOffset;
									int farEdge = newEdge;
									int nearEdge = prevEdge;
									int triTop = nearTop;
									int rectLeft;
									int triY;
									int triEdge;
									// When the barrier moves outward from near to far its near
									// corner may lie left of the window; triTop is moved along the
									// edge to where it crosses clipLeft.
									if(farEdge > nearEdge) {
										if(nearEdge < clipLeft) {
											triTop = farTop + (nearTop - farTop) * (clipLeft - farEdge) / (nearEdge - farEdge) + 1;
											nearEdge = clipLeft;
										}
										rectLeft = nearEdge;
										triY = farTop;
										triEdge = farEdge;
									}
									else {
										if(farEdge < clipLeft)
											farEdge = clipLeft;
										rectLeft = farEdge;
										triY = nearTop;
										triEdge = nearEdge;
									}
									int max;
									// The verge is edge-coloured from the barrier to 4 pixels
									// inside the road; the barrier itself is a triangle for its
									// slanted part plus a rectangle out to the window edge.
									if((max = Math.max(nearRoadLeft + 4, farRoadLeft + 4)) > clipLeft) {
										if(max > triEdge) {
											gfx.setColor(edgeColor);
											gfx.fillRect(rectLeft, farTop, max - rectLeft, nearTop - farTop);
										}
										gfx.setColor(barrierColor);
										if(triEdge > clipLeft)
											gfx.fillTriangle(nearEdge, triTop, farEdge, farTop, rectLeft, triY);
										if(rectLeft > clipLeft)
											gfx.fillRect(clipLeft, farTop, rectLeft - clipLeft, nearTop - farTop);
									}
									leftDone = 1;
									// Remembered so the right verge never paints left of the left
									// road edge.
									leftLimit = Math.max(nearRoadLeft, farRoadLeft);
								}
								if(rightWall != 0) {
									int prevEdge = rightBarrier;
									int newEdge;
									rightBarrier = newEdge = farRoadLeft + farRoadWidth + farOffset;
									int farEdge = newEdge;
									int nearEdge = prevEdge;
									int triTop = nearTop;
									int rectRight;
									int triEdge;
									int triY;
									if(farEdge < nearEdge) {
										if(nearEdge > clipRight) {
											triTop = farTop + (nearTop - farTop) * (clipRight - farEdge) / (nearEdge - farEdge) + 1;
											nearEdge = clipRight;
										}
										rectRight = nearEdge;
										triEdge = farEdge;
										triY = farTop;
									}
									else {
										if(farEdge > clipRight)
											farEdge = clipRight;
										rectRight = farEdge;
										triEdge = nearEdge;
										triY = nearTop;
									}
									int min;
									if((min = Math.min(nearRoadLeft + nearRoadWidth - 4, farRoadLeft + farRoadWidth - 4)) < clipRight) {
										if(min < triEdge) {
											gfx.setColor(edgeColor);
											if(min < leftLimit)
												min = leftLimit;
											gfx.fillRect(min, farTop, rectRight - min, nearTop - farTop);
										}
										gfx.setColor(barrierColor);
										if(triEdge < clipRight)
											gfx.fillTriangle(nearEdge, triTop, farEdge, farTop, rectRight, triY);
										if(rectRight < clipRight)
											gfx.fillRect(rectRight, farTop, clipRight - rectRight, nearTop - farTop);
									}
									rightDone = 1;
								}
							}
							// Sides without a wall or barrier get a plain verge from the window
							// edge to 4 pixels inside the road.
							if(leftDone == 0) {
								int min = Math.min(Math.max(nearRoadLeft, farRoadLeft) + 4, clipRight);
								if(clipLeft < min) {
									gfx.setColor(edgeColor);
									gfx.fillRect(clipLeft, farTop, min - clipLeft, nearTop - farTop);
								}
							}
							if(rightDone == 0) {
								int max = Math.max(Math.min(nearRoadLeft + nearRoadWidth, farRoadLeft + farRoadWidth) - 4, clipLeft);
								if(clipRight > max) {
									gfx.setColor(edgeColor);
									gfx.fillRect(max, farTop, clipRight - max, nearTop - farTop);
								}
							}
							// 16.16 fixed point interpolation across the row, two lines at a time
							int leftStep = (farLeft - nearLeft << 16) / (farTop - nearTop - 1);
							// The divisor is always -1 or less here because farTop is not below
							// nearTop, so it is never zero; subtracting the negative steps while
							// moving up walks toward the far values. Example: near left 100, far
							// left 120, tops 200 and 179 give leftStep = (20 << 16) / -22, about
							// 1.82 pixels per two lines.
							int widthStep = (farWidth - nearWidth << 16) / (farTop - nearTop - 1);
							// Starts at the clamped first line, already advanced from nearTop.
							int lineLeft = (nearLeft << 16) + (line - nearTop) * leftStep;
							int lineWidth = (nearWidth << 16) + (line - nearTop) * widthStep;
							int leftStep2 = leftStep << 1;
							int widthStep2 = widthStep << 1;
							// Stripes are drawn only while some lane is open; otherwise the next
							// row starts at this row's far end.
							if(leftLanes + rightLanes < laneCount) {
								int altStrips = 0;
								Image strips[];
								// At stage 5 the stripe images supply only their widths, and the
								// road is a flat fill with marks at both edges and the centre.
								if(playerCar.stage == 5) {
									strips = stripeImages;
									altStrips = 1;
								}
								else {
									strips = stripeImages;
								}
								while(line >= farTop) {
									int lineW = lineWidth >> 16;
									// One stripe image for every 8 pixels of road width from 22
									// up; width 62 uses image 5.
									int stripIndex = lineW - 22 >> 3;
									int imageWidth;
									// The image is centred on the row, then the columns of closed
									// lanes are skipped on both sides.
									int drawX = (lineLeft >> 16) - ((imageWidth = strips[stripIndex].getWidth()) - lineW >> 1);
									int srcX = dashWidth[stripIndex] * leftLanes;
									int destX = drawX + srcX;
									int drawWidth = imageWidth - (srcX + dashWidth[stripIndex] * rightLanes);
									int overflow;
									// Trims the slice to this row's window, moving the source
									// start by the same amount as the destination.
									if((overflow = destX - rowClipLeft[r]) < 0) {
										drawWidth += overflow;
										srcX -= overflow;
										destX = rowClipLeft[r];
									}
									int overflowRight;
									if((overflowRight = rowClipLeft[r] + rowClipWidth[r] - (destX + drawWidth)) < 0)
										drawWidth += overflowRight;
									if(drawWidth > 0) {
										if(altStrips == 0) {
											drawRegion(gfx, strips[stripIndex], srcX, 0, drawWidth, 2, 0, destX, line, 20);
										}
										else {
											int fullWidth;
											int markWidth;
											// Each mark is one eighteenth of the image width; a
											// partial mark is drawn when the slice cuts into an
											// edge mark.
											int halfMark = (markWidth = (fullWidth = strips[stripIndex].getWidth()) / 18) / 2;
											int center = fullWidth / 2;
											gfx.setColor(8654271);
											gfx.fillRect(destX, line, drawWidth, 2);
											gfx.setColor(15789042);
											if(srcX == 0)
												gfx.fillRect(destX, line, markWidth, 2);
											else
											if(srcX <= markWidth)
												gfx.fillRect(destX, line, markWidth - srcX, 2);
											int rest;
											if((rest = fullWidth - srcX - drawWidth) <= markWidth) {
												int part = markWidth - rest;
												gfx.fillRect(destX + (drawWidth - part), line, part, 2);
											}
											gfx.fillRect(destX - srcX + center - halfMark, line, markWidth, 2);
										}
									}
									line -= 2;
									lineLeft -= leftStep2;
									lineWidth -= widthStep2;
								}
								// The highest line painted; farther rows start above it.
								roadLimit = line + 2;
							}
							else {
								// With all lanes closed nothing is painted, but farther rows still
								// start above this row's far end.
								roadLimit = farTop;
							}
						}
					}
				}
				segment++;
				if(segment >= segCount)
					segment = 0;
				// Flag 0x20 ends the run after this segment.
				if((flags & 0x20) != 0)
					continuing = 0;
			}
			else {
				segment++;
				if(segment >= segCount)
					segment = 0;
			}
		}

		// Slot 6 keeps the window left after all walls, which the skyline is clipped to.
		rowClipLeft[6] = clipLeft;
		rowClipWidth[6] = clipWidth;
		Gfx.resetClip();
		int skylineH = skyline.getFrameHeight(0);
		int skylineBottom;
		// The skyline is cut off at the top of the painted road.
		if((skylineBottom = skylineY + skylineH) > roadLimit) {
			skylineH = roadLimit - skylineY;
			skylineBottom = roadLimit;
		}
		if(rowClipWidth[6] > 0) {
			Gfx.resetClip();
			// A vertical shake leaves a strip uncovered at the top or bottom of the road area,
			// filled with sky or ground colour.
			if(shakeY > 0) {
				gfx.setColor(skyColor);
				gfx.fillRect(0 - shakeX, View.roadTop - shakeY, 320, shakeY);
			}
			else
			if(shakeY < 0) {
				gfx.setColor(groundColor);
				gfx.fillRect(0 - shakeX, View.roadBottom, 320, -shakeY);
			}
			gfx.clipRect(rowClipLeft[6], View.roadTop, rowClipWidth[6], View.height);
			if(skylineH > 0) {
				// the skyline image wraps around horizontally
				int partLeft;
				int partWidth;
				// The skyline wraps: one copy covers from skylineX to the right screen edge and a
				// second, 320 pixels to its left, covers from the left edge to skylineX. Each copy
				// is clipped to the open window and drawn only if its part is wider than zero.
				if(shakeX + 320 < rowClipLeft[6]) {
					partLeft = rowClipLeft[6];
					partWidth = 0;
				}
				else {
					partLeft = Math.max(rowClipLeft[6], skylineX - shakeX);
					partWidth = Math.min(rowClipLeft[6] + rowClipWidth[6], shakeX + 320) - partLeft;
				}
				gfx.setClip(partLeft, skylineY < View.top ? View.top : skylineY, partWidth, skylineY < View.top ? skylineH - (View.top - skylineY) : skylineH);
				if(partWidth > 0)
					skyline.paintFrame(gfx, 0, skylineX - shakeX + 102, skylineY, 0);
				int wrapLeft;
				int wrapWidth;
				if(skylineX - shakeX < rowClipLeft[6]) {
					wrapLeft = rowClipLeft[6];
					wrapWidth = 0;
				}
				else {
					wrapLeft = Math.max(rowClipLeft[6], -shakeX);
					wrapWidth = Math.min(rowClipLeft[6] + rowClipWidth[6], skylineX - shakeX) - wrapLeft;
				}
				gfx.setClip(wrapLeft, skylineY < View.top ? View.top : skylineY, wrapWidth, skylineY < View.top ? skylineH - (View.top - skylineY) : skylineH);
				if(wrapWidth > 0)
					skyline.paintFrame(gfx, 0, -320 + skylineX - shakeX + 102, skylineY, 0);
				gfx.setClip(rowClipLeft[6], View.roadTop, rowClipWidth[6], View.height);
			}
			// Sky colour fills between the skyline's bottom and the top of the painted road.
			if(skylineBottom < roadLimit) {
				gfx.setColor(skyColor);
				gfx.fillRect(0 - shakeX, skylineBottom, 320, roadLimit - skylineBottom);
			}
		}
		// Every car goes through Draw.drawCar before the row pass; race modes 2 and 3 leave out
		// the bonus, traffic, rival and side cars.
		if(!trafficHidden) {
			for(int i = 0; i < carList.length; i++)
				Draw.drawCar(carList[i]);
		}
		if(raceMode != 2 && raceMode != 3)
			Draw.drawCar(bonusCar);
		if(raceMode != 2 && raceMode != 3)
			Draw.drawCar(trafficCar);
		if(raceMode != 2 && raceMode != 3)
			Draw.drawCar(rivalCar);
		if(raceMode != 2 && raceMode != 3)
			Draw.drawCar(sideCar);
		// The player's car is handed over after all others.
		Draw.drawCar(playerCar);
		int prevLeft = 0;
		int prevRight = 0;
		int prevTop = 0;
		int hasPrev = 0;
		// Lateral drift of the road over the first three rows, divided by 10, bends the speed
		// lines drawn below.
		speedLineShift = (rowX[3] - rowX[0]) / 10;
		// draw tunnels, scenery and sprites from far to near
		for(int r = 5; r >= 0; r--) {
			Gfx.resetClip();
			// Each row draws inside the window and clip bottom that were left when its road was
			// painted.
			gfx.clipRect(rowClipLeft[r], View.roadTop, rowClipWidth[r], rowClipBottom[r] - View.roadTop);
			int seg = rowSegment[r];
			int x = rowX[r];
			int z = rowZ[r];
			int y = rowY[r];
			int scale = rowScale[r];
			int fog;
			if(z > nearCutoff)
				fog = (z - nearCutoff << 8) / (6144 - nearCutoff);
			else
				fog = 0;
			byte flags = segFlagsB[seg];
			// nearCar is hidden once row 2 is not inside a tunnel.
			if(nearCar.visible && r == 2 && (flags & 0xc0) != 192)
				nearCar.hide();
			// Tunnel rows: row 0's opening is the whole screen, others span the road at this row
			// and reach tunnelHeight above it. Every row after the first of a section fills the
			// roof above the previous opening and the walls beside it, down to the next row's top.
			if(flags != 0 && (flags & 0xc0) == 192) {
				int left;
				int right;
				int top;
				if(r == 0) {
					left = 0 - shakeX;
					right = 320 - shakeX;
					top = View.roadTop;
				}
				else {
					right = (left = rowLeft[r]) + rowWidth[r];
					top = horizonY - ((y + tunnelHeight) * scale >> 12);
				}
				if(hasPrev != 0) {
					int wallColor;
					int roofColor;
					if((seg & 1) == 0) {
						wallColor = tunnelWallA;
						roofColor = tunnelRoofA;
					}
					else {
						wallColor = tunnelWallB;
						roofColor = tunnelRoofB;
					}
					if(fog > 0) {
						wallColor = Gfx.blend(shadeColor, wallColor, fog);
						roofColor = Gfx.blend(shadeColor, roofColor, fog);
					}
					int nextTop = rowTop[r + 1];
					gfx.setColor(roofColor);
					fillClipped(left, top, right - left, prevTop - top);
					gfx.setColor(wallColor);
					fillClipped(left, prevTop, prevLeft - left, nextTop - prevTop);
					fillClipped(prevRight, prevTop, right - prevRight, nextTop - prevTop);
				}
				prevLeft = left;
				prevRight = right;
				prevTop = top;
				hasPrev = 1;
				// A gate draws pillars on both sides and a lintel over the opening, and clears
				// hasPrev so the next nearer row does not join walls to this section.
				if((flags & 0x10) != 0) {
					// Pillar width is the opening width times tunnelGateWidth / 1024.
					int pillar = (right - left) * tunnelGateWidth >> 10;
					int rowBottom = rowTop[r];
					// Gate height is the opening height scaled by tunnelGateHeight / tunnelHeight.
					int gateTop = top - (rowBottom - top) * tunnelGateHeight / tunnelHeight;
					int gateColor = tunnelGateColor;
					if(fog > 0)
						gateColor = Gfx.blend(shadeColor, gateColor, fog);
					gfx.setColor(gateColor);
					fillClipped(left - pillar, gateTop, pillar, rowBottom - gateTop);
					fillClipped(right, gateTop, pillar, rowBottom - gateTop);
					Util.fillRect(left, gateTop, right - left, top - gateTop);
					hasPrev = 0;
				}
			}
			short object;
			// Roadside objects are drawn only for rows beyond the near plane at z 500.
			if((object = segmentObjects[seg]) != 0 && z > 500) {
				// A pole shape is a list of parts: opcode 0 sets the colour, 1 draws a rectangle,
				// 2 a triangle and 3 a line, with x offsets negated when mirrored.
				if((object & 0xf000) == 12288 && r != 0 && r < 15) {
					int mirrored = (object & 0x800) != 0 ? 1 : 0;
					int shape = object & 0x7ff;
					int color = 0;
					for(int part = 0; part < poleCount[shape]; part++) {
						short data[];
						if((data = poleData[shape][part])[0] == 0) {
							// data[1], data[2] and data[3] are the red, green and blue bytes; fog
							// blends the result toward shadeColor.
							color = data[3] + (data[2] << 8) + (data[1] << 16);
							if(fog != 0)
								color = Gfx.blend(shadeColor, color, fog);
						}
						else
						if(data[0] == 1) {
							int x1;
							int x0;
							if(mirrored != 0)
								x0 = (x1 = -data[1] + x) - data[3];
							else
								x1 = (x0 = data[1] + x) + data[3];
							int y0;
							int y1 = (y0 = data[2] + y) + data[4];
							int sx0 = 160 + (x0 * scale >> 12);
							int sx1 = 160 + (x1 * scale >> 12);
							int sy1 = horizonY - (y1 * scale >> 12);
							int sy0 = horizonY - (y0 * scale >> 12);
							gfx.setColor(color);
							if(Math.abs(sx1 - sx0 * sy0 - sy1) > 2)
								fillClipped(sx0, sy1, sx1 - sx0, sy0 - sy1);
						}
						else
						if(data[0] == 2) {
							// Triangle and line points can sit on farther rows: bits 14 and up of
							// a y value add a row offset and the low 13 bits hold the height, so
							// 0x4064 means row r + 1 at height 100. Points on a row without a
							// projection skip the part.
							int rowA = r + (data[2] >> 14);
							int rowB = r + (data[4] >> 14);
							int rowC = r + (data[6] >> 14);
							// Triangles need every row below 6; lines also accept row 6, the far
							// end of row 5.
							if(rowA < 6 && rowB < 6 && rowC < 6) {
								int scaleA = rowScale[rowA];
								int scaleB = rowScale[rowB];
								int scaleC = rowScale[rowC];
								if(scaleA != 0 && scaleB != 0 && scaleC != 0) {
									int yA = (data[2] & 0x1fff) + rowY[rowA];
									int yB = (data[4] & 0x1fff) + rowY[rowB];
									int yC = (data[6] & 0x1fff) + rowY[rowC];
									int xA;
									int xB;
									int xC;
									if(mirrored != 0) {
										xA = -data[1] + rowX[rowA];
										xB = -data[3] + rowX[rowB];
										xC = -data[5] + rowX[rowC];
									}
									else {
										xA = data[1] + rowX[rowA];
										xB = data[3] + rowX[rowB];
										xC = data[5] + rowX[rowC];
									}
									int sxA = 160 + (xA * scaleA >> 12);
									int sxB = 160 + (xB * scaleB >> 12);
									int sxC = 160 + (xC * scaleC >> 12);
									int syA = horizonY - (yA * scaleA >> 12);
									int syB = horizonY - (yB * scaleB >> 12);
									int syC = horizonY - (yC * scaleC >> 12);
									gfx.setColor(color);
									if(Math.abs(sxB - sxA * syB - syA) > 2)
										Util.fillTriangle(sxA, syA, sxB, syB, sxC, syC);
								}
							}
						}
						else
						if(data[0] == 3) {
							int rowA = r + (data[2] >> 14);
							int rowB = r + (data[4] >> 14);
							if(rowA <= 6 && rowB <= 6) {
								int scaleA = rowScale[rowA];
								int scaleB = rowScale[rowB];
								if(scaleA != 0 && scaleB != 0) {
									int yA = (data[2] & 0x1fff) + rowY[rowA];
									int yB = (data[4] & 0x1fff) + rowY[rowB];
									int xA;
									int xB;
									if(mirrored != 0) {
										xA = -data[1] + rowX[rowA];
										xB = -data[3] + rowX[rowB];
									}
									else {
										xA = data[1] + rowX[rowA];
										xB = data[3] + rowX[rowB];
									}
									int sxA = 160 + (xA * scaleA >> 12);
									int sxB = 160 + (xB * scaleB >> 12);
									int syA = horizonY - (yA * scaleA >> 12);
									int syB = horizonY - (yB * scaleB >> 12);
									gfx.setColor(color);
									gfx.drawLine(sxA, syA, sxB, syB);
								}
							}
						}
					}
				}
				// A wall block spans two rows, so it is not drawn on row 5, and the continue also
				// skips that row's signs and cars.
				if((object & 0xf000) == 8192) {
					if(r >= 5)
						continue;
					int mirrored = (object & 0x800) != 0 ? 1 : 0;
					int wall = object & 0x7ff;
					// The block sits railOffset beyond the road edge, on the right, or on the left
					// when mirrored.
					int near = halfWidth + railOffset;
					short wallWidth = wallWidths[wall];
					if(mirrored != 0)
						near = -near - wallWidth;
					int far = near + wallWidth;
					int sxNear = 160 + ((x + near) * scale >> 12);
					int sxFar = 160 + ((x + far) * scale >> 12);
					int syTop = horizonY - ((y + wallHeights[wall]) * scale >> 12);
					int syBottom = horizonY - (y * scale >> 12);
					int nextScale = rowScale[r + 1];
					int nextY = rowY[r + 1];
					int nextTop = horizonY - ((nextY + wallHeights[wall]) * nextScale >> 12);
					int nextBottom = horizonY - (nextY * nextScale >> 12);
					// The front face is darkened by shadeFront; the side face between this row and
					// the next is lightened or darkened depending on which way it faces.
					int front = Gfx.blend(wallColors[wall], 0, shadeFront);
					if(fog != 0)
						front = Gfx.blend(shadeColor, front, fog);
					gfx.setColor(front);
					fillClipped(sxNear, syTop, sxFar - sxNear, syBottom - syTop);
					int nextFar = 160 + ((rowX[r + 1] + far) * nextScale >> 12);
					int nextNear = 160 + ((rowX[r + 1] + near) * nextScale >> 12);
					// When the far edge moves outward the outer side shows and is lit with
					// shadeLight; otherwise the inner side shows, darkened with shadeDark.
					if(nextFar > sxFar) {
						int side = Gfx.blend(wallColors[wall], 16777215, shadeLight);
						if(fog != 0)
							side = Gfx.blend(shadeColor, side, fog);
						gfx.setColor(side);
						Util.fillTriangle(sxFar, syTop, nextFar, nextTop, sxFar, syBottom);
						Util.fillTriangle(nextFar, nextTop, sxFar, syBottom, nextFar, nextBottom);
					}
					else {
						int side = Gfx.blend(wallColors[wall], 0, shadeDark);
						if(fog != 0)
							side = Gfx.blend(shadeColor, side, fog);
						gfx.setColor(side);
						Util.fillTriangle(nextNear, nextTop, sxNear, syTop, nextNear, nextBottom);
						Util.fillTriangle(sxNear, syTop, nextNear, nextBottom, sxNear, syBottom);
					}
				}
				// Signs scale by ((640 + nitro) << 12) / z, capped at 4096: at z 2560 with no
				// nitro that is 1024.
				if((object & 0xf000) == 4096) {
					int mirrored = (object & 0x800) != 0 ? 1 : 0;
					int sign = object & 0x7ff;
					short offset = signOffsets[sign];
					int type = signTypes[sign] & 0xff;
					int signX = offset + x;
					int signY = signHeights[type] + y;
					Util.drawSign(type + 10, Math.min(4096, (640 + nitro << 12) / z), 160 + (signX * scale >> 12),
							horizonY - (signY * scale >> 12), mirrored != 0 ? 1 : 0);
				}
			}
			if(r <= 12) {
				Car shadows[] = sprListsB[r];
				short shadowCount = sprCountB[r];
				// Captured only while clipSaved is false; fillClipped trims to it from then on.
				if(!clipSaved) {
					clipX = gfx.getClipX();
					clipY = gfx.getClipY();
					clipW = gfx.getClipWidth();
					clipH = gfx.getClipHeight();
					clipSaved = true;
				}
				// A row's shadows are drawn before its cars so the cars cover them.
				for(int i = 0; i < shadowCount; i++) {
					boolean bonus = hasBonus;
					shadows[i].drawShadow();
				}

				Car cars[] = sprLists[r];
				short count = sprCount[r];
				for(int i = 0; i < count; i++)
					cars[i].draw();
			}
		}

		Gfx.resetClip();
		// Speed lines appear from stage 2 and rain from stage 3, drawn over the view inside a
		// one-pixel border.
		if(!trafficHidden && playerCar.stage > 1) {
			Gfx.resetClip();
			int areaTop = View.top + 1;
			int areaHeight = View.height - 2;
			gfx.clipRect(1 - shakeX, areaTop - shakeY, 318, areaHeight);
			for(int i = 0; i < 5; i++) {
				// Each line runs from radius 20 around the screen centre outward along its angle,
				// with the outer end shifted by speedLineShift; angles 624 to 1416 use lineColorA.
				int dirX = Res.sinTable[512 - speedLines[i][0] & 0x7ff] << 4;
				int dirY = Res.sinTable[speedLines[i][0] & 0x7ff] << 4;
				int length = (60 - camHeight + speedLines[i][1]) / 10;
				if(speedLines[i][0] >= 624 && speedLines[i][0] <= 1416)
					gfx.setColor(lineColorA);
				else
					gfx.setColor(lineColorB);
				gfx.drawLine(160 + (dirX * 20 >> 12), View.centerY + camHeight + (dirY * 20 >> 12), 160 + speedLineShift + (dirX * length >> 12),
						View.centerY + camHeight + (dirY * length >> 12));
			}

			if(playerCar.stage > 2) {
				// The pattern changes every second rainFrame step; each drop is a triple in
				// rainDrops of x offset, y offset and bottom inset, placed relative to the
				// player's car and its lean.
				int pattern = rainFrame >> 1 & 7;
				int drops[] = rainPatterns[pattern];
				int vanishY = Hud.vanishY;
				for(int i = 0; i < drops.length; i++) {
					int base = drops[i] * 3;
					int dropX = rainDrops[base] + playerCar.screenX - playerCar.lean * 15;
					int dropY = rainDrops[base + 1] + playerCar.screenY;
					int dropEndY = View.roadBottom - rainDrops[base + 2];
					int dropEndX;
					// The drop's lower end lies on the line toward the vanishing point (160,
					// vanishY); equal y values would divide by zero, so the drop then falls
					// straight.
					if(dropY == vanishY)
						dropEndX = dropX;
					else
						dropEndX = 160 - ((160 - dropX << 12) / (vanishY - dropY) * (vanishY - dropEndY) >> 12);
					if(playerCar.stage == 5)
						gfx.setColor(12527295);
					else
						gfx.setColor(16777215);
					gfx.drawLine(dropX, dropY, dropEndX, dropEndY);
				}
			}
		}
	}

	/**
	 * Draws part of image after trimming the width so the region stays inside the image and
	 * capping the height at the image height; nothing is drawn if either ends up zero or less.
	 */
	static final void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor)
	{
		if(srcX < 0) {
			width += srcX;
			srcX = 0;
		}
		else
		if(srcX + width >= image.getWidth())
			width += image.getWidth() - (srcX + width);
		if(height >= image.getHeight())
			height += image.getHeight() - height;
		if(height > 0 && width > 0)
			graphics.drawRegion(image, srcX, 0, width, height, transform, x, y, anchor);
	}

	/**
	 * Builds the two objective labels of the chosen group and event, taken from overrideCar and
	 * overrideTrack when useOverride is set; distance objectives get a metric or imperial unit
	 * word appended.
	 */
	static void buildLabels()
	{
		labelText[0] = null;
		labelText[1] = null;
		int i = useOverride ? overrideCar : (int)selection[1];
		int j = useOverride ? overrideTrack : (int)selection[2];
		labelText[0] = Res.getString(tuneTable[levelGrid[i][j][0]][1]);
		labelText[1] = Res.getString(tuneTable[levelGrid[i][j][1]][1]);
		if(levelGrid[i][j][0] == 5) {
			int k = isMetric ? 0x17 : 0x18;
			labelText[0] = labelText[0] + " " + Res.getString(k);
		}
		if(levelGrid[i][j][1] == 5) {
			int k = isMetric ? 0x17 : 0x18;
			labelText[1] = labelText[1] + " " + Res.getString(k);
		}
	}

	static void showFirstHint()
	{
		Game.showHint(0);
	}

	static void showSecondHint()
	{
		Game.hideHint(0);
	}

	/**
	 * Paints the race result panel for the chosen group and event: a title and message depending
	 * on raceWon, the medal for curOption, the objectives, and two star rows. The lower row has
	 * five stars, filled first for the medal and then for each met objective. A fresh press of key
	 * 15, 18 or 6 moves on to state 36.
	 */
	static void drawLevelStats()
	{
		int i = useOverride ? overrideCar : (int)selection[1];
		int j = useOverride ? overrideTrack : (int)selection[2];
		// The static part is repainted on a full redraw, a dirty menu, or the tick after a reset.
		if(fullRedraw || menuDirty[menuDepth] || wasReset) {
			Draw.drawMenuBack();
			Draw.drawHeader(gfx, Res.getString(311), 13, null, Res.getString(1), true, false);
			drawBox(Layout.resultBoxX, Layout.resultBoxY, Layout.resultBoxW, Layout.resultBoxH, 0, 0, 0, 0, 8974079, 294843, 0);
			int textId = 409;
			int textY = Hud.dialogTextY;
			// A win shows a white bar with a title picked by curOption, or text 364 in mode 5, and
			// moves the message lower.
			if(raceWon) {
				textId = 408;
				if(raceMode != 5) {
					int option = curOption;
					labels[2].getFrameWidth(option + 2);
					gfx.setColor(16777215);
					gfx.fillRect(Layout.barX, Hud.dialogBoxY, Layout.barW, Layout.resultBarH);
					labels[1].setPalette(0);
					Util.drawStringId(option + 445, 1, 160, Hud.dialogBoxY, 17);
					textY = Hud.dialogTitleY;
				}
				else {
					gfx.setColor(16777215);
					gfx.fillRect(Layout.barX, Hud.dialogBoxY, Layout.barW, Layout.resultBarH);
					labels[1].setPalette(0);
					Util.drawStringId(364, 1, 160, Hud.dialogBoxY, 17);
					textY = Hud.dialogTitleY;
				}
			}
			labels[1].setPalette(1);
			drawLabel(Res.getString(textId), 1, 160, textY - 1, 17);
			menuDirty[menuDepth] = false;
			Draw.flushMenu();
		}
		if(gameState == 33)
			Draw.drawMenuBack();
		else
			Draw.drawMenuFrame();
		sprites[51].paintFrame(gfx, 4 + curOption, 160, Layout.resultBoxY + Layout.resultBoxH + Layout.resultMedalGap, 1);
		if(panelMode == 0)
			drawStatRow(i, j, Layout.goalsY, Layout.goalTextY, Res.getString(tuneTable[levelGrid[i][j][0]][1]), Res.getString(tuneTable[levelGrid[i][j][1]][1]), (byte)0, (byte)0,
					true, Layout.rowSpacing);
		byte bonus = selection[0];
		int sprite = bonusTable[bonus][2];
		sprites[sprite].setPalette(colorFlags[bonus][0]);
		sprites[sprite].paintFrame(gfx, 0, Layout.badgeX, Layout.badgeY, 0);
		if(bonusTable[bonus][5] > 0) {
			int moduleY = sprites[sprite].getModuleY(0, 0);
			int moduleX = sprites[sprite].getModuleX(0, 0);
			sprites[8].setPalette(colorFlags[bonus][1]);
			sprites[8].paintFrame(gfx, bonusTable[bonus][5], Layout.badgeX + moduleX + 30, Layout.badgeY + moduleY, 0);
		}
		int bottomX = 160 - (sprites[51].getFrameWidth(3) << 1) + Layout.resultStarsOffset;
		int topX = 160 - sprites[51].getFrameWidth(3) + Layout.resultStarsOffset;
		int gap = (int)(Layout.scaleY * 3.0F);
		for(int k = 0; k < 3; k++)
			sprites[51].paintFrame(gfx, 2, topX + k * sprites[51].getFrameWidth(2), Layout.resultBoxY + Layout.resultBoxH + gap, 1);

		int star;
		// curOption 0, 1 and 2 fill 3, 2 and 1 stars in both rows; star then holds how many were
		// filled.
		for(star = 0; star < 3; star++) {
			if(curOption == 0) {
				sprites[51].paintFrame(gfx, 3, topX + star * sprites[51].getFrameWidth(3), Layout.resultBoxY + Layout.resultBoxH + gap, 1);
				sprites[51].paintFrame(gfx, 3, bottomX + star * sprites[51].getFrameWidth(3), 240 - (int)(Layout.scaleY * 13.0F), 1);
			}
			else
			if(curOption == 1 && star < 2) {
				sprites[51].paintFrame(gfx, 3, topX + star * sprites[51].getFrameWidth(3), Layout.resultBoxY + Layout.resultBoxH + gap, 1);
				sprites[51].paintFrame(gfx, 3, bottomX + star * sprites[51].getFrameWidth(3), 240 - (int)(Layout.scaleY * 13.0F), 1);
			}
			else {
				if(curOption != 2 || star >= 1)
					break;
				sprites[51].paintFrame(gfx, 3, topX + star * sprites[51].getFrameWidth(3), Layout.resultBoxY + Layout.resultBoxH + gap, 1);
				sprites[51].paintFrame(gfx, 3, bottomX + star * sprites[51].getFrameWidth(3), 240 - (int)(Layout.scaleY * 13.0F), 1);
			}
		}
		// Each met objective adds one star to the lower row after the medal stars; curOption 1
		// with only the first objective met gives 3 filled and 2 empty.
		for(int k = 0; star < 5 && k < 2; k++) {
			if(pickedTop[k] == 1) {
				sprites[51].paintFrame(gfx, 3, Layout.goalIconX, Layout.goalsY + k * Layout.rowSpacing, 0);
				sprites[51].paintFrame(gfx, 3, bottomX + star * sprites[51].getFrameWidth(3), 240 - (int)(Layout.scaleY * 13.0F), 1);
				star++;
			}
		}
		for(; star < 5; star++)
			sprites[51].paintFrame(gfx, 2, bottomX + star * sprites[51].getFrameWidth(2), 240 - (int)(Layout.scaleY * 13.0F), 1);

		// Keys are read from prevKeyStates, so 1 means a press that was new in the last snapshot.
		if(prevKeyStates[15] == 1 || prevKeyStates[18] == 1 || prevKeyStates[6] == 1)
			Util.setNextState(36);
	}

	/**
	 * One race frame: clears the view to sky, advances race time, countdown, slow motion, effects,
	 * nitro, camera, shake and cars, settles the three speed values, draws the track and effects,
	 * eases the camera toward the current stage's settings and, once the race is over, decides
	 * raceWon.
	 */
	static void updateRace()
	{
		gfx.setColor(skyColor);
		gfx.fillRect(0, View.top, 320, View.height);
		// raceOver becomes true once the player's lap passes lapCount; race time stops then, and
		// also while the car's stage is -1.
		if(!(raceOver = playerCar.lap > lapCount) && playerCar.stage != -1)
			raceTime += frameDelta;
		if(countdown >= 0)
			countdown -= frameStep;
		if(slowMotionTime > 0) {
			if((slowMotionTime -= frameStep) > 0 && !raceOver) {
				// While slow motion lasts, frameStep is cut to a third for every update after this
				// point in the frame.
				frameStep /= 3;
				slowMotion = true;
			}
			else {
				slowMotionTime = 0;
				redraw = true;
				slowMotion = false;
			}
		}
		Util.updateEffects();
		// Nitro drains by 200 * frameStep >> 12 per frame and stops at 0.
		if(nitro > 0 && (nitro -= 200 * frameStep >> 12) < 0)
			nitro = 0;
		Gfx.updateCamera(frameStep);
		Gfx.updateShake(frameStep);
		Game.updateCars();
		if(raceOver) {
			targetSpeed = boostLevel;
			displaySpeed = boostLevel;
			blurSpeed = boostLevel;
		}
		else
		if(!slowMotion && Car.boostTime <= 0) {
			// Without boost or slow motion, a change of boostLevel first sets targetSpeed, and
			// displaySpeed catches up one frame later.
			if(targetSpeed != boostLevel)
				targetSpeed = boostLevel;
			else
				displaySpeed = targetSpeed;
			blurSpeed = targetSpeed;
		}
		else {
			targetSpeed = boostLevel;
			if(slowMotion) {
				int gap;
				// In slow motion displaySpeed climbs by the remaining gap times frameStep /
				// slowMotionTime, so it reaches the target as slow motion runs out; a gap of 300
				// with frameStep 10 and 100 left adds 30.
				if((gap = targetSpeed - displaySpeed) > 0)
					displaySpeed += frameStep * gap / slowMotionTime;
				if(displaySpeed > targetSpeed)
					displaySpeed = targetSpeed;
			}
			else {
				displaySpeed = targetSpeed;
			}
			if(Car.boostTime <= 0) {
				blurSpeed = targetSpeed;
			}
			else {
				int gap;
				// During a boost blurSpeed falls toward targetSpeed, spreading the gap over
				// Car.boostTime, and never drops below it.
				if((gap = blurSpeed - targetSpeed) > 0) {
					int rate = (gap << 12) / Car.boostTime;
					blurSpeed -= rate * frameStep >> 12;
				}
				if(blurSpeed < targetSpeed)
					blurSpeed = targetSpeed;
			}
		}
		drawTrack();
		Gfx.drawEffects();
		// ease the camera towards the settings of the current stage
		if(cameraBlend > 0) {
			if((cameraBlend -= frameStep) < 0)
				cameraBlend = 0;
			int depth = cameraDepths[playerCar.stage];
			// Each frame cuts the remaining gap by the factor cameraBlend / 6144, so at 3072 the
			// value moves halfway to the stage setting; it lands on the setting exactly when
			// cameraBlend reaches 0.
			camDepth = depth + (camDepth - depth) * cameraBlend / 6144;
			int focal = cameraFocals[playerCar.stage];
			horizon = focal + (horizon - focal) * cameraBlend / 6144;
			int height = cameraHeights[playerCar.stage];
			camHeight = height + (camHeight - height) * cameraBlend / 6144;
		}
		if(raceOver) {
			raceWon = false;
			// Only race mode 5 can set raceWon, and only with curOption 0; a win sets hudStep to
			// 37.
			if(raceMode == 5)
				raceWon = curOption == 0;
			Gfx.resetClip();
			if(raceWon)
				hudStep = 37;
		}
		// The forced redraw request is cleared after the track and effects are drawn.
		redraw = false;
	}

	/**
	 * Draws a rounded box holding the wrapped long text textId in palette 1 and the wrapped text
	 * 147 under it in palette 3.
	 */
	static void drawMessageBox(int textId, boolean flag)
	{
		gfx.setColor(294843);
		gfx.fillRoundRect(Layout.msgBoxX, Layout.msgBoxY, Layout.msgBoxW, Layout.msgBoxH, 6, 6);
		gfx.setColor(8974079);
		gfx.drawRoundRect(Layout.msgBoxX, Layout.msgBoxY, Layout.msgBorderW, Layout.msgBorderH, 6, 6);
		labels[0].palette = 1;
		Util.drawText(Util.wrap(Res.getLongString(textId), 0, Layout.msgTextW), 0, Layout.msgTextX, Layout.msgTextY, 3);
		labels[0].palette = 3;
		Util.drawText(Util.wrap(Res.getLongString(147), 0, Layout.msgTextW), 0, Layout.msgTextX, Layout.msgHintY, 3);
	}

	/**
	 * Repaints the bands above and below the road area, the HUD background outside states 45 and
	 * 18, and the HUD items revealed so far.
	 */
	static final void drawHud()
	{
		Gfx.translate(0, 0);
		Gfx.setClip(0, 0, 320, 240);
		gfx.setColor(skyColor);
		Util.fillRect(0, 0, 320, View.top);
		gfx.setColor(bottomColor);
		Util.fillRect(0, View.roadBottom, 320, 240 - View.roadBottom);
		Gfx.setClip(0, 0, 320, 240);
		if(gameState != 45 && gameState != 18)
			Gfx.drawHudBack();
		// each newly revealed element blinks before it stays on screen
		if(hudStep == 2) {
			// While hudStep is 2 the speed blinks; from step 3 on it stays, except in state 45.
			// Each later step reveals the next group of items the same way, blinking only while it
			// is the current step.
			if((elapsed & 0x1ffL) <= 255L)
				Gfx.drawSpeed();
		}
		else
		if(hudStep > 2 && gameState != 45) {
			Gfx.drawSpeed();
		}
		if(hudStep == 3) {
			if((elapsed & 0x1ffL) <= 255L) {
				labels[1].palette = 1;
				drawLabel("/", 1, Hud.lapSlashX, Hud.lapSlashY, 17);
				labels[2].paintFrame(gfx, 2, Hud.lapIconX, Hud.lapIconY, 0);
				drawLabel("8", 1, Hud.lapTotalX, Hud.lapTotalY, 20);
			}
		}
		else
		if(hudStep > 3) {
			labels[1].palette = 1;
			drawLabel("/", 1, Hud.lapSlashX, Hud.lapSlashY, 17);
			labels[2].paintFrame(gfx, 2, Hud.lapIconX, Hud.lapIconY, 0);
			drawLabel("8", 1, Hud.lapTotalX, Hud.lapTotalY, 20);
		}
		if(hudStep == 4) {
			if((elapsed & 0x1ffL) <= 255L) {
				hudIcons.paintFrame(gfx, 18, Hud.posIconX, Hud.posIconY, 0);
				labels[1].palette = 1;
				drawLabel("/" + lapCount, 1, Hud.posTextX + 6, Hud.posTextY + 1, 20);
				// The lap shown is kept between 1 and lapCount, so it reads 1 before the first lap
				// and never passes the total after the finish.
				drawLabel("" + Math.min(Math.max(playerCar.lap, 1), lapCount), 1, Hud.posTextX + 6,
						Hud.posTextY + 1, 24);
			}
		}
		else
		if(hudStep > 4) {
			hudIcons.paintFrame(gfx, 18, Hud.posIconX, Hud.posIconY, 0);
			labels[1].palette = 1;
			drawLabel("/" + lapCount, 1, Hud.posTextX + 6, Hud.posTextY + 1, 20);
			drawLabel("" + Math.min(Math.max(playerCar.lap, 1), lapCount), 1, Hud.posTextX + 6, Hud.posTextY + 1,
					24);
		}
		if(hudStep == 5) {
			if((elapsed & 0x1ffL) <= 255L) {
				labels[1].palette = 1;
				Util.drawNumber(score, 118, 0, 1, Hud.scoreX, Hud.scoreY, 24);
			}
		}
		else
		if(hudStep > 5) {
			labels[1].palette = 1;
			Util.drawNumber(score, 118, 0, 1, Hud.scoreX, Hud.scoreY, 24);
		}
		if(hudStep == 6) {
			if((elapsed & 0x1ffL) <= 255L) {
				hudIcons.paintFrame(gfx, 0, Hud.hudBadgeX, Hud.hudBadgeY, 0);
				return;
			}
		}
		else
		if(hudStep > 6 && gameState != 45) {
			hudIcons.paintFrame(gfx, 0, Hud.hudBadgeX, Hud.hudBadgeY, 0);
		}
	}

	/**
	 * Paints the result screen over a solid background with the chosen car. Title, time or pickup
	 * count, and medal are drawn only on a full redraw or the tick after a reset; other frames
	 * clip to Hud.resultClipY and repaint only that band.
	 */
	static void drawResults(int medal)
	{
		if(!wasReset && !fullRedraw)
			Gfx.setClip(0, Hud.resultClipY, 320, Hud.resultClipH);
		else
			Gfx.setClip(0, 0, 320, 240);
		gfx.setColor(296898);
		Util.fillRect(0, 0, 320, 240);
		byte car = selection[4] < 0 ? (byte)0 : selection[4];
		int sprite = Garage.cars[car][1];
		sprites[sprite].setPalette(0);
		sprites[sprite].paintFrame(gfx, 1, Layout.carX, Layout.carY, 0);
		if(wasReset || fullRedraw) {
			labels[1].palette = 0;
			if(raceMode == 3)
				Util.drawStringId(56, 1, Layout.resultTitleX, Layout.resultTitleY, 17);
			else
				Util.drawStringId(71, 1, Layout.resultTitleX, Layout.resultTitleY, 17);
			labels[1].palette = 1;
			if(raceMode == 3)
				drawLabel(Game.formatTime((long)raceTime, 11), 1, 160, Hud.resultValueY, 17);
			if(raceMode == 1) {
				drawLabel("" + pickupCount, 1, 160 - sprites[35].getFrameWidth(5), Hud.resultValueY, 17);
				sprites[35].setPalette(0);
				sprites[35].paintFrame(gfx, 5, 160, Hud.resultValueY, 0);
			}
			Util.drawStringId(73, 1, Layout.resultLabelX, Layout.resultLabelY, 17);
			// Medal 0 uses icon frame 14 and medal 2 frame 12; the medal sprite frame is medal +
			// 4.
			hudIcons.paintFrame(gfx, 12 + (2 - medal), Layout.resultIconX, Layout.resultIconY, 0);
			sprites[51].paintFrame(gfx, medal + 4, Layout.resultMedalX, Layout.resultMedalY, 0);
		}
	}

	/**
	 * Draws a closed outline from 32 radius and height samples in sceneCube[0][0], in a tilted
	 * perspective around x, y: first a shadow offset by 3 pixels, then the main colour. Each edge
	 * is drawn as three lines to thicken it.
	 */
	static void drawShape(int x, int y, int unusedA, int unusedB, int unusedC)
	{
		int lastX = 0;
		int lastY = 0;
		byte shape[] = sceneCube[0][0];
		// shadow pass
		for(int i = 0; i <= 32; i++) {
			// 33 points with angles 64 steps apart complete a full 2048-step turn; index 32 wraps
			// to sample 0 to close the loop.
			int angle = i << 6;
			int index = i & 0x1f;
			// The low five bits give the radius in twelfths of 4096; the upper bits give the
			// height.
			int radius = ((shape[index] & 0x1f) << 12) / 12;
			int height = (shape[index] >> 5) - 1 << 12 >> 3;
			int px = radius * Res.sinTable[angle & 0x7ff] >> 12;
			int pz = radius * Res.sinTable[512 - angle & 0x7ff] >> 12;
			int py = height + (pz >> 2);
			// Perspective factor 2^26 / (pz + 32768): 2048 at pz 0, smaller for points further
			// back.
			int perspective = 67108864 / (pz + 32768);
			int sx = x + (perspective * px * 15 >> 12 >> 12) + 2;
			int sy = y - (perspective * py * 15 >> 12 >> 12);
			if(i > 0) {
				gfx.setColor(6553736);
				gfx.drawLine(lastX + 3, lastY + 3, sx + 3, sy + 3);
				gfx.drawLine(lastX + 3, lastY + 1 + 3, sx + 3, sy + 1 + 3);
				gfx.drawLine(lastX + 1 + 3, lastY + 3, sx + 1 + 3, sy + 3);
			}
			lastX = sx;
			lastY = sy;
		}
		int prevX = 0;
		int prevY = 0;
		for(int i = 0; i <= 32; i++) {
			int angle = i << 6;
			int index = i & 0x1f;
			int radius = ((shape[index] & 0x1f) << 12) / 12;
			int height = (shape[index] >> 5) - 1 << 12 >> 3;
			int px = radius * Res.sinTable[angle & 0x7ff] >> 12;
			int pz = radius * Res.sinTable[512 - angle & 0x7ff] >> 12;
			int py = height + (pz >> 2);
			int perspective = 67108864 / (pz + 32768);
			int sx = x + (perspective * px * 15 >> 12 >> 12) + 2;
			int sy = y - (perspective * py * 15 >> 12 >> 12);
			if(i > 0) {
				gfx.setColor(15204488);
				gfx.drawLine(prevX, prevY, sx, sy);
				gfx.drawLine(prevX, prevY + 1, sx, sy + 1);
				gfx.drawLine(prevX + 1, prevY, sx + 1, sy);
			}
			prevX = sx;
			prevY = sy;
		}
	}

}
