import static org.junit.Assert.*;

import org.junit.Test;

public class StuntTest
{
	/**
	 * The first career race: a slide (key 1) in the first bend counts and starts a combo; boosts
	 * count towards the race's second objective, three boosts, which is then met.
	 */
	@Test
	public void stuntsCountTowardsTheObjectives() throws Exception
	{
		Emulator.play();
		assertTrue("a bend", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameState.segmentDx[GameState.player.segment] > 0;
			}
		}, 15000));
		Emulator.key('1');
		assertEquals(1, GameState.stats[1]);
		assertEquals(1, GameState.comboCount);
		assertEquals(1, GameState.stats[7]);
		// The slide lasts to the bend's end. Then fire boosts, again boosts harder; braking ends
		// the boost, so fire boosts once more.
		assertTrue("the bend's end", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameState.segmentDx[GameState.player.segment] == 0;
			}
		}, 5000));
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		assertEquals(3, GameState.stats[0]);
		assertEquals(1, GameState.objectiveDone[1]);
	}
}
