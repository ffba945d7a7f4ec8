/*
 * Runnable that calls Main.showIdle, which also unbinds the service. It must run on the UI thread,
 * because showIdle starts view animations.
 */
package tasks;

import com.dorlabex.sleeptimer.Main;

/**
 * Puts Main back to its idle screen once the timer has ended. The service is stopping itself, so
 * it is left alone.
 */
public class MainResetTask implements Runnable {

	private final Main main;

	public MainResetTask(Main main) {
		this.main = main;
	}

	@Override
	public void run() {
		main.showIdle();
	}
}
