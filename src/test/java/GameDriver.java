import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet inside MicroEmulator's headless mode, as a user's phone would run it, and drives
 * it with key events. Each test class runs in a JVM of its own (see the pom), so the MIDlet starts
 * once per class; reads and writes of the game's state are made under the framework's frame lock.
 */
public final class GameDriver
{
	static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
		RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5, BUY = Canvas.KEY_NUM1, NEXT = Canvas.KEY_STAR,
		REPEAT = Canvas.KEY_POUND, MENU = Canvas.KEY_NUM0, SOFT = MainCanvas.SOFT_LEFT;

	static FantasyWarrior2_Good game;

	private GameDriver()
	{
	}

	/** Starts the MIDlet (once per JVM) and waits for the main menu. */
	static FantasyWarrior2_Good start(String... extra)
	{
		if (game == null)
		{
			String[] args = new String[extra.length + 3];
			System.arraycopy(extra, 0, args, 0, extra.length);
			args[extra.length] = "--appclassloader";
			args[extra.length + 1] = "system";
			args[extra.length + 2] = "FantasyWarrior2_Good";
			Headless.main(args);
			waitFor("the MIDlet", new Check()
			{
				public boolean ok()
				{
					return GameMIDlet.getInstance() != null;
				}
			});
			game = (FantasyWarrior2_Good) GameMIDlet.getInstance();
		}
		waitFor("the main menu", new Check()
		{
			public boolean ok()
			{
				return game.screen == GameMIDlet.MENU;
			}
		});
		return game;
	}

	interface Check
	{
		boolean ok();
	}

	/** Waits up to 20 s for the check to hold, testing it under the frame lock. */
	static void waitFor(String what, final Check check)
	{
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			final boolean[] ok = new boolean[1];
			if (game == null)
			{
				ok[0] = check.ok();
			}
			else
			{
				locked(new Runnable()
				{
					public void run()
					{
						ok[0] = check.ok();
					}
				});
			}
			if (ok[0])
			{
				return;
			}
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	static void sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Lets the loop run the given number of frames. */
	static void frames(int n)
	{
		final int target = game.frameCount + n;
		waitFor(n + " frames", new Check()
		{
			public boolean ok()
			{
				return game.frameCount >= target;
			}
		});
	}

	/** Runs the code under the lock the loop holds for each frame and each key. */
	static void locked(Runnable code)
	{
		Object lock = get(GameMIDlet.getInstance(), GameMIDlet.class, "lock");
		synchronized (lock)
		{
			code.run();
		}
	}

	static void press(int key)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
	}

	static void release(int key)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	}

	/** A short key press: down, a few frames, up, a few frames. */
	static void tap(int key)
	{
		press(key);
		frames(4);
		release(key);
		frames(4);
	}

	/** Holds a key down for the given time. */
	static void hold(int key, int ms)
	{
		press(key);
		sleep(ms);
		release(key);
		frames(4);
	}

	/** Chooses the main menu entry with the given label id (8 Continue, 6 New game, 1 Sound). */
	static void choose(final int entry)
	{
		for (int n = 0; n < 4 && game.menus.entryAt(RenderState.selectedIndex) != entry; n++)
		{
			tap(DOWN);
		}
		if (game.menus.entryAt(RenderState.selectedIndex) != entry)
		{
			throw new AssertionError("entry " + entry + " can't be selected");
		}
		tap(FIRE);
	}

	/** Starts a new game from the main menu and waits for the start map. */
	static void newGame()
	{
		start();
		choose(6);
		waitForScreen(2);
	}

	/** Waits until the game shows the given screen (1 loading, 2 world, 3 menu, 4 message ...). */
	static void waitForScreen(final int screen)
	{
		waitFor("screen " + screen, new Check()
		{
			public boolean ok()
			{
				return game.screen == GameMIDlet.GAME && intField("currentScreen") == screen;
			}
		});
		frames(2);
	}

	static int intField(String name)
	{
		return ((Integer) get(game, FantasyWarrior2_Good.class, name)).intValue();
	}

	static Object field(String name)
	{
		return get(game, FantasyWarrior2_Good.class, name);
	}

	static void setField(final String name, final Object value)
	{
		locked(new Runnable()
		{
			public void run()
			{
				try
				{
					Field f = FantasyWarrior2_Good.class.getDeclaredField(name);
					f.setAccessible(true);
					f.set(game, value);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
		});
	}

	/** Calls one of the game's own methods under the frame lock. */
	static Object call(final String name, final Object... args)
	{
		final Object[] result = new Object[1];
		locked(new Runnable()
		{
			public void run()
			{
				try
				{
					for (Method m : FantasyWarrior2_Good.class.getDeclaredMethods())
					{
						if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
						{
							m.setAccessible(true);
							result[0] = m.invoke(game, args);
							return;
						}
					}
					throw new NoSuchMethodException(name);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
		});
		return result[0];
	}

	private static Object get(Object target, Class type, String name)
	{
		try
		{
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
