/*
 * Robolectric test of the sticker screens against StandInServer's stickers area. It stocks two
 * products with their sticker bytes and a keyword, signs in an account that is granted one of
 * them, and waits for the main screen's start to fill GlobalData and the keyword cache. It then
 * drives StickersActivity: it adds a product from the shop page, removes one from the my-stickers
 * page, opens a product's StickerInfoActivity to check that a sticker file lands on disk with the
 * stocked bytes, and opens an unknown product to see its page finish after a detail request. The
 * helpers page and row find views inside the pager's lists.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.RetrofitOnMainThread;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import server.StandInServer;
import server.StickersArea;
import server.Users;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sticker shop and my stickers (StickersActivity, StickerInfoActivity) against the stand-in's shop. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RetrofitOnMainThread.class)
public class StickerShopTest {

    @After
    public void logout() {
        // Runs after each test, so a later test in the same process does not start from this
        // account's stored global data.
        PreferenceUtil.getInstance().clearGlobalData();
    }

    /**
     * The two contents differ only in their last three bytes, so the byte comparison at the end
     * proves the file holds the Cats product's stickers, not the Dogs product's.
     */
    private static final byte[] CAT = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    private static final byte[] DOG = {(byte) 0x89, 'P', 'N', 'G', 4, 5, 6};

    /** The pager's page whose list has this adapter (the shop's, or my stickers'). */
    private static RecyclerView page(ViewPager pager, Class<?> adapter) {
        // Only the pager's attached children are scanned, so a page the ViewPager has not created
        // gives the AssertionError rather than null.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof RecyclerView && adapter.isInstance(((RecyclerView) pager.getChildAt(i)).getAdapter())) {
                return (RecyclerView) pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page with " + adapter.getSimpleName());
    }

    private static View row(RecyclerView list, String title) {
        // Measures and lays out at a fixed 1080 by 1920 first, so the RecyclerView binds rows for
        // its current data; without this, rows added or removed since the last layout would not be
        // among its children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getLeft() + 1080, list.getTop() + 1920);
        // Only bound rows are searched, so a title past the first screenful reads as absent; each
        // row must have an R.id.textTitle, or getText fails on null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (title.equals(((TextView) child.findViewById(R.id.textTitle)).getText().toString())) {
                return child;
            }
        }
        // Null means no bound row has exactly this title; callers rely on it both to assert that a
        // row is present and that it is absent.
        return null;
    }

    /** The shop lists its products, the free one is in my stickers from the start and the one the account
     *  owns is added from the shop; a product is removed from my stickers; a product's page downloads its stickers
     *  from the persistence host; a product the shop does not have closes its page. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void stickerShopAndMyStickers() throws Exception {
        StartApp.startHost();
        StickersArea shop = StandInServer.get().area(StickersArea.class);
        Map<String, byte[]> cats = new LinkedHashMap<>();
        cats.put("cat1", CAT);
        cats.put("cat2", CAT);
        // Cats is stocked with 0 as its third value, Dogs with 30; the wait below expects 901 in
        // my stickers without any grant, which Dogs only gets through grant.
        shop.stock(901, "Cats", 0, cats);
        Map<String, byte[]> dogs = new LinkedHashMap<>();
        dogs.put("dog1", DOG);
        dogs.put("dog2", DOG);
        shop.stock(902, "Dogs", 30, dogs);
        shop.keyword("en", "meow", 901, "cat2");
        Users.User user = SignIn.signIn("+886900099001", "Collector");
        // The grant comes after sign-in, so the app learns of 902 only from an owned-products
        // fetch; that is why MainActivity is set up again before 902 is awaited.
        shop.grant(user, 902);
        GlobalData data = GlobalData.getInstance(user.name);
        // The main screen's start fetched the shop and the account's own products.
        assertTrue(StartApp.waitFor(() -> GlobalData.getStickerInfoBean(RuntimeEnvironment.getApplication()).getProducts().size() >= 2, 10000));
        assertTrue("the free product is in my stickers", StartApp.waitFor(() -> data.getMyOrderList().contains(901), 10000));
        assertTrue("keywords cached", StartApp.waitFor(() -> PreferenceUtil.getInstance().getCacheStickerKeyword("en").contains("meow"), 10000));
        Robolectric.buildActivity(MainActivity.class).setup();   // the main screen fetches the owned products again
        assertTrue(StartApp.waitFor(() -> data.getStickerMine().toString().contains("902"), 10000));

        StickersActivity stickers = Robolectric.buildActivity(StickersActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StickersActivity.class)).setup().get();
        ViewPager pager = stickers.findViewById(R.id.pager);
        RecyclerView all = page(pager, com.cymevia.securecomm.ui2.view.adapter.StickerInfoAdapter.class);
        View dogsRow = row(all, "Dogs");
        assertTrue("the shop lists both products", row(all, "Cats") != null && dogsRow != null);
        // The list starts as [901]; the click on Dogs' status picture makes it [902, 901], so a
        // newly added product goes to the front.
        dogsRow.findViewById(R.id.statusImg).performClick();
        assertEquals("added first", Arrays.asList(902, 901), data.getMyOrderList());

        RecyclerView mine = page(pager, com.cymevia.securecomm.ui2.view.adapter.MyStickerListAdapter.class);
        // Taps the second tab with a real touch and then advances the main looper by one second,
        // so the tab change and its scroll can run before the frame is drawn.
        KanbanTest.tap(stickers, ((TabLayout) stickers.findViewById(R.id.tabs_container)).getTabAt(1).view);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View window = stickers.getWindow().getDecorView();   // a frame drawn: the pager slides to the tab's page
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        KanbanTest.tap(stickers, row(mine, "Cats").findViewById(R.id.deleteImg));
        ShadowLooper.idleMainLooper();
        assertEquals("a touch on the delete picture removes Cats", Arrays.asList(902), data.getMyOrderList());
        // row() lays out the my-stickers list again, so this checks that the Cats row is gone from
        // the bound children, not merely hidden.
        assertTrue(row(mine, "Cats") == null && row(mine, "Dogs") != null);

        // A product's page shows its stickers, downloaded from the persistence host.
        row(all, "Cats").findViewById(R.id.stickerFrame).performClick();
        // Robolectric only records the started intent, so the product page is built from it here,
        // carrying whatever product id the shop list put in it.
        Intent info = shadowOf(stickers).getNextStartedActivity();
        StickerInfoActivity page = Robolectric.buildActivity(StickerInfoActivity.class, info).setup().get();
        assertEquals("Cats", ((TextView) page.findViewById(R.id.textStickerTitle)).getText().toString());
        File cat1 = new File(GlobalData.getStickerPath(901, "cat1"));
        assertTrue("sticker downloaded", StartApp.waitFor(cat1::exists, 10000));
        // The file can exist before all its bytes are written, so the length is awaited too; this
        // wait is not asserted, and a short file fails at the byte comparison instead.
        StartApp.waitFor(() -> cat1.length() == CAT.length, 5000);
        assertArrayEquals(CAT, Files.readAllBytes(cat1.toPath()));

        // A product the shop does not (any longer) have: its page closes.
        StickerInfoActivity gone = Robolectric.buildActivity(StickerInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StickerInfoActivity.class)
                        .putExtra(StickersActivity.PARAM_STICKER_PRODUCT_ID, 999)).setup().get();
        // 999 was never stocked, so the page can only close itself; the wait polls for up to 10
        // seconds for finish to be called.
        assertTrue(StartApp.waitFor(gone::isFinishing, 10000));
        // received holds the request paths the server has seen; the suffix match shows that the
        // page asked for product 999's detail before it closed.
        assertTrue(StandInServer.get().received.stream().anyMatch(r -> r.endsWith("/stickershop/v2/product/detail?productId=999")));
    }
}
