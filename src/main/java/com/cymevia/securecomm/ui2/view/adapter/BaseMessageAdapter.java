/*
 * Throttles notifyDataSetChanged by remembering when the data last changed. initBaseEvent starts
 * recording each change time, and removeBaseEvent stops it. handleNotifyDataSetChanged notifies at
 * once when the last change is over 300 ms old. Otherwise it schedules one recheck 300 ms later on
 * the main thread, and that recheck is skipped if another change happened in the meantime.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.database.DataSetObserver;
import android.widget.BaseAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

import java.util.concurrent.TimeUnit;

public abstract class BaseMessageAdapter extends BaseAdapter {
    protected long mLastDataSetChangedTime = 0;

    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            mLastDataSetChangedTime = System.currentTimeMillis();
        }
    };

    protected void initBaseEvent() {
        registerDataSetObserver(mDataSetObserver);
    }


    protected void removeBaseEvent() {
        unregisterDataSetObserver(mDataSetObserver);
    }

    protected void handleNotifyDataSetChanged() {
        if (System.currentTimeMillis() - mLastDataSetChangedTime > 300) {
            notifyDataSetChanged();
        } else {
            // Example: a change at 1,000 ms and a call at 1,100 ms give a gap of 100, so the timer
            // fires at 1,400 ms, sees a gap of 400 and notifies.
            Observable.timer(300, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aLong -> {
                        if (System.currentTimeMillis() - mLastDataSetChangedTime > 300) {
                            notifyDataSetChanged();
                        }
                    }, Throwable::printStackTrace);
        }
    }
}
