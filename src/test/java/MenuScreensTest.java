import static org.junit.Assert.*;

import org.junit.Test;

public class MenuScreensTest
{
	/**
	 * Stats, help (its list, then its pages) and credits each open from the main menu, and the
	 * back key leads back to it; the help pages turn and the credits scroll. Reading the help
	 * pages does not leave the next race set up as the tutorial. The extra-content pages (bonus,
	 * more games) end on the confirm key, and that key starts nothing in the main menu.
	 */
	@Test
	public void statsHelpAndCreditsOpenFromTheMainMenuAndGoBack() throws Exception
	{
		Emulator.toMainMenu();
		Emulator.keys(Emulator.DOWN, 5);
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitForState(23, 2000));
		Emulator.key(Emulator.SOFT_RIGHT);
		assertTrue(Emulator.waitForState(16, 2000));

		Emulator.keys(Emulator.DOWN, 7);
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitForState(58, 2000));
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitForState(19, 2000));
		Emulator.key(Emulator.RIGHT);
		assertEquals(1, GameState.menuSelection[0]);
		Emulator.key(Emulator.SOFT_RIGHT);
		assertTrue(Emulator.waitForState(58, 2000));
		// the list marks the tutorial for both its items; reading the pages leaves it unmarked
		assertFalse(GameState.tutorialMode);
		Emulator.key(Emulator.SOFT_RIGHT);
		assertTrue(Emulator.waitForState(16, 2000));

		// up from the first item wraps to the last (exit); once more is the credits
		Emulator.keys(Emulator.UP, 2);
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitForState(20, 2000));
		final int start = GameState.scrollOffset;
		assertTrue(Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameState.scrollOffset > start + 5;
			}
		}, 2000));
		Emulator.key(Emulator.SOFT_RIGHT);
		assertTrue(Emulator.waitForState(16, 2000));

		Emulator.choose(4);
		assertTrue(Emulator.waitForState(8, 2000));
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitForState(16, 2000));
		Thread.sleep(500);
		assertEquals(16, GameState.state);
		Emulator.choose(3);
		assertTrue(Emulator.waitForState(6, 2000));
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitForState(16, 3000));
	}
}
