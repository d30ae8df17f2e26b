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
	static int[] basicMenuItems;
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
	static int[] carBonuses = new int[5];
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
	static int[] cheatSequence;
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
	static int[] extendedMenuItems;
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
	static int[] fullMenuItems;
	static int[][] gainTable;
	static int gameMode;
	static byte[] gameSettings = new byte[9];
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
	static int[] helpPages;
	static boolean hideHud;
	static boolean hintsEnabled;
	static int hitTimer;
	static boolean hudBottom;
	static boolean hudVisible;
	static Layer iconSprites;
	static int idleLimit;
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
	static String[][] keyboardKeys;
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
	static int level;
	static boolean levelChanged;
	static int levelCount;
	static boolean[] levelDone = new boolean[16];
	static boolean levelMusicPlaying;
	static int[][] levelNames;
	static Layer levelSprites;
	static int[] levelThresholds;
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
	static int[][] menuTable;
	static int[] menuTitles;
	static boolean menuVisible;
	static int menuVisibleCount;
	static String message = new String();
	static int messageTimer;
	static boolean metricUnits;
	static int[][][] missionData;
	static int missionParam;
	static byte[][] missionState = new byte[8][5];
	static int missionType;
	static int[][] missionTypeInfo;
	static int money;
	static int moneySpent;
	static int[] moneyStats = new int[17];
	static int musicMode;
	static boolean musicOn;
	static boolean musicPending;
	static boolean nameConfirmed;
	static boolean needsRedraw;
	static int[] newItemMarkers = new int[4];
	static int newUnlocks;
	static int nextCheckpoint;
	static int nitro;
	static int nitroMax;
	static boolean notEnoughMoney;
	static int[][] objectTable;
	static byte[] objectiveDone = new byte[2];
	static byte[][][] objectiveResults = new byte[8][5][2];
	static int[][][] objectiveTable;
	static int[][] offsets = new int[5][2];
	static Entity opponent;
	static Entity[] opponents = new Entity[5];
	static int[] optionItems;
	static int[] optionItemsAlt;
	static boolean overlayActive;
	static boolean overlayDirty;
	static int panelColor;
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
	static int[] prizeAmounts;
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
	static int[][] records;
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
	static int returnScreen;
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
	static int[] soundOptionItems;
	static byte[] soundPriority;
	static int speedM;
	static int speedMul;
	static int speedN;
	static int spinTime;
	static boolean splashMode;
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
	static boolean submitPending;
	static byte[] tabSizes;
	static boolean tapped;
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
	static int[] tutorialItems;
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
	 * exist before the first repaint.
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

	static void setSoftKeys(String left, String right) {
	}

	static void setMenuOpen(boolean confirmEnabled, boolean cancelEnabled) {
	}

	static void drawPanel(int x, int y, int w, int h, int rx, int ry, int rw, int rh, int borderColor, int fillColor, int outlineColor) {
	}

	static void drawButton(int w, int h, int x, int y, int topColor, int bottomColor) {
	}

	static void drawHighlightButton(int w, int h, int x, int y, int topColor, int bottomColor, int highlightColor) {
	}

	static void drawShape(int x, int y, int a, int b, int c) {
	}

	static void drawArrow(boolean right, int x, int y) {
	}

	static void drawCarBadge(int x, int y) {
	}

	static void drawPathMarker(int col, int row, int x, int y, int x0, int y0, int x1, int y1, boolean flag, int width) {
	}

	static void drawString(String text, int font, int x, int y, int anchor) {
	}

	static void drawString(String text, int font, int x, int y, int anchor, boolean bold) {
	}

	static void drawString(byte[] text, int font, int x, int y, int anchor) {
	}

	static void drawTextId(int textId, int font, int x, int y, int anchor, boolean bold) {
	}

	static void drawWrappedText(String text, int font, int x, int y, int anchor) {
	}

	static String wrapText(String text, int font, int width) {
		return null;
	}

	static void drawBlinkPrompt(int y, int palette, int shadowPalette) {
	}

	static boolean playSound(int id, int slot, int loops) {
		return false;
	}

	static boolean hitTest(int x, int y, int w, int h) {
		return false;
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

	static void setupCareerRace() {
	}

	static void updateWinScreen() {
	}

	static int currentStageIndex() {
		return 0;
	}

	static int currentMissionIndex() {
		return 0;
	}

	static int completionPoints() {
		return 0;
	}

	static int progressOf(int stage) {
		return 0;
	}

	static int medalCount() {
		return 0;
	}

	static int countCompleted() {
		return 0;
	}

	static int levelForExperience(int experience) {
		return 0;
	}

	static void refreshProgressDisplay() {
	}

	static void drawEventPreview(int index, int page) {
	}

	static String formatRecord(int record) {
		return null;
	}

	static void saveProgress() {
	}
}
