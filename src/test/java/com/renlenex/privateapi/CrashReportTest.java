/*
 * Registers ExceptionHandler for the application and calls the default handler with an
 * IllegalStateException attributed to the main looper's thread. It then checks the
 * ExceptionReportActivity intent that was started. That intent is used to build the report
 * activity, and the test waits for the report to reach the local server. The received body is
 * URL-decoded and searched for key=value pairs.
 */
package com.renlenex.privateapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.renlenex.camera2.activity.ExceptionReportActivity;
import com.renlenex.privateapi.exceptions.Constants;
import com.renlenex.privateapi.exceptions.ExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;

import standin.Host;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void anUncaughtExceptionStartsTheReportScreenWhichPostsTheReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer server = Host.server();
        // the handler is JVM-wide: install it afresh for this test's application
        Thread.setDefaultUncaughtExceptionHandler(null);
        ExceptionHandler.register(app, ExceptionReportActivity.class);

        // The handler is called directly instead of a real throw, so no thread dies.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), new IllegalStateException("boom"));

        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals(ExceptionReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("java.lang.IllegalStateException: boom", report.getStringExtra(Constants.EXCEPTION));
        assertEquals(app.getPackageName(), report.getStringExtra(Constants.APPLICATION_PACKAGE));
        // The exception is constructed in this class, so its stack trace names CrashReportTest.
        assertTrue(report.getStringExtra(Constants.APPLICATION_STACKTRACE).contains("CrashReportTest"));

        // The count before the activity starts is the index of the report it sends.
        int before = server.received("report").size();
        Robolectric.buildActivity(ExceptionReportActivity.class, report).setup();
        // Polls for up to 5 s (200 × 25 ms). If nothing arrives, get(before) below throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < 200 && server.received("report").size() == before; i++) {
            Thread.sleep(25);
        }
        String body = URLDecoder.decode(server.received("report").get(before), "UTF-8");
        assertTrue(body, body.contains("EXCEPTION=java.lang.IllegalStateException: boom"));
        // The package reported is the application's own, the same one that holds R.
        assertTrue(body, body.contains("APPLICATION_PACKAGE=com.palabs.camera"));
    }
}
