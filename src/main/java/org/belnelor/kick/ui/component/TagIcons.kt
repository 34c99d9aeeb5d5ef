/*
 * Maps a tag's icon name to a built-in Material icon through two parallel lists that share
 * positions. The name's index in TAG_ICON_IDS selects the vector at the same index in
 * TAG_ICON_CHOICES. tagIcon normalizes the name, looks it up, and falls back to the Label icon
 * when no name matches. Any new icon must be inserted at the same position in both lists;
 * otherwise every later name maps to the wrong vector, or indexing can run past the end of the
 * shorter list.
 */
package org.belnelor.kick.ui.component

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Coffee
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.SportsBasketball
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.ui.graphics.vector.ImageVector

// 标签图标：名字 -> 内置图标的映射表。

// 标签图标名集合
val TAG_ICON_IDS = listOf(
    "label", "star", "whatshot", "favorite", "chat",
    "campaign", "book", "article", "school", "code", "brush",
    "palette", "game", "sports", "music", "movie", "image",
    "camera", "coffee", "food", "pets", "cloud", "bolt",
    "timer", "flag", "person", "analytics", "security", "bug", "extension",
)

// 与 ID 一一对应的图标向量
val TAG_ICON_CHOICES = listOf(
    Icons.Filled.Label,               // label（默认）
    Icons.Filled.Star,                // star
    Icons.Filled.Whatshot,            // whatshot
    Icons.Filled.Favorite,            // favorite
    Icons.Filled.ChatBubble,          // chat
    Icons.Filled.Campaign,            // campaign
    Icons.AutoMirrored.Filled.MenuBook, // book
    Icons.AutoMirrored.Filled.Article,  // article
    Icons.Filled.School,              // school
    Icons.Filled.Code,                // code
    Icons.Filled.Brush,               // brush
    Icons.Filled.Palette,             // palette
    Icons.Filled.SportsEsports,       // game
    Icons.Filled.SportsBasketball,    // sports
    Icons.Filled.MusicNote,           // music
    Icons.Filled.Movie,               // movie
    Icons.Filled.Image,               // image
    Icons.Filled.CameraAlt,           // camera
    Icons.Filled.Coffee,              // coffee
    Icons.Filled.Restaurant,          // food
    Icons.Filled.Pets,                // pets
    Icons.Filled.Cloud,               // cloud
    Icons.Filled.Bolt,                // bolt
    Icons.Filled.Timer,               // timer
    Icons.Filled.Flag,                // flag
    Icons.Filled.Person,              // person
    Icons.Filled.Analytics,           // analytics
    Icons.Filled.Security,            // security
    Icons.Filled.BugReport,           // bug
    Icons.Filled.Extension,           // extension
)

// 标签图标映射：未知名字回退默认 label 图标
fun tagIcon(id: String?): ImageVector {
    // Trimming and lowercasing let " Star " and "STAR" both match "star". Kotlin's lowercase() is
    // locale-independent, so the match does not depend on the device language. A null id stays
    // null through the safe calls.
    val key = id?.trim()?.lowercase()
    // A null key yields -1 because the list holds no null, and a blank name trims to an empty
    // string, which also yields -1. For example, "book" yields index 6.
    val index = TAG_ICON_IDS.indexOf(key)
    // Index 6 picks MenuBook, the seventh vector. The fallback vector is also the entry at index
    // 0, so "label" and unknown names render identically.
    return if (index >= 0) TAG_ICON_CHOICES[index] else Icons.Filled.Label
}
