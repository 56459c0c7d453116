/*
 * A vertical LinearLayout built in code. It holds an 18sp title taken from the layout's
 * android:title, followed by a summary that callers fill through setSummary.
 */
package com.github.lorbevio.client.design.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/** A card with a title (android:title in the layout) and a summary. */
open class TextCard(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    protected val title = TextView(context).apply { id = android.R.id.title; textSize = 18f }
    protected val summary = TextView(context).apply { id = android.R.id.summary }

    init {
        orientation = VERTICAL
        setPadding(32, 32, 32, 32)
        // The attribute array has to be recycled after reading. getText returns null when the
        // layout gives no title, which leaves the title empty.
        context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.title)).apply {
            title.text = getText(0)
            recycle()
        }
        // Title first, summary second. ColorfulTextCard later inserts its icon before both.
        addView(title)
        addView(summary)
    }

    fun setSummary(text: CharSequence) {
        summary.text = text
    }
}
