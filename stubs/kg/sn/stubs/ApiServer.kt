/*
 * Stand-in for the SN API server, which can't be had here: a small HTTP server on 127.0.0.1 that
 * serves every path that Api, NativeModel and PushBridge call, in the shapes that JsonModels reads.
 * Its data lives in memory, loaded from seed.json beside this file, whose times are days before
 * today and local times in each shop's timezone. Every answer is computed from that data and the
 * request. The README's command starts it (main, port from -Dsn.stub.port); tests start it too.
 */
package kg.sn.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

fun main() {
    val port = System.getProperty("sn.stub.port", "18080").toInt()
    ApiServer().start(port)
    println("SN API stub on http://127.0.0.1:$port")
}

class ApiServer(seed: JSONObject = defaultSeed(), var now: () -> Instant = Instant::now) {
    private class Failure(val status: Int, message: String) : Exception(message)
    private class Shop(val id: Long, val json: JSONObject, val zone: ZoneId, val currency: String)
    private class Product(val id: Long, val shop: Long, val sku: String, val name: String, val unit: String, val price: BigDecimal, var available: BigDecimal, val cost: BigDecimal?)
    private class Line(val product: Product, val quantity: BigDecimal) { val total: BigDecimal get() = product.price * quantity }
    private class Sale(val id: Long, val shop: Long, val soldAt: Instant, val cashier: Long, val lines: List<Line>) { val total get() = lines.sumOf { it.total } }
    private class Refund(val id: Long, val shop: Long, val sale: Sale, val returnedAt: Instant, val amount: BigDecimal, val reason: String)
    private class Expense(val shop: Long, val at: Instant, val amount: BigDecimal)
    private class Alert(val id: Long, val shop: Long, val product: Product, val available: BigDecimal, val threshold: BigDecimal, val createdAt: Instant, val resolvedAt: Instant?, var readAt: Instant?)
    private class Shift(val id: Long, val start: Instant, val end: Instant?)
    private class Employee(val id: Long, val shop: Long, val json: JSONObject, val attendance: List<Shift>, val schedule: List<Shift>)
    private class Order(val id: Long, val client: Long, val shop: Long, val key: String?, var status: String, val createdAt: Instant, val pickupAt: Instant, val code: String, val lines: List<Line>)
    private class Token(val realm: String, val user: Long, val expiresAt: Instant)
    private class Request(val method: String, val query: Map<String, String>, val body: JSONObject, val token: Token?)

    private val ttl = seed.getLong("tokenTtlMs")
    private val fcm = seed.getBoolean("fcm")
    private val shops = seed.getJSONArray("shops").objects().map {
        Shop(it.getLong("id"), it, ZoneId.of(it.getString("timezone")), it.getString("currency"))
    }.associateBy { it.id }
    private val products = seed.getJSONArray("products").objects().map {
        Product(it.getLong("id"), it.getLong("shop"), it.getString("sku"), it.getString("name"), it.getString("unit"),
            BigDecimal(it.getString("price")), BigDecimal(it.getString("available")), it.optDecimal("cost"))
    }.associateBy { it.id }
    private val clients = seed.getJSONArray("clients").objects().toMutableList()
    private val staff = seed.getJSONArray("staff").objects()
    private val sales = seed.getJSONArray("sales").objects().map {
        Sale(it.getLong("id"), it.getLong("shop"), at(it.getLong("shop"), it.getJSONArray("at")), it.getLong("cashier"), lines(it.getJSONArray("lines")))
    }.associateBy { it.id }
    private val refunds = seed.getJSONArray("returns").objects().map {
        Refund(it.getLong("id"), it.getLong("shop"), sales.getValue(it.getLong("sale")), at(it.getLong("shop"), it.getJSONArray("at")),
            BigDecimal(it.getString("amount")), it.getString("reason"))
    }
    private val expenses = seed.getJSONArray("expenses").objects().map {
        Expense(it.getLong("shop"), at(it.getLong("shop"), it.getJSONArray("at")), BigDecimal(it.getString("amount")))
    }
    private val alerts = seed.getJSONArray("alerts").objects().map {
        val shop = it.getLong("shop")
        Alert(it.getLong("id"), shop, products.getValue(it.getLong("product")), BigDecimal(it.getString("available")),
            BigDecimal(it.getString("threshold")), at(shop, it.getJSONArray("at")), it.optJSONArray("resolvedAt")?.let { t -> at(shop, t) },
            it.optJSONArray("readAt")?.let { t -> at(shop, t) })
    }
    private val employees = seed.getJSONArray("employees").objects().map {
        val shop = it.getLong("shop")
        fun shifts(key: String) = it.getJSONArray(key).let { rows ->
            (0 until rows.length()).map { i -> rows.getJSONArray(i) }.mapIndexed { i, row ->
                val day = row.getLong(0)
                Shift(it.getLong("id") * 100 + i, at(shop, day, row.getString(1)), if (row.isNull(2)) null else at(shop, day, row.getString(2)))
            }
        }
        Employee(it.getLong("id"), shop, it, shifts("attendance"), shifts("schedule"))
    }
    private val orders = seed.getJSONArray("orders").objects().map {
        val createdAt = at(it.getLong("shop"), it.getJSONArray("at"))
        Order(it.getLong("id"), it.getLong("client"), it.getLong("shop"), null, it.getString("status"), createdAt,
            createdAt.plus(Duration.ofHours(1)), code(), lines(it.getJSONArray("lines")))
    }.toMutableList()
    private val tokens = mutableMapOf<String, Token>()
    /** Registered devices by installation id, with the realm and user they belong to. */
    val devices = mutableMapOf<String, JSONObject>()
    private var server: HttpServer? = null

    private val routes = listOf<Triple<String, Regex, (List<String>, Request) -> Any?>>(
        Triple("POST", Regex("/api/v1/auth/client/register"), { _, r -> register(r.body) }),
        Triple("POST", Regex("/api/v1/auth/client/login"), { _, r -> clientLogin(r.body) }),
        Triple("POST", Regex("/api/v1/auth/staff/login"), { _, r -> staffLogin(r.body) }),
        Triple("GET", Regex("/api/v1/client/catalog/shops"), { _, _ -> JSONArray(shops.values.map { it.json }) }),
        Triple("GET", Regex("/api/v1/client/catalog/shops/(\\d+)/products"), { g, _ -> JSONArray(catalog(g[0]).map(::product)) }),
        Triple("GET", Regex("/api/v1/client/catalog/shops/(\\d+)/products/page"), { g, r -> page(catalog(g[0]), r.query, ::product) }),
        Triple("GET", Regex("/api/v1/client/me"), { _, r -> client(r).let { JSONObject(it, arrayOf("id", "fullName", "phone", "email")) } }),
        Triple("GET", Regex("/api/v1/client/orders/page"), { _, r ->
            val id = client(r).getLong("id")
            page(orders.filter { it.client == id }.sortedByDescending { it.createdAt }, r.query, ::order)
        }),
        Triple("POST", Regex("/api/v1/client/orders"), { _, r -> order(createOrder(client(r).getLong("id"), r.body)) }),
        Triple("POST", Regex("/api/v1/client/orders/(\\d+)/cancel"), { g, r -> order(cancel(client(r).getLong("id"), g[0].toLong())) }),
        Triple("GET", Regex("/api/v1/admin/shops"), { _, r -> JSONArray(shops.values.filter { canManage(owner(r), it.id) }.map { it.json }) }),
        Triple("GET", Regex("/api/v1/admin/shops/(\\d+)/owner/analytics"), { g, r -> analytics(shop(r, g[0]), range(r.query)) }),
        Triple("GET", Regex("/api/v1/admin/shops/(\\d+)/workforce"), { g, r -> workforce(shop(r, g[0]), range(r.query)) }),
        Triple("GET", Regex("/api/v1/admin/shops/(\\d+)/owner/notifications"), { g, r ->
            val shop = shop(r, g[0])
            val active = r.query["activeOnly"] != "false"
            val rows = alerts.filter { it.shop == shop.id && (!active || it.resolvedAt == null) }.sortedByDescending { it.createdAt }
            page(rows, r.query, ::alert).put("unread", rows.count { it.readAt == null })
        }),
        Triple("POST", Regex("/api/v1/admin/shops/(\\d+)/owner/notifications/(\\d+)/read"), { g, r ->
            val shop = shop(r, g[0])
            val alert = alerts.firstOrNull { it.shop == shop.id && it.id == g[1].toLong() } ?: throw Failure(404, "Уведомление не найдено")
            if (alert.readAt == null) alert.readAt = now()
            alert(alert)
        }),
        Triple("GET", Regex("/api/v1/admin/shops/(\\d+)/owner/receipts"), { g, r ->
            val shop = shop(r, g[0]); val (from, to) = range(r.query)
            page(sales.values.filter { it.shop == shop.id && it.soldAt >= from && it.soldAt < to }.sortedByDescending { it.soldAt }, r.query, ::receipt)
        }),
        Triple("GET", Regex("/api/v1/admin/shops/(\\d+)/owner/receipts/(\\d+)"), { g, r ->
            val shop = shop(r, g[0])
            val sale = sales[g[1].toLong()]?.takeIf { it.shop == shop.id } ?: throw Failure(404, "Чек не найден")
            receipt(sale).put("items", JSONArray(sale.lines.mapIndexed { i, line ->
                JSONObject().put("id", sale.id * 100 + i).put("name", line.product.name).put("quantity", line.quantity).put("total", line.total)
            }))
        }),
        Triple("GET", Regex("/api/v1/admin/shops/(\\d+)/owner/returns"), { g, r ->
            val shop = shop(r, g[0]); val (from, to) = range(r.query)
            page(refunds.filter { it.shop == shop.id && it.returnedAt >= from && it.returnedAt < to }.sortedByDescending { it.returnedAt }, r.query) {
                JSONObject().put("id", it.id).put("sale_id", it.sale.id).put("sale_external_id", "R-${it.sale.id}")
                    .put("returned_at", it.returnedAt.toString()).put("total_amount", it.amount).put("reason", it.reason)
            }
        }),
        Triple("GET", Regex("/api/v1/(client|admin)/mobile/capabilities"), { g, r -> session(r, g[0]); JSONObject().put("fcm", fcm) }),
        Triple("POST", Regex("/api/v1/(client|admin)/mobile/devices"), { g, r -> registerDevice(session(r, g[0]), r.body) }),
        Triple("POST", Regex("/api/v1/(client|admin)/mobile/devices/remove"), { g, r ->
            session(r, g[0])
            val id = r.body.getString("installationId")
            if (devices[id]?.getString("deviceSecret") == r.body.getString("deviceSecret")) devices.remove(id)
            null
        }),
        Triple("POST", Regex("/api/v1/(client|admin)/account/logout"), { g, r ->
            session(r, g[0]); tokens.values.remove(r.token); null
        }),
    )

    fun start(port: Int): ApiServer {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
        http.start()
        server = http
        return this
    }

    fun stop() = server?.stop(0)

    @Synchronized
    private fun answer(exchange: HttpExchange) {
        val (status, body) = try {
            val path = exchange.requestURI.path
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
                val (key, value) = (it.split("=", limit = 2) + "").take(2).map { part -> URLDecoder.decode(part, "UTF-8") }
                key to value
            }
            val text = exchange.requestBody.bufferedReader().readText()
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val request = Request(exchange.requestMethod, query, if (text.isBlank()) JSONObject() else JSONObject(text), bearer?.let(tokens::get))
            val routed = routes.filter { it.second.matches(path) }
            val route = routed.firstOrNull { it.first == request.method } ?: throw Failure(if (routed.isEmpty()) 404 else 405, "Не найдено")
            200 to route.third(route.second.matchEntire(path)!!.groupValues.drop(1), request)
        } catch (failure: Failure) {
            failure.status to JSONObject().put("message", failure.message)
        } catch (error: Exception) {
            400 to JSONObject().put("message", "Некорректный запрос: ${error.message}")
        }
        val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (body == null) 204 else status, if (body == null) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    // Auth: a token lives tokenTtlMs; a missing, unknown or expired one gets 401 where a session is needed.
    private fun issue(realm: String, user: Long): Pair<String, Long> {
        val token = UUID.randomUUID().toString()
        tokens[token] = Token(realm, user, now().plusMillis(ttl))
        return token to ttl
    }

    private fun session(r: Request, realm: String): Token {
        val token = r.token?.takeIf { now() < it.expiresAt } ?: throw Failure(401, "Требуется вход")
        if (token.realm != if (realm == "client") "CLIENT" else "STAFF") throw Failure(403, "Нет доступа")
        return token
    }

    private fun client(r: Request): JSONObject = session(r, "client").let { t -> clients.first { it.getLong("id") == t.user } }

    private fun owner(r: Request): JSONObject {
        val user = session(r, "admin").let { t -> staff.first { it.getLong("id") == t.user } }
        if (user.getString("role") !in setOf("SUPER_ADMIN", "SHOP_ADMIN")) throw Failure(403, "Нужна роль владельца или администратора магазина")
        return user
    }

    private fun canManage(user: JSONObject, shop: Long) =
        user.getString("role") == "SUPER_ADMIN" || user.optJSONArray("shops")?.let { ids -> (0 until ids.length()).any { ids.getLong(it) == shop } } == true

    private fun shop(r: Request, id: String): Shop {
        val shop = shops[id.toLong()] ?: throw Failure(404, "Магазин не найден")
        if (!canManage(owner(r), shop.id)) throw Failure(403, "Нет доступа к магазину")
        return shop
    }

    private fun register(body: JSONObject): JSONObject {
        val phone = body.getString("phone").trim()
        val password = body.getString("password")
        if (!Regex("\\+?\\d{9,15}").matches(phone)) throw Failure(400, "Укажите номер телефона")
        if (password.length < 6) throw Failure(400, "Пароль должен быть не короче 6 символов")
        if (clients.any { it.getString("phone") == phone }) throw Failure(409, "Этот телефон уже зарегистрирован")
        val client = JSONObject().put("id", (clients.maxOfOrNull { it.getLong("id") } ?: 0) + 1).put("phone", phone)
            .put("password", password).put("fullName", body.optString("fullName").trim()).put("email", JSONObject.NULL)
        clients += client
        return clientLogin(body)
    }

    private fun clientLogin(body: JSONObject): JSONObject {
        val client = clients.firstOrNull { it.getString("phone") == body.getString("phone").trim() && it.getString("password") == body.getString("password") }
            ?: throw Failure(400, "Неверный телефон или пароль")
        val (token, ttl) = issue("CLIENT", client.getLong("id"))
        return JSONObject().put("token", token).put("clientId", client.getLong("id")).put("fullName", client.getString("fullName")).put("expiresInMs", ttl)
    }

    private fun staffLogin(body: JSONObject): JSONObject {
        val user = staff.firstOrNull { it.getString("username") == body.getString("username").trim() && it.getString("password") == body.getString("password") }
            ?: throw Failure(400, "Неверный логин или пароль")
        val (token, ttl) = issue("STAFF", user.getLong("id"))
        return JSONObject().put("token", token).put("userId", user.getLong("id")).put("username", user.getString("username"))
            .put("role", user.getString("role")).put("expiresInMs", ttl)
    }

    // Catalog and orders
    private fun catalog(shop: String): List<Product> {
        val id = shop.toLong()
        if (id !in shops) throw Failure(404, "Магазин не найден")
        return products.values.filter { it.shop == id }.sortedBy { it.id }
    }

    private fun product(p: Product) = JSONObject().put("id", p.id).put("sku", p.sku).put("name", p.name).put("unit", p.unit)
        .put("price", p.price).put("availableQuantity", p.available)

    /** The same requestKey from the same client returns the order it made; stock is checked and reserved. */
    private fun createOrder(client: Long, body: JSONObject): Order {
        val key = body.getString("requestKey")
        orders.firstOrNull { it.client == client && it.key == key }?.let { return it }
        val shop = shops[body.getLong("shopId")] ?: throw Failure(404, "Магазин не найден")
        val items = body.getJSONArray("items").objects()
        if (items.isEmpty()) throw Failure(422, "Корзина пуста")
        val lines = items.map { item ->
            val product = products[item.getLong("productId")]?.takeIf { it.shop == shop.id } ?: throw Failure(422, "Товар не найден")
            val quantity = BigDecimal(item.get("quantity").toString())
            val whole = product.unit in setOf("PCS", "PACK")
            if (quantity.signum() <= 0 || (whole && quantity.stripTrailingZeros().scale() > 0)) throw Failure(422, "Некорректное количество: ${product.name}")
            if (quantity > product.available) throw Failure(422, "Недостаточно товара «${product.name}»: доступно ${product.available.stripTrailingZeros().toPlainString()}")
            Line(product, quantity)
        }
        lines.forEach { it.product.available -= it.quantity }
        val order = Order((orders.maxOfOrNull { it.id } ?: 0) + 1, client, shop.id, key, "NEW", now(), Instant.parse(body.getString("pickupAt")), code(), lines)
        orders += order
        return order
    }

    /** Only NEW and CONFIRMED orders of the client can be cancelled; their stock comes back. */
    private fun cancel(client: Long, id: Long): Order {
        val order = orders.firstOrNull { it.id == id && it.client == client } ?: throw Failure(404, "Заказ не найден")
        if (order.status !in setOf("NEW", "CONFIRMED")) throw Failure(409, "Этот заказ уже нельзя отменить")
        order.status = "CANCELLED"
        order.lines.forEach { it.product.available += it.quantity }
        return order
    }

    private fun order(o: Order): JSONObject {
        val shop = shops.getValue(o.shop)
        return JSONObject().put("id", o.id).put("shopId", o.shop).put("status", o.status).put("totalAmount", o.lines.sumOf { it.total })
            .put("createdAt", o.createdAt.toString()).put("pickupAt", o.pickupAt.toString())
            .put("reservationExpiresAt", if (o.status in setOf("NEW", "CONFIRMED", "READY")) o.pickupAt.plus(Duration.ofMinutes(30)).toString() else JSONObject.NULL)
            .put("paymentStatus", if (o.status == "COMPLETED") "PAID" else "UNPAID").put("pickupCode", o.code)
            .put("currency", shop.currency).put("timezone", shop.zone.id).put("shopName", shop.json.getString("name"))
            .put("items", JSONArray(o.lines.map {
                JSONObject().put("productId", it.product.id).put("productName", it.product.name).put("quantity", it.quantity).put("unitPrice", it.product.price)
            }))
    }

    // Owner figures over [from, to), with the previous period of equal length and a point per day in the shop's timezone.
    private fun range(query: Map<String, String>): Pair<Instant, Instant> {
        val from = Instant.parse(query["from"] ?: throw Failure(400, "Нужен параметр from"))
        val to = Instant.parse(query["to"] ?: throw Failure(400, "Нужен параметр to"))
        if (!from.isBefore(to)) throw Failure(400, "Период пуст")
        return from to to
    }

    private fun totals(shop: Shop, from: Instant, to: Instant): JSONObject {
        val sold = sales.values.filter { it.shop == shop.id && it.soldAt >= from && it.soldAt < to }
        val refunded = refunds.filter { it.shop == shop.id && it.returnedAt >= from && it.returnedAt < to }
        val gross = sold.sumOf { it.total }
        val refundSum = refunded.sumOf { it.amount }
        val net = gross - refundSum
        val spent = expenses.filter { it.shop == shop.id && it.at >= from && it.at < to }.sumOf { it.amount }
        val lines = sold.flatMap { it.lines }
        val unknown = lines.count { it.product.cost == null }
        // Profit is known only when every sold line has a known cost.
        val profit = if (unknown > 0) null else net - lines.sumOf { it.product.cost!! * it.quantity }
        return JSONObject().put("receipts", sold.size).put("returns", refunded.size).put("grossRevenue", gross).put("refunds", refundSum)
            .put("netRevenue", net).put("expenses", spent).put("operatingResult", profit?.minus(spent) ?: JSONObject.NULL)
            .put("grossProfit", profit ?: JSONObject.NULL)
            .put("averageReceipt", if (sold.isEmpty()) BigDecimal.ZERO else gross.divide(BigDecimal(sold.size), 2, RoundingMode.HALF_UP))
            .put("unknownCostLines", unknown)
    }

    private fun analytics(shop: Shop, range: Pair<Instant, Instant>): JSONObject {
        val (from, to) = range
        val series = JSONArray()
        var day = from.atZone(shop.zone).toLocalDate()
        while (day.atStartOfDay(shop.zone).toInstant() < to) {
            val start = maxOf(day.atStartOfDay(shop.zone).toInstant(), from)
            val end = minOf(day.plusDays(1).atStartOfDay(shop.zone).toInstant(), to)
            val t = totals(shop, start, end)
            series.put(JSONObject().put("day", day.toString()).put("sales", t.get("grossRevenue")).put("refunds", t.get("refunds"))
                .put("netRevenue", t.get("netRevenue")).put("profit", t.get("operatingResult")))
            day = day.plusDays(1)
        }
        return JSONObject().put("currency", shop.currency).put("timezone", shop.zone.id).put("totals", totals(shop, from, to))
            .put("previous", totals(shop, from.minus(Duration.between(from, to)), from)).put("series", series)
    }

    /** Per employee of the shop: hours worked, receipts and net revenue in the period, and its shifts. */
    private fun workforce(shop: Shop, range: Pair<Instant, Instant>): JSONArray {
        val (from, to) = range
        return JSONArray(employees.filter { it.shop == shop.id }.map { e ->
            val minutes = e.attendance.sumOf { s ->
                maxOf(0L, Duration.between(maxOf(s.start, from), minOf(s.end ?: now(), to)).toMinutes())
            }
            val hours = BigDecimal(minutes).divide(BigDecimal(60), 2, RoundingMode.HALF_UP)
            val sold = sales.values.filter { it.cashier == e.id && it.soldAt >= from && it.soldAt < to }
            val net = sold.sumOf { it.total } - refunds.filter { it.sale in sold }.sumOf { it.amount }
            JSONObject().put("id", e.id).put("full_name", e.json.getString("fullName")).put("pos_username", e.json.getString("posUsername"))
                .put("job_title", e.json.getString("jobTitle")).put("roles", e.json.getJSONArray("roles")).put("status", e.json.getString("status"))
                .put("hours", hours).put("receipts", sold.size).put("netRevenue", net)
                .put("revenuePerHour", if (minutes == 0L) JSONObject.NULL else net.divide(hours, 2, RoundingMode.HALF_UP))
                .put("revenue_goal_per_hour", e.json.optDecimal("goalPerHour") ?: JSONObject.NULL)
                .put("clock_in", e.attendance.firstOrNull { it.end == null }?.start?.toString() ?: JSONObject.NULL)
                .put("break_started", e.json.opt("breakStarted") ?: JSONObject.NULL)
                .put("attendance", JSONArray(e.attendance.filter { it.start < to && (it.end ?: to) > from }.map {
                    JSONObject().put("id", it.id).put("clock_in", it.start.toString()).put("clock_out", it.end?.toString() ?: JSONObject.NULL)
                }))
                .put("schedule", JSONArray(e.schedule.filter { it.start >= from && it.start < to }.map { plan ->
                    // Lateness: the first clock-in between an hour before the start and the end of the plan.
                    val came = e.attendance.map { it.start }.filter { it >= plan.start.minus(Duration.ofHours(1)) && it < plan.end!! }.minOrNull()
                    JSONObject().put("id", plan.id).put("starts_at", plan.start.toString()).put("ends_at", plan.end.toString())
                        .put("late_minutes", came?.let { maxOf(0L, Duration.between(plan.start, it).toMinutes()) } ?: JSONObject.NULL)
                }))
        })
    }

    private fun receipt(s: Sale) = JSONObject().put("id", s.id).put("external_id", "R-${s.id}").put("sold_at", s.soldAt.toString())
        .put("cashier_name", employees.firstOrNull { it.id == s.cashier }?.json?.getString("fullName") ?: "").put("total_amount", s.total)

    private fun alert(a: Alert) = JSONObject().put("id", a.id).put("product_name", a.product.name).put("sku", a.product.sku)
        .put("available_quantity", a.available).put("threshold", a.threshold).put("created_at", a.createdAt.toString())
        .put("resolved_at", a.resolvedAt?.toString() ?: JSONObject.NULL).put("read_at", a.readAt?.toString() ?: JSONObject.NULL)

    // Devices: an installation keeps its secret; the same installation id with another secret is refused.
    private fun registerDevice(token: Token, body: JSONObject): Any? {
        val id = body.getString("installationId")
        val secret = body.getString("deviceSecret")
        if (devices[id]?.getString("deviceSecret")?.let { it != secret } == true) throw Failure(403, "Устройство зарегистрировано с другим ключом")
        devices[id] = JSONObject().put("installationId", id).put("deviceSecret", secret).put("platform", body.getString("platform"))
            .put("token", body.getString("token")).put("realm", token.realm).put("userId", token.user)
        return null
    }

    /** One page of rows: page from 0, size 1 to 100, with the total count. */
    private fun <T> page(rows: List<T>, query: Map<String, String>, json: (T) -> JSONObject): JSONObject {
        val page = query["page"]?.toInt() ?: 0
        val size = query["size"]?.toInt() ?: 20
        if (page < 0 || size !in 1..100) throw Failure(400, "Некорректная страница")
        val content = rows.drop(page * size).take(size).map(json)
        return JSONObject().put("content", JSONArray(content)).put("totalElements", rows.size).put("page", page).put("size", size)
    }

    /** A seed time: so many days before today, at a local time, in the shop's timezone. */
    private fun at(shop: Long, days: Long, time: String): Instant {
        val zone = shops.getValue(shop).zone
        return now().atZone(zone).toLocalDate().minusDays(days).atTime(LocalTime.parse(time)).atZone(zone).toInstant()
    }

    private fun at(shop: Long, spec: JSONArray) = at(shop, spec.getLong(0), spec.getString(1))

    private fun lines(rows: JSONArray) = (0 until rows.length()).map { rows.getJSONArray(it) }.map {
        Line(products.getValue(it.getLong(0)), BigDecimal(it.get(1).toString()))
    }

    private fun code() = (1000 + random.nextInt(9000)).toString()

    companion object {
        private val random = SecureRandom()
        fun defaultSeed() = JSONObject(ApiServer::class.java.getResource("seed.json")!!.readText())
        private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
        private fun JSONObject.optDecimal(key: String) = if (isNull(key)) null else BigDecimal(get(key).toString())
    }
}
