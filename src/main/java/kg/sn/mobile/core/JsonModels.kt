/*
 * Maps server JSON objects to the app's model types and encodes an order request back to JSON.
 * Required fields use getLong, getString and getJSONArray, which throw JSONException when a key is
 * missing or has the wrong type. Optional fields go through text, optionalText and
 * optionalDecimal, which turn a missing key or JSON null into a fallback or null. Amounts and
 * quantities go through decimal, so values parsed by jsonObject stay exact. Key spelling mixes
 * camelCase and snake_case from one model to the next and must match the server's names exactly.
 */
package kg.sn.mobile.core

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

object JsonModels {
    /**
     * address and openingHours become empty strings when absent or null, while imageUrl becomes
     * null.
     */
    fun shop(j: JSONObject): Shop = Shop(j.getLong("id"), j.getString("name"), j.text("address"), j.getString("timezone"), j.getString("currency"), j.text("openingHours"))
    fun product(j: JSONObject): Product = Product(j.getLong("id"), j.getString("sku"), j.getString("name"), j.getString("unit"), j.decimal("price"), j.decimal("availableQuantity"), j.optionalText("imageUrl"))

    /**
     * Only operatingResult and grossProfit may be null; every other total is required.
     */
    fun totals(j: JSONObject): Totals = Totals(j.getLong("receipts"), j.getLong("returns"), j.decimal("grossRevenue"), j.decimal("refunds"), j.decimal("netRevenue"), j.decimal("expenses"), j.optionalDecimal("operatingResult"), j.optionalDecimal("grossProfit"), j.decimal("averageReceipt"), j.getLong("unknownCostLines"))
    fun report(j: JSONObject): Report {
        val currency = j.getString("currency")
        val timezone = j.getString("timezone")
        val totals = totals(j.getJSONObject("totals"))
        // The comparison period has the same shape as totals and must be present too.
        val previous = totals(j.getJSONObject("previous"))
        val series = j.getJSONArray("series").list { point ->
            val day = point.getString("day")
            val sales = point.decimal("sales")
            val refunds = point.decimal("refunds")
            val netRevenue = point.decimal("netRevenue")
            // profit is the only optional value in a series point.
            val profit = point.optionalDecimal("profit")
            Point(day, sales, refunds, netRevenue, profit)
        }
        return Report(currency, timezone, totals, previous, series)
    }

    fun order(j: JSONObject): CustomerOrder {
        val id = j.getLong("id")
        val shopId = j.getLong("shopId")
        val status = j.getString("status")
        val totalAmount = j.decimal("totalAmount")
        val createdAt = j.getString("createdAt")
        val pickupAt = j.optionalText("pickupAt")
        val reservationExpiresAt = j.optionalText("reservationExpiresAt")
        val paymentStatus = j.getString("paymentStatus")
        val pickupCode = j.optionalText("pickupCode")
        val currency = j.getString("currency")
        val timezone = j.getString("timezone")
        // shopName falls back to an empty string, unlike the required currency and timezone.
        val shopName = j.text("shopName")
        val items = j.getJSONArray("items").list { item ->
            val productId = item.getLong("productId")
            val productName = item.getString("productName")
            val quantity = item.decimal("quantity")
            val unitPrice = item.decimal("unitPrice")
            OrderLine(productId, productName, quantity, unitPrice)
        }
        return CustomerOrder(id, shopId, status, totalAmount, createdAt, pickupAt, reservationExpiresAt, paymentStatus, pickupCode, currency, timezone, shopName, items)
    }

    /**
     * Alert payloads use snake_case keys throughout, unlike order and report.
     */
    fun alert(j: JSONObject): StockAlert {
        val id = j.getLong("id")
        val productName = j.getString("product_name")
        val sku = j.getString("sku")
        val availableQuantity = j.decimal("available_quantity")
        val threshold = j.decimal("threshold")
        val createdAt = j.getString("created_at")
        val resolvedAt = j.optionalText("resolved_at")
        val readAt = j.optionalText("read_at")
        return StockAlert(id, productName, sku, availableQuantity, threshold, createdAt, resolvedAt, readAt)
    }
    fun employee(j: JSONObject): Employee {
        val id = j.getLong("id")
        val fullName = j.getString("full_name")
        val posUsername = j.getString("pos_username")
        val jobTitle = j.text("job_title")
        val hours = j.decimal("hours")
        val receipts = j.getLong("receipts")
        val netRevenue = j.decimal("netRevenue")
        val revenuePerHour = j.optionalDecimal("revenuePerHour")
        // The key styles differ here: revenuePerHour is camelCase but the goal is snake_case.
        val revenueGoalPerHour = j.optionalDecimal("revenue_goal_per_hour")
        val clockIn = j.optionalText("clock_in")
        val breakStarted = j.optionalText("break_started")
        val attendance = j.getJSONArray("attendance").list { day ->
            val attendanceId = day.getLong("id")
            val attendanceClockIn = day.getString("clock_in")
            val clockOut = day.optionalText("clock_out")
            Attendance(attendanceId, attendanceClockIn, clockOut)
        }
        val schedule = j.getJSONArray("schedule").list { item ->
            val planId = item.getLong("id")
            val startsAt = item.getString("starts_at")
            val endsAt = item.getString("ends_at")
            // isNull is also true for an absent key, so a missing late_minutes becomes null
            // instead of throwing.
            val lateMinutes = if (item.isNull("late_minutes")) null else item.getInt("late_minutes")
            Plan(planId, startsAt, endsAt, lateMinutes)
        }
        val rolesArray = j.getJSONArray("roles")
        val roles = (0 until rolesArray.length()).map(rolesArray::getString)
        val status = j.getString("status")
        return Employee(id, fullName, posUsername, jobTitle, hours, receipts, netRevenue, revenuePerHour, revenueGoalPerHour, clockIn, breakStarted, attendance, schedule, roles, status)
    }
    fun receipt(j: JSONObject): Receipt {
        val id = j.getLong("id")
        // A missing or null external_id is shown as "#" plus the numeric id, e.g. id 42 gives
        // "#42".
        val externalId = j.text("external_id", "#${j.getLong("id")}")
        val soldAt = j.getString("sold_at")
        val cashierName = j.text("cashier_name")
        val totalAmount = j.decimal("total_amount")
        return Receipt(id, externalId, soldAt, cashierName, totalAmount)
    }

    fun detail(j: JSONObject): ReceiptDetail {
        // Header fields are read from the same object as the items array.
        val receipt = receipt(j)
        val items = j.getJSONArray("items").list { line ->
            val id = line.getLong("id")
            val name = line.getString("name")
            val quantity = line.decimal("quantity")
            val total = line.decimal("total")
            ReceiptItem(id, name, quantity, total)
        }
        return ReceiptDetail(receipt, items)
    }
    fun refund(j: JSONObject): Refund {
        val id = j.getLong("id")
        val saleId = j.getLong("sale_id")
        val saleExternalId = j.getString("sale_external_id")
        val returnedAt = j.getString("returned_at")
        val totalAmount = j.decimal("total_amount")
        val reason = j.text("reason")
        return Refund(id, saleId, saleExternalId, returnedAt, totalAmount, reason)
    }

    fun <T> page(j: JSONObject, parse: (JSONObject) -> T): Paged<T> {
        val content = j.getJSONArray("content").list(parse)
        val totalElements = j.getLong("totalElements")
        val page = j.getInt("page")
        val size = j.getInt("size")
        // unread falls back to 0 when the key is absent, so pages without it still parse.
        val unread = j.optLong("unread", 0)
        return Paged(content, totalElements, page, size, unread)
    }

    /**
     * Fields use the same key names that request reads back.
     */
    fun encode(r: OrderRequest): JSONObject {
        val base = jsonObject()
            .put("shopId", r.shopId)
            .put("note", r.note)
            .put("pickupAt", r.pickupAt)
            .put("requestKey", r.key)
        val array = jsonArray()
        r.items.forEach { line ->
            val item = jsonObject()
                .put("productId", line.productId)
                .put("quantity", line.quantity)
            array.put(item)
        }
        // The items array is filled completely before it is attached under "items".
        return base.put("items", array)
    }

    /**
     * This reads the shape that encode writes, but note and pickupAt must be present here as
     * strings.
     */
    fun request(j: JSONObject): OrderRequest {
        val shopId = j.getLong("shopId")
        val items = j.getJSONArray("items").list { item ->
            val productId = item.getLong("productId")
            CartLine(productId, item.decimal("quantity"))
        }
        val note = j.getString("note")
        val pickupAt = j.getString("pickupAt")
        val requestKey = j.getString("requestKey")
        return OrderRequest(shopId, items, note, pickupAt, requestKey)
    }
}

/**
 * A missing key or JSON null gives the fallback; any other value goes through getString.
 */
fun JSONObject.text(key: String, fallback: String = ""): String =
    if (isNull(key)) fallback else getString(key)

fun JSONObject.optionalText(key: String): String? =
    if (isNull(key)) null else getString(key)

/**
 * The value's string form is parsed, so a BigDecimal from jsonObject keeps its exact text, and a
 * numeric string such as "12.50" also works. A missing key throws JSONException, and a non-numeric
 * value throws NumberFormatException.
 */
fun JSONObject.decimal(key: String): BigDecimal = BigDecimal(get(key).toString())
fun JSONObject.optionalDecimal(key: String): BigDecimal? =
    if (isNull(key)) null else decimal(key)

/**
 * Every element must be a JSON object; an empty array gives an empty list.
 */
fun <T> JSONArray.list(parse: (JSONObject) -> T): List<T> =
    (0 until length()).map { parse(getJSONObject(it)) }
