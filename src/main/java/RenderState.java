/* SKELETON: replaced by the framework helper. */
public class RenderState
{
	public static boolean active;
	public static int stateMode;
	public static int selectedIndex;
}
