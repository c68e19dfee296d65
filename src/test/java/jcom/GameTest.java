/*
 * Drives the whole game through the headless emulator in Phone, much as a player would, with one
 * Phone and one GameScreen shared by every test in the class. toTheMainMenu runs once, to get past
 * the title. newGame then runs before each test: it starts a fresh game, pauses it and removes
 * every sprite but slot 0. Each test sets static GameScreen fields or adds sprites while the game
 * loop is stopped, then resumes it. Results come from the game thread, so most checks poll with
 * Phone.waitFor, which fails the test after 20 seconds.
 */
package jcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Each test begins a new game and stops it in its menu, the commando alone on the map. */
public class GameTest {

	static Phone phone;
	static GameScreen screen;
	/**
	 * Read from the screen again after each new game, not kept once for the class.
	 */
	Level level;

	@BeforeClass
	public static void toTheMainMenu() {
		phone = new Phone();
		screen = phone.screen;
		Phone.waitFor("the title", () -> screen.initialized);
		phone.tap(Canvas.KEY_NUM1);
		// menuState 1 is the main menu, whose entry 0 is Start.
		Phone.waitFor("the main menu", () -> phone.midlet.menuState == 1);
	}

	@Before
	public void newGame() throws Exception {
		phone.newGame();
		// The loop must be stopped before clearEnemies, so that its removals don't race the game
		// thread over the sprite table.
		phone.pause();
		phone.clearEnemies();
		level = screen.level;
	}

	/** A soldier that holds its fire for a while. */
	int soldierAt(int x, int y) {
		level.spawnSprite((byte) 1, (byte) 2, (byte) 10, (short) x, (short) y, (byte) 6, (byte) 0);
		// With the enemies cleared, the first type 1 sprite is this soldier, so find gives its
		// slot.
		int s = phone.find(1);
		// A high cooldown delays the soldier's shots, so the commando is not hit while the test
		// runs.
		level.cooldown[s] = 127;
		return s;
	}

	/** An end picture is loaded, and the key that ends it is no longer missed. */
	boolean picture() {
		return !screen.imageLoaded && screen.fadeStep < 128;
	}

	@Test
	public void aNewGameStartsStageOneWithThreeLivesAndGrenades() throws Exception {
		// Values other than the defaults, so the assertions show that newGame resets them.
		GameScreen.stage = 3;
		GameScreen.lives = 1;
		GameScreen.bombs = 0;
		GameScreen.score = 40;
		phone.newGame();
		assertEquals(1, GameScreen.stage);
		assertEquals(3, GameScreen.lives);
		assertEquals(3, GameScreen.bombs);
		assertEquals(0, GameScreen.score);
		// Slot 0 holds type 0, the commando.
		assertEquals(0, level.types[0]);
		assertEquals(616, GameScreen.tileMap.scrollY);
	}

	@Test
	public void theCommandoWalksTheEightWaysAndHoldingUpScrolls() {
		phone.resume();
		// the frame shows the map: the hidden block apart from the ground
		Phone.sleep(100);
		// screenBuffer is row by row, 176 pixels wide: (20, 20) is open ground and (140, 125) lies
		// inside the hidden block.
		short ground = GameScreen.screenBuffer[20 * 176 + 20], block = GameScreen.screenBuffer[125 * 176 + 140];
		assertTrue(ground != 0 && block != 0 && block != ground);
		int[] keys = { '1', '3', '9', '7', '2', '6', '8', '4' };
		// Each key pairs with the direction at the same index, for example '1' with 7, up left;
		// dirTable gives the x and y step of a direction as entries 2d and 2d + 1.
		int[] directions = { 7, 1, 3, 5, 0, 2, 4, 6 };
		for (int k = 0; k < keys.length; k++) {
			int x = level.xPos[0], y = level.yPos[0];
			screen.keyPressed(keys[k]);
			// Held as long as Phone.tap holds a key, so that the game loop sees it.
			Phone.sleep(150);
			screen.keyReleased(keys[k]);
			Phone.sleep(50);
			int d = directions[k];
			assertEquals(d, level.direction[0]);
			assertEquals(level.dirTable[2 * d], Integer.signum(level.xPos[0] - x));
			assertEquals(level.dirTable[2 * d + 1], Integer.signum(level.yPos[0] - y));
		}
		screen.keyPressed('2');
		Phone.waitFor("the map to scroll", () -> GameScreen.tileMap.scrollY < 600);
		screen.keyReleased('2');
		// The commando stays lower than y 50 while the map scrolls, so holding up moves the view
		// instead of carrying the commando to the top.
		assertTrue(level.yPos[0] > 50);
	}

	@Test
	public void shotsKeepTheirCooldownAndKillASoldierForItsPoints() {
		soldierAt(130, 114);
		phone.resume();
		// Fire stays held until the soldier falls and for 300 ms more, so a count of 1 to 4 shots
		// in flight shows that holding fire keeps its cooldown instead of firing every frame.
		screen.keyPressed('5');
		Phone.waitFor("the soldier's fall", () -> phone.find(1) < 0);
		Phone.sleep(300);
		int shots = Phone.count(level, 2);
		screen.keyReleased('5');
		assertTrue(shots + " shots in flight", shots >= 1 && shots <= 4);
		// shownScore follows score with a delay, so the test waits for it to reach the soldier's 5
		// points.
		Phone.waitFor("the points", () -> GameScreen.shownScore == 5);
		assertEquals(5, GameScreen.score);
	}

	@Test
	public void aGrenadeKillsWhatItsBlastReachesAndOpensHiddenCells() {
		TileMap map = GameScreen.tileMap;
		// The soldier stands above the hidden block, whose cell at (140, 125) is type 4 until a
		// blast opens it.
		soldierAt(130, 100);
		assertEquals(4, map.getTileAt((short) 140, (short) 125));
		phone.resume();
		Phone.waitFor("the grenade's reload", () -> level.reloadTimer[0] == 0);
		screen.keyPressed('0');
		// Types 7 and 8 are the grenade and its blast, and the waits follow them in that order.
		Phone.waitFor("the throw", () -> phone.find(7) >= 0);
		screen.keyReleased('0');
		// Throwing uses up one of the three grenades a new game starts with.
		assertEquals(2, GameScreen.bombs);
		Phone.waitFor("the blast", () -> phone.find(8) >= 0);
		Phone.waitFor("the soldier's fall", () -> phone.find(1) < 0);
		assertEquals(5, GameScreen.score);
		// The block is 3 cells by 2 of 8 pixels each: x 128, 136 and 144, and y 120 and 128.
		for (int x = 128; x < 152; x += 8)
			for (int y = 120; y < 136; y += 8) {
				assertEquals(0, map.getTileAt((short) x, (short) y));
				assertFalse(map.isBlocked((short) x, (short) y));
			}
	}

	@Test
	public void livesRunOutIntoTheLostEndingAndThenTheMainMenu() {
		// Marking the commando dead costs a life on the next pass of the game thread.
		level.dead[0] = true;
		phone.resume();
		// the game thread starts the countdown just before it spawns the fragment
		Phone.waitFor("the countdown and one fragment", () -> GameScreen.countingDown && Phone.count(level, 3) == 1);
		Phone.waitFor("its end", () -> !GameScreen.countingDown);
		assertEquals(2, GameScreen.lives);
		// After the countdown the commando is back in view, with 2 lives left.
		assertEquals(1, level.visible[0]);

		phone.pause();
		// With one life left the next death is the last, and it leads to the lost picture instead
		// of a countdown.
		GameScreen.lives = 1;
		level.dead[0] = true;
		phone.resume();
		Phone.waitFor("the lost picture", () -> screen.lost && picture());
		assertEquals(0, GameScreen.lives);
		phone.tap('5');
		Phone.waitFor("the main menu", () -> phone.midlet.menuState == 1);
		assertFalse(phone.midlet.newRecord);
	}

	@Test
	public void theTopOfTheMapBringsTheNextStage() {
		// A scroll of 2 leaves only a few steps of holding up before the top of the map.
		GameScreen.tileMap.scrollY = 2;
		phone.resume();
		screen.keyPressed('2');
		Phone.waitFor("stage 2", () -> GameScreen.stage == 2);
		screen.keyReleased('2');
		// 616 and y 114 are the starting scroll and position, the same as on a new game.
		Phone.waitFor("its map and its commando", () -> GameScreen.tileMap.scrollY == 616 && level.yPos[0] == 114);
		assertTrue(screen.active);
	}

	@Test
	public void afterStageFiveTheWonEndingPaysForLivesAndShowsTheRecord() {
		// Reaching the top in stage 5 ends the game as won, not as a move to a stage 6.
		GameScreen.stage = 5;
		GameScreen.tileMap.scrollY = 2;
		GameScreen.score = 7;
		phone.midlet.bestScore = 100;
		phone.resume();
		screen.keyPressed('2');
		Phone.waitFor("the won picture", () -> picture());
		screen.keyReleased('2');
		assertFalse(screen.lost);
		// Each of the 3 remaining lives adds 50 points: 7 + 150 = 157.
		assertEquals(7 + 3 * 50, GameScreen.score);
		phone.tap('5');
		Phone.waitFor("the highscore", () -> phone.midlet.menuState == 4);
		// 157 beats the stored 100, so it becomes the best score and the form says it is a record.
		assertEquals(157, phone.midlet.bestScore);
		assertEquals("Highscore", phone.showing(phone.midlet.form).getTitle());
		assertEquals("It's a record!!! ", ((javax.microedition.lcdui.StringItem) phone.midlet.form.get(1)).getText());
	}

	@Test
	public void theGameGoesOnWhenThePhoneResumesTheApp() throws Exception {
		GameScreen.score = 42;
		phone.resume();
		// pauseApp and startApp go through MIDletAccess, as the phone calls them when it
		// interrupts the app.
		MIDletAccess app = MIDletBridge.getMIDletAccess(phone.midlet);
		app.pauseApp();
		app.startApp();
		Phone.sleep(100);
		assertSame(screen, phone.shown());
		assertTrue(screen.active);
		assertEquals(42, GameScreen.score);
	}

	@Test
	public void theLeftSoftKeyStopsTheGameUntilResume() {
		GameScreen.score = 42;
		phone.resume();
		// reloadTimer counts down while the game runs, so it shows whether the loop is moving.
		int reload = level.reloadTimer[0];
		Phone.waitFor("the game to go on", () -> level.reloadTimer[0] < reload);
		assertEquals(42, GameScreen.score);
		phone.pause();
		assertEquals("Resume Game", phone.showing(phone.midlet.menu).getString(0));
		// After the pause the timer must keep this value through 200 ms.
		int stopped = level.reloadTimer[0];
		Phone.sleep(200);
		assertEquals(stopped, level.reloadTimer[0]);
	}
}
