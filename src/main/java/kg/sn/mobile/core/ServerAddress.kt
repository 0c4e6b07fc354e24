/*
 * Checks a user-entered server address and rebuilds it from only the lowercased scheme and host
 * plus any port, throwing SNException with code 0 on any rejection.
 */
package kg.sn.mobile.core

import java.net.URI

object ServerAddress {
    fun normalize(
        text: String,
        development: Boolean = false,
    ): String {
        val uri =
            try {
                URI(text.trim()).normalize()
            } catch (e: Exception) {
                throw SNException(message = "Некорректный адрес сервера")
            }
        val scheme = uri.scheme?.lowercase()
        val host = uri.host?.lowercase()
        // A port of -1 means none was given; in development mode plain http is also accepted.
        if (host.isNullOrBlank() ||
            uri.userInfo != null ||
            uri.rawQuery != null ||
            uri.rawFragment != null ||
            uri.path !in listOf("", "/") ||
            uri.port !in -1..65535 || uri.port == 0 ||
            !(scheme == "https" || (development && scheme == "http"))
        ) {
            throw SNException(message = "Укажите HTTPS-адрес сервера без логина, пароля, пути и параметров.")
        }
        // Passing an empty path drops any trailing slash from the result.
        return URI(scheme, null, host, uri.port, "", null, null).toASCIIString()
    }
}
