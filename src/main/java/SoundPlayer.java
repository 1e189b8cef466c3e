/* SKELETON: replaced by the framework helper. */
public class SoundPlayer
{
	public void prepare(int id)
	{
	}

	public void play(int id, int loops)
	{
	}

	public void stop()
	{
	}

	public void setEnabled(boolean on)
	{
	}
}
