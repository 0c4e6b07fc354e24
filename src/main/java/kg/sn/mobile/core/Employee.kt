package kg.sn.mobile.core

import java.math.BigDecimal

/** A crew member's stats, with attendance + plans. */
data class Employee(
    val id: Long,
    val name: String,
    val username: String,
    val title: String,
    val hours: BigDecimal,
    val receipts: Long,
    val net: BigDecimal,
    val hourly: BigDecimal?,
    val goal: BigDecimal?,
    val clockIn: String?,
    val pause: String?,
    val attendance: List<Attendance>,
    val plans: List<Plan>,
    val roles: List<String>,
    val status: String,
)
