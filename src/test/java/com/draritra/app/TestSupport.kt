package com.draritra.app

import android.os.Looper
import androidx.core.content.FileProvider
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Runs the main looper and moves its clock on until cond holds, in at most 400 steps of 100 ms of
 * the test's clock and 50 ms of real time. Steps are counted, since Robolectric's clock only moves
 * when the looper is run.
 */
fun waitFor(cond: () -> Boolean) {
    var steps = 0
    while (!cond() && steps++ < 400) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(50)
    }
    assertTrue(cond())
}

/** FileProvider caches its roots per process; each Robolectric test has new app folders. */
fun freshFileProviderRoots() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
