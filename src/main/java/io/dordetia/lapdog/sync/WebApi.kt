/*
 * Calls the sync HTTP API. Each public call goes through request, which sends JSON with the
 * version header and a bearer token when given, then wraps the status and the parsed JSON object
 * in Response. Response reads nested fields by key path. The base URL defaults to the companion's
 * mutable base, read when each client is built.
 */
package io.dordetia.lapdog.sync

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Minimal client for the sync API over HttpURLConnection.
 */
class WebApi(private val baseUrl: String = base, private val version: String) {

    class Response(val status: Int, val body: JsonObject?) {
        /**
         * Any status outside 200..299, including 3xx, is not ok.
         */
        val ok get() = status in 200..299

        /**
         * Prefers the server's own message field, else gives for example "Pair failed (HTTP 409)"
         * when what is "Pair".
         */
        fun message(what: String) =
            body?.get("message")?.jsonPrimitive?.contentOrNull ?: "$what failed (HTTP $status)"

        fun str(vararg path: String) = at(*path)?.jsonPrimitive?.contentOrNull
        fun long(vararg path: String) = at(*path)?.jsonPrimitive?.longOrNull

        /** The counters object of the response: {race, epoch}. */
        val counters: Counters?
            get() {
                // No race value means no counters at all, while a missing epoch alone falls back
                // to 0.
                val race = long("counters", "race") ?: return null
                return Counters(race, long("counters", "epoch") ?: 0)
            }

        /**
         * Walks the keys in order from the body; a missing key or a non-object step yields null,
         * so str("counters", "race") on {"counters":5} is null.
         */
        private fun at(vararg path: String): JsonElement? =
            path.fold(body as JsonElement?) { node, key ->
                (node as? JsonObject)?.get(key)
            }
    }

    /**
     * Pairing is the only call sent without a token, and the client's version goes in as firmware.
     */
    fun pair(code: String, name: String) = request(
        "POST", "/api/v1/pair", token = null,
        body = json.encodeToString(PairBody(code, name, version, "app"))
    )

    fun device(token: String) = request("GET", "/api/v1/device", token)

    fun race(token: String, number: Long, race: RaceUpload) =
        request("PUT", "/api/v1/races/$number", token, json.encodeToString(race))

    fun unpair(token: String) = request("POST", "/api/v1/unpair", token)

    private fun request(
        method: String,
        path: String,
        token: String?,
        body: String? = null
    ): Response {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        return try {
            connection.apply {
                requestMethod = method
                connectTimeout = 10_000
                readTimeout = 20_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-Firmware-Version", version)
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(body.toByteArray()) }
                }
            }
            val status = connection.responseCode
            // Statuses of 400 and up carry their body on the error stream, where reading
            // inputStream would throw; a null stream gives a null body.
            val text = (if (status >= 400) connection.errorStream else connection.inputStream)
                ?.use { it.readBytes().decodeToString() }
            // A body that is not valid JSON or not an object becomes null rather than failing the
            // call.
            Response(status, text?.let { runCatching { json.parseToJsonElement(it).jsonObject }.getOrNull() })
        } finally {
            connection.disconnect()
        }
    }

    @Serializable
    private data class PairBody(val code: String, val name: String, val firmware: String, val kind: String)

    companion object {
        const val BASE_URL = "https://sync.example"

        /** The base new clients take: the launch extra `sync_base` when given (debuggable builds), else [BASE_URL]. */
        var base = BASE_URL

        /**
         * Omits properties left at their defaults and null values from encoded bodies.
         */
        private val json = Json {
            encodeDefaults = false
            explicitNulls = false
        }
    }
}
