package kg.sn.mobile.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Settings screen: the profile, the login or logout button, the language picker
// and the notification permission button.
@Composable
private fun SettingsView(m: NativeModel, notifications: () -> Unit) = LazyColumn(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
    item {
        Brand()
        Text(m.session?.name ?: m.t("Профиль"), style = MaterialTheme.typography.titleLarge)
        // Phone and email rows appear only once m.profile is non-null, even if a session exists.
        m.profile?.let {
            Text(text(it, "phone"))
            Text(text(it, "email"))
        }
    }
    item {
        // Without a session only login is offered; logout stays disabled while m.busy is true.
        if (m.session == null) Button(onClick = { m.showLogin = true }) { Text(m.t("Войти")) }
        else TextButton(onClick = { m.logout() }, enabled = !m.busy) { Text(m.t("Выйти из аккаунта")) }
    }
    item {
        Language(m)
    }
    item {
        Button(onClick = notifications) { Text(m.t("Разрешить уведомления")) }
        Text(
            m.t("Новые уведомления также доступны внутри приложения."),
            color = Color.Gray,
            fontSize = 12.sp
        )
    }
    // An empty item still gets the 18.dp spacing, leaving a gap below the last row.
    item { }
}
