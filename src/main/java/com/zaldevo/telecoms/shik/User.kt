/*
 * Mutable data class holding one entry's display, ordering and selection state, which Android can
 * pass between components as a Parcelable.
 */
package com.zaldevo.telecoms.shik

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the parcel read and write code from the constructor properties.
 */
@Parcelize
data class User(
    var id: Int,
    var section: String,
    var name: String,
    var image: String,
    var selected: Boolean,
    var displayOrder: Int,
    var favourited: Boolean,
    var isGroup: Boolean,
    var userType: UserType,
    var displayFavIcon : Boolean,
    var sectionDisplayName : String,
    var workspaceType: String = "",
    var subType: String = "",
) : Parcelable
