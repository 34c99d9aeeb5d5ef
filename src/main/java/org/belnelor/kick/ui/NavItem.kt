package org.belnelor.kick.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file; a data class, so items with equal fields are equal.
 */
private data class NavItem(val key: String, val label: String, val icon: ImageVector)
