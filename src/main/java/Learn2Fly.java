/*
 * MIDlet entry that creates one shared GameCanvas, shows it, and forwards pause and destroy events
 * to GameCanvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Learn2Fly extends MIDlet {
	private static GameCanvas game;
	private static Display display;

	public final void startApp() {
		// Only the first start builds and runs the canvas; later starts just show it again.
		if (Learn2Fly.game == null) {
			Learn2Fly.display = Display.getDisplay(this);
			Learn2Fly.game = new GameCanvas(this, Learn2Fly.display);
			Learn2Fly.display.setCurrent(Learn2Fly.game);
			Learn2Fly.game.run();
		}
		else {
			Learn2Fly.display = Display.getDisplay(this);
			Learn2Fly.display.setCurrent(Learn2Fly.game);
		}
	}
	
	public final void pauseApp() {
		if (GameCanvas.pauseThresholdMs > 0 || Learn2Fly.game == null) return;
		GameCanvas.pauseGame();
	}
	
	public final void destroyApp(boolean unconditional) {
		if (Learn2Fly.game != null) GameCanvas.stopGame();
	}
}
