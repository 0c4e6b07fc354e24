/*
 * One receipt line with a decimal quantity and line total.
 */
package kg.sn.mobile.core

import java.math.BigDecimal

data class ReceiptItem(
    val id: Long,
    val name: String,
    val quantity: BigDecimal,
    val total: BigDecimal,
)
