package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import classes.RowTypes;
import classes.TabItem;

import java.util.List;

/**
 * The left menu: list rows and header rows. Each row draws itself; the view types keep a
 * recycled header from being handed to a list row and the other way round.
 */
public class TwoTextArrayAdapter extends ArrayAdapter<TabItem> {
	private LayoutInflater mInflater;

	public TwoTextArrayAdapter(Context context, List<TabItem> items) {
		super(context, 0, items);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getViewTypeCount() {
		return RowTypes.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getViewType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItem(position).getView(mInflater, convertView);
	}
}
