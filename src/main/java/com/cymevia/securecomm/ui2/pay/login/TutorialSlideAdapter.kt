/*
 * A RecyclerView adapter that shows tutorial slides, each built from three resource ids: an image,
 * a title and a body text. The slide list is swapped as a whole through setList, which redraws
 * every item. A click on a slide is passed with its adapter position to the listener, if one is
 * set.
 */
package com.cymevia.securecomm.ui2.pay.login

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cymevia.securecomm.R
import com.cymevia.securecomm.ui.util.Log

class TutorialSlideAdapter : RecyclerView.Adapter<TutorialSlideAdapter.PagerViewHolder>() {

    companion object {
        private const val TAG = "TutorialSlideAdapter"
    }

    data class TutorialData(
        val drawableId: Int,
        val titleId: Int,
        val textId: Int
    )

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int)
    }

    /**
     * Starts empty, so getItemCount returns 0 and nothing is drawn until setList is called.
     */
    private var mTutorialList: List<TutorialData> = ArrayList()

    /**
     * Stays null until setOnItemClickListener is called, and clicks are ignored while it is null.
     */
    private var mOnItemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PagerViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return PagerViewHolder(
            layoutInflater.inflate(
                R.layout.item_wallet_tutorial_slide,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: PagerViewHolder, position: Int) {
        // Indexes the list directly, so position must be below getItemCount, which is true as long
        // as the list only changes through setList.
        holder.bindData(mTutorialList[position])
    }

    override fun getItemCount(): Int {
        return mTutorialList.size
    }

    fun setList(list: List<TutorialData>) {
        this.mTutorialList = list
        // There is no diffing, so every visible slide is rebound, even if only one entry changed.
        notifyDataSetChanged()
    }

    inner class PagerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val tutorialLayout: RelativeLayout = itemView.findViewById(R.id.tutorialLayout)

        val imageView: ImageView = itemView.findViewById(R.id.tutorialSlideImg)

        val tutorialTitle: TextView = itemView.findViewById(R.id.tutorialTitle)

        val tutorialText: TextView = itemView.findViewById(R.id.tutorialText)

        init {
            itemView.setOnClickListener {
                // adapterPosition can be RecyclerView.NO_POSITION (-1) while the item is being
                // removed or laid out, and it is passed on unchanged.
                val pos = adapterPosition
                mOnItemClickListener?.onItemClick(it, pos)
            }
        }

        fun bindData(tutorialData: TutorialData) {
            Log.d(TAG, "PagerViewHolder, mediaData: $tutorialData")
            imageView.setImageResource(tutorialData.drawableId)
            // setText with an Int looks up a string resource, so titleId and textId must be string
            // resource ids, not literal values.
            tutorialTitle.setText(tutorialData.titleId)
            tutorialText.setText(tutorialData.textId)
        }
    }

    fun setOnItemClickListener(mItemClickListener: OnItemClickListener) {
        this.mOnItemClickListener = mItemClickListener
    }
}
