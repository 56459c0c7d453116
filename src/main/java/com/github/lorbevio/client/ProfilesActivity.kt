/*
 * Shows every profile's name in id order and wraps the active profile's name in the
 * format_active_profile string.
 */
package com.github.lorbevio.client

import android.os.Bundle
import com.github.lorbevio.client.common.utils.Helpers.withProfile
import kotlinx.coroutines.launch

/** The profiles, the active one marked. */
class ProfilesActivity : LinesActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launch {
            // Both queries run in one withProfile block. With no active profile, active is null
            // and no row is marked.
            val (profiles, active) = withProfile { queryAll() to queryActive() }
            show(profiles.map {
                if (it.id == active?.id) getString(R.string.format_active_profile, it.name) else it.name
            })
        }
    }
}
