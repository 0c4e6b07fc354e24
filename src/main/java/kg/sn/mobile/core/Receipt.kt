/*
 * Immutable record of one sale, with its amount as BigDecimal.
 */
package kg.sn.mobile.core

import java.math.BigDecimal

data class Receipt(val id: Long, val reference: String, val soldAt: String, val cashier: String, val amount: BigDecimal)
