/*
 * Stores string values encrypted with AES-256-GCM under a key held in the Android Keystore,
 * persisting them in a private SharedPreferences file. Each entry is named by the SHA-256 hex
 * digest of the caller's key, and that same key is bound as AAD, so a record moved under another
 * name fails to decrypt. read, write and remove are synchronized on the instance, and key()
 * creates the keystore key lazily on first use and reuses it afterwards. Every failure reaches the
 * caller as an SNException carrying a user-facing message.
 */
package kg.sn.mobile.core

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AndroidVault(context: Context) : Vault {
    private val prefs = context.getSharedPreferences("sn.encrypted", Context.MODE_PRIVATE)
    private val alias = "${context.packageName}.session.aes.v1"

    /**
     * Looks up the alias in AndroidKeyStore and generates a new key only when none exists; on API
     * 28 and later the key is usable only while the device is unlocked.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .apply { if (Build.VERSION.SDK_INT >= 28) setUnlockedDeviceRequired(true) }
            .build()
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(spec)
        return generator.generateKey()
    }

    private fun name(key: String): String =
        // Имя записи в настройках — SHA-256 от ключа в hex
        MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }

    @Synchronized
    override fun read(key: String): String? {
        // A missing entry returns null without touching the keystore.
        val encoded = prefs.getString(name(key), null) ?: return null
        // A malformed record, wrong version prefix, AAD mismatch or failed tag check all end in
        // the same SNException, so callers cannot tell these cases apart.
        return try {
            // Формат записи: v1:IV:шифротекст
            val parts = encoded.split(":"); require(parts.size == 3 && parts[0] == "v1")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // 128 is the GCM tag length in bits; the IV is the second field of the stored record.
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, Base64.getDecoder().decode(parts[1])))
            cipher.updateAAD(key.toByteArray())
            String(cipher.doFinal(Base64.getDecoder().decode(parts[2])))
        } catch (_: Exception) { throw SNException(message = "Не удалось открыть защищённые данные устройства") }
    }

    @Synchronized
    override fun write(key: String, value: String) {
        try {
            // Новые IV и тег GCM создаются отдельно для каждого значения
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No parameters are passed, so the provider chooses a random IV, which is read back
            // through cipher.iv when building the record.
            cipher.init(Cipher.ENCRYPT_MODE, key())
            cipher.updateAAD(key.toByteArray())
            // The record takes the form v1, then the Base64 IV, then the Base64 ciphertext with
            // its tag appended, separated by colons, matching what read splits apart.
            val encoded = "v1:${Base64.getEncoder().encodeToString(cipher.iv)}:${Base64.getEncoder().encodeToString(cipher.doFinal(value.toByteArray()))}"
            // commit сообщает об ошибке немедленно
            check(prefs.edit().putString(name(key), encoded).commit())
        } catch (_: Exception) { throw SNException(message = "Не удалось сохранить защищённые данные на устройстве") }
    }

    @Synchronized
    override fun remove(key: String) {
        // A failed commit is reported directly here rather than through a catch-all as in write.
        if (!prefs.edit().remove(name(key)).commit()) throw SNException(message = "Не удалось сохранить защищённые данные на устройстве")
    }
}
