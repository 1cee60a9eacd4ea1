/*
 * Shows a dialog without a title that names the detected device model and offers two choices about
 * its notification settings. The open choice launches the settings URL from Tools, or shows a
 * toast when that URL is empty, then calls setNow on the callback and closes. The later choice
 * opens a popup menu and forwards the picked item to the callback before closing. It does nothing
 * while no callback is set.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.view.util.Tools;

public class AutoDetectDeviceDialogFragment extends DialogFragment {

    private static final String TAG = "AutoDetectDeviceDialogFragment";

    /**
     * onItemClick gets the popup's anchor view and the item picked from the "later" menu; setNow
     * follows the open-settings choice.
     */
    public interface CallbackResult {
        void onItemClick(View view, MenuItem item);
        void setNow();
    }

    public void setOnCallbackResult(CallbackResult callbackResult) {
        this.callbackResult = callbackResult;
    }

    public CallbackResult callbackResult;

    private View root_view;

    private TextView openSettingNotifyUrlTxt;
    private TextView settingNotifyLaterTxt;
    private TextView deviceDetectTxt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root_view = inflater.inflate(R.layout.dialog_auto_detect_device_fragment, container, false);

        this.openSettingNotifyUrlTxt = root_view.findViewById(R.id.openSettingNotifyUrlTxt);
        this.settingNotifyLaterTxt = root_view.findViewById(R.id.settingNotifyLaterTxt);
        this.deviceDetectTxt = root_view.findViewById(R.id.deviceDetectTxt);

        // setNow and dismiss run even when the URL was empty, so the dialog closes either way.
        openSettingNotifyUrlTxt.setOnClickListener(view1 -> {
            if(!Tools.getDeviceNotifySettingUrl().isEmpty()) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Tools.getDeviceNotifySettingUrl()));
                startActivity(browserIntent);
            } else {
                Toast.makeText(getContext(), R.string.info_service_error, Toast.LENGTH_SHORT).show();
            }
            setNow();
            dismiss();
        });

        settingNotifyLaterTxt.setOnClickListener(view -> {
            // With no callback the tap is ignored, which also keeps the popup listener's direct
            // use of callbackResult from meeting null.
            if(callbackResult == null) return;
            onMoreButtonClick(view);
        });

        String model = Tools.getDeviceName();
        // The detected model name is put into the string resource's format argument.
        String modelName = getResources().getString(R.string.notify_setting_detect_dialog, model);
        this.deviceDetectTxt.setText(modelName);

        return root_view;
    }

    private void setNow() {
        if(callbackResult != null){
            callbackResult.setNow();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature is removed right after the dialog is created, before its content is
        // shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    private void onMoreButtonClick(View itemOptionView) {
        PopupMenu popupMenu = new PopupMenu(this.getContext(), itemOptionView);
        popupMenu.setOnMenuItemClickListener(item -> {
            callbackResult.onItemClick(itemOptionView, item);
            this.dismiss();
            return true;
        });
        popupMenu.inflate(R.menu.menu_notify_setting_later);

        // The tonight-nine option is hidden when the clock is strictly between
        // Tools.getTonightNineMilli() and Tools.getTonightTwelveMilli().
        if(checkIsBetweenNineAndTwelve()) {
            MenuItem menuItem = popupMenu.getMenu().findItem(R.id.action_tonight_nine);
            menuItem.setVisible(false);

        }
        popupMenu.show();
    }

    private boolean checkIsBetweenNineAndTwelve() {
        return System.currentTimeMillis() > Tools.getTonightNineMilli() && System.currentTimeMillis() < Tools.getTonightTwelveMilli();
    }
}
