import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet the way the start command does (MicroEmulator's headless host, 320x240, an
 * in-memory record store) and sends keys as a player would.
 */
final class Emulator
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	interface Condition
	{
		boolean holds();
	}

	static void start() throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", "320", "240", "GloftASP6"});
	}

	/**
	 * Sends the same key n times.
	 */
	static void keys(int code, int n) throws Exception
	{
		for(int i = 0; i < n; i++)
			key(code);
	}

	/**
	 * Presses and releases a key with a frame between, so the game sees both.
	 */
	static void key(int code) throws Exception
	{
		DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
		da.keyPressed(code);
		Thread.sleep(150);
		da.keyReleased(code);
		Thread.sleep(150);
	}

	static void hold(int code) throws Exception
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
	}

	static void release(int code) throws Exception
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
	}

	/**
	 * Waits up to ms milliseconds for the condition; returns whether it came true.
	 */
	static boolean waitFor(Condition c, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while(System.currentTimeMillis() < end) {
			if(c.holds())
				return true;
			Thread.sleep(20);
		}
		return c.holds();
	}

	/**
	 * From the start to the main menu, answering no to sound (so no music holds the race set-up).
	 */
	static void toMainMenu() throws Exception
	{
		start();
		if(!waitForState(14, 15000))
			throw new AssertionError("no sound question");
		key(UP);
		key(FIRE);
		if(!waitForState(15, 10000))
			throw new AssertionError("no title");
		key(FIRE);
		if(!waitForState(16, 5000))
			throw new AssertionError("no main menu");
	}

	/**
	 * From the main menu picks Play, the way a player starts the next career race, and returns
	 * once the race runs (state 49).
	 */
	static void play() throws Exception
	{
		if(GameState.state != 16)
			toMainMenu();
		key(FIRE);
		if(!waitForState(42, 5000) || !waitForState(52, 10000) || !waitForState(49, 20000))
			throw new AssertionError("the race does not start: state " + GameState.state);
	}

	/**
	 * Moves the cursor of the menu on screen down to item and confirms it.
	 */
	static void choose(int item) throws Exception
	{
		// the screen's first frames set its cursor
		Thread.sleep(300);
		for(int i = 0; i < 12 && GameState.menuSelection[GameState.menuDepth] != item; i++)
			key(DOWN);
		key(FIRE);
	}

	/**
	 * Pauses the race (45) and confirms item of the pause menu, which opens with none
	 * highlighted.
	 */
	static void pauseMenu(int item) throws Exception
	{
		key(SOFT_LEFT);
		if(!waitForState(45, 3000))
			throw new AssertionError("no pause menu");
		keys(DOWN, item + 1);
		if(GameState.menuSelection[0] != item)
			throw new AssertionError("pause menu item " + GameState.menuSelection[0]);
		key(FIRE);
	}

	static boolean waitForState(final int s, long ms) throws Exception
	{
		return waitFor(new Condition() {
			public boolean holds() {
				return GameState.state == s;
			}
		}, ms);
	}
}
