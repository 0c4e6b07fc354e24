/*
 * Api's default HttpTransport: sends one request through HttpURLConnection and returns the status
 * with the body for every status, error bodies included. A connection failure throws.
 */
package kg.sn.mobile.core

import java.net.HttpURLConnection
import java.net.URL

class NativeTransport : HttpTransport {
    override fun send(url: String, method: String, headers: Map<String, String>, body: String?): Response {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = connection.responseCode
            // Statuses of 400 and above carry their body on the error stream, which may be absent.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            return Response(status, stream?.bufferedReader()?.use { it.readText() }.orEmpty())
        } finally {
            connection.disconnect()
        }
    }
}
