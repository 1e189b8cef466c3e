import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/* SKELETON: replaced by the framework helper. */
public abstract class GameMIDlet extends MIDlet
{
	public static int displayWidth, displayHeight, screenWidth, screenHeight;
	public int displayMode;
	public MainCanvas canvas;
	public Menus menus;
	public SoundPlayer sound;

	public static GameMIDlet getInstance()
	{
		return null;
	}

	public void resetTiming()
	{
	}

	protected abstract void loadSplash();

	protected abstract void paintSplash(Graphics g);

	protected abstract boolean handleSoftKey(int elapsed, int time);

	protected abstract void onStart();

	protected abstract void onBackground();

	protected abstract void onForeground();

	protected abstract void onHide();

	protected abstract void requestPause();

	protected abstract void onResize();

	protected abstract void onDestroy();

	protected abstract void releaseResources();

	protected abstract void syncSound();

	protected void startApp()
	{
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}
}
