/*
 * Uses App.instance as context, so calling before App.onCreate throws.
 */
package com.galbelix.school.util

import android.widget.Toast
import com.galbelix.school.App

object ToastUtils {
    fun show(msg: String) {
        Toast.makeText(App.instance, msg, Toast.LENGTH_SHORT).show()
    }
}
