/*
 * Shows Category items as list rows of a thumbnail and a name, and narrows them by a
 * case-insensitive substring match on the name. The full list and the displayed list start as the
 * same object. A filter pass searches the full list and replaces only the displayed one, so every
 * position-based getter reads the current filtered view. performFiltering builds the result, then
 * publishResults swaps it in, refreshes attached views and raises the filtered flag.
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

import classes.Category;

import com.ebeeze.PRObeta2.R;

import imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.Locale;

import main.Utils;

public class AdapterCategory  extends BaseAdapter implements Filterable{

	/**
	 * Source that every filter pass searches; it is never reassigned after construction.
	 */
	private ArrayList<Category> searchArrayList;
	/**
	 * Displayed list that positions index into; publishResults replaces it with each filter
	 * result.
	 */
	private ArrayList<Category> filteredData;
	String prefName="kivalasztottak";
	Context mContext;
	private LayoutInflater mInflater;
	int mSize;
	/**
	 * False while a filter pass runs and true once its result has been published.
	 */
	volatile Boolean mFiltered=false;
	Utils utils;

	ImageLoader imageLoader;
	String company_img_thumbnail="";

	public AdapterCategory(){}

	public AdapterCategory (Context context, ArrayList<Category> results) {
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

		// A null list counts as zero rows, so an adapter built from null shows an empty list.
		return (filteredData != null) ? filteredData.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return filteredData.get(position);
	}

	public int getId(int position){
		return filteredData.get(position).getCategory_id();
	}

	public String getItemName(int position){
		return filteredData.get(position).getCategory_name();
	}

	public  int Size(){
		return filteredData.size();
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it refers to a different item after the filtered list
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// Only a new row inflates the layout and looks up its children; a recycled row reuses the
		// holder kept in its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_category, parent, false);

			holder = new ViewHolder();
			holder.titleText = (TextView) convertView.findViewById(R.id.titleText);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(holder);

		} else{
			holder = (ViewHolder) convertView.getTag();
		}
		// The background is set on every bind, even and odd positions alternating, because a
		// recycled row keeps whatever background it last had.
		if(position%2 ==0){
			convertView.setBackgroundResource(R.drawable.list_backround_1);
			} else{
			convertView.setBackgroundResource(R.drawable.list_backround_2);
			}
		imageLoader.DisplayImage(filteredData.get(position).getCategory_img_thumbnail(), holder.image);
		holder.titleText.setText(filteredData.get(position).getCategory_name());

		return convertView;
	}

	static class ViewHolder {
		TextView titleText;
		ImageView image;
	}

	public ArrayList<Category> GetListItems() {
		return filteredData;
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
										  FilterResults results) {
				filteredData = (ArrayList<Category>) results.values;
				notifyDataSetChanged();

				mFiltered=true;
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				mFiltered=false;
				FilterResults results = new FilterResults();
				ArrayList<Category> filterResultsData = new ArrayList<Category>();

				// A null or empty constraint restores the whole list. Otherwise both sides are
				// lowercased with the default locale, so "Ban" matches a category named "Urban".
				if(constraint != null && constraint.length() != 0){

					for (Category data : searchArrayList) {
						if (data.getCategory_name().toLowerCase(Locale.getDefault())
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

	public boolean isFiltered(){
		return mFiltered;
	}
	
	
}
