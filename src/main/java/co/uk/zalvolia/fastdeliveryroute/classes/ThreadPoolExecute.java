package co.uk.zalvolia.fastdeliveryroute.classes;

import android.os.AsyncTask;

/**
 * Runs tasks on AsyncTask's shared thread pool, so several run at once.
 */
public final class ThreadPoolExecute {
	private ThreadPoolExecute() {}

	public static void executeTask(AsyncTask<String, ?, ?> task, String[] params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
