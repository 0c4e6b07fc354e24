package kg.sn.mobile.core

import java.math.BigDecimal

/** Показатели за день: продажи, возвраты, итог и прибыль. */
data class Point(
    val day: String,
    val sales: BigDecimal,
    val refunds: BigDecimal,
    val net: BigDecimal,
    val profit: BigDecimal?
)
