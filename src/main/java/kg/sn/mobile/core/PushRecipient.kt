/*
 * Hashes text with SHA-256 as lowercase hex and checks incoming push data against the recipient
 * tag stored for this installation and user.
 */
package kg.sn.mobile.core

import java.security.MessageDigest

object PushRecipient {
  fun digest(text: String): String =
    MessageDigest.getInstance("SHA-256")
      .digest(text.toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }

  /**
   * The installation id is lowercased, so ids that differ only in letter case give the same tag.
   */
  fun tag(installation: String, realm: String, user: String): String =
    digest("${installation.lowercase()}:$realm:$user")

  fun accepts(
    expected: String,
    expiry: Long,
    now: Long,
    realm: String,
    data: Map<String, String>,
  ): Boolean {
    // The default expiry of 0 makes now >= expiry true, so an unset expiry rejects every message.
    if (expected.isEmpty() || now >= expiry || data["realm"] != realm || data["kind"] !in setOf("STOCK", "ORDER_READY")) {
      return false
    }
    val installation = data["installationId"] ?: return false
    val user = data["userId"] ?: return false
    // isEqual compares the bytes without stopping at the first difference.
    return MessageDigest.isEqual(
      expected.toByteArray(Charsets.UTF_8),
      tag(installation, realm, user).toByteArray(Charsets.UTF_8),
    )
  }
}
