/*
 * The engine's general settings as ClashClient builds them. Mode holds the three modes that
 * conversion accepts.
 */
package com.github.lorbevio.client.core.model

data class General(val mode: Mode, val httpPort: Int, val socksPort: Int, val redirectPort: Int) {
    enum class Mode { DIRECT, GLOBAL, RULE }
}
