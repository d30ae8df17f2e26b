final class Device
{
	static void init(javax.microedition.midlet.MIDlet midlet, javax.microedition.lcdui.Canvas canvas, int w, int h) {
	}

	static void showText(String text, int mode) {
	}

	static void showIntro() {
	}

	static void paint(javax.microedition.lcdui.Graphics g) {
	}

	static boolean handleKey(int code) {
		return false;
	}

	static boolean hasExtraContent() {
		return false;
	}

	static boolean useAltMenu() {
		return false;
	}
}
