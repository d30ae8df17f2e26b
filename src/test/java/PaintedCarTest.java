import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PaintedCarTest
{
	/**
	 * A car painted in the garage in another colour than the first is drawn in its paint through
	 * its built images, as in the first colour: the race runs from the countdown with no exception.
	 */
	@Test
	public void aPaintedCarRacesWithNoException() throws Exception
	{
		Emulator.toMainMenu();
		ShopTest.toHub();
		Emulator.choose(2);
		assertTrue("the garage opens on the paint", Emulator.waitForState(30, 3000));
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitForState(22, 3000));
		int colour = GameState.carConfig[GameState.gameSettings[0]][0];
		assertTrue(colour > 0);
		ShopTest.back(16);
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setErr(new PrintStream(err, true));
		Emulator.play();
		Thread.sleep(2000);
		assertEquals(colour, Entity.carSprites.currentPalette);
		assertFalse(err.toString(), err.toString().contains("Exception"));
	}
}
