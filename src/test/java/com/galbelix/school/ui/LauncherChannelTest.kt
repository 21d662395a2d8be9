/*
 * Checks the launcher channel of MainActivity through DartSide: which launcher entry is enabled,
 * which one started the app, toasts, and the cache clearing that starting the activity sets off.
 */
package com.galbelix.school.ui

import android.content.ComponentName
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
import com.galbelix.school.runner.DartSide
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import unnamed.CacheFiles

@RunWith(RobolectricTestRunner::class)
class LauncherChannelTest {

    private val channel = "com.galbelix.school"
    private val main = ComponentName("com.galbelix.school", "com.galbelix.school.ui.MainActivity")
    /**
     * red is the alias MainActivity.Red; Red is the name changeLogo and getLogoName use for it.
     */
    private val red = ComponentName("com.galbelix.school", "com.galbelix.school.ui.MainActivity.Red")

    @Test
    fun changeLogoEnablesTheNamedAliasAndDisablesTheRunningEntry() {
        val dart = DartSide()
        val packageManager = dart.activity.packageManager
        // changeLogo is left unanswered; its effect shows only in the enabled states.
        assertEquals("no answer", dart.call(channel, "changeLogo", mapOf("name" to "Red")).toString())
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(main))
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(red))
    }

    @Test
    fun changeLogoWithoutNameSelectsMainActivityWhichChangesNothingWhenRunning() {
        val dart = DartSide()
        val packageManager = dart.activity.packageManager
        fun states() = listOf(main, red).map { packageManager.getComponentEnabledSetting(it) }
        val before = states()
        // An empty and a missing name both select MainActivity, already the running entry, so no
        // state changes.
        dart.call(channel, "changeLogo", mapOf("name" to ""))
        dart.call(channel, "changeLogo")
        assertEquals(before, states())

        val fromAlias = DartSide(red.className)
        // Started through the alias, the same call disables the alias and enables MainActivity.
        fromAlias.call(channel, "changeLogo")
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(red))
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(main))
    }

    @Test
    fun getLogoNameNamesTheEntryTheAppWasStartedThrough() {
        // Through MainActivity the name is empty; through the alias it is Red.
        assertEquals("success \"\"", DartSide().call(channel, "getLogoName").toString())
        assertEquals("success \"Red\"", DartSide(red.className).call(channel, "getLogoName").toString())
    }

    @Test
    fun showToastShowsTheMessageAndNothingForABlankOrMissingOne() {
        val dart = DartSide()
        // A blank message and a missing one show no toast, and showToast gets no answer.
        dart.call(channel, "showToast", mapOf("msg" to " "))
        dart.call(channel, "showToast")
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals("no answer", dart.call(channel, "showToast", mapOf("msg" to "你好")).toString())
        assertEquals("你好", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anyOtherMethodIsNotImplemented() {
        assertEquals("notImplemented", DartSide().call(channel, "openSettings").toString())
    }

    @Test
    fun startClearsTheCachesAndKeepsEverythingElse() {
        val app = RuntimeEnvironment.getApplication()
        val cache = app.cacheDir
        fun file(parent: File, name: String) = File(parent, name).apply { parentFile!!.mkdirs(); writeText("x") }
        // Removed: named folders resolved through CacheFiles, compressor and file_picker, a
        // lowercase hex-and-hyphen folder name, scaled_photo.png, and CAP files ending .jpg and
        // REC files ending .mp4.
        val removed = listOf("luban_disk_cache", "compress", "image", "video", "share").map {
            file(CacheFiles.resolve(app, it), "a.jpg").parentFile!!
        } + listOf(
            file(File(cache, "compressor"), "a").parentFile!!,
            file(File(cache, "file_picker"), "b").parentFile!!,
            file(File(cache, "0f8fad5b-d9cb-469f-a165-70867728950e"), "c").parentFile!!,
            file(cache, "scaled_photo.png"),
            file(cache, "CAP123.jpg"),
            file(cache, "REC123.mp4"),
        )
        // Kept: the same hex name in uppercase, a folder named scaled_dir, CAP with .png, REC with
        // .jpg and an unrelated file, so matching depends on case and extension.
        val kept = listOf(
            file(File(cache, "0F8FAD5B-D9CB-469F-A165-70867728950E"), "c").parentFile!!,
            File(cache, "scaled_dir").apply { mkdirs() },
            file(cache, "CAP123.png"),
            file(cache, "REC123.jpg"),
            file(cache, "notes.txt"),
        )
        // Constructing DartSide launches the activity, which starts the clearing; the loop polls
        // every 20 ms for up to 5 s because deletion completes off the test thread.
        DartSide()
        val deadline = System.currentTimeMillis() + 5000
        while (removed.any { it.exists() } && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // The message lists whatever still exists once the wait ends.
        assertFalse(removed.filter { it.exists() }.toString(), removed.any { it.exists() })
        assertTrue(kept.all { it.exists() })
    }
}
