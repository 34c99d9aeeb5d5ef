package org.belnelor.kick.ui.theme

import android.content.Context
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MotionScheme
import androidx.compose.material3.Typography
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import org.belnelor.kick.core.DarkMode
import org.belnelor.kick.core.MotionLevel
import org.belnelor.kick.core.PaletteId
import org.belnelor.kick.core.SettingsState

/**
 * Local providers so any composable can read the *resolved* settings.
 *
 * Light/dark is resolved into [LocalThemeDark]; the resulting colour scheme is
 * available via [LocalColorScheme] (and `MaterialTheme`).
 */
val LocalSettings = staticCompositionLocalOf { SettingsState() }
val LocalThemeDark = staticCompositionLocalOf { false }
/**
 * Defaults apply only when read outside SkyArgTheme, which means a light scheme and a default
 * SettingsState.
 */
val LocalColorScheme = staticCompositionLocalOf { lightColorScheme() }
val LocalPalette
    /**
     * Outside SkyArgTheme this reads the default SettingsState's palette, not the user's choice.
     */
    @Composable get() = LocalSettings.current.palette

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun SkyArgTheme(settings: SettingsState, content: @Composable () -> Unit) {
    // With SYSTEM, isDark follows the device setting, and because isDark is a remember key, the
    // scheme is rebuilt when the device switches mode.
    val isDark = when (settings.darkMode) {
        DarkMode.LIGHT -> false
        DarkMode.DARK -> true
        DarkMode.SYSTEM -> isSystemInDarkTheme()
    }
    val context = LocalContext.current
    // Dynamic colour needs Android 12 (API 31, S) or later; on older devices a DYNAMIC choice
    // falls back to the custom palette below.
    val canDynamic = settings.palette == PaletteId.DYNAMIC && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    // Dynamic → the wallpaper palette; dynamic without support → the custom
    // palette; anything else → a scheme from the chosen palette's tones. Built
    // once in remember and handed to MaterialTheme so `colorScheme.*`
    // consumers and LocalColorScheme both see the same scheme.
    val scheme = remember(settings.palette, settings.customSeed, settings.colorfulness, isDark, canDynamic) {
        if (canDynamic) dynamicScheme(context, isDark)
        else paletteScheme(
            if (settings.palette == PaletteId.DYNAMIC) PaletteId.CUSTOM else settings.palette,
            isDark, settings.customSeed, settings.colorfulness,
        )
    }

    val motion = when (settings.motion) {
        MotionLevel.EXPRESSIVE -> MotionScheme.expressive()
        MotionLevel.STANDARD -> MotionScheme.standard()
    }

    // These locals wrap the Material theme so content sees the same settings, dark flag and scheme
    // through either route.
    CompositionLocalProvider(
        LocalSettings provides settings,
        LocalThemeDark provides isDark,
        LocalColorScheme provides scheme,
    ) {
        MaterialExpressiveTheme(colorScheme = scheme, motionScheme = motion, typography = skyArgTypography, content = content)
    }
}

private val skyArgTypography = Typography()

private fun dynamicScheme(context: Context, isDark: Boolean): ColorScheme =
    if (isDark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)

/** The resolved Material colour scheme for the current theme. */
val AppColors: ColorScheme
    @Composable get() = MaterialTheme.colorScheme
