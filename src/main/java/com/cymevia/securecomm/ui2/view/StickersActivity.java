/*
 * Shows sticker products in a two-page tabbed pager: the first page lists every product with an
 * add action, and the second lists the user's own ordered products with a delete action and
 * drag-to-reorder. Both lists are built by StickerInfoBean from GlobalData's per-account order
 * list and sticker-mine data. Add and delete write to GlobalData and then rebuild both lists
 * through refreshAdapter. A reorder updates the list in place and persists the new order. Every
 * change, including one reported back by the detail screen, sets the activity result to RESULT_OK;
 * otherwise the result stays the default canceled. When started with a product id extra, it opens
 * that product's detail screen right away.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.StickerInfoBean;
import com.cymevia.securecomm.db.data.StickerProductBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.MyStickerListAdapter;
import com.cymevia.securecomm.ui2.view.adapter.Pager;
import com.cymevia.securecomm.ui2.view.adapter.StickerInfoAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class StickersActivity extends BaseActivity {

    /**
     * Intent extra key read in onCreate and also put on the intent sent to StickerInfoActivity, so
     * both screens use the same key.
     */
    public static final String PARAM_STICKER_PRODUCT_ID = "PARAM_STICKER_PRODUCT_ID";
    /**
     * -1 means no product was requested; onCreate opens the detail screen only for any other
     * value.
     */
    private int mStickerProductId = -1;

    private Toolbar toolbar;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Pager pagerAdapter;
    private StickerInfoAdapter stickerInfoAdapter;
    /**
     * Backing list of the "my" page that the drag callback swaps in place; refreshAdapter
     * reassigns it whenever it hands new data to myStickerListAdapter, keeping the two in step.
     */
    private List<StickerProductBean> myStickers;
    private MyStickerListAdapter myStickerListAdapter;
    /**
     * Only ever set to RESULT_OK after the initial cancel, and each change is passed to setResult
     * right away, so the caller sees it whenever the screen closes.
     */
    private int activityResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stickers);
        changeFontSize = false;
        if (getIntent().getExtras() != null) {
            mStickerProductId = getIntent().getExtras().getInt(PARAM_STICKER_PRODUCT_ID, -1);
        }
        initView();
        activityResult = RESULT_CANCELED;
        // The lists are built first, so they are already in place when the user comes back from
        // the detail screen.
        if (mStickerProductId != -1) {
            goToStickerInfo(mStickerProductId);
        }
    }

    /**
     * The page views must exist before the Pager is created from them; attaching the adapter and
     * tabs is posted to the UI thread.
     */
    private void initView() {
        viewPager = findViewById(R.id.pager);
        tabLayout = findViewById(R.id.tabs_container);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        List<View> sectionViewList = new ArrayList<>();
        loadStickerLists(sectionViewList);
        pagerAdapter = new Pager(sectionViewList, this);
        runOnUiThread(() -> {
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
            // setupWithViewPager creates the tabs from the pager adapter, so titles can only be
            // set after it; before that getTabAt returns null and the titles would be skipped.
            initTabView();
        });
    }

    /**
     * Index 0 and 1 match the order in which loadStickerLists adds the two page views.
     */
    private void initTabView() {
        TabLayout.Tab tab;
        tab = tabLayout.getTabAt(0);
        if (tab != null) {
            tab.setText(getString(R.string.tab_sticker_all));
        }
        tab = tabLayout.getTabAt(1);
        if (tab != null) {
            tab.setText(getString(R.string.tab_sticker_my));
        }
    }

    /**
     * The order of the two add calls fixes the page order: all products first, then the user's own
     * list.
     */
    private void loadStickerLists(List<View> sectionViewList) {
        StickerInfoBean stickerInfoBean = GlobalData.getStickerInfoBean(StickersActivity.this);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        RecyclerView infoRecyclerView = new RecyclerView(StickersActivity.this);
        infoRecyclerView.setLayoutParams(layoutParams);
        infoRecyclerView.setLayoutManager(new LinearLayoutManager(StickersActivity.this, RecyclerView.VERTICAL, false));
        infoRecyclerView.setHasFixedSize(true);
        // The all-products adapter gets both the product list and the current order list, and
        // refreshAdapter later passes the same pair to setData.
        stickerInfoAdapter = new StickerInfoAdapter(StickersActivity.this, account, stickerInfoBean.getOrderProducts(GlobalData.getInstance(account).getStickerMine()), GlobalData.getInstance(account).getMyOrderList());
        infoRecyclerView.setAdapter(stickerInfoAdapter);
        sectionViewList.add(infoRecyclerView);
        stickerInfoAdapter.setOnAddStickerListener(new StickerInfoAdapter.OnAddStickerListener() {
            @Override
            public void onAddSticker(View v, StickerProductBean data) {
                addToMyOrder(data);
            }

            @Override
            public void onGoStickerInfo(View v, StickerProductBean data) {
                goToStickerInfo(data);
            }
        });

        // The second page is built the same way but from the user's ordered products only.
        RecyclerView myRecyclerView = new RecyclerView(StickersActivity.this);
        myRecyclerView.setLayoutParams(layoutParams);
        myRecyclerView.setLayoutManager(new LinearLayoutManager(StickersActivity.this, RecyclerView.VERTICAL, false));
        myRecyclerView.setHasFixedSize(true);
        myStickers = stickerInfoBean.getMyOrderProducts(GlobalData.getInstance(account).getMyOrderList(), GlobalData.getInstance(account).getStickerMine());
        myStickerListAdapter = new MyStickerListAdapter(StickersActivity.this, account, myStickers);
        myRecyclerView.setAdapter(myStickerListAdapter);
        sectionViewList.add(myRecyclerView);
        myStickerListAdapter.setOnDeleteStickerListener(new MyStickerListAdapter.OnDeleteStickerListener() {
            @Override
            public void onItemClick(View view, StickerProductBean bean) {
                deleteFromMyOrder(bean);
            }

            @Override
            public void onGoStickerInfo(View v, StickerProductBean bean) {
                goToStickerInfo(bean);
            }
        });

        // Dragging is attached only to the user's own list; the all-products page has no touch
        // helper.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(myTouchCallBack);
        itemTouchHelper.attachToRecyclerView(myRecyclerView);
    }

    /**
     * Drag is allowed in all four directions and the swipe flags are 0, so ItemTouchHelper never
     * reports a swipe and onSwiped stays empty.
     */
    ItemTouchHelper.SimpleCallback myTouchCallBack = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END, 0) {
        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder holder, @NonNull RecyclerView.ViewHolder target) {

            // Example: dragging the item at position 2 over position 1 swaps list entries 2 and 1,
            // tells the adapter to animate the move, then calls sortMyOrder(2, 1) so the stored
            // order matches the screen. Returning false means ItemTouchHelper does not call
            // onMoved; all the work happens here.
            int fromPosition = holder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            Collections.swap(myStickers, fromPosition, toPosition);
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyItemMoved(fromPosition, toPosition);
            }

            sortMyOrderList(fromPosition, toPosition);

            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction) {

        }
    };

    private void goToStickerInfo(StickerProductBean bean) {
        Intent intent = new Intent(this, StickerInfoActivity.class);
        intent.putExtra(PARAM_STICKER_PRODUCT_ID, bean.getProductId());
        // Request code 52 is the one onActivityResult checks before refreshing.
        goActivityForResult(intent, 52);
    }

    /**
     * Writes the removal to GlobalData first, because refreshAdapter rebuilds both pages from
     * GlobalData and not from the adapter.
     */
    private void deleteFromMyOrder(StickerProductBean bean) {
        GlobalData.getInstance(account).deleteFromMyOrder(bean.getProductId());
        activityResult = RESULT_OK;
        setResult(activityResult);
        refreshAdapter();
    }

    private void addToMyOrder(StickerProductBean data) {
        GlobalData.getInstance(account).addToMyOrder(data.getProductId());
        activityResult = RESULT_OK;
        setResult(activityResult);
        refreshAdapter();
    }

    /**
     * No refreshAdapter here, because onMove has already swapped the list and notified the
     * adapter.
     */
    private void sortMyOrderList(int fromPosition, int toPosition) {
        GlobalData.getInstance(account).sortMyOrder(fromPosition, toPosition);
        activityResult = RESULT_OK;
        setResult(activityResult);
    }

    /**
     * Both pages are rebuilt, since adding or deleting changes the all-products page as well as
     * the user's list.
     */
    private void refreshAdapter() {
        StickerInfoBean stickerInfoBean = GlobalData.getStickerInfoBean(StickersActivity.this);
        stickerInfoAdapter.setData(stickerInfoBean.getOrderProducts(GlobalData.getInstance(account).getStickerMine()), GlobalData.getInstance(account).getMyOrderList());
        myStickers = stickerInfoBean.getMyOrderProducts(GlobalData.getInstance(account).getMyOrderList(), GlobalData.getInstance(account).getStickerMine());
        myStickerListAdapter.setData(myStickers);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishWithAnimate();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An OK result from the detail screen means the collection changed there, so that is
        // passed on to this screen's caller and both lists are reloaded.
        if (requestCode == 52) {
            if (resultCode == RESULT_OK) {
                activityResult = RESULT_OK;
                setResult(activityResult);
                refreshAdapter();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen clears the stored set of new sticker ids and rereads the sticker-mine
        // data for the account.
        PreferenceUtil.getInstance().setNewStickerIdList(new HashSet<>());
        GlobalData.getInstance(account).readStickerMine();
    }

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }
}
