/*
 * Drives the customer app end to end under Robolectric against the stub SN API. Each test launches
 * MainActivity through the compose rule, acts only through visible texts with the shared click and
 * waitForText helpers, and checks the screen and, where it matters, the stub server's own state.
 * The Stub rule runs first, so the server is up, or deliberately down, before the activity starts.
 * Several tests close the scenario and launch a fresh activity to show that the draft, language
 * and session come back from storage, not from memory.
 */
package kg.sn.customer

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kg.sn.ServerDown
import kg.sn.Stub
import kg.sn.mobile.core.AndroidVault
import kg.sn.mobile.core.Api
import kg.sn.mobile.core.AppRole
import kg.sn.mobile.core.BuildConfig
import kg.sn.mobile.core.Credentials
import kg.sn.mobile.core.SNMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kg.sn.click
import kg.sn.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The tall screen qualifier lets more rows be composed at once, so the tests find nodes without
 * scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class CustomerAppTest {
    /**
     * Order 0 makes the stub wrap the compose rule, so the server starts before the activity
     * launches and stops only after it closes.
     */
    @get:Rule(order = 0) val stub = Stub()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) = rule.click(text)

    /**
     * Reads the signed-in session from the same vault the app writes, for the customer role at the
     * stub origin; it throws if no session was saved.
     */
    private fun token() = Credentials(AndroidVault(rule.activity), BuildConfig.SN_API_ORIGIN, AppRole.CUSTOMER).session()!!.token

    /**
     * Waits for the catalog first, so the profile tab is tapped only once the start screen has
     * loaded; the last wait confirms the sign-in took effect.
     */
    private fun signIn() {
        rule.waitForText("Молоко 1 л")
        click("Профиль")
        click("Войти")
        rule.onNodeWithText("Email или телефон").performTextInput("+996700000001")
        rule.onNodeWithText("Пароль").performTextInput("secret1")
        // This click reaches the form's button because click picks the last enabled node with the
        // text, and the profile's button came first.
        click("Войти")
        rule.waitForText("Выйти из аккаунта")
    }

    @Test fun startShowsTheFirstShopsCatalog() {
        rule.waitForText("Молоко 1 л")
        rule.onNodeWithText("SN Market Бишкек").assertExists()
    }

    /**
     * ServerDown keeps the server off at launch. The English retry shows the error text follows
     * the chosen language, and only after stub.start does a retry load the catalog.
     */
    @Test @ServerDown fun withTheServerDownTheErrorIsInTheChosenLanguageAndRetryConnectsOnceItIsUp() {
        rule.waitForText("Нет связи с сервером. Проверьте подключение и повторите.")
        click("Закрыть")
        click("English")
        click("Retry")
        rule.waitForText("No connection to the server. Check your connection and try again.")
        click("Close")
        stub.start()
        click("Retry")
        rule.waitForText("Молоко 1 л")
    }

    @Test fun catalogSwitchesShopAndSearchesByNameOrSku() {
        rule.waitForText("Молоко 1 л")
        click("SN Market Бишкек")
        click("SN Market Алматы")
        rule.waitForText("Кофе молотый")
        // The Latin query cannot match the Cyrillic names, so the product that stays is found
        // through another field, the SKU of the test's name.
        rule.onNodeWithText("Поиск").performTextInput("ric")
        rule.waitUntil { rule.onAllNodesWithText("Кофе молотый").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Рис").assertExists()
    }

    @Test fun basketAddsByStepChecksStockAndKeepsTheDraftAfterARestart() {
        rule.waitForText("Молоко 1 л")
        // The plus buttons are taken once by position, so the indexes refer to catalog rows as
        // first composed.
        val plus = rule.onAllNodesWithText("+")
        plus[0].performClick(); plus[0].performClick(); plus[2].performClick()
        rule.onAllNodesWithText("−")[0].performClick()
        // Four taps on one row go past that product's stock, which raises the information dialog.
        repeat(4) { plus[4].performClick() }
        rule.waitForText("Информация")
        click("Закрыть")
        click("Корзина")
        rule.onNodeWithText("Итого: 785 KGS").assertExists()
        rule.onNodeWithText("Комментарий").performTextInput("У входа")
        click("60 мин")
        // Closing the scenario and launching a new activity drops in-memory state, so the total,
        // note, half-unit quantity and chosen slot must come back from the saved draft.
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("Молоко 1 л")
        click("Корзина")
        rule.waitForText("Итого: 785 KGS")
        rule.onNodeWithText("У входа").assertExists()
        rule.onNodeWithText("0.5").assertExists()
        rule.onNodeWithText("60 мин").assertIsSelected()
    }

    @Test fun checkoutCreatesTheOrderAndARetryAfterAFailedConnectionMakesNoSecond() {
        signIn()
        click("Каталог")
        rule.waitForText("Молоко 1 л")
        rule.onAllNodesWithText("+")[1].performClick()
        click("Корзина")
        // Stopping the server makes the submit fail on the connection, which offers the
        // check-result action instead of a new order.
        stub.server.stop()
        click("Оформить предзаказ")
        rule.waitForText("Проверить результат оформления")
        click("Закрыть")
        stub.start()
        click("Проверить результат оформления")
        rule.waitForText("Хлеб белый × 1 · 35 KGS")
        // Twelve orders is the eleven seeded ones plus one, as ApiTest also finds, so the retry
        // created no second order.
        assertEquals(12, Api(BuildConfig.SN_API_ORIGIN).also { it.token = token() }.obj("/api/v1/client/orders/page").getLong("totalElements"))
    }

    @Test fun ordersPageAndCancelAfterConfirmation() {
        signIn()
        click("Мои заказы")
        rule.waitForText("Новый")
        // The next page shows a later status and page number 2; going back returns to the first
        // page, where cancelling needs a confirming second click.
        click("Далее →")
        rule.waitForText("Выдан")
        rule.onNodeWithText("2").assertExists()
        click("← Назад")
        rule.waitForText("Новый")
        click("Отменить")
        click("Отменить заказ")
        rule.waitForText("Отменён")
    }

    /**
     * English chosen before the restart is still in effect after it, as the English tab names
     * show; signing out then returns the profile to its sign-in state.
     */
    @Test fun profileShowsPhoneAndEmailKeepsTheLanguageAndLogsOut() {
        signIn()
        rule.waitForText("asel@example.kg")
        rule.onNodeWithText("+996700000001").assertExists()
        click("English")
        rule.waitForText("Sign out")
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("Молоко 1 л")
        click("Profile")
        click("Sign out")
        click("Profile")
        rule.waitForText("Sign in")
        click("Кыргызча")
        rule.waitForText("Кирүү")
    }

    @Test fun allowedNotificationsRegisterTheDeviceAndAMessagesTapOpensTheOrders() {
        signIn()
        // Denying the permission turns push off but leaves the session signed in.
        click("Разрешить уведомления")
        // The permission request shows only on the activity's shadow, so the test waits for it and
        // answers it by hand with a denial.
        rule.waitUntil(15_000) { shadowOf(rule.activity).lastRequestedPermission != null }
        val request = shadowOf(rule.activity).lastRequestedPermission
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        rule.waitForText("Уведомления выключены в настройках устройства")
        click("Закрыть")
        // With the permission granted up front, the second attempt reports notifications as
        // allowed.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        click("Разрешить уведомления")
        rule.waitForText("Уведомления разрешены")
        // The host's part: FCM hands the service a token and, later, the server's message.
        val service = Robolectric.buildService(SNMessagingService::class.java).create().get()
        service.onNewToken("fcm-token-1")
        val devices = stub.server.devices
        // The customer app registers in the CLIENT realm, keyed by an installation id that the
        // messages below must echo.
        rule.waitUntil(15_000) { devices.values.any { it.getString("token") == "fcm-token-1" && it.getString("realm") == "CLIENT" } }
        val data = mapOf("installationId" to devices.keys.single(), "userId" to "1", "realm" to "CUSTOMER", "kind" to "ORDER_READY", "shopId" to "1")
        fun message(data: Map<String, String>) = service.onMessageReceived(RemoteMessage.Builder("100000000000@fcm.googleapis.com").setData(data).build())
        val notifications = shadowOf(rule.activity.getSystemService(NotificationManager::class.java))
        // Each of these differs from a valid message only in user id or realm, so neither may post
        // a notification.
        message(data + ("userId" to "2"))
        message(data + ("realm" to "OWNER"))
        // Push work runs in order: once the next token is registered, both messages were handled.
        service.onNewToken("fcm-token-2")
        rule.waitUntil(15_000) { devices.values.any { it.getString("token") == "fcm-token-2" } }
        assertEquals(0, notifications.allNotifications.size)
        message(data)
        rule.waitUntil(15_000) { notifications.allNotifications.isNotEmpty() }
        // The notification's content intent is launched as a fresh activity, which opens the
        // orders list.
        val tap = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        rule.activityRule.scenario.close()
        ActivityScenario.launch<MainActivity>(tap)
        rule.waitForText("Новый")
    }

    @Test fun anEndedSessionOpensTheLoginSheetAndAFailedPollShowsTheOfflineBanner() {
        signIn()
        // A silent poll is held at the server while the user opens the orders; it then gets the 401.
        rule.waitForText("asel@example.kg")
        val gate = CountDownLatch(1)
        // The stub's clock blocks on the latch and then runs nine hours ahead, past the eight-hour
        // token life seen in ApiTest, so the held poll gets its 401 only after the orders tab was
        // opened.
        stub.server.now = { gate.await(15, TimeUnit.SECONDS); Instant.now().plus(Duration.ofHours(9)) }
        // Advancing the main looper 16 seconds lets the periodic poll run and reach the blocked
        // stub.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        click("Мои заказы")
        gate.countDown()
        rule.waitForText("Вход")
        // The login sheet arrives with an information dialog, which is closed before the next
        // step.
        rule.onNodeWithText("Информация").assertExists()
        click("Закрыть")
        // With the server stopped, the next poll fails on the connection and the screen shows the
        // offline banner.
        stub.server.stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        rule.waitForText("Нет связи — данные могли устареть")
    }

    @Test fun signInShowsTheServersMessageAndRegistrationSignsIn() {
        rule.waitForText("Молоко 1 л")
        click("Профиль")
        click("Войти")
        // With both fields empty the form's sign-in button is disabled.
        rule.onAllNodesWithText("Войти").onLast().assertIsNotEnabled()
        rule.onNodeWithText("Email или телефон").performTextInput("+996700000001")
        rule.onNodeWithText("Пароль").performTextInput("wrong")
        click("Войти")
        // The dialog shows the server's own message for a wrong password, the text ApiTest
        // receives with status 400.
        rule.waitForText("Неверный телефон или пароль")
        click("Закрыть")
        click("Создать аккаунт")
        rule.onNodeWithText("Имя").performTextInput("Бермет")
        rule.onNodeWithText("Email или телефон").performTextInput("2")
        rule.onNodeWithText("Пароль").performTextInput("secret2")
        // Registering signs in at once: the profile shows the sign-out action and the new name.
        click("Создать аккаунт")
        rule.waitForText("Выйти из аккаунта")
        rule.onNodeWithText("Бермет").assertExists()
    }
}
