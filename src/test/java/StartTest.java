/*
 * Starts the game, waits for painted frames and checks one game loop runs; then pauses and resumes
 * through the MIDlet, checking the paused flag, that frames go on, and that the resume leaves
 * still one loop thread.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	/**
	 * Counts threads with GameState.run anywhere on their stack; 2 here would mean the resume
	 * started a second loop.
	 */
	static int loops()
	{
		int n = 0;
		for(Thread t : Thread.getAllStackTraces().keySet()) {
			for(StackTraceElement e : t.getStackTrace())
				if(e.getClassName().equals("GameState") && e.getMethodName().equals("run"))
					n++;
		}
		return n;
	}

	@Test
	public void theLoopPaintsFramesAndSurvivesAPause() throws Exception
	{
		Emulator.start();
		assertTrue("frames are painted", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameState.frameCount > 5;
			}
		}, 5000));
		assertEquals(1, loops());
		GloftASP6.instance.pauseApp();
		assertTrue(GameState.paused);
		Thread.sleep(300);
		final int frames = GameState.frameCount;
		GloftASP6.instance.startApp();
		assertFalse(GameState.paused);
		assertTrue("frames go on after the start", Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameState.frameCount > frames + 5;
			}
		}, 5000));
		assertEquals(1, loops());
	}
}
