/*
 * Signs a user in, opens the language screen the way a user would (settings tab, then the language
 * row), and checks three picks in order. Choosing the language already in use must change nothing.
 * Choosing Japanese stores "ja_JP", finishes the screen and restarts MainActivity in a cleared
 * task. Choosing English from the restarted app switches back. The helpers share one path:
 * openLanguages reaches the screen and lays its list out, row finds an offered entry by its text,
 * and the test clicks that entry and inspects the started intents and the stored locale.
 */
package com.cymevia.securecomm.account;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.AppLanguageActivity;
import com.cymevia.securecomm.ui2.view.MainActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pick the app's language in the settings; the main screen restarts in it. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    /** The row has a height and, once its scrolling parent brought it on screen, lies wholly inside the window. */
    public static void assertReachable(View row) {
        // The row's resource entry name labels each failure. A height of zero means the row was
        // never measured or laid out, and the scroll below would then have nothing to bring on
        // screen.
        assertTrue(row.getResources().getResourceEntryName(row.getId()) + " has a height", row.getHeight() > 0);
        // Passing true for immediate asks every scrolling ancestor to jump, with no animation,
        // until the whole row is visible, so the visibility check below sees the scrolled
        // position.
        row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight()), true);
        Rect seen = new Rect();
        // getGlobalVisibleRect is false when no part of the row shows. Comparing heights also
        // rejects a row that is only partly visible, for example 30 of its 48 pixels.
        assertTrue(row.getResources().getResourceEntryName(row.getId()) + " lies inside the window",
                row.getGlobalVisibleRect(seen) && seen.height() == row.getHeight());
    }

    /** Settings tab → language, as the user opens it. */
    private static AppLanguageActivity openLanguages(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_setting);
        // Runs the work the tab switch posted, so the settings rows exist before they are looked
        // up.
        ShadowLooper.idleMainLooper();
        assertReachable(main.findViewById(R.id.aboutFrame));
        assertReachable(main.findViewById(R.id.helpFeedbackFrame));
        assertReachable(main.findViewById(R.id.languageFrame));
        // Robolectric records the started activity instead of launching it, and
        // getNextStartedActivity hands back that intent.
        main.findViewById(R.id.languageFrame).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(AppLanguageActivity.class.getName(), open.getComponent().getClassName());
        // The screen is built from the recorded intent, so it receives exactly what the settings
        // row sent.
        AppLanguageActivity languages = Robolectric.buildActivity(AppLanguageActivity.class, open).setup().get();
        ExpandableListView list = languages.findViewById(R.id.listLanguage);
        // An ExpandableListView creates child rows only during layout. Without this exact
        // 1080×1920 pass, getChildCount stays 0 and row() fails for every language.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return languages;
    }

    private static View row(AppLanguageActivity languages, String name) {
        ExpandableListView list = languages.findViewById(R.id.listLanguage);
        // Only rows that fit in the laid-out height are children, so a language below the
        // 1920-pixel cut counts as not offered.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.texts(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not offered");
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void pickJapaneseThenEnglish() throws Exception {
        // Returns after signing in, with the preferences singleton read below filled for this
        // account.
        SignIn.signIn("+886900000191", "Lena");
        PreferenceUtil preferences = PreferenceUtil.getInstance();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // English is already in use, so the locale stored before the click must equal the one
        // after it.
        String before = preferences.getLocale();
        AppLanguageActivity languages = openLanguages(main);
        row(languages, "English").findViewById(R.id.itemFrame).performClick();   // already in use: nothing changes
        assertFalse(languages.isFinishing());
        // Drains every recorded intent. Any intent aimed at a component would mean a restart, so
        // each one must have a null component.
        for (Intent started; (started = shadowOf(languages).getNextStartedActivity()) != null; ) {
            assertTrue("no restart", started.getComponent() == null);
        }
        assertEquals(before, preferences.getLocale());

        // Choosing a different language stores it at once, finishes this screen and starts a
        // restart.
        row(languages, "日本語").findViewById(R.id.itemFrame).performClick();
        assertEquals("ja_JP", preferences.getLocale());
        assertTrue(languages.isFinishing());
        Intent restart = shadowOf(languages).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The clear-task flag means the old main screen, still in the previous language, is not
        // kept below the new one.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        // Locale.JAPAN is language "ja" with country "JP", matching the stored "ja_JP".
        assertEquals("the restarted app runs in Japanese", Locale.JAPAN, main.getResources().getConfiguration().locale);

        // Opens the list again from the restarted main screen, so its checkbox reflects the
        // language now in use.
        languages = openLanguages(main);
        assertTrue("the list marks the language in use", ((CheckBox) row(languages, "日本語").findViewById(R.id.checkSelect)).isChecked());
        row(languages, "English").findViewById(R.id.itemFrame).performClick();
        // English is stored as "en" with no country, which matches Locale.ENGLISH checked at the
        // end.
        assertEquals("en", preferences.getLocale());
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(languages).getNextStartedActivity()).setup().get();
        assertEquals(Locale.ENGLISH, main.getResources().getConfiguration().locale);
    }
}
