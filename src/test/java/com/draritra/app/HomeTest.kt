/*
 * Runs MainActivity's home and profile tabs under Robolectric, against the shared DataRepository
 * and a live HTTP API reached through the api base. Each UI test logs in with a fresh
 * nanoTime-based email, so records the server keeps from earlier runs cannot match, and then
 * builds the activity. Results that arrive asynchronously are awaited with waitFor, which runs the
 * main looper. RecyclerView rows are reached through item(), which forces a layout first. The last
 * test calls the repository's filters, comparators and favourite toggle directly, without any
 * activity.
 */
package com.draritra.app

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.draritra.app.adapters.PhotographerGridAdapter
import com.draritra.app.adapters.PhotographerRowAdapter
import com.draritra.app.data.DataRepository
import com.draritra.app.models.User
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Endpoints are built by appending a path to this base, so it must end with a slash.
     */
    private val api = "https://snapmarket.example/profiles/api/app/"
    /**
     * A getter, so each use calls DataRepository.getInstance again with the current Robolectric
     * application instead of holding one captured object.
     */
    private val repo get() = DataRepository.getInstance(RuntimeEnvironment.getApplication())

    // The repository is one instance for the whole run: leave it logged out, as the next test expects.
    @After
    fun logOut() = repo.logout()


    // Logs in the way AuthActivity does, then opens MainActivity.
    private fun openMain(email: String): MainActivity {
        // Setting currentUser directly skips the login screen. The local name stays "Tester", so a
        // different name shown later can only have come from the server.
        repo.currentUser = User(id = "usr_${System.nanoTime()}", name = "Tester", email = email, phone = "+91 98765 43210", userType = "Photographer")
        // setup() drives create, start and resume, so the views exist and the first fetches have
        // been started before the test reads anything.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Without a frame pass the RecyclerView has no laid-out children, so it is measured and laid
     * out at 1080x1920 first. A position that does not fit on that screen has no holder, and the
     * !! then fails the test.
     */
    private fun RecyclerView.item(pos: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /**
     * Looks up the view on whichever dialog was shown most recently, so call it only after the
     * click that opens the wanted dialog.
     */
    private fun dialogView(id: Int): View = ShadowDialog.getLatestDialog().findViewById(id)

    @Test
    fun profileShowsServerCopySavesEditsAndLogsOut() {
        val email = "mina${System.nanoTime()}@studio.example"
        // Seeds the profile on the server before the activity opens, so the tab has to show the
        // served copy rather than the local User fields.
        val c = URL(api + "profile/update").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write("""{"email":"$email","name":"Mina Roy","studioName":"Mina Frames","location":"Siliguri"}""".toByteArray()) }
        // Stops here if the seed was refused, instead of letting the later waitFor time out.
        assertEquals(200, c.responseCode)

        val main = openMain(email)
        // The studio name works as the signal that the profile fetch has landed. Name and city
        // come from the same response, so they are asserted without waiting again.
        waitFor { main.findViewById<TextView>(R.id.tvProfileStudio).text.toString() == "Mina Frames" }
        assertEquals("Mina Roy", main.findViewById<TextView>(R.id.tvProfileName).text.toString())
        assertEquals("Siliguri", main.findViewById<TextView>(R.id.tvProfileCity).text.toString())

        // The edit dialog opens with the current values. Only the city is changed, so the save
        // sends the other fields as they were.
        main.findViewById<View>(R.id.btnEditProfile).performClick()
        (dialogView(R.id.etEditProfileCity) as EditText).setText("Darjeeling")
        dialogView(R.id.btnSaveProfile).performClick()
        waitFor { main.findViewById<TextView>(R.id.tvProfileCity).text.toString() == "Darjeeling" }
        assertEquals("Profile updated", ShadowToast.getTextOfLatestToast())
        // Reads the profile back with a GET, URL-encoding the email because of its @, to show that
        // the edit reached the server and not only the screen.
        val served = JSONObject(URL(api + "profile?email=" + URLEncoder.encode(email, "UTF-8")).readText())
        assertEquals("Darjeeling", served.getJSONObject("user").getString("location"))

        // Logout clears the repository login. nextStartedActivity then returns the intent that
        // MainActivity launched.
        main.findViewById<View>(R.id.btnProfileLogout).performClick()
        assertFalse(repo.isLoggedIn())
        assertEquals(AuthActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun browseFillsFeaturedAndGridWithServedPhotographersAndPictures() {
        val main = openMain("browse${System.nanoTime()}@studio.example")
        val featured = main.findViewById<RecyclerView>(R.id.rvHomeFeaturedPhotographers)
        val list = main.findViewById<RecyclerView>(R.id.rvPhotographersList)
        // Eight items show that the served list replaced the built-in one, which has a different
        // count.
        waitFor { featured.adapter!!.itemCount == 8 } // the stand-in serves p1..p8, the built-in list has 6
        // With an empty search the list uses the grid adapter. Typed text switches it to the row
        // adapter, as the search test shows.
        assertTrue(list.adapter is PhotographerGridAdapter)
        assertEquals(8, list.adapter!!.itemCount)

        val card = featured.item(0)
        assertEquals("Rohit Studio & Films", card.findViewById<TextView>(R.id.tvFeaturedName).text.toString())
        val photo = card.findViewById<ImageView>(R.id.ivFeaturedImg)
        // The stand-in's cover picture is 64x64; the bundled fallback is 96x96.
        waitFor { ((photo.drawable as? BitmapDrawable)?.bitmap?.width ?: 0) == 64 }
    }

    @Test
    fun searchTextCategoryAndSortChoiceShapeTheList() {
        val main = openMain("search${System.nanoTime()}@studio.example")
        val list = main.findViewById<RecyclerView>(R.id.rvPhotographersList)
        waitFor { list.adapter!!.itemCount == 8 }

        main.findViewById<EditText>(R.id.etHomeSearch).setText("Kolkata")
        assertTrue(list.adapter is PhotographerRowAdapter)
        // Three of the eight served photographers match the text.
        assertEquals(3, list.adapter!!.itemCount)

        main.findViewById<LinearLayout>(R.id.layoutFilterChips).findViewWithTag<View>("wedding").performClick()
        // The category chip narrows the text-filtered list from 3 to 2, so text and category are
        // applied together.
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("Rohit Studio", list.item(0).findViewById<TextView>(R.id.tvRowName).text.toString())

        main.findViewById<View>(R.id.btnHomeFilter).performClick()
        // Item 2 is chosen by its position in the sort dialog, so reordering the dialog's entries
        // changes which sort this test applies.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2) // lowest starting price
        assertEquals("LensCraft", list.item(0).findViewById<TextView>(R.id.tvRowName).text.toString())
        // Rows show the served picture too (64x64), not the bundled placeholder
        waitFor { ((list.item(0).findViewById<ImageView>(R.id.ivRowPhotographer).drawable as? BitmapDrawable)?.bitmap?.width ?: 0) == 64 }
    }

    @Test
    fun cardCallbacksFavouriteViewProfileRequestQuoteAndChat() {
        val main = openMain("fav${System.nanoTime()}@studio.example")
        val list = main.findViewById<RecyclerView>(R.id.rvPhotographersList)
        waitFor { list.adapter!!.itemCount == 8 }
        // The same photographer object the adapter shows, so a favourite toggle can be seen on it
        // directly.
        val rohit = repo.getAllPhotographers().first { it.id == "p1" }
        val wasFavourite = rohit.isFavorite

        list.item(0).findViewById<View>(R.id.btnGridFavorite).performClick()
        assertEquals(!wasFavourite, rohit.isFavorite)
        val heart = list.item(0).findViewById<ImageView>(R.id.btnGridFavorite).drawable
        // The heart icon is rebuilt from the new state: the filled heart after favouriting, the
        // outline after unfavouriting.
        assertEquals(if (wasFavourite) R.drawable.ic_heart else R.drawable.ic_heart_filled, shadowOf(heart).createdFromResId)
        // Toggles back, so the shared repository leaves this test in the state it had before.
        repo.toggleFavorite("p1")

        list.item(0).performClick()
        assertEquals("Rohit Studio & Films", (dialogView(R.id.tvDetailName) as TextView).text.toString())
        dialogView(R.id.btnDetailRequestQuote).performClick()
        // Counted first, so the refused send below can be shown to add nothing.
        val before = repo.quotations.size
        (dialogView(R.id.etQuoteLocation) as EditText).setText("Park Street, Kolkata")
        dialogView(R.id.btnSendQuoteRequest).performClick()
        // Only the location is filled in, so the send is refused with a toast and nothing is
        // stored.
        assertEquals("Please enter the event date and location", ShadowToast.getTextOfLatestToast())
        assertEquals(before, repo.quotations.size)
        (dialogView(R.id.etQuoteDate) as EditText).setText("2026-12-20")
        dialogView(R.id.btnSendQuoteRequest).performClick()
        // The new quotation sits at index 0, so the newest comes first. The client name is the
        // logged-in user's and the event type is Wedding.
        val kept = repo.quotations[0]
        assertEquals(listOf("Rohit Studio", "2026-12-20", "Park Street, Kolkata", "Wedding", "Tester"),
            listOf(kept.photographerName, kept.eventDate, kept.location, kept.eventType, kept.clientName))

        list.item(0).performClick()
        // Start chat closes the detail and switches MainActivity from the home tab to the chat
        // tab.
        dialogView(R.id.btnDetailStartChat).performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tabChat).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.tabHome).visibility)
    }

    @Test
    fun filterSortAndFavouriteRules() {
        val all = repo.getAllPhotographers()
        // An empty or blank query and no category (or "all") keep everyone.
        assertEquals(all, repo.filterPhotographers(null, ""))
        assertEquals(all, repo.filterPhotographers("all", "  "))
        // Category matches the slug or the specialties; text matches name, location or specialties.
        assertEquals(listOf("p3"), repo.filterPhotographers("event", "howrah").map { it.id })
        assertTrue(repo.filterPhotographers("wedding", null).all { it.categorySlug == "wedding" || it.specialties.contains("wedding", true) })
        assertEquals(listOf("p2"), repo.filterPhotographers(null, "lenscraft").map { it.id })
        assertTrue(repo.filterPhotographers(null, "no such studio").isEmpty())

        val byRating = all.sortedWith(PhotographerRatingDescending())
        // zipWithNext compares each adjacent pair, so every step of the order is checked and not
        // only the ends.
        assertTrue(byRating.zipWithNext().all { (a, b) -> a.rating >= b.rating })
        val byReviews = all.sortedWith(PhotographerReviewCountDescending())
        assertTrue(byReviews.zipWithNext().all { (a, b) -> a.reviewCount >= b.reviewCount })
        val byPrice = all.sortedWith(PhotographerStartingPriceAscending())
        assertTrue(byPrice.zipWithNext().all { (a, b) -> a.startingPrice <= b.startingPrice })
        assertEquals("p5", byRating.first().id)

        val p2 = all.first { it.id == "p2" }
        val was = p2.isFavorite
        // toggleFavorite returns the new state. Two calls bring back the original value, both in
        // the return and on the shared object.
        assertEquals(!was, repo.toggleFavorite("p2"))
        assertEquals(was, repo.toggleFavorite("p2"))
        assertEquals(was, p2.isFavorite)
        // An unknown id returns false.
        assertFalse(repo.toggleFavorite("nobody"))
    }
}
