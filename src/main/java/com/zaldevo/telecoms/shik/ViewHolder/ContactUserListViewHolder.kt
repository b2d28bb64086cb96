/*
 * Binds one User into a RecyclerView contact row that shows a name, a check mark and a section
 * heading. bindView sets every view on each call, with explicit values for both the selected and
 * unselected cases, so a recycled row keeps nothing from the User it showed before.
 */
package com.zaldevo.telecoms.shik.ViewHolder

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zaldevo.telecoms.shik.R
import com.zaldevo.telecoms.shik.User
import com.zaldevo.telecoms.shik.adapter.ViewHolderClickListerner

class ContactUserListViewHolder(itemView : View, val tapListener: ViewHolderClickListerner) : RecyclerView.ViewHolder(
    itemView
), View.OnClickListener {
    var checked :Boolean = false
        @SuppressLint("ResourceAsColor")
        fun bindView(user : User, clickListener:(User)->Unit){

            itemView.findViewById<TextView>(R.id.contact_name).text = user.name
            // The listener is replaced on every bind, so a tap reports the User most recently
            // bound to this row.
            itemView.setOnClickListener {
                clickListener(user)
            }
            // Selected rows use black at alpha 0x99 (153/255, about 60%), and unselected rows use
            // 0xDE (222/255, about 87%). Resource 0 clears the check image.
            if(user.selected){
                itemView.findViewById<ImageView>(R.id.checkedImage).setImageResource(R.drawable.baseline_check_black_24);
                itemView.findViewById<TextView>(R.id.contact_name).setTextColor(Color.parseColor("#99000000"))
            }else{
                itemView.findViewById<ImageView>(R.id.checkedImage).setImageResource(0);
                itemView.findViewById<TextView>(R.id.contact_name).setTextColor(Color.parseColor("#DE000000"))
            }
            // An empty section name blanks the heading, so a reused row drops the old one.
            if(user.sectionDisplayName.isNotEmpty()){
                itemView.findViewById<TextView>(R.id.displayName).text = user.sectionDisplayName.toUpperCase()
            }else{
                itemView.findViewById<TextView>(R.id.displayName).text = ""
            }

        }

    override fun onClick(v: View?) {
        this.tapListener.onTap(adapterPosition)
    }
}
