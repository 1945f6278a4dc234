/*
 * Carries out one Facebook share for ExportService. Images and videos are shared from the local
 * file, while a GIF is first uploaded through a REST client and then shared as a link to the
 * returned URL. Each share either opens the Facebook share dialog (nativeShare, which
 * ExportService sets when the Facebook app is installed) or logs in with publish permission and
 * posts through ShareApi. Dialog and login results reach this class through the CallbackManager,
 * which the host feeds via ExportService.processActivityResult, and outcomes are reported on
 * exportCallback. The GIF upload token is cached in SharedPreferences across exports.
 */
package com.renlenex.social.export;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FacebookDialog;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.renlenex.social.export.gif.RestClient;
import com.renlenex.social.export.gif.model.Token;
import com.renlenex.social.export.gif.model.UploadResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles one Facebook export: filePath is the local file, and results go to exportCallback.
 */
class FacebookService {
    /**
     * Serves both as the SharedPreferences file name and as the key inside it that holds the
     * cached upload access token.
     */
    public static final String PREFERENCE_KEY = "com.renlenex.exportLib.export.pref";
    private CallbackManager callbackManager;
    private String description;
    private String filePath;
    private Activity activity;
    private ExportCallback exportCallback;
    private SharedPreferences sharedPreference = null;
    /**
     * Client credentials for the token request; they stay null until setRetrofitApiValues runs.
     */
    private String clientId;
    private String clientSecret;
    /**
     * Facebook permission requested before posting through ShareApi when the share dialog is not
     * used.
     */
    public static final String FACEBOOK_API_PUBLISH_ACTIONS_PERMISSION_KEY = "publish_actions";

    /**
     * Fixed values sent with the token request (grant type and scope), plus the media type given
     * to the upload body.
     */
    public static final String RETROFIT_API_GRANT_TYPE_KEY = "client_credentials";
    public static final String RETROFIT_API_SCOPE_KEY = "client-basic";
    public static final String RETROFIT_API_MULTIPART_FORM_KEY = "multipart/form-data";

    /**
     * Error codes passed to exportCallback.onError; they continue after ExportService's codes 1 to
     * 5.
     */
    public static final int ERROR_RETROFIT_API = 7;
    public static final int ERROR_FACEBOOK_API = 6;

    public FacebookService(Activity activity, CallbackManager callbackManager, String filePath, String description, ExportCallback exportCallback) {
        this.filePath = filePath;
        this.callbackManager = callbackManager;
        this.activity = activity;
        this.description = description;
        // The preferences file is the same for every instance, so a token cached during one export
        // is reused by the next.
        sharedPreference = activity.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        this.exportCallback = exportCallback;
    }

    public void shareGif(boolean nativeShare) {
        // With no cached token, one is fetched with the client credentials and stored, and then
        // the upload starts; with a cached token, the upload starts at once.
        if (sharedPreference.getString(PREFERENCE_KEY, null) == null) {
            RestClient.getInstance(activity)
                    .getPhotosApiService()
                    .getToken(clientId, clientSecret, RETROFIT_API_GRANT_TYPE_KEY, RETROFIT_API_SCOPE_KEY)
                    .enqueue(new Callback<Token>() {
                                 @Override
                                 public void onResponse(Call<Token> call, Response<Token> response) {
                                     try {
                                         // body() is null for an unsuccessful response, so
                                         // getAccessToken throws here and the catch reports
                                         // ERROR_RETROFIT_API instead of storing a token.
                                         sharedPreference.edit().putString(PREFERENCE_KEY, response.body().getAccessToken()).apply();
                                         uploadFileToRenlenex(nativeShare);
                                     } catch (Exception e) {
                                         e.printStackTrace();
                                         exportCallback.onError(ERROR_RETROFIT_API, e.getMessage());
                                     }
                                 }

                                 @Override
                                 public void onFailure(Call<Token> call, Throwable t) {
                                     exportCallback.onError(ERROR_RETROFIT_API, t.getMessage());
                                 }
                             }
                    );
        } else {
            uploadFileToRenlenex(nativeShare);
        }

    }

    private void uploadFileToRenlenex(boolean nativeShare) {
        File file = new File(filePath);
        // The whole file is sent as the request body, labelled multipart/form-data, together with
        // the cached token.
        RequestBody requestBody = RequestBody.create(MediaType.parse(RETROFIT_API_MULTIPART_FORM_KEY), file);
        RestClient.getInstance(activity).getPhotosApiService()
                .uploadPhoto(requestBody, sharedPreference.getString(PREFERENCE_KEY, null))
                .enqueue(new Callback<UploadResponse>() {
                             @Override
                             public void onResponse(Call<UploadResponse> call, Response<UploadResponse> response) {
                                 if (!response.isSuccessful()) {
                                     // A rejected cached token is dropped, so the next export fetches a new one.
                                     sharedPreference.edit().remove(PREFERENCE_KEY).apply();
                                     // response.message() is the HTTP reason phrase of the
                                     // rejected call.
                                     exportCallback.onError(ERROR_RETROFIT_API, response.message());
                                     return;
                                 }

                                 // The uploaded file's remote URL is what gets shared, not the
                                 // local file.
                                 Uri uri = Uri.parse(response.body().getUrl());

                                 shareGifFromURL(uri, nativeShare);
                             }

                             @Override
                             public void onFailure(Call<UploadResponse> call, Throwable t) {
                                 exportCallback.onError(ERROR_RETROFIT_API, t.getMessage());
                             }
                         }
                );
    }

    private void shareGifFromURL(Uri uri, boolean nativeShare) {
        // The dialog branch needs no login; its result is wired up right after the dialog is
        // shown.
        if (nativeShare) {
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
            builder.setContentDescription(description);
            builder.setContentUrl(uri);
            ShareLinkContent linkContent = builder.build();
            ShareDialog.show(activity, linkContent);
            registerShareDialogCallback();

        } else {
            List<String> permissions = new ArrayList<>();
            permissions.add(FACEBOOK_API_PUBLISH_ACTIONS_PERMISSION_KEY);
            // Login runs asynchronously, and its result reaches the callback registered next only
            // when the host passes the activity result on to callbackManager.
            LoginManager.getInstance().logInWithPublishPermissions(activity, permissions);
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {

                    ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
                    builder.setContentDescription(description);
                    builder.setContentUrl(uri);

                    // Posts the link directly, without a dialog, once login with publish
                    // permission succeeds; the outcome goes through shareResultCallback.
                    ShareApi.share(builder.build(), shareResultCallback());

                }

                @Override
                public void onCancel() {

                    exportCallback.onCancel();
                }

                @Override
                public void onError(FacebookException error) {
                    error.printStackTrace();
                    exportCallback.onError(ERROR_FACEBOOK_API, error.getMessage());
                }
            });
        }
    }

    public void shareVideo(boolean nativeShare) {
        Uri videoFileUri = Uri.fromFile(new File(filePath));
        if (nativeShare) {
            ShareVideo.Builder builder = new ShareVideo.Builder().setLocalUrl(videoFileUri);
            ShareVideo shareVideo = builder.build();
            ShareVideoContent videoContent = new ShareVideoContent.Builder().setVideo(shareVideo).build();
            ShareDialog.show(activity, videoContent);
            registerShareDialogCallback();

        } else {
            LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList(FACEBOOK_API_PUBLISH_ACTIONS_PERMISSION_KEY));
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    ShareVideo.Builder builder = new ShareVideo.Builder().setLocalUrl(videoFileUri);
                    ShareVideo shareVideo = builder.build();
                    ShareVideoContent videoContent = new ShareVideoContent.Builder().setVideo(shareVideo)
                            .setContentDescription(description)
                            .build();

                    ShareApi.share(videoContent, shareResultCallback());

                }

                @Override
                public void onCancel() {
                    exportCallback.onCancel();
                }

                @Override
                public void onError(FacebookException error) {
                    // Reports error.toString(), so the message includes the exception class, while
                    // the image and GIF paths pass getMessage().
                    exportCallback.onError(ERROR_FACEBOOK_API, error.toString());

                }
            });

        }
    }

    public void shareImage(boolean nativeShare) {

        // Same two branches as shareVideo, but here the description becomes the photo caption in
        // both, while the video dialog branch sends no description.
        Uri uri = Uri.fromFile(new File(filePath));


        if (nativeShare) {
            SharePhoto.Builder builder = new SharePhoto.Builder();
            builder.setImageUrl(uri);
            builder.setCaption(description);
            SharePhoto photo = builder.build();

            SharePhotoContent content = new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .build();
            ShareDialog.show(activity, content);
            registerShareDialogCallback();
        } else {
            LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList(FACEBOOK_API_PUBLISH_ACTIONS_PERMISSION_KEY));
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    SharePhoto.Builder builder = new SharePhoto.Builder();
                    builder.setImageUrl(uri);
                    builder.setCaption(description);
                    SharePhoto photo = builder.build();
                    SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
                    ShareApi.share(content, shareResultCallback());

                }

                @Override
                public void onCancel() {
                    exportCallback.onCancel();
                }

                @Override
                public void onError(FacebookException error) {
                    exportCallback.onError(ERROR_FACEBOOK_API, error.getMessage());
                }
            });
        }
    }

    /**
     * Hands the result of the native share dialog to exportCallback; the host forwards it through
     * ExportService.processActivityResult.
     */
    private void registerShareDialogCallback() {
        // A fresh ShareDialog used only to attach the result callback to the shared
        // callbackManager.
        FacebookDialog<ShareContent, Sharer.Result> shareDialog = new ShareDialog(activity);

        // registerCallbackImpl needs the concrete CallbackManagerImpl;
        // ExportService.exportWithFacebook creates one, and any other manager type is rejected
        // here.
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, " +
                    "please use the provided Factory.");
        }
        shareDialog.registerCallbackImpl((CallbackManagerImpl) callbackManager, shareResultCallback());
    }

    /**
     * Passes a share's result, from the dialog or from ShareApi, on to exportCallback.
     */
    private FacebookCallback<Sharer.Result> shareResultCallback() {
        // Each call builds a new callback; success, cancel and error map directly onto
        // exportCallback, with errors tagged ERROR_FACEBOOK_API.
        return new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                exportCallback.onSuccess();
            }

            @Override
            public void onCancel() {
                exportCallback.onCancel();
            }

            @Override
            public void onError(FacebookException error) {
                exportCallback.onError(ERROR_FACEBOOK_API, error.getMessage());
            }
        };
    }

    /**
     * Must be called before shareGif, because the token request reads clientId and clientSecret;
     * ExportService calls it only for GIF exports.
     */
    public void setRetrofitApiValues(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }
}
