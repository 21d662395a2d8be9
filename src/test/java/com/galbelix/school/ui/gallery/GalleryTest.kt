/*
 * Drives the gallery screen end to end. Each test seeds MediaStoreRows, opens the activity through
 * its contract's intent, works the grid, and reads the result back with the same contract's
 * parseResult. SDK_INT is forced to 32 before each test and restored after, so the storage
 * permission and its rationale are the ones asked. The preview helper hands the gallery's started
 * intent to a real PreviewActivity and delivers that activity's result back, so gallery and
 * preview state are checked together across the round trip.
 */
package com.galbelix.school.ui.gallery

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Parcel
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galbelix.school.R
import com.galbelix.school.runner.DartSide
import com.galbelix.school.ui.MediaStoreRows
import com.galbelix.school.ui.answerRationale
import com.galbelix.school.ui.idleFor
import com.galbelix.school.ui.idleUntil
import com.galbelix.school.ui.gallery.GalleryActivity.MediaType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The gallery as its contracts open it on a phone below API 33, where they give its intent. */
@RunWith(RobolectricTestRunner::class)
class GalleryTest {

    private val media = MediaStoreRows.install()
    private val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    private val app = RuntimeEnvironment.getApplication()
    private val sdk = Build.VERSION.SDK_INT

    @Before
    fun belowApi33() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)

    @After
    fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

    private fun list(maxCount: Int, type: MediaType = MediaType.IMAGE) =
        GalleryActivity.SelectListContract().createIntent(app, GalleryActivity.SelectListParameter(maxCount, type))

    private fun open(intent: Intent) = Robolectric.buildActivity(GalleryActivity::class.java, intent).setup().get()

    /** Opens the gallery with the permission already granted and waits until its items are shown. */
    private fun granted(intent: Intent): GalleryActivity {
        // Granting first means no rationale dialog appears.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        return open(intent).apply { loaded() }
    }

    /**
     * Waits for the latest dialog, which is the loading one once the permission is settled, to
     * close. This needs some dialog to have been shown.
     */
    private fun GalleryActivity.loaded() = idleUntil { !ShadowDialog.getLatestDialog().isShowing }

    private val GalleryActivity.grid get() = findViewById<RecyclerView>(R.id.recyclerview)

    private val GalleryActivity.complete get() = findViewById<TextView>(R.id.textview_complete)

    private fun GalleryActivity.uris() = (grid.adapter as GalleryActivity.GalleryAdapter).items.map { it.uri }

    private fun GalleryActivity.cell(position: Int): View {
        // Items off screen have no view holder, so the grid scrolls first and the looper runs the
        // layout pass. The !! fails if the position still has no holder.
        grid.scrollToPosition(position)
        idleFor(0)
        return grid.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun GalleryActivity.checkbox(position: Int) = cell(position).findViewById<ImageView>(R.id.imageview_checkbox)

    private fun GalleryActivity.check(position: Int) = checkbox(position).performClick()

    private fun GalleryActivity.result() =
        GalleryActivity.SelectListContract().parseResult(shadowOf(this).resultCode, shadowOf(this).resultIntent)

    /** Taps the item, runs the preview it opens through [user], and hands the preview's result back. */
    private fun GalleryActivity.preview(position: Int, user: (PreviewActivity) -> Unit): Intent {
        cell(position).findViewById<View>(R.id.imageview).performClick()
        // The tap is expected to start the preview for a result, and the recorded intent is what
        // the gallery asked for.
        val start = shadowOf(this).nextStartedActivityForResult.intent
        // The system hands the preview its intent through a parcel.
        val parcel = Parcel.obtain().apply { start.writeToParcel(this, 0); setDataPosition(0) }
        val preview = Robolectric.buildActivity(PreviewActivity::class.java, Intent.CREATOR.createFromParcel(parcel)).setup().get()
        user(preview)
        // Gives the preview's closing animation time to end. A back press in PreviewTest finishes
        // only somewhere between 100 and 300 ms.
        idleFor(400)
        assertTrue(preview.isFinishing)
        // Delivers the preview's result through the gallery's registered launcher, as the system
        // does on return.
        shadowOf(this).receiveResult(start, shadowOf(preview).resultCode, shadowOf(preview).resultIntent)
        return start
    }

    @Test
    fun withoutThePermissionTheRationaleAsksCancelClosesAndARefusalClosesWithAToast() {
        val cancelled = open(list(2))
        answerRationale(false)
        assertTrue(cancelled.isFinishing)

        val refused = open(list(2))
        answerRationale(true)
        // The rationale was accepted, so the refusal now comes from the permission answer itself,
        // and the gallery closes with the toast.
        DartSide.answerPermission(refused, false)
        assertEquals("无法获取读取文件权限", ShadowToast.getTextOfLatestToast())
        assertTrue(refused.isFinishing)
    }

    @Test
    fun jpegAndPngOver1024BytesShowNewestFirstInFourColumnsAndForVideoOnlyMp4Marked() {
        // Only image/jpeg or image/png rows over 1024 bytes should show, so the gif and the
        // 1024-byte png are left out. The newest date_added comes first, so newer (40) precedes
        // older (10).
        val older = media.add(images, "image/jpeg", 1025, 10)
        media.add(images, "image/gif", 5000, 20)
        media.add(images, "image/png", 1024, 30)
        val newer = media.add(images, "image/png", 5000, 40)
        val videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        // Among the videos only this mp4 qualifies: the 3gpp has the wrong type, and the other mp4
        // is exactly 1024 bytes.
        val video = media.add(videos, "video/mp4", 5000, 5)
        media.add(videos, "video/3gpp", 5000, 6)
        media.add(videos, "video/mp4", 1024, 7)

        val gallery = open(list(2))
        answerRationale(true)
        DartSide.answerPermission(gallery, true)
        val loading = ShadowDialog.getLatestDialog()
        gallery.loaded()
        // The last dialog before loading ends is the loading one, not the rationale, and it has
        // closed.
        assertFalse(loading is AlertDialog || loading.isShowing)
        assertEquals(listOf(newer, older), gallery.uris())
        assertEquals(4, (gallery.grid.layoutManager as GridLayoutManager).spanCount)
        assertEquals(View.GONE, gallery.cell(0).findViewById<View>(R.id.imageview_video_play).visibility)
        gallery.findViewById<View>(R.id.button_back).performClick()
        assertTrue(gallery.isFinishing)
        // Leaving by the back button gives an empty list from parseResult.
        assertEquals(emptyList<Any>(), gallery.result())

        val videoGallery = open(list(1, MediaType.VIDEO)).apply { loaded() }
        // No rationale is left showing. The grant answered for the first gallery still holds, so
        // this opening goes straight to loading.
        assertFalse(ShadowDialog.getShownDialogs().last { it is AlertDialog }.isShowing)
        assertEquals(listOf(video), videoGallery.uris())
        assertEquals(View.VISIBLE, videoGallery.cell(0).findViewById<View>(R.id.imageview_video_play).visibility)
    }

    @Test
    fun checkboxesSelectUpToMaxCountAndConfirmReturnsTheUrisInTheOrderChosen() {
        // Dates 3, 2 and 1 put a at position 0, b at position 1 and the third row at position 2.
        val (a, b, _) = (3 downTo 1).map { media.add(images, "image/png", 5000, it.toLong()) }
        val gallery = granted(list(2))
        gallery.check(2)
        gallery.check(0)
        assertEquals("完成(2/2)", gallery.complete.text)
        gallery.check(1)
        // A third check past maxCount 2 is refused with a toast, and the box stays inactive.
        assertEquals("最多只能选择2个文件", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.ic_checkbox_inactive, shadowOf(gallery.checkbox(1).drawable).createdFromResId)
        gallery.check(2)
        assertEquals("完成(1/2)", gallery.complete.text)
        gallery.check(0)
        // With nothing checked, the confirm text is hidden.
        assertEquals(View.GONE, gallery.complete.visibility)
        gallery.check(1)
        gallery.check(0)
        assertEquals(R.drawable.ic_checkbox_active, shadowOf(gallery.checkbox(1).drawable).createdFromResId)
        assertEquals(View.VISIBLE, gallery.complete.visibility)
        gallery.complete.performClick()
        // b was checked before a, so the result keeps that order: b, then a.
        assertEquals(listOf(b, a), gallery.result())
    }

    @Test
    fun tappingAnItemOpensThePreviewOnTheItemsAroundItAndTheGalleryKeepsWhatThePreviewChose() {
        // Dates 60 down to 1 put uris[i] at grid position i.
        val uris = (60 downTo 1).map { media.add(images, "image/png", 5000, it.toLong()) }
        val gallery = granted(list(3))
        gallery.check(0)
        val start = gallery.preview(55) { it.findViewById<View>(R.id.back_button).performClick() }
        assertEquals(PreviewActivity::class.java.name, start.component!!.className)
        // Tapping position 55 hands the preview positions 5 to 59. Index 50 in that list is the
        // tapped item: 55 minus the 5 left out.
        assertEquals(uris.subList(5, 60), start.getParcelableArrayExtra("item_info")!!.map { (it as GalleryActivity.ItemInfo).uri })
        assertEquals(50, start.getIntExtra("position", -1))
        // The preview receives the current selection so it can show and count it.
        assertEquals(listOf(uris[0]), start.getParcelableArrayExtra("checked_set")!!.toList())
        // Backing out without changes leaves the gallery's selection as it was.
        assertEquals("完成(1/3)", gallery.complete.text)

        gallery.preview(55) { preview ->
            preview.findViewById<CheckBox>(R.id.check_box).performClick()
            preview.findViewById<View>(R.id.back_button).performClick()
        }
        assertEquals("完成(2/3)", gallery.complete.text)
        // The choice made in the preview is copied back onto the gallery's own checkbox.
        assertEquals(R.drawable.ic_checkbox_active, shadowOf(gallery.checkbox(55).drawable).createdFromResId)

        gallery.preview(1) { preview ->
            preview.findViewById<CheckBox>(R.id.check_box).performClick()
            preview.findViewById<View>(R.id.finish_text).performClick()
        }
        // Confirming in the preview closes the gallery too, with the choices in the order made:
        // position 0, then 55, then 1.
        assertEquals(listOf(uris[0], uris[55], uris[1]), gallery.result())
    }

    @Test
    fun singleModeHasNoCheckboxesAndReturnsTheItemConfirmedInThePreview() {
        // Dates 2 and 1 put b at position 1.
        val (_, b) = (2 downTo 1).map { media.add(images, "image/png", 5000, it.toLong()) }
        val contract = GalleryActivity.SelectContract()
        val parameter = GalleryActivity.SelectParameter(MediaType.IMAGE)
        val gallery = granted(contract.createIntent(app, parameter))
        // In single mode the grid cells have no checkbox.
        assertEquals(View.GONE, gallery.checkbox(0).visibility)
        gallery.preview(1) { preview ->
            val finish = preview.findViewById<TextView>(R.id.finish_text)
            assertEquals("完成", finish.text)
            assertEquals(View.GONE, preview.findViewById<View>(R.id.relativelayout_footer).visibility)
            finish.performClick()
        }
        // The preview's confirm returns just the shown item, paired with the parameter the gallery
        // was opened with.
        assertEquals(GalleryActivity.SelectResult(b, parameter), contract.parseResult(shadowOf(gallery).resultCode, shadowOf(gallery).resultIntent))
    }
}
