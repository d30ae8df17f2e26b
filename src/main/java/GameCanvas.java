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
	public final void paint(Graphics g)
	{
		long now = System.currentTimeMillis();
		// a long gap between frames means the application was interrupted
		if(now - lastPaintTime > 1000L && lastPaintTime != 0L) {
			GloftASP6.instance.pauseApp();
			GloftASP6.instance.startApp();
		}
		// Stored even while suspended, so the gap test measures the time between any two paints.
		lastPaintTime = now;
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
				gfx.drawString(String.valueOf(exception.getMessage()), 0, 80, 0);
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
	 * Loads sprite spriteType through Gfx.loadSprite and stores it at the same index of the shared
	 * sprites table.
	 */
	static void loadSprite(int spriteType, boolean flag)
	{
		sprites[spriteType] = Gfx.loadSprite(spriteType, flag, 0, -1);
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
		int group = useOverride ? overrideCar : selection[1];
		int event = useOverride ? overrideTrack : selection[2];
		labelText[0] = Res.getString(tuneTable[levelGrid[group][event][0]][1]);
		labelText[1] = Res.getString(tuneTable[levelGrid[group][event][1]][1]);
		if(levelGrid[group][event][0] == 5) {
			labelText[0] = labelText[0] + " " + Res.getString(isMetric ? 0x17 : 0x18);
		}
		if(levelGrid[group][event][1] == 5) {
			labelText[1] = labelText[1] + " " + Res.getString(isMetric ? 0x17 : 0x18);
		}
	}

	static void showFirstHint()
	{
		Game.showHint(0);
	}

	static void hideFirstHint()
	{
		Game.hideHint(0);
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


}
