/*
 * Shows ListItem entries as title-only rows with alternating backgrounds and filters them by
 * case-insensitive title match. searchArrayList keeps the full set and filteredData the shown
 * subset. All position and id lookups read filteredData, so a position or id refers to what is on
 * screen after the last published filter.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import classes.ListItem;

import com.ebeeze.PRObeta2.R;

import java.util.ArrayList;
import java.util.Locale;

import main.Utils;

public class ListAdapter extends BaseAdapter implements Filterable {
    private ArrayList<ListItem> searchArrayList;
    private ArrayList<ListItem> filteredData;
    private LayoutInflater mInflater;
    Context mContext;
    String prefName = "kivalasztottak";
    int mSize;
    /**
     * Written from both the filter's background thread and the UI thread, hence volatile; it
     * becomes true only once a filter result has been published.
     */
    volatile Boolean mFiltered = false;
    Utils util;

    /**
     * Leaves both lists null; getCount then reports 0.
     */
    public ListAdapter() {
    }

    /**
     * Needs a non-null context, because the list height dimension is read from its resources here.
     */
    public ListAdapter(Context context, ArrayList<ListItem> results) {
        searchArrayList = results;
        filteredData = results;
        mContext = context;
        util = new Utils(context);
        mSize = (int) mContext.getResources().getDimension(R.dimen.listheight);
        mInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return filteredData != null ? filteredData.size() : 0;
    }

    public Object getItem(int position) {
        return filteredData.get(position);
    }

    public int getId(int position) {
        return filteredData.get(position).getId();
    }

    public long getChanged(int position) {
        return filteredData.get(position).getForm_changed();
    }

    /**
     * Searches only the filtered list, and with duplicate ids the last match wins. An id absent
     * from that list yields -1, and an id of -1 returns -1 without any scan.
     */
    public long getChangedbyID(int id) {
        long ret = -1l;
        if (id == -1) ret = -1;
        else {
            for (ListItem ls : filteredData) {
                if (ls.getId() == id) ret = ls.getForm_changed();
            }
        }
        return ret;
    }

    public String getItemName(int position) {
        return filteredData.get(position).getForm_title();
    }

    public int Size() {
        return filteredData.size();
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Even positions get the first background and odd ones the second, reset on every bind since
     * rows are reused; only the title text is set per row.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item, parent, false);
            holder = new ViewHolder();
            holder.titleText = (TextView) convertView.findViewById(R.id.titleText);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (position % 2 == 0) {
            convertView.setBackgroundResource(R.drawable.list_backround_1);
        } else convertView.setBackgroundResource(R.drawable.list_backround_2);

        holder.titleText.setText(filteredData.get(position).getForm_title());

        return convertView;
    }

    static class ViewHolder {
        TextView titleText;
        ImageView image;
    }

    public ArrayList<ListItem> GetListItems() {
        return filteredData;
    }

    public Filter getFilter() {
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                mFiltered = false;
                FilterResults results = new FilterResults();

                //If there's nothing to filter on, return the original data for your list
                if (charSequence == null || charSequence.length() == 0) {
                    // No query means the original list object is published as is, so filteredData
                    // and searchArrayList become the same list again.
                    results.values = searchArrayList;
                    results.count = searchArrayList.size();
                } else {
                    ArrayList<ListItem> filterResultsData = new ArrayList<ListItem>();

                    // Each title and the query are lower-cased with the default locale before the
                    // substring test; e.g. query "Tax" keeps "tax form" and "Sales TAX".
                    for (ListItem data : searchArrayList) {
                        // Case-insensitive match on the form title
                        if (data.getForm_title().toLowerCase(Locale.getDefault())
                                .contains(charSequence.toString().toLowerCase(Locale.getDefault()))) {
                            filterResultsData.add(data);
                        }
                    }

                    results.values = filterResultsData;
                    results.count = filterResultsData.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Runs on the UI thread after filtering; the flag is set only after the list is
                // swapped and the view is notified.
                filteredData = (ArrayList<ListItem>) filterResults.values;
                notifyDataSetChanged();
                mFiltered = true;
            }
        };
    }

    public boolean isFiltered() {
        return mFiltered;
    }
}
