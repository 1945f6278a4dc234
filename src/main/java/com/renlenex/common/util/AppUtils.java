package com.renlenex.common.util;

import android.content.Context;

import java.util.Locale;

public final class AppUtils {

    private AppUtils() {
    }

    /**
     * The country the analytics are reported under: the ISO code of the configured locale.
     */
    public static String getCountryCode(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale.getCountry().toLowerCase(Locale.US);
    }
}
