import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class PauseTest
{
	/** The soft key pauses; Resume brings back the game with its message panel on the page it showed. */
	@Test
	public void resumeRestoresTheOpenPanelAtItsPage()
	{
		FantasyWarrior2_Good game = GameDriver.start();
		int[] panel = messageOnSecondPage();
		GameDriver.tap(GameDriver.SOFT);
		assertEquals(GameMIDlet.MENU, game.screen);
		assertEquals(Menus.PAUSE, game.menus.current);
		assertEquals(0, RenderState.stateMode);
		assertFalse(Arrays.equals(panel, panel()));
		GameDriver.choose(4);
		GameDriver.frames(4);
		assertEquals(GameMIDlet.GAME, game.screen);
		assertEquals(1, RenderState.stateMode);
		assertEquals(4, GameDriver.intField("currentScreen"));
		assertEquals(1, GameDriver.intField("menuScroll"));
		assertArrayEquals(panel, panel());
	}

	/** New game: walks to the Elder, talks and turns the message to its second page. */
	static int[] messageOnSecondPage()
	{
		GameDriver.newGame();
		ContinueTest.walk(GameDriver.RIGHT, () -> GameDriver.intField("activeNpc") != -1);
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.waitForScreen(4);
		GameDriver.tap(GameDriver.DOWN);
		assertEquals(1, GameDriver.intField("menuScroll"));
		return panel();
	}

	/** Pixels of the open panel as displayed. */
	static int[] panel()
	{
		return StartTest.pixels(ListOverlay.savedX, ListOverlay.savedY, ListOverlay.savedWidth, ListOverlay.savedHeight);
	}
}
