/*
 * Immutable order line, with quantity and price held as BigDecimal.
 */
package kg.sn.mobile.core

import java.math.BigDecimal

data class OrderLine(
    val id: Long,
    val name: String,
    val quantity: BigDecimal,
    val price: BigDecimal,
)
