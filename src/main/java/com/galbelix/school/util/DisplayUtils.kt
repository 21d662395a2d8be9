/*
 * Rounds dp times the system density: 10 dp at 2.625 gives 26.
 */
package com.galbelix.school.util

import android.content.res.Resources

object DisplayUtils {
    fun dp2px(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}
