/*
 * Shows a RecyclerView list of pay asset tokens, each row with an icon loaded by Glide, a name, a
 * subtitle and a check mark for the selected token. setData replaces both the list and the
 * selection and then redraws every row. A tap on a row goes to the registered listener with the
 * token and its current position. TokenViewHolder is an inner class, so it reads the adapter's
 * items, context, currentToken and listener directly.
 */
package com.cymevia.securecomm.ui2.pay

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cymevia.securecomm.databinding.ItemPayUnitListBinding
import com.cymevia.securecomm.ui.util.Log

/**
 * items is a public var, but assigning it directly does not notify the RecyclerView. Only setData
 * triggers a redraw.
 */
class PayUnitListAdapter(
    var context: Context,
    var items: List<PayAssetsEntity.PayAssetsToken>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        val TAG: String = PayUnitListAdapter::class.java.simpleName
    }

    /**
     * Stays null until setOnItemClickListener is called. Until then, taps are logged but go
     * nowhere.
     */
    private var mOnItemClickListener: OnItemClickListener? = null

    /**
     * The selected token. Rows are matched to it by name only, not by object identity.
     */
    private var currentToken: PayAssetsEntity.PayAssetsToken? = null

    interface OnItemClickListener {
        fun onItemClick(view: View?, obj: PayAssetsEntity.PayAssetsToken?, position: Int)
    }

    fun setOnItemClickListener(mItemClickListener: OnItemClickListener?) {
        mOnItemClickListener = mItemClickListener
    }

    fun setData(
        payAssetsToken: List<PayAssetsEntity.PayAssetsToken>,
        currentToken: PayAssetsEntity.PayAssetsToken?
    ) {
        this.items = payAssetsToken
        this.currentToken = currentToken
        // Redraws every row, because both the list and the selection may have changed.
        notifyDataSetChanged()
    }

    inner class TokenViewHolder(private val viewBinding: ItemPayUnitListBinding) : RecyclerView.ViewHolder(viewBinding.root) {
        init {
            // The click handler is attached once per holder. It reads adapterPosition at tap time,
            // so it reports whichever item the holder is showing at that moment.
            viewBinding.payAssetsLayout.setOnClickListener { v ->
                Log.d(TAG, "payAssetsLayout: ${items[adapterPosition]}")
                mOnItemClickListener?.onItemClick(v, items[adapterPosition] ,adapterPosition)
            }
        }

        /**
         * If iconUrl is null, Glide is not called at all.
         */
        fun bind(item: PayAssetsEntity.PayAssetsToken?) {
            item?.iconUrl?.let {
                Glide.with(context).load(it).into(viewBinding.payUnitImg)
            }
            viewBinding.payUnitTitleTxt.text = item?.name
            viewBinding.payUnitDescTxt.text = item?.subTitle

            // The check mark is set only when a current token exists. If the current token and the
            // item are both named A, the mark shows; if the item is named B, it is hidden.
            currentToken?.let {
                if (it.name == item?.name) {
                    viewBinding.payUnitCheckImg.visibility = View.VISIBLE
                } else {
                    viewBinding.payUnitCheckImg.visibility = View.GONE
                }
            }
        }
    }

    /**
     * There is a single view type, so every row gets a TokenViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TokenViewHolder {
        return TokenViewHolder(
            ItemPayUnitListBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The type check is needed because the adapter is declared with the generic ViewHolder
        // type.
        if(holder is TokenViewHolder) {
            val item = items[position]
            holder.bind(item)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

}
