// Stand-ins for parts of Android that Robolectric, the app's host here, leaves out; robolectric.properties
// puts them in force for every run (tests and the README's start command). Not Android's own code.
package com.draritra.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.os.Environment
import java.io.File
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Android's PDF writer (PdfDocument's natives are empty in Robolectric): pages are canvases that keep
 * the text drawn on them, written out after a PDF header.
 */
@Implements(PdfDocument::class)
class PdfWriterStandIn {
    private val lines = mutableListOf<String>()
    @Implementation fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val canvas = object : Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { lines += text }
        }
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas), ClassParameter.from(PdfDocument.PageInfo::class.java, info))
    }
    @Implementation fun finishPage(page: PdfDocument.Page) {}
    @Implementation fun writeTo(out: OutputStream) = out.write(("%PDF-1.4\n" + lines.joinToString("\n") + "\n%%EOF\n").toByteArray())
    @Implementation fun close() {}
}

/** Storage laid out as on a device: the public folders (Download, ...) inside external storage. */
@Implements(Environment::class)
class DeviceStorageLayout : ShadowEnvironment() {
    companion object {
        @JvmStatic @Implementation(methodName = "getExternalStoragePublicDirectory")
        fun publicDirectoryInExternalStorage(type: String?): File =
            Environment.getExternalStorageDirectory().let { if (type == null) it else File(it, type).apply { mkdirs() } }
    }
}
