/*
 * Blocks wait until the first onResume runs them in order and clears the list; shown never resets,
 * so later blocks run at once, paused or not.
 */
package com.galbelix.school.ui.gallery

import androidx.fragment.app.Fragment

/**
 * A page of [PreviewActivity]. [runWhenReady] runs its block once the page is shown (resumed);
 * [runOnExit] runs its block when the page has faded out, or at once when it has no view.
 */
abstract class PreviewPage : Fragment() {

    private var shown = false

    private val readyBlocks = mutableListOf<() -> Unit>()

    fun runWhenReady(block: () -> Unit) {
        if (shown) block() else readyBlocks.add(block)
    }

    override fun onResume() {
        super.onResume()
        shown = true
        readyBlocks.forEach { it() }
        readyBlocks.clear()
    }

    fun runOnExit(block: () -> Unit) {
        val page = view
        if (page == null) {
            block()
        } else {
            // block fires from the end action of a 300 ms fade to alpha 0, once the view is fully
            // transparent.
            page.animate().alpha(0f).setDuration(300).withEndAction { block() }.start()
        }
    }
}
