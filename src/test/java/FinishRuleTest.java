import static org.junit.Assert.*;

import org.junit.Test;

public class FinishRuleTest
{
	/**
	 * Mission type 1 (collect against the clock): the race ends when the time runs out or when
	 * goals[0] items are collected; it is won with at least goals[2] items. A loss leads to 47,
	 * where the retry starts the countdown again; a win leads to the results, 54.
	 */
	@Test
	public void aCollectRaceIsLostShortOfTheGoalAndWonAtIt() throws Exception
	{
		// The first stage's first three missions are done, so Play picks mission 3, type 1.
		Emulator.toMainMenu();
		for (int m = 0; m < 3; m++) {
			GameState.bestRanks[0][m] = 0;
		}
		GameState.missionState[0][3] = 1;
		Emulator.play();
		assertEquals(1, GameState.missionType);
		GameState.collected = GameState.goals[2] - 1;
		GameState.raceTime = 500;
		assertTrue("lost", Emulator.waitForState(47, 8000));
		assertFalse(GameState.raceWon);
		// the question opens with no answer highlighted; down highlights retry
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		assertTrue("retry", Emulator.waitForState(52, 3000));
		assertTrue(Emulator.waitForState(49, 20000));
		assertEquals(0, GameState.collected);
		GameState.collected = GameState.goals[0];
		assertTrue("won", Emulator.waitForState(54, 8000));
		assertTrue(GameState.raceWon);
	}
}
