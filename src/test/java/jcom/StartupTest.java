/*
 * Times and checks the start of the app: the splash, then the title while the game loads, then the
 * main menu after key 1. The Phone constructor returns only once the GameScreen is shown. Last,
 * reading a record store that is still empty must leave the settings as they were.
 */
package jcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartupTest {

	@Test
	public void splashThenTitleThenAKeyBringsTheMainMenu() {
		// Taken before the emulator starts, so the wait below measures the whole splash.
		long start = System.currentTimeMillis();
		Phone phone = new Phone();
		GameScreen screen = phone.screen;
		assertTrue(screen.showSplash);
		Phone.waitFor("the title", () -> !screen.showSplash);
		// The splash stays up for at least about 3 seconds.
		assertTrue(System.currentTimeMillis() - start >= 2900);
		Phone.waitFor("the game's parts", () -> screen.initialized);
		assertTrue(screen.imageLoaded);

		phone.tap(Canvas.KEY_NUM1);
		Phone.waitFor("the main menu", () -> phone.midlet.menuState == 1);
		assertEquals("Start", phone.showing(phone.midlet.menu).getString(0));
		assertFalse(screen.passcodeEntered);
		assertFalse(screen.running);

		// the store is still empty: reading it leaves the settings as they are
		phone.midlet.bestScore = 77;
		GameScreen.soundEnabled[0] = false;
		// true reads from the store, and with no record it changes neither value.
		phone.midlet.syncRecordStore(true);
		assertEquals(77, phone.midlet.bestScore);
		assertFalse(GameScreen.soundEnabled[0]);
	}
}
