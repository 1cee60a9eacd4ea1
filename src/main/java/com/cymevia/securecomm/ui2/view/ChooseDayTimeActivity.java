/*
 * Shows a list of message-deletion periods and returns the one the user picks to the caller.
 * Extras from the caller set the title, which of two period lists to use and the preselected
 * value. onResume rebuilds the list each time and carries over the adapter's current choice. Done,
 * from the menu or from the adapter's listener callback, ends the screen and sets RESULT_OK with
 * the chosen milliseconds unless the choice is -1.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.ChooseDayTimeAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;

public class ChooseDayTimeActivity extends BaseActivity implements ChooseDayTimeAdapter.EventListener {
    Toolbar toolbar;
    RecyclerView listDayTime;
    private ChooseDayTimeAdapter adapter;
    private Object roomData =null;
    private long[] mChooseTime;
    MenuItem mMenuDoneItem;
    private String mTitle = "Choose Day And Time";
    private int mIndex = 0 ;
    /**
     * Stays -1 when the launching intent has no extras at all. With extras, a missing
     * PARAM_CURRENT_CHOOSE_TIME reads as 0, which setData then replaces with the stored
     * preference.
     */
    private long mCurrentChooseTime = -1;
    public static final String PARAM_DAY_TIME_TITLE = "PARAM_DAY_TIME_TITLE";
    public static final String PARAM_DAY_TIME_LIST_INDEX = "PARAM_DAY_TIME_LIST_INDEX";
    public static final String PARAM_CURRENT_CHOOSE_TIME = "PARAM_CURRENT_CHOOSE_TIME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_day_time_activity);
        changeFontSize = false;

        if(getIntent().getExtras() != null) {
            // Bundle.getString returns null when the title extra is absent, and that null replaces
            // the default title.
            mTitle = getIntent().getExtras().getString(PARAM_DAY_TIME_TITLE);
            mIndex = getIntent().getExtras().getInt(PARAM_DAY_TIME_LIST_INDEX,0);
            mCurrentChooseTime =getIntent().getExtras().getLong(PARAM_CURRENT_CHOOSE_TIME,0);
        }
        listDayTime = findViewById(R.id.listDayTime);
        initToolbar();
    }

    private void initToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if(getSupportActionBar() !=null) {
            getSupportActionBar().setTitle(mTitle);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        setData();
    }

    /**
     * Runs on every onResume, so it must cope with repeated calls. Each run builds a fresh layout
     * manager and adapter, but keeps a single divider and the user's last pick.
     */
    public void setData(){
        mChooseTime = getChooseTime(mIndex);
        String[] chooseTimeName = getChooseTimeName(mChooseTime);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(listDayTime.getContext(),
                linearLayoutManager.getOrientation());
        listDayTime.setLayoutManager(linearLayoutManager);
        // Item decorations stack, so adding one on every resume would draw extra dividers. The
        // count check adds the divider only the first time.
        if(listDayTime.getItemDecorationCount() == 0){
            listDayTime.addItemDecoration(dividerItemDecoration);
        }
        // On a later resume, the old adapter holds the user's unsaved selection. That selection
        // takes priority over the value that came with the intent.
        if(adapter != null){
            mCurrentChooseTime = adapter.getCurrenChooseTime();
        }
        // 0 means no usable value was passed, so the account's saved deletion period is used
        // instead. For example, extras without PARAM_CURRENT_CHOOSE_TIME give 0 here, and the
        // preference decides the preselection.
        if(mCurrentChooseTime == 0){
            mCurrentChooseTime = PreferenceUtil.getInstance().getMsgDeleteMillisecond(account);
        }

        // this is passed twice: once as the context and once as the EventListener whose
        // onDoneClick calls back into doneChangeDayTime.
        adapter = new ChooseDayTimeAdapter(mChooseTime,chooseTimeName,mCurrentChooseTime, this,this);
        listDayTime.setAdapter(adapter);
    }

    /**
     * -1 is both the customize entry and the initial value, so that choice closes the screen
     * without setting a result. Any other value, including the never-delete entry, is returned
     * under PARAM_CURRENT_CHOOSE_TIME.
     */
    public void doneChangeDayTime(long activateTime){
        if(activateTime != -1){
            Intent mIntent = new Intent();
            mIntent.putExtra(PARAM_CURRENT_CHOOSE_TIME,activateTime);
            ChooseDayTimeActivity.this.setResult(RESULT_OK, mIntent);
        }
        finishWithAnimate();
    }

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.done_action) {
            // Takes the selection straight from the adapter built in setData, the same path
            // onDoneClick uses.
            doneChangeDayTime(adapter.getCurrenChooseTime());
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_done_action, menu);
        mMenuDoneItem = menu.findItem(R.id.done_action);
        SpannableString s = new SpannableString(getString(R.string.btn_done));
        // Colors the whole Done label with the theme's highlight color by spanning from 0 to the
        // text length.
        s.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_text_highlight)), 0, s.length(), 0);
        mMenuDoneItem.setTitle(s);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDoneClick() {
        doneChangeDayTime(adapter.getCurrenChooseTime());
    }

    // 1261440000000L means "never delete", -1L means "customize"
    private long[] getChooseTime(int mIndex){
        // Index 0 gives 14 choices starting at 5 minutes, and index 1 gives the same list without
        // the 5-minute entry. Any other index returns null. Values are in milliseconds, so 1800000
        // is 30 minutes and 2592000000 is 30 days.
        switch (mIndex){
            case 0:
                return new long[]{1261440000000L,
                        300000L,1800000L,
                        3600000L,21600000L,
                        43200000L,86400000L,
                        172800000L,259200000L,
                        432000000L,604800000L,
                        1296000000L,2592000000L,
                        -1L
                };
            case 1:
                return new long[]{1261440000000L,
                        1800000L,
                        3600000L,21600000L,
                        43200000L,86400000L,
                        172800000L,259200000L,
                        432000000L,604800000L,
                        1296000000L,2592000000L,
                        -1L
                };
            default:
               return null;
        }

    }

    /**
     * Builds one label per value by choosing a unit from its size: under an hour shows minutes,
     * under a day shows hours, and anything else shows days. 0, -1 and the 40-year value get fixed
     * labels instead.
     */
    private String[] getChooseTimeName( long[] times){
        String[] names = new String[times.length];
        for(int i = 0 ; i<times.length;i++){
            long time = times[i];
            if(time == 0){
                names[i] = getString(R.string.default_value);
            }else if (time == -1){
                names[i] = getString(R.string.btn_cutomize);
            }else if(time < 60 *60 *1000){
                time = (time/(1000*60));
                names[i] = time +" "+ getString(R.string.min);

            }else if(time < 24 *60 *60 *1000){
                time = (time/(1000*60*60));
                names[i] =  time+ " "+getString(R.string.hour);

            }else if(time == 40L *365 *24 *60 *60 *1000){
                names[i] = getString(R.string.no_delete);
            }else {
                time = (time/(1000*60*60*24));
                names[i] = time +" "+ getString(R.string.day);
            }
            // time now holds the unit count, so only counts above 1 get the plural suffix. 3600000
            // becomes 1 hour with no suffix, and 172800000 becomes 2 days plus the suffix. The
            // never-delete value was never divided, so it is excluded here by name, and 0 and -1
            // fail the >1 test.
            if(time>1 &&time != 40L *365 *24 *60 *60 *1000){
                names[i] += getString(R.string.plural);
            }
        }
        return names;
    }


}
