/*
 * Drives the battle inside the running headless game. Each test loads a map with Fight.map and
 * reaches the arena in one of two ways: by walking into a group, or through Fight.arena. It then
 * either lets the frame loop run and polls the result, or calls Actor methods directly inside
 * GameDriver.locked, so that no frame runs between a step and the asserts that follow it. Actors
 * come from the game's static player and enemies array, and private fields are read by name
 * through reflection.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The battle from a touched group to the reward, and the rules of strikes, stuns and victory. */
public class BattleTest
{
	static Actor player()
	{
		return Fight.player();
	}

	static Actor enemy(int n)
	{
		return Fight.enemy(n);
	}

	/**
	 * Reads a private int field of GameDriver.game by reflection; a wrong name or a field that is
	 * not an int fails with an unchecked exception.
	 */
	static int field(String name)
	{
		return GameDriver.intField(name);
	}

	@Test
	public void touchingAGroupFightsItForTheRewardAndALevel()
	{
		Fight.map(12, 0, 78, 200);
		final FantasyWarrior2_Good g = Fight.g;
		// Gold is taken before the fight so the reward can be checked as a difference at the end.
		final int gold = g.gold;
		// Zero experience and level make the outcome exact: the result panel shows 45 and 25, and
		// the level ends at 1.
		GameDriver.locked(() -> {
			GameDriver.setField("experience", 0);
			g.level = 0;
			player().power = 4;
		});
		GameDriver.press(GameDriver.UP);
		// UP is held until the wipe appears, so the touch surely happens, and released before the
		// arena layout is checked.
		GameDriver.waitFor("the wipe", () -> Fight.screen() == 8);
		GameDriver.release(GameDriver.UP);
		// battleMode 1 while screen 8 still shows means the arena has been built behind the wipe.
		GameDriver.waitFor("the arena", () -> FantasyWarrior2_Good.battleMode == 1 && Fight.screen() == 8);
		GameDriver.locked(() -> {
			assertEquals(25, field("battleMap"));
			assertEquals(3, FantasyWarrior2_Good.battleEnemyCount);
			assertEquals(6, enemy(0).kind);
			assertEquals(2, enemy(1).kind);
			assertEquals(2, enemy(2).kind);
			assertEquals(54, enemy(0).pixelX);
			assertEquals(126, enemy(1).pixelX);
			assertEquals(30, enemy(2).pixelX);
			assertEquals(96, enemy(2).pixelY);
			assertEquals(78, player().pixelX);
			assertEquals(132, player().pixelY);
		});
		// Every blow is told by its size: 1 a goblin's touch, 2 the mage's orb.
		final int[] seen = { 30, 0, 0 };
		GameDriver.waitFor("a touch and an orb", () -> {
			int h = player().health;
			// A drop of 1 or 2 since the last poll sets seen[1] or seen[2]; bigger drops and rises
			// are ignored. Example: from 30 to 28 gives 30 - 28 = 2, so seen[2] = 1.
			if (h < seen[0] && seen[0] - h < 3)
			{
				seen[seen[0] - h] = 1;
			}
			// The reading is refreshed on every poll, so each drop is measured from the previous
			// poll rather than from 30.
			seen[0] = h;
			return seen[1] + seen[2] == 2;
		});
		// Each of up to 80 rounds aims at one living enemy and taps FIRE; the loop ends early once
		// battleEnemyCount is 0.
		for (int k = 0; k < 80 && FantasyWarrior2_Good.battleEnemyCount > 0; k++)
		{
			GameDriver.locked(() -> {
				Actor e = null;
				// Counting down from slot 2 lets the last assignment win, so e ends as the
				// lowest-numbered living enemy.
				for (int n = 2; n >= 0; n--)
				{
					e = enemy(n).isAlive() ? enemy(n) : e;
				}
				// Standing 8 pixels below the target with facing 1 puts it in reach of the strike.
				player().setPosition(e.pixelX, e.pixelY + 8);
				player().facing = 1;
			});
			GameDriver.tap(GameDriver.FIRE);
		}
		assertEquals(0, FantasyWarrior2_Good.battleEnemyCount);
		// A positive victoryTimer marks the pause before result screen 5.
		GameDriver.waitFor("the victory pause", () -> FantasyWarrior2_Good.victoryTimer > 0);
		GameDriver.waitForScreen(5);
		assertEquals(0, field("resultStage"));
		// Experience 45 and gold 25 on this panel are the same amounts the final asserts find
		// added to the game.
		assertEquals(ResourceLoader.getFormattedString(112, new String[] { "45", "25" }), ListOverlay.lastText);
		Fight.next();
		// Fight.next waits for lastText to change, so this is the second panel, not the first
		// again.
		assertTrue(ListOverlay.lastText.startsWith(ResourceLoader.getFormattedString(113, new String[] { "2" })));
		Fight.next();
		assertEquals(1, g.level);
		assertEquals(45, field("experience"));
		assertEquals(gold + 25, g.gold);
		assertEquals(12, FantasyWarrior2_Good.currentMap);
		assertEquals(0, FantasyWarrior2_Good.enemyCount);
	}

	@Test
	public void walkingOutOfTheArenaGapFleesToTheGroupOnTheMap()
	{
		Fight.map(16, 0, 126, 150);
		Fight.arena(5);
		GameDriver.locked(() -> player().setPosition(90, 150));
		GameDriver.press(GameDriver.DOWN);
		// Fleeing restores battleMode 0 and screen 2. The player returns to the map spot it
		// touched the group from, and the group stays at encounterX. touchedEnemy -1 means no
		// touch is pending.
		GameDriver.waitFor("the map", () -> FantasyWarrior2_Good.battleMode == 0 && Fight.screen() == 2);
		GameDriver.release(GameDriver.DOWN);
		assertEquals(16, FantasyWarrior2_Good.currentMap);
		assertEquals(126, player().pixelX);
		assertEquals(150, player().pixelY);
		assertEquals(1, FantasyWarrior2_Good.enemyCount);
		assertEquals(field("encounterX"), enemy(0).fixedX);
		assertEquals(-1, player().touchedEnemy);
	}

	/** Script 2: goblins (5 health, stun 0.5 s) in slots 0 and 1, a shield guard (kind 3) in slot 2. */
	@Test
	public void theStrikeHurtsWhatIsInFrontAndAFallCountsOnce()
	{
		Fight.map(16, 0, 126, 150);
		Fight.arena(2);
		GameDriver.locked(() -> {
			Actor p = player(), a = enemy(0), b = enemy(1), guard = enemy(2);
			p.setPosition(78, 100);
			p.facing = 3;
			p.power = 2;
			// With power 2 and upgrade 3 one strike takes 4 health: goblin a drops from 5 to 1. b
			// at 66 is behind the player, who faces 3 toward larger x, so b keeps its 5.
			FantasyWarrior2_Good.items[FantasyWarrior2_Good.UPGRADE_SLOT] = 3;
			Fight.put(a, 90, 100, 0);
			Fight.put(b, 66, 100, 0);
			Fight.put(guard, 100, 110, 0);
			guard.state = 3;
			// handleAction(4) is the strike. It knocks a from 90 to 98 and sets the goblin's 500
			// ms stun.
			p.handleAction(4);
			assertEquals(1, a.health);
			assertEquals(-4, a.popupValue);
			assertEquals(500, a.hitTimer);
			assertEquals(98, a.pixelX);
			assertEquals(5, b.health);
			assertEquals(6, guard.health);
			assertEquals(600, guard.ringTimer);
			p.handleAction(4);
			assertEquals(1, a.health);
			// With chargeTimer cleared and a moved back to 90, the third strike fells it even
			// though a's 500 ms stun still runs, as no frame passes inside the lock.
			p.chargeTimer = 0;
			a.setPosition(90, 100);
			p.handleAction(4);
			assertFalse(a.isAlive());
			assertEquals(2, FantasyWarrior2_Good.battleEnemyCount);
			p.chargeTimer = 0;
			// Striking again when only a fallen a is in reach leaves the count at 2, so each kill
			// counts once.
			p.handleAction(4);
			assertEquals(2, FantasyWarrior2_Good.battleEnemyCount);
			// The player: a blow staggers it 400 ms, in which no other lands; the last one sets 2000.
			p.health = 3;
			// hit returns the health taken: 3 - 2 leaves 1. During the 400 ms it returns 0.
			assertEquals(2, p.hit(2, 90, 100, false));
			assertEquals(400, p.hitTimer);
			assertEquals(0, p.hit(2, 90, 100, false));
			p.hitTimer = 0;
			// A blow of 2 on 1 health stops at 0, not below.
			p.hit(2, 90, 100, false);
			assertEquals(0, p.health);
			assertEquals(2000, p.hitTimer);
			assertEquals(0, p.hit(2, 90, 100, false));
			// Health and stun are restored before the lock is released, so the loop resumes with a
			// living, free player.
			p.health = 30;
			p.hitTimer = 0;
		});
		// Once frames run, the fallen goblin reaches state 4 with a 500 ms deathTimer.
		GameDriver.waitFor("the fallen goblin gone", () -> enemy(0).state == 4);
		assertEquals(500, enemy(0).deathTimer);
	}

	/** Script 4: ghosts (flag 2, stun 0.4 s) in slots 0 and 1, a troll (flag 1, stun 0.3 s) in slot 2. */
	@Test
	public void stunsLastTheirTimeAndTheResistantFlagHalvesThem()
	{
		Fight.map(16, 0, 126, 150);
		Fight.arena(4);
		GameDriver.locked(() -> {
			Actor p = player(), ghost = enemy(0), far = enemy(1), troll = enemy(2);
			p.setPosition(78, 100);
			p.facing = 3;
			p.power = 1;
			FantasyWarrior2_Good.items[FantasyWarrior2_Good.UPGRADE_SLOT] = 1;
			Fight.put(ghost, 90, 100, 0);
			Fight.put(far, 30, 40, 0);
			Fight.put(troll, 160, 160, 0);
			p.handleAction(4);
			// Flag 2 halves the ghost's 400 ms stun to 200, but the ghost is still knocked from 90
			// to 98. The troll with flag 1 below takes its full 300 ms and is not moved.
			assertEquals(200, ghost.hitTimer);
			assertEquals(98, ghost.pixelX);
			// The ghost is moved aside to 90,110 so the troll at 90,100 is in front for the second
			// strike.
			Fight.put(ghost, 90, 110, 0);
			Fight.put(troll, 90, 100, 0);
			p.chargeTimer = 0;
			p.handleAction(4);
			assertEquals(300, troll.hitTimer);
			assertEquals(90, troll.pixelX);
			// The quake: 2600 ms, 1300 for the resistant; it cancels a wind-up and keeps its own time.
			troll.hitTimer = 0;
			troll.shooting = true;
			troll.chargeTimer = 300;
			troll.state = 2;
			ghost.hitTimer = 0;
			// A charge of 8000 with item 0 held and selected lets useItem fire the quake. far, at
			// 30,40, is left unstunned.
			GameDriver.setField("magicCharge", 8000);
			GameDriver.setField("selectedItem", 0);
			FantasyWarrior2_Good.items[0] = 1;
			GameDriver.call("useItem");
			assertEquals(2600, troll.hitTimer);
			assertFalse(troll.shooting);
			assertEquals(0, troll.chargeTimer);
			assertEquals(0, troll.state);
			assertEquals(1300, ghost.hitTimer);
			assertEquals(0, far.hitTimer);
		});
		// With frames running, the stunned troll's fixedX stays the same over 20 frames while its
		// stun counts down from 2600.
		int x = enemy(2).fixedX;
		GameDriver.frames(20);
		assertEquals(x, enemy(2).fixedX);
		assertTrue(enemy(2).hitTimer > 0 && enemy(2).hitTimer < 2600);
	}

	/** Script 0: two slimes of 3 health, both felled by one strike. */
	@Test
	public void theVictoryComesOnceWhenTheLastEnemyFalls()
	{
		Fight.map(16, 0, 126, 150);
		Fight.arena(0);
		// killCount is read first so the test can require exactly two more.
		final int kills = field("killCount");
		GameDriver.locked(() -> {
			player().setPosition(78, 100);
			player().facing = 3;
			// Power 9 exceeds the slimes' 3 health, and y 96 and 104 put both in front of one
			// strike; the second strike then finds nothing.
			player().power = 9;
			Fight.put(enemy(0), 90, 96, 0);
			Fight.put(enemy(1), 90, 104, 0);
			player().handleAction(4);
			player().chargeTimer = 0;
			player().handleAction(4);
			assertEquals(0, FantasyWarrior2_Good.battleEnemyCount);
		});
		GameDriver.waitForScreen(5);
		// victoryTimer is -1 once result screen 5 shows.
		assertEquals(-1, FantasyWarrior2_Good.victoryTimer);
		assertEquals(kills + 2, field("killCount"));
		// Twenty more frames leave the screen and killCount unchanged, so the victory is not
		// handled twice.
		GameDriver.frames(20);
		assertEquals(5, Fight.screen());
		assertEquals(kills + 2, field("killCount"));
	}
}
