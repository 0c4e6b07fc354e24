package kg.sn.mobile.core

/**
 * Ошибка модуля. [code] — HTTP-статус ответа сервера, а при нулевом [code] ошибка произошла до получения ответа.
 */
class SNException(
    val code: Int = 0,
    message: String,
) : Exception(message) {
    /** Ошибка стабильна для данного заказа, поэтому его не нужно повторять. */
    val definitiveOrderFailure: Boolean
        get() = code in 400..499 && code !in setOf(401, 408, 409, 429)
}
