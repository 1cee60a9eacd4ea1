/*
 * Builds the three listed view models, giving each the application and account string that the
 * plain AndroidViewModelFactory cannot pass. Any other requested class throws
 * IllegalArgumentException instead of falling back to the superclass.
 */
package com.cymevia.securecomm.ui2.mvvm

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.cymevia.securecomm.ui2.calendarSheet.CalendarViewModel
import com.cymevia.securecomm.ui2.pay.PayViewModel
import com.cymevia.securecomm.ui2.progressPage.ProgressPageViewModel

//ViewModelFactory提供带有参数的Factory
class ViewModelFactory(
    private val application: Application,
    private val account: String
) : ViewModelProvider.AndroidViewModelFactory(application) {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The when result is cast to T unchecked, so each branch must construct the type its
        // condition tests.
        return when {
            // isAssignableFrom is true when the requested class is this type or one of its
            // supertypes. For example, asking for ViewModel itself matches this first branch.
            modelClass.isAssignableFrom(ProgressPageViewModel::class.java) -> {
                ProgressPageViewModel(
                    application = application,
                    account = account
                )
            }

            modelClass.isAssignableFrom(CalendarViewModel::class.java) -> {
                CalendarViewModel(
                    application = application,
                    account = account
                )
            }

            modelClass.isAssignableFrom(PayViewModel::class.java) -> {
                PayViewModel(
                    application = application,
                    account = account
                )
            }

            else -> {
                throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
            }
        } as T
    }
}
