/*
 * Holds left for 600 ms, then right for 1000 ms, in a race, and checks the player's lane falls by
 * more than 150 and then rises by more than 150 past the left position.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SteerTest
{
	@Test
	public void steeringMovesTheCarAcrossTheRoad() throws Exception
	{
		Emulator.play();
		Thread.sleep(500);
		int lane = GameState.player.lane;
		Emulator.hold(Emulator.LEFT);
		Thread.sleep(600);
		Emulator.release(Emulator.LEFT);
		int left = GameState.player.lane;
		assertTrue("left of " + lane + ": " + left, left < lane - 150);
		Emulator.hold(Emulator.RIGHT);
		Thread.sleep(1000);
		Emulator.release(Emulator.RIGHT);
		assertTrue("right of " + left + ": " + GameState.player.lane, GameState.player.lane > left + 150);
	}
}
