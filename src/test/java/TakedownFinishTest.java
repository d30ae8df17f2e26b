import static org.junit.Assert.*;

import org.junit.Test;

public class TakedownFinishTest
{
	/**
	 * Mission type 6 (takedowns against the clock) ends as soon as the takedown goal is reached,
	 * with time still left, and is won.
	 */
	@Test
	public void aTakedownRaceEndsWhenItsGoalIsReached() throws Exception
	{
		// The first stage's first two missions are done, so Play picks mission 2, type 6.
		Emulator.toMainMenu();
		for (int m = 0; m < 2; m++) {
			GameState.bestRanks[0][m] = 0;
		}
		GameState.missionState[0][2] = 1;
		Emulator.play();
		assertEquals(6, GameState.missionType);
		GameState.stats[2] = GameState.goals[2];
		assertTrue("won before the time ran out", Emulator.waitForState(54, 8000));
		assertTrue(GameState.raceTime > 0);
		assertTrue(GameState.raceWon);
	}
}
