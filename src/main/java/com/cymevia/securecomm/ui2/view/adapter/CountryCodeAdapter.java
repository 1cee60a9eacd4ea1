/*
 * Shows a country dialing-code picker as one flat list of section headers and country rows, and
 * narrows it to a search query. The constructor fills two parallel lists: dataList holds header
 * strings or CountryCode objects, and viewTypes holds the matching ViewType ordinal. The
 * RecyclerView callbacks read both lists by position. The Filter from getFilter rebuilds both
 * lists from the source arrays for each non-empty query and swaps them in, while an empty query
 * restores the snapshots taken at construction. A tap on a country row passes that CountryCode to
 * the registered CountryCodeEventListener.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.RegexUtil;
import com.cymevia.securecomm.ui2.model.data.CountryCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class CountryCodeAdapter extends RecyclerView.Adapter implements Filterable {
    private static final String TAG = "CountryCodeAdapter";
    private static final String PARAM_DATA = "PARAM_DATA";
    private static final String PARAM_VIEW_TYPE = "PARAM_VIEW_TYPE";

    /**
     * Source arrays are kept so that each query is matched against every country, not only against
     * the rows currently shown.
     */
    private CountryCode[] countryCodeList;
    private CountryCode[] majorCodeList;

    /**
     * viewTypes.get(i) describes dataList.get(i), because every add to one list is paired with an
     * add to the other; onBindViewHolder casts each row by this type.
     */
    private ArrayList<Integer> viewTypes;
    private ArrayList<Object> dataList;
    private ArrayList<Integer> oriViewType;
    private ArrayList<Object> oriDataList;
    private Context context;
    private CountryCodeEventListener listener;
    private Filter filter;

    public CountryCodeAdapter(Context context, @NonNull CountryCode[] majorCodeList, @NonNull CountryCode[] countryCodeList) {
        this.context = context;
        this.countryCodeList = countryCodeList;
        this.majorCodeList = majorCodeList;

        viewTypes = new ArrayList<>();
        dataList = new ArrayList<>();
        sortData(majorCodeList, this.countryCodeList);

        // Shallow snapshots of the unfiltered rows. An empty query publishes them to restore the
        // full list.
        oriViewType = (ArrayList<Integer>) viewTypes.clone();
        oriDataList = (ArrayList<Object>) dataList.clone();
    }

    public void setEventListener(CountryCodeEventListener listener) {
        this.listener = listener;
    }

    /**
     * Appends the major-country header and its rows, then one header per uppercased first letter
     * with its countries under it. Only names accepted by RegexUtil.checkStartWithEnglish get a
     * section. The TreeMap puts sections in key order, while each section keeps the array's order:
     * names Brazil, belgium, Canada give B with Brazil then belgium, then C with Canada. The major
     * header is added even when majorCodeList is empty.
     */
    private void sortData(CountryCode[] majorCodeList, CountryCode[] countryCodeList) {

        TreeMap<String, ArrayList<CountryCode>> treeMap = new TreeMap<>();

        for (CountryCode code : countryCodeList) {
            if (RegexUtil.checkStartWithEnglish(code.getName())) {
                ArrayList<CountryCode> list;
                if (treeMap.containsKey(code.getName().substring(0, 1).toUpperCase())) {
                    list = treeMap.get(code.getName().substring(0, 1).toUpperCase());
                } else {
                    list = new ArrayList<CountryCode>();
                }
                list.add(code);
                // Putting the list back matters only for a new key; for an existing key it stores
                // the same list again.
                treeMap.put(code.getName().substring(0, 1).toUpperCase(), list);
            }
        }

        dataList.add(context.getString(R.string.major_countries));
        viewTypes.add(ViewType.TYPE_HEADER.ordinal());
        for (CountryCode code : majorCodeList) {
            dataList.add(code);
            viewTypes.add(ViewType.TYPE_COUNTRY_CODE.ordinal());
        }

        for (String sectionTitle : treeMap.keySet()) {

            dataList.add(sectionTitle);
            viewTypes.add(ViewType.TYPE_HEADER.ordinal());

            ArrayList<CountryCode> list = treeMap.get(sectionTitle);
            for (CountryCode code : list) {
                dataList.add(code);
                viewTypes.add(ViewType.TYPE_COUNTRY_CODE.ordinal());
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the stored ordinal, which onCreateViewHolder maps back to a layout.
        return viewTypes.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);

        // Any type other than the header ordinal gets the country-row layout.
        if (viewType == ViewType.TYPE_HEADER.ordinal())
            return new HeaderViewHolder(inflater.inflate(R.layout.item_section2, parent, false));

        return new CountryCodeViewHolder(inflater.inflate(R.layout.item_country_code, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder.getItemViewType() == ViewType.TYPE_HEADER.ordinal()) {

            ((HeaderViewHolder) holder).textHeader.setText(dataList.get(position).toString());
            ((HeaderViewHolder) holder).imgStatus.setVisibility(View.INVISIBLE);

        } else if (holder.getItemViewType() == ViewType.TYPE_COUNTRY_CODE.ordinal()) {

            ((CountryCodeViewHolder) holder).textCountry.setText(((CountryCode) dataList.get(position)).getName());
            ((CountryCodeViewHolder) holder).textDiaNumber.setText("+" + ((CountryCode) dataList.get(position)).getDialCode());
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public Filter getFilter() {

        // The Filter is created once and reused, so the list swap below happens only on the first
        // call.
        if (filter != null)
            return filter;

        // The first call swaps in fresh copies of the current lists. That way dataList is never the
        // same object as oriDataList.
        dataList = (ArrayList<Object>) dataList.clone();
        viewTypes = (ArrayList<Integer>) viewTypes.clone();

        filter = new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // The map always carries both keys, and the two lists have the same length. The
                // shown lists are changed in place here, in publishResults, and not in
                // performFiltering.
                HashMap<String, Object> filterResultsData = (HashMap<String, Object>) results.values;
                dataList.clear();
                viewTypes.clear();

                for (Object data : (List<Object>) filterResultsData.get(PARAM_DATA))
                    dataList.add(data);

                for (Integer viewType : (List<Integer>) filterResultsData.get(PARAM_VIEW_TYPE))
                    viewTypes.add(viewType);

                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Name matching is case-insensitive. A null constraint would throw here, so
                // callers must pass a string.
                String filterString = constraint.toString().toLowerCase();
                FilterResults results = new FilterResults();

                // The length of the original text decides the branch; an empty query takes the
                // else branch.
                if (constraint.toString().length() > 0) {

                    HashMap<String, Object> filterResultsData = new HashMap<>();
                    List<Object> filterList = new ArrayList<>();
                    List<Integer> viewTypeList = new ArrayList<>();

                    // Major Country Filter
                    List<CountryCode> majorCountryList = new ArrayList<>();

                    // Name matches are listed before dial-code matches. For example, the query +1
                    // matches every code whose plus-prefixed dial code contains +1, such as 1 and
                    // 1264.
                    for (CountryCode code : majorCodeList) {
                        if (code.getName().toLowerCase().contains(filterString))
                            majorCountryList.add(code);
                    }

                    for (CountryCode code : majorCodeList) {
                        if (("+" + code.getDialCode().toLowerCase()).contains(filterString))
                            majorCountryList.add(code);
                    }

                    // All Country Filter
                    List<CountryCode> countryList = new ArrayList<>();

                    for (CountryCode code : countryCodeList) {
                        if (code.getName().toLowerCase().contains(filterString))
                            countryList.add(code);
                    }

                    for (CountryCode code : countryCodeList) {
                        if (("+" + code.getDialCode().toLowerCase()).contains(filterString))
                            countryList.add(code);
                    }

                    // Matches are grouped by first letter as in sortData. Only names that
                    // RegexUtil.checkStartWithEnglish accepts reach the result, and letters with
                    // no match get no header.
                    TreeMap<String, ArrayList<CountryCode>> treeMap = new TreeMap<>();
                    for (CountryCode code : countryList) {
                        if (RegexUtil.checkStartWithEnglish(code.getName())) {
                            ArrayList<CountryCode> list;
                            if (treeMap.containsKey(code.getName().substring(0, 1).toUpperCase())) {
                                list = treeMap.get(code.getName().substring(0, 1).toUpperCase());
                            } else {
                                list = new ArrayList<CountryCode>();
                            }
                            list.add(code);
                            treeMap.put(code.getName().substring(0, 1).toUpperCase(), list);
                        }
                    }

                    // Unlike sortData, this adds the major header only when at least one major
                    // country matches.
                    if (majorCountryList.size() > 0) {
                        filterList.add(context.getString(R.string.major_countries));
                        viewTypeList.add(ViewType.TYPE_HEADER.ordinal());
                        for (CountryCode code : majorCountryList) {
                            filterList.add(code);
                            viewTypeList.add(ViewType.TYPE_COUNTRY_CODE.ordinal());
                        }
                    }

                    for (String sectionTitle : treeMap.keySet()) {

                        filterList.add(sectionTitle);
                        viewTypeList.add(ViewType.TYPE_HEADER.ordinal());

                        ArrayList<CountryCode> list = treeMap.get(sectionTitle);
                        for (CountryCode code : list) {
                            filterList.add(code);
                            viewTypeList.add(ViewType.TYPE_COUNTRY_CODE.ordinal());
                        }
                    }

                    filterResultsData.put(PARAM_DATA, filterList);
                    filterResultsData.put(PARAM_VIEW_TYPE, viewTypeList);

                    results.values = filterResultsData;
                    results.count = filterList.size();

                } else {

                    HashMap<String, Object> filterResultsData = new HashMap<>();
                    // Hands out the construction snapshots. publishResults copies them into
                    // dataList, which getFilter has made a separate object.
                    filterResultsData.put(PARAM_DATA, oriDataList);
                    filterResultsData.put(PARAM_VIEW_TYPE, oriViewType);

                    results.values = filterResultsData;
                    results.count = oriDataList.size();
                }

                return results;
            }
        };
        return filter;
    }

    /**
     * The ordinals serve as the RecyclerView view type numbers.
     */
    private enum ViewType {
        TYPE_HEADER,
        TYPE_COUNTRY_CODE
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView textHeader;
        ImageView imgStatus;

        HeaderViewHolder(View itemView) {
            super(itemView);
            textHeader = itemView.findViewById(R.id.textSection);
            imgStatus = itemView.findViewById(R.id.status);
        }
    }

    class CountryCodeViewHolder extends RecyclerView.ViewHolder {
        TextView textCountry;
        TextView textDiaNumber;
        RelativeLayout mainFrame;

        CountryCodeViewHolder(View view) {
            super(view);

            textCountry = itemView.findViewById(R.id.textCountry);
            textDiaNumber = itemView.findViewById(R.id.textDiaNumber);
            mainFrame = itemView.findViewById(R.id.mainFrame);

            mainFrame.setOnClickListener(v -> {
                if (listener != null) {
                    // getAdapterPosition indexes the current dataList and is NO_POSITION until the
                    // list is laid out again after a change.
                    int position = getAdapterPosition();
                    // Only country rows carry this click listener, so the row at this position is
                    // cast to CountryCode.
                    if (position != RecyclerView.NO_POSITION && dataList.size() > position)
                        listener.onCountryCodeClick((CountryCode) dataList.get(position));
                }
            });
        }
    }

    /**
     * Receives the CountryCode of a tapped row.
     */
    public interface CountryCodeEventListener {
        void onCountryCodeClick(CountryCode countryCode);
    }
}
