/*
 * Builds one shared Retrofit client for the photo export API and hands out its PhotosApiService.
 * The first getInstance call reads the title prefix from the app's manifest meta-data. It then
 * builds an OkHttp client whose interceptor adds that prefix as a header and logs request timing,
 * and creates the service on top of it. Later calls return the same instance, so the prefix and
 * base URL stay fixed for the life of the process.
 */
package com.renlenex.social.export.gif;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.renlenex.social.export.ExportService;
import com.renlenex.social.export.gif.service.PhotosApiService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import garteto.util.Logger;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.Retrofit;

public class RestClient {

    /**
     * Default server address; when the system property "camera.server.export" is set at build
     * time, its value is used instead.
     */
    public static final String BASE_URL = "https://api.photoexport.example/";

    public static final String TITLE_PREFIX_META_DATA_KEY = "com.renlenex.social.export.api.titlePrefix";

    private final String REST_CLIENT_LOG_TAG = RestClient.class.getName();

    private PhotosApiService photosApiService;

    private static RestClient THIS_INSTANCE = null;

    private Context context;

    /**
     * Read once in the constructor and then by every intercepted request; null when the manifest
     * has no such entry or the meta-data can't be loaded.
     */
    private final String titlePrefix;


    private RestClient(Activity activity) {
        // The application context is kept rather than the activity, so the long-lived singleton
        // does not hold on to a destroyed activity.
        this.context = activity.getApplicationContext();
        // The context must be assigned before this call, since the lookup reads the package
        // manager through it.
        titlePrefix =  getRetrofitApiTitlePrefix();
        // Protocols offered during connection negotiation; OkHttp picks one of these per
        // connection.
        List<Protocol> protocols = new ArrayList<>();
        protocols.add(Protocol.HTTP_1_1);
        protocols.add(Protocol.HTTP_2);
        protocols.add(Protocol.SPDY_3);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new LoggingInterceptor())
                .protocols(protocols)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("camera.server.export", BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();

        // Retrofit generates the service from the interface annotations, and every call goes
        // through the client above and its interceptor.
        this.photosApiService = retrofit.create(PhotosApiService.class);

    }

    public PhotosApiService getPhotosApiService() {
        return photosApiService;
    }

    /**
     * The client is created once, on first call, and keeps that call's application context; an
     * activity passed on a later call is ignored.
     */
    public static RestClient getInstance(Activity activity){
        if (THIS_INSTANCE == null){
            THIS_INSTANCE = new RestClient(activity);
        }
        return THIS_INSTANCE;
    }

    /**
     * Returns null instead of failing when the package is not found or the app has no meta-data
     * bundle (a null metaData raises the NullPointerException caught below). The failure is logged
     * only when export logging is on.
     */
    private String getRetrofitApiTitlePrefix()  {
        String titlePrefix = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            titlePrefix = aBundle.getString(TITLE_PREFIX_META_DATA_KEY);
        } catch (final PackageManager.NameNotFoundException | NullPointerException e) {
            if (ExportService.loggingEnabled) {
                Logger.logDebugTagged(REST_CLIENT_LOG_TAG, "Failed to load meta-data " + e.getMessage());
            }
        }
        return titlePrefix;
    }

    class LoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {

            // Every request carries the manifest title prefix, if there is one, as the "app" header.
            Request.Builder builder = chain.request().newBuilder();
            if (titlePrefix != null) {
                builder.addHeader("app", titlePrefix);
            }
            Request request = builder.build();

            // The timing wraps only chain.proceed, so the logged duration covers the network
            // exchange, not the header building above.
            long t1 = System.nanoTime();
            Response response = chain.proceed(request);
            long t2 = System.nanoTime();

            if (ExportService.loggingEnabled) {
                // Query parameters are left out of the log as they may carry the access token
                Logger.logDebugTagged(REST_CLIENT_LOG_TAG, String.format("Sending request %s on %s%n%s",
                        request.url().newBuilder().query(null).build(), chain.connection(), request.headers()));
                Logger.logDebugTagged(REST_CLIENT_LOG_TAG, String.format("Received response for %s in %.1fms%n%s",
                        response.request().url().newBuilder().query(null).build(), (t2 - t1) / 1e6d, response.headers()));
            }

            return response;
        }
    }

}
