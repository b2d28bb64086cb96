/*
 * Inflates the bottom_view layout into this LinearLayout when it is built from XML attributes, and
 * keeps the selected_users_text TextView from that layout in a field.
 */
package com.zaldevo.telecoms.shik.CustomViews

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.zaldevo.telecoms.shik.R

class SelectedUsersScrollView(context: Context, attrs: AttributeSet) : LinearLayout(
    context,
    attrs
) {
    private val selectedUsersText : TextView
    init {
        inflate(context, R.layout.bottom_view, this)
        // This lookup finds the view only because the inflate call above has already added the
        // layout's children to this view.
        selectedUsersText =findViewById(R.id.selected_users_text)
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ImageActivity)
        typedArray.recycle()
    }

}
