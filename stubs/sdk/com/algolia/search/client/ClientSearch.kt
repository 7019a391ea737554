// Stand-in for the Algolia Kotlin API client: sends multi-queries over HTTPS to the application's
// search host, https://<applicationID>-dsn.algolia.net (played by the Algolia stand-in of
// stubs/server).
package com.algolia.search.client

import android.util.Log
import com.algolia.search.model.APIKey
import com.algolia.search.model.ApplicationID
import com.algolia.search.model.QueryID
import com.algolia.search.model.multipleindex.IndexQuery
import com.algolia.search.model.response.ResponseSearch
import com.algolia.search.model.response.ResponseSearches
import com.algolia.search.model.search.Query
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.ktor.client.features.logging.LogLevel
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Builds one multi-query body from the five Query fields that params encodes, posts it with OkHttp
 * on the IO dispatcher and maps each result to its hits and an optional queryID. It calls only the
 * -dsn host, once, without the library client's retries on other hosts, and throws IOException on
 * an unsuccessful answer.
 */
class ClientSearch(
    val applicationID: ApplicationID,
    val apiKey: APIKey,
    val logLevel: LogLevel = LogLevel.NONE
) {

    private val httpClient = OkHttpClient()
    private val json = Json(JsonConfiguration.Stable)

    /**
     * POST /1/indexes/ * /queries with {"requests":[{"indexName":..., "params":"<url-encoded
     * parameters>"}]}; the answer is {"results":[{"hits":[...], "queryID":..., "index":...}]}.
     */
    suspend fun multipleQueries(queries: List<IndexQuery>): ResponseSearches = withContext(Dispatchers.IO) {
        val requests = JsonArray()
        queries.forEach { indexQuery ->
            requests.add(JsonObject().apply {
                addProperty("indexName", indexQuery.indexName.raw)
                addProperty("params", params(indexQuery.query))
            })
        }
        val body = JsonObject().apply { add("requests", requests) }.toString()
        val url = "https://${applicationID.raw}-dsn.algolia.net/1/indexes/*/queries"
        log("POST $url", body)
        val request = Request.Builder()
            .url(url)
            .header("X-Algolia-Application-Id", applicationID.raw)
            .header("X-Algolia-API-Key", apiKey.raw)
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        httpClient.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            log("${response.code} $url", text)
            if (!response.isSuccessful) throw IOException("Algolia answered ${response.code}: $text")
            val results = json.parseJson(text).jsonObject.getArray("results")
            ResponseSearches(results.map { element ->
                val result = element.jsonObject
                ResponseSearch(
                    result.getArray("hits").map { ResponseSearch.Hit(it.jsonObject) },
                    result.getPrimitiveOrNull("queryID")?.content?.let { QueryID(it) }
                )
            })
        }
    }

    private fun params(query: Query): String = listOfNotNull(
        query.query?.let { "query" to it },
        query.hitsPerPage?.let { "hitsPerPage" to it.toString() },
        query.analytics?.let { "analytics" to it.toString() },
        query.clickAnalytics?.let { "clickAnalytics" to it.toString() },
        query.facetFilters?.let { filters ->
            "facetFilters" to JsonArray().apply {
                filters.forEach { group -> add(JsonArray().apply { group.forEach { add(it) } }) }
            }.toString()
        }
    ).joinToString("&") { (key, value) -> "$key=${URLEncoder.encode(value, "UTF-8")}" }

    private fun log(line: String, body: String) {
        when (logLevel) {
            LogLevel.NONE -> Unit
            LogLevel.INFO, LogLevel.HEADERS -> Log.d("Algolia", line)
            LogLevel.BODY, LogLevel.ALL -> Log.d("Algolia", "$line\n$body")
        }
    }
}
