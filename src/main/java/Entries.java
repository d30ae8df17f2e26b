/*
 * Fixed tables: drivers, wager stakes, stat labels, trophies and the career hub entries.
 */
final class Entries
{
	static int[][] characters;
	static int[] prices;
	static int[] statLabelIds;
	static int[][] trophies;
	static int[] labelIds;
	static int[] iconFrames;
}
