import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.device.impl.DeviceImpl;

public class PauseTextsTest
{
	/**
	 * Texts that other screens read: the sound question's and the sound line's words, money and
	 * the units (the question's own Yes and No are 21 and 22).
	 */
	static final int[] OTHERS = {12, 13, 14, 16, 18, 19, 20, 23, 24, 26, 27, 28, 34, 35};

	static int[] screen()
	{
		int[] rgb = new int[320 * 240];
		DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage().getRGB(rgb, 0, 320, 0, 0, 320, 240);
		return rgb;
	}

	/**
	 * The eight hint pages (48) and the restart question (46) of the pause menu read texts of
	 * their own: no hint page reads an id that another screen reads, and the question looks the
	 * same when those texts change.
	 */
	@Test
	public void theHintsAndThePauseQuestionReadTextsOfTheirOwn() throws Exception
	{
		Emulator.play();
		Emulator.pauseMenu(3);
		assertTrue("hints", Emulator.waitForState(48, 2000));
		for(int page = 0; page < 8; page++) {
			assertEquals(page, GameState.menuSelection[1]);
			int id = GameState.tipIds[page];
			assertTrue(Text.getString(id).length() > 0);
			for(int i = 0; i < OTHERS.length; i++)
				assertNotEquals("page " + page, OTHERS[i], id);
			Emulator.key(Emulator.RIGHT);
		}
		Emulator.key(Emulator.SOFT_RIGHT);
		assertTrue(Emulator.waitForState(45, 2000));
		for(int i = 0; i < 8 && GameState.menuSelection[0] != 1; i++)
			Emulator.key(Emulator.UP);
		Emulator.key(Emulator.FIRE);
		assertTrue("restart question", Emulator.waitForState(46, 2000));
		Thread.sleep(300);
		int[] before = screen();
		for(int i = 0; i < OTHERS.length; i++)
			Text.strings[OTHERS[i]] = "WWWWWWWW".getBytes("UTF-8");
		GameState.menuDirty[1] = true;
		Thread.sleep(300);
		assertArrayEquals(before, screen());
	}
}
