/**
 * Calls Game.loadStep until Game.getLoadProgress reaches 100, printing any exception.
 */
final class LoadThread extends Thread {
	public final void run() {
		try {
			while (Game.getLoadProgress() < 100) {
				Game.loadStep();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
