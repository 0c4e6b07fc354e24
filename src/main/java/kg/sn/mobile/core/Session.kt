package kg.sn.mobile.core

/** Сессия сотрудника. */
data class Session(
    /** Сессионный токен. */
    val token: String,
    /** Идентификатор сотрудника. */
    val id: Long,
    /** Имя сотрудника. */
    val name: String,
    /** Роль сотрудника. */
    val role: String,
    /** Время истечения токена, мс эпохи. */
    val expiresAt: Long,
) {
    /**
     * Rechecked against the device clock on every read; reaching expiresAt exactly counts as
     * expired.
     */
    val expired: Boolean get() = System.currentTimeMillis() >= expiresAt
}
