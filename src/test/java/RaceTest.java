import static org.junit.Assert.*;

import org.junit.Test;

public class RaceTest
{
	/**
	 * From the start: Play on the main menu loads the next career race (42), counts down (52)
	 * and runs it (49); with the accelerate key held the player drives a full lap, and the race
	 * clock of this position race (type 0) runs.
	 */
	@Test
	public void aRaceIsLoadedCountedDownAndDrivenForALap() throws Exception
	{
		Emulator.play();
		final int lap = GameState.player.lap;
		final int segment = GameState.player.segment;
		Emulator.hold(Emulator.FIRE);
		assertTrue("moves along the track", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameState.player.segment != segment;
			}
		}, 3000));
		assertTrue("a lap is driven", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameState.player.lap >= lap + 2;
			}
		}, 30000));
		Emulator.release(Emulator.FIRE);
		assertEquals(49, GameState.state);
		assertEquals(0, GameState.missionType);
		assertTrue(GameState.raceTime > 0);
	}
}
