/*
 * Draws the app's whole Compose interface from one NativeModel. NativeApp picks a body screen from
 * the model's flags, role and tab, and stacks the login sheet and dialogs over it. Screens show
 * model fields and turn user actions into model calls. Short-lived UI state, such as the search
 * text, open menus, the order awaiting cancel confirmation, the calendar flag and the sign-in
 * fields, lives in remember and is lost when its composable leaves composition. Helpers such as
 * ShopSelector, Stepper, Pager, Metric and quantity are shared by the customer and owner screens.
 * SalesChart and drawSalesLine must get the same paddings and value range so that lines, ticks,
 * the marker and taps line up.
 */
package kg.sn.mobile.core

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.ui.Alignment
import androidx.compose.material3.Button
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ElevatedCard
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material3.Card
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextOverflow
import kotlin.math.max
import androidx.compose.material3.Checkbox
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Applies the theme and hooks the system back button. It then lays out the top bar, the bottom
 * navigation and one body screen. Last it stacks the customer login sheet, the error dialog and
 * the receipt dialog, so these overlays cover whichever screen is showing. The notifications
 * callback is only passed through to the settings screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NativeApp(m: NativeModel, notifications: () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = green,
            secondary = Color(0xFF446A5C),
            background = Color(0xFFF5F7F3),
        )
    ) {
        // The back handler is on only while one of these three layers is open. Otherwise back
        // presses fall through to other handlers or the system.
        val shouldIntercept = m.showReceipt || m.showDay || m.showLogin
        BackHandler(enabled = shouldIntercept) {
            // Each press closes one layer, top layer first. A receipt opened from the day view
            // closes before the day view does. The last branch runs only when showLogin is the
            // flag that switched the handler on.
            when {
                m.showReceipt -> m.closeReceipt()
                m.showDay -> m.closeDay()
                else -> m.showLogin = false
            }
        }
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(if (m.role == AppRole.OWNER) "SN · ${m.t("Владелец")}" else "SN Market") },
                    navigationIcon = {
                        if (m.showDay) {
                            // The arrow appears only in the day view and does the same as a system
                            // back press there.
                            TextButton(onClick = m::closeDay) {
                                Text("←")
                            }
                        }
                    },
                    actions = {
                        if (m.busy) {
                            // While a request runs, a spinner takes the refresh button's place, so
                            // a refresh cannot be started from the bar. Refresh is offered only
                            // once the model is configured.
                            CircularProgressIndicator(
                                modifier = Modifier.size(22.dp),
                                strokeWidth = 2.dp,
                            )
                        } else if (m.configured) {
                            TextButton(onClick = { m.refresh() }) {
                                Text("⟳")
                            }
                        }
                    },
                )
            },
            bottomBar = {
                if (m.configured && (m.role == AppRole.CUSTOMER || m.session != null) && !m.showDay) {
                    // The bar shows only once configured. Customers always get it, owners only
                    // after sign-in, and it is hidden in the day view. Label positions 0–3 are the
                    // tab indices that the body's when reads below.
                    val labels = if (m.role == AppRole.CUSTOMER) {
                        listOf("Каталог", "Корзина", "Мои заказы", "Профиль")
                    } else {
                        listOf("Обзор бизнеса", "Сотрудники и KPI", "Уведомления", "Настройки")
                    }
                    NavigationBar {
                        labels.forEachIndexed { index, label ->
                            NavigationBarItem(
                                selected = m.tab == index,
                                onClick = { m.selectTab(index) },
                                icon = {
                                    if (index == 1 && m.role == AppRole.CUSTOMER && m.quantities.isNotEmpty()) {
                                        // The badge counts the entries in quantities, which is
                                        // distinct products in the basket rather than units: two
                                        // products at 3 pieces each show 2.
                                        BadgedBox(badge = { Badge { Text(m.quantities.size.toString()) } }) {
                                            Icon(NavIcons.tab(m.role, index), contentDescription = null)
                                        }
                                    } else {
                                        Icon(NavIcons.tab(m.role, index), contentDescription = null)
                                    }
                                },
                                enabled = !m.busy,
                                label = { Text(m.t(label), fontSize = 10.sp, maxLines = 2) },
                            )
                        }
                    }
                }
            },
        ) { padding ->
            Column(
                modifier = Modifier.fillMaxSize().padding(padding),
                verticalArrangement = Arrangement.Top,
            ) {
                // The offline banner sits above the body in the column, so it pushes the screen
                // down instead of covering it.
                if (m.offline) Text(
                    m.t("Нет связи — данные могли устареть"),
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFFFEDC8))
                        .padding(8.dp),
                    fontSize = 12.sp,
                )
                // Branch order matters. The connection screen wins over everything, an owner
                // without a session gets the sign-in form inline, and the day view replaces the
                // tabs before role and tab are read. Any tab value of 3 or more falls through to
                // settings.
                when {
                    !m.configured -> ConnectionScreen(m)
                    m.role == AppRole.OWNER && m.session == null -> AuthForm(m)
                    m.showDay -> DayView(m)
                    m.role == AppRole.CUSTOMER -> when (m.tab) {
                        0 -> CatalogView(m); 1 -> BasketView(m); 2 -> OrdersView(m); else -> SettingsView(m, notifications)
                    }
                    else -> when (m.tab) {
                        0 -> OwnerView(m); 1 -> TeamView(m); 2 -> AlertsView(m); else -> SettingsView(m, notifications)
                    }
                }
            }
        }

        // Customers sign in through this sheet. Owners never see it, because their sign-in form is
        // already the body.
        if (m.showLogin && m.role == AppRole.CUSTOMER) {
            ModalBottomSheet(onDismissRequest = { m.showLogin = false }) { AuthForm(m) }
        }
        // The dismiss request and the close button both clear error, which removes the dialog on
        // the next composition.
        if (m.error != null) {
            AlertDialog(
                onDismissRequest = { m.error = null },
                confirmButton = { TextButton(onClick = { m.error = null }) { Text(m.t("Закрыть")) } },
                title = { Text(m.t("Информация")) },
                text = { Text(m.error ?: "") },
            )
        }
        if (m.showReceipt) {
            // Dismissing or pressing close both go through closeReceipt, the same call the back
            // handler uses.
            AlertDialog(
                onDismissRequest = m::closeReceipt,
                confirmButton = { TextButton(onClick = m::closeReceipt) { Text(m.t("Закрыть")) } },
                title = { Text(m.t("Чек")) },
                text = {
                    val detail = m.detail
                    if (detail == null) CircularProgressIndicator() else LazyColumn {
                        // While detail is still null the dialog shows a spinner. Once loaded, it
                        // lists the header, one entry per line item and the receipt total.
                        item {
                            Text(detail.receipt.reference, fontWeight = FontWeight.Bold)
                            val shop = m.shop
                            // The sale time is stamped in the selected shop's timezone, or in UTC
                            // when no shop is selected.
                            val zone = shop?.timezone ?: "UTC"
                            Text(ShopDates.stamp(detail.receipt.soldAt, zone, m.language))
                            Text(detail.receipt.cashier)
                        }
                        items(detail.items) { line ->
                            Text("${line.name} × ${line.quantity}")
                            Text(m.money(line.total))
                        }
                        item { Text("${m.t("Сумма чека")}: ${m.money(detail.receipt.amount)}", fontWeight = FontWeight.Bold) }
                    }
                },
            )
        }
    }
}

/**
 * The brand green is the theme primary and also colors the brand badge, avatars, metric tiles, the
 * net sales line and the chart marker.
 */
private val green = Color(0xFF1C704C)
/**
 * Used only for the dashed profit line on the sales chart.
 */
private val gold = Color(0xFFAD7A2F)

// Order state codes mapped to their display labels
private val states = mapOf(
    "NEW" to "Новый",
    "CONFIRMED" to "Подтверждён",
    "READY" to "Готов к выдаче",
    "COMPLETED" to "Выдан",
    "CANCELLED" to "Отменён",
    "EXPIRED" to "Истёк",
)

/**
 * The brand badge shown on the connection and settings screens.
 */
@Composable private fun Brand() = Box(Modifier.size(58.dp).background(green, RoundedCornerShape(16.dp)), contentAlignment = Alignment.Center) { Text("SN", color = Color.White, fontSize = 23.sp, fontWeight = FontWeight.Bold) }

/**
 * Shows one chip per supported language code. The chip whose code equals the model's language is
 * selected, and a tap passes that code to updateLanguage.
 */
@Composable private fun Language(m: NativeModel) = Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
    listOf("ru" to "Русский", "ky" to "Кыргызча", "en" to "English").forEach { (code, name) ->
        FilterChip(selected = m.language == code, onClick = { m.updateLanguage(code) }, label = { Text(name) })
    }
}

// Shows a spinner while connecting, otherwise a retry button.
@Composable
private fun ConnectionScreen(m: NativeModel) {
    Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start) {
        Brand()
        Text(m.t("Подключение к серверу"), style = MaterialTheme.typography.headlineSmall)
        // The retry button can only be pressed while no request runs. This screen stays up until
        // the model reports configured, as the body branch in NativeApp requires.
        if (m.busy) CircularProgressIndicator() else Button({ m.start() }) { Text(m.t("Повторить")) }
        Language(m)
    }
}

// Accessors for the auth form's remembered state.
private fun loginOf(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun setLogin(s: androidx.compose.runtime.MutableState<String>, v: String) {
    s.value = v
}

private fun passwordOf(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun setPassword(s: androidx.compose.runtime.MutableState<String>, v: String) {
    s.value = v
}

private fun nameOf(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun setName(s: androidx.compose.runtime.MutableState<String>, v: String) {
    s.value = v
}

private fun registerOf(s: androidx.compose.runtime.MutableState<Boolean>) = s.value
private fun setRegister(s: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun showPasswordOf(s: androidx.compose.runtime.MutableState<Boolean>) = s.value
private fun setShowPassword(s: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) {
    s.value = v
}
@Composable
@Suppress("UNUSED_PARAMETER")
private fun LazyItemScope.authFormTitle(m: NativeModel, register: androidx.compose.runtime.MutableState<Boolean>) = run {
    Text(m.t(if (registerOf(register)) "Создать аккаунт" else "Добро пожаловать"), style = MaterialTheme.typography.headlineSmall)
}

@Composable
@Suppress("UNUSED_PARAMETER")
private fun LazyItemScope.authFormLoginField(m: NativeModel, login: androidx.compose.runtime.MutableState<String>) = run {
    OutlinedTextField(loginOf(login), { setLogin(login, it) }, Modifier.fillMaxWidth(), label = { Text(m.t(if (m.role == AppRole.CUSTOMER) "Телефон" else "Логин")) }, keyboardOptions = KeyboardOptions(keyboardType = if (m.role == AppRole.CUSTOMER) KeyboardType.Phone else KeyboardType.Text), singleLine = true)
}

// Signs in (or registers, passing the name) and then clears the password field.
@Suppress("UNUSED_PARAMETER")
private fun submitAuth(m: NativeModel, login: androidx.compose.runtime.MutableState<String>, password: androidx.compose.runtime.MutableState<String>, register: androidx.compose.runtime.MutableState<Boolean>, name: androidx.compose.runtime.MutableState<String>) = run {
    m.signIn(loginOf(login), passwordOf(password), if (registerOf(register)) nameOf(name) else null, registerOf(register))
    setPassword(password, "")
}

@Composable
@Suppress("UNUSED_PARAMETER")
private fun RowScope.authFormSubmitLabel(m: NativeModel, register: androidx.compose.runtime.MutableState<Boolean>) = run {
    Text(m.t(if (registerOf(register)) "Создать аккаунт" else "Войти"))
}

@Composable
@Suppress("UNUSED_PARAMETER")
private fun RowScope.authFormSwitchLabel(m: NativeModel, register: androidx.compose.runtime.MutableState<Boolean>) = run {
    Text(m.t(if (registerOf(register)) "Войти" else "Регистрация"))
}

@Composable
private fun ShopSelector(m: NativeModel) {
    // Each selector keeps its own open flag, so the selectors on different screens do not share an
    // open menu.
    var expanded: Boolean by remember { mutableStateOf(false) }
    Box {
        // The button is disabled while busy, so a shop switch cannot be started during a running
        // request. It shows the placeholder label until a shop is selected.
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth(), enabled = !m.busy) {
            Text(m.shop?.name ?: m.t("Магазин"), maxLines = 2)
        }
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

// Catalog screen: the shop selector, a search field, the product list filtered
// by name or SKU, and the shop address and hours.
@Composable
private fun CatalogView(m: NativeModel) {
    // The query lives only while the catalog is composed, so switching tabs and coming back clears
    // it.
    var q by remember { mutableStateOf("") }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { ShopSelector(m) }
        item { OutlinedTextField(value = q, onValueChange = { q = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text(m.t("Поиск")) }) }
        // The filter is rebuilt on every composition. An empty query keeps every product.
        // Otherwise it does a case-insensitive substring match on name or SKU: "mil" matches
        // "Milk".
        val items = m.products.filter { q.isEmpty() || it.name.contains(q, ignoreCase = true) || it.sku.contains(q, ignoreCase = true) }
        // Rows are keyed by product id, so each card keeps its identity when the filter changes
        // which products are shown.
        items(items, key = { it.id }) { product ->
            CatalogProductItem(product, m)
        }
        // The address and hours print as empty text when no shop is selected.
        item { Text(m.shop?.address.orEmpty(), fontSize = 12.sp); Text(m.shop?.hours.orEmpty(), fontSize = 12.sp); Spacer(Modifier.height(18.dp)) }
    }
}

// A catalog card: name, SKU, price, what is available, and a stepper that adds or removes one
// step of the product (1 for PCS and PACK, 0.5 otherwise).
@Composable
private fun CatalogProductItem(product: Product, m: NativeModel) = ElevatedCard(Modifier.fillMaxWidth()) {
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(product.name, maxLines = 2, fontWeight = FontWeight.SemiBold)
            Text(product.sku, color = Color.Gray, fontSize = 12.sp)
            Text(m.money(product.price))
            // Stock is shown with the same trailing-zero trimming as quantities, followed by the
            // product's unit.
            Text("${m.t("В наличии")}: ${quantity(product.available)} ${product.unit}", fontSize = 12.sp)
        }
        // A product missing from quantities shows 0. Each press hands change the product and a
        // signed step, and the stepper is off while the model is frozen.
        Stepper(m.quantities[product.id] ?: BigDecimal.ZERO, product.step, enabled = !m.frozen) { m.change(product, it) }
    }
}

/** − value +: each press hands on one step down or up. */
@Composable
private fun Stepper(value: BigDecimal, step: BigDecimal, enabled: Boolean = true, press: (BigDecimal) -> Unit) = Row(verticalAlignment = Alignment.CenterVertically) {
    // Minus sends the negated step and does no clamping: at 0 it still sends −step, so any floor
    // is left to the caller's handler.
    OutlinedButton(onClick = { press(step.negate()) }, enabled = enabled) { Text("−") }
    // quantity also keeps whole numbers plain: 100 with a scale of 2 strips to 1E+2, and
    // toPlainString turns that back into 100.
    Text(quantity(value), Modifier.padding(horizontal = 8.dp))
    OutlinedButton(onClick = { press(step) }, enabled = enabled) { Text("+") }
}

// A quantity without trailing zeros: 1.50 shows as 1.5 and 2.0 as 2.
private fun quantity(value: BigDecimal) = value.stripTrailingZeros().toPlainString()

// Basket screen: lists the cart contents, the delay choices, the order note
// and the checkout button.
@Composable
private fun BasketView(model: NativeModel) {
    LazyColumn(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            Text(model.t("Корзина"), style = MaterialTheme.typography.headlineSmall)
            Text(model.shop?.name.orEmpty())
        }
        // The empty notice checks the quantities map, while the cards below come from the loaded
        // products filtered by those ids. Only products present in the loaded list get a card.
        if (model.quantities.isEmpty()) item { Text(model.t("Корзина пуста")) }
        val basketProducts = model.products.filter { model.quantities.containsKey(it.id) }
        items(basketProducts, key = { it.id }) { product ->
            ElevatedCard(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The image is cropped into a rounded square on a surfaceVariant background,
                    // which shows whenever no image is drawn.
                    AsyncImage(product.imageURL, null, modifier = Modifier.size(60.dp).clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.surfaceVariant), contentScale = ContentScale.Crop)
                    Column(Modifier.weight(1f).padding(horizontal = 10.dp)) { Text(product.name, maxLines = 2, fontWeight = FontWeight.SemiBold); Text(model.money(product.price)) }
                    Stepper(model.quantities[product.id] ?: BigDecimal.ZERO, product.step) { model.change(product, it) }
                }
            }
        }
        item { Text("${model.t("Итого")}: ${model.money(model.total)}", style = MaterialTheme.typography.titleLarge) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Offers four fixed pickup delays in minutes. The chip equal to the model's delay
                // is selected, and all four are off while frozen.
                listOf(15, 30, 60, 120).forEach { minutes ->
                    FilterChip(selected = model.delay == minutes, onClick = { model.updateDelay(minutes) }, label = { Text("$minutes ${model.t("мин")}") }, enabled = !model.frozen)
                }
            }
        }
        item { OutlinedTextField(model.note, { model.updateNote(it) }, Modifier.fillMaxWidth(), label = { Text(model.t("Комментарий")) }, enabled = !model.frozen) }
        // pending is a checkout whose outcome has not been confirmed. While it is set, the list
        // shows the notice and the pickup time from its request, and the button below switches to
        // rechecking.
        model.pending?.let {
            item {
                Text(model.t("Результат оформления не подтверждён. Повторите запрос — второй заказ не создастся."))
                Text(it.request.pickupAt, fontSize = 12.sp)
            }
        }
        item {
            Button(
                onClick = { model.checkout() },
                Modifier.fillMaxWidth(),
                enabled = !model.busy && (model.quantities.isNotEmpty() || model.pending != null),
            ) {
                // The label is picked in order: no session first, then no pending checkout. Every
                // state calls the same checkout method.
                Text(model.t(if (model.session == null) "Войти" else if (model.pending == null) "Оформить предзаказ" else "Проверить результат оформления"))
            }
            Text(model.t("Заказ оформляется без онлайн-оплаты. Оплата на кассе при получении."), color = Color.Gray, fontSize = 12.sp)
        }
    }
}

// Builds the orders screen: a login button, the empty-orders notice, the paging control and
// the list of orders with a cancel confirmation dialog.
@Composable
private fun OrdersView(model: NativeModel) {
  // Holds the order awaiting cancel confirmation. While it is non-null, the dialog is open and
  // every cancel button in the list is disabled.
  var cancel by remember { mutableStateOf<CustomerOrder?>(null) }
  LazyColumn(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
    // Without a session, only the login button appears. The empty notice and the pager below need
    // a session.
    if (model.session == null) {
      item { Button(onClick = { model.showLogin = true }) { Text(model.t("Войти")) } }
    }
    if (model.orders.isEmpty() && model.session != null) {
      item { Text(model.t("Заказов пока нет")) }
    }
    if (model.session != null) {
      // The pager gets the current page, the has-next flag and showCustomerOrderPage as the target
      // for page changes.
      item { Pager(model, model.customerOrderPage, model.customerOrdersNext, model::showCustomerOrderPage) }
    }
    items(model.orders, key = { it.id }) { order ->
      OrderItem(order, model, cancel) { cancel = it }
    }
  }
  if (cancel != null) {
    // Confirm passes the held order's id to cancelOrder and then clears it. Back and outside
    // dismissal only clear it.
    AlertDialog(
      onDismissRequest = { cancel = null },
      confirmButton = { TextButton(onClick = { cancel?.let { model.cancelOrder(it.id) }; cancel = null }) { Text(model.t("Отменить заказ")) } },
      dismissButton = { TextButton(onClick = { cancel = null }) { Text(model.t("Назад")) } },
      title = { Text(model.t("Отменить заказ?")) },
    )
  }
}

// One of the customer's orders. An order still NEW or CONFIRMED offers a cancel button that hands
// the order on for confirmation; it is off while a request runs or a confirmation is open.
@Composable
private fun OrderItem(order: CustomerOrder, model: NativeModel, confirming: CustomerOrder?, cancel: (CustomerOrder) -> Unit) = ElevatedCard(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(order.shopName, fontWeight = FontWeight.Bold)
        // Status codes missing from the states map are shown raw.
        Text(model.t(states[order.status] ?: order.status))
        // Amounts here use the order's own currency rather than the model's default.
        Text(model.money(order.amount, order.currency), fontWeight = FontWeight.SemiBold)
        // Times are shown in the order's own timezone.
        Text("${model.t("Создан")}: ${ShopDates.stamp(order.createdAt, order.timezone, model.language)}", fontSize = 12.sp)
        Text("${model.t("Получение")}: ${ShopDates.stamp(order.pickupAt, order.timezone, model.language)}", fontSize = 12.sp)
        // The pickup code line appears only when the order carries a code.
        order.code?.let { Text("${model.t("Код получения")}: $it", fontWeight = FontWeight.Bold) }
        // Each line shows name × quantity · price, in the order's currency.
        order.items.forEach { line -> Text("${line.name} × ${quantity(line.quantity)} · ${model.money(line.price, order.currency)}", fontSize = 12.sp) }
        if (order.status in setOf("NEW", "CONFIRMED")) {
            TextButton(onClick = { cancel(order) }, enabled = !model.busy && confirming == null) { Text(model.t("Отменить")) }
        }
    }
}

@Composable
private fun PeriodSelector(m: NativeModel) {
    // Emits the shop selector and the period chips straight into the caller's layout. Both owner
    // screens use it.
    ShopSelector(m)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // Offers four period lengths in days. A length of 1 gets its own label and the others a
        // day-count label. The chip equal to the model's days is selected, and all of them are off
        // while busy.
        listOf(1,7,30,60).forEach { d -> FilterChip(m.days==d, { m.selectDays(d) }, label={ Text(m.t(if (d==1) "Сегодня" else "$d дней"), fontSize = 12.sp) }, enabled=!m.busy) }
    }
}

@Composable
private fun Metric(title: String, value: String, modifier: Modifier = Modifier) {
    // A metric tile: a small grey title over a bold value on a rounded, 6%-alpha green background.
    Column(modifier.background(green.copy(.06f), RoundedCornerShape(13.dp)).padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(title, color = Color.Gray, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        Text(value, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Shows the owner's overview: the period selector, then either the report's metrics and chart or a
 * no-data line.
 */
@Composable
private fun OwnerView(m: NativeModel) = LazyColumn(
    modifier = Modifier.padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(14.dp)
) {
    item { PeriodSelector(m) }
    // The let block ends with an item call, which returns Unit and is never null. The elvis
    // fallback item therefore appears only when report itself is null.
    m.report?.let { r ->
        item {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Six totals are paired two per row with equal weights, and the average receipt
                // takes a full-width tile below them.
                Metric(m.t("Выручка после возвратов"), m.money(r.totals.net), Modifier.weight(1f))
                Metric(m.t("Операционный результат"), m.money(r.totals.result), Modifier.weight(1f))
            }
        }
        item {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                Metric(m.t("Чеков"), r.totals.receipts.toString(), Modifier.weight(1f))
                Metric(m.t("Возвраты"), m.money(r.totals.refunds), Modifier.weight(1f))
            }
        }
        item {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                Metric(m.t("Валовая прибыль"), m.money(r.totals.profit), Modifier.weight(1f))
                Metric(m.t("Расходы"), m.money(r.totals.expenses), Modifier.weight(1f))
            }
        }
        item { Metric(m.t("Средний чек"), m.money(r.totals.average), Modifier.fillMaxWidth()) }
        item { SalesChart(m, r) }
        item {
            Text(
                m.t("Остатки на сервере отражают последнюю полученную синхронизацию касс."),
                color = Color.Gray,
                fontSize = 12.sp
            )
        }
    } ?: item { Text(m.t("Нет данных")) }
}

/**
 * Shows the selected point's figures, a tappable canvas chart of net and profit per point, and
 * buttons that open a day from the chart or from a calendar. Taps and the calendar report back to
 * the model through selectDay and openDay.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SalesChart(m: NativeModel, r: Report) {
    // The selection falls back to the last point. It is null only when there are no points, and
    // then the figures are left out and the open-day button is disabled.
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
            // A tap maps to the nearest point index by its x fraction of the span that x(i) draws on,
            // inside the axis padding; with fewer than two points taps do nothing.
            Canvas(
                Modifier.fillMaxWidth().height(210.dp)
                    .semantics { contentDescription = "${selected?.day}: ${m.money(selected?.net)}" }
                    .pointerInput(r.points) { detectTapGestures { offset -> if (r.points.size >= 2) { val index = ((offset.x - 44.dp.toPx()) / (size.width - 44.dp.toPx() - 12.dp.toPx()) * (r.points.size - 1)).roundToInt().coerceIn(0, r.points.lastIndex); m.selectDay(r.points[index].day) } } }
            ) {
                // Paddings in pixels: the left gap holds the tick labels and the bottom gap the
                // day labels. The same values go to drawSalesLine so the lines match the ticks and
                // the marker.
                val left = 44.dp.toPx(); val right = 12.dp.toPx(); val top = 12.dp.toPx(); val bottom = 30.dp.toPx()
                // Missing profit values are skipped. 0.0 is appended so the range always spans
                // zero and minOrNull and maxOrNull never return null.
                val allValues = r.points.flatMap { listOfNotNull(it.net.toDouble(), it.profit?.toDouble()) } + 0.0
                val minValue = allValues.minOrNull() ?: 0.0
                val maxValue = allValues.maxOrNull() ?: 1.0
                // Worked example with net 200 and 500 and profit −100: values {200, 500, −100, 0}
                // give min −100 and max 500. pad is 600 × 0.12 = 72, so the axis runs from −172 to
                // 572. With all values equal to zero, pad is 0.12 and the range stays nonzero.
                val pad = maxOf(1.0, maxValue - minValue) * .12
                // The axis always includes zero; it only extends below zero when there are negative values.
                val minimum = if (minValue < 0.0) minValue - pad else 0.0
                val maximum = maxValue + pad
                // Spreads point indices evenly across the inner width. The divisor is held at 1 or
                // more, so a single point sits at the left edge here.
                fun x(i: Int) = left + (i.toFloat() / (r.points.size - 1).coerceAtLeast(1)) * (size.width - left - right)
                // Maps maximum to the top padding and minimum to the bottom padding. Larger values
                // draw higher.
                fun y(v: Double): Float = top + ((maximum - v) / (maximum - minimum)).toFloat() * (size.height - top - bottom)
                val axisPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.GRAY; textSize = 10.sp.toPx() }
                // Draws four gridlines at equal steps from minimum to maximum. For the range
                // −172..572 the ticks are −172, 76.67, 325.33 and 572. Values of 1000 or more in
                // magnitude print with one decimal and k (1500 gives 1.5k). The rest are rounded
                // (76.67 gives 77). Labels start at x 0 with their baseline on the line.
                for (tick in 0..3) {
                    val v = minimum + (maximum - minimum) * tick / 3
                    drawLine(Color(0xFFE2E8DE), Offset(left, y(v)), Offset(size.width - right, y(v)), 1f)
                    drawContext.canvas.nativeCanvas.drawText(if (kotlin.math.abs(v) >= 1000) String.format(Locale.ROOT, "%.1fk", v / 1000) else v.roundToInt().toString(), 0f, y(v), axisPaint)
                }
                drawSalesLine(r, left, right, top, bottom, minimum, maximum, profit = false)
                drawSalesLine(r, left, right, top, bottom, minimum, maximum, profit = true)
                // Day labels go on the first point, the last point and every (size/4)-th index: 30
                // points label indices 0, 7, 14, 21, 28 and 29. takeLast(5) keeps the month-day
                // part of the ISO day string that LocalDate.parse reads below.
                r.points.forEachIndexed { i, p ->
                    if (i == 0 || i == r.points.lastIndex || i % maxOf(1, r.points.size / 4) == 0) drawContext.canvas.nativeCanvas.drawText(p.day.takeLast(5), x(i) - 12.dp.toPx(), size.height - 3.dp.toPx(), axisPaint)
                    // The selected point gets a faint vertical guide and a green dot on its net
                    // value.
                    if (p.day == selected?.day) { drawLine(Color.Gray.copy(alpha = .4f), Offset(x(i), top), Offset(x(i), size.height - bottom)); drawCircle(green, 4.dp.toPx(), Offset(x(i), y(p.net.toDouble()))) }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The calendar button shows the selected day once there is one.
                OutlinedButton(onClick = { calendar = true }, enabled = !m.busy) { Text(selected?.day ?: m.t("День на графике")) }
                Button(onClick = { selected?.let { m.openDay(it.day) } }, enabled = !m.busy && selected != null) { Text(m.t("Открыть день")) }
            }
            Text(m.t("Наведите или коснитесь графика, чтобы увидеть суммы. Нажмите, чтобы открыть день."), color = Color.Gray, fontSize = 12.sp)
        }
    }
    // The calendar opens only when there are points, because the anchor day and the selectable
    // days both come from them.
    if (calendar && r.points.isNotEmpty()) {
        val anchor = selected?.day ?: r.points.last().day
        // The day becomes UTC-midnight millis, and a date is selectable only if it matches a
        // point's day. Converting back through UTC gives the same ISO string, so no timezone shift
        // moves the day.
        val state = rememberDatePickerState(initialSelectedDateMillis = LocalDate.parse(anchor).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), selectableDates = object : SelectableDates {
            override fun isSelectableDate(utcTimeMillis: Long): Boolean = r.points.any { it.day == Instant.ofEpochMilli(utcTimeMillis).atZone(ZoneOffset.UTC).toLocalDate().toString() }
        })
        // Confirm opens the picked day, if the picker holds one, and closes the dialog either way.
        DatePickerDialog(onDismissRequest = { calendar = false }, confirmButton = { TextButton(onClick = { state.selectedDateMillis?.let { m.openDay(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString()) }; calendar = false }) { Text(m.t("Открыть день")) } }, dismissButton = { TextButton(onClick = { calendar = false }) { Text(m.t("Назад")) } }) { DatePicker(state = state) }
    }
}

/**
 * Draws one series, net or profit, as a single path in the box and value range the chart computed.
 * With one point, that point is centered horizontally. Otherwise indices spread evenly from left
 * to right edge. Profit draws dashed in gold and net solid in green.
 */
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
    fun x(i: Int) = if (r.points.size == 1) left + (size.width - left - right) / 2f else
        left + i * (size.width - left - right) / max(1, r.points.size - 1)

    // Uses the same mapping as the chart's y, so the lines meet the gridlines and the marker.
    fun y(value: Double) = top + ((maximum - value) / (maximum - minimum) * (size.height - top - bottom)).toFloat()
    val path = Path()
    // active tracks whether the pen is inside a segment. A null value resets it, so the next value
    // starts with moveTo instead of a connecting lineTo.
    var active = false
    r.points.forEachIndexed { i, point ->
        val value = if (profit) point.profit?.toDouble() else point.net.toDouble()
        // A point without a value breaks the line; the next value starts a new segment.
        if (value == null) {
            active = false
        } else {
            // Net is always present, so only the profit series can break into several segments.
            if (active) path.lineTo(x(i), y(value)) else path.moveTo(x(i), y(value))
            active = true
        }
    }
    // The profit dash pattern is 9 px drawn and 7 px skipped, which keeps it apart from the solid
    // net line.
    val color = if (profit) gold else green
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
    // Shows the period selector above one card per employee, with figures for the chosen period
    // and a status badge.
    val rows = m.employees
    LazyColumn(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { PeriodSelector(m) }
        // Cards are keyed by employee id.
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
                    Column(Modifier.weight(1f)) {
                        Text(e.name, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(
                            e.roles.joinToString(", "),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The chosen period's figures; a per-hour figure the server left out shows as "—".
                        Text(
                            "${quantity(e.hours)} ${m.t("ч")} · ${m.t("Чеков")}: ${e.receipts} · ${m.money(e.net)} · " +
                                "${m.money(e.hourly)}/${m.t("ч")}, ${m.t("цель")} ${m.money(e.goal)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // The badge has three cases: ACTIVE gets the highlighted colors, INVITED gets
                    // its own label, and any other status gets the third label in muted colors.
                    val active = e.status == "ACTIVE"
                    Surface(
                        color = if (active) MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.surfaceVariant,
                        shape = CircleShape
                    ) {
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

/** A small circle with the first letter of the employee's name. */
@Composable
private fun Avatar(e: Employee) = Box(Modifier.size(40.dp).background(green, CircleShape), contentAlignment = Alignment.Center) {
    // An empty name yields an empty letter, leaving a plain green circle.
    Text(e.name.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold)
}

// Alerts screen: the shop selector with the history toggle, the list of stock alerts and the pager under it.

@Composable private fun AlertsView(m: NativeModel) { LazyColumn(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { item { ShopSelector(m); Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(checked = m.includeHistory, onCheckedChange = { m.setHistory(it) }, enabled = !m.busy); Text(m.t("Показывать историю")) } }; items(m.alerts?.content.orEmpty(), key = { it.id }) { item -> StockAlertItem(m, item) }; item { if (m.alerts?.content?.isEmpty() == true) Text(m.t("Уведомлений пока нет")); Pager(m, m.alertPage, m.alerts?.next == true) { m.pageAlerts(it) } } } }

// One stock alert: the product, what is available against the threshold, when it came, whether it
// is resolved, and a mark-read button while it is unread.
@Composable
private fun StockAlertItem(m: NativeModel, item: StockAlert) = ElevatedCard(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(item.name, fontWeight = FontWeight.Bold)
        Text(item.sku, color = Color.Gray, fontSize = 12.sp)
        // Shows stock against the alert threshold, both trimmed by quantity.
        Text("${m.t("Доступно")}: ${quantity(item.available)} / ${m.t("порог")} ${quantity(item.threshold)}")
        // The time is stamped in the currently selected shop's timezone, or UTC when none is
        // selected.
        Text(ShopDates.stamp(item.createdAt, m.shop?.timezone ?: "UTC", m.language), fontSize = 12.sp)
        // Resolved and read are separate flags: a resolved alert can still show the mark-read
        // button.
        if (item.resolvedAt != null) Text(m.t("Решено"), color = green)
        if (item.readAt == null) {
            TextButton(onClick = { m.readAlert(item.id) }, enabled = !m.busy) { Text(m.t("Отметить прочитанным")) }
        } else Text(m.t("Прочитано"), color = Color.Gray)
    }
}

// Settings screen: the profile, the login or logout button, the language picker
// and the notification permission button.
@Composable
private fun SettingsView(m: NativeModel, notifications: () -> Unit) = LazyColumn(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
    item {
        Brand()
        Text(m.session?.name ?: m.t("Профиль"), style = MaterialTheme.typography.titleLarge)
        // Phone and email come from the profile through text and show only once a profile is
        // loaded.
        m.profile?.let {
            Text(it.text("phone"))
            Text(it.text("email"))
        }
    }
    item {
        // Without a session, the button sets showLogin. NativeApp shows the sheet for that flag
        // only to customers.
        if (m.session == null) Button(onClick = { m.showLogin = true }) { Text(m.t("Войти")) }
        else TextButton(onClick = { m.logout() }, enabled = !m.busy) { Text(m.t("Выйти из аккаунта")) }
    }
    item {
        Language(m)
    }
    item {
        // The button runs the callback passed into NativeApp and does nothing in the model itself.
        Button(onClick = notifications) { Text(m.t("Разрешить уведомления")) }
        Text(
            m.t("Новые уведомления также доступны внутри приложения."),
            color = Color.Gray,
            fontSize = 12.sp
        )
    }
    item { }
}

/** A short highlighted line. */
@Composable
private fun Tag(text: String) = Text(
    text,
    color = MaterialTheme.colorScheme.primary,
    fontWeight = FontWeight.Bold,
    modifier = Modifier.padding(top = 4.dp),
)

/** Previous/next arrows around the current page number. */
@Composable
private fun Pager(m: NativeModel, page: Int, next: Boolean, action: (Int) -> Unit) = Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
) {
    TextButton(onClick = { action(page - 1) }, enabled = page > 0 && !m.busy) {
        Text("← ${m.t("Назад")}")
    }
    Text((page + 1).toString())
    TextButton(onClick = { action(page + 1) }, enabled = next && !m.busy) {
        Text("${m.t("Далее")} →")
    }
}

/** A single-day result list. */
@Composable
private fun DayView(m: NativeModel) {
    // A null dayResult shows as a spinner under the header until the day has loaded.
    val d = m.dayResult
    LazyColumn(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        dayViewContent(m, d)
    }
}

// Day view list: header, day totals, then paged sales and paged returns of the selected day.
private fun LazyListScope.dayViewContent(m: NativeModel, d: DayResult?) {
    // The header shows the selected day, or a fallback label when none is set.
    item { Text(m.selectedDay ?: m.t("Подробности за день"), style = MaterialTheme.typography.headlineSmall) }
    if (d == null) item { CircularProgressIndicator() } else {
        item {
            Metric(m.t("Выручка после возвратов"), m.money(d.report.totals.net), Modifier.fillMaxWidth())
            Metric(m.t("Операционный результат"), m.money(d.report.totals.result), Modifier.fillMaxWidth())
            Text(m.t("Расходы") + ": " + m.money(d.report.totals.expenses) + " · " + m.t("Возвраты") + ": " + m.money(d.report.totals.refunds))
        }
        item { Text(m.t("Продажи выбранного дня") + " (${d.sales.total})", fontWeight = FontWeight.Bold) }
        // Keys carry sale- and return- prefixes, so a sale and a return with the same id cannot
        // clash in this one list.
        items(d.sales.content, key = { "sale-${it.id}" }) { s ->
            // A tap opens the sale's receipt.
            ElevatedCard(onClick = { m.openReceipt(s.id) }, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(s.reference, fontWeight = FontWeight.Bold)
                    // The sale time in the shop's timezone, then the cashier, e.g. "05.03.2026 14:20 · Aida".
                    Text("${ShopDates.stamp(s.soldAt, d.report.timezone, m.language)} · ${s.cashier}", color = Color.Gray)
                    Text(m.money(s.amount))
                }
            }
        }
        // Paging sales reopens the day with the new sales page and keeps the current returns page.
        // The returns pager below does the opposite.
        item { Pager(m, d.sales.page, d.sales.next) { p -> m.openDay(d.day, p, d.returns.page) } }
        item {
            Text(m.t("Возвраты выбранного дня") + " (${d.returns.total})", fontWeight = FontWeight.Bold)
            Text(m.t("Возвраты учитываются по дате возврата, даже если покупка была в другой день."), color = Color.Gray, fontSize = 12.sp)
        }
        items(d.returns.content, key = { "return-${it.id}" }) { r ->
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(
                        r.reference,
                        fontWeight = FontWeight.Bold,
                    )
                    // Each return shows its time in the report's timezone, followed by the reason.
                    Text("${ShopDates.stamp(r.returnedAt, d.report.timezone, m.language)} · ${r.reason}", color = Color.Gray)
                    Text(m.money(r.amount))
                }
            }
        }
        item { Pager(m, d.returns.page, d.returns.next) { p -> m.openDay(d.day, d.sales.page, p) } }
    }
}

// Login / registration form; the registration toggle is only offered to customers.
@Composable
private fun AuthForm(m: NativeModel) {
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var register by remember { mutableStateOf(false) }
    var showPassword by remember { mutableStateOf(false) }
    LazyColumn(Modifier.fillMaxWidth().padding(22.dp), verticalArrangement = Arrangement.spacedBy(15.dp)) {
        item { Text("SafeNex", style = MaterialTheme.typography.headlineLarge, modifier = Modifier.padding(bottom = 12.dp)) }
        item { Text(m.t(if (register) "Регистрация" else "Вход"), style = MaterialTheme.typography.titleLarge) }
        // Input is cut at 80 characters, so pasting 100 keeps the first 80. The name and password
        // fields cut at 255 and 200 in the same way.
        item { OutlinedTextField(login, { login = it.take(80) }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(if (m.role == AppRole.CUSTOMER) m.t("Email или телефон") else m.t("Email, телефон или логин")) }) }
        if (register) item { OutlinedTextField(name, { name = it.take(255) }, Modifier.fillMaxWidth(), label = { Text(m.t("Имя")) }) }
        // The trailing button flips between masked and plain password display.
        item { OutlinedTextField(password, { password = it.take(200) }, Modifier.fillMaxWidth(), singleLine = true, visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), label = { Text(m.t("Пароль")) }, trailingIcon = { TextButton({ showPassword = !showPassword }) { Text(if (showPassword) "●" else "◉") } }) }
        item {
            // Submit needs no running request, a non-blank login and a non-empty password, plus a
            // non-blank name when registering. The name is passed only when registering.
            Button({ m.signIn(login, password, if (register) name else null, register) }, enabled = !m.busy && login.isNotBlank() && password.isNotEmpty() && (!register || name.isNotBlank()), modifier = Modifier.fillMaxWidth()) { Text(m.t(if (register) "Создать аккаунт" else "Войти")) }
        }
        // Only customers can switch to registration. Switching clears the password but keeps the
        // login and name.
        if (m.role == AppRole.CUSTOMER) item { TextButton({ register = !register; password = "" }) { Text(m.t(if (register) "Уже есть аккаунт" else "Создать аккаунт")) } }
        item { Language(m) }
    }
}
