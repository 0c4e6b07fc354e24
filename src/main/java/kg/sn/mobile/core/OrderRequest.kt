/*
 * Checkout payload; key is a fresh random UUID unless one is given.
 */
package kg.sn.mobile.core

import java.util.UUID

data class OrderRequest(
    val shopId: Long,
    val items: List<CartLine>,
    val note: String,
    val pickupAt: String,
    val key: String = UUID.randomUUID().toString(),
)
