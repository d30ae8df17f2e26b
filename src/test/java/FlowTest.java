import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The state and menu rules every screen rests on: a change through a loading state remembers where
 * it goes on, and the menu table pushes and pops menus.
 */
public class FlowTest
{
	@Test
	public void aLoadingStateGoesOnToTheStateRememberedForIt()
	{
		GameState.state = 14;
		GameState.changeState(12, 15);
		assertEquals(12, GameState.state);
		assertEquals(14, GameState.prevState);
		Renderer.restoreState();
		assertEquals(15, GameState.state);
		assertEquals(12, GameState.prevState);
	}

	@Test
	public void menusArePushedAndPoppedThroughTheMenuTable()
	{
		GameFlow.resetMenu(0);
		// main menu item 1 is the career: name entry (row 14), then its item 0 the hub (row 15)
		GameFlow.enterSubmenu(1);
		assertEquals(21, GameState.state);
		GameFlow.enterSubmenu(0);
		assertEquals(22, GameState.state);
		assertEquals(2, GameState.menuDepth);
		// hub item 1 is the car dealership, whose only child is -1: back to the hub
		GameFlow.enterSubmenu(1);
		assertEquals(27, GameState.state);
		GameFlow.enterSubmenu(0);
		assertEquals(22, GameState.state);
		GameFlow.leaveSubmenu();
		GameFlow.leaveSubmenu();
		assertEquals(16, GameState.state);
		assertEquals(0, GameState.menuDepth);
		// at the root another pop changes nothing
		GameFlow.leaveSubmenu();
		assertEquals(16, GameState.state);
	}
}
