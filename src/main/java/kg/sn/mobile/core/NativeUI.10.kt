package kg.sn.mobile.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun OwnerView(m: NativeModel) = LazyColumn(
    modifier = Modifier.padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(14.dp)
) {
    // Added before the report check, so a period can still be chosen when no report is loaded.
    item { PeriodSelector(m) }
    // The elvis fallback runs only when report is null, because let here always ends in item,
    // which returns Unit. The "no data" text then replaces every metric row.
    m.report?.let { r ->
        item {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) on both metrics gives each half of the row's width after the 10 dp
                // gap.
                Metric(m.t("Выручка после возвратов"), m.money(r.totals.net), Modifier.weight(1f))
                Metric(m.t("Операционный результат"), m.money(r.totals.result), Modifier.weight(1f))
            }
        }
        item {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                Metric(m.t("Чеков"), r.totals.receipts.toString(), Modifier.weight(1f))
                Metric(m.t("Возвраты"), m.money(r.totals.refunds), Modifier.weight(1f))
            }
        }
        item {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                Metric(m.t("Валовая прибыль"), m.money(r.totals.profit), Modifier.weight(1f))
                Metric(m.t("Расходы"), m.money(r.totals.expenses), Modifier.weight(1f))
            }
        }
        // Alone in its row, so it takes the full width instead of a weight.
        item { Metric(m.t("Средний чек"), m.money(r.totals.average), Modifier.fillMaxWidth()) }
        item { SalesChart(m, r) }
        item {
            Text(
                m.t("Остатки на сервере отражают последнюю полученную синхронизацию касс."),
                color = Color.Gray,
                fontSize = 12.sp
            )
        }
    } ?: item { Text(m.t("Нет данных")) }
}
