/*
 * Lets a listener override only the callbacks it needs, though every subclass must still supply
 * getName.
 */
package com.dravivex.task;

/**
 * A {@link TaskListener} whose callbacks do nothing until overridden.
 */
public abstract class TaskAdapter implements TaskListener {

	public abstract String getName();

	public void onPreExecute(GenericTask task) {
	}

	public void onPostExecute(GenericTask task, TaskResult result) {
	}
}
