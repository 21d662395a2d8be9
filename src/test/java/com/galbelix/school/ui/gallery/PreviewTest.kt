/*
 * Exercises the preview pager on three items built from MediaStoreRows rows: an image, a video and
 * another image. Each test opens the activity through ResultContract's intent with a start
 * position, maxCount and checked set. It then moves pages through the ViewPager2 and reads the
 * result back with the same contract, so the checked set flows in and out through that contract.
 */
package com.galbelix.school.ui.gallery

import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.viewpager2.widget.ViewPager2
import com.galbelix.school.R
import com.galbelix.school.ui.MediaStoreRows
import com.galbelix.school.ui.idleFor
import com.galbelix.school.ui.idleUntil
import com.galbelix.school.ui.png
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class PreviewTest {

    private val media = MediaStoreRows.install()

    /**
     * A blank 64 px PNG gives the image rows a file to load. The video row has none.
     */
    private val picture = png(null, 64)

    private val image = GalleryActivity.ItemInfo(media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/png", 5000, 3, picture), 3, false)
    private val video = GalleryActivity.ItemInfo(media.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4", 5000, 2), 2, true)
    private val other = GalleryActivity.ItemInfo(media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/png", 5000, 1, picture), 1, false)

    private fun open(position: Int, maxCount: Int = 2, checked: Set<Uri> = emptySet()): PreviewActivity {
        val parameter = PreviewActivity.StartParameter(listOf(image, video, other), false, position, maxCount, checked)
        val intent = PreviewActivity.ResultContract().createIntent(RuntimeEnvironment.getApplication(), parameter)
        // 300 ms lets the pager settle on its first page before the test looks.
        return Robolectric.buildActivity(PreviewActivity::class.java, intent).setup().get().also { idleFor(300) }
    }

    private fun PreviewActivity.page(position: Int): View {
        findViewById<ViewPager2>(R.id.view_pager).currentItem = position
        idleFor(300)
        // ViewPager2's fragment adapter tags each page's fragment "f" plus its item id, which by
        // default is its position. requireView throws if the page has no view yet.
        return supportFragmentManager.findFragmentByTag("f$position")!!.requireView()
    }

    private val PreviewActivity.indexText get() = findViewById<TextView>(R.id.index_text).text.toString()

    private val PreviewActivity.checkBox get() = findViewById<CheckBox>(R.id.check_box)

    private val PreviewActivity.finishText get() = findViewById<TextView>(R.id.finish_text)

    private fun PreviewActivity.result() =
        PreviewActivity.ResultContract().parseResult(shadowOf(this).resultCode, shadowOf(this).resultIntent)

    @Test
    fun opensOnTheTappedPageAndPagesThroughImagesAndVideos() {
        val preview = open(1)
        // The index is shown one-based, so position 1 of 3 reads 2/3.
        assertEquals("2/3", preview.indexText)
        assertEquals(1f, preview.findViewById<View>(R.id.top_bar).alpha)
        val videoView = preview.page(1) as VideoView
        assertEquals(video.uri.toString(), shadowOf(videoView).videoURIString)
        assertEquals(ShadowVideoView.START, shadowOf(videoView).currentVideoState)

        val imageView = preview.page(2) as ImageView
        assertEquals("3/3", preview.indexText)
        // Leaving the video page pauses its playback.
        assertEquals(ShadowVideoView.PAUSE, shadowOf(videoView).currentVideoState)
        // The image loads off the main thread, so the test waits for the drawable.
        idleUntil { imageView.drawable != null }
        assertNotNull(imageView.drawable)
    }

    @Test
    fun theCheckBoxShowsThePagesChoiceAndIsDisabledUncheckedOnceMaxCountIsChosen() {
        val preview = open(0, checked = setOf(image.uri))
        assertTrue(preview.checkBox.isChecked)
        // One of the maxCount of 2 is already chosen.
        assertEquals("完成(1/2)", preview.finishText.text)
        preview.page(1)
        assertFalse(preview.checkBox.isChecked)
        preview.checkBox.performClick()
        assertEquals("完成(2/2)", preview.finishText.text)
        preview.page(2)
        // With two chosen, the third page cannot be checked: its box is unchecked and disabled.
        assertFalse(preview.checkBox.isChecked || preview.checkBox.isEnabled)
        preview.page(0)
        // A page that is already chosen keeps its box enabled so it can be unchosen.
        assertTrue(preview.checkBox.isEnabled)
        preview.checkBox.performClick()
        preview.page(1)
        preview.checkBox.performClick()
        // Unchoosing both empties the set and hides the confirm text.
        assertEquals(View.GONE, preview.finishText.visibility)
    }

    @Test
    fun confirmReturnsTheChosenUrisAndBackReturnsThemCancelledOnceThePageHasExited() {
        val confirmed = open(2, checked = setOf(image.uri))
        confirmed.checkBox.performClick()
        confirmed.finishText.performClick()
        idleFor(300)
        // True marks a confirm. The result lists the pre-checked image before the item chosen
        // here, in order of choice.
        assertEquals(PreviewActivity.Result(true, listOf(image.uri, other.uri)), confirmed.result())

        val backed = open(0, checked = setOf(image.uri, video.uri))
        // This unchecks the image, leaving only the video chosen.
        backed.checkBox.performClick()
        // Animation frames come only as the clock is moved, so the page's exit takes its time.
        ShadowChoreographer.setPaused(true)
        backed.findViewById<View>(R.id.back_button).performClick()
        idleFor(100)
        // 100 ms into the exit the activity has not finished, and by 300 ms it has.
        assertFalse(backed.isFinishing)
        idleFor(200)
        assertTrue(backed.isFinishing)
        // Back returns false along with the choices as they stand, which the gallery keeps.
        assertEquals(PreviewActivity.Result(false, listOf(video.uri)), backed.result())
    }
}
