package com.draritra.app

import android.app.AlertDialog
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.draritra.app.adapters.FeaturedPhotographerAdapter
import com.draritra.app.adapters.PhotographerGridAdapter
import com.draritra.app.adapters.PhotographerRowAdapter
import com.draritra.app.models.Photographer
import com.draritra.app.models.Quotation
import com.draritra.app.models.User
import com.draritra.app.utils.ImageLoader
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Category chips: label shown, slug given to filterPhotographers ("all" keeps everyone).
private val HOME_CATEGORIES = listOf(
    "All" to "all", "Wedding" to "wedding", "Pre-Wedding" to "pre-wedding",
    "Event" to "event", "Portrait" to "portrait", "Commercial" to "commercial"
)

// ─── Home: featured cards, a grid while browsing and rows while searching ───

fun MainActivity.setupHomeTab() {
    featuredAdapter = FeaturedPhotographerAdapter(emptyList(),
        { showPhotographerProfile(it) }, { openChatWithPeer(it.id, it.name) })
    gridAdapter = PhotographerGridAdapter(emptyList(),
        { showPhotographerProfile(it) }, { repository.toggleFavorite(it.id) })
    rowAdapter = PhotographerRowAdapter(emptyList(),
        { showPhotographerProfile(it) }, { showQuoteRequestDialog(it) }, { repository.toggleFavorite(it.id) })

    findViewById<RecyclerView>(R.id.rvHomeFeaturedPhotographers).apply {
        layoutManager = LinearLayoutManager(this@setupHomeTab, LinearLayoutManager.HORIZONTAL, false)
        adapter = featuredAdapter
    }

    val chips = findViewById<LinearLayout>(R.id.layoutFilterChips)
    for ((label, slug) in HOME_CATEGORIES) {
        chips.addView(TextView(this).apply {
            text = label
            tag = slug
            setPadding(32, 16, 32, 16)
            setOnClickListener {
                homeCategory = slug
                renderPhotographers()
            }
        })
    }

    findViewById<EditText>(R.id.etHomeSearch).addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) = renderPhotographers()
    })

    findViewById<View>(R.id.btnHomeFilter).setOnClickListener { showSortDialog() }

    renderPhotographers()
    repository.fetchLivePhotographers { renderPhotographers() }
}

fun MainActivity.renderPhotographers() {
    featuredAdapter.updateList(repository.getAllPhotographers())

    val query = findViewById<EditText>(R.id.etHomeSearch).text.toString().trim()
    var list = repository.filterPhotographers(homeCategory, query)
    homeSort?.let { list = list.sortedWith(it) }

    val rv = findViewById<RecyclerView>(R.id.rvPhotographersList)
    if (query.isEmpty()) {
        if (rv.adapter !== gridAdapter) {
            rv.layoutManager = GridLayoutManager(this, 2)
            rv.adapter = gridAdapter
        }
        gridAdapter.updateList(list)
    } else {
        if (rv.adapter !== rowAdapter) {
            rv.layoutManager = LinearLayoutManager(this)
            rv.adapter = rowAdapter
        }
        rowAdapter.updateList(list)
    }

    val chips = findViewById<LinearLayout>(R.id.layoutFilterChips)
    for (i in 0 until chips.childCount) {
        val chip = chips.getChildAt(i) as TextView
        val selected = chip.tag == homeCategory
        if (selected) chip.setBackgroundResource(R.drawable.bg_blue_pill) else chip.background = null
        chip.setTextColor(getColor(if (selected) R.color.white else R.color.text_secondary))
    }
}

fun MainActivity.showSortDialog() {
    val options = arrayOf("Top rated", "Most reviewed", "Lowest starting price")
    AlertDialog.Builder(this)
        .setTitle("Sort photographers")
        .setItems(options) { _, which ->
            homeSort = when (which) {
                0 -> PhotographerRatingDescending()
                1 -> PhotographerReviewCountDescending()
                else -> PhotographerStartingPriceAscending()
            }
            renderPhotographers()
        }
        .show()
}

// ─── Photographer profile and quote request ───

fun MainActivity.showPhotographerProfile(photographer: Photographer) {
    val dialog = BottomSheetDialog(this)
    val view = LayoutInflater.from(this).inflate(R.layout.dialog_photographer_profile, null)

    val ivPhoto = view.findViewById<ImageView>(R.id.ivDetailPhoto)
    ivPhoto.setImageResource(if (photographer.imageRes != 0) photographer.imageRes else R.drawable.img_rohit_studio)
    ImageLoader.load(ivPhoto, photographer.coverPhotoUrl.ifEmpty { photographer.profilePicUrl })

    view.findViewById<TextView>(R.id.tvDetailName).text = photographer.studioName.ifEmpty { photographer.name }
    view.findViewById<TextView>(R.id.tvDetailLocation).text = "📍 ${photographer.location}"
    view.findViewById<TextView>(R.id.tvDetailRating).text = "★ ${photographer.rating} (${photographer.reviewCount} reviews)"
    view.findViewById<TextView>(R.id.tvDetailSpecialties).text = photographer.specialties
    view.findViewById<TextView>(R.id.tvDetailStartingPrice).text =
        "Starting at ₹${NumberFormat.getNumberInstance(Locale.US).format(photographer.startingPrice)}"
    view.findViewById<TextView>(R.id.tvDetailBio).text = photographer.bio

    view.findViewById<MaterialButton>(R.id.btnDetailRequestQuote).setOnClickListener {
        dialog.dismiss()
        showQuoteRequestDialog(photographer)
    }
    view.findViewById<MaterialButton>(R.id.btnDetailStartChat).setOnClickListener {
        dialog.dismiss()
        openChatWithPeer(photographer.id, photographer.name)
    }

    dialog.setContentView(view)
    dialog.show()
}

fun MainActivity.showQuoteRequestDialog(photographer: Photographer) {
    val dialog = BottomSheetDialog(this)
    val view = LayoutInflater.from(this).inflate(R.layout.dialog_quick_quotation, null)

    val spEventType = view.findViewById<Spinner>(R.id.spQuoteEventType)
    val etDate = view.findViewById<EditText>(R.id.etQuoteDate)
    val etLocation = view.findViewById<EditText>(R.id.etQuoteLocation)
    val etBudget = view.findViewById<EditText>(R.id.etQuoteBudget)
    val etDetails = view.findViewById<EditText>(R.id.etQuoteDetails)

    val adapter = ArrayAdapter.createFromResource(this, R.array.event_types, android.R.layout.simple_spinner_item)
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    spEventType.adapter = adapter

    view.findViewById<MaterialButton>(R.id.btnSendQuoteRequest).setOnClickListener {
        val date = etDate.text.toString().trim()
        val location = etLocation.text.toString().trim()
        if (date.isEmpty() || location.isEmpty()) {
            Toast.makeText(this, "Please enter the event date and location", Toast.LENGTH_SHORT).show()
            return@setOnClickListener
        }
        val budget = etBudget.text.toString().trim()
        val user = repository.currentUser
        repository.addQuotation(
            Quotation(
                id = "Q-${System.currentTimeMillis()}",
                clientName = user.name,
                photographerName = photographer.name,
                eventType = spEventType.selectedItem.toString(),
                eventDate = date,
                location = location,
                details = etDetails.text.toString().trim(),
                budget = if (budget.isEmpty()) "" else repository.formatSaleCurrency(budget),
                status = "Pending",
                dateCreated = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date()),
                clientPhone = user.phone,
                clientEmail = user.email
            )
        )
        dialog.dismiss()
        Toast.makeText(this, "Quote request sent to ${photographer.name}", Toast.LENGTH_SHORT).show()
    }

    dialog.setContentView(view)
    dialog.show()
}

// ─── Profile ───

fun MainActivity.setupProfileTab() {
    showProfile(repository.currentUser)
    repository.fetchLiveProfile { user -> if (user != null) showProfile(user) }

    findViewById<MaterialButton>(R.id.btnEditProfile).setOnClickListener { showEditProfileDialog() }
    findViewById<MaterialButton>(R.id.btnProfileLogout).setOnClickListener {
        repository.logout()
        startActivity(Intent(this, AuthActivity::class.java))
        finish()
    }
}

fun MainActivity.showProfile(user: User) {
    findViewById<TextView>(R.id.tvProfileName).text = user.name
    findViewById<TextView>(R.id.tvProfileEmail).text = user.email
    findViewById<TextView>(R.id.tvProfilePhone).text = user.phone
    findViewById<TextView>(R.id.tvProfileRole).text = user.userType
    findViewById<TextView>(R.id.tvProfileStudio).text = user.studioName
    findViewById<TextView>(R.id.tvProfileBio).text = user.bio
    findViewById<TextView>(R.id.tvProfileCity).text = user.city
}

fun MainActivity.showEditProfileDialog() {
    val dialog = BottomSheetDialog(this)
    val view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_profile, null)
    val user = repository.currentUser

    val etName = view.findViewById<EditText>(R.id.etEditProfileName)
    val etPhone = view.findViewById<EditText>(R.id.etEditProfilePhone)
    val etStudio = view.findViewById<EditText>(R.id.etEditProfileStudio)
    val etBio = view.findViewById<EditText>(R.id.etEditProfileBio)
    val etCity = view.findViewById<EditText>(R.id.etEditProfileCity)
    val btnSave = view.findViewById<MaterialButton>(R.id.btnSaveProfile)
    etName.setText(user.name)
    etPhone.setText(user.phone)
    etStudio.setText(user.studioName)
    etBio.setText(user.bio)
    etCity.setText(user.city)

    view.findViewById<View>(R.id.btnCloseEditProfile).setOnClickListener { dialog.dismiss() }
    btnSave.setOnClickListener {
        btnSave.isEnabled = false
        repository.updateLiveProfile(
            etName.text.toString().trim(), etPhone.text.toString().trim(), etStudio.text.toString().trim(),
            etBio.text.toString().trim(), etCity.text.toString().trim()
        ) { success ->
            btnSave.isEnabled = true
            if (success) {
                showProfile(repository.currentUser)
                dialog.dismiss()
                Toast.makeText(this, "Profile updated", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Could not update profile. Please try again.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    dialog.setContentView(view)
    dialog.show()
}
