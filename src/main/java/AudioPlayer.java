import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays at most one slot at a time. A slot id indexes players (its player), loopCounts (its loop
 * count) and priorities (its priority). queueSound queues a slot and run starts it.
 */
public class AudioPlayer implements Selectable, Runnable
{
	private volatile boolean closed;
	private int volumeLevel = 100;
	private int currentID = -1;
	private int lastID = -1;
	private int nextID = -1;
	private int slotCount;
	private int playingID;

	private int[] loopCounts;
	private int[] priorities;

	private Player[] players;
	private Player currentPlayer;

	private GameCanvasBase canvas;
	private Player tonePlayer;

	/**
	 * If building the tone player fails, the error is ignored and tonePlayer stays null. startTone
	 * then reports success.
	 */
	public AudioPlayer(GameCanvasBase core, int count)
	{
		this.canvas = core;
		nextID = playingID = -1;
		slotCount = count;

		loopCounts = new int[count];
		priorities = new int[count];

		players = new Player[count];

		try
		{
			byte[] data = loadToneData();
			this.tonePlayer = createPlayer(data, 0, data.length, mimeType(defaultFormat()));

			this.tonePlayer.realize();
			this.tonePlayer.prefetch();

		}
		catch (Throwable t)
		{
		}

		core.audioPlayer = this;
	}

	private static Player createPlayer(byte[] data, int offset, int len, String mime) throws Exception
	{
		return Manager.createPlayer(new ByteArrayInputStream(data), mime);
	}

	/**
	 * Built once and shared by every instance.
	 */
	private static byte[] toneSeq = null;

	private static byte[] buildToneData()
	{
		if (toneSeq == null)
		{
			byte[] raw = new byte[37];
			raw[0] = (byte) 'M';
			raw[1] = (byte) 'T';
			raw[2] = (byte) 'h';
			raw[3] = (byte) 'd';
			raw[7] = (byte) 6;
			raw[11] = (byte) 1;
			raw[12] = (byte) 1;
			raw[13] = (byte) 40;
			raw[14] = (byte) 'M';
			raw[15] = (byte) 'T';
			raw[16] = (byte) 'r';
			raw[17] = (byte) 'k';
			raw[21] = (byte) 15;
			raw[23] = (byte) -64;
			raw[26] = (byte) 0x90;
			raw[27] = (byte) 20;
			raw[28] = (byte) 1;
			raw[29] = (byte) 0x8F;
			raw[30] = (byte) 80;
			raw[31] = (byte) 20;
			raw[34] = (byte) -1;
			raw[35] = (byte) 47;
			toneSeq = raw;
		}
		return toneSeq;
	}

	private static byte[] loadToneData()
	{
		return buildToneData();
	}

	private static void pause(long duration)
	{
		GameCanvasBase.sleepMs((int) duration);
	}

	private static byte defaultFormat()
	{
		return 0;
	}

	/**
	 * Unknown codes fall back to MIDI, which is also what defaultFormat's 0 selects.
	 */
	String mimeType(byte type)
	{
		String mime;

		switch (type)
		{
		case 1:
			mime = "audio/x-wav";
			break;
		case 2:
			mime = "audio/mpeg";
			break;
		case 3:
			mime = "audio/amr";
			break;
		case 8:
			mime = "audio/x-tone-seq";
			break;
		default:
			mime = "audio/midi";
		}

		return mime;
	}

	/**
	 * -1 releases every slot. A slot that is playing or queued is stopped before its player is
	 * closed. The recursive call re-enters the same lock.
	 */
	@Override
	public void unloadSound(int slot)
	{
		synchronized (this)
		{
			if (slot == -1)
			{
				for (int ch = 0; ch < slotCount; ch++)
					unloadSound(ch);
			}
			else
			{
				if (playingID == slot || nextID == slot)
					stopSound(0);

				if (players[slot] != null)
				{
					players[slot].close();
					players[slot] = null;
				}
			}
		}
	}

	@Override
	public void queueSound(int group, int id)
	{
		if (!isEnabled())
			return;

		if (players[id] == null)
			return;

		// The nextID < 0 test must come first so priorities is never indexed with -1. A slot is
		// queued only when its priority is at least that of the queued one.
		boolean top = (nextID < 0 || priorities[nextID] <= priorities[id]);
		if (!top)
			return;

		// playingID and currentPlayer are set and cleared together, so prevID is a valid index
		// whenever current is non-null.
		int prevID = playingID;
		Player current = currentPlayer;

		// replace the queued sound unless a higher-priority one is still playing
		if (current == null || current.getState() != Player.STARTED || priorities[prevID] <= priorities[id])
			nextID = id;
	}

	/**
	 * Closes any existing player first. A failed load can leave the slot empty, and queueSound
	 * ignores empty slots.
	 */
	@Override
	public void loadSound(int id, int resId, int loopCount, int priority)
	{
		synchronized (this)
		{
			if (closed)
				return;

			if (players[id] != null)
				unloadSound(id);

			loopCounts[id] = loopCount;
			priorities[id] = priority;

			try
			{
				byte[] data = ResourceLoader.readBytes(resId);
				players[id] = createPlayer(data, 0, data.length, mimeType(
						ResourceLoader.getFormat(resId)));
				players[id].realize();
				players[id].prefetch();
			}
			catch (Throwable t)
			{
			}
		}
	}

	/**
	 * id is ignored. Whatever is current is stopped, and both the playing and queued slots are
	 * cleared.
	 */
	@Override
	public void stopSound(int id)
	{
		synchronized (this)
		{
			if (currentPlayer != null)
			{
				try
				{
					if (currentPlayer.getState() == Player.STARTED)
					{
						currentPlayer.stop();
						pause(25L);
					}
				}
				catch (Throwable t)
				{
				}

				currentPlayer = null;
			}

			playingID = -1;
			nextID = -1;
		}
	}

	@Override
	public boolean isSoundPlaying(int id)
	{
		synchronized (this)
		{
			if (id == -1)
			{
				for (int i = 0; i < slotCount; i++)
					if (isSoundPlaying(i))
						return true;
				return false;
			}

			if (closed)
				return false;

			Player player = players[id];
			return player != null && player.getState() == Player.STARTED;
		}
	}

	boolean startTone()
	{
		synchronized (this)
		{
			if (tonePlayer == null)
				return true;

			try
			{
				tonePlayer.start();
				return tonePlayer.getState() == Player.STARTED;
			}
			catch (Throwable t)
			{
			}

			return false;
		}
	}

	public boolean isEnabled()
	{
		canvas.initOnce(false);

		return (!closed) && (canvas.paused ? canvas.savedSoundOn : canvas.soundOn);
	}

	@Override
	public void run()
	{
		synchronized (this)
		{
			if (!isEnabled() || !canvas.soundOn)
				return;

			// The queued slot is cleared before starting, so a failed prefetch or start drops it
			// and leaves nothing marked as playing.
			int i = nextID;
			if (i < 0)
				return;

			if (playingID >= 0)
				stopSound(0);

			nextID = -1;

			Player p = players[i];

			try
			{
				p.prefetch();
			}
			catch (Throwable e)
			{
				return;
			}

			try
			{
				p.setMediaTime(0L);
			}
			catch (Throwable u)
			{
			}

			try
			{
				p.setLoopCount(loopCounts[i]);
			}
			catch (Throwable u)
			{
			}

			VolumeControl volume = (VolumeControl) p.getControl("VolumeControl");

			if (volume != null)
				volume.setLevel(volumeLevel);

			try
			{
				p.start();
			}
			catch (Throwable t)
			{
				return;
			}

			playingID = i;
			currentPlayer = p;
		}
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// While paused, only saved changes. Otherwise playback stops first, and paused is read
		// again afterwards.
		if (isEnabled() == enabled)
			return;

		if (canvas.paused)
		{
			canvas.savedSoundOn = enabled;
		}
		else
		{
			stopSound(-1);

			if (canvas.paused)
				canvas.savedSoundOn = enabled;
			else
				canvas.soundOn = enabled;

			canvas.initOnce(true);
		}
	}

	public void shutdown()
	{
		synchronized (this)
		{
			if (closed)
				return;

			// Set before the slots are released so that loadSound and isSoundPlaying refuse any
			// further use.
			closed = true;

			unloadSound(-1);

			if (tonePlayer != null)
				tonePlayer.close();
		}
	}
}
