package jcom;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The game as MicroEmulator runs it with no display, driven as a player drives it. */
class Phone {

	final JCom midlet;
	final GameScreen screen;

	Phone() {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "jcom.JCom" });
		midlet = (JCom) MIDletBridge.getCurrentMIDlet();
		waitFor("the game screen", () -> shown() instanceof GameScreen);
		screen = (GameScreen) shown();
	}

	Displayable shown() {
		return Display.getDisplay(midlet).getCurrent();
	}

	<T extends Displayable> T showing(T screen) {
		waitFor("the screen " + screen.getTitle(), () -> shown() == screen);
		return screen;
	}

	static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("waited in vain for " + what);
			sleep(5);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Holds a key long enough for the game loop to see it. */
	void tap(int key) {
		screen.keyPressed(key);
		sleep(150);
		screen.keyReleased(key);
		sleep(50);
	}

	/** Picks an entry of the menu on screen, as the select key does. */
	void choose(int index) {
		midlet.menu.setSelectedIndex(index, true);
		midlet.commandAction(List.SELECT_COMMAND, midlet.menu);
	}

	/** The Back command of the options, help, about and highscore screens. */
	void back() throws Exception {
		Field f = JCom.class.getDeclaredField("backCommand");
		f.setAccessible(true);
		midlet.commandAction((Command) f.get(midlet), shown());
	}

	/** Starts a new game from the main menu or the game menu. */
	void newGame() throws Exception {
		if (midlet.menuState == 4)
			back();
		else if (midlet.menu == null)
			pause();
		showing(midlet.menu);
		sleep(100); // the game loop ends its last pass, as it does before a player's thumb gets there
		choose(midlet.menuState == 1 ? 0 : 1);
		waitFor("a new game", () -> screen.active && GameScreen.stage == 1 && screen.level.count > 0);
	}

	/** The left soft key: the game stops and its menu shows. */
	void pause() {
		waitFor("the game menu", () -> {
			screen.keyPressed(-6); // again, as a start of a stage forgets the keys held
			return midlet.menu != null && midlet.menuState == 5;
		});
		screen.keyReleased(-6);
		sleep(100); // the game loop ends its last pass
	}

	void resume() {
		choose(0);
		showing(screen);
	}

	/** With the game stopped, leaves the commando alone on the map. */
	void clearEnemies() {
		Level level = screen.level;
		for (int i = level.count - 1; i >= 0; i--)
			if (level.order[i] != 0)
				level.removeSprite(i);
	}

	/** Index in the level of the first live sprite of a type, or -1. */
	int find(int type) {
		Level level = screen.level;
		for (int i = 0; i < level.count; i++)
			if (level.types[level.order[i]] == type)
				return level.order[i];
		return -1;
	}

	/** Live sprites of a type in a level. */
	static int count(Level level, int type) {
		int n = 0;
		for (int i = 0; i < level.count; i++)
			if (level.types[level.order[i]] == type)
				n++;
		return n;
	}
}
