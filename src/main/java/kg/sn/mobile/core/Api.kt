/*
 * Sends JSON requests to a fixed server through an HttpTransport, attaching the current bearer
 * token and turning transport failures and non-2xx statuses into SNException with user-facing
 * messages. The token is paired with a version counter under the instance lock. request snapshots
 * both before sending, and a 401 clears the token only if the version is still unchanged, so a
 * session set in the meantime survives. obj, post and catalog are thin layers over request;
 * catalog pages through products and falls back to an unpaged endpoint.
 */
package kg.sn.mobile.core

import org.json.JSONObject
import java.net.URLEncoder

class Api(val server: String, private val transport: HttpTransport = NativeTransport()) {
    // bearer и версия меняются только вместе, чтобы отложенный 401 не очистил новую сессию
    private var bearer: String? = null
    private var credentialVersion = 0L
    var token: String?
        @Synchronized get() = bearer
        /**
         * Every assignment, including the same value or null, bumps the version.
         */
        @Synchronized set(value) { bearer = value; credentialVersion += 1L }

    @Synchronized
    private fun credentials(): Pair<Long, String?> = credentialVersion to bearer

    @Synchronized
    private fun expire(version: Long) {
        // Example: a request snapshots version 3 and a new login moves it to 4; the late 401 for
        // version 3 then changes nothing.
        if (credentialVersion == version) { bearer = null; credentialVersion += 1L }
    }

    fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        query: Map<String, String> = emptyMap(),
    ): String {
        // Paths must be bare API paths with no query or fragment, because query text is added only
        // from the encoded map.
        require(path.startsWith("/api/v1/") && '?' !in path && '#' !in path)
        val url = server + path + if (query.isEmpty()) "" else query.entries.joinToString("&", "?") {
            "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
        }
        val headers = mutableMapOf("Accept" to "application/json", "Cache-Control" to "no-store")
        val (requestedVersion, requestedToken) = credentials()
        requestedToken?.let { headers["Authorization"] = "Bearer $it" }
        if (body != null) headers["Content-Type"] = "application/json"
        // An SNException raised by the transport passes through unchanged, while any other
        // exception becomes a generic connection error.
        val r = try { transport.send(url, method, headers, body?.toString()) } catch (error: SNException) { throw error } catch (_: Exception) {
            throw SNException(message = "Нет связи с сервером. Проверьте подключение и повторите.")
        }
        if (r.status == 401) { expire(requestedVersion); throw SNException(401, "Сессия завершилась. Войдите снова.") }
        if (r.status !in 200..299) {
            // If the body cannot be parsed, the message becomes empty and falls back to a
            // status-based text; a 429 response always gets the rate-limit text, whatever the body
            // says.
            val message = try { jsonObject(r.body).text("message") } catch (_: Exception) { "" }
            throw SNException(r.status, if (r.status == 429) "Слишком много запросов. Повторите через минуту." else message.ifBlank { "Ошибка сервера (${r.status})" })
        }
        return r.body
    }

    fun obj(path: String, query: Map<String, String> = emptyMap()) = jsonObject(request(path, query = query))
    fun post(path: String, body: JSONObject = jsonObject()) = request(path, "POST", body)
    fun owner(shop: Long, suffix: String) = "/api/v1/admin/shops/$shop/owner/$suffix"
    fun catalog(shop: Long): List<Product> {
        // Страницы объединяются по id товара
        val base = "/api/v1/client/catalog/shops/$shop/products"
        val merged = linkedMapOf<Long, Product>()
        // At most 500 pages of 100 products are read; running through all of them throws.
        repeat(500) { page ->
            val result = try {
                obj("$base/page", mapOf("page" to page.toString(), "size" to "100"))
            } catch (error: SNException) {
                // При 404 каталог читается целиком без страниц
                if (error.code != 404) throw error
                // A 404 on any page, not only the first, returns the unpaged catalog and discards
                // the pages merged so far.
                return jsonArray(request(base)).list(JsonModels::product)
            }
            val chunk = result.getJSONArray("content").list(JsonModels::product)
            chunk.forEach { merged[it.id] = it }
            // Example: with totalElements 250, reading stops after page 2 because 3×100 ≥ 250; a
            // missing totalElements reads as 0 and stops after the first page.
            if (chunk.isEmpty() || (page + 1L) * 100 >= result.optLong("totalElements")) return merged.values.toList()
        }
        throw SNException(message = "Каталог слишком большой. Используйте поиск на сервере.")
    }
}
