import static org.junit.Assert.*;

/**
 * Starts the MIDlet, answers the sound question with no and leaves the title (toMainMenu); then
 * picks Play on the main menu, the way a player starts the next career race, and returns once the
 * race runs (state 49).
 */
final class RaceStart
{
	static void toMainMenu() throws Exception
	{
		Emulator.start();
		assertTrue("the sound question", Emulator.waitForState(14, 15000));
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.FIRE);
		assertTrue("the title", Emulator.waitForState(15, 10000));
		Emulator.key(Emulator.FIRE);
		assertTrue("the main menu", Emulator.waitForState(16, 5000));
	}

	static void play() throws Exception
	{
		if(GameState.state != 16)
			toMainMenu();
		Emulator.key(Emulator.FIRE);
		assertTrue("the race loads", Emulator.waitForState(42, 5000));
		assertTrue("the countdown", Emulator.waitForState(52, 10000));
		assertTrue("the race", Emulator.waitForState(49, 20000));
	}
}
