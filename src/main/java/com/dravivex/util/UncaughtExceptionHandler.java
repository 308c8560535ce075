package com.dravivex.util;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.Preferences;

import java.io.PrintWriter;
import java.io.StringWriter;

public class UncaughtExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler {
	
	private final Context myContext;
	private StringWriter stackTrace;

	public UncaughtExceptionHandler(Context context) {
		myContext = context;
	}

	/**
	 * Prints the stack trace with a [MMQ] tag. If the preference allows it, the trace is also
	 * uploaded on a new thread.
	 */
	public void uncaughtException(Thread thread, Throwable exception) {
		stackTrace = new StringWriter();
		exception.printStackTrace(new PrintWriter(stackTrace));				
		System.err.println("[MMQ]-|" + stackTrace);
		if(Preferences.isSubmitErrorLog()){
			// The upload runs on its own thread, and exceptions thrown during the upload are only
			// printed.
			new Thread(new Runnable() {
				public void run() {
					try {
						HttpRequestHelper.getInstance(myContext).uploadErrorReport(stackTrace.toString());
					} catch (Exception e) {
						e.printStackTrace();						
					}
				}
			}).start();
		}
	}
	
}
