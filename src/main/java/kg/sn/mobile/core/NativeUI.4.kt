package kg.sn.mobile.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

// Accessors for the auth form's remembered state.
private fun loginOf(s: androidx.compose.runtime.MutableState<String>) = s.value
/**
 * Writing value makes Compose recompose whatever reads this state.
 */
private fun setLogin(s: androidx.compose.runtime.MutableState<String>, v: String) {
    s.value = v
}

private fun passwordOf(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun setPassword(s: androidx.compose.runtime.MutableState<String>, v: String) {
    s.value = v
}

private fun nameOf(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun setName(s: androidx.compose.runtime.MutableState<String>, v: String) {
    s.value = v
}

private fun registerOf(s: androidx.compose.runtime.MutableState<Boolean>) = s.value
private fun setRegister(s: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun showPasswordOf(s: androidx.compose.runtime.MutableState<Boolean>) = s.value
private fun setShowPassword(s: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) {
    s.value = v
}
@Composable
@Suppress("UNUSED_PARAMETER")
private fun LazyItemScope.authFormTitle(m: NativeModel, register: androidx.compose.runtime.MutableState<Boolean>) = run {
    // In register mode the heading matches the submit label.
    Text(m.t(if (registerOf(register)) "Создать аккаунт" else "Добро пожаловать"), style = MaterialTheme.typography.headlineSmall)
}

@Composable
@Suppress("UNUSED_PARAMETER")
private fun LazyItemScope.authFormLoginField(m: NativeModel, login: androidx.compose.runtime.MutableState<String>) = run {
    // Customers sign in by phone, so the label and keyboard type both switch on role; every other
    // role gets a plain text login.
    OutlinedTextField(loginOf(login), { setLogin(login, it) }, Modifier.fillMaxWidth(), label = { Text(m.t(if (m.role == AppRole.CUSTOMER) "Телефон" else "Логин")) }, keyboardOptions = KeyboardOptions(keyboardType = if (m.role == AppRole.CUSTOMER) KeyboardType.Phone else KeyboardType.Text), singleLine = true)
}

// Signs in (or registers, passing the name) and then clears the password field.
@Suppress("UNUSED_PARAMETER")
private fun submitAuth(m: NativeModel, login: androidx.compose.runtime.MutableState<String>, password: androidx.compose.runtime.MutableState<String>, register: androidx.compose.runtime.MutableState<Boolean>, name: androidx.compose.runtime.MutableState<String>) = run {
    // The password is read here, before the next line blanks it; swapping the two steps would
    // submit an empty password. The name is passed only in register mode and is null otherwise.
    m.signIn(loginOf(login), passwordOf(password), if (registerOf(register)) nameOf(name) else null, registerOf(register))
    // Cleared once signIn returns, whatever it did, so a failed attempt also empties the field.
    setPassword(password, "")
}

@Composable
@Suppress("UNUSED_PARAMETER")
private fun RowScope.authFormSubmitLabel(m: NativeModel, register: androidx.compose.runtime.MutableState<Boolean>) = run {
    Text(m.t(if (registerOf(register)) "Создать аккаунт" else "Войти"))
}

@Composable
@Suppress("UNUSED_PARAMETER")
private fun RowScope.authFormSwitchLabel(m: NativeModel, register: androidx.compose.runtime.MutableState<Boolean>) = run {
    // Shows the other mode, the one the switch leads to.
    Text(m.t(if (registerOf(register)) "Войти" else "Регистрация"))
}
