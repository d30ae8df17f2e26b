/*
 * The game's resources: resource packs, strings, sounds and their players, random numbers and the
 * sine table. Sounds are played on player slots (slot 0 carries the music and most effects); the
 * SoundPlayer worker starts them off the game thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

final class Text
	implements PlayerListener
{
	/**
	 * The sound id loaded in each player slot, -1 when none.
	 */
	static int[] soundIds = {-1, -1};
	/**
	 * Per slot: 0 empty, 2 loaded, 3 started.
	 */
	static int[] states = new int[2];
	static Player[] players = new Player[2];
	static int[] loopCounts = new int[2];
	static boolean idle = true;
	/**
	 * Sound data by id (MIDI clips).
	 */
	static byte[][] sounds = new byte[40][];
	private static SoundPlayer worker = new SoundPlayer();
	private static Text listener = new Text();
	/**
	 * The open pack: "/N" is the folder N of the jar, and entry i of it is the file N/i. Null when
	 * no pack is open.
	 */
	static String pack;
	/**
	 * The block that loadData read from the open pack; GameCore.loadTextures reads it.
	 */
	static byte[] data;
	/**
	 * The strings of the section loadSection read, as UTF-8 bytes: line i of the entry is text id
	 * i.
	 */
	static byte[][] strings;
	private static Random random = new Random();
	/**
	 * Text id of the credits, which state 20 scrolls.
	 */
	static final int CREDITS = 497;
	/**
	 * Sine of a 2048-step turn in 1/4096 units: sine[a & 2047]; sine[512 - a & 2047] is the
	 * cosine.
	 */
	static short[] sine = new short[2048];

	static {
		for(int i = 0; i < 2048; i++)
			sine[i] = (short)Math.floor(Math.sin(i * Math.PI / 1024) * 4096 + 0.5);
	}

	/**
	 * Creates the player for sound id in slot, replacing the one there.
	 */
	static void preloadSound(int id, int slot)
	{
		close(slot);
		if(id < 0 || id >= sounds.length || sounds[id] == null)
			return;
		try {
			Player p = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/midi");
			p.addPlayerListener(listener);
			p.realize();
			p.prefetch();
			players[slot] = p;
			soundIds[slot] = id;
			states[slot] = 2;
		}
		catch(Throwable t) {
			close(slot);
		}
	}

	private static void close(int slot)
	{
		if(players[slot] != null) {
			try {
				players[slot].close();
			}
			catch(Throwable t) {
			}
		}
		players[slot] = null;
		soundIds[slot] = -1;
		states[slot] = 0;
	}

	/**
	 * Asks the worker to play sound id on slot, loops times (0 loops forever); a sound not read yet
	 * is read from pack "/6" first. Returns false when the sound is not there to play.
	 */
	static boolean play(int id, int slot, int loops)
	{
		if(id < 0 || id >= sounds.length)
			return false;
		if(sounds[id] == null)
			readSound(id);
		if(sounds[id] == null)
			return false;
		SoundPlayer.startWorker();
		worker.requestPlay(id, slot, loops);
		return true;
	}

	static void stop(int slot)
	{
		if(players[slot] != null) {
			try {
				players[slot].stop();
				players[slot].setMediaTime(0L);
			}
			catch(Throwable t) {
			}
			states[slot] = 2;
		}
	}

	/**
	 * Stops slot where it is, so a later start continues from there.
	 */
	static void pause(int slot)
	{
		if(players[slot] != null) {
			try {
				players[slot].stop();
			}
			catch(Throwable t) {
			}
			states[slot] = 2;
		}
	}

	static boolean isPlaying(int slot)
	{
		return players[slot] != null && players[slot].getState() == Player.STARTED;
	}

	/**
	 * Short text id as a String.
	 */
	static String getString(int id)
	{
		try {
			return new String(strings[id], "UTF-8");
		}
		catch(UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Long text id as its UTF-8 bytes, the form Renderer.wrap and drawLines take.
	 */
	static byte[] getText(int id)
	{
		return strings[id];
	}

	/**
	 * Puts arg in place of the parameter marker %s of template, so "Lap %s" with "2" gives
	 * "Lap 2". A template without the marker comes back unchanged.
	 */
	static String format(String template, String arg)
	{
		int at = template.indexOf("%s");
		if(at < 0)
			return template;
		return template.substring(0, at) + arg + template.substring(at + 2);
	}

	/**
	 * Makes path the open pack; a pack still open is simply replaced.
	 */
	static void openPack(String path)
	{
		pack = path;
	}

	static void closePack()
	{
		pack = null;
	}

	/**
	 * Reads entry i of the open pack whole; null when the pack has no such entry.
	 */
	static byte[] readEntry(int i)
	{
		InputStream in = Text.class.getResourceAsStream(pack + "/" + i);
		if(in == null)
			return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		}
		catch(IOException e) {
			return null;
		}
	}

	/**
	 * Reads entry of the open pack into data (the boot reads all of it: start and end -1).
	 */
	static void loadData(int entry, int start, int end)
	{
		data = readEntry(entry);
	}

	/**
	 * Reads the strings of entry section of the open pack: UTF-8 text, one string per line, the
	 * line number being the text id. The two characters \n inside a line stand for a line break.
	 * The credits (text CREDITS) become the credits scroller's text.
	 */
	static void loadSection(int section)
	{
		byte[] text = readEntry(section);
		int count = 1;
		for(int i = 0; i < text.length; i++)
			if(text[i] == '\n')
				count++;
		strings = new byte[count][];
		int id = 0;
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for(int i = 0; i <= text.length; i++) {
			if(i == text.length || text[i] == '\n') {
				strings[id++] = line.toByteArray();
				line.reset();
			}
			else
			if(text[i] == '\\' && i + 1 < text.length && text[i + 1] == 'n') {
				line.write('\n');
				i++;
			}
			else
				line.write(text[i]);
		}
		GameState.creditsText = getString(CREDITS);
	}

	/**
	 * Reads every sound of pack "/6" not read yet into sounds, the entry number being the sound
	 * id.
	 */
	static void loadSounds()
	{
		for(int id = 0; id < sounds.length; id++)
			if(sounds[id] == null)
				readSound(id);
	}

	/**
	 * Reads sound id from pack "/6", leaving the open pack as it was.
	 */
	private static void readSound(int id)
	{
		String open = pack;
		openPack("/6");
		prepareSound(id);
		pack = open;
	}

	/**
	 * Reads sound id from the open pack into sounds; an id the pack lacks stays as it was.
	 */
	static void prepareSound(int id)
	{
		byte[] clip = readEntry(id);
		if(clip != null)
			sounds[id] = clip;
	}

	/**
	 * A random number from min up to but not including max.
	 */
	static int randomInRange(int min, int max)
	{
		return min + random.nextInt(max - min);
	}

	/**
	 * Sets the loudness of slot's player, 0 to 100, when it has one that can.
	 */
	static void setVolume(int slot, int level)
	{
		if(players[slot] == null)
			return;
		VolumeControl volume = (VolumeControl)players[slot].getControl("VolumeControl");
		if(volume != null)
			volume.setLevel(level);
	}

	/**
	 * At the end of a clip the slot is marked empty, so the next play of the sound loads it again;
	 * a player that closed itself there (MicroEmulator's MIDI player does) is dropped, as it can
	 * neither stop nor start again.
	 */
	public void playerUpdate(Player player, String event, Object eventData)
	{
		if(event.equals(PlayerListener.END_OF_MEDIA)) {
			for(int slot = 0; slot < players.length; slot++) {
				if(players[slot] == player) {
					states[slot] = 0;
					if(player.getState() == Player.CLOSED)
						players[slot] = null;
				}
			}
		}
	}
}
