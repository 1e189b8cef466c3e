/*
 * Checks Continue across a restart. A first MIDlet runs with file-backed record stores in a
 * temporary home, plays into map 16 and is exited. A second launch then loads the save through
 * Continue, and the map, position, level, gold and items must match what the first run left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContinueTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/** Continue: off without a save; after play on map 16, Exit and a restart, it loads the autosave. */
	@Test
	public void continueLoadsTheAutosaveAfterARestart() throws Exception
	{
		// Pointing user.home at the temporary folder makes the first launch start with no save.
		System.setProperty("user.home", home.getRoot().getPath());
		final FantasyWarrior2_Good game = GameDriver.start("--rms", "file");
		assertFalse(Storage.isMenuEnabled(8));
		// UP stays on New game (6) because the disabled Continue entry is skipped.
		GameDriver.tap(GameDriver.UP);
		assertEquals(6, game.menus.entryAt(RenderState.selectedIndex));
		GameDriver.newGame();
		GameDriver.locked(() -> {
			game.gold = 123;
			game.level = 3;
			FantasyWarrior2_Good.items[0] = 1;
			FantasyWarrior2_Good.items[3] = 2;
		});
		// A snapshot of the items taken now, compared against the items after the reload.
		int[] items = FantasyWarrior2_Good.items.clone();
		// Down to row 8, then east through the edge exit to map 16; the load autosaves.
		walk(GameDriver.DOWN, () -> FantasyWarrior2_Good.player.pixelY >= 100);
		walk(GameDriver.RIGHT, () -> FantasyWarrior2_Good.currentMap == 16);
		// gameReady together with a screen other than 1 (loading) means the map load has finished.
		GameDriver.waitFor("map 16", () -> (Boolean) GameDriver.field("gameReady") && GameDriver.intField("currentScreen") != 1);
		int x = FantasyWarrior2_Good.player.pixelX, y = FantasyWarrior2_Good.player.pixelY;
		GameDriver.tap(GameDriver.SOFT);
		GameDriver.choose(5);
		SoundExitTest.exit(game);

		final FantasyWarrior2_Good next = StartTest.launch("--rms", "file");
		GameDriver.tap(GameDriver.REPEAT); // ends the splash; the menu ignores #
		GameDriver.start();
		assertTrue(Storage.isMenuEnabled(8));
		// With the save present, Continue is enabled and selected first.
		assertEquals(8, next.menus.entryAt(RenderState.selectedIndex));
		GameDriver.choose(8);
		GameDriver.waitFor("the load", () -> (Boolean) GameDriver.field("gameReady") && GameDriver.intField("currentScreen") != 1);
		assertEquals(16, FantasyWarrior2_Good.currentMap);
		assertEquals(x, FantasyWarrior2_Good.player.pixelX);
		assertEquals(y, FantasyWarrior2_Good.player.pixelY);
		assertEquals(3, next.level);
		assertEquals(123, next.gold);
		assertArrayEquals(items, FantasyWarrior2_Good.items);
	}

	/** Holds a key until the check holds. */
	static void walk(int key, GameDriver.Check until)
	{
		GameDriver.press(key);
		GameDriver.waitFor("the walk", until);
		GameDriver.release(key);
	}
}
