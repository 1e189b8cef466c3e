import static org.junit.Assert.*;

import org.junit.Test;

/** Spells, potions and defeat in battle, and the rules of shots and of getting up. */
public class SpellTest
{
	static int potions()
	{
		return FantasyWarrior2_Good.items[3];
	}

	static Actor player()
	{
		return Fight.player();
	}

	static Actor enemy(int n)
	{
		return Fight.enemy(n);
	}

	/** Selects the item with a full charge and presses fire. */
	static void cast(final int item)
	{
		GameDriver.locked(() -> {
			GameDriver.setField("magicCharge", 8000);
			GameDriver.setField("selectedItem", item);
			player().hitTimer = 0;
		});
		GameDriver.tap(GameDriver.FIRE);
	}

	/** Script 0: two slimes (3 health, power 1), held still by long stuns where the steps put them. */
	@Test
	public void spellsAndPotionsWorkInBattleAndDefeatReloadsTheSave()
	{
		Fight.map(16, 0, 126, 150);
		Fight.arena(0);
		GameDriver.locked(() -> {
			for (int i = 0; i < 5; i++)
			{
				FantasyWarrior2_Good.items[i] = i == 3 ? 2 : 1;
			}
			Fight.put(enemy(0), 54, 60, 9000);
			Fight.put(enemy(1), 126, 60, 9000);
		});
		// The bolt flies to the nearer slime with its trail.
		cast(2);
		assertEquals(1, Projectiles.state[0]);
		assertTrue(GameDriver.intField("particleCount") > 0);
		GameDriver.waitFor("the bolt", () -> Projectiles.state[0] != 1);
		assertEquals(2, enemy(0).health);
		assertEquals(3, enemy(1).health);
		// The quake stuns the slime in front, not the other.
		GameDriver.locked(() -> {
			Fight.put(enemy(0), 54, 60, 0);
			Fight.put(enemy(1), 126, 60, 0);
			player().setPosition(54, 84);
			player().facing = 1;
		});
		cast(0);
		assertTrue(enemy(0).hitTimer > 2000);
		assertEquals(0, enemy(1).hitTimer);
		assertTrue(GameDriver.intField("magicCharge") < 8000);
		// The aura takes a blow.
		cast(1);
		assertTrue(FantasyWarrior2_Good.pulseTimer > 14000);
		GameDriver.locked(() -> Fight.put(enemy(1), player().pixelX, player().pixelY, 0));
		GameDriver.waitFor("a blow on the aura", () -> FantasyWarrior2_Good.pulseLevel == 1);
		assertEquals(30, player().health);
		// A potion heals up to the maximum.
		GameDriver.locked(() -> {
			FantasyWarrior2_Good.pulseTimer = 0;
			player().health = 10;
			Fight.put(enemy(1), 126, 60, 9000);
		});
		cast(3);
		assertEquals(30, player().health);
		assertEquals(20, player().popupValue);
		assertTrue(FantasyWarrior2_Good.healTimer > 0);
		assertEquals(1, potions());
		// Fallen with a potion left, the player gets up with half health.
		GameDriver.locked(() -> {
			player().health = 1;
			Fight.put(enemy(1), player().pixelX, player().pixelY, 0);
		});
		GameDriver.waitFor("the potion", () -> potions() == 0);
		assertEquals(15, player().health);
		// Fallen with none, the defeat panel, then the game reloads from the save.
		GameDriver.locked(() -> player().health = 1);
		GameDriver.waitForScreen(5);
		assertEquals(4, GameDriver.intField("resultStage"));
		assertEquals(ResourceLoader.getString(117), ListOverlay.lastText);
		Fight.next();
		GameDriver.waitForScreen(2);
		assertEquals(0, FantasyWarrior2_Good.battleMode);
		assertEquals(16, FantasyWarrior2_Good.currentMap);
		assertEquals(15, player().health);
	}

	/** Script 0, the slimes stunned in place; the shots are moved by Projectiles.update under the frame lock. */
	@Test
	public void theBoltPassesTheFallenHitsTheLivingAndShotsEndAtTheEdge()
	{
		Fight.map(16, 0, 126, 150);
		Fight.arena(0);
		GameDriver.locked(() -> {
			Actor dead = enemy(0), live = enemy(1), p = player();
			Fight.put(dead, 50, 100, 9000);
			Fight.put(live, 100, 100, 9000);
			dead.health = 0;
			p.setPosition(150, 100);
			FantasyWarrior2_Good.pulseTimer = 0;
			Projectiles.setOrigin(20 << 16, 92 << 16, 0);
			Projectiles.damage[0] = 1;
			Projectiles.fireAt(150, 92, 96, 0);
			assertEquals(96 * 128, Projectiles.dirX[0]);
			assertEquals(0, Projectiles.dirY[0]);
			Projectiles.update(1000);
			assertEquals(0, Projectiles.state[0]);
			assertEquals(100, Projectiles.posX[0], 6);
			assertEquals(2, live.health);
			Projectiles.update(240);
			assertEquals(0, Projectiles.state[0]);
			Projectiles.update(20);
			assertEquals(2, Projectiles.state[0]);
			// An enemy's shot hits the player for its damage.
			int s = live.projectileIds[0];
			Projectiles.setOrigin(100 << 16, 92 << 16, s);
			Projectiles.damage[s] = 2;
			Projectiles.fireAt(150, 90, 60, s);
			Projectiles.update(1000);
			assertEquals(0, Projectiles.state[s]);
			assertEquals(28, p.health);
			// One that meets nothing flies to the map edge and ends there.
			Projectiles.setOrigin(130 << 16, 92 << 16, 0);
			Projectiles.fireAt(130, 0, 96, 0);
			Projectiles.update(900);
			assertEquals(1, Projectiles.state[0]);
			assertEquals(5, Projectiles.posY[0]);
			Projectiles.update(200);
			assertEquals(2, Projectiles.state[0]);
		});
	}

	/** Script 0, the slimes stunned in place. */
	@Test
	public void aFallWithPotionsUsesOneAndThePlayerFightsOn()
	{
		Fight.map(16, 0, 126, 150);
		Fight.arena(0);
		GameDriver.locked(() -> {
			FantasyWarrior2_Good.items[3] = 2;
			FantasyWarrior2_Good.items[4] = 1;
			FantasyWarrior2_Good.pulseTimer = 0;
			Fight.put(enemy(0), 54, 60, 9000);
			Fight.put(enemy(1), 90, 100, 9000);
			player().setPosition(78, 100);
			player().facing = 3;
			player().power = 1;
			player().health = 2;
			player().hit(5, 54, 60, false);
			assertEquals(0, player().hit(5, 54, 60, false));
		});
		GameDriver.waitFor("the potion", () -> player().isAlive());
		assertEquals(1, potions());
		assertEquals(15, player().health);
		assertEquals(15, player().popupValue);
		assertEquals(0, player().hitTimer);
		GameDriver.tap(GameDriver.FIRE);
		assertEquals(2, enemy(1).health);
		GameDriver.frames(70);
		assertEquals(2, Fight.screen());
		assertEquals(1, FantasyWarrior2_Good.battleMode);
		assertEquals(1, potions());
	}
}
