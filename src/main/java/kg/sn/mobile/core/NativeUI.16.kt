package kg.sn.mobile.core

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Day view list: header, day totals, then paged sales and paged returns of the selected day.
private fun LazyListScope.dayViewContent(m: NativeModel, d: DayResult?) {
    item { Text(m.selectedDay ?: m.t("Подробности за день"), style = MaterialTheme.typography.headlineSmall) }
    // A null result means the day is still loading, so only a spinner is shown.
    if (d == null) item { CircularProgressIndicator() } else {
        item {
            Metric(m.t("Выручка после возвратов"), m.money(d.report.totals.net), Modifier.fillMaxWidth())
            Metric(m.t("Операционный результат"), m.money(d.report.totals.result), Modifier.fillMaxWidth())
            Text(m.t("Расходы") + ": " + m.money(d.report.totals.expenses) + " · " + m.t("Возвраты") + ": " + m.money(d.report.totals.refunds))
        }
        item { Text(m.t("Продажи выбранного дня") + " (${d.sales.total})", fontWeight = FontWeight.Bold) }
        // Keys carry a "sale-" or "return-" prefix because both lists share one lazy list, where
        // keys must be unique; a sale and a return with the same id would otherwise collide.
        items(d.sales.content, key = { "sale-${it.id}" }) { s ->
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    // Falls back from a blank name to the address, then to the id.
                    Text(s.nameRu.ifBlank { s.address.ifBlank { s.id } }, fontWeight = FontWeight.Bold)
                    // A missing customer gives an empty string, and the number adds " #n" only
                    // when present, e.g. "Ivan #12".
                    Text("${s.customer.orEmpty()}${s.number?.let { " #$it" }.orEmpty()}", color = Color.Gray)
                    Text(m.money(s.total))
                }
            }
        }
        // Paging sales passes the current returns page through unchanged, so the returns list
        // stays where it was.
        item { Pager(m, d.sales.page, d.sales.next) { p -> m.openDay(d.day, p, d.returns.page) } }
        item {
            Text(m.t("Возвраты выбранного дня") + " (${d.returns.total})", fontWeight = FontWeight.Bold)
            Text(m.t("Возвраты учитываются по дате возврата, даже если покупка была в другой день."), color = Color.Gray, fontSize = 12.sp)
        }
        items(d.returns.content, key = { "return-${it.id}" }) { r ->
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(
                        (r.returnedDay ?: r.sales?.nameRu ?: r.id) +
                            (r.sales?.number?.let { " #$it" }.orEmpty()),
                        fontWeight = FontWeight.Bold,
                    )
                    Text("${r.localType} · ${r.rawStatus}", color = Color.Gray)
                    Text(m.money(r.total))
                }
            }
        }
        // Paging returns keeps the current sales page.
        item { Pager(m, d.returns.page, d.returns.next) { p -> m.openDay(d.day, d.sales.page, p) } }
    }
}
