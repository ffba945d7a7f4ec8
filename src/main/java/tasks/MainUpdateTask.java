/*
 * Runnable that CountdownTask posts and Main also runs directly. It copies the bound service's
 * minutes into Main's status text and progress bar, so sleeperService must be set when it runs.
 */
package tasks;

import com.dorlabex.sleeptimer.Main;
import com.dorlabex.sleeptimer.R;

/**
 * Shows the minutes left on Main, and on its progress bar their share of the minutes the countdown
 * has run since it started or was reset.
 */
public class MainUpdateTask implements Runnable {

	private final Main main;

	public MainUpdateTask(Main main) {
		this.main = main;
	}

	@Override
	public void run() {
		long remaining = main.sleeperService.remainingMinutes;
		main.statusView.setText(main.getString(R.string.minutes_remaining, remaining));
		// Integer division drops partial minutes. For example, 5 left after 900 s gives 100 * 5 /
		// (5 + 15) = 25 percent.
		main.progressBar.setProgress(100f * remaining / (remaining + main.sleeperService.elapsed / 60));
	}
}
