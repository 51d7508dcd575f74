/*
 * Boots the app through Robolectric the way a launcher would. It resolves the MAIN/LAUNCHER
 * activity from the package manager and builds it. It then runs the main looper and renders the
 * window, on a 360x640 dp screen, into target/start.png. Finally it prints every visible non-blank
 * text. It asserts nothing: it reports which activity started and, if any, the one it opened next.
 */
package ixveria.com.br.meupoema

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as the launcher would (README: the start command), outside the normal test run:
 * launches the manifest's MAIN/LAUNCHER activity, lets it settle, writes target/start.png and
 * prints the texts shown.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class StartApp {

    @Test
    fun start() {
        // Set before any request is made, just like Backend's init block.
        System.setProperty("java.vm.name", "Dalvik") // as on a device: Retrofit answers on the main thread
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // first() throws when the manifest declares no launcher activity.
        val info = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(info.name) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch.setClassName(app, info.name)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Null when the launched activity started no other activity while the looper ran.
        val shown = shadowOf(app).nextStartedActivity?.component?.className
        val root = activity.window.decorView
        // The decor view has its size after setup() laid it out. NATIVE graphics mode makes draw
        // produce real pixels in the bitmap.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/start.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${info.name}" + (shown?.let { ", which opened $it" } ?: "") + "; screen written to ${out.path}")
        printTexts(root)
    }

    private fun printTexts(view: View) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  [${view.javaClass.simpleName}] ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
