import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest
{
	/**
	 * Exit asks first; a confirm with neither answer chosen does nothing, "yes" ends the frame loop
	 * and destroys the MIDlet.
	 */
	@Test
	public void exitFromTheMainMenuEndsTheLoopAndDestroysTheMidlet() throws Exception
	{
		Emulator.toMainMenu();
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitForState(17, 2000));
		Emulator.key(Emulator.FIRE);
		Thread.sleep(300);
		assertEquals(17, GameState.state);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		assertTrue("the loop ends", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return StartTest.loops() == 0;
			}
		}, 5000));
		assertEquals(-1, GameState.state);
		assertEquals("destroyApp ran", -1, GameState.exitCode);
	}
}
