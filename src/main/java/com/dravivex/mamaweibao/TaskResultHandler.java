/*
 * Turns a finished task's result into user feedback. Only a network error shows a long toast with
 * the no-network text.
 */
package com.dravivex.mamaweibao;

import android.content.Context;
import android.widget.Toast;

import com.dravivex.task.TaskResult;

public class TaskResultHandler {

	public static void handerMessage(Context c, TaskResult task)
	{
		switch(task)
		{
		case NETWORK_ERROR:
			showMessage(c,c.getString(R.string.no_network_label));
			break;
		default:
			break;
		}
	}
	
	private static void showMessage(Context c,String msg)
	{
		Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
	}
}
