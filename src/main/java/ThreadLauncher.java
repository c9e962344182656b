/**
 * Runnable that starts GameCanvas.gameState on a fresh thread each run.
 */
final class ThreadLauncher implements Runnable {
	public final void run() {
		new Thread(GameCanvas.gameState).start();
	}

	public static ThreadLauncher INSTANCE = new ThreadLauncher();
}
