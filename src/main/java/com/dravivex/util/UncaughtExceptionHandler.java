/*
 * Reports uncaught exceptions: it prints the stack trace, uploads it when the preference allows,
 * then passes the crash to the handler that was installed earlier, or kills the process when there
 * is none.
 */
package com.dravivex.util;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.Preferences;

import java.io.PrintWriter;
import java.io.StringWriter;

public class UncaughtExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler {
	
	private final Context myContext;
	private StringWriter stackTrace;
	private final java.lang.Thread.UncaughtExceptionHandler defaultHandler;

	public UncaughtExceptionHandler(Context context) {
		myContext = context;
		// A handler is installed by each screen; chaining to an earlier one of these would report
		// a crash once per screen, so the platform's handler that it holds is taken instead.
		java.lang.Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		defaultHandler = current instanceof UncaughtExceptionHandler
				? ((UncaughtExceptionHandler) current).defaultHandler : current;
	}

	/**
	 * The trace is built first so it can go to the log and to the upload thread.
	 */
	public void uncaughtException(Thread thread, Throwable exception) {
		stackTrace = new StringWriter();
		exception.printStackTrace(new PrintWriter(stackTrace));				
		System.err.println("[MMQ]-|" + stackTrace);
		if(Preferences.isSubmitErrorLog()){
			Thread uploader = new Thread(new Runnable() {
				public void run() {
					try {
						HttpRequestHelper.getInstance(myContext).uploadErrorReport(stackTrace.toString());
					} catch (Exception e) {
						e.printStackTrace();						
					}
				}
			});
			uploader.start();
			// The crashing thread waits for the upload attempt to finish, so the process is not
			// ended while the report is still being sent.
			try {
				uploader.join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag and goes on to hand the crash over.
				Thread.currentThread().interrupt();
			}
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, exception);
		} else {
			// With no earlier handler, killing the process stops the app from continuing in a
			// broken state.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
}
