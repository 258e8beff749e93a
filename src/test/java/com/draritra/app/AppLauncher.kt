/*
 * Walks the app screen by screen in Robolectric, starting from SplashActivity with no signed-in
 * user. Each pass lets the main looper run, saves a PNG of the current window and taps the control
 * that moves on: the root view on the splash screen, and on the auth screen the login button,
 * whose dialog is saved as its own step before the quick demo login is tapped. The activity that
 * tap started is then built and the loop repeats. Any other screen is not tapped, so the run ends
 * there unless that screen started an activity itself.
 */
package com.draritra.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.draritra.app.data.DataRepository
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The README's start command (not part of the test run): launches SplashActivity in Robolectric as
 * Android would, hands each activity it starts on to the next, and writes a screenshot of each
 * screen to target/screens/. From the auth screen it takes the demo login.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    private val screens = File("target/screens").apply { mkdirs() }

    /**
     * 40 rounds of 50 ms of looper time plus 25 ms of real sleep: about 2 s of posted work, with
     * about 1 s of wall time for background threads to post their results.
     */
    private fun settle() = repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(25) }

    private fun screenshot(name: String, root: View) {
        // coerceAtLeast(1) keeps createBitmap from rejecting a view that was never measured and
        // still has width or height 0.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(screens, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/screens/$name.png")
    }

    private fun next(current: Activity): Activity? {
        val intent = shadowOf(current).nextStartedActivity ?: return null
        // The next started intent is consumed and rebuilt as a set-up activity; returning null
        // ends the loop in launch.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<out Activity>, intent).setup().get()
    }

    @Test
    fun launch() {
        DataRepository.getInstance(RuntimeEnvironment.getApplication()).logout()
        var activity: Activity? = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var step = 1
        while (activity != null) {
            settle()
            // Names run in order, such as 1-SplashActivity, 2-AuthActivity, 3-login.
            screenshot("${step++}-${activity.javaClass.simpleName}", activity.window.decorView)
            when (activity) {
                is SplashActivity -> activity.findViewById<View>(R.id.splashRoot).performClick()
                is AuthActivity -> {
                    activity.findViewById<View>(R.id.btnLogin).performClick()
                    settle()
                    val dialog = ShadowDialog.getLatestDialog()
                    screenshot("${step++}-login", dialog.window!!.decorView)
                    dialog.findViewById<View>(R.id.btnQuickDemoLogin).performClick()
                }
            }
            activity = next(activity)
        }
    }
}
