/*
 * Chooses whether LiveEvent holds an unobserved value for its first observer.
 */
package com.cymevia.securecomm.ui2.mvvm

enum class LiveEventConfig {
    Normal, PreferFirstObserver
}
