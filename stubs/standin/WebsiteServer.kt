// Stands in for the website's sync API: an HTTP server on 127.0.0.1 that hands out pairing codes,
// trades them for device tokens, answers the device and its race counters, stores uploaded races
// under their numbers and revokes tokens, as WebApi expects.
package io.dordetia.lapdog.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class WebsiteServer(private val pilot: String = "Sam Pilot") {
    private val codes = Random(16) // the same codes every run, so a steps file can type them
    /** The pairing code the website shows now; a new one replaces it once it is used. */
    @Volatile var code: String = newCode()
        private set
    private val tokens = HashMap<String, String>() // token → device name
    private val stored = sortedMapOf<Long, String>() // race number → race JSON
    private val epoch = 1L

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/v1/") { ex -> synchronized(this@WebsiteServer) { handle(ex) } }
        start()
    }

    val base: String = "http://127.0.0.1:${server.address.port}"

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().decodeToString()
        val json = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
        if (ex.requestMethod == "POST" && path == "/api/v1/pair") {
            val sent = json?.get("code")?.jsonPrimitive?.contentOrNull?.trim()
            if (sent != code) return ex.reply(400, message("That pairing code is not valid · check it on the website"))
            val name = json?.get("name")?.jsonPrimitive?.contentOrNull ?: "Device"
            val token = UUID.randomUUID().toString()
            tokens[token] = name
            code = newCode()
            return ex.reply(201, buildJsonObject {
                put("token", token)
                putJsonObject("device") { put("name", name) }
                putJsonObject("user") { put("name", pilot) }
            })
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val device = tokens[token] ?: return ex.reply(401, message("Not signed in"))
        val number = path.removePrefix("/api/v1/races/").toLongOrNull()
        when {
            ex.requestMethod == "GET" && path == "/api/v1/device" -> ex.reply(200, buildJsonObject {
                putJsonObject("device") { put("name", device) }
                putJsonObject("user") { put("name", pilot) }
                putJsonObject("counters") { put("race", (stored.keys.maxOrNull() ?: 0L) + 1); put("epoch", epoch) }
            })
            ex.requestMethod == "PUT" && number != null ->
                if (json?.get("laps") !is JsonArray) ex.reply(422, message("Not a race"))
                else { stored[number] = body; ex.reply(200, buildJsonObject { put("race", number) }) }
            ex.requestMethod == "POST" && path == "/api/v1/unpair" -> { tokens.remove(token); ex.reply(204, null) }
            else -> ex.reply(404, message("No such page"))
        }
    }

    /** Revokes every token, as a pilot removing the device on the website would. */
    @Synchronized fun revokeAll() = tokens.clear()

    /** The stored races, one "NUMBER JSON" line each, by number. */
    @Synchronized fun races(): List<String> = stored.map { (n, json) -> "$n $json" }

    fun stop() = server.stop(0)

    private fun newCode() = "%06d".format(codes.nextInt(1_000_000))

    private fun message(text: String) = buildJsonObject { put("message", text) }

    private fun HttpExchange.reply(status: Int, json: JsonObject?) {
        val bytes = json?.toString()?.toByteArray()
        if (bytes != null) responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        bytes?.let { responseBody.write(it) }
        close()
    }
}
