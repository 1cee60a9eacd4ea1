/*
 * Features the progress page can run; only chat export exists.
 */
package com.cymevia.securecomm.ui2.progressPage

enum class ProgressPageFeature {
    ExportChatHistory
}
