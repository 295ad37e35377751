/*
 * Shows Form items as rows of a thumbnail, a title and a company name, and narrows them by a
 * case-insensitive substring match on the form title. Two references start on one list: the full
 * list is searched, and the shown list is reassigned by each published filter result. Counts,
 * items, ids and views all read the shown list. The filtered flag is false during a filter pass
 * and true after its result is published.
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

public class AdapterForms extends BaseAdapter implements Filterable{

	/**
	 * All forms; filter passes search this list and it is never reassigned.
	 */
	private ArrayList<Form> searchArrayList;
	/**
	 * Forms currently shown; positions from the list view index into this list.
	 */
	private ArrayList<Form> filteredData;
	String prefName="kivalasztottak";
	Context mContext;
	private LayoutInflater mInflater;
	int mSize;
	volatile Boolean mFiltered=false;
	Utils utils;

	ImageLoader imageLoader;
	String Form_img_thumbnail="";

	public AdapterForms(){}

	public AdapterForms (Context context, ArrayList<Form> results) {
		searchArrayList = results;
		filteredData = results;
		mContext=context;
		// With a null context only the lists are set, leaving the inflater and image loader unset.
		// Such an instance can count and return items, but getView needs one built with a context.
		if(mContext!=null){
			mSize=(int)mContext.getResources().getDimension(R.dimen.listheight);
			utils=new Utils(context);
			mInflater = LayoutInflater.from(context);
			imageLoader = new ImageLoader(context.getApplicationContext());
		}
	}

	@Override
	public int getCount() {

		// A null list gives zero rows rather than an exception.
		return (filteredData != null) ? filteredData.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return filteredData.get(position);
	}

	public int getId(int position){
		return filteredData.get(position).getForm_id();
	}
	
	/**
	 * Reads the form's changed value from the shown list, not the full one.
	 */
	public String getFormChanged(int position){
		return filteredData.get(position).getForm_changed();
	}

	public String getItemName(int position){
		return filteredData.get(position).getForm_title();
	}

	public  int Size(){
		return filteredData.size();
	}

	@Override
	public long getItemId(int position) {
		// The id equals the position, so it changes whenever filtering reorders the rows.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// Only new rows inflate and look up their three children; recycled rows take the holder
		// from their tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_forms, parent, false);

			holder = new ViewHolder();
			holder.titleText = (TextView) convertView.findViewById(R.id.titleText);
			holder.descText = (TextView) convertView.findViewById(R.id.descText);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(holder);

		} else{
			holder = (ViewHolder) convertView.getTag();
		}
		// Reapplied on each bind because recycled rows keep their old background, giving even rows
		// one stripe and odd rows the other.
		if(position%2 ==0){
			convertView.setBackgroundResource(R.drawable.list_backround_1);
			} else{
			convertView.setBackgroundResource(R.drawable.list_backround_2);
			}

		// The thumbnail is the company's image, and the description line shows the company name.
		imageLoader.DisplayImage(filteredData.get(position).getCompany_img_thumbnail(), holder.image);
		holder.titleText.setText(filteredData.get(position).getForm_title());
		
		holder.descText.setText(filteredData.get(position).getCompany_name());

		return convertView;
	}

	static class ViewHolder {
		TextView titleText,descText;
		ImageView image;
	}

	public ArrayList<Form> GetListItems() {
		return filteredData;
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
										  FilterResults results) {
				filteredData = (ArrayList<Form>) results.values;
				notifyDataSetChanged();

				mFiltered=true;
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				mFiltered=false;
				FilterResults results = new FilterResults();
				ArrayList<Form> filterResultsData = new ArrayList<Form>();

				// Only the title is matched, so typing a company name does not find its forms. For
				// example, "tax" matches "Annual Tax Return". A null or empty constraint restores
				// the whole list.
				if(constraint != null && constraint.length() != 0){

					for (Form data : searchArrayList) {
						if (data.getForm_title().toLowerCase(Locale.getDefault())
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
