import static org.junit.Assert.*;

import org.junit.Test;

public class RaceTest
{
	@Test
	public void aRaceIsLoadedCountedDownAndDrivenUntilTheLapAdvances() throws Exception
	{
		Emulator.start();
		RaceScaffold.quickRace(0, 3);
		assertTrue("countdown", Emulator.waitForState(52, 10000));
		assertTrue("race", Emulator.waitForState(49, 20000));
		final int lap = GameState.player.lap, time = GameState.raceTime;
		final int travelled = GameState.player.segment;
		Emulator.hold(Emulator.FIRE);
		assertTrue("lap or time advances", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameState.player.lap > lap && GameState.raceTime > time;
			}
		}, 20000));
		Emulator.release(Emulator.FIRE);
		assertTrue("moved", GameState.player.segment != travelled);
		assertEquals(49, GameState.state);
	}
}
