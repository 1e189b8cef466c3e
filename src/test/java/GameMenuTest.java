/*
 * Opens the in-game menu (screen 3) on a 128x128 device and checks the menu state after each key
 * through assertMenu, which reads currentScreen, menuTab and menuScroll. FIRE and MENU then close
 * the menu back to the map (screen 2).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class GameMenuTest
{
	/** 0 opens the in-game menu: left/right switch tabs, up/down scroll (a 128x128 screen), 5 or 0 closes. */
	@Test
	public void menuTabsScrollAndClose()
	{
		GameDriver.start("--resizableDevice", "128", "128");
		GameDriver.newGame();
		GameDriver.tap(GameDriver.MENU);
		GameDriver.waitForScreen(3);
		assertMenu(2, 0); // world map
		assertEquals(0xE6D2B4, StartTest.pixel(8, 29));
		GameDriver.tap(GameDriver.RIGHT);
		assertMenu(0, 0); // statistics
		int[] rows = StartTest.pixels(10, 64, 108, 40);
		GameDriver.tap(GameDriver.DOWN);
		assertMenu(0, 1);
		// The statistics rows must be redrawn when the list scrolls by one row.
		assertFalse(Arrays.equals(rows, StartTest.pixels(10, 64, 108, 40)));
		GameDriver.tap(GameDriver.DOWN);
		GameDriver.tap(GameDriver.DOWN);
		// Two more DOWN taps from row 1 stop at row 2, the last row.
		assertMenu(0, 2); // held at the last row
		GameDriver.tap(GameDriver.UP);
		assertMenu(0, 1);
		GameDriver.tap(GameDriver.LEFT);
		// Tabs wrap both ways: RIGHT from tab 2 gave tab 0, and LEFT from tab 0 gives tab 2.
		assertMenu(2, 0);
		GameDriver.tap(GameDriver.LEFT);
		assertMenu(1, 0); // inventory
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.waitForScreen(2);
		GameDriver.tap(GameDriver.MENU);
		GameDriver.waitForScreen(3);
		GameDriver.tap(GameDriver.MENU);
		GameDriver.waitForScreen(2);
	}

	private static void assertMenu(int tab, int scroll)
	{
		assertEquals(3, GameDriver.intField("currentScreen"));
		assertEquals(tab, GameDriver.intField("menuTab"));
		assertEquals(scroll, GameDriver.intField("menuScroll"));
	}
}
