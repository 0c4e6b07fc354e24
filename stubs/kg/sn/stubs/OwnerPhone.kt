/*
 * Stand-in for a phone with the owner app installed. Robolectric reads the customer app's build
 * files from com/android/tools/test_config.properties; this runner hands it the owner app's
 * (package kg.sn.owner) that build-res.sh writes.
 */
package kg.sn.stubs

import java.util.Properties
import org.robolectric.RobolectricTestRunner

open class OwnerPhone(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun getBuildSystemApiProperties() = Properties().apply {
        setProperty("android_resource_apk", "target/sn-owner.apk")
        setProperty("android_merged_manifest", "target/res-work/owner/AndroidManifest.xml")
        setProperty("android_custom_package", "kg.sn.owner")
    }
}
