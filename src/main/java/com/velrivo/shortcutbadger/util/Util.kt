/*
 * Checks whether the device runs Android API level Lollipop or higher.
 */
package com.velrivo.shortcutbadger.util

import android.os.Build

class Util private constructor() {

    companion object {

        fun hasLollipop() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    }
}
