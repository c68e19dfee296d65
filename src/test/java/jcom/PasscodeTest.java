/*
 * Keys 4, 5, 2 and 9 on the title both open the main menu and set passcodeEntered. After a death
 * in a new game, lives are back to 3 once the countdown ends, so the lost life is returned.
 */
package jcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasscodeTest {

	@Test
	public void thePassCodeOnTheTitleGivesALifeBackAfterEachCountdown() throws Exception {
		Phone phone = new Phone();
		Phone.waitFor("the title", () -> phone.screen.initialized);
		// Any key of the code also leaves the title, and the wait that follows relies on that.
		for (int key : new int[] { '4', '5', '2', '9' })
			phone.tap(key);
		Phone.waitFor("the main menu", () -> phone.midlet.menuState == 1);
		assertTrue(phone.screen.passcodeEntered);

		phone.newGame();
		phone.pause();
		// Set while the game is stopped, so that the death happens on the next pass after resume.
		phone.screen.level.dead[0] = true;
		phone.resume();
		Phone.waitFor("the countdown", () -> GameScreen.countingDown);
		Phone.waitFor("its end", () -> !GameScreen.countingDown);
		assertEquals(3, GameScreen.lives);
	}
}
