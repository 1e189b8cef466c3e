import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/* SKELETON: replaced by the framework helper. */
public interface GameListener
{
	void updateFrame(int elapsed, int time);

	void paintFrame(Graphics g, boolean full);

	void onShow();

	void flushCommands();

	void onPointerDown(int key, int gameAction);

	void onPointerDragged(int key, int gameAction);

	void onPointerReleased(int key, int gameAction);

	void onCommand(Command command);
}
