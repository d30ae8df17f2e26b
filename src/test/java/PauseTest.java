import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest
{
	@Test
	public void pauseAndResumeKeepTheRaceWhereItWas() throws Exception
	{
		Emulator.start();
		RaceScaffold.quickRace(0, 0);
		assertTrue(Emulator.waitForState(49, 30000));
		Thread.sleep(1000);
		Emulator.key(Emulator.SOFT_LEFT);
		assertTrue("pause menu", Emulator.waitForState(45, 3000));
		int lap = GameState.player.lap, seg = GameState.player.segment, pos = GameState.player.position;
		Thread.sleep(1000);
		assertEquals(seg, GameState.player.segment);
		assertEquals(pos, GameState.player.position);
		Emulator.key(Emulator.SOFT_RIGHT);
		assertTrue("resumed", Emulator.waitForState(49, 3000));
		assertEquals(lap, GameState.player.lap);
		assertEquals(seg, GameState.player.segment);
		// An interruption (the MIDlet paused and started again) also goes to the pause menu.
		GloftASP6.instance.pauseApp();
		Thread.sleep(500);
		GloftASP6.instance.startApp();
		assertTrue("pause menu after an interruption", Emulator.waitForState(45, 3000));
		seg = GameState.player.segment;
		pos = GameState.player.position;
		Emulator.key(Emulator.SOFT_RIGHT);
		assertTrue(Emulator.waitForState(49, 3000));
		assertEquals(seg, GameState.player.segment);
		final int at = seg;
		assertTrue("drives on", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameState.player.segment != at;
			}
		}, 5000));
	}
}
