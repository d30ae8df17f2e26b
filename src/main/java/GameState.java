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
	/**
	 * Colour of the race's HUD bands behind the tutorial controls.
	 */
	static int backgroundColor = 294843;
	static long bannerTimer;
	static int baseBonus = 100;
	/**
	 * Main-menu item text ids when the device module has no extra content.
	 */
	static int[] basicMenuItems = {287, 289, 290, 313, 291, 292, 293, 294};
	static int bestLap;
	static byte[][] bestRanks = new byte[8][5];
	static int[][] bestRecords = new int[8][5];
	static Layer bgSet;
	static Entity bonusItem;
	static int bonusSlideX;
	static int[][] bonusStageTable;
	static int bonusTime;
	static int boostCount;
	static int boostTime;
	static int boostTimer;
	static int brake;
	static Graphics bufferGraphics;
	static Image bufferImage;
	static int buttonFocus;
	static boolean buyDialogOpen;
	static boolean buyHintBlink;
	static boolean buyHintVisible;
	static int focalLength;
	/**
	 * Camera per player.mode (-1 never indexes: the blend runs from mode 0 on): the focal length
	 * of the projection, the camera's height above the road and the shift of the speed lines'
	 * centre. State 49 blends the camera towards them while cameraBlend counts down.
	 */
	static int[] focalLengths = {66, 66, 62, 58, 66, 66, 56};
	static int cameraBlend;
	static int cameraDistance;
	static int[] cameraDistances = {400, 400, 420, 440, 400, 400, 450};
	static int cameraHeight;
	static int[] cameraHeights = {0, 0, -6, -10, 0, 0, -12};
	static int[] cameraSegment = new int[1];
	static int[][] carColors;
	static byte[][] carConfig = new byte[11][9];
	static int[][] carInfo;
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
	/**
	 * Ascending combo payout levels in money.
	 */
	static int[] comboLevels = {100, 250, 500, 1000, 2000};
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
	static int fuelMax = 4096;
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
	static byte[] tipText;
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
	static byte[] characterStates = new byte[3];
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
	/**
	 * Engine revs of the countdown (Entity.revEngine): from 1536 the start is a launch boost.
	 */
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
	static int[] levelThresholds;
	static boolean leveledUp;
	static int lives;
	static int loadTimer;
	static boolean loaded;
	static int mapFrame;
	static int markerX;
	static int markerY;
	static int defaultLives;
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
	/**
	 * The pause menu is shown over the race: it starts with no option highlighted and is drawn
	 * again when the cursor moves.
	 */
	static boolean menuVisible = true;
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
	static boolean tabScreenDrawn;
	static int[] newItemMarkers = new int[4];
	static int newUnlocks;
	static int nextCheckpoint;
	/**
	 * Boost gauge at the start of a race (4096 = full).
	 */
	static int startGauge = 2048;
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
	/**
	 * The stats screen's emblem for drawShape: 32 samples, radius in twelfths in the low five bits
	 * and height above them; a flat ring.
	 */
	static byte[][][] emblemShape = {{{44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44,
			44, 44, 44, 44, 44, 44, 44, 44, 44, 44}}};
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
	static boolean queuedFlag;
	static int raceElapsed;
	static boolean raceFinished;
	static boolean raceFlag;
	static boolean raceMusicStarted;
	static int raceTime;
	/**
	 * The stage of the race that state 41 set up, whose track the race loader reads.
	 */
	static int raceStage;
	static boolean raceWon;
	static int rankIndex;
	static int[] rankLevels;
	static boolean rankingsFinished;
	static boolean ready;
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
	static int suggestedStage = -1;
	static Image savedScreen;
	static byte savedValue;
	static int scaleBase = 128;
	static int[][] scoreBreakdown = new int[10][2];
	static int farRowLimit;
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
	static byte[] helpText;
	static int titleIndex;
	static boolean titleMusicPlaying;
	static byte[] titleText;
	static int topSpeed;
	static int totalLaps;
	static int totalMoney;
	static int totalTime;
	/**
	 * Per segment: the top four bits choose the kind of object (0x1000 sign or effect item,
	 * 0x2000 wall block, 0x3000 pole shape, 0x4000 pickup spawner, 0x7000 jump, 0x8000 stop),
	 * bit 0x800 mirrors it to the other side, and the low eleven bits index that kind's tables or
	 * give the jump's size; zero means nothing.
	 */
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

	// ---- The race: the track the race loader reads and the view drawScene paints -------------
	/**
	 * Per segment: the heading change in 2048ths of a turn (the curve) that drawScene adds row by
	 * row and that pushes a car sideways on the ground; the player's crossings add it to worldX.
	 */
	static int segmentDx[];
	/**
	 * Per segment: the road's pitch in 2048ths of a turn, 512 being level; a smaller value climbs.
	 * A drop of more than 22 from one segment to the next launches a grounded car.
	 */
	static int segmentDy[];
	/**
	 * Per segment: bits 2 and 3 count lanes closed from the left and bits 4 and 5 lanes closed
	 * from the right, narrowing the drawn road; bits 0 and 1 are walls on the left and right that
	 * push a car back.
	 */
	static byte segmentFlags[];
	/**
	 * Per segment: the top two bits select wall sides (0x80), barrier (0x40) or tunnel (0xc0); the
	 * low bits give wall sides or a barrier index, 0x20 ends the current run of walls or barriers,
	 * and 0x10 marks a tunnel gate (208, a gate, crashes a car that is off the road there).
	 */
	static byte segmentTypes[];
	/**
	 * Sum of the curves and slopes the player has passed; the skyline scrolls with worldX.
	 */
	static int worldX;
	static int worldY;
	/**
	 * Screen line of the horizon.
	 */
	static int horizonY;
	static Layer skyline;
	static int skylineX;
	static int skylineY;
	static int skyColor;
	static int bottomColor;
	static int groundColor;
	static int edgeFogColor;
	static int shadeColor;
	/**
	 * Depth from which the road fades towards shadeColor, reaching it at 3072.
	 */
	static int nearCutoff;
	static int roadColorA;
	static int roadColorB;
	static int roadEdgeColorA;
	static int roadEdgeColorB;
	/**
	 * Two-line road images 22 + 8 * i pixels wide, with the lane lines; dashWidth[i] is the width
	 * of one lane in image i.
	 */
	static Image stripeImages[];
	static short dashWidth[];
	static byte laneCount;
	/**
	 * Half the road's width from the centre line, the width of a lane and the shoulder past the
	 * edge a car may still use, in lateral units.
	 */
	static int halfWidth;
	static int laneWidth;
	static int shoulderWidth;
	static int lineColorA = 0xffffff;
	static int lineColorB = 0xc0c0c0;
	/**
	 * Pole shapes, indexed by the low bits of a 0x3000 segment item: poleCount[s] parts of
	 * poleData[s][part], each {0, r, g, b} (colour), {1, x, y, w, h} (rectangle), {2, x0, y0, x1,
	 * y1, x2, y2} (triangle) or {3, x0, y0, x1, y1} (line); obstacleShapes[s] holds the lateral
	 * pairs of the same shape that a car hits.
	 */
	static byte poleCount[] = {3};
	static short poleData[][][] = {{{0, 120, 90, 60}, {1, 900, 0, 60, 700}, {1, 760, 700, 340, 120}}};
	static short obstacleShapes[][] = {{900, 960}};
	/**
	 * Barriers by index: width past the road edge, colours of even and odd segments, and sides
	 * (1 left, 2 right).
	 */
	static int barrierWidths[] = {60, 120};
	static int barrierColors[][] = {{0xd02020, 0xf0f0f0}, {0x808080, 0x606060}};
	static byte barrierSides[] = {3, 3};
	/**
	 * Wall blocks by index (0x2000 items), placed railOffset past the road edge.
	 */
	static int wallColors[] = {0x806040};
	static short wallWidths[] = {300};
	static short wallHeights[] = {400};
	static int railOffset = 200;
	static int shadeFront = 64;
	static int shadeDark = 128;
	static int shadeLight = 64;
	static int tunnelWallA = 0x505050;
	static int tunnelRoofA = 0x303030;
	static int tunnelWallB = 0x585858;
	static int tunnelRoofB = 0x383838;
	static int tunnelGateColor = 0x909090;
	static int tunnelGateWidth = 128;
	static int tunnelGateHeight = 200;
	static int tunnelHeight = 900;
	/**
	 * Items of 0x1000 (signs, cones) and 0x4000 (pickup spawners) segment entries: lateral place
	 * and kind (0 sign, 1 cone, 2 coin, 3 boost can). Per kind: width a car hits (0 = none), flash
	 * effect {sprite, frame} (null = a solid block), height, and {unused, pickup power-up: 2 a
	 * coin that counts as collected, 1 a quarter of the boost gauge}. Kinds are drawn as
	 * drawCarPart frame kind + 10.
	 */
	static short itemPositions[] = {-900, 900, -400, 400, 0, 300};
	static byte itemKinds[] = {0, 0, 1, 1, 2, 3};
	static int kindWidths[] = {0, 200, 0, 0};
	static int kindEffects[][] = {null, {12, 22}, null, null};
	static int kindHeights[] = {500, 0, 0, 0};
	static int kindParams[][] = {{0, 0}, {0, 0}, {0, 2}, {0, 1}};
	/**
	 * Row arrays written by drawScene's first loop: entry r holds the segment, camera-relative
	 * position and step of road row r, and entry 6 the far end of row 5, so each needs at least
	 * seven slots.
	 */
	static int rowSegment[] = new int[7];
	static int rowX[] = new int[7];
	static int rowZ[] = new int[7];
	static int rowY[] = new int[7];
	static int rowStepX[] = new int[7];
	static int rowStepZ[] = new int[7];
	static int rowStepY[] = new int[7];
	/**
	 * Projection factor of each row in 1/4096 units, (horizon << 12) / z; 0 marks a row behind the
	 * near plane or not projected.
	 */
	static int rowScale[] = new int[7];
	/**
	 * Per-row clip bottom, left and width, set while the road is painted near to far; the
	 * far-to-near pass clips each row's tunnels, scenery and cars to them so nearer walls and
	 * crests hide what lies behind.
	 */
	static int rowClipBottom[] = new int[7];
	static int rowClipLeft[] = new int[7];
	static int rowClipWidth[] = new int[7];
	/**
	 * Topmost screen line already painted by nearer road rows; farther rows start just above it
	 * and the skyline stops there.
	 */
	static int roadLimit;
	static int rowLeft[] = new int[7];
	static int rowTop[] = new int[7];
	static int rowWidth[] = new int[7];
	/**
	 * Speed lines {angle, length} drawn during a boost, moved by Renderer.updateEffects, and the
	 * streak pattern step rainFrame.
	 */
	static int speedLines[][] = new int[5][2];
	static int speedLineShift;
	static int rainFrame;
	private static int rainDrops[] = {-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20,
			5, 14, -20, 15};
	private static int rainPatterns[][] = {{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6},
			{4, 5, 7, 8}, {0, 1, 2, 3}, {2, 3, 5, 6}, {7, 8, 4, 5}, {3, 2, 6}, {7, 8, 0, 1}};
	/**
	 * The clip rectangle captured during drawScene's sprite pass while clipSaved is false;
	 * fillClipped trims its rectangles to it.
	 */
	static boolean clipSaved;
	static int clipX;
	static int clipY;
	static int clipW;
	static int clipH;
	/**
	 * Race message text shown while messageTimer runs.
	 */
	static int messageId;
	/**
	 * The cars' constants: tuning (box extents by turn pose at 4..8, length 9, steering rate
	 * divisors 0 and 1, wheel overlays 10 and 11), target speeds by mode, speed levels, grip,
	 * brake and handling.
	 */
	static short racerTuning[] = {1024, 2048, 0, 0, 130, 140, 150, 140, 130, 120, -1, -1};
	static int racerTargets[] = {0, 184320, 225280, 256000, 0, 0, 266240};
	static int racerLevels[] = {0, 40960, 102400, 163840, 225280};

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
	static void setDialogSoftKeys(boolean confirmEnabled, boolean cancelEnabled)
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

	/**
	 * Draws a closed outline from 32 radius and height samples in emblemShape[0][0], in a tilted
	 * perspective around x, y: first a shadow offset by 3 pixels, then the main colour. Each edge
	 * is drawn as three lines to thicken it.
	 */
	static void drawShape(int x, int y, int unusedA, int unusedB, int unusedC) {
		int lastX = 0;
		int lastY = 0;
		byte shape[] = emblemShape[0][0];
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
			int px = radius * Text.sine[angle & 0x7ff] >> 12;
			int pz = radius * Text.sine[512 - angle & 0x7ff] >> 12;
			int py = height + (pz >> 2);
			// Perspective factor 2^26 / (pz + 32768): 2048 at pz 0, smaller for points further
			// back.
			int perspective = 67108864 / (pz + 32768);
			int sx = x + (perspective * px * 15 >> 12 >> 12) + 2;
			int sy = y - (perspective * py * 15 >> 12 >> 12);
			if(i > 0) {
				graphics.setColor(6553736);
				graphics.drawLine(lastX + 3, lastY + 3, sx + 3, sy + 3);
				graphics.drawLine(lastX + 3, lastY + 1 + 3, sx + 3, sy + 1 + 3);
				graphics.drawLine(lastX + 1 + 3, lastY + 3, sx + 1 + 3, sy + 3);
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
			int px = radius * Text.sine[angle & 0x7ff] >> 12;
			int pz = radius * Text.sine[512 - angle & 0x7ff] >> 12;
			int py = height + (pz >> 2);
			int perspective = 67108864 / (pz + 32768);
			int sx = x + (perspective * px * 15 >> 12 >> 12) + 2;
			int sy = y - (perspective * py * 15 >> 12 >> 12);
			if(i > 0) {
				graphics.setColor(15204488);
				graphics.drawLine(prevX, prevY, sx, sy);
				graphics.drawLine(prevX, prevY + 1, sx, sy + 1);
				graphics.drawLine(prevX + 1, prevY, sx + 1, sy);
			}
			prevX = sx;
			prevY = sy;
		}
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

	/**
	 * Loading-screen map of the career: the path from (x0, y0) to the chosen event at (x1, y1),
	 * both relative to x, y, and a marker at its end that blinks when flag is set. Points past
	 * width are kept inside it.
	 */
	static void drawPathMarker(int col, int row, int x, int y, int x0, int y0, int x1, int y1, boolean flag, int width) {
		if(x1 > width)
			x1 = width;
		graphics.setColor(16777215);
		graphics.drawLine(x + x0, y + y0, x + x1, y + y0);
		graphics.drawLine(x + x1, y + y0, x + x1, y + y1);
		if(!flag || (elapsed & 0x1ffL) <= 255L) {
			graphics.setColor(16711680);
			graphics.fillRect(x + x1 - 2, y + y1 - 2, 5, 5);
		}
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

	/**
	 * Renders the race view. The camera sits 350 units behind the player (the player's row is
	 * then at depth 350) and cameraDistance above the road, level with the road at its own
	 * segment, following three quarters of the player's sideways place. The first loop walks six
	 * segments from the camera's segment, stepping a camera-relative point by an eighth of each
	 * segment's heading and pitch vector (512-unit segments) and projecting each row's near edge
	 * to the screen. The second loop paints road stripes, walls and barriers
	 * near to far, starting each farther row just above what is already painted and narrowing a
	 * horizontal window as walls cover the screen. The skyline fills the remaining gap, cars are
	 * filed into the row lists by GameFlow.addVisible, and a third loop paints tunnels, roadside objects and queued sprites
	 * far to near inside each row's clip; speed lines and rain go on top.
	 */
	static void drawScene()
	{
		Entity playerCar = player;
		// The camera's place: 350 units behind the player along the track.
		int curSeg = playerCar.segment;
		int camPosition = playerCar.position - 350;
		while(camPosition < 0) {
			camPosition += 512;
			if(--curSeg < 0)
				curSeg += segmentCount;
		}
		cameraSegment[0] = curSeg;
		int trackPos = 512;
		int trackOffset = segmentDy[curSeg] - 512;
		int camLane = playerCar.lane * 3 >> 2;
		int camElevation = cameraDistance;
		int rideHeight = playerCar.height >> 1;
		int focal = focalLength;
		// Sky above the horizon and ground below it, under everything the rows paint.
		graphics.setColor(skyColor);
		graphics.fillRect(0, Layout.baseY, 320, horizonY - Layout.baseY);
		graphics.setColor(groundColor);
		graphics.fillRect(0, horizonY, 320, Layout.bottomY - horizonY);
		int endX = 0;
		int endZ = 0;
		int endY = 0;
		int segIndex = curSeg;
		int heading = trackPos;
		// Angles index Text.sine masked to 0x7ff, a full turn of 2048 steps with results in
		// 1/4096 units; Text.sine[512 - a] therefore gives the cosine.
		int pitch = segmentDy[segIndex] - trackOffset;
		int posX = -camLane;
		int posZ = -camPosition;
		int baseY = -camElevation;
		// The camera rises with the player's position inside its segment, scaled by the cosine of
		// that segment's slope; when the player is on a different segment than curSeg, one full
		// segment of 512 units at curSeg's slope is added.
		int lift = playerCar.position * Text.sine[512 - (segmentDy[playerCar.segment] - trackOffset) & 0x7ff] >> 12;
		if(playerCar.segment != curSeg)
			lift += Text.sine[512 - (segmentDy[curSeg] - trackOffset) & 0x7ff] << 9 >> 12;
		int posY = baseY - (lift + rideHeight);
		// roadWidth is the full road width; halfWidth is measured from the centre line.
		int roadWidth = halfWidth << 1;
		int stepZ = 0;
		int row;
		// project the road rows ahead of the camera
		for(row = 0; row < 6; row++) {
			visibleCount[row] = 0;
			solidCount[row] = 0;
			// Per-row step vector from heading and pitch; the position advances by an eighth of
			// it, so each row spans at most 512 units.
			int stepX = -Text.sine[512 - heading & 0x7ff];
			stepZ = Text.sine[heading & 0x7ff] * Text.sine[pitch & 0x7ff] >> 12;
			short stepY = Text.sine[512 - pitch & 0x7ff];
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
			posX += stepX >> 3;
			posZ += stepZ >> 3;
			posY += stepY >> 3;
			endX = posX - halfWidth;
			endZ = posZ;
			endY = posY;
			rowWidth[row] = 0;
			rowScale[row] = 0;
			// Rows whose far end is closer than z 250 keep width and scale 0 and are not drawn.
			if(endZ >= 250) {
				// Clips the near end to the plane z = 250 by linear interpolation: nearZ 0, endZ
				// 500, nearX 0 and endX 200 give nearX = 200 * 250 / 500 = 100.
				if(nearZ < 250) {
					nearX = (endX - nearX) * (250 - nearZ) / (endZ - nearZ) + nearX;
					nearY = (endY - nearY) * (250 - nearZ) / (endZ - nearZ) + nearY;
					nearZ = 250;
				}
				// Perspective about screen centre x 160 and horizonY: a point at z equal to
				// focal keeps its size (scale 4096), and doubling z halves it.
				int scale = (focal << 12) / nearZ;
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
					// is centred and then shifted by extra * camLane / roadWidth.
					int extra = width - 430;
					left += (extra >> 1) + extra * camLane / (halfWidth << 1);
					width = 430;
				}
				rowLeft[row] = left;
				rowTop[row] = evenTop;
				rowWidth[row] = width;
				rowScale[row] = scale;
			}
			// Segment indexes wrap from segmentCount - 1 back to 0.
			segIndex++;
			if(segIndex >= segmentCount)
				segIndex = 0;
			heading += segmentDx[segIndex];
			pitch = segmentDy[segIndex] - trackOffset;
		}

		// Slot 6 stores the far end of row 5; it is filled only when that end is past z 250 and
		// the road still recedes, otherwise its width of 0 stops the painting loop from drawing
		// row 5.
		rowWidth[row] = 0;
		rowScale[row] = 0;
		if(endZ >= 250 && stepZ > 0) {
			int scale = (focal << 12) / endZ;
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
		GameCore.resetClip();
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
		roadLimit = Layout.bottomY;
		int bottom = Layout.bottomY;
		// The window starts as the full 320-pixel screen, shifted by the horizontal shake.
		int clipLeft = 0 - shakeX;
		int clipWidth = 320;
		int clipRight = clipLeft + 320;
		graphics.setColor(0xff0000);
		GameCore.resetClip();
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
				// Lane counts come from segmentFlags; a change from the previous row ends the current
				// wall or barrier run.
				int leftLanes = segmentFlags[segment] >> 2 & 3;
				int rightLanes = segmentFlags[segment] >> 4 & 3;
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
				byte flags = segmentTypes[segment];
				// Only rows that overlap the road area vertically are painted.
				if(nearTop >= Layout.baseY && farTop <= Layout.bottomY) {
					int z;
					int fog;
					// Fog is 0 up to nearCutoff and rises linearly to 256 at z 3072; for
					// nearCutoff 1024 and z 2048 it is (1024 << 8) / 2048 = 128, a half blend
					// toward the fog colour.
					if((z = rowZ[r]) > nearCutoff)
						fog = (z - nearCutoff << 8) / (3072 - nearCutoff);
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
						int color = blend(shadeColor, baseColor, fog);
						graphics.setColor(color);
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
								graphics.fillRect(fillLeft, Layout.baseY, fillRight - fillLeft, limit - Layout.baseY);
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
								graphics.fillRect(fillLeft, Layout.baseY, fillRight - fillLeft, limit - Layout.baseY);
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
						if(line >= Layout.bottomY)
							line = Layout.bottomY - 2;
						if(farTop < Layout.baseY)
							farTop = Layout.baseY;
						// Nothing is painted if the start is above the far end or this row's
						// window has no width left.
						if(line >= farTop && rowClipWidth[r] > 0) {
							int edgeBase = (segment & 1) == 0 ? roadEdgeColorA : roadEdgeColorB;
							int edgeColor = blend(edgeFogColor, edgeBase, fog);
							// A barrier row: at the start of a run each enabled side gets an edge
							// offset by barrierWidth scaled to this row; later rows use the
							// previous row's far edge as their near edge so the pieces join
							// without gaps.
							if((flags & 0xc0) == 64) {
								int barrier = flags & 0xf;
								int barrierBase = barrierColors[barrier][segment & 1];
								int barrierColor = blend(shadeColor, barrierBase, fog);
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
											graphics.setColor(edgeColor);
											graphics.fillRect(rectLeft, farTop, max - rectLeft, nearTop - farTop);
										}
										graphics.setColor(barrierColor);
										if(triEdge > clipLeft)
											graphics.fillTriangle(nearEdge, triTop, farEdge, farTop, rectLeft, triY);
										if(rectLeft > clipLeft)
											graphics.fillRect(clipLeft, farTop, rectLeft - clipLeft, nearTop - farTop);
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
											graphics.setColor(edgeColor);
											if(min < leftLimit)
												min = leftLimit;
											graphics.fillRect(min, farTop, rectRight - min, nearTop - farTop);
										}
										graphics.setColor(barrierColor);
										if(triEdge < clipRight)
											graphics.fillTriangle(nearEdge, triTop, farEdge, farTop, rectRight, triY);
										if(rectRight < clipRight)
											graphics.fillRect(rectRight, farTop, clipRight - rectRight, nearTop - farTop);
									}
									rightDone = 1;
								}
							}
							// Sides without a wall or barrier get a plain verge from the window
							// edge to 4 pixels inside the road.
							if(leftDone == 0) {
								int min = Math.min(Math.max(nearRoadLeft, farRoadLeft) + 4, clipRight);
								if(clipLeft < min) {
									graphics.setColor(edgeColor);
									graphics.fillRect(clipLeft, farTop, min - clipLeft, nearTop - farTop);
								}
							}
							if(rightDone == 0) {
								int max = Math.max(Math.min(nearRoadLeft + nearRoadWidth, farRoadLeft + farRoadWidth) - 4, clipLeft);
								if(clipRight > max) {
									graphics.setColor(edgeColor);
									graphics.fillRect(max, farTop, clipRight - max, nearTop - farTop);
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
								Image strips[] = stripeImages;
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
									if(drawWidth > 0)
										drawRegion(graphics, strips[stripIndex], srcX, 0, drawWidth, 2, 0, destX, line, 20);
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
				if(segment >= segmentCount)
					segment = 0;
				// Flag 0x20 ends the run after this segment.
				if((flags & 0x20) != 0)
					continuing = 0;
			}
			else {
				segment++;
				if(segment >= segmentCount)
					segment = 0;
			}
		}

		// Slot 6 keeps the window left after all walls, which the skyline is clipped to.
		rowClipLeft[6] = clipLeft;
		rowClipWidth[6] = clipWidth;
		GameCore.resetClip();
		int skylineH = skyline.getFrameBottom(0);
		int skylineBottom;
		// The skyline is cut off at the top of the painted road.
		if((skylineBottom = skylineY + skylineH) > roadLimit) {
			skylineH = roadLimit - skylineY;
			skylineBottom = roadLimit;
		}
		if(rowClipWidth[6] > 0) {
			GameCore.resetClip();
			// A vertical shake leaves a strip uncovered at the top or bottom of the road area,
			// filled with sky or ground colour.
			if(shakeY > 0) {
				graphics.setColor(skyColor);
				graphics.fillRect(0 - shakeX, Layout.baseY - shakeY, 320, shakeY);
			}
			else
			if(shakeY < 0) {
				graphics.setColor(groundColor);
				graphics.fillRect(0 - shakeX, Layout.bottomY, 320, -shakeY);
			}
			graphics.clipRect(rowClipLeft[6], Layout.baseY, rowClipWidth[6], Layout.panelHeight);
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
				graphics.setClip(partLeft, skylineY < Layout.baseY ? Layout.baseY : skylineY, partWidth, skylineY < Layout.baseY ? skylineH - (Layout.baseY - skylineY) : skylineH);
				if(partWidth > 0)
					skyline.drawFrame(graphics, 0, skylineX - shakeX + 102, skylineY, 0);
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
				graphics.setClip(wrapLeft, skylineY < Layout.baseY ? Layout.baseY : skylineY, wrapWidth, skylineY < Layout.baseY ? skylineH - (Layout.baseY - skylineY) : skylineH);
				if(wrapWidth > 0)
					skyline.drawFrame(graphics, 0, -320 + skylineX - shakeX + 102, skylineY, 0);
				graphics.setClip(rowClipLeft[6], Layout.baseY, rowClipWidth[6], Layout.panelHeight);
			}
			// Sky colour fills between the skyline's bottom and the top of the painted road.
			if(skylineBottom < roadLimit) {
				graphics.setColor(skyColor);
				graphics.fillRect(0 - shakeX, skylineBottom, 320, roadLimit - skylineBottom);
			}
		}
		// Every car goes through GameFlow.addVisible before the row pass; mission types 2 and 3
		// leave out the pickups, the enemy and the rival.
		for(int i = 0; i < opponents.length; i++)
			GameFlow.addVisible(opponents[i]);
		if(missionType != 2 && missionType != 3)
			GameFlow.addVisible(dropA);
		if(missionType != 2 && missionType != 3)
			GameFlow.addVisible(opponent);
		if(missionType != 2 && missionType != 3)
			GameFlow.addVisible(rival);
		if(missionType != 2 && missionType != 3)
			GameFlow.addVisible(dropB);
		// The player's car is handed over after all others.
		GameFlow.addVisible(playerCar);
		int prevLeft = 0;
		int prevRight = 0;
		int prevTop = 0;
		int hasPrev = 0;
		// Lateral drift of the road over the first three rows, divided by 10, bends the speed
		// lines drawn below.
		speedLineShift = (rowX[3] - rowX[0]) / 10;
		// draw tunnels, scenery and sprites from far to near
		for(int r = 5; r >= 0; r--) {
			GameCore.resetClip();
			// Each row draws inside the window and clip bottom that were left when its road was
			// painted.
			graphics.clipRect(rowClipLeft[r], Layout.baseY, rowClipWidth[r], rowClipBottom[r] - Layout.baseY);
			int seg = rowSegment[r];
			int x = rowX[r];
			int z = rowZ[r];
			int y = rowY[r];
			int scale = rowScale[r];
			int fog;
			if(z > nearCutoff)
				fog = (z - nearCutoff << 8) / (3072 - nearCutoff);
			else
				fog = 0;
			byte flags = segmentTypes[seg];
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
					top = Layout.baseY;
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
						wallColor = blend(shadeColor, wallColor, fog);
						roofColor = blend(shadeColor, roofColor, fog);
					}
					int nextTop = rowTop[r + 1];
					graphics.setColor(roofColor);
					fillClipped(left, top, right - left, prevTop - top);
					graphics.setColor(wallColor);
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
						gateColor = blend(shadeColor, gateColor, fog);
					graphics.setColor(gateColor);
					fillClipped(left - pillar, gateTop, pillar, rowBottom - gateTop);
					fillClipped(right, gateTop, pillar, rowBottom - gateTop);
					graphics.fillRect(left, gateTop, right - left, top - gateTop);
					hasPrev = 0;
				}
			}
			short object;
			// Roadside objects are drawn only for rows beyond the near plane at z 250.
			if((object = trackSegments[seg]) != 0 && z > 250) {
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
								color = blend(shadeColor, color, fog);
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
							graphics.setColor(color);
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
									graphics.setColor(color);
									if(Math.abs(sxB - sxA * syB - syA) > 2)
										graphics.fillTriangle(sxA, syA, sxB, syB, sxC, syC);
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
									graphics.setColor(color);
									graphics.drawLine(sxA, syA, sxB, syB);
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
					int front = blend(wallColors[wall], 0, shadeFront);
					if(fog != 0)
						front = blend(shadeColor, front, fog);
					graphics.setColor(front);
					fillClipped(sxNear, syTop, sxFar - sxNear, syBottom - syTop);
					int nextFar = 160 + ((rowX[r + 1] + far) * nextScale >> 12);
					int nextNear = 160 + ((rowX[r + 1] + near) * nextScale >> 12);
					// When the far edge moves outward the outer side shows and is lit with
					// shadeLight; otherwise the inner side shows, darkened with shadeDark.
					if(nextFar > sxFar) {
						int side = blend(wallColors[wall], 16777215, shadeLight);
						if(fog != 0)
							side = blend(shadeColor, side, fog);
						graphics.setColor(side);
						graphics.fillTriangle(sxFar, syTop, nextFar, nextTop, sxFar, syBottom);
						graphics.fillTriangle(nextFar, nextTop, sxFar, syBottom, nextFar, nextBottom);
					}
					else {
						int side = blend(wallColors[wall], 0, shadeDark);
						if(fog != 0)
							side = blend(shadeColor, side, fog);
						graphics.setColor(side);
						graphics.fillTriangle(nextNear, nextTop, sxNear, syTop, nextNear, nextBottom);
						graphics.fillTriangle(sxNear, syTop, nextNear, nextBottom, sxNear, syBottom);
					}
				}
				// Signs scale by (320 << 12) / z, capped at 4096: at z 1280 that is 1024; they are
				// drawn with drawCarPart, frame type + 10.
				if((object & 0xf000) == 4096) {
					int mirrored = (object & 0x800) != 0 ? 1 : 0;
					int sign = object & 0x7ff;
					short offset = itemPositions[sign];
					int type = itemKinds[sign] & 0xff;
					int signX = offset + x;
					int signY = kindHeights[type] + y;
					drawCarPart(type + 10, Math.min(4096, (320 << 12) / z), 160 + (signX * scale >> 12),
							horizonY - (signY * scale >> 12), mirrored != 0 ? 1 : 0);
				}
			}
			if(r <= 12) {
				Entity shadows[] = solidLists[r];
				short shadowCount = solidCount[r];
				// Captured only while clipSaved is false; fillClipped trims to it from then on.
				if(!clipSaved) {
					clipX = graphics.getClipX();
					clipY = graphics.getClipY();
					clipW = graphics.getClipWidth();
					clipH = graphics.getClipHeight();
					clipSaved = true;
				}
				// A row's shadows are drawn before its cars so the cars cover them.
				for(int i = 0; i < shadowCount; i++) {
					shadows[i].drawShadow();
				}

				Entity cars[] = visibleLists[r];
				short count = visibleCount[r];
				for(int i = 0; i < count; i++)
					cars[i].draw();
			}
		}

		GameCore.resetClip();
		// Speed lines appear from boost mode 2 and streaks from mode 3, drawn over the view inside a
		// one-pixel border.
		if(playerCar.mode > 1) {
			GameCore.resetClip();
			int areaTop = Layout.baseY + 1;
			int areaHeight = Layout.panelHeight - 2;
			graphics.clipRect(1 - shakeX, areaTop - shakeY, 318, areaHeight);
			for(int i = 0; i < 5; i++) {
				// Each line runs from radius 20 around the screen centre outward along its angle,
				// with the outer end shifted by speedLineShift; angles 624 to 1416 use lineColorA.
				int dirX = Text.sine[512 - speedLines[i][0] & 0x7ff] << 4;
				int dirY = Text.sine[speedLines[i][0] & 0x7ff] << 4;
				int length = (60 - cameraHeight + speedLines[i][1]) / 10;
				if(speedLines[i][0] >= 624 && speedLines[i][0] <= 1416)
					graphics.setColor(lineColorA);
				else
					graphics.setColor(lineColorB);
				graphics.drawLine(160 + (dirX * 20 >> 12), Layout.middleY + cameraHeight + (dirY * 20 >> 12), 160 + speedLineShift + (dirX * length >> 12),
						Layout.middleY + cameraHeight + (dirY * length >> 12));
			}

			if(playerCar.mode > 2) {
				// The pattern changes every second rainFrame step; each drop is a triple in
				// rainDrops of x offset, y offset and bottom inset, placed relative to the
				// player's car and its lean.
				int pattern = rainFrame >> 1 & 7;
				int drops[] = rainPatterns[pattern];
				int vanishY = horizonY;
				for(int i = 0; i < drops.length; i++) {
					int base = drops[i] * 3;
					int dropX = rainDrops[base] + playerCar.screenX - playerCar.turnDir * 15;
					int dropY = rainDrops[base + 1] + playerCar.screenY;
					int dropEndY = Layout.bottomY - rainDrops[base + 2];
					int dropEndX;
					// The drop's lower end lies on the line toward the vanishing point (160,
					// vanishY); equal y values would divide by zero, so the drop then falls
					// straight.
					if(dropY == vanishY)
						dropEndX = dropX;
					else
						dropEndX = 160 - ((160 - dropX << 12) / (vanishY - dropY) * (vanishY - dropEndY) >> 12);
					graphics.setColor(16777215);
					graphics.drawLine(dropX, dropY, dropEndX, dropEndY);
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
	 * Fills a rectangle trimmed to the clip saved in clipX, clipY, clipW and clipH, drawing
	 * nothing when it lies wholly outside. With a clip at x 0 and width 320, x -10 and w 50 become
	 * x 0 and w 40.
	 */
	static void fillClipped(int x, int y, int w, int h)
	{
		int right = clipX + clipW;
		int bottom = clipY + clipH;
		if(x < clipX + clipW && x + w >= clipX && y < clipY + clipH && y + h >= clipY) {
			if(x < clipX) {
				int cut = clipX - x;
				x += cut;
				w -= cut;
			}
			// Trims the right side so the fill ends at the clip's right edge.
			if(x + w >= right)
				w -= x + w - right;
			if(y < clipY) {
				int cut = clipY - y;
				y += cut;
				h -= cut;
			}
			if(y + h >= bottom)
				h -= y + h - bottom;
			graphics.fillRect(x, y, w, h);
		}
	}

	/**
	 * Mixes color towards fogColor by fog/256: 0 keeps color, 256 gives fogColor.
	 */
	static int blend(int fogColor, int color, int fog)
	{
		int r = (color >> 16 & 0xff) + (((fogColor >> 16 & 0xff) - (color >> 16 & 0xff)) * fog >> 8);
		int g = (color >> 8 & 0xff) + (((fogColor >> 8 & 0xff) - (color >> 8 & 0xff)) * fog >> 8);
		int b = (color & 0xff) + (((fogColor & 0xff) - (color & 0xff)) * fog >> 8);
		return r << 16 | g << 8 | b;
	}

	/**
	 * Draws frame part of the race objects sprite (sprites[15]) at x, y with flags: 0 and 1 the
	 * rival, 2 an enemy, 5 a pickup's shadow, 10 and up the item kinds (signs, pickups). Below
	 * scale 2048 (twice the player's depth) the far frame part + 30 is drawn instead.
	 */
	static void drawCarPart(int part, int scale, int x, int y, int flags)
	{
		sprites[15].drawFrame(graphics, scale < 2048 ? part + 30 : part, x, y, flags);
	}

	/**
	 * Takes the HUD's place while the tutorial shows its first pages: the bands above and below
	 * the race view without the race figures.
	 */
	static void drawTutorialScene() {
		GameCore.setClip(0, 0, 320, 240);
		graphics.setColor(skyColor);
		graphics.fillRect(0, 0, 320, Layout.baseY);
		graphics.setColor(bottomColor);
		graphics.fillRect(0, Layout.bottomY, 320, 240 - Layout.bottomY);
	}

	/**
	 * One frame of a tutorial drill: the race runs (world step and the cars' update) and is drawn
	 * with its HUD, and the touch controls are shown.
	 */
	static void drawTutorialPanel() {
		GameCore.update(frameDelta);
		GameScreens.updateCars();
		drawScene();
		GameCore.drawHud();
		tutorialControlsVisible = true;
	}

	/**
	 * Draws a rounded box holding the wrapped long text textId in palette 1 and, when hint is set,
	 * the wrapped text 148 (press a key to go on) under it in palette 3.
	 */
	static void showTutorialText(int textId, boolean hint)
	{
		graphics.setColor(294843);
		graphics.fillRoundRect(Layout.msgBoxX, Layout.msgBoxY, Layout.msgBoxW, Layout.msgBoxH, 6, 6);
		graphics.setColor(8974079);
		graphics.drawRoundRect(Layout.msgBoxX, Layout.msgBoxY, Layout.msgBorderW, Layout.msgBorderH, 6, 6);
		fonts[0].currentPalette = 1;
		Renderer.drawLines(Renderer.wrap(Text.getText(textId), 0, Layout.msgTextW), 0, Layout.msgTextX, Layout.msgTextY, 3);
		if(!hint)
			return;
		fonts[0].currentPalette = 3;
		Renderer.drawLines(Renderer.wrap(Text.getText(148), 0, Layout.msgTextW), 0, Layout.msgTextX, Layout.msgHintY, 3);
	}

	/**
	 * Shows the bonus message for bonusId, except in mission types 2 and 3. Id 15 (the time
	 * penalty of a crash in mission type 5) counts only before the player's second lap.
	 */
	static void showBonusMessage(int bonusId)
	{
		switch(bonusId) {
		case 15:
			if(player.lap >= 2)
				return;
			break;

		default:
			break;
		}
		// The message is text bonusId + 84. Ids 16, 17 and 18 always take over messageId; the test
		// below then always passes for them, so outside modes 2 and 3 their message restarts at
		// once.
		if(bonusId == 17 || bonusId == 18 || bonusId == 16)
			messageId = bonusId + 84;
		// Any other id shows its message only when none is running or its id is at least the
		// current one, so a lower id cannot cut off a higher one; the timer restarts at 0x4000.
		if((messageTimer <= 0 || bonusId + 84 >= messageId) && missionType != 3 && missionType != 2) {
			messageId = bonusId + 84;
			messageTimer = 0x4000;
		}
	}

	/**
	 * State 54, after a won race: the driver, the result (the race time in a type-3 race, the
	 * items collected in a type-1 race), and the icon and medal of rank 0 to 2. All of it is
	 * painted on the first frame, after a resume and on a full redraw; on the other frames only
	 * the band of the blinking prompt is painted again.
	 */
	static void drawResults(int rank)
	{
		boolean full = stateEntered || stateInit || needRedraw;
		if(!full)
			GameCore.setClip(0, Layout.promptY - Layout.promptOffset, 320, Layout.promptHeight);
		else
			GameCore.setClip(0, 0, 320, 240);
		graphics.setColor(296898);
		Renderer.fillRect(0, 0, 320, 240);
		byte driver = gameSettings[4] < 0 ? 0 : gameSettings[4];
		int sprite = Entries.characters[driver][1];
		sprites[sprite].setCurrentPalette(0);
		sprites[sprite].drawFrame(graphics, 1, Layout.resultDriverX, Layout.iconYA, 0);
		if(full) {
			fonts[1].currentPalette = 0;
			if(missionType == 3)
				Renderer.drawTextId(57, 1, 160, Layout.resultTitleY, 17);
			else
				Renderer.drawTextId(72, 1, 160, Layout.resultTitleY, 17);
			fonts[1].currentPalette = 1;
			if(missionType == 3)
				drawString(GameScreens.formatTime(raceTime, 11), 1, 160, Layout.resultValueY, 17);
			if(missionType == 1) {
				drawString("" + collected, 1, 160 - sprites[17].getFrameRight(5), Layout.resultValueY, 17);
				sprites[17].setCurrentPalette(0);
				sprites[17].drawFrame(graphics, 5, 160, Layout.resultValueY, 0);
			}
			Renderer.drawTextId(74, 1, Layout.resultLabelX, Layout.resultLabelY, 17);
			// Rank 0 uses icon frame 14 and rank 2 frame 12; the medal frame is rank + 4.
			sprites[17].drawFrame(graphics, 12 + (2 - rank), Layout.resultIconX, Layout.resultIconY, 0);
			sprites[46].drawFrame(graphics, rank + 4, Layout.resultMedalX, Layout.resultMedalY, 0);
		}
		GameCore.setClip(0, 0, 320, 240);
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

	/**
	 * State 37, after a won career race: a page with the finishing place (the duel title in type
	 * 5), the medal, the event's two objectives marked met or not in this race, the car, and two
	 * star rows: the place's stars out of 3, and out of 5 the place's stars followed by one per
	 * met objective. The panel is painted into the back buffer on entry, after a resume and on a
	 * full redraw. A confirm key moves on to the prize tally, state 36.
	 */
	static void updateWinScreen()
	{
		int stage = careerMode ? careerStage : gameSettings[1];
		int event = careerMode ? careerMission : gameSettings[2];
		if(stateEntered || stateInit || needRedraw) {
			GameFlow.redirectToBuffer();
			GameFlow.drawMenuScreen(graphics, Text.getString(312), 13, true, false);
			drawPanel(Layout.resultPanelX, Layout.resultPanelY, Layout.resultPanelWidth, Layout.winPanelHeight, 0, 0, 0, 0, 8974079, 294843, 0);
			int textId = 410;
			int textY = LayoutConstants.subtitleY;
			// A win shows a white bar with the place, or text 365 in type 5, and moves the
			// message lower.
			if(raceWon) {
				textId = 409;
				if(missionType != 5) {
					graphics.setColor(16777215);
					graphics.fillRect(160 - (Layout.titleBarWidth >> 1), LayoutConstants.titleBarY + 2, Layout.titleBarWidth, Layout.titleBarHeight);
					fonts[1].setCurrentPalette(0);
					Renderer.drawTextId(finishPosition + 444, 1, 160, LayoutConstants.titleBarY, 17);
					textY = LayoutConstants.subtitleYLow;
				}
				else {
					graphics.setColor(16777215);
					graphics.fillRect(160 - (Layout.titleBarWidth >> 1), LayoutConstants.titleBarY + 2, Layout.titleBarWidth, Layout.titleBarHeight);
					fonts[1].setCurrentPalette(0);
					Renderer.drawTextId(365, 1, 160, LayoutConstants.titleBarY, 17);
					textY = LayoutConstants.subtitleYLow;
				}
			}
			fonts[1].setCurrentPalette(1);
			drawString(Text.getString(textId), 1, 160, textY - 1, 17);
			GameFlow.restoreGraphics();
		}
		GameFlow.drawBackBuffer();
		sprites[46].drawFrame(graphics, 4 + finishPosition, Layout.winMedalX, Layout.winMedalY, 0);
		drawObjectives(stage, event, Layout.winGoalsY, Layout.winGoalsY + 1, Text.getString(objectiveTexts[objectiveTable[stage][event][0]]), Text.getString(objectiveTexts[objectiveTable[stage][event][1]]),
				objectiveDone[0], objectiveDone[1], Layout.eventRowSpacing);
		drawCarBadge(Layout.winBadgeX, Layout.winBadgeY);
		int topX = Layout.winStarsX;
		int bottomX = 160 - (5 * sprites[46].getFrameRight(3) >> 1);
		for(int k = 0; k < 3; k++)
			sprites[46].drawFrame(graphics, 2, topX + k * sprites[46].getFrameRight(2), Layout.winStarsY, 0);

		int star;
		// Places 0, 1 and 2 fill 3, 2 and 1 stars in both rows; star then holds how many were
		// filled.
		for(star = 0; star < 3 - finishPosition; star++) {
			sprites[46].drawFrame(graphics, 3, topX + star * sprites[46].getFrameRight(3), Layout.winStarsY, 0);
			sprites[46].drawFrame(graphics, 3, bottomX + star * sprites[46].getFrameRight(3), Layout.winTotalStarsY, 0);
		}
		// Each met objective adds one star to the lower row after the place's stars; place 1 with
		// only the first objective met gives 3 filled and 2 empty.
		for(int k = 0; star < 5 && k < 2; k++) {
			if(objectiveDone[k] == 1) {
				sprites[46].drawFrame(graphics, 3, bottomX + star * sprites[46].getFrameRight(3), Layout.winTotalStarsY, 0);
				star++;
			}
		}
		for(; star < 5; star++)
			sprites[46].drawFrame(graphics, 2, bottomX + star * sprites[46].getFrameRight(2), Layout.winTotalStarsY, 0);

		if(keys[15] < 0 || keys[19] < 0 || keys[6] < 0) {
			Renderer.flushInput();
			Renderer.setState(36);
		}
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
	static int openPartCount()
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
		int level = 30;
		for(int i = 1; i < 30; i++) {
			if(experience < levelThresholds[i]) {
				level = i;
				break;
			}
		}
		return level;
	}

	/**
	 * Last step of GameScreens.updateProgress, after the new level is known: opens (state 1) each
	 * car and driver whose level the career has reached. Each car is announced once, in unlock
	 * category 2.
	 */
	static void unlockByLevel()
	{
		for(int i = 0; i < carState.length; i++) {
			if(carState[i] == 0 && level >= carInfo[i][1]) {
				carState[i] = 1;
				GameScreens.addUnlock(2, i);
			}
		}
		for(int i = 0; i < characterStates.length; i++) {
			if(characterStates[i] == 0 && level >= Entries.characters[i][3])
				characterStates[i] = 1;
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
		int type = 0;
		int listX = Layout.eventListX;
		int offsetY = 0;
		int typeCount = missionTypeInfo.length;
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
				if(cursor >= 5 && cursor <= typeCount) {
					// Moves the five-entry window with the cursor. With typeCount 7, moving from
					// the start to entry 5 shows entries 1 to 5, reaching 6 shows 2 to 6, and
					// moving back to 5 shows 1 to 5 again; a cursor below 5 resets the window to 0
					// to 4.
					if(cursor == typeCount - 1) {
						scrollStart = typeCount - 5;
						scrollEnd = typeCount;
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
				// type is the mission type under the cursor, used for the name box colours; it is
				// recomputed for the highlighted entry further down.
				type = careerTable[group][cursor + 7];
				iconSprites.drawFrame(graphics, stageTable[careerTable[group][index + 2]][3], Layout.eventPreviewX, Layout.eventPreviewY, 0);
				drawPanel(Layout.eventNameX - Layout.eventNameBoxOffsetX, Layout.eventNameY - Layout.eventNameBoxOffsetY, Layout.eventItemSpacing, Layout.eventItemBoxH, 0, 0, 0, 0, missionTypeInfo[type][4], missionTypeInfo[type][3], 0);
				sprites[31].setCurrentPalette(0);
				sprites[31].drawFrame(graphics, missionTypeInfo[careerTable[group][index + 7]][1], Layout.eventNameX, Layout.eventNameY, 0);
			}
			else
			if(page == 1) {
				type = bonusStageTable[group][cursor + 5];
				iconSprites.drawFrame(graphics, bonusStageTable[group][3], Layout.eventPreviewX, Layout.eventPreviewY + offsetY, 0);
				drawPanel(Layout.eventNameX - Layout.eventNameBoxOffsetX, Layout.eventNameY - Layout.eventNameBoxOffsetY + offsetY, Layout.eventItemSpacing, Layout.eventItemBoxH, 0, 0, 0, 0, missionTypeInfo[type][4], missionTypeInfo[type][3], 0);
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
					type = careerTable[group][i + 7];
					int icon = missionTypeInfo[type][1];
					int boxOffsetX = Layout.eventItemBoxOffsetX;
					int inset = Layout.eventItemBoxInset;
					drawPanel(listX - boxOffsetX, Layout.eventItemY - inset, Layout.eventItemSpacing - inset, Layout.eventItemBoxH, 0, 0, 0, 0, missionTypeInfo[type][4], missionTypeInfo[type][3], 0);
					// The highlighted entry gets a white frame of four bars and its icon in
					// palette 0; the others use palette 1 and the alternate icon frame.
					if(index == i) {
						drawCursorFrame(listX);
						sprites[31].setCurrentPalette(0);
						sprites[31].drawFrame(graphics, icon, listX, Layout.eventItemY, 0);
					}
					else {
						sprites[31].setCurrentPalette(1);
						sprites[31].drawFrame(graphics, missionTypeInfo[type][5], listX + 1, Layout.eventItemY - 2, 0);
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
					type = bonusStageTable[group][i + 5];
					int icon = missionTypeInfo[type][5];
					int boxOffsetX = Layout.eventItemBoxOffsetX;
					int inset = Layout.eventItemBoxInset;
					drawPanel(listX - boxOffsetX, Layout.eventItemY - inset, Layout.eventItemSpacing - inset, Layout.eventItemBoxH, 0, 0, 0, 0, missionTypeInfo[type][4], missionTypeInfo[type][3], 0);
					if(index == i) {
						drawCursorFrame(listX);
						sprites[31].setCurrentPalette(0);
						icon = missionTypeInfo[type][1];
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
				type = careerTable[group][index + 7];
				// A locked event shows text 371 in place of its mission description.
				textId = missionState[group][index] == 0 ? 371 : missionTypeInfo[type][0];
			}
			else
			if(page == 1) {
				type = bonusStageTable[group][index + 5];
				textId = missionTypeInfo[type][0];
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
					String s = Text.getString(402) + formatRequiredLevel(rewardThresholds[group][index]);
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
			gameSettings[7] = (byte)type;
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
	 * experience reaches.
	 */
	static String formatRequiredLevel(int experience)
	{
		return String.valueOf(levelForExperience(experience));
	}

	/**
	 * Puts the career back to its new-game values: no money, experience or career points, car 0
	 * owned with stock parts, every colour of every car free, the events whose experience
	 * threshold is 0 open, no results (-1), no driver chosen (-1), no name, the tutorial to be
	 * offered when the career starts (state 60). The first start sets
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
		tutorialOffer = true;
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
		for(int i = 0; i < characterStates.length; i++)
			characterStates[i] = 0;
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
		// (goals 0 > 1 > 2), types 2 and 6 end once their statistic reaches goal 2; type 3 ranks by
		// the race time against goals 0 < 1 < 2 seconds, type 5 against the par time goal 0
		// (crash penalties added).
		int missionRows[][] = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 3}, {1, 0, 0, 0, 0, 90, 30, 20, 10, 3},
				{2, 0, 0, 0, 0, 90, 30000, 30000, 30000, 3}, {3, 0, 0, 0, 0, 0, 30, 40, 50, 2},
				{4, 0, 0, 0, 0, 0, 0, 0, 0, 3}, {5, 0, 0, 0, 0, 0, 50, 0, 0, 2}, {6, 0, 0, 0, 0, 90, 10, 10, 10, 3}};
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

