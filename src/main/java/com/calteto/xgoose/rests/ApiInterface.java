/*
 * The app server's calls (relative to base + "/api/") and the album-art search (relative to the
 * album-art base).
 */
package com.calteto.xgoose.rests;

import com.calteto.xgoose.callbacks.CallbackAlbumArt;
import com.calteto.xgoose.callbacks.CallbackCategory;
import com.calteto.xgoose.callbacks.CallbackRadio;
import com.calteto.xgoose.callbacks.CallbackSettings;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApiInterface {

    @GET("settings")
    Call<CallbackSettings> getSettings();

    /**
     * count and page go out as query values exactly as passed, and the api_key is sent unchanged
     * with every station request.
     */
    @GET("radios")
    Call<CallbackRadio> getRadios(@Query("count") int count, @Query("page") int page, @Query("api_key") String apiKey);

    @GET("categories")
    Call<CallbackCategory> getCategories(@Query("api_key") String apiKey);

    /**
     * Answers with the same CallbackRadio shape as getRadios, but takes no paging values: only the
     * id query value and the api_key.
     */
    @GET("category_radios")
    Call<CallbackRadio> getCategoryRadios(@Query("id") String id, @Query("api_key") String apiKey);

    /**
     * Needs no api_key. term, media and limit go out as query values, and the call expects a
     * CallbackAlbumArt body.
     */
    @GET("search")
    Call<CallbackAlbumArt> getAlbumArt(@Query("term") String term, @Query("media") String media, @Query("limit") int limit);
}
