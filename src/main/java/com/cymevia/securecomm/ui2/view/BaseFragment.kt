/*
 * Gives fragments the main account, read lazily from preferences, a long toast posted to the UI
 * thread, and progress-dialog calls that reach the host activity only when it is a BaseActivity.
 */
package com.cymevia.securecomm.ui2.view

import android.widget.Toast
import androidx.fragment.app.Fragment
import com.cymevia.securecomm.ui.util.PreferenceUtil
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities

open class BaseFragment : Fragment() {
    /**
     * Read on first access and then cached, so later changes to the stored main account are not
     * seen by this fragment.
     */
    protected val account: String by lazy {
        PreferenceUtil.getInstance().mainAccount
    }

    fun showToast(toast: String) {
        AndroidUtilities.runOnUIThread {
            // The fragment may be detached by the time the posted block runs.
            val context = context ?: return@runOnUIThread
            Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
        }
    }

    protected fun showProgressDialog() {
        val activity = activity
        if (activity is BaseActivity) {
            activity.showProgressDialog()
        }
    }

    protected fun hideProgressDialog() {
        val activity = activity
        if (activity is BaseActivity) {
            activity.hideProgressDialog()
        }
    }
}
