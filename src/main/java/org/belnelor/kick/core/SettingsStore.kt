/*
 * Keeps the app settings as one SettingsState in Compose state, mirrored to a private
 * SharedPreferences file. The state is loaded once when the store is built. Readers use state.
 * Writers go through update, which builds the next state from the current one, publishes it so
 * observers recompose, then saves it. resetAll publishes defaults and empties the file.
 */
package org.belnelor.kick.core

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * 用户设置，存在 SharedPreferences 里。
 */
class SettingsStore(context: Context) {

    /**
     * This must stay declared before holder, because property initializers run in order and
     * holder's initializer calls load, which reads prefs.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val holder: MutableState<SettingsState> = mutableStateOf(load())

    val state: SettingsState
        get() = holder.value

    /**
     * The transform must return the whole next state. Every key is rewritten on each call, not
     * only the changed one.
     */
    fun update(transform: (SettingsState) -> SettingsState) {
        val next = transform(state)
        holder.value = next
        save(next)
    }

    /** 恢复全部默认设置并清空偏好。 */
    fun resetAll() {
        // Once every key is gone, a later load finds no stored values.
        holder.value = SettingsState()
        prefs.edit().clear().apply()
    }

    private fun load(): SettingsState {
        // d supplies the fallback for every field read with a typed getter.
        val d = SettingsState()
        // Each field has its own runCatching, so only that field falls back to its default. This
        // covers a value stored with the wrong type, where getFloat on a String throws
        // ClassCastException.
        return runCatching {
            // uiScale must be finite and above 0.1, so NaN or 0.05 becomes the default.
            // imageQuality is clamped, so 20 reads as 40 and 150 as 100. A blank serverBase such
            // as "  " becomes the default.
            SettingsState(
                palette = runCatching { PaletteId.from(prefs.getString(K_PALETTE, null)) }
                    .getOrDefault(PaletteId.VIOLET),
                customSeed = runCatching { prefs.getLong(K_CUSTOM_SEED, d.customSeed) }
                    .getOrDefault(d.customSeed),
                colorfulness = runCatching { prefs.getFloat(K_COLORFULNESS, d.colorfulness) }
                    .getOrDefault(d.colorfulness),
                darkMode = runCatching { DarkMode.from(prefs.getString(K_DARK_MODE, null)) }
                    .getOrDefault(DarkMode.SYSTEM),
                motion = runCatching { MotionLevel.from(prefs.getString(K_MOTION, null)) }
                    .getOrDefault(MotionLevel.EXPRESSIVE),
                uiScale = runCatching { prefs.getFloat(K_UI_SCALE, d.uiScale) }
                    .getOrDefault(d.uiScale)
                    .let { if (it.isFinite() && it > 0.1f) it else d.uiScale },
                defaultSort = runCatching { SortOrder.from(prefs.getString(K_SORT, null)) }
                    .getOrDefault(SortOrder.NEW),
                density = runCatching { ListDensity.from(prefs.getString(K_DENSITY, null)) }
                    .getOrDefault(ListDensity.COZY),
                showPostImages = runCatching { prefs.getBoolean(K_SHOW_IMAGES, d.showPostImages) }
                    .getOrDefault(d.showPostImages),
                showNsfwTags = runCatching { prefs.getBoolean(K_SHOW_NSFW, d.showNsfwTags) }
                    .getOrDefault(d.showNsfwTags),
                autoRefreshOnOpen = runCatching { prefs.getBoolean(K_AUTO_REFRESH, d.autoRefreshOnOpen) }
                    .getOrDefault(d.autoRefreshOnOpen),
                imageQuality = runCatching { prefs.getInt(K_IMG_QUALITY, d.imageQuality) }
                    .getOrDefault(d.imageQuality).coerceIn(40, 100),
                confirmBeforePost = runCatching { prefs.getBoolean(K_CONFIRM_POST, d.confirmBeforePost) }
                    .getOrDefault(d.confirmBeforePost),
                hapticFeedback = runCatching { prefs.getBoolean(K_HAPTIC, d.hapticFeedback) }
                    .getOrDefault(d.hapticFeedback),
                serverBase = runCatching { prefs.getString(K_SERVER, d.serverBase)?.ifBlank { null } ?: d.serverBase }
                    .getOrDefault(d.serverBase),
            )
        }.getOrElse {
            // 读取失败就清掉偏好，全用默认
            runCatching { prefs.edit().clear().apply() }
            // This is reached only if something outside the per-field guards throws, such as the
            // SettingsState constructor. The stored values are wiped and defaults are returned.
            d
        }
    }

    /**
     * All fields go into one editor. apply updates the in-memory map at once and writes to disk in
     * the background. Enum fields are stored by their id.
     */
    private fun save(s: SettingsState) {
        prefs.edit()
            .putString(K_PALETTE, s.palette.id)
            .putLong(K_CUSTOM_SEED, s.customSeed)
            .putFloat(K_COLORFULNESS, s.colorfulness)
            .putString(K_DARK_MODE, s.darkMode.id)
            .putString(K_MOTION, s.motion.id)
            .putFloat(K_UI_SCALE, s.uiScale)
            .putString(K_SORT, s.defaultSort.id)
            .putString(K_DENSITY, s.density.id)
            .putBoolean(K_SHOW_IMAGES, s.showPostImages)
            .putBoolean(K_SHOW_NSFW, s.showNsfwTags)
            .putBoolean(K_AUTO_REFRESH, s.autoRefreshOnOpen)
            .putInt(K_IMG_QUALITY, s.imageQuality)
            .putBoolean(K_CONFIRM_POST, s.confirmBeforePost)
            .putBoolean(K_HAPTIC, s.hapticFeedback)
            .putString(K_SERVER, s.serverBase)
            .apply()
    }

    /**
     * load and save share these keys, so renaming one leaves the old stored value unread and that
     * field falls back to its default.
     */
    private companion object {
        const val PREFS_NAME = "skyarg_settings"
        const val K_PALETTE = "palette"
        const val K_CUSTOM_SEED = "custom_seed"
        const val K_COLORFULNESS = "colorfulness"
        const val K_DARK_MODE = "dark_mode"
        const val K_MOTION = "motion"
        const val K_UI_SCALE = "ui_scale"
        const val K_SORT = "sort"
        const val K_DENSITY = "density"
        const val K_SHOW_IMAGES = "show_images"
        const val K_SHOW_NSFW = "show_nsfw_tags"
        const val K_AUTO_REFRESH = "auto_refresh"
        const val K_IMG_QUALITY = "image_quality"
        const val K_CONFIRM_POST = "confirm_before_post"
        const val K_HAPTIC = "haptic"
        const val K_SERVER = "server_base"
    }
}
