/*
 * Holds one page of a plugin tab: its id, title and content.
 */
package org.belnelor.kick.plugin

data class PluginPage(
    val id: String,
    val title: String = "",
    val content: String = ""
)
