/*
 * Builds Retrofit proxies of ApiInterface, one for a given server's /api/ path and one for the
 * static album-art base URL. Both use OkHttp with 5s connect, 10s write and 30s read timeouts, no
 * cache, and Gson JSON parsing, and every call makes a fresh client.
 */
package com.calteto.xgoose.rests;

import com.calteto.xgoose.utils.HttpsTrustManager;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestAdapter {

    // The album-art search's base URL; the start and the tests point it at the stand-in server.
    public static String albumArtBaseUrl = "https://itunes.apple.com/";

    public static ApiInterface createAPI(String baseUrl) {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .cache(null);
        // Runs before build so HttpsTrustManager's changes to the builder reach okClient; the
        // album-art client skips this step.
        HttpsTrustManager.configureOkHttp(builder);

        OkHttpClient okClient = builder.build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl + "/api/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(okClient)
                .build();
        return retrofit.create(ApiInterface.class);
    }


    public static ApiInterface createAlbumArtAPI() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient okClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .cache(null)
                .build();

        // Read at each call, so a change to albumArtBaseUrl affects only proxies created
        // afterward.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(albumArtBaseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okClient)
                .build();
        return retrofit.create(ApiInterface.class);
    }
}
