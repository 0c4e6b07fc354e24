package kg.sn

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import java.net.URI
import kg.sn.mobile.core.BuildConfig
import kg.sn.stubs.ApiServer
import org.junit.rules.ExternalResource
import org.junit.runner.Description
import org.junit.runners.model.Statement

/** A test that starts with the server down. */
annotation class ServerDown

/** The stub SN API at BuildConfig.SN_API_ORIGIN, fresh from its seed for each test. */
class Stub : ExternalResource() {
    val server = ApiServer()
    private var up = true

    override fun apply(base: Statement, description: Description): Statement {
        up = description.getAnnotation(ServerDown::class.java) == null
        return super.apply(base, description)
    }

    override fun before() {
        check(URI(BuildConfig.SN_API_ORIGIN).host == "127.0.0.1") { "build the tests with -Dsn.api.origin=http://127.0.0.1:<port>" }
        if (up) start()
    }

    val port get() = URI(BuildConfig.SN_API_ORIGIN).port

    fun start() = server.start(port)

    override fun after() {
        server.stop()
    }
}

/** Clicks the last enabled node with this text once there is one: a screen is off while it loads. */
fun ComposeTestRule.click(text: String) {
    waitUntil(15_000) { onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(hasText(text) and isEnabled()).onLast().performClick()
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
