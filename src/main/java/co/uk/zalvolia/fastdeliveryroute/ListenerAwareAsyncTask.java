package co.uk.zalvolia.fastdeliveryroute;

import android.app.Activity;
import android.os.AsyncTask;

/*
 * #===============================================================
 * # L I S T E N E R A W A R E A S Y N C T A S K
 * #
 * # An AsyncTask whose listener can be detached and re-attached, e.g. when
 * # the Activity is recreated. A result delivered while no listener is
 * # registered is kept and handed over on the next register().
 * #===============================================================
 */

public abstract class ListenerAwareAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

  public static interface OnCompleteListener<Progress, Result> {
	public void onComplete(Result result);

	public void onProgress(Progress... values);
  }

  private OnCompleteListener<Progress, Result> _listener = null;

  private Result _result = null;

  /**
   * The listener is attached straight away, before the task can be executed.
   */
  public ListenerAwareAsyncTask(Activity activity,
								OnCompleteListener<Progress, Result> listener) {
	this();
	register(activity, listener);
  }

  @Override
  protected final void onPostExecute(Result result) {

	// Runs on the UI thread. With no listener the result is parked; a null result cannot be told
	// apart from none and is never delivered later.
	if (_listener != null) {
	  _listener.onComplete(result);
	} else {
	  this._result = result;
	}
  }

  @Override
  protected final void onProgressUpdate(Progress... values) {

	// Progress sent while no listener is attached is dropped, not buffered.
	if (_listener != null) {
	  _listener.onProgress(values);
	}
  }

  /**
   * Replaces any previous listener. A parked result is posted to the UI thread and cleared after
   * delivery, so it is handed over only once.
   */
  public void register(Activity activity, OnCompleteListener<Progress, Result> listener) {

	this._listener = listener;

	if (this._result != null) {
	  activity.runOnUiThread(new Runnable() {
		@Override
		public void run() {
		  _listener.onComplete(_result);
		  _result = null;
		}
	  });
	}
  }

  public void unregister() {
	this._listener = null;
  }

  /**
   * Private, so subclasses must use the constructor that takes an Activity and a listener.
   */
  private ListenerAwareAsyncTask() {
	super();
  }
}
