/*
 * Exercises Api, OrderCoordinator and JsonModels over real HTTP against the stub server, or
 * against transports passed as lambdas to Api where an exact response is needed. The Stub rule
 * gives each test a fresh seeded server; login signs in as the seeded customer and puts the
 * returned token on the Api. Failures surface as SNException, whose code and message the tests
 * compare, with code 0 for a failed connection.
 */
package kg.sn.mobile.core

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kg.sn.Stub
import kg.sn.stubs.ApiServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @get:Rule val stub = Stub()
    private val origin = BuildConfig.SN_API_ORIGIN

    /**
     * Posts the customer login and copies the token from the response onto the given Api, which is
     * returned for chaining.
     */
    private fun login(api: Api = Api(origin)) = api.also {
        it.token = jsonObject(it.post("/api/v1/auth/client/login", jsonObject().put("phone", "+996700000001").put("password", "secret1"))).getString("token")
    }

    private fun failure(block: () -> Unit) = assertThrows(SNException::class.java, block)

    /**
     * One line of product 105 for shop 1; its quantity decides whether the stub accepts the order.
     */
    private fun orderRequest(quantity: String) = OrderRequest(1, listOf(CartLine(105, BigDecimal(quantity))), "", Instant.now().toString())

    @Test fun statusesThroughNativeTransport() {
        assertEquals(2, jsonArray(Api(origin).request("/api/v1/client/catalog/shops")).length())
        val wrong = failure { Api(origin).post("/api/v1/auth/client/login", jsonObject().put("phone", "+996700000001").put("password", "x")) }
        assertEquals(400 to "Неверный телефон или пароль", wrong.code to wrong.message)
        val api = Api(origin).also { it.token = "unknown" }
        assertEquals(401, failure { api.obj("/api/v1/client/me") }.code)
        // A 401 clears the Api's token.
        assertNull(api.token)
        // Port 1 refuses the connection, which Api turns into the connection message rather than a
        // status.
        assertEquals("Нет связи с сервером. Проверьте подключение и повторите.", failure { Api("http://127.0.0.1:1").obj("/api/v1/client/me") }.message)
        val busy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The bare server answers 429 with no body, so the expected message comes from the client,
        // not the server.
        busy.createContext("/") { it.sendResponseHeaders(429, -1); it.close() }
        busy.start()
        try {
            assertEquals("Слишком много запросов. Повторите через минуту.", failure { Api("http://127.0.0.1:${busy.address.port}").obj("/api/v1/client/me") }.message)
        } finally {
            busy.stop(0)
        }
    }

    @Test fun aLate401KeepsATokenSetMeanwhile() {
        lateinit var api: Api
        // The transport swaps the token while the request is in flight and then answers 401; the
        // token set meanwhile survives the 401.
        api = Api(origin) { _, _, _, _ -> api.token = "new"; Response(401, "") }
        api.token = "old"
        failure { api.obj("/api/v1/client/me") }
        assertEquals("new", api.token)
    }

    @Test fun catalogMergesEveryPageAndFallsBackToTheWholeList() {
        // Page 0 holds 100 products and every later page 30, with 130 in all and ids
        // page*100+index, so ids 0–99 and 100–129 give 130 distinct only if catalog read page 1
        // and stopped at the total.
        val paged = Api(origin) { url, _, _, _ ->
            val page = Regex("page=(\\d+)").find(url)!!.groupValues[1].toInt()
            val content = JSONArray((0 until if (page == 0) 100 else 30).map {
                JSONObject().put("id", page * 100 + it).put("sku", "S").put("name", "N").put("unit", "PCS").put("price", 1).put("availableQuantity", 1)
            })
            Response(200, JSONObject().put("content", content).put("totalElements", 130).toString())
        }
        assertEquals(130, paged.catalog(1).map { it.id }.distinct().size)
        // When paged requests give 404, catalog falls back to the unpaged list, here empty.
        val unpaged = Api(origin) { url, _, _, _ -> if ("page" in url) Response(404, "") else Response(200, "[]") }
        assertEquals(emptyList<Product>(), unpaged.catalog(1))
        assertEquals(listOf(101L, 102, 103, 104, 105), Api(origin).catalog(1).map { it.id })
    }

    @Test fun stubPagesOrdersAndExpiresTokens() {
        val api = login()
        // Page 1 of size 10 over the 11 seeded orders holds just one.
        val second = api.obj("/api/v1/client/orders/page", mapOf("page" to "1", "size" to "10"))
        assertEquals(11L to 1, second.getLong("totalElements") to second.getJSONArray("content").length())
        // 28,800,001 ms is eight hours and one millisecond, just past the stub's token life, so
        // the same token now gets 401.
        stub.server.now = { Instant.now().plusMillis(28_800_001) }
        assertEquals(401, failure { api.obj("/api/v1/client/me") }.code)
    }

    @Test fun orderRetryKeepsItsKeyAndMakesOneOrderWhileADefinitive4xxClearsIt() {
        val credentials = Credentials(AndroidVault(ApplicationProvider.getApplicationContext()), origin, AppRole.CUSTOMER)
        val api = login()
        stub.server.stop()
        // With the server down the submit fails with code 0 and leaves a pending request, with its
        // key, in the credentials.
        assertEquals(0, failure { OrderCoordinator(api, credentials).submit(1, orderRequest("1")) }.code)
        val key = credentials.pending(1)!!.request.key
        stub.start()
        // After restart a different submit still returns the order made under the stored key, as
        // reposting that key below yields the same id, and the pending entry is gone.
        val order = OrderCoordinator(api, credentials).submit(1, orderRequest("2"))
        assertNull(credentials.pending(1))
        assertEquals(order.id, JsonModels.order(jsonObject(api.post("/api/v1/client/orders", JsonModels.encode(orderRequest("1").copy(key = key))))).id)
        // Eleven seeded orders plus one: neither the retry nor the repost added another.
        assertEquals(12L, api.obj("/api/v1/client/orders/page").getLong("totalElements"))
        // Three units exceed the two available, a 422, which is definitive and leaves no pending
        // entry.
        val over = failure { OrderCoordinator(api, credentials).submit(1, orderRequest("3")) }
        assertEquals(422 to "Недостаточно товара «Чай зелёный»: доступно 2", over.code to over.message)
        assertNull(credentials.pending(1))
    }

    @Test fun analyticsCountsEachSaleOnTheShopsLocalDay() {
        stub.server.stop()
        val night = JSONObject().put("id", 99).put("shop", 1).put("at", JSONArray().put(1).put("00:30")).put("cashier", 1).put("lines", JSONArray("[[101, 1]]"))
        // The extra sale at 00:30 goes into the seed of a second ApiServer on the stub's port,
        // after the rule's server was stopped.
        val server = ApiServer(ApiServer.defaultSeed().apply { getJSONArray("sales").put(night) }).start(stub.port)
        try {
            val owner = Api(origin)
            owner.token = jsonObject(owner.post("/api/v1/auth/staff/login", jsonObject().put("username", "owner").put("password", "owner123"))).getString("token")
            // Reads three days of shop 1 in the Bishkek zone as the staff owner; points come
            // oldest first, dated by the shop's local day.
            val report = JsonModels.report(owner.obj(owner.owner(1, "analytics"), ShopDates.query(ShopDates.period(3, "Asia/Bishkek"))))
            val today = LocalDate.now(ZoneId.of("Asia/Bishkek"))
            assertEquals(listOf(2, 1, 0).map { today.minusDays(it.toLong()).toString() }, report.points.map { it.day })
            assertEquals(listOf("340", "890", "2325"), report.points.map { it.sales.stripTrailingZeros().toPlainString() })
            assertNotNull(report.previous)
        } finally {
            server.stop()
        }
    }
}
