/*
 * TimerTask that advances SleeperService's elapsed seconds and, on each whole minute, lowers
 * remainingMinutes, updates notification 1, posts a refresh to Main and ends the timer at zero. It
 * changes the service's public fields directly, the same fields that Main's reset rewrites.
 */
package countdown;

import com.dorlabex.sleeptimer.services.SleeperService;

import java.util.TimerTask;

import tasks.MainUpdateTask;

/**
 * The service's countdown, run every 2 s. Each full minute takes one off the minutes left, and the
 * last one ends the timer.
 */
public class CountdownTask extends TimerTask {

	private final SleeperService service;
	private boolean paused = false;

	public CountdownTask(SleeperService service) {
		this.service = service;
	}

	/**
	 * Holding keeps the minutes as they are. Running again is how the timer is extended: it adds the
	 * service's extension time.
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
		if (!paused) {
			// For example, 3 minutes left with an extension time of 10 gives 13.
			service.remainingMinutes += service.getExtensionTime();
		}
	}

	@Override
	public void run() {
		if (paused) {
			return;
		}
		// elapsed counts seconds in steps of 2, so one minute passes every 30 ticks. The % 60
		// check assumes elapsed stays even, and a reset to 0 keeps it even.
		service.elapsed += 2;
		if (service.elapsed % 60 != 0) {
			return;
		}
		service.remainingMinutes--;
		service.notificationManager.notify(1, service.updateNotification(service.remainingMinutes));
		// Posted to the UI thread, because a TimerTask runs on its Timer's own thread.
		service.mainActivity.runOnUiThread(new MainUpdateTask(service.mainActivity));
		if (service.remainingMinutes <= 0) {
			service.shutdownDevices();
		}
	}
}
