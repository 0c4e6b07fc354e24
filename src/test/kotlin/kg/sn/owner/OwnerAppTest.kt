/*
 * Drives the owner app against the stub server: refusal of a cashier, the overview's period chips
 * and chart, the day view with receipts, team figures, stock alerts and settings. It runs under
 * OwnerPhone on a screen taller than the customer tests', and the Stub rule again starts the
 * server before the activity. Each test first signs in through the login form; the figures it
 * expects come from the stub's seed and the current day in the Bishkek zone.
 */
package kg.sn.owner

import android.Manifest
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import kg.sn.Stub
import kg.sn.click
import kg.sn.mobile.core.SNMessagingService
import kg.sn.waitForText
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import kg.sn.stubs.OwnerPhone

@RunWith(OwnerPhone::class)
@Config(qualifiers = "w411dp-h1600dp")
class OwnerAppTest {
    @get:Rule(order = 0) val stub = Stub()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Clears each field before typing, so a second attempt does not append to the text of the
     * first.
     */
    private fun signIn(username: String = "owner", password: String = "owner123") {
        rule.waitForText("Email, телефон или логин")
        rule.onNodeWithText("Email, телефон или логин").apply { performTextClearance(); performTextInput(username) }
        rule.onNodeWithText("Пароль").apply { performTextClearance(); performTextInput(password) }
        rule.click("Войти")
    }

    @Test fun aCashierIsRefusedAndTheOwnerSignsIn() {
        // The owner activity runs under its own package.
        assertEquals("kg.sn.owner", rule.activity.packageName)
        // The seeded cashier is refused with an information dialog; the owner then reaches the
        // overview.
        signIn("kassir", "kassir123")
        rule.waitForText("Информация")
        rule.click("Закрыть")
        signIn()
        rule.waitForText("Выручка после возвратов")
    }

    @Test fun overviewChipsMetricsAndADayFromTheChartAndThePicker() {
        signIn()
        rule.waitForText("Средний чек")
        // Each period chip changes the figure waited for: 16 for the default, 11 for today and 15
        // for seven days.
        rule.onNodeWithText("16").assertExists()
        rule.click("Сегодня")
        rule.waitForText("11")
        rule.click("7 дней")
        rule.waitForText("15")
        val zone = ZoneId.of("Asia/Bishkek")
        val first = LocalDate.now(zone).minusDays(6).toString()
        // The chart's content description holds a colon; a tap at its left edge picks the oldest
        // of the seven days, six days before today.
        rule.onNodeWithContentDescription(":", substring = true).performTouchInput { click(centerLeft) }
        rule.waitForText(first)
        rule.click(first)
        rule.click("Открыть день")
        // That day has no sales in the seed.
        rule.waitForText("Продажи выбранного дня (0)")
        rule.click("←")
        // Today's point is drawn at the width less the 12dp right margin.
        rule.click("30 дней")
        rule.waitForText("16")
        // Tapping 12 dp in from the right edge lands on today's point.
        rule.onNodeWithContentDescription(":", substring = true).performTouchInput { click(Offset(width - 12.dp.toPx(), centerY)) }
        rule.waitForText(LocalDate.now(zone).toString())
        rule.click("SN Market Бишкек")
        rule.click("SN Market Алматы")
        // Switching shops changes the figures to the other shop's.
        rule.waitForText("2")
    }

    @Test fun dayViewPagesSalesAndReturnsAndOpensAReceipt() {
        signIn()
        rule.click("Открыть день")
        rule.waitForText("Продажи выбранного дня (11)")
        // The returns header lies below the sales, so the list is scrolled to it before its reason
        // is checked.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Возвраты выбранного дня (1)"))
        rule.onNodeWithText("Брак упаковки", substring = true).assertExists()
        // The next page of sales reaches receipt R-1, whose total and line are then checked.
        rule.click("Далее →")
        rule.waitForText("R-1")
        rule.click("R-1")
        rule.waitForText("Сумма чека: 225 KGS")
        rule.onNodeWithText("Молоко 1 л × 2").assertExists()
    }

    @Test fun teamListsEmployeesWithRolesStatusAndThePeriodsFigures() {
        signIn()
        rule.click("Сотрудники и KPI")
        rule.waitForText("Айгуль Маматова")
        rule.onNodeWithText("CASHIER, SHOP_ADMIN").assertExists()
        rule.onNodeWithText("Приглашен").assertExists()
        // Бакыт Осмонов: 8 h yesterday; sales 13, 15 and (30 days only) 16, less the return of 95 on 15; no goal.
        rule.waitForText("8 ч · Чеков: 3 · 990 KGS · 123,75 KGS/ч, цель —")
        rule.click("7 дней")
        rule.waitForText("8 ч · Чеков: 2 · 680 KGS · 85 KGS/ч, цель —")
    }

    @Test fun stockAlertsActiveOrWithHistoryAndMarkRead() {
        signIn()
        rule.click("Уведомления")
        rule.waitForText("Чай зелёный")
        rule.onNodeWithText("Хлеб белый").assertDoesNotExist()
        // The toggle adds alerts with history, which brings an already read one into view.
        rule.onNode(isToggleable()).performClick()
        rule.waitForText("Хлеб белый")
        rule.click("Отметить прочитанным")
        // Marking read removes the button; three alerts then show as read.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Отметить прочитанным").fetchSemanticsNodes().isEmpty() }
        rule.onAllNodesWithText("Прочитано").assertCountEquals(3)
    }

    @Test fun settingsLanguageNotificationsInTheOwnerRealmAndLogout() {
        signIn()
        rule.click("Настройки")
        rule.click("English")
        // The permission is granted ahead, so allowing notifications needs no request and ends in
        // an information dialog.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rule.click("Allow notifications")
        rule.waitForText("Information")
        Robolectric.buildService(SNMessagingService::class.java).create().get().onNewToken("fcm-token-2")
        // The owner app registers its device token in the STAFF realm, where the customer app uses
        // CLIENT.
        rule.waitUntil(15_000) { stub.server.devices.values.any { it.getString("token") == "fcm-token-2" && it.getString("realm") == "STAFF" } }
        rule.click("Close")
        // Signing out returns to the login form, still in English.
        rule.click("Sign out")
        rule.waitForText("Email, phone or login")
    }
}
