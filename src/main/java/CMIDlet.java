import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
	private static Game game;

	public void startApp() {
		if (game == null) {
			game = new Game(this);
		}
		// The instance is kept across pause and resume, so a restart shows the same game rather
		// than a new one.
		Display.getDisplay(this).setCurrent(game);
	}

	public void pauseApp() {
		// While Game.gameState is 14 a platform pause does not set the paused flag.
		if (14 != Game.gameState) {
			Game.paused = true;
		}
	}

	public void destroyApp(boolean unconditional) {
		
		game = null;
	}
}
