/*
 * Runs one stage's sprites. Up to 40 sprites live in parallel arrays indexed by slot, and a free
 * slot holds type 100. The order array lists the live slots, and removing one shifts the later
 * entries down, so every loop that removes while iterating steps its index back by one. loadLevel
 * reads the stage script and puts the type-0 sprite in slot 0. Each frame, tick spawns from the
 * script and at random, updateSprites runs each sprite's behavior and collisions against slot 0,
 * and renderSprites restores drawing order and draws through one shared Sprite per type.
 */
package jcom;

import java.io.InputStream;
import java.util.Random;

public class Level {
	/**
	 * Capacity of every per-slot array below; spawnSprite scans all of them for a free slot.
	 */
	final int maxSprites = 40;
	/**
	 * One generator shared by all instances, used by randomInt and directly by the bomb burst.
	 */
	static Random random = new Random();
	/**
	 * One Sprite per type, shared by every slot of that type; renderSprites sets its position,
	 * frame and alpha again for each slot before drawing it.
	 */
	Sprite[] spriteTypes = new Sprite[11];
	// sprite slots in drawing order, sorted by priority and then by bottom edge
	byte[] order = new byte[maxSprites];
	/**
	 * Type of each slot, indexing spriteTypes and the per-type tables; 100 marks the slot free.
	 */
	byte[] types = new byte[maxSprites];
	short[] xPos = new short[maxSprites];
	short[] yPos = new short[maxSprites];
	/**
	 * Selects the case run for this slot in updateSprites.
	 */
	byte[] behavior = new byte[maxSprites];
	/**
	 * isBlocked takes 10 per hit and sets dead below 1, so a script sprite spawned with startHealth
	 * 10 (type 1) dies on the first hit and one with 40 (type 6) on the fourth.
	 */
	byte[] health = new byte[maxSprites];
	byte[] frame = new byte[maxSprites];
	byte[] direction = new byte[maxSprites];
	/**
	 * When 1, stepSprite moves the slot along its direction; otherwise it only resets the frame.
	 */
	byte[] moving = new byte[maxSprites];
	int[] timer = new int[maxSprites];
	short[] width = new short[maxSprites];
	short[] height = new short[maxSprites];
	/**
	 * Copied into Sprite.visible when drawn; spawnSprite sets it to 1.
	 */
	byte[] visible = new byte[maxSprites];
	/**
	 * Per-behavior counter; for shots (behavior 1) it holds the shooter's type, which isBlocked
	 * then ignores.
	 */
	byte[] counter = new byte[maxSprites];
	byte[] stepCount = new byte[maxSprites];
	/**
	 * Shot cooldown: 10 at spawn, 40 after spawnShot, counted down in updateSprites.
	 */
	byte[] cooldown = new byte[maxSprites];
	/**
	 * Bomb reload: 40 at spawn, 80 after spawnBomb.
	 */
	byte[] reloadTimer = new byte[maxSprites];
	/**
	 * While set, tick moves the slot down by 1, and the next updateSprites skips the
	 * GameScreen.scrollStepY offset once and clears the flag.
	 */
	boolean[] drifting = new boolean[maxSprites];
	/**
	 * Set when y changes; renderSprites re-sorts only slots with this flag, because the sort key
	 * uses the bottom edge and not x.
	 */
	boolean[] moved = new boolean[maxSprites];
	/**
	 * Handled at the start of the next updateSprites pass, not when it is set.
	 */
	boolean[] dead = new boolean[maxSprites];
	boolean[] finished = new boolean[maxSprites];
	/**
	 * Starts at 15; behavior 4 counts it down to 0 and then removes the slot, and it serves as the
	 * alpha while finished is set.
	 */
	byte[] lifeTime = new byte[maxSprites];
	/**
	 * Written by every stepSprite call: false when a moving sprite did not change position.
	 * Behavior 6 reads it right after its own step.
	 */
	boolean canMove;
	/**
	 * Direction d reads dx at 2d and dy at 2d+1: 0 is (0,-1), 2 is (1,0), 4 is (0,1), 6 is (-1,0),
	 * and the odd values are the diagonals between them, e.g. 3 is (1,1).
	 */
	byte[] dirTable = { 0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1 };
	/**
	 * Base frame per direction for types that animate on move; directions 5, 6 and 7 reuse the
	 * frames of 3, 2 and 1, and transforms gives those three a nonzero Sprite transform.
	 */
	byte[] frameOffsets = { 0, 3, 6, 9, 12, 9, 6, 3 };
	int[] transforms = { 0, 0, 0, 0, 0, 8192, 8192, 8192 };
	/**
	 * Added to a sprite's bottom edge when sorting; isBlocked also uses the type-2 entry as the y
	 * offset of its tile check.
	 */
	byte[] heightOffsets = { 0, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Drawing layer per type; lower layers sort earlier, and types below 2 are drawn through
	 * checkCollision.
	 */
	byte[] priority = { 1, 1, 1, 0, 0, 4, 1, 2, 2, 1, 1, 1 };
	/**
	 * After the first step the frame cycles from 1 up to frameCount-2; for type 0 (count 4) that
	 * is 1, 2, 1, 2.
	 */
	byte[] frameCount = { 4, 4, 0, 0, 0, 2, 0, 0, 4, 0, 0, 0 };
	boolean[] animatesOnMove = { true, true, false, false, false, false, false, false, true, false, false };
	byte[] animDelay = { 3, 3, 0, 0, 0, 1, 0, 0, 2, 0, 0 };
	/**
	 * Pixels per step per type, multiplied by the dirTable components.
	 */
	byte[] speedMul = { 1, 1, 2, 1, 1, 1, 1, 2, 0, 0, 0, 0, 0 };
	byte[] points = { 0, 5, 0, 0, 0, 30, 20, 0, 0, 0, 0, 0 };
	/**
	 * Used as the starting health of sprites spawned from the script and at random.
	 */
	byte[] startHealth = { 0, 10, 0, 0, 0, 50, 40, 0, 0, 0, 0, 0 };
	/**
	 * Byte length of each stage's script, indexed by stage minus one.
	 */
	int[] scriptLengths = { 29, 78, 99, 125, 144 };
	/**
	 * randomInt(100) must exceed this value to spawn: for stage 1 (95) only 96 to 99 pass, 4
	 * percent per tick.
	 */
	int[] spawnChance = { 95, 94, 93, 92, 91 };
	/**
	 * Number of live entries at the front of order.
	 */
	byte count;
	int scriptPos = 0;
	int scriptDelay;
	byte[] script = null;
	/**
	 * Cleared when the script reads a zero delay; tick then stops reading it.
	 */
	byte scriptActive = 1;
	/**
	 * Counts type-1 kills; every eighth spawns a power-up.
	 */
	byte shotCounter;

	/**
	 * Must run before tick or updateSprites, because it loads script, frees every slot and resets
	 * the counters those methods read.
	 */
	public void loadLevel(String file) {
		try {
			// The resource name is 5 plus the stage number, e.g. "/6" for stage 1; read errors are
			// swallowed by the empty catch.
			InputStream stream = getClass().getResourceAsStream("/" + (5 + GameScreen.stage));
			script = new byte[scriptLengths[GameScreen.stage - 1]];
			for (int n = 0, r; n < script.length && (r = stream.read(script, n, script.length - n)) > 0; n += r);
			stream.close();
		} catch (Exception e) {
		}
		scriptDelay = 0;
		for (int i = 0; i < maxSprites; i++) types[i] = 100;
		scriptPos = 0;
		// The script begins with an unsigned delay byte. Each record that follows is a spawn
		// count, five bytes per spawn (type, behavior, direction, x, y) and the next delay byte.
		scriptDelay = unsignedByte(script[scriptPos++]);
		count = 0;
		scriptActive = 1;
		// With every slot just freed, this sprite takes slot 0, which the collision and aiming
		// code treat as the target.
		spawnSprite((byte)0, (byte)0, (byte)10, (short)76, (short)114, (byte)2, (byte)0);
		shotCounter = 0;
		// Runs 16 ticks ahead, so script records whose delays add up to 16 or less are already
		// spawned, and random spawns may already be placed, when play begins.
		for (int i = 0; i < 16; i++) tick();
	}

	public Level() {
		spriteTypes[0] = new Sprite("/a", 1);
		spriteTypes[1] = new Sprite("/b", 1);
		spriteTypes[2] = new Sprite("/c", 1);
		spriteTypes[3] = new Sprite("/d", 1);
		spriteTypes[4] = new Sprite("/e", 1);
		spriteTypes[5] = new Sprite("/f", 1);
		spriteTypes[6] = new Sprite("/g", 1);
		spriteTypes[7] = new Sprite("/h", 1);
		spriteTypes[8] = new Sprite("/i", 1, 1);
		spriteTypes[9] = new Sprite("/j", 1);
		spriteTypes[10] = new Sprite("/k", 1);
	}

	/**
	 * Reads a byte as 0 to 255, e.g. -56: 72 from the low seven bits plus 128 gives 200.
	 */
	private int unsignedByte(byte v) {
		int out = v;
		if (v < 0) out = (v & 0x7F) + 0x80;
		return out;
	}

	/**
	 * Fills the first free slot, then inserts it into order; with no free slot it spawns nothing.
	 * Every per-slot field is reset here, because a reused slot keeps the values of its last owner.
	 */
	public void spawnSprite(byte type, byte behavior, byte health, short x, short y, byte direction, byte counter) {
		int index = 0;
		for (index = 0; index < maxSprites; index++) {
			if (types[index] != 100) continue;
			types[index] = type;
			this.direction[index] = direction;
			lifeTime[index] = 15;
			finished[index] = false;
			drifting[index] = false;
			moved[index] = false;
			dead[index] = false;
			width[index] = spriteTypes[types[index]].width;
			height[index] = spriteTypes[types[index]].height;
			this.behavior[index] = behavior;
			this.health[index] = health;
			xPos[index] = x;
			yPos[index] = y;
			this.counter[index] = counter;
			timer[index] = 0;
			frame[index] = 0;
			moving[index] = 0;
			stepCount[index] = 0;
			cooldown[index] = 10;
			reloadTimer[index] = 40;
			visible[index] = 1;
			break;
		}
		if (index == maxSprites) return;
		// Stops at the first entry with a higher priority, or the first of equal priority whose
		// bottom edge is at or below the new one, so the new sprite goes before it.
		int j = 0;
		for (j = 0; j < count && priority[types[index]] >= priority[types[order[j]]]; j++) {
			if (priority[types[index]] != priority[types[order[j]]]
				|| yPos[index] + height[index] + heightOffsets[types[index]] > yPos[order[j]] + height[order[j]]
					+ heightOffsets[types[order[j]]]) continue;
			break;
		}
		// Shifts the tail right by one to open position j.
		for (int k = count; k > j; k--) order[k] = order[k - 1];
		order[j] = (byte) index;
		count = (byte) (count + 1);
	}

	/**
	 * offset is a position in order, not a slot number. The next entry moves into offset, so a
	 * caller iterating order must step its index back by one.
	 */
	public void removeSprite(int offset) {
		byte index = order[offset];
		for (int i = offset; i < count - 1; i++) order[i] = order[i + 1];
		count = (byte) (count - 1);
		types[index] = 100;
	}

	public void tick() {
		if (scriptActive != 0) {
			// Records fire when the delay reaches exactly 0; each delay byte therefore counts
			// ticks after the previous record.
			scriptDelay = scriptDelay - 1;
			if (scriptDelay == 0) {
				byte spawnCount = script[scriptPos++];
				for (int i = 0; i < spawnCount; i++) {
					byte type = script[scriptPos++];
					byte behavior = script[scriptPos++];
					byte direction = script[scriptPos++];
					short x = (short) unsignedByte(script[scriptPos++]);
					short y = (short) unsignedByte(script[scriptPos++]);
					// A script y of 0 means just above the top edge: y becomes 1 minus the height,
					// e.g. -19 for a 20-pixel sprite, leaving its last row at 0.
					if (y == 0) y = (short) (y - spriteTypes[type].height + 1);
					spawnSprite(type, behavior, startHealth[type], x, y, direction, (byte)0);
				}
				// A zero delay ends the script.
				scriptDelay = unsignedByte(script[scriptPos++]);
				if (scriptDelay == 0) scriptActive = 0;
			}
		}
		// Random spawns stop once tileMap.scrollY reaches 620.
		int relY = GameScreen.tileMap.scrollY;
		if (randomInt(100) > spawnChance[GameScreen.stage - 1] && relY < 620) {
			int type = 1;
			short x = 0;
			byte i = 0;
			// up to five tries to find a column without blocking tiles
			while (i < 5) {
				// Each try probes row 0 of the tile map every 8 pixels from x-8 to past the right
				// edge; a probe on screen that finds a tile above 1 uses up the try, and i = 6
				// marks success.
				x = (short) randomInt(176);
				int blocked = 0;
				for (short j = -8; j < spriteTypes[type].width + 15; j = (short) (j + 8)) {
					if (((x + j > 0) && (x + j + spriteTypes[type].width < 176) &&
							(GameScreen.tileMap.getTileAt((short) (x + j - TileMap.offsetX), (short) 0) > 1))) {
						i++;
						blocked = 1;
						break;
					}
				}
				if (blocked == 0) i = 6;
			}
			// After five failed tries x becomes 2000, which fails the bound check below, so
			// nothing spawns.
			if (i == 5) x = 2000;
			byte v = (byte) randomInt(8);
			byte bv = 0;
			// randomInt(6)+2 gives 2 to 7, and values above 3 gain 3, so the behavior is one of 2,
			// 3, 7, 8, 9 or 10.
			bv = (byte) (randomInt(6) + 2);
			if (bv > 3) bv = (byte) (bv + 3);
			if ((bv == 10) || (bv == 9)) v = (byte) ((byte) (v >> 1) << 1);
			// The sprite starts fully above the screen at y = -height, and only once tileMap.scrollY
			// exceeds its height.
			if ((x > 0) && ((x + spriteTypes[type].width) < 176) && ((GameScreen.tileMap.scrollY - spriteTypes[type].height) > 0))
				spawnSprite((byte) type, bv, startHealth[type], (short) (x - TileMap.offsetX),
					(short) (-spriteTypes[type].height), (byte) v, (byte)0);
		}
		for (int k = 0; k < count; k++) {
			byte b = order[k];
			if (drifting[b]) yPos[b] = (short) (yPos[b] + 1);
		}

	}

	/**
	 * Runs once per frame over order. Dead sprites are resolved first, then the frame's offsets
	 * and timers apply, then the behavior case, and finally anything below y 144 is removed.
	 */
	public void updateSprites() {
		for (int index = 0; index < count; index++) {
			byte sprite = order[index];
			if (dead[sprite]) {
				short x = xPos[sprite];
				short y = yPos[sprite];
				byte type = types[sprite];
				// The type-0 sprite is not removed: it loses a life, sets the countdown and blink
				// flags and leaves a type-3 fragment heading in direction 3 or 5 for 7 steps.
				if (types[sprite] == 0) {
					dead[sprite] = false;
					GameScreen.countingDown = true;
					GameScreen.blinking = true;
					GameScreen.lives = (byte) (GameScreen.lives - 1);
					spawnSprite((byte) (type + 3), (byte) 4, (byte) 6, x, y, (byte) (2 * randomInt(2) + 3), (byte) 7);
					continue;
				} else {
					if (types[sprite] == 1) {
						GameScreen.melody.playSound(6 + randomInt(2), 255);
						GameScreen.score = (short) (GameScreen.score + points[1]);
						// Removed before spawning, so the fragment and any power-up can reuse this
						// slot.
						removeSprite(index);
						index--;
						spawnSprite((byte) (type + 3), (byte) 4, (byte) 6, x, y, (byte) (2 * randomInt(2) + 3), (byte) 7);
						shotCounter = (byte) (shotCounter + 1);
						if (shotCounter >= 8) {
							shotCounter = 0;
							int powerUpType = randomInt(2);
							// Type 9 or 10 with behavior 13 or 14, so the two power-up types match
							// the two effects in applyEffect.
							spawnSprite((byte) (powerUpType + 9), (byte) (13 + powerUpType), (byte) 0, (short) x,
								(short) (y + 22), (byte) 0, (byte) 0);
						}
						continue;
					} else if (types[sprite] == 6) {
						GameScreen.score = (short) (GameScreen.score + points[6]);
						removeSprite(index);
						index--;
						for (byte k = 0; k < 8; k = (byte) (k + 1)) {
							// Eight explosions placed at random inside the type-6 box; randomInt
							// needs its width and height above 16.
							spawnSprite((byte) 8, (byte) 12, (byte) 0,
								(short) (x + randomInt(spriteTypes[6].width - 16)),
								(short) (y + randomInt(spriteTypes[6].height - 16)), (byte) 0, (byte) 0);
						}
						continue;
					} else if (types[sprite] > 8) {
						removeSprite(index);
						index--;
						continue;
					}
				}
			}
			if (drifting[sprite]) {
				drifting[sprite] = false;
			} else {
				// Every sprite takes GameScreen.scrollStepY vertically and scrollStepX horizontally
				// each pass; a drifting sprite skips the vertical part once.
				yPos[sprite] = (short) (yPos[sprite] + GameScreen.scrollStepY);
			}
			xPos[sprite] = (short) (xPos[sprite] + GameScreen.scrollStepX);
			if (cooldown[sprite] > 0) cooldown[sprite] = (byte) (cooldown[sprite] - 1);
			if (reloadTimer[sprite] > 0) reloadTimer[sprite] = (byte) (reloadTimer[sprite] - 1);
			switch (behavior[sprite]) {
				case 0:
					if (!GameScreen.countingDown) {
						// Together with the decrements above, the slot-0 cooldown drops by 3 per
						// pass while above 1, and reload by 2.
						if (cooldown[sprite] > 1) cooldown[sprite] = (byte) (cooldown[sprite] - 2);
						if (reloadTimer[sprite] > 0) reloadTimer[sprite] = (byte) (reloadTimer[sprite] - 1);
						stepSprite(sprite);
					}
					break;
				case 1:
					byte v = direction[sprite];
					byte i = dirTable[v * 2];
					byte j = dirTable[v * 2 + 1];
					if (frame[sprite] == 0) {
						frame[sprite] = 1;
					} else {
						frame[sprite] = 0;
					}
					stepCount[sprite] = (byte) (stepCount[sprite] + 1);
					short nx = 0;
					short ny = 0;
					// A diagonal shot alternates between speedMul pixels and 1 pixel per axis:
					// with type 2 that is 2, then 1, so 3 pixels every two passes instead of 4.
					if (((v == 1) || (v == 3) || (v == 5) || (v == 7)) && (stepCount[sprite] >= 2)) {
						stepCount[sprite] = 0;
						nx = (short) (xPos[sprite] + i);
						ny = (short) (yPos[sprite] + j);
					} else {
						nx = (short) (xPos[sprite] + i * speedMul[types[sprite]]);
						ny = (short) (yPos[sprite] + j * speedMul[types[sprite]]);
					}
					// Probes one pixel past the next position; a hit on a sprite or a wall, or
					// leaving the 176 by 144 area, removes the shot.
					if (isBlocked((short) (nx + 1 + i), (short) (ny + 1 + j), counter[sprite])) {
						removeSprite(index);
						index--;
						continue;
					}
					if (j != 0) moved[sprite] = true;
					xPos[sprite] = nx;
					yPos[sprite] = ny;
					break;

				case 2:
					// Stands still: aims at slot 0 and fires when the cooldown is done.
					if (cooldown[sprite] == 0) {
						chooseDirection(sprite);
						spawnShot(sprite);
					}
					applyEffect(sprite, (byte)0);
					break;
				case 3:
					counter[sprite] = (byte) (counter[sprite] + 1);
					// Re-aims every sixth pass and walks in between, firing whenever the cooldown
					// allows.
					if (counter[sprite] > 5) {
						chooseDirection(sprite);
						counter[sprite] = 0;
					}
					if (cooldown[sprite] == 0) spawnShot(sprite);
					moving[sprite] = 1;
					stepSprite(sprite);
					applyEffect(sprite, (byte)0);
					break;
				case 4:
					// Travels for counter passes, then fades over 15 passes as lifeTime falls,
					// before removal.
					if (counter[sprite] > 0) {
						i = dirTable[direction[sprite] * 2];
						j = dirTable[direction[sprite] * 2 + 1];
						xPos[sprite] = (short) (xPos[sprite] + i * speedMul[types[sprite]]);
						yPos[sprite] = (short) (yPos[sprite] + j * speedMul[types[sprite]]);
						moved[sprite] = true;
						counter[sprite] = (byte) (counter[sprite] - 1);
						if (counter[sprite] == 0) finished[sprite] = true;
					} else {
						lifeTime[sprite] = (byte) (lifeTime[sprite] - 1);
						if (lifeTime[sprite] == 0) {
							removeSprite(index);
							index--;
							continue;
						}
					}
					break;
				case 5:
					if (frame[sprite] == 0) {
						frame[sprite] = 1;
					} else {
						frame[sprite] = 0;
					}
					counter[sprite] = (byte) (counter[sprite] + 1);
					// Passes 20 to 25 sink by 1 pixel and passes 26 to 34 rise by 1. At 26 it
					// releases six type-1 sprites at random spots inside its box, with behavior 2,
					// 3, 7 or 8.
					if ((counter[sprite] >= 20) && (counter[sprite] <= 34)) {
						if (counter[sprite] < 26) {
							yPos[sprite] = (short) (yPos[sprite] + 1);
						} else {
							yPos[sprite] = (short) (yPos[sprite] - 1);
						}
						if (counter[sprite] == 26) {
							for (j = 0; j < 6; j = (byte) (j + 1)) {
								i = 1;
								short x = (short) (randomInt(width[sprite]) + xPos[sprite]);
								short y = (short) (randomInt(height[sprite]) + yPos[sprite]);
								for (short b = -8; b < spriteTypes[i].width + 15; b = (short) (b + 8))
									if ((b + x > 0 || b + x + spriteTypes[i].width < 176)
										&& GameScreen.tileMap.getTileAt((short) (b + x), (short) (y + spriteTypes[1].height)) > 1) {
										// Setting both to 2000 cancels this spawn and ends the
										// probe loop.
										x = 2000;
										b = 2000;
									}
								byte v2 = (byte) randomInt(8);
								byte b2 = (byte) (randomInt(4) + 2);
								if (b2 > 3) b2 = (byte) (b2 + 3);
								if ((x + TileMap.offsetX > 0) && (x + spriteTypes[i].width + TileMap.offsetX < 176)
									&& (GameScreen.tileMap.scrollY - spriteTypes[i].height > 0))
									spawnSprite((byte) i, (byte) b2, (byte) 10, x, y, (byte) v2, (byte)0);
							}
						}
					} else {
						// Outside the bob window it moves by speedMul and is removed once it
						// leaves the screen sideways or moves down past 144.
						i = dirTable[direction[sprite] * 2];
						j = dirTable[direction[sprite] * 2 + 1];
						nx = (short) (xPos[sprite] + i * speedMul[types[sprite]]);
						ny = (short) (yPos[sprite] + j * speedMul[types[sprite]]);
						if (((i > 0) && (nx + TileMap.offsetX < 176))
							|| ((i < 0) && (nx + TileMap.offsetX + width[sprite] > 0))) {
							if (((j > 0) && (ny < 144)) || (j < 0)) {
								moved[sprite] = true;
								xPos[sprite] = nx;
								yPos[sprite] = ny;
							} else {
								removeSprite(index);
								index--;
								continue;
							}
						} else {
							removeSprite(index);
							index--;
							continue;
						}
					}
					break;
				case 6:
					moving[sprite] = 1;
					stepSprite(sprite);
					if (cooldown[sprite] > 0) cooldown[sprite] = (byte) (cooldown[sprite] - 1);
					if (cooldown[sprite] == 0) {
						// Fires toward slot 0 but keeps walking in its old direction; when
						// stepSprite left it in place, it turns between 2 and 6.
						byte olddir = direction[sprite];
						chooseDirection(sprite);
						spawnShot(sprite);
						direction[sprite] = olddir;
					}
					if (!canMove) {
						if (direction[sprite] == 2) {
							direction[sprite] = 6;
						} else {
							direction[sprite] = 2;
						}
					}
					applyEffect(sprite, (byte)1);
					break;
				case 7:
					counter[sprite] = (byte) (counter[sprite] + 1);
					if (counter[sprite] > 25) counter[sprite] = 0;
					// Walks toward slot 0 only when more than 20 pixels off its side, and only
					// turns on every 26th pass; when level with it, it faces it vertically, stands
					// and fires.
					if (xPos[sprite] + width[sprite] - 20 < xPos[0]) {
						if (counter[sprite] == 25) {
							direction[sprite] = 2;
							moving[sprite] = 1;
						}
					} else if (xPos[sprite] > xPos[0] + width[0] - 20) {
						if (counter[sprite] == 25) {
							direction[sprite] = 6;
							moving[sprite] = 1;
						}
					} else if (yPos[sprite] > yPos[0]) {
						direction[sprite] = 0;
						moving[sprite] = 0;
					} else {
						direction[sprite] = 4;
						moving[sprite] = 0;
					}
					if (moving[sprite] == 0) {
						if (cooldown[sprite] == 0) spawnShot(sprite);
					} else {
						stepSprite(sprite);
					}
					applyEffect(sprite, (byte)0);
					break;
				case 8:
					if (reloadTimer[sprite] == 0) {
						chooseDirection(sprite);
						spawnBomb(sprite);
					}
					applyEffect(sprite, (byte)0);
					break;
				case 9:
				case 10:
					counter[sprite] = (byte) (counter[sprite] + 1);
					// Reverses every 80 passes: 0 and 4 swap, 2 and 6 swap, and a diagonal becomes
					// 2.
					if (counter[sprite] == 80) {
						counter[sprite] = 0;
						if (direction[sprite] == 0) {
							direction[sprite] = 4;
						} else if (direction[sprite] == 4) {
							direction[sprite] = 0;
						} else if (direction[sprite] == 2) {
							direction[sprite] = 6;
						} else {
							direction[sprite] = 2;
						}
					}
					if (counter[sprite] % 3 == 1) {
						moving[sprite] = 1;
						stepSprite(sprite);
						i = dirTable[direction[sprite] * 2];
						j = dirTable[direction[sprite] * 2 + 1];
						// Builds a sight box 60 pixels long in the facing direction, starting 11
						// pixels into the sprite and 4 pixels wider on each side, e.g. facing
						// right it spans x+11 to x+71. Slot 0 inside it switches the sprite to
						// behavior 3.
						int sightLeft = 0;
						int sightRight = 0;
						int sightTop = 0;
						int sightBottom = 0;
						if (i == 0) {
							sightLeft = xPos[sprite] - 4;
							sightRight = xPos[sprite] + width[sprite] + 4;
							if (j < 0) {
								sightBottom = yPos[sprite] + 11;
								sightTop = sightBottom + j * 60;
							} else {
								sightTop = yPos[sprite] + 11;
								sightBottom = sightTop + j * 60;
							}
						} else {
							sightTop = yPos[sprite] - 4;
							sightBottom = yPos[sprite] + height[sprite] + 4;
							if (i < 0) {
								sightRight = xPos[sprite] + 11;
								sightLeft = sightRight + i * 60;
							} else {
								sightLeft = xPos[sprite] + 11;
								sightRight = sightLeft + i * 60;
							}
						}
						if ((sightLeft < xPos[0] + width[0]) && (sightRight > xPos[0]) && (sightTop < yPos[0] + height[0])
							&& (sightBottom > yPos[0])) {
							frame[sprite] = 0;
							behavior[sprite] = 3;
						}
					} else {
						// On the two passes in three without a step, only the walk animation
						// advances.
						stepCount[sprite] = (byte) (stepCount[sprite] + 1);
						if (stepCount[sprite] >= animDelay[types[sprite]]) {
							stepCount[sprite] = 0;
							frame[sprite] = (byte) (frame[sprite] + 1);
							if (frame[sprite] >= frameCount[types[sprite]] - 1) frame[sprite] = 1;
						}
					}
					applyEffect(sprite, (byte)0);
					break;
				case 11:
					counter[sprite] = (byte) (counter[sprite] + 1);
					byte z = counter[sprite];
					// Frame schedule by pass: 0, then 1 from pass 3, 2 from 7, 1 from 17, 0 from
					// 21; at pass 24 it bursts.
					if (z < 3) {
						frame[sprite] = 0;
					} else if (z < 7) {
						frame[sprite] = 1;
					} else if (z < 17) {
						frame[sprite] = 2;
					} else if (z < 21) {
						frame[sprite] = 1;
					} else if (z < 24) {
						frame[sprite] = 0;
					} else {
						// Reveals a 3 by 3 grid of points 8 pixels apart, then leaves four
						// explosions offset by -4 to 4 pixels.
						for (byte b = 0; b < 17; b = (byte) (b + 8))
							for (byte b2 = 0; b2 < 17; b2 = (byte) (b2 + 8))
								GameScreen.tileMap.revealArea((short) (xPos[sprite] + b), (short) (yPos[sprite] + b2));
						short x = (short) (xPos[sprite] - 5);
						short y = (short) (yPos[sprite] - 3);
						removeSprite(index);
						index--;
						spawnSprite((byte) 8, (byte) 12, (byte) 0, x, y, (byte) 0, (byte) 0);
						spawnSprite((byte) 8, (byte) 12, (byte) 0, (short) (x + random.nextInt() % 5),
							(short) (y + random.nextInt() % 5), (byte) 0, (byte) 0);
						spawnSprite((byte) 8, (byte) 12, (byte) 0, (short) (x + random.nextInt() % 5),
							(short) (y + random.nextInt() % 5), (byte) 0, (byte) 0);
						spawnSprite((byte) 8, (byte) 12, (byte) 0, (short) (x + random.nextInt() % 5),
							(short) (y + random.nextInt() % 5), (byte) 0, (byte) 0);
						continue;
					}
					i = dirTable[direction[sprite] * 2];
					j = dirTable[direction[sprite] * 2 + 1];
					nx = (short) (xPos[sprite] + i * speedMul[types[sprite]]);
					ny = (short) (yPos[sprite] + j * speedMul[types[sprite]]);
					// Arcs the path: a horizontal flight shifts y on every even pass and a
					// diagonal one on every fourth, up by 1 before pass 12 and down after; a
					// vertical flight never arcs.
					if (((i != 0) && ((counter[sprite] & 3) == 0))
						|| ((j == 0) && ((counter[sprite] & 1) == 0))) {
						j = 1;
						if (counter[sprite] < 12) {
							ny = (short) (ny - 1);
						} else {
							ny = (short) (ny + 1);
						}
					}
					if ((nx + TileMap.offsetX > 176) || (nx + TileMap.offsetX < 0) ||
						(ny + GameScreen.tileMap.scrollY < 0)) {
						removeSprite(index);
						index--;
						continue;
					} else {
						if (j != 0) moved[sprite] = true;
						xPos[sprite] = nx;
						yPos[sprite] = ny;
					}
					break;
				case 12:
					// Damage happens only on the first pass, to every sprite overlapping a box
					// reaching 2 pixels before and 18 past its corner; other slots die, while slot
					// 0 loses 1 to 3 energy unless blinking.
					if (counter[sprite] == 0) {
						counter[sprite] = 1;
						GameScreen.melody.playSound(0, 255);
						for (int m = 0; m < count; m++) {
							byte t = order[m];
							if ((sprite != t) && (xPos[sprite] - 2 < xPos[t] + width[t] - 6)
								&& (xPos[sprite] + 18 > xPos[t] + 6) && (yPos[sprite] - 2 < yPos[t] + height[t])
								&& (yPos[sprite] + 18 > yPos[t])) {
								if (t != 0) {
									dead[t] = true;
								} else if ((!GameScreen.blinking) && (!dead[t])) {
									GameScreen.energy = (byte) (GameScreen.energy - (randomInt(3) + 1));
									if (GameScreen.energy <= 0) {
										GameScreen.energy = 0;
										dead[0] = true;
									}
								}
							}
						}
					}
					stepCount[sprite] = (byte) (stepCount[sprite] + 1);
					// Advances a frame every animDelay[8] passes and removes itself at
					// frameCount[8], so it lasts 2 times 4 = 8 passes.
					if (stepCount[sprite] == animDelay[8]) {
						stepCount[sprite] = 0;
						frame[sprite] = (byte) (frame[sprite] + 1);
						if (frame[sprite] == frameCount[8]) {
							removeSprite(index);
							index--;
							continue;
						}
					}
					break;
				case 13:
					applyEffect(sprite, (byte)2);
					break;

				case 14:
					applyEffect(sprite, (byte)3);
					break;
			}
			if (yPos[sprite] > 144) {
				removeSprite(index);
				index--;
			}
		}
	}

	/**
	 * Overlap test against slot 0, inset 5 pixels on each side, 2 at the top and 8 at the bottom
	 * of this sprite. Type 0 trades the sprite for 2 energy, 1 kills slot 0, 2 and 3 are the
	 * power-ups.
	 */
	void applyEffect(int sprite, byte type) {
		if ((xPos[sprite] + 5 < xPos[0] + width[0]) && (xPos[sprite] + width[sprite] - 5 > xPos[0])
			&& (yPos[sprite] + 2 < yPos[0] + height[0]) && (yPos[sprite] + height[sprite] - 8 > yPos[0])) {
			if (type == 0) {
				if ((!GameScreen.blinking) && (!dead[0])) {
					dead[sprite] = true;
					GameScreen.energy = (byte) (GameScreen.energy - 2);
					if (GameScreen.energy <= 0) dead[0] = true;
				}
			} else if (type == 1) {
				if ((!GameScreen.blinking) && (!dead[0])) {
					dead[0] = true;
				}
			} else if (type == 2) {
				GameScreen.melody.playSound(1, 255);
				// Surplus converts to lives: energy 6 becomes 11, which is over 8, so a life
				// is added and 3 remains; at 6 lives it is held at 8.
				GameScreen.energy = (byte) (GameScreen.energy + 5);
				if (GameScreen.energy > 8) {
					if (GameScreen.lives < 6) {
						GameScreen.lives = (byte) (GameScreen.lives + 1);
						GameScreen.energy = (byte) (GameScreen.energy - 8);
					} else {
						GameScreen.energy = 8;
					}
				}
				dead[sprite] = true;
			} else {
				GameScreen.melody.playSound(1, 255);
				GameScreen.bombs = (byte) (GameScreen.bombs + 3);
				dead[sprite] = true;
				// Bombs are capped at 9.
				if (GameScreen.bombs > 9) GameScreen.bombs = 9;
			}
		}
	}

	/**
	 * moveY and moveX call each other with protection plus one, so a move stops after at most
	 * three nested attempts.
	 */
	public void moveY(int sprite, short ny, int protection) {
		if (protection > 2) return;
		byte slope = 2;
		// A move is allowed while on screen, or toward the inside when outside it, if the bottom
		// row inset 4 pixels from each side is clear. A scan result of -1 or 1 instead shifts the
		// sprite 1 pixel sideways so it slides around a corner.
		if (((ny > 0) || (ny > yPos[sprite])) && ((ny + height[sprite] < 144) || (ny < yPos[sprite])) && (((slope = scanColumn((short) (xPos[sprite] + 4),
			(short) (ny + height[sprite] - 1), (short) (width[sprite] - 8))) == 0))) {
			moved[sprite] = true;
			yPos[sprite] = ny;
		} else if (slope < 2) moveX(sprite, (short) (xPos[sprite] + slope), slope > 0 ? (byte) (width[sprite] - 4) : (byte) 4, protection + 1);
	}

	public void moveX(int sprite, short nx, byte yOffset, int protection) {
		if (protection > 2) return;
		byte slope = 2;
		// Checks screen bounds in screen coordinates and probes the leading bottom corner given by
		// yOffset; -1 or 1 shifts the sprite 1 pixel vertically. x is not flagged in moved, since
		// order does not depend on it.
		if (((nx + TileMap.offsetX > 0) || (nx > xPos[sprite])) && ((nx + width[sprite] + TileMap.offsetX < 176)
			|| (nx < xPos[sprite])) && (((slope = getSlope((short) (nx + yOffset), (short) (yPos[sprite] + height[sprite] - 1))) == 0)))
			xPos[sprite] = nx;
		else if (slope < 2) moveY(sprite, (short) (yPos[sprite] + slope), protection + 1);
	}

	/**
	 * Moves x and y separately, so a blocked axis does not stop the other one. canMove is true
	 * after the call only when the sprite changed position or was not moving.
	 */
	public void stepSprite(int index) {
		byte type = types[index];
		short ox = xPos[index];
		short oy = yPos[index];
		canMove = true;
		if (moving[index] == 1) {
			byte i = 0;
			if ((i = dirTable[direction[index] * 2]) != 0) {
				moveX(index, (short) (xPos[index] + i * speedMul[type]),
					i > 0 ? (byte) (width[index] - 4) : (byte) 4, 0);
			}
			if ((i = dirTable[direction[index] * 2 + 1]) != 0) {
				moveY(index, (short) (yPos[index] + dirTable[direction[index] * 2 + 1] * speedMul[type]), 0);
			}
			if ((animatesOnMove[type])
				&& ((ox != xPos[index]) || (oy != yPos[index]))) {
				stepCount[index] = (byte) (stepCount[index] + 1);
				if (stepCount[index] >= animDelay[type]) {
					stepCount[index] = 0;
					frame[index] = (byte) (frame[index] + 1);
					if (frame[index] >= frameCount[type] - 1) frame[index] = 1;
				}
			} else {
				frame[index] = 0;
				if ((ox == xPos[index]) && (oy == yPos[index])) canMove = false;
			}
		} else {
			frame[index] = 0;
		}
	}

	/**
	 * Aims at slot 0 with a 10-pixel dead zone per axis, e.g. right then up: 2 minus 1 gives 1,
	 * and left then down: 6 minus 1 gives 5. Inside both dead zones the direction is kept.
	 */
	public void chooseDirection(int index) {
		int changedDir = 0;
		int centerX1 = xPos[index] + width[index] / 2;
		int centerX2 = xPos[0] + width[0] / 2;
		int bottomY1 = yPos[index] + height[index];
		int bottomY2 = yPos[0] + height[0];
		if (xPos[index] > xPos[0] + 10) {
			direction[index] = 6;
			changedDir = 1;
		} else if (xPos[index] < xPos[0] - 10) {
			direction[index] = 2;
			changedDir = 1;
		}
		if (yPos[index] > yPos[0] + 10) {
			if (changedDir != 0) {
				if (direction[index] < 4) {
					direction[index] = (byte) (direction[index] - 1);
				} else {
					direction[index] = (byte) (direction[index] + 1);
				}
			} else {
				direction[index] = 0;
			}
		} else if (yPos[index] < yPos[0] - 10) {
			if (changedDir != 0) {
				if (direction[index] < 4) {
					direction[index] = (byte) (direction[index] + 1);
				} else {
					direction[index] = (byte) (direction[index] - 1);
				}
			} else {
				direction[index] = 4;
			}
		}
	}

	/**
	 * The shot starts 4 pixels along the direction from the center, 15 above the bottom, and
	 * carries the shooter's type so isBlocked ignores sprites of that type.
	 */
	public void spawnShot(int index) {
		byte i = dirTable[direction[index] * 2];
		byte j = dirTable[direction[index] * 2 + 1];
		spawnSprite((byte) 2, (byte) 1, (byte) 1, (short) (xPos[index] + width[index] / 2 + i * 4),
			(short) (yPos[index] + height[index] - 15 + j * 4), direction[index], types[index]);
		cooldown[index] = 40;
	}

	/**
	 * Drops a type-7 bomb with behavior 11 and holds the next one for 80 passes.
	 */
	public void spawnBomb(int index) {
		byte i = dirTable[direction[index] * 2];
		byte j = dirTable[direction[index] * 2 + 1];
		spawnSprite((byte) 7, (byte) 11, (byte) 1, (short) (xPos[index] + width[index] / 2 + i * 4),
			(short) (yPos[index] + height[index] - 15 + j * 4), direction[index], (byte)0);
		reloadTimer[index] = 80;
	}

	/**
	 * Returns true when the point is outside 176 by 144, hits a type 0, 1 or 6 sprite not of the
	 * excluded type, or lands on a blocked tile. A sprite hit costs 10 health, and a slot-0 hit
	 * costs 2 energy unless blinking.
	 */
	public boolean isBlocked(short x, short y, byte exclude) {
		if ((x < 0) || (x > 176) || (y < 0) || (y > 144)) return true;
		for (int i = 0; i < count; i++) {
			byte sprite = order[i];
			byte type = types[sprite];
			if (((type == 0) || (type == 1) || (type == 6)) && (y > yPos[sprite] + 3)
				&& (y < yPos[sprite] + height[sprite] - 2) && (x > xPos[sprite] + 4) && (x < xPos[sprite] + width[sprite] - 4) && (types[sprite] != exclude)) {
				if (types[sprite] != 0) {
					health[sprite] -= 10;
					if (health[sprite] < 1) dead[sprite] = true;
					return true;
				}
				if ((!GameScreen.blinking) && (!dead[0])) {
					GameScreen.energy = (byte) (GameScreen.energy - 2);
					if (GameScreen.energy <= 0) {
						GameScreen.energy = 0;
						dead[sprite] = true;
					}
				}
				return true;
			}
		}
		// Tiles below 3 never block; others defer to tileMap.isBlocked.
		if (GameScreen.tileMap.getTileAt(x, (short) (y + heightOffsets[2])) < 3) return false;
		if (GameScreen.tileMap.isBlocked(x, y)) return true;
		return false;
	}

	/**
	 * Returns 0 for free, -1 or 1 when the tile 8 pixels above or below is open, and 2 when solid.
	 * Tiles 3 and 5 count only a blocked pixel whose pixel below is open.
	 */
	public byte getSlope(short x, short y) {
		byte tile = 0;
		if ((tile = GameScreen.tileMap.getTileAt(x, y)) < 3) return 0;
		if ((tile == 3) || (tile == 5)) {
			if (GameScreen.tileMap.isBlocked(x, y)) {
				if (GameScreen.tileMap.isBlocked(x, (short) (y + 1))) return 0;
				if (GameScreen.tileMap.getTileAt(x, (short) (y - 8)) < 3) return -1;
				if (GameScreen.tileMap.getTileAt(x, (short) (y + 8)) < 3) return 1;
				return 2;
			}
		} else if (GameScreen.tileMap.isBlocked(x, y)) {
			if (GameScreen.tileMap.getTileAt(x, (short) (y - 8)) < 3) return -1;
			if (GameScreen.tileMap.getTileAt(x, (short) (y + 8)) < 3) return 1;
			return 2;
		}
		return 0;
	}

	public byte scanColumn(short x, short y, short dist) {
		byte tile = 0;
		// Starts at the tile boundary at or left of x, e.g. screen x 13 begins at rx -5, then
		// tests every pixel of each solid tile inside 0 to dist. The first blocked pixel returns
		// -1 or 1 by which end of the span has an open tile beside it, or 2.
		for (short rx = (short) -((x + TileMap.offsetX) & 7); rx < dist; rx = (short) (rx + 8)) {
			if ((tile = GameScreen.tileMap.getTileAt((short) (rx + x), y)) > 2) for (short j = 0; j < 8; j = (short) (j + 1))
				if ((rx + j <= dist) && (rx + j >= 0)) if ((tile == 3) || (tile == 5)) {
					if (GameScreen.tileMap.isBlocked((short) (rx + j + x), y)
						&& !GameScreen.tileMap.isBlocked((short) (rx + j + x), (short) (y + 1))) {
						if (GameScreen.tileMap.getTileAt((short) (x - 2), y) < 3) return -1;
						if (GameScreen.tileMap.getTileAt((short) (x + dist + 2), y) < 3) return 1;
						return 2;
					}
				} else if (GameScreen.tileMap.isBlocked((short) (rx + j + x), y))
					if (GameScreen.tileMap.getTileAt((short) (x - 2), y) < 3) return -1;
					else if (GameScreen.tileMap.getTileAt((short) (x + dist + 2), y) < 3) return 1;
					else return 2;
		}
		return 0;
	}

	/**
	 * Returns 0 to max minus 1; max must be positive, since zero throws ArithmeticException.
	 */
	public static int randomInt(int max) {
		return Math.abs(random.nextInt()) % max;
	}

	/**
	 * Restores drawing order for slots flagged in moved, then draws every sprite in order.
	 */
	public void renderSprites() {
		for (int index = 0; index < count; index++) {
			byte sprite = order[index];
			if (moved[sprite]) {
				moved[sprite] = false;
				int i = 0;
				int j = index;
				// bubble the moved sprite until the drawing order is sorted again
				while (i == 0) {
					i = 1;
					// A lower layer before it needs no swap, but the check against the next entry still runs.
					if (j > 0)
						if (priority[types[order[j]]] > priority[types[order[j - 1]]]) {
						}
						else if (priority[types[order[j]]] == priority[types[order[j - 1]]]) {
							if (yPos[order[j]] + height[order[j]] + heightOffsets[types[order[j]]] < yPos[order[j - 1]]
								+ height[order[j - 1]] + heightOffsets[types[order[j - 1]]]) {
								byte swap = order[j - 1];
								order[j - 1] = order[j];
								order[j] = swap;
								i = 0;
								j--;
							}
						} else {
							byte swap = order[j - 1];
							order[j - 1] = order[j];
							order[j] = swap;
							i = 0;
							j--;
						}
					if (j < count - 1) if (priority[types[order[j]]] > priority[types[order[j + 1]]]) {
						byte swap = order[j + 1];
						order[j + 1] = order[j];
						order[j] = swap;
						i = 0;
						j++;
					} else if (priority[types[order[j]]] == priority[types[order[j + 1]]]) if (yPos[order[j]] + height[order[j]]
						+ heightOffsets[types[order[j]]] > yPos[order[j + 1]] + height[order[j + 1]]
						+ heightOffsets[types[order[j + 1]]]) {
						byte swap = order[j + 1];
						order[j + 1] = order[j];
						order[j] = swap;
						i = 0;
						j++;
					}
				}
				// When the sprite moved forward, scanning resumes just after its new place, so the
				// entries the swaps pushed back are still visited.
				if (j < index) index = j;
			}
		}
		for (int index = 0; index < count; index++) {
			byte sprite = order[index];
			byte type = types[sprite];
			spriteTypes[type].setPosition(xPos[sprite], yPos[sprite]);
			// Animated types add the direction's base frame, e.g. direction 3 and frame 2 give
			// frame 11.
			if (animatesOnMove[type]) spriteTypes[type].setFrame(frameOffsets[direction[sprite]] + frame[sprite]);
			else spriteTypes[type].setFrame(frame[sprite]);
			if (finished[sprite]) spriteTypes[type].setAlphaLevel(lifeTime[sprite]);
			spriteTypes[type].visible = visible[sprite];
			spriteTypes[type].transform = transforms[direction[sprite]];
			if (priority[type] < 2) {
				if (!spriteTypes[type].checkCollision(heightOffsets[type])) spriteTypes[type].renderFrame(false);
				else spriteTypes[type].renderFrame(true);
			} else spriteTypes[type].renderFrame(false);
			// The shared Sprite gets alpha 15 back so the next slot of this type is not drawn
			// faded.
			if (finished[sprite]) spriteTypes[type].setAlphaLevel((byte)15);
		}
	}

}
