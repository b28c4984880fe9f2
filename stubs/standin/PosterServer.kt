// Stand-in for TMDb and OMDb, which can't be reached here: a small HTTP server on 127.0.0.1 that
// answers the app's two look-ups from a folder of images named after titles (<dir>/tmdb/<title>.png
// for TMDb's movie search, <dir>/omdb/<title>.png for OMDb's title look-up) and serves those images.
package standin

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

class PosterServer(private val dir: File) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { x ->
            val path = x.requestURI.path
            val query = (x.requestURI.rawQuery ?: "").split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            fun poster(side: String, title: String?) = File(dir, "$side/$title.png").takeIf { title != null && it.isFile }
            fun link(title: String) = URLEncoder.encode("$title.png", "UTF-8").replace("+", "%20")
            val (code, body) = when {
                path.startsWith("/tmdb/img/") || path.startsWith("/omdb/img/") ->
                    File(dir, path.substring(1, 5) + "/" + path.substring(10)).let { if (it.isFile) 200 to it.readBytes() else 404 to ByteArray(0) }
                path == "/tmdb/search/movie" -> 200 to JSONObject().put("results", JSONArray().apply {
                    if (poster("tmdb", query["query"]) != null) put(JSONObject().put("title", query["query"]).put("poster_path", "/" + link(query["query"]!!)))
                }).toString().toByteArray()
                path == "/omdb/" -> 200 to (query["t"]?.takeIf { poster("omdb", it) != null }
                    ?.let { JSONObject().put("Response", "True").put("Title", it).put("Poster", "$base/omdb/img/" + link(it)) }
                    ?: JSONObject().put("Response", "False").put("Error", "Movie not found!")).toString().toByteArray()
                else -> 404 to ByteArray(0)
            }
            x.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            x.responseBody.use { it.write(body) }
        }
    }

    fun start() = apply { http.start() }
    fun stop() = http.stop(0)
}
