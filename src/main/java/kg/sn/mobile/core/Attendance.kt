/*
 * Holds one attendance record, with a clock-in time and an optional clock-out, both as strings.
 */
package kg.sn.mobile.core

data class Attendance(
    val id: Long,
    val clockIn: String,
    val clockOut: String?,
)
