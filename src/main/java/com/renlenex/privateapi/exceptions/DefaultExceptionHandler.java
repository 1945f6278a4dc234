/*
 * Turns an uncaught exception into a crash-report screen. It puts the stack trace, app version, OS
 * release, device model and thread name into intent extras and starts the given activity class in
 * a new task. It then passes the exception on to whatever default handler was set when this object
 * was built. The hand-off sits in a finally block, so it still runs if reading the package info or
 * starting the activity throws.
 */
package com.renlenex.privateapi.exceptions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * On an uncaught exception, starts the crash report activity with the crash details, then hands
 * the exception on to the handler that was installed before.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * The application context outlives any activity, so the handler never holds an activity for
     * the rest of the process.
     */
    private final Context context;
    private final Class<? extends ExceptionActivityWrapper> crashActivityClass;
    /**
     * Null when no default handler existed at construction; in that case nothing is forwarded.
     */
    private final Thread.UncaughtExceptionHandler previousHandler;

    public DefaultExceptionHandler(Context context, Class<? extends ExceptionActivityWrapper> crashActivityClass) {
        this.context = context.getApplicationContext();
        this.crashActivityClass = crashActivityClass;
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            StringWriter stackTrace = new StringWriter();
            // Prints the whole trace, including causes, into an in-memory string.
            throwable.printStackTrace(new PrintWriter(stackTrace));
            String version;
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // A missing package gives an empty version rather than aborting the report.
                version = "";
            }
            // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TASK
            // removes the crashed task's activities so the report stands alone.
            Intent intent = new Intent(context, crashActivityClass)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .putExtra(Constants.ANDROID_VERSION, Build.VERSION.RELEASE)
                    .putExtra(Constants.APPLICATION_PACKAGE, context.getPackageName())
                    .putExtra(Constants.APPLICATION_VERSION, version)
                    .putExtra(Constants.PHONE_MODEL, Build.MODEL)
                    .putExtra(Constants.EXCEPTION, throwable.toString())
                    .putExtra(Constants.APPLICATION_STACKTRACE, stackTrace.toString())
                    .putExtra(Constants.ADDITIONAL_DATA, "thread: " + thread.getName())
                    .putExtra(Constants.SECURITY_TOKEN, Constants.SECURITY_TOKEN_PARAM);
            context.startActivity(intent);
        } finally {
            // Runs even if the report failed, so normal crash handling is never skipped.
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        }
    }
}
