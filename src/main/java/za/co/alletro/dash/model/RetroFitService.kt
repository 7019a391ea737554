/*
 * Builds the Retrofit clients the app uses to reach its servers. One OkHttpClient with long
 * timeouts and a logging interceptor is shared by three Retrofit instances that differ only in
 * base URL. Each getter creates its instance on the first call and returns a new AppApi proxy from
 * it. Kotlin runs the object's initializers from top to bottom, so the init block adds the
 * interceptor to the builder before okHttpClient is built from it. useNetwork subscribes an
 * Observable on the io scheduler and delivers its results on the Android main thread.
 */
package za.co.alletro.dash.model

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

import za.co.alletro.dash.BuildConfig
import za.co.alletro.dash.helper.AppConstants

object RetroFitService {


    /**
     * OkHttp fails a call once reading waits longer than 120 seconds or connecting takes longer
     * than 240 seconds.
     */
    private val okHttpBuilder =
        OkHttpClient.Builder()
            .readTimeout(120, TimeUnit.SECONDS)
            .connectTimeout(240, TimeUnit.SECONDS)
    private val loggingInterceptor = HttpLoggingInterceptor()
    private var retrofit: Retrofit? = null
    private var sanityRetrofit: Retrofit? = null
    private var serverlessRetrofit: Retrofit? = null

    init {
        // BODY logs full request and response bodies, including any personal data in them, so it
        // is on only in debug builds; release builds log nothing.
        loggingInterceptor.level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        // keep session tokens out of the request log
        loggingInterceptor.redactHeader("session")
        loggingInterceptor.redactHeader("Authorization")
        okHttpBuilder.addInterceptor(loggingInterceptor)
    }

    private val okHttpClient = okHttpBuilder.build()

    /**
     * Converters are tried in the order added, so Gson is asked first for each request and
     * response body type.
     */
    private val builder = Retrofit.Builder().baseUrl(AppConstants.BASEURL)
        .addConverterFactory(GsonConverterFactory.create())
        .addConverterFactory(ScalarsConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())

    private val serverlessBuilder = Retrofit.Builder().baseUrl(AppConstants.SERVERLESS_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .addConverterFactory(ScalarsConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())

    private val sanityBuilder = Retrofit.Builder().baseUrl(AppConstants.SANITY_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .addConverterFactory(ScalarsConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())

    /**
     * Subscribing on io keeps the network request off the main thread, and observeOn lets
     * subscribers update views directly with the result.
     */
    fun <T> useNetwork(observable: Observable<T>): Observable<T> {
        return observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun getService(): AppApi {
        if (retrofit == null) {
            // All three instances share this client's dispatcher, so the limit of 16 concurrent
            // requests per host applies across all of them; each getter sets the same value.
            okHttpClient.dispatcher.maxRequestsPerHost = 16
            retrofit = builder.client(okHttpClient).build()
        }
        return retrofit!!.create(AppApi::class.java)
    }

    fun getServerlessService(): AppApi {
        if (serverlessRetrofit == null) {
            okHttpClient.dispatcher.maxRequestsPerHost = 16
            serverlessRetrofit = serverlessBuilder.client(okHttpClient).build()
        }
        return serverlessRetrofit!!.create(AppApi::class.java)
    }

    fun getSanityService(): AppApi {
        if (sanityRetrofit == null) {
            okHttpClient.dispatcher.maxRequestsPerHost = 16
            sanityRetrofit = sanityBuilder.client(okHttpClient).build()
        }
        return sanityRetrofit!!.create(AppApi::class.java)
    }

}
