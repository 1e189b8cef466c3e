import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest
{
	/** New game: the loading bar on a black screen, then map 15 with the player at 60,60 and the HUD. */
	@Test
	public void loadingBarThenStartMapWithPlayerAndHud()
	{
		GameDriver.start();
		final int w = GameMIDlet.screenWidth, h = GameMIDlet.screenHeight;
		GameDriver.choose(6);
		// The bar's white frame, drawn only while the loading screen (1) is up.
		GameDriver.waitFor("the loading bar", () -> GameDriver.intField("currentScreen") == 1
			&& StartTest.pixel((w - (w >> 2) >> 1) - 1, h - h / 21 - 1) == 0xFFFFFF && StartTest.pixel(1, 1) == 0);
		GameDriver.waitForScreen(2);
		assertEquals(15, FantasyWarrior2_Good.currentMap);
		assertEquals(60, FantasyWarrior2_Good.player.pixelX);
		assertEquals(60, FantasyWarrior2_Good.player.pixelY);
		// Item box frame and fill, heart, gold coin.
		int x = w >> 5, y = h >> 5, gx = w - 42;
		int[] hud = { StartTest.pixel(x + 1, y + 1), StartTest.pixel(x + 2, y + 2), StartTest.pixel(gx + 4, y + 4),
			StartTest.pixel(gx + 4, y + 13) };
		assertArrayEquals(new int[] { 0xF0BE78, 0x87643C, 0xE02030, 0xF0C020 }, hud);
	}
}
