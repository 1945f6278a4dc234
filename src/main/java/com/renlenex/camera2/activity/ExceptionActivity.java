/*
 * Subclasses supply the report address and a body prefix. onCreate shows the exception text from
 * the launching intent. Only on a fresh start, not after a restore, it builds a form-encoded body
 * from the intent extras and posts it once through AsyncNet. The listener ignores every outcome,
 * so a failed report is neither retried nor shown.
 */
package com.renlenex.camera2.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.renlenex.analytics.networking.AsyncNet;
import com.renlenex.analytics.networking.IAsyncNetTaskListener;
import com.renlenex.analytics.networking.Request;
import com.renlenex.analytics.networking.parsers.StringParser;
import com.renlenex.privateapi.exceptions.Constants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Shown after a crash: tells the user the app stopped and posts the crash details, form encoded and
 * with {@link #getReportPrefix()} in front, to {@link #getReportUrl()}.
 */
public abstract class ExceptionActivity extends Activity {
    /**
     * This order sets the order of the fields in the body. Every key is sent, even when its extra
     * is missing, and then with an empty value.
     */
    private static final String[] REPORT_KEYS = {Constants.ANDROID_VERSION, Constants.APPLICATION_PACKAGE,
            Constants.APPLICATION_VERSION, Constants.PHONE_MODEL, Constants.EXCEPTION,
            Constants.APPLICATION_STACKTRACE, Constants.ADDITIONAL_DATA, Constants.SECURITY_TOKEN};

    public abstract String getReportUrl();

    public abstract String getReportPrefix();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setText("Sorry, the app has stopped. A report is being sent.\n\n"
                + getIntent().getStringExtra(Constants.EXCEPTION));
        setContentView(message);
        // savedInstanceState is non-null after a recreation such as a rotation, so the report is
        // not posted twice.
        if (savedInstanceState == null) {
            sendReport();
        }
    }

    private void sendReport() {
        StringBuilder report = new StringBuilder(getReportPrefix());
        try {
            for (String key : REPORT_KEYS) {
                String value = getIntent().getStringExtra(key);
                // A '&' goes before every field but the first: the builder is longer than the
                // prefix only once a field has been added. For example, prefix "p" with two fields
                // gives "pK1=v1&K2=v2".
                if (report.length() > getReportPrefix().length()) {
                    report.append('&');
                }
                // Values are URL-encoded as UTF-8; keys are appended as they are.
                report.append(key).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Java requires UTF-8 support, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        Request<String> request = new Request<>(getReportUrl(), StringParser.instance(), "POST");
        request.addBody(report.toString());
        AsyncNet.instance().addRequest(request, new IAsyncNetTaskListener<String>() {
            @Override
            public void onSuccess(String result, Request<String> request) {
            }

            @Override
            public void onFailure(Exception exception, Request<String> request) {
            }

            @Override
            public void onCancelRequest(String result, Request<String> request) {
            }

            @Override
            public void onProgressUpdate(Integer... values) {
            }
        });
    }
}
