/*
 * Gives one gallery item a plain ImageView built in code, with no layout, and has Glide load the
 * item's uri into it; with(this) ties that load to this fragment's lifecycle.
 */
package com.galbelix.school.ui.gallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide

/** Shows one image of the preview. */
class ImagePage(private val itemInfo: GalleryActivity.ItemInfo) : PreviewPage() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val imageView = ImageView(inflater.context)
        Glide.with(this).load(itemInfo.uri).into(imageView)
        return imageView
    }
}
