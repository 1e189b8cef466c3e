import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The potion and upgrade shops in map 14, and the checks they make before selling. */
public class ShopTest
{
	static FantasyWarrior2_Good game;

	static int potions()
	{
		return FantasyWarrior2_Good.items[FantasyWarrior2_Good.POTION_SLOT];
	}

	static int weapon()
	{
		return FantasyWarrior2_Good.items[FantasyWarrior2_Good.UPGRADE_SLOT];
	}

	/** Holds the key down until the check holds. */
	static void walk(int key, GameDriver.Check until)
	{
		GameDriver.press(key);
		GameDriver.waitFor("a walk", until);
		GameDriver.release(key);
		GameDriver.frames(4);
	}

	/** A new game, then the walk east from the start and up through the door at 13,4 of map 15. */
	static void enterShop()
	{
		if (game == null)
		{
			GameDriver.newGame();
			game = GameDriver.game;
			walk(GameDriver.RIGHT, () -> FantasyWarrior2_Good.player.pixelX >= 13 * 12 + 3);
			walk(GameDriver.UP, () -> FantasyWarrior2_Good.currentMap == 14);
			GameDriver.waitForScreen(2);
		}
	}

	/** Sets the purse and the potion and weapon counts under the frame lock. */
	static void stock(final int gold, final int potions, final int weapon)
	{
		GameDriver.locked(() -> {
			game.gold = gold;
			FantasyWarrior2_Good.items[FantasyWarrior2_Good.POTION_SLOT] = potions;
			FantasyWarrior2_Good.items[FantasyWarrior2_Good.UPGRADE_SLOT] = weapon;
		});
	}

	/** Puts the player two tiles below the shop counters' NPC row. */
	static void place(final int x)
	{
		GameDriver.locked(() -> FantasyWarrior2_Good.player.setPosition(x, 9 * 12));
	}

	/** Walks until the NPC of the given kind is in range. */
	static void approach(int key, final int kind)
	{
		walk(key, () -> {
			int n = GameDriver.intField("activeNpc");
			return n != -1 && FantasyWarrior2_Good.npcs[n].kind == kind;
		});
	}

	/** Presses the key and waits for the screen, then checks the panel shows the message. */
	static void key(int key, int screen, int message, String... args)
	{
		GameDriver.tap(key);
		GameDriver.waitForScreen(screen);
		if (message >= 0)
		{
			assertEquals(message, GameDriver.intField("messageId"));
			assertEquals(ResourceLoader.getFormattedString(message, args.length == 0 ? null : args),
				ListOverlay.lastText);
		}
	}

	@Test
	public void potionShopAndUpgradeShopSell()
	{
		enterShop();
		stock(10, 0, 1);
		walk(GameDriver.LEFT, () -> FantasyWarrior2_Good.player.pixelX <= 4 * 12 + 6);
		approach(GameDriver.UP, 2);
		key(GameDriver.FIRE, 6, 39);
		assertTrue(ListOverlay.lastText.contains("10 gold"));
		key(GameDriver.BUY, 4, 124);
		assertEquals(0, game.gold);
		assertEquals(1, potions());
		key(GameDriver.REPEAT, 6, 39);
		key(GameDriver.BUY, 4, 120);
		assertEquals(1, potions());
		key(GameDriver.REPEAT, 2, -1);

		stock(650, 1, 1);
		approach(GameDriver.RIGHT, 3);
		key(GameDriver.FIRE, 7, 37, "150");
		key(GameDriver.BUY, 4, 124);
		assertEquals(2, weapon());
		assertEquals(500, game.gold);
		key(GameDriver.REPEAT, 7, 37, "500");
		key(GameDriver.BUY, 4, 124);
		assertEquals(3, weapon());
		assertEquals(0, game.gold);
		key(GameDriver.REPEAT, 2, -1);
		key(GameDriver.FIRE, 4, 38);
		key(GameDriver.REPEAT, 2, -1);
	}

	@Test
	public void shopsRefuseAFourthPotionAndALevelTheGoldDoesNotCover()
	{
		enterShop();
		place(4 * 12 + 6);
		stock(100, 3, 2);
		approach(GameDriver.UP, 2);
		key(GameDriver.FIRE, 6, 39);
		key(GameDriver.BUY, 4, 120);
		assertEquals(3, potions());
		assertEquals(100, game.gold);
		key(GameDriver.REPEAT, 2, -1);

		place(10 * 12 + 6);
		stock(499, 3, 2);
		approach(GameDriver.UP, 3);
		key(GameDriver.FIRE, 7, 37, "500");
		key(GameDriver.BUY, 4, 120);
		assertEquals(2, weapon());
		assertEquals(499, game.gold);
		key(GameDriver.REPEAT, 2, -1);
	}
}
