package com.renlenex.social.export;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.renlenex.social.export.data.AppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import garteto.util.UiUtils;
import garteto.util.Logger;

/**
 * Exports the media file in a supported format to the user's prefered social networks.
 *
 * @see SocialNetwork
 * @see MediaFormat
 */
public final class ExportService {

    /**
     * true when the Facebook app is installed and its own share dialog is used
     */
    private boolean nativeFacebookShare;

    private static final String EXPORT_SERVICE_LOG_TAG = ExportService.class.getName();


    private static ExportService exportService = null;

    ExportCallback exportCallback;

    private Activity activity;

    public static boolean loggingEnabled;

    public static boolean forwardResult;



    /*
    ----------------------------------------------------------
                CODES FOR DIFFERENT ERRORS
     ---------------------------------------------------------
     */


    public static final String CLIENT_ID_META_DATA_KEY = "com.renlenex.social.export.api.clientId";
    public static final String CLIENT_SECRET_META_DATA_KEY = "com.renlenex.social.export.api.clientSecret";

    public static final int ERROR_FORMAT_NOT_SUPPORTED = 1;
    public static final int ERROR_INTERNET_ACCESS = 2;
    public static final int ERROR_FILE_NOT_FOUND = 3;
    public static final int ERROR_APP_NOT_FOUND = 4;
    public static final int LIB_EXPORT_DIALOG_DESCRIPTION = 5;

    private String retrofitApiClientID;
    private String retrofitApiClientSecret;
    CallbackManager callbackManager;

    /**
     * Reads the API keys from manifest meta-data and starts the Facebook SDK before any export can
     * run.
     */
    private ExportService(Activity activity) {
        this.activity = activity;
        getRetrofitApiKeys(CLIENT_ID_META_DATA_KEY, CLIENT_SECRET_META_DATA_KEY);
        FacebookSdk.sdkInitialize(activity);
    }

    /**
     * Creates the export service instance and calls the constructor of exportService.
     *
     * @param activity Activity that starts the share intents and dialogs and shows the toasts.
     */
    public static ExportService getInstance(Activity activity) {
        // Each call builds a new service, reads meta-data again and replaces the stored instance.
        // processActivityResult must go to the same instance that ran the Facebook export, since
        // callbackManager belongs to it.
        exportService = new ExportService(activity);

        return exportService;
    }

    /**
     * Exports the individual file to system, application or social-network.
     *
     * @param filePath selected path of the file to export gif, video, or a photo.
     * @param network  Which social network to export to.
     */
    public final void exportFile(String filePath, SocialNetwork network, MediaFormat mediaFormat, String description, ExportCallback exportCallback) {
        // Set first because every error and success path below reports through it.
        this.exportCallback = exportCallback;
        if (filePath == null || !new File(filePath).exists()) {// if file path doesn't exist
            showToastAndOnErrorCallback(ERROR_FILE_NOT_FOUND);

        } else if (!haveNetworkConnection()) {//internet unavailable
            showToastAndOnErrorCallback(ERROR_INTERNET_ACCESS);

        } else if (SocialNetwork.MORE == network) {//native system export

            launchNativeApps(description, mediaFormat, filePath);

        } else if (SocialNetwork.FACEBOOK == network) {
            exportWithFacebook(filePath, mediaFormat, description);


        } else if (!isAppInstalled(network)) {//if checked app is not installed
            showToastAndOnErrorCallback(ERROR_APP_NOT_FOUND);

        } else if (!checkSupportedMimeType(getSupportedMimeTypes(network), mediaFormat)) {//if format is not supported
            showToastAndOnErrorCallback(ERROR_FORMAT_NOT_SUPPORTED);

        } else {
            androidNativeExportTo(network, filePath, mediaFormat, description);
        }
    }

    /**
     * @param code represents the error.
     *             Shows a Toast and calls the onError callback method with the error code and error message.
     */
    private void showToastAndOnErrorCallback(int code) {
        UiUtils.makeToast(getMessage(code), activity, Toast.LENGTH_SHORT).show();
        exportCallback.onError(code, getMessage(code));
    }

    /**
     * Sends the file to the network's own app with ACTION_SEND.
     *
     * @param filePath selected path of the file to export gif, video, or a photo.
     * @param network  Which social network to export to.
     */
    private void androidNativeExportTo(SocialNetwork network, String filePath, MediaFormat mediaFormat, String description) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, description);
        shareIntent.setType(mediaFormat.getMimeType());

        Uri uri = getContentUri(filePath);
        // The check runs before setPackage, so it asks whether any app handles the type, not
        // whether the target package does. If nothing resolves, no activity starts and no callback
        // fires.
        if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setPackage(network.getPackageName());

            activity.startActivity(shareIntent);
            // Success here means the activity was started, not that the post was published.
            exportCallback.onSuccess();

        }
    }

    private void exportWithFacebook(String filePath, MediaFormat mediaFormat, String description) {
        // A new manager for each Facebook export. FacebookService casts it to CallbackManagerImpl.
        callbackManager = new CallbackManagerImpl();
        FacebookService facebookService = new FacebookService(activity, callbackManager, filePath, description, exportCallback);
        // Tells the host to pass onActivityResult to processActivityResult until that call clears
        // it.
        forwardResult = true;

        if (isAppInstalled(SocialNetwork.FACEBOOK)) {
            // This flag is never set back to false, so later exports on this instance keep the
            // native path.
            nativeFacebookShare = true;
        }

        switch (mediaFormat) {
            case VIDEO:
            case WEBM:
                facebookService.shareVideo(nativeFacebookShare);
                break;

            case GIF:
                // Credentials must be in place before shareGif may request a token with them.
                facebookService.setRetrofitApiValues(retrofitApiClientID, retrofitApiClientSecret);
                facebookService.shareGif(nativeFacebookShare);
                break;

            case IMAGE:
                facebookService.shareImage(nativeFacebookShare);
                break;

            default:
                showToastAndOnErrorCallback(ERROR_FORMAT_NOT_SUPPORTED);
        }


    }


    //forwards activity results to the Facebook callbackManager
    public final void processActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        // Cleared even when no manager exists.
        forwardResult = false;
    }

    /**
     * A content Uri for the file from the app's FileProvider, which the receiving app may read
     * once the intent carries FLAG_GRANT_READ_URI_PERMISSION.
     */
    private Uri getContentUri(String filePath) {
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(filePath));
    }

    //helper function to launch the native dialog for export
    private void launchNativeApps(String description, MediaFormat mediaFormat, String filePath) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.putExtra(Intent.EXTRA_TEXT, description);

        shareIntent.setType(mediaFormat.getMimeType());
        Uri uri = getContentUri(filePath);

        if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser lets the user pick any app that handles the type. Its title comes from
            // LIB_EXPORT_DIALOG_DESCRIPTION.
            activity.startActivity(Intent.createChooser(shareIntent, getMessage(LIB_EXPORT_DIALOG_DESCRIPTION)));
            exportCallback.onSuccess();
        }
    }

    /**
     * Returns null for a code with no case.
     */
    private String getMessage(int code) {
        String str = null;
        switch (code) {
            case ERROR_FORMAT_NOT_SUPPORTED:
                str = activity.getString(R.string.lib_export_format_not_supported_error);
                break;
            case ERROR_APP_NOT_FOUND:
                str = activity.getString(R.string.lib_export_app_not_found_error);
                break;
            case ERROR_FILE_NOT_FOUND:
                str = activity.getString(R.string.lib_export_file_not_found_error);
                break;
            case LIB_EXPORT_DIALOG_DESCRIPTION:
                str = activity.getString(R.string.lib_export_native_dialog_description);
                break;
            case ERROR_INTERNET_ACCESS:
                str = activity.getString(R.string.lib_export_internet_access_error);
                break;
        }

        return str;
    }

    /*
       Returns a boolean value, which states whether the selected app is installed or not.

       @param socialNetwork  Which social network to export to.
   */
    private boolean isAppInstalled(SocialNetwork socialNetwork) {
        boolean installed = true;
        PackageManager pm = activity.getPackageManager();
        try {
            // NameNotFoundException is the only signal that the package is absent.
            pm.getPackageInfo(socialNetwork.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /*
    Returns a List of packages supporting some specific mime type.

    @param mediaFormat  Mime type for seeking intents.
 */
    private List<String> getPackagesFrom(MediaFormat mediaFormat) {
        List<String> list = new ArrayList<>();
        PackageManager pm = activity.getPackageManager();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(mediaFormat.getMimeType());

        // With flags 0 all matching activities come back, so one package can appear several times.
        List<ResolveInfo> resInfos = pm.queryIntentActivities(shareIntent, 0);
        for (int i = 0; i < resInfos.size(); i++)
            list.add(resInfos.get(i).activityInfo.packageName);

        return list;
    }

    private void getRetrofitApiKeys(String clientIdMetaDataKey, String clientSecretMetaDataKey) {
        ApplicationInfo ai;
        try {
            // A NullPointerException here means the app has no meta-data bundle. Both keys then
            // fall back to null.
            ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            retrofitApiClientID = bundle.getString(clientIdMetaDataKey);
            retrofitApiClientSecret = bundle.getString(clientSecretMetaDataKey);


        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            retrofitApiClientID = null;
            retrofitApiClientSecret = null;
            if (loggingEnabled) {
                Logger.logDebugTagged(EXPORT_SERVICE_LOG_TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
            }
        }


    }

    /**
     * Returns a list of supported mime types for the requesting social network app */

    public final List<MediaFormat> getSupportedMimeTypes(SocialNetwork socialNetwork) {
        AppInfo appInfo = new AppInfo();
        appInfo.setPackageName(socialNetwork.getPackageName());
        List<MediaFormat> supportedTypes = null;

        if (isAppInstalled(socialNetwork)) {
            // Instagram gets IMAGE and VIDEO without a query.
            if (SocialNetwork.INSTAGRAM == socialNetwork) {
                appInfo.addSupportedMimeType(MediaFormat.IMAGE);
                appInfo.addSupportedMimeType(MediaFormat.VIDEO);
            } else {

                //adding to the supported list if the socialNetwork supports that format.

                if (getPackagesFrom(MediaFormat.IMAGE).contains(appInfo.getPackageName())) {
                    appInfo.addSupportedMimeType(MediaFormat.IMAGE);
                }
                if (getPackagesFrom(MediaFormat.VIDEO).contains(appInfo.getPackageName())) {
                    appInfo.addSupportedMimeType(MediaFormat.VIDEO);
                }
                if (getPackagesFrom(MediaFormat.GIF).contains(appInfo.getPackageName())) {
                    appInfo.addSupportedMimeType(MediaFormat.GIF);
                }

            }
            supportedTypes = appInfo.getMimeTypes();
        }
        return supportedTypes;
    }

    /*
        Returns whether the given media format is one of the supported types

        @param supportedTypes  List of supported mime types for a specific social network

        @param mediaFormat  Media format to look for
     */
    public final boolean checkSupportedMimeType(List<MediaFormat> supportedTypes, MediaFormat mediaFormat) {
        // Enum identity comparison. A null list throws, which exportFile avoids through the
        // install check.
        boolean supported = false;
        for (int i = 0; i < supportedTypes.size(); i++) {
            if (supportedTypes.get(i) == mediaFormat) {
                supported = true;
                break;
            }
        }
        return supported;
    }

    public final List<SocialNetwork> getSupportedSocialNetworks(MediaFormat format) {
        List<SocialNetwork> socialNetworks = new ArrayList<>();

        if (format.getMimeType() == null) {
            return null;

        } else {
            PackageManager pm = activity.getPackageManager();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(format.getMimeType());

            List<ResolveInfo> resInfos = pm.queryIntentActivities(shareIntent, 0);

            // Facebook is always listed first, whether or not any activity resolves, matching
            // exportFile's special handling.
            socialNetworks.add(SocialNetwork.FACEBOOK);

            for (int i = 0; i < resInfos.size(); i++) {
                String packageName = resInfos.get(i).activityInfo.packageName;

                for (SocialNetwork network : SocialNetwork.values()) {
                    // A network is added once, however many activities of its package match.
                    if (network.getPackageName().equals(packageName) && !socialNetworks.contains(network)) {

                        socialNetworks.add(network);
                    }
                }

            }
            return socialNetworks;
        }
    }

    private boolean haveNetworkConnection() {
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only Wi-Fi and mobile are checked, and "connected" is taken as it is reported, without
        // testing a request.
        NetworkInfo wifiNetwork = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetwork = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        return (wifiNetwork != null && wifiNetwork.isConnected()) || (mobileNetwork != null && mobileNetwork.isConnected());
    }

    public final void setLoggingEnabled(boolean loggingEnabled) {
        ExportService.loggingEnabled = loggingEnabled;
    }
}
