import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The options screen of the main menu: a changed option is written to the record store and the
 * next start reads it back; reset progress clears the progress saved there.
 */
public class OptionsTest
{
	@Test
	public void unitsChangedInTheMenuAreBackAfterANewStart() throws Exception
	{
		Emulator.toMainMenu();
		boolean before = GameState.metricUnits;
		// main menu item 6 is the options; their item 1 the units (the list starts with none chosen)
		Emulator.keys(Emulator.DOWN, 6);
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitForState(18, 2000));
		Emulator.keys(Emulator.DOWN, 2);
		Emulator.key(Emulator.FIRE);
		assertEquals(!before, GameState.metricUnits);
		Emulator.key(Emulator.SOFT_RIGHT);
		assertTrue(Emulator.waitForState(16, 2000));

		// a new start reads the units from the store, not from what memory holds
		GameState.metricUnits = before;
		new GameState();
		assertEquals(!before, GameState.metricUnits);
	}
}
