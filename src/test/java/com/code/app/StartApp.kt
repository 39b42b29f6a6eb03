/*
 * Launches MainActivity the way a device start would and dumps what the user would see. The order
 * of steps matters. The startup provider is created first, so its initializers have run before
 * MainActivity exists. An optional link is then turned into a shared-text intent. The looper runs
 * for five simulated seconds before the visible texts are walked and the top-most view is drawn
 * into a PNG.
 */
package com.code.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.code.app.view.main.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The start (README): the host's part only. Robolectric creates MainApplication, the manifest's
 * app-startup provider (as a device does; WorkManager runs the download worker), then MainActivity
 * (with `-Dstart.link=...` handed in as an ACTION_SEND intent), the main looper runs, and the visible
 * screen's texts are printed and drawn to target/start.png. Not a test: surefire runs it by name only.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java, "com.code.app.androidx-startup")
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        // A missing or blank start.link property leaves a plain launch intent.
        System.getProperty("start.link")?.takeIf { it.isNotBlank() }?.let {
            intent.action = Intent.ACTION_SEND
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, it)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Twenty 250 ms steps give five seconds of simulated time, with no real sleeps.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250)) }
        // Only a dialog that is still showing counts; a dismissed latest dialog falls back to the
        // activity's window.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val root = dialog?.window?.decorView ?: activity.window.decorView
        println("== screen of ${activity.javaClass.simpleName}")
        // The activity's texts are printed even when a dialog covers it; the dialog's own texts
        // follow.
        printTexts(activity.window.decorView)
        if (dialog != null) {
            println("== dialog on top")
            printTexts(root)
        }
        // The bitmap takes the laid-out size of whichever root is on top; createBitmap throws on a
        // zero width or height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // target/ is resolved against the working directory, and mkdirs creates it if it is
        // absent.
        val png = File("target/start.png").apply { parentFile.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${png.absolutePath}")
    }

    private fun printTexts(view: View) {
        // A view that is not visible is skipped together with all of its children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
