/*
 * Stand-in for androidx.core's SharedPreferences.edit (androidx.core is not served here): runs the
 * block on an editor and applies it.
 */
package androidx.core.content

import android.content.SharedPreferences

/**
 * No commit option, unlike androidx.core's edit: this stub always applies.
 */
fun SharedPreferences.edit(action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.action()
    editor.apply()
}
