package kg.sn.mobile.core

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val green = Color(0xFF1C704C)

@Composable
private fun PeriodSelector(m: NativeModel) {
    // The shop selector sits above the chip row, outside the Row.
    ShopSelector(m)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // Only these four periods are offered; a chip shows as selected only when m.days matches
        // exactly, and all chips are disabled while m.busy.
        listOf(1,7,30,60).forEach { d -> FilterChip(m.days==d, { m.selectDays(d) }, label={ Text(m.t(if (d==1) "Сегодня" else "$d дней"), fontSize = 12.sp) }, enabled=!m.busy) }
    }
}

@Composable
private fun Metric(title: String, value: String, modifier: Modifier = Modifier) {
    // Background comes before padding so the 6% green tint and rounded corners also cover the 14dp
    // inset.
    Column(modifier.background(green.copy(.06f), RoundedCornerShape(13.dp)).padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(title, color = Color.Gray, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        Text(value, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}
