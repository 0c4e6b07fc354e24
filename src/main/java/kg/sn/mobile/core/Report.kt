/*
 * Holds current and previous Totals, a Point list, currency and timezone.
 */
package kg.sn.mobile.core

data class Report(
    val currency: String,
    val timezone: String,
    val totals: Totals,
    val previous: Totals,
    val points: List<Point>,
)
