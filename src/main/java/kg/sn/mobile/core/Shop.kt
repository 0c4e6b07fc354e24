/*
 * Immutable record of one shop; every field but id is a plain string.
 */
package kg.sn.mobile.core

data class Shop(
    val id: Long,
    val name: String,
    val address: String,
    val timezone: String,
    val currency: String,
    val hours: String,
)
