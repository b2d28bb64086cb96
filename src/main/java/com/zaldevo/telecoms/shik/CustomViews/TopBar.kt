package com.zaldevo.telecoms.shik.CustomViews

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.zaldevo.telecoms.shik.R

class TopBar(context: Context, attrs: AttributeSet) : LinearLayout(
    context,
    attrs
) {
    private val textView: TextView

    init {
        inflate(context, R.layout.top_bar, this)
        // Must follow inflate, which adds top_bar's views as children of this layout.
        textView = findViewById(R.id.appName)
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ImageActivity)
        // The bar text comes from the attribute at index 1 of the ImageActivity styleable
        textView.text = typedArray.getString(1)
        // Recycle only after getString; the array must not be read afterwards.
        typedArray.recycle()
    }

}
