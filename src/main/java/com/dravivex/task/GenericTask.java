/*
 * Base for background jobs. Subclasses implement _doInBackground, and callers set a listener and
 * then call execute. The listener hears onPreExecute before the work and onPostExecute with its
 * TaskResult after, both on the UI thread.
 */
package com.dravivex.task;

import android.os.AsyncTask;

/**
 * An AsyncTask that runs {@link #_doInBackground} off the UI thread and hands its start and its
 * result to the {@link TaskListener} set on it.
 */
public abstract class GenericTask extends AsyncTask<TaskParams, Object, TaskResult> {

	/**
	 * Set it before execute, or the start callback is missed; with none, the task runs silently.
	 */
	private TaskListener mListener;

	protected abstract TaskResult _doInBackground(TaskParams... params);

	public void setListener(TaskListener listener) {
		mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		if (mListener != null) {
			mListener.onPreExecute(this);
		}
	}

	@Override
	protected TaskResult doInBackground(TaskParams... params) {
		return _doInBackground(params);
	}

	/**
	 * AsyncTask skips this for a cancelled task, so the listener of a cancelled task never
	 * receives a result.
	 */
	@Override
	protected void onPostExecute(TaskResult result) {
		if (mListener != null) {
			mListener.onPostExecute(this, result);
		}
	}
}
