/*
 * Installs a DefaultExceptionHandler, built from the given context and crash activity class, as
 * the process-wide handler for uncaught exceptions.
 */
package com.renlenex.privateapi.exceptions;

import android.content.Context;
import android.util.Log;

public class ExceptionHandler {
	
	public static final String TAG = ExceptionHandler.class.getName();
	
	public static boolean register(Context ctx, Class<? extends ExceptionActivityWrapper> crashActivityClass) {
        Log.i(TAG, "Registering default exceptions handler");

        // The instanceof check makes repeat calls return false and keep the handler already
        // installed.
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();

        // Already installed, nothing to do
        if (currentHandler instanceof DefaultExceptionHandler) {
            return false;
        }

        DefaultExceptionHandler handler = new DefaultExceptionHandler(ctx, crashActivityClass);
        // Any other default handler set earlier is replaced, and no reference to it is kept here.
        Thread.setDefaultUncaughtExceptionHandler(handler);

        return true;
    }
}
