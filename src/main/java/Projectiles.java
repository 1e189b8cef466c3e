/*
 * Shots in flight, one slot each. Slot 0 is the player's bolt; every other slot belongs to an enemy, which
 * claims its slots (Actor.projectileIds) when its stats are set. Positions are kept in 16.16 fixed point and
 * published in pixels through posX and posY; dirX and dirY hold the unit direction times 128 times the
 * speed in pixels per second, so a bolt fired at speed 96 has dirX / 96 between -128 and 128. state is 1
 * while a shot flies, 0 for the short impact after a hit and 2 once it is gone.
 */
public class Projectiles {

	/**
	 * Slots in use: slot 0 plus every slot claimed since the last reset; all of them are drawn.
	 */
	public static int count;

	public static int[] posX;

	public static int[] posY;

	public static int[] dirX;

	public static int[] dirY;

	public static int[] state;

	/**
	 * Look of the shot: 0 the bolt, 1 and 10 orbs, 3 a large orb, any other an arrow.
	 */
	public static int[] type;

	public static int[] damage;

	private static int[] fixedX;

	private static int[] fixedY;

	/**
	 * Milliseconds left of the impact state.
	 */
	private static int[] timers;

	private static final int IMPACT_TIME = 250;

	/**
	 * Makes room for n slots, all gone; the table grows when enemies claim more.
	 */
	public static void init(int n) {
		if (n < 1) {
			n = 1;
		}
		posX = null;
		grow(n);
		count = 0;
	}

	/**
	 * Ends every shot and frees every slot from first on; slot 0 stays the bolt.
	 */
	public static void reset(int first) {
		if (first < 1) {
			first = 1;
		}
		grow(first);
		int length = posX.length;
		for (int i = 0; i < length; i++) {
			clear(i);
		}
		type[0] = 0;
		count = first;
	}

	/**
	 * Hands the next free slot to an enemy, with the look and damage of its shots.
	 */
	static int claim(int kind, int hurt) {
		if (count < 1) {
			count = 1;
		}
		grow(count + 1);
		int slot = count;
		count++;
		clear(slot);
		type[slot] = kind;
		damage[slot] = hurt;
		return slot;
	}

	public static void setOrigin(int fx, int fy, int slot) {
		fixedX[slot] = fx;
		fixedY[slot] = fy;
		posX[slot] = fx >> 16;
		posY[slot] = fy >> 16;
	}

	/**
	 * Starts the shot of the slot from its origin toward the pixel x, y at speed pixels per second; it flies
	 * on past that point until it hits or leaves the map.
	 */
	public static void fireAt(int x, int y, int speed, int slot) {
		int dx = x - posX[slot];
		int dy = y - posY[slot];
		int length = squareRoot(dx * dx + dy * dy);
		if (length == 0) {
			dx = 0;
			dy = 1;
			length = 1;
		}
		dirX[slot] = dx * 128 * speed / length;
		dirY[slot] = dy * 128 * speed / length;
		state[slot] = 1;
		timers[slot] = 0;
		if (slot >= count) {
			count = slot + 1;
		}
	}

	/**
	 * Moves every flying shot in steps of at most 4 pixels, so none jumps over a target; a shot ends at the
	 * map edge, and one that touches its target turns into an impact that is gone after IMPACT_TIME.
	 */
	public static void update(int delta) {
		int right = FantasyWarrior2_Good.mapWidth * 12;
		int bottom = FantasyWarrior2_Good.mapHeight * 12;
		for (int i = 0; i < count; i++) {
			if (state[i] == 0) {
				timers[i] -= delta;
				if (timers[i] <= 0) {
					state[i] = 2;
				}
			} else if (state[i] == 1) {
				// dirX / 128 pixels a second is dirX * 65536 / 128000 in 16.16 a millisecond, which is
				// dirX * 64 / 125.
				int stepX = dirX[i] * delta * 64 / 125;
				int stepY = dirY[i] * delta * 64 / 125;
				int pixels = Math.max(Math.abs(stepX), Math.abs(stepY)) >> 16;
				int parts = 1 + pixels / 4;
				for (int k = 0; k < parts; k++) {
					if (k == parts - 1) {
						fixedX[i] += stepX - stepX / parts * k;
						fixedY[i] += stepY - stepY / parts * k;
					} else {
						fixedX[i] += stepX / parts;
						fixedY[i] += stepY / parts;
					}
					posX[i] = fixedX[i] >> 16;
					posY[i] = fixedY[i] >> 16;
					if (posX[i] < 0 || posY[i] < 0 || posX[i] >= right || posY[i] >= bottom) {
						state[i] = 2;
						break;
					}
					if (strike(i)) {
						state[i] = 0;
						timers[i] = IMPACT_TIME;
						break;
					}
				}
			}
		}
	}

	/**
	 * The bolt hits living enemies; enemy shots hit the player in battle, and on the sorcerer map at the
	 * final stage the shot fells the player whatever the health or aura.
	 */
	private static boolean strike(int i) {
		int x = posX[i];
		int y = posY[i];
		if (i == 0) {
			Actor[] enemies = FantasyWarrior2_Good.enemies;
			for (int n = 0; n < FantasyWarrior2_Good.enemyCount; n++) {
				Actor enemy = enemies[n];
				if (enemy != null && enemy.isAlive() && enemy.state != 4 && covers(enemy, x, y)) {
					enemy.hit(damage[i], x, y, false);
					return true;
				}
			}
			return false;
		}
		Actor player = FantasyWarrior2_Good.player;
		boolean story = FantasyWarrior2_Good.isFinalBossStage();
		if (player == null || !player.isAlive() || FantasyWarrior2_Good.battleMode != 1 && !story
				|| !covers(player, x, y)) {
			return false;
		}
		if (story) {
			player.hit(player.health, x, y, true);
		} else {
			player.hit(damage[i], x, y, false);
		}
		return true;
	}

	/**
	 * True when the pixel lies on the actor's body: its frame less a 2-pixel margin, raised by its altitude.
	 */
	private static boolean covers(Actor actor, int x, int y) {
		int bottom = actor.pixelY - actor.altitude;
		return Math.abs(x - actor.pixelX) <= (actor.width >> 1) - 2 && y <= bottom
				&& y >= bottom - actor.height + 2;
	}

	private static void clear(int i) {
		state[i] = 2;
		posX[i] = -1000;
		posY[i] = -1000;
		fixedX[i] = -1000 << 16;
		fixedY[i] = -1000 << 16;
		dirX[i] = 0;
		dirY[i] = 0;
		timers[i] = 0;
	}

	/**
	 * Enlarges every array to at least n slots, keeping what they hold; new slots are gone.
	 */
	private static void grow(int n) {
		int old = 0;
		if (posX != null) {
			old = posX.length;
			if (old >= n) {
				return;
			}
		}
		int size = old * 2;
		if (size < n) {
			size = n;
		}
		posX = copy(posX, size);
		posY = copy(posY, size);
		dirX = copy(dirX, size);
		dirY = copy(dirY, size);
		state = copy(state, size);
		type = copy(type, size);
		damage = copy(damage, size);
		fixedX = copy(fixedX, size);
		fixedY = copy(fixedY, size);
		timers = copy(timers, size);
		for (int i = old; i < size; i++) {
			clear(i);
			type[i] = 1;
		}
	}

	private static int[] copy(int[] from, int size) {
		int[] to = new int[size];
		if (from != null) {
			System.arraycopy(from, 0, to, 0, Math.min(from.length, size));
		}
		return to;
	}

	/**
	 * Integer square root, bit by bit.
	 */
	private static int squareRoot(int value) {
		int root = 0;
		int bit = 1 << 30;
		while (bit > value) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (value >= root + bit) {
				value -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
			bit >>= 2;
		}
		return root;
	}
}
