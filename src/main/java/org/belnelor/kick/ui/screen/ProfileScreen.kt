/*
 * Renders the profile tab. A guest sees a login prompt. A signed-in user gets a card with account
 * actions, lists of their own posts and comments, and two form pages for editing the profile and
 * changing the password. ProfileScreen keeps one remembered view value and switches between the
 * main page and the form pages, and the back key returns to the main page. Each form keeps its
 * fields in remembered MutableState objects. On submit it sets a busy flag first, then passes the
 * fields and that flag to a submit function launched in the composition's coroutine scope. The
 * internal helpers below are shared building blocks: the section lists, the user card, the
 * sub-page frame, the text field and the avatar picker.
 */
package org.belnelor.kick.ui.screen

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.belnelor.kick.data.Comment
import org.belnelor.kick.data.ForumRepository
import org.belnelor.kick.data.LocalRepo
import org.belnelor.kick.data.Post
import org.belnelor.kick.data.User
import org.belnelor.kick.ui.component.EmptyState
import org.belnelor.kick.ui.component.UserAvatar
import org.belnelor.kick.ui.theme.LocalSettings
import org.belnelor.kick.ui.screen.ProfileScreenComposables as S

/** 我的：游客看到登录入口；登录后是资料卡、操作、我的帖子和我的评论，另有编辑资料 / 改密码两页。 */
@Composable
fun ProfileScreen(
    onLoginClick: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenTags: () -> Unit,
    onPostClick: (Post) -> Unit,
    onShowTip: (String) -> Unit,
) {
    // repo.me alone picks the branch: while it is null only the guest prompt is drawn and nothing
    // after the return runs.
    val repo = LocalRepo.current
    val me = repo.me
    // view is remembered ahead of the guest branch, so it keeps its last value across
    // recompositions while signing in or out flips that branch.
    var view by remember { mutableStateOf(ProfileView.MAIN) }
    if (me == null) {
        Scaffold(topBar = S.guestTopBar) { inner ->
            Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                EmptyState(Icons.Filled.Person, "还没登录", "登录后这里会列出你的帖子和评论。", "去登录", onLoginClick)
            }
        }
        // The early return also means the BackHandler below is never registered for a guest, so
        // back leaves the tab as usual.
        return
    }
    // The handler is enabled only away from MAIN. Back on the edit or password page returns to
    // MAIN, while back on MAIN falls through to the system.
    BackHandler(view != ProfileView.MAIN) { view = ProfileView.MAIN }
    when (view) {
        ProfileView.EDIT -> EditProfilePage(repo, me, onShowTip) { view = ProfileView.MAIN }
        ProfileView.PASSWORD -> ChangePasswordPage(repo, onShowTip) { view = ProfileView.MAIN }
        // MyProfilePage receives a setter so its buttons can open EDIT or PASSWORD; the form pages
        // only get a way back to MAIN.
        ProfileView.MAIN -> MyProfilePage(repo, me, onOpenSettings, onPostClick, onShowTip) { view = it }
    }
}

/**
 * The main page for a signed-in user. working disables the logout button while a logout runs, and
 * deleteOpen decides whether the delete-account dialog is shown.
 */
@Composable
private fun MyProfilePage(
    repo: ForumRepository, me: User, onOpenSettings: () -> Unit, onPostClick: (Post) -> Unit,
    onToast: (String) -> Unit, onView: (ProfileView) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Both flags are set before any coroutine starts. A second tap in the same frame then sees the
    // button already disabled.
    val working = remember { mutableStateOf(false) }
    val deleteOpen = remember { mutableStateOf(false) }
    // Keyed on me.uuid, so comments are reloaded when the page first shows and again only if a
    // different user is signed in, not on every recomposition.
    LaunchedEffect(me.uuid) { repo.refreshMyComments() }
    Scaffold(topBar = {
        TopAppBar(title = S.myTitleAlt, actions = { IconButton(onClick = onOpenSettings, content = S.settingsIcon) })
    }) { inner ->
        LazyColumn(
            Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(16.dp, 4.dp, 16.dp, 40.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                // The action rows go into UserCard's trailing slot, so they sit under the bio
                // inside the same card.
                UserCard(me) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { onView(ProfileView.EDIT) }, content = S.editProfileButtonContent)
                        TextButton(onClick = { onView(ProfileView.PASSWORD) }) { S.changePasswordText() }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = {
                            working.value = true
                            scope.launch { logoutSubmit(repo, onToast, working) }
                        }, enabled = !working.value, content = S.logoutButtonContent)
                        TextButton(onClick = { deleteOpen.value = true }) { S.deleteAccountLabel() }
                    }
                }
            }
            // Posts are looked up from the repository by my uuid on each recomposition, while
            // comments come from repo.myComments, the list the effect above refreshes.
            profileLists(repo, repo.postsBy(me.uuid), repo.myComments, onPostClick, onToast, S.articleIcon, S.myPostsText,
                S.emptyPostsItem, S.chatBubbleIcon, S.myCommentsText, S.emptyCommentsItem, S.shutdownNoticeItem)
        }
    }
    // The dialog is drawn outside the Scaffold whenever deleteOpen is true, and is closed by
    // writing false into that same state.
    if (deleteOpen.value) DeleteAccountDialog(repo, onToast, deleteOpen)
}

/**
 * A password-confirmed account deletion dialog. deleting is set before the request starts and,
 * together with deleteOpen, is handed to deleteAccountSubmit.
 */
@Composable
private fun DeleteAccountDialog(repo: ForumRepository, onToast: (String) -> Unit, deleteOpen: MutableState<Boolean>) {
    val scope = rememberCoroutineScope()
    val password = remember { mutableStateOf("") }
    val deleting = remember { mutableStateOf(false) }
    // While deleting is true, tapping outside or pressing back is ignored and the confirm button
    // is disabled, so the request cannot be sent twice from here.
    AlertDialog(
        onDismissRequest = { if (!deleting.value) deleteOpen.value = false },
        title = S.deleteAccountLabel,
        text = { ProfileField(password, "输入密码确认", password = true) },
        confirmButton = {
            TextButton(onClick = {
                deleting.value = true
                scope.launch { deleteAccountSubmit(repo, password, onToast, deleteOpen, deleting) }
            }, enabled = !deleting.value, content = S.deleteAccountText)
        },
        dismissButton = { TextButton(onClick = { deleteOpen.value = false }, content = S.cancelText) },
    )
}

/**
 * Each field is seeded from me once, because remember has no key. A change to me while the page is
 * open does not overwrite edits in progress.
 */
@Composable
private fun EditProfilePage(repo: ForumRepository, me: User, onToast: (String) -> Unit, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(me.name) }
    val bio = remember { mutableStateOf(me.bio) }
    val avatar = remember { mutableStateOf(me.avatar) }
    val email = remember { mutableStateOf(me.email) }
    val gender = remember { mutableStateOf(me.gender) }
    val busy = remember { mutableStateOf(false) }
    // The picker gets the name being typed, so the fallback avatar follows the nickname field
    // before saving.
    SubPage(S.editProfileText, S.backIconWithDesc, onBack) {
        AvatarPicker(name.value, avatar, onToast)
        ProfileField(name, "昵称", S.nameLimitHint)
        ProfileField(email, "邮箱", S.optionalHint, keyboard = KeyboardType.Email)
        ProfileField(gender, "性别")
        ProfileField(bio, "简介", singleLine = false)
        // busy goes true before launch, disabling save; editProfileSubmit receives every field
        // state plus onBack and busy.
        Button(onClick = {
            busy.value = true
            scope.launch { editProfileSubmit(repo, name, bio, avatar, email, gender, onToast, onBack, busy) }
        }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) { Text("保存") }
    }
}

/**
 * Both password fields start empty on every entry, because this page leaves composition when view
 * returns to MAIN.
 */
@Composable
private fun ChangePasswordPage(repo: ForumRepository, onToast: (String) -> Unit, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val oldPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    SubPage(S.changePasswordText, S.backIconAlt, onBack) {
        ProfileField(oldPassword, "当前密码", password = true)
        ProfileField(newPassword, "新密码", password = true)
        Button(onClick = {
            busy.value = true
            scope.launch { changePasswordSubmit(repo, oldPassword, newPassword, onToast, onBack, busy) }
        }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) { Text("确认修改") }
    }
}

/** 帖子与评论两段；服务器关闭时只放关闭提示。我的 / 他人主页共用。 */
internal fun LazyListScope.profileLists(
    repo: ForumRepository, posts: List<Post>, comments: List<Comment>,
    onOpenPost: (Post) -> Unit, onToast: (String) -> Unit,
    postsIcon: @Composable () -> Unit, postsTitle: @Composable () -> Unit, emptyPosts: @Composable LazyItemScope.() -> Unit,
    commentsIcon: @Composable () -> Unit, commentsTitle: @Composable () -> Unit, emptyComments: @Composable LazyItemScope.() -> Unit,
    shutdownNotice: @Composable LazyItemScope.() -> Unit,
) {
    // With the server shut down, only the notice item is emitted and the function returns, so
    // neither headers nor lists appear even when posts or comments are already loaded.
    if (repo.shutdown) { item(content = shutdownNotice); return }
    item { ProfileSectionHeader(postsIcon, postsTitle) }
    // An empty list yields one placeholder item instead of rows.
    if (posts.isEmpty()) item(content = emptyPosts)
    else {
        // The row content is built once per call and shared by every row, which picks its post by
        // index i.
        val content = PostItemContent(posts, onOpenPost)
        // Keys and content types are built from the list plus a selector, here each post's id and
        // the constant "post". For example, three posts yield items 0 to 2, and each is keyed
        // through that post's id.
        items(posts.size, ProfileItemKey({ it.id }, posts), ProfileItemContentType({ "post" }, posts)) { i -> content(this, i) }
    }
    item { ProfileSectionHeader(commentsIcon, commentsTitle) }
    if (comments.isEmpty()) item(content = emptyComments)
    else {
        // Comment rows also get onToast and repo, unlike post rows.
        val content = ProfileCommentContent(comments, onOpenPost, onToast, repo)
        items(comments.size, ProfileItemKey({ it.id }, comments), ProfileItemContentType({ "comment" }, comments)) { i -> content(this, i) }
    }
}

/**
 * The 8 dp top padding separates each header from the item above, on top of the list's 10 dp
 * spacing.
 */
@Composable
private fun ProfileSectionHeader(icon: @Composable () -> Unit, title: @Composable () -> Unit) {
    Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        icon()
        Spacer(Modifier.width(6.dp))
        // ProvideTextStyle lets the title lambda, which takes no style argument, pick up
        // titleSmall.
        ProvideTextStyle(MaterialTheme.typography.titleSmall, title)
    }
}

/** 头像、名字、@账号、简介；content 接在下面（我的主页放操作按钮）。 */
@Composable
internal fun UserCard(user: User, content: @Composable ColumnScope.() -> Unit = {}) {
    // A card showing avatar, name, account handle and bio, with the caller's extra content placed
    // last.
    Card(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                UserAvatar(user.name, user.avatar, 56)
                Spacer(Modifier.width(12.dp))
                Column {
                    // A blank name shows the placeholder label instead of an empty line.
                    Text(user.name.ifBlank { "未命名" }, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    // The if-expression is the right operand of the +. An admin named alice reads
                    // "@alice · 管理员", and anyone else reads just "@alice".
                    Text("@${user.uid}" + if (user.isAdmin) " · 管理员" else "", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }
            // A blank bio adds no Text, so it also adds no extra 8 dp gap.
            if (user.bio.isNotBlank()) Text(user.bio, style = MaterialTheme.typography.bodyMedium)
            // Caller content shares this Column, so it gets the same 8 dp spacing as the lines
            // above.
            content()
        }
    }
}

/** 带返回的子页：顶栏 + 可滚动的表单列。 */
@Composable
internal fun SubPage(title: @Composable () -> Unit, backIcon: @Composable () -> Unit, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // padding(inner) comes before verticalScroll, so the scroll area stops at the top bar. The 16
    // dp padding comes after it, so that padding scrolls with the form.
    Scaffold(topBar = { TopAppBar(title = title, navigationIcon = { IconButton(onClick = onBack, content = backIcon) }) }) { inner ->
        Column(
            Modifier.fillMaxSize().padding(inner).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

/**
 * When password is true it overrides both the masking and the keyboard type, and the keyboard
 * argument is ignored.
 */
@Composable
internal fun ProfileField(
    state: MutableState<String>, label: String, supportingText: (@Composable () -> Unit)? = null,
    password: Boolean = false, singleLine: Boolean = true, keyboard: KeyboardType = KeyboardType.Text,
) {
    // The field writes every keystroke straight into the caller's state, so the caller reads the
    // current text from that state when submitting.
    OutlinedTextField(
        state.value, { state.value = it }, Modifier.fillMaxWidth(),
        label = { Text(label) }, supportingText = supportingText, singleLine = singleLine,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else keyboard),
    )
}

/** 头像：点头像或「从相册选一张」换图，读成附件后取其数据；「移除」清空。 */
@Composable
internal fun AvatarPicker(name: String, avatar: MutableState<String>, onToast: (String) -> Unit) {
    // Picks an image, reads it as an attachment off the main thread, and stores its data string in
    // avatar.
    val context = LocalContext.current
    val settings = LocalSettings.current
    val scope = rememberCoroutineScope()
    // GetContent hands back null when nothing is picked, and in that case nothing changes.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            // readAttachment runs on the IO dispatcher and returns a Result. On success avatar
            // takes the attachment's data. On failure the exception message is shown, or a fixed
            // fallback when the message is null.
            withContext(Dispatchers.IO) { readAttachment(context, uri, settings) }
                .onSuccess { avatar.value = it.data }
                .onFailure { onToast(it.message ?: "这张图读不了") }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Tapping the avatar and the album button both launch the same picker, limited to image
        // MIME types.
        Box(Modifier.clickable { pick.launch("image/*") }) {
            UserAvatar(name, avatar.value, 64)
            Box(Modifier.align(Alignment.BottomEnd)) { S.changeAvatarBox() }
        }
        Spacer(Modifier.width(12.dp))
        TextButton(onClick = { pick.launch("image/*") }, content = S.pickFromAlbumText)
        // Remove is offered only for a non-blank avatar, and it resets avatar to the empty string.
        if (avatar.value.isNotBlank()) TextButton(onClick = { avatar.value = "" }, content = S.removeText)
    }
}
