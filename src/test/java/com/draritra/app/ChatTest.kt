/*
 * Tests chat in MainActivity against a live HTTP chat API. Helpers act as the peer user by calling
 * the API directly with HttpURLConnection and OkHttp, while the activity runs with the current
 * user set in DataRepository and is driven through its views. The tests cover conversation listing
 * and search, unread badges, delivery and read ticks, presence, and notification intents. They
 * also cover photo and PDF attachments kept encrypted on disk by CryptoStorageHelper, deleting an
 * own photo, and a local demo thread. JUnit builds a new instance for each test, so each test gets
 * its own nanoTime tag and fresh email addresses.
 */
package com.draritra.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.draritra.app.data.DataRepository
import com.draritra.app.models.User
import com.draritra.app.utils.CryptoStorageHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.KeyStore
import java.time.Duration
import javax.imageio.ImageIO
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * Base URL of the chat API; every helper appends its path to it.
     */
    private val api = "https://snapmarket.example/profiles/api/app/"
    private val tag = System.nanoTime().toString()
    private val me = "chat.me.$tag@mail.example"
    private val peer = "chat.peer.$tag@mail.example"
    /**
     * The peer's display name is the local part of its email, which the conversation list shows.
     */
    private val peerName = "chat.peer.$tag"


    /**
     * Sends a POST with a JSON body when one is given, and a GET otherwise.
     */
    private fun call(path: String, body: JSONObject? = null): JSONObject {
        val c = URL(api + path).openConnection() as HttpURLConnection
        if (body != null) {
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // HttpURLConnection throws on inputStream for error codes, so error bodies are read from
        // errorStream and still parsed as JSON.
        return JSONObject((if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText())
    }

    // The other user, through the stand-in's API.
    private fun peerSends(text: String, attachment: String = "") = call("chat/send", JSONObject().put("email", peer)
        .put("recipientId", me).put("text", text).put("attachments", JSONArray().apply { if (attachment.isNotEmpty()) put(attachment) }))
    /**
     * The email is URL-encoded because "@" is not safe in a query value.
     */
    private fun peerReads(cid: String) = call("chat/messages?conversationId=$cid&email=" + URLEncoder.encode(peer, "UTF-8")).getJSONArray("messages")
    /**
     * Uploads the bytes as a multipart "file" field and returns the "url" field of the reply,
     * which peerSends can pass as an attachment.
     */
    private fun peerUploads(name: String, bytes: ByteArray): String {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", name, bytes.toRequestBody("application/octet-stream".toMediaType())).build()
        return OkHttpClient().newCall(Request.Builder().url(api + "chat/upload").post(body).build()).execute()
            .use { JSONObject(it.body!!.string()).getString("url") }
    }

    /**
     * Builds a blank RGB PNG with desktop ImageIO; tests compare widths and exact bytes against
     * it.
     */
    private fun png(w: Int, h: Int) = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    private fun launch(intent: Intent): ActivityController<MainActivity> {
        // The current user must be set before the activity is built, so it starts logged in as
        // "me".
        DataRepository.getInstance(RuntimeEnvironment.getApplication()).currentUser = User(id = "usr_$tag", name = "Me", email = me)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun start() = launch(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).get().also {
        it.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_chat
    }

    private fun rows(a: Activity, id: Int) = a.findViewById<LinearLayout>(id).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
    private fun rowNamed(a: Activity, name: String) = rows(a, R.id.layoutConversationsContainer).firstOrNull { it.findViewById<TextView>(R.id.tvContactName).text == name }
    private fun bubble(a: Activity, text: String) = rows(a, R.id.layoutMessagesContainer).firstOrNull {
        (it.findViewById<TextView>(R.id.tvChatSentText) ?: it.findViewById(R.id.tvChatRecText)).text.toString() == text }
    /**
     * A photo message row is a LinearLayout whose first child is the ImageView; for any other row
     * this returns null.
     */
    private fun photo(row: View?) = (row as? LinearLayout)?.getChildAt(0) as? ImageView
    private fun type(a: Activity, text: String) {
        a.findViewById<EditText>(R.id.etChatMessage).setText(text)
        a.findViewById<View>(R.id.btnChatSend).performClick()
    }

    @Test
    fun conversationListedOpenedMessageSentSeenAndAcknowledged() {
        // Marking the peer online first is what makes the chat subtitle read "online" later.
        call("presence", JSONObject().put("email", peer).put("status", "online"))
        val first = peerSends("Hello from peer").getJSONObject("message").getString("id")
        val controller = launch(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java))
        val a = controller.get()
        a.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_chat
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tabChat).visibility)
        waitFor { rowNamed(a, peerName) != null }
        // One unread message from the peer shows a badge of "1".
        assertEquals("1", rowNamed(a, peerName)!!.findViewById<TextView>(R.id.tvUnreadBadge).text)
        // A search text matching nobody hides the row, and searching the peer's name brings it
        // back.
        a.findViewById<EditText>(R.id.etSearchChats).setText("nobody-$tag")
        assertNull(rowNamed(a, peerName))
        a.findViewById<EditText>(R.id.etSearchChats).setText(peerName)
        rowNamed(a, peerName)!!.performClick()

        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layoutPersonalChat).visibility)
        assertEquals(peerName, a.findViewById<TextView>(R.id.tvChatTitle).text)
        // The ack list must record the received message id once the conversation is open.
        waitFor { bubble(a, "Hello from peer") != null && first in a.chatAckedIds }
        assertEquals("online", a.findViewById<TextView>(R.id.tvChatSubtitle).text)

        type(a, "Hi peer")
        waitFor { bubble(a, "Hi peer") != null }
        val tick = { bubble(a, "Hi peer")!!.findViewById<ImageView>(R.id.ivChatSentTick) }
        // A freshly sent message shows the single-check drawable.
        assertEquals(R.drawable.ic_check_single, shadowOf(tick().drawable).createdFromResId)
        // Delivered once the peer's app lists its chats, read once it opens the conversation.
        val peerList = { call("chat/conversations?email=" + URLEncoder.encode(peer, "UTF-8")).getJSONArray("conversations").getJSONObject(0) }
        waitFor { peerList().getBoolean("isOnline") }
        waitFor { shadowOf(tick().drawable).createdFromResId == R.drawable.ic_check_double }
        assertNull(tick().imageTintList)
        // Reading the messages as the peer marks them read, which tints the ticks blue.
        val seen = peerReads(a.currentConversationId)
        assertEquals("Hi peer", seen.getJSONObject(seen.length() - 1).getString("text"))
        waitFor { tick().imageTintList?.defaultColor == ContextCompat.getColor(a, R.color.wa_blue_ticks) }
        // Pausing the activity is expected to make this user show as offline in the peer's list.
        controller.pause()
        waitFor { !peerList().getBoolean("isOnline") }
    }

    @Test
    fun notificationIntentOpensItsConversationAtStartAndAsNewIntent() {
        // The send reply carries the conversationId that the notification intent then opens.
        val cid = peerSends("Open me").getString("conversationId")
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).setAction("ACTION_OPEN_CHAT")
            .putExtra("navigate_to", "chat").putExtra("open_conversation_id", cid)
        val controller = launch(intent)
        val a = controller.get()
        waitFor { bubble(a, "Open me") != null }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tabChat).visibility)
        assertEquals(peerName, a.findViewById<TextView>(R.id.tvChatTitle).text)
        assertEquals(peer, a.currentChatPeerId)

        val other = "chat.other.$tag@mail.example"
        val cid2 = call("chat/send", JSONObject().put("email", other).put("recipientId", me).put("text", "Second chat")).getString("conversationId")
        a.findViewById<View>(R.id.btnPersonalChatBack).performClick()
        a.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_home
        // A new intent that arrives while the home tab is showing must switch back to chat and
        // open the second conversation.
        controller.newIntent(Intent(intent).putExtra("open_conversation_id", cid2))
        waitFor { bubble(a, "Second chat") != null }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tabChat).visibility)
        assertEquals(cid2, a.currentConversationId)
    }

    @Test
    fun photoSentReceivedKeptEncryptedShownAndOwnPhotoDeleted() {
        val received = png(40, 30)
        val url = peerUploads("peer.png", received)
        val mid = peerSends("", url).getJSONObject("message").getString("id")
        val a = start()
        a.openChatWithPeer(peer, "Peer")
        val enc = CryptoStorageHelper.getEncryptedFileForMedia(a, mid, "peer.png")
        // Waits for the encrypted file on disk, the photo in the first row and the ack of the
        // message.
        waitFor { enc.exists() && photo(rows(a, R.id.layoutMessagesContainer).firstOrNull()) != null && mid in a.chatAckedIds }
        // The encrypted file starts with the 6-byte "MPBENC" header.
        assertEquals("MPBENC", String(enc.readBytes(), 0, 6))
        // The 4-byte PNG signature appears nowhere in the file, so the image is not stored in
        // plain form.
        assertFalse(enc.readBytes().toList().windowed(4).contains(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()).toList()))
        // Decrypting for display gives back the original 40 px width.
        assertEquals(40, (photo(rows(a, R.id.layoutMessagesContainer)[0])!!.drawable as android.graphics.drawable.BitmapDrawable).bitmap.width)

        // Sending one through the paperclip: the photo picker, then upload and send.
        a.findViewById<View>(R.id.btnPaperclip).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layoutAttachmentDrawer).visibility)
        a.findViewById<View>(R.id.btnAttachGallery).performClick()
        // The gallery button launches an ACTION_GET_CONTENT picker for images. The test answers it
        // with a registered content URI holding a 20×10 PNG.
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("image/*", pick.type)
        val picked = Uri.parse("content://com.example.gallery/images/$tag")
        shadowOf(a.contentResolver).registerInputStream(picked, ByteArrayInputStream(png(20, 10)))
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
        waitFor { rows(a, R.id.layoutMessagesContainer).size == 2 && photo(rows(a, R.id.layoutMessagesContainer)[1]) != null }
        val sent = peerReads(a.currentConversationId).getJSONObject(1)
        // The uploaded attachment matches the picked PNG byte for byte, so it is not re-encoded
        // before upload.
        assertArrayEquals(png(20, 10), URL(sent.getString("attachmentUrl")).readBytes())
        // The local encrypted copy is named from the message id and the last segment of the
        // attachment URL.
        val myEnc = CryptoStorageHelper.getEncryptedFileForMedia(a, sent.getString("id"), sent.getString("attachmentUrl").substringAfterLast('/'))
        assertTrue(myEnc.exists())

        // A long click on an own photo deletes it, removing the row, the encrypted file and the
        // server copy, so the peer sees one message.
        rows(a, R.id.layoutMessagesContainer)[1].performLongClick()
        waitFor { rows(a, R.id.layoutMessagesContainer).size == 1 }
        assertFalse(myEnc.exists())
        assertEquals(1, peerReads(a.currentConversationId).length())
    }

    @Test
    fun receivedPdfKeptEncryptedOpensDecryptedThroughFileProvider() {
        val pdf = "%PDF-1.4\n% chat test $tag\n%%EOF\n".toByteArray()
        val mid = peerSends("", peerUploads("quote.pdf", pdf)).getJSONObject("message").getString("id")
        val a = start()
        a.openChatWithPeer(peer, "Peer")
        // A file bubble reads "📄 <name> <size> B", with the size taken from the PDF byte count.
        waitFor { bubble(a, "📄 quote.pdf ${pdf.size} B") != null && mid in a.chatAckedIds }
        freshFileProviderRoots()
        bubble(a, "📄 quote.pdf ${pdf.size} B")!!.performClick()
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        // The PDF is opened through the app's FileProvider authority, and its decrypted copy
        // matches the uploaded bytes.
        assertEquals("com.draritra.app.fileprovider", view.data!!.authority)
        assertArrayEquals(pdf, CryptoStorageHelper.getDecryptedFileForMedia(a, mid, "quote.pdf").readBytes())
    }

    @Test
    fun emptyMessageRefusedFirstSendCreatesConversationAndDemoThreadExtends() {
        val a = start()
        a.openChatWithPeer(peer, "Peer")
        assertEquals("Peer", a.findViewById<TextView>(R.id.tvChatTitle).text)
        // A message of only spaces is refused, so the peer sees just "First hello".
        type(a, "   ")
        type(a, "First hello")
        waitFor { bubble(a, "First hello") != null }
        // The first send to a peer with no conversation creates one and stores its id.
        assertTrue(a.currentConversationId.isNotEmpty())
        assertEquals(1, peerReads(a.currentConversationId).length())

        a.findViewById<View>(R.id.btnPersonalChatBack).performClick()
        // The demo thread lives only in DataRepository.chatMessages, so its size counts messages
        // added locally.
        val demo = DataRepository.getInstance(a).chatMessages
        val before = demo.size
        rowNamed(a, "Demo chat")!!.performClick()
        assertEquals(before, rows(a, R.id.layoutMessagesContainer).size)
        // An empty send adds nothing, while "Local note" adds exactly one message to the list.
        type(a, "")
        type(a, "Local note")
        assertEquals(before + 1, demo.size)
        assertEquals("Local note", demo.last().text)
        assertTrue(bubble(a, "Local note") != null)
    }

    @Test
    fun encryptedFileFormatRoundTrip() {
        val ctx = RuntimeEnvironment.getApplication()
        val raw = png(8, 6)
        val enc = CryptoStorageHelper.encryptAndSave(ctx, raw, "My Photo.png", "ab-12")
        // Characters other than letters and digits become "_", and the extension is replaced:
        // "ab-12" and "My Photo.png" give "enc_ab_12_My_Photo.mpbenc".
        assertEquals("enc_ab_12_My_Photo.mpbenc", enc.name)
        val bytes = enc.readBytes()
        assertEquals("MPBENC", String(bytes, 0, 6))
        // The size is the 6-byte header, plus 16 bytes, plus ciphertext padded to the next full
        // 16-byte block. For example, a 100-byte input gives 6+16+7×16 = 134.
        assertEquals(6 + 16 + (raw.size / 16 + 1) * 16, bytes.size)
        // The 16 bytes after the header differ between two encryptions, so they are not fixed per
        // key.
        assertFalse(bytes.copyOfRange(6, 22).contentEquals(CryptoStorageHelper.encryptAndSave(ctx, raw, "x.png", "b").readBytes().copyOfRange(6, 22)))
        val out = CryptoStorageHelper.getDecryptedFileForMedia(ctx, "ab-12", "My Photo.png")
        assertTrue(CryptoStorageHelper.decryptToFile(enc, out))
        assertArrayEquals(raw, out.readBytes())
        // The key is the device key store's, made on first use, not one shipped in the app
        assertTrue(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.aliases().hasMoreElements())
        assertEquals(8, CryptoStorageHelper.decryptToBitmap(enc)!!.width)
        // A file one byte short no longer ends on a block boundary, and decryptToFile reports
        // false.
        val broken = File(enc.parentFile, "broken.mpbenc").apply { writeBytes(bytes.copyOf(bytes.size - 1)) }
        assertFalse(CryptoStorageHelper.decryptToFile(broken, File(out.parentFile, "broken.png")))
        // Ten bytes cannot hold the header and 16-byte prefix, so decryptToBitmap returns null.
        assertNull(CryptoStorageHelper.decryptToBitmap(File(enc.parentFile, "short").apply { writeBytes(ByteArray(10)) }))
        // deleteFiles accepts null and empty paths among the real ones and still removes both
        // files.
        CryptoStorageHelper.deleteFiles(ctx, enc.absolutePath, out.absolutePath, null, "")
        assertFalse(enc.exists() || out.exists())
    }
}
