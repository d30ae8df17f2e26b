import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Starting a career from the main menu offers the tutorial and, refused, reaches the hub, and a stage, an event and a car picked
 * there reach the race loading state with that event set up.
 */
public class CareerTest
{
	@Test
	public void aCareerReachesTheHubAndTheEventPickedThereLoads() throws Exception
	{
		Emulator.toMainMenu();
		Emulator.choose(1);
		// the name screen (21) passes on (the main menu named the player) to the tutorial offer
		assertTrue("the tutorial is offered", Emulator.waitForState(60, 3000));
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.FIRE);
		assertTrue("no: the hub comes", Emulator.waitForState(22, 3000));
		assertFalse(GameState.tutorialMode);
		// as a Play race leaves it (state 40 sets it); the event picked below wins over Play's
		GameState.careerMode = true;
		Emulator.choose(0);
		assertTrue(Emulator.waitForState(25, 3000));
		// stage 0 is open from the start
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitForState(26, 3000));
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.FIRE);
		assertTrue("the car choice comes", Emulator.waitForState(63, 3000));
		Emulator.key(Emulator.FIRE);
		assertTrue("the race loads", Emulator.waitForState(42, 10000));
		assertEquals(0, GameState.gameSettings[1]);
		assertEquals(1, GameState.gameSettings[2]);
		assertEquals(GameState.careerTable[0][8], GameState.missionType);
	}
}
