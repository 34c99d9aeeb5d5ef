package org.belnelor.kick.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Shared by AppRoot.kt and AppRootPages.kt; a data class, so items with equal fields are equal.
 */
internal data class NavItem(val key: String, val label: String, val icon: ImageVector)
