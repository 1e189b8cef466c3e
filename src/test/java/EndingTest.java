/*
 * Puts the player on the sorcerer map at flag 45 with 37 kills and reloads it through
 * setScreen(2). It then follows the message to ending screen 9, where magicCharge goes from 0 to 1
 * before the ending text shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A map load at flag 45 deletes the save; closing the message at 46 shows the ending. */
public class EndingTest
{
	@Test
	public void flag45DeletesTheSaveAndClosingMessage71ShowsTheEnding()
	{
		GameDriver.newGame();
		assertTrue((Boolean) GameDriver.call("hasSaveData"));
		GameDriver.locked(() -> {
			FantasyWarrior2_Good.currentMap = FantasyWarrior2_Good.SORCERER_ID;
			FantasyWarrior2_Good.storyFlag = 45;
			// Tile 10,17 in pixels: with 12-pixel tiles, +6 is the tile's middle in x and +12 its
			// bottom edge in y.
			FantasyWarrior2_Good.player.setPosition(10 * 12 + 6, 17 * 12 + 12);
		});
		GameDriver.setField("killCount", Integer.valueOf(37));
		GameDriver.call("setScreen", Integer.valueOf(2));
		GameDriver.waitForScreen(4);
		assertFalse(Storage.isMenuEnabled(8));
		assertFalse((Boolean) GameDriver.call("hasSaveData"));
		assertEquals(46, FantasyWarrior2_Good.storyFlag);
		assertEquals(ResourceLoader.getString(71), ListOverlay.lastText);

		GameDriver.tap(GameDriver.REPEAT);
		GameDriver.waitForScreen(9);
		assertEquals(0, GameDriver.intField("magicCharge"));
		GameDriver.waitFor("the ending text", () -> GameDriver.intField("magicCharge") == 1);
		assertEquals(ResourceLoader.getFormattedString(125, new String[] { "37" }), ListOverlay.lastText);
		assertTrue(ListOverlay.lastText.contains("Monsters defeated: 37"));
		// The ending text is longer than one view, so DOWN scrolls it by one.
		assertFalse(ListOverlay.isAtEnd());
		GameDriver.tap(GameDriver.DOWN);
		assertEquals(1, GameDriver.intField("menuScroll"));
	}
}
