/*
 * Runs the game as a MIDlet that owns the game canvas and the LCDUI screens around it: a main
 * menu, settings, high scores, help, about, and a name-entry form. The constructor builds the
 * fixed screens once, and commandAction handles every command from them by switching the Display
 * between the canvas and those screens. pauseApp also serves as the way to show the main menu,
 * unless the volatile isScoreScreen flag says the score form is in view. The settings and
 * high-score screens are rebuilt on each visit from the canvas's current fields.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BubbleTrouble 
extends MIDlet 
implements CommandListener {

	BubbleTroubleGame theCanvas; //Game canvas
	/**
	 * Static so that the static displayScoreForm can switch screens without an instance.
	 */
	private static Display display; // Reference to Display object
	List menuScreen; //Main menu
	List menuSettings; //Settings screen
	Command returnCommand; //Return to main menu command
	Command backCommand; //Leave menus and return to the game
	Form form;
	Form aboutScreen; //About screen content
	Form helpScreen; //Help screen content
	private static Form scoreScreen; //To ask the player for his name
	private static TextField nameTextField;
	private Command scoreOKCommand;
	public static volatile boolean isScoreScreen = false; //Is score screen in view?
	int placeTop = -1;

	public BubbleTrouble() {
		display = Display.getDisplay(this);
		theCanvas = new BubbleTroubleGame(this);

		// Both commands share the label "Back" and type BACK, so commandAction tells them apart by
		// identity: this one returns to the canvas, returnCommand to the main menu.
		backCommand = new Command("Back", Command.BACK, 1); //Back to game
		returnCommand = new Command("Back", Command.BACK, 1); //Back to main menu
		
		scoreScreen = new Form("New High Score!");
		// Limits the entered name to at most 9 characters.
		nameTextField = new TextField("Enter your name:", "", 9, TextField.ANY);
		scoreScreen.append(nameTextField);
		scoreOKCommand = new Command("OK", Command.OK, 1);
		scoreScreen.addCommand(scoreOKCommand);
		scoreScreen.setCommandListener(this);

		menuScreen = new List("Bubble Trouble", List.IMPLICIT);
		menuScreen.append("Settings", null);
		menuScreen.append("High scores", null);
		menuScreen.append("Help", null);
		menuScreen.append("About", null);
		menuScreen.append("Exit", null);
		menuScreen.addCommand(backCommand);
		menuScreen.setCommandListener(this);


		aboutScreen = new Form("About");
		aboutScreen.append("Bubble Trouble v1.26\n\nCopyright(c) 2002, 2003\nExample Games Studio\nwww.examplegames.example");
		aboutScreen.addCommand(returnCommand); 
		aboutScreen.setCommandListener(this); 

		helpScreen = new Form("Help");
		helpScreen.append("Your goal is to destroy bubbles by selecting chains of 3 or more of the same shape. ");
		helpScreen.append("Once selected, tap them again to destroy them and make bubbles above them to fall down into their place. ");
		helpScreen.append("Once there is no more bubbles to match and there is still free space on the board, new set will fall down. ");
		helpScreen.append("Game is over when the board is full and there is no more space on the board for the new ones. ");
		helpScreen.append("In timed game, there is also a time limit for each level.\n");
		helpScreen.append("Controls:\n");
		helpScreen.append("2 -UP\n");
		helpScreen.append("8 - DOWN\n");
		helpScreen.append("4 - LEFT\n");
		helpScreen.append("6 - RIGHT\n");
		helpScreen.append("5 - SELECT\n");
		helpScreen.addCommand(returnCommand); 
		helpScreen.setCommandListener(this);  
	}

	public void startApp() 
	throws MIDletStateChangeException {
		display.setCurrent(theCanvas);
	}

	public void pauseApp() {
		// While the score form is in view, pausing leaves it on screen so that name entry is not
		// replaced by the menu.
		if (isScoreScreen == false)
			try {
				display.setCurrent(menuScreen);
			} catch (Exception e) {}
	}

	public void destroyApp(boolean unconditional) {
		// Clears the current screen before the canvas is torn down and the references dropped,
		// then notifyDestroyed tells the platform the MIDlet has ended.
		display.setCurrent(null);
		theCanvas.destroy();
		theCanvas=null;
		display=null;
		this.notifyDestroyed();
		System.gc();
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == returnCommand) {
			isScoreScreen = false;
			// Reuses pauseApp to show the main menu; the flag was cleared just above, so the menu
			// is always shown.
			this.pauseApp();
		} else  if (command == backCommand) {
			isScoreScreen = false;
			// Marks the menu as closed on the canvas and resets its keys before the canvas becomes
			// current again.
			theCanvas.isMenuDisplayed = false;
			theCanvas.resetKeys();
			display.setCurrent(theCanvas);    	
		} else if (command == scoreOKCommand) {
			// Stores the name on the canvas and clears the flag, but does not change the current
			// screen.
			theCanvas.playerName = nameTextField.getString();
			isScoreScreen = false;
		} else  if ((displayable == menuScreen) && (command == List.SELECT_COMMAND)) {
			// Compares the selected entry's text against each label, so renaming a menu entry here
			// or in the constructor breaks its action.
			if (menuScreen.getString(menuScreen.getSelectedIndex()).equals("Settings"))
				displaySettingsScreen();
			if (menuScreen.getString(menuScreen.getSelectedIndex()).equals("High scores"))
				displayHighScoresList();
			if (menuScreen.getString(menuScreen.getSelectedIndex()).equals("Help"))
				display.setCurrent(helpScreen);
			if (menuScreen.getString(menuScreen.getSelectedIndex()).equals("About"))
				display.setCurrent(aboutScreen);
			if (menuScreen.getString(menuScreen.getSelectedIndex()).equals("Exit"))
				try {
					// Exit button hit in menu
					this.destroyApp(false);
				} catch (Exception e) {}
		} else if ((displayable == menuSettings) && (command == List.SELECT_COMMAND)) {
			if (menuSettings.getString(menuSettings.getSelectedIndex()).equals("Sound on"))
				theCanvas.sound = 0;
			if (menuSettings.getString(menuSettings.getSelectedIndex()).equals("Sound off"))
				theCanvas.sound = 1;
			if (menuSettings.getString(menuSettings.getSelectedIndex()).equals("Speed Fast"))
				theCanvas.setSpeed(2);
			if (menuSettings.getString(menuSettings.getSelectedIndex()).equals("Speed Normal"))
				theCanvas.setSpeed(3);
			if (menuSettings.getString(menuSettings.getSelectedIndex()).equals("Speed Slow"))
				theCanvas.setSpeed(1);
			// Rebuilds the list so each entry shows the value that the next tap will switch to.
			displaySettingsScreen();
		}
	}

	/**
	 * Each entry shows the current setting; a tap moves to the next. Speed cycles 1 to 2 to 3 and
	 * back to 1, e.g. speed 1 shows "Speed Fast", which calls setSpeed(2). Sound 1 shows
	 * "Sound on", which sets 0.
	 */
	public void displaySettingsScreen() {
		menuSettings = new List("Settings", List.IMPLICIT);
		if (theCanvas.speed == 1) {
			menuSettings.append("Speed Fast", null);
		} else if  (theCanvas.speed == 2) {
			menuSettings.append("Speed Normal", null);
		} else {
			menuSettings.append("Speed Slow", null);
		}
		if (theCanvas.sound == 1)
			menuSettings.append("Sound on", null);
		else
			menuSettings.append("Sound off", null);     	

		menuSettings.addCommand(returnCommand);
		menuSettings.setCommandListener(this);
		display.setCurrent(menuSettings);    	
	}

	public static void displayScoreForm(int place) {
		// Clears any previously typed name before the form is shown.
		nameTextField.setString("");
		display.setCurrent(scoreScreen);
	}

	public void displayHighScoresList() {
		form = new Form("High scores");
		// Reads indexes 0 to 4 of topName and topScore, so both arrays need at least five entries.
		for (int i=0; i<5; i++) {
			form.append(String.valueOf(i+1) + ". " + theCanvas.topName[i] + "\n    " + theCanvas.topScore[i] + "\n\n");
		}
		// When gameStatus is 3, Back returns straight to the canvas; in any other case it goes to
		// the main menu.
		if (theCanvas.gameStatus == 3) {
			form.addCommand(backCommand);
		} else {
			form.addCommand(returnCommand);
		}
		form.setCommandListener(this);
		display.setCurrent(form);	
	}
}
