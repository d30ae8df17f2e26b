/*
 * The engine: clip, sprite loading, the incremental loaders, the race update and its HUD.
 */
final class GameCore
{
	/**
	 * The clip setClip last set, which Renderer.fillRect trims its fills to.
	 */
	static int clipX;
	static int clipY;
	static int clipW = 320;
	static int clipH = 240;

	/**
	 * Sets the clip of GameState.graphics and remembers it.
	 */
	static void setClip(int x, int y, int w, int h)
	{
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
		GameState.graphics.setClip(x, y, w, h);
	}

	/**
	 * Reads sprite id from the open pack (its entry id, in Layer's format) into a new Layer with
	 * the images of frames firstFrame to lastFrame (-1: to the last) built in palette 0, or in
	 * every palette when allPalettes; the other palettes are decoded as they are drawn.
	 */
	static Layer loadSprite(int id, boolean allPalettes, int firstFrame, int lastFrame)
	{
		// the one buffer every layer decodes its frames into: room for a 255 x 255 frame
		if(Layer.pixelBuffer == null)
			Layer.pixelBuffer = new int[0x10000];
		Layer layer = new Layer();
		layer.load(Text.readEntry(id), 0, firstFrame, lastFrame);
		for(int p = 0; p < (allPalettes ? layer.paletteCount : 1); p++)
			layer.buildPaletteImages(p, firstFrame, lastFrame, -1);
		return layer;
	}

	/**
	 * Loads the shared art from the open pack, as the block loadData read lists it: a count and
	 * that many sprite ids, each loaded into GameState.sprites at its id; the sprite ids of
	 * bgSet, frameSet, frameSprite, headerSprite, menuSprites, iconSprites and levelSprites; then a
	 * font count and per font its sprite id, its four metrics (spacing, line gap, line height,
	 * space advance) and its glyph count and characters, glyph i being entry i of its sequence 0.
	 */
	static void loadTextures()
	{
		byte[] data = Text.data;
		int pos = 0;
		GameState.sprites = new Layer[64];
		int count = data[pos++];
		for(int i = 0; i < count; i++) {
			int id = data[pos++];
			GameState.sprites[id] = loadSprite(id, false, 0, -1);
		}
		GameState.bgSet = GameState.sprites[data[pos++]];
		GameState.frameSet = GameState.sprites[data[pos++]];
		GameState.frameSprite = GameState.sprites[data[pos++]];
		GameState.headerSprite = GameState.sprites[data[pos++]];
		GameState.menuSprites = GameState.sprites[data[pos++]];
		GameState.iconSprites = GameState.sprites[data[pos++]];
		GameState.levelSprites = GameState.sprites[data[pos++]];
		GameState.fonts = new Layer[data[pos++]];
		for(int f = 0; f < GameState.fonts.length; f++) {
			Layer font = loadSprite(data[pos++], true, 0, -1);
			font.metrics = new short[4];
			for(int m = 0; m < 4; m++)
				font.metrics[m] = data[pos++];
			int glyphs = data[pos++];
			font.charMap = new short[256];
			// characters the font lacks are drawn as its '?'
			for(int g = 0; g < glyphs; g++)
				if(data[pos + g] == '?')
					for(int c = 0; c < 256; c++)
						font.charMap[c] = (short)g;
			for(int g = 0; g < glyphs; g++)
				font.charMap[data[pos++] & 0xff] = (short)g;
			GameState.fonts[f] = font;
		}
	}

	static void drawHud() {
	}

	static void drawBackdrop(int a, int style, int b, int c) {
	}

	static void update(int dt) {
	}

	static void postUpdate() {
	}

	static void updateCrash() {
	}

	static void endRace() {
	}

	static void clearEffects() {
	}

	/**
	 * The splash (state 12 before the sound question) has nothing left to load: the boot loaded
	 * it all in state 2.
	 */
	static boolean splashDone()
	{
		return true;
	}

	/**
	 * One step of the loading screen per call, 39 steps in all (the bar of state 12 shows
	 * loadStep of 39); true on the last. Before the title (nextState 15) the last step draws the
	 * title picture into the back buffer, which state 15 shows under its prompt.
	 */
	static boolean loadingDone()
	{
		if(++GameState.loadStep < 39)
			return false;
		if(GameState.nextState == 15) {
			GameFlow.redirectToBuffer();
			setClip(0, 0, 320, 240);
			GameFlow.drawMenuBackground(false, false);
			GameFlow.drawBackground();
			GameState.drawCarBadge(Layout.titleX, Layout.titleY);
			GameFlow.restoreGraphics();
		}
		return true;
	}

	static boolean introDone() {
		return false;
	}

	/**
	 * Stops the sound of every player slot.
	 */
	static void stopAll()
	{
		for(int slot = 0; slot < Text.players.length; slot++)
			Text.stop(slot);
	}

	static void resetCamera() {
	}
}
