/*
 * Acts as the app's single data access point. It keeps the signed-in user's profile in
 * SharedPreferences and holds in-memory lists of photographers, quotations, agreements and chat
 * messages, which start with built-in entries. It also talks to a JSON-over-HTTP backend for
 * profiles, sales, chat, calls and camera events. Each network method does its request on a fresh
 * background thread or single-thread executor, parses the reply with org.json, and posts any
 * callback through a main-looper Handler, so results arrive on the UI thread. Server lists replace
 * the built-in or earlier lists only when they come back non-empty, and assigning currentUser is
 * what marks the user as logged in. A separate method renders an Agreement onto one PdfDocument
 * page and writes it to storage.
 */
package com.draritra.app.data

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.os.Handler
import android.os.Looper
import com.draritra.app.R
import com.draritra.app.models.Agreement
import com.draritra.app.models.ChatConversation
import com.draritra.app.models.ChatMessage
import com.draritra.app.models.Photographer
import com.draritra.app.models.Quotation
import com.draritra.app.models.User
import com.draritra.app.utils.CryptoStorageHelper
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The private constructor forces all access through getInstance, so every caller shares one
 * preference handle, one set of in-memory lists and one upload client.
 */
class DataRepository private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var instance: DataRepository? = null

        /**
         * Uses double-checked locking. The fast path returns an existing instance without locking;
         * only when it is null does the synchronized block check again, so two threads racing on
         * first use still create a single repository. Only the first call's context is ever used;
         * later calls ignore their argument.
         */
        fun getInstance(context: Context): DataRepository {
            return instance ?: synchronized(this) {
                // The application context is stored instead of the argument, so this long-lived
                // object does not keep an Activity or Service alive.
                instance ?: DataRepository(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * Every user field, the login flag and the encrypted password live in this one private file.
     * Because logout clears the whole file, any key added here later is wiped on logout too.
     */
    private val prefs = context.getSharedPreferences("mpb_auth_prefs", Context.MODE_PRIVATE)

    // Current logged in user state
    var currentUser: User
        get() = User(
            id = prefs.getString("user_id", "demo_user") ?: "demo_user",
            name = prefs.getString("user_name", "Demo User") ?: "Demo User",
            email = prefs.getString("user_email", "demo@studio.example") ?: "demo@studio.example",
            phone = prefs.getString("user_phone", "9000000000") ?: "9000000000",
            userType = prefs.getString("user_type", "Photographer") ?: "Photographer",
            isVerified = prefs.getBoolean("user_verified", true),
            profilePic = prefs.getString("user_profile_pic", "https://snapmarket.example/uploads/profile.jpg") ?: "https://snapmarket.example/uploads/profile.jpg",
            studioName = prefs.getString("user_studio_name", "Demo Studio") ?: "Demo Studio",
            bio = prefs.getString("user_bio", "Premier wedding & candid portrait specialist based in Barasat.") ?: "Premier wedding & candid portrait specialist based in Barasat.",
            city = prefs.getString("user_city", "Barasat, WB") ?: "Barasat, WB",
            coverPhoto = prefs.getString("user_cover_photo", "https://snapmarket.example/uploads/cover.jpg") ?: ""
        )
        set(value) {
            // Each assignment rewrites all eleven profile keys and also sets is_logged_in to true;
            // nothing else in this class turns that flag on. apply() updates the in-memory
            // preferences at once and writes to disk in the background, so a read of currentUser
            // right after assignment already sees the new values. The getter builds a new User
            // from the preferences on every access, using its built-in defaults for any missing
            // key.
            prefs.edit()
                .putString("user_id", value.id)
                .putString("user_name", value.name)
                .putString("user_email", value.email)
                .putString("user_phone", value.phone)
                .putString("user_type", value.userType)
                .putBoolean("user_verified", value.isVerified)
                .putString("user_profile_pic", value.profilePic)
                .putString("user_studio_name", value.studioName)
                .putString("user_bio", value.bio)
                .putString("user_city", value.city)
                .putString("user_cover_photo", value.coverPhoto)
                .putBoolean("is_logged_in", true)
                .apply()
        }

    // Fetches the profile of the current user from the server and stores it locally
    fun fetchLiveProfile(onComplete: (User?) -> Unit) {
        // The email is read once on the calling thread, before the background work starts, and
        // becomes the lookup key for the request.
        val email = currentUser.email
        // A new single-thread executor is created per call. The request runs on its thread, and
        // the handler on the next line carries the result back to the main thread.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            var updatedUser: User? = null
            var connection: HttpURLConnection? = null
            try {
                // The email is URL-encoded so characters such as '+' or '@' survive in the query
                // string.
                val apiUrl = "https://snapmarket.example/profiles/api/app/profile?email=" + URLEncoder.encode(email, "UTF-8")
                connection = URL(apiUrl).openConnection() as HttpURLConnection
                // Connect and read each time out after 8 seconds. A timeout throws, lands in the
                // catch block, and the callback then receives null.
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.requestMethod = "GET"
                connection.instanceFollowRedirects = true
                connection.connect()

                // Any status other than 200 skips parsing, leaving updatedUser null, which the
                // caller sees as a failed refresh.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    // The body is joined line by line with no separators. JSON strings cannot hold
                    // raw line breaks, so dropping them does not change the parsed value.
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val sb = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        sb.append(line)
                    }
                    reader.close()

                    val json = JSONObject(sb.toString())
                    // Only a body with success true is applied. A 200 reply with success false or
                    // missing leaves local data untouched and reports null.
                    if (json.optBoolean("success", false)) {
                        // getJSONObject throws when 'user' is absent, and the catch block turns
                        // that into a null result.
                        val uObj = json.getJSONObject("user")
                        // Each optString falls back to the stored value, so any field the server
                        // omits keeps its local value. Every currentUser read here rereads the
                        // preferences.
                        val id = uObj.optString("id", currentUser.id)
                        val name = uObj.optString("name", currentUser.name)
                        val emailRes = uObj.optString("email", currentUser.email)
                        val phone = uObj.optString("phone", currentUser.phone)
                        val userType = uObj.optString("userType", currentUser.userType)
                        val profilePic = uObj.optString("profilePic", currentUser.profilePic)
                        val coverPhoto = uObj.optString("coverPhoto", currentUser.coverPhoto)
                        val bio = uObj.optString("bio", currentUser.bio)
                        // The server's 'location' maps to the local city field, and
                        // updateLiveProfile sends city back under the same name.
                        val location = uObj.optString("location", currentUser.city)
                        val studioName = uObj.optString("studioName", currentUser.studioName)

                        // isVerified is forced to true for any successfully fetched profile,
                        // whatever the server sends.
                        val fetched = User(
                            id = id,
                            name = name,
                            email = emailRes,
                            phone = phone,
                            userType = userType,
                            isVerified = true,
                            profilePic = profilePic,
                            studioName = studioName,
                            bio = bio,
                            city = location,
                            coverPhoto = coverPhoto
                        )
                        // Storing through the setter persists the profile and also marks the user
                        // as logged in.
                        currentUser = fetched
                        updatedUser = fetched
                    }
                }
            } catch (e: Exception) {
                // Network, HTTP and JSON errors are only logged; the caller learns of them only
                // through a null result.
                e.printStackTrace()
            } finally {
                // disconnect runs in finally, so the connection is released whether parsing
                // succeeded or threw.
                connection?.disconnect()
            }

            // The callback is posted to the main looper, so UI code can touch views directly
            // inside it.
            handler.post {
                onComplete(updatedUser)
            }
        }
    }

    // Sends the edited profile fields to the server and updates the local copy on success
    fun updateLiveProfile(
        name: String,
        phone: String,
        studioName: String,
        bio: String,
        location: String,
        onComplete: (Boolean) -> Unit
    ) {
        // The email identifies whose profile changes and is not among the editable fields, so it
        // is read here and sent unchanged.
        val email = currentUser.email
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            var success = false
            var connection: HttpURLConnection? = null
            try {
                val apiUrl = "https://snapmarket.example/profiles/api/app/profile/update"
                connection = URL(apiUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.requestMethod = "POST"
                // The body is sent as UTF-8 JSON. doOutput must be true before outputStream is
                // requested; otherwise HttpURLConnection refuses to open a request body.
                connection.setRequestProperty("Content-Type", "application/json; utf-8")
                connection.doOutput = true
                connection.instanceFollowRedirects = true

                val postJson = JSONObject().apply {
                    put("email", email)
                    put("name", name)
                    put("phone", phone)
                    put("studioName", studioName)
                    put("bio", bio)
                    put("location", location)
                }

                val os = connection.outputStream
                os.write(postJson.toString().toByteArray(Charsets.UTF_8))
                os.flush()
                // Closing the stream ends the request body. responseCode below then blocks until
                // the server replies.
                os.close()

                // Success here depends only on HTTP 200. The reply body is never read or checked
                // for a success flag, unlike the create methods further down.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    success = true
                    // copy keeps id, email, userType, pictures and verification from the stored
                    // user and replaces only the five edited fields. The local profile therefore
                    // matches what was sent, without a second fetch.
                    val updated = currentUser.copy(
                        name = name,
                        phone = phone,
                        studioName = studioName,
                        bio = bio,
                        city = location
                    )
                    currentUser = updated
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                connection?.disconnect()
            }

            // success stays false on any exception or non-200 status, and in that case the local
            // profile is left as it was.
            handler.post {
                onComplete(success)
            }
        }
    }

    /**
     * Returns true only after currentUser has been assigned at least once since the last logout.
     * The getter's defaults do not set the flag.
     */
    fun isLoggedIn(): Boolean = prefs.getBoolean("is_logged_in", false)

    // Kept encrypted with the Android Keystore key, never in plain text
    fun saveUserPassword(password: String) {
        // The stored preference holds only the output of CryptoStorageHelper.encryptText, never
        // the text that was passed in.
        prefs.edit().putString("user_password", CryptoStorageHelper.encryptText(password)).apply()
    }

    fun getUserPassword(): String {
        // Returns an empty string both when nothing was saved and when decryption throws, since
        // runCatching turns the failure into null. Callers cannot tell these two cases apart.
        return prefs.getString("user_password", null)?.let { runCatching { CryptoStorageHelper.decryptText(it) }.getOrNull() } ?: ""
    }

    fun logout() {
        // Removes every key in the preference file, including the login flag and the stored
        // password, so later currentUser reads return the getter's defaults. The in-memory
        // photographer, sales and chat lists are not touched.
        prefs.edit().clear().apply()
    }

    // Real live photographer list fetching
    private var livePhotographers: MutableList<Photographer> = mutableListOf()

    /**
     * Server results take priority. The built-in list is returned only while no non-empty server
     * fetch has been stored. Both branches return the live mutable list, so favourite flags set on
     * its objects last for the session.
     */
    fun getAllPhotographers(): List<Photographer> {
        return if (livePhotographers.isNotEmpty()) livePhotographers else photographers
    }

    /**
     * The built-in entries reference bundled drawables for their images. They are what
     * getAllPhotographers returns until a server fetch succeeds with at least one entry.
     */
    private val photographers = mutableListOf(
        Photographer(
            id = "p1",
            name = "Rohit Studio",
            studioName = "Rohit Studio & Films",
            location = "Kolkata",
            rating = 4.8,
            reviewCount = 120,
            startingPrice = 25000,
            specialties = "Wedding • Pre-Wedding • Cinematic",
            bio = "Premier wedding & candid portrait studio based in Kolkata. Over 10 years crafting timeless wedding memories.",
            isVerified = true,
            categorySlug = "wedding",
            imageRes = R.drawable.img_rohit_studio
        ),
        Photographer(
            id = "p2",
            name = "LensCraft",
            studioName = "LensCraft Productions",
            location = "Kolkata",
            rating = 4.6,
            reviewCount = 98,
            startingPrice = 20000,
            specialties = "Pre-Wedding • Portrait • Candid",
            bio = "Creative visual artists capturing raw moments and heartfelt smiles with natural daylight aesthetics.",
            isVerified = true,
            categorySlug = "pre-wedding",
            imageRes = R.drawable.img_lenscraft
        ),
        Photographer(
            id = "p3",
            name = "Moments Pro",
            studioName = "Moments Pro Photography",
            location = "Howrah",
            rating = 4.7,
            reviewCount = 76,
            startingPrice = 18000,
            specialties = "Event • Traditional • Haldi",
            bio = "Complete celebration coverage specialists with fast 7-day proof delivery and high-definition prints.",
            isVerified = true,
            categorySlug = "event",
            imageRes = R.drawable.img_moments_pro
        ),
        Photographer(
            id = "p4",
            name = "Click & Story",
            studioName = "Click & Story Creators",
            location = "Kolkata",
            rating = 4.5,
            reviewCount = 62,
            startingPrice = 22000,
            specialties = "Commercial • Fashion • Wedding",
            bio = "Editorial-grade lighting, cinematic color grading, and commercial fashion photography.",
            isVerified = true,
            categorySlug = "commercial",
            imageRes = R.drawable.img_click_story
        ),
        Photographer(
            id = "p5",
            name = "Studio Snapshot",
            studioName = "Studio Snapshot India",
            location = "Delhi NCR",
            rating = 4.9,
            reviewCount = 150,
            startingPrice = 35000,
            specialties = "Cinematography • Drone • Destination",
            bio = "Luxury destination wedding filmmakers. Traveling across Rajasthan, Goa, and international destinations.",
            isVerified = true,
            categorySlug = "wedding",
            imageRes = R.drawable.img_rohit_studio
        ),
        Photographer(
            id = "p6",
            name = "Royal Lens Creations",
            studioName = "Royal Lens Mumbai",
            location = "Mumbai",
            rating = 4.8,
            reviewCount = 110,
            startingPrice = 30000,
            specialties = "Portrait • Fashion • Baby Shoot",
            bio = "Top-rated portraiture and studio portfolio creators in Bandra, Mumbai.",
            isVerified = true,
            categorySlug = "portrait",
            imageRes = R.drawable.img_wedding_couple
        )
    )

    // Unified Live API fetch of photographers
    fun fetchLivePhotographers(force: Boolean = false, onComplete: (List<Photographer>) -> Unit) {
        // Unless force is true, a cached non-empty server list is handed straight back on the
        // caller's thread, with no request and no handler post. With an empty cache or force set,
        // the request always runs.
        if (!force && livePhotographers.isNotEmpty()) {
            onComplete(livePhotographers)
            return
        }

        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        // The fetch and parse run on the executor thread. The outcome always reaches the caller
        // through the post at the end, even after an exception.
        executor.execute {
            val fetchedList = mutableListOf<Photographer>()
            var connection: HttpURLConnection? = null
            // limit=200 asks the server for up to that many entries in one request; no further
            // pages are requested.
            var apiUrl = "https://snapmarket.example/profiles/api/app/photographers?limit=200"
            
            try {
                val url = URL(apiUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.requestMethod = "GET"
                // This is the only request in the class that sets a User-Agent header.
                connection.setRequestProperty("User-Agent", "SnapMarketApp/1.1.5 Mobile")
                connection.instanceFollowRedirects = true
                connection.connect()

                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val stream = connection.inputStream
                    val reader = BufferedReader(InputStreamReader(stream))
                    val sb = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        sb.append(line)
                    }
                    reader.close()
                    
                    val json = JSONObject(sb.toString())
                    if (json.optBoolean("success", false)) {
                        // A missing 'photographers' array is treated as empty, which leaves the
                        // cache unchanged.
                        val photArray = json.optJSONArray("photographers") ?: JSONArray()
                        for (i in 0 until photArray.length()) {
                            val obj = photArray.getJSONObject(i)
                            // Every field has a default, so a sparse server record still becomes a
                            // complete Photographer. For example, a record holding only a name at
                            // index 3 gets id 'p_3', that name as its studio name, rating 4.8, 100
                            // reviews and a starting price of 15000.
                            val id = obj.optString("id", "p_${i}")
                            val name = obj.optString("name", "Photographer")
                            val studioName = obj.optString("studioName", name)
                            val location = obj.optString("location", "Kolkata, WB")
                            val rating = obj.optDouble("rating", 4.8)
                            val reviewCount = obj.optInt("reviewCount", 100)
                            val startingPrice = obj.optLong("startingPrice", 15000L)
                            val specialties = obj.optString("specialties", "Wedding • Candid")
                            val bio = obj.optString("bio", "")
                            val profilePic = obj.optString("profilePic", "")
                            val coverPhoto = obj.optString("coverPhoto", "")
                            val isVerified = obj.optBoolean("isVerified", true)
                            val categorySlug = obj.optString("categorySlug", "wedding")

                            // Local placeholder image; remote images come from profilePic / coverPhoto
                            val imageRes = R.drawable.img_rohit_studio

                            fetchedList.add(
                                Photographer(
                                    id = id,
                                    name = name,
                                    studioName = studioName,
                                    location = location,
                                    rating = rating,
                                    reviewCount = reviewCount,
                                    startingPrice = startingPrice,
                                    specialties = specialties,
                                    bio = bio,
                                    imageRes = imageRes,
                                    isVerified = isVerified,
                                    isFavorite = false,
                                    categorySlug = categorySlug,
                                    profilePicUrl = profilePic,
                                    coverPhotoUrl = coverPhoto,
                                    phone = obj.optString("phone", "")
                                )
                            )
                        }
                        // The cache is replaced only with a non-empty list. An empty or failed
                        // response therefore keeps the previous server list or, before any
                        // success, the built-in one.
                        if (fetchedList.isNotEmpty()) {
                            livePhotographers = fetchedList
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                connection?.disconnect()
            }

            handler.post {
                // The callback receives getAllPhotographers() rather than fetchedList, so after a
                // failure it still gets whichever list is currently in effect.
                onComplete(getAllPhotographers())
            }
        }
    }

    /**
     * Both conditions must hold. A null, blank or 'all' category matches everyone; otherwise the
     * category must equal the slug or appear in the specialties text, ignoring case, so 'portrait'
     * matches a slug 'portrait' and also specialties containing 'Portrait'. A null or blank query
     * matches everyone; otherwise it is searched for in the name, location and specialties, but
     * not in the studio name or bio.
     */
    fun filterPhotographers(category: String?, query: String?): List<Photographer> {
        return getAllPhotographers().filter { photographer ->
            val matchesCategory = category.isNullOrBlank() || 
                                  category.equals("all", true) ||
                                  photographer.categorySlug.equals(category, true) ||
                                  photographer.specialties.contains(category, true)
            
            val matchesQuery = query.isNullOrBlank() ||
                               photographer.name.contains(query, true) ||
                               photographer.location.contains(query, true) ||
                               photographer.specialties.contains(query, true)

            matchesCategory && matchesQuery
        }
    }

    /**
     * Flips isFavorite in place on the list currently in effect and returns the new state. An
     * unknown id returns false, the same value as un-favouriting. A later server fetch builds new
     * objects with isFavorite false, so earlier toggles do not carry over to a refreshed list.
     */
    fun toggleFavorite(photographerId: String): Boolean {
        val pList = getAllPhotographers()
        val p = pList.find { it.id == photographerId }
        if (p != null) {
            p.isFavorite = !p.isFavorite
            return p.isFavorite
        }
        return false
    }

    // Quotations functionality
    val quotations = mutableListOf(
        Quotation(
            id = "MPB-Q-1082",
            clientName = "Rahul Sen",
            photographerName = "Rohit Studio",
            eventType = "Wedding",
            eventDate = "15 Dec 2026",
            location = "Grand Heritage Banquet, Kolkata",
            details = "Full day traditional ceremony and reception with cinematic video and candid coverage.",
            budget = "₹ 50,000",
            status = "Accepted",
            dateCreated = "24 Oct 2026"
        ),
        Quotation(
            id = "MPB-Q-1049",
            clientName = "Rahul Sen",
            photographerName = "LensCraft",
            eventType = "Pre-Wedding",
            eventDate = "10 Nov 2026",
            location = "Princep Ghat, Kolkata",
            details = "Outdoor sunset shoot with drone highlights and 30 retouched portraits.",
            budget = "₹ 20,000",
            status = "Pending",
            dateCreated = "26 Oct 2026"
        )
    )

    /**
     * New quotations go to index 0, so the newest comes first. fetchLiveSales clears and refills
     * this list whenever the server returns any quotations, which drops entries added here.
     */
    fun addQuotation(quotation: Quotation) {
        quotations.add(0, quotation)
    }

    // Agreements generation state
    val agreements = mutableListOf(
        Agreement(
            id = "MPB-AGR-8821",
            clientName = "Rahul Sen",
            photographerName = "Rohit Studio",
            eventVenue = "Grand Heritage Banquet, Kolkata • 15 Dec 2026",
            deliverables = "• Full day photography + 4K cinematic film\n• 500 edited high-res photos + 1 luxury photo album",
            totalAmount = "₹ 50,000",
            advanceAmount = "₹ 15,000",
            status = "Verified Active",
            dateCreated = "26 Oct 2026"
        )
    )

    /**
     * Adds at the front, like addQuotation. A fetchLiveSales that returns any agreements replaces
     * the whole list, including entries added here.
     */
    fun addAgreement(agreement: Agreement) {
        agreements.add(0, agreement)
    }

    // Live Sales Sync & Real Data
    fun formatSaleDate(dateStr: String): String {
        // Returns 'Recent' for empty input or the literal text 'null', which covers server fields
        // that arrive as that text.
        if (dateStr.isNullOrEmpty() || dateStr == "null") return "Recent"
        return try {
            // Normalises ISO-style timestamps: 'T' becomes a space and every 'Z' is removed. A
            // value shaped like yyyy-MM-ddTHH:mm:ss.SSSZ becomes 'yyyy-MM-dd HH:mm:ss.SSS'. The
            // zone marker is dropped, so the time is read in the device's time zone.
            val cleanStr = dateStr.replace("T", " ").replace("Z", "")
            // A space after cleaning selects the date-time pattern; without one, the value is
            // parsed as a plain yyyy-MM-dd date.
            val inputFormat = if (cleanStr.contains(" ")) {
                java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
            } else {
                java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
            }
            // For date-time values, everything from the first '.' onward is cut before parsing,
            // which removes fractional seconds.
            val date = inputFormat.parse(if (cleanStr.contains(" ")) cleanStr.substringBefore(".") else cleanStr)
            if (date != null) {
                // The output is a two-digit day, the abbreviated month name and a four-digit year
                // in the device locale. The month text therefore depends on the user's language.
                java.text.SimpleDateFormat("dd MMM yyyy", java.util.Locale.getDefault()).format(date)
            } else {
                // If parsing gives null, or throws on an unexpected shape, the first ten
                // characters of the original text are shown. For input starting with yyyy-MM-dd,
                // that is the raw date.
                dateStr.take(10)
            }
        } catch (e: Exception) {
            dateStr.take(10)
        }
    }

    fun formatSaleCurrency(amountStr: String): String {
        // Empty input or the literal 'null' is shown as '₹ 0' without formatting.
        if (amountStr.isNullOrEmpty() || amountStr == "null") return "₹ 0"
        return try {
            // The rupee sign and commas are stripped first, so already formatted amounts parse
            // again; for example '₹ 50,000' becomes '50000' and then 50000.0. Text that still is
            // not a number is treated as 0.0 rather than failing.
            val cleanStr = amountStr.replace("₹", "").replace(",", "").trim()
            val numValue = cleanStr.toDoubleOrNull() ?: 0.0
            // The en-IN currency format supplies that locale's symbol, digit grouping and two
            // decimal places. Where the platform renders the code INR instead of a symbol, it is
            // replaced with the rupee sign.
            val formatter = java.text.NumberFormat.getCurrencyInstance(java.util.Locale("en", "IN"))
            var formatted = formatter.format(numValue)
            formatted = formatted.replace("INR", "₹").trim()
            formatted
        } catch (e: Exception) {
            "₹ $amountStr"
        }
    }

    fun fetchLiveSales(onComplete: (List<Quotation>, List<Agreement>) -> Unit) {
        // A blank stored email falls back to a fixed address, so the request always carries an
        // email parameter; the chat and create methods below follow the same rule.
        val email = currentUser.email.ifEmpty { "demo@studio.example" }
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            // Results are collected into local lists on the worker thread. The shared lists are
            // changed only later, inside the block posted to the main thread.
            val fetchedQuotes = mutableListOf<Quotation>()
            val fetchedAgreements = mutableListOf<Agreement>()
            var connection: HttpURLConnection? = null
            try {
                val encodedEmail = URLEncoder.encode(email, "UTF-8")
                val apiUrl = "https://snapmarket.example/profiles/api/app/sales?email=$encodedEmail"
                val url = java.net.URL(apiUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.requestMethod = "GET"
                connection.instanceFollowRedirects = true
                connection.connect()

                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val stream = connection.inputStream
                    val reader = java.io.BufferedReader(java.io.InputStreamReader(stream))
                    val sb = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        sb.append(line)
                    }
                    reader.close()

                    val json = JSONObject(sb.toString())
                    // Nothing is parsed unless the body says success true. In that case both lists
                    // stay empty and the shared lists keep their contents.
                    if (json.optBoolean("success", false)) {
                        // Parse Quotations
                        val qArray = json.optJSONArray("quotations")
                        if (qArray != null) {
                            for (i in 0 until qArray.length()) {
                                val qObj = qArray.getJSONObject(i)
                                // Each record's snake_case fields map onto Quotation. quotation_no
                                // defaults to 'DI-' followed by the id, and the client name
                                // defaults to 'Valued Client'.
                                val id = qObj.optString("id", "")
                                val unique_hash = qObj.optString("unique_hash", "")
                                val quotationNo = qObj.optString("quotation_no", "DI-$id")
                                val clientName = qObj.optString("client_name", "Valued Client")
                                val clientPhone = qObj.optString("client_phone", "")
                                val clientEmail = qObj.optString("client_email", "")
                                val clientAddress = qObj.optString("client_address", "")
                                val packageName = qObj.optString("package_name", "")
                                val rawTotalPrice = qObj.optString("total_price", "0")
                                val rawDate = qObj.optString("quotation_date", "")
                                val createdAt = qObj.optString("created_at", "")
                                // quotation_date is preferred. When it is empty or the literal
                                // 'null', created_at is formatted instead, and if both are empty
                                // formatSaleDate returns 'Recent'.
                                val finalDate = if (rawDate.isEmpty() || rawDate == "null") createdAt else rawDate
                                
                                val formattedDate = formatSaleDate(finalDate)
                                val formattedPrice = formatSaleCurrency(rawTotalPrice)
                                
                                // The photographer name comes from the current user, studio name
                                // first and personal name if that is empty. Status is always
                                // 'Active', and the one formatted date fills both eventDate and
                                // dateCreated. The price is formatted once and stored in both
                                // budget and totalPrice.
                                fetchedQuotes.add(
                                    Quotation(
                                        id = id,
                                        uniqueHash = unique_hash,
                                        quotationNo = quotationNo,
                                        clientName = clientName,
                                        photographerName = currentUser.studioName.ifEmpty { currentUser.name },
                                        eventType = if (packageName.isNotEmpty() && packageName != "null") packageName else "Wedding & Event Shoot",
                                        eventDate = formattedDate,
                                        location = if (clientAddress.isNotEmpty() && clientAddress != "null") clientAddress else "On Location",
                                        details = "Package: $packageName",
                                        budget = formattedPrice,
                                        status = "Active",
                                        dateCreated = formattedDate,
                                        clientPhone = clientPhone,
                                        clientEmail = clientEmail,
                                        packageName = packageName,
                                        totalPrice = formattedPrice
                                    )
                                )
                            }
                        }

                        // Parse Agreements
                        val aArray = json.optJSONArray("agreements")
                        if (aArray != null) {
                            for (i in 0 until aArray.length()) {
                                val aObj = aArray.getJSONObject(i)
                                val id = aObj.optString("id", "")
                                val unique_hash = aObj.optString("unique_hash", "")
                                // Agreement records use different field names from quotations:
                                // name, mobile, email, venue and billing_date.
                                val clientName = aObj.optString("name", "Valued Client")
                                val clientPhone = aObj.optString("mobile", "")
                                val clientEmail = aObj.optString("email", "")
                                val venue = aObj.optString("venue", "")
                                val rawBillingDate = aObj.optString("billing_date", "")
                                val createdAt = aObj.optString("created_at", "")
                                val rawTotalAmount = aObj.optString("total_amount", "0")
                                val rawAdvanceAmount = aObj.optString("advance_amount", "0")
                                val rawDueAmount = aObj.optString("due_amount", "0")
                                // Counts as agreed only when is_agreed reads as the integer 1; a
                                // missing value or any other number means pending.
                                val isAgreed = aObj.optInt("is_agreed", 0) == 1

                                // Follows the same date rule as quotations, billing_date first and
                                // then created_at. The result fills both dateCreated and
                                // billingDate.
                                val finalDate = if (rawBillingDate.isEmpty() || rawBillingDate == "null") createdAt else rawBillingDate
                                val formattedDate = formatSaleDate(finalDate)
                                
                                // Deliverables are one fixed sentence for every server agreement.
                                // The total, advance and due amounts each pass through
                                // formatSaleCurrency, and the status text follows isAgreed.
                                fetchedAgreements.add(
                                    Agreement(
                                        id = id,
                                        uniqueHash = unique_hash,
                                        clientName = clientName,
                                        photographerName = currentUser.studioName.ifEmpty { currentUser.name },
                                        eventVenue = if (venue.isNotEmpty() && venue != "null") venue else "Banquet / Studio",
                                        deliverables = "Comprehensive Event Coverage & Deliverables",
                                        totalAmount = formatSaleCurrency(rawTotalAmount),
                                        advanceAmount = formatSaleCurrency(rawAdvanceAmount),
                                        dueAmount = formatSaleCurrency(rawDueAmount),
                                        status = if (isAgreed) "Agreed / Signed" else "Pending Signature",
                                        dateCreated = formattedDate,
                                        clientMobile = clientPhone,
                                        clientEmail = clientEmail,
                                        billingDate = formattedDate,
                                        isAgreed = isAgreed
                                    )
                                )
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                connection?.disconnect()
            }

            // The shared lists change on the main thread, where the screens read them
            handler.post {
                // Each shared list is replaced only if the server returned at least one entry of
                // that kind, so a failure or empty reply keeps the current contents. The callback
                // receives the shared lists themselves, not copies.
                if (fetchedQuotes.isNotEmpty()) {
                    quotations.clear()
                    quotations.addAll(fetchedQuotes)
                }
                if (fetchedAgreements.isNotEmpty()) {
                    agreements.clear()
                    agreements.addAll(fetchedAgreements)
                }
                onComplete(quotations, agreements)
            }
        }
    }

    fun createLiveQuotation(
        clientName: String,
        clientPhone: String,
        clientEmail: String,
        clientAddress: String,
        packageName: String,
        totalPrice: String,
        quotationDate: String,
        details: String,
        onComplete: (Boolean, String?) -> Unit
    ) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            var success = false
            var errorMsg: String? = null
            var connection: HttpURLConnection? = null
            try {
                val apiUrl = "https://snapmarket.example/profiles/api/app/quotations/create"
                val url = java.net.URL(apiUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true

                val postData = JSONObject().apply {
                    put("email", currentUser.email.ifEmpty { "demo@studio.example" })
                    put("clientName", clientName)
                    put("clientPhone", clientPhone)
                    put("clientEmail", clientEmail)
                    put("clientAddress", clientAddress)
                    put("packageName", packageName)
                    put("totalPrice", totalPrice)
                    put("quotationDate", quotationDate)
                    put("details", details)
                }

                val os = connection.outputStream
                os.write(postData.toString().toByteArray(java.nio.charset.StandardCharsets.UTF_8))
                os.flush()
                os.close()

                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val stream = connection.inputStream
                    val reader = java.io.BufferedReader(java.io.InputStreamReader(stream))
                    val sb = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        sb.append(line)
                    }
                    reader.close()
                    val resJson = JSONObject(sb.toString())
                    success = resJson.optBoolean("success", false)
                    if (!success) {
                        errorMsg = resJson.optString("message", "Failed to create quotation")
                    }
                } else {
                    errorMsg = "Server returned code ${connection.responseCode}"
                }
            } catch (e: Exception) {
                errorMsg = e.message
            } finally {
                connection?.disconnect()
            }

            handler.post {
                onComplete(success, errorMsg)
            }
        }
    }

    fun createLiveAgreement(
        clientName: String,
        clientMobile: String,
        clientEmail: String,
        venue: String,
        totalAmount: String,
        advanceAmount: String,
        billingDate: String,
        deliverables: String,
        onComplete: (Boolean, String?) -> Unit
    ) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            var success = false
            var errorMsg: String? = null
            var connection: HttpURLConnection? = null
            try {
                val apiUrl = "https://snapmarket.example/profiles/api/app/agreements/create"
                val url = java.net.URL(apiUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true

                val postData = JSONObject().apply {
                    put("email", currentUser.email.ifEmpty { "demo@studio.example" })
                    put("clientName", clientName)
                    put("clientMobile", clientMobile)
                    put("clientEmail", clientEmail)
                    put("venue", venue)
                    put("totalAmount", totalAmount)
                    put("advanceAmount", advanceAmount)
                    put("billingDate", billingDate)
                    put("deliverables", deliverables)
                }

                val os = connection.outputStream
                os.write(postData.toString().toByteArray(java.nio.charset.StandardCharsets.UTF_8))
                os.flush()
                os.close()

                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val stream = connection.inputStream
                    val reader = java.io.BufferedReader(java.io.InputStreamReader(stream))
                    val sb = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        sb.append(line)
                    }
                    reader.close()
                    val resJson = JSONObject(sb.toString())
                    success = resJson.optBoolean("success", false)
                    if (!success) {
                        errorMsg = resJson.optString("message", "Failed to create agreement")
                    }
                } else {
                    errorMsg = "Server returned code ${connection.responseCode}"
                }
            } catch (e: Exception) {
                errorMsg = e.message
            } finally {
                connection?.disconnect()
            }

            handler.post {
                onComplete(success, errorMsg)
            }
        }
    }

    // ─── Live Chat Module functions ───────────────────────────────────────────

    val chatMessages = mutableListOf(
        ChatMessage(
            id = "m1",
            text = "Hi! Thanks for your interest. Please share your event details.",
            isSender = false,
            time = "10:30 AM"
        ),
        ChatMessage(
            id = "m2",
            text = "Our wedding is on 15th Dec in Kolkata. Can you share your package details?",
            isSender = true,
            time = "10:32 AM"
        ),
        ChatMessage(
            id = "m3",
            text = "",
            isSender = false,
            time = "10:34 AM",
            hasPdfAttachment = true,
            pdfName = "Wedding_Package.pdf",
            pdfSize = "2.4 MB"
        ),
        ChatMessage(
            id = "m4",
            text = "Here are some sample photos from our recent wedding shoots.",
            isSender = false,
            time = "10:35 AM",
            hasPhotoGrid = true
        ),
        ChatMessage(
            id = "m5",
            text = "These look great! ✨ Can we proceed with the agreement?",
            isSender = true,
            time = "10:36 AM"
        )
    )

    /**
     * One OkHttpClient is shared by all uploads, so they reuse its connection pool. Its 60-second
     * write and read timeouts are far longer than the 4 to 12 seconds used by the
     * HttpURLConnection calls.
     */
    private val uploadClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Appends at the end, so chat messages stay in the order they were added, unlike quotations
     * and agreements, which insert at the front.
     */
    fun addChatMessage(message: ChatMessage) {
        chatMessages.add(message)
    }

    /**
     * Returns two lists, existing conversations and other contacts. Both are empty after any
     * failure, and the callback still runs.
     */
    fun fetchLiveChatConversations(onComplete: (List<ChatConversation>, List<ChatConversation>) -> Unit) {
        val email = currentUser.email.ifEmpty { "demo@studio.example" }
        // A plain Thread is started for each call instead of an executor. The result is still
        // posted to the main looper at the end.
        Thread {
            val convList = mutableListOf<ChatConversation>()
            val contactList = mutableListOf<ChatConversation>()
            var connection: HttpURLConnection? = null
            try {
                val encodedEmail = URLEncoder.encode(email, "UTF-8")
                val apiUrl = "https://snapmarket.example/profiles/api/app/chat/conversations?email=$encodedEmail"
                val url = java.net.URL(apiUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.requestMethod = "GET"
                connection.setRequestProperty("Accept", "application/json")
                
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    // readLines joined with no separator reads the whole body. use closes the
                    // reader even if reading throws.
                    val resText = connection.inputStream.bufferedReader().use { it.readLines().joinToString("") }
                    val root = JSONObject(resText)
                    if (root.optBoolean("success", false)) {
                        // Parse registered conversations
                        val convsArr = root.optJSONArray("conversations")
                        if (convsArr != null) {
                            for (i in 0 until convsArr.length()) {
                                val obj = convsArr.getJSONObject(i)
                                // Missing fields get defaults. optString with no fallback yields
                                // an empty string, so an entry without an id or peerId still
                                // appears, with those fields blank.
                                convList.add(
                                    ChatConversation(
                                        id = obj.optString("id"),
                                        peerId = obj.optString("peerId"),
                                        peerName = obj.optString("peerName", "Studio"),
                                        peerSubtitle = obj.optString("peerSubtitle", "Photographer"),
                                        avatarUrl = obj.optString("avatarUrl", ""),
                                        lastMessage = obj.optString("lastMessage", ""),
                                        lastMessageTime = obj.optString("lastMessageTime", ""),
                                        unreadCount = obj.optInt("unreadCount", 0),
                                        isOnline = obj.optBoolean("isOnline", false),
                                        phone = obj.optString("phone", "")
                                    )
                                )
                            }
                        }
                        
                        // Parse additional chat contacts
                        val contactsArr = root.optJSONArray("contacts")
                        if (contactsArr != null) {
                            for (i in 0 until contactsArr.length()) {
                                val obj = contactsArr.getJSONObject(i)
                                // Contacts share the ChatConversation type but always have an
                                // unread count of 0. They default to a prompt as the last message
                                // and use a different default subtitle from conversations.
                                contactList.add(
                                    ChatConversation(
                                        id = obj.optString("id"),
                                        peerId = obj.optString("peerId"),
                                        peerName = obj.optString("peerName", "Studio"),
                                        peerSubtitle = obj.optString("peerSubtitle", "Professional Photographer"),
                                        avatarUrl = obj.optString("avatarUrl", ""),
                                        lastMessage = obj.optString("lastMessage", "Tap to start conversation"),
                                        lastMessageTime = obj.optString("lastMessageTime", ""),
                                        unreadCount = 0,
                                        isOnline = obj.optBoolean("isOnline", false),
                                        phone = obj.optString("phone", "")
                                    )
                                )
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                connection?.disconnect()
            }
            // A new Handler on the main looper is made per call. It posts the callback the same
            // way the executor-based methods do.
            Handler(Looper.getMainLooper()).post {
                onComplete(convList, contactList)
            }
        }.start()
    }

    /**
     * Fire-and-forget: there is no callback and every error is swallowed, so a failed presence
     * update goes unnoticed.
     */
    fun sendPresence(status: String = "online") {
        val email = currentUser.email.ifEmpty { "demo@studio.example" }
        Thread {
            try {
                val url = java.net.URL("https://snapmarket.example/profiles/api/app/presence")
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.connectTimeout = 4000
                conn.readTimeout = 4000
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                val payload = JSONObject()
                payload.put("email", email)
                payload.put("status", status)
                val os = conn.outputStream
                os.write(payload.toString().toByteArray(Charsets.UTF_8))
                os.flush()
                os.close()
                // Reading responseCode makes the request complete and waits for the reply status
                // before disconnecting; the value itself is discarded.
                conn.responseCode
                conn.disconnect()
            } catch (e: Exception) {
                // Silent
            }
        }.start()
    }

    /**
     * Sends the conversation id, peer id and email together. The conversation id the server
     * reports is passed back first, falling back to the given id only when a successful reply
     * omits it. On any failure the callback gets null, an empty list and false.
     */
    fun fetchLiveChatMessages(
        conversationId: String,
        peerId: String = "",
        onComplete: (String?, List<ChatMessage>, Boolean) -> Unit
    ) {
        val email = currentUser.email.ifEmpty { "demo@studio.example" }
        Thread {
            val msgs = mutableListOf<ChatMessage>()
            var resolvedCid: String? = null
            var peerOnline = false
            var connection: HttpURLConnection? = null
            try {
                val encodedEmail = URLEncoder.encode(email, "UTF-8")
                val encodedCid = URLEncoder.encode(conversationId, "UTF-8")
                val encodedPeer = URLEncoder.encode(peerId, "UTF-8")
                val apiUrl = "https://snapmarket.example/profiles/api/app/chat/messages?conversationId=$encodedCid&peerId=$encodedPeer&email=$encodedEmail"
                val url = java.net.URL(apiUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.requestMethod = "GET"
                connection.setRequestProperty("Accept", "application/json")
                
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val resText = connection.inputStream.bufferedReader().use { it.readLines().joinToString("") }
                    val root = JSONObject(resText)
                    if (root.optBoolean("success", false)) {
                        // resolvedCid is set only inside a successful reply. A null first callback
                        // value therefore reliably signals failure.
                        resolvedCid = root.optString("conversationId", conversationId)
                        peerOnline = root.optBoolean("peerIsOnline", false)
                        val arr = root.optJSONArray("messages")
                        if (arr != null) {
                            for (i in 0 until arr.length()) {
                                val obj = arr.getJSONObject(i)
                                val attUrl = obj.optString("attachmentUrl", "")
                                // A message counts as an image when the server flags it or its
                                // attachment URL ends in .jpg, .png, .jpeg or .webp, ignoring
                                // case. For example, an attachment ending in '.PNG' with hasImage
                                // false still gets hasImage true.
                                val hasImgFlag = obj.optBoolean("hasImage", false) ||
                                    (attUrl.isNotEmpty() && (
                                        attUrl.endsWith(".jpg", ignoreCase = true) ||
                                        attUrl.endsWith(".png", ignoreCase = true) ||
                                        attUrl.endsWith(".jpeg", ignoreCase = true) ||
                                        attUrl.endsWith(".webp", ignoreCase = true)
                                    ))
                                val hasDocFlag = obj.optBoolean("hasDocument", false)
                                val statusStr = obj.optString("status", "sent")
                                // Read and delivered states build on each other. Status 'read' or
                                // the isRead flag marks the message read, and being read in turn
                                // forces isDelivered, so a read message always shows as delivered
                                // too. Status 'delivered' sets only isDelivered.
                                val isReadFlag = obj.optBoolean("isRead", false) || statusStr == "read"
                                val isDeliveredFlag = obj.optBoolean("isDelivered", false) || statusStr == "delivered" || isReadFlag
                                // Takes 'thumbnailBase64' when present, otherwise 'thumbnail', and
                                // empty text when neither exists.
                                val thumbnailStr = obj.optString("thumbnailBase64", obj.optString("thumbnail", ""))

                                // hasPdfAttachment is true for explicit PDF messages and also for
                                // any document message. imageUrl carries the attachment URL
                                // whether or not that URL is an image.
                                msgs.add(
                                    ChatMessage(
                                        id = obj.optString("id"),
                                        text = obj.optString("text"),
                                        isSender = obj.optBoolean("isSender", false),
                                        time = obj.optString("time", "12:00 PM"),
                                        hasPdfAttachment = obj.optBoolean("hasPdfAttachment", false) || hasDocFlag,
                                        pdfName = obj.optString("pdfName", ""),
                                        pdfSize = obj.optString("pdfSize", ""),
                                        imageUrl = attUrl,
                                        hasImage = hasImgFlag,
                                        hasDocument = hasDocFlag,
                                        docName = obj.optString("docName", ""),
                                        docSize = obj.optString("docSize", ""),
                                        sentAt = obj.optString("sentAt", ""),
                                        status = statusStr,
                                        isRead = isReadFlag,
                                        isDelivered = isDeliveredFlag,
                                        thumbnailBase64 = thumbnailStr
                                    )
                                )
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                connection?.disconnect()
            }
            // All three values are posted together, so the callback sees either a complete parsed
            // result or the failure defaults.
            Handler(Looper.getMainLooper()).post {
                onComplete(resolvedCid, msgs, peerOnline)
            }
        }.start()
    }

    // Overload for callers that don't need the peer's online state
    fun fetchLiveChatMessages(
        conversationId: String,
        peerId: String = "",
        onComplete: (String?, List<ChatMessage>) -> Unit
    ) {
        // The three-argument lambda selects the full version. Both overloads share parameter names
        // and defaults, so the lambda's parameter count is what tells them apart at a call site.
        fetchLiveChatMessages(conversationId, peerId) { cid, msgs, _ -> onComplete(cid, msgs) }
    }

    /**
     * An empty message id returns at once, with no request and no callback. mediaUrl is included
     * in the body only when it is non-empty.
     */
    fun acknowledgeDelivery(messageId: String, mediaUrl: String = "", onComplete: ((Boolean) -> Unit)? = null) {
        if (messageId.isEmpty()) return
        Thread {
            var success = false
            var connection: HttpURLConnection? = null
            try {
                val url = java.net.URL("https://snapmarket.example/profiles/api/app/chat/ack-delivery")
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                connection.doOutput = true
                connection.connectTimeout = 6000
                connection.readTimeout = 6000

                val json = JSONObject()
                json.put("messageId", messageId)
                if (mediaUrl.isNotEmpty()) json.put("mediaUrl", mediaUrl)
                val os: OutputStream = connection.outputStream
                os.write(json.toString().toByteArray(Charsets.UTF_8))
                os.flush()
                os.close()
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    success = true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                connection?.disconnect()
            }
            // The callback is optional. When it is null, the result is dropped and nothing is
            // posted.
            if (onComplete != null) {
                Handler(Looper.getMainLooper()).post { onComplete(success) }
            }
        }.start()
    }

    /**
     * Success needs both HTTP 200 and success true in the body. The conversation id from the reply
     * is passed back, falling back to the given one, and the created message is built from the
     * reply plus the local attachments.
     */
    fun sendLiveChatMessage(
        conversationId: String,
        recipientId: String,
        text: String,
        attachments: List<String> = emptyList(),
        thumbnail: String = "",
        onComplete: (Boolean, String?, ChatMessage?) -> Unit
    ) {
        val email = currentUser.email.ifEmpty { "demo@studio.example" }
        Thread {
            var success = false
            var returnedCid: String? = null
            var createdMsg: ChatMessage? = null
            var connection: HttpURLConnection? = null
            try {
                val apiUrl = "https://snapmarket.example/profiles/api/app/chat/send"
                val url = java.net.URL(apiUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 12000
                connection.readTimeout = 12000
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                connection.setRequestProperty("Accept", "application/json")

                val bodyObj = JSONObject().apply {
                    put("email", email)
                    put("conversationId", conversationId)
                    put("recipientId", recipientId)
                    put("text", text)
                    if (thumbnail.isNotEmpty()) put("thumbnail", thumbnail)
                    // Attachments go out as a JSON array of strings, and only when there are any,
                    // so text-only messages omit the key.
                    if (attachments.isNotEmpty()) {
                        val arr = JSONArray()
                        for (att in attachments) arr.put(att)
                        put("attachments", arr)
                    }
                }

                val os = connection.outputStream
                // The writer encodes the body as UTF-8 explicitly, matching the charset declared
                // in the Content-Type header.
                val writer = OutputStreamWriter(os, "UTF-8")
                writer.write(bodyObj.toString())
                writer.flush()
                writer.close()
                os.close()

                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val resText = connection.inputStream.bufferedReader().use { it.readLines().joinToString("") }
                    val root = JSONObject(resText)
                    if (root.optBoolean("success", false)) {
                        success = true
                        returnedCid = root.optString("conversationId", conversationId)
                        val mObj = root.optJSONObject("message")
                        if (mObj != null) {
                            val statusStr = mObj.optString("status", "sent")
                            // Delivered is true for status 'delivered' or 'read', or when the
                            // explicit flag is set. Read needs status 'read' or its own flag.
                            val isDeliveredFlag = mObj.optBoolean("isDelivered", false) || statusStr == "delivered" || statusStr == "read"
                            val isReadFlag = mObj.optBoolean("isRead", false) || statusStr == "read"
                            // The local copy is always marked as sent by this user, and its image
                            // fields come from the first attachment passed in, not from the reply.
                            // For example, attachments ['a.webp', 'b.pdf'] give imageUrl 'a.webp'
                            // and hasImage true, while an empty list gives '' and false. If the
                            // reply has no message object, success is still true but the message
                            // is null.
                            createdMsg = ChatMessage(
                                id = mObj.optString("id"),
                                text = mObj.optString("text"),
                                isSender = true,
                                time = mObj.optString("time", "12:00 PM"),
                                imageUrl = attachments.firstOrNull() ?: "",
                                hasImage = listOf(".jpg", ".png", ".jpeg", ".webp").any { attachments.firstOrNull()?.endsWith(it, ignoreCase = true) == true },
                                status = statusStr,
                                isRead = isReadFlag,
                                isDelivered = isDeliveredFlag
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                connection?.disconnect()
            }
            Handler(Looper.getMainLooper()).post {
                onComplete(success, returnedCid, createdMsg)
            }
        }.start()
    }

    /**
     * Uploads one file as the multipart field 'file'. On success the callback gets the URL and
     * name from the server; otherwise it gets false and two nulls.
     */
    fun uploadChatFile(file: File, onComplete: (Boolean, String?, String?) -> Unit) {
        Thread {
            var success = false
            var fileUrl: String? = null
            var fileName: String? = null
            try {
                // Determine MIME type
                val fname = file.name.lowercase()
                // The MIME type comes from the lowercased extension. For example, 'Scan.PDF' is
                // sent as application/pdf, and an unknown extension as application/octet-stream.
                val mime = when {
                    fname.endsWith(".jpg") || fname.endsWith(".jpeg") -> "image/jpeg"
                    fname.endsWith(".png") -> "image/png"
                    fname.endsWith(".webp") -> "image/webp"
                    fname.endsWith(".pdf") -> "application/pdf"
                    else -> "application/octet-stream"
                }

                val body = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.name, file.asRequestBody(mime.toMediaTypeOrNull()))
                    .build()

                val request = Request.Builder()
                    .url("https://snapmarket.example/profiles/api/app/chat/upload")
                    .post(body)
                    .build()

                // execute blocks this thread until a response arrives. use closes the response and
                // its body afterwards, and the body is parsed only for a 2xx status.
                uploadClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val respStr = response.body?.string() ?: ""
                        val res = JSONObject(respStr)
                        if (res.optBoolean("success", false)) {
                            success = true
                            // A reply without a url still counts as success, with an empty URL.
                            // The file name defaults to the local file's name.
                            fileUrl = res.optString("url", "")
                            fileName = res.optString("fileName", file.name)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Handler(Looper.getMainLooper()).post {
                onComplete(success, fileUrl, fileName)
            }
        }.start()
    }

    /**
     * Success means HTTP 200 alone; the reply body is never read. Any exception reports false.
     */
    fun deleteChatMessage(messageId: String, onComplete: (Boolean) -> Unit) {
        Thread {
            var success = false
            try {
                val url = java.net.URL("https://snapmarket.example/profiles/api/app/chat/delete-message")
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 6000
                conn.readTimeout = 6000
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                val json = JSONObject()
                json.put("messageId", messageId)
                val os = conn.outputStream
                os.write(json.toString().toByteArray(Charsets.UTF_8))
                os.flush()
                os.close()
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    success = true
                }
                conn.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Handler(Looper.getMainLooper()).post {
                onComplete(success)
            }
        }.start()
    }

    // ─── Live Call Management HTTP APIs ───────────────────────────────────────

    fun initiateCall(
        recipientId: String,
        conversationId: String,
        customCallId: String? = null,
        roomCallId: String? = null,
        isGroupCall: Boolean = false,
        recipientName: String = "",
        recipientPhone: String = "",
        onComplete: (Boolean, String?, JSONObject?) -> Unit
    ) {
        // The user is read once, so every identity field in the request comes from the same
        // snapshot.
        val user = currentUser
        Thread {
            var success = false
            var returnedCallId: String? = null
            var returnedSession: JSONObject? = null
            try {
                val url = java.net.URL("https://snapmarket.example/profiles/api/app/call/initiate")
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                conn.setRequestProperty("Accept", "application/json")

                val postData = JSONObject()
                postData.put("callerId", user.id)
                postData.put("callerEmail", user.email)
                postData.put("callerName", user.name)
                postData.put("recipientId", recipientId)
                // Optional values are added only when set, so the server sees no key rather than
                // an empty one. isGroupCall is sent only when true.
                if (recipientName.isNotEmpty()) postData.put("recipientName", recipientName)
                if (recipientPhone.isNotEmpty()) postData.put("recipientPhone", recipientPhone)
                postData.put("conversationId", conversationId)
                if (!customCallId.isNullOrEmpty()) postData.put("customCallId", customCallId)
                if (!roomCallId.isNullOrEmpty()) postData.put("roomCallId", roomCallId)
                if (isGroupCall) postData.put("isGroupCall", true)

                val os = conn.outputStream
                os.write(postData.toString().toByteArray(Charsets.UTF_8))
                os.flush()
                os.close()

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val resText = conn.inputStream.bufferedReader().use { it.readText() }
                    val resObj = JSONObject(resText)
                    success = resObj.optBoolean("success", false)
                    // An empty or missing callId becomes null. The session passed back is the
                    // 'session' object when present and otherwise the whole reply, so any parsed
                    // 200 reply yields a JSON object even when success is false.
                    returnedCallId = resObj.optString("callId").let { if (it.isEmpty()) null else it }
                    returnedSession = resObj.optJSONObject("session") ?: resObj
                }
                conn.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Handler(Looper.getMainLooper()).post {
                onComplete(success, returnedCallId, returnedSession)
            }
        }.start()
    }

    /**
     * Checks once for an incoming call; there is no loop here, so callers decide how often to
     * poll. Errors are swallowed and reported as no incoming call.
     */
    fun checkIncomingCall(onComplete: (Boolean, JSONObject?) -> Unit) {
        val user = currentUser
        Thread {
            var hasIncoming = false
            var session: JSONObject? = null
            try {
                val encodedEmail = java.net.URLEncoder.encode(user.email, "UTF-8")
                val urlStr = "https://snapmarket.example/profiles/api/app/call/check?userId=${user.id}&email=$encodedEmail"
                val url = java.net.URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.requestMethod = "GET"
                conn.setRequestProperty("Accept", "application/json")

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val resText = conn.inputStream.bufferedReader().use { it.readText() }
                    val resObj = JSONObject(resText)
                    // Both success and hasIncomingCall must be true. Even then the session may be
                    // null if 'callSession' is missing.
                    if (resObj.optBoolean("success", false) && resObj.optBoolean("hasIncomingCall", false)) {
                        hasIncoming = true
                        session = resObj.optJSONObject("callSession")
                    }
                }
                conn.disconnect()
            } catch (e: Exception) {
                // Silent
            }
            Handler(Looper.getMainLooper()).post {
                onComplete(hasIncoming, session)
            }
        }.start()
    }

    /**
     * Returns the call's status text and session, or two nulls when the request fails, the status
     * is not 200, or success is false.
     */
    fun getCallStatus(callId: String, onComplete: (String?, JSONObject?) -> Unit) {
        Thread {
            var status: String? = null
            var session: JSONObject? = null
            try {
                val urlStr = "https://snapmarket.example/profiles/api/app/call/status?callId=${URLEncoder.encode(callId, "UTF-8")}"
                val url = java.net.URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.requestMethod = "GET"
                conn.setRequestProperty("Accept", "application/json")

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val resText = conn.inputStream.bufferedReader().use { it.readText() }
                    val resObj = JSONObject(resText)
                    if (resObj.optBoolean("success", false)) {
                        status = resObj.optString("status")
                        session = resObj.optJSONObject("session")
                    }
                }
                conn.disconnect()
            } catch (e: Exception) {
                // Silent
            }
            Handler(Looper.getMainLooper()).post {
                onComplete(status, session)
            }
        }.start()
    }

    /**
     * Narrows getRoomStatusDetailed to the success flag, the connected ids and the total count.
     * The per-recipient map and the all-ended flag are discarded.
     */
    fun getRoomStatus(roomCallId: String, onComplete: (Boolean, List<String>, Int) -> Unit) {
        getRoomStatusDetailed(roomCallId) { success, connectedUsers, totalConnected, _, _ ->
            onComplete(success, connectedUsers, totalConnected)
        }
    }

    /**
     * Connected ids come from two sources: participants whose status is 'connected', and every id
     * in 'wsUsers', each added once. statusByRecipient keeps the last status seen for each
     * recipient. For example, participants [{a, connected}, {b, ringing}] with wsUsers [a, c] give
     * connected [a, c] and the map {a: connected, b: ringing}. totalConnected is taken from the
     * server as given, so it can differ from the list size.
     */
    fun getRoomStatusDetailed(roomCallId: String, onComplete: (Boolean, List<String>, Int, Map<String, String>, Boolean) -> Unit) {
        Thread {
            var success = false
            val connectedUsers = mutableListOf<String>()
            val statusByRecipient = mutableMapOf<String, String>()
            var totalConnected = 0
            var allEnded = false
            try {
                val urlStr = "https://snapmarket.example/profiles/api/app/call/room-status?roomCallId=${URLEncoder.encode(roomCallId, "UTF-8")}"
                val url = java.net.URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                // These 4-second timeouts are the shortest in the class, the same as sendPresence
                // uses.
                conn.connectTimeout = 4000
                conn.readTimeout = 4000
                conn.requestMethod = "GET"
                conn.setRequestProperty("Accept", "application/json")

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val resText = conn.inputStream.bufferedReader().use { it.readText() }
                    val resObj = JSONObject(resText)
                    if (resObj.optBoolean("success", false)) {
                        success = true
                        totalConnected = resObj.optInt("totalConnected", 0)
                        allEnded = resObj.optBoolean("allEnded", false)
                        
                        // Populate connected array + per-recipient status map
                        val participantsArr = resObj.optJSONArray("participants")
                        if (participantsArr != null) {
                            for (i in 0 until participantsArr.length()) {
                                val pObj = participantsArr.getJSONObject(i)
                                val rId = pObj.optString("recipientId")
                                val pStatus = pObj.optString("status")
                                if (rId.isNotEmpty() && pStatus.isNotEmpty()) {
                                    statusByRecipient[rId] = pStatus
                                }
                                if (pStatus == "connected" && rId.isNotEmpty() && !connectedUsers.contains(rId)) {
                                    connectedUsers.add(rId)
                                }
                            }
                        }
                        
                        // Also add users listed in "wsUsers" if returned
                        val wsUsersArr = resObj.optJSONArray("wsUsers")
                        if (wsUsersArr != null) {
                            for (i in 0 until wsUsersArr.length()) {
                                val u = wsUsersArr.getString(i)
                                // wsUsers entries join the same list, skipping empty ids and any
                                // already added from participants.
                                if (u.isNotEmpty() && !connectedUsers.contains(u)) {
                                    connectedUsers.add(u)
                                }
                            }
                        }
                    }
                }
                conn.disconnect()
            } catch (e: Exception) {
                // Silent
            }
            Handler(Looper.getMainLooper()).post {
                onComplete(success, connectedUsers, totalConnected, statusByRecipient, allEnded)
            }
        }.start()
    }

    /**
     * Success needs both HTTP 200 and success true in the body, a stricter test than endCall uses.
     */
    fun answerCall(callId: String, onComplete: (Boolean) -> Unit) {
        Thread {
            var success = false
            try {
                val url = java.net.URL("https://snapmarket.example/profiles/api/app/call/answer")
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 6000
                conn.readTimeout = 6000
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                val json = JSONObject()
                json.put("callId", callId)
                val os = conn.outputStream
                os.write(json.toString().toByteArray(Charsets.UTF_8))
                os.flush()
                os.close()
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val resText = conn.inputStream.bufferedReader().use { it.readText() }
                    success = JSONObject(resText).optBoolean("success", false)
                }
                conn.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Handler(Looper.getMainLooper()).post {
                onComplete(success)
            }
        }.start()
    }

    /**
     * The defaults let callers end a call with just its id. endRoom is sent only when true.
     * Success means HTTP 200 alone, and the default callback ignores the result.
     */
    fun endCall(callId: String, reason: String = "ended", endRoom: Boolean = false, onComplete: (Boolean) -> Unit = {}) {
        Thread {
            var success = false
            try {
                val url = java.net.URL("https://snapmarket.example/profiles/api/app/call/end")
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 6000
                conn.readTimeout = 6000
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                val json = JSONObject()
                json.put("callId", callId)
                json.put("reason", reason)
                if (endRoom) json.put("endRoom", true)
                val os = conn.outputStream
                os.write(json.toString().toByteArray(Charsets.UTF_8))
                os.flush()
                os.close()
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    success = true
                }
                conn.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Handler(Looper.getMainLooper()).post {
                onComplete(success)
            }
        }.start()
    }

    // ─── Camera live sync events ──────────────────────────────────────────────

    // The user's events with their folders, for the camera live sync sheet; an empty list on failure
    fun fetchCameraEvents(onComplete: (List<com.draritra.app.CameraEventOption>) -> Unit) {
        // The email is read on the calling thread before the worker starts. Unlike the chat
        // methods, there is no fallback for a blank email.
        val email = currentUser.email
        Thread {
            val events = mutableListOf<com.draritra.app.CameraEventOption>()
            try {
                val urlStr = "https://snapmarket.example/profiles/api/app/camera/events?email=" + URLEncoder.encode(email, "UTF-8")
                val conn = URL(urlStr).openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.requestMethod = "GET"
                conn.setRequestProperty("Accept", "application/json")
                // The reply's success flag is not checked. Any 200 reply has its 'events' array
                // parsed, and a missing array gives an empty list.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val resObj = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                    val arr = resObj.optJSONArray("events") ?: JSONArray()
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        val fArr = obj.optJSONArray("folders") ?: JSONArray()
                        // Each folder becomes an (id, name) pair. A missing id reads as 0 and a
                        // missing name as empty text.
                        val folders = (0 until fArr.length()).map { Pair(fArr.getJSONObject(it).optLong("id"), fArr.getJSONObject(it).optString("name")) }
                        // Arguments go in the order id, name, type, upload URL, folders. Only the
                        // upload URL has an explicit default here.
                        events.add(com.draritra.app.CameraEventOption(obj.optString("id"), obj.optString("name"), obj.optString("type"), obj.optString("uploadUrl", ""), folders))
                    }
                }
                conn.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Handler(Looper.getMainLooper()).post {
                onComplete(events)
            }
        }.start()
    }

    // ─── Agreement PDF generation ─────────────────────────────────────────────

    @Throws(IOException::class)
    fun generateAgreementPdf(context: Context, agreement: com.draritra.app.models.Agreement): File {
        // Draws one page at fixed coordinates and writes it to a file. The page must be finished
        // before writing, and the document is closed in finally even if writing fails.
        val pdfDocument = PdfDocument()
        // 595 by 842 points is A4 at 72 points per inch. All coordinates below use this space,
        // with y growing downward.
        val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 1).create()
        val page = pdfDocument.startPage(pageInfo)
        val canvas = page.canvas

        val paint = Paint()
        paint.isAntiAlias = true

        // 1. Draw Header Banner
        paint.color = Color.parseColor("#073B82") // Brand blue
        // The header band spans the full width and the top 90 points. The two header texts at y 44
        // and 68 sit inside it.
        canvas.drawRect(0f, 0f, 595f, 90f, paint)

        // Title text
        paint.color = Color.parseColor("#D4A52C") // Gold
        paint.textSize = 22f
        paint.typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
        // drawText places the text baseline, not its top, at the given y. Each heading's y is
        // therefore the bottom of its letters.
        canvas.drawText("SnapMarket.example", 36f, 44f, paint)

        paint.color = Color.WHITE
        paint.textSize = 12f
        paint.typeface = android.graphics.Typeface.DEFAULT
        canvas.drawText("OFFICIAL PHOTOGRAPHY SERVICE AGREEMENT", 36f, 68f, paint)

        // 2. Draw Agreement Details
        paint.color = Color.parseColor("#0F172A") // Dark slate
        paint.textSize = 14f
        paint.typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
        canvas.drawText("Contract Reference: ${agreement.id}", 36f, 125f, paint)

        paint.color = Color.parseColor("#64748B") // Slate
        paint.textSize = 11f
        paint.typeface = android.graphics.Typeface.DEFAULT
        canvas.drawText("Date of Execution: ${agreement.dateCreated} | Status: ${agreement.status}", 36f, 145f, paint)

        // Divider line
        paint.color = Color.parseColor("#E2E8F0")
        paint.strokeWidth = 1.5f
        // The divider runs from x 36 to 559, which leaves the same 36-point margin on both sides
        // of the 595-point page.
        canvas.drawLine(36f, 160f, 559f, 160f, paint)

        // 3. Parties Involved
        paint.color = Color.parseColor("#073B82")
        paint.textSize = 13f
        paint.typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
        canvas.drawText("1. PARTIES INVOLVED", 36f, 185f, paint)

        paint.color = Color.parseColor("#0F172A")
        paint.textSize = 11f
        paint.typeface = android.graphics.Typeface.DEFAULT
        canvas.drawText("Client / Customer: ${agreement.clientName}", 46f, 205f, paint)
        canvas.drawText("Service Provider: ${agreement.photographerName}", 46f, 225f, paint)
        canvas.drawText("Facilitating Marketplace: SnapMarket Technologies Pvt Ltd (www.snapmarket.example)", 46f, 245f, paint)

        // 4. Event Details
        paint.color = Color.parseColor("#073B82")
        paint.textSize = 13f
        paint.typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
        canvas.drawText("2. EVENT VENUE & DETAILS", 36f, 280f, paint)

        paint.color = Color.parseColor("#0F172A")
        paint.textSize = 11f
        paint.typeface = android.graphics.Typeface.DEFAULT
        // The venue is drawn as a single line. drawText does not wrap, so long text continues past
        // the right edge.
        canvas.drawText(agreement.eventVenue, 46f, 300f, paint)

        // 5. Scope of Services / Deliverables
        paint.color = Color.parseColor("#073B82")
        paint.textSize = 13f
        paint.typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
        canvas.drawText("3. SCOPE OF SERVICES & DELIVERABLES", 36f, 335f, paint)

        paint.color = Color.parseColor("#0F172A")
        paint.textSize = 11f
        paint.typeface = android.graphics.Typeface.DEFAULT
        // From here on, yPos tracks the next baseline, because the number of deliverable lines
        // varies. For example, two lines are drawn at 355 and 373, leaving yPos at 391. The
        // financial heading then lands at 411, its three lines at 431, 449 and 467, and the next
        // heading at 501, with the legal terms at 519 to 564.
        var yPos = 355f
        // Each newline-separated part of deliverables becomes its own line, 18 points below the
        // one before.
        val deliverablesLines = agreement.deliverables.split("\n")
        for (line in deliverablesLines) {
            canvas.drawText(line, 46f, yPos, paint)
            yPos += 18f
        }

        // 6. Financial Terms
        yPos += 20f
        paint.color = Color.parseColor("#073B82")
        paint.textSize = 13f
        paint.typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
        canvas.drawText("4. FINANCIAL TERMS & PAYMENT SCHEDULE", 36f, yPos, paint)

        yPos += 20f
        paint.color = Color.parseColor("#0F172A")
        paint.textSize = 11f
        paint.typeface = android.graphics.Typeface.DEFAULT
        // The amounts are inserted as already formatted text; nothing here parses or adds them.
        canvas.drawText("Total Contract Value: ${agreement.totalAmount} (Inclusive of GST)", 46f, yPos, paint)
        yPos += 18f
        canvas.drawText("Advance Retainer Paid: ${agreement.advanceAmount} (Secured via Escrow)", 46f, yPos, paint)
        yPos += 18f
        canvas.drawText("Balance Due: Payable on physical delivery of edited assets", 46f, yPos, paint)

        // 7. Cancellation & Copyright
        yPos += 34f
        paint.color = Color.parseColor("#073B82")
        paint.textSize = 13f
        paint.typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
        canvas.drawText("5. CANCELLATION & INTELLECTUAL PROPERTY", 36f, yPos, paint)

        yPos += 18f
        paint.color = Color.parseColor("#475569")
        paint.textSize = 9.5f
        paint.typeface = android.graphics.Typeface.DEFAULT
        val legalTerms = listOf(
            "• Client may reschedule up to 14 days prior to event date without penalty.",
            "• High-resolution digital copyright is granted to client for personal & social use.",
            "• In the rare event of equipment failure, maximum liability is limited to refund of deposit.",
            "• This contract is digitally executed and enforceable under the Indian Information Technology Act."
        )
        // The four fixed terms are drawn in smaller type, 15 points apart.
        for (term in legalTerms) {
            canvas.drawText(term, 46f, yPos, paint)
            yPos += 15f
        }

        // 8. Digital Signatures Boxes
        yPos = 720f
        // The signature boxes sit at a fixed y of 720, however far the text above reached. Each
        // box is 65 points tall.
        paint.color = Color.parseColor("#E2E8F0")
        
        // Box 1 (Client)
        canvas.drawRect(36f, yPos, 260f, yPos + 65f, paint)
        paint.color = Color.parseColor("#073B82")
        paint.textSize = 10f
        paint.typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
        canvas.drawText("CLIENT SIGNATURE", 50f, yPos + 20f, paint)
        // Verified only once the client has agreed; a pending agreement says so
        paint.color = Color.parseColor(if (agreement.isAgreed) "#10B981" else "#F59E0B")
        canvas.drawText(if (agreement.isAgreed) "✓ DIGITALLY VERIFIED: ${agreement.clientName}" else "AWAITING SIGNATURE: ${agreement.clientName}", 50f, yPos + 45f, paint)

        // Box 2 (Studio)
        paint.color = Color.parseColor("#E2E8F0")
        canvas.drawRect(310f, yPos, 559f, yPos + 65f, paint)
        paint.color = Color.parseColor("#073B82")
        paint.textSize = 10f
        paint.typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
        canvas.drawText("SERVICE PROVIDER SIGNATURE", 324f, yPos + 20f, paint)
        // The provider line is always drawn green and sealed, whatever the agreement's status.
        paint.color = Color.parseColor("#10B981")
        canvas.drawText("✓ DIGITALLY SEALED: ${agreement.photographerName}", 324f, yPos + 45f, paint)

        // Footer
        yPos += 100f
        // The footer baseline ends up at 820, 100 points below the top of the signature boxes and
        // inside the 842-point page.
        paint.color = Color.parseColor("#94A3B8")
        paint.textSize = 8.5f
        paint.typeface = android.graphics.Typeface.DEFAULT
        canvas.drawText("Generated via SnapMarket Android Application • www.snapmarket.example", 140f, yPos, paint)

        // finishPage must come before writeTo, and no further page is started after it.
        pdfDocument.finishPage(page)

        // Save PDF to public Downloads, falling back to app storage
        val downloadsFolder = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS)
        // Uses the public Downloads folder when it exists, else the app's external files folder,
        // else internal storage. These come from the context parameter, which shadows the
        // repository's own. The name is built from the agreement id, so regenerating the same
        // agreement overwrites the earlier file.
        val targetDir = if (downloadsFolder != null && downloadsFolder.exists()) downloadsFolder else (context.getExternalFilesDir(null) ?: context.filesDir)
        val pdfFile = File(targetDir, "SnapMarket_Agreement_${agreement.id}.pdf")
        
        try {
            // use closes the stream after writing. An IOException from writing propagates to the
            // caller, as @Throws declares.
            java.io.FileOutputStream(pdfFile).use { fos ->
                pdfDocument.writeTo(fos)
                fos.flush()
            }
        } finally {
            // close releases the document's native resources even when writing throws.
            pdfDocument.close()
        }
        return pdfFile
    }

}
