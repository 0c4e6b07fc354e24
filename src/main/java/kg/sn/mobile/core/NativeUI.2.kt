package kg.sn.mobile.core

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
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

/**
 * The leading 0xFF is the alpha byte, so this colour is fully opaque.
 */
private val green = Color(0xFF1C704C)

/**
 * The box size is in dp but the text is in sp, so the user's font scale enlarges only the letters.
 */
@Composable private fun Brand() = Box(Modifier.size(58.dp).background(green, RoundedCornerShape(16.dp)), contentAlignment = Alignment.Center) { Text("SN", color = Color.White, fontSize = 23.sp, fontWeight = FontWeight.Bold) }

@Composable private fun Language(m: NativeModel) = Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
    // A chip is selected only when m.language equals its code exactly, so any other value leaves
    // all three unselected. Tapping passes the code, not the label.
    listOf("ru" to "Русский", "ky" to "Кыргызча", "en" to "English").forEach { (code, name) ->
        FilterChip(selected = m.language == code, onClick = { m.updateLanguage(code) }, label = { Text(name) })
    }
}
