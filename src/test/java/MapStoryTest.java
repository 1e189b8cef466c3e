/*
 * Tests story events on the map. Each test loads a map at a chosen story flag through
 * MapPlay.load, which starts one shared game on first use. It then presses keys and checks the
 * message id, story flag, item arrays and tile or zone tables. State is written under the frame
 * lock with GameDriver.locked. The game persists across tests, so each test reloads its map and
 * sets the fields it relies on, such as pickupFlags or recruitProgress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The story on the map: pickups, NPCs, triggers, closed regions, zones and key items. */
public class MapStoryTest
{
	/**
	 * Stop condition for MapPlay.walk: a positive pickupTimer means a pickup has begun to rise.
	 */
	static final GameDriver.Check LIFT = () -> FantasyWarrior2_Good.pickupTimer > 0;

	/**
	 * Passes when, five frames on, the map is still shown rather than a message panel and no
	 * pickup has started.
	 */
	static void nothingHappens()
	{
		GameDriver.frames(5);
		assertEquals(2, MapPlay.screen());
		assertTrue(FantasyWarrior2_Good.pickupTimer <= 0);
	}

	@Test
	public void pickupRisesItsMessageOpensTheItemIsGivenAndStaysTakenThenStarSwitches()
	{
		MapPlay.load(15, 1, 42, 156);
		// pickupFlags has six entries per map, so 15 * 6 is pickup 0 of map 15. Writing 127
		// elsewhere marks a pickup taken.
		GameDriver.locked(() -> FantasyWarrior2_Good.pickupFlags[15 * 6] = 1);
		MapPlay.walk(GameDriver.UP, LIFT);
		assertEquals(0, MapPlay.player().heldItem);
		assertEquals(0, MapPlay.player().state);
		MapPlay.message(31);
		assertEquals(1, FantasyWarrior2_Good.items[0]);
		assertEquals(2, FantasyWarrior2_Good.storyFlag);
		MapPlay.load(15, 2, 42, 156);
		GameDriver.hold(GameDriver.UP, 400);
		nothingHappens();
		GameDriver.locked(() -> FantasyWarrior2_Good.items[FantasyWarrior2_Good.POTION_SLOT] = 1);
		// With a potion stocked, NEXT selects the potion slot, and a second NEXT wraps back to
		// item 0.
		GameDriver.tap(GameDriver.NEXT);
		assertEquals(FantasyWarrior2_Good.POTION_SLOT, GameDriver.intField("selectedItem"));
		GameDriver.tap(GameDriver.NEXT);
		assertEquals(0, GameDriver.intField("selectedItem"));
	}

	@Test
	public void pickupsShowFromTheirFlagAndAreTakenPerMap()
	{
		MapPlay.load(15, 0, 42, 156);
		GameDriver.locked(() -> FantasyWarrior2_Good.pickupFlags[15 * 6] = 1);
		GameDriver.hold(GameDriver.UP, 500);
		nothingHappens();
		assertEquals(0, FantasyWarrior2_Good.storyFlag);
		// With pickup 0 of map 15 taken, pickup 0 of map 16 (the amulet, key item 2, from flag 2) is still there.
		GameDriver.locked(() -> {
			FantasyWarrior2_Good.pickupFlags[15 * 6] = 127;
			FantasyWarrior2_Good.pickupFlags[16 * 6] = 1;
			((byte[]) GameDriver.field("keyItems"))[0] = 127;
		});
		MapPlay.load(16, 2, 198, 60);
		MapPlay.walk(GameDriver.UP, LIFT);
		MapPlay.message(56);
		assertEquals(2, ((byte[]) GameDriver.field("keyItems"))[0]);
		assertEquals(3, FantasyWarrior2_Good.storyFlag);
	}

	@Test
	public void talkingToAnNpcShowsItsLineAdvancesTheStoryAndHashRepeats()
	{
		MapPlay.load(15, 0, 76, 60);
		GameDriver.frames(3);
		assertEquals(0, FantasyWarrior2_Good.npcs[0].facing);
		// Before the talk NPC 0 carries the marker. Afterwards markerNpc is -1.
		assertEquals(0, GameDriver.intField("markerNpc"));
		GameDriver.tap(GameDriver.FIRE);
		MapPlay.message(9);
		assertEquals(1, FantasyWarrior2_Good.storyFlag);
		assertEquals(-1, GameDriver.intField("markerNpc"));
		GameDriver.tap(GameDriver.REPEAT);
		MapPlay.message(9);
		GameDriver.tap(GameDriver.FIRE);
		MapPlay.message(10);
		assertEquals(1, FantasyWarrior2_Good.storyFlag);
		// The well (kind 14 at 10,9) is scenery: it neither talks nor turns.
		MapPlay.put(140, 112);
		GameDriver.tap(GameDriver.FIRE);
		nothingHappens();
		assertEquals(-1, GameDriver.intField("activeNpc"));
		assertEquals(2, FantasyWarrior2_Good.npcs[2].facing);
		// The ranger (kind 10) of map 31 talks only once the recruit time has run.
		GameDriver.locked(() -> FantasyWarrior2_Good.recruitProgress = 0);
		MapPlay.load(31, 32, 138, 84);
		GameDriver.frames(5);
		assertEquals(-1, GameDriver.intField("activeNpc"));
		GameDriver.waitFor("the recruit time", () -> GameDriver.intField("activeNpc") == 0
			&& FantasyWarrior2_Good.actionTimer <= 0);
		assertTrue(FantasyWarrior2_Good.recruitProgress >= 3000);
		GameDriver.tap(GameDriver.FIRE);
		MapPlay.message(53);
		assertEquals(33, FantasyWarrior2_Good.storyFlag);
		// Main menu -> New game: # shows the opening line again, not the last game's.
		GameDriver.tap(GameDriver.SOFT);
		GameDriver.choose(5);
		GameDriver.newGame();
		GameDriver.tap(GameDriver.REPEAT);
		MapPlay.message(0);
	}

	@Test
	public void theStrangerRunsOffDuringTheChase()
	{
		MapPlay.load(0, 16, 186, 168);
		GameDriver.tap(GameDriver.FIRE);
		MapPlay.message(33);
		assertTrue(FantasyWarrior2_Good.chaseTimer >= 1);
		GameDriver.frames(8);
		// 16 * 12 + 6 + 10 = 208, so NPC 1 ends more than 10 px right of the centre of tile column
		// 16.
		assertTrue(FantasyWarrior2_Good.npcs[1].pixelX > 16 * 12 + 6 + 10);
	}

	@Test
	public void triggerFiresAtItsFlag()
	{
		// No key is pressed: at flag 5 the trigger shows message 15 on load and sets the flag to
		// 6.
		MapPlay.load(13, 5, 95, 30);
		MapPlay.message(15);
		assertEquals(6, FantasyWarrior2_Good.storyFlag);
	}

	@Test
	public void closedGateBlocksWithMessage119AndOpensAtItsFlagAsTheAmuletGoes()
	{
		MapPlay.load(15, 3, 90, 200);
		GameDriver.locked(() -> ((byte[]) GameDriver.field("keyItems"))[0] = 2);
		// The closed gate shows message 119 and holds the player at 90,216. Talking at flag 3 then
		// takes the amulet, so keyItems[0] goes from 2 to 127 and the flag to 4. After that the
		// gate lets the walk reach map 13.
		GameDriver.hold(GameDriver.DOWN, 600);
		MapPlay.message(119);
		MapPlay.at(90, 216);
		MapPlay.put(76, 60);
		GameDriver.tap(GameDriver.FIRE);
		MapPlay.message(12);
		assertEquals(4, FantasyWarrior2_Good.storyFlag);
		assertEquals(127, ((byte[]) GameDriver.field("keyItems"))[0]);
		MapPlay.put(90, 200);
		MapPlay.walk(GameDriver.DOWN, () -> FantasyWarrior2_Good.currentMap == 13);
	}

	@Test
	public void regionsAreClosedInsideTheirFlagsAndAClosedDoorStaysShut()
	{
		MapPlay.load(15, 0, 60, 60);
		// mapTiles is 20 tiles wide, so 18 * 20 + 6 is tile 6,18. It reads 2 at flag 0, the same
		// value as the closed tower door below, and 7 at flag 4.
		assertEquals(2, FantasyWarrior2_Good.mapTiles[18 * 20 + 6]);
		MapPlay.load(15, 4, 60, 60);
		assertEquals(7, FantasyWarrior2_Good.mapTiles[18 * 20 + 6]);
		// The tower door of map 32 (10,3) is a region until flag 37.
		MapPlay.load(32, 20, 126, 70);
		assertEquals(2, FantasyWarrior2_Good.mapTiles[3 * 20 + 10]);
		GameDriver.hold(GameDriver.UP, 500);
		MapPlay.message(119);
		assertEquals(32, FantasyWarrior2_Good.currentMap);
	}

	@Test
	public void zoneShowsItsMessageOncePerVisit()
	{
		MapPlay.load(16, 2, 40, 120);
		GameDriver.hold(GameDriver.LEFT, 300);
		MapPlay.message(14);
		// Leaving and re-entering during one visit does not repeat message 14.
		GameDriver.hold(GameDriver.RIGHT, 300);
		GameDriver.hold(GameDriver.LEFT, 300);
		nothingHappens();
	}

	@Test
	public void zonesArmOnlyInsideTheirFlagsAndOnEachLoad()
	{
		MapPlay.load(16, 3, 40, 120);
		GameDriver.hold(GameDriver.LEFT, 300);
		nothingHappens();
		// At flag 3 the zone stays armed (mapZones[0] is 1) but shows nothing. Lowering the flag
		// to 2 without a reload lets it fire and drop to 0, and the next load arms it again.
		assertEquals(1, FantasyWarrior2_Good.mapZones[0]);
		GameDriver.locked(() -> FantasyWarrior2_Good.storyFlag = 2);
		GameDriver.hold(GameDriver.RIGHT, 300);
		GameDriver.hold(GameDriver.LEFT, 300);
		MapPlay.message(14);
		assertEquals(0, FantasyWarrior2_Good.mapZones[0]);
		MapPlay.load(16, 2, 40, 120);
		assertEquals(1, FantasyWarrior2_Good.mapZones[0]);
	}
}
