/*
 * Interface and state utilities: state changes, input, display set-up, fills, text by id, stats,
 * and saving settings and progress.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import javax.microedition.rms.RecordStore;

final class Renderer
{
	/**
	 * Called when the MIDlet is paused: asks the VM to collect what the paused game no longer
	 * holds.
	 */
	static void release()
	{
		System.gc();
	}

	/**
	 * Moves to state at once: the state left becomes prevState, the state's step counters start
	 * again at 0, and the next tick sees stateEntered. A negative state ends the loop.
	 */
	static void setState(int state) {
		GameState.prevState = GameState.state;
		GameState.state = state;
		GameState.subStep = 0;
		GameState.loadStep = 0;
		GameState.stateChanged = true;
	}

	/**
	 * Enters the state that changeState put aside for after a loading or transition state.
	 */
	static void restoreState() {
		setState(GameState.nextState);
	}

	/**
	 * Returns to the state before this one.
	 */
	static void goBack() {
		setState(GameState.prevState);
	}

	/**
	 * Puts every key slot back to up, held keys included: a key still down has to be pressed
	 * again to count.
	 */
	static void resetKeys()
	{
		for(int i = 0; i < GameState.keys.length; i++)
			GameState.keys[i] = 0;
	}

	/**
	 * Asks the VM to collect what the game dropped before the boot loads its art.
	 */
	static void freeResources()
	{
		System.gc();
	}

	/**
	 * Makes the whole 320x240 screen the drawing area.
	 */
	static void initDisplay()
	{
		GameCore.setClip(0, 0, 320, 240);
	}

	/**
	 * Reset progress (state 34) calls this and then saveGame: the career goes back to its
	 * new-game values; the options are kept and written with it.
	 */
	static void resetProgress()
	{
		GameState.newGame();
	}

	/**
	 * The reward pop-up that GameCore.drawHud shows while rewardTimer runs.
	 */
	static int rewardAmount;
	static boolean rewardDoubled;
	static int rewardTimer;

	/**
	 * Shows amount (a combo level, an objective code 1111 or 2222, or a money loss) as a pop-up
	 * for two seconds, marked doubled when the bonus item doubles it.
	 */
	static void showReward(int amount, boolean doubled) {
		rewardAmount = amount;
		rewardDoubled = doubled;
		rewardTimer = 8192;
	}

	/**
	 * The race's effect timers, once a frame in state 49: the reward pop-up runs down, the speed
	 * lines move outwards (each starting again at a random angle past 600) and the streak pattern
	 * steps on.
	 */
	static void updateEffects() {
		if (rewardTimer > 0) {
			rewardTimer -= GameState.frameDelta;
		}
		for (int i = 0; i < GameState.speedLines.length; i++) {
			if ((GameState.speedLines[i][1] += GameState.frameDelta >> 1) > 600) {
				GameState.speedLines[i][0] = Text.randomInRange(0, 2048);
				GameState.speedLines[i][1] = 0;
			}
		}
		GameState.rainFrame++;
	}

	/**
	 * Drops the key presses waiting to be read (negative slots), so the key that closed one
	 * screen does not act on the next; keys still held stay held.
	 */
	static void flushInput()
	{
		for(int i = 0; i < GameState.keys.length; i++)
			if(GameState.keys[i] < 0)
				GameState.keys[i] = 0;
	}

	/**
	 * Fills a rectangle within the clip that GameCore.setClip set.
	 */
	static void fillRect(int x, int y, int w, int h)
	{
		GameState.graphics.fillRect(x, y, w, h);
	}

	/**
	 * Draws text textId in font font at x, y with the given anchor.
	 */
	static void drawTextId(int textId, int font, int x, int y, int anchor)
	{
		GameState.fonts[font].drawString(GameState.graphics, Text.getString(textId), x, y, anchor, false);
	}

	/**
	 * The UTF-8 text with line breaks put in so each line fits width pixels in font font.
	 */
	static byte[] wrap(byte[] text, int font, int width)
	{
		try {
			return GameState.wrapText(new String(text, "UTF-8"), font, width).getBytes("UTF-8");
		}
		catch(UnsupportedEncodingException e) {
			return text;
		}
	}

	/**
	 * Draws UTF-8 text that holds its line breaks line by line; the anchor places the whole block
	 * at x, y.
	 */
	static void drawLines(byte[] text, int font, int x, int y, int anchor)
	{
		try {
			GameState.fonts[font].drawLines(GameState.graphics, new String(text, "UTF-8"), x, y, anchor);
		}
		catch(UnsupportedEncodingException e) {
		}
	}

	/**
	 * Fills out[1..4] with the bonus a part set gives each stat: every upgrade installed in
	 * categories 2 and up (level 1 to 3; 0 is the stock part) adds its level times upgradeSteps of
	 * the stat that costs[category][level][1] names. Paint and overlay colour give nothing.
	 */
	static void computeStats(int[] out, byte[] parts)
	{
		for(int s = 0; s < out.length; s++)
			out[s] = 0;
		for(int c = 2; c < GameState.categoryIcons.length; c++) {
			int level = parts[c];
			if(level > 0) {
				int stat = GameState.costs[c][level][1];
				out[stat] += level * GameState.upgradeSteps[stat];
			}
		}
	}

	/**
	 * Stat (1 to 4) of a car from its base value and the bonuses computeStats made: stat 2 adds
	 * the bonus, stat 3 (a time, lower is better) drops by the bonus in percent, the others rise by
	 * it in percent. Base 200 with a bonus of 15 gives 230.
	 */
	static int statValue(int base, int stat, int[] bonuses)
	{
		if(stat == 2)
			return base + bonuses[2];
		if(stat == 3)
			return base * (100 - bonuses[3]) / 100;
		return base * (100 + bonuses[stat]) / 100;
	}

	/**
	 * Name of the record store; its one record holds the options and the career progress.
	 */
	private static final String STORE = "GloftASP6";

	/**
	 * Writes the options and the career progress to the record store, in the order loadGame reads
	 * them: the sound, music and units options, money, money spent, experience, career points,
	 * gameSettings, then per car its state and parts, the part states, driver states, event
	 * states, best ranks, best records, objective results, trophies, the player name (empty
	 * for none) and whether the tutorial is still to be offered. A store that cannot be written leaves the game running unsaved.
	 */
	static void saveGame()
	{
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(GameState.soundOn);
			out.writeBoolean(GameState.musicOn);
			out.writeBoolean(GameState.altMusicOn);
			out.writeBoolean(GameState.metricUnits);
			out.writeInt(GameState.money);
			out.writeInt(GameState.moneySpent);
			out.writeInt(GameState.experience);
			out.writeInt(GameState.careerPoints);
			out.write(GameState.gameSettings);
			out.write(GameState.carState);
			for(int car = 0; car < GameState.carConfig.length; car++)
				out.write(GameState.carConfig[car]);
			for(int c = 0; c < GameState.unlockStates.length; c++) {
				for(int p = 0; p < GameState.unlockStates[c].length; p++)
					out.write(GameState.unlockStates[c][p]);
			}
			out.write(GameState.characterStates);
			for(int s = 0; s < GameState.missionState.length; s++) {
				out.write(GameState.missionState[s]);
				out.write(GameState.bestRanks[s]);
				for(int m = 0; m < GameState.bestRecords[s].length; m++)
					out.writeInt(GameState.bestRecords[s][m]);
				for(int m = 0; m < GameState.objectiveResults[s].length; m++)
					out.write(GameState.objectiveResults[s][m]);
			}
			out.write(GameState.trophiesUnlocked);
			out.writeUTF(GameState.playerName == null ? "" : GameState.playerName);
			out.writeBoolean(GameState.tutorialOffer);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			if(store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		}
		catch(Exception e) {
		}
	}

	/**
	 * Reads what saveGame wrote back into the fields; GameState's constructor calls it on the
	 * new-game values, which stay where nothing has been saved yet. GameScreens.updateProgress
	 * then derives the level and rank from the experience.
	 */
	static void loadGame()
	{
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			GameState.soundOn = in.readBoolean();
			GameState.musicOn = in.readBoolean();
			GameState.altMusicOn = in.readBoolean();
			GameState.metricUnits = in.readBoolean();
			GameState.money = in.readInt();
			GameState.moneySpent = in.readInt();
			GameState.experience = in.readInt();
			GameState.careerPoints = in.readInt();
			in.readFully(GameState.gameSettings);
			in.readFully(GameState.carState);
			for(int car = 0; car < GameState.carConfig.length; car++)
				in.readFully(GameState.carConfig[car]);
			for(int c = 0; c < GameState.unlockStates.length; c++) {
				for(int p = 0; p < GameState.unlockStates[c].length; p++)
					in.readFully(GameState.unlockStates[c][p]);
			}
			in.readFully(GameState.characterStates);
			for(int s = 0; s < GameState.missionState.length; s++) {
				in.readFully(GameState.missionState[s]);
				in.readFully(GameState.bestRanks[s]);
				for(int m = 0; m < GameState.bestRecords[s].length; m++)
					GameState.bestRecords[s][m] = in.readInt();
				for(int m = 0; m < GameState.objectiveResults[s].length; m++)
					in.readFully(GameState.objectiveResults[s][m]);
			}
			in.readFully(GameState.trophiesUnlocked);
			String name = in.readUTF();
			GameState.playerName = name.length() == 0 ? null : name;
			GameState.tutorialOffer = in.readBoolean();
			GameScreens.updateProgress();
		}
		catch(Exception e) {
		}
	}

	/**
	 * The units option changed (GameFlow.toggleOption): the screens read metricUnits directly,
	 * so the options only need writing.
	 */
	static void applySettings()
	{
		saveGame();
	}

	/**
	 * Entering the car and garage screens with car selected: the previewed parts start as the
	 * car's installed ones.
	 */
	static void loadCar(int car)
	{
		for(int c = 0; c < GameState.displayConfig.length; c++)
			GameState.displayConfig[c] = GameState.carConfig[car][c];
	}
}
