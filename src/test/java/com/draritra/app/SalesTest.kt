/*
 * Runs MainActivity's sale tab under Robolectric: creating quotations, agreements and quick bills,
 * plus the repository's date, currency and due-amount rules. openSale logs in with a fresh email,
 * switches to the sale tab, and waits until the loading spinner is gone, so the first list fetch
 * has finished before any form opens. Forms are dialogs filled through type and click on the
 * latest dialog. Saved items are checked as cards in the sale container and, through served(), as
 * the records the server lists for that email. Amounts are shown in rupees with grouping and two
 * decimals.
 */
package com.draritra.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import com.draritra.app.data.DataRepository
import com.draritra.app.models.User
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SalesTest {
    private val repo get() = DataRepository.getInstance(RuntimeEnvironment.getApplication())

    // The repository is one instance for the whole run: leave it logged out, as the next test expects.
    @After
    fun logOut() = repo.logout()


    // Logs in the way AuthActivity does, opens MainActivity and its sale tab once the first fetch is done.
    private fun openSale(email: String): MainActivity {
        // A new id and email for each test keep server records apart between tests and between
        // runs.
        repo.currentUser = User(id = "usr_${System.nanoTime()}", name = "Seller", email = email, phone = "+91 98765 43210", userType = "Photographer")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Setting selectedItemId fires the same listener as a tap on the sale tab.
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_sale
        // The spinner hides once the first fetch returns. Opening a form before that could let the
        // initial listing overwrite the new card.
        waitFor { main.findViewById<View>(R.id.pbSaleLoading).visibility == View.GONE }
        return main
    }

    /**
     * Both helpers act on the newest dialog, so they must run after the click that opens the form.
     */
    private fun type(id: Int, text: String) = (ShadowDialog.getLatestDialog().findViewById<EditText>(id)).setText(text)
    private fun click(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
    /**
     * Cards are the container's direct children, in the order they are shown.
     */
    private fun cards(main: MainActivity) = main.findViewById<LinearLayout>(R.id.layoutSaleCardsContainer).let { c -> (0 until c.childCount).map { c.getChildAt(it) } }
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * Returns the server's sales book for the email, which holds quotations and agreements arrays.
     */
    private fun served(email: String) = JSONObject(URL("https://snapmarket.example/profiles/api/app/sales?email=" + URLEncoder.encode(email, "UTF-8")).readText())

    @Test
    fun quotationCreatedThenListedFromServer() {
        val main = openSale("quote${System.nanoTime()}@studio.example")
        main.findViewById<View>(R.id.cardCreateFullQuote).performClick()
        type(R.id.etQuoteCreateClientName, "Priya Das")
        type(R.id.etQuoteCreatePackage, "Wedding Gold")
        type(R.id.etQuoteCreatePrice, "45000")
        type(R.id.etQuoteCreateDate, "2026-12-20")
        click(R.id.btnSubmitCreateQuotation)

        // The wait holds only once exactly one card shows a number beginning "DI-", the numbered
        // form of the card listed after the save.
        waitFor { cards(main).size == 1 && text(cards(main)[0], R.id.tvQuoteNo).startsWith("DI-") }
        val card = cards(main)[0]
        assertEquals("Priya Das", text(card, R.id.tvQuoteClientName))
        assertEquals("Wedding Gold", text(card, R.id.tvQuotePackage))
        // The typed ISO date is shown as day, short month and year.
        assertEquals("20 Dec 2026", text(card, R.id.tvQuoteDate))
        // 45000 is shown as ₹45,000.00.
        assertEquals("₹45,000.00", text(card, R.id.tvQuotePrice))
        // The empty-state view is hidden once any card exists.
        assertEquals(View.GONE, main.findViewById<View>(R.id.layoutSaleEmpty).visibility)
    }

    @Test
    fun agreementCreatedListedAndItsPdfWritten() {
        val email = "agr${System.nanoTime()}@studio.example"
        val main = openSale(email)
        main.findViewById<View>(R.id.cardCreateAgreement).performClick()
        type(R.id.etAgreementClientName, "Nisha Paul")
        type(R.id.etAgreementEventVenue, "Grand Heritage Banquet")
        type(R.id.etAgreementTotalAmount, "60000")
        type(R.id.etAgreementAdvance, "20000")
        ShadowDialog.getLatestDialog().findViewById<CheckBox>(R.id.cbDeliverableDrone).isChecked = true
        // The due preview updates while typing, before any save: 60000 total minus 20000 advance
        // gives ₹40,000.00.
        assertEquals("₹40,000.00", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvAgreementDuePreview).text.toString())
        click(R.id.btnCreateAgreement)

        waitFor { cards(main).size == 1 && text(cards(main)[0], R.id.tvAgrClientName) == "Nisha Paul" }
        val card = cards(main)[0]
        assertEquals("Due: ₹40,000.00", text(card, R.id.tvAgrDue))
        assertEquals("Grand Heritage Banquet", text(card, R.id.tvAgrVenue))
        // The ticked drone box is sent as a bulleted deliverables line on the agreement record.
        assertEquals("• Drone Coverage", served(email).getJSONArray("agreements").getJSONObject(0).getString("deliverables"))

        // FileProvider's roots cached from an earlier test's temporary folders are dropped.
        freshFileProviderRoots()
        // The PDF button starts a chooser. Its EXTRA_INTENT holds the view intent with the PDF
        // type and a content URI, read back here through the ContentResolver.
        card.findViewById<View>(R.id.btnAgrPdf).performClick()
        val chooser = shadowOf(main).nextStartedActivity
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", view.type)
        // Left open: closing a provider stream needs java.io opened to Robolectric (--add-opens).
        val pdf = String(main.contentResolver.openInputStream(view.data!!)!!.readBytes())
        // Every PDF file begins with the %PDF header.
        assertTrue(pdf.startsWith("%PDF"))
        assertTrue(pdf.contains("Client / Customer: Nisha Paul"))
        assertTrue(pdf.contains("Grand Heritage Banquet"))
        // Not yet agreed by the client: the signature box says so, and claims no verification
        assertTrue(pdf.contains("AWAITING SIGNATURE: Nisha Paul") && !pdf.contains("DIGITALLY VERIFIED"))
    }

    @Test
    fun quickBillDueFollowsTypedAmounts() {
        val main = openSale("bill${System.nanoTime()}@studio.example")
        main.findViewById<View>(R.id.cardQuickBilling).performClick()
        val due = { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvBillDue).text.toString() }
        type(R.id.etBillTotal, "50000")
        // With no advance typed the due equals the total, 50000.
        assertEquals("₹50,000.00", due())
        type(R.id.etBillAdvance, "15000")
        // 50000 minus 15000 gives ₹35,000.00.
        assertEquals("₹35,000.00", due())
    }

    @Test
    fun saleFormatsAndDueRules() {
        // A plain date, a date with a time, and an ISO timestamp all reduce to the same day.
        assertEquals("20 Dec 2026", repo.formatSaleDate("2026-12-20"))
        assertEquals("20 Dec 2026", repo.formatSaleDate("2026-12-20 18:30:00"))
        assertEquals("20 Dec 2026", repo.formatSaleDate("2026-12-20T18:30:00.000Z"))
        // An empty string and the literal text "null" both become "Recent".
        assertEquals("Recent", repo.formatSaleDate(""))
        assertEquals("Recent", repo.formatSaleDate("null"))
        // Text that cannot be parsed as a date is returned unchanged.
        assertEquals("next month", repo.formatSaleDate("next month"))

        assertEquals("₹45,000.00", repo.formatSaleCurrency("45000"))
        // The ₹ sign, spaces and commas are stripped before parsing, so "₹ 45,000" reads as 45000.
        assertEquals("₹45,000.00", repo.formatSaleCurrency("₹ 45,000"))
        // Empty input gets its own short form without decimals, while text that is not a number
        // formats as zero with decimals.
        assertEquals("₹ 0", repo.formatSaleCurrency(""))
        assertEquals("₹0.00", repo.formatSaleCurrency("abc"))

        // Text that is not a number counts as nothing in the due amount.
        val ctx = RuntimeEnvironment.getApplication()
        val total = EditText(ctx).apply { setText("1000") }
        val advance = EditText(ctx).apply { setText("some") }
        val due = TextView(ctx)
        // updateDue reads both fields and writes total minus advance. Here the advance "some"
        // counts as 0, so 1000 - 0 = 1000.
        MainActivity.updateDue(total, advance, due)
        assertEquals("₹1,000.00", due.text.toString())
        total.setText("")
        advance.setText("250")
        MainActivity.updateDue(total, advance, due)
        // An empty total counts as 0: 0 - 250 gives -₹250.00, so a negative due is shown as it is,
        // not raised to zero.
        assertEquals("-₹250.00", due.text.toString())
    }

    @Test
    fun emptyFieldsRefusedAndServerFailureShown() {
        val email = "refuse${System.nanoTime()}@studio.example"
        val main = openSale(email)
        main.findViewById<View>(R.id.cardCreateFullQuote).performClick()
        type(R.id.etQuoteCreatePrice, "1000")
        type(R.id.etQuoteCreateDate, "2026-12-20")
        // With no client name the form is refused at once with a toast, before anything is sent.
        click(R.id.btnSubmitCreateQuotation)
        assertEquals("Please enter the client name, price and date", ShadowToast.getTextOfLatestToast())

        type(R.id.etQuoteCreateClientName, "Asha")
        type(R.id.etQuoteCreatePrice, "a lot")
        click(R.id.btnSubmitCreateQuotation)
        // A non-numeric price passes the empty check. Its message appears only after the looper
        // has run, so waitFor is needed here.
        waitFor { ShadowToast.getTextOfLatestToast() == "Total price must be a number" }

        main.findViewById<View>(R.id.cardCreateAgreement).performClick()
        type(R.id.etAgreementClientName, "Asha")
        click(R.id.btnCreateAgreement)
        // Without a total amount the agreement is refused with a toast.
        assertEquals("Please enter the client name and total amount", ShadowToast.getTextOfLatestToast())

        val book = served(email)
        // The server lists no quotations and no agreements for this email, so neither the refused
        // forms nor the failed save were stored.
        assertEquals(0, book.getJSONArray("quotations").length())
        assertEquals(0, book.getJSONArray("agreements").length())
    }
}
