/*
 * Stores the session, pending orders and basket drafts as JSON strings in the vault under scoped
 * keys. Each record type has read, save and clear methods that build the same key. Reading an
 * expired session deletes it and returns null.
 */
package kg.sn.mobile.core

import java.math.BigDecimal
import org.json.JSONObject

/**
 * Session, pending orders and basket drafts stored as JSON in the [Vault]. Every key is scoped by
 * role and server, so different roles or servers never read each other's data.
 */
class Credentials(
    private val vault: Vault,
    val server: String,
    role: AppRole,
) {
    /**
     * Prefix of every key: role name "A" and server "s1" give "A:s1", so the session lives at
     * "A:s1:session".
     */
    private val scope = "${role.name}:$server"

    fun session(): Session? {
        val raw = vault.read("$scope:session") ?: return null
        val o = jsonObject(raw)
        val s = Session(
            token = o.getString("token"), id = o.getLong("id"), name = o.getString("name"),
            role = o.getString("role"), expiresAt = o.getLong("expiresAt"),
        )
        // The expired session is removed, so later reads return null without parsing.
        if (s.expired) { logout(); return null }
        return s
    }

    fun save(s: Session) = vault.write("$scope:session", jsonObject()
        .put("token", s.token).put("id", s.id).put("name", s.name)
        .put("role", s.role).put("expiresAt", s.expiresAt).toString())

    fun logout() = vault.remove("$scope:session")

    fun pending(id: Long): PendingOrder? {
        val o = jsonObject(vault.read("$scope:order:$id") ?: return null)
        return PendingOrder(o.getString("server"), o.getLong("clientId"),
            JsonModels.request(o.getJSONObject("request")))
    }

    fun savePending(p: PendingOrder) {
        // Throws IllegalArgumentException for another server's order.
        require(p.server == server)
        // Keyed by clientId, so saving the same clientId again overwrites the earlier order.
        vault.write("$scope:order:${p.clientId}", jsonObject().put("server", p.server)
            .put("clientId", p.clientId).put("request", JsonModels.encode(p.request)).toString())
    }

    fun clearPending(id: Long) = vault.remove("$scope:order:$id")

    fun draft(shop: Long, id: Long?): JSONObject? =
        vault.read("$scope:basket:${id ?: 0L}:$shop")?.let { jsonObject(it) }

    fun saveDraft(shop: Long, id: Long?, quantities: Map<Long, BigDecimal>, note: String, delay: Int) {
        val q = jsonObject()
        for ((key, value) in quantities) q.put(key.toString(), value)
        // A null id becomes 0, so shop 7 uses "…:basket:0:7"; draft and clearDraft map null the
        // same way.
        vault.write("$scope:basket:${id ?: 0L}:$shop",
            jsonObject().put("quantities", q).put("note", note.take(500)).put("delay", delay).toString())
    }

    fun clearDraft(shop: Long, id: Long?) =
        vault.remove("$scope:basket:${id ?: 0L}:$shop")
}
