package org.belnelor.kick.ui.screen

// 个人页视图：主页 / 编辑 / 改密码
internal enum class ProfileView { MAIN, EDIT, PASSWORD }
