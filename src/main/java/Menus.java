/* SKELETON: replaced by the framework helper. */
public class Menus
{
	public void show(int menu)
	{
	}
}
