/*
 * Turns shop-local calendar days into instant ranges and formats instants as local text. dayRange
 * and period both return pairs that end at a local midnight, and query renders any such pair as
 * ISO from/to strings.
 */
package kg.sn.mobile.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object ShopDates {
    fun dayRange(day: String, zone: String): Pair<Instant, Instant> {
        // Parse failures become SNException, so callers see one error type.
        val date = try {
            LocalDate.parse(day)
        } catch (_: Exception) {
            throw SNException(message = "Некорректная дата магазина")
        }
        // Only the canonical ISO form of the date is accepted
        if (date.toString() != day) {
            throw SNException(message = "Некорректная дата магазина")
        }
        val id = ZoneId.of(zone)
        // The end is the next day's start, so a daylight-saving day keeps its true length.
        return date.atStartOfDay(id).toInstant() to date.plusDays(1).atStartOfDay(id).toInstant()
    }

    fun period(days: Int, zone: String, now: Instant = Instant.now()): Pair<Instant, Instant> {
        require(days in 1..366)
        val today = now.atZone(ZoneId.of(zone)).toLocalDate()
        // With days = 7 and a local today of the 10th, the range runs from midnight on the 4th to
        // midnight on the 11th.
        return today.minusDays((days - 1).toLong()).atStartOfDay(ZoneId.of(zone))
            .toInstant() to today.plusDays(1).atStartOfDay(ZoneId.of(zone)).toInstant()
    }

    fun query(range: Pair<Instant, Instant>): Map<String, String> =
        mapOf("from" to range.first.toString(), "to" to range.second.toString())

    /**
     * Null gives a dash, and an unparseable instant or zone falls back to the raw text.
     */
    fun stamp(raw: String?, zone: String, language: String): String {
        if (raw == null) {
            return "—"
        }
        return try {
            val format = DateTimeFormatter
                .ofPattern("dd.MM.yyyy HH:mm", Locale.forLanguageTag(language))
                .withZone(ZoneId.of(zone))
            format.format(Instant.parse(raw))
        } catch (_: Exception) {
            raw
        }
    }
}
