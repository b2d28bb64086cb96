/*
 * Callbacks a row holder uses to report a tap or long tap by adapter position.
 */
package com.zaldevo.telecoms.shik.adapter

interface ViewHolderClickListerner {
    fun onTap(index: Int)

    fun onLongTap(index: Int)
}
