/** Helpers of the map tests: a map loaded at a story flag with the player at a spot, and walks with a key held. */
final class MapPlay
{
	private MapPlay()
	{
	}

	static Actor player()
	{
		return FantasyWarrior2_Good.player;
	}

	static int screen()
	{
		return GameDriver.intField("currentScreen");
	}

	/** Loads the map as the game does (setScreen(2)) at the flag and its chapter, the player's feet at x, y. */
	static void load(final int map, final int flag, final int x, final int y)
	{
		if (GameDriver.game == null)
		{
			GameDriver.start("--rms", "memory");
			GameDriver.newGame();
		}
		GameDriver.waitFor("the map", () -> screen() == 2 || screen() == 4);
		GameDriver.locked(() -> {
			FantasyWarrior2_Good.storyFlag = flag;
			GameDriver.setField("chapter", flag < 8 ? 0 : flag < 19 ? 1 : flag < 25 ? 2 : flag < 30 ? 3 : flag < 37 ? 4 : 5);
			GameDriver.setField("positionPending", false);
			FantasyWarrior2_Good.currentMap = map;
			player().setPosition(x, y);
			GameDriver.call("setScreen", 2);
		});
		GameDriver.waitFor("the load", () -> screen() != 1);
		GameDriver.frames(4);
	}

	/** Moves the player on the loaded map and lets the world run a tick there. */
	static void put(int x, int y)
	{
		GameDriver.locked(() -> player().setPosition(x, y));
		GameDriver.frames(2);
	}

	/** Holds the key until the check holds, then lets go. */
	static void walk(int key, GameDriver.Check until)
	{
		GameDriver.press(key);
		GameDriver.waitFor("a walk", until);
		GameDriver.release(key);
		GameDriver.frames(4);
	}

	/** Waits for the message panel and checks its string, then closes it with # and waits for the map. */
	static void message(int id)
	{
		GameDriver.waitForScreen(4);
		if (GameDriver.intField("messageId") != id || !ResourceLoader.getString(id).equals(ListOverlay.lastText))
		{
			throw new AssertionError("message " + GameDriver.intField("messageId") + " instead of " + id);
		}
		GameDriver.tap(GameDriver.REPEAT);
		GameDriver.waitForScreen(2);
	}

	static void at(int x, int y)
	{
		if (player().pixelX != x || player().pixelY != y)
		{
			throw new AssertionError("player at " + player().pixelX + "," + player().pixelY + " instead of " + x + "," + y);
		}
	}
}
