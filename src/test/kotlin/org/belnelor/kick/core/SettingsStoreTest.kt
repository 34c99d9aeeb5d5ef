/*
 * Checks SettingsStore against its SharedPreferences file: a full round trip, resetAll, and how
 * loading treats stored values that are out of range or of the wrong type. Each check builds a new
 * SettingsStore, so the state it reads comes from the file.
 */
package org.belnelor.kick.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val prefs get() = ctx.getSharedPreferences("skyarg_settings", Context.MODE_PRIVATE)

    @Test
    fun everyFieldSurvivesANewInstanceAndResetAllClears() {
        val changed = SettingsState(
            PaletteId.CUSTOM, 0xFF123456L, 1.5f, DarkMode.DARK, MotionLevel.STANDARD, 1.2f, SortOrder.DISCUSSED,
            ListDensity.COMPACT, false, false, false, 60, false, false, "http://10.0.2.2:9",
        )
        SettingsStore(ctx).update { changed }
        assertEquals(changed, SettingsStore(ctx).state)
        SettingsStore(ctx).resetAll()
        assertEquals(SettingsState(), SettingsStore(ctx).state)
    }

    @Test
    fun loadSanitisesStoredValues() {
        // NaN scale, quality 20, a blank server, an unknown palette and a sort stored as a Long
        // each fall back to a default or bound, while lowercase dark still reads as DARK.
        prefs.edit().putFloat("ui_scale", Float.NaN).putInt("image_quality", 20).putString("server_base", "  ")
            .putString("palette", "nope").putString("dark_mode", "dark").putLong("sort", 3L).commit()
        SettingsStore(ctx).state.let {
            assertEquals(1f, it.uiScale); assertEquals(40, it.imageQuality); assertEquals(DEFAULT_SERVER, it.serverBase)
            assertEquals(PaletteId.VIOLET, it.palette); assertEquals(SortOrder.NEW, it.defaultSort)
            assertEquals(DarkMode.DARK, it.darkMode) // a bad field resets only itself
        }
        // Scale 0.1 falls back to 1 rather than to a minimum, while quality 150 is clamped to 100.
        prefs.edit().putFloat("ui_scale", 0.1f).putInt("image_quality", 150).commit()
        SettingsStore(ctx).state.let { assertEquals(1f, it.uiScale); assertEquals(100, it.imageQuality) }
    }
}
