package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import classes.Country;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Country list of the country dialog, narrowed by name through getFilter. Rows are checkable
 * single-choice rows; positions refer to the rows currently shown.
 */
public class AdapterCountry extends BaseAdapter implements Filterable {

	private ArrayList<Country> searchArrayList;
	private ArrayList<Country> filteredData;
	private LayoutInflater mInflater;

	public AdapterCountry(Context context, ArrayList<Country> results) {
		searchArrayList = results;
		filteredData = results;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return (filteredData != null) ? filteredData.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return filteredData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public String getCountryCode(int position) {
		return filteredData.get(position).getCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
		}
		((TextView) convertView).setText(filteredData.get(position).getName());
		return convertView;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				filteredData = (ArrayList<Country>) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				ArrayList<Country> filterResultsData = new ArrayList<Country>();

				// Case-insensitive substring of the name; an empty constraint restores the full list.
				if (constraint != null && constraint.length() != 0) {
					String c = constraint.toString().toLowerCase(Locale.getDefault());
					for (Country data : searchArrayList) {
						if (data.getName().toLowerCase(Locale.getDefault()).contains(c)) {
							filterResultsData.add(data);
						}
					}
					results.values = filterResultsData;
					results.count = filterResultsData.size();
				} else {
					results.values = searchArrayList;
					results.count = searchArrayList.size();
				}
				return results;
			}
		};
	}
}
