package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;

import com.cymevia.securecomm.R;

/**
 * Dialog that shows a block of text. Call setBigTextContent before it resumes. Closing is left to
 * the callback; without one, a tap dismisses the dialog.
 */
public class BigTextDialogFragment extends DialogFragment {
    private static final String TAG = BigTextDialogFragment.class.getSimpleName();
    private View root_view;
    private TextView bigTextTxt;
    private ImageButton closeBtn;
    private RelativeLayout bigTexLayout;
    private NestedScrollView bigTextScrollView;

    private Context context;
    private Activity activity;
    private ProgressBar progressBar;

    private String textContent;

    public CallbackResult callbackResult;

    public interface CallbackResult {
        void closeButtonAction();
    }

    public void setOnCallbackResult(CallbackResult callbackResult) {
        this.callbackResult = callbackResult;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the custom layout/view
        root_view = inflater.inflate(R.layout.dialog_big_text_fragment, container, false);

        // Setup big text textview
        bigTextTxt = root_view.findViewById(R.id.bigTextTxt);
        // Replaced in onResume by LinkMovementMethod, which still scrolls and also makes links
        // tappable.
        bigTextTxt.setMovementMethod(ScrollingMovementMethod.getInstance());

        bigTexLayout = root_view.findViewById(R.id.bigTexLayout);
        // Tapping the background and the close button both call the callback. The dialog
        // dismisses itself only when no callback is set, as after the framework recreates it.
        View.OnClickListener close = view -> {
            if (callbackResult != null) {
                callbackResult.closeButtonAction();
            } else {
                dismiss();
            }
        };
        bigTexLayout.setOnClickListener(close);

        closeBtn = root_view.findViewById(R.id.bt_close);
        closeBtn.setOnClickListener(close);

        return root_view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applied on every resume, so new content shows after reopening. A null text shows empty.
        bigTextTxt.setText(textContent);
        bigTextTxt.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must run before the content view is attached, which DialogFragment does after this
        // returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setBigTextContent(String textContent) {
        this.textContent = textContent;
    }

}
