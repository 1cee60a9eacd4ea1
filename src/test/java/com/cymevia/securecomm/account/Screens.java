package com.cymevia.securecomm.account;

import android.app.Dialog;
import android.view.View;

import com.cymevia.securecomm.StartApp;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the user sees: the texts of a screen or of a showing dialog, the last toast. */
final class Screens {

    private Screens() {
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        StartApp.printScreen("", view, out);
        return out.toString();
    }

    /** The showing dialog whose texts contain text, or null. */
    static Dialog dialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    /** Runs the main looper until a dialog showing text is up; that dialog (or null after timeoutMs). */
    static Dialog waitForDialog(String text, long timeoutMs) throws InterruptedException {
        StartApp.waitFor(() -> dialogWith(text) != null, timeoutMs);
        return dialogWith(text);
    }

    static boolean waitForToast(String text, long timeoutMs) throws InterruptedException {
        return StartApp.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), timeoutMs);
    }

    /** Presses the dialog's positive button (platform or AppCompat AlertDialog) and runs the looper. */
    static void pressPositive(Dialog dialog) {
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        }
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** The Me tab's profile page of the main screen, as the user opens it (bottom navigation "Me", then "Profile"). */
    static com.cymevia.securecomm.ui2.view.ProfileFragment openProfile(com.cymevia.securecomm.ui2.view.MainActivity main) {
        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(com.cymevia.securecomm.R.id.navigation))
                .setSelectedItemId(com.cymevia.securecomm.R.id.navigation_me);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        main.findViewById(com.cymevia.securecomm.R.id.meProfileTabLayout).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return com.cymevia.securecomm.ui2.view.ProfileFragment.getInstance();
    }
}
