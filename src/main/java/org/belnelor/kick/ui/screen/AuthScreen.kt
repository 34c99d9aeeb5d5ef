package org.belnelor.kick.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.launch
import org.belnelor.kick.data.LocalRepo
import org.belnelor.kick.ui.screen.ProfileScreenComposables as S

/** 登录（账号 + 密码）或注册（账号、昵称、密码、邮箱、性别、简介、头像），经 submitAuth 提交。 */
@Composable
fun AuthScreen(onClose: () -> Unit, onLoggedIn: () -> Unit, onMessage: (String) -> Unit) {
    val repo = LocalRepo.current
    val scope = rememberCoroutineScope()
    val register = remember { mutableStateOf(false) }
    val uid = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val gender = remember { mutableStateOf("") }
    val bio = remember { mutableStateOf("") }
    val avatar = remember { mutableStateOf("") }
    val key = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val title = if (register.value) "注册" else "登录"
    SubPage({ Text(title) }, S.backIconWithDesc, onClose) {
        if (register.value) {
            AvatarPicker(name.value, avatar, onMessage)
            ProfileField(uid, "账号")
            ProfileField(name, "昵称", S.nameLimitHint)
        } else ProfileField(key, "账号")
        ProfileField(password, "密码", password = true)
        if (register.value) {
            ProfileField(email, "邮箱", S.optionalHint, keyboard = KeyboardType.Email)
            ProfileField(gender, "性别")
            ProfileField(bio, "简介", singleLine = false)
        }
        Button(onClick = {
            busy.value = true
            scope.launch { submitAuth(repo, register, uid, name, password, email, gender, bio, avatar, key, onMessage, onLoggedIn, busy) }
        }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) { Text(if (busy.value) "请稍候…" else title) }
        TextButton(onClick = { register.value = !register.value }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) {
            Text(if (register.value) "已有账号？去登录" else "没有账号？注册一个")
        }
    }
}
