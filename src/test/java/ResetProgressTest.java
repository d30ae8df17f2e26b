import static org.junit.Assert.*;

import org.junit.Test;

public class ResetProgressTest
{
	/**
	 * With progress saved, the options show "reset progress" as their last item; answering yes
	 * clears the progress in memory and in the store, keeps the options, and the notice leads
	 * back to the options.
	 */
	@Test
	public void resetProgressFromTheOptionsClearsTheSavedProgress() throws Exception
	{
		Emulator.toMainMenu();
		GameState.bestRanks[0][0] = 0;
		GameState.money = 500;
		GameState.tutorialOffer = false;
		boolean metric = GameState.metricUnits = !GameState.metricUnits;
		Renderer.saveGame();
		Emulator.keys(Emulator.DOWN, 6);
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitForState(18, 2000));
		Emulator.keys(Emulator.DOWN, 4);
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitForState(34, 2000));
		// the question starts with neither answer chosen; down once is "yes"
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitForState(35, 2000));
		assertEquals(0, GameState.money);
		assertEquals(0, GameState.completionPoints());
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitForState(18, 2000));

		new GameState();
		assertEquals(0, GameState.money);
		assertEquals(-1, GameState.bestRanks[0][0]);
		// a new career is offered the tutorial again; the options stay
		assertTrue(GameState.tutorialOffer);
		assertEquals(metric, GameState.metricUnits);
	}
}
