/*
 * Runs the game's frame loop and holds the shared game state as static fields that the other
 * classes read and write. A dedicated thread calls repaint and serviceRepaints at most once every
 * 66 ms. Each paint measures the frame time, lets GameScreens.tick do the frame's logic and
 * drawing through graphics, then ages the key states that keyPressed and keyReleased set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState
	extends Canvas
	implements Runnable
{
	/**
	 * Set by the MIDlet's pauseApp; while it is set, run skips repainting.
	 */
	static boolean paused;
	static int pauseState;
	/**
	 * Set to -1 by the MIDlet's destroyApp; the loop in run ends when it sees it.
	 */
	static int exitCode;
	static Graphics graphics;
	private static long frameStart;
	/**
	 * One entry per key slot: 0 is up, a positive value counts paints while held (up to 126), and
	 * a negative value marks a release that paint clears on the next frame. Slots 1 to 10 are the
	 * digit keys 0 to 9, 11 to 15 up, down, left, right and fire, 16 and 17 star and pound, 18 the
	 * right soft key (back) and 19 the left soft key (confirm).
	 */
	static byte keys[];
	static byte prevKeys[];
	private static boolean running;
	/**
	 * Counts frames; blinking elements test it modulo a small number.
	 */
	static int frameCount;
	/**
	 * Milliseconds since the previous paint, capped at 819.
	 */
	static int elapsedMs;
	private static long lastNow;
	/**
	 * Sum of capped frame times; blinking elements test (elapsed & 0x2ff) <= 255.
	 */
	static long elapsed;
	private long lastPaintTime;
	/**
	 * A negative value ends the loop in run.
	 */
	static int state;
	static int prevState;
	/**
	 * The state that a loading or transition state goes on to (changeState's second argument).
	 */
	static int nextState;
	static int subStep;
	static int loadStep;
	/**
	 * True for the one tick after a state change.
	 */
	static boolean stateEntered;
	static boolean stateChanged;
	/**
	 * Set by resume and moved into stateInit by the next paint, so stateInit is true for exactly
	 * one tick after an interruption.
	 */
	private static boolean needReset;
	static boolean stateInit;
	static boolean needRedraw;
	/**
	 * When set, negative part offsets of a Layer frame get 255 added.
	 */
	static boolean wrapNegativeOffsets;
	/**
	 * Line ends of the text last laid out for Layer.drawWrapped, and how many there are.
	 */
	static int wrappedLineEnds[];
	static int wrappedLineCount;
	static int activeLevel;
	static boolean advanceOnConfirm;
	static boolean altMode;
	static boolean altMusicOn;
	static int animTimer;
	static int animationTick;
	static int arrowOffset;
	static boolean atLeftEnd;
	static boolean atRightEnd;
	static boolean autoConfirm;
	static boolean autoScrollPending;
	static Image background;
	static int backgroundColor;
	static long bannerTimer;
	static int baseBonus;
	/**
	 * Main-menu item text ids when the device module has no extra content.
	 */
	static int[] basicMenuItems = {287, 289, 290, 313, 291, 292, 293, 294};
	static int bestLap;
	static byte[][] bestRanks = new byte[8][5];
	static int[][] bestRecords = new int[8][5];
	static Layer bgSet;
	static int blinkTimer;
	static Entity bonusItem;
	static int bonusSlideX;
	static int[][] bonusStageTable;
	static int bonusTime;
	static int boostCount;
	static int boostTime;
	static int boostTimer;
	static byte[] boosts = new byte[2];
	static int brake;
	static Graphics bufferGraphics;
	static Image bufferImage;
	static int buttonFocus;
	static boolean buyDialogOpen;
	static boolean buyHintBlink;
	static boolean buyHintVisible;
	static int cameraAngle;
	static int[] cameraAngles;
	static int cameraBlend;
	static int cameraDistance;
	static int[] cameraDistances;
	static int cameraHeight;
	static int[] cameraHeights;
	static int[] cameraSegment = new int[1];
	static int[][] carColors;
	static byte[][] carConfig = new byte[11][9];
	/**
	 * One row per car: column 2 is the sprites index of its badge, 3 its name text, 4 its badge
	 * frame, 5, when positive, a frame of sprites[8] drawn over the badge, 7 its price.
	 */
	static int[][] carInfo = {{1, 0, 37, 328, 8, 50, 2, 0}, {0, 4, 36, 325, 3, 49, 0, 60000},
			{6, 7, 42, 327, 9, 51, 0, 135000}, {2, 10, 38, 333, 3, 45, 0, 175000},
			{4, 13, 40, 329, 4, 52, 0, 225000}, {9, 16, 45, 326, 7, 53, 0, 280000},
			{3, 19, 39, 330, 10, 54, 0, 340000}, {10, 21, 46, 335, 2, 47, 0, 290000},
			{7, 25, 43, 331, 15, 48, 0, 345000}, {5, 27, 41, 332, 12, 44, 0, 360000},
			{8, 29, 44, 334, 6, 46, 0, 390000}};
	static int carScrollOffset;
	static byte[] carState = new byte[11];
	static short[][] carStats;
	static int careerMission;
	static boolean careerMode;
	static int careerPoints;
	static int careerStage;
	static int[][] careerTable;
	static int[] categoryIcons;
	static int[] categoryNames;
	static int[][] categoryTexts;
	static boolean cheatActive;
	static int[] cheatCounters = new int[3];
	/**
	 * Key slots of the cheat: up, up, down, down, left, right, left, right.
	 */
	static int[] cheatSequence = {11, 11, 12, 12, 13, 14, 13, 14};
	static boolean cheatUsed;
	static boolean cheatsEnabled;
	static int checkpoint;
	static int checkpointTime;
	static int clockStart;
	static int collected;
	static int comboCount;
	static int[] comboLevels;
	static int comboScore;
	static int comboTimer;
	static boolean confirmPending;
	static boolean confirmed = true;
	static int[][][] costs;
	static boolean countdownSoundPlayed;
	static Layer countdownSprite;
	static int counterCount;
	static int counterJ;
	static int[] counters = new int[8];
	static int[] counters2 = new int[4];
	static boolean countingUp;
	static Entity crashEffect;
	static int crashTimer;
	static boolean creditsMusicStarted;
	static String creditsText;
	static int currentBonus;
	static int[] currentBonuses = new int[5];
	static int currentMenu;
	static int currentSpeed;
	static int cursorCol;
	static int cursorRow;
	static boolean cursorVisible;
	static int cursorX;
	static int cursorY;
	static int damage;
	static String defaultPlayerName = new String("PLAYER");
	static int demoCounter;
	static boolean demoMode;
	static byte[] displayConfig = new byte[9];
	static int dragBase;
	static int dragCurrent;
	static int dragStart;
	static boolean dragging;
	static int driftTime;
	static boolean drifting;
	static Entity dropA;
	static Entity dropB;
	static Entity dropC;
	static Entity dropD;
	static Entity dropE;
	static long elapsedRaceTime;
	static int[][] entryTable;
	static int eventFlags;
	static boolean exitPending;
	static int experience;
	static int experienceBonus;
	static int experienceGain;
	static int experienceShown;
	/**
	 * Main-menu item text ids with the device module's extra content (item 295).
	 */
	static int[] extendedMenuItems = {287, 289, 290, 295, 313, 291, 292, 293, 294};
	static boolean finishJinglePending;
	static int finishPosition;
	static long finishTimer;
	static Layer[] fonts;
	static boolean forceRedraw;
	static boolean forceRightInput;
	static int frameDelta;
	static Layer frameSet;
	static Layer frameSprite;
	static boolean fromIntro;
	static int fuel;
	static int fuelMax;
	/**
	 * Main-menu item text ids with the extra content and the alternative menu (items 295, 298).
	 * Item 287 (play) becomes 288 (continue) in place once there is progress.
	 */
	static int[] fullMenuItems = {287, 289, 290, 295, 298, 313, 291, 292, 293, 294};
	static int[][] gainTable;
	static int gameMode;
	static byte[] gameSettings = {0, 0, 0, 0, -1, 0, 0, 0, 0};
	static boolean gaugeFullSoundPlayed;
	static int gaugeHigh;
	static int gaugeLevel;
	static int gaugeLow;
	static int gaugeTarget;
	static int[] goals = new int[3];
	static int grip;
	static boolean hasStageResult;
	static byte[] headerImage;
	static Layer headerSprite;
	static boolean helpClosed;
	/**
	 * Help page text ids: eight general pages, then one per mission type (419..425, with the type
	 * names 360..366 as headers).
	 */
	static int[] helpPages = {411, 412, 413, 414, 415, 416, 417, 418, 419, 420, 421, 422, 423, 424, 425};
	static boolean hideHud;
	static boolean hintsEnabled;
	static int hitTimer;
	static boolean hudBottom;
	static boolean hudVisible;
	static Layer iconSprites;
	/**
	 * Ticks in the menus (two seconds) before the title music starts.
	 */
	static int idleLimit = 30;
	static boolean idleMusicPending;
	static int idleTicks;
	static boolean inputConsumed;
	static int introBlend;
	static int introStep;
	static int introTimer;
	static boolean itemLocked;
	static byte[] itemStates = new byte[3];
	static int[] itemWidths = new int[10];
	static boolean jinglePending;
	static boolean keepSelection;
	static byte[] keyCodeMap;
	static boolean keyboardDirty;
	/**
	 * The name-entry keyboard, row by row; a null cell widens the key to its left. Cell [3][2]
	 * becomes the delete key (text 2) when the keyboard opens.
	 */
	static String[][] keyboardKeys = {{"A", "B", "C", "D", "E", "F", "G", "H"}, {"I", "J", "K", "L", "M", "N", "O", "P"},
			{"Q", "R", "S", "T", "U", "V", "W", "X"}, {"Y", "Z", null, null, null, null, "8", "9"},
			{"0", "1", "2", "3", "4", "5", "6", "7"}};
	static int laneTimer;
	static int laneX;
	static int laneY;
	static int lapTime;
	static int[] lapTimes = new int[1];
	static int lastCheckpoint;
	static int lastLane;
	static int lastPurchasePrice;
	static int launchSpeed;
	static boolean leftArrowPressed;
	/**
	 * Career level, 1 to 30; a new career starts at 1.
	 */
	static int level = 1;
	static boolean levelChanged;
	static int levelCount;
	static boolean[] levelDone = new boolean[16];
	static boolean levelMusicPlaying;
	static Layer levelSprites;
	/**
	 * Experience needed for each level, ascending; level l spans levelThresholds[l - 1] up to
	 * levelThresholds[l].
	 */
	static int[] levelThresholds = {0, 20, 40, 60, 80, 110, 140, 170, 210, 240, 290, 340, 390, 440, 490, 560, 630, 700, 770, 840,
			900, 1000, 1100, 1200, 1300, 1450, 1700, 1950, 2200, 2500};
	static boolean leveledUp;
	static int lives;
	static int loadTimer;
	static boolean loaded;
	static int mapFrame;
	static int markerX;
	static int markerY;
	static int maxLevel;
	static int maxLives;
	static boolean menuActive;
	static int menuAnimFrame;
	static boolean menuChanged = true;
	static int menuCursor;
	static int menuDepth;
	static boolean[] menuDirty = new boolean[10];
	static byte menuItemCount;
	static int menuPanelStyle;
	static int menuScrollTop;
	static int[] menuSelection = new int[10];
	static Layer menuSprites;
	static int[] menuStack = new int[10];
	/**
	 * One row per menu: column 0 is the state the menu shows, columns 3 on the rows of its items'
	 * menus (-1: back). Rows differ in length, from one entry to thirteen, so code reading a row
	 * must not assume entries past the first exist. Row 16 (options) leads to row 21 (the device
	 * module's text page) for the alternative options menu's third item.
	 */
	static int[][] menuTable = {{16, 10, 1, 7, 14, 27, 21, 9, 16, 20, 11, 13}, {28, 2, 1, 12, 17, 2, 3}, {31, 2, 1, -1},
			{25, 2, 1, 4}, {26, 2, 1, 29, 19}, {32, 2, 1, 6, 1, 2}, {41}, {40, 2, 1, 6, 19}, {0}, {23, 2, 10},
			{19, 2, 10}, {20, 2, 10}, {27, 2, 1, -1}, {17, 10, 1, 8, -1}, {21, 2, 1, 15}, {22, 2, 1, 3, 12, 17, 2},
			{18, 2, 1, 21}, {29, 2, 10, 18, 3}, {30, 2, 10, -1}, {33, 2, 10, 29, 6}, {58, 2, 1, 10, 6}, {4, 10, 10, 22},
			{6, 10, 10, 0}, {7, 10, 10, 24}, {8, 10, 10, 0}, {16, 10, 1, 7, 14, 27, 9, 16, 20, 11, 13},
			{16, 10, 1, 7, 14, 27, 21, 23, 9, 16, 20, 11, 13}, {61, 2, 1, 28}, {62, 2, 1, 29, 19}, {63, 2, 1, 6}};
	/**
	 * Pause-menu item text ids: resume, restart, options, hints, quit race, exit game.
	 */
	static int[] menuTitles = {36, 37, 38, 39, 40, 41};
	static boolean menuVisible;
	static int menuVisibleCount;
	static String message = new String();
	static int messageTimer;
	static boolean metricUnits;
	static int[][][] missionData;
	static byte[][] missionState = new byte[8][5];
	static int missionType;
	static int[][] missionTypeInfo;
	static int money;
	static int moneySpent;
	static int[] moneyStats = new int[17];
	static int musicMode;
	static boolean musicOn;
	static boolean musicPending;
	/**
	 * This version has no name entry: the main menu names the player PLAYER, and that name counts
	 * as given, so the career's name screen (21) passes on to the hub.
	 */
	static boolean nameConfirmed = true;
	static boolean needsRedraw;
	static int[] newItemMarkers = new int[4];
	static int newUnlocks;
	static int nextCheckpoint;
	static int nitro;
	static int nitroMax;
	static boolean notEnoughMoney;
	static byte[] objectiveDone = new byte[2];
	static byte[][][] objectiveResults = new byte[8][5][2];
	static int[][][] objectiveTable;
	/**
	 * Text id of an objective's description per race statistic (the stat index that
	 * objectiveTable holds); the text takes the target as its argument.
	 */
	static int[] objectiveTexts;
	static int[][] offsets = new int[5][2];
	static Entity opponent;
	static Entity[] opponents = new Entity[5];
	/**
	 * Options-menu item text ids: sound, units, reset progress; the alternative menu has the
	 * device module's extra content third.
	 */
	static int[] optionItems = {19, 31, 373};
	static int[] optionItemsAlt = {19, 31, 295, 373};
	static boolean overlayDirty;
	static int[] pathStart;
	static int[][][] pathTable;
	static boolean paused2;
	static byte pendingLevel;
	static boolean pendingMenuSound;
	static Entity player;
	static Layer playerLayer;
	static int playerMaxSpeed;
	static String playerName;
	static int[] previewBonuses = new int[5];
	static int prizeMoney;
	static int[][] prizeTable;
	static int progressBarWidth;
	static boolean purchased;
	static boolean queuedFlag;
	static int raceElapsed;
	static boolean raceFinished;
	static boolean raceFlag;
	static boolean raceMusicStarted;
	static int raceTime;
	static boolean raceWon;
	static int rankIndex;
	static int[] rankLevels;
	static boolean rankingsFinished;
	static boolean ready;
	static boolean recordPending;
	static boolean redrawNeeded;
	static boolean refreshRequested;
	static Object[] replayFrames;
	static int respawnTimer;
	static boolean resultDirty;
	static boolean resultMusicStarted;
	static int resultScrollOffset;
	static boolean resultsSaved;
	static boolean resumeMusic;
	static int resumeState;
	static int[][] rewardThresholds;
	static boolean rightArrowPressed;
	static Entity rival;
	static int rowDirtyMask;
	static Graphics savedGraphics;
	static int savedRandom = -1;
	static Image savedScreen;
	static byte savedValue;
	static int scaleBase;
	static int[][] scoreBreakdown = new int[10][2];
	static int scoreLimit;
	static int[] scores = new int[16];
	static boolean scrollAnimating;
	static boolean scrollDownShown;
	static int scrollOffset;
	static int scrollSpeed;
	static int scrollStepA;
	static int scrollStepB;
	static boolean scrollUpShown;
	static int segmentCount;
	static int selectedTab;
	static int shake;
	static int shakeX;
	static int shakeY;
	static boolean skipLeftInput;
	static boolean slotEmpty;
	static boolean slowMotion;
	static int slowMotionTimer;
	static boolean softKeysDrawn;
	static short[] solidCount = new short[6];
	static Entity[][] solidLists = new Entity[6][16];
	static boolean soundOn;
	/**
	 * Item text ids of the options over a paused race: sound, units.
	 */
	static int[] soundOptionItems = {13, 31};
	/**
	 * Indexed by sound id; playSound compares these values to decide whether a new sound may
	 * interrupt the one already playing.
	 */
	static byte[] soundPriority = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 4, 2, 3, 4, 4, 3, 4, 2, 3, 3, 2, 5, 2, 3, 2, 4, 3,
			3, 5, 2};
	static int speedM;
	static int speedMul;
	static int speedN;
	static int spinTime;
	/**
	 * True until the sound question is answered: state 12 shows the splash instead of the loading
	 * screen.
	 */
	static boolean splashMode = true;
	static Layer splashSprite;
	static Layer[] sprites;
	static int[][] stageTable;
	static int startLevel;
	static int startLives;
	static int startSeg;
	static boolean started;
	static int[] statCounts = new int[5];
	static int[] stats = new int[9];
	static int steerInput;
	static int streak;
	static byte strikes;
	static int stripeCount;
	static byte[] tabSizes;
	static boolean pointerDown;
	static int pointerX;
	static int pointerY;
	static int targetCount;
	static int[] targetIds = new int[2];
	static int targetSpeed;
	static boolean textInputActive;
	static int tickA;
	static int tickB;
	static int tickC;
	static int tickCounter;
	static int timeLimit;
	static int timeLimitSec;
	static int timer;
	static byte[] tipIds;
	static byte[] titleImage;
	static int titleIndex;
	static boolean titleMusicPlaying;
	static byte[] titleText;
	static int topSpeed;
	static int totalLaps;
	static int totalMoney;
	static int totalTime;
	static short[] trackSegments;
	static boolean transitionFlag;
	static int trickCombo;
	static int trickCount;
	static String trickName;
	static int trickScore;
	static byte[] trophiesUnlocked = new byte[3];
	static int turnRate;
	static boolean tutorialControlsVisible;
	static boolean tutorialFromMenu;
	/**
	 * Items of the help list: the help pages, the tutorial race.
	 */
	static int[] tutorialItems = {292, 10};
	static boolean tutorialMode;
	static boolean tutorialOffer;
	static boolean tutorialRedraw;
	static int tutorialStep;
	static long tutorialStepTime;
	static int unlockCategory;
	static int unlockCount;
	static int[][] unlockLevels;
	static int unlockPosition;
	static byte[][][] unlockStates = new byte[9][4][11];
	static int[][] unlocks;
	static int updateCount;
	static int[] upgradeLevels;
	static int[] upgradeSteps;
	static boolean useCursor;
	static int viewDistance;
	static short[] visibleCount = new short[6];
	static Entity[][] visibleLists = new Entity[6][16];
	static int waitFrames;
	static int zoom;

	/**
	 * Allocates the key slots, makes state 1 the first state, marks previous and next state as
	 * -1 and switches to full screen. paint reads the key arrays on every frame, so they must
	 * exist before the first repaint. Then the career starts new and the saved game, if any, is
	 * read over it.
	 */
	GameState()
	{
		prevKeys = new byte[20];
		keys = new byte[20];
		state = 1;
		prevState = -1;
		nextState = -1;
		stateEntered = true;
		needRedraw = true;
		setFullScreenMode(true);
		newGame();
		Renderer.loadGame();
	}

	public final void hideNotify()
	{
	}

	public final void showNotify()
	{
	}

	/**
	 * Prepares a fresh start after an interruption: forces a redraw, makes the next paint report
	 * stateInit, clears input, and moves both time bases to now so the pause is not counted as one
	 * long frame.
	 */
	static void resume()
	{
		needRedraw = true;
		needReset = true;
		for(int i = 0; i < keys.length; i++)
			keys[i] = 0;
		frameStart = lastNow = System.currentTimeMillis();
		paused = false;
		pauseState = 0;
	}

	/**
	 * Thread body: while the state is not negative, the MIDlet is not being destroyed and the game
	 * is not paused, it requests a paint, waits for it, then yields until 66 ms have passed since
	 * the frame began. The application is destroyed when the loop ends.
	 */
	public final void run()
	{
		try {
			running = true;
			lastNow = System.currentTimeMillis();
			while(state >= 0 && exitCode >= 0) {
				if(!paused) {
					frameStart = System.currentTimeMillis();
					repaint();
					// serviceRepaints blocks until paint returns, so frameStart covers the whole
					// frame's logic and drawing and the wait below only fills what is left of the
					// 66 ms.
					serviceRepaints();
				}
				// about 15 frames per second
				while(System.currentTimeMillis() - frameStart < 66L)
					Thread.sleep(5L);
			}
		}
		catch(Exception exception) {
			exception.printStackTrace();
		}
		running = false;
		if(exitCode >= 0)
			GloftASP6.instance.destroyApp(true);
	}

	/**
	 * One frame: restarts the application after a gap of over a second between paints, then, if
	 * the loop is running and not paused, updates the timers, runs GameScreens.tick against this
	 * Graphics, ages the key states and clears the state-entered flag of the tick before.
	 */
	public final void paint(Graphics g)
	{
		long now = System.currentTimeMillis();
		// a long gap between frames means the application was interrupted
		if(now - lastPaintTime > 1000L && lastPaintTime != 0L) {
			GloftASP6.instance.pauseApp();
			GloftASP6.instance.startApp();
		}
		lastPaintTime = now;
		if(running && !paused) {
			// needReset is consumed here, so stateInit is true only for the tick right after
			// resume.
			stateInit = needReset;
			needReset = false;
			elapsedMs = (int)(now - lastNow);
			lastNow = now;
			// Caps a stalled frame at 819 ms.
			if(elapsedMs > 819)
				elapsedMs = 819;
			elapsed += elapsedMs;
			frameCount++;
			try {
				graphics = g;
				// graphics must point at this frame's Graphics before tick, because all the static
				// draw helpers paint through it.
				GameScreens.tick();
			}
			catch(Exception exception) {
				exception.printStackTrace();
				g.setColor(0xff0000);
				g.drawString(exception.toString(), 0, 40, 0);
			}
			stateEntered = stateChanged;
			stateChanged = false;
			// held keys count up; negative values are releases cleared on the next frame
			for(int i = 0; i < keys.length; i++) {
				prevKeys[i] = keys[i];
				// A release (negative) becomes 0 and a held key counts up until 126. Keys with
				// index 18 or more are negated right after counting, so they read as pressed for
				// one frame, then as released, then as up, even if still held.
				if(keys[i] != 0) {
					if(keys[i] < 0) {
						keys[i] = 0;
					}
					else
					if(keys[i] < 126) {
						keys[i]++;
						if(i >= 18)
							keys[i] = (byte)-keys[i];
					}
				}
			}
		}
	}

	/**
	 * Maps a key code to its slot: digits to 1..10, star and pound to 16 and 17, the soft keys to
	 * 19 (left) and 18 (right), and the game actions to 11..15; anything else goes to slot 0.
	 */
	final int keySlot(int code)
	{
		if(code >= 48 && code <= 57)
			return code - 47;
		if(code == 42)
			return 16;
		if(code == 35)
			return 17;
		if(code == -6)
			return 19;
		if(code == -7)
			return 18;
		int action = 0;
		try {
			action = getGameAction(code);
		}
		catch(Exception ex) {
		}
		switch(action) {
			case UP:
				return 11;
			case DOWN:
				return 12;
			case LEFT:
				return 13;
			case RIGHT:
				return 14;
			case FIRE:
				return 15;
		}
		return 0;
	}

	/**
	 * Ignores auto-repeat of a key already held; otherwise turns every other held key except 9 and
	 * 12 (the brake keys) into a release, so at most one key plus those two counts as held, and
	 * marks the new key as just pressed with 1.
	 */
	protected final void keyPressed(int code)
	{
		int key = keySlot(code);
		if(keys[key] > 0)
			return;
		for(int j = 0; j < keys.length; j++) {
			if(keys[j] > 0 && key != j && j != 9 && j != 12)
				keys[j] = (byte)-keys[j];
		}
		keys[key] = 1;
	}

	protected final void keyRepeated(int code)
	{
	}

	/**
	 * Records where the pointer went down for hitTest.
	 */
	protected final void pointerPressed(int x, int y)
	{
		pointerX = x;
		pointerY = y;
		pointerDown = true;
	}

	/**
	 * A lifted pointer ends the tap, and the next one may confirm again.
	 */
	protected final void pointerReleased(int x, int y)
	{
		pointerDown = false;
		confirmed = true;
	}

	/**
	 * Turns a held key into a release, which paint clears on the next frame; a key already
	 * released or up is left alone.
	 */
	protected final void keyReleased(int code)
	{
		int key = keySlot(code);
		if(keys[key] > 0)
			keys[key] = (byte)-keys[key];
	}

	/**
	 * Goes to viaState, a loading or transition state, and puts targetState aside in nextState
	 * for Renderer.restoreState.
	 */
	static void changeState(int viaState, int targetState) {
		nextState = targetState;
		Renderer.setState(viaState);
	}

	/**
	 * Paints only the soft key frames, frame 4 on the left and 5 on the right, each only when its
	 * text is not null; the text itself is not drawn here.
	 */
	static void setSoftKeys(String left, String right)
	{
		if(left != null)
			sprites[47].drawFrame(graphics, 4, Layout.softKeyLeftX - 2, Layout.softKeyY, 0);
		if(right != null)
			sprites[47].drawFrame(graphics, 5, Layout.softKeyRightX + 2, Layout.softKeyY, 0);
	}

	/**
	 * Shows which soft keys the dialog about to be drawn answers to: the confirm key's frame when
	 * confirmEnabled, the cancel key's when cancelEnabled.
	 */
	static void setMenuOpen(boolean confirmEnabled, boolean cancelEnabled)
	{
		setSoftKeys(confirmEnabled ? "" : null, cancelEnabled ? "" : null);
	}

	/**
	 * Draws a box with a two-pixel border: the border colour fills the whole rectangle and the
	 * fill colour its inset. The rounded outline, at its own rectangle, is drawn only when its
	 * width and height are positive.
	 */
	static void drawPanel(int x, int y, int w, int h, int roundX, int roundY, int roundW, int roundH, int borderColor, int fillColor, int outlineColor)
	{
		graphics.setColor(borderColor);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(fillColor);
		graphics.fillRect(x + 2, y + 2, w - 4, h - 4);
		graphics.setColor(outlineColor);
		if(roundW > 0 && roundH > 0)
			graphics.drawRoundRect(roundX, roundY, roundW, roundH, 6, 6);
	}

	/**
	 * A w x h button at x, y shaded line by line from topColor at the top to bottomColor at the
	 * bottom.
	 */
	static void drawButton(int w, int h, int x, int y, int topColor, int bottomColor)
	{
		for(int i = 0; i < h; i++) {
			int color = 0;
			// each of the three channels moves from its top value to its bottom value
			for(int shift = 0; shift <= 16; shift += 8) {
				int top = topColor >> shift & 0xff;
				int bottom = bottomColor >> shift & 0xff;
				color |= top + (bottom - top) * i / (h - 1) << shift;
			}
			graphics.setColor(color);
			graphics.drawLine(x, y + i, x + w - 1, y + i);
		}
	}

	/**
	 * A button as drawButton draws it, outlined in highlightColor.
	 */
	static void drawHighlightButton(int w, int h, int x, int y, int topColor, int bottomColor, int highlightColor)
	{
		drawButton(w, h, x, y, topColor, bottomColor);
		graphics.setColor(highlightColor);
		graphics.drawRect(x, y, w - 1, h - 1);
	}

	static void drawShape(int x, int y, int a, int b, int c) {
	}

	/**
	 * A page arrow of sprites[47], frame 11 pointing right and 9 pointing left, bouncing 0 to 3
	 * pixels toward the middle of the screen.
	 */
	static void drawArrow(boolean right, int x, int y)
	{
		int bounce;
		// frameCount % 6 - 3 runs -3..2, and flipping the non-positive values gives a bounce of
		// 3,2,1,0,1,2 pixels.
		if((bounce = frameCount % 6 - 3) <= 0)
			bounce = -bounce;
		if(right)
			sprites[47].drawFrame(graphics, 11, x - bounce, y, 0);
		else
			sprites[47].drawFrame(graphics, 9, x + bounce, y, 0);
	}

	/**
	 * Paints the badge of car gameSettings[0] at x, y with its palette and, when carInfo gives a
	 * positive frame, the sprites[8] overlay at the badge's first part plus 30 pixels.
	 */
	static void drawCarBadge(int x, int y)
	{
		byte car = gameSettings[0];
		int sprite = carInfo[car][2];
		sprites[sprite].setCurrentPalette(carConfig[car][0]);
		sprites[sprite].drawFrame(graphics, 0, x, y, 0);
		if(carInfo[car][5] > 0) {
			int partY = sprites[sprite].getPartY(0, 0);
			int partX = sprites[sprite].getPartX(0, 0);
			sprites[8].setCurrentPalette(carConfig[car][1]);
			sprites[8].drawFrame(graphics, carInfo[car][5], x + partX + 30, y + partY, 0);
		}
	}

	static void drawPathMarker(int col, int row, int x, int y, int x0, int y0, int x1, int y1, boolean flag, int width) {
	}

	static final void drawString(String text, int font, int x, int y, int anchor)
	{
		fonts[font].drawString(graphics, text, x, y, anchor, false);
	}

	/**
	 * Draws the same way as the five-argument drawString.
	 */
	static final void drawString(String text, int font, int x, int y, int anchor, boolean bold)
	{
		fonts[font].drawString(graphics, text, x, y, anchor, false);
	}

	/**
	 * Decodes the bytes as UTF-8 before drawing; a decoding failure draws nothing.
	 */
	static final void drawString(byte text[], int font, int x, int y, int anchor)
	{
		try {
			fonts[font].drawString(graphics, new String(text, "UTF-8"), x, y, anchor, false);
		}
		catch(Exception _ex) {
		}
	}

	/**
	 * Looks textId up with Text.getString and draws it in font font at x, y with the given
	 * anchor.
	 */
	static final void drawTextId(int textId, int font, int x, int y, int anchor, boolean flag)
	{
		Renderer.drawTextId(textId, font, x, y, anchor);
	}

	/**
	 * Draws text that already holds its line breaks, one line under the other; the anchor places
	 * the whole block.
	 */
	static final void drawWrappedText(String text, int font, int x, int y, int anchor)
	{
		fonts[font].drawLines(graphics, text, x, y, anchor);
	}

	/**
	 * Inserts line breaks so each line fits width pixels in the given font. findLineBreak gives
	 * where each line ends, and the character there is replaced by '\n', so newStr keeps the
	 * length of text and positions found in text stay valid in newStr. When the break found is pos
	 * itself and that character is not already a newline, the rest of the text becomes the last
	 * line.
	 */
	static final String wrapText(String text, int font, int width)
	{
		int length = text.length();
		String newStr = new String(text);
		int next;
		for(int pos = 0; pos < length; pos = next) {
			int lineEnd;
			if((lineEnd = findLineBreak(text, font, pos, width)) == pos && text.charAt(lineEnd) != '\n')
				lineEnd = length;
			next = lineEnd + 1;
			if(lineEnd < length)
				newStr = newStr.substring(0, lineEnd) + '\n' + newStr.substring(next);
		}
		return newStr;
	}

	/**
	 * Where the line starting at pos ends: at the first newline, or at the last space before
	 * which the line still fits width pixels in font font (measured with Layer.layoutText). It
	 * returns pos when the rest of the text fits, and also when its first word alone is too wide.
	 */
	private static int findLineBreak(String text, int font, int pos, int width)
	{
		int lastSpace = pos;
		int length = text.length();
		for(int i = pos; i <= length; i++) {
			char c = i < length ? text.charAt(i) : ' ';
			if(c == '\n')
				return i;
			if(c == ' ' && i > pos) {
				fonts[font].layoutText(text, pos, i);
				if(Layer.textWidth > width)
					return lastSpace;
				if(i == length)
					return pos;
				lastSpace = i;
			}
		}
		return pos;
	}

	/**
	 * Draws the "press a key" prompt (text 6) centred at y during the visible half of the 512 ms
	 * blink; a shadowPalette of 0 or more first draws it one pixel right and down in that
	 * palette.
	 */
	static void drawBlinkPrompt(int y, int palette, int shadowPalette)
	{
		if((elapsed & 0x1ffL) <= 255L) {
			fonts[0].currentPalette = palette;
			if(shadowPalette > -1) {
				fonts[0].currentPalette = shadowPalette;
				Renderer.drawTextId(6, 0, 161, y + 1, 33);
			}
			fonts[0].currentPalette = palette;
			Renderer.drawTextId(6, 0, 160, y, 33);
		}
	}

	/**
	 * Plays soundId on channel 0 when allowed and returns whether it started. A different sound
	 * already playing is stopped when its soundPriority value is at least the new one's; if a
	 * sound is still playing afterwards, including the same one, nothing starts and false is
	 * returned. Any exception also returns false.
	 */
	public static boolean playSound(int soundId, int channel, int loops)
	{
		try {
			if(Text.isPlaying(0) && soundPriority[Text.soundIds[0]] >= soundPriority[soundId] && Text.soundIds[0] != soundId)
				Text.stop(0);
			if(Text.isPlaying(0))
				return false;
			Text.play(soundId, 0, loops);
			return true;
		}
		catch(Exception exception) {
			return false;
		}
	}

	/**
	 * True while the pointer is down inside the w x h rectangle at x, y.
	 */
	static boolean hitTest(int x, int y, int w, int h)
	{
		return pointerDown && pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
	}

	static void drawScene() {
	}

	static void drawTutorialScene() {
	}

	static void drawTutorialPanel() {
	}

	static void showTutorialText(int textId, boolean hint) {
	}

	static void applyBonus(int bonusId) {
	}

	static void drawResults(int rank) {
	}

	/**
	 * Career part of the race set-up (state 41, mode 0): the two objectives of the event start
	 * the race not done, and currentBonuses, which GameFlow.initRace reads, gets the bonuses of
	 * the parts fitted to the car raced (a quick race has them from its car choice, state 63;
	 * Play comes here without one).
	 */
	static void setupCareerRace()
	{
		objectiveDone[0] = -1;
		objectiveDone[1] = -1;
		Renderer.computeStats(currentBonuses, carConfig[gameSettings[0]]);
	}

	static void updateWinScreen() {
	}

	/**
	 * Picks the stage to suggest: while any stage is locked, the first stage with an open event
	 * lacking a result; once all are open, the first stage with an event under full points (5).
	 * With no match, gameSettings[1] stays.
	 */
	static int currentStageIndex()
	{
		int group = gameSettings[1];
		int locked = 0;
		for(int i = 0; i < careerTable.length; i++) {
			if(missionState[i][0] == 0)
				locked++;
		}
		if(locked > 0) {
			int found = -1;
			int hit = 0;
			int row;
			search:
			for(row = 0; row < missionState.length; row++) {
				for(int col = 0; col < missionState[row].length; col++) {
					if(missionState[row][col] >= 1 && bestRanks[row][col] == -1) {
						hit = 1;
						break search;
					}
				}
			}
			if(hit != 0)
				found = row;
			if(found != -1)
				group = found;
			return group;
		}
		int found = -1;
		int hit = 0;
		int row;
		search:
		for(row = 0; row < missionState.length; row++) {
			for(int col = 0; col < missionState[row].length; col++) {
				if(missionState[row][col] >= 1 && pointsFor(row, col) < 5) {
					hit = 1;
					break search;
				}
			}
		}
		if(hit != 0)
			found = row;
		if(found != -1)
			group = found;
		return group;
	}

	/**
	 * Picks the event of stage gameSettings[1] to suggest. When the loading state goes on to 63
	 * the current gameSettings[2] is kept. Otherwise the first open event without a result wins,
	 * then the first open event under full points, then 0.
	 */
	static int currentMissionIndex()
	{
		int group = gameSettings[1];
		int event;
		if(nextState != 63) {
			int found = -1;
			for(int i = 0; i < missionState[group].length; i++) {
				if(missionState[group][i] >= 1 && bestRanks[group][i] == -1) {
					found = i;
					break;
				}
			}
			event = found;
			if(found == -1) {
				if((event = firstImprovable(group)) == -1)
					event = 0;
			}
			return event;
		}
		event = gameSettings[2];
		return event;
	}

	/**
	 * Returns the first open event of the stage with fewer than 5 points, or -1.
	 */
	private static int firstImprovable(int group)
	{
		int found = -1;
		for(int i = 0; i < missionState[group].length; i++) {
			if(missionState[group][i] >= 1 && pointsFor(group, i) < 5) {
				found = i;
				break;
			}
		}
		return found;
	}

	/**
	 * Completion points of the whole career, 0 to 200 (8 stages of 5 events of 5 points).
	 */
	static int completionPoints()
	{
		int total = 0;
		for(int i = 0; i < bestRanks.length; i++)
			total += progressOf(i);
		return total;
	}

	/**
	 * Sum of pointsFor over every event of the stage; each event gives at most 5.
	 */
	static int progressOf(int stage)
	{
		int total = 0;
		for(int i = 0; i < bestRanks[stage].length; i++)
			total += pointsFor(stage, i);
		return total;
	}

	/**
	 * Points for one event: 3 minus the best rank when there is one, plus one per objective done;
	 * rank 1 with one objective done gives 3.
	 */
	private static int pointsFor(int group, int event)
	{
		int stars = 0;
		// a rank of 0 is the best and gives three points
		if(bestRanks[group][event] >= 0)
			stars = 0 + (3 - bestRanks[group][event]);
		if(objectiveResults[group][event][0] == 1)
			stars++;
		if(objectiveResults[group][event][1] == 1)
			stars++;
		return stars;
	}

	/**
	 * Counts the parts open (bought or for sale) on the current car gameSettings[0], leaving out
	 * the colour categories 0 and 1 and each category's stock part 0: 7 categories of 3 give 21.
	 */
	static int medalCount()
	{
		int total = 0;
		for(int i = 0; i < unlockStates.length; i++) {
			for(int j = 0; j < unlockStates[i].length; j++) {
				if(unlockStates[i][j][gameSettings[0]] > 0 && i != 0 && i != 1 && j != 0)
					total++;
			}
		}
		return total;
	}

	/**
	 * Counts events whose missionState is 2 (chosen at least once) across all stages.
	 */
	static int countCompleted()
	{
		int total = 0;
		for(int i = 0; i < missionState.length; i++) {
			for(int j = 0; j < missionState[i].length; j++) {
				if(missionState[i][j] == 2)
					total++;
			}
		}
		return total;
	}

	/**
	 * Returns the index of the first levelThresholds entry from index 1 that is greater than
	 * experience, or 30 if none is; 45 gives 3, since 60 is the first threshold above it.
	 */
	static int levelForExperience(int experience)
	{
		int stars = 30;
		for(int i = 1; i < 30; i++) {
			if(experience < levelThresholds[i]) {
				stars = i;
				break;
			}
		}
		return stars;
	}

	/**
	 * Last step of GameScreens.updateProgress, after the new level is known: opens (state 1) each
	 * car and driver whose level the career has reached. Each car is announced once, in unlock
	 * category 2.
	 */
	static void refreshProgressDisplay()
	{
		for(int i = 0; i < carState.length; i++) {
			if(carState[i] == 0 && level >= carInfo[i][1]) {
				carState[i] = 1;
				GameScreens.addSlot(2, i);
			}
		}
		for(int i = 0; i < itemStates.length; i++) {
			if(itemStates[i] == 0 && level >= Entries.characters[i][3])
				itemStates[i] = 1;
		}
	}

	/**
	 * Window of five entries shown on page 1 of drawEventPreview; scrollLast is the cursor
	 * position the window was last moved for.
	 */
	private static int scrollStart;
	private static int scrollEnd = 5;
	private static int scrollLast;

	/**
	 * Paints the event page (page 0: the five events of career stage gameSettings[1]) or the
	 * quick-race page (page 1: the seven mission types of stage gameSettings[1]) with entry index
	 * highlighted. Panel, list, description, points and objectives are painted into the back
	 * buffer only on entry, on a full redraw or while the current depth is marked dirty, which
	 * then clears the mark and records the choice in gameSettings (6 track, 2 event, 7 mission
	 * type); the buffer, soft keys and blinking markers are put on the screen every frame. In
	 * state 33 drawing is left redirected into the buffer for the caller, which restores it.
	 */
	static void drawEventPreview(int index, int page)
	{
		byte group = gameSettings[1];
		int part = 0;
		int listX = Layout.eventListX;
		int offsetY = 0;
		int partCount = missionTypeInfo.length;
		int cursor = menuSelection[menuDepth];
		boolean full = needRedraw || stateEntered;
		if(full || menuDirty[menuDepth]) {
			GameFlow.redirectToBuffer();
			if(page == 0) {
				if(full)
					GameFlow.drawMenuScreen(graphics, Text.getString(careerTable[group][1]), 13, true, true);
				offsetY = 0;
			}
			else
			if(page == 1) {
				if(full)
					GameFlow.drawMenuScreen(graphics, Text.getString(302), 13, true, true);
				offsetY = Layout.eventPartsOffsetY;
				// keep the cursor inside the five visible entries
				if(cursor >= 5 && cursor <= partCount) {
					// Moves the five-entry window with the cursor. With partCount 7, moving from
					// the start to entry 5 shows entries 1 to 5, reaching 6 shows 2 to 6, and
					// moving back to 5 shows 1 to 5 again; a cursor below 5 resets the window to 0
					// to 4.
					if(cursor == partCount - 1) {
						scrollStart = partCount - 5;
						scrollEnd = partCount;
						scrollLast = cursor;
					}
					else
					if(scrollLast == 0 && cursor > 0) {
						scrollStart++;
						scrollEnd++;
						scrollLast = cursor;
					}
					else
					if(scrollLast < cursor) {
						scrollStart++;
						scrollEnd++;
						scrollLast = cursor;
					}
					else
					if(scrollLast > cursor) {
						scrollStart--;
						scrollEnd--;
						scrollLast = cursor;
					}
				}
				else {
					scrollStart = 0;
					scrollEnd = 5;
					scrollLast = 0;
				}
			}
			drawPanel(Layout.eventPanelX, Layout.eventPanelY + offsetY, Layout.eventPanelW, Layout.eventPanelH, 0, 0, 0, 0, 8974079, 294843, 0);
			if(page == 0) {
				// part is the mission type under the cursor, used for the name box colours; it is
				// recomputed for the highlighted entry further down.
				part = careerTable[group][cursor + 7];
				iconSprites.drawFrame(graphics, stageTable[careerTable[group][index + 2]][3], Layout.eventPreviewX, Layout.eventPreviewY, 0);
				drawPanel(Layout.eventNameX - Layout.eventNameBoxOffsetX, Layout.eventNameY - Layout.eventNameBoxOffsetY, Layout.eventItemSpacing, Layout.eventItemBoxH, 0, 0, 0, 0, missionTypeInfo[part][4], missionTypeInfo[part][3], 0);
				sprites[31].setCurrentPalette(0);
				sprites[31].drawFrame(graphics, missionTypeInfo[careerTable[group][index + 7]][1], Layout.eventNameX, Layout.eventNameY, 0);
			}
			else
			if(page == 1) {
				part = bonusStageTable[group][cursor + 5];
				iconSprites.drawFrame(graphics, bonusStageTable[group][3], Layout.eventPreviewX, Layout.eventPreviewY + offsetY, 0);
				drawPanel(Layout.eventNameX - Layout.eventNameBoxOffsetX, Layout.eventNameY - Layout.eventNameBoxOffsetY + offsetY, Layout.eventItemSpacing, Layout.eventItemBoxH, 0, 0, 0, 0, missionTypeInfo[part][4], missionTypeInfo[part][3], 0);
				sprites[31].setCurrentPalette(0);
				sprites[31].drawFrame(graphics, missionTypeInfo[bonusStageTable[group][index + 5]][1], Layout.eventNameX, Layout.eventNameY + offsetY, 0);
			}
			graphics.setColor(294843);
			graphics.fillRect(Layout.eventBarX, Layout.eventBarY + offsetY, Layout.eventBarW, Layout.eventBarH);
			graphics.setColor(0);
			graphics.fillRect(0, Layout.eventItemY - Layout.eventItemBoxInset, 320, Layout.eventPanelY + offsetY - (Layout.eventItemY - Layout.eventItemBoxInset));
			// A locked event gets a lock over the bar, and every locked event in the list gets a
			// lock icon.
			if(page == 0 && missionState[group][index] == 0) {
				sprites[31].setCurrentPalette(0);
				sprites[31].drawFrame(graphics, 25, Layout.eventBarX + (int)(Layout.scaleX * 10.0F), Layout.eventBarY - (int)(Layout.scaleY * 2.0F), 0);
			}
			if(page == 0) {
				for(int i = 0; i < 5; i++) {
					part = careerTable[group][i + 7];
					int icon = missionTypeInfo[part][1];
					int boxOffsetX = Layout.eventItemBoxOffsetX;
					int inset = Layout.eventItemBoxInset;
					drawPanel(listX - boxOffsetX, Layout.eventItemY - inset, Layout.eventItemSpacing - inset, Layout.eventItemBoxH, 0, 0, 0, 0, missionTypeInfo[part][4], missionTypeInfo[part][3], 0);
					// The highlighted entry gets a white frame of four bars and its icon in
					// palette 0; the others use palette 1 and the alternate icon frame.
					if(index == i) {
						drawCursorFrame(listX);
						sprites[31].setCurrentPalette(0);
						sprites[31].drawFrame(graphics, icon, listX, Layout.eventItemY, 0);
					}
					else {
						sprites[31].setCurrentPalette(1);
						sprites[31].drawFrame(graphics, missionTypeInfo[part][5], listX + 1, Layout.eventItemY - 2, 0);
					}
					if(missionState[group][i] == 0) {
						sprites[31].setCurrentPalette(0);
						sprites[31].drawFrame(graphics, 25, listX, Layout.eventLockIconY, 0);
					}
					listX += Layout.eventItemSpacing;
				}
			}
			else
			if(page == 1) {
				for(int i = scrollStart; i < scrollEnd; i++) {
					part = bonusStageTable[group][i + 5];
					int icon = missionTypeInfo[part][5];
					int boxOffsetX = Layout.eventItemBoxOffsetX;
					int inset = Layout.eventItemBoxInset;
					drawPanel(listX - boxOffsetX, Layout.eventItemY - inset, Layout.eventItemSpacing - inset, Layout.eventItemBoxH, 0, 0, 0, 0, missionTypeInfo[part][4], missionTypeInfo[part][3], 0);
					if(index == i) {
						drawCursorFrame(listX);
						sprites[31].setCurrentPalette(0);
						icon = missionTypeInfo[part][1];
					}
					else {
						sprites[31].setCurrentPalette(1);
					}
					sprites[31].drawFrame(graphics, icon, listX, Layout.eventItemY, 0);
					listX += Layout.eventItemSpacing;
				}
			}
			int textId = 0;
			if(page == 0) {
				part = careerTable[group][index + 7];
				// A locked event shows text 371 in place of its mission description.
				textId = missionState[group][index] == 0 ? 371 : missionTypeInfo[part][0];
			}
			else
			if(page == 1) {
				part = bonusStageTable[group][index + 5];
				textId = missionTypeInfo[part][0];
			}
			fonts[1].setCurrentPalette(0);
			Renderer.drawTextId(textId, 1, Layout.eventDescX, Layout.eventDescY + offsetY, 20);
			if(page == 0) {
				int starWidth = sprites[46].getFrameRight(3);
				for(int i = 0; i < 3; i++) {
					// Ranks 0, 1 and 2 fill 3, 2 and 1 points (frame 3); any other value,
					// including -1, leaves all three empty (frame 2).
					if(bestRanks[group][index] == 0)
						sprites[46].drawFrame(graphics, 3, Layout.eventStarsX + i * starWidth, Layout.eventStarsY, 0);
					else
					if(bestRanks[group][index] == 1 && i < 2)
						sprites[46].drawFrame(graphics, 3, Layout.eventStarsX + i * starWidth, Layout.eventStarsY, 0);
					else
					if(bestRanks[group][index] == 2 && i < 1)
						sprites[46].drawFrame(graphics, 3, Layout.eventStarsX + i * starWidth, Layout.eventStarsY, 0);
					else
						sprites[46].drawFrame(graphics, 2, Layout.eventStarsX + i * starWidth, Layout.eventStarsY, 0);
				}

				graphics.setColor(294843);
				graphics.fillRect(Layout.eventPanelX + 2, Layout.eventGoalsY, Layout.eventPanelW - 4, Layout.eventRowSpacing + sprites[46].getFrameBottom(2) + 3);
				if(missionState[group][index] != 0) {
					drawObjectives(group, index, Layout.eventGoalsY, Layout.eventGoalTextY, Text.getString(objectiveTexts[objectiveTable[group][index][0]]), Text.getString(objectiveTexts[objectiveTable[group][index][1]]),
							objectiveResults[group][index][0], objectiveResults[group][index][1], Layout.eventRowSpacing);
				}
				else {
					// A locked event shows the level it needs, from rewardThresholds through
					// levelForExperience; 60 shows 4, the first index whose threshold exceeds 60.
					String s = Text.getString(402) + formatRecord(rewardThresholds[group][index]);
					fonts[0].setCurrentPalette(1);
					drawWrappedText(wrapText(s, 0, 320), 0, Layout.eventGoalTextX, Layout.eventGoalTextY, 24);
				}
			}
			// The car badge is painted on every repaint, the point count of the stage (out of 25)
			// only on a full one.
			drawCarBadge(page == 1 ? 160 : Layout.eventBadgeX, Layout.eventBadgeY);
			if(full && page == 0) {
				sprites[46].drawFrame(graphics, 8, Layout.eventStarCountX, Layout.eventStarCountY - (sprites[46].getFrameBottom(8) >> 1) + 5, 0);
				fonts[1].setCurrentPalette(1);
				drawString(progressOf(group) + "/25", 1, Layout.eventStarCountX + Layout.eventStarCountGap + sprites[46].getFrameRight(8), Layout.eventStarCountY, 20);
			}
			fonts[0].setCurrentPalette(1);
			if(page == 0)
				Renderer.drawTextId(stageTable[careerTable[group][index + 2]][1], 0, 161, Layout.eventTitleY, 17);
			else
			if(page == 1)
				Renderer.drawTextId(bonusStageTable[group][1], 0, 161, Layout.eventTitleY + offsetY, 17);
			// Records the chosen track, event and mission type in gameSettings for later states.
			gameSettings[6] = (byte)careerTable[group][index + 2];
			gameSettings[2] = (byte)index;
			gameSettings[7] = (byte)part;
			menuDirty[menuDepth] = false;
			GameFlow.restoreGraphics();
		}
		if(state == 33)
			GameFlow.redirectToBuffer();
		else
			GameFlow.drawBackBuffer();
		if(page == 0) {
			// Locked events get no right soft key.
			setSoftKeys(Text.getString(2), missionState[group][index] == 0 ? null : Text.getString(1));
		}
		else
			setSoftKeys(Text.getString(2), Text.getString(1));
		int iconX = Layout.eventListX;
		if(page == 0) {
			for(int i = 0; i < 5; i++) {
				// blink the marker of newly opened events
				if(missionState[group][i] == 1 && frameCount % 10 < 5)
					sprites[30].drawFrame(graphics, 22, iconX + Layout.eventNewIconOffset, Layout.eventLockIconY, 0);
				iconX += Layout.eventItemSpacing;
			}
		}
	}

	/**
	 * White frame of four bars around the list entry at listX.
	 */
	private static void drawCursorFrame(int listX)
	{
		graphics.setColor(16777215);
		graphics.fillRect(listX - Layout.eventCursorLeftX, Layout.eventItemY - Layout.eventCursorTopY, 2, Layout.eventCursorHeight);
		graphics.fillRect(listX - Layout.eventCursorBarX, Layout.eventItemY - Layout.eventCursorTopY, Layout.eventCursorWidth, 2);
		graphics.fillRect(listX - Layout.eventCursorLeftX + Layout.eventCursorSpan + 3, Layout.eventItemY - Layout.eventCursorTopY, 2, Layout.eventCursorHeight);
		graphics.fillRect(listX - Layout.eventCursorBarX, Layout.eventItemY - Layout.eventCursorTopY + Layout.eventCursorBottomY, Layout.eventCursorWidth, 2);
	}

	/**
	 * Draws an event's two objectives on highlighted bars with a stepped fade to their left, each
	 * with a done or not-done icon. An objective on stat 5 shows its target converted to the units
	 * option (* 1000 / 1609 when not metric), with the unit word.
	 */
	private static void drawObjectives(int group, int event, int rowY, int textY, String first, String second, byte firstDone, byte secondDone, int spacing)
	{
		int barHeight = sprites[46].getFrameBottom(2) + 3;
		for(int row = 0; row < 2; row++) {
			int y = rowY + row * spacing;
			graphics.setColor(8982912);
			graphics.fillRect(Layout.eventGoalBarX, y, Layout.eventGoalBarW, barHeight);
			graphics.setColor(8134024);
			graphics.fillRect(Layout.eventGoalBarX - Layout.eventGoalFadeW, y, Layout.eventGoalFadeW, barHeight);
			graphics.setColor(6239893);
			graphics.fillRect(Layout.eventGoalBarX - (Layout.eventGoalFadeW + (Layout.eventGoalFadeW >> 1)), y, Layout.eventGoalFadeW >> 1, barHeight);
			graphics.setColor(5194909);
			graphics.fillRect(Layout.eventGoalBarX - (Layout.eventGoalFadeW + 2 * (Layout.eventGoalFadeW >> 1)), y, Layout.eventGoalFadeW >> 1, barHeight);
			graphics.setColor(2713264);
			graphics.fillRect(Layout.eventGoalBarX - (Layout.eventGoalFadeW + 3 * (Layout.eventGoalFadeW >> 1)), y, Layout.eventGoalFadeW >> 1, barHeight);
			graphics.setColor(427457);
			graphics.fillRect(Layout.eventGoalBarX - (Layout.eventGoalFadeW + 4 * (Layout.eventGoalFadeW >> 1)), y, (Layout.eventGoalFadeW >> 1) + 2, barHeight);
			String text = row == 0 ? first : second;
			int stat = objectiveTable[group][event][row];
			int amount = objectiveTable[group][event][row + 2];
			if(stat == 5) {
				int unitId;
				if(state != 18 && state != 45)
					unitId = metricUnits ? 23 : 24;
				else
					unitId = metricUnits ? 34 : 35;
				if(!metricUnits)
					amount = amount * 1000 / 1609;
				text = Text.format(text, String.valueOf(amount)) + " " + Text.getString(unitId);
			}
			else {
				text = Text.format(text, String.valueOf(amount));
			}
			fonts[0].setCurrentPalette(1);
			if((row == 0 ? firstDone : secondDone) == 1)
				sprites[46].drawFrame(graphics, 3, Layout.eventGoalIconX, y + 1, 0);
			else
				sprites[46].drawFrame(graphics, 2, Layout.eventGoalIconX, y + 1, 0);
			drawWrappedText(text, 0, Layout.eventGoalTextX, textY + row * spacing + 1, 24);
		}
	}

	/**
	 * Text shown after text 402 for something locked behind experience: the level that the
	 * experience record reaches.
	 */
	static String formatRecord(int record)
	{
		return String.valueOf(levelForExperience(record));
	}

	/**
	 * Writes the progress to the record store (after the results, and after the unlock-all
	 * cheat).
	 */
	static void saveProgress()
	{
		Renderer.saveGame();
	}

	/**
	 * Puts the career back to its new-game values: no money, experience or career points, car 0
	 * owned with stock parts, every colour of every car free, the events whose experience
	 * threshold is 0 open, no results (-1), no driver chosen (-1), no name. The first start sets
	 * these before reading the saved game, and reset progress sets them before saving.
	 * GameScreens.updateProgress then derives the level, rank and what the level opens.
	 */
	static void newGame()
	{
		money = 0;
		moneySpent = 0;
		experience = 0;
		careerPoints = 0;
		unlockCount = 0;
		newUnlocks = 0;
		unlocks = null;
		playerName = null;
		for(int i = 0; i < gameSettings.length; i++)
			gameSettings[i] = 0;
		gameSettings[4] = -1;
		for(int car = 0; car < carState.length; car++) {
			carState[car] = 0;
			for(int c = 0; c < carConfig[car].length; c++)
				carConfig[car][c] = 0;
		}
		carState[0] = 2;
		for(int c = 0; c < unlockStates.length; c++) {
			for(int p = 0; p < unlockStates[c].length; p++) {
				for(int car = 0; car < unlockStates[c][p].length; car++)
					unlockStates[c][p][car] = (byte)(c < 2 || p == 0 ? 2 : 0);
			}
		}
		for(int i = 0; i < itemStates.length; i++)
			itemStates[i] = 0;
		for(int i = 0; i < trophiesUnlocked.length; i++)
			trophiesUnlocked[i] = 0;
		for(int g = 0; g < missionState.length; g++) {
			for(int m = 0; m < missionState[g].length; m++) {
				missionState[g][m] = (byte)(rewardThresholds[g][m] <= 0 ? 1 : 0);
				bestRanks[g][m] = -1;
				bestRecords[g][m] = -1;
				objectiveResults[g][m][0] = -1;
				objectiveResults[g][m][1] = -1;
			}
		}
		GameScreens.updateProgress();
	}

	/**
	 * The fixed career, garage and results tables.
	 */
	static
	{
		// One row per stage: column 1 the name text, columns 2 to 6 the stageTable rows (tracks)
		// of the five events and columns 7 to 11 their mission types.
		careerTable = new int[][] {{0, 344, 4, 3, 5, 3, 4, 0, 3, 6, 1, 5}, {1, 345, 5, 1, 4, 3, 5, 0, 4, 3, 6, 5},
				{2, 346, 3, 0, 1, 5, 0, 0, 3, 2, 1, 5}, {3, 347, 1, 4, 0, 4, 4, 0, 2, 4, 1, 6},
				{4, 348, 3, 5, 0, 3, 2, 0, 2, 6, 4, 5}, {5, 349, 1, 2, 1, 2, 0, 0, 6, 3, 2, 5},
				{0, 350, 2, 2, 1, 5, 3, 0, 1, 6, 3, 2}, {1, 351, 0, 1, 5, 2, 1, 0, 5, 4, 3, 1}};
		levelCount = careerTable.length;
		// Tracks: column 1 the name text, 2 the small icon and 3 the picture (iconSprites), 11
		// and 13 the race music, 14 the quick-race stage (bonusStageTable row) of the track.
		stageTable = new int[][] {{0, 337, 1, 6, 0, 1, 2, 3, 4, 5, 6, 11, 1343231, 12, 2},
				{1, 338, 5, 11, 0, 1, 2, 3, 4, 5, 6, 3, 12276576, 4, 4},
				{2, 340, 3, 7, 0, 1, 2, 3, 4, 5, 6, 7, 5419502, 8, 3},
				{3, 339, 4, 8, 0, 1, 2, 3, 4, 5, 6, 9, 10344191, 10, 0},
				{4, 341, 0, 10, 0, 1, 2, 3, 4, 5, 6, 3, 5747199, 4, 1},
				{5, 342, 2, 9, 0, 1, 2, 3, 4, 5, 6, 5, 7547074, 6, 5}};
		// Quick-race stages: column 1 the name text, 3 the picture, 4 the icon, 5 to 11 the seven
		// mission types, 13 the track, 14 and 16 the race music.
		bonusStageTable = new int[][] {{3, 339, 4, 8, 13, 0, 1, 2, 3, 4, 5, 6, 0, 3, 9, 10344191, 10},
				{4, 341, 0, 10, 12, 0, 1, 2, 3, 4, 5, 6, 0, 4, 3, 5747199, 4},
				{0, 337, 1, 6, 14, 0, 1, 2, 3, 4, 5, 6, 0, 0, 11, 1343231, 12},
				{2, 340, 3, 7, 15, 0, 1, 2, 3, 4, 5, 6, 0, 2, 7, 5419502, 8},
				{1, 338, 5, 11, 16, 0, 1, 2, 3, 4, 5, 6, 0, 1, 3, 12276576, 4},
				{5, 342, 2, 9, 17, 0, 1, 2, 3, 4, 5, 6, 0, 5, 5, 7547074, 6}};
		// Mission types: 0 the name text, 1 the icon (sprite 31) of the highlighted entry, 2 the
		// help page, 3 and 4 the fill and border colours, 5 the icon otherwise, 6 the text of the
		// end-of-race message.
		missionTypeInfo = new int[][] {{360, 9, 419, 17612, 4471, 8, 167}, {361, 6, 420, 15614976, 5574912, 5, 170},
				{364, 1, 421, 14492160, 158361, 0, 172}, {362, 4, 422, 7798988, 3342455, 3, 168},
				{363, 23, 423, 48059, 21845, 22, 174}, {365, 11, 424, 13386752, 10031360, 10, 169},
				{366, 27, 425, 4504320, 1127168, 26, 173}};
		objectiveTexts = new int[] {463, 460, 461, 462, 464, 469, 470, 466, 468};
		// Per stage and event: the race statistics of the two objectives, then their targets.
		objectiveTable = new int[][][] {{{6, 0, 3, 3}, {3, 7, 12, 2}, {8, 0, 12, 3}, {2, 5, 12, 325}, {1, 7, 15, 3}},
				{{6, 0, 2, 4}, {8, 2, 12, 12}, {7, 8, 2, 14}, {7, 0, 3, 4}, {3, 5, 10, 325}},
				{{1, 4, 15, 1}, {8, 7, 14, 2}, {6, 2, 2, 12}, {8, 7, 16, 3}, {7, 8, 3, 18}},
				{{7, 4, 3, 1}, {6, 7, 1, 3}, {3, 8, 10, 26}, {5, 1, 350, 18}, {0, 4, 6, 2}},
				{{0, 7, 6, 4}, {6, 1, 1, 21}, {7, 0, 3, 6}, {4, 8, 6, 18}, {2, 7, 32, 4}},
				{{0, 8, 7, 18}, {0, 7, 8, 4}, {5, 3, 380, 15}, {7, 1, 4, 21}, {6, 7, 0, 4}},
				{{3, 0, 12, 8}, {7, 1, 3, 24}, {6, 3, 0, 12}, {5, 8, 400, 18}, {6, 7, 0, 4}},
				{{6, 1, 0, 27}, {0, 7, 5, 4}, {4, 8, 2, 19}, {1, 5, 27, 480}, {8, 0, 32, 10}}};
		// Per track and mission type: 0 the type, 5 the time limit in seconds (types 1, 2 and 6
		// race against it), 6 to 8 the goals, 9 the laps. Type 1 ranks by items collected
		// (goals 0 > 1 > 2), types 2 and 6 end once their statistic reaches goal 2.
		int missionRows[][] = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 3}, {1, 0, 0, 0, 0, 90, 30, 20, 10, 3},
				{2, 0, 0, 0, 0, 90, 30000, 30000, 30000, 3}, {3, 0, 0, 0, 0, 0, 0, 0, 0, 2},
				{4, 0, 0, 0, 0, 0, 0, 0, 0, 3}, {5, 0, 0, 0, 0, 0, 0, 0, 0, 2}, {6, 0, 0, 0, 0, 90, 10, 10, 10, 3}};
		missionData = new int[stageTable.length][][];
		for(int i = 0; i < missionData.length; i++)
			missionData[i] = missionRows;
		// Cars: 1 the level that opens it, 2 its sprite, 3 the name text, 4 the badge frame
		// (sprite 45), 5 the overlay frame (sprite 8; below 0 none and no overlay colour tab),
		// 7 the price.
		carInfo = new int[][] {{1, 0, 49, 328, 8, 50, 2, 0}, {0, 4, 48, 325, 3, 49, 0, 60000},
				{6, 7, 54, 327, 9, 51, 0, 135000}, {2, 10, 50, 333, 3, 45, 0, 175000},
				{4, 13, 52, 329, 4, 52, 0, 225000}, {9, 16, 57, 326, 7, 53, 0, 280000},
				{3, 19, 51, 330, 10, 54, 0, 340000}, {10, 21, 58, 335, 2, 47, 0, 290000},
				{7, 25, 55, 331, 15, 48, 0, 345000}, {5, 27, 53, 332, 12, 44, 0, 360000},
				{8, 29, 56, 334, 6, 46, 0, 390000}};
		// Base stats per car: top speed in km/h, grip in hundredths, 0 to 100 km/h in tenths of a
		// second (lower is better), power.
		carStats = new short[][] {{180, 80, 80, 150}, {190, 83, 74, 180}, {205, 86, 68, 220}, {215, 88, 64, 250},
				{225, 90, 60, 280}, {240, 93, 55, 320}, {255, 97, 50, 370}, {245, 95, 53, 340},
				{260, 98, 48, 380}, {265, 100, 46, 400}, {280, 104, 42, 450}};
		// Four paint colours per car, one per palette of its sprite.
		int paints[] = {0xc81e1e, 0x1e50c8, 0xf0c814, 0x282828};
		carColors = new int[carInfo.length][];
		for(int i = 0; i < carColors.length; i++)
			carColors[i] = paints;
		// Garage categories: 0 paint, 1 overlay colour, 2 to 8 parts with the stock part 0 and
		// three upgrades. costs holds the price in thousands and the stat (1 to 4) an upgrade
		// raises; two categories serve each of stats 1 to 3 and one serves stat 4.
		categoryIcons = new int[] {12, 13, 14, 15, 16, 17, 18, 19, 20};
		categoryNames = new int[] {377, 378, 379, 380, 381, 382, 383, 384, 385};
		tabSizes = new byte[] {4, 4, 4, 4, 4, 4, 4, 4, 4};
		int raised[] = {0, 0, 1, 1, 2, 2, 3, 3, 4};
		costs = new int[categoryIcons.length][][];
		categoryTexts = new int[categoryIcons.length][];
		unlockLevels = new int[categoryIcons.length][];
		for(int c = 0; c < categoryIcons.length; c++) {
			costs[c] = new int[][] {{0, raised[c]}, {5, raised[c]}, {15, raised[c]}, {30, raised[c]}};
			if(c < 2) {
				categoryTexts[c] = new int[] {386, 386, 386, 386};
				unlockLevels[c] = new int[] {0, 0, 0, 0};
			}
			else {
				categoryTexts[c] = new int[] {386, 471 + 3 * (c - 2), 472 + 3 * (c - 2), 473 + 3 * (c - 2)};
				unlockLevels[c] = new int[] {0, c - 1, c + 8, c + 17};
			}
		}
		// Per stat 1 to 4: the most upgrade levels all parts give it and the percent per level
		// (stat 2 adds hundredths instead, stat 3 is lowered).
		upgradeLevels = new int[] {0, 6, 6, 6, 3};
		upgradeSteps = new int[] {0, 5, 5, 5, 10};
		// Experience at which levels 1 to 30 begin, and the level limits of the rank titles.
		levelThresholds = new int[] {0, 20, 40, 60, 80, 110, 140, 170, 210, 240, 290, 340, 390, 440, 490, 560, 630, 700, 770, 840,
				900, 1000, 1100, 1200, 1300, 1450, 1700, 1950, 2200, 2500};
		rankLevels = new int[] {5, 10, 16, 22, 30};
		// Experience per mission type and finishing position, and the prize money.
		gainTable = new int[][] {{50, 30, 15}, {40, 20, 10}, {40, 20, 10}, {40, 20, 10}, {40, 20, 10}, {50, 0, 0},
				{40, 20, 10}};
		prizeTable = new int[][] {{30000, 20000, 10000}, {30000, 20000, 10000}, {30000, 20000, 10000}, {40000, 20000, 10000},
				{30000, 20000, 10000}, {30000, 20000, 10000}, {30000, 20000, 10000}};
		// Experience that opens each stage's events; the values come from levelThresholds.
		rewardThresholds = new int[][] {{0, 0, 0, 60, 80}, {110, 110, 110, 170, 210}, {240, 240, 240, 440, 490},
				{560, 560, 560, 770, 770}, {840, 840, 840, 1000, 1100}, {1200, 1200, 1200, 1300, 1300},
				{1450, 1450, 1450, 1700, 1950}, {2200, 2200, 2200, 2200, 2500}};
		// Rows of the rankings tally: the label text, the moneyStats count and the moneyStats
		// amount shown.
		entryTable = new int[][] {{448, -1, 0}, {449, 2, 1}, {450, 4, 3}, {451, 6, 5}, {452, 8, 7}, {453, 10, 9}, {454, 12, 11},
				{455, 15, 14}, {456, -1, 13}};
		// Loading-screen map: where the path starts, and where it ends per stage and event.
		pathStart = new int[] {5, 5};
		pathTable = new int[8][7][];
		for(int s = 0; s < pathTable.length; s++) {
			for(int m = 0; m < pathTable[s].length; m++)
				pathTable[s][m] = new int[] {20 + m * 15, 15 + s * 8};
		}
	}
}

