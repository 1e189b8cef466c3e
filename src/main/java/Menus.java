import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The main menu and the pause menu, drawn as ListOverlay lists. Entries are named by the id of
 * their label string; a disabled entry is drawn in colour 2 and cannot be chosen.
 */
public final class Menus
{
	/** Menu numbers for show. */
	public static final int MAIN = 1, PAUSE = 2;

	private static final int NEW_GAME = 6, SOUND_ON = 1, SOUND_OFF = 2, EXIT = 3, RESUME = 4,
		MAIN_MENU = 5, MAIN_TITLE = 5, PAUSE_TITLE = 7, CONTINUE = 8;

	private static final int[] MAIN_ENTRIES = { CONTINUE, NEW_GAME, SOUND_ON, EXIT };
	private static final int[] PAUSE_ENTRIES = { RESUME, SOUND_ON, MAIN_MENU };

	private final GameMIDlet midlet;

	/** The menu on screen: MAIN, PAUSE, or 0 when none is. */
	int current = 0;

	private int[] entries = null;

	Menus(GameMIDlet midlet)
	{
		this.midlet = midlet;
	}

	/**
	 * Shows a menu with its first choosable entry selected.
	 * @param menu MAIN or PAUSE.
	 */
	public void show(int menu)
	{
		// State mode 0 first, so the list does not clear the game's saved panel.
		RenderState.stateMode = 0;
		midlet.showMenuScreen();
		current = menu;
		entries = menu == PAUSE ? PAUSE_ENTRIES : MAIN_ENTRIES;
		RenderState.selectedIndex = 0;
		while (RenderState.selectedIndex < entries.length - 1 && !isEnabled(RenderState.selectedIndex))
		{
			RenderState.selectedIndex++;
		}
		build();
	}

	/**
	 * @return The label id of the entry at a row of the menu on screen, -1 if there is none.
	 */
	int entryAt(int row)
	{
		if (entries == null || row < 0 || row >= entries.length)
		{
			return -1;
		}
		return entries[row];
	}

	void paint(Graphics g)
	{
		ListOverlay.paint(g);
	}

	/**
	 * Up and down move the selection over the choosable entries, fire chooses.
	 */
	void keyPressed(int key, int gameAction)
	{
		if (current == 0)
		{
			return;
		}
		if (key == Canvas.KEY_NUM2 || gameAction == Canvas.UP)
		{
			move(-1);
		}
		else if (key == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN)
		{
			move(1);
		}
		else if (key == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE || key == MainCanvas.SOFT_LEFT
			|| key == MainCanvas.SOFT_RIGHT)
		{
			choose(entryAt(RenderState.selectedIndex));
		}
	}

	private void move(int step)
	{
		int i = RenderState.selectedIndex + step;
		while (i >= 0 && i < entries.length && !isEnabled(i))
		{
			i += step;
		}
		if (i >= 0 && i < entries.length)
		{
			RenderState.selectedIndex = i;
			ListOverlay.scroll(0);
		}
	}

	private void choose(int entry)
	{
		switch (entry)
		{
			case CONTINUE:
			case RESUME:
			{
				Storage.setSetting(16, 1);
				showGame();
				break;
			}

			case NEW_GAME:
			{
				Storage.setSetting(16, 0);
				showGame();
				break;
			}

			case SOUND_ON:
			{
				Storage.setSetting(9, Storage.getSetting(9) == 0 ? 1 : 0);
				midlet.syncSound();
				build();
				break;
			}

			case EXIT:
			{
				current = 0;
				midlet.exit();
				break;
			}

			case MAIN_MENU:
			{
				show(MAIN);
				break;
			}
		}
	}

	private void showGame()
	{
		current = 0;
		entries = null;
		// The list is cleared while still in state mode 0, so the game's saved panel stays.
		ListOverlay.clear();
		RenderState.stateMode = 1;
		midlet.showGameScreen();
	}

	private boolean isEnabled(int row)
	{
		return Storage.isMenuEnabled(entries[row]);
	}

	/**
	 * Lays out the list of the menu on screen and keeps the selection.
	 */
	private void build()
	{
		int title = current == PAUSE ? PAUSE_TITLE : MAIN_TITLE;
		int rowY = GameMIDlet.screenHeight / 4;
		ListOverlay.showList(entries.length, null, title, 1, 0, rowY, -1, -1);
		for (int i = 0; i < entries.length; i++)
		{
			int label = entries[i];
			if (label == SOUND_ON && Storage.getSetting(9) != 0)
			{
				label = SOUND_OFF;
			}
			String text = ResourceLoader.getString(label);
			ListOverlay.setItem(i, null, text == null ? "" : text, isEnabled(i) ? 0 : 2);
		}
		ListOverlay.scroll(0);
	}
}
