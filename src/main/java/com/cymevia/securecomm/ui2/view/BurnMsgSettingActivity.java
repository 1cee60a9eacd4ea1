/*
 * Lets the user pick a message burn time for one room from a list, split between this view and a
 * presenter. The room is decoded from the PARAM_ROOM_DATA intent extra in onCreate, and the
 * presenter loads the choices on every onResume and calls setData back with the times, their
 * labels and the current value. The Done button sends the adapter's selected time and the room to
 * the presenter. When the presenter reports completion through doneChangeBurnMsgSetting, the
 * screen finishes with RESULT_OK.
 */
package com.cymevia.securecomm.ui2.view;

import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui2.model.BurnMsgSettingModel;
import com.cymevia.securecomm.ui2.presenter.BurnMsgSettingPresenter;
import com.cymevia.securecomm.ui2.presenter.IBurnMsgSettingPresenter;
import com.cymevia.securecomm.ui2.view.adapter.BurnMsgSettingAdapter;

public class BurnMsgSettingActivity extends BaseActivity implements IBurnMsgSettingView {
    private IBurnMsgSettingPresenter presenter;

    Toolbar toolbar;

    RecyclerView listDeleteTime;

    Button btnDone;
    private BurnMsgSettingAdapter adapter;

    private Object roomData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_burn_msg_setting_activity);
        changeFontSize = false;

        // Without extras, roomData stays null and is passed to the presenter as null.
        if (getIntent().getExtras() != null) {
            roomData = getRoomData(getIntent().getExtras().getString("PARAM_ROOM_DATA"));
        }
        presenter = new BurnMsgSettingPresenter(this, new BurnMsgSettingModel(this, account));

        initView();
    }

    // key prefix: "g" group id, "c" contact account name, "l" raw long
    private Object getRoomData(String key) {
        // Returns a GroupInfo, a Contact, a Long or null, depending on the prefix; any exception,
        // such as a non-numeric id or a null key, is swallowed and leaves null. For "g42", the
        // group with id 42 is taken from DataManager's current group when its id is 42, and
        // otherwise read from the database.
        Object room = null;
        try {
            if (key.startsWith("g")) {
                long groupId = Long.parseLong(key.substring(1));

                GroupInfo local = DataManager.getInstance().getCurrentGroup();

                if (local != null && local.getId() == groupId) {
                    room = local;
                } else {
                    room = SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);
                }
            } else if (key.startsWith("c")) {
                room = SecureCommDBManager.getInstance(account).getContactByAccountName(key.substring(1));
            } else if (key.startsWith("l")) {
                room = Long.parseLong(key.substring(1));
            }
        } catch (Exception e) {
        }
        return room;
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        listDeleteTime= findViewById(R.id.listDeleteTime);
        btnDone = findViewById(R.id.btnDone);
        // adapter is assigned only in setData, so the selected time is read from whichever adapter
        // the latest setData created.
        btnDone.setOnClickListener(v -> presenter.doChangeMsgDeleteSetting(roomData, adapter.getCurrentBurnTime()));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so setData can be called more than once during the activity's
        // life.
        presenter.load(roomData);
    }

    @Override
    public void setData(long[] burnTimes, String[] timeTexts, long currentBurnTime) {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(listDeleteTime.getContext(),
                        mLayoutManager.getOrientation());
        listDeleteTime.setLayoutManager(mLayoutManager);
        // setData can run repeatedly, so the divider is added only once instead of stacking
        // another decoration each time.
        if (listDeleteTime.getItemDecorationCount() == 0) {
            listDeleteTime.addItemDecoration(dividerItemDecoration);
        }

        // A new adapter is created for each load, so any unsaved selection is reset to
        // currentBurnTime.
        adapter = new BurnMsgSettingAdapter(this, burnTimes, timeTexts, currentBurnTime);
        listDeleteTime.setAdapter(adapter);
    }



    @Override
    public void doneChangeBurnMsgSetting(Object roomData) {
        // The roomData argument is not read; the screen only reports success and closes.
        setResult(RESULT_OK);
        finishWithAnimate();
    }

    @Override
    public void onBackPressed() {
        // Does not call super; the screen closes with the activity's finish animation and without
        // setting a result.
        finishWithAnimate();
    }

}
