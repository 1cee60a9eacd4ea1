/*
 * Lists bank name and code pairs and narrows them with a text filter. The constructor copies the
 * input array into two independent lists. originalBankCodeList is the fixed source that every
 * filter pass searches. bankCodeList is the displayed list, which publishResults empties and
 * refills. Results travel from performFiltering to publishResults inside a map keyed by
 * PARAM_DATA, and row taps hand the tapped bean to an optional EventListener.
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
import com.cymevia.securecomm.ui2.model.data.BankCodeData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BankCodeAdapter extends RecyclerView.Adapter implements Filterable {
    /**
     * The only key used in the map carried by FilterResults.values.
     */
    private static final String PARAM_DATA = "PARAM_DATA";

    private static final String TAG = "BankCodeAdapter";
    private Context context;
    private List<BankCodeData.BankBean> bankCodeList, originalBankCodeList;
    private EventListener listener;

    public BankCodeAdapter(Context context, BankCodeData.BankBean[] bankCodeInfo ) {
        this.context = context;
        // Two separate copies, so clearing bankCodeList while publishing leaves the search source
        // intact.
        bankCodeList = new ArrayList<>(Arrays.asList(bankCodeInfo));
        originalBankCodeList = new ArrayList<>(this.bankCodeList);
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        return new BankCodeViewHolder(LayoutInflater.from(context).inflate(R.layout.item_bank_code, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        BankCodeViewHolder viewHolder = (BankCodeViewHolder) holder;
        viewHolder.textBankName.setText(bankCodeList.get(position).getName());
        viewHolder.textBankCode.setText(bankCodeList.get(position).getNum());
    }

    @Override
    public int getItemCount() {
        return bankCodeList.size();
    }

    public interface EventListener {
        void onBankCodeClick(BankCodeData.BankBean bankInfo);
    }

    class BankCodeViewHolder extends RecyclerView.ViewHolder {

        TextView textBankCode, textBankName;
        RelativeLayout mainFrame;

        BankCodeViewHolder(View itemView) {
            super(itemView);

            textBankCode = itemView.findViewById(R.id.textBankCode);
            textBankName = itemView.findViewById(R.id.textBankName);
            mainFrame = itemView.findViewById(R.id.mainFrame);

            mainFrame.setOnClickListener(v -> {
                if (listener != null) {
                    int position = getLayoutPosition();
                    // Skips the callback when the position is past the end of bankCodeList, whose
                    // size changes with each filter pass.
                    if (bankCodeList.size() > position) {
                        listener.onBankCodeClick(bankCodeList.get(position));
                    }
                }
            });
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence text, FilterResults results) {
                HashMap<String, List<BankCodeData.BankBean>> filteredList
                        = (HashMap<String, List<BankCodeData.BankBean>>) results.values;
                // Clears in place and refills from the result list. For an empty query that list
                // is originalBankCodeList itself, which is only read here.
                bankCodeList.clear();
                for (BankCodeData.BankBean record : filteredList.get(PARAM_DATA)) {
                    bankCodeList.add(record);
                }
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The query is lower-cased once here; each bean's name and number are lower-cased
                // at comparison, so matching ignores case.
                String query = constraint.toString().toLowerCase();
                FilterResults filterResults = new FilterResults();

                if (constraint.toString().length() > 0) {
                    HashMap<String, List<BankCodeData.BankBean>> uniqueStringList = new HashMap<>();
                    List<BankCodeData.BankBean> tempList = new ArrayList<>();

                    for (int i = 0; i < originalBankCodeList.size(); i++) {
                        BankCodeData.BankBean data = originalBankCodeList.get(i);
                        // A bean is added at most once, because its number is checked only when
                        // its name fails. Example: the query "01" keeps a bank whose code contains
                        // "01" even when its name does not.
                        if (data.getName().toLowerCase().contains(query)) {
                            tempList.add(data);
                        } else if (data.getNum().toLowerCase().contains(query)) {
                            tempList.add(data);
                        }
                    }

                    uniqueStringList.put(PARAM_DATA, tempList);
                    filterResults.values = uniqueStringList;
                    filterResults.count = tempList.size();

                } else {
                    HashMap<String, List<BankCodeData.BankBean>> uniqueStringList = new HashMap<>();

                    // An empty query publishes the whole source list.
                    uniqueStringList.put(PARAM_DATA, originalBankCodeList);
                    filterResults.values = uniqueStringList;
                    filterResults.count = originalBankCodeList.size();
                }


                return filterResults;
            }
        };
    }
}
