/*
 * Fixed tables: drivers, wager stakes, stat labels, trophies and the career hub entries.
 */
final class Entries
{
	/**
	 * Drivers (row = gameSettings[4]): name text, sprite, description (long text), the level that
	 * opens the driver.
	 */
	static int[][] characters = {{368, 26, 428, 1}, {369, 27, 429, 6}, {370, 28, 430, 12}};
	/**
	 * Stakes of the wager race (mission type 5); a win pays twice the stake.
	 */
	static int[] prices = {5000, 10000, 25000};
	/**
	 * Label texts of stats 0 to 3 (stat 2 has text 355 with metric units).
	 */
	static int[] statLabelIds = {352, 353, 354, 356};
	/**
	 * Trophies: name text, sprite, unused, the career points that win it.
	 */
	static int[][] trophies = {{492, 46, 0, 20}, {493, 46, 0, 50}, {494, 46, 0, 80}};
	/**
	 * Career hub (state 22) entries in menu order: stages, car shop, garage, drivers; their new
	 * markers follow the same order.
	 */
	static int[] labelIds = {459, 301, 308, 307};
	/**
	 * Icon frames (sprite 30) of the career hub entries.
	 */
	static int[] iconFrames = {5, 10, 12, 20};
}
