/*
 * Posts one customer order at a time. The request is stored as pending before posting, so a retry
 * sends the same stored request and key. Success clears the drafts and the pending record.
 */
package kg.sn.mobile.core

class OrderCoordinator(
    private val api: Api,
    private val credentials: Credentials,
) {
    // Одна checkout-операция за раз.
    @Synchronized
    fun submit(id: Long, candidate: OrderRequest): CustomerOrder {
        val pending = credentials.pending(id)
            ?: PendingOrder(api.server, id, candidate).also(credentials::savePending)
        // A stored pending order from another server halts checkout.
        if (pending.server != api.server || pending.clientId != id)
            throw SNException(
                message = "Сначала проверьте результат предыдущего оформления",
            )
        return try {
            JsonModels.order(
                jsonObject(
                    api.post("/api/v1/client/orders", JsonModels.encode(pending.request))
                ),
            ).also {
                credentials.clearDraft(pending.request.shopId, id)
                credentials.clearDraft(pending.request.shopId, null)
                credentials.clearPending(id)
            }
        } catch (error: SNException) {
            // Other errors keep the pending record, so the next submit resends it.
            if (error.definitiveOrderFailure) credentials.clearPending(id)
            throw error
        }
    }
}
