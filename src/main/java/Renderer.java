/*
 * Interface and state utilities: state changes, input, display set-up, fills, text by id, stats,
 * and saving settings and progress.
 */
final class Renderer
{
	/**
	 * Called when the MIDlet is paused: asks the VM to collect what the paused game no longer
	 * holds.
	 */
	static void release()
	{
		System.gc();
	}

	/**
	 * Moves to state at once: the state left becomes prevState, the state's step counters start
	 * again at 0, and the next tick sees stateEntered. A negative state ends the loop.
	 */
	static void setState(int state) {
		GameState.prevState = GameState.state;
		GameState.state = state;
		GameState.subStep = 0;
		GameState.loadStep = 0;
		GameState.stateChanged = true;
	}

	/**
	 * Enters the state that changeState put aside for after a loading or transition state.
	 */
	static void restoreState() {
		setState(GameState.nextState);
	}

	/**
	 * Returns to the state before this one.
	 */
	static void goBack() {
		setState(GameState.prevState);
	}

	static void resetKeys() {
	}

	static void freeResources() {
	}

	static void initDisplay() {
	}

	static void saveSettings() {
	}

	/**
	 * The reward pop-up that GameCore.drawHud shows while rewardTimer runs.
	 */
	static int rewardAmount;
	static boolean rewardDoubled;
	static int rewardTimer;

	/**
	 * Shows amount (a combo level, an objective code 1111 or 2222, or a money loss) as a pop-up
	 * for two seconds, marked doubled when the bonus item doubles it.
	 */
	static void showReward(int amount, boolean doubled) {
		rewardAmount = amount;
		rewardDoubled = doubled;
		rewardTimer = 8192;
	}

	/**
	 * The race's effect timers, once a frame in state 49: the reward pop-up runs down, the speed
	 * lines move outwards (each starting again at a random angle past 600) and the streak pattern
	 * steps on.
	 */
	static void updateEffects() {
		if (rewardTimer > 0) {
			rewardTimer -= GameState.frameDelta;
		}
		for (int i = 0; i < GameState.speedLines.length; i++) {
			if ((GameState.speedLines[i][1] += GameState.frameDelta >> 1) > 600) {
				GameState.speedLines[i][0] = Text.randomInRange(0, 2048);
				GameState.speedLines[i][1] = 0;
			}
		}
		GameState.rainFrame++;
	}

	static void flushInput() {
	}

	static void fillRect(int x, int y, int w, int h) {
	}

	static void drawTextId(int textId, int font, int x, int y, int anchor) {
	}

	static byte[] wrap(byte[] text, int font, int width) {
		return null;
	}

	static void drawLines(byte[] text, int font, int x, int y, int anchor) {
	}

	static void computeStats(int[] out, byte[] parts) {
	}

	static int statValue(int base, int stat, int[] bonuses) {
		return 0;
	}

	static void saveGame() {
	}

	static void applySettings() {
	}

	static void loadCar(int car) {
	}
}
