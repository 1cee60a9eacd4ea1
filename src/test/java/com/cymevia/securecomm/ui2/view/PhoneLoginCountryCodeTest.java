/*
 * Robolectric tests of the login flow. One checks that the login-mode screen's login button starts
 * the phone login screen. The other taps the phone login's country code and starts the picker with
 * the intent the login screen requested. It then types a search, taps the matching row and feeds
 * the picker's result back to the login screen. waitFor polls while running queued main-looper
 * work, because the picker's adapter and filtered rows can appear later. rowFor lays the list out
 * so that rows exist before it searches them.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The login choice leads to the phone login, whose country picker lists the bundled codes and
 * hands the chosen one back to it.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneLoginCountryCodeTest {

    /**
     * Polls for up to 10000 ms, idling the main looper every 20 ms so posted tasks run. The final
     * assert makes a timeout fail the test instead of returning quietly.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void loginButtonOpensPhoneLogin() {
        LoginModeActivity mode = Robolectric.buildActivity(LoginModeActivity.class).setup().get();
        mode.findViewById(R.id.btnLogin).performClick();
        Intent next = shadowOf(mode).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LoginWithPhoneActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void chosenCountryCodeReturnsToPhoneLogin() throws Exception {
        LoginWithPhoneActivity login = Robolectric.buildActivity(LoginWithPhoneActivity.class).setup().get();
        TextView textCountryCode = login.findViewById(R.id.textCountryCode);
        textCountryCode.performClick();
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals(CountryCodeActivity.class.getName(), request.intent.getComponent().getClassName());

        // Building the picker from the requested intent passes on whatever extras the login screen
        // put in it.
        CountryCodeActivity picker = Robolectric.buildActivity(CountryCodeActivity.class, request.intent).setup().get();
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        // Waits until rows exist before typing, so the search filters a loaded list.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);

        // Search as a user types, then tap the matching row.
        ((EditText) picker.findViewById(R.id.searchEditText)).setText("japan");
        waitFor(() -> rowFor(list, "Japan") != null);
        rowFor(list, "Japan").findViewById(R.id.mainFrame).performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // The caller re-reads the chosen code in onActivityResult.
        shadowOf(login).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("+81", textCountryCode.getText().toString());
    }

    private static View rowFor(RecyclerView list, String country) {
        // An unlaid RecyclerView has no children, so it is measured and laid out at exactly
        // 1080×1920 first. Only rows inside that viewport are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.textCountry);
            // contentEquals is an exact, case-sensitive match, so "Japan" must equal the whole row
            // text, even though the search typed "japan".
            if (name != null && country.contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        // Null lets waitFor keep polling until the filtered row appears.
        return null;
    }
}
