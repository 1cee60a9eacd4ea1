/*
 * Lists bank branches in a RecyclerView, each row showing a branch name and number, and reports a
 * tapped branch through EventListener. branchList holds the rows on screen, and
 * originalBranchCodeList is a fixed copy of the full array. The Filter searches that copy for a
 * case-insensitive substring in the name or number and refills branchList in place, so clearing
 * the search shows every branch again.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.model.data.BranchCodeData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BranchCodeAdapter extends RecyclerView.Adapter implements Filterable {
    private static final String TAG = "BranchCodeAdapter";

    /**
     * Map key shared by performFiltering and publishResults for the matched list.
     */
    private static final String PARAM_DATA = "PARAM_DATA";

    private Context context;
    /**
     * Rows on screen; onBindViewHolder binds from it and the filter refills it.
     */
    private List<BranchCodeData.BranchBean> branchList;
    /**
     * Full list from the constructor; after construction it is only read, as the filter's source.
     */
    private List<BranchCodeData.BranchBean> originalBranchCodeList;

    private EventListener listener;

    public BranchCodeAdapter(Context context, BranchCodeData.BranchBean[] branchList) {
        this.context = context;
        // Wrapped in a new ArrayList because Arrays.asList is fixed-size, and the filter calls
        // clear and add on this list.
        this.branchList = new ArrayList<>(Arrays.asList(branchList));
        // A separate copy, so clearing branchList in publishResults leaves the search source
        // intact.
        this.originalBranchCodeList = new ArrayList<>(this.branchList);
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {
        Context context = viewGroup.getContext();
        return new BankCodeViewHolder(
                LayoutInflater.from(context).inflate(R.layout.item_bank_code, viewGroup, false));


    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        BankCodeViewHolder holder = (BankCodeViewHolder) viewHolder;
        holder.textBankName.setText(branchList.get(position).getBranchName());
        holder.textBankCode.setText(branchList.get(position).getBranchNum());
    }

    @Override
    public int getItemCount() {
        return branchList.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                HashMap<String, List<BranchCodeData.BranchBean>> resultsMap = (HashMap<String, List<BranchCodeData.BranchBean>>) results.values;
                // Replaces the contents in place; with an empty constraint the map holds
                // originalBranchCodeList itself, so the two lists must stay distinct objects.
                branchList.clear();
                for (BranchCodeData.BranchBean b : resultsMap.get(PARAM_DATA)) {
                    branchList.add((b));
                }
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Lowercases the query, and names and numbers are lowercased too, so "main"
                // matches "Main Street".
                CharSequence filterString = constraint.toString().toLowerCase();
                FilterResults results = new FilterResults();
                // An empty query yields every branch in its original order.
                if (constraint.toString().length() > 0) {
                    HashMap<String, List<BranchCodeData.BranchBean>> resultsMap = new HashMap<>();
                    List<BranchCodeData.BranchBean> filterData = new ArrayList<>();
                    for (int i = 0; i < originalBranchCodeList.size(); i++) {
                        BranchCodeData.BranchBean b = originalBranchCodeList.get(i);
                        // The else-if adds a branch at most once, even when both its name and
                        // number contain the query; "12" matches number "0123" even when the name
                        // does not contain it.
                        if (b.getBranchName().toLowerCase()
                                .contains(filterString)) {
                            filterData.add(b);
                        } else if (b.getBranchNum().toLowerCase().contains(filterString)) {
                            filterData.add(b);
                        }
                    }
                    resultsMap.put(PARAM_DATA, filterData);
                    results.values = resultsMap;
                    results.count = filterData.size();
                } else {
                    HashMap<String, List<BranchCodeData.BranchBean>> resultsMap = new HashMap<>();
                    resultsMap.put(PARAM_DATA, originalBranchCodeList);
                    results.values = resultsMap;
                    results.count = originalBranchCodeList.size();
                }
                return results;
            }
        };
    }

    class BankCodeViewHolder extends RecyclerView.ViewHolder {
        TextView textBankCode;
        TextView textBankName;
        RelativeLayout mainFrame;

        BankCodeViewHolder(View itemView) {
            super(itemView);
            textBankCode = itemView.findViewById(R.id.textBankCode);
            textBankName = itemView.findViewById(R.id.textBankName);
            mainFrame = itemView.findViewById(R.id.mainFrame);
            // The click uses the holder's current layout position, not the position it was bound
            // at.
            mainFrame.setOnClickListener(v -> {
                if (listener != null) {
                    int position = getLayoutPosition();
                    // Guards against a position past the end, since filtering can shrink
                    // branchList between layout and tap.
                    if (branchList.size() > position) {
                        listener.onBranchCodeClick(branchList.get(position));
                    }
                }
            });
        }
    }

    public interface EventListener {
        void onBranchCodeClick(BranchCodeData.BranchBean data);
    }
}
