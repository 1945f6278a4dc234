/*
 * Declares the two HTTP calls of the export API. One is a form-encoded OAuth token request with
 * client credentials; the other is a multipart upload that passes the access token as a query
 * parameter and returns an UploadResponse.
 */
package com.renlenex.social.export.gif.service;

import com.renlenex.social.export.gif.model.Token;
import com.renlenex.social.export.gif.model.UploadResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface PhotosApiService {

    @FormUrlEncoded
    @POST("oauth2/token")
    Call<Token> getToken(
            @Field("client_id") String clientId,
            @Field("client_secret") String clientSecret,
            @Field("grant_type") String grantType,
            @Field("scope") String scope);


    /**
     * The part name embeds a filename in the Content-Disposition header, so the server receives
     * the body as a file named myFile.gif.
     */
    @Multipart
    @POST("files")
    Call<UploadResponse> uploadPhoto(
            @Part("file\"; filename=\"myFile.gif\" ") RequestBody file,
            @Query("token") String accessToken);
}
