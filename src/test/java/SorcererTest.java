import static org.junit.Assert.*;

import org.junit.Test;

/** The sorcerer's tower (map 24), its floors and the story shots of flags 29 and 40. */
public class SorcererTest
{
	static Actor sorcerer()
	{
		return FantasyWarrior2_Good.enemies[0];
	}

	static int shot()
	{
		return sorcerer().projectileIds[sorcerer().projectileIndex];
	}

	/** Waits for the message on screen 4, then closes it with #. */
	static void message(final int id)
	{
		GameDriver.waitFor("message " + id, () -> Fight.screen() == 4 && GameDriver.intField("messageId") == id);
		GameDriver.tap(GameDriver.REPEAT);
	}

	@Test
	public void theTowerFloorsAndTheSorcerersShotsMoveTheStoryOn()
	{
		GameDriver.newGame();
		GameDriver.locked(() -> {
			GameDriver.setField("chapter", 3);
			FantasyWarrior2_Good.storyFlag = 27;
		});
		// Flag 27 sends the player to the first floor: the true form (script 29) at 9,11, the way out to map 7.
		GameDriver.waitFor("message 50", () -> Fight.screen() == 4 && GameDriver.intField("messageId") == 50);
		assertEquals(24, FantasyWarrior2_Good.currentMap);
		assertEquals(1, GameDriver.intField("towerFloor"));
		assertEquals(7, FantasyWarrior2_Good.entrances[2]);
		assertEquals(12, sorcerer().kind);
		assertEquals(29, sorcerer().scriptIndex);
		assertEquals(9 * 12 + 6, sorcerer().pixelX);
		assertEquals(29, FantasyWarrior2_Good.storyFlag);
		assertEquals(1, Projectiles.state[shot()]);
		GameDriver.tap(GameDriver.REPEAT);
		GameDriver.waitFor("the fall", () -> !Fight.player().isAlive());
		GameDriver.waitFor("flag 31", () -> FantasyWarrior2_Good.storyFlag == 31);
		message(57);
		GameDriver.waitFor("map 0", () -> FantasyWarrior2_Good.currentMap == 0 && Fight.screen() != 1);
		assertEquals(2, GameDriver.intField("towerFloor"));
		assertEquals(Fight.player().maxHealth, Fight.player().health);

		// Flag 39 on the second floor: the sorcerer (script 24), whose shot toward 54,60 moves 40 on when it lands.
		GameDriver.locked(() -> {
			FantasyWarrior2_Good.storyFlag = 39;
			FantasyWarrior2_Good.currentMap = 24;
			GameDriver.call("setScreen", 2);
		});
		GameDriver.waitFor("message 64", () -> Fight.screen() == 4 && GameDriver.intField("messageId") == 64);
		assertEquals(11, sorcerer().kind);
		assertEquals(24, sorcerer().scriptIndex);
		assertEquals(8, FantasyWarrior2_Good.entrances[2]);
		assertEquals(40, FantasyWarrior2_Good.storyFlag);
		assertEquals(1, Projectiles.state[shot()]);
		assertTrue(Projectiles.dirX[shot()] < 0);
		GameDriver.tap(GameDriver.REPEAT);
		GameDriver.waitFor("the shot in flight", () -> Fight.screen() == 2 && Projectiles.posY[shot()] < 50);
		assertEquals(40, FantasyWarrior2_Good.storyFlag);
		GameDriver.waitFor("flag 41", () -> FantasyWarrior2_Good.storyFlag > 40);
		assertEquals(2, Projectiles.state[shot()]);
		assertEquals(54, Projectiles.posX[shot()], 3);
		assertEquals(60, Projectiles.posY[shot()], 1);
	}
}
