/*
 * Shows a dialog listing rows from an adapter the caller supplies, and reports the tapped row's
 * position to a listener the caller also supplies. Both must be set before the view is created:
 * setAdapter only stores the adapter, which onCreateView applies once, and the listener is called
 * on every tap without a null check.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.cymevia.securecomm.R;

public class FolderPickerFragment extends DialogFragment {
    private View root_view;
    private ListView folderList;
    private BaseAdapter mAdapter;
    private EventListener listener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root_view = inflater.inflate(R.layout.dialog_folder_picker_fragment, container, false);

        folderList = root_view.findViewById(R.id.folderList);
        folderList.setAdapter(mAdapter);

        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the position is passed on; the caller maps it back to the data in its own
                // adapter.
                listener.onItemClick(position);
            }
        });

        return root_view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    public void setAdapter(BaseAdapter adapter) {
        this.mAdapter = adapter;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * The single callback a host implements to receive the tapped row's position.
     */
    public interface EventListener {
        public void onItemClick(int pos);
    }
}
