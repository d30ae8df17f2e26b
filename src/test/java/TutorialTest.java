import static org.junit.Assert.*;

import org.junit.Test;

public class TutorialTest
{
	/**
	 * The tutorial (help list, second item) goes through its pages and practice steps; its slide
	 * step passes once sliding has scored 5000 points, whatever the race type. Restart from the
	 * pause menu, reached with the cursor from no option, starts the tutorial again.
	 */
	@Test
	public void theSlideStepPassesAndRestartBeginsAgain() throws Exception
	{
		Emulator.toMainMenu();
		Emulator.choose(7);
		assertTrue(Emulator.waitForState(58, 2000));
		Emulator.choose(1);
		assertTrue(Emulator.waitForState(59, 20000));
		// past the pages and timed drives before it, to the page that opens the slide step
		GameState.tutorialStep = 15;
		for(int i = 0; i < 80 && GameState.tutorialStep < 18; i++) {
			int step = GameState.tutorialStep;
			if(step == 16) {
				Emulator.hold(i % 2 == 0 ? Emulator.LEFT : Emulator.RIGHT);
				Thread.sleep(1200);
				Emulator.release(i % 2 == 0 ? Emulator.LEFT : Emulator.RIGHT);
			}
			else
				Emulator.key(Emulator.FIRE);
		}
		assertTrue("slide step at " + GameState.stats[8], GameState.tutorialStep >= 18);
		assertTrue(GameState.stats[8] >= 5000);

		Emulator.pauseMenu(1);
		assertTrue(Emulator.waitForState(46, 2000));
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitForState(59, 2000));
		assertEquals(0, GameState.tutorialStep);
	}
}
