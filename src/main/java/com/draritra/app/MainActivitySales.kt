package com.draritra.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import com.draritra.app.data.DataRepository
import com.draritra.app.models.Agreement
import com.draritra.app.models.Quotation
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ─── Sale tab: quotations and agreements lists ───

fun MainActivity.setupSaleTab() {
    findViewById<View>(R.id.btnSaleTabQuotations).setOnClickListener {
        saleShowingAgreements = false
        renderSaleCards()
    }
    findViewById<View>(R.id.btnSaleTabAgreements).setOnClickListener {
        saleShowingAgreements = true
        renderSaleCards()
    }
    findViewById<View>(R.id.btnRefreshSale).setOnClickListener { loadSales() }
    findViewById<View>(R.id.cardQuickBilling).setOnClickListener { showQuickBillingDialog() }
    findViewById<View>(R.id.cardCreateFullQuote).setOnClickListener { showQuotationCreatorDialog() }
    findViewById<View>(R.id.cardCreateAgreement).setOnClickListener { showAgreementCreatorDialog() }
    loadSales()
}

fun MainActivity.loadSales() {
    val pbLoading = findViewById<View>(R.id.pbSaleLoading)
    pbLoading.visibility = View.VISIBLE
    repository.fetchLiveSales { _, _ ->
        pbLoading.visibility = View.GONE
        renderSaleCards()
    }
}

fun MainActivity.renderSaleCards() {
    val container = findViewById<LinearLayout>(R.id.layoutSaleCardsContainer)
    container.removeAllViews()
    val inflater = LayoutInflater.from(this)

    for ((id, active) in listOf(R.id.btnSaleTabQuotations to !saleShowingAgreements, R.id.btnSaleTabAgreements to saleShowingAgreements)) {
        findViewById<MaterialButton>(id).backgroundTintList =
            ColorStateList.valueOf(getColor(if (active) R.color.primary else R.color.text_muted))
    }

    if (saleShowingAgreements) {
        for (agreement in repository.agreements) {
            val card = inflater.inflate(R.layout.item_sale_agreement, container, false)
            card.findViewById<TextView>(R.id.tvAgrAvatar).text = agreement.clientName.take(1).uppercase()
            card.findViewById<TextView>(R.id.tvAgrClientName).text = agreement.clientName
            card.findViewById<TextView>(R.id.tvAgrStatus).text = agreement.status
            card.findViewById<TextView>(R.id.tvAgrVenue).text = agreement.eventVenue
            card.findViewById<TextView>(R.id.tvAgrDate).text = agreement.billingDate.ifEmpty { agreement.dateCreated }
            card.findViewById<TextView>(R.id.tvAgrClientMobile).text = agreement.clientMobile
            card.findViewById<TextView>(R.id.tvAgrTotal).text = "Total: ${agreement.totalAmount}"
            card.findViewById<TextView>(R.id.tvAgrAdvance).text = "Advance: ${agreement.advanceAmount}"
            card.findViewById<TextView>(R.id.tvAgrDue).text = "Due: ${agreement.dueAmount}"
            card.findViewById<View>(R.id.btnAgrPdf).setOnClickListener { openAgreementPdf(agreement) }
            container.addView(card)
        }
    } else {
        for (quote in repository.quotations) {
            val card = inflater.inflate(R.layout.item_sale_quotation, container, false)
            card.findViewById<TextView>(R.id.tvQuoteAvatar).text = quote.clientName.take(1).uppercase()
            card.findViewById<TextView>(R.id.tvQuoteClientName).text = quote.clientName
            card.findViewById<TextView>(R.id.tvQuoteStatus).text = quote.status
            card.findViewById<TextView>(R.id.tvQuoteNo).text = quote.quotationNo.ifEmpty { quote.id }
            card.findViewById<TextView>(R.id.tvQuotePackage).text = quote.eventType
            card.findViewById<TextView>(R.id.tvQuoteDate).text = quote.eventDate
            card.findViewById<TextView>(R.id.tvQuoteLocation).text = quote.location
            card.findViewById<TextView>(R.id.tvQuoteClientPhone).text = quote.clientPhone
            card.findViewById<TextView>(R.id.tvQuotePrice).text = quote.budget
            container.addView(card)
        }
    }

    findViewById<View>(R.id.layoutSaleEmpty).visibility = if (container.childCount == 0) View.VISIBLE else View.GONE
}

// ─── New quotation ───

fun MainActivity.showQuotationCreatorDialog() {
    val dialog = BottomSheetDialog(this)
    val view = LayoutInflater.from(this).inflate(R.layout.dialog_quotation_creator, null)
    val field = { id: Int -> view.findViewById<EditText>(id).text.toString().trim() }
    val btnSubmit = view.findViewById<MaterialButton>(R.id.btnSubmitCreateQuotation)

    btnSubmit.setOnClickListener {
        val clientName = field(R.id.etQuoteCreateClientName)
        val price = field(R.id.etQuoteCreatePrice)
        val date = field(R.id.etQuoteCreateDate)
        if (clientName.isEmpty() || price.isEmpty() || date.isEmpty()) {
            Toast.makeText(this, "Please enter the client name, price and date", Toast.LENGTH_SHORT).show()
            return@setOnClickListener
        }
        val phone = field(R.id.etQuoteCreateClientPhone)
        val email = field(R.id.etQuoteCreateClientEmail)
        val location = field(R.id.etQuoteCreateLocation)
        val packageName = field(R.id.etQuoteCreatePackage)
        val details = field(R.id.etQuoteCreateDetails)

        btnSubmit.isEnabled = false
        repository.createLiveQuotation(clientName, phone, email, location, packageName, price, date, details) { success, error ->
            btnSubmit.isEnabled = true
            if (!success) {
                Toast.makeText(this, error ?: "Failed to create quotation", Toast.LENGTH_LONG).show()
                return@createLiveQuotation
            }
            val user = repository.currentUser
            repository.addQuotation(
                Quotation(
                    id = "Q-${System.currentTimeMillis()}",
                    clientName = clientName,
                    photographerName = user.studioName.ifEmpty { user.name },
                    eventType = packageName.ifEmpty { "Wedding & Event Shoot" },
                    eventDate = repository.formatSaleDate(date),
                    location = location,
                    details = details,
                    budget = repository.formatSaleCurrency(price),
                    dateCreated = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date()),
                    clientPhone = phone,
                    clientEmail = email,
                    packageName = packageName,
                    totalPrice = repository.formatSaleCurrency(price)
                )
            )
            dialog.dismiss()
            Toast.makeText(this, "Quotation created", Toast.LENGTH_SHORT).show()
            saleShowingAgreements = false
            loadSales()
        }
    }

    dialog.setContentView(view)
    dialog.show()
}

// ─── New agreement ───

private val DELIVERABLE_CHECKS = listOf(
    R.id.cbDeliverableCandid, R.id.cbDeliverableTrad, R.id.cbDeliverableCinema, R.id.cbDeliverableDrone, R.id.cbDeliverableAlbum
)

fun MainActivity.showAgreementCreatorDialog() {
    val dialog = BottomSheetDialog(this)
    val view = LayoutInflater.from(this).inflate(R.layout.dialog_agreement_creator, null)
    val field = { id: Int -> view.findViewById<EditText>(id).text.toString().trim() }
    val etTotal = view.findViewById<EditText>(R.id.etAgreementTotalAmount)
    val etAdvance = view.findViewById<EditText>(R.id.etAgreementAdvance)
    val tvDuePreview = view.findViewById<TextView>(R.id.tvAgreementDuePreview)
    val btnCreate = view.findViewById<MaterialButton>(R.id.btnCreateAgreement)

    val watcher = QuickBillingTextWatcher(etTotal, etAdvance, tvDuePreview)
    etTotal.addTextChangedListener(watcher)
    etAdvance.addTextChangedListener(watcher)
    MainActivity.updateDue(etTotal, etAdvance, tvDuePreview)

    // The agreement as the form stands; deliverables are one "• " line each, as the PDF draws them.
    val formAgreement = {
        val user = repository.currentUser
        val deliverables = DELIVERABLE_CHECKS.map { view.findViewById<CheckBox>(it) }.filter { it.isChecked }.map { it.text.toString() } +
            field(R.id.etAgreementDeliverables).lines().map { it.trim() }.filter { it.isNotEmpty() }
        val billingDate = repository.formatSaleDate(field(R.id.etAgreementBillingDate))
        Agreement(
            id = "AGR-${System.currentTimeMillis()}",
            clientName = field(R.id.etAgreementClientName),
            photographerName = user.studioName.ifEmpty { user.name },
            eventVenue = field(R.id.etAgreementEventVenue),
            deliverables = deliverables.joinToString("\n") { "• $it" },
            totalAmount = repository.formatSaleCurrency(field(R.id.etAgreementTotalAmount)),
            advanceAmount = repository.formatSaleCurrency(field(R.id.etAgreementAdvance)),
            dueAmount = tvDuePreview.text.toString(),
            status = "Pending Signature",
            dateCreated = billingDate,
            clientMobile = field(R.id.etAgreementClientPhone),
            clientEmail = field(R.id.etAgreementClientEmail),
            billingDate = billingDate
        )
    }

    view.findViewById<View>(R.id.btnGenerateAgreementPdf).setOnClickListener { openAgreementPdf(formAgreement()) }

    btnCreate.setOnClickListener {
        val clientName = field(R.id.etAgreementClientName)
        val total = field(R.id.etAgreementTotalAmount)
        if (clientName.isEmpty() || total.isEmpty()) {
            Toast.makeText(this, "Please enter the client name and total amount", Toast.LENGTH_SHORT).show()
            return@setOnClickListener
        }
        val agreement = formAgreement()
        btnCreate.isEnabled = false
        repository.createLiveAgreement(
            clientName, agreement.clientMobile, agreement.clientEmail, agreement.eventVenue,
            total, field(R.id.etAgreementAdvance), field(R.id.etAgreementBillingDate), agreement.deliverables
        ) { success, error ->
            btnCreate.isEnabled = true
            if (!success) {
                Toast.makeText(this, error ?: "Failed to create agreement", Toast.LENGTH_LONG).show()
                return@createLiveAgreement
            }
            repository.addAgreement(agreement)
            dialog.dismiss()
            Toast.makeText(this, "Agreement created", Toast.LENGTH_SHORT).show()
            saleShowingAgreements = true
            loadSales()
        }
    }

    dialog.setContentView(view)
    dialog.show()
}

fun MainActivity.openAgreementPdf(agreement: Agreement) {
    try {
        val file = repository.generateAgreementPdf(this, agreement)
        val uri = FileProvider.getUriForFile(this, MainActivity.FILE_PROVIDER_AUTHORITY, file)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/pdf")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent, "Open agreement PDF"))
    } catch (e: Exception) {
        Toast.makeText(this, "Could not create the PDF: ${e.message}", Toast.LENGTH_LONG).show()
    }
}

// ─── Quick billing ───

fun MainActivity.showQuickBillingDialog() {
    val dialog = BottomSheetDialog(this)
    val view = LayoutInflater.from(this).inflate(R.layout.dialog_quick_billing, null)
    val etClient = view.findViewById<EditText>(R.id.etBillClientName)
    val etEvent = view.findViewById<EditText>(R.id.etBillEventType)
    val etTotal = view.findViewById<EditText>(R.id.etBillTotal)
    val etAdvance = view.findViewById<EditText>(R.id.etBillAdvance)
    val tvDue = view.findViewById<TextView>(R.id.tvBillDue)

    val watcher = QuickBillingTextWatcher(etTotal, etAdvance, tvDue)
    etTotal.addTextChangedListener(watcher)
    etAdvance.addTextChangedListener(watcher)
    MainActivity.updateDue(etTotal, etAdvance, tvDue)

    view.findViewById<View>(R.id.btnShareBillWhatsapp).setOnClickListener {
        val text = "Bill for ${etClient.text.toString().trim()}\n" +
            "Event: ${etEvent.text.toString().trim()}\n" +
            "Total: ${repository.formatSaleCurrency(etTotal.text.toString().trim())}\n" +
            "Advance: ${repository.formatSaleCurrency(etAdvance.text.toString().trim())}\n" +
            "Due: ${tvDue.text}"
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        try {
            startActivity(Intent(intent).setPackage("com.whatsapp"))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent.createChooser(intent, "Share bill"))
        }
    }

    dialog.setContentView(view)
    dialog.show()
}

// Shows total less advance in tvDue; text that is not a number counts as 0.
fun MainActivity.Companion.updateDue(etTotal: EditText, etAdvance: EditText, tvDue: TextView) {
    val total = etTotal.text.toString().trim().toDoubleOrNull() ?: 0.0
    val advance = etAdvance.text.toString().trim().toDoubleOrNull() ?: 0.0
    tvDue.text = DataRepository.getInstance(tvDue.context).formatSaleCurrency((total - advance).toString())
}
