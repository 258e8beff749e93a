/*
 * Plays a full-screen splash video, starts the background call service with its watchdog alarm,
 * then opens either the main screen or the auth screen. onCreate sets up immersive mode and
 * tap-to-skip, starts the service, then calls playSplashVideo. Video completion, a playback error,
 * a setup exception and a screen tap all lead to navigateNext. The isNavigated flag lets only the
 * first of these launch the next screen. onPause and onResume pause and restart the video, and
 * onDestroy stops it.
 */
package com.draritra.app

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.draritra.app.data.DataRepository
import com.draritra.app.receivers.CallWatchdogReceiver
import com.draritra.app.services.CallBackgroundService

class SplashActivity : AppCompatActivity() {

    private lateinit var videoView: VideoView
    /**
     * Set only by navigateNext and never reset, so later skip or completion events do nothing, and
     * onResume will not restart the video once leaving has begun.
     */
    private var isNavigated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Hide status bar and navigation bar completely (Immersive Mode)
        window.setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        setContentView(R.layout.activity_splash)
        videoView = findViewById(R.id.videoView)

        // Allow user to tap screen anywhere to skip the splash screen immediately
        findViewById<View>(R.id.splashRoot)?.setOnClickListener {
            navigateNext()
        }
        // A second listener on the content frame still catches taps if the layout has no
        // splashRoot view, because findViewById then returns null and the ?. call is skipped.
        findViewById<View>(android.R.id.content)?.setOnClickListener {
            navigateNext()
        }

        // Start Background Service safely as soon as splash screen loads
        try {
            val serviceIntent = Intent(this, CallBackgroundService::class.java)
            // From API 26 a service launched this way must be started as a foreground service,
            // while older versions use plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }

            // Schedule watchdog alarm for the background service
            CallWatchdogReceiver.scheduleWatchdog(applicationContext)
        } catch (e: Exception) {
        }

        playSplashVideo()
    }

    private fun playSplashVideo() {
        try {
            // Builds an android.resource URI that points at the raw video by its integer resource
            // id inside this package.
            val videoUri = Uri.parse("android.resource://$packageName/${R.raw.mbplogo}")
            videoView.setVideoURI(videoUri)

            videoView.setOnPreparedListener { mp ->
                mp.isLooping = false
                videoView.start()
            }

            videoView.setOnCompletionListener {
                navigateNext()
            }

            // Error fallback: if video fails to load/play, still proceed to next screen
            videoView.setOnErrorListener { _, _, _ ->
                navigateNext()
                // Returning true marks the error as handled, so VideoView neither shows its own
                // error dialog nor calls the completion listener after it.
                true
            }
        } catch (e: Exception) {
            navigateNext()
        }
    }

    /**
     * Synchronized together with the flag check, so concurrent or repeated calls produce at most
     * one startActivity and finish.
     */
    @Synchronized
    private fun navigateNext() {
        if (isNavigated) return
        isNavigated = true

        // Stop video playback before leaving the splash screen
        try {
            if (videoView.isPlaying) {
                videoView.stopPlayback()
            }
        } catch (e: Exception) {
        }

        val repository = DataRepository.getInstance(this)
        // Goes to MainActivity when the repository reports a logged-in user, otherwise to
        // AuthActivity.
        val targetClass = if (repository.isLoggedIn()) {
            MainActivity::class.java
        } else {
            AuthActivity::class.java
        }

        val intent = Intent(this, targetClass)
        startActivity(intent)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish()
    }

    override fun onPause() {
        super.onPause()
        try {
            if (videoView.isPlaying) {
                videoView.pause()
            }
        } catch (e: Exception) {}
    }

    override fun onResume() {
        super.onResume()
        try {
            // On the first resume this can run before the video is prepared, and the prepared
            // listener starts playback as well.
            if (!videoView.isPlaying && !isNavigated) {
                videoView.start()
            }
        } catch (e: Exception) {}
    }

    override fun onDestroy() {
        try {
            videoView.stopPlayback()
        } catch (e: Exception) {
        }
        super.onDestroy()
    }
}
