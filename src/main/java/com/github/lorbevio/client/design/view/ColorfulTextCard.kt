/*
 * Adds to TextCard an icon placed before the title and white text for both title and summary.
 * Callers set the icon and the background colour.
 */
package com.github.lorbevio.client.design.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView

/** A TextCard with an icon and a background colour, its text white. */
class ColorfulTextCard(context: Context, attrs: AttributeSet?) : TextCard(context, attrs) {
    private val icon = ImageView(context).apply { id = android.R.id.icon }

    init {
        // Index 0 puts the 96 by 96 pixel icon ahead of the title in the card's vertical layout.
        addView(icon, 0, LayoutParams(96, 96))
        title.setTextColor(Color.WHITE)
        summary.setTextColor(Color.WHITE)
    }

    fun setIcon(drawable: Drawable?) = icon.setImageDrawable(drawable)

    fun setTitle(text: CharSequence) {
        title.text = text
    }

    fun setCardBackgroundColor(color: Int) = setBackgroundColor(color)
}
