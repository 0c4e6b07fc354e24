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
import kotlin.collections.listOf
import kotlin.collections.mapOf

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
        // Back is intercepted only while an overlay or the day view is open; otherwise the system
        // handles it.
        val shouldIntercept = m.showReceipt || m.showDay || m.showLogin
        BackHandler(enabled = shouldIntercept) {
            // Order matters: the receipt dialog can sit on top of the day view, so it closes first
            // and the day view stays open.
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
                            // This mirrors the day-view branch of the back handler, so the arrow
                            // and system back both call closeDay.
                            TextButton(onClick = m::closeDay) {
                                Text("←")
                            }
                        }
                    },
                    actions = {
                        if (m.busy) {
                            // The spinner replaces the refresh button while busy, so a refresh
                            // cannot be started twice.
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
                    // Label positions must match the tab indices in the content switch below;
                    // index 3 and anything higher fall through to SettingsView.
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
                                        // The badge shows the number of entries in quantities, not
                                        // the sum of their quantities.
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
                // The offline banner sits above every screen, including the connection and login
                // screens.
                if (m.offline) Text(
                    m.t("Нет связи — данные могли устареть"),
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFFFEDC8))
                        .padding(8.dp),
                    fontSize = 12.sp,
                )
                // The first match wins. Unconfigured always shows ConnectionScreen. An owner
                // without a session is held at AuthForm, while a customer can browse without
                // logging in.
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

        // Only customers get the login sheet; an owner without a session sees AuthForm in place of
        // the content, so a sheet would show it twice.
        if (m.showLogin && m.role == AppRole.CUSTOMER) {
            ModalBottomSheet(onDismissRequest = { m.showLogin = false }) { AuthForm(m) }
        }
        // The `?: ""` below is needed because error is a mutable property, so the null check here
        // does not smart-cast the later read.
        if (m.error != null) {
            AlertDialog(
                onDismissRequest = { m.error = null },
                confirmButton = { TextButton(onClick = { m.error = null }) { Text(m.t("Закрыть")) } },
                title = { Text(m.t("Информация")) },
                text = { Text(m.error ?: "") },
            )
        }
        if (m.showReceipt) {
            AlertDialog(
                onDismissRequest = m::closeReceipt,
                confirmButton = { TextButton(onClick = m::closeReceipt) { Text(m.t("Закрыть")) } },
                title = { Text(m.t("Чек")) },
                text = {
                    val detail = m.detail
                    if (detail == null) CircularProgressIndicator() else LazyColumn {
                        item {
                            Text(detail.receipt.reference, fontWeight = FontWeight.Bold)
                            val shop = m.shop
                            // The shop may not be loaded yet; the sale time is then shown in UTC
                            // rather than blocking the receipt.
                            val zone = shop?.timezone ?: "UTC"
                            Text(ShopDates.stamp(detail.receipt.soldAt, zone, m.language))
                            Text(detail.receipt.cashier)
                        }
                        items(detail.items) { line ->
                            Text("${line.name} × ${line.quantity}")
                            Text(m.money(line.amount))
                        }
                        // The total comes from the receipt's own amount, not from summing the item
                        // lines.
                        item { Text("${m.t("Сумма чека")}: ${m.money(detail.receipt.amount)}", fontWeight = FontWeight.Bold) }
                    }
                },
            )
        }
    }
}

private val green = Color(0xFF1C704C)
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
