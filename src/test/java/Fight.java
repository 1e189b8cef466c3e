import java.util.Arrays;

/** Steps the battle tests share: a map loaded by the game's own setScreen(2), an arena entered through a touched group. */
final class Fight
{
	static FantasyWarrior2_Good g;

	private Fight()
	{
	}

	static Actor player()
	{
		return FantasyWarrior2_Good.player;
	}

	static Actor enemy(int n)
	{
		return FantasyWarrior2_Good.enemies[n];
	}

	static int screen()
	{
		return GameDriver.intField("currentScreen");
	}

	/** A new game (once), then the map at the story flag with every group back, the player at x, y with 30 health. */
	static void map(final int map, final int flag, final int x, final int y)
	{
		if (g == null)
		{
			GameDriver.newGame();
			g = GameDriver.game;
		}
		GameDriver.locked(() -> {
			Arrays.fill((byte[]) GameDriver.field("clearedFlags"), (byte) 0);
			FantasyWarrior2_Good.battleMode = 0;
			FantasyWarrior2_Good.currentMap = map;
			FantasyWarrior2_Good.storyFlag = flag;
			GameDriver.setField("positionPending", false);
			GameDriver.call("setScreen", 2);
		});
		GameDriver.waitForScreen(2);
		GameDriver.locked(() -> {
			player().resetActions();
			player().setPosition(x, y);
			player().maxHealth = player().health = 30;
		});
	}

	/** Touches enemy group 0 of the map with the battle script given and waits out the wipe into the arena. */
	static void arena(final int script)
	{
		GameDriver.locked(() -> {
			player().touchedEnemy = 0;
			player().scriptIndex = script;
		});
		GameDriver.waitFor("the arena", () -> FantasyWarrior2_Good.battleMode == 1 && screen() == 2
			&& FantasyWarrior2_Good.actionTimer <= 0);
	}

	/** Stands the actor at x, y, stunned for the given time (0: free). */
	static void put(Actor a, int x, int y, int stun)
	{
		a.setPosition(x, y);
		a.hitTimer = stun;
	}

	/** Taps fire on the result panel until another panel (or the map) shows. */
	static void next()
	{
		String text = ListOverlay.lastText;
		for (int k = 0; k < 20 && Fight.screen() == 5 && text.equals(ListOverlay.lastText); k++)
		{
			GameDriver.tap(GameDriver.FIRE);
		}
		GameDriver.waitFor("the next panel", () -> Fight.screen() == 5 || Fight.screen() == 2);
	}
}
