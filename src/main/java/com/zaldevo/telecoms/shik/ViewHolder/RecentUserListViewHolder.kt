/*
 * Renders one recent-contact or group row. bindView fills in the name, sets a check mark with a
 * matching text colour for selection, and chooses an avatar from whether the user is a group and
 * from its workspace type. Clicks on the row go straight to the lambda passed into bindView, while
 * onClick reports the adapter position to the tap listener given at construction. Each binding
 * sets both the selected and the unselected look explicitly, so a recycled row never keeps the
 * look of the user it showed before.
 */
package com.zaldevo.telecoms.shik.ViewHolder

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zaldevo.telecoms.shik.R
import com.zaldevo.telecoms.shik.User
import com.zaldevo.telecoms.shik.adapter.ViewHolderClickListerner

class RecentUserListViewHolder(itemView: View, val tapListener: ViewHolderClickListerner) : RecyclerView.ViewHolder(itemView),View.OnClickListener  {
    var checked = false

    fun bindView(user: User, clickListener: (User) -> Unit) {
        itemView.findViewById<TextView>(R.id.recentContact_name).text = user.name
        // The name "Everyone" is swapped for a localized string resource; every other name is
        // shown as given.
        if (user.name == "Everyone") {
            itemView.findViewById<TextView>(R.id.recentContact_name).setText(R.string.everyone_text)
        }
        // Rebinding replaces the previous listener, so a recycled view reports the user it
        // currently shows.
        itemView.setOnClickListener { clickListener(user) }

        // Both branches set the icon and the colour. Selected rows get black text with a lower
        // alpha (0x99) than unselected ones (0xDE), and resource 0 clears the check icon.
        if (user.selected) {
            itemView.findViewById<ImageView>(R.id.recentCheckBox).setImageResource(R.drawable.baseline_check_black_24)
            itemView.findViewById<TextView>(R.id.recentContact_name).setTextColor(Color.parseColor("#99000000"))
        } else {
            itemView.findViewById<ImageView>(R.id.recentCheckBox).setImageResource(0)
            itemView.findViewById<TextView>(R.id.recentContact_name).setTextColor(Color.parseColor("#DE000000"))
        }

        // Non-group users always get the person icon, which also overwrites any group icon left
        // from an earlier binding.
        if (user.isGroup) {
            setGroupImage(user)
        } else {
            itemView.findViewById<ImageView>(R.id.userImageView).setImageResource(R.drawable.baseline_person_24)
        }
    }

    override fun onClick(v: View?) {
        tapListener.onTap(adapterPosition)
    }

    /**
     * Maps workspaceType to an icon. PUBLIC_GROUP, General and any other value all share the
     * supervisor icon.
     */
    fun setGroupImage(user: User) {
        if (user.workspaceType == "MEETING") {
            itemView.findViewById<ImageView>(R.id.userImageView).setImageResource(R.drawable.baseline_voice_chat_black_24)
        } else if (user.workspaceType == "PRIVATE_GROUP") {
            itemView.findViewById<ImageView>(R.id.userImageView).setImageResource(R.drawable.outline_lock_24)
        } else if (user.workspaceType == "PUBLIC_GROUP") {
            itemView.findViewById<ImageView>(R.id.userImageView).setImageResource(R.drawable.baseline_supervisor_account_24)
        } else if (user.workspaceType == "General") {
            itemView.findViewById<ImageView>(R.id.userImageView).setImageResource(R.drawable.baseline_supervisor_account_24)
        }else if (user.workspaceType == "TOPIC") {
            itemView.findViewById<ImageView>(R.id.userImageView).setImageResource(R.drawable.baseline_subject_24)
        } else {
            itemView.findViewById<ImageView>(R.id.userImageView).setImageResource(R.drawable.baseline_supervisor_account_24)
        }
    }
}
