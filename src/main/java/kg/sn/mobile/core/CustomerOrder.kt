package kg.sn.mobile.core

import java.math.BigDecimal

/** A customer's order with its lines. */
data class CustomerOrder(
    val id: Long,
    val shopId: Long,
    val status: String,
    val amount: BigDecimal,
    val createdAt: String,
    val pickupAt: String?,
    val reserveAt: String?,
    val payment: String,
    val code: String?,
    val currency: String,
    val timezone: String,
    val shopName: String,
    val items: List<OrderLine>,
)
