/*
 * Amounts of the basket and their text: a line's amount, an amount with its currency code in the
 * language's number format, and whether a quantity may be ordered.
 */
package kg.sn.mobile.core

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

object Money {
    fun line(price: BigDecimal, quantity: BigDecimal): BigDecimal = price * quantity

    /**
     * Null shows as "—", as in ShopDates.stamp. Example: 1234.5 in KGS reads "1,234.5 KGS" in en.
     */
    fun text(value: BigDecimal?, code: String, language: String): String {
        if (value == null) return "—"
        val format = NumberFormat.getNumberInstance(Locale.forLanguageTag(language))
        format.maximumFractionDigits = 2
        return "${format.format(value)} $code"
    }

    /**
     * Positive, a whole multiple of the product's step (so PCS and PACK stay whole) and not above
     * what is available.
     */
    fun valid(quantity: BigDecimal, product: Product): Boolean =
        quantity.signum() > 0 && quantity.remainder(product.step).signum() == 0 && quantity <= product.available
}
