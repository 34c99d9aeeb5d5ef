package org.belnelor.kick.core

/**
 * The stages of the product's history, each with a display label and a note.
 */
enum class WatermarkStage(val label: String, val note: String) {
    /**
     * values() and ordinal follow declaration order, so reordering entries changes both.
     */
    ORIGIN("Untitled Chat", "一切的起点，单文件网页聊天"),
    WEB("SkyArg Forum · 网页版", "论坛成型，含帖子 / 评论 / 标签 / 后台"),
    ARCHIVED("SkyArg Forum · 废弃", "维护成本太高，8 月停站"),
    REVIVED("SkyArg Forum · 网页重制", "数据层换成 D1，页面维持原样"),
    NATIVE("SkyArg Forum · 安卓版", "本包；UI 走 Material 3 Expressive"),
    PANEL("SkyArg Forum 管理面板", "随包附带的独立后台");
}
