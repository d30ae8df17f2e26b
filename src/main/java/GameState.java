/*
 * Runs the game's frame loop and holds the shared game state as static fields that the other
 * classes read and write. A dedicated thread calls repaint and serviceRepaints at most once every
 * 66 ms. Each paint measures the frame time, lets GameScreens.tick do the frame's logic and
 * drawing through graphics, then ages the key states that keyPressed and keyReleased set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameState
	extends Canvas
	implements Runnable
{
	/**
	 * Set by the MIDlet's pauseApp; while it is set, run skips repainting.
	 */
	static boolean paused;
	static int pauseState;
	/**
	 * Set to -1 by the MIDlet's destroyApp; the loop in run ends when it sees it.
	 */
	static int exitCode;
	static Graphics graphics;
	private static long frameStart;
	/**
	 * One entry per key slot: 0 is up, a positive value counts paints while held (up to 126), and
	 * a negative value marks a release that paint clears on the next frame. Slots 1 to 10 are the
	 * digit keys 0 to 9, 11 to 15 up, down, left, right and fire, 16 and 17 star and pound, 18 the
	 * right soft key (back) and 19 the left soft key (confirm).
	 */
	static byte keys[];
	static byte prevKeys[];
	private static boolean running;
	/**
	 * Counts frames; blinking elements test it modulo a small number.
	 */
	static int frameCount;
	/**
	 * Milliseconds since the previous paint, capped at 819.
	 */
	static int elapsedMs;
	private static long lastNow;
	/**
	 * Sum of capped frame times; blinking elements test (elapsed & 0x2ff) <= 255.
	 */
	static long elapsed;
	private long lastPaintTime;
	/**
	 * A negative value ends the loop in run.
	 */
	static int state;
	static int prevState;
	/**
	 * The state that a loading or transition state goes on to (changeState's second argument).
	 */
	static int nextState;
	static int subStep;
	static int loadStep;
	/**
	 * True for the one tick after a state change.
	 */
	static boolean stateEntered;
	static boolean stateChanged;
	/**
	 * Set by resume and moved into stateInit by the next paint, so stateInit is true for exactly
	 * one tick after an interruption.
	 */
	private static boolean needReset;
	static boolean stateInit;
	static boolean needRedraw;
	/**
	 * When set, negative part offsets of a Layer frame get 255 added.
	 */
	static boolean wrapNegativeOffsets;
	/**
	 * Line ends of the text last laid out for Layer.drawWrapped, and how many there are.
	 */
	static int wrappedLineEnds[];
	static int wrappedLineCount;

	/**
	 * Allocates the key slots, makes state 1 the first state, marks previous and next state as
	 * -1 and switches to full screen. paint reads the key arrays on every frame, so they must
	 * exist before the first repaint.
	 */
	GameState()
	{
		prevKeys = new byte[20];
		keys = new byte[20];
		state = 1;
		prevState = -1;
		nextState = -1;
		stateEntered = true;
		needRedraw = true;
		setFullScreenMode(true);
	}

	public final void hideNotify()
	{
	}

	public final void showNotify()
	{
	}

	/**
	 * Prepares a fresh start after an interruption: forces a redraw, makes the next paint report
	 * stateInit, clears input, and moves both time bases to now so the pause is not counted as one
	 * long frame.
	 */
	static void resume()
	{
		needRedraw = true;
		needReset = true;
		for(int i = 0; i < keys.length; i++)
			keys[i] = 0;
		frameStart = lastNow = System.currentTimeMillis();
		paused = false;
		pauseState = 0;
	}

	/**
	 * Thread body: while the state is not negative, the MIDlet is not being destroyed and the game
	 * is not paused, it requests a paint, waits for it, then yields until 66 ms have passed since
	 * the frame began. The application is destroyed when the loop ends.
	 */
	public final void run()
	{
		try {
			running = true;
			lastNow = System.currentTimeMillis();
			while(state >= 0 && exitCode >= 0) {
				if(!paused) {
					frameStart = System.currentTimeMillis();
					repaint();
					// serviceRepaints blocks until paint returns, so frameStart covers the whole
					// frame's logic and drawing and the wait below only fills what is left of the
					// 66 ms.
					serviceRepaints();
				}
				// about 15 frames per second
				while(System.currentTimeMillis() - frameStart < 66L)
					Thread.sleep(5L);
			}
		}
		catch(Exception exception) {
			exception.printStackTrace();
		}
		running = false;
		if(exitCode >= 0)
			GloftASP6.instance.destroyApp(true);
	}

	/**
	 * One frame: restarts the application after a gap of over a second between paints, then, if
	 * the loop is running and not paused, updates the timers, runs GameScreens.tick against this
	 * Graphics, ages the key states and clears the state-entered flag of the tick before.
	 */
	public final void paint(Graphics g)
	{
		long now = System.currentTimeMillis();
		// a long gap between frames means the application was interrupted
		if(now - lastPaintTime > 1000L && lastPaintTime != 0L) {
			GloftASP6.instance.pauseApp();
			GloftASP6.instance.startApp();
		}
		lastPaintTime = now;
		if(running && !paused) {
			// needReset is consumed here, so stateInit is true only for the tick right after
			// resume.
			stateInit = needReset;
			needReset = false;
			elapsedMs = (int)(now - lastNow);
			lastNow = now;
			// Caps a stalled frame at 819 ms.
			if(elapsedMs > 819)
				elapsedMs = 819;
			elapsed += elapsedMs;
			frameCount++;
			graphics = g;
			tick();
			stateEntered = stateChanged;
			stateChanged = false;
			// held keys count up; negative values are releases cleared on the next frame
			for(int i = 0; i < keys.length; i++) {
				prevKeys[i] = keys[i];
				// A release (negative) becomes 0 and a held key counts up until 126. Keys with
				// index 18 or more are negated right after counting, so they read as pressed for
				// one frame, then as released, then as up, even if still held.
				if(keys[i] != 0) {
					if(keys[i] < 0) {
						keys[i] = 0;
					}
					else
					if(keys[i] < 126) {
						keys[i]++;
						if(i >= 18)
							keys[i] = (byte)-keys[i];
					}
				}
			}
		}
	}

	/**
	 * The per-frame work of the current state.
	 */
	static void tick()
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, 320, 240);
	}

	/**
	 * Maps a key code to its slot: digits to 1..10, star and pound to 16 and 17, the soft keys to
	 * 19 (left) and 18 (right), and the game actions to 11..15; anything else goes to slot 0.
	 */
	final int keySlot(int code)
	{
		if(code >= 48 && code <= 57)
			return code - 47;
		if(code == 42)
			return 16;
		if(code == 35)
			return 17;
		if(code == -6)
			return 19;
		if(code == -7)
			return 18;
		int action = 0;
		try {
			action = getGameAction(code);
		}
		catch(Exception ex) {
		}
		switch(action) {
			case UP:
				return 11;
			case DOWN:
				return 12;
			case LEFT:
				return 13;
			case RIGHT:
				return 14;
			case FIRE:
				return 15;
		}
		return 0;
	}

	/**
	 * Ignores auto-repeat of a key already held; otherwise turns every other held key except 9 and
	 * 12 (the brake keys) into a release, so at most one key plus those two counts as held, and
	 * marks the new key as just pressed with 1.
	 */
	protected final void keyPressed(int code)
	{
		int key = keySlot(code);
		if(keys[key] > 0)
			return;
		for(int j = 0; j < keys.length; j++) {
			if(keys[j] > 0 && key != j && j != 9 && j != 12)
				keys[j] = (byte)-keys[j];
		}
		keys[key] = 1;
	}

	protected final void keyRepeated(int code)
	{
	}

	/**
	 * Turns a held key into a release, which paint clears on the next frame; a key already
	 * released or up is left alone.
	 */
	protected final void keyReleased(int code)
	{
		int key = keySlot(code);
		if(keys[key] > 0)
			keys[key] = (byte)-keys[key];
	}
}
