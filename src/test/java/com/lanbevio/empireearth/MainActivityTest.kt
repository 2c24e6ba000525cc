package com.lanbevio.empireearth

import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun downloadNeedsOwnership() {
        Host.prepare()
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().use {
            val views = Host.views(it.get().window.decorView)
            assertTrue(views.any { v -> v is TextView && v.text.toString() == "EMPIRE EARTH" })
            val box = views.filterIsInstance<CheckBox>().single()
            val action = views.filterIsInstance<Button>().first { v -> v !is CheckBox }
            assertEquals("Download (570 MB)", action.text.toString())
            assertFalse(action.isEnabled)
            box.performClick()
            assertTrue(action.isEnabled)
            box.performClick()
            assertFalse(action.isEnabled)
        }
    }

    @Test fun manifest() {
        val json = """{"schema":1,"packs":[{"id":"game","sha256":"ab","bytes":3,"tarBytes":9,"parts":[{"path":"p/0","bytes":3,"sha256":"cd"}]}]}"""
        assertEquals(listOf(Packs.Pack("game", "ab", 3, 9, listOf(Packs.Part("p/0", 3, "cd")))), Packs.parse(json))
        assertThrows(IllegalArgumentException::class.java) { Packs.parse(json.replace(":1,", ":2,")) }
    }
}
