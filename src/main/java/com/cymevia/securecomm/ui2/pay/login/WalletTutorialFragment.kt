/*
 * Runs a three-slide wallet tutorial in a ViewPager2 with a row of page-indicator dots and a start
 * button that appears on the last slide. initData builds the slide list before initView hands it
 * to the adapter. Tapping a slide advances one page, and each page change redraws the dots. The
 * start button navigates to the pay wallet activity and finishes the host activity. currentSize
 * and currentPos cache the last drawn dot state, so repeated calls for the same page are skipped.
 */
package com.cymevia.securecomm.ui2.pay.login

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.widget.ViewPager2
import com.cymevia.securecomm.R
import com.cymevia.securecomm.databinding.FragmentWalletTutorialBinding
import com.cymevia.securecomm.ui.util.Log
import com.cymevia.securecomm.ui2.view.BaseFragment
import com.cymevia.securecomm.ui2.view.util.Tools

class WalletTutorialFragment : BaseFragment() {

    companion object
    {
        @JvmStatic
        fun newInstance() = WalletTutorialFragment()
    }

    private var _binding: FragmentWalletTutorialBinding? = null
    private val binding get() = _binding!!

    val tutorialSlideAdapter = TutorialSlideAdapter()
    /**
     * Holds the last dot count and selected index drawn by addBottomDots, and the item click
     * handler also reads currentSize as the page count.
     */
    private var currentSize: Int = 0
    private var currentPos: Int = 0
    val tutorialList = ArrayList<TutorialSlideAdapter.TutorialData>()

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        _binding = FragmentWalletTutorialBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        initData()
        initView()
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
        _binding = null
    }

    private fun initData() {
        // Images are given as theme attributes passed through Tools.getResIdFromAttribute with the
        // activity, while titles and descriptions are string resource ids.
        tutorialList.add(TutorialSlideAdapter.TutorialData(
            Tools.getResIdFromAttribute(requireActivity(), R.attr.image_slideshow_pay),
            R.string.text_tutorial_title1,
            R.string.text_tutorial_desc1))

        tutorialList.add(TutorialSlideAdapter.TutorialData(
            Tools.getResIdFromAttribute(requireActivity(),  R.attr.image_slideshow_lowfee),
            R.string.text_tutorial_title2,
            R.string.text_tutorial_desc2))

        tutorialList.add(TutorialSlideAdapter.TutorialData(
            Tools.getResIdFromAttribute(requireActivity(),  R.attr.image_slideshow_safety),
            R.string.text_tutorial_title3,
            R.string.text_tutorial_desc3))
    }

    private fun initView()
    {
        binding.btnStart.setOnClickListener {
            // Navigates first and then finishes the host activity, so the tutorial does not stay
            // behind the new screen.
            findNavController().navigate(R.id.action_walletTutorialFragment_to_payWalletActivity)
            requireActivity().finish()
        }

        binding.viewPager.adapter = tutorialSlideAdapter
        tutorialSlideAdapter.setList(tutorialList)
        tutorialSlideAdapter.setOnItemClickListener(object : TutorialSlideAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                // With three slides currentSize is 3, so taps on pages 0 and 1 move to pages 1 and
                // 2, and a tap on page 2 does nothing.
                if (position < currentSize-1) {
                    binding.viewPager.setCurrentItem(position+1, true)
                }
            }
        })
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                addBottomDots(binding.dotsLayout, tutorialSlideAdapter.itemCount, position)

                // last page: show the start button
                if (position == tutorialList.lastIndex) {
                    // Nothing here hides the button again, so it stays visible if the user swipes
                    // back to an earlier slide.
                    binding.btnStart.visibility = View.VISIBLE
                }
            }
        })

        // Draws the first dots for page 0. With three slides the cache moves from (0, 0) to (3,
        // 0), so a later onPageSelected(0) returns early.
        addBottomDots(binding.dotsLayout, tutorialSlideAdapter.itemCount, 0)
    }

    private fun addBottomDots(layout_dots: LinearLayout, size: Int, current: Int) {
        // A single slide or none gets no indicator, and the cache is left unchanged in this case.
        if (size <= 1) {
            layout_dots.setVisibility(View.GONE)
            return
        }

        if (currentSize == size && currentPos == current) {
            return
        }

        currentSize = size
        currentPos = current

        val dots = arrayOfNulls<ImageView>(size)

        layout_dots.removeAllViews()
        Log.d("VerifyAuthCodeFragment", "addBottomDots()-1, size: $size, current: $current")
        layout_dots.visibility = View.VISIBLE
        for (i in dots.indices) {
            Log.d("VerifyAuthCodeFragment", "addBottomDots()-2, size: $size, current: $current")
            dots[i] = ImageView(requireContext())
            // Width, height and margins are raw pixel values, so the dot size varies with screen
            // density.
            val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams(15, 15))
            params.setMargins(10, 10, 10, 10)
            dots[i]!!.layoutParams = params
            dots[i]!!.setImageResource(R.drawable.shape_circle)
            dots[i]!!.setColorFilter(ContextCompat.getColor(requireContext(), R.color.overlay_dark_10), PorterDuff.Mode.SRC_ATOP)

            layout_dots.addView(dots[i])
            Log.d("VerifyAuthCodeFragment", "addBottomDots()-2-1, size: $size, current: $current")
        }
        Log.d("VerifyAuthCodeFragment", "addBottomDots()-3, size: $size, current: $current")
        // size is at least 2 here, so this check always passes. current must be below size, or the
        // index throws.
        if (dots.size != 0) {
            Log.d("VerifyAuthCodeFragment", "addBottomDots()-4, size: $size, current: $current")
            dots[current]!!.setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP)
        }
    }
}
