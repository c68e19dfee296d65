/*
 * Walks each entry of the main menu (state 1) and of the game menu (state 5) to the screen it
 * opens, then follows the Back command and checks that it returns to the menu it came from. Each
 * test gets a new emulator through its own Phone. form waits for the form to show, checks its
 * title and joins its StringItem texts. backTo checks the menu state and waits for that menu to be
 * on screen again. Unticking and ticking option 0 shows that Back writes the sound setting.
 */
package jcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class MenuTest {

	/**
	 * A new emulator for each instance of the test class.
	 */
	Phone phone = new Phone();

	String form(String title) {
		Form form = phone.midlet.form;
		phone.showing(form);
		assertEquals(title, form.getTitle());
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < form.size(); i++)
			text.append(((StringItem) form.get(i)).getText());
		return text.toString();
	}

	void backTo(int menuState) throws Exception {
		phone.back();
		assertEquals(menuState, phone.midlet.menuState);
		phone.showing(phone.midlet.menu);
	}

	@Test
	public void screensOfTheMenusLeadBackToTheMenuTheyCameFrom() throws Exception {
		Phone.waitFor("the title", () -> phone.screen.initialized);
		phone.tap(Canvas.KEY_NUM1);
		Phone.waitFor("the main menu", () -> phone.midlet.menuState == 1);

		phone.choose(1);
		assertTrue(form("Highscore").contains("Best result: 0"));
		backTo(1);
		phone.choose(2);
		List options = phone.showing(phone.midlet.menu);
		assertTrue(options.isSelected(0));
		// Option 0 is sound: leaving it unticked through Back turns soundEnabled[0] off.
		options.setSelectedIndex(0, false);
		backTo(1);
		assertFalse(GameScreen.soundEnabled[0]);
		phone.choose(2);
		options = phone.showing(phone.midlet.menu);
		assertFalse(options.isSelected(0));
		options.setSelectedIndex(0, true);
		backTo(1);
		assertTrue(GameScreen.soundEnabled[0]);
		phone.choose(3);
		assertTrue(form("Game help").contains("0 - throw grenade"));
		backTo(1);
		phone.choose(4);
		assertTrue(form("About").contains("Version 1.0.4"));
		backTo(1);

		phone.newGame();
		phone.pause();
		// In the game menu every entry sits one lower than in the main menu, because entry 0 is
		// Resume Game.
		phone.choose(2);
		form("Highscore");
		backTo(5);
		phone.choose(3);
		assertEquals("Game options", phone.showing(phone.midlet.menu).getTitle());
		backTo(5);
		phone.choose(4);
		form("Game help");
		backTo(5);
		phone.choose(5);
		form("About");
		backTo(5);
	}
}
