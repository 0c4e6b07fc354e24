package kg.sn.mobile.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shows a spinner while connecting, otherwise a retry button.
@Composable
private fun ConnectionScreen(m: NativeModel) {
    Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start) {
        Brand()
        Text(m.t("Подключение к серверу"), style = MaterialTheme.typography.headlineSmall)
        // Retry reuses m.start(). While busy the button is not composed at all, so a second start
        // cannot be tapped until busy clears.
        if (m.busy) CircularProgressIndicator() else Button({ m.start() }) { Text(m.t("Повторить")) }
        Language(m)
    }
}
