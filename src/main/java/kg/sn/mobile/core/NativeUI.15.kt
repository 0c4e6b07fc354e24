package kg.sn.mobile.core

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** A short highlighted line. */
@Composable
private fun Tag(text: String) = Text(
    text,
    color = MaterialTheme.colorScheme.primary,
    fontWeight = FontWeight.Bold,
    modifier = Modifier.padding(top = 4.dp),
)

/** «В других корпусах» — one alternative-building line each. */
@Composable
private fun BuildingsCard(buildings: List<RankedBuilding>, lang: String) = Card(
    title = "В других корпусах",
    header = { Text(if (lang == "kg") "Башкалар — образ алсак, ушул кампусуңарга келет" else "Если из остальных — будет к нашему кампусу") },
) { buildings.forEach { BuildingRow(it, lang) } }

@Composable
private fun BuildingRow(b: RankedBuilding, lang: String) {
    val col = when (b.band) {
        "heavy" -> Colors.Heavy
        "moderate" -> Colors.Moderate
        "minimal" -> Colors.Minimal
        else -> null
    }
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween) {
            // Weight 1 gives the name all width the badge leaves, so a long name wraps instead of
            // pushing the badge off the right edge.
            Text(b.name, modifier = Modifier.weight(1f).padding(end = 8.dp))
            if (col != null) LevelBadge(b.band, col, lang)
        }
        b.levels.forEach { Text("  · ${it.label}") }
    }
}

@Composable
private fun LevelBadge(band: String, col: Color, lang: String) =
    Box(modifier = Modifier.background(col.copy(alpha = 0.18f), RoundedCornerShape(8.dp)).padding(horizontal = 7.dp, vertical = 2.dp)) {
        Text(levelName(band, lang), style = MaterialTheme.typography.labelSmall, color = col, fontWeight = FontWeight.Bold)
    }

/** Previous/next arrows around the current page number. */
@Composable
private fun Pager(m: NativeModel, page: Int, next: Boolean, action: (Int) -> Unit) = Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
) {
    // Disabled on the first page (page 0) and while m.busy is set, so no second page request
    // starts.
    TextButton(onClick = { action(page - 1) }, enabled = page > 0 && !m.busy) {
        Text("← ${m.t("Назад")}")
    }
    // Page is zero-based; page 0 shows as "1".
    Text((page + 1).toString())
    // The caller's next flag alone decides whether a further page exists.
    TextButton(onClick = { action(page + 1) }, enabled = next && !m.busy) {
        Text("${m.t("Далее")} →")
    }
}

/** A single-day result list. */
@Composable
private fun DayView(m: NativeModel) {
    val d = m.dayResult
    LazyColumn(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        dayViewItems(d, m)
    }
}
