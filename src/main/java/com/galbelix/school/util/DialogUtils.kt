/*
 * Builds two modal dialogs on the given activity; setCancelable(false) blocks back-press and
 * outside-touch dismissal, so the rationale closes only through a button and the spinner only
 * through the returned Dialog.
 */
package com.galbelix.school.util

import android.app.Activity
import android.app.Dialog
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog

object DialogUtils {
    /**
     * Explains why a permission is asked; OK calls [callback] with true, cancel with false.
     */
    fun showPermissionRationale(activity: Activity, msg: String, callback: (Boolean) -> Unit) {
        // callback fires once, from whichever button closes the dialog.
        AlertDialog.Builder(activity)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> callback(true) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> callback(false) }
            .show()
    }

    /** Shows a spinner that the caller dismisses. */
    fun showLoading(activity: Activity): Dialog = Dialog(activity).apply {
        setContentView(ProgressBar(activity))
        setCancelable(false)
        show()
    }
}
