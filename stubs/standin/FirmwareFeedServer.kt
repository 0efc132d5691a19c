// Stands in for the website's timer-firmware feed: an HTTP server on 127.0.0.1 serving the index
// (index.json) and ESP32 app images it makes at start, for two boards and three versions each.
package io.dordetia.lapdog.standin

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import kotlin.random.Random

class FirmwareFeedServer {
    /** Board id to name and the chip id its images are built for. */
    private val boards = listOf(Triple("s3-timer", "LapDog Timer", 23), Triple("c3-timer", "LapDog Timer Mini", 5))
    private val versions = listOf("1.2.0", "1.1.0", "1.0.0")
    private val images = boards.flatMap { (id, _, chip) ->
        versions.map { v -> "/$id/$v.bin" to image(id, v, chip) }
    }.toMap()
    private val index = boards.joinToString(",", """{"devices":[""", "]}") { (id, name, _) ->
        val releases = versions.mapIndexed { i, v ->
            val bytes = images.getValue("/$id/$v.bin")
            val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            """{"version":"$v","date":"2025-0${3 - i}-01","notes":"- Release $v for $name",""" +
                """"size":${bytes.size},"sha256":"$sha","url":"$id/$v.bin"}"""
        }
        """{"id":"$id","name":"$name","current":true,"releases":[${releases.joinToString(",")}]}"""
    }.toByteArray()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = if (ex.requestURI.path == "/index.json") index else images[ex.requestURI.path]
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        start()
    }

    val base: String = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    companion object {
        private const val DESC_MAGIC = 0xABCD5432.toInt()

        /**
         * An ESP32 app image of 96 KiB: the 24-byte image header, one segment whose first bytes
         * are the app description (magic, version, project name), then the checksum byte.
         */
        fun image(board: String, version: String, chipId: Int): ByteArray {
            val size = 0x18000
            val segment = size - 24 - 8 - 16
            val b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
            b.put(0xE9.toByte()).put(1).put(2).put(0x2F).putInt(0x40380000)
            b.put(0xEE.toByte()).put(0).put(0).put(0).putShort(chipId.toShort())
            b.put(0).putShort(0).putShort(0xFFFF.toShort()).putInt(0).put(0)
            b.putInt(0x3C000020).putInt(segment)
            b.putInt(DESC_MAGIC).putInt(0).putInt(0).putInt(0)
            b.put(field(version, 32)).put(field("lapdog-$board", 32))
            b.put(field("12:00:00", 16)).put(field("Jan  1 2025", 16)).put(field("v5.3", 32))
            // Code-like filler, different for each board and version.
            b.put(Random("$board $version".hashCode()).nextBytes(8192))
            val bytes = b.array()
            var sum = 0xEF
            for (i in 32 until 32 + segment) sum = sum xor (bytes[i].toInt() and 0xFF)
            bytes[size - 1] = sum.toByte()
            return bytes
        }

        private fun field(s: String, n: Int) = s.toByteArray().copyOf(n)

        /** The version string an ESP32 app image carries in its app description, or null. */
        fun versionOf(image: ByteArray): String? {
            if (image.size < 0x50 || image[0] != 0xE9.toByte()) return null
            val b = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN)
            if (b.getInt(0x20) != DESC_MAGIC) return null
            return String(image, 0x30, 32).substringBefore('\u0000')
        }
    }
}
