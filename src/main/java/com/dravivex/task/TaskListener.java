/*
 * Listener contract for GenericTask: a name plus start and end callbacks, each given the task it
 * concerns.
 */
package com.dravivex.task;

/**
 * Receives the start and the result of a {@link GenericTask} on the UI thread.
 */
public interface TaskListener {
	String getName();

	void onPreExecute(GenericTask task);

	void onPostExecute(GenericTask task, TaskResult result);
}
