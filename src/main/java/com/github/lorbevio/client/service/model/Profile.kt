/*
 * One stored profile: where its config is downloaded from, and whether and how often ClashService
 * downloads it again.
 */
package com.github.lorbevio.client.service.model

import android.net.Uri

data class Profile(
    val id: Long,
    val name: String,
    val type: Type,
    val uri: Uri,
    val autoUpdate: Boolean,
    /** Milliseconds between downloads while autoUpdate is on. */
    val updateInterval: Long,
) {
    enum class Type { URL }
}
