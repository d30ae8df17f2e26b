import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The menu rule every screen's back key rests on: leaving a menu pops the menu stack, and at the
 * root another pop changes nothing.
 */
public class FlowTest
{
	@Test
	public void aPopAtTheRootOfTheMenuStackChangesNothing()
	{
		GameFlow.resetMenu(0);
		// main menu item 1 is the career: name entry (row 14)
		GameFlow.enterSubmenu(1);
		assertEquals(21, GameState.state);
		GameFlow.leaveSubmenu();
		assertEquals(16, GameState.state);
		assertEquals(0, GameState.menuDepth);
		GameFlow.leaveSubmenu();
		assertEquals(16, GameState.state);
		assertEquals(0, GameState.menuDepth);
	}
}
