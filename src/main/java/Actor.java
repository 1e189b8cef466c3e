import javax.microedition.lcdui.Image;

/* SKELETON: replaced by the actor helper. */
public class Actor {
	public static int[] spriteForKind = new int[20];
	public static int[] spriteResources = new int[20];
	public static int[] paletteResources = new int[20];
	public static int popupDuration;
	public int type, kind, id, width, height, pixelX, pixelY, fixedX, fixedY, facing, state, health, maxHealth, power,
			hitTimer, popupTimer, popupValue, ringTimer, ringX, ringY, deathTimer, altitude, verticalSpeed, badgeTimer,
			behavior, actionTimer, flags, projectileIndex, projectileSpeed, chargeTimer, moveTimer, heldItem,
			entranceId, targetMap, pendingMessage, touchedEnemy, scriptIndex;
	public Image image;
	public boolean alerted, badgeUpright, shooting, changeMap, reachedEnd, updated;
	public int[] projectileIds;

	public Actor(int type, int kind, Image image) {
	}

	public static int focusY() {
		return 0;
	}

	public void setPosition(int px, int py) {
	}

	public void setFixedPosition(int fx, int fy) {
	}

	public void setup(int id, int script, int tileX, int tileY) {
	}

	public void setStats(int health, int power, int speed, int behavior, int sightRange, int shotType, int shotCount,
			int shotSpeed, int interval, int attackRange, int shotDamage, int flags, int flyHeight, int specialTime,
			int hitStun, int alertDelay) {
	}

	public void update(int delta, byte[] tiles) {
	}

	public void handleAction(int action) {
	}

	public void stop() {
	}

	public void resetActions() {
	}

	public boolean isAlive() {
		return true;
	}

	public void heal(int n) {
	}

	public void stun() {
	}

	public void release() {
	}

	public int frame() {
		return 0;
	}

	public int drawX() {
		return 0;
	}

	public int drawY() {
		return 0;
	}
}
