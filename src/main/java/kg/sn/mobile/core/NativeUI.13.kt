package kg.sn.mobile.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Alerts screen: the shop selector with the history toggle, the list of stock alerts and the pager under it.

@Composable private fun AlertsView(m: NativeModel) { LazyColumn(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { item { ShopSelector(m); Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(checked = m.includeHistory, onCheckedChange = { m.setHistory(it) }, enabled = !m.busy); Text(m.t("Показывать историю")) } }; items(m.alerts?.content.orEmpty(), key = { it.id }) { item -> StockAlertItem(m, item) }; item { if (m.alerts?.content?.isEmpty() == true) Text(m.t("Уведомлений пока нет")); Pager(m, m.alertPage, m.alerts?.next == true) { m.pageAlerts(it) } } } }
