/*
 * Builds a VideoView for the item's uri in code and ties playback to the fragment: every onResume
 * starts or resumes it, every onPause pauses it, and the nullable cast skips both when no view
 * exists.
 */
package com.galbelix.school.ui.gallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView

/** Plays one video of the preview while the page is shown. */
class VideoPage(private val itemInfo: GalleryActivity.ItemInfo) : PreviewPage() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return VideoView(inflater.context).apply { setVideoURI(itemInfo.uri) }
    }

    override fun onResume() {
        super.onResume()
        (view as VideoView?)?.start()
    }

    override fun onPause() {
        super.onPause()
        (view as VideoView?)?.pause()
    }
}
