/*
 * Pairs a receipt with its line items as one data value.
 */
package kg.sn.mobile.core

data class ReceiptDetail(
    val receipt: Receipt,
    val items: List<ReceiptItem>,
)
