/*
 * Lets the user choose one of three dark-mode options and applies the choice on Done. initView
 * turns two preference flags into preOption and copies it into currentOption. Each row click
 * updates currentOption, re-syncs the three check boxes and enables Done only while the choice
 * differs from preOption. On Done, handleDarkMode writes the flags, then restarts the app through
 * switchDarkMode when the stored dark flag changed, or just closes the screen.
 */
package com.cymevia.securecomm.ui2.view

import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.cymevia.securecomm.R
import com.cymevia.securecomm.SecureCommApplication
import com.cymevia.securecomm.databinding.ActivityDarkThemeSettingBinding
import com.cymevia.securecomm.ui.util.PreferenceUtil
import com.cymevia.securecomm.ui2.view.util.Tools

class DarkThemeSettingActivity : BaseActivity() {
    private var _binding: ActivityDarkThemeSettingBinding? = null
    /**
     * Non-null only between onCreate and onDestroy; reading binding outside that window throws.
     */
    private val binding get() = _binding!!
    /**
     * Set in onCreateOptionsMenu, so enableButton and disableButton must not run before the menu
     * has been created.
     */
    private lateinit var menuItem: MenuItem

    /**
     * The option in force when the screen opened; Done is enabled only while currentOption differs
     * from it.
     */
    private var preOption = DarkModeOption.OFF
    private var currentOption = DarkModeOption.OFF

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _binding = ActivityDarkThemeSettingBinding.inflate(
            layoutInflater
        )
        setContentView(binding.root)
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_done_action, menu)
        menuItem = menu!!.findItem(R.id.done_action)

        // Done starts disabled because currentOption still equals preOption at this point.
        disableButton()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.done_action -> {
                handleDarkMode()
            }
            R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Each branch sets isHandleDarkModeBySystem and restarts only when enableDarkMode must flip;
     * for example, choosing ON while enableDarkMode is already true only closes the screen.
     */
    private fun handleDarkMode() {
        // SYSTEM copies the current system theme into enableDarkMode; a stored false while the
        // system is dark writes true and restarts.
        if (currentOption == DarkModeOption.SYSTEM) {
            PreferenceUtil.getInstance().isHandleDarkModeBySystem = true
            if (PreferenceUtil.getInstance().enableDarkMode != isDarkModeInSystem()) {
                PreferenceUtil.getInstance().enableDarkMode = isDarkModeInSystem()
                switchDarkMode()
            } else {
                finishWithAnimate()
            }
        } else if (currentOption == DarkModeOption.ON) {
            PreferenceUtil.getInstance().isHandleDarkModeBySystem = false
            if (!PreferenceUtil.getInstance().enableDarkMode) {
                PreferenceUtil.getInstance().enableDarkMode = true
                switchDarkMode()
            } else {
                finishWithAnimate()
            }
        } else {
            PreferenceUtil.getInstance().isHandleDarkModeBySystem = false
            if (PreferenceUtil.getInstance().enableDarkMode) {
                PreferenceUtil.getInstance().enableDarkMode = false
                switchDarkMode()
            } else {
                finishWithAnimate()
            }
        }
    }

    /**
     * Shared by the three row frames; any other id leaves currentOption unchanged but still
     * refreshes the boxes and the button.
     */
    private val onClickListener = View.OnClickListener {
        when (it.id)
        {
            R.id.selectOffFrame -> {
                currentOption = DarkModeOption.OFF
            }

            R.id.selectOnFrame -> {
                currentOption = DarkModeOption.ON
            }

            R.id.selectBySystemFrame -> {
                currentOption = DarkModeOption.SYSTEM
            }
        }

        handleCheckBox()

        // Clicking back to the opening choice disables Done again.
        if (preOption != currentOption) {
            enableButton()
        } else {
            disableButton()
        }
    }


    private fun handleCheckBox() {
        binding.checkOff.isChecked = currentOption == DarkModeOption.OFF
        binding.checkOn.isChecked = currentOption == DarkModeOption.ON
        binding.checkBySystem.isChecked = currentOption == DarkModeOption.SYSTEM
    }

    private fun initView() {
        transparentStatusBar()

        // The follow-system row is hidden below API 29; a stored SYSTEM preference still gives
        // preOption SYSTEM, with its box checked but not shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            binding.selectBySystemFrame.visibility = View.GONE
        }

        // isHandleDarkModeBySystem takes precedence, so SYSTEM is chosen whatever enableDarkMode
        // holds.
        preOption = if (PreferenceUtil.getInstance().isHandleDarkModeBySystem) {
            DarkModeOption.SYSTEM
        } else if (PreferenceUtil.getInstance().enableDarkMode) {
            DarkModeOption.ON
        } else {
            DarkModeOption.OFF
        }

        currentOption = preOption // initialize the same value

        handleCheckBox()

        binding.selectBySystemFrame.setOnClickListener(onClickListener)
        binding.selectOffFrame.setOnClickListener(onClickListener)
        binding.selectOnFrame.setOnClickListener(onClickListener)

        setSupportActionBar(binding.appBar.findViewById(R.id.toolbar))

        supportActionBar!!.setDisplayShowHomeEnabled(false)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        supportActionBar!!.title = getText(R.string.item_dark_mode)
    }

    /**
     * The Done title is rebuilt as a bold span over the whole text; only the colour attribute and
     * the enabled flag differ from disableButton.
     */
    private fun enableButton() {
        menuItem.isEnabled = true

        val spannableString = SpannableString(getString(R.string.btn_done))

        val styleSpan = StyleSpan(Typeface.BOLD)
        spannableString.setSpan(ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_text_title)), 0, spannableString.length, 0)
        spannableString.setSpan(styleSpan, 0, spannableString.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        menuItem.title = spannableString
    }

    private fun disableButton() {
        menuItem.isEnabled = false

        val spannableString = SpannableString(getString(R.string.btn_done))

        val styleSpan = StyleSpan(Typeface.BOLD)
        // The colour comes from color_btn_disable rather than color_text_title, the attribute
        // enableButton uses.
        spannableString.setSpan(ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_btn_disable)), 0, spannableString.length, 0)
        spannableString.setSpan(styleSpan, 0, spannableString.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        menuItem.title = spannableString
    }

    private fun isDarkModeInSystem(): Boolean {
        return Tools.getSystemIsDarkTheme()
    }

    /**
     * Applies the stored theme and restarts the app from a fresh MainActivity, the way
     * MainActivity.switchDarkMode does.
     */
    private fun switchDarkMode() {
        (application as SecureCommApplication).setTheme()
        // CLEAR_TASK together with NEW_TASK starts MainActivity in a fresh task, clearing the
        // existing one; the extra is set to true for this start.
        MainActivity.cleartInstance()
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(MainActivity.PARAM_SWITCH_DARK_MODE, true)
        goActivity(intent)
        finish()
    }

    enum class DarkModeOption {
        OFF,
        ON,
        SYSTEM
    }
}
