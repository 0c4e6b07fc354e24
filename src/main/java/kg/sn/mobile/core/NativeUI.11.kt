package kg.sn.mobile.core

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import kotlin.math.roundToInt

@Composable
private fun SalesChart(m: NativeModel, r: Report) {
    // Falls back to the latest point when the selected day is not in this report; null only when
    // the report has no points.
    val selected = r.points.firstOrNull { it.day == m.selectedDay } ?: r.points.lastOrNull()
    var calendar by remember { mutableStateOf(false) }
    Card {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(m.t("Продажи и прибыль по дням"), fontWeight = FontWeight.Bold)
            selected?.let { p ->
                Text(p.day, fontWeight = FontWeight.SemiBold)
                Text("${m.t("Выручка после возвратов")}: ${m.money(p.net)}")
                Text("${m.t("Операционный результат")}: ${m.money(p.profit)}")
                Text("${m.t("Возвраты")}: ${m.money(p.refunds)}")
            }
            // A tap maps its x fraction across the full width to the nearest point index, ignoring
            // the axis padding; with fewer than two points taps do nothing.
            Canvas(
                Modifier.fillMaxWidth().height(210.dp)
                    .semantics { contentDescription = "${selected?.day}: ${m.money(selected?.net)}" }
                    .pointerInput(r.points) { detectTapGestures { offset -> if (r.points.size >= 2) { val index = ((offset.x / size.width) * (r.points.size - 1)).roundToInt().coerceIn(0, r.points.lastIndex); m.selectDay(r.points[index].day) } } }
            ) {
                val left = 44.dp.toPx(); val right = 12.dp.toPx(); val top = 12.dp.toPx(); val bottom = 30.dp.toPx()
                // Appending 0.0 keeps zero inside the axis range even when every value is
                // positive.
                val allValues = r.points.flatMap { listOfNotNull(it.net.toDouble(), it.profit?.toDouble()) } + 0.0
                val minValue = allValues.minOrNull() ?: 0.0
                val maxValue = allValues.maxOrNull() ?: 1.0
                // Padding is 12% of the span, at least 0.12, so equal values still give a non-zero
                // range. For values 0..5000, pad is 600 and the axis runs 0..5600.
                val pad = maxOf(1.0, maxValue - minValue) * .12
                // The axis always includes zero; it only extends below zero when there are negative values.
                val minimum = if (minValue < 0.0) minValue - pad else 0.0
                val maximum = maxValue + pad
                // A single point sits at the left edge because the divisor is at least 1.
                fun x(i: Int) = left + (i.toFloat() / (r.points.size - 1).coerceAtLeast(1)) * (size.width - left - right)
                // Screen y grows downward, so larger values are drawn higher.
                fun y(v: Double): Float = top + ((maximum - v) / (maximum - minimum)).toFloat() * (size.height - top - bottom)
                val axisPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.GRAY; textSize = 10.sp.toPx() }
                for (tick in 0..3) {
                    val v = minimum + (maximum - minimum) * tick / 3
                    drawLine(Color(0xFFE2E8DE), Offset(left, y(v)), Offset(size.width - right, y(v)), 1f)
                    // Locale.ROOT keeps a dot separator. For example, 2500 is drawn as "2.5k".
                    drawContext.canvas.nativeCanvas.drawText(if (kotlin.math.abs(v) >= 1000) String.format(Locale.ROOT, "%.1fk", v / 1000) else v.roundToInt().toString(), 0f, y(v), axisPaint)
                }
                fun line(profit: Boolean) {
                    // Days without profit are skipped, so the profit line joins the neighbouring
                    // days across the gap.
                    val pts = r.points.mapIndexedNotNull { i, p -> (if (profit) p.profit?.toDouble() else p.net.toDouble())?.let { Offset(x(i), y(it)) } }
                    for (i in 0 until pts.lastIndex) drawLine(if (profit) orange else green, pts[i], pts[i + 1], 3f)
                }
                line(false); line(true)
                // Labels go on the first, last and every size/4-th day; takeLast(5) keeps the
                // MM-dd part of the ISO date.
                r.points.forEachIndexed { i, p ->
                    if (i == 0 || i == r.points.lastIndex || i % maxOf(1, r.points.size / 4) == 0) drawContext.canvas.nativeCanvas.drawText(p.day.takeLast(5), x(i) - 12.dp.toPx(), size.height - 3.dp.toPx(), axisPaint)
                    if (p.day == selected?.day) { drawLine(Color.Gray.copy(alpha = .4f), Offset(x(i), top), Offset(x(i), size.height - bottom)); drawCircle(green, 4.dp.toPx(), Offset(x(i), y(p.net.toDouble()))) }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = { calendar = true }, enabled = !m.busy) { Text(selected?.day ?: m.t("День на графике")) }
                Button(onClick = { selected?.let { m.openDay(it.day) } }, enabled = !m.busy && selected != null) { Text(m.t("Открыть день")) }
            }
            Text(m.t("Наведите или коснитесь графика, чтобы увидеть суммы. Нажмите, чтобы открыть день."), color = Color.Gray, fontSize = 12.sp)
        }
    }
    // The points must not be empty because the anchor may fall back to last().
    if (calendar && r.points.isNotEmpty()) {
        val anchor = selected?.day ?: r.points.last().day
        // The picker works in UTC midnight millis, so converting through UTC keeps the same
        // calendar day. Only days present in the report can be picked.
        val state = rememberDatePickerState(initialSelectedDateMillis = LocalDate.parse(anchor).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), selectableDates = object : SelectableDates {
            override fun isSelectableDate(utcTimeMillis: Long): Boolean = r.points.any { it.day == Instant.ofEpochMilli(utcTimeMillis).atZone(ZoneOffset.UTC).toLocalDate().toString() }
        })
        DatePickerDialog(onDismissRequest = { calendar = false }, confirmButton = { TextButton(onClick = { state.selectedDateMillis?.let { m.openDay(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString()) }; calendar = false }) { Text(m.t("Открыть день")) } }, dismissButton = { TextButton(onClick = { calendar = false }) { Text(m.t("Назад")) } }) { DatePicker(state = state) }
    }
}

private val green = Color(0xFF1C704C)
