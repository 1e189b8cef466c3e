import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the sound resources through MMAPI, one at a time. Every failure is caught: a device
 * without sound just stays silent.
 */
public final class SoundPlayer
{
	private static final int SOUND_COUNT = 80;

	private final byte[][] sounds = new byte[SOUND_COUNT][];
	private Player player = null;
	private boolean enabled = true;

	/**
	 * Loads a sound resource ahead of its first use.
	 * @param id The resource id.
	 */
	public synchronized void prepare(int id)
	{
		if (sounds[id] == null)
		{
			sounds[id] = ResourceLoader.loadData(id);
		}
	}

	/**
	 * Stops what is playing and starts a sound; does nothing while disabled.
	 * @param id The resource id.
	 * @param loops How many times to play it, -1 to loop until stopped.
	 */
	public synchronized void play(int id, int loops)
	{
		if (!enabled)
		{
			return;
		}
		stop();
		try
		{
			prepare(id);
			byte[] data = sounds[id];
			if (data != null)
			{
				player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
				if (player != null)
				{
					player.realize();
					player.prefetch();
					if (loops != 1)
					{
						player.setLoopCount(loops);
					}
					player.start();
				}
			}
		}
		catch (Throwable t)
		{
			stop();
		}
	}

	/**
	 * Stops and releases the sound playing, if any.
	 */
	public synchronized void stop()
	{
		if (player != null)
		{
			Player p = player;
			player = null;
			try
			{
				p.stop();
			}
			catch (Throwable t)
			{
			}
			try
			{
				p.close();
			}
			catch (Throwable t)
			{
			}
		}
	}

	/**
	 * @param on False stops the sound playing and keeps play silent until enabled again.
	 */
	public synchronized void setEnabled(boolean on)
	{
		enabled = on;
		if (!on)
		{
			stop();
		}
	}
}
