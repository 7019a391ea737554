package obvalin.tookantrack.retrofit2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import obvalin.tookantrack.appdata.TConfig;

/**
 * Builds one Retrofit per base URL and keeps it for the life of the process.
 */
public class TRestClient {
    private static final String GOOGLE_API_URL = "https://maps.googleapis.com/";
    private static final String JUNGLE_MAPS_URL = "https://api.junglemaps.example/";
    /**
     * Accessed only inside the synchronized getRetrofit.
     */
    private static final HashMap<String, Retrofit> retrofits = new HashMap<>();

    private static synchronized Retrofit getRetrofit(String baseUrl) {
        Retrofit retrofit = retrofits.get(baseUrl);
        // The key is the exact URL text, so the same host written with or without a trailing slash
        // gets separate entries. Retrofit requires baseUrl to end in "/".
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    // Callbacks on the main thread, as Retrofit gives them on Android, on any VM.
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
            retrofits.put(baseUrl, retrofit);
        }
        return retrofit;
    }

    /**
     * The tracking server of the current app mode.
     */
    public static TApiInterface getApiInterface(Context context) {
        // Builds a new service proxy on every call; only the Retrofit is cached.
        return getRetrofitBuilder(context).create(TApiInterface.class);
    }

    public static TApiInterface getGoogleApiInterface() {
        return getRetrofit(GOOGLE_API_URL).create(TApiInterface.class);
    }

    public static TApiInterface getJungleMapsApi() {
        return getRetrofit(JUNGLE_MAPS_URL).create(TApiInterface.class);
    }

    public static Retrofit getRetrofitBuilder(Context context) {
        // The server URL is read on every call, so switching app mode creates a new Retrofit while
        // the old one stays cached.
        return getRetrofit(TConfig.getServerUrl(context));
    }
}
