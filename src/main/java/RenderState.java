/**
 * Drawing state shared by the framework, the lists and the game.
 */
public final class RenderState
{
	/** Set when the overlay has to be drawn again; ListOverlay.paint clears it. */
	public static boolean active = false;

	/** 1 while the game screen is up, 0 in the menus and during the splash. */
	public static int stateMode = 0;

	/** Selected row of the list on screen. */
	public static int selectedIndex = 0;

	private RenderState()
	{
	}
}
