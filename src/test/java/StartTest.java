import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	@Test
	public void splashThenMainMenuThenNewGame()
	{
		FantasyWarrior2_Good game = GameDriver.start();
		assertEquals(Menus.MAIN, game.menus.current);
		GameDriver.newGame();
		assertEquals(15, FantasyWarrior2_Good.currentMap);
		assertEquals(60, FantasyWarrior2_Good.player.pixelX);
		assertEquals(60, FantasyWarrior2_Good.player.pixelY);
		assertTrue((Boolean) GameDriver.field("gameReady"));
	}
}
