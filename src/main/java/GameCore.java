/*
 * The engine: clip, sprite loading, the incremental loaders, the race update and its HUD.
 */
final class GameCore
{
	static void setClip(int x, int y, int w, int h) {
	}

	static Layer loadSprite(int id, boolean flag, int firstFrame, int lastFrame) {
		return null;
	}

	static void loadTextures() {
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

	static boolean splashDone() {
		return false;
	}

	static boolean loadingDone() {
		return false;
	}

	static boolean introDone() {
		return false;
	}

	static void stopAll() {
	}

	static void resetCamera() {
	}
}
