/*
 * Contract for a string key-value store, where read returns a nullable value and only read and
 * write declare exceptions.
 */
package kg.sn.mobile.core

import java.security.NoSuchAlgorithmException

interface Vault {
    @Throws(NoSuchAlgorithmException::class, SNException::class)
    fun read(key: String): String?

    @Throws(SNException::class)
    fun write(key: String, value: String)
    fun remove(key: String)
}
