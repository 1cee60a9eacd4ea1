/*
 * One attachment: its Uri, its file name and a file size value.
 */
package com.cymevia.securecomm.ui2.illegalReport

import android.net.Uri

data class AttachBean(val uri: Uri, val fileName: String, val fileSize: Long)
