/*
 * A refund tied to a sale by saleId, with a decimal amount.
 */
package kg.sn.mobile.core

import java.math.BigDecimal

data class Refund(
    val id: Long,
    val saleId: Long,
    val reference: String,
    val returnedAt: String,
    val amount: BigDecimal,
    val reason: String,
)
