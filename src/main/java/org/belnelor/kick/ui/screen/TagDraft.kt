package org.belnelor.kick.ui.screen

// 标签草稿
private data class TagDraft(val id: String?, val name: String, val color: String, val icon: String)
