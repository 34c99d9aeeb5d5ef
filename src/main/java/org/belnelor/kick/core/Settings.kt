/*
 * Holds the default server address and the composition local that gives access to the shared
 * settings store.
 */
package org.belnelor.kick.core

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * 设置页和其它地方共享同一个 SettingsStore，经 CompositionLocal 提供。
 *
 * 默认服务端常量。
 */
const val DEFAULT_SERVER = "https://board.example"

val LocalSettingsStore = staticCompositionLocalOf<SettingsStore> {
    // Reading it without an enclosing provider throws IllegalStateException.
    error("SettingsStore 未提供")
}
