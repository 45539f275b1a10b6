import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

// The MIDlet: shows the game's canvas, pauses it when hidden and saves the store on exit.
public class GameApp extends MIDlet {
	private GameScreen screen;

	protected void startApp() {
		if (screen == null)
			screen = new GameScreen(this);
		show(screen);
	}

	protected void pauseApp() {
		screen.pause();
	}

	protected void destroyApp(boolean unconditional) {
		screen.stop();
		GameScreen.stopMusic();
		GameScreen.backdrop.commitScores();
	}

	public void show(Displayable displayable) {
		Display.getDisplay(this).setCurrent(displayable);
	}

	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
