/*
 * Sets one value in each saved area (units, money, experience, cars, parts, settings, records,
 * objectives, name, tutorial offer), writes them with Renderer.saveGame, clears memory with
 * GameState.newGame, then builds a new GameState and checks every value again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Options and progress written to the record store come back when a new game state starts.
 */
public class SaveTest
{
	@Test
	public void progressSurvivesARestart() throws Exception
	{
		Emulator.start();
		assertTrue(Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameState.frameCount > 2;
			}
		}, 5000));
		// Flipping the flag, not setting it, makes the check prove a change whatever the unit
		// setting was at the start.
		boolean metric = !GameState.metricUnits;
		GameState.metricUnits = metric;
		GameState.money = 12345;
		GameState.experience = 300;
		GameState.carState[3] = 2;
		GameState.carConfig[3][2] = 1;
		GameState.unlockStates[2][1][3] = 2;
		GameState.gameSettings[4] = 1;
		GameState.bestRanks[0][0] = 1;
		GameState.bestRecords[0][0] = 4567;
		GameState.objectiveResults[0][0][1] = 1;
		GameState.playerName = "ACE";
		GameState.tutorialOffer = false;
		Renderer.saveGame();
		GameState.newGame();
		// Money back at 0 proves newGame wiped memory, so the values checked after the new
		// GameState come from the store.
		assertEquals(0, GameState.money);

		new GameState();
		assertEquals(metric, GameState.metricUnits);
		assertEquals(12345, GameState.money);
		// Level is never set; it must come back derived from the 300 saved experience.
		assertEquals(GameState.levelForExperience(300), GameState.level);
		assertEquals(2, GameState.carState[3]);
		assertEquals(1, GameState.carConfig[3][2]);
		assertEquals(2, GameState.unlockStates[2][1][3]);
		assertEquals(1, GameState.gameSettings[4]);
		assertEquals(1, GameState.bestRanks[0][0]);
		assertEquals(4567, GameState.bestRecords[0][0]);
		assertEquals(1, GameState.objectiveResults[0][0][1]);
		assertEquals("ACE", GameState.playerName);
		assertFalse(GameState.tutorialOffer);
	}
}
