/*
 * Reads the app's resources through the Robolectric application context and checks the app name's
 * value and that each hand-written R id resolves to its expected type and entry name.
 */
package org.belnelor.kick

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The hand-written R ids name the resources that aapt2 linked into the app's table. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun rIdsNameTheLinkedResources() {
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        assertEquals("SkyArg", res.getString(R.string.app_name))
        // getResourceName returns package:type/name, so substringAfter(':') keeps only the type
        // and entry; a name ending in ':string/app_name' compares as 'string/app_name'.
        mapOf(
            R.string.app_name to "string/app_name",
            R.style.Theme_SkyArg to "style/Theme.SkyArg",
            R.color.skyg_window_background to "color/skyg_window_background",
            R.color.ic_launcher_background to "color/ic_launcher_background",
            R.mipmap.ic_launcher to "mipmap/ic_launcher",
            R.mipmap.ic_launcher_round to "mipmap/ic_launcher_round",
            R.mipmap.ic_launcher_foreground to "mipmap/ic_launcher_foreground",
            R.drawable.ic_launcher_monochrome to "drawable/ic_launcher_monochrome",
        ).forEach { (id, name) -> assertEquals(name, res.getResourceName(id).substringAfter(':')) }
    }
}
