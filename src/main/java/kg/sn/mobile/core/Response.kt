package kg.sn.mobile.core

/** Результат HTTP-запроса к серверу. */
data class Response(
    val status: Int,
    val body: String,
)
