package kg.sn.mobile.core

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

// Basket screen: lists the cart contents, the delay choices, the order note
// and the checkout button.
@Composable
private fun BasketView(model: NativeModel) {
    LazyColumn(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            Text(model.t("Корзина"), style = MaterialTheme.typography.headlineSmall)
            Text(model.shop?.name.orEmpty())
        }
        if (model.quantities.isEmpty()) item { Text(model.t("Корзина пуста")) }
        // Rows come only from products in model.products whose id is a key in quantities, so a
        // quantity whose id has no matching product gets no row.
        val basketProducts = model.products.filter { model.quantities.containsKey(it.id) }
        // LazyColumn requires unique keys, so two products with the same id here would throw.
        items(basketProducts, key = { it.id }) { product ->
            ElevatedCard(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    AsyncImage(product.imageURL, null, modifier = Modifier.size(60.dp).clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.surfaceVariant), contentScale = ContentScale.Crop)
                    Column(Modifier.weight(1f).padding(horizontal = 10.dp)) { Text(product.title, maxLines = 2, fontWeight = FontWeight.SemiBold); Text(model.money(product.price)) }
                    // An id missing from quantities shows as 0.
                    Stepper(model.quantities[product.id] ?: 0) { model.inc(product.id) }
                }
            }
        }
        item { Text("${model.t("Итого")}: ${model.money(model.total)}", style = MaterialTheme.typography.titleLarge) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // A delay outside these four values leaves no chip selected.
                listOf(15, 30, 60, 120).forEach { minutes ->
                    FilterChip(selected = model.delay == minutes, onClick = { model.updateDelay(minutes) }, label = { Text("$minutes ${model.t("мин")}") }, enabled = !model.frozen)
                }
            }
        }
        item { OutlinedTextField(model.note, { model.updateNote(it) }, Modifier.fillMaxWidth(), label = { Text(model.t("Комментарий")) }, enabled = !model.frozen) }
        // While a checkout result is unconfirmed, its requested pickup time is shown next to the
        // retry text.
        model.pending?.let {
            item {
                Text(model.t("Результат оформления не подтверждён. Повторите запрос — второй заказ не создастся."))
                Text(it.request.pickupAt, fontSize = 12.sp)
            }
        }
        // The button stays enabled with an empty cart while a pending result exists, so that
        // result can still be checked.
        item {
            Button(
                onClick = { model.checkout() },
                Modifier.fillMaxWidth(),
                enabled = !model.busy && (model.quantities.isNotEmpty() || model.pending != null),
            ) {
                // All three labels call checkout(); the sign-in label wins whenever there is no
                // session, even with a pending result.
                Text(model.t(if (model.session == null) "Войти" else if (model.pending == null) "Оформить предзаказ" else "Проверить результат оформления"))
            }
            Text(model.t("Заказ оформляется без онлайн-оплаты. Оплата на кассе при получении."), color = Color.Gray, fontSize = 12.sp)
        }
    }
}
