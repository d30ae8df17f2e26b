/*
 * Fixed-point number formatting for stat values.
 */
final class Format
{
	static int[] toFixedPoint(int value) {
		return null;
	}

	static StringBuffer formatFixed(int[] parts) {
		return null;
	}
}
