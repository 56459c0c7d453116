/*
 * Base for list screens. It inflates the layout that holds mainList, and subclasses fill the list
 * by calling show once their data is ready.
 */
package com.github.lorbevio.client

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView

/** A screen that shows one list (of lines, unless it sets another adapter). */
abstract class LinesActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
    }

    /**
     * Each call installs a new adapter, so showing again replaces the whole list.
     */
    fun show(lines: List<String>) {
        findViewById<ListView>(R.id.mainList).adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, lines)
    }
}
