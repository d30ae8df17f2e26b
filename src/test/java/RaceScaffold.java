import java.io.ByteArrayOutputStream;

/**
 * Until the boot's art and menus are in: blank sprites and fonts, and a quick race set up the way
 * the menus would before state 41.
 */
final class RaceScaffold
{
	static Layer blank(int seqs)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int[] head = {0, 0, 0, 0, 0, 1, 1, 0, 0, 16, 16};
		for(int b : head)
			out.write(b);
		out.write(64);
		out.write(0);
		for(int i = 0; i < 64; i++) {
			out.write(0); out.write(0); out.write(0); out.write(0);
		}
		out.write(64);
		out.write(0);
		for(int i = 0; i < 64; i++) {
			out.write(1); out.write(i); out.write(0);
		}
		for(int i = 0; i < 256; i++)
			out.write(0);
		out.write(seqs * 2);
		out.write(0);
		for(int i = 0; i < seqs * 2; i++) {
			out.write(i % 2); out.write(0); out.write(0); out.write(0); out.write(0);
		}
		out.write(seqs);
		out.write(0);
		for(int i = 0; i < seqs; i++) {
			out.write(2); out.write(i * 2); out.write(0);
		}
		out.write(0x88); out.write(0x88); out.write(1); out.write(2);
		for(int i = 0; i < 8; i++)
			out.write(0);
		out.write(25840 & 0xff); out.write(25840 >> 8);
		out.write(2); out.write(0); out.write(254); out.write(254);
		byte[] data = out.toByteArray();
		if(Layer.pixelBuffer == null)
			Layer.pixelBuffer = new int[0x10000];
		Layer l = new Layer();
		l.load(data, 0, 0, -1);
		l.buildPaletteImages(0, 0, -1, -1);
		return l;
	}

	static void quickRace(int track, int mission) throws Exception
	{
		Layer[] sprites = new Layer[64];
		for(int i = 0; i < 64; i++)
			sprites[i] = blank(24);
		GameState.sprites = sprites;
		GameState.fonts = new Layer[] {sprites[0], sprites[1], sprites[2]};
		GameState.countdownSprite = sprites[19];
		GameState.menuTitles = new int[] {36, 37, 38, 39, 40, 41};
		GameState.careerMode = false;
		GameState.tutorialMode = false;
		GameState.gameMode = 1;
		GameState.gameSettings[0] = 0;
		GameState.gameSettings[1] = (byte)track;
		GameState.gameSettings[2] = (byte)mission;
		GameState.gameSettings[4] = 0;
		Renderer.setState(41);
	}
}
