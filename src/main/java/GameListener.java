import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * What the game screen gets from the framework: the frame, the paint, the keys and the soft-key
 * command.
 */
public interface GameListener
{
	/**
	 * Called once per frame while the game screen is up.
	 * @param elapsed Milliseconds since the previous frame.
	 * @param time Milliseconds of running time.
	 */
	void updateFrame(int elapsed, int time);

	/**
	 * Draws the game screen.
	 * @param g The Graphics object to use.
	 * @param full Whether the whole screen is asked for.
	 */
	void paintFrame(Graphics g, boolean full);

	/**
	 * Called each time the game screen is shown from a menu.
	 */
	void onShow();

	/**
	 * Called after every updateFrame to carry out requests stored since.
	 */
	void flushCommands();

	/** A key was pressed; gameAction is the canvas game action of the key, 0 for none. */
	void onKeyPressed(int key, int gameAction);

	/** A held key repeats. */
	void onKeyRepeated(int key, int gameAction);

	/** A key was released. */
	void onKeyReleased(int key, int gameAction);

	/**
	 * Called when the soft key of an added command is pressed.
	 */
	void onCommand(Command command);
}
