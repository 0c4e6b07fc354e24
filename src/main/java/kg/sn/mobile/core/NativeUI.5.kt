package kg.sn.mobile.core

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

@Composable
private fun ShopSelector(m: NativeModel) {
    var expanded: Boolean by remember { mutableStateOf(false) }
    Box {
        // Disabled while m.busy, so the menu cannot be opened then, though a menu already open
        // stays usable.
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth(), enabled = !m.busy) {
            // Falls back to a translated placeholder when no shop is selected.
            Text(m.shop?.name ?: m.t("Магазин"), maxLines = 2)
        }
        // Box anchors the menu to the button; with empty m.shops it opens empty.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            m.shops.forEach { s ->
                DropdownMenuItem(
                    text = { Text(s.name) },
                    onClick = { expanded = false; m.selectShop(s.id) },
                )
            }
        }
    }
}
