import static org.junit.Assert.*;

import org.junit.Test;

public class CrashTest
{
	/**
	 * Two stop marks (0x8000) ahead of the player stop the car: the crash goes through 50 and 53
	 * and the player is put back on the first segment past the marks, where the race goes on.
	 */
	@Test
	public void aCrashLeadsThroughTheRespawnPastTheStopMarksBackToTheRace() throws Exception
	{
		Emulator.play();
		final int stop = (GameState.player.segment + 4) % GameState.segmentCount;
		GameState.trackSegments[stop] = (short)0x8000;
		GameState.trackSegments[(stop + 1) % GameState.segmentCount] = (short)0x8000;
		assertTrue("crash", Emulator.waitForState(50, 10000));
		assertTrue("respawn", Emulator.waitForState(53, 10000));
		assertTrue("back in the race", Emulator.waitForState(49, 5000));
		assertEquals((stop + 2) % GameState.segmentCount, GameState.player.segment);
		assertFalse(GameState.player.crashed);
		final int seg = GameState.player.segment;
		assertTrue("drives on", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameState.player.segment != seg;
			}
		}, 5000));
	}
}
