/*
 * Binds Photographer items to grid cards, using the same list and updateList pattern as the
 * featured adapter. Each bind fills the image, name, location, rating, specialties, formatted
 * price, verified badge and favorite heart. A heart tap calls onToggleFavorite and then rebinds
 * only that row. The heart therefore shows whatever isFavorite holds after the callback returns.
 */
package com.draritra.app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.draritra.app.R
import com.draritra.app.models.Photographer
import com.draritra.app.utils.ImageLoader
import java.text.NumberFormat
import java.util.Locale

class PhotographerGridAdapter(
    private var list: List<Photographer>,
    private val onViewProfile: (Photographer) -> Unit,
    private val onToggleFavorite: (Photographer) -> Unit
) : RecyclerView.Adapter<PhotographerGridAdapter.ViewHolder>() {

    fun updateList(newList: List<Photographer>) {
        list = newList
        notifyDataSetChanged()
    }

    /**
     * Every view is typed non-null, so a layout missing any of these ids throws when the holder is
     * built.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivPhoto: ImageView = itemView.findViewById(R.id.ivGridPhoto)
        val ivVerified: ImageView = itemView.findViewById(R.id.ivGridVerified)
        val btnFavorite: ImageView = itemView.findViewById(R.id.btnGridFavorite)
        val tvRating: TextView = itemView.findViewById(R.id.tvGridRating)
        val tvName: TextView = itemView.findViewById(R.id.tvGridName)
        val tvLocation: TextView = itemView.findViewById(R.id.tvGridLocation)
        val tvSpecialties: TextView = itemView.findViewById(R.id.tvGridSpecialties)
        val tvPrice: TextView = itemView.findViewById(R.id.tvGridPrice)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_photographer_grid_card, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]

        // Bind Image (cover photo highest priority, otherwise profile pic, then static fallback)
        val displayPic = if (item.coverPhotoUrl.isNotEmpty()) item.coverPhotoUrl
                         else if (item.profilePicUrl.isNotEmpty()) item.profilePicUrl
                         else ""

        // Uses the same fallback chain as the featured card: remote URL, then imageRes when it is
        // non-zero, then a bundled drawable.
        if (displayPic.isNotEmpty()) {
            ImageLoader.load(holder.ivPhoto, displayPic)
        } else if (item.imageRes != 0) {
            holder.ivPhoto.setImageResource(item.imageRes)
        } else {
            holder.ivPhoto.setImageResource(R.drawable.img_rohit_studio)
        }

        // Bind text values
        holder.tvName.text = if (item.studioName.isNotEmpty() && item.studioName != "Studio") item.studioName else item.name
        // Adds the pin only if it is not already there, so "X" becomes "📍 X" and "📍 X" stays
        // unchanged.
        holder.tvLocation.text = if (item.location.startsWith("📍")) item.location else "📍 ${item.location}"
        holder.tvRating.text = "★ ${item.rating}"
        
        // Specialties with a default fallback
        holder.tvSpecialties.text = item.specialties.ifEmpty { "Wedding • Photography" }
        
        // Price formatted with US digit grouping
        val currencyPrice = try {
            // US grouping inserts commas every three digits, so a startingPrice of 25000 is shown
            // as "₹25,000+".
            val formatter = NumberFormat.getNumberInstance(Locale.US)
            "₹${formatter.format(item.startingPrice)}"
        } catch (e: Exception) {
            "₹${item.startingPrice}"
        }
        holder.tvPrice.text = "$currencyPrice+"

        // Verification badge
        holder.ivVerified.visibility = if (item.isVerified) View.VISIBLE else View.GONE

        // Set favorite icon
        holder.btnFavorite.setImageResource(if (item.isFavorite) R.drawable.ic_heart_filled else R.drawable.ic_heart)

        // Click listeners
        holder.btnFavorite.setOnClickListener {
            onToggleFavorite(item)
            // The position is read at tap time rather than captured at bind time, so the rebind
            // still targets the right row after items shift.
            notifyItemChanged(holder.adapterPosition)
        }

        holder.itemView.setOnClickListener {
            onViewProfile(item)
        }
    }
}
