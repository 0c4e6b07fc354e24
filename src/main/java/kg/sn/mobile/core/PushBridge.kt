/*
 * Connects the app to server push messages: it records the user's opt-in, registers this
 * installation's device identity and FCM token with the server, and shows a notification for
 * incoming messages that match a stored recipient tag. All background work runs on one
 * single-thread executor, so tasks run one at a time in the order they were submitted. State is
 * shared through the sn.settings preferences (opt-in, scope, recipient tag, expiry) and the vault
 * (active binding, token, per-server identity). bind records the binding and scope, tokenChanged
 * registers the device and writes the tag that received checks, and unbind clears it all.
 */
package kg.sn.mobile.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors

object PushBridge {
  /**
   * With a single thread, tasks never overlap; for example, an unbind submitted after a bind sees
   * the vault writes that bind made.
   */
  private val worker = Executors.newSingleThreadExecutor()

  /**
   * A package name ending in owner selects the owner role; every other package is treated as a
   * customer.
   */
  private fun role(context: Context): AppRole =
    if (context.packageName.endsWith("owner")) AppRole.OWNER else AppRole.CUSTOMER

  /**
   * Every mobile endpoint below is built on this role-specific prefix.
   */
  private fun prefix(role: AppRole): String =
    if (role == AppRole.OWNER) "/api/v1/admin/mobile" else "/api/v1/client/mobile"

  // Returns the stored device identity for the server, creating and storing a new one on first use.
  private fun identity(context: Context, server: String): JSONObject {
    val vault = AndroidVault(context)
    // The key holds a hash of the server address, so each server gets its own installation id and
    // device secret.
    val key = "push.identity:" + PushRecipient.digest(server)
    vault.read(key)?.let {
      return jsonObject(it)
    }
    // 32 random bytes give a 256-bit secret, which URL-safe Base64 without padding turns into 43
    // characters.
    val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    val created = jsonObject()
      .put("installationId", UUID.randomUUID().toString())
      .put("deviceSecret", Base64.getUrlEncoder().withoutPadding().encodeToString(secret))
    // The identity is stored before it is returned, so later calls for this server reuse the same
    // installation id.
    vault.write(key, created.toString())
    return created
  }

  // Uses an existing Firebase app or initializes one from the sn_fcm_* string resources.
  private fun firebase(context: Context): FirebaseApp? {
    FirebaseApp.getApps(context).firstOrNull()?.let { return it }
    // getIdentifier returns 0 for a missing resource, so builds without the app id resource never
    // try to initialize Firebase.
    if (context.resources.getIdentifier("sn_fcm_app_id", "string", context.packageName) == 0) return null
    fun value(name: String): String {
      val id = context.resources.getIdentifier(name, "string", context.packageName)
      return if (id == 0) "" else context.getString(id)
    }
    val appId = value("sn_fcm_app_id")
    val projectId = value("sn_fcm_project_id")
    val senderId = value("sn_fcm_sender_id")
    val apiKey = value("sn_fcm_api_key")
    // Any missing or blank value stops here rather than initializing with partial options.
    if (listOf(appId, projectId, senderId, apiKey).any { it.isBlank() }) return null
    val options = FirebaseOptions.Builder()
      .setApplicationId(appId)
      .setProjectId(projectId)
      .setGcmSenderId(senderId)
      .setApiKey(apiKey)
      .build()
    return FirebaseApp.initializeApp(context, options)
  }

  /**
   * Checks whether push can be offered: the callback gets true only when the server's capabilities
   * report fcm and a Firebase app is available, and false on any exception. It stores nothing, and
   * the callback runs on the worker thread.
   */
  fun enable(c: Context, server: String, session: Session, callback: (Boolean) -> Unit) {
    worker.execute {
      try {
        val api = Api(server).also { it.token = session.token }
        val capabilities = api.obj(prefix(role(c)) + "/capabilities")
        if (!capabilities.optBoolean("fcm") || firebase(c) == null) {
          callback(false)
          return@execute
        }
        callback(true)
      } catch (_: Exception) {
        callback(false)
      }
    }
  }

  fun consent(c: Context, server: String, session: Session, allowed: Boolean) {
    // The flag is written before bind runs; apply updates the in-memory preferences at once, so
    // the bind task reads the new value.
    c.getSharedPreferences("sn.settings", Context.MODE_PRIVATE)
      .edit()
      .putBoolean("push.opted", allowed)
      .apply()
    if (allowed) bind(c, server, session) else {
      // Removes the device on the server without ending the session.
      unbind(c, server, session, logout = false)
      // FirebaseMessaging.getInstance needs an initialized app, so auto-init is disabled only when
      // one exists.
      if (FirebaseApp.getApps(c).isNotEmpty()) {
        FirebaseMessaging.getInstance().isAutoInitEnabled = false
      }
    }
  }

  fun bind(c: Context, server: String, session: Session) {
    val preferences = c.getSharedPreferences("sn.settings", Context.MODE_PRIVATE)
    // The scope is a hash of server, role and user id; another account on the same server gives a
    // different scope.
    val scope = PushRecipient.digest("$server:${role(c).name}:${session.id}")
    // When the scope changes, the old recipient tag is dropped, so received rejects messages until
    // tokenChanged writes a tag for the new account.
    if (preferences.getString("push.scope", null) != scope) {
      preferences.edit()
        .remove("push.genericRecipient")
        .putString("push.scope", scope)
        .apply()
    }
    worker.execute {
      try {
        // The active binding is written even without opt-in, so tokenChanged can later match the
        // server and user.
        AndroidVault(c).write(
          "push.active",
          jsonObject().put("server", server).put("userId", session.id).toString(),
        )
        if (!c.getSharedPreferences("sn.settings", Context.MODE_PRIVATE).getBoolean("push.opted", false)) return@execute
        val api = Api(server).also { it.token = session.token }
        if (!api.obj(prefix(role(c)) + "/capabilities").optBoolean("fcm")) return@execute
        if (firebase(c) == null) return@execute
        val messaging = FirebaseMessaging.getInstance()
        // Auto-init is turned back on here, undoing consent(false), before the token is requested.
        messaging.isAutoInitEnabled = true
        messaging.token!!
      } catch (_: Exception) {
      }
    }
  }

  /**
   * Tag, scope and expiry are cleared synchronously, so received rejects messages at once, even
   * before the worker task runs.
   */
  fun unbind(c: Context, server: String, session: Session, logout: Boolean = true) {
    c.getSharedPreferences("sn.settings", Context.MODE_PRIVATE)
      .edit()
      .remove("push.genericRecipient")
      .remove("push.scope")
      .remove("push.genericExpiry")
      .apply()
    worker.execute {
      val logoutPath = if (role(c) == AppRole.OWNER) "/api/v1/admin/account/logout" else "/api/v1/client/account/logout"
      val vault = AndroidVault(c)
      try {
        // Removing the active binding stops tokenChanged from registering the device again;
        // visible notifications are cancelled in the same step.
        vault.remove("push.active")
        (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
      } catch (_: Exception) {
      }
      try {
        // Removal sends the stored identity for this server; if no identity was ever created, no
        // removal request is made.
        val body = vault.read("push.identity:" + PushRecipient.digest(server))?.let { jsonObject(it) }
        if (body != null) {
          try {
            Api(server).also { it.token = session.token }.post(prefix(role(c)) + "/devices/remove", body)
          } catch (_: Exception) {
          }
        }
      } catch (_: Exception) {
      } finally {
        // Logout runs in finally, so it happens whether device removal succeeded or not.
        // Turning push off alone keeps the session.
        if (logout) try {
          Api(server).also { it.token = session.token }.post(logoutPath)
        } catch (_: Exception) {
        }
      }
    }
  }

  /**
   * Always stores the new token, but registers it only when an active binding exists, the stored
   * session belongs to the same user and push is opted in.
   */
  fun tokenChanged(context: Context, token: String) {
    val application = context.applicationContext
    worker.execute {
      try {
        val vault = AndroidVault(application)
        vault.write("push.token", token)
        val active = vault.read("push.active")?.let { jsonObject(it) } ?: return@execute
        val server = ServerAddress.normalize(active.getString("server"), BuildConfig.DEBUG)
        val role = role(application)
        val session = Credentials(vault, server, role).session() ?: return@execute
        if (session.id != active.getLong("userId") ||
          !application.getSharedPreferences("sn.settings", Context.MODE_PRIVATE).getBoolean("push.opted", false)
        ) return@execute
        // The put calls change only this in-memory object; the stored identity string keeps just
        // installationId and deviceSecret.
        val body = identity(application, server)
        Api(server).also { it.token = session.token }.post(
          prefix(role(application)) + "/devices",
          body.put("platform", "FCM").put("token", token),
        )
        val preferences = application.getSharedPreferences("sn.settings", Context.MODE_PRIVATE)
        // The tag is written only if the scope still matches, so a registration finishing after an
        // account switch or unbind leaves no tag; its expiry is the session's expiresAt.
        if (preferences.getString("push.scope", null) == PushRecipient.digest("$server:${role(application).name}:${session.id}")) {
          preferences.edit()
            .putString(
              "push.genericRecipient",
              PushRecipient.tag(body.getString("installationId"), role(application).name, session.id.toString()),
            )
            .putLong("push.genericExpiry", session.expiresAt)
            .apply()
        }
      } catch (_: Exception) {
      }
    }
  }

  /**
   * Shows a notification only when the message passes PushRecipient.accepts against the stored tag
   * and expiry; otherwise, or on any exception, the message is dropped silently.
   */
  fun received(context: Context, data: Map<String, String>) {
    val application = context.applicationContext
    worker.execute {
      try {
        val preferences = application.getSharedPreferences("sn.settings", Context.MODE_PRIVATE)
        val role = role(application)
        // A missing tag reads as empty, which accepts always rejects.
        val expected = preferences.getString("push.genericRecipient", "").orEmpty()
        if (!PushRecipient.accepts(expected, preferences.getLong("push.genericExpiry", 0), System.currentTimeMillis(), role.name, data)) return@execute
        // From API 33, posting needs the POST_NOTIFICATIONS grant; without it nothing is shown.
        if (Build.VERSION.SDK_INT >= 33 &&
          application.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) return@execute
        val manager = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
          "sn_updates",
          "SN Market",
          NotificationManager.IMPORTANCE_DEFAULT,
        )
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        manager.createNotificationChannel(channel)
        val launch = application.packageManager.getLaunchIntentForPackage(application.packageName) ?: return@execute
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Each data entry reaches the launched activity with an sn. prefix, for example kind
        // becomes sn.kind.
        data.forEach { (key, value) -> launch.putExtra("sn.$key", value) }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras with those of the latest message.
        val intent = PendingIntent.getActivity(
          application,
          0,
          launch,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The text depends only on the role, so message data never appears in the visible
        // notification.
        val text = if (role == AppRole.OWNER) {
          "Есть новые уведомления в приложении"
        } else {
          "Статус заказа изменился. Откройте приложение"
        }
        val icon = application.resources.getIdentifier("sn_icon", "drawable", application.packageName)
        val notification = Notification.Builder(application, "sn_updates")
          .setSmallIcon(icon)
          .setContentTitle("SN Market")
          .setContentText(text)
          .setAutoCancel(true)
          .setVisibility(Notification.VISIBILITY_PRIVATE)
          .setContentIntent(intent)
          .build()
        // Fixed ids per role (1 for owner, 2 for customer) make each new notification replace the
        // previous one instead of stacking.
        manager.notify(if (role == AppRole.OWNER) 1 else 2, notification)
      } catch (_: Exception) {
      }
    }
  }
}
