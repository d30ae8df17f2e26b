/*
 * Race tuning constants.
 */
interface Tuning
{
	int clockStart = 0;
	int defaultMode = 0;
}
