/*
 * Binds a list of photographers to recyclable row views and routes their clicks to three callbacks
 * supplied by the caller. onCreateViewHolder inflates a row, and ViewHolder looks up its child
 * views once. onBindViewHolder then fills those views from the item at a position and attaches
 * fresh click listeners, so a recycled holder never keeps callbacks for an earlier item. The list
 * is the adapter's only data and is replaced as a whole by updateList.
 */
package com.draritra.app.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.draritra.app.R
import com.draritra.app.models.Photographer
import com.draritra.app.utils.ImageLoader
import java.text.NumberFormat
import java.util.Locale

class PhotographerRowAdapter(
    private var list: List<Photographer>,
    private val onViewProfile: (Photographer) -> Unit,
    private val onGetQuote: (Photographer) -> Unit,
    private val onToggleFavorite: (Photographer) -> Unit
) : androidx.recyclerview.widget.RecyclerView.Adapter<PhotographerRowAdapter.ViewHolder>() {

    /**
     * Created once per adapter and reused for every row; with fraction digits set to zero,
     * starting prices are shown without a decimal part.
     */
    private val currencyFormat = NumberFormat.getCurrencyInstance(Locale("en", "IN")).apply {
        maximumFractionDigits = 0
    }

    class ViewHolder(itemView: android.view.View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        val ivPhoto: ImageView = itemView.findViewById(R.id.ivRowPhotographer)
        val tvName: TextView = itemView.findViewById(R.id.tvRowName)
        val ivVerified: ImageView = itemView.findViewById(R.id.ivRowVerified)
        val btnFavorite: ImageView = itemView.findViewById(R.id.btnRowFavorite)
        val tvLocation: TextView = itemView.findViewById(R.id.tvRowLocation)
        val tvRating: TextView = itemView.findViewById(R.id.tvRowRating)
        val tvPrice: TextView = itemView.findViewById(R.id.tvRowPrice)
        val btnViewProfile: MaterialButton = itemView.findViewById(R.id.btnRowViewProfile)
        val btnGetQuote: MaterialButton = itemView.findViewById(R.id.btnRowGetQuote)
    }

    /**
     * Swaps the reference and redraws every row, since no per-item difference is worked out;
     * callers pass the complete new list.
     */
    fun updateList(newList: List<Photographer>) {
        this.list = newList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_photographer_row, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]

        // As in the other adapters: cover photo, then profile picture, then imageRes, then the static fallback
        val displayPic = item.coverPhotoUrl.ifEmpty { item.profilePicUrl }
        if (displayPic.isNotEmpty()) ImageLoader.load(holder.ivPhoto, displayPic)
        else holder.ivPhoto.setImageResource(if (item.imageRes != 0) item.imageRes else R.drawable.img_rohit_studio)
        holder.tvName.text = item.name
        holder.tvLocation.text = "📍 ${item.location}"
        holder.tvRating.text = "★ ${item.rating} (${item.reviewCount} reviews)"
        
        val priceFormatted = currencyFormat.format(item.startingPrice)
        holder.tvPrice.text = "$priceFormatted Starting Price"

        // GONE rather than INVISIBLE, so unverified rows leave no blank space beside the name.
        holder.ivVerified.visibility = if (item.isVerified) android.view.View.VISIBLE else android.view.View.GONE
        
        holder.btnFavorite.setImageResource(
            if (item.isFavorite) R.drawable.ic_heart_filled else R.drawable.ic_heart
        )
        // The callback runs first and the row is redrawn afterwards, so the heart icon shows
        // whatever favorite state the callback leaves on the item. adapterPosition is read at
        // click time, so it follows the row even after it has moved since binding.
        holder.btnFavorite.setOnClickListener {
            onToggleFavorite(item)
            notifyItemChanged(holder.adapterPosition)
        }
        
        holder.btnViewProfile.setOnClickListener {
            onViewProfile(item)
        }
        
        
        holder.btnGetQuote.setOnClickListener {
            onGetQuote(item)
        }
        
        // A tap anywhere on the row does the same as the View Profile button.
        holder.itemView.setOnClickListener {
            onViewProfile(item)
        }
    }

    override fun getItemCount(): Int = list.size
}
