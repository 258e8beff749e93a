package com.draritra.app.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import com.draritra.app.R
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ImageLoader {

    // In-memory LruCache of fetched bitmaps, sized in KB
    private val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
    /**
     * Both values are in KB to match sizeOf. Example: a 256 MB heap gives 262144 KB and a 32768 KB
     * cache; the floor is 1024 KB.
     */
    private val cacheSize = (maxMemory / 8).coerceAtLeast(1024) // Keep 1/8th of allowed VM memory

    private val memoryCache = object : LruCache<String, Bitmap>(cacheSize) {
        override fun sizeOf(key: String, bitmap: Bitmap): Int {
            // Must return KB, like cacheSize. A 200x200 ARGB_8888 bitmap is 160000 bytes, counted
            // as 156 KB.
            return bitmap.byteCount / 1024
        }
    }

    // Background download executor
    private val executor: ExecutorService = Executors.newFixedThreadPool(4)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Loads a bitmap from the url, crops it to a circle with an optional border, and caches it.
     */
    fun loadCircular(
        imageView: ImageView,
        url: String?,
        borderWidthDp: Float = 1.5f,
        borderColor: Int = Color.parseColor("#D4A52C"),
        placeholderRes: Int = R.drawable.ic_nav_profile,
        fallbackBitmap: Bitmap? = null
    ) {
        // There is no fetch for empty URLs or SVGs, which BitmapFactory cannot decode. The
        // placeholder branch leaves tint and padding as they were, while the bitmap branches clear
        // them so the bitmap fills the view.
        if (url.isNullOrBlank() || url.endsWith(".svg", ignoreCase = true)) {
            if (fallbackBitmap != null) {
                imageView.imageTintList = null
                imageView.setPadding(0, 0, 0, 0)
                imageView.setImageBitmap(fallbackBitmap)
            } else {
                imageView.setImageResource(placeholderRes)
            }
            return
        }

        // Set before the async work. Callbacks compare against it, so a view rebound to another
        // URL ignores late results.
        imageView.tag = url

        // Check if the circular version of this url is in memory cache (its own key, apart from load's)
        val cached = memoryCache.get("circle:$url")
        if (cached != null) {
            imageView.imageTintList = null
            imageView.setPadding(0, 0, 0, 0)
            imageView.setImageBitmap(cached)
            return
        }

        // While loading, show the fallback bitmap if one was given
        if (fallbackBitmap != null) {
            imageView.imageTintList = null
            imageView.setPadding(0, 0, 0, 0)
            imageView.setImageBitmap(fallbackBitmap)
        }

        // Submit fetch work
        executor.execute {
            var inputStream: InputStream? = null
            var urlConnection: HttpURLConnection? = null
            try {
                val targetUrl = URL(url)
                urlConnection = targetUrl.openConnection() as HttpURLConnection
                // Each phase may hold a pool thread for up to 8 seconds.
                urlConnection.connectTimeout = 8000
                urlConnection.readTimeout = 8000
                urlConnection.instanceFollowRedirects = true
                urlConnection.doInput = true
                urlConnection.connect()

                // Only 200 counts as success; any other code falls through to the fallback path.
                if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                    inputStream = urlConnection.inputStream
                    val rawBitmap = BitmapFactory.decodeStream(inputStream)

                    if (rawBitmap != null) {
                        // Pre-render and clip circle framing in the background
                        val density = imageView.resources.displayMetrics.density
                        val borderWidthPx = borderWidthDp * density
                        val circularBitmap = getCircularBitmap(rawBitmap, borderWidthPx, borderColor)

                        // Cache it
                        memoryCache.put("circle:$url", circularBitmap)

                        // Post the update to the UI thread if the ImageView still references the same URL
                        mainHandler.post {
                            if (imageView.tag == url) {
                                imageView.imageTintList = null
                                imageView.setPadding(0, 0, 0, 0)
                                imageView.setImageBitmap(circularBitmap)
                            }
                        }
                    } else if (fallbackBitmap != null) {
                        mainHandler.post {
                            if (imageView.tag == url) {
                                // Failure paths set only the fallback bitmap, without clearing
                                // tint or padding. With no fallback, the view keeps what it
                                // already showed.
                                imageView.setImageBitmap(fallbackBitmap)
                            }
                        }
                    }
                } else if (fallbackBitmap != null) {
                    mainHandler.post {
                        if (imageView.tag == url) {
                            imageView.setImageBitmap(fallbackBitmap)
                        }
                    }
                }
            } catch (e: Exception) {
                if (fallbackBitmap != null) {
                    mainHandler.post {
                        if (imageView.tag == url) {
                            imageView.setImageBitmap(fallbackBitmap)
                        }
                    }
                }
            } finally {
                try {
                    inputStream?.close()
                } catch (e: Exception) {}
                try {
                    urlConnection?.disconnect()
                } catch (e: Exception) {}
            }
        }
    }

    /**
     * Loads standard non-circular bitmaps.
     */
    fun load(imageView: ImageView, url: String?) {
        // Unlike loadCircular, nothing is shown for an empty or SVG URL, and the view is left
        // untouched.
        if (url.isNullOrBlank() || url.endsWith(".svg", ignoreCase = true)) return

        imageView.tag = url

        val cached = memoryCache.get(url)
        if (cached != null) {
            imageView.setImageBitmap(cached)
            return
        }

        executor.execute {
            var inputStream: InputStream? = null
            var urlConnection: HttpURLConnection? = null
            try {
                val targetUrl = URL(url)
                urlConnection = targetUrl.openConnection() as HttpURLConnection
                urlConnection.connectTimeout = 8000
                urlConnection.readTimeout = 8000
                urlConnection.instanceFollowRedirects = true
                urlConnection.doInput = true
                urlConnection.connect()

                if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                    inputStream = urlConnection.inputStream
                    val rawBitmap = BitmapFactory.decodeStream(inputStream)

                    if (rawBitmap != null) {
                        memoryCache.put(url, rawBitmap)
                        mainHandler.post {
                            if (imageView.tag == url) {
                                imageView.setImageBitmap(rawBitmap)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
            } finally {
                try {
                    inputStream?.close()
                } catch (e: Exception) {}
                try {
                    urlConnection?.disconnect()
                } catch (e: Exception) {}
            }
        }
    }

    private fun getCircularBitmap(src: Bitmap, strokeWidth: Float, strokeColor: Int): Bitmap {
        // Center crop to the shorter side. Example: 300x200 gives size 200, x 50, y 0.
        val size = Math.min(src.width, src.height)
        val x = (src.width - size) / 2
        val y = (src.height - size) / 2

        val squared = if (src.width == size && src.height == size) {
            src
        } else {
            Bitmap.createBitmap(src, x, y, size, size)
        }

        // ARGB_8888 keeps the alpha needed for the transparent corners.
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        val paint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
            isDither = true
        }
        val radius = size / 2f

        canvas.drawARGB(0, 0, 0, 0)
        // The radius is reduced by half the stroke so the border drawn later lies fully inside the
        // bitmap. Size 200 with stroke 3 gives radius 98.5, with the stroke spanning 97 to 100.
        canvas.drawCircle(radius, radius, radius - strokeWidth / 2f, paint)

        // SRC_IN keeps bitmap pixels only where the circle was drawn, so the mask must be drawn
        // first and the border last.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        val rect = Rect(0, 0, size, size)
        canvas.drawBitmap(squared, rect, rect, paint)

        if (strokeWidth > 0f) {
            val borderPaint = Paint().apply {
                isAntiAlias = true
                style = Paint.Style.STROKE
                color = strokeColor
                this.strokeWidth = strokeWidth
            }
            canvas.drawCircle(radius, radius, radius - strokeWidth / 2f, borderPaint)
        }

        return output
    }
}
