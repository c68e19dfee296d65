/*
 * Tests Level on its own, without the emulator or its game loop. stageOne loads the stage 1 map
 * and level script and sets every static GameScreen field that Level reads. The tests call tick,
 * updateSprites, renderSprites and isBlocked by hand, as the loop would. order lists the slots in
 * drawing order: spawn returns a slot, an index into types, xPos and the other tables, while find
 * returns a position in order, so the two must not be mixed up.
 */
package jcom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Stage 1 on its map, the commando alone in slot 0 at (76, 114). */
public class LevelTest {

	Level level;

	@Before
	public void stageOne() {
		GameScreen.stage = 1;
		GameScreen.tileMap = new TileMap();
		GameScreen.tileMap.loadMap("/Test");
		GameScreen.tileMap.scrollY = 620; // no random spawns: the script alone
		GameScreen.melody = new MelodyPlayer();
		GameScreen.score = 0;
		GameScreen.lives = 3;
		GameScreen.bombs = 3;
		GameScreen.energy = 8;
		GameScreen.blinking = false;
		GameScreen.countingDown = false;
		level = new Level();
		level.loadLevel("/Lev");
	}

	/**
	 * Returns the new sprite's slot, found through its position in order.
	 */
	int spawn(int type, int behavior, int health, int x, int y) {
		level.spawnSprite((byte) type, (byte) behavior, (byte) health, (short) x, (short) y, (byte) 0, (byte) 0);
		return level.order[find(type, x, y)];
	}

	/**
	 * Matches on the exact type and position, so of two sprites that are alike only the first is
	 * found; returns -1 if none matches.
	 */
	int find(int type, int x, int y) {
		for (int i = 0; i < level.count; i++) {
			int s = level.order[i];
			if (level.types[s] == type && level.xPos[s] == x && level.yPos[s] == y)
				return i;
		}
		return -1;
	}

	byte[] orderedTypes() {
		byte[] t = new byte[level.count];
		for (int i = 0; i < level.count; i++)
			t[i] = level.types[level.order[i]];
		return t;
	}

	@Test
	public void drawingOrderIsPriorityThenBottomEdge() {
		// Type 3 comes first and type 5 last whatever their positions, while the soldiers and the
		// commando sort by bottom edge: 10 + 24 = 34, then the commando's 138, then 144.
		spawn(5, 5, 50, 10, 0);
		spawn(1, 2, 10, 40, 120); // bottom edge 144, below the commando's 138
		int high = spawn(1, 2, 10, 100, 10);
		spawn(3, 4, 6, 20, 50);
		assertArrayEquals(new byte[] { 3, 1, 0, 1, 5 }, orderedTypes());
		assertEquals(0, level.order[2]);

		// Its bottom edge becomes 149, the lowest, so once moved is set renderSprites places it
		// after the other soldier and the commando.
		level.yPos[high] = 125;
		level.moved[high] = true;
		level.renderSprites();
		assertArrayEquals(new byte[] { 3, 0, 1, 1, 5 }, orderedTypes());
		assertEquals(high, level.order[3]);
	}

	@Test
	public void theScriptSpawnsItsRecordsInTurnAndEnds() {
		// stage 1: 30 ticks, two soldiers; 150, a carrier; 200, a tank; then the end
		for (int i = 16; i < 29; i++)
			level.tick();
		// The 13 ticks before this leave the commando alone; the 14th tick spawns the two
		// soldiers.
		assertEquals(1, level.count);
		level.tick();
		// y 1 - 24 puts both soldiers one sprite height above the view, at -23.
		int standing = find(1, 40, 1 - 24), walking = find(1, 120, 1 - 24);
		assertEquals(2, level.behavior[level.order[standing]]);
		assertEquals(3, level.behavior[level.order[walking]]);
		assertEquals(10, level.health[level.order[walking]]);
		for (int i = 0; i < 150; i++)
			level.tick();
		assertEquals(1, Phone.count(level, 5));
		for (int i = 0; i < 200; i++)
			level.tick();
		assertEquals(1, Phone.count(level, 6));
		assertEquals(0, level.scriptActive);
	}

	@Test
	public void aFullTableSpawnsNothing() {
		// Sets x 4 apart so that every spawn has its own position and find tells the spawns apart.
		while (level.count < level.maxSprites)
			spawn(1, 2, 10, 4 * level.count, 40);
		byte[] order = level.order.clone(), types = level.types.clone();
		level.spawnShot(0);
		assertEquals(level.maxSprites, level.count);
		assertArrayEquals(order, level.order);
		assertArrayEquals(types, level.types);
	}

	@Test
	public void removalsInOnePassSkipNoSprite() {
		// Two dead power-ups and two soldiers below the 144-pixel view all go in one pass,
		// including neighbours in order, which would be skipped if a removal shifted the next
		// sprite past the loop.
		level.dead[spawn(9, 13, 0, 20, 40)] = true;
		level.dead[spawn(10, 14, 0, 60, 40)] = true;
		spawn(1, 2, 10, 20, 145); // below the view
		spawn(1, 2, 10, 60, 146);
		level.updateSprites();
		assertArrayEquals(new byte[] { 0 }, orderedTypes());
	}

	@Test
	public void hitsCostHealthAndKillAtTheEnd() {
		// Four hits inside the tank kill it, from the 40 health it is spawned with; the last
		// argument of isBlocked is the type of the shooter.
		int tank = spawn(6, 6, 40, 100, 20);
		for (int hit = 1; hit <= 4; hit++) {
			assertTrue(level.isBlocked((short) 110, (short) 30, (byte) 0));
			assertEquals(hit == 4, level.dead[tank]);
		}
		// Removal turns the tank into 8 blast sprites of type 8 and pays 20 points.
		level.updateSprites();
		assertEquals(0, Phone.count(level, 6));
		assertEquals(8, Phone.count(level, 8));
		assertEquals(20, GameScreen.score);

		// a shot passes sprites of its shooter's type
		spawn(1, 2, 10, 20, 60);
		// (28, 70) lies inside the soldier at (20, 60): a shot from type 1 passes through it,
		// while a shot from the commando's type 0 is stopped.
		assertFalse(level.isBlocked((short) 28, (short) 70, (byte) 1));
		assertTrue(level.isBlocked((short) 28, (short) 70, (byte) 0));
		// off the view is blocked
		assertTrue(level.isBlocked((short) 177, (short) 70, (byte) 0));
	}

	@Test
	public void theCommandoLosesALifeWhenItsHealthRunsOut() {
		// (84, 125) lies inside the commando at (76, 114); while it blinks, a hit costs no energy.
		GameScreen.blinking = true;
		assertTrue(level.isBlocked((short) 84, (short) 125, (byte) 1));
		assertEquals(8, GameScreen.energy);
		GameScreen.blinking = false;
		// Four hits take energy from 8 to 0, and that marks the commando dead.
		for (int hit = 1; hit <= 4; hit++)
			level.isBlocked((short) 84, (short) 125, (byte) 1);
		assertEquals(0, GameScreen.energy);
		assertTrue(level.dead[0]);
		// updateSprites turns the death into a lost life and a countdown, and leaves the
		// commando's slot 0 as type 0 beside one fragment of type 3.
		level.updateSprites();
		assertEquals(2, GameScreen.lives);
		assertTrue(GameScreen.countingDown);
		assertEquals(0, level.types[0]);
		assertEquals(1, Phone.count(level, 3));
	}

	@Test
	public void powerUpsHealAddLivesAndGrenadesUpToTheirCaps() {
		GameScreen.energy = 6;
		level.applyEffect(spawn(9, 13, 0, 76, 114), (byte) 2);
		assertEquals(4, GameScreen.lives);
		assertEquals(3, GameScreen.energy);
		// With lives already at 6 the count stays at 6, and energy is filled to 8.
		GameScreen.lives = 6;
		GameScreen.energy = 6;
		level.applyEffect(spawn(9, 13, 0, 76, 114), (byte) 2);
		assertEquals(6, GameScreen.lives);
		assertEquals(8, GameScreen.energy);

		// 8 grenades still go up to 9.
		GameScreen.bombs = 8;
		level.applyEffect(spawn(10, 14, 0, 76, 114), (byte) 3);
		assertEquals(9, GameScreen.bombs);
		GameScreen.bombs = 1;
		// A power-up at (20, 20) is too far from the commando at (76, 114) to have an effect, and
		// it stays on the map.
		level.applyEffect(spawn(10, 14, 0, 20, 20), (byte) 3); // out of reach
		assertEquals(1, GameScreen.bombs);

		// every eighth soldier killed leaves a power-up
		level.shotCounter = 7;
		// With shotCounter at 7 this kill is the eighth, so its removal leaves a power-up.
		level.dead[spawn(1, 2, 10, 40, 40)] = true;
		level.updateSprites();
		assertEquals(2, Phone.count(level, 9) + Phone.count(level, 10)); // with the one out of reach
	}

	@Test
	public void enemiesAimAtTheCommando() {
		// The soldier is right of and below the commando at (76, 114), so it turns up and to the
		// left.
		int s = spawn(1, 2, 10, 120, 140);
		level.chooseDirection(s);
		assertEquals(7, level.direction[s]); // up left
		level.xPos[s] = 20;
		level.yPos[s] = 40;
		level.chooseDirection(s);
		assertEquals(3, level.direction[s]); // down right
		// x 80 is almost in line with the commando's 76, so only the vertical step is left.
		level.xPos[s] = 80;
		level.chooseDirection(s);
		assertEquals(4, level.direction[s]); // straight down
		// At y 110 the soldier is close to the commando, and its direction stays as it was.
		level.yPos[s] = 110;
		level.chooseDirection(s);
		assertEquals(4, level.direction[s]); // close by: kept
	}
}
