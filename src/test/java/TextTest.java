/*
 * Loads section 2 of pack "/2" and reads its strings, reads entry 0 of pack "/0" as raw data
 * matched against its file's size on disk, and checks that format puts its value where %s stands.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TextTest
{
	@Test
	public void stringsAreTheLinesOfTheSectionEntry() throws Exception
	{
		Text.openPack("/2");
		Text.loadSection(2);
		Text.closePack();
		// The strings are read after closePack, so loadSection must have kept them in memory.
		assertEquals("Yes", Text.getString(16));
		assertEquals("No", new String(Text.getText(17), "UTF-8"));
		assertEquals("", Text.getString(0));
		// \n in a line is a line break of the text
		assertTrue(Text.getString(Text.CREDITS).indexOf("\n") > 0);
	}

	@Test
	public void anEntryOfTheOpenPackIsItsFile()
	{
		Text.openPack("/0");
		Text.loadData(0, -1, -1);
		assertEquals(new java.io.File("src/main/resources/0/0").length(), Text.data.length);
		// An entry number the pack lacks gives null, not an exception.
		assertNull("no such entry", Text.readEntry(7));
	}

	@Test
	public void formatPutsTheValueInPlaceOfTheMarker()
	{
		assertEquals("You finished 3rd.", Text.format("You finished %s.", "3rd"));
		// With no marker the text comes back unchanged and the value is dropped.
		assertEquals("Go!", Text.format("Go!", "3"));
		assertEquals("Score  points", Text.format("Score %s points", ""));
	}
}
