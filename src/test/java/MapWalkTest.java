import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Walking on the map: keys, walls, the view, edge exits, doors and touching an enemy (runs last: it starts a battle). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapWalkTest
{
	/** Holds the key for ms, checking the walk and its frames (2 * facing, + 1); once let go the player must stay put. */
	static void step(int key, int ms, int facing)
	{
		GameDriver.press(key);
		GameDriver.sleep(ms);
		GameDriver.locked(() -> {
			assertEquals(1, MapPlay.player().state);
			assertEquals(facing, MapPlay.player().frame() >> 1);
		});
		GameDriver.release(key);
		GameDriver.frames(3);
		int x = MapPlay.player().pixelX, y = MapPlay.player().pixelY;
		GameDriver.frames(5);
		MapPlay.at(x, y);
	}

	@Test
	public void walkInFourDirectionsWhileHeldWallsBlockAndTheViewScrolls()
	{
		MapPlay.load(15, 0, 40, 72);
		assertEquals(0, GameDriver.intField("cacheTileX"));
		step(GameDriver.RIGHT, 1500, 3);
		assertTrue(MapPlay.player().pixelX > 120 && MapPlay.player().pixelY == 72);
		assertTrue(GameDriver.intField("cacheTileX") >= 3);
		int x = MapPlay.player().pixelX;
		step(GameDriver.DOWN, 400, 2);
		assertTrue(MapPlay.player().pixelY > 90 && MapPlay.player().pixelX == x);
		int y = MapPlay.player().pixelY;
		step(-3, 400, 0);
		assertTrue(MapPlay.player().pixelX < x - 15 && MapPlay.player().pixelY == y);
		x = MapPlay.player().pixelX;
		step(GameDriver.UP, 400, 1);
		assertTrue(MapPlay.player().pixelY < y - 15 && MapPlay.player().pixelX == x);
		// The house wall (H at 11,4) stops the feet box, 4 px tall, at its bottom edge.
		MapPlay.put(138, 90);
		GameDriver.hold(GameDriver.UP, 800);
		MapPlay.at(138, 64);
	}

	@Test
	public void collisionStopsTheFeetBoxAtTileEdgesAndSlidesIntoNarrowGaps()
	{
		int[][] walls = { { 30, 60, GameDriver.LEFT, 16, 60 }, { 66, 30, GameDriver.UP, 66, 16 },
			{ 210, 60, GameDriver.RIGHT, 224, 60 }, { 18, 210, GameDriver.DOWN, 18, 228 } };
		MapPlay.load(15, 0, 60, 60);
		for (int[] w : walls)
		{
			MapPlay.put(w[0], w[1]);
			GameDriver.hold(w[2], 500);
			MapPlay.at(w[3], w[4]);
		}
		// Two pixels off the one-tile gap between the trees at 14,16 and 16,16: the player slides into it.
		MapPlay.put(182, 216);
		GameDriver.hold(GameDriver.UP, 600);
		assertEquals(184, MapPlay.player().pixelX);
		assertTrue(MapPlay.player().pixelY < 192);
	}

	@Test
	public void doorLeadsBelowTheEntranceWithTheSameIdAndBack()
	{
		MapPlay.load(15, 0, 162, 80);
		MapPlay.walk(GameDriver.UP, () -> FantasyWarrior2_Good.currentMap == 14);
		GameDriver.waitForScreen(2);
		GameDriver.frames(5);
		assertEquals(14, FantasyWarrior2_Good.currentMap);
		MapPlay.at(7 * 12 + 6, 14 * 12 + 18);
		assertEquals(2, MapPlay.player().facing);
		MapPlay.walk(GameDriver.UP, () -> FantasyWarrior2_Good.currentMap == 15);
		GameDriver.waitForScreen(2);
		MapPlay.at(13 * 12 + 6, 4 * 12 + 18);
	}

	@Test
	public void edgeExitLeadsToTheMatchingSpotOfTheNeighbourMapAndBack()
	{
		MapPlay.load(15, 0, 220, 110);
		MapPlay.walk(GameDriver.RIGHT, () -> FantasyWarrior2_Good.currentMap == 16);
		GameDriver.waitForScreen(2);
		MapPlay.at(1, 110);
		MapPlay.walk(GameDriver.LEFT, () -> FantasyWarrior2_Good.currentMap == 15);
		GameDriver.waitForScreen(2);
		MapPlay.at(239, 110);
	}

	@Test
	public void entrancesActOnTheFeetTileAndTheTowerDoorFollowsItsRoute()
	{
		// Along the wall below the door at 13,4 nothing happens.
		MapPlay.load(15, 0, 140, 72);
		GameDriver.hold(GameDriver.RIGHT, 500);
		assertEquals(15, FantasyWarrior2_Good.currentMap);
		assertTrue(MapPlay.player().pixelX > 165);
		// The tower's door goes where sorcererRoute sends it, below that map's entrance id 0.
		MapPlay.load(24, 0, 126, 246);
		int target = FantasyWarrior2_Good.entrances[2];
		assertEquals(((int[]) GameDriver.field("sorcererRoute"))[GameDriver.intField("towerFloor") * 3 + 2], target);
		MapPlay.walk(GameDriver.UP, () -> FantasyWarrior2_Good.currentMap != 24);
		GameDriver.waitForScreen(2);
		assertEquals(target, FantasyWarrior2_Good.currentMap);
		assertEquals(0, FantasyWarrior2_Good.entrances[3]);
		MapPlay.at(FantasyWarrior2_Good.entrances[0] * 12 + 6, FantasyWarrior2_Good.entrances[1] * 12 + 18);
	}

	@Test
	public void exitsOnNorthAndSouthEdgesKeepTheColumn()
	{
		MapPlay.load(15, 4, 95, 225);
		MapPlay.walk(GameDriver.DOWN, () -> FantasyWarrior2_Good.currentMap == 13);
		GameDriver.waitForScreen(2);
		MapPlay.at(95, 6);
		MapPlay.walk(GameDriver.UP, () -> FantasyWarrior2_Good.currentMap == 15);
		GameDriver.waitForScreen(2);
		MapPlay.at(95, 239);
	}

	@Test
	public void wipeStartsWhenThePlayerTouchesAnEnemy()
	{
		MapPlay.load(16, 0, 170, 168);
		final Actor slime = FantasyWarrior2_Good.enemies[0];
		MapPlay.put(slime.pixelX + 16, slime.pixelY);
		MapPlay.walk(GameDriver.LEFT, () -> MapPlay.screen() == 8);
		assertEquals(slime.id, MapPlay.player().touchedEnemy);
		assertEquals(5, MapPlay.player().scriptIndex);
	}
}
