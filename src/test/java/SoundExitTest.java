import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;

public class SoundExitTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/** Sound on/off is kept across runs (file record stores); Exit ends the MIDlet. */
	@Test
	public void soundSettingOutlivesExitAndRestart() throws Exception
	{
		System.setProperty("user.home", home.getRoot().getPath());
		FantasyWarrior2_Good game = GameDriver.start("--rms", "file");
		assertSound(0, true);
		GameDriver.choose(1);
		assertSound(1, false);
		exit(game);
		StartTest.launch("--rms", "file");
		GameDriver.tap(GameDriver.REPEAT); // ends the splash; the menu ignores #
		GameDriver.start();
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("c"));
		assertSound(1, false);
		GameDriver.choose(1);
		assertSound(0, true);
	}

	/** Setting 9, the menu label drawn for it, and whether the game's sound player plays. */
	private static void assertSound(int setting, boolean on) throws Exception
	{
		assertEquals(setting, Storage.getSetting(9));
		assertEquals(ResourceLoader.getString(on ? 1 : 2), ((String[][]) StartTest.get(ListOverlay.class, "itemLines"))[2][0]);
		assertEquals(on, StartTest.get(GameDriver.game.sound, "enabled"));
	}

	/** Chooses Exit in the main menu and waits for the MIDlet to end. */
	static void exit(final FantasyWarrior2_Good game) throws Exception
	{
		while (game.menus.entryAt(RenderState.selectedIndex) != 3)
		{
			GameDriver.tap(GameDriver.DOWN);
		}
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the end", () -> MIDletBridge.getCurrentMIDlet() != game);
		int frames = game.frameCount;
		GameDriver.sleep(200);
		assertEquals(frames, game.frameCount);
		assertNotSame(game, MIDletBridge.getCurrentMIDlet());
		assertEquals(Boolean.TRUE, StartTest.get(game, "destroyed"));
	}
}
