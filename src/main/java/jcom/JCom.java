package jcom;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class JCom extends MIDlet implements CommandListener {

	private static JCom instance; // singleton instance used by exitApp()

	private GameScreen canvas = null; // game canvas
	private Command backCommand;

	byte menuState;
	List menu = null;
	Form form = null;
	int selectedIndex;
	boolean inMainMenu = true;
	boolean newRecord = false;
	int bestScore = 0;

	/** Konstruktor */
	public JCom() {
		instance = this;
		backCommand = new Command("Back", Command.BACK, 1);
	}

	/** Erzeugt das Canvas und startet das Spiel */
	public void startApp() {
		if (canvas != null) return; // resumed after a pause: the running game and its screen stay
		canvas = new GameScreen(this);
		Display.getDisplay(this).setCurrent(canvas);

		canvas.startGame();
	}

	public void commandAction(Command c, Displayable s) {

		// menuState tells which screen raised the command: 1 main menu, 3 options, 4 a text form,
		// 5 game menu. 10 means the game is running and has no case here.
		switch (menuState) {
		// menu with submenu
		case 1: // Menu is displayed
			selectedIndex = menu.getSelectedIndex();
			switch (selectedIndex) {
			case 0: // Menu/Start
				menu = null;
				menuState = 10;

				// These flags are reset before startGame() so the canvas begins a fresh round
				// instead of resuming.
				canvas.imageLoaded = true;
				canvas.restartRequested = true;
				canvas.ready = false;
				canvas.active = false;
				GameScreen.roundOver = false;
				Display.getDisplay(this).setCurrent(canvas);
				canvas.startGame();
				System.gc();
				break;
			case 1: // Menu/Highscore
				menu = null;
				showHighscore();
				break;
			case 2: // Menu/Optionen
				menu = null;
				showOptions();
				break;
			case 3: // Menu/Hilfe
				menu = null;
				showHelp();
				break;
			case 4: // Menu/Ueber
				menu = null;
				showAbout();
				break;
			case 5: // Menu/Beenden
				syncRecordStore(false); // Write changes
				menu = null;
				// Releasing the current screen before notifyDestroyed frees its heap.
				Display.getDisplay(this).setCurrent(null); // Close UI to
				// maximize heap
				exitApp();
				break;
			}
			break;
		case 3: // Options are displayed
			if (c == backCommand) {
				// Copies the list's check state straight into the shared soundEnabled array. It is
				// written to storage only on Quit.
				menu.getSelectedFlags(GameScreen.soundEnabled); // store flags
				menu = null;
				if (inMainMenu)
					showMainMenu();
				else
					showGameMenu();
			}
			break;
		case 4: // Help/Highscore/About is displayed
			// Any command on a form leads back, to the main or game menu depending on where the
			// form was opened from.
			form = null;
			if (inMainMenu)
				showMainMenu();
			else
				showGameMenu();
			break;
		case 5: // Game menu is displayed
			selectedIndex = menu.getSelectedIndex();
			switch (selectedIndex) {
			case 0: // Menu/Resume Game
				menu = null;
				// Resume keeps the round state and only clears the pressed key and asks for
				// re-initialisation.
				canvas.keyDown = false;
				canvas.needInit = true;
				Display.getDisplay(this).setCurrent(canvas);
				// Resume game
				canvas.startGame();

				System.gc();
				break;
			case 1: // Menu/New Game
				menu = null;
				menuState = 10;

				canvas.imageLoaded = true;
				canvas.restartRequested = true;
				canvas.ready = false;
				canvas.active = false;
				GameScreen.roundOver = false;
				Display.getDisplay(this).setCurrent(canvas);
				// Start game
				canvas.startGame();
				System.gc();
				break;
			case 2: // Menu/Highscore
				menu = null;
				showHighscore();
				break;
			case 3: // Menu/Optionen
				menu = null;
				showOptions();
				break;
			case 4: // Menu/Hilfe
				menu = null;
				showHelp();
				break;
			case 5: // Menu/Ueber
				menu = null;
				showAbout();
				break;

			case 6: // Menu/Beenden
				syncRecordStore(false); // Write changes
				menu = null;
				Display.getDisplay(this).setCurrent(null); // Close UI to
				// maximize heap
				exitApp();
			}
			break;
		}
	}

	/** Menu als ListBox darstellen */
	public void showMainMenu() {
		// inMainMenu decides where Back returns from the options and text screens.
		inMainMenu = true;
		System.gc();
		menu = new List("Jungle Commando", List.IMPLICIT);
		menu.append("Start", null);
		menu.append("Highscore", null);
		menu.append("Options", null);
		menu.append("Help", null);
		menu.append("About", null);
		menu.append("Quit", null);
		menu.setCommandListener(this);
		menuState = 1;
		Display.getDisplay(this).setCurrent(menu);
	}

	/** Menu als ListBox darstellen */
	public void showGameMenu() {
		inMainMenu = false;
		System.gc();
		menu = new List("Jungle Commando", List.IMPLICIT);
		menu.append("Resume Game", null);
		menu.append("New Game", null);
		menu.append("Highscore", null);
		menu.append("Options", null);
		menu.append("Help", null);
		menu.append("About", null);
		menu.append("Quit", null);
		menu.setCommandListener(this);
		menuState = 5;
		Display.getDisplay(this).setCurrent(menu);
	}

	/** Creates the options menu */
	public void showOptions() {
		System.gc();
		menu = new List("Game options", List.MULTIPLE);
		menu.append("Sound", null);
		// Item 0 mirrors soundEnabled[0], so the flag array must have at least one element.
		menu.setSelectedFlags(GameScreen.soundEnabled);
		menu.addCommand(backCommand);
		menu.setCommandListener(this);
		menuState = 3;
		Display.getDisplay(this).setCurrent(menu);
	}
	/** Creates the help screen */
	public void showHelp() {
		System.gc();
		form = new Form("Game help");
		form.append("5 - minigun fire\n0 - throw grenade\n4,6 - left,right\n2,8 - up,down\n1,3,7,9-steer diagonally");
		form.addCommand(backCommand);
		form.setCommandListener(this);
		menuState = 4;
		Display.getDisplay(this).setCurrent(form);
	}
	/** Creates the about screen */
	public void showAbout() {
		System.gc();
		form = new Form("About");
		form.append("Copyright 2003 by\n" + "Acme Soft\n" + "\n" + "Version 1.0.4\n" + "\n" + "                          ");
		form.addCommand(backCommand);
		form.setCommandListener(this);
		menuState = 4;
		Display.getDisplay(this).setCurrent(form);
	}
	/** Creates the highscore */
	public void showHighscore() {
		System.gc();
		form = new Form("Highscore");
		form.append("\n\nBest result: " + this.bestScore + "\n");
		if (this.newRecord)
			form.append("It's a record!!! ");
		// The record notice is shown once and then cleared.
		newRecord = false;
		form.addCommand(backCommand);
		form.setCommandListener(this);
		menuState = 4;
		Display.getDisplay(this).setCurrent(form);
	}
	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		this.canvas = null;
	}

	/**
	 * Static so the canvas can exit without a MIDlet reference. instance is cleared afterwards.
	 */
	public static void exitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
	// the record holds 3 bytes:
	// 1 byte = sound flag
	// 2 bytes = best score (low byte first)

	// reads (read == true) or writes the settings record
	public void syncRecordStore(boolean read) {
		RecordStore store;

		try {
			store = RecordStore.openRecordStore("JCom", true);
			if (read) {
				if (store.getNumRecords() != 0) {
					byte[] slotData = new byte[3];
					// Reads the newest record (the id equals the record count). Only the first 3
					// bytes are read into the buffer.
					store.getRecord(store.getNumRecords(), slotData, 0);
					GameScreen.soundEnabled[0] = slotData[0] == 1;
					// Low byte first: bytes 0x2C, 0x01 give 44 | 256 = 300. Both bytes are masked, so
					// no byte is sign-extended.
					bestScore = (slotData[1] & 255) | ((slotData[2] & 255)<<8);
				}
			} else {
				byte[] data = new byte[3];
				data[0] = (byte) (GameScreen.soundEnabled[0] ? 1 : 0);
				data[1] = (byte) (bestScore & 255);
				data[2] = (byte) (bestScore >> 8);

				// Keeps exactly one settings record: record 1 is overwritten once it exists,
				// otherwise the first one is added.
				if (store.getNumRecords() == 1)
					store.setRecord(1, data, 0, data.length);
				else
					store.addRecord(data, 0, data.length);
			}

			// Any RecordStore failure lands in the empty catch, so the in-memory settings stay as
			// they were.
			store.closeRecordStore();
		} catch (Exception exc) {
		}

	}
}
