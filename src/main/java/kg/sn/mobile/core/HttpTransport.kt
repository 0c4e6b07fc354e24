/*
 * Sends one HTTP request given URL, method, headers and optional body, and returns a Response.
 */
package kg.sn.mobile.core

import java.io.IOException
import java.net.URISyntaxException

fun interface HttpTransport {
    @Throws(IOException::class, URISyntaxException::class, SNException::class)
    fun send(url: String, method: String, headers: Map<String, String>, body: String?): Response
}
