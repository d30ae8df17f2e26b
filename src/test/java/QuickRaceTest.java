import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A quick race from the main menu reaches the race loading state; its duel (mission type 5) asks
 * for a stake first, refuses one the player can't pay, takes one they can and gives it back when
 * the player steps back from the car choice.
 */
public class QuickRaceTest
{
	@Test
	public void aQuickDuelTakesTheStakeAndLoads() throws Exception
	{
		Emulator.toMainMenu();
		Emulator.choose(2);
		assertTrue(Emulator.waitForState(61, 3000));
		// the first track is open from the start
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitForState(62, 3000));
		for(int i = 0; i < 5; i++)
			Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.FIRE);
		assertTrue("the stake comes", Emulator.waitForState(33, 3000));
		// a new game has no money: the smallest stake is refused
		Emulator.key(Emulator.FIRE);
		assertTrue(GameState.notEnoughMoney);
		assertEquals(33, GameState.state);
		Emulator.key(Emulator.FIRE);
		assertFalse(GameState.notEnoughMoney);
		// money given directly: without a race the player has no way to earn it here
		GameState.money = 7000;
		Emulator.key(Emulator.FIRE);
		assertTrue("the car choice comes", Emulator.waitForState(63, 3000));
		assertEquals(2000, GameState.money);
		assertEquals(0, GameState.gameSettings[3]);
		Emulator.key(Emulator.SOFT_RIGHT);
		assertTrue(Emulator.waitForState(33, 3000));
		Thread.sleep(200);
		assertEquals(7000, GameState.money);
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitForState(63, 3000));
		Emulator.key(Emulator.FIRE);
		assertTrue("the race loads", Emulator.waitForState(42, 10000));
		assertEquals(1, GameState.gameMode);
		assertEquals(5, GameState.missionType);
	}
}
