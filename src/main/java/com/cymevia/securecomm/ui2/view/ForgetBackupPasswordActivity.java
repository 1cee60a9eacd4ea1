/*
 * Shows a fixed help screen about a forgotten backup password. It builds one tip from three string
 * resources and colors the middle one red, and back navigation closes the screen through
 * finishWithAnimate.
 */
package com.cymevia.securecomm.ui2.view;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;

public class ForgetBackupPasswordActivity extends BaseActivity {

    Toolbar toolbar;
    TextView textBackupTip1;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        setContentView(R.layout.activity_forget_backup_password);
        changeFontSize = false;
        this.initView();
    }

    private void initView(){
        textBackupTip1 = findViewById(R.id.textBackupTip1);
        toolbar = findViewById(R.id.toolbar);

        // The first two parts are joined by a space and the third follows directly, so parts "A",
        // "B" and "C" give the text "A BC".
        String fullText = getString(R.string.back_up_tip_8_1)+" "+getString(R.string.back_up_tip_8_2)+getString(R.string.back_up_tip_8_3);
        // The red span runs from where the second part starts up to where the third starts, so it
        // covers just the second part; with "A BC" that is start 2 and end 3.
        int startIndex = fullText.indexOf(getString(R.string.back_up_tip_8_2));
        int endIndex = fullText.indexOf(getString(R.string.back_up_tip_8_3));

        SpannableString spannable = new SpannableString(fullText);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the red from spreading to text inserted at either edge of
        // the span.
        spannable.setSpan(new ForegroundColorSpan(Color.RED), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textBackupTip1.setText(spannable);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

//-------------------------------------- Event Handler ------------------------------------------
    @Override
    public void onBackPressed() {
        this.finishWithAnimate();
    }
}
