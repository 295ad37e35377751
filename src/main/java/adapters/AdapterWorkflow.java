/*
 * Shows Form entries as rows with alternating backgrounds, a thumbnail loaded through ImageLoader,
 * the form title and, when present, the company name. Two lists are kept: searchArrayList holds
 * the full set and filteredData holds what the list view shows, and every position-based getter
 * reads filteredData. The Filter from getFilter builds a new filteredData from searchArrayList by
 * case-insensitive title match. It then marks the adapter filtered, which isFiltered reports.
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

import classes.Form;

import com.ebeeze.PRObeta2.R;

import imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.Locale;

import main.Utils;

public class AdapterWorkflow extends BaseAdapter implements Filterable {
    private ArrayList<Form> searchArrayList;
    /**
     * Starts as the same list object as searchArrayList and is replaced whole by publishResults,
     * never edited in place here.
     */
    private ArrayList<Form> filteredData;
    private LayoutInflater mInflater;
    Context mContext;
    String prefName = "kivalasztottak";
    ImageLoader imageLoader;
    int mSize;
    /**
     * Cleared when filtering starts and set after results are published; performFiltering runs on
     * a background thread and publishResults on the UI thread, so volatile keeps the flag visible
     * to both.
     */
    volatile Boolean mFiltered = false;
    Utils utils;

    /**
     * Leaves both lists null, so getCount reports 0.
     */
    public AdapterWorkflow() {

    }

    public AdapterWorkflow(Context context, ArrayList<Form> results) {
        searchArrayList = results;
        filteredData = results;
        mContext = context;
        // With a null context only the two lists are set; the inflater, Utils and image loader
        // stay null.
        if (mContext != null) {
            mSize = (int) mContext.getResources().getDimension(R.dimen.listheight);
            utils = new Utils(context);
            mInflater = LayoutInflater.from(context);

            imageLoader = new ImageLoader(context.getApplicationContext());
        }
    }

    @Override
    public int getCount() {
        return filteredData != null ? filteredData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return filteredData.get(position);
    }

    public int getId(int position) {
        return filteredData.get(position).getForm_id();
    }

    public String getFormChanged(int position) {
        return filteredData.get(position).getForm_changed();
    }

    public String getItemName(int position) {
        return filteredData.get(position).getForm_title();
    }

    public int Size() {
        return filteredData.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_pending, parent, false);
            holder = new ViewHolder();
            holder.titleText = (TextView) convertView.findViewById(R.id.titleText);
            holder.descText = (TextView) convertView.findViewById(R.id.descText);
            holder.image = (ImageView) convertView.findViewById(R.id.image);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The background is set on every bind because rows are recycled; positions 0, 2, 4 use the
        // first drawable and 1, 3, 5 the second.
        if (position % 2 == 0) {
            convertView.setBackgroundResource(R.drawable.list_backround_1);
        } else convertView.setBackgroundResource(R.drawable.list_backround_2);

        imageLoader.DisplayImage(filteredData.get(position).getCompany_img_thumbnail(), holder.image);

        holder.titleText.setText(filteredData.get(position).getForm_title());
        // Visibility is set in both branches, so a reused row that was hidden for an empty company
        // name shows again for a non-empty one.
        if (!filteredData.get(position).getCompany_name().equals("")) {
            holder.descText.setText(filteredData.get(position).getCompany_name());
            holder.descText.setVisibility(View.VISIBLE);
        }
        else holder.descText.setVisibility(View.GONE);

        return convertView;
    }

    static class ViewHolder {
        TextView titleText, descText;
        ImageView image;
    }

    public ArrayList<Form> GetListItems() {
        return filteredData;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                mFiltered = false;
                FilterResults results = new FilterResults();

                //If there's nothing to filter on, return the original data for your list
                if (charSequence == null || charSequence.length() == 0) {
                    // A null or empty query publishes the original list object itself, which
                    // restores the unfiltered view.
                    results.values = searchArrayList;
                    results.count = searchArrayList.size();
                } else {
                    ArrayList<Form> filterResultsData = new ArrayList<>();

                    // Title and query are both lower-cased with the default locale; e.g. query
                    // "INV" becomes "inv" and keeps titles "Invoice" and "Monthly inv report" but
                    // not "Order".
                    for (Form data : searchArrayList) {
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
                // Called after performFiltering returns; it swaps the shown list, then redraws,
                // then sets the flag, so isFiltered turns true only once the new data is in place.
                filteredData = (ArrayList<Form>) filterResults.values;
                notifyDataSetChanged();
                mFiltered = true;
            }
        };
    }

    public boolean isFiltered() {
        return mFiltered;
    }
}
