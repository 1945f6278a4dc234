/*
 * Gives the exception report screen its upload address, read from the camera.server.report system
 * property with a built-in default, and an empty report prefix.
 */
package com.renlenex.camera2.activity;

import android.os.Bundle;

public class ExceptionReportActivity extends SimpleExceptionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final String getReportUrl() {
        return System.getProperty("camera.server.report", "http://reports.example/services/exception.php");
    }

    @Override
    public final String getReportPrefix() {
        return "";
    }

}
