/*
 * Shows four lines: the engine's mode in lower case, then its HTTP, SOCKS and redirect ports.
 */
package com.github.lorbevio.client

import android.os.Bundle
import com.github.lorbevio.client.common.utils.Helpers.withClash
import java.util.Locale
import kotlinx.coroutines.launch

/** The engine's general settings: mode and ports. */
class SettingsActivity : LinesActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launch {
            // queryGeneral throws for a mode outside DIRECT, GLOBAL and RULE, and the exception
            // then escapes this coroutine. For a valid mode such as "Rule", the screen shows
            // "rule".
            val general = withClash { queryGeneral() }
            show(listOf(
                getString(R.string.format_mode, general.mode.name.lowercase(Locale.ROOT)),
                getString(R.string.format_http_port, general.httpPort),
                getString(R.string.format_socks_port, general.socksPort),
                getString(R.string.format_redirect_port, general.redirectPort),
            ))
        }
    }
}
