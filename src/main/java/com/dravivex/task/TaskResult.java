/*
 * Outcome that _doInBackground returns and that GenericTask passes to its listener's
 * onPostExecute.
 */
package com.dravivex.task;

/**
 * How a {@link GenericTask} ended.
 */
public enum TaskResult {
	OK, FAILED, NETWORK_ERROR, IO_ERROR, AUTH_ERROR, NO_DATA, OVERTOP
}
