import static org.junit.Assert.*;

import org.junit.Test;

public class RivalResetTest
{
	/**
	 * A race starts with no car left from the last one: the rival of a position race, left on
	 * segment 55 when the race is quit, does not drive in the next race, a lap race against the
	 * clock (type 3) on a track of fewer segments, which has no rival; that race finishes.
	 */
	@Test
	public void theLastRacesRivalIsNotLeftRunning() throws Exception
	{
		Emulator.play();
		assertEquals(0, GameState.missionType);
		Emulator.pauseMenu(4);
		assertTrue(Emulator.waitForState(46, 2000));
		GameState.rival.segment = 55;
		assertTrue(GameState.rival.active);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		assertTrue("quit to the main menu", Emulator.waitForState(16, 10000));

		// The first mission counts as done, so Play picks mission 1.
		GameState.bestRanks[0][0] = 0;
		Emulator.play();
		assertEquals(3, GameState.missionType);
		assertTrue(GameState.segmentCount <= 55);
		assertFalse(GameState.rival.active);
		GameState.player.lap = GameState.totalLaps + 1;
		assertTrue("the race finishes", Emulator.waitForState(54, 8000));
	}
}
