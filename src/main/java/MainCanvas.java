import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas everything is drawn on. It hands paints, keys and notifications to the
 * MIDlet, and keeps the commands added with an icon: the icon is drawn in the soft-key corner and
 * a soft-key press gives the command to the game.
 */
public final class MainCanvas extends Canvas
{
	/** Key codes of the left and right soft keys. */
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private final GameMIDlet midlet;
	private final Vector commands = new Vector();
	private final Vector icons = new Vector();

	MainCanvas(GameMIDlet midlet)
	{
		this.midlet = midlet;
		setFullScreenMode(true);
	}

	/**
	 * Adds a command that the soft keys trigger.
	 * @param command The command.
	 * @param icon The image drawn in the soft-key corner while the command is there, or null.
	 */
	public void addCommand(Command command, Image icon)
	{
		synchronized (commands)
		{
			removeCommand(command);
			commands.addElement(command);
			icons.addElement(icon);
		}
	}

	public void removeCommand(Command command)
	{
		synchronized (commands)
		{
			int i = commands.indexOf(command);
			if (i >= 0)
			{
				commands.removeElementAt(i);
				icons.removeElementAt(i);
			}
		}
	}

	/**
	 * @param key A key code.
	 * @return The command that key triggers, or null when it is no soft key or no command is there.
	 */
	Command commandFor(int key)
	{
		synchronized (commands)
		{
			if (commands.isEmpty() || (key != SOFT_LEFT && key != SOFT_RIGHT))
			{
				return null;
			}
			// The left soft key takes the first command, the right one the last.
			if (key == SOFT_LEFT)
			{
				return (Command) commands.firstElement();
			}
			return (Command) commands.lastElement();
		}
	}

	/**
	 * Draws the icon of the first command at the bottom left and of a second one at the bottom right.
	 */
	void paintCommands(Graphics g)
	{
		synchronized (commands)
		{
			int n = icons.size();
			for (int i = 0; i < n && i < 2; i++)
			{
				Image icon = (Image) icons.elementAt(i == 0 ? 0 : n - 1);
				if (icon != null)
				{
					g.setClip(0, 0, getWidth(), getHeight());
					if (i == 0)
					{
						g.drawImage(icon, 1, getHeight() - 1, Graphics.LEFT | Graphics.BOTTOM);
					}
					else
					{
						g.drawImage(icon, getWidth() - 1, getHeight() - 1, Graphics.RIGHT | Graphics.BOTTOM);
					}
				}
			}
		}
	}

	protected void paint(Graphics g)
	{
		midlet.paintCanvas(g);
	}

	protected void keyPressed(int keyCode)
	{
		midlet.keyEvent(keyCode, gameActionOf(keyCode), 0);
	}

	protected void keyRepeated(int keyCode)
	{
		midlet.keyEvent(keyCode, gameActionOf(keyCode), 1);
	}

	protected void keyReleased(int keyCode)
	{
		midlet.keyEvent(keyCode, gameActionOf(keyCode), 2);
	}

	protected void showNotify()
	{
		midlet.canvasShown();
	}

	protected void hideNotify()
	{
		midlet.canvasHidden();
	}

	protected void sizeChanged(int w, int h)
	{
		midlet.canvasResized(w, h);
	}

	private int gameActionOf(int keyCode)
	{
		try
		{
			return getGameAction(keyCode);
		}
		catch (Exception e)
		{
			return 0;
		}
	}
}
