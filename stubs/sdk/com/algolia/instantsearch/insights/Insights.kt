// Stand-in for Algolia InstantSearch Android (insights): records click and conversion events of one
// index and sends them in batches to https://insights.algolia.example/1/events (played by the Algolia
// stand-in of stubs/server).
package com.algolia.instantsearch.insights

import android.content.Context
import android.util.Log
import com.algolia.instantsearch.insights.event.EventObjects
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Batches click and conversion events in memory and posts each batch over OkHttp once minBatchSize
 * are waiting. register keeps one tracker per index name and remembers the latest one for
 * shared(). The context given to register is ignored, so waiting events live only in this process,
 * unlike the library, which keeps them on the device and uploads them in the background.
 */
class Insights internal constructor(
    val indexName: String,
    private val appId: String,
    private val apiKey: String,
    configuration: Configuration
) {

    class Configuration(
        val connectTimeoutInMilliseconds: Int,
        val readTimeoutInMilliseconds: Int,
        val defaultUserToken: String? = null
    )

    /** Events are sent once this many are waiting. */
    var minBatchSize: Int = 10

    private var userToken: String = configuration.defaultUserToken ?: "anonymous-${UUID.randomUUID()}"
    private val pending = mutableListOf<JsonObject>()
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(configuration.connectTimeoutInMilliseconds.toLong(), TimeUnit.MILLISECONDS)
        .readTimeout(configuration.readTimeoutInMilliseconds.toLong(), TimeUnit.MILLISECONDS)
        .build()

    fun setUserToken(userToken: String) {
        require(userToken.isNotEmpty() && userToken.length <= 64) { "userToken must be 1 to 64 characters long" }
        this.userToken = userToken
    }

    fun clickedAfterSearch(eventName: String, queryId: String, objectIDs: EventObjects.IDs, positions: List<Int>) {
        require(positions.size == objectIDs.objectIDs.size) { "positions must match objectIDs one to one" }
        track(event("click", eventName, queryId, objectIDs).apply {
            add("positions", JsonArray().apply { positions.forEach { add(it) } })
        })
    }

    fun convertedAfterSearch(eventName: String, queryId: String, objectIDs: EventObjects.IDs) {
        track(event("conversion", eventName, queryId, objectIDs))
    }

    private fun event(eventType: String, eventName: String, queryId: String, objectIDs: EventObjects.IDs) = JsonObject().apply {
        addProperty("eventType", eventType)
        addProperty("eventName", eventName)
        addProperty("index", indexName)
        addProperty("userToken", userToken)
        addProperty("timestamp", System.currentTimeMillis())
        addProperty("queryID", queryId)
        add("objectIDs", JsonArray().apply { objectIDs.objectIDs.forEach { add(it) } })
    }

    @Synchronized
    private fun track(event: JsonObject) {
        pending += event
        // Events below minBatchSize wait until more arrive, because nothing here sends them on a
        // timer as the library's background upload does.
        if (pending.size >= minBatchSize) flush()
    }

    /** POST {"events":[...]}; a batch that fails stays waiting and goes with the next one. */
    private fun flush() {
        val batch = pending.toList()
        pending.clear()
        val body = JsonObject().apply { add("events", JsonArray().apply { batch.forEach { add(it) } }) }.toString()
        val request = Request.Builder()
            .url("https://insights.algolia.example/1/events")
            .header("X-Algolia-Application-Id", appId)
            .header("X-Algolia-API-Key", apiKey)
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: okhttp3.Call, response: Response) {
                response.close()
                if (!response.isSuccessful) requeue(batch, "answered ${response.code}")
            }

            override fun onFailure(call: okhttp3.Call, e: IOException) = requeue(batch, e.toString())
        })
    }

    @Synchronized
    private fun requeue(batch: List<JsonObject>, reason: String) {
        Log.e("Insights", "events of $indexName not sent: $reason")
        pending.addAll(0, batch)
    }

    companion object {
        private val registered = mutableMapOf<String, Insights>()
        private var last: Insights? = null

        /** Registers the index's event tracker; it becomes shared() and shared(indexName). */
        @JvmStatic
        fun register(context: Context, appId: String, apiKey: String, indexName: String, configuration: Configuration): Insights =
            synchronized(registered) {
                Insights(indexName, appId, apiKey, configuration).also {
                    registered[indexName] = it
                    last = it
                }
            }

        @JvmStatic
        fun shared(): Insights = synchronized(registered) {
            last ?: throw IllegalStateException("No index was registered with Insights.register")
        }

        @JvmStatic
        fun shared(indexName: String): Insights = synchronized(registered) {
            registered[indexName] ?: throw IllegalStateException("Index $indexName was not registered with Insights.register")
        }
    }
}
