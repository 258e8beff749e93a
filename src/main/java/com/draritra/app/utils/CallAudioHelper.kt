/*
 * Plays the app's call sounds: a generated dual-tone ringback on a background thread, the system
 * ringtone with repeating vibration for incoming calls, and a short three-beep cut tone. Playback
 * state lives in the object's fields, which the caller's thread and the tone threads share. Each
 * start method first stops what it would replace. stopIncomingRingtone also stops the ringback,
 * because the ringback is the ringtone's fallback. stopRingback joins the tone thread, so it can
 * block its caller until that thread leaves its loop.
 */
package com.draritra.app.utils

import android.content.Context
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import kotlin.math.sin

object CallAudioHelper {

    /**
     * Set by the tone thread once the track is built, and cleared by stopRingback or by that
     * thread's cleanup, whichever runs; both wrap stop and release in try/catch.
     */
    private var ringbackTrack: android.media.AudioTrack? = null
    @Volatile private var isRingbackPlaying = false
    private var ringbackThread: Thread? = null

    /**
     * Holds the looping ringtone player from startIncomingRingtone until stopIncomingRingtone, or
     * until a set-up failure releases it.
     */
    private var incomingMediaPlayer: android.media.MediaPlayer? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Kept so stopIncomingRingtone can cancel the repeating pattern, which otherwise keeps
     * running.
     */
    private var vibrator: Vibrator? = null

    fun startRingback(context: Context) {
        // Ends any earlier tone thread first, so two threads never share the track fields.
        stopRingback()
        isRingbackPlaying = true

        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        try {
            am.isSpeakerphoneOn = true
        } catch (_: Exception) {}

        ringbackThread = Thread {
            val sampleRate = 16000
            val ringDurationSec = 1.5
            val pauseDurationSec = 2.0

            // 16000 × 1.5 = 24000 samples make up one burst.
            val ringSamples = (sampleRate * ringDurationSec).toInt()
            val ringBuffer = ShortArray(ringSamples)

            // Dual-tone ringback: 440 Hz + 480 Hz
            val f1 = 440.0
            val f2 = 480.0

            for (i in 0 until ringSamples) {
                val t = i.toDouble() / sampleRate
                // Each sine peaks at 1, so the sum peaks at 2 and 0.45 scales it to at most 0.9 of
                // full scale; coerceIn only guards the 16-bit range.
                val s = 0.45 * (
                    sin(2.0 * Math.PI * f1 * t) + sin(2.0 * Math.PI * f2 * t)
                )
                ringBuffer[i] = (s * Short.MAX_VALUE).toInt()
                    .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            }

            // At least the whole burst (24000 samples × 2 bytes = 48000 bytes), or the platform
            // minimum if that is larger, so one burst fits in the track.
            val bufSize = maxOf(
                ringBuffer.size * 2,
                android.media.AudioTrack.getMinBufferSize(
                    sampleRate,
                    android.media.AudioFormat.CHANNEL_OUT_MONO,
                    android.media.AudioFormat.ENCODING_PCM_16BIT
                )
            )

            try {
                val track = android.media.AudioTrack.Builder()
                    .setAudioAttributes(
                        android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .setAudioFormat(
                        android.media.AudioFormat.Builder()
                            .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(android.media.AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes(bufSize)
                    .setTransferMode(android.media.AudioTrack.MODE_STREAM)
                    .build()

                ringbackTrack = track
                track.play()

                while (isRingbackPlaying) {
                    var offset = 0
                    while (offset < ringBuffer.size && isRingbackPlaying) {
                        // 640 samples is 40 ms at 16 kHz; the flag is checked before each chunk,
                        // so a stop cuts the burst short.
                        val chunk = minOf(640, ringBuffer.size - offset)
                        track.write(ringBuffer, offset, chunk)
                        offset += chunk
                    }

                    // The track holds the whole burst, so the writes return as it starts playing:
                    // the pause is counted from there, after the burst's own 1.5 s.
                    val pauseMs = ((ringDurationSec + pauseDurationSec) * 1000).toLong()
                    val t0 = System.currentTimeMillis()
                    // Sleeping in 50 ms steps lets a cleared flag end the pause quickly, which
                    // keeps the join in stopRingback short.
                    while (isRingbackPlaying && System.currentTimeMillis() - t0 < pauseMs) {
                        try { Thread.sleep(50) } catch (_: Exception) {}
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Runs on loop exit or error; stopRingback may already have stopped and released
                // the track, so failures here are swallowed.
                try {
                    ringbackTrack?.stop()
                    ringbackTrack?.release()
                } catch (_: Exception) {}
                ringbackTrack = null
            }
        }.apply {
            name = "RingbackToneThread"
            start()
        }
    }

    fun stopRingback() {
        // Cleared first so the tone thread's loops exit on their next check.
        isRingbackPlaying = false
        try {
            ringbackTrack?.stop()
            ringbackTrack?.release()
        } catch (_: Exception) {}
        ringbackTrack = null
        // Waits for the old tone thread to leave its loop, so a ringback started next is not stopped
        // and released by that thread's cleanup
        ringbackThread?.join()
        ringbackThread = null
    }

    fun startIncomingRingtone(context: Context) {
        stopIncomingRingtone()

        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Ringtone mode with speakerphone; errors are ignored so that playback is still
            // attempted.
            am.mode = AudioManager.MODE_RINGTONE
            am.isSpeakerphoneOn = true
        } catch (_: Exception) {}

        try {
            // Uses the default notification sound when no default ringtone URI is set.
            val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            incomingMediaPlayer = android.media.MediaPlayer().apply {
                incomingMediaPlayer = this // held at once, so the catch releases a player whose set-up fails
                setDataSource(context, ringtoneUri)
                setAudioAttributes(
                    android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setLegacyStreamType(AudioManager.STREAM_RING)
                        .build()
                )
                isLooping = true
                prepare()
                start()
            }
        } catch (e: Exception) {
            incomingMediaPlayer?.release()
            incomingMediaPlayer = null
            // Fall back to the generated tone when the system ringtone can't be played
            startRingback(context)
        }

        try {
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vm.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            // Timings: wait 0 ms, vibrate 800, pause 1000, vibrate 800, pause 1000; repeat index 0
            // loops the pattern from the start until cancel.
            val pattern = longArrayOf(0, 800, 1000, 800, 1000)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(pattern, 0)
            }
        } catch (_: Exception) {}
    }

    fun stopIncomingRingtone() {
        try {
            incomingMediaPlayer?.stop()
            incomingMediaPlayer?.release()
        } catch (_: Exception) {}
        incomingMediaPlayer = null

        try {
            vibrator?.cancel()
        } catch (_: Exception) {}
        vibrator = null

        // Also stops the generated tone that startIncomingRingtone may have started as its
        // fallback.
        stopRingback()
    }

    /**
     * Stops every other call sound, then plays the beeps on a new thread. onFinished is posted to
     * the main thread afterwards, even when audio set-up fails.
     */
    fun playCutSound(onFinished: () -> Unit = {}) {
        stop()

        Thread {
            val sampleRate = 16000
            val freqHz = 480.0
            val beepDuration = 0.14
            val pauseDuration = 0.08
            val beepCount = 3

            // 2240 beep samples plus 1280 silence samples per beep, times 3, gives 10560 samples,
            // about 0.66 s; the silence stays at the array's zero values.
            val samplesPer = (sampleRate * beepDuration).toInt()
            val silenceSamples = (sampleRate * pauseDuration).toInt()
            val totalSamples = (samplesPer + silenceSamples) * beepCount
            val buffer = ShortArray(totalSamples)

            for (b in 0 until beepCount) {
                val offset = b * (samplesPer + silenceSamples)
                for (i in 0 until samplesPer) {
                    val t = i.toDouble() / sampleRate
                    val s = 0.70 * kotlin.math.sin(2.0 * Math.PI * freqHz * t)
                    buffer[offset + i] = (s * Short.MAX_VALUE).toInt().coerceIn(
                        Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()
                    ).toShort()
                }
            }

            try {
                val bufSize = android.media.AudioTrack.getMinBufferSize(
                    sampleRate,
                    android.media.AudioFormat.CHANNEL_OUT_MONO,
                    android.media.AudioFormat.ENCODING_PCM_16BIT
                )

                val track = android.media.AudioTrack.Builder()
                    .setAudioAttributes(
                        android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .setAudioFormat(
                        android.media.AudioFormat.Builder()
                            .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(android.media.AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes(maxOf(buffer.size * 2, bufSize))
                    .setTransferMode(android.media.AudioTrack.MODE_STREAM)
                    .build()

                track.play()
                // The track is sized to hold the whole clip, so the write returns without waiting
                // for playback.
                track.write(buffer, 0, buffer.size)
                // 10560 × 1000 / 16000 + 50 = 710 ms: the clip's length plus a margin before the
                // track is stopped.
                Thread.sleep(totalSamples * 1000L / sampleRate + 50)
                track.stop()
                track.release()
            } catch (_: Exception) {}

            mainHandler.post { onFinished() }
        }.start()
    }

    /**
     * stopIncomingRingtone repeats the ringback stop; the second call finds the fields null and
     * does nothing more.
     */
    fun stop() {
        stopRingback()
        stopIncomingRingtone()
    }
}
