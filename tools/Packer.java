/*
 * Build tool (not part of the MIDlet): turns the readable sources under data/ into the two resource files the
 * game reads from its class path, r0 (the archive: 36 PNG images, 24 silent WAV sounds, data blobs) and l0 (the
 * English strings). Run as: java tools/Packer.java <dataDir> <outDir>. The formats it reads are described in
 * data/README.md; the formats it writes are the ones ResourceLoader, loadMap and loadPngWithCrc read.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class Packer {
	static final int ENTRIES = 79, STRINGS = 129;
	static Path data;
	static final Map<Integer, int[]> kindInfo = new TreeMap<>(); // kind -> image, mask, free, solid, block
	static final Map<Integer, Map<Character, Integer>> legends = new TreeMap<>();
	static final Map<Integer, Integer> paletteSizes = new TreeMap<>(); // image id -> PLTE entries

	public static void main(String[] args) throws IOException {
		data = Path.of(args[0]);
		Path out = Path.of(args[1]);
		Files.createDirectories(out);
		byte[][] entries = new byte[ENTRIES][];
		readTiles(entries);
		readArt(entries);
		entries[60] = readQuests();
		entries[61] = readWorld();
		entries[62] = readEnemies();
		entries[63] = readScripts();
		entries[64] = readMaps();
		readPalettes(entries);
		for (int i = 0; i < ENTRIES; i++)
			if (entries[i] == null || entries[i].length == 0)
				entries[i] = new byte[1]; // an empty entry would make getLength return the last entry's length
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(archive);
		int offset = (ENTRIES + 1) * 4;
		for (byte[] e : entries) {
			d.writeInt(offset);
			offset += e.length;
		}
		d.writeInt(entries[ENTRIES - 1].length);
		for (byte[] e : entries)
			d.write(e);
		Files.write(out.resolve("r0"), archive.toByteArray());
		Files.write(out.resolve("l0"), language());
	}

	// ---------------------------------------------------------------- text helpers

	/** Lines of a data file without blank lines and lines starting with '#'. */
	static List<String[]> records(String name) throws IOException {
		List<String[]> list = new ArrayList<>();
		for (String line : Files.readAllLines(data.resolve(name), StandardCharsets.UTF_8)) {
			String t = line.trim();
			if (t.length() > 0 && t.charAt(0) != '#')
				list.add(t.split("\\s+"));
		}
		return list;
	}

	static int num(String s) {
		return Integer.parseInt(s);
	}

	static int colour(String s) {
		if (s.equals("-"))
			return 0;
		int alpha = 255;
		int slash = s.indexOf('/');
		if (slash >= 0) {
			alpha = Integer.parseInt(s.substring(slash + 1), 16);
			s = s.substring(0, slash);
		}
		return alpha << 24 | Integer.parseInt(s, 16);
	}

	static void fail(String msg) {
		throw new IllegalArgumentException(msg);
	}

	static byte[] bytes(List<Integer> list) {
		byte[] b = new byte[list.size()];
		for (int i = 0; i < b.length; i++) {
			int v = list.get(i);
			if (v < -128 || v > 255)
				fail("value out of byte range: " + v);
			b[i] = (byte) v;
		}
		return b;
	}

	// ---------------------------------------------------------------- images

	/** Tile sheets from tiles.txt: 72x24, local tile n at column n % 6, row n / 6, solid and free in two colours. */
	static void readTiles(byte[][] entries) throws IOException {
		for (String[] r : records("tiles.txt")) {
			int kind = num(r[1]);
			List<String> p = Arrays.asList(r);
			int image = num(r[p.indexOf("image") + 1]);
			int mask = num(r[p.indexOf("mask") + 1]);
			int free = colour(r[p.indexOf("free") + 1]);
			int solid = colour(r[p.indexOf("solid") + 1]);
			int block = p.contains("block") ? colour(r[p.indexOf("block") + 1]) : 0;
			kindInfo.put(kind, new int[] { image, mask, free, solid, block });
			Map<Character, Integer> legend = new LinkedHashMap<>();
			for (int i = p.indexOf("legend") + 1; i < r.length; i++)
				legend.put(r[i].charAt(0), num(r[i].substring(2)));
			legends.put(kind, legend);
			int[] px = new int[72 * 24];
			for (int n = 0; n < 12; n++) {
				boolean isSolid = (mask >> n & 1) == 1;
				int c = shade(isSolid ? solid : free, n);
				if (n == 2 && isSolid && block != 0)
					c = block;
				fill(px, 72, n % 6 * 12, n / 6 * 12, 12, 12, c);
			}
			entries[image] = png(72, 24, px, image);
		}
	}

	/** A slightly different flat shade per local tile, so tiles of one class can be told apart. */
	static int shade(int c, int n) {
		int delta = (n * 5 % 7 - 3) * 7;
		int rgb = 0;
		for (int s = 16; s >= 0; s -= 8)
			rgb |= Math.max(0, Math.min(255, (c >> s & 0xff) + delta)) << s;
		return c & 0xff000000 | rgb;
	}

	static void fill(int[] px, int w, int x, int y, int fw, int fh, int c) {
		for (int j = y; j < y + fh; j++)
			for (int i = x; i < x + fw; i++)
				px[j * w + i] = c;
	}

	/** art.txt: "image id w h" then rect / frames / bits commands; "sound first last ms". */
	static void readArt(byte[][] entries) throws IOException {
		int id = -1, w = 0, h = 0;
		int[] px = null;
		for (String[] r : records("art.txt")) {
			switch (r[0]) {
			case "image":
				if (px != null)
					entries[id] = png(w, h, px, id);
				id = num(r[1]);
				w = num(r[2]);
				h = num(r[3]);
				px = new int[w * h];
				break;
			case "rect":
				fill(px, w, num(r[1]), num(r[2]), num(r[3]), num(r[4]), colour(r[5]));
				break;
			case "frames": { // x y frameW frameH colour... : one flat frame per colour, side by side
				int x = num(r[1]);
				for (int i = 5; i < r.length; i++, x += num(r[3]))
					fill(px, w, x, num(r[2]), num(r[3]), num(r[4]), colour(r[i]));
				break;
			}
			case "bits": { // x y colour row... : '#' marks a pixel of the colour, any other character is left as is
				int c = colour(r[3]);
				for (int j = 4; j < r.length; j++)
					for (int i = 0; i < r[j].length(); i++)
						if (r[j].charAt(i) == '#')
							px[(num(r[2]) + j - 4) * w + num(r[1]) + i] = c;
				break;
			}
			case "sound":
				for (int s = num(r[1]); s <= num(r[2]); s++)
					entries[s] = silentWav(num(r[3]));
				break;
			default:
				fail("art.txt: unknown command " + r[0]);
			}
		}
		if (px != null)
			entries[id] = png(w, h, px, id);
	}

	/** 8-bit indexed PNG: IHDR, PLTE right after it (loadPngWithCrc patches it at byte 41), tRNS if needed, IDAT, IEND. */
	static byte[] png(int w, int h, int[] px, int id) throws IOException {
		List<Integer> palette = new ArrayList<>();
		Map<Integer, Integer> index = new LinkedHashMap<>();
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0); // filter type None
			for (int x = 0; x < w; x++) {
				int c = px[y * w + x];
				if ((c >>> 24) == 0)
					c = 0;
				Integer i = index.get(c);
				if (i == null) {
					i = palette.size();
					index.put(c, i);
					palette.add(c);
				}
				raw.write(i);
			}
		}
		if (palette.size() > 256)
			fail("image " + id + " has more than 256 colours");
		paletteSizes.put(id, palette.size());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		ByteArrayOutputStream c = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(c);
		d.writeInt(w);
		d.writeInt(h);
		d.write(new byte[] { 8, 3, 0, 0, 0 });
		chunk(out, "IHDR", c.toByteArray());
		c.reset();
		int lastAlpha = -1;
		for (int i = 0; i < palette.size(); i++) {
			int p = palette.get(i);
			c.write(p >> 16 & 0xff);
			c.write(p >> 8 & 0xff);
			c.write(p & 0xff);
			if ((p >>> 24) != 255)
				lastAlpha = i;
		}
		chunk(out, "PLTE", c.toByteArray());
		if (lastAlpha >= 0) {
			c.reset();
			for (int i = 0; i <= lastAlpha; i++)
				c.write(palette.get(i) >>> 24);
			chunk(out, "tRNS", c.toByteArray());
		}
		Deflater deflater = new Deflater(9);
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		c.reset();
		byte[] buf = new byte[4096];
		while (!deflater.finished())
			c.write(buf, 0, deflater.deflate(buf));
		deflater.end();
		chunk(out, "IDAT", c.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		d.writeInt(body.length);
		d.write(t);
		d.write(body);
		d.writeInt((int) crc.getValue());
	}

	/** RIFF WAVE, PCM, 8 kHz, 8 bit, mono, all samples at the silent midpoint 0x80. */
	static byte[] silentWav(int ms) {
		int n = 8 * ms;
		byte[] b = new byte[44 + n];
		String[] tags = { "RIFF", "WAVE", "fmt ", "data" };
		int[] at = { 0, 8, 12, 36 };
		for (int i = 0; i < 4; i++)
			System.arraycopy(tags[i].getBytes(StandardCharsets.US_ASCII), 0, b, at[i], 4);
		le(b, 4, 36 + n, 4);
		le(b, 16, 16, 4); // fmt chunk size
		le(b, 20, 1, 2); // PCM
		le(b, 22, 1, 2); // mono
		le(b, 24, 8000, 4); // sample rate
		le(b, 28, 8000, 4); // byte rate
		le(b, 32, 1, 2); // block align
		le(b, 34, 8, 2); // bits per sample
		le(b, 40, n, 4);
		Arrays.fill(b, 44, b.length, (byte) 0x80);
		return b;
	}

	static void le(byte[] b, int off, int v, int len) {
		for (int i = 0; i < len; i++)
			b[off + i] = (byte) (v >> 8 * i);
	}

	// ---------------------------------------------------------------- blobs

	/** quests.txt: "quest flag map ..." for flags 0, 1, 2 ... in order (blob 60). */
	static byte[] readQuests() throws IOException {
		List<Integer> list = new ArrayList<>();
		for (String[] r : records("quests.txt")) {
			if (num(r[1]) != list.size())
				fail("quests.txt: flag " + r[1] + " out of order");
			list.add(num(r[2]));
		}
		return bytes(list);
	}

	/** world.txt: "cell map column row ..." for maps 0, 1, 2 ... in order; byte = row * 10 + column (blob 61). */
	static byte[] readWorld() throws IOException {
		List<Integer> list = new ArrayList<>();
		for (String[] r : records("world.txt")) {
			if (num(r[1]) != list.size())
				fail("world.txt: map " + r[1] + " out of order");
			if (num(r[2]) > 9 || num(r[3]) > 7)
				fail("world.txt: cell outside the 10 x 8 grid");
			list.add(num(r[3]) * 10 + num(r[2]));
		}
		return bytes(list);
	}

	/** enemies.txt: "enemy kind" and 17 numbers, kinds 0, 1, 2 ... in order (blob 62). */
	static byte[] readEnemies() throws IOException {
		List<Integer> list = new ArrayList<>();
		for (String[] r : records("enemies.txt")) {
			if (num(r[1]) * 17 != list.size() || r.length < 19)
				fail("enemies.txt: bad line for kind " + r[1]);
			for (int i = 2; i < 19; i++)
				list.add(num(r[i]));
		}
		return bytes(list);
	}

	/**
	 * scripts.txt: "script offset gold g enemies kind count ...". Each script's length byte sits at its offset and
	 * points past itself to its tail (gold, entry count, kind/count pairs); the tails follow the last offset.
	 */
	static byte[] readScripts() throws IOException {
		List<String[]> rs = records("scripts.txt");
		int top = 0;
		for (String[] r : rs)
			top = Math.max(top, num(r[1]) + 1);
		byte[] head = new byte[top];
		boolean[] used = new boolean[top];
		List<Integer> tails = new ArrayList<>();
		for (String[] r : rs) {
			int off = num(r[1]);
			if (used[off])
				fail("scripts.txt: offset " + off + " used twice");
			used[off] = true;
			int skip = top + tails.size() - (off + 1);
			if (off > 255 || skip > 255 || !r[2].equals("gold") || !r[4].equals("enemies") || (r.length - 5) % 2 != 0)
				fail("scripts.txt: bad script at " + off);
			head[off] = (byte) skip;
			tails.add(num(r[3]));
			tails.add((r.length - 5) / 2);
			for (int i = 5; i < r.length; i++)
				tails.add(num(r[i]));
		}
		byte[] tail = bytes(tails);
		byte[] all = Arrays.copyOf(head, top + tail.length);
		System.arraycopy(tail, 0, all, top, tail.length);
		return all;
	}

	/** palettes.txt: "palette blobId imageId colour..." -> count, 0, RGB triples; the count must fill the image's PLTE. */
	static void readPalettes(byte[][] entries) throws IOException {
		for (String[] r : records("palettes.txt")) {
			int count = r.length - 3;
			Integer size = paletteSizes.get(num(r[2]));
			if (size == null || size != count)
				fail("palettes.txt: palette " + r[1] + " must have as many colours as image " + r[2] + " (" + size + ")");
			byte[] b = new byte[2 + 3 * count];
			b[0] = (byte) count;
			for (int i = 0; i < count; i++) {
				int c = colour(r[3 + i]);
				b[2 + 3 * i] = (byte) (c >> 16);
				b[3 + 3 * i] = (byte) (c >> 8);
				b[4 + 3 * i] = (byte) c;
			}
			entries[num(r[1])] = b;
		}
	}

	// ---------------------------------------------------------------- maps (blob 64)

	static byte[] readMaps() throws IOException {
		File[] files = data.resolve("maps").toFile().listFiles((dir, n) -> n.endsWith(".txt"));
		TreeMap<Integer, byte[]> maps = new TreeMap<>();
		for (File f : files) {
			byte[] m = map(f.toPath());
			int index = num(f.getName().replace(".txt", ""));
			maps.put(index, m);
		}
		int count = maps.size();
		if (maps.lastKey() != count - 1)
			fail("maps must be numbered 0.." + (count - 1));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeByte(count);
		int start = 1 + 4 * count;
		for (int i = 0; i < count; i++) {
			d.writeInt(start - (5 + 4 * i)); // loadMap skips this many bytes after reading int i
			start += maps.get(i).length;
		}
		for (int i = 0; i < count; i++)
			d.write(maps.get(i));
		return out.toByteArray();
	}

	static byte[] map(Path file) throws IOException {
		List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
		List<Integer> sheets = new ArrayList<>();
		List<Integer> triggers = new ArrayList<>();
		List<List<Integer>> objects = new ArrayList<>();
		List<String> grid = new ArrayList<>();
		Map<Character, Integer> extra = new LinkedHashMap<>();
		int theme = 0, cell = 0, zones = 0;
		boolean inGrid = false;
		for (String line : lines) {
			if (inGrid) {
				if (line.trim().length() > 0)
					grid.add(line.trim());
				continue;
			}
			String t = line.trim();
			if (t.length() == 0 || t.charAt(0) == '#')
				continue;
			String[] r = t.split("\\s+");
			List<Integer> o = new ArrayList<>();
			switch (r[0]) {
			case "map":
				break;
			case "sheets":
				for (int i = 1; i < r.length; i++)
					sheets.add(num(r[i]));
				break;
			case "theme":
				theme = num(r[1]);
				break;
			case "cell":
				cell = r[1].equals("own") ? 0 : 1;
				break;
			case "legend":
				extra.put(r[1].charAt(0), num(r[2]));
				break;
			case "grid":
				inGrid = true;
				break;
			case "trigger":
				triggers.addAll(List.of(num(r[1]), num(r[2]), counter(r[3])));
				break;
			case "exit":
				o.add(1);
				addNums(o, r, 1, 5);
				break;
			case "door":
				o.add(2);
				addNums(o, r, 1, 4);
				o.addAll(List.of(0, 0));
				break;
			case "zone":
				o.add(3);
				addNums(o, r, 1, 7);
				o.addAll(List.of(0, 0));
				zones++;
				break;
			case "spawn":
				o.add(4);
				addNums(o, r, 1, 2);
				break;
			case "group":
				o.add(5);
				addNums(o, r, 1, 6);
				break;
			case "pickup":
				o.add(6);
				addNums(o, r, 1, 6);
				break;
			case "npc": { // x y kind first end flag:msg:advance ...
				o.addAll(List.of(7, num(r[1]), num(r[2]), num(r[3]), 0, 0, r.length - 6));
				for (int i = 6; i < r.length; i++)
					for (String v : r[i].split(":"))
						o.add(num(v));
				o.addAll(List.of(num(r[4]), num(r[5])));
				break;
			}
			case "region":
				o.add(8);
				addNums(o, r, 1, 6);
				o.add(counter(r[7]));
				break;
			default:
				fail(file + ": unknown record " + r[0]);
			}
			if (!o.isEmpty())
				objects.add(o);
		}
		if (sheets.isEmpty() || sheets.size() > 5)
			fail(file + ": one to five sheets");
		int first = kindInfo.get(sheets.get(0))[1];
		if ((first >> 2 & 1) == 0)
			fail(file + ": the first sheet's local tile 2 must be solid (region block)");
		int h = grid.size(), w = grid.get(0).length();
		List<Integer> body = new ArrayList<>();
		for (String row : grid) {
			if (row.length() != w)
				fail(file + ": grid rows differ in width");
			for (char c : row.toCharArray())
				body.add(tile(c, sheets, extra, file));
		}
		List<Integer> header = new ArrayList<>(List.of(0, cell, 0, 0, sheets.size()));
		header.addAll(sheets);
		header.addAll(List.of(theme, 0, 0, triggers.size() / 3));
		header.addAll(triggers);
		objects.add(0, header);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeShort(w);
		d.writeShort(h);
		d.write(bytes(body));
		d.write(new byte[] { 0, 0, (byte) zones, 0, 0, 0, 0, 0 });
		d.writeShort(objects.size());
		for (List<Integer> o : objects) {
			d.writeShort(0);
			d.write(bytes(o));
		}
		return out.toByteArray();
	}

	static int counter(String s) {
		if (!s.equals("story") && !s.equals("map"))
			fail("expected story or map, got " + s);
		return s.equals("map") ? 1 : 0;
	}

	static void addNums(List<Integer> o, String[] r, int from, int n) {
		if (r.length < from + n)
			fail("record " + r[0] + " needs " + n + " numbers");
		for (int i = from; i < from + n; i++)
			o.add(num(r[i]));
	}

	static int tile(char c, List<Integer> sheets, Map<Character, Integer> extra, Path file) {
		if (extra.containsKey(c))
			return extra.get(c);
		for (int pos = 0; pos < sheets.size(); pos++) {
			Integer local = legends.get(sheets.get(pos)).get(c);
			if (local != null)
				return pos * 12 + local;
		}
		fail(file + ": character '" + c + "' is in none of the map's sheets");
		return 0;
	}

	// ---------------------------------------------------------------- l0

	/** writeUTF locale (5 chars), writeUTF language name, 129 string offsets from the file start, 129 writeUTF strings. */
	static byte[] language() throws IOException {
		List<String> lines = Files.readAllLines(data.resolve("strings.txt"), StandardCharsets.UTF_8);
		if (lines.size() != STRINGS)
			fail("strings.txt must have " + STRINGS + " lines, has " + lines.size());
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(head);
		h.writeUTF("en-GB");
		h.writeUTF("English");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream b = new DataOutputStream(body);
		int base = head.size() + 4 * STRINGS;
		for (String s : lines) {
			if (s.trim().isEmpty())
				fail("strings.txt: empty string");
			h.writeInt(base + body.size());
			b.writeUTF(s);
		}
		head.write(body.toByteArray());
		return head.toByteArray();
	}
}
