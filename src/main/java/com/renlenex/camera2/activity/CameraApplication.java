/*
 * Extends the base startup by registering ExceptionReportActivity with the exception handler once
 * the base setup has run.
 */
package com.renlenex.camera2.activity;

import com.renlenex.camera2.PABaseApplication;
import com.renlenex.privateapi.exceptions.ExceptionHandler;

public class CameraApplication extends PABaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        ExceptionHandler.register(this, ExceptionReportActivity.class);
    }

}
