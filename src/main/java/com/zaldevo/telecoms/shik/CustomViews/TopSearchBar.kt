/*
 * Inflates the top_search_bar layout into this LinearLayout when it is built from XML, and keeps
 * its back button and search view as fields. No listeners or query handling are attached to them
 * here.
 */
package com.zaldevo.telecoms.shik.CustomViews

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SearchView
import com.zaldevo.telecoms.shik.R

class TopSearchBar(context: Context, attrs: AttributeSet) : LinearLayout(
    context,
    attrs
) {
    private val backButton: ImageButton
    private val searchView: SearchView
    init {
        inflate(context, R.layout.top_search_bar, this)
        // Both lookups find their views only because the inflate call above has already run.
        backButton = findViewById(R.id.backButton)
        searchView = findViewById(R.id.searchViewTop)
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ImageActivity)
        typedArray.recycle()
    }

}
