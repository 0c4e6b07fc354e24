package kg.sn.mobile.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

// Login / registration form; the registration toggle is only offered to customers.
@Composable
private fun AuthForm(m: NativeModel) {
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var register by remember { mutableStateOf(false) }
    var showPassword by remember { mutableStateOf(false) }
    LazyColumn(Modifier.fillMaxWidth().padding(22.dp), verticalArrangement = Arrangement.spacedBy(15.dp)) {
        item { Text("SafeNex", style = MaterialTheme.typography.headlineLarge, modifier = Modifier.padding(bottom = 12.dp)) }
        item { Text(m.t(if (register) "Регистрация" else "Вход"), style = MaterialTheme.typography.titleLarge) }
        // Each edit is cut to 80 characters, so longer pasted text is silently truncated; name and
        // password are capped at 255 and 200.
        item { OutlinedTextField(login, { login = it.take(80) }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(if (m.role == AppRole.CUSTOMER) m.t("Email или телефон") else m.t("Email, телефон или логин")) }) }
        if (register) item { OutlinedTextField(name, { name = it.take(255) }, Modifier.fillMaxWidth(), label = { Text(m.t("Имя")) }) }
        item { OutlinedTextField(password, { password = it.take(200) }, Modifier.fillMaxWidth(), singleLine = true, visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), label = { Text(m.t("Пароль")) }, trailingIcon = { TextButton({ showPassword = !showPassword }) { Text(if (showPassword) "●" else "◉") } }) }
        item {
            // While m.busy is set the button stays disabled, so repeated taps cannot start a
            // second request. Login must hold a non-whitespace character, but the password only
            // has to be non-empty, so a password of spaces is accepted. The name is checked only
            // in registration mode.
            Button({ if (register) m.register(name, login, password) else m.startPasswordLogin(login, password) }, enabled = !m.busy && login.isNotBlank() && password.isNotEmpty() && (!register || name.isNotBlank()), modifier = Modifier.fillMaxWidth()) { Text(m.t(if (register) "Создать аккаунт" else "Войти")) }
        }
        // Switching modes clears the password but keeps login and name, so a name typed earlier
        // reappears when registration is reopened.
        if (m.role == AppRole.CUSTOMER) item { TextButton({ register = !register; password = "" }) { Text(m.t(if (register) "Уже есть аккаунт" else "Создать аккаунт")) } }
        item { Language(m) }
    }
}
