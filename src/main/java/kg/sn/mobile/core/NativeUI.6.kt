package kg.sn.mobile.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Catalog screen: the shop selector, a search field, the product list filtered
// by name or SKU, and the shop address and hours.
@Composable
private fun CatalogView(m: NativeModel) {
    // The query survives recomposition but resets when the screen is recreated.
    var q by remember { mutableStateOf("") }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { ShopSelector(m) }
        item { OutlinedTextField(value = q, onValueChange = { q = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text(m.t("Поиск")) }) }
        // An empty query keeps every product; otherwise matching ignores case, so "ab" matches SKU
        // "AB-12". The filter reruns on every recomposition.
        val items = m.products.filter { q.isEmpty() || it.name.contains(q, ignoreCase = true) || it.sku.contains(q, ignoreCase = true) }
        // Keying by id keeps each row's state with its product as the filter changes; two products
        // sharing an id make the list throw.
        items(items, key = { it.id }) { product ->
            CatalogProductItem(product, m)
        }
        // A missing shop, address or hours shows as empty text rather than removing the line.
        item { Text(m.shop?.address.orEmpty(), fontSize = 12.sp); Text(m.shop?.hours.orEmpty(), fontSize = 12.sp); Spacer(Modifier.height(18.dp)) }
    }
}
