/*
 * One page of results; next is true while (page+1)·size < total, e.g. page 1, size 20, total 45
 * gives 40 < 45.
 */
package kg.sn.mobile.core

data class Paged<T>(
    val content: List<T>,
    val total: Long,
    val page: Int,
    val size: Int,
    val unread: Long = 0,
) {
    val next: Boolean get() = (page + 1).toLong() * size < total
}
