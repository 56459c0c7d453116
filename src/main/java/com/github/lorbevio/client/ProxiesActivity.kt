/*
 * Builds one formatted line per proxy group from its name, type, current and delay. Each group
 * line is followed by its proxy names, indented four spaces.
 */
package com.github.lorbevio.client

import android.os.Bundle
import com.github.lorbevio.client.common.utils.Helpers.withClash
import kotlinx.coroutines.launch

/** The engine's proxy groups, each followed by its proxies. */
class ProxiesActivity : LinesActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launch {
            val lines = mutableListOf<String>()
            // withClash calls ClashClient directly, so this engine query runs on the main thread
            // inside the screen's scope.
            withClash { queryProxyGroups() }.forEach { group ->
                lines += getString(R.string.format_proxy_group, group.name, group.type, group.current, group.delay)
                group.queryAllProxies { lines += "    $it" }
            }
            show(lines)
        }
    }
}
