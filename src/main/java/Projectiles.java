/* SKELETON: replaced by the actor helper. */
public class Projectiles {
	public static int count;
	public static int[] posX, posY, dirX, dirY, state, type, damage;

	public static void init(int n) {
	}

	public static void reset(int first) {
	}

	public static void setOrigin(int fixedX, int fixedY, int slot) {
	}

	public static void fireAt(int pixelX, int pixelY, int speed, int slot) {
	}

	public static void update(int delta) {
	}
}
