import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class SpriteTest
{
	/**
	 * A sprite of 129 images whose one frame draws image 128 mirrored: building its palette's
	 * images builds the mirrored image 128 (an image number above 127 is not negative).
	 */
	@Test
	public void aMirroredPartOfImage128IsBuilt() throws Exception
	{
		// the game's loader sets up the pixel buffer that sprites decode into
		Emulator.start();
		assertTrue(Emulator.waitForState(14, 15000));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// no offsets, pixel data present; 129 images of 1x1
		out.write(new byte[] {0, 0, 0, 0, 0, 1, (byte)129, 0});
		for(int i = 0; i < 129; i++)
			out.write(new byte[] {0, 1, 1});
		// one part: image 128 at 0,0, mirrored; one frame of it; no sequences
		out.write(new byte[] {1, 0, (byte)128, 0, 0, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		// one palette of two ARGB colours, then each image's one run of colour 0
		out.write(new byte[] {(byte)0x88, (byte)0x88, 1, 2, 0, 0, 0, (byte)0xff, -1, -1, -1, -1, (byte)0xf0, 0x64});
		for(int i = 0; i < 129; i++)
			out.write(new byte[] {1, 0, 0});
		Layer sprite = new Layer();
		sprite.load(out.toByteArray(), 0, 0, -1);
		sprite.buildPaletteImages(0, 0, -1, 0);
		assertNotNull(sprite.rgbImages[0][128]);
		sprite.drawFrame(javax.microedition.lcdui.Image.createImage(20, 20).getGraphics(), 0, 10, 10, 0);
	}
}
