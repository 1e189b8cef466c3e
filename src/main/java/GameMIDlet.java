import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the game extends. Its constructor loads the resources, the list colours, the canvas,
 * the menus and the sound player, so they are there when the game's constructor runs. One loop
 * thread then runs the splash, the menus and the game screen frame by frame; keys and paints come
 * from the display's event thread and share one lock with the loop, so they never run in the
 * middle of a frame.
 */
public abstract class GameMIDlet extends MIDlet
{
	/** Size of the full-screen canvas. */
	public static int displayWidth, displayHeight, screenWidth, screenHeight;

	private static GameMIDlet instance = null;

	/** Display mode read by ListOverlay; 0 is the normal mode. */
	public int displayMode = 0;
	public MainCanvas canvas;
	public Menus menus;
	public SoundPlayer sound;

	/** Screens: the splash, a menu, the game screen. */
	static final int SPLASH = 0, MENU = 1, GAME = 2;

	/** Milliseconds a frame should take at most. */
	private static final int FRAME_TIME = 30;

	/**
	 * List colours: 0 title text, 1 title bar, 2 spare, 3 text, 4 and 5 top and bottom of the
	 * background, 6 disabled entry, 7 selection bar, 8 selected text, 9 panel border.
	 */
	private static final int[] COLORS = { 0xFFFFFF, 0x3A2410, 0x8090A8, 0xFFFFFF, 0x081830,
		0x4070B0, 0x8090A8, 0xF0D060, 0x000000, 0xFFFFFF };

	/** The screen on view; changed only under the lock. */
	int screen = SPLASH;

	/** Frames run so far, counting from 0 at start. */
	volatile int frameCount = 0;

	private final Object lock = new Object();
	private final Object paintSignal = new Object();
	private final GameListener listener;
	private Thread loop = null;
	private volatile boolean running = false;
	private volatile boolean paused = false;
	private boolean destroyed = false;
	private boolean timingReset = false;
	private boolean clearScreen = false;
	private boolean painted = false;
	private long lastTime;
	private int time = 0;

	protected GameMIDlet()
	{
		instance = this;
		RenderState.stateMode = 0;
		RenderState.selectedIndex = 0;
		Storage.repaintAll = false;
		listener = this instanceof GameListener ? (GameListener) this : null;
		canvas = new MainCanvas(this);
		displayWidth = screenWidth = canvas.getWidth();
		displayHeight = screenHeight = canvas.getHeight();
		ResourceLoader.load();
		ListOverlay.init(COLORS);
		sound = new SoundPlayer();
		sound.setEnabled(Storage.getSetting(9) == 0);
		menus = new Menus(this);
	}

	public static GameMIDlet getInstance()
	{
		return instance;
	}

	/**
	 * Restarts the frame time, so the next frame gets an elapsed time of 0.
	 */
	public void resetTiming()
	{
		timingReset = true;
	}

	/** Loads what the splash shows. */
	protected abstract void loadSplash();

	/** Draws the splash. */
	protected abstract void paintSplash(Graphics g);

	/**
	 * Called every splash frame.
	 * @return False to end the splash.
	 */
	protected abstract boolean updateSplash(int elapsed, int time);

	/** Called once when the splash has ended, before the main menu. */
	protected abstract void onStart();

	/** Called when the MIDlet is paused. */
	protected abstract void onBackground();

	/** Called when the MIDlet is started again after a pause. */
	protected abstract void onForeground();

	/** Called when the canvas is hidden. */
	protected abstract void onHide();

	/** Called when the game screen has to make way for the pause menu. */
	protected abstract void requestPause();

	/** Called when the canvas changes its size. */
	protected abstract void onResize();

	/** Called last when the MIDlet ends. */
	protected abstract void onDestroy();

	/** Called when the MIDlet ends, to drop what the game holds. */
	protected abstract void releaseResources();

	/** Called at start and when the sound setting changes. */
	protected abstract void syncSound();

	protected void startApp()
	{
		Display display = Display.getDisplay(this);
		synchronized (lock)
		{
			if (destroyed)
			{
				return;
			}
			if (loop == null)
			{
				loadSplash();
				running = true;
				lastTime = System.currentTimeMillis();
				loop = new Thread(new Runnable()
				{
					public void run()
					{
						runLoop();
					}
				});
				loop.start();
			}
			else if (paused)
			{
				paused = false;
				resetTiming();
				onForeground();
			}
		}
		display.setCurrent(canvas);
	}

	protected void pauseApp()
	{
		synchronized (lock)
		{
			if (destroyed || paused)
			{
				return;
			}
			paused = true;
			if (screen == GAME)
			{
				requestPause();
			}
			onBackground();
			sound.stop();
		}
	}

	protected void destroyApp(boolean unconditional)
	{
		synchronized (lock)
		{
			if (destroyed)
			{
				return;
			}
			destroyed = true;
			running = false;
			sound.stop();
			releaseResources();
			onDestroy();
			Storage.close();
		}
	}

	/**
	 * Ends the MIDlet, as the Exit entry does.
	 */
	void exit()
	{
		destroyApp(true);
		notifyDestroyed();
	}

	/**
	 * Called by Menus.show: the menu takes the screen and the keys.
	 */
	void showMenuScreen()
	{
		screen = MENU;
	}

	/**
	 * Called by Menus when an entry starts or resumes the game: the game screen takes over and the
	 * game's onShow runs.
	 */
	void showGameScreen()
	{
		screen = GAME;
		clearScreen = true;
		Storage.repaintAll = true;
		if (listener != null)
		{
			listener.onShow();
		}
	}

	private void runLoop()
	{
		while (running)
		{
			long start = System.currentTimeMillis();
			synchronized (lock)
			{
				if (running && !paused)
				{
					runFrame(start);
				}
				else
				{
					lastTime = start;
				}
			}
			if (running && !paused)
			{
				paintFrame();
			}
			long wait = FRAME_TIME - (System.currentTimeMillis() - start);
			if (paused)
			{
				wait = 100;
			}
			try
			{
				Thread.sleep(Math.max(wait, 1));
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/**
	 * One frame: the splash step, or the game's update and its pending commands. Menus only draw.
	 */
	private void runFrame(long now)
	{
		int elapsed = (int) (now - lastTime);
		if (timingReset || elapsed < 0)
		{
			elapsed = 0;
			timingReset = false;
		}
		lastTime = now;
		time += elapsed;
		if (screen == SPLASH)
		{
			if (!updateSplash(elapsed, time))
			{
				syncSound();
				onStart();
				menus.show(Menus.MAIN);
			}
		}
		else if (screen == GAME && listener != null)
		{
			listener.updateFrame(elapsed, time);
			listener.flushCommands();
		}
		frameCount++;
	}

	/**
	 * Asks for a paint and waits a little for it, so frames do not run ahead of the display.
	 */
	private void paintFrame()
	{
		synchronized (paintSignal)
		{
			painted = false;
		}
		canvas.repaint();
		synchronized (paintSignal)
		{
			if (!painted)
			{
				try
				{
					paintSignal.wait(FRAME_TIME * 2);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}

	/**
	 * Called by the canvas to draw the screen on view.
	 */
	void paintCanvas(Graphics g)
	{
		synchronized (lock)
		{
			if (!destroyed)
			{
				if (screen == SPLASH)
				{
					paintSplash(g);
				}
				else if (screen == GAME)
				{
					if (clearScreen)
					{
						clearScreen = false;
						g.setClip(0, 0, screenWidth, screenHeight);
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, screenHeight);
					}
					boolean full = Storage.repaintAll;
					Storage.repaintAll = false;
					if (listener != null)
					{
						listener.paintFrame(g, full);
					}
					canvas.paintCommands(g);
				}
				else
				{
					menus.paint(g);
				}
			}
		}
		synchronized (paintSignal)
		{
			painted = true;
			paintSignal.notifyAll();
		}
	}

	/**
	 * Called by the canvas for every key event: the listener gets the keys on the game screen and
	 * during the splash, the menus get them while a menu is up.
	 * @param type 0 pressed, 1 repeated, 2 released.
	 */
	void keyEvent(int key, int gameAction, int type)
	{
		synchronized (lock)
		{
			if (destroyed || paused)
			{
				return;
			}
			if (screen == MENU)
			{
				if (type == 0)
				{
					menus.keyPressed(key, gameAction);
				}
			}
			else if (listener != null)
			{
				Command command = null;
				if (screen == GAME)
				{
					command = canvas.commandFor(key);
				}
				if (command != null)
				{
					if (type == 0)
					{
						listener.onCommand(command);
					}
				}
				else if (type == 0)
				{
					listener.onKeyPressed(key, gameAction);
				}
				else if (type == 1)
				{
					listener.onKeyRepeated(key, gameAction);
				}
				else
				{
					listener.onKeyReleased(key, gameAction);
				}
			}
		}
	}

	void canvasShown()
	{
		synchronized (lock)
		{
			resetTiming();
			Storage.repaintAll = true;
			if (screen == MENU)
			{
				RenderState.active = true;
			}
		}
	}

	void canvasHidden()
	{
		synchronized (lock)
		{
			if (!destroyed)
			{
				onHide();
				if (screen == GAME)
				{
					requestPause();
				}
			}
		}
	}

	void canvasResized(int w, int h)
	{
		synchronized (lock)
		{
			displayWidth = screenWidth = w;
			displayHeight = screenHeight = h;
			if (loop != null && !destroyed)
			{
				onResize();
				if (screen == MENU)
				{
					RenderState.active = true;
				}
			}
		}
	}
}
