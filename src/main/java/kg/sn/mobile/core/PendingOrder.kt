/*
 * Bundles an order request with a server string and a numeric client id into one immutable value.
 */
package kg.sn.mobile.core

data class PendingOrder(
    val server: String,
    val clientId: Long,
    val request: OrderRequest
)
