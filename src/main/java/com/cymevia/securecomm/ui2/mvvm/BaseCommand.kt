/*
 * Result is either an Error holding its Throwable or a Success with optional toast text and tag.
 */
package com.cymevia.securecomm.ui2.mvvm

sealed class BaseCommand {
    class Error(val error: Throwable): BaseCommand()
    class Success(val toastMessage: String?, val tag: Any?): BaseCommand()
}
