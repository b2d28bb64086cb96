/*
 * Shows users in a RecyclerView as four kinds of rows: section headers, favourite contacts,
 * contacts and recent entries. getItemViewType picks the kind from each user's section and
 * favourited flag. onCreateViewHolder then inflates the matching layout and holder, and
 * onBindViewHolder repeats the same test to cast the holder and bind it. setUserList replaces both
 * the full list and the shown list, filterSearchResult swaps only the shown list, and each is
 * followed by a full refresh.
 */
package com.zaldevo.telecoms.shik.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.zaldevo.telecoms.shik.R
import com.zaldevo.telecoms.shik.User
import com.zaldevo.telecoms.shik.ViewHolder.ContactUserListViewHolder
import com.zaldevo.telecoms.shik.ViewHolder.FavouriteUserListViewHolder
import com.zaldevo.telecoms.shik.ViewHolder.RecentUserListViewHolder
import com.zaldevo.telecoms.shik.ViewHolder.UserSectionHolder

class UserListHeaderAdapter(val clickListener: (User) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ViewHolderClickListerner {
    /**
     * View types are the enum ordinals, not the constructor argument, which is never stored.
     * Reordering the constants changes the view type numbers.
     */
    enum class CellType(viewType: Int) {
        SECTION(0),
        RECENT(1),
        FAV(2),
        CONTACT(3)
    }

    /**
     * userList is the full list from setUserList; userSearchList is what is actually displayed and
     * counted.
     */
    private var userList: List<User> = listOf()
    private var userSearchList: List<User> = listOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder

        if (viewType == CellType.SECTION.ordinal) {
            val headerView = LayoutInflater.from(parent.context).inflate(R.layout.user_section_header, parent, false)
            holder = UserSectionHolder(headerView)
        } else if (viewType == CellType.RECENT.ordinal) {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.lv_child, parent, false)
            holder = RecentUserListViewHolder(itemView, this)
        } else if (viewType == CellType.FAV.ordinal) {
            val favView = LayoutInflater.from(parent.context).inflate(R.layout.favourite_list, parent, false)
            holder = FavouriteUserListViewHolder(favView, this)
        } else if (viewType == CellType.CONTACT.ordinal) {
            val contactView = LayoutInflater.from(parent.context).inflate(R.layout.contact_list, parent, false)
            holder = ContactUserListViewHolder(contactView, this)
        } else {
            // An unknown view type falls back to the recent-row layout.
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.lv_child, parent, false)
            holder = RecentUserListViewHolder(itemView, this)
        }
        return holder
    }

    /**
     * Runs after the property initialisers, so both lists start as the same empty list.
     */
    init {
        userSearchList = userList
    }

    override fun getItemCount(): Int = userSearchList.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val user = userSearchList[position]
        // The branch order must match getItemViewType exactly. A favourited CONTACTS user has to
        // hit the favourite case first, or the cast to the holder type would throw
        // ClassCastException.
        when {
            user.favourited && user.section == "CONTACTS" -> {
                (holder as FavouriteUserListViewHolder).itemView.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                holder.bindView(user, clickListener)
            }
            user.section == "CONTACTS" -> {
                (holder as ContactUserListViewHolder).itemView.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                holder.bindView(user, clickListener)
            }
            user.section == "CONTACTSSECTION" -> {
                (holder as UserSectionHolder).itemView.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                holder.bindView(user)
            }
            else -> {
                (holder as RecentUserListViewHolder).itemView.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                holder.bindView(user, clickListener)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        val user = userSearchList[position]
        return when {
            // Favourite is tested before plain CONTACTS because a favourited contact also has the
            // section CONTACTS. Anything that is neither CONTACTS nor CONTACTSSECTION becomes a
            // recent row.
            user.favourited && user.section == "CONTACTS" -> CellType.FAV.ordinal
            user.section == "CONTACTS" -> CellType.CONTACT.ordinal
            user.section == "CONTACTSSECTION" -> CellType.SECTION.ordinal
            else -> CellType.RECENT.ordinal
        }
    }

    /**
     * Tap callbacks from holders are ignored here; row clicks reach the caller through
     * clickListener instead.
     */
    override fun onTap(index: Int) {
    }

    override fun onLongTap(index: Int) {
    }

    /**
     * While no full list has been set, the filter is ignored and the empty userList is shown. For
     * example, after setUserList with 10 users, passing 3 filtered users shows those 3.
     */
    fun filterSearchResult(filterUserList: ArrayList<User>) {
        userSearchList =
            if (userList.isEmpty()) {
                userList
            } else {
                filterUserList
            }
        notifyDataSetChanged()
    }

    /**
     * Clears any active filter by showing the whole new list.
     */
    fun setUserList(users: List<User>) {
        userList = users
        userSearchList = users
        notifyDataSetChanged()
    }
}
