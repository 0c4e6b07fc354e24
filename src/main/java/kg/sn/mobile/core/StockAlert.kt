/*
 * Immutable low-stock alert record with BigDecimal quantities, raw string timestamps, and nullable
 * resolvedAt and readAt.
 */
package kg.sn.mobile.core

import java.math.BigDecimal

data class StockAlert(
    val id: Long,
    val name: String,
    val sku: String,
    val available: BigDecimal,
    val threshold: BigDecimal,
    val createdAt: String,
    val resolvedAt: String?,
    val readAt: String?,
)
