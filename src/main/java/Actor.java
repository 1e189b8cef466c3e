/*
 * One character: the player (type 0), an enemy (type 1) or an NPC (type 2). fixedX, fixedY hold the feet in
 * 16.16 fixed point and pixelX, pixelY the same point in pixels; the frame is drawn above the feet, raised by
 * altitude. update runs the actor's own rules for one world tick. The player walks in its facing until stop(),
 * strikes in battle and reports what it meets on the map through changeMap, reachedEnd, pendingMessage,
 * heldItem and touchedEnemy, which the game reads and clears. Enemies act by the sixteen values of setStats;
 * NPCs stand at their spot. Sprite sheets hold ten frames side by side: 2f and 2f + 1 walk while facing f,
 * 8 strikes and 9 is hurt or down; the NPC of kind 13 has five frames of its own.
 */
import javax.microedition.lcdui.Image;

public class Actor {

	/**
	 * Sprite index of each character kind: 0 to 12 enemies, 13 the player, 14 the default NPC, 15 to 19 the
	 * NPC kinds 10 to 14.
	 */
	public static int[] spriteForKind = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };

	/**
	 * Image resource of each sprite index.
	 */
	public static int[] spriteResources = { 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 33, 33, 33, 2,
			3, 13 };

	/**
	 * Palette blob that recolours each sprite index, or -1 to use the image as it is.
	 */
	public static int[] paletteResources = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 65, 66, -1,
			-1, -1 };

	/**
	 * Milliseconds a damage or healing number shows before its 500 ms fade.
	 */
	public static int popupDuration = 800;

	private static final int PLAYER_SPEED = 64;

	private static final int RUN_SPEED = 96;

	/**
	 * Milliseconds of the player's strike and of the stagger after a hit.
	 */
	private static final int STRIKE_TIME = 300;

	private static final int HURT_TIME = 400;

	/**
	 * hitTimer of a fallen player; the game sounds the defeat when it reads exactly this value.
	 */
	private static final int DOWN_TIME = 2000;

	private static final int RING_TIME = 600;

	/**
	 * Milliseconds between two contacts of one enemy.
	 */
	private static final int CONTACT_PAUSE = 1200;

	private static final int DEATH_TIME = 500;

	/**
	 * Pixels an enemy on the map may stray from its spot.
	 */
	private static final int LEASH = 48;

	/**
	 * Step of each facing: 0 left, 1 up, 2 down, 3 right.
	 */
	private static final int[] FACING_DX = { -1, 0, 0, 1 };

	private static final int[] FACING_DY = { 0, -1, 1, 0 };

	/**
	 * Facing of the walking actions 0 up, 1 right, 2 down, 3 left.
	 */
	private static final int[] ACTION_FACING = { 1, 3, 2, 0 };

	public int type;

	public int kind;

	/**
	 * Enemy group on the map, or enemy slot in the arena.
	 */
	public int id;

	public Image image;

	/**
	 * Frame size, from the sheet.
	 */
	public int width;

	public int height;

	public int pixelX;

	public int pixelY;

	public int fixedX;

	public int fixedY;

	/**
	 * 0 left, 1 up, 2 down, 3 right.
	 */
	public int facing;

	/**
	 * 0 standing, 1 walking, 2 striking (an enemy: winding up or lunging), 3 the special state of a guard,
	 * which strikes and bolts cannot hurt, 4 gone and no longer drawn.
	 */
	public int state;

	public int health;

	public int maxHealth;

	public int power;

	/**
	 * Player: stagger after a hit, in which no hit lands and no item is used; once fallen, 2000 counting
	 * down to 0. Enemy: stun, during which it does nothing.
	 */
	public int hitTimer;

	/**
	 * Counts down from popupDuration to -500 while popupValue (negative for damage) shows.
	 */
	public int popupTimer;

	public int popupValue;

	/**
	 * Ring around a hit at ringX, ringY, drawn while ringTimer counts down from 600.
	 */
	public int ringTimer;

	public int ringX;

	public int ringY;

	/**
	 * Milliseconds since an enemy fell; at 500, with its number faded, it turns to state 4.
	 */
	public int deathTimer;

	public int altitude;

	/**
	 * Climb of a flyer in pixels a second, negative while sinking.
	 */
	public int verticalSpeed;

	public boolean alerted;

	/**
	 * Badge over an enemy: a question while it notices the player, an exclamation once alerted.
	 */
	public int badgeTimer;

	public boolean badgeUpright;

	public int behavior;

	/**
	 * Milliseconds to an enemy's next action: a shot or a lunge, or for a guard its special state.
	 */
	public int actionTimer;

	/**
	 * Bit 1 ignores knockback, bit 2 halves stuns.
	 */
	public int flags;

	/**
	 * Projectile slots of an enemy; projectileIndex picks the one fired last.
	 */
	public int[] projectileIds;

	public int projectileIndex;

	public int projectileSpeed;

	/**
	 * An enemy is winding up a shot, which leaves when chargeTimer runs out unless this is cleared.
	 */
	public boolean shooting;

	/**
	 * Player: milliseconds left of the strike. Enemy: milliseconds left of a wind-up.
	 */
	public int chargeTimer;

	/**
	 * Milliseconds spent walking, which pace the walking frames.
	 */
	public int moveTimer;

	/**
	 * Pickup stepped on, 127 for none.
	 */
	public int heldItem;

	/**
	 * Entrance stepped on: changeMap asks for targetMap, arriving at entranceId.
	 */
	public int entranceId;

	public int targetMap;

	public boolean changeMap;

	/**
	 * Set once per walk when the player bumps into the region block tile 2.
	 */
	public boolean reachedEnd;

	/**
	 * Message of the zone just entered, or -1.
	 */
	public int pendingMessage;

	/**
	 * Id and battle script of the enemy the player touched on the map; -1 for none.
	 */
	public int touchedEnemy;

	public int scriptIndex;

	public boolean updated;

	private boolean walking;

	/**
	 * The player has bumped the block tile during the current walk.
	 */
	private boolean endBumped;

	/**
	 * Touching an enemy counts only after the player has been clear of all enemies since resetActions.
	 */
	private boolean touchArmed;

	private byte[] tiles;

	/**
	 * Tile that stopped the last blocked move, and its value (-1 outside the map).
	 */
	private int blockX;

	private int blockY;

	private int blockValue;

	private int homeX;

	private int homeY;

	private int speed;

	private int sightRange;

	private int shotType;

	private int interval;

	private int attackRange;

	private int shotDamage;

	private int flyHeight;

	private int specialTime;

	private int hitStun;

	private int alertDelay;

	/**
	 * Milliseconds until a noticing enemy is alerted, -1 while it does not see the player.
	 */
	private int noticeTimer = -1;

	private int specialTimer;

	private int lungeTimer;

	private int lungeX;

	private int lungeY;

	/**
	 * Pause after a contact before an enemy's next one; for its first 400 ms the enemy backs away.
	 */
	private int contactTimer;

	private int wanderTimer;

	private int wanderX;

	private int wanderY;

	private int altitudeFixed;

	private int bobTimer;

	public Actor(int type, int kind, Image image) {
		this.type = type;
		this.kind = kind;
		this.image = image;
		int frames = 10;
		if (type == 2 && kind == 13) {
			frames = 5;
		}
		if (image != null) {
			width = image.getWidth() / frames;
			height = image.getHeight();
		} else {
			width = 16;
			height = 20;
			if (type == 1) {
				height = 16;
			}
		}
		facing = 2;
		popupTimer = -500;
		heldItem = 127;
		pendingMessage = -1;
		touchedEnemy = -1;
		badgeUpright = true;
		// NPCs never fight; one point of health keeps them drawn.
		if (type == 2) {
			health = 1;
			maxHealth = 1;
		}
	}

	/**
	 * Body centre of the player, 16.16.
	 */
	public static int focusY() {
		Actor player = FantasyWarrior2_Good.player;
		if (player == null) {
			return 0;
		}
		return player.fixedY - (player.height << 15);
	}

	public void setPosition(int px, int py) {
		setFixedPosition(px << 16, py << 16);
	}

	public void setFixedPosition(int fx, int fy) {
		fixedX = fx;
		fixedY = fy;
		pixelX = fx >> 16;
		pixelY = fy >> 16;
	}

	/**
	 * Names an enemy and its battle script and stands it on the tile, feet at the tile's bottom centre; that
	 * spot is also its home on the map.
	 */
	public void setup(int id, int script, int tileX, int tileY) {
		this.id = id;
		scriptIndex = script;
		setPosition(tileX * 12 + 6, tileY * 12 + 12);
		homeX = pixelX;
		homeY = pixelY;
	}

	/**
	 * Enemy stats as runScriptStep passes them: sightRange and attackRange in pixels, interval in ms,
	 * specialTime, hitStun and alertDelay in tenths of a second, speed and shotSpeed in pixels a second. A
	 * value the caller read as a negative byte is taken as the unsigned byte.
	 */
	public void setStats(int health, int power, int speed, int behavior, int sightRange, int shotType, int shotCount,
			int shotSpeed, int interval, int attackRange, int shotDamage, int flags, int flyHeight, int specialTime,
			int hitStun, int alertDelay) {
		this.health = unsigned(health, 1);
		if (this.health < 1) {
			this.health = 1;
		}
		maxHealth = this.health;
		this.power = unsigned(power, 1);
		this.speed = unsigned(speed, 1);
		this.behavior = behavior;
		this.sightRange = unsigned(sightRange, 10);
		this.shotType = shotType;
		projectileSpeed = unsigned(shotSpeed, 1);
		if (projectileSpeed == 0) {
			projectileSpeed = 80;
		}
		this.interval = unsigned(interval, 1000);
		if (this.interval <= 0) {
			this.interval = 1000;
		}
		this.attackRange = unsigned(attackRange, 10);
		this.shotDamage = unsigned(shotDamage, 1);
		this.flags = flags & 0xff;
		this.flyHeight = unsigned(flyHeight, 1);
		this.specialTime = unsigned(specialTime, 1) * 100;
		this.hitStun = unsigned(hitStun, 1) * 100;
		this.alertDelay = unsigned(alertDelay, 1) * 100;
		altitude = this.flyHeight;
		altitudeFixed = altitude << 16;
		// Every enemy owns at least one slot, which also carries the sorcerer's story shots; an enemy
		// without shots of its own lends that slot the orb look.
		int slots = unsigned(shotCount, 1);
		if (slots < 1) {
			slots = 1;
		} else if (slots > 8) {
			slots = 8;
		}
		int look = shotType;
		if (look < 0) {
			look = 1;
		}
		projectileIds = new int[slots];
		for (int i = 0; i < slots; i++) {
			projectileIds[i] = Projectiles.claim(look, this.shotDamage);
		}
		projectileIndex = 0;
		// The first action comes after half to a whole interval, so a group does not act in step.
		actionTimer = (this.interval >> 1) + random((this.interval >> 1) + 1);
	}

	public void update(int delta, byte[] mapTiles) {
		tiles = mapTiles;
		if (popupTimer > -500) {
			popupTimer = Math.max(-500, popupTimer - delta);
		}
		if (ringTimer > 0) {
			ringTimer = Math.max(0, ringTimer - delta);
		}
		if (badgeTimer > 0) {
			badgeTimer -= delta;
		}
		if (type == 0) {
			updatePlayer(delta);
		} else if (type == 1) {
			updateEnemy(delta);
		} else {
			updateNpc(delta);
		}
		updated = true;
	}

	/**
	 * Actions 0 up, 1 right, 2 down and 3 left turn the player and walk until stop(); 4 strikes in battle.
	 */
	public void handleAction(int action) {
		if (!isAlive()) {
			return;
		}
		if (action >= 0 && action <= 3) {
			facing = ACTION_FACING[action];
			walking = true;
			endBumped = false;
			if (state == 0) {
				state = 1;
			}
		} else if (action == 4 && type == 0 && FantasyWarrior2_Good.battleMode == 1 && hitTimer <= 0
				&& chargeTimer <= 0) {
			strike();
		}
	}

	public void stop() {
		walking = false;
		if (state == 1) {
			state = 0;
		}
	}

	/**
	 * Drops every action and event, as after a battle or on a new game; touching an enemy waits until the
	 * player has stepped clear, and a fallen player gets up with half health.
	 */
	public void resetActions() {
		walking = false;
		endBumped = false;
		state = 0;
		chargeTimer = 0;
		lungeTimer = 0;
		hitTimer = 0;
		shooting = false;
		touchedEnemy = -1;
		changeMap = false;
		reachedEnd = false;
		pendingMessage = -1;
		touchArmed = false;
		if (type == 0 && health <= 0) {
			health = maxHealth >> 1;
			if (health < 1) {
				health = 1;
			}
		}
	}

	public boolean isAlive() {
		return health > 0;
	}

	/**
	 * Adds health up to the maximum, shows the gain and, for the player, animates the health icon; a fallen
	 * actor gets up.
	 */
	public void heal(int n) {
		if (n <= 0) {
			return;
		}
		boolean down = health <= 0;
		health += n;
		if (health > maxHealth) {
			health = maxHealth;
		}
		popupValue = n;
		popupTimer = popupDuration;
		if (type == 0) {
			FantasyWarrior2_Good.healTimer = 900;
		}
		if (down) {
			state = 0;
			chargeTimer = 0;
			deathTimer = 0;
		}
	}

	/**
	 * Cancels what an enemy is doing (a wind-up, a lunge, the special state) and alerts it; the stun time is
	 * the hitTimer the caller sets.
	 */
	public void stun() {
		shooting = false;
		chargeTimer = 0;
		lungeTimer = 0;
		specialTimer = 0;
		walking = false;
		state = 0;
		if (type == 1 && isAlive()) {
			alert();
			if (actionTimer < interval >> 1) {
				actionTimer = interval >> 1;
			}
		}
	}

	public void release() {
		image = null;
		tiles = null;
	}

	/**
	 * Frame of the sheet to draw; never marked with 0x100, so always counted from the sheet's left end.
	 */
	public int frame() {
		if (type == 2) {
			if (kind == 13) {
				return moveTimer / 200 % 5;
			}
			if (kind == 14) {
				return 0;
			}
		}
		if (!isAlive() || hitTimer > 0 || state == 3) {
			return 9;
		}
		if (state == 2) {
			return 8;
		}
		int f = facing << 1;
		if (state == 1) {
			f += moveTimer / 150 & 1;
		}
		return f;
	}

	/**
	 * Left edge of the frame: centred on the feet, except the NPC of kind 13, which the map places by its
	 * left edge.
	 */
	public int drawX() {
		if (type == 2 && kind == 13) {
			return pixelX;
		}
		return pixelX - (width >> 1);
	}

	/**
	 * Top edge of the frame: the feet less the height, raised by altitude.
	 */
	public int drawY() {
		return pixelY - height - altitude;
	}

	/**
	 * A blow of damage from the pixel fromX, fromY; sure blows (the sorcerer's story shot) ignore the
	 * stagger and the aura. Returns 0 when nothing happened, 1 when the aura or the special state stopped it,
	 * 2 when it hurt.
	 */
	int hit(int damage, int fromX, int fromY, boolean sure) {
		if (!isAlive()) {
			return 0;
		}
		if (type == 0) {
			if (!sure) {
				if (hitTimer > 0) {
					return 0;
				}
				// The aura takes the blow and loses one of its charges.
				if (FantasyWarrior2_Good.pulseTimer > 0) {
					FantasyWarrior2_Good.pulseLevel--;
					if (FantasyWarrior2_Good.pulseLevel <= 0) {
						FantasyWarrior2_Good.pulseLevel = 0;
						FantasyWarrior2_Good.pulseTimer = 0;
					}
					setRing();
					return 1;
				}
			}
			health -= damage;
			popupValue = -damage;
			popupTimer = popupDuration;
			chargeTimer = 0;
			state = 0;
			if (health <= 0) {
				health = 0;
				walking = false;
				hitTimer = DOWN_TIME;
			} else {
				hitTimer = HURT_TIME;
				knockBack(fromX, fromY, 6);
			}
			return 2;
		}
		if (type != 1) {
			return 0;
		}
		setRing();
		if (state == 3) {
			return 1;
		}
		alert();
		health -= damage;
		popupValue = -damage;
		popupTimer = popupDuration;
		if (health <= 0) {
			die();
			return 2;
		}
		hitTimer = hitStun;
		if ((flags & 2) != 0) {
			hitTimer = hitStun >> 1;
		}
		stun();
		if ((flags & 1) == 0) {
			knockBack(fromX, fromY, 8);
		}
		return 2;
	}

	private void setRing() {
		ringTimer = RING_TIME;
		ringX = pixelX;
		ringY = pixelY - altitude - (height >> 1) + 7;
	}

	/**
	 * The enemy falls: it leaves the fight count once, and its death effect runs on deathTimer.
	 */
	private void die() {
		health = 0;
		deathTimer = 0;
		hitTimer = 0;
		state = 0;
		shooting = false;
		chargeTimer = 0;
		lungeTimer = 0;
		badgeTimer = 0;
		if (FantasyWarrior2_Good.battleMode == 1 && FantasyWarrior2_Good.battleEnemyCount > 0) {
			FantasyWarrior2_Good.battleEnemyCount--;
		}
	}

	private void alert() {
		if (!alerted) {
			alerted = true;
			badgeTimer = 800;
		}
		noticeTimer = -1;
	}

	private void updatePlayer(int delta) {
		if (hitTimer > 0) {
			hitTimer = Math.max(0, hitTimer - delta);
		}
		if (!isAlive()) {
			// Fallen: only the count from 2000 runs, after the game has seen the value it was set to.
			walking = false;
			state = 0;
			return;
		}
		if (chargeTimer > 0) {
			chargeTimer -= delta;
			if (chargeTimer <= 0) {
				chargeTimer = 0;
				if (state == 2) {
					state = 0;
				}
			}
		}
		boolean moved = false;
		boolean bumped = false;
		if (walking && hitTimer <= 0 && chargeTimer <= 0) {
			state = 1;
			moveTimer += delta;
			int step = perTick(PLAYER_SPEED, delta);
			int dx = FACING_DX[facing];
			int dy = FACING_DY[facing];
			int oldX = fixedX;
			int oldY = fixedY;
			if (move(dx * step, dy * step, true)) {
				int hitX = blockX;
				int hitY = blockY;
				int value = blockValue;
				if (!slide(dx, dy, step)) {
					bumped = true;
					blockX = hitX;
					blockY = hitY;
					blockValue = value;
					if (value == 2 && !endBumped) {
						endBumped = true;
						reachedEnd = true;
					}
				}
			}
			moved = fixedX != oldX || fixedY != oldY;
			// Past a map edge the player goes at most one pixel, where handleExit takes over.
			int right = FantasyWarrior2_Good.mapWidth * 12;
			int bottom = FantasyWarrior2_Good.mapHeight * 12;
			if (pixelX < -1) {
				setFixedPosition(-1 << 16, fixedY);
			} else if (pixelX > right) {
				setFixedPosition(right << 16, fixedY);
			}
			if (pixelY < -1) {
				setFixedPosition(fixedX, -1 << 16);
			} else if (pixelY > bottom) {
				setFixedPosition(fixedX, bottom << 16);
			}
		} else if (state == 1) {
			state = 0;
		}
		if (FantasyWarrior2_Good.battleMode == 0) {
			checkMap(moved, bumped);
		}
	}

	/**
	 * Map events at the tile under the feet (pixelX, pixelY - 1): an entrance walked onto or bumped into, a
	 * shown pickup, an armed zone, and a touched enemy.
	 */
	private void checkMap(boolean moved, boolean bumped) {
		int tx = tileOf(pixelX);
		int ty = tileOf(pixelY - 1);
		if ((moved || bumped) && !changeMap) {
			byte[] entrances = FantasyWarrior2_Good.entrances;
			for (int e = 0; e < FantasyWarrior2_Good.entranceCount; e++) {
				int ex = entrances[e * 6] & 0xff;
				int ey = entrances[e * 6 + 1] & 0xff;
				// A door closed by a region (block tile 2) only blocks; reachedEnd reports the bump.
				if (tx == ex && ty == ey || bumped && blockX == ex && blockY == ey && blockValue >= 0
						&& blockValue != 2) {
					changeMap = true;
					targetMap = entrances[e * 6 + 2] & 0xff;
					entranceId = entrances[e * 6 + 3] & 0xff;
					stop();
					return;
				}
			}
		}
		byte[] pickupFlags = FantasyWarrior2_Good.pickupFlags;
		if (heldItem == 127 && FantasyWarrior2_Good.pickupTimer <= 0 && pickupFlags != null) {
			byte[] data = FantasyWarrior2_Good.pickupData;
			int base = FantasyWarrior2_Good.currentMap * 6;
			for (int m = 0; m < FantasyWarrior2_Good.pickupCount; m++) {
				if (base + m < pickupFlags.length && pickupFlags[base + m] == 1
						&& data[m * 6 + 5] <= FantasyWarrior2_Good.storyFlag && (data[m * 6] & 0xff) == tx
						&& (data[m * 6 + 1] & 0xff) == ty) {
					heldItem = m;
					break;
				}
			}
		}
		byte[] zones = FantasyWarrior2_Good.mapZones;
		if (zones != null && pendingMessage == -1) {
			int flag = FantasyWarrior2_Good.storyFlag;
			for (int z = 0; z + 10 <= zones.length; z += 10) {
				int zx = zones[z + 1] & 0xff;
				int zy = zones[z + 2] & 0xff;
				if (zones[z] == 1 && tx >= zx && tx < zx + (zones[z + 3] & 0xff) && ty >= zy
						&& ty < zy + (zones[z + 4] & 0xff) && flag >= (zones[z + 6] & 0xff)
						&& flag <= (zones[z + 7] & 0xff)) {
					zones[z] = 0;
					pendingMessage = zones[z + 5] & 0xff;
					break;
				}
			}
		}
		if (touchedEnemy == -1 && heldItem == 127 && FantasyWarrior2_Good.actionTimer <= 0
				&& FantasyWarrior2_Good.pickupTimer <= 0 && !FantasyWarrior2_Good.isFinalBossStage()) {
			boolean touching = false;
			Actor[] enemies = FantasyWarrior2_Good.enemies;
			for (int n = 0; n < FantasyWarrior2_Good.enemyCount; n++) {
				Actor enemy = enemies[n];
				if (enemy != null && enemy.isAlive() && enemy.state != 4 && enemy.altitude < height
						&& FantasyWarrior2_Good.classifyDistance(enemy.fixedX - fixedX, enemy.fixedY - fixedY) == 0) {
					touching = true;
					if (touchArmed) {
						touchedEnemy = enemy.id;
						scriptIndex = enemy.scriptIndex;
						stop();
						break;
					}
				}
			}
			if (!touching) {
				touchArmed = true;
			}
		}
	}

	/**
	 * The strike hits every living enemy within 14 pixels of the point 12 pixels in front of the feet and
	 * lower than the player is tall, for power plus the weapon level less one.
	 */
	private void strike() {
		walking = false;
		state = 2;
		chargeTimer = STRIKE_TIME;
		int frontX = pixelX + FACING_DX[facing] * 12;
		int frontY = pixelY + FACING_DY[facing] * 12;
		int damage = power;
		if (FantasyWarrior2_Good.items != null) {
			damage += FantasyWarrior2_Good.items[FantasyWarrior2_Good.UPGRADE_SLOT] - 1;
		}
		if (damage < 1) {
			damage = 1;
		}
		Actor[] enemies = FantasyWarrior2_Good.enemies;
		for (int n = 0; n < FantasyWarrior2_Good.enemyCount; n++) {
			Actor enemy = enemies[n];
			if (enemy != null && enemy.isAlive() && enemy.state != 4 && Math.abs(enemy.pixelX - frontX) < 14
					&& Math.abs(enemy.pixelY - frontY) < 14 && enemy.altitude < height) {
				enemy.hit(damage, pixelX, pixelY, false);
			}
		}
	}

	private void updateEnemy(int delta) {
		if (!isAlive()) {
			deathTimer += delta;
			if (deathTimer >= DEATH_TIME && popupTimer <= -500) {
				deathTimer = DEATH_TIME;
				state = 4;
			}
			return;
		}
		if (contactTimer > 0) {
			contactTimer -= delta;
		}
		// A stunned enemy does nothing; a flyer brought down by the quake stays down until it recovers.
		if (hitTimer > 0) {
			hitTimer = Math.max(0, hitTimer - delta);
			state = 0;
			return;
		}
		updateAltitude(delta);
		Actor player = FantasyWarrior2_Good.player;
		int dx = player.pixelX - pixelX;
		int dy = player.pixelY - pixelY;
		int distance = FantasyWarrior2_Good.maxAbsDistance(dx, dy);
		if (FantasyWarrior2_Good.battleMode == 0) {
			roam(delta, player, dx, dy, distance);
			return;
		}
		boolean playerUp = player.isAlive();
		if (!alerted) {
			notice(delta, playerUp && distance <= sightRange);
		}
		actionTimer -= delta;
		if (state == 3) {
			specialTimer -= delta;
			if (specialTimer <= 0) {
				state = 0;
				actionTimer = interval;
				if (alerted && playerUp && shotType >= 0 && distance <= attackRange) {
					startShot(dx, dy);
				}
			}
			return;
		}
		if (behavior == 3 && actionTimer <= 0 && chargeTimer <= 0 && lungeTimer <= 0) {
			state = 3;
			specialTimer = specialTime;
			if (specialTimer < 100) {
				specialTimer = 100;
			}
			face(dx, dy);
			return;
		}
		if (chargeTimer > 0) {
			face(dx, dy);
			chargeTimer -= delta;
			if (chargeTimer <= 0) {
				chargeTimer = 0;
				state = 0;
				if (shooting) {
					shooting = false;
					fire(player.pixelX, focusY() >> 16);
				} else if (playerUp) {
					// The lunge: twice the speed toward where the player stood.
					int length = Math.max(1, distance);
					lungeX = 2 * speed * dx / length;
					lungeY = 2 * speed * dy / length;
					lungeTimer = 350;
					state = 2;
				}
			}
			return;
		}
		int vx = 0;
		int vy = 0;
		if (lungeTimer > 0) {
			lungeTimer -= delta;
			vx = lungeX;
			vy = lungeY;
			if (lungeTimer <= 0) {
				lungeTimer = 0;
				state = 0;
			}
		} else if (contactTimer > CONTACT_PAUSE - 400 && playerUp) {
			int length = Math.max(1, distance);
			vx = -speed * dx / length;
			vy = -speed * dy / length;
		} else if (alerted && playerUp) {
			if (behavior != 3 && actionTimer <= 0 && distance <= attackRange) {
				actionTimer = interval;
				if (shotType >= 0 && freeSlot() >= 0) {
					startShot(dx, dy);
					return;
				}
				if (behavior != 1) {
					state = 2;
					chargeTimer = 250;
					face(dx, dy);
					return;
				}
			}
			int length = Math.max(1, distance);
			if (behavior == 1) {
				// Keeps between half and three quarters of its attack range from the player.
				if (distance < attackRange >> 1) {
					vx = -speed * dx / length;
					vy = -speed * dy / length;
				} else if (distance > attackRange * 3 >> 2) {
					vx = speed * dx / length;
					vy = speed * dy / length;
				}
			} else if (distance > 8) {
				vx = speed * dx / length;
				vy = speed * dy / length;
			}
		} else if (behavior == 2) {
			int[] v = wander(delta, speed >> 1);
			vx = v[0];
			vy = v[1];
		}
		walkBy(vx, vy, delta);
		if (state != 2 && vx == 0 && vy == 0 && alerted && playerUp) {
			face(dx, dy);
		}
		// Contact: a body touching the player's, low enough, hurts it by power.
		if (playerUp && contactTimer <= 0 && altitude < player.height
				&& FantasyWarrior2_Good.classifyDistance(player.fixedX - fixedX, player.fixedY - fixedY) == 0) {
			contactTimer = CONTACT_PAUSE;
			lungeTimer = 0;
			if (state == 2) {
				state = 0;
			}
			if (player.hit(power, pixelX, pixelY, false) == 1 && (flags & 1) == 0) {
				knockBack(player.pixelX, player.pixelY, 10);
			}
		}
	}

	/**
	 * An enemy on the map keeps near its spot: it wanders, notices the player within sight range and then
	 * walks toward the player at half speed, never more than LEASH pixels from its spot. On the sorcerer map
	 * enemy 0 holds still and faces the player from story flag 28 and in the boss range, and keeps the story
	 * shot of flags 29 and 40 going when it is not in flight (after a reload).
	 */
	private void roam(int delta, Actor player, int dx, int dy, int distance) {
		if (FantasyWarrior2_Good.currentMap == FantasyWarrior2_Good.SORCERER_ID && this == FantasyWarrior2_Good.enemies[0]) {
			boolean finalStage = FantasyWarrior2_Good.isFinalBossStage();
			if (finalStage || FantasyWarrior2_Good.isInBossRange() || FantasyWarrior2_Good.storyFlag == 28) {
				state = 0;
				face(dx, dy);
				int slot = projectileIds[projectileIndex];
				if (Projectiles.state[slot] == 2) {
					if (finalStage && player.isAlive() && player.hitTimer <= 0) {
						storyShot(player.pixelX, focusY() >> 16);
					} else if (FantasyWarrior2_Good.storyFlag == 40) {
						storyShot(54, 60);
					}
				}
				return;
			}
		}
		boolean playerUp = player.isAlive();
		if (!alerted) {
			notice(delta, playerUp && distance <= sightRange);
		} else if (!playerUp || distance > sightRange + 36) {
			alerted = false;
			badgeTimer = 0;
		}
		int half = speed >> 1;
		if (speed > 0 && half < 1) {
			half = 1;
		}
		int homeDX = pixelX - homeX;
		int homeDY = pixelY - homeY;
		int fromHome = FantasyWarrior2_Good.maxAbsDistance(homeDX, homeDY);
		int vx = 0;
		int vy = 0;
		if (alerted) {
			int length = Math.max(1, distance);
			if (distance > 4 && (fromHome < LEASH || dx * homeDX + dy * homeDY < 0)) {
				vx = half * dx / length;
				vy = half * dy / length;
			}
		} else {
			int[] v = wander(delta, half);
			vx = v[0];
			vy = v[1];
		}
		walkBy(vx, vy, delta);
		if (vx == 0 && vy == 0 && alerted) {
			face(dx, dy);
		}
	}

	private void storyShot(int x, int y) {
		int slot = projectileIds[projectileIndex];
		shooting = false;
		Projectiles.setOrigin(fixedX, fixedY - (height << 15), slot);
		Projectiles.fireAt(x, y, projectileSpeed, slot);
	}

	/**
	 * While the player is in sight a question badge shows for alertDelay, then the enemy is alerted; losing
	 * sight before that starts over.
	 */
	private void notice(int delta, boolean inSight) {
		if (!inSight) {
			if (noticeTimer >= 0) {
				noticeTimer = -1;
				badgeTimer = 0;
			}
			return;
		}
		if (noticeTimer < 0) {
			noticeTimer = alertDelay;
			badgeTimer = alertDelay;
		}
		noticeTimer -= delta;
		if (noticeTimer <= 0) {
			alert();
		}
	}

	/**
	 * Random strolls: every 0.8 to 2.3 s a new direction or a rest; beyond 24 pixels from home it heads
	 * back. Returns the velocity in pixels a second.
	 */
	private int[] wander(int delta, int pace) {
		wanderTimer -= delta;
		int homeDX = homeX - pixelX;
		int homeDY = homeY - pixelY;
		int fromHome = FantasyWarrior2_Good.maxAbsDistance(homeDX, homeDY);
		if (wanderTimer <= 0) {
			wanderTimer = 800 + random(1500);
			int pick = random(6);
			wanderX = 0;
			wanderY = 0;
			if (fromHome > 24) {
				wanderX = pace * homeDX / fromHome;
				wanderY = pace * homeDY / fromHome;
			} else if (pick < 4) {
				wanderX = FACING_DX[pick] * pace;
				wanderY = FACING_DY[pick] * pace;
			}
		}
		return new int[] { wanderX, wanderY };
	}

	/**
	 * Moves by a velocity in pixels a second, with solid tiles and the map edge blocking; turns to the
	 * direction walked and paces the walking frames.
	 */
	private void walkBy(int vx, int vy, int delta) {
		if (vx == 0 && vy == 0) {
			if (state == 1) {
				state = 0;
			}
			return;
		}
		int stepX = perTick(vx, delta);
		int stepY = perTick(vy, delta);
		int oldX = fixedX;
		int oldY = fixedY;
		move(stepX, stepY, false);
		face(vx, vy);
		if (fixedX != oldX || fixedY != oldY) {
			moveTimer += delta;
			if (state != 2) {
				state = 1;
			}
		} else if (state == 1) {
			state = 0;
		}
	}

	private void startShot(int dx, int dy) {
		shooting = true;
		chargeTimer = 300;
		state = 2;
		face(dx, dy);
	}

	/**
	 * Index in projectileIds of the next slot, after the one fired last, whose shot is gone; -1 if all fly.
	 */
	private int freeSlot() {
		int n = projectileIds.length;
		for (int i = 1; i <= n; i++) {
			int index = (projectileIndex + i) % n;
			if (Projectiles.state[projectileIds[index]] == 2) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Fires the next free slot from the body centre toward the pixel x, y.
	 */
	private void fire(int x, int y) {
		int index = freeSlot();
		if (index < 0) {
			return;
		}
		projectileIndex = index;
		int slot = projectileIds[index];
		Projectiles.type[slot] = shotType;
		Projectiles.damage[slot] = shotDamage;
		Projectiles.setOrigin(fixedX, fixedY - (height << 15) - (altitude << 16), slot);
		Projectiles.fireAt(x, y, projectileSpeed, slot);
	}

	/**
	 * Flyers climb or sink at 24 pixels a second toward their fly height, bobbing 2 pixels about it.
	 */
	private void updateAltitude(int delta) {
		if (flyHeight <= 0) {
			altitude = 0;
			verticalSpeed = 0;
			return;
		}
		if (altitudeFixed >> 16 != altitude) {
			altitudeFixed = altitude << 16;
		}
		bobTimer += delta;
		int target = (flyHeight << 16) + (FantasyWarrior2_Good.sinLookup(bobTimer >> 2) << 2);
		int step = perTick(24, delta);
		if (altitudeFixed < target) {
			verticalSpeed = 24;
			altitudeFixed += step;
			if (altitudeFixed > target) {
				altitudeFixed = target;
			}
		} else if (altitudeFixed > target) {
			verticalSpeed = -24;
			altitudeFixed -= step;
			if (altitudeFixed < target) {
				altitudeFixed = target;
			}
		} else {
			verticalSpeed = 0;
		}
		altitude = altitudeFixed >> 16;
	}

	/**
	 * NPCs stand and turn to a player within 36 pixels; kind 12 runs away from the player while the chase
	 * runs, kind 13 plays its five frames and kind 14 stays as it is.
	 */
	private void updateNpc(int delta) {
		moveTimer += delta;
		Actor player = FantasyWarrior2_Good.player;
		if (player == null) {
			return;
		}
		int dx = player.pixelX - pixelX;
		int dy = player.pixelY - pixelY;
		int chase = FantasyWarrior2_Good.chaseTimer;
		if (kind == 12 && chase >= 1 && chase < 1500) {
			int vx = 0;
			int vy = 0;
			if (Math.abs(dx) > Math.abs(dy)) {
				vx = dx > 0 ? -RUN_SPEED : RUN_SPEED;
			} else {
				vy = dy > 0 ? -RUN_SPEED : RUN_SPEED;
			}
			int oldX = fixedX;
			int oldY = fixedY;
			move(perTick(vx, delta), perTick(vy, delta), false);
			if (fixedX == oldX && fixedY == oldY) {
				// Blocked: run along the other axis, away from the player's side.
				int wx = vy == 0 ? 0 : (dx > 0 ? -RUN_SPEED : RUN_SPEED);
				int wy = vx == 0 ? 0 : (dy > 0 ? -RUN_SPEED : RUN_SPEED);
				move(perTick(wx, delta), perTick(wy, delta), false);
				vx = wx;
				vy = wy;
			}
			face(vx, vy);
			state = 1;
			return;
		}
		state = 0;
		if (kind != 13 && kind != 14 && FantasyWarrior2_Good.maxAbsDistance(dx, dy) <= 36) {
			face(dx, dy);
		}
	}

	private void face(int dx, int dy) {
		if (dx == 0 && dy == 0) {
			return;
		}
		if (Math.abs(dx) >= Math.abs(dy)) {
			facing = dx < 0 ? 0 : 3;
		} else {
			facing = dy < 0 ? 1 : 2;
		}
	}

	/**
	 * Pushes the actor pixels away from the point fromX, fromY; walls and the map edge stop it.
	 */
	private void knockBack(int fromX, int fromY, int pixels) {
		int dx = pixelX - fromX;
		int dy = pixelY - fromY;
		int length = FantasyWarrior2_Good.maxAbsDistance(dx, dy);
		if (length == 0) {
			return;
		}
		move((dx << 16) / length * pixels, (dy << 16) / length * pixels, false);
	}

	/**
	 * Moves by a 16.16 step, x then y; returns true when a wall stopped either part. outsideFree lets the
	 * actor step past the map edge.
	 */
	private boolean move(int stepX, int stepY, boolean outsideFree) {
		boolean stopped = false;
		if (stepX != 0 && moveAxis(stepX, true, outsideFree)) {
			stopped = true;
		}
		if (stepY != 0 && moveAxis(stepY, false, outsideFree)) {
			stopped = true;
		}
		return stopped;
	}

	private boolean moveAxis(int step, boolean horizontal, boolean outsideFree) {
		int from = horizontal ? fixedX : fixedY;
		int to = from + step;
		if (!blocked(horizontal ? to >> 16 : pixelX, horizontal ? pixelY : to >> 16, outsideFree)) {
			place(horizontal, to);
			return false;
		}
		int hitX = blockX;
		int hitY = blockY;
		int value = blockValue;
		// An actor already inside a wall may move, so it can get out.
		if (blocked(pixelX, pixelY, outsideFree)) {
			place(horizontal, to);
			return false;
		}
		// Otherwise it goes up to the last free pixel before the wall.
		int p = from >> 16;
		int end = to >> 16;
		int s = end > p ? 1 : -1;
		while (p != end && !blocked(horizontal ? p + s : pixelX, horizontal ? pixelY : p + s, outsideFree)) {
			p += s;
		}
		if (p != from >> 16) {
			place(horizontal, p << 16 | (s > 0 ? 0xffff : 0));
		}
		blockX = hitX;
		blockY = hitY;
		blockValue = value;
		return true;
	}

	private void place(boolean horizontal, int value) {
		if (horizontal) {
			fixedX = value;
			pixelX = value >> 16;
		} else {
			fixedY = value;
			pixelY = value >> 16;
		}
	}

	/**
	 * When the player walks into a wall corner it slides up to 7 pixels sideways toward a nearby gap.
	 */
	private boolean slide(int dx, int dy, int step) {
		for (int d = 1; d <= 7; d++) {
			for (int sign = -1; sign <= 1; sign += 2) {
				int ox = dy != 0 ? sign * d : 0;
				int oy = dx != 0 ? sign * d : 0;
				if (!blocked(pixelX + ox, pixelY + oy, true)
						&& !blocked(pixelX + ox + dx, pixelY + oy + dy, true)) {
					int shift = Math.min(step, d << 16);
					move(sign * shift * (ox != 0 ? 1 : 0), sign * shift * (oy != 0 ? 1 : 0), true);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when the feet box, 8 by 4 pixels above pixel px, py, meets a tile with tileSolid 1, or the
	 * outside of the map unless outsideFree; the tile found goes to blockX, blockY, blockValue.
	 */
	private boolean blocked(int px, int py, boolean outsideFree) {
		int w = FantasyWarrior2_Good.mapWidth;
		int h = FantasyWarrior2_Good.mapHeight;
		// The player outlives map loads: tiles from an earlier map are not used.
		byte[] map = tiles;
		if (map == null || map.length != w * h) {
			map = FantasyWarrior2_Good.mapTiles;
		}
		int[] solid = FantasyWarrior2_Good.tileSolid;
		for (int c = 0; c < 4; c++) {
			int tx = tileOf((c & 1) == 0 ? px - 4 : px + 3);
			int ty = tileOf(c < 2 ? py - 4 : py - 1);
			if (tx < 0 || ty < 0 || tx >= w || ty >= h) {
				if (!outsideFree) {
					blockX = tx;
					blockY = ty;
					blockValue = -1;
					return true;
				}
			} else {
				int value = map[ty * w + tx] & 0xff;
				if (solid[value] == 1) {
					blockX = tx;
					blockY = ty;
					blockValue = value;
					return true;
				}
			}
		}
		return false;
	}

	private static int tileOf(int p) {
		if (p >= 0) {
			return p / 12;
		}
		return (p - 11) / 12;
	}

	/**
	 * 16.16 distance covered in delta ms at a speed in pixels a second.
	 */
	private static int perTick(int speed, int delta) {
		return (int) ((long) speed * delta * 65536 / 1000);
	}

	/**
	 * Undoes a negative byte read by the caller: value was a signed byte times scale.
	 */
	private static int unsigned(int value, int scale) {
		if (value < 0) {
			return (value / scale & 0xff) * scale;
		}
		return value;
	}

	private static int random(int n) {
		if (n <= 0) {
			return 0;
		}
		return FantasyWarrior2_Good.randomRgb() % n;
	}
}
