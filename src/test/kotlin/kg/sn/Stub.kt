package kg.sn

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import java.net.URI
import kg.sn.mobile.core.BuildConfig
import kg.sn.stubs.ApiServer
import org.json.JSONObject
import org.junit.rules.ExternalResource

/** The stub SN API at BuildConfig.SN_API_ORIGIN, fresh from its seed for each test. */
class Stub(private val seed: () -> JSONObject = ApiServer::defaultSeed) : ExternalResource() {
    lateinit var server: ApiServer
    val port: Int get() = URI(BuildConfig.SN_API_ORIGIN).port

    override fun before() {
        check(URI(BuildConfig.SN_API_ORIGIN).host == "127.0.0.1") { "build the tests with -Dsn.api.origin=http://127.0.0.1:<port>" }
        server = ApiServer(seed()).start(port)
    }

    override fun after() {
        server.stop()
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
