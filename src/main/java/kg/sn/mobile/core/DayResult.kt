package kg.sn.mobile.core

/** One day's totals + that day's receipts and refunds. */
data class DayResult(
    val day: String, val report: Report,
    val sales: Paged<Receipt>, val returns: Paged<Refund>,
)
