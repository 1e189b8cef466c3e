/*
 * Calls Storage, ListOverlay and Menus directly on a started MIDlet, mostly under the frame lock.
 * It covers settings and numbered records, a main menu whose Continue entry is on or off, list
 * layout in display mode 2, and a panel kept while menus open over the game screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Rules the game rests on: settings and records in the record stores, disabled entries, the saved panel. */
public class FrameworkRulesTest
{
	@Test
	public void settingsKeepTheirOwnValues()
	{
		GameDriver.start();
		// Settings at different indices stay independent: an unset one reads 0, and a negative
		// value survives another setting being cleared.
		Storage.setSetting(20, 7);
		Storage.setSetting(31, -3);
		assertEquals(7, Storage.getSetting(20));
		assertEquals(-3, Storage.getSetting(31));
		assertEquals(0, Storage.getSetting(21));
		Storage.setSetting(20, 0);
		assertEquals(0, Storage.getSetting(20));
		assertEquals(-3, Storage.getSetting(31));
	}

	@Test
	public void recordsRoundTripAndMissingOnesReadAsNull() throws Exception
	{
		GameDriver.start();
		// Record 3 of store t does not exist yet, so openInput returns null.
		assertNull(Storage.openInput("t", 3));
		Storage.openOutput("t", 3).writeUTF("first save");
		// Opening the next stream closes, and so writes, the one before.
		DataInputStream in = Storage.openInput("t", 3);
		assertEquals("first save", in.readUTF());
		assertNull("records 1 and 2 stay empty", Storage.openInput("t", 1));
		// Rewriting record 3 replaces it whole: after the short, read gives -1, so nothing of the
		// old string remains.
		Storage.openOutput("t", 3).writeShort(7);
		Storage.close();
		in = Storage.openInput("t", 3);
		assertEquals(7, in.readShort());
		assertEquals(-1, in.read());
		Storage.close();
		// Deleting the store through RecordStore makes openInput return null again.
		RecordStore.deleteRecordStore("t");
		assertNull(Storage.openInput("t", 3));
	}

	@Test
	public void disabledEntryIsGreyedAndSkipped() throws Exception
	{
		final FantasyWarrior2_Good game = GameDriver.start();
		try
		{
			// With Continue off, New game is selected first, Continue's row gets color 2, and UP
			// cannot land on it.
			show(game, 0);
			assertEquals(6, game.menus.entryAt(RenderState.selectedIndex));
			assertArrayEquals(new int[] { 2, 0, 0, 0 }, (int[]) StartTest.get(ListOverlay.class, "itemColors"));
			GameDriver.tap(GameDriver.UP);
			assertEquals(6, game.menus.entryAt(RenderState.selectedIndex));
			// With Continue on, it is selected first with color 0, and DOWN then UP returns to it.
			show(game, 1);
			assertEquals(8, game.menus.entryAt(RenderState.selectedIndex));
			assertEquals(0, ((int[]) StartTest.get(ListOverlay.class, "itemColors"))[0]);
			GameDriver.tap(GameDriver.DOWN);
			GameDriver.tap(GameDriver.UP);
			assertEquals(8, game.menus.entryAt(RenderState.selectedIndex));
		}
		finally
		{
			// Continue is turned off again in finally so later tests in this JVM see the menu as
			// it was at the start.
			show(game, 0);
		}
	}

	private static void show(final FantasyWarrior2_Good game, final int continueEnabled)
	{
		GameDriver.locked(() -> {
			Storage.setMenuEnabled(8, continueEnabled);
			game.menus.show(Menus.MAIN);
		});
	}

	/** In the centered-icon display mode a list paints below its icon, in the middle of the screen. */
	@Test
	public void listPaintsBelowTheCenteredIcon() throws Exception
	{
		final FantasyWarrior2_Good game = GameDriver.start();
		final Image icon = ResourceLoader.loadImage(1);
		GameDriver.locked(() -> {
			game.displayMode = 2;
			try
			{
				ListOverlay.showList(1, icon, -1, 1, 0, 0, -1, -1);
				ListOverlay.setItem(0, null, "item", 0);
				ListOverlay.paint(Image.createImage(GameMIDlet.screenWidth, GameMIDlet.screenHeight).getGraphics());
			}
			finally
			{
				// displayMode is set back to 0 even if painting throws.
				game.displayMode = 0;
			}
		});
		// y is half the screen height less 14, plus half the icon height. For example, a 208-high
		// screen and a 40-high icon give 97 + 20 = 117.
		assertEquals((GameMIDlet.screenHeight - 14 >> 1) + (icon.getHeight() >> 1), StartTest.get(ListOverlay.class, "y"));
		GameDriver.locked(() -> game.menus.show(Menus.MAIN));
	}

	/** A panel opened on the game screen outlives the menus drawn over it; closed there, it is gone. */
	@Test
	public void panelIsSavedOnlyOnTheGameScreen()
	{
		final FantasyWarrior2_Good game = GameDriver.start();
		GameDriver.locked(() -> {
			// The panel opened while stateMode is 1 is saved; the one opened over the pause menu
			// is not, and clearing it brings the saved one back.
			RenderState.stateMode = 1;
			ListOverlay.showPanel(5, 6, 70, 80, 0, 1, -1);
			ListOverlay.setBody("saved");
			game.menus.show(Menus.PAUSE);
			ListOverlay.showPanel(0, 0, 100, 90, 1, 0, 3);
			ListOverlay.setBody("other");
			ListOverlay.clear();
		});
		assertArrayEquals(new int[] { 5, 6, 70, 80, 0, 1, -1 }, new int[] { ListOverlay.savedX, ListOverlay.savedY,
			ListOverlay.savedWidth, ListOverlay.savedHeight, ListOverlay.savedBgColor, ListOverlay.savedAlign,
			ListOverlay.savedColor });
		assertEquals("saved", ListOverlay.lastText);
		assertTrue(ListOverlay.active);
		GameDriver.locked(() -> {
			// Clearing while stateMode is 1 removes the saved panel too, so nothing is active once
			// the main menu shows.
			RenderState.stateMode = 1;
			ListOverlay.clear();
			game.menus.show(Menus.MAIN);
		});
		assertFalse(ListOverlay.active);
	}
}
