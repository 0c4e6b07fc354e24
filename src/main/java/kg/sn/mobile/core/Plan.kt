/*
 * Holds an id, start and end as plain strings, and a late value that may be null.
 */
package kg.sn.mobile.core

data class Plan(
    val id: Long,
    val start: String,
    val end: String,
    val late: Int?
)
