/*
 * Specializes NativeActivity for the customer app by fixing appRole to CUSTOMER.
 */
package kg.sn.customer

import kg.sn.mobile.core.AppRole
import kg.sn.mobile.core.NativeActivity

class MainActivity : NativeActivity() {
    override val appRole = AppRole.CUSTOMER
}
