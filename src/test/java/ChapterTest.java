import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A chapter end flag fades out, shows the chapter message, loads the next start map, names the chapter. */
public class ChapterTest
{
	/** Raises the flag to the end of the given chapter on map 15 and follows the change to the panel. */
	static void endChapter(int chapter, int flag, int message, int map, int tileX, int tileY)
	{
		if (GameDriver.game == null)
		{
			GameDriver.newGame();
		}
		GameDriver.waitForScreen(2);
		GameDriver.setField("chapter", Integer.valueOf(chapter));
		GameDriver.setField("storyFlag", Integer.valueOf(flag));
		GameDriver.waitFor("the fade",
			() -> GameDriver.intField("chapterStage") == 2 && GameDriver.intField("fadeLevel") > 1000);
		GameDriver.waitForScreen(4);
		assertEquals(4, GameDriver.intField("chapterStage"));
		assertEquals(ResourceLoader.getString(message), ListOverlay.lastText);
		GameDriver.tap(GameDriver.REPEAT);
		GameDriver.waitForScreen(2);
		assertEquals(map, FantasyWarrior2_Good.currentMap);
		assertEquals(tileX * 12 + 6, FantasyWarrior2_Good.player.pixelX);
		assertEquals(tileY * 12 + 12, FantasyWarrior2_Good.player.pixelY);
		assertTrue(GameDriver.intField("fadeLevel") > 0);
		GameDriver.waitForScreen(4);
		assertEquals(121, GameDriver.intField("messageId"));
		assertEquals("Chapter " + (chapter + 2), ListOverlay.lastText);
		assertEquals(chapter + 1, GameDriver.intField("chapter"));
		GameDriver.tap(GameDriver.REPEAT);
	}

	@Test
	public void firstChapterEndLeadsToChapterTwoOnMapZero()
	{
		endChapter(0, 8, 57, 0, 5, 13);
	}

	@Test
	public void lastChapterEndUsesItsOwnMessageAndTheTowerRoad()
	{
		endChapter(4, 37, 98, 32, 6, 8);
	}
}
