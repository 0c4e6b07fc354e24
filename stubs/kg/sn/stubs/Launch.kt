/*
 * Stand-in for the phone that the README's start command uses, not one of the tests: it starts
 * the app named by -Dsn.app (customer or owner) under Robolectric against the running stub
 * server, waits until its first screen has loaded, prints the screen's text and writes the screen
 * to target/screens/<app>.png (drawn under -Drobolectric.graphicsMode=NATIVE).
 */
package kg.sn.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isRoot
import androidx.lifecycle.ViewModelProvider
import java.io.File
import kg.sn.mobile.core.NativeModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(Launch.Phone::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Launch {
    class Phone(testClass: Class<*>) : OwnerPhone(testClass) {
        override fun getBuildSystemApiProperties() = if (owner) super.getBuildSystemApiProperties() else loadBuildSystemApiProperties()
    }

    @get:Rule
    val rule = createAndroidComposeRule((if (owner) kg.sn.owner.MainActivity::class.java else kg.sn.customer.MainActivity::class.java) as Class<out ComponentActivity>)

    @Test
    fun start() {
        val model = ViewModelProvider(rule.activity)[NativeModel::class.java]
        rule.waitUntil(30_000) { (model.configured || model.error != null) && !model.busy }
        rule.waitForIdle()
        val lines = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
            node.children.forEach(::walk)
        }
        // The screen and any dialog over it are roots of their own.
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        println(lines.joinToString("\n"))
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/${if (owner) "owner" else "customer"}.png").also { it.parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen written to $file")
    }
}

private val owner get() = System.getProperty("sn.app") == "owner"
