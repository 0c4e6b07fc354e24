/*
 * The activity of both apps: it takes its NativeModel for appRole from ViewModelProvider, shows
 * NativeApp, starts the model, tells it when it comes to the front and leaves it, and hands it the
 * launch intent and each new intent, which may come from a notification.
 */
package kg.sn.mobile.core

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider

abstract class NativeActivity : ComponentActivity() {
    abstract val appRole: AppRole
    private lateinit var model: NativeModel
    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        model.notificationPermission(granted)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = ViewModelProvider(this, NativeModel.Factory(application, appRole))[NativeModel::class.java]
        setContent { NativeApp(model, ::notifications) }
        model.start()
        model.notificationIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        model.notificationIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        model.onForeground()
    }

    override fun onPause() {
        model.onBackground()
        super.onPause()
    }

    // POST_NOTIFICATIONS is asked for from API 33; below it notifications need no permission.
    private fun notifications() = model.enableNotifications {
        if (Build.VERSION.SDK_INT >= 33) permission.launch(Manifest.permission.POST_NOTIFICATIONS) else model.notificationPermission(true)
    }
}
