package kg.sn.customer

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import kg.sn.Stub
import kg.sn.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomerAppTest {
    @get:Rule(order = 0) val stub = Stub()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsTheFirstShopsCatalog() {
        rule.waitForText("Молоко 1 л")
        rule.onNodeWithText("SN Market Бишкек").assertExists()
    }
}
