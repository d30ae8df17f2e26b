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

	static void showReward(int amount, boolean doubled) {
	}

	static void updateEffects() {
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
