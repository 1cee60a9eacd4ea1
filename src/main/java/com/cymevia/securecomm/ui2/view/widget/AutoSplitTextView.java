package com.cymevia.securecomm.ui2.view.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view for bulleted text. Each line of the text that starts with the indent mark (for
 * example "⦿") wraps with a hanging indent, so its continuation lines line up after the mark.
 * Call setIndent before setText.
 */
public class AutoSplitTextView extends AppCompatTextView {

    private String indent = "";

    public AutoSplitTextView(Context context) {
        super(context);
    }

    public AutoSplitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoSplitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIndent(String indent) {
        this.indent = indent == null ? "" : indent;
    }

    public void setText(String text) {
        if (text == null || indent.isEmpty()) {
            super.setText(text);
            return;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        String[] lines = text.split("\n", -1);
        int start = 0;
        for (String line : lines) {
            int end = start + line.length();
            if (line.startsWith(indent)) {
                // The rest margin is the width of the mark plus the blank that follows it.
                int markEnd = indent.length();
                while (markEnd < line.length() && Character.isWhitespace(line.charAt(markEnd))) {
                    markEnd++;
                }
                int rest = (int) Math.ceil(getPaint().measureText(line.substring(0, markEnd)));
                builder.setSpan(new LeadingMarginSpan.Standard(0, rest), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            start = end + 1;
        }
        super.setText(builder);
    }
}
