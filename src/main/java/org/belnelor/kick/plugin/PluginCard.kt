package org.belnelor.kick.plugin

// 卡片：标题 + 正文
data class PluginCard(
    val id: String,
    val title: String,
    val icon: String = "extension",
    val content: String = ""
)
