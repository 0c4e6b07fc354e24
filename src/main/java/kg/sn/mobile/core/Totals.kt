/*
 * Immutable summary of counts and BigDecimal money sums, where result and profit are nullable
 * unlike the other amounts.
 */
package kg.sn.mobile.core

import java.math.BigDecimal

data class Totals(
    val receipts: Long,
    val returns: Long,
    val gross: BigDecimal,
    val refunds: BigDecimal,
    val net: BigDecimal,
    val expenses: BigDecimal,
    val result: BigDecimal?,
    val profit: BigDecimal?,
    val average: BigDecimal,
    val unknown: Long,
)
