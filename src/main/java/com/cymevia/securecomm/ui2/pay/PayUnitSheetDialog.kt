/*
 * Shows a bottom sheet that lists pay tokens and passes the tapped token to a listener. The caller
 * supplies the token list, the current token and the listener through setPayUnitSheetCallback.
 * onCreateDialog then builds the adapter, fills it once from those fields and opens the sheet
 * fully expanded, and onStart expands it again. The sheet cannot be dragged, and the fragment
 * dismisses itself whenever the sheet reaches the hidden state.
 */
package com.cymevia.securecomm.ui2.pay

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.cymevia.securecomm.R
import com.cymevia.securecomm.ui.util.Log
import com.cymevia.securecomm.ui2.pay.PayAssetsEntity.PayAssetsToken

class PayUnitSheetDialog : BottomSheetDialogFragment() {
    companion object {
        val TAG: String = PayUnitSheetDialog::class.java.simpleName
    }
    private var mBehavior: BottomSheetBehavior<View>? = null
    private var payUnitRecyclerView: RecyclerView? = null
    /**
     * Assigned only in onCreateDialog, so reading it from outside before the dialog exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var payUnitListAdapter: PayUnitListAdapter

    private var callbackListener: CallbackListener? = null
    private var tokens: ArrayList<PayAssetsToken>? = null
    private var currentToken: PayAssetsToken? = null

    /**
     * Must be called before the dialog is created, because onCreateDialog reads these fields once.
     * They are not saved in the Bundle, so a fragment recreated without them closes itself.
     */
    fun setPayUnitSheetCallback(callbackListener: CallbackListener?, tokens: ArrayList<PayAssetsToken>?, currentToken: PayAssetsToken?) {
        this.callbackListener = callbackListener
        this.tokens = tokens
        this.currentToken = currentToken
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
        // Recreated by the system without tokens and listener: it goes, and a tap on the
        // screen's token opens a new sheet.
        if (callbackListener == null) {
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        val view = View.inflate(context, R.layout.pay_unit_sheet, null)
        dialog.setContentView(view)

        payUnitRecyclerView = view.findViewById(R.id.payUnitRecyclerView)
        // The adapter starts empty, and its rows come only from the updatePayUnitData call below.
        payUnitListAdapter = PayUnitListAdapter(requireContext(), ArrayList<PayAssetsToken>())
        payUnitListAdapter.setOnItemClickListener(object : PayUnitListAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, payToken: PayAssetsToken?, position: Int) {
                // Null tokens from the adapter are dropped. The sheet does not close on a tap by
                // itself, so the listener decides whether to dismiss it.
                if(payToken != null) {
                    Log.d(PayWalletActivity.TAG, "payToken onclick: $payToken")
                    callbackListener?.onUnitClicked(payToken)
                }
            }
        })

        payUnitRecyclerView?.setHasFixedSize(true)
        payUnitRecyclerView?.layoutManager = LinearLayoutManager(requireContext())
        payUnitRecyclerView?.adapter = payUnitListAdapter

        // Runs once per dialog creation. If tokens is null, the list stays empty.
        updatePayUnitData(tokens, currentToken)
        // BottomSheetBehavior.from throws if the view has no such behavior. This call must follow
        // setContentView, because the sheet container only becomes the content's parent at that
        // point.
        mBehavior = BottomSheetBehavior.from(view.parent as View)
        mBehavior?.peekHeight = -1
        mBehavior?.state = BottomSheetBehavior.STATE_EXPANDED

        // With dragging off, the user cannot swipe the sheet closed. The callback below still
        // dismisses the fragment if the sheet becomes hidden some other way.
        mBehavior?.isDraggable = false
        mBehavior?.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (BottomSheetBehavior.STATE_HIDDEN == newState) {
                    dismiss()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })

        return dialog
    }

    private fun updatePayUnitData(tokens: ArrayList<PayAssetsToken>?, currentToken: PayAssetsToken?) {
        tokens?.let {
            // toList hands the adapter a new list, so later changes to the caller's ArrayList do
            // not reach it.
            payUnitListAdapter.setData(it.toList(), currentToken)
        }
    }

    override fun onStart() {
        super.onStart()
        // onCreateDialog runs before onStart, so mBehavior is set here. This keeps the expanded
        // state set when the dialog was created.
        mBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Implemented by the caller. This sheet only ever passes non-null tokens, even though the
     * parameter is nullable.
     */
    interface CallbackListener {
        fun onUnitClicked(token: PayAssetsToken?)
    }


}
