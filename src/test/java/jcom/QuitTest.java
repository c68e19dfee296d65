/*
 * Quitting must write the best score and the sound setting. A record of 5 is written first. Then
 * 300 and sound off are set only in memory, so the later read can show 300 only if the quit wrote
 * it. A new JCom and GameScreen then read the store.
 */
package jcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class QuitTest {

	@Test
	public void quitWritesTheSettingsThatTheNextStartReads() throws Exception {
		Phone phone = new Phone();
		Phone.waitFor("the title", () -> phone.screen.initialized);
		phone.tap(Canvas.KEY_NUM1);
		Phone.waitFor("the main menu", () -> phone.midlet.menuState == 1);
		phone.midlet.bestScore = 5;
		phone.midlet.syncRecordStore(false);
		phone.midlet.bestScore = 300;
		GameScreen.soundEnabled[0] = false;
		// Entry 5 of the main menu is the quit.
		phone.choose(5);

		GameScreen.soundEnabled[0] = true;
		JCom next = new JCom();
		new GameScreen(next);
		assertEquals(300, next.bestScore);
		assertFalse(GameScreen.soundEnabled[0]);
	}
}
