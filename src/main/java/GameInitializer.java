final class GameInitializer implements Runnable {

	public GameInitializer() {}

	public final void run() {
		Game.loadAll();
	}
}
