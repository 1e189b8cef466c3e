import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * Settings and records kept in the record stores. The settings are one record of store "c"; other
 * records are read and written whole through openInput and openOutput. A store is open only while
 * a record is read or written, so the game can delete one at any time.
 */
public final class Storage
{
	/** Set by the game when the next paint has to draw the whole screen. */
	public static boolean repaintAll = false;

	private static final String SETTINGS_STORE = "c";
	private static final int SETTING_COUNT = 32;

	private static int disabledEntries = 0;
	private static DataInputStream input = null;
	private static DataOutputStream output = null;

	private Storage()
	{
	}

	/**
	 * @param i The setting index.
	 * @return The value of the setting, 0 when it was never set.
	 */
	public static synchronized int getSetting(int i)
	{
		return loadSettings()[i];
	}

	/**
	 * Changes a setting and writes all settings to their record.
	 */
	public static synchronized void setSetting(int i, int v)
	{
		int[] settings = loadSettings();
		if (settings[i] != v)
		{
			settings[i] = v;
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeInt(settings.length);
				for (int n = 0; n < settings.length; n++)
				{
					out.writeInt(settings[n]);
				}
				out.close();
				writeRecord(SETTINGS_STORE, 1, bytes.toByteArray());
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * @param entry The menu entry, named by the id of its label.
	 * @param enabled 1 to make it choosable, 0 to disable it.
	 */
	public static synchronized void setMenuEnabled(int entry, int enabled)
	{
		if (enabled == 0)
		{
			disabledEntries |= 1 << entry;
		}
		else
		{
			disabledEntries &= ~(1 << entry);
		}
	}

	public static synchronized boolean isMenuEnabled(int entry)
	{
		return (disabledEntries & (1 << entry)) == 0;
	}

	/**
	 * Closes the open stream and opens a record for reading.
	 * @return The record's bytes, or null when the store, the record or its data is missing.
	 */
	public static synchronized DataInputStream openInput(String store, int record)
	{
		close();
		byte[] data = readRecord(store, record);
		if (data != null)
		{
			input = new DataInputStream(new ByteArrayInputStream(data));
		}
		return input;
	}

	/**
	 * Closes the open stream and starts a record. What is written becomes the record when the
	 * stream or Storage is closed.
	 */
	public static synchronized DataOutputStream openOutput(String store, int record)
	{
		close();
		output = new DataOutputStream(new RecordOutput(store, record));
		return output;
	}

	/**
	 * Closes the stream last opened; an output stream writes its record now.
	 */
	public static synchronized void close()
	{
		try
		{
			if (input != null)
			{
				input.close();
			}
			if (output != null)
			{
				output.close();
			}
		}
		catch (IOException e)
		{
		}
		input = null;
		output = null;
	}

	/**
	 * Reads the settings from their record each time, so they always match the store.
	 */
	private static int[] loadSettings()
	{
		int[] settings = new int[SETTING_COUNT];
		byte[] data = readRecord(SETTINGS_STORE, 1);
		if (data != null)
		{
			try
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				int count = Math.min(in.readInt(), SETTING_COUNT);
				for (int i = 0; i < count; i++)
				{
					settings[i] = in.readInt();
				}
			}
			catch (IOException e)
			{
			}
		}
		return settings;
	}

	private static byte[] readRecord(String store, int record)
	{
		byte[] data = null;
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(store, false);
			data = rs.getRecord(record);
		}
		catch (Exception e)
		{
		}
		closeStore(rs);
		if (data != null && data.length == 0)
		{
			data = null;
		}
		return data;
	}

	static synchronized void writeRecord(String store, int record, byte[] data)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(store, true);
			if (record < rs.getNextRecordID())
			{
				rs.setRecord(record, data, 0, data.length);
			}
			else
			{
				// Record ids are given out in order, so empty records fill the gap.
				while (rs.getNextRecordID() < record)
				{
					rs.addRecord(null, 0, 0);
				}
				rs.addRecord(data, 0, data.length);
			}
		}
		catch (Exception e)
		{
		}
		closeStore(rs);
	}

	private static void closeStore(RecordStore rs)
	{
		if (rs != null)
		{
			try
			{
				rs.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Collects the bytes of a record and writes them once, when closed.
	 */
	private static final class RecordOutput extends ByteArrayOutputStream
	{
		private final String store;
		private final int record;
		private boolean written = false;

		RecordOutput(String store, int record)
		{
			this.store = store;
			this.record = record;
		}

		public void close() throws IOException
		{
			if (!written)
			{
				written = true;
				writeRecord(store, record, toByteArray());
			}
		}
	}
}
