/*
 * Pairs a product id with a BigDecimal quantity, which allows fractional amounts.
 */
package kg.sn.mobile.core

import java.math.BigDecimal

data class CartLine(
    val productId: Long,
    val quantity: BigDecimal,
)
