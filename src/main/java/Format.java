/*
 * Fixed-point number formatting for stat values.
 */
final class Format
{
	/**
	 * Splits a value kept in hundredths into its whole part and its hundredths: 125 gives
	 * {1, 25}.
	 */
	static int[] toFixedPoint(int value) {
		return new int[] {value / 100, value % 100};
	}

	/**
	 * "whole.hundredths" with two fraction digits: {1, 5} gives "1.05".
	 */
	static StringBuffer formatFixed(int[] parts) {
		StringBuffer text = new StringBuffer().append(parts[0]).append('.');
		if(parts[1] < 10)
			text.append('0');
		return text.append(parts[1]);
	}
}
