/**
 * Runs the canvas's playback loop on whichever thread starts it.
 */
final class GameState implements Runnable {

	public GameState() {}

	public final void run() {
		GameCanvas.runPlaybackLoop();
	}
}
