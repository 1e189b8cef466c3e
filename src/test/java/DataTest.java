/*
 * Checks the packed data through the game's own loaders. The entry lengths of r0 plus a leading
 * block must add up to the file's size, and each entry must match its kind. Each map loaded by
 * loadMap must use valid tiles, leave the tile under each door walkable, and have doors and exits
 * matched on the maps they lead to. Each string of l0 must contain % exactly when it is listed as
 * taking parameters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

/** The data the game reads: r0 entry lengths, every map through loadMap, l0 strings and their parameters. */
public class DataTest
{
	static void begin()
	{
		if (GameDriver.game == null)
		{
			GameDriver.start();
		}
	}

	@Test
	public void archiveEntryLengthsSpanTheArchiveAndEveryEntryLoads() throws IOException
	{
		begin();
		// The resource is counted in 4096-byte reads; read returns -1 at the end, which stops the
		// loop.
		InputStream in = DataTest.class.getResourceAsStream("/r0");
		int size = 0;
		for (int n; (n = in.read(new byte[4096])) > 0;)
		{
			size += n;
		}
		final int r0 = size;
		GameDriver.locked(() -> {
			// The count starts at 320 (80 * 4) bytes for what precedes the entries; adding the 79
			// lengths must give exactly the size counted above.
			int total = 80 * 4;
			for (int id = 0; id < 79; id++)
			{
				int length = ResourceLoader.getLength(id);
				byte[] e = ResourceLoader.loadData(id);
				total += length;
				if (id < 36)
				{
					// PNG ends with the IEND chunk type followed by its 4-byte CRC, so IEND sits 8
					// bytes from the end.
					String tail = new String(e, length - 8, 4);
					assertTrue("image " + id, tail.equals("IEND") && ResourceLoader.loadImage(id) != null);
				}
				else if (id < 60)
				{
					// The RIFF size at bytes 4..7, read little-endian, counts all bytes after the
					// first 8, so the length must equal it plus 8. A missing RIFF tag gives -1 and
					// fails.
					int riff = e[4] & 0xff | (e[5] & 0xff) << 8 | (e[6] & 0xff) << 16 | e[7] << 24;
					assertEquals("sound " + id, length, new String(e, 0, 4).equals("RIFF") ? riff + 8 : -1);
				}
				else if (id == 65 || id == 66)
				{
					// The first byte counts 3-byte entries after a 2-byte lead; for example, a
					// count of 16 gives 2 + 48 = 50.
					assertEquals("palette " + id, length, 2 + 3 * (e[0] & 0xff));
				}
				else
				{
					// a quest cell per flag 0..46, a world cell per map, 17 stat bytes per enemy kind 0..12
					assertTrue("blob " + id, length >= (id == 60 ? 47 : id == 61 ? 33 : id == 62 ? 13 * 17 : 1));
				}
			}
			ResourceLoader.closeStreams();
			assertEquals(r0, total);
		});
	}

	static boolean hasDoor(byte[] doors, int id)
	{
		// Door records are 6 bytes with the id at byte 3, so this tells whether any door on the
		// map carries that id.
		for (int d = 0; d < doors.length; d += 6)
		{
			if (doors[d + 3] == id)
			{
				return true;
			}
		}
		return false;
	}

	@Test
	public void everyMapLoadsAndItsDoorsAndExitsLeadBack()
	{
		begin();
		GameDriver.newGame();
		GameDriver.locked(() -> {
			int maps = ResourceLoader.loadData(64)[0];
			assertTrue(maps >= 33);
			byte[][] doors = new byte[maps][], exits = new byte[maps][];
			for (int m = 0; m < maps; m++)
			{
				FantasyWarrior2_Good.currentMap = m;
				try
				{
					GameDriver.game.loadMap(m);
				}
				catch (Exception e)
				{
					throw new AssertionError("map " + m, e);
				}
				int w = FantasyWarrior2_Good.mapWidth;
				byte[] tiles = FantasyWarrior2_Good.mapTiles;
				assertTrue("map " + m, w >= 15 && FantasyWarrior2_Good.mapHeight >= 18);
				// Each tile sheet row has 12 tiles, so every index must be below rows * 12, and
				// index 2 must not appear on any map.
				int slots = GameDriver.intField("tileSheetRowCount") * 12;
				for (int t = 0; t < tiles.length; t++)
				{
					assertTrue("map " + m + " tile " + t, (tiles[t] & 0xff) < slots && tiles[t] != 2);
				}
				// Per-map copies of the used records are kept so every map can be cross-checked
				// after all have loaded.
				doors[m] = Arrays.copyOf(FantasyWarrior2_Good.entrances, FantasyWarrior2_Good.entranceCount * 6);
				exits[m] = Arrays.copyOf((byte[]) GameDriver.field("exitRecords"), GameDriver.intField("exitCount") * 5);
				for (int d = 0; d < doors[m].length; d += 6)
				{
					// Bytes 0 and 1 are the door's tile x and y; the tile one row below is where
					// the player arrives, so it must not be solid.
					int below = tiles[(doors[m][d + 1] + 1) * w + doors[m][d]] & 0xff;
					assertEquals("map " + m + " arrival below door " + d / 6, 0, FantasyWarrior2_Good.tileSolid[below]);
				}
			}
			for (int m = 0; m < maps; m++)
			{
				for (int d = 0; d < doors[m].length && m != FantasyWarrior2_Good.SORCERER_ID; d += 6)
				{
					// Byte 2 names the target map and byte 3 the id; the target must have a door
					// with that id. The sorcerer map is skipped and checked through its route
					// below.
					assertTrue("map " + m + " door " + d / 6, hasDoor(doors[doors[m][d + 2]], doors[m][d + 3]));
				}
				for (int e = 0; e < exits[m].length; e += 5)
				{
					boolean back = false;
					// Byte 4 of an exit is its target map; the target must have some exit whose
					// byte 4 leads back to m.
					for (int b = 4; b < exits[exits[m][e + 4]].length; b += 5)
					{
						back |= exits[exits[m][e + 4]][b] == m;
					}
					assertTrue("map " + m + " exit " + e / 5, back);
				}
			}
			// The tower's door and its deaths lead to entrance 0 of the maps its route names.
			int[] route = (int[]) GameDriver.field("sorcererRoute");
			// Read from index 1 in triples, each entry names two maps at r and r + 1, and both
			// must hold door 0.
			for (int r = 1; r < route.length; r += 3)
			{
				assertTrue("route map " + route[r], hasDoor(doors[route[r]], 0) && hasDoor(doors[route[r + 1]], 0));
			}
			// The game is left on map 15's world screen for the tests that follow.
			FantasyWarrior2_Good.currentMap = 15;
		});
		GameDriver.call("setScreen", Integer.valueOf(2));
		GameDriver.waitForScreen(2);
	}

	@Test
	public void stringsAreFilledAndTheirParametersReplaced()
	{
		begin();
		int[] ids = { 37, 112, 113, 118, 121, 125 };
		String[][] args = { { "150" }, { "40", "9" }, { "4" }, { "30" }, { "3" }, { "12" } };
		for (int id = 0; id < 129; id++)
		{
			String s = ResourceLoader.getString(id);
			assertTrue("string " + id, s != null && s.length() > 0);
			// ids must stay sorted for binarySearch.
			assertEquals("string " + id + ": " + s, Arrays.binarySearch(ids, id) >= 0, s.contains("%"));
		}
		for (int i = 0; i < ids.length; i++)
		{
			String s = ResourceLoader.getFormattedString(ids[i], args[i]);
			assertFalse(s, s.contains("%"));
			for (String a : args[i])
			{
				assertTrue(s, s.contains(a));
			}
		}
		// Placeholders are numbered by argument: %0U takes args[0] and %1U takes args[1].
		assertEquals(ResourceLoader.getString(112).replace("%0U", "40").replace("%1U", "9"),
			ResourceLoader.getFormattedString(112, args[1]));
		assertEquals("Chapter 3", ResourceLoader.getFormattedString(121, args[4]));
		assertEquals("Continue", ResourceLoader.getString(8));
	}
}
