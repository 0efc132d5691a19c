// Stands in for the website's app-update feed: an HTTP server on 127.0.0.1 serving
// /app/latest.json (a release newer than the app's 1.0.0) and the download it names.
package io.dordetia.lapdog.standin

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest

/**
 * Serves an APK and latest.json giving its URL, size and SHA-256; init builds that JSON from the
 * bound port before starting.
 */
class UpdateFeedServer(version: String = "1.1.0") {
    private val apk = "LapDog $version package".toByteArray()
    private val path = "/app/lapdog-$version.apk"
    private lateinit var latest: ByteArray

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = when (ex.requestURI.path) {
                "/app/latest.json" -> latest
                path -> apk
                else -> null
            }
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
    }

    val base: String = "http://127.0.0.1:${server.address.port}"

    init {
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        latest = """{"version":"$version","url":"$base$path","size":${apk.size},"sha256":"$sha"}""".toByteArray()
        server.start()
    }

    fun stop() = server.stop(0)
}
