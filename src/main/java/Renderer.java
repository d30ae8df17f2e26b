/*
 * Interface and state utilities: state changes, input, display set-up, fills, text by id, stats,
 * and saving settings and progress.
 */
import java.io.UnsupportedEncodingException;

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

	static void saveSettings() {
	}

	static void showReward(int amount, boolean doubled) {
	}

	static void updateEffects() {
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
	 * Fills a rectangle trimmed to the clip GameCore.setClip saved, drawing nothing when it lies
	 * wholly outside. With a clip at x 0 and width 320, x -10 and w 50 become x 0 and w 40.
	 */
	static void fillRect(int x, int y, int w, int h)
	{
		int right = GameCore.clipX + GameCore.clipW;
		int bottom = GameCore.clipY + GameCore.clipH;
		if(x < GameCore.clipX + GameCore.clipW && x + w >= GameCore.clipX && y < GameCore.clipY + GameCore.clipH && y + h >= GameCore.clipY) {
			if(x < GameCore.clipX) {
				int cut = GameCore.clipX - x;
				x += cut;
				w -= cut;
			}
			// Trims the right side so the fill ends at the clip's right edge.
			if(x + w >= right)
				w -= x + w - right;
			if(y < GameCore.clipY) {
				int cut = GameCore.clipY - y;
				y += cut;
				h -= cut;
			}
			if(y + h >= bottom)
				h -= y + h - bottom;
			GameState.graphics.fillRect(x, y, w, h);
		}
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

	static void computeStats(int[] out, byte[] parts) {
	}

	static int statValue(int base, int stat, int[] bonuses) {
		return 0;
	}

	static void saveGame() {
	}

	static void applySettings() {
	}

	static void loadCar(int car) {
	}
}
