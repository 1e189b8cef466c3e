import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* SKELETON: replaced by the framework helper. */
public class MainCanvas extends Canvas
{
	public void addCommand(Command command, Image icon)
	{
	}

	protected void paint(Graphics g)
	{
	}
}
