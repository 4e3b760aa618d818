package com.galtaren.semplice.uploadFile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client for the upload calls (APIs), on the same host as the maintenance
 * POST. The Authorization header is not added here: every UploadAPIs method takes it as a
 * parameter.
 */
public class NetworkClient {

    private static final String BASE_URL = "https://api.maintenance-portal.example/";

    /**
     * Runs enqueue callbacks on the main thread, since callers touch views, show toasts and create
     * Handlers there. Retrofit does this by itself only when it detects a Dalvik VM, so it is set
     * explicitly.
     */
    private static final Executor MAIN_THREAD_EXECUTOR = new Executor() {
        @Override
        public void execute(Runnable command) {
            new Handler(Looper.getMainLooper()).post(command);
        }
    };

    private static Retrofit retrofit;

    /**
     * Returns one shared Retrofit, built on first use.
     */
    public static synchronized Retrofit getRetrofitClient(Context context) {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(MAIN_THREAD_EXECUTOR)
                    .build();
        }
        return retrofit;
    }
}
