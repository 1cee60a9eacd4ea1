/*
 * Shows a two-column grid of GIFs from the Giphy API and returns the one the user taps to the
 * calling activity. On creation it asks for up to 100 trending GIFs, and every non-blank edit of
 * the search field asks for up to 30 matching GIFs. Both callbacks share one lazily created
 * adapter and the searchRequested flag. Tapping a GIF hides the keyboard, puts the Media into the
 * result intent under PARAM_GIF_MEDIA with RESULT_OK, and finishes. initView must run before
 * initComponet, because the latter uses the search field and the recycler view.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.core.network.api.GPHApi;
import com.giphy.sdk.core.network.api.GPHApiClient;
import com.google.android.material.appbar.AppBarLayout;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.view.adapter.GifAdapter;

public class GifSearchActivity extends BaseActivity {
    private static final String TAG = "GifSearchActivity";
    public static final String PARAM_GIF_MEDIA = "PARAM_GIF_MEDIA";
    public static final String PARAM_CONTACT = "PARAM_CONTACT";
    public static final String PARAM_MESSAGE_TYPE = "PARAM_MESSAGE_TYPE";
    private Toolbar toolbar;
    private AppBarLayout appBar;
    private ViewGroup searchGifFrame;
    private EditText searchGifText;

    private RecyclerView recyclerView;

    private GifAdapter gifAdapter = null;
    /**
     * Set by the first search and never cleared in this class, so from then on a late trending
     * response cannot overwrite search results.
     */
    private boolean searchRequested = false;
    private GPHApi client;

    InputMethodManager inputMethodManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_search);
        initView();
        initComponet();
    }

    private void initView(){
        toolbar = findViewById(R.id.toolbar);
        appBar = findViewById(R.id.appBar);
        recyclerView = findViewById(R.id.recyclerView);
        // Tells RecyclerView that its own size does not depend on the adapter contents, so data
        // swaps need no full re-layout of the list view.
        recyclerView.setHasFixedSize(true);
        searchGifFrame = findViewById(R.id.searchGifFrame);
        searchGifFrame.setVisibility(View.GONE);
        searchGifText = findViewById(R.id.searchGifText);
        searchGifText.setFocusable(true);
        searchGifText.setClickable(true);
        // The search field takes focus at once, so typing can begin without a tap.
        searchGifText.requestFocus();
        setSupportActionBar(toolbar);
    }

    private void initComponet(){
        client = new GPHApiClient("YOUR_GIPHY_API_KEY");
        // Asks for up to 100 trending GIFs. A null result and a result with null data both end in
        // the generic error toast.
        client.trending(MediaType.gif, 100, null, null, (result, e) -> {
            if(result == null) {
                showErrorToast();
            } else if (result.getData() != null) {
                // Whichever response arrives first, trending or search, creates the adapter and
                // the 2-column grid. Later responses only swap the data, and trending data never
                // replaces the grid once a search has been requested.
                if (gifAdapter == null) {
                    GridLayoutManager gridLayoutManager=new GridLayoutManager(this, 2);
                    gifAdapter = new GifAdapter(this, result.getData());
                    gifAdapter.setGifClickListener(gif -> {
                        doSendGif(gif);
                    });
                    recyclerView.setAdapter(gifAdapter);
                    recyclerView.setLayoutManager(gridLayoutManager);
                } else if (!searchRequested) {
                    gifAdapter.setData(result.getData());
                }

            } else {
                showErrorToast();
            }
        });

        // Only afterTextChanged acts; the other two callbacks are required by TextWatcher and do
        // nothing.
        searchGifText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Blank input such as "  " trims to length 0 and starts no request, so the grid
                // keeps whatever it last showed.
                if (searchGifText.getText() != null &&
                        searchGifText.getText().toString().trim().length() > 0) {
                    // Each edit starts its own request: typing "cat" searches "c", "ca" and "cat",
                    // and whichever response arrives last fills the grid.
                    doSearchGif(searchGifText.getText().toString().trim());
                }

            }
        });

        // Fetched here and used only by doSendGif and onBackPressed to hide the keyboard.
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Marks that a search happened, then shows up to 30 results, either by building the grid or by
     * swapping the adapter's data.
     */
    private void doSearchGif(String keyword) {
        searchRequested = true;
        client.search(keyword, MediaType.gif, 30, null, null, null, (result, e) -> {
            if(result == null) {
                showErrorToast();
            } else if (result.getData() != null) {
                if(gifAdapter == null) {
                    GridLayoutManager gridLayoutManager=new GridLayoutManager(this, 2);
                    gifAdapter = new GifAdapter(this, result.getData());
                    gifAdapter.setGifClickListener(gif -> {
                        doSendGif(gif);
                    });
                    recyclerView.setAdapter(gifAdapter);
                    recyclerView.setLayoutManager(gridLayoutManager);
                } else {
                    // Jumps back to the first cell so new results are not shown from the old
                    // scroll offset.
                    recyclerView.scrollToPosition(0);
                    gifAdapter.setData(result.getData());
                }

            } else {
                showErrorToast();
            }
        });
    }

    /**
     * Hides the keyboard through the toolbar's window token, then hands the chosen Media back to
     * the caller and closes with the activity's animation.
     */
    private void doSendGif(Media gif) {
        inputMethodManager.hideSoftInputFromWindow(toolbar.getWindowToken(),0);
        Intent intent = new Intent();
        intent.putExtra(PARAM_GIF_MEDIA, gif);
        setResult(RESULT_OK, intent);
        finishWithAnimate();
    }

    @Override
    public void onBackPressed() {
        // Hides the keyboard before the default back handling closes the activity.
        inputMethodManager.hideSoftInputFromWindow(toolbar.getWindowToken(),0);
        super.onBackPressed();
    }
}
