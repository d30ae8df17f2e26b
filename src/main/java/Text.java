/*
 * The game's resources: resource packs, strings, sounds and their players, random numbers and the
 * sine table. Sounds are played on player slots (slot 0 carries the music and most effects); the
 * SoundPlayer worker starts them off the game thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class Text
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
	 * Sound data by id, and the content type of each.
	 */
	static byte[][] sounds = new byte[40][];
	private static SoundPlayer worker = new SoundPlayer();
	/**
	 * The open pack's folder in the jar ("/5" is the folder 5), null when none is open.
	 */
	static String openPack;
	private static Random random = new Random();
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
	 * Asks the worker to play sound id on slot, loops times (0 loops forever). Returns false when
	 * the sound is not there to play.
	 */
	static boolean play(int id, int slot, int loops)
	{
		if(id < 0 || id >= sounds.length || sounds[id] == null)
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

	static String getString(int id) {
		return null;
	}

	static byte[] getText(int id) {
		return null;
	}

	static String format(String template, String arg) {
		return null;
	}

	static void openPack(String path) {
		openPack = path;
	}

	static void closePack() {
		openPack = null;
	}

	/**
	 * Reads entry i of the open pack, the file i in the pack's folder, whole; null when it is not
	 * there.
	 */
	static byte[] loadEntry(int i)
	{
		try {
			InputStream in = Text.class.getResourceAsStream(openPack + "/" + i);
			if(in == null)
				return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		}
		catch(Exception e) {
			return null;
		}
	}

	static void loadData(int a, int b, int c) {
	}

	static void loadSection(int section) {
	}

	static void loadSounds() {
	}

	static void prepareSound(int id) {
	}

	/**
	 * A random number from min up to, not including, max.
	 */
	static int randomInRange(int min, int max) {
		return min + (random.nextInt() >>> 1) % (max - min);
	}

	static void setVolume(int slot, int level) {
	}
}
