package kg.sn.mobile.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Builds the orders screen: a login button, the empty-orders notice, the paging control and
// the list of orders with a cancel confirmation dialog.
@Composable
private fun OrdersView(model: NativeModel) {
  // Order awaiting confirmation; null hides the dialog. It is not kept across configuration
  // changes.
  var cancel by remember { mutableStateOf<CustomerOrder?>(null) }
  LazyColumn(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
    if (model.session == null) {
      item { Button(onClick = { model.showLogin = true }) { Text(model.t("Войти")) } }
    }
    // Logged-out users get the login button instead.
    if (model.orders.isEmpty() && model.session != null) {
      item { Text(model.t("Заказов пока нет")) }
    }
    if (model.session != null) {
      item { Pager(model, model.customerOrderPage, model.customerOrdersNext, model::customerOrderPageAction) }
    }
    // Ids must be unique: LazyColumn rejects duplicate keys, and stable keys keep each row's state
    // with its order.
    items(model.orders, key = { it.id }) { order ->
      OrderItem(order, model, cancel) { cancel = it }
    }
  }
  if (cancel != null) {
    // Confirm reads the order before clearing it, while dismissing only clears it.
    AlertDialog(
      onDismissRequest = { cancel = null },
      confirmButton = { TextButton(onClick = { cancel?.let { model.cancelOrder(it.id) }; cancel = null }) { Text(model.t("Отменить заказ")) } },
      dismissButton = { TextButton(onClick = { cancel = null }) { Text(model.t("Назад")) } },
      title = { Text(model.t("Отменить заказ?")) },
    )
  }
}
