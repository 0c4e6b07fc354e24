package kg.sn.mobile.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.max

internal val green = Color(0xFF1C704C)

private val gold = Color(0xFFAD7B2F)

internal fun DrawScope.drawSalesLine(
    r: Report,
    left: Float,
    right: Float,
    top: Float,
    bottom: Float,
    minimum: Double,
    maximum: Double,
    profit: Boolean
) {
    // A single point is centred between the margins; otherwise points are spread evenly from left
    // to size.width - right. Example: width 300, left 20, right 10, 5 points gives a step of 270 /
    // 4 = 67.5, so i = 2 lands at 155.
    fun x(i: Int) = if (r.points.size == 1) left + (size.width - left - right) / 2f else
        left + i * (size.width - left - right) / max(1, r.points.size - 1)

    // Flips the axis so maximum maps to top and minimum to size.height - bottom. Example: top 10,
    // bottom 30, height 240, range 0..100, value 25 gives 10 + 0.75 * 200 = 160.
    fun y(value: Double) = top + ((maximum - value) / (maximum - minimum) * (size.height - top - bottom)).toFloat()
    val path = Path()
    var active = false
    // Only the profit series can have gaps, because net is read without a null check.
    r.points.forEachIndexed { i, point ->
        val value = if (profit) point.profit?.toDouble() else point.net.toDouble()
        // A point without a value breaks the line; the next value starts a new segment.
        if (value == null) {
            active = false
        } else {
            if (active) path.lineTo(x(i), y(value)) else path.moveTo(x(i), y(value))
            active = true
        }
    }
    val color = if (profit) gold else green
    // Profit is drawn gold and dashed (9 on, 7 off) so it stays distinct from the solid green net
    // line.
    drawPath(
        path,
        color,
        style = Stroke(
            width = 2.dp.toPx(),
            pathEffect = if (profit) PathEffect.dashPathEffect(floatArrayOf(9f, 7f)) else null
        )
    )
}

@Composable
private fun TeamView(m: NativeModel) {
    val rows = m.employees
    LazyColumn(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { PeriodSelector(m) }
        // Keying by id keeps each row's state with its employee across reloads; LazyColumn rejects
        // duplicate keys.
        items(rows, key = { it.id }) { e ->
            Card {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Avatar(e)
                    Spacer(Modifier.width(12.dp))
                    // The weight gives the text the leftover width, so long names ellipsize
                    // instead of pushing the status chip off the row.
                    Column(Modifier.weight(1f)) {
                        Text(e.name, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(
                            e.roles.joinToString(", "),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    val active = e.status == "ACTIVE"
                    Surface(
                        color = if (active) MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.surfaceVariant,
                        shape = CircleShape
                    ) {
                        // Any status other than ACTIVE or INVITED falls through to the last label.
                        Text(
                            if (active) "Активен" else if (e.status == "INVITED") "Приглашен" else "Уволен",
                            Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            color = if (active) MaterialTheme.colorScheme.onPrimaryContainer
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                }
            }
        }
    }
}
