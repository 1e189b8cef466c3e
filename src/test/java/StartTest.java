import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

public class StartTest
{
	/** Start: the splash ends on a key, or after two seconds without one; then the main menu. */
	@Test
	public void splashUntilAKeyOrTwoSecondsThenMainMenu() throws Exception
	{
		FantasyWarrior2_Good game = launch();
		long t = System.currentTimeMillis();
		assertEquals(GameMIDlet.SPLASH, game.screen);
		GameDriver.frames(2);
		assertEquals(0xFFFFFF, pixel(1, 1));
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.start();
		assertTrue(System.currentTimeMillis() - t < 1200);
		assertEquals(Menus.MAIN, game.menus.current);
		assertEquals(6, game.menus.entryAt(RenderState.selectedIndex));
		assertNotEquals(0xFFFFFF, pixel(1, 1));

		launch();
		t = System.currentTimeMillis();
		GameDriver.start();
		t = System.currentTimeMillis() - t;
		assertTrue(t + " ms", t >= 1800 && t < 3000);
	}

	/** Ends the MIDlet if it runs and starts it again in this JVM; the record stores stay with --rms file. */
	static FantasyWarrior2_Good launch(String... extra) throws Exception
	{
		final GameMIDlet old = GameMIDlet.getInstance();
		if (old != null && MIDletBridge.getCurrentMIDlet() == old)
		{
			MIDletBridge.getMIDletAccess().destroyApp(true);
		}
		GameDriver.game = null;
		String[] args = new String[extra.length + 3];
		System.arraycopy(extra, 0, args, 0, extra.length);
		System.arraycopy(new String[] { "--appclassloader", "system", "FantasyWarrior2_Good" }, 0, args, extra.length, 3);
		Headless.main(args);
		GameDriver.waitFor("the MIDlet", () -> GameMIDlet.getInstance() != old);
		return GameDriver.game = (FantasyWarrior2_Good) GameMIDlet.getInstance();
	}

	/** RGB of the displayed screen, read under the frame lock. */
	static int[] pixels(int x, int y, int w, int h)
	{
		int[] rgb = new int[w * h];
		GameDriver.locked(() -> ((BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
			.getDisplayImage()).getImage()).getRGB(x, y, w, h, rgb, 0, w));
		for (int i = 0; i < rgb.length; i++)
		{
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	static int pixel(int x, int y)
	{
		return pixels(x, y, 1, 1)[0];
	}

	/** A field of any class (static when target is a Class). */
	static Object get(Object target, String name) throws Exception
	{
		Class type = target instanceof Class ? (Class) target : target.getClass();
		while (true)
		{
			try
			{
				Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target instanceof Class ? null : target);
			}
			catch (NoSuchFieldException e)
			{
				type = type.getSuperclass();
				if (type == null)
				{
					throw e;
				}
			}
		}
	}
}
