import static org.junit.Assert.*;

import org.junit.Test;

public class BootTest
{
	/**
	 * From the start the game shows the splash, loads, asks about sound, shows the title and
	 * reaches the main menu; answering yes turns sound on and starts the music on channel 0.
	 */
	@Test
	public void bootReachesTheMainMenuWithSoundOn() throws Exception
	{
		final StringBuffer visited = new StringBuffer();
		final boolean[] musicStarted = new boolean[1];
		Thread watch = new Thread() {
			public void run() {
				int last = -2;
				while(!isInterrupted()) {
					if(GameState.state != last)
						visited.append(' ').append(last = GameState.state);
					if(Text.states[0] == 3 && Text.soundIds[0] == 16)
						musicStarted[0] = true;
					try {
						Thread.sleep(5);
					}
					catch(InterruptedException e) {
						return;
					}
				}
			}
		};
		Emulator.start();
		watch.start();
		assertTrue("the sound question comes", Emulator.waitForState(14, 15000));
		assertFalse(musicStarted[0]);
		// the question starts with neither answer chosen: up once is "no", twice "yes"
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.FIRE);
		assertTrue("the title comes", Emulator.waitForState(15, 10000));
		assertTrue(GameState.soundOn);
		assertTrue("the music is started on channel 0", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return musicStarted[0];
			}
		}, 3000));
		Emulator.key(Emulator.FIRE);
		assertTrue("the main menu comes", Emulator.waitForState(16, 5000));
		watch.interrupt();
		assertEquals(" 1 2 12 14 12 15 16", visited.toString());
	}
}
