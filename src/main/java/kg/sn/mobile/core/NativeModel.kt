/*
 * Holds all screen state for a shop app that runs as either a customer ordering app or an owner
 * analytics app, exposed as Compose state for the UI to read. Public methods check the busy and
 * pending flags, then hand network and vault work to task(). task() runs that work on one
 * background thread and posts the result back to the main looper. An epoch counter is bumped on
 * every session change, and results from older requests are dropped when they arrive. start() must
 * succeed before signIn, refresh or checkout do anything, because it creates the api and
 * credentials that they use. A self-rescheduling poll refreshes silently while the app is in the
 * foreground.
 */
package kg.sn.mobile.core

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.math.BigDecimal
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * The role stays fixed for the model's lifetime and selects the endpoints, the poll interval and
 * which tabs refresh loads.
 */
class NativeModel(
    app: Application,
    val role: AppRole,
) : AndroidViewModel(app) {
    /**
     * Only the chosen language code is stored here; sessions, drafts and pending orders go through
     * the credentials vault instead.
     */
    private val settings = app.getSharedPreferences("sn.settings", Context.MODE_PRIVATE)
    /**
     * A single worker thread runs requests and vault writes one at a time, in the order they were
     * submitted. A draft save queued before a checkout therefore finishes before the checkout
     * starts.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Every background result is posted through this handler, so state changes from tasks happen
     * on the main looper.
     */
    private val main = Handler(Looper.getMainLooper())
    // Bumped whenever the session changes so results of older requests are dropped.
    private val epoch = AtomicLong()
    /**
     * The asset is read once when the model is built. It is a JSON object keyed by the text t()
     * receives, and each value maps a language code to its translation.
     */
    private val messages = app.assets.open("messages.json").bufferedReader().use { jsonObject(it.readText()) }
    /**
     * api and credentials stay null until start() succeeds, and most actions return early until
     * then.
     */
    private var api: Api? = null
    private var credentials: Credentials? = null
    /**
     * This is set from the normalized origin at the end of start() and passed to every PushBridge
     * call.
     */
    private var serverOrigin = ""
    /**
     * This flag is set by onCleared, and task() checks it both before starting and before applying
     * a result.
     */
    private var closed = false
    private var foreground = false
    /**
     * Holds a notification event until consumeNotification can apply it. That needs a signed-in
     * session and no running user task.
     */
    private var pendingNotification: Map<String, String>? = null
    /**
     * The runnable reposts itself only while foreground is true: every 60 s for owners and every
     * 15 s for customers. Because onBackground removes it, the chain stops.
     */
    private val poll = object : Runnable {
        override fun run() {
            if (foreground) {
                refresh(silent = true)
                main.postDelayed(this, if (role == AppRole.OWNER) 60_000L else 15_000L)
            }
        }
    }

    /**
     * The language comes from settings and falls back to ru when nothing is stored.
     */
    var language by mutableStateOf(settings.getString("language", "ru") ?: "ru")
        private set
    /**
     * This becomes true only after start's boot task returns, and after that start() does nothing.
     */
    var configured by mutableStateOf(false)
        private set
    var session by mutableStateOf<Session?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var offline by mutableStateOf(false)
        private set
    /**
     * The UI can clear this field. It also carries notices that are not failures, such as the
     * message from notificationPermission.
     */
    var error by mutableStateOf<String?>(null)
    /**
     * For customers, tabs 0 and 1 show the catalog, 2 shows orders and any other value shows the
     * profile. For owners, 0 is the report, 1 employees and 2 alerts.
     */
    var tab by mutableIntStateOf(0)
        private set
    var showLogin by mutableStateOf(false)

    var shops by mutableStateOf<List<Shop>>(emptyList())
        private set
    var selectedShop by mutableStateOf<Long?>(null)
        private set
    var products by mutableStateOf<List<Product>>(emptyList())
        private set
    /**
     * Maps product id to the chosen quantity. change() never stores a zero and removes the entry
     * instead.
     */
    var quantities by mutableStateOf<Map<Long, BigDecimal>>(emptyMap())
        private set
    var note by mutableStateOf("")
        private set
    /**
     * Minutes added to the current time when checkout builds the request time. It is restored from
     * the draft with a default of 30.
     */
    var delay by mutableIntStateOf(30)
        private set
    /**
     * This is set while a submitted order has not been confirmed. While it is set, the cart is
     * frozen, shop switching is refused, and checkout resends this same request.
     */
    var pending by mutableStateOf<PendingOrder?>(null)
        private set
    var orders by mutableStateOf<List<CustomerOrder>>(emptyList())
        private set
    /**
     * Zero-based page index; customer orders are fetched 10 per page.
     */
    var customerOrderPage by mutableIntStateOf(0)
        private set
    var customerOrderTotal by mutableStateOf(0L)
        private set
    /**
     * The arithmetic is done in Long. Example: page 1 with a total of 25 gives 2 × 10 = 20 < 25,
     * so there is a next page; page 2 gives 30, which is not below 25, so there is none.
     */
    val customerOrdersNext: Boolean get() = (customerOrderPage + 1L) * 10L < customerOrderTotal
    var profile by mutableStateOf<JSONObject?>(null)
        private set

    var report by mutableStateOf<Report?>(null)
        private set
    var employees by mutableStateOf<List<Employee>>(emptyList())
        private set
    var alerts by mutableStateOf<Paged<StockAlert>?>(null)
        private set
    /**
     * When false, alerts are requested with activeOnly=true; when true, the alert history is
     * included.
     */
    var includeHistory by mutableStateOf(false)
        private set
    var alertPage by mutableIntStateOf(0)
        private set
    /**
     * Length of the owner report period. It is turned into a date range in the shop's timezone by
     * ShopDates.
     */
    var days by mutableIntStateOf(30)
        private set
    /**
     * refresh keeps this pointing at one of the report's days, or null when the report has no
     * points.
     */
    var selectedDay by mutableStateOf<String?>(null)
        private set
    var dayResult by mutableStateOf<DayResult?>(null)
        private set
    var showDay by mutableStateOf(false)
        private set
    var detail by mutableStateOf<ReceiptDetail?>(null)
        private set
    var showReceipt by mutableStateOf(false)
        private set
    /**
     * Set on every successful task result, whether silent or not.
     */
    var updatedAt by mutableStateOf<Instant?>(null)
        private set

    /**
     * This is null whenever selectedShop is not in the loaded list, and refresh then does nothing.
     */
    val shop get() = shops.firstOrNull { it.id == selectedShop }
    val currency get() = shop?.currency ?: "KGS"
    /**
     * While frozen, change, updateNote and updateDelay are ignored.
     */
    val frozen get() = busy || pending != null
    /**
     * Only products in the current list are summed, and a product missing from quantities counts
     * as zero. A quantity kept for a product that is not loaded adds nothing.
     */
    val total: BigDecimal get() = products.fold(BigDecimal.ZERO) { sum, product ->
        sum + Money.line(product.price, quantities[product.id] ?: BigDecimal.ZERO)
    }

    /**
     * ru returns the key unchanged. Other languages look the key up in messages and fall back to
     * the key when the entry or translation is missing.
     */
    fun t(key: String) = if (language == "ru") key else messages.optJSONObject(key)?.optString(language, key) ?: key
    fun money(value: BigDecimal?, code: String = currency) = Money.text(value, code, language)

    /**
     * Codes outside ru, ky and en are ignored. apply() writes the setting asynchronously.
     */
    fun updateLanguage(value: String) {
        if (value in setOf("ru", "ky", "en")) {
            language = value
            settings.edit().putString("language", value).apply()
        }
    }

    /**
     * Removing the poll before posting it keeps only one poll chain alive. Once configured, push
     * is rebound and a silent refresh runs at once, before the first delayed poll.
     */
    fun onForeground() {
        foreground = true
        main.removeCallbacks(poll)
        if (configured) {
            session?.let { PushBridge.bind(getApplication(), serverOrigin, it) }
            refresh(silent = true)
        }
        main.postDelayed(poll, if (role == AppRole.OWNER) 60_000L else 15_000L)
    }

    /**
     * Stopping the poll and saving the cart draft here keep unsaved cart edits when the app is
     * backgrounded.
     */
    fun onBackground() {
        foreground = false
        main.removeCallbacks(poll)
        persistDraft()
    }

    /**
     * Removing every main-thread message drops queued polls and any posted results. shutdownNow
     * interrupts work in progress, and closed stops any result posted afterwards.
     */
    override fun onCleared() {
        closed = true
        main.removeCallbacksAndMessages(null)
        executor.shutdownNow()
        super.onCleared()
    }

    /**
     * A non-silent task is exclusive: it is refused while busy and sets busy itself. Silent tasks
     * may run alongside and never touch busy. The ticket records the epoch at submission, and a
     * result arriving after a bump is discarded without resetting busy. That is why expire resets
     * busy itself.
     */
    private fun <T> task(
        silent: Boolean = false,
        work: () -> T,
        onResult: (T) -> Unit,
    ) {
        if (closed || (!silent && busy)) return
        val ticket = epoch.get()
        if (!silent) busy = true
        executor.execute {
            try {
                val value = work()
                main.post {
                    if (closed || ticket != epoch.get()) return@post
                    if (!silent) busy = false
                    offline = false
                    updatedAt = Instant.now()
                    onResult(value)
                    // A notification that arrived while busy is applied here, once no user task
                    // holds busy, and followed by a refresh for its tab.
                    if (!busy && consumeNotification()) refresh()
                }
            } catch (error: Exception) {
                main.post {
                    if (closed || ticket != epoch.get()) return@post
                    if (!silent) busy = false
                    when {
                        // Any 401 ends the session. Other silent failures only set offline, and
                        // user-started failures show a translated message.
                        error is SNException && error.code == 401 -> expire()
                        silent -> offline = true
                        else -> this.error = t(error.message ?: "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u0437\u0430\u043f\u0440\u043e\u0441")
                    }
                }
            }
        }
    }

    /**
     * Resets all account and shop data and returns to tab 0. language, days, includeHistory,
     * alertPage and delay keep their values.
     */
    private fun clearPrivate() {
        products = emptyList(); quantities = emptyMap(); note = ""
        pending = null; orders = emptyList(); customerOrderPage = 0; customerOrderTotal = 0; profile = null
        report = null; employees = emptyList(); alerts = null
        selectedDay = null; dayResult = null; detail = null
        showDay = false; showReceipt = false; shops = emptyList(); selectedShop = null
        tab = 0
    }

    /**
     * The origin is checked on the main thread first, and an invalid origin only sets error. The
     * epoch bump and clearPrivate run before the boot task, so an earlier result cannot land on
     * top of the reset state.
     */
    fun start() {
        if (busy || configured) return
        error = null
        val origin = try {
            ServerAddress.normalize(BuildConfig.SN_API_ORIGIN, BuildConfig.DEBUG)
        } catch (exception: Exception) {
            error = t(exception.message ?: "")
            return
        }

        epoch.incrementAndGet()
        clearPrivate()
        // Building the Api and Credentials and reading the stored session all happen on the worker
        // thread. In onResult, the selected shop prefers the pending order's shop over the first
        // shop. consumeNotification runs before refresh, so a queued notification can switch the
        // tab first.
        task(work = {
            val client = Api(origin)
            val vault = Credentials(AndroidVault(getApplication()), origin, role)
            var current = vault.session()
            client.token = current?.token
            val loadedShops = try {
                // A failure other than a 401, or a 401 with no stored session, is rethrown and
                // reported by task().
                loadShops(client, current)
            } catch (unauthorized: SNException) {
                // A stored session the server no longer accepts is dropped and the shops are loaded anonymously.
                if (unauthorized.code != 401 || current == null) throw unauthorized
                // The stored session is cleared before the anonymous retry, so the rejected token
                // is not reused.
                vault.logout()
                client.token = null
                current = null
                loadShops(client, null)
            }
            val order = if (role == AppRole.CUSTOMER) current?.let { vault.pending(it.id) } else null
            Boot(client, vault, current, loadedShops, order)
        }, onResult = {
            api = it.api
            credentials = it.credentials
            session = it.session
            shops = it.shops
            pending = it.pending
            selectedShop = it.pending?.request?.shopId ?: it.shops.firstOrNull()?.id
            it.pending?.let(::restorePending)
            serverOrigin = origin
            configured = true
            session?.let { current -> PushBridge.bind(getApplication(), origin, current) }
            consumeNotification()
            refresh()
        })
    }

    /**
     * Carries everything the boot work produces from the worker thread to onResult in one value.
     */
    private data class Boot(
        val api: Api,
        val credentials: Credentials,
        val session: Session?,
        val shops: List<Shop>,
        val pending: PendingOrder?,
    )

    /**
     * Customers can browse the catalog without signing in. Staff shops need a session, so an owner
     * with no session gets an empty list and no request is made.
     */
    private fun loadShops(client: Api, current: Session?): List<Shop> = if (role == AppRole.CUSTOMER) {
        jsonArray(client.request("/api/v1/client/catalog/shops")).list(JsonModels::shop)
    } else if (current != null) {
        jsonArray(client.request("/api/v1/admin/shops")).list(JsonModels::shop)
    } else emptyList()

    /**
     * Customers log in or register by phone; staff log in by username. The expiry time is the
     * device clock plus expiresInMs. In onResult the shop choice keeps the current shop if it is
     * still listed. A cart built before signing in is saved as the new user's draft.
     */
    fun signIn(login: String, password: String, name: String?, register: Boolean) {
        val client = api ?: return
        val vault = credentials ?: return
        if (busy) return
        task(work = {
            val path = if (role == AppRole.CUSTOMER) {
                "/api/v1/auth/client/${if (register) "register" else "login"}"
            } else "/api/v1/auth/staff/login"
            val body = jsonObject()
                .put(if (role == AppRole.CUSTOMER) "phone" else "username", login.trim())
                .put("password", password)
            if (register) body.put("fullName", name)
            val json = jsonObject(client.post(path, body))
            val fresh = if (role == AppRole.CUSTOMER) {
                // The customer session's role is always CLIENT, and the name falls back to the
                // login when fullName is absent.
                Session(json.getString("token"), json.getLong("clientId"),
                    json.text("fullName", login), "CLIENT", System.currentTimeMillis() + json.getLong("expiresInMs"))
            } else {
                Session(json.getString("token"), json.getLong("userId"),
                    json.getString("username"), json.getString("role"), System.currentTimeMillis() + json.getLong("expiresInMs"))
            }
            if (role == AppRole.OWNER && fresh.role !in setOf("SUPER_ADMIN", "SHOP_ADMIN")) {
                // This is thrown before vault.save, so an account without an owner or shop-admin
                // role is never stored.
                throw SNException(0, "\u0414\u043b\u044f \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u0432\u043b\u0430\u0434\u0435\u043b\u044c\u0446\u0430 \u043d\u0443\u0436\u043d\u0430 \u0440\u043e\u043b\u044c \u0432\u043b\u0430\u0434\u0435\u043b\u044c\u0446\u0430 \u0438\u043b\u0438 \u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440\u0430 \u043c\u0430\u0433\u0430\u0437\u0438\u043d\u0430")
            }
            vault.save(fresh)
            client.token = fresh.token
            val loadedShops = jsonArray(client.request(if (role == AppRole.CUSTOMER) "/api/v1/client/catalog/shops" else "/api/v1/admin/shops")).list(
                JsonModels::shop,
            )
            val order = if (role == AppRole.CUSTOMER) vault.pending(fresh.id) else null
            Boot(client, vault, fresh, loadedShops, order)
        }, onResult = {
            session = it.session
            shops = it.shops
            pending = it.pending
            selectedShop = it.pending?.request?.shopId
                ?: selectedShop?.takeIf { selected -> it.shops.any { shop -> shop.id == selected } }
                ?: it.shops.firstOrNull()?.id
            it.pending?.let(::restorePending)
            showLogin = false
            session?.let { current -> PushBridge.bind(getApplication(), serverOrigin, current) }
            if (quantities.isNotEmpty()) persistDraft()
            consumeNotification()
            refresh()
        })
    }

    /**
     * Rebuilds the cart, note and shop from the saved request, so the UI shows exactly what was
     * submitted.
     */
    private fun restorePending(order: PendingOrder) {
        quantities = order.request.items.associate { it.productId to it.quantity }
        note = order.request.note
        selectedShop = order.request.shopId
    }

    /**
     * Push is unbound while session is still set. The epoch bump then drops in-flight results
     * before the state is cleared. Clearing the vault runs on the worker thread, after which
     * customers reload the anonymous catalog and owners are left with no shops.
     */
    fun logout() {
        if (busy) return
        val vault = credentials
        val client = api
        session?.let { PushBridge.unbind(getApplication(), serverOrigin, it) }
        epoch.incrementAndGet()
        session = null
        clearPrivate()
        // The shared client loses its token at once, so later requests go out unauthenticated even
        // before the vault is cleared.
        client?.token = null
        task(work = {
            vault?.logout()
            if (role == AppRole.CUSTOMER && client != null) {
                jsonArray(client.request("/api/v1/client/catalog/shops")).list(JsonModels::shop)
            } else emptyList()
        }, onResult = {
            shops = it
            selectedShop = it.firstOrNull()?.id
            refresh()
        })
    }

    /**
     * Runs on the main thread from a failed task. Clearing the vault is queued on the worker
     * thread and its errors are ignored. Only customers get the login prompt and a reloaded
     * anonymous catalog.
     */
    private fun expire() {
        val vault = credentials
        session?.let { PushBridge.unbind(getApplication(), serverOrigin, it) }
        epoch.incrementAndGet()
        // A user-started task still running is dropped by the bump before it resets busy.
        busy = false
        session = null
        api?.token = null
        clearPrivate()
        error = t("\u0421\u0435\u0441\u0441\u0438\u044f \u0437\u0430\u0432\u0435\u0440\u0448\u0438\u043b\u0430\u0441\u044c. \u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u0441\u043d\u043e\u0432\u0430.")
        executor.execute {
            try {
                vault?.logout()
            } catch (_: Exception) {
            }
        }
        if (role == AppRole.CUSTOMER) {
            showLogin = true
            // With no client there is nothing to reload, so the login prompt stays without shops.
            val client = api ?: return
            task(work = {
                jsonArray(client.request("/api/v1/client/catalog/shops")).list(JsonModels::shop)
            }, onResult = {
                shops = it
                selectedShop = it.firstOrNull()?.id
                refresh()
            })
        }
    }

    /**
     * Consent is recorded with PushBridge only while signed in, but the notice is shown either
     * way.
     */
    fun notificationPermission(allowed: Boolean) {
        session?.let { PushBridge.consent(getApplication(), serverOrigin, it, allowed) }
        error = t(if (allowed)
            "\u0423\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u044b"
        else
            "\u0423\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u044b \u0432 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430")
    }

    /**
     * The enable callback is posted to the main looper before done runs or error is set.
     */
    fun enableNotifications(done: () -> Unit) {
        val current = session
        if (current == null) {
            error = t("\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0432\u043e\u0439\u0434\u0438\u0442\u0435 \u0432 \u0430\u043a\u043a\u0430\u0443\u043d\u0442")
            return
        }
        PushBridge.enable(getApplication(), serverOrigin, current) { enabled ->
            main.post {
                if (enabled) {
                    done()
                } else {
                    error = t("\u0423\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f \u043f\u0440\u0438 \u0437\u0430\u043a\u0440\u044b\u0442\u043e\u043c \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0438 \u043f\u043e\u043a\u0430 \u043d\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u044b. \u041d\u043e\u0432\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b \u043f\u0440\u0438 \u043e\u0442\u043a\u0440\u044b\u0442\u0438\u0438 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f.")
                }
            }
        }
    }

    /**
     * Each of the four keys is read from an extra named with the prefix sn.; missing extras are
     * simply left out of the map. Events for the other role, or with a kind other than STOCK or
     * ORDER_READY, are ignored.
     */
    fun notificationIntent(intent: Intent?) {
        val event = listOf("userId", "realm", "shopId", "kind").mapNotNull { key ->
            intent?.getStringExtra("sn.$key")?.let { key to it }
        }.toMap()
        if (event["realm"] != role.name || event["kind"] !in setOf("STOCK", "ORDER_READY")) return
        // A newer event replaces any older one that has not yet been applied.
        pendingNotification = event
        if (!busy && consumeNotification()) refresh()
    }

    /**
     * With no session, the event is kept and false is returned, so it can be applied after
     * sign-in. Once a session exists, the event is cleared even if it belongs to another user. A
     * return of true tells the caller to refresh.
     */
    private fun consumeNotification(): Boolean {
        val event = pendingNotification ?: return false
        val current = session ?: return false
        pendingNotification = null
        if (event["userId"] != current.id.toString() || event["realm"] != role.name) return false
        // The shop is switched only when no pending order holds the cart and the shop is in the
        // loaded list.
        if (pending == null) event["shopId"]?.toLongOrNull()?.takeIf { id -> shops.any { it.id == id } }?.let { selectedShop = it }
        customerOrderPage = 0
        tab = 2
        return true
    }

    /**
     * persistDraft runs before selectedShop changes, so the cart is saved under the shop being
     * left.
     */
    fun selectShop(id: Long) {
        if (busy || id == selectedShop) return
        if (pending != null) {
            error = t("\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u043f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0440\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442 \u043f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0435\u0433\u043e \u043e\u0444\u043e\u0440\u043c\u043b\u0435\u043d\u0438\u044f")
            return
        }
        persistDraft()
        selectedShop = id
        quantities = emptyMap(); note = ""; selectedDay = null; dayResult = null
        report = null; employees = emptyList(); alerts = null; alertPage = 0
        refresh()
    }

    /**
     * The tab value is not range-checked here; in refresh, an unknown customer tab loads the
     * profile and an unknown owner tab loads nothing.
     */
    fun selectTab(value: Int) {
        if (busy || tab == value) return
        tab = value
        refresh()
    }

    /**
     * The value is used as given, with no range check, and passed to ShopDates.period.
     */
    fun selectDays(value: Int) {
        if (busy) return
        days = value
        refresh()
    }

    fun setHistory(value: Boolean) {
        if (busy) return
        includeHistory = value
        alertPage = 0
        refresh()
    }

    /**
     * Only negative pages are refused; there is no upper bound check here.
     */
    fun pageAlerts(value: Int) {
        if (busy || value < 0) return
        alertPage = value
        refresh()
    }

    fun showCustomerOrderPage(page: Int) {
        if (busy || page < 0) return
        customerOrderPage = page
        refresh()
    }

    /**
     * Every input is captured on the main thread before the work starts, so the worker uses one
     * consistent view. onResult compares these values with the current state and drops the
     * snapshot if the view has moved on.
     */
    fun refresh(silent: Boolean = false) {
        val client = api ?: return
        val shopId = selectedShop ?: return
        val currentShop = shop ?: return
        if (role == AppRole.OWNER && session == null) return
        // A poll never starts while a user action runs; the next poll tries again.
        if (silent && busy) return
        val generation = epoch.get()
        val currentTab = tab
        val orderPage = customerOrderPage
        val period = days
        val allAlerts = includeHistory
        val currentAlertPage = alertPage
        val userId = session?.id
        val vault = credentials
        task(silent, work = {
            if (role == AppRole.CUSTOMER) when (currentTab) {
                // The catalog tabs also read the stored draft for this shop and user, so it can
                // fill an empty cart.
                0, 1 -> Snapshot(
                    products = client.catalog(shopId),
                    draft = vault?.draft(shopId, userId),
                )
                // A signed-out customer gets an empty order list with no request made.
                2 -> if (userId == null) Snapshot(orders = emptyList(), ordersTotal = 0) else {
                    val page = client.obj("/api/v1/client/orders/page", mapOf("page" to orderPage.toString(), "size" to "10"))
                    Snapshot(orders = page.getJSONArray("content").list(JsonModels::order), ordersTotal = page.optLong("totalElements"))
                }
                else -> Snapshot(profile = if (userId != null) client.obj("/api/v1/client/me") else null)
            } else {
                // The owner period is turned into a date query in the shop's own timezone, and
                // every owner tab shares that query.
                val query = ShopDates.query(ShopDates.period(period, currentShop.timezone))
                when (currentTab) {
                    0 -> Snapshot(report = JsonModels.report(client.obj(client.owner(shopId, "analytics"), query)))
                    1 -> Snapshot(employees = jsonArray(client.request("/api/v1/admin/shops/$shopId/workforce", query = query)).list(
                        JsonModels::employee,
                    ))
                    // Alerts are fetched 20 per page, and activeOnly is the inverse of
                    // includeHistory.
                    2 -> Snapshot(alerts = JsonModels.page(client.obj(client.owner(shopId, "notifications"), mapOf(
                        "activeOnly" to (!allAlerts).toString(), "page" to currentAlertPage.toString(), "size" to "20")),
                        JsonModels::alert))
                    else -> Snapshot()
                }
            }
        }, onResult = {
            // Ignore results that no longer match what the user is looking at.
            if (generation != epoch.get() || selectedShop != shopId || tab != currentTab || days != period || customerOrderPage != orderPage) return@task
            it.products?.let { newProducts ->
                products = newProducts
                val draft = it.draft
                // The draft is applied only to an empty cart with no pending order, so a polled
                // refresh never overwrites edits made since.
                if (quantities.isEmpty() && pending == null && draft != null) {
                    val values = draft.getJSONObject("quantities")
                    // Keys that are not numbers are dropped, as are quantities that are not
                    // positive or that exceed 1000.
                    quantities = values.keys().asSequence().mapNotNull { key ->
                        key.toLongOrNull()?.let { productId -> productId to values.decimal(key) }
                    }.filter { entry -> entry.second.signum() > 0 && entry.second <= BigDecimal(1000) }.toMap()
                    note = draft.text("note")
                    delay = draft.optInt("delay", 30)
                }
            }
            it.orders?.let { orders = it }
            it.ordersTotal?.let { customerOrderTotal = it }
            it.profile?.let { profile = it }
            it.report?.let { newReport ->
                report = newReport
                // The current selection is kept while it is still in the report. Otherwise the
                // last day is selected, or null for an empty report.
                if (newReport.points.none { it.day == selectedDay }) selectedDay = newReport.points.lastOrNull()?.day
            }
            it.employees?.let { employees = it }
            it.alerts?.let { alerts = it }
        })
    }

    /**
     * The new value is clamped at zero. For example, 1 with a delta of −2 gives 0, and the entry
     * is removed. A positive value must pass Money.valid, otherwise the change is refused with an
     * error. Every accepted change is saved as a draft.
     */
    fun change(product: Product, delta: BigDecimal) {
        if (frozen) return
        val current = quantities[product.id] ?: BigDecimal.ZERO
        val value = (current + delta).max(BigDecimal.ZERO)
        if (value.signum() > 0 && !Money.valid(value, product)) {
            error = t("\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e\u0433\u043e \u043e\u0441\u0442\u0430\u0442\u043a\u0430")
            return
        }
        val next = quantities.toMutableMap()
        if (value.signum() == 0) next.remove(product.id) else next[product.id] = value
        quantities = next
        persistDraft()
    }

    fun updateNote(value: String) {
        if (frozen) return
        // The note is cut to 500 characters before it is stored or saved.
        note = value.take(500)
        persistDraft()
    }

    fun updateDelay(value: Int) {
        if (frozen) return
        delay = value
        persistDraft()
    }

    /**
     * Only customers save drafts, and only while idle with no pending order. The values are copied
     * on the main thread. The write waits for earlier work on the worker thread and is skipped if
     * the epoch changed meanwhile, for example after a logout. Anonymous drafts use a null userId.
     */
    fun persistDraft() {
        if (busy || pending != null || role != AppRole.CUSTOMER) return
        val vault = credentials ?: return
        val shopId = selectedShop ?: return
        val userId = session?.id
        val values = quantities.toMap(); val currentNote = note; val minutes = delay; val generation = epoch.get()
        executor.execute {
            try { if (generation == epoch.get()) vault.saveDraft(shopId, userId, values, currentNote, minutes) }
            catch (_: Exception) { main.post { error = t("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0437\u0430\u0449\u0438\u0449\u0451\u043d\u043d\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435 \u043d\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435") } }
        }
    }

    /**
     * A signed-out user is sent to login instead. A pending request is resent unchanged; otherwise
     * a new one is built from the cart, sorted by product id, with a time of now plus delay
     * minutes. On success the new order goes to the top of the list and the orders tab opens.
     */
    fun checkout() {
        if (busy) return
        val current = session ?: run { showLogin = true; return }
        val client = api ?: return
        val vault = credentials ?: return
        val shopId = selectedShop ?: return
        if (quantities.isEmpty() && pending == null) return
        val request = pending?.request ?: OrderRequest(
            shopId,
            quantities.map { CartLine(it.key, it.value) }.sortedBy { it.productId },
            note,
            Instant.now().plusSeconds(delay * 60L).toString(),
        )
        task(work = {
            try {
                OrderCoordinator(client, vault).submit(current.id, request)
            } catch (exception: Exception) {
                // The vault is re-read on failure, so the UI shows whatever pending order was
                // kept. The exception is rethrown so task() still reports the failure.
                val saved = vault.pending(current.id)
                // The pending order is restored only if the same user is still signed in when the
                // post runs.
                main.post { if (session?.id == current.id) pending = saved }
                throw exception
            }
        }, onResult = {
            pending = null
            quantities = emptyMap()
            note = ""
            orders = listOf(it) + orders.filter { order -> order.id != it.id }
            customerOrderPage = 0
            tab = 2
            refresh()
        })
    }

    /**
     * The order list is refreshed after the cancel is accepted; any failure is reported by task().
     */
    fun cancelOrder(id: Long) {
        val client = api ?: return
        task(work = {
            client.post("/api/v1/client/orders/$id/cancel")
        }, onResult = { refresh() })
    }

    /**
     * Marks an alert as read for the selected shop, then reloads the current tab.
     */
    fun readAlert(id: Long) {
        val client = api ?: return
        val shopId = selectedShop ?: return
        task(work = {
            client.post(client.owner(shopId, "notifications/$id/read"))
        }, onResult = { refresh() })
    }

    /**
     * Days not present in the current report are ignored.
     */
    fun selectDay(day: String) {
        if (report?.points?.any { it.day == day } == true) selectedDay = day
    }

    /**
     * Loads the day's analytics, its sales receipts and its returns, 10 per page each, over the
     * shop's local day range. The result is applied only if the same shop is still selected, the
     * day view is still open and the same day is selected.
     */
    fun openDay(day: String, salesPage: Int = 0, returnsPage: Int = 0) {
        if (busy) return
        val client = api ?: return
        val current = shop ?: return
        selectDay(day)
        showDay = true
        dayResult = null
        val query = ShopDates.query(ShopDates.dayRange(day, current.timezone))
        task(work = {
            DayResult(day,
                JsonModels.report(client.obj(client.owner(current.id, "analytics"), query)),
                JsonModels.page(client.obj(client.owner(current.id, "receipts"), query + mapOf("page" to salesPage.toString(), "size" to "10")), JsonModels::receipt),
                JsonModels.page(client.obj(client.owner(current.id, "returns"), query + mapOf("page" to returnsPage.toString(), "size" to "10")), JsonModels::refund))
        }, onResult = { if (selectedShop == current.id && showDay && selectedDay == day) dayResult = it })
    }

    /**
     * Closing the day view also closes any receipt opened from it.
     */
    fun closeDay() { showDay = false; showReceipt = false; detail = null }

    /**
     * The receipt view opens at once with no detail shown. The loaded detail is applied only if
     * the view is still open and the shop is unchanged.
     */
    fun openReceipt(id: Long) {
        val client = api ?: return
        val shopId = selectedShop ?: return
        showReceipt = true
        detail = null
        task(work = {
            JsonModels.detail(client.obj(client.owner(shopId, "receipts/$id")))
        }, onResult = { if (showReceipt && selectedShop == shopId) detail = it })
    }

    fun closeReceipt() { showReceipt = false; detail = null }

    /**
     * A null field means that part was not loaded by this request, so onResult replaces only the
     * state that was fetched.
     */
    private data class Snapshot(
        val products: List<Product>? = null,
        val draft: JSONObject? = null,
        val orders: List<CustomerOrder>? = null,
        val ordersTotal: Long? = null,
        val profile: JSONObject? = null,
        val report: Report? = null,
        val employees: List<Employee>? = null,
        val alerts: Paged<StockAlert>? = null,
    )

    /**
     * Creates the model with the given role whatever class is asked for, which is why the cast is
     * unchecked.
     */
    class Factory(
        private val app: Application,
        private val role: AppRole,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = NativeModel(app, role) as T
    }
}
