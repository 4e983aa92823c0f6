import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays at most one slot at a time. A slot id indexes sound (its player), tid (its loop count) and
 * volID (its priority). setSize queues a slot and run starts it.
 */
public class AudioPlayer implements Selectable, Runnable
{
	private volatile boolean closed;
	private int p_vol = 100;
	private int currentID = -1;
	private int lastID = -1;
	private int nextID = -1;
	private int total;
	private int playing;

	private int[] tid;
	private int[] volID;

	private Player[] sound;
	private Player currentPlayer;

	private GameCanvasBase midlet;
	private Player spare;

	/**
	 * If building the spare player fails, the error is ignored and spare stays null. startIntro
	 * then reports success.
	 */
	public AudioPlayer(GameCanvasBase core, int count)
	{
		this.midlet = core;
		nextID = playing = -1;
		total = count;

		tid = new int[count];
		volID = new int[count];

		sound = new Player[count];

		try
		{
			byte[] data = loadToneData();
			int len = data.length;
			this.spare = createPlayer(data, 0, len, mimeType(defaultFormat()));

			this.spare.realize();
			this.spare.prefetch();

		}
		catch (Throwable t)
		{
		}

		core.sceneManager = this;
	}

	private static Player createPlayer(byte[] data, int offset, int len, String mime) throws Exception
	{
		Player player = Manager.createPlayer(new ByteArrayInputStream(data), mime);
		return player;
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
	public void setSelection(int slot)
	{
		synchronized (this)
		{
			if (slot == -1)
			{
				for (int ch = 0; ch < total; ch++)
					setSelection(ch);
			}
			else
			{
				if (playing == slot || nextID == slot)
					removeAt(0);

				if (sound[slot] != null)
				{
					sound[slot].close();
					sound[slot] = null;
				}
			}
		}
	}

	@Override
	public void setSize(int group, int id)
	{
		if (!isEnabled())
			return;

		if (sound[id] == null)
			return;

		// The nextID < 0 test must come first so volID is never indexed with -1. A slot is queued
		// only when its priority is at least that of the queued one.
		boolean top = (nextID < 0 || volID[nextID] <= volID[id]);
		if (!top)
			return;

		// playing and currentPlayer are set and cleared together, so prevID is a valid index
		// whenever current is non-null. State 400 is Player.STARTED.
		int prevID = playing;
		Player current = currentPlayer;

		// replace the queued sound unless a higher-priority one is still playing
		if (current == null || current.getState() != 400 || volID[prevID] <= volID[id])
			nextID = id;
	}

	/**
	 * Closes any existing player first. freq becomes the loop count and interval the priority. A
	 * failed load can leave the slot empty, and setSize ignores empty slots.
	 */
	@Override
	public void setBounds(int id, int resid, int freq, int interval)
	{
		synchronized (this)
		{
			if (closed)
				return;

			if (sound[id] != null)
				setSelection(id);

			tid[id] = freq;
			volID[id] = interval;

			try
			{
				byte[] data = ResourceLoader.readBytes(resid);
				int len = data.length;
				sound[id] = createPlayer(data, 0, len, mimeType(
						ResourceLoader.getFormat(resid)));
				sound[id].realize();
				sound[id].prefetch();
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
	public void removeAt(int id)
	{
		synchronized (this)
		{
			if (currentPlayer != null)
			{
				try
				{
					if (currentPlayer.getState() == 400)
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

			playing = -1;
			nextID = -1;
		}
	}

	@Override
	public boolean isFocusable(int id)
	{
		synchronized (this)
		{
			if (id == -1)
			{
				for (int i = 0; i < total; i++)
					if (isFocusable(i))
						return true;
				return false;
			}

			if (closed)
				return false;

			Player player;
			return (player = sound[id]) != null && player.getState() == 400;
		}
	}

	boolean startIntro()
	{
		synchronized (this)
		{
			if (spare == null)
				return true;

			try
			{
				spare.start();
				return spare.getState() == 400;
			}
			catch (Throwable t)
			{
			}

			return false;
		}
	}

	public boolean isEnabled()
	{
		midlet.initOnce(false);

		return (!closed) && (midlet.paused ? midlet.savedFlag : midlet.resumeFlag);
	}

	@Override
	public void run()
	{
		synchronized (this)
		{
			if (!isEnabled() || !midlet.resumeFlag)
				return;

			// The queued slot is cleared before starting, so a failed prefetch or start drops it
			// and leaves nothing marked as playing.
			int i = nextID;
			if (i < 0)
				return;

			if (playing >= 0)
				removeAt(0);

			nextID = -1;

			Player p = sound[i];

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
				p.setLoopCount(tid[i]);
			}
			catch (Throwable u)
			{
			}

			VolumeControl volume = (VolumeControl) ((Controllable) p).getControl("VolumeControl");

			if (volume != null)
				volume.setLevel(p_vol);

			try
			{
				p.start();
			}
			catch (Throwable t)
			{
				return;
			}

			playing = i;
			currentPlayer = p;
		}
	}

	@Override
	public void setEnabled(boolean flag)
	{
		// While paused, only saved changes. Otherwise playback stops first, and paused is read
		// again afterwards.
		if (isEnabled() == flag)
			return;

		if (midlet.paused)
		{
			midlet.savedFlag = flag;
		}
		else
		{
			removeAt(-1);

			if (midlet.paused)
				midlet.savedFlag = flag;
			else
				midlet.resumeFlag = flag;

			midlet.initOnce(true);
		}
	}

	public void shutdown()
	{
		synchronized (this)
		{
			if (closed)
				return;

			// Set before the slots are released so that setBounds and isFocusable refuse any
			// further use.
			closed = true;

			setSelection(-1);

			if (spare != null)
				spare.close();
		}
	}
}
