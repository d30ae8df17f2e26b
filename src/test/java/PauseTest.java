import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest
{
	/**
	 * Segments driven since the start of the race.
	 */
	static int distance()
	{
		return GameState.player.lap * GameState.segmentCount + GameState.player.segment;
	}

	/**
	 * The pause key and an interruption (the MIDlet paused and started again) both stop the race
	 * in the pause menu (45); back resumes it (44) where it was, and it goes on.
	 */
	@Test
	public void pauseAndResumeKeepTheRaceWhereItWas() throws Exception
	{
		Emulator.play();
		Thread.sleep(1500);
		Emulator.key(Emulator.SOFT_LEFT);
		assertTrue("pause menu", Emulator.waitForState(45, 3000));
		int paused = distance(), position = GameState.player.position;
		Thread.sleep(1000);
		assertEquals(paused, distance());
		assertEquals(position, GameState.player.position);
		Emulator.key(Emulator.SOFT_RIGHT);
		assertTrue("resumed", Emulator.waitForState(49, 3000));
		int resumed = distance();
		assertTrue(paused + " then " + resumed, resumed >= paused && resumed <= paused + 1);
		Thread.sleep(1000);
		GloftASP6.instance.pauseApp();
		Thread.sleep(500);
		GloftASP6.instance.startApp();
		assertTrue("pause menu after an interruption", Emulator.waitForState(45, 3000));
		final int stopped = distance();
		Thread.sleep(1000);
		assertEquals(stopped, distance());
		Emulator.key(Emulator.SOFT_RIGHT);
		assertTrue(Emulator.waitForState(49, 3000));
		resumed = distance();
		assertTrue(stopped + " then " + resumed, resumed >= stopped && resumed <= stopped + 1);
		assertTrue("drives on", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return distance() > stopped + 2;
			}
		}, 5000));
	}
}
