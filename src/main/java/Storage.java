import java.io.DataInputStream;
import java.io.DataOutputStream;

/* SKELETON: replaced by the framework helper. */
public class Storage
{
	public static boolean repaintAll;

	public static int getSetting(int i)
	{
		return 0;
	}

	public static void setSetting(int i, int v)
	{
	}

	public static void setMenuEnabled(int entry, int enabled)
	{
	}

	public static DataInputStream openInput(String store, int record)
	{
		return null;
	}

	public static DataOutputStream openOutput(String store, int record)
	{
		return null;
	}

	public static void close()
	{
	}
}
