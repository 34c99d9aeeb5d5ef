/*
 * Holds the fixed, Chinese-labelled pieces of the profile screens as composable lambda values: a
 * guest top bar, titles, icons, button contents, empty-state list items and form hints. Callers
 * pass them straight into slot parameters, and the receiver type of each value (none, RowScope or
 * LazyItemScope) decides which slot it fits. None of them takes parameters or reads state, and the
 * only link between members is that guestTopBar uses myTitle.
 */
package org.belnelor.kick.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.belnelor.kick.ui.component.EmptyState
import org.belnelor.kick.ui.component.ShutdownNotice

/** Compose 为参数无关的 lambda 缓存单例，每个槽位一个 composable lambda 常量。 */
object ProfileScreenComposables {
    /**
     * myTitle is declared further down, but it is read only when this lambda runs during
     * composition, after the object has finished initializing, so the declaration order does not
     * matter here.
     */
    val guestTopBar: @Composable () -> Unit = @Composable {
        TopAppBar(
            title = myTitle,
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.surface,
            ),
        )
    }

    val myTitle: @Composable () -> Unit = @Composable {
        Text("我的")
    }

    /**
     * Renders the same text as myTitle but is a separate lambda instance.
     */
    val myTitleAlt: @Composable () -> Unit = @Composable {
        Text("我的")
    }

    val settingsIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Filled.Settings, "设置")
    }

    val myPostsText: @Composable () -> Unit = @Composable {
        Text("我的帖子")
    }

    val articleIcon: @Composable () -> Unit = @Composable {
        // The 16 dp icon has no content description, so accessibility services skip it and its
        // meaning has to come from a text label shown with it.
        Icon(Icons.Filled.Article, null, modifier = Modifier.size(16.dp))
    }

    val myCommentsText: @Composable () -> Unit = @Composable {
        Text("我的评论")
    }

    val chatBubbleIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Filled.ChatBubbleOutline, null, modifier = Modifier.size(16.dp))
    }

    /**
     * The LazyItemScope receiver lets this value be passed directly as the content of a lazy list
     * item; the notice is requested with compact = true.
     */
    val shutdownNoticeItem: @Composable LazyItemScope.() -> Unit = @Composable {
        ShutdownNotice(compact = true)
    }

    val emptyPostsItem: @Composable LazyItemScope.() -> Unit = @Composable {
        EmptyState(
            icon = Icons.Filled.Article,
            title = "还没有发过帖",
            body = "去首页右下角的加号发一篇吧。",
        )
    }

    val emptyCommentsItem: @Composable LazyItemScope.() -> Unit = @Composable {
        EmptyState(
            icon = Icons.Filled.ChatBubbleOutline,
            title = "还没有评论",
            body = "去帖子下面说两句，这里就能看到。",
        )
    }

    /**
     * The RowScope receiver matches a Material 3 button's content slot, so the icon, the 8 dp
     * spacer and the label sit in one row in that order.
     */
    val logoutButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.Filled.PowerSettingsNew, null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("退出登录")
    }

    val deleteAccountLabel: @Composable () -> Unit = @Composable {
        Text("注销账号")
    }

    val deleteAccountText: @Composable RowScope.() -> Unit = @Composable {
        // The error colour marks this as the destructive choice, unlike the plain cancelText next
        // to it.
        Text("注销", color = MaterialTheme.colorScheme.error)
    }

    val cancelText: @Composable RowScope.() -> Unit = @Composable {
        Text("取消")
    }

    val changeAvatarBox: @Composable () -> Unit = @Composable {
        Box(contentAlignment = Alignment.Center) {
            // Unlike the list icons, this icon has a content description because it has no text
            // label of its own.
            Icon(Icons.Filled.AddAPhoto, "更换头像", modifier = Modifier.size(18.dp))
        }
    }

    val editProfileButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.Filled.Edit, null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("编辑资料")
    }

    val editProfileText: @Composable () -> Unit = @Composable {
        Text("编辑资料")
    }

    val backIconWithDesc: @Composable () -> Unit = @Composable {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
    }

    val pickFromAlbumText: @Composable RowScope.() -> Unit = @Composable {
        Text("从相册选一张")
    }

    val removeText: @Composable RowScope.() -> Unit = @Composable {
        Text("移除")
    }

    val nameLimitHint: @Composable () -> Unit = @Composable {
        // The 24-character limit is only stated in this hint; nothing in this object checks it.
        Text("最多 24 个字。别人看到的就是这个名字。")
    }

    val optionalHint: @Composable () -> Unit = @Composable {
        Text("可以留空。找回密码、接收通知时会用到。")
    }

    val changePasswordText: @Composable () -> Unit = @Composable {
        Text("修改密码")
    }

    /**
     * Same icon and description as backIconWithDesc, kept as its own instance.
     */
    val backIconAlt: @Composable () -> Unit = @Composable {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
    }
}
