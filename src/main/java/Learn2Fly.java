import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Learn2Fly extends MIDlet {
	private static Game game;
	private static Display display;

	public final void startApp() {
		if (Learn2Fly.game == null) {
			Learn2Fly.display = Display.getDisplay(this);
			Learn2Fly.game = new Game(this, Learn2Fly.display);
			Learn2Fly.display.setCurrent(Learn2Fly.game);
			Learn2Fly.game.run();
		}
		else {
			Learn2Fly.display = Display.getDisplay(this);
			Learn2Fly.display.setCurrent(Learn2Fly.game);
		}
	}
	
	public final void pauseApp() {
		if (Game.pauseCount > 0 || Learn2Fly.game == null) return;
		Game.pauseGame();
	}
	
	public final void destroyApp(boolean b) {
		if (Learn2Fly.game != null) Game.shutdown();
	}
}
