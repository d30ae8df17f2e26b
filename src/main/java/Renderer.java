/*
 * Interface and state utilities: state changes, input, display set-up, fills, text by id, stats,
 * and saving settings and progress.
 */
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
}
