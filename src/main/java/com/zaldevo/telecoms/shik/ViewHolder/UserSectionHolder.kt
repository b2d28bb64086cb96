/*
 * Holds a section header row whose text is always the contacts string resource; bindView never
 * reads the user it is given.
 */
package com.zaldevo.telecoms.shik.ViewHolder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zaldevo.telecoms.shik.R
import com.zaldevo.telecoms.shik.User

class UserSectionHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bindView(user: User) {
        itemView.findViewById<TextView>(R.id.section_header).setText(R.string.contacts)
    }
}
