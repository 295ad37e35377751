/*
 * Shows Company items as list rows of a thumbnail and a company name, reusing the category row
 * layout, and narrows them by a case-insensitive match on the name. The full list is kept for
 * searching, while a separate reference holds what is shown. Both start as the same object, and
 * each filter pass reassigns only the shown one. Item getters, counts and views all read the shown
 * list, so positions follow the latest filter. publishResults sets the filtered flag after
 * notifying attached views.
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

import classes.Company;

import com.ebeeze.PRObeta2.R;

import imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.Locale;

import main.Utils;

public class AdapterCompany extends BaseAdapter implements Filterable{

	/**
	 * Unfiltered companies; each filter pass searches this list.
	 */
	private ArrayList<Company> searchArrayList;
	/**
	 * Companies currently shown; replaced by each published filter result.
	 */
	private ArrayList<Company> filteredData;
	String prefName="kivalasztottak";
	Context mContext;
	private LayoutInflater mInflater;
	int mSize;
	volatile Boolean mFiltered=false;
	Utils utils;
	
	ImageLoader imageLoader;
	String company_img_thumbnail="";

	public AdapterCompany(){}

	public AdapterCompany (Context context, ArrayList<Company> results) {
		searchArrayList = results;
		filteredData = results;
		mContext=context;
		mSize=(int)mContext.getResources().getDimension(R.dimen.listheight);
		utils=new Utils(context);
		mInflater = LayoutInflater.from(context);
		imageLoader = new ImageLoader(context.getApplicationContext());
	}

	@Override
	public int getCount() {

		// A null list reports zero rows, so no view is requested.
		return (filteredData != null) ? filteredData.size() : 0;
	}
	
	/**
	 * Returns the boxed flag, which reads false during a filter pass and true after its result is
	 * shown.
	 */
	public Boolean isFiltered(){
		return mFiltered;
	}

	@Override
	public Object getItem(int position) {
		return filteredData.get(position);
	}

	public int getId(int position){
		return filteredData.get(position).getCompany_id();
	}

	public String getItemName(int position){
		return filteredData.get(position).getCompany_name();
	}

	public  int Size(){
		return filteredData.size();
	}
	
	@Override
	public long getItemId(int position) {
		// The position is the id, so it is not stable across filter changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;

		// A recycled row already holds its child views in the tag, so only new rows are inflated.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_category, parent, false);

			holder = new ViewHolder();
			holder.titleText = (TextView) convertView.findViewById(R.id.titleText);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(holder);

		} else{
			holder = (ViewHolder) convertView.getTag();
		}
		// Backgrounds are reapplied on every bind so recycled rows keep the striping: position 0
		// gets the first drawable and position 1 the second.
		if(position%2 ==0){
			convertView.setBackgroundResource(R.drawable.list_backround_1);
			} else{
			convertView.setBackgroundResource(R.drawable.list_backround_2);
			}
		imageLoader.DisplayImage(filteredData.get(position).getCompany_img_thumbnail(), holder.image);
		holder.titleText.setText(filteredData.get(position).getCompany_name());


		return convertView;
	}

	static class ViewHolder {
		TextView titleText;
		ImageView image;
	}

	public ArrayList<Company> GetListItems() {
		return filteredData;
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
										  FilterResults results) {
				filteredData = (ArrayList<Company>) results.values;
				notifyDataSetChanged();

				mFiltered=true;
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				mFiltered=false;
				FilterResults results = new FilterResults();
				ArrayList<Company> filterResultsData = new ArrayList<Company>();

				// For example, the constraint "soft" matches "Microsoft Ltd" after both are
				// lowercased. A null or empty constraint returns the original list object, with no
				// copy.
				if(constraint != null && constraint.length() != 0){

					for (Company data : searchArrayList) {
						if (data.getCompany_name().toLowerCase(Locale.getDefault())
								.contains(constraint.toString().toLowerCase(Locale.getDefault()))) {

							filterResultsData.add(data);
						}
					}

					results.values = filterResultsData;
					results.count = filterResultsData.size();
				}
				else{
					results.values = searchArrayList;
					results.count = searchArrayList.size();
				}

				return results;

			}
		};

		return filter;

	}

	
	
}
