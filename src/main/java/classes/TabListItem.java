/*
 * Supplies one row of a tab list. It reports the LIST_ITEM row type and fills the list_item_left
 * layout with the stored name, reusing a recycled row when one is passed in.
 */
package classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ebeeze.PRObeta2.R;

public class TabListItem implements TabItem {
    private final String name;
    private final LayoutInflater inflater;

    public TabListItem(Context context, String name) {
        this.name = name;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getViewType() {
        // The enum ordinal serves as the view type id, so every row of this kind shares one id.
        return RowTypes.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;
        // A null convertView means there is no row to recycle, so the layout is inflated without a
        // parent; otherwise the old row is rebound to this name.
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item_left, null);
        } else {
            view = convertView;
        }

        TextView text = (TextView) view.findViewById(R.id.tabTitleText);
        text.setText(name);

        return view;
    }

    @Override
    public String getItemName() {
        return name;
    }
}
