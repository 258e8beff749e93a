package com.draritra.app

import android.os.Looper
import androidx.core.content.FileProvider
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Runs the main looper (its clock too) until cond holds, for at most 15 s. */
fun waitFor(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (!cond() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
    assertTrue(cond())
}

/** FileProvider caches its roots per process; each Robolectric test has new app folders. */
fun freshFileProviderRoots() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
