/*
 * Checks the core's pure rules one at a time: origin parsing, shop-zone dates, exact JSON, model
 * reading, scoped credentials, the vault's binding of records to their names, paging, order
 * failure classes, push filtering and Money. Only Credentials and AndroidVault need an Android
 * context, which Robolectric supplies; the rest run on plain values.
 */
package kg.sn.mobile.core

import androidx.test.core.app.ApplicationProvider
import java.math.BigDecimal
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    /**
     * Only the unit and the available amount vary between the products built here.
     */
    private fun product(unit: String, available: String) = Product(1, "S", "N", unit, BigDecimal("10"), BigDecimal(available))

    @Test fun serverAddressKeepsOnlyAnOriginAndHttpsOutsideDevelopment() {
        // Spaces, upper case and the trailing slash are dropped while the port stays.
        assertEquals("https://shop.kg:8443", ServerAddress.normalize(" HTTPS://Shop.KG:8443/ "))
        assertEquals("http://127.0.0.1:8080", ServerAddress.normalize("http://127.0.0.1:8080", development = true))
        // Each is refused: plain http outside development, user info, a path, a query, port 0 and
        // a missing scheme.
        listOf("http://shop.kg", "https://u:p@shop.kg", "https://shop.kg/api", "https://shop.kg?a=1", "https://shop.kg:0", "shop.kg")
            .forEach { assertThrows(it, SNException::class.java) { ServerAddress.normalize(it) } }
    }

    @Test fun shopDatesFollowTheShopsZone() {
        // Berlin moves its clocks forward that night, so the local day lasts 23 hours and starts
        // at 23:00 UTC the evening before.
        val (from, to) = ShopDates.dayRange("2026-03-29", "Europe/Berlin")
        assertEquals(Duration.ofHours(23), Duration.between(from, to))
        assertEquals(Instant.parse("2026-03-28T23:00:00Z"), from)
        // A month without its leading zero is refused.
        assertThrows(SNException::class.java) { ShopDates.dayRange("2026-3-29", "UTC") }
        // The instant is 02:00 the next day in Bishkek (UTC+6), so the period covers seven whole
        // local days ending with that one, each boundary a local midnight at 18:00 UTC.
        val week = ShopDates.period(7, "Asia/Bishkek", Instant.parse("2026-12-16T20:00:00Z"))
        assertEquals(Instant.parse("2026-12-10T18:00:00Z") to Instant.parse("2026-12-17T18:00:00Z"), week)
        assertEquals("—", ShopDates.stamp(null, "UTC", "ru"))
        assertEquals("17.12.2026 02:00", ShopDates.stamp("2026-12-16T20:00:00Z", "Asia/Bishkek", "ru"))
        // A value that is not an instant is shown as given.
        assertEquals("soon", ShopDates.stamp("soon", "UTC", "ru"))
    }

    @Test fun exactJsonKeepsDecimalsAndRejectsTrailingOrDeepInput() {
        // The decimal keeps its scale, 0.10 rather than 0.1.
        assertEquals(BigDecimal("0.10"), jsonObject("""{"a": 0.10}""").decimal("a"))
        assertThrows(Exception::class.java) { jsonObject("{} {}") }
        // Seventy levels of nesting pass the parser's depth limit.
        assertThrows(IllegalArgumentException::class.java) { jsonArray("[".repeat(70) + "]".repeat(70)) }
    }

    @Test fun jsonModelsReadOptionalFieldsAndRoundTripAnOrder() {
        // The reference is the id behind a #, and a missing cashier reads as empty.
        val receipt = JsonModels.receipt(jsonObject("""{"id": 42, "sold_at": "t", "total_amount": 5}"""))
        assertEquals("#42", receipt.reference)
        assertEquals("", receipt.cashier)
        // The server's imageUrl field lands in imageURL.
        val product = JsonModels.product(jsonObject("""{"id": 1, "sku": "A", "name": "B", "unit": "KG", "price": 1, "availableQuantity": 2, "imageUrl": "u"}"""))
        assertEquals("u", product.imageURL)
        val request = OrderRequest(1, listOf(CartLine(2, BigDecimal("1.50"))), "note", "2026-12-16T10:00:00Z")
        // Encoding and reading back gives an equal request, the scale of 1.50 included.
        assertEquals(request, JsonModels.request(JsonModels.encode(request)))
        // A shop with only id and name fails to read.
        assertThrows(Exception::class.java) { JsonModels.shop(jsonObject("""{"id": 1, "name": "A"}""")) }
    }

    @Test fun credentialsAreScopedByRoleAndServerAndDropAnExpiredSession() {
        val vault = AndroidVault(ApplicationProvider.getApplicationContext())
        val customer = Credentials(vault, "https://a.kg", AppRole.CUSTOMER)
        // The session expires a minute ahead; another role or another origin sees nothing.
        customer.save(Session("t", 1, "N", "CLIENT", System.currentTimeMillis() + 60_000))
        assertEquals("t", customer.session()?.token)
        assertNull(Credentials(vault, "https://a.kg", AppRole.OWNER).session())
        assertNull(Credentials(vault, "https://b.kg", AppRole.CUSTOMER).session())
        // An expiry already past makes session return null and deletes the stored record.
        customer.save(Session("t", 1, "N", "CLIENT", System.currentTimeMillis() - 1))
        assertNull(customer.session())
        assertNull(vault.read("CUSTOMER:https://a.kg:session"))
        customer.saveDraft(3, null, mapOf(2L to BigDecimal.ONE), "x".repeat(600), 15)
        // A 600-character note comes back cut to 500 through a new Credentials, so the draft was
        // stored, not held in memory.
        assertEquals(500, Credentials(vault, "https://a.kg", AppRole.CUSTOMER).draft(3, 0)!!.text("note").length)
    }

    @Test fun vaultRefusesARecordMovedUnderAnotherName() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val vault = AndroidVault(context)
        vault.write("a", "secret")
        assertEquals("secret", vault.read("a"))
        // Records sit under derived names in this preferences file; the test copies a's stored
        // value under b's name.
        val prefs = context.getSharedPreferences("sn.encrypted", 0)
        val names = prefs.all.keys.toList()
        vault.write("b", "other")
        val moved = prefs.getString(names.single(), null)
        prefs.edit().putString(prefs.all.keys.single { it !in names }, moved).commit()
        // Reading b then fails, so each record is bound to the name it was written under.
        assertThrows(SNException::class.java) { vault.read("b") }
    }

    @Test fun pagesAndOrderFailures() {
        // Page 1 of size 20 ends at item 40: with 45 in all a next page exists, with exactly 40
        // none does.
        assertTrue(Paged(listOf(1), 45, 1, 20).next)
        assertFalse(Paged(listOf(1), 40, 1, 20).next)
        // Of these codes only 400 and 422 count as definitive.
        assertEquals(listOf(400, 422), listOf(0, 400, 401, 408, 409, 422, 429, 500).filter { SNException(it, "").definitiveOrderFailure })
    }

    @Test fun pushRecipientAcceptsOnlyItsUserRealmAndTimeWindow() {
        // The tag's installation id differs from the message's only in case, and the message is
        // still accepted.
        val tag = PushRecipient.tag("Install-1", "CUSTOMER", "7")
        val data = mapOf("installationId" to "INSTALL-1", "userId" to "7", "realm" to "CUSTOMER", "kind" to "ORDER_READY")
        assertTrue(PushRecipient.accepts(tag, 100, 99, "CUSTOMER", data))
        // 100 with 99 passes while 100 with 100 does not, the time window of the test's name;
        // another realm, user or kind is refused.
        assertFalse(PushRecipient.accepts(tag, 100, 100, "CUSTOMER", data))
        assertFalse(PushRecipient.accepts(tag, 100, 99, "OWNER", data + ("realm" to "OWNER")))
        assertFalse(PushRecipient.accepts(tag, 100, 99, "CUSTOMER", data + ("userId" to "8")))
        assertFalse(PushRecipient.accepts(tag, 100, 99, "CUSTOMER", data + ("kind" to "PROMO")))
    }

    @Test fun moneyLinesTextsAndValidQuantities() {
        // The product's scale is the sum of both, 2 plus 1, so 120.00 × 0.5 gives 60.000.
        assertEquals(BigDecimal("60.000"), Money.line(BigDecimal("120.00"), BigDecimal("0.5")))
        assertEquals("1,234.5 KGS", Money.text(BigDecimal("1234.50"), "KGS", "en"))
        assertEquals("—", Money.text(null, "KGS", "en"))
        // 1.5 passes for KG but not PCS, so the unit sets the step; 0.3 fails for KG, so it is no
        // multiple of that step; 3 is over the 2 available.
        assertTrue(Money.valid(BigDecimal("1.5"), product("KG", "2")))
        assertFalse(Money.valid(BigDecimal("1.5"), product("PCS", "2")))
        assertFalse(Money.valid(BigDecimal("3"), product("PACK", "2")))
        assertFalse(Money.valid(BigDecimal.ZERO, product("KG", "2")))
        assertFalse(Money.valid(BigDecimal("0.3"), product("KG", "2")))
    }
}
