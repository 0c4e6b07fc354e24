package kg.sn.mobile.core

import java.math.BigDecimal

/** Товар. */
data class Product(
    val id: Long,
    val sku: String,
    val name: String,
    val unit: String,
    val price: BigDecimal,
    val available: BigDecimal,
    /** Адрес картинки товара, если сервер её прислал. */
    val imageURL: String? = null,
) {
    /** Поштучные/упакованные единицы принимаем только как целое. */
    val piece: Boolean get() = unit in setOf("PCS", "PACK")

    /** Шаг ввода количества. */
    val step: BigDecimal get() = if (piece) BigDecimal.ONE else BigDecimal("0.5")
}
