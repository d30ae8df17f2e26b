import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The career's car dealership, garage and driver select, each from the main menu and back to it,
 * after the main menu's own cheat (up, up, down, down, left, right, left, right, 3) has given
 * 999999 and opened every car, part and driver.
 */
public class ShopTest
{
	@BeforeClass
	public static void cheat() throws Exception
	{
		Emulator.toMainMenu();
		int[] keys = {Emulator.UP, Emulator.UP, Emulator.DOWN, Emulator.DOWN, Emulator.LEFT, Emulator.RIGHT, Emulator.LEFT, Emulator.RIGHT, '3'};
		for(int i = 0; i < keys.length; i++)
			Emulator.key(keys[i]);
		assertEquals(999999, GameState.money);
	}

	static void toHub() throws Exception
	{
		Emulator.choose(1);
		// the first career start of a run offers the tutorial: no
		if(Emulator.waitForState(60, 1000)) {
			Emulator.key(Emulator.UP);
			Emulator.key(Emulator.FIRE);
		}
		assertTrue(Emulator.waitForState(22, 3000));
	}

	static void back(int state) throws Exception
	{
		Emulator.key(Emulator.SOFT_RIGHT);
		assertTrue(Emulator.waitForState(state, 3000));
	}

	@Test
	public void aCarIsBoughtAndOneTooDearRefused() throws Exception
	{
		toHub();
		Emulator.choose(1);
		assertTrue(Emulator.waitForState(27, 3000));
		int money = GameState.money;
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.FIRE);
		assertTrue("the buy question", GameState.buyDialogOpen);
		Emulator.key(Emulator.FIRE);
		assertEquals(money - GameState.carInfo[1][7], GameState.money);
		assertEquals(2, GameState.carState[1]);
		assertEquals(1, GameState.gameSettings[0]);
		money = GameState.money;
		// given directly, so that the next car is too dear
		GameState.money = 1000;
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.FIRE);
		assertTrue(GameState.buyDialogOpen);
		assertEquals(1000, GameState.money);
		assertEquals(1, GameState.carState[2]);
		Emulator.key(Emulator.SOFT_RIGHT);
		assertFalse(GameState.buyDialogOpen);
		GameState.money = money;
		back(22);
		back(16);
	}

	@Test
	public void theCarIsPaintedAndAPartBoughtAndFitted() throws Exception
	{
		toHub();
		Emulator.choose(2);
		assertTrue("the garage opens on the paint", Emulator.waitForState(30, 3000));
		final int car = GameState.gameSettings[0];
		int colour = (GameState.carConfig[car][0] + 1) % GameState.carColors[car].length;
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitForState(22, 3000));
		assertEquals(colour, GameState.carConfig[car][0]);

		Emulator.choose(2);
		assertTrue(Emulator.waitForState(30, 3000));
		for(int tab = 1; tab <= 2; tab++) {
			final int t = tab;
			Emulator.key(Emulator.RIGHT);
			assertTrue(Emulator.waitFor(new Emulator.Condition() {
				public boolean holds() {
					return GameState.state == 30 && GameState.selectedTab == t;
				}
			}, 3000));
		}
		int money = GameState.money;
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		assertTrue("the buy question", GameState.buyDialogOpen);
		Emulator.key(Emulator.FIRE);
		assertEquals(money - GameState.costs[2][1][0] * 1000, GameState.money);
		assertEquals(2, GameState.unlockStates[2][1][car]);
		assertEquals(1, GameState.carConfig[car][2]);
		back(22);
		back(16);
	}

	@Test
	public void aDriverIsChosen() throws Exception
	{
		toHub();
		// the hub opens with no entry highlighted; up from there wraps to the last, the drivers
		Thread.sleep(300);
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitForState(31, 3000));
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitForState(22, 3000));
		assertEquals(1, GameState.gameSettings[4]);
		assertEquals(2, GameState.characterStates[1]);
		back(16);
	}
}
