/*
 * Exposes ForumRepository to composables through a static composition local.
 */
package org.belnelor.kick.data

import androidx.compose.runtime.staticCompositionLocalOf

val LocalRepo = staticCompositionLocalOf<ForumRepository> {
    // Reading it with no provider throws.
    error("ForumRepository 未提供")
}
