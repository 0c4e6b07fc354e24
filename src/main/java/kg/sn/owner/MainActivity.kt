/*
 * Specializes NativeActivity for the owner app by fixing appRole to OWNER.
 */
package kg.sn.owner

import kg.sn.mobile.core.AppRole
import kg.sn.mobile.core.NativeActivity

class MainActivity : NativeActivity() {
    override val appRole = AppRole.OWNER
}
