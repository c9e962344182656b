final class ThreadLauncher implements Runnable {
	public final void run() {
		new Thread(Game.loader).start();
	}

	public static ThreadLauncher INSTANCE = new ThreadLauncher();
}
