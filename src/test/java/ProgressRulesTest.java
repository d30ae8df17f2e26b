import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The career and garage rules on the game's own tables, without the emulator.
 */
public class ProgressRulesTest
{
	@Test
	public void experienceGivesLevelsOneToThirty()
	{
		assertEquals(1, GameState.levelForExperience(0));
		assertEquals(2, GameState.levelForExperience(20));
		assertEquals(3, GameState.levelForExperience(45));
		assertEquals(29, GameState.levelForExperience(2499));
		assertEquals(30, GameState.levelForExperience(2500));
	}

	@Test
	public void partsRaiseTheirStatsUpToTheBarMaximum()
	{
		int[] bonuses = new int[5];
		byte[] parts = new byte[9];
		parts[2] = 2;
		parts[4] = 1;
		parts[6] = 3;
		parts[8] = 1;
		Renderer.computeStats(bonuses, parts);
		assertEquals(220, Renderer.statValue(200, 1, bonuses));
		assertEquals(85, Renderer.statValue(80, 2, bonuses));
		assertEquals(51, Renderer.statValue(60, 3, bonuses));
		assertEquals(330, Renderer.statValue(300, 4, bonuses));
		// every upgrade at level 3 gives each stat the most that the garage's bars allow
		for(int c = 2; c < parts.length; c++)
			parts[c] = 3;
		Renderer.computeStats(bonuses, parts);
		for(int s = 1; s <= 4; s++)
			assertEquals(GameState.upgradeLevels[s] * GameState.upgradeSteps[s], bonuses[s]);
	}

	@Test
	public void resultsCountTowardCompletionAndTheNextEvent()
	{
		GameState.newGame();
		assertEquals(0, GameState.completionPoints());
		assertEquals(0, GameState.currentStageIndex());
		assertEquals(0, GameState.currentMissionIndex());
		// first place with both objectives is the full 5 points; third place with one objective 2
		GameState.bestRanks[0][0] = 0;
		GameState.objectiveResults[0][0][0] = 1;
		GameState.objectiveResults[0][0][1] = 1;
		GameState.bestRanks[0][1] = 2;
		GameState.objectiveResults[0][1][1] = 1;
		GameState.missionState[0][1] = 2;
		assertEquals(7, GameState.progressOf(0));
		assertEquals(7, GameState.completionPoints());
		assertEquals(1, GameState.countCompleted());
		assertEquals(2, GameState.currentMissionIndex());
	}
}
