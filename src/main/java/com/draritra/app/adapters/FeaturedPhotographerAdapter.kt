/*
 * Binds Photographer items to featured cards in a RecyclerView. The host passes the first list and
 * replaces it through updateList. Each bind chooses an image source and display name, fills in
 * location and rating, and sets the card tap to onClick and the optional chat button to
 * onChatClick.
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

class FeaturedPhotographerAdapter(
    private var list: List<Photographer>,
    private val onClick: (Photographer) -> Unit,
    private val onChatClick: ((Photographer) -> Unit)? = null
) : RecyclerView.Adapter<FeaturedPhotographerAdapter.ViewHolder>() {

    /**
     * Swaps only the list reference. notifyDataSetChanged then rebinds every visible row with no
     * diffing.
     */
    fun updateList(newList: List<Photographer>) {
        list = newList
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivPhoto: ImageView = itemView.findViewById(R.id.ivFeaturedImg)
        val tvName: TextView = itemView.findViewById(R.id.tvFeaturedName)
        val tvLocation: TextView = itemView.findViewById(R.id.tvFeaturedLocation)
        val tvRating: TextView = itemView.findViewById(R.id.tvFeaturedRating)
        /**
         * Nullable because the card layout may not contain a chat button; binding skips it when
         * findViewById returns null.
         */
        val btnChat: View? = itemView.findViewById(R.id.btnFeaturedChat)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_photographer_featured_card, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]

        // Load Image (prioritize cover photo, then profile pic, then fallback local resource)
        val displayPic = if (item.coverPhotoUrl.isNotEmpty()) item.coverPhotoUrl
                         else if (item.profilePicUrl.isNotEmpty()) item.profilePicUrl
                         else ""

        if (displayPic.isNotEmpty()) {
            ImageLoader.load(holder.ivPhoto, displayPic)
        } else if (item.imageRes != 0) {
            holder.ivPhoto.setImageResource(item.imageRes)
        } else {
            holder.ivPhoto.setImageResource(R.drawable.img_rohit_studio)
        }

        // Bind Text
        holder.tvName.text = if (item.studioName.isNotEmpty() && item.studioName != "Studio") item.studioName else item.name
        holder.tvLocation.text = item.location
        // For example, rating 4.5 and reviewCount 12 give "★ 4.5 (12)".
        holder.tvRating.text = "★ ${item.rating} (${item.reviewCount})"

        // Setup Chat button
        holder.btnChat?.setOnClickListener {
            // The listener is always attached. When onChatClick is null, tapping the button does
            // nothing.
            onChatClick?.invoke(item)
        }

        // Click Listener
        holder.itemView.setOnClickListener {
            onClick(item)
        }
    }
}
