/*
 * Stand-in for the handset maker's extra-content and text-input module, which cannot be had. It
 * reports its content present, so the menu items that lead to it show, and shows a plain page
 * with the text it is given until a confirm or back key code ends it.
 */
import javax.microedition.lcdui.Graphics;

final class Device
{
	/**
	 * The key codes handleKey takes (from GameState.keyCodeMap): 25 confirm, 26 back.
	 */
	static final int CONFIRM = 25, BACK = 26;
	private static String page;

	static void init(javax.microedition.midlet.MIDlet midlet, javax.microedition.lcdui.Canvas canvas, int w, int h)
	{
	}

	static void showText(String text, int mode)
	{
		page = text;
	}

	static void showIntro()
	{
		page = "";
	}

	/**
	 * The page: black, with its text in white at the top.
	 */
	static void paint(Graphics g)
	{
		g.setClip(0, 0, 320, 240);
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		g.setColor(0xffffff);
		g.drawString(page, 160, 20, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * True, ending the page, on a confirm or back code.
	 */
	static boolean handleKey(int code)
	{
		return code == CONFIRM || code == BACK;
	}

	static boolean hasExtraContent()
	{
		return true;
	}

	static boolean useAltMenu()
	{
		return true;
	}
}
