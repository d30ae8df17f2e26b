/*
 * The engine: clip, sprite loading, the incremental loaders, the race update and its HUD.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCore
{
	/**
	 * Sets the clip of GameState.graphics.
	 */
	static void setClip(int x, int y, int w, int h)
	{
		GameState.graphics.setClip(x, y, w, h);
	}

	/**
	 * Reads sprite id from the open pack (its entry id, in Layer's format) into a new Layer with
	 * images firstImage to lastImage (-1: to the last) built in palette 0, or in
	 * every palette when allPalettes; the other palettes are decoded as they are drawn.
	 */
	static Layer loadSprite(int id, boolean allPalettes, int firstImage, int lastImage)
	{
		// the one buffer every layer decodes its images into: room for a 255 x 255 image
		if(Layer.pixelBuffer == null)
			Layer.pixelBuffer = new int[0x10000];
		Layer layer = new Layer();
		layer.load(Text.readEntry(id), 0, firstImage, lastImage);
		for(int p = 0; p < (allPalettes ? layer.paletteCount : 1); p++)
			layer.buildPaletteImages(p, firstImage, lastImage, -1);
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

	/**
	 * Repaints the bands above and below the road area, the HUD background outside states 45 and
	 * 18, and the HUD items revealed so far: during the countdown (state 52) one more item per
	 * intro step from step 3 on, all of them in every other state. Then the race message and the
	 * reward pop-up.
	 */
	static final void drawHud()
	{
		Graphics gfx = GameState.graphics;
		Entity playerCar = GameState.player;
		int hudStep = GameState.state == 52 ? GameState.introStep - 1 : 7;
		int gameState = GameState.state;
		long elapsed = GameState.elapsed;
		Layer fonts[] = GameState.fonts;
		Layer hudIcons = GameState.sprites[17];
		GameCore.setClip(0, 0, 320, 240);
		gfx.setColor(GameState.skyColor);
		gfx.fillRect(0, 0, 320, Layout.baseY);
		gfx.setColor(GameState.bottomColor);
		gfx.fillRect(0, Layout.bottomY, 320, 240 - Layout.bottomY);
		GameCore.setClip(0, 0, 320, 240);
		if(gameState != 45 && gameState != 18)
			hudIcons.drawFrame(gfx, 1, 0, 0, 0);
		// each newly revealed element blinks before it stays on screen
		if(hudStep == 2) {
			// While hudStep is 2 the speed blinks; from step 3 on it stays, except in state 45.
			// Each later step reveals the next group of items the same way, blinking only while it
			// is the current step.
			if((elapsed & 0x1ffL) <= 255L)
				drawSpeed();
		}
		else
		if(hudStep > 2 && gameState != 45) {
			drawSpeed();
		}
		// The place among the racers, in a race (type 0) alone: the other types rank by their goals.
		if(GameState.missionType == 0) {
			if(hudStep == 3) {
				if((elapsed & 0x1ffL) <= 255L) {
					fonts[1].currentPalette = 1;
					GameState.drawString(String.valueOf(GameState.finishPosition + 1) + "/", 1, Layout.lapSlashX, Layout.lapSlashY, 24);
					hudIcons.drawFrame(gfx, 2, Layout.lapIconX, Layout.lapIconY, 0);
					GameState.drawString(String.valueOf(Entity.racerCount + 1), 1, Layout.lapTotalX, Layout.lapTotalY, 20);
				}
			}
			else
			if(hudStep > 3) {
				fonts[1].currentPalette = 1;
				GameState.drawString(String.valueOf(GameState.finishPosition + 1) + "/", 1, Layout.lapSlashX, Layout.lapSlashY, 24);
				hudIcons.drawFrame(gfx, 2, Layout.lapIconX, Layout.lapIconY, 0);
				GameState.drawString(String.valueOf(Entity.racerCount + 1), 1, Layout.lapTotalX, Layout.lapTotalY, 20);
			}
		}
		if(hudStep == 4) {
			if((elapsed & 0x1ffL) <= 255L) {
				hudIcons.drawFrame(gfx, 18, Layout.posIconX, Layout.posIconY, 0);
				fonts[1].currentPalette = 1;
				GameState.drawString("/" + GameState.totalLaps, 1, Layout.posTextX + 6, Layout.posTextY + 1, 20);
				// The lap shown is kept between 1 and totalLaps, so it reads 1 before the first lap and
				// never passes the total after the finish.
				GameState.drawString("" + Math.min(Math.max(playerCar.lap, 1), GameState.totalLaps), 1, Layout.posTextX + 6,
						Layout.posTextY + 1, 24);
			}
		}
		else
		if(hudStep > 4) {
			hudIcons.drawFrame(gfx, 18, Layout.posIconX, Layout.posIconY, 0);
			fonts[1].currentPalette = 1;
			GameState.drawString("/" + GameState.totalLaps, 1, Layout.posTextX + 6, Layout.posTextY + 1, 20);
			GameState.drawString("" + Math.min(Math.max(playerCar.lap, 1), GameState.totalLaps), 1, Layout.posTextX + 6, Layout.posTextY + 1,
					24);
		}
		if(hudStep == 5) {
			if((elapsed & 0x1ffL) <= 255L) {
				fonts[1].currentPalette = 1;
				GameState.drawString(GameScreens.formatTime(Math.max(GameState.raceTime, 0), 11), 1, Layout.scoreX, Layout.scoreY, 24);
			}
		}
		else
		if(hudStep > 5) {
			fonts[1].currentPalette = 1;
			GameState.drawString(GameScreens.formatTime(Math.max(GameState.raceTime, 0), 11), 1, Layout.scoreX, Layout.scoreY, 24);
		}
		fonts[1].currentPalette = 1;
		if(GameState.messageTimer > 0 && GameState.messageId > 0)
			GameState.drawString(Text.getString(GameState.messageId), 1, 160, Layout.baseY + 4, 17);
		// The codes 1111 and 2222 (objective 1 or 2 met) show the objective's name, texts 449 and
		// 450; any other amount shows as money won or lost.
		int amount = Renderer.rewardAmount;
		if(Renderer.rewardTimer > 0)
			GameState.drawString((amount == 1111 || amount == 2222 ? Text.getString(448 + amount / 1111) : (amount > 0 ? "+" : "") + amount) + (Renderer.rewardDoubled ? " x2" : ""), 1, 160, Layout.baseY + 20, 17);
		if(hudStep == 6) {
			if((elapsed & 0x1ffL) <= 255L) {
				hudIcons.drawFrame(gfx, 0, Layout.hudBadgeX, Layout.hudBadgeY, 0);
				return;
			}
		}
		else
		if(hudStep > 6 && gameState != 45) {
			hudIcons.drawFrame(gfx, 0, Layout.hudBadgeX, Layout.hudBadgeY, 0);
		}
	}

	/**
	 * The speed (km/h, or mph without metricUnits) and the boost gauge: its low, level and high
	 * marks out of 4096.
	 */
	private static void drawSpeed()
	{
		Graphics gfx = GameState.graphics;
		int speed = GameState.player.velocity >> 10;
		if(!GameState.metricUnits)
			speed = speed * 1000 / 1609;
		GameState.fonts[1].currentPalette = 1;
		GameState.drawString(String.valueOf(speed), 1, Layout.speedX, Layout.speedY, 24);
		gfx.setColor(0x303030);
		gfx.fillRect(Layout.gaugeX, Layout.gaugeY, Layout.gaugeW, Layout.gaugeH);
		gfx.setColor(0xffc000);
		gfx.fillRect(Layout.gaugeX, Layout.gaugeY, Layout.gaugeW * GameState.gaugeHigh >> 12, Layout.gaugeH);
		gfx.setColor(0x00c0ff);
		gfx.fillRect(Layout.gaugeX, Layout.gaugeY, Layout.gaugeW * GameState.gaugeLevel >> 12, Layout.gaugeH);
		gfx.setColor(0xffffff);
		gfx.fillRect(Layout.gaugeX, Layout.gaugeY, Layout.gaugeW * GameState.gaugeLow >> 12, Layout.gaugeH);
	}

	/**
	 * The pause menu's panel over the race view: a box with a border of border pixels, blue for
	 * style 0 and dark otherwise, and an outline outlineWidth pixels wide inset pixels inside the
	 * border.
	 */
	static void drawBackdrop(int border, int style, int inset, int outlineWidth) {
		Graphics g = GameState.graphics;
		int x = 10;
		int y = 44;
		int w = 300;
		int h = 162;
		g.setColor(8974079);
		g.fillRect(x, y, w, h);
		g.setColor(style == 0 ? 294843 : 145510);
		g.fillRect(x + border, y + border, w - 2 * border, h - 2 * border);
		g.setColor(8974079);
		for(int i = 0; i < outlineWidth; i++)
			g.drawRect(x + border + inset + i, y + border + inset + i, w - 2 * (border + inset + i) - 1, h - 2 * (border + inset + i) - 1);
	}

	/**
	 * The world step of a race frame: the player drives from the keys, the rival and the enemies
	 * from their AI, the pickups ride or wait; then the skyline follows the curves passed and the
	 * view shakes by shake.
	 */
	static void update(int dt) {
		GameState.player.tick(dt);
		GameState.rival.updateAi(dt);
		GameState.opponent.updateAi(dt);
		for(int i = 0; i < GameState.opponents.length; i++)
			GameState.opponents[i].updateAi(dt);
		GameState.dropA.updatePickup(dt);
		GameState.dropB.updatePickup(dt);
		GameState.skylineX = ((GameState.worldX << 1) % 320 + 320) % 320;
		if(GameState.shake > 0) {
			GameState.shakeX = Text.randomInRange(-GameState.shake, GameState.shake + 1) >> 4;
			GameState.shakeY = Text.randomInRange(-GameState.shake, GameState.shake + 1) >> 4;
		}
		else {
			GameState.shakeX = 0;
			GameState.shakeY = 0;
		}
	}

	/**
	 * Ends a race frame's drawing: the clip is the whole screen again.
	 */
	static void resetClip() {
		setClip(0, 0, 320, 240);
	}

	/**
	 * State 50: the world goes on while the wrecked player slows down; the wreck clears crashTimer
	 * once it is still.
	 */
	static void updateCrash() {
		update(GameState.frameDelta);
		GameState.player.coastDown(GameState.frameDelta);
	}

	/**
	 * State 43: lets go of the track and its road images.
	 */
	static void endRace() {
		GameState.stripeImages = null;
		GameState.trackSegments = null;
		GameState.segmentDx = null;
		GameState.segmentDy = null;
		GameState.segmentFlags = null;
		GameState.segmentTypes = null;
	}

	/**
	 * State 47 (mission failed): the race's messages and effects stop.
	 */
	static void clearEffects() {
		Entity.clearMessage();
		Entity.flashTimer = 0;
		GameState.crashEffect.active = false;
		GameState.slowMotionTimer = 0;
		GameState.messageTimer = 0;
		GameState.shake = 0;
		Renderer.rewardTimer = 0;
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

	/**
	 * The race loader of state 42, one step a frame over 28 steps: 0 reads the track the race set-up
	 * chose from pack "/5", 1 builds the road images, 2 makes the cars and hands them their sprites
	 * and constants, 27 resets the race (GameFlow.initRace); true once done.
	 */
	static boolean raceLoaded() {
		switch(GameState.loadStep) {
			case 0: {
				// The stage state 41 chose; its table row names the track.
				int stage = GameState.raceStage;
				int track = GameState.gameMode == 1 || GameState.tutorialMode
						? GameState.bonusStageTable[stage][0] : GameState.stageTable[stage][0];
				Text.openPack("/5");
				readTrack(Text.readEntry(track));
				Text.closePack();
				break;
			}
			case 1:
				buildRoad();
				break;
			case 2:
				makeCars();
				break;
			case 27:
				GameFlow.initRace();
				GameState.loadStep++;
				return true;
			default:
				break;
		}
		GameState.loadStep++;
		return false;
	}

	/**
	 * Reads a track: whitespace-separated decimal numbers, first laneCount, halfWidth,
	 * shoulderWidth, the colours of sky, ground, the bands under the view, road A and B, verge A and
	 * B, fog and far verge, and nearCutoff; then segmentCount; then per segment its curve, pitch,
	 * lane flags, wall/barrier/tunnel type and object. The start and finish line is the start of
	 * segment 0.
	 */
	static void readTrack(byte[] data) {
		int[] v = new int[data.length / 2 + 1];
		int n = 0;
		for(int i = 0; i < data.length; ) {
			if(data[i] != '-' && (data[i] < '0' || data[i] > '9')) {
				i++;
				continue;
			}
			boolean negative = data[i] == '-';
			if(negative)
				i++;
			int value = 0;
			for(; i < data.length && data[i] >= '0' && data[i] <= '9'; i++)
				value = value * 10 + data[i] - '0';
			v[n++] = negative ? -value : value;
		}
		GameState.laneCount = (byte)v[0];
		GameState.halfWidth = v[1];
		GameState.laneWidth = (v[1] << 1) / v[0];
		GameState.shoulderWidth = v[2];
		GameState.skyColor = v[3];
		GameState.groundColor = v[4];
		GameState.bottomColor = v[5];
		GameState.roadColorA = v[6];
		GameState.roadColorB = v[7];
		GameState.roadEdgeColorA = v[8];
		GameState.roadEdgeColorB = v[9];
		GameState.shadeColor = v[10];
		GameState.edgeFogColor = v[11];
		GameState.nearCutoff = v[12];
		int count = GameState.segmentCount = v[13];
		GameState.segmentDx = new int[count];
		GameState.segmentDy = new int[count];
		GameState.segmentFlags = new byte[count];
		GameState.segmentTypes = new byte[count];
		GameState.trackSegments = new short[count];
		for(int s = 0; s < count; s++) {
			int at = 14 + s * 5;
			GameState.segmentDx[s] = v[at];
			GameState.segmentDy[s] = v[at + 1];
			GameState.segmentFlags[s] = (byte)v[at + 2];
			GameState.segmentTypes[s] = (byte)v[at + 3];
			GameState.trackSegments[s] = (short)v[at + 4];
		}
	}

	/**
	 * Builds the two-line road images, 22 to 430 pixels wide in steps of 8: road colour with a
	 * line at each edge and between the lanes.
	 */
	static void buildRoad() {
		GameState.stripeImages = new Image[52];
		GameState.dashWidth = new short[52];
		for(int i = 0; i < 52; i++) {
			int w = 22 + 8 * i;
			Image image = Image.createImage(w, 2);
			Graphics g = image.getGraphics();
			g.setColor(GameState.roadColorA);
			g.fillRect(0, 0, w, 2);
			int lane = w / GameState.laneCount;
			int line = w >> 6;
			g.setColor(GameState.lineColorA);
			for(int k = 0; k <= GameState.laneCount; k++)
				g.fillRect(k == GameState.laneCount ? w - line - 1 : k * lane, 0, line + 1, 2);
			GameState.stripeImages[i] = image;
			GameState.dashWidth[i] = (short)lane;
		}
	}

	/**
	 * Makes the race's objects the first time (player, rival, enemies, pickups, bonus and crash
	 * markers), gives the cars their constants and the shared sprites: the chosen car's own sprite
	 * (carInfo column 2), 11 wheels, 12 effects, 13 boost flame, 14 shadows, 18 skyline, 19
	 * countdown.
	 */
	static void makeCars() {
		if(GameState.player == null) {
			GameState.player = new Entity(0);
			GameState.rival = new Entity(1);
			GameState.opponent = new Entity(2);
			for(int i = 0; i < GameState.opponents.length; i++)
				GameState.opponents[i] = new Entity(2);
			GameState.dropA = new Entity(4);
			GameState.dropB = new Entity(4);
			GameState.dropC = new Entity(4);
			GameState.dropD = new Entity(4);
			GameState.dropE = new Entity(4);
			GameState.bonusItem = new Entity(4);
			GameState.crashEffect = new Entity(3);
		}
		setUp(GameState.player);
		setUp(GameState.rival);
		setUp(GameState.opponent);
		for(int i = 0; i < GameState.opponents.length; i++)
			setUp(GameState.opponents[i]);
		Entity.carSprites = GameState.sprites[GameState.carInfo[GameState.gameSettings[0]][2]];
		// the car's images in its paint, which loadSprite built in palette 0 alone
		Entity.carSprites.buildPaletteImages(GameState.carConfig[GameState.gameSettings[0]][0], 0, -1, -1);
		Entity.wheelSprites = GameState.sprites[11];
		Entity.effectSprites = GameState.sprites[12];
		Entity.skidSprites = GameState.sprites[13];
		Entity.shadowSprites = GameState.sprites[14];
		GameState.skyline = GameState.sprites[18];
		GameState.countdownSprite = GameState.sprites[19];
	}

	private static void setUp(Entity car) {
		car.tuning = GameState.racerTuning;
		car.targets = GameState.racerTargets;
		car.levels = GameState.racerLevels;
		car.grip = 1600;
		car.brake = 200000;
		car.handling = 700;
		car.maxSpeed = 200;
	}

	/**
	 * Stops the sound of every player slot.
	 */
	static void stopAll()
	{
		for(int slot = 0; slot < Text.players.length; slot++)
			Text.stop(slot);
	}

	/**
	 * Puts the race camera at its start: the intro from step 0, high above the road (900, which
	 * the countdown pulls down to 400), the focal length and speed-line shift of mode 1, no blend.
	 */
	static void resetCamera() {
		GameState.introStep = 0;
		GameState.introTimer = 0;
		GameState.introBlend = 0;
		GameState.cameraDistance = 900;
		GameState.cameraHeight = GameState.cameraHeights[1];
		GameState.focalLength = GameState.focalLengths[1];
		GameState.cameraBlend = 0;
		GameState.horizonY = 90;
		GameState.skylineY = 50;
		GameState.worldX = 0;
		GameState.worldY = 0;
		GameState.zoom = 1024;
	}
}
