/*
 * Shows payment asset tokens in a RecyclerView, one row per token, and reports row taps to one
 * optional listener. The adapter holds the current token list. setData swaps that list and redraws
 * every row. Each TokenViewHolder reads from that same list both when it binds and when it handles
 * a tap, so a tap is resolved against whatever list is in place when it happens.
 */
package com.cymevia.securecomm.ui2.pay

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cymevia.securecomm.databinding.ItemPayAssetsListBinding
import com.cymevia.securecomm.ui.util.Log
import com.cymevia.securecomm.ui2.pay.PayAssetsEntity.PayAssetsToken
import com.cymevia.securecomm.ui2.view.util.ToolsKt

class PayAssetsListAdapter(
    var context: Context,
    var items: List<PayAssetsToken>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Only one listener is kept: setting another replaces it, and null turns click reporting off.
     */
    private var mOnItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(mItemClickListener: OnItemClickListener?) {
        mOnItemClickListener = mItemClickListener
    }

    fun setData(payAssetsToken: List<PayAssetsToken>) {
        items = payAssetsToken
        // Without a full change notice, the RecyclerView would keep rows drawn from the previous
        // list.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TokenViewHolder {
        val binding = ItemPayAssetsListBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return TokenViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every holder comes from onCreateViewHolder, so this check only narrows the wider
        // declared holder type.
        if (holder is TokenViewHolder) {
            val token = items[position]
            holder.bind(token)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class TokenViewHolder(private val viewBinding: ItemPayAssetsListBinding) : RecyclerView.ViewHolder(viewBinding.root) {

        init {
            // The tap handler is attached once per holder, not in bind. It looks up the row's
            // position on each tap instead of capturing one item, so a recycled holder still
            // reports the token it currently shows.
            viewBinding.payAssetsLayout.setOnClickListener { v ->
                val position = adapterPosition
                // NO_POSITION is returned when the holder has been removed or its place after a
                // data change is not yet known; such taps are dropped.
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                Log.d(TAG, "payAssetsLayout: " + items[position])
                mOnItemClickListener?.onItemClick(v, items[position], position)
            }
        }

        fun bind(item: PayAssetsToken?) {
            // Each field is written only when it is non-null, so a missing icon, balance or USD
            // balance leaves that view as it was.
            item?.iconUrl?.let {
                Glide.with(context).load(it).into(viewBinding.payAssetsImg)
            }

            viewBinding.payAssetsTitleTxt.text = item?.name
            viewBinding.payAssetsDescTxt.text = item?.subTitle
            item?.balance?.let {
                viewBinding.payAssetsAmountTxt.text = ToolsKt.getNumberText(it, 36)
            }
            item?.usdBalance?.let {
                // The USD amount uses the same formatting call as the balance, followed by a
                // literal USD suffix.
                viewBinding.payAssetsAmountUsdTxt.text = ToolsKt.getNumberText(it, 36) + " USD"
            }
        }

    }

    interface OnItemClickListener {
        fun onItemClick(view: View?, obj: PayAssetsToken?, position: Int)
    }

    companion object {
        val TAG = PayAssetsListAdapter::class.java.simpleName
    }
}
