import static org.junit.Assert.*;

import org.junit.Test;

public class ResultsTest
{
	/**
	 * A won career race on a new career (Play: stage 0, event 0, type 0): the results (54) pay
	 * the place's prize and give the place's experience plus 10 per objective met; the win page
	 * (37), the prize tally (36) and the experience page (38) follow, where the level rises with
	 * the experience; the unlock list (39) announces what the new level and experience open.
	 * Reaching 200 points takes every event at full points, 40 races, so the test sets them
	 * before leaving the list, which then leads to the ending: 55, the credits (20), the extra
	 * page (56). Money, experience, level, record and unlocks come back after a restart.
	 */
	@Test
	public void aWonRaceIsPaidLevelsUpUnlocksAndIsSaved() throws Exception
	{
		Emulator.play();
		assertEquals(0, GameState.missionType);
		assertEquals(1, GameState.level);
		// a career 60 experience in, so that this race's gain passes level 4 (car 1) and keeps
		// event 3 open (60)
		GameState.experience = 60;
		GameState.player.lap = GameState.totalLaps + 1;
		assertTrue("results", Emulator.waitForState(54, 8000));
		assertTrue(Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameState.resultsSaved;
			}
		}, 2000));
		int place = GameState.finishPosition;
		int met = (GameState.objectiveDone[0] == 1 ? 1 : 0) + (GameState.objectiveDone[1] == 1 ? 1 : 0);
		int prize = GameState.prizeTable[0][place];
		int time = GameState.raceTime;
		assertEquals(GameState.moneyStats[16] + prize, GameState.money);
		assertEquals(60 + GameState.gainTable[0][place] + 10 * met, GameState.experience);
		assertEquals(time, GameState.bestRecords[0][0]);
		assertEquals(place, GameState.bestRanks[0][0]);

		Emulator.key(Emulator.FIRE);
		assertTrue("win page", Emulator.waitForState(37, 8000));
		Emulator.key(Emulator.FIRE);
		assertTrue("prize tally", Emulator.waitForState(36, 3000));
		Emulator.key(Emulator.FIRE);
		assertEquals(prize, GameState.scoreBreakdown[0][0]);
		Emulator.key(Emulator.FIRE);
		assertTrue("experience", Emulator.waitForState(38, 3000));
		for(int i = 0; i < 4 && GameState.state == 38; i++)
			Emulator.key(Emulator.FIRE);
		assertTrue("unlocks", Emulator.waitForState(39, 3000));
		int level = GameState.level;
		assertEquals(GameState.levelForExperience(GameState.experience), level);
		assertTrue(level >= GameState.carInfo[1][1]);
		// above level 1 the first upgrade of part 2 opens, from level 4 car 1, and 60 experience
		// event 3; the list announces the part first in its category
		assertEquals(1, GameState.unlockStates[2][1][0]);
		assertEquals((2 << 16) + 1, GameState.unlocks[3][0]);
		assertEquals(1, GameState.carState[1]);
		assertEquals(1, GameState.missionState[0][3]);

		for(int s = 0; s < GameState.bestRanks.length; s++) {
			for(int m = 0; m < GameState.bestRanks[s].length; m++) {
				GameState.bestRanks[s][m] = 0;
				GameState.objectiveResults[s][m][0] = 1;
				GameState.objectiveResults[s][m][1] = 1;
			}
		}
		for(int i = 0; i < 6 && GameState.state == 39; i++)
			Emulator.key(Emulator.FIRE);
		assertTrue("the ending", Emulator.waitForState(55, 3000));
		Emulator.key(Emulator.FIRE);
		assertTrue("credits", Emulator.waitForState(20, 3000));
		Emulator.key(Emulator.FIRE);
		assertTrue("extra page", Emulator.waitForState(56, 3000));

		int money = GameState.money;
		int experience = GameState.experience;
		new GameState();
		assertEquals(money, GameState.money);
		assertEquals(experience, GameState.experience);
		assertEquals(level, GameState.level);
		assertEquals(place, GameState.bestRanks[0][0]);
		assertEquals(time, GameState.bestRecords[0][0]);
		assertEquals(1, GameState.carState[1]);
		assertEquals(1, GameState.unlockStates[2][1][0]);
	}
}
