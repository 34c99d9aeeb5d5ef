/*
 * Maps a free-form name string to a Material icon vector, so any name can be shown as a picture.
 * The single function normalizes the name, checks it against fixed groups of synonyms, and falls
 * back to a generic extension icon. Every input therefore yields an icon, including null and
 * unknown words.
 */
package org.belnelor.kick.ui.component

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Tune
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The name is trimmed and lowercased before matching, so " Book " and "BOOK" both give the book
 * icon. Kotlin's lowercase() is locale-independent, so results don't vary with the device locale.
 * A null name skips both calls through the safe calls and reaches else, as does any word not
 * listed. Matching is exact on the whole string, so "settings page" gets the default icon, while
 * "rules" and "bookmark" share the book icon's branch.
 */
fun pluginIcon(name: String?): ImageVector = when (name?.trim()?.lowercase()) {
    "book", "menu_book", "bookmark", "rules" -> Icons.AutoMirrored.Filled.MenuBook
    "code", "dev" -> Icons.Filled.Code
    "image", "photo", "picture" -> Icons.Filled.Image
    "chat", "reply", "comment" -> Icons.Filled.ChatBubbleOutline
    "chart", "analytics", "data", "stats" -> Icons.Filled.Analytics
    "clock", "timer", "schedule" -> Icons.Filled.Timer
    "shield", "security", "auth" -> Icons.Filled.Security
    "fast", "bolt", "power" -> Icons.Filled.Bolt
    "cloud", "sync", "server" -> Icons.Filled.Cloud
    "star", "rate" -> Icons.Filled.Star
    "heart", "like", "favorite" -> Icons.Filled.Favorite
    "brush", "design", "paint" -> Icons.Filled.Brush
    "tag", "label" -> Icons.Filled.Label
    "user", "account", "person" -> Icons.Filled.Person
    "tune", "settings", "config" -> Icons.Filled.Tune
    "play", "game", "esports" -> Icons.Filled.SportsEsports
    "emoji", "fun", "smile" -> Icons.Filled.EmojiEmotions
    "flag", "report" -> Icons.Filled.Flag
    "campaign", "announce", "notice" -> Icons.Filled.Campaign
    "info", "about" -> Icons.Filled.Info
    "school", "learn", "doc" -> Icons.Filled.School
    "palette", "theme", "style" -> Icons.Filled.Palette
    else -> Icons.Filled.Extension
}
