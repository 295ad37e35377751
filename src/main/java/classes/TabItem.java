/*
 * Contract for tab-list rows: view type, row view and display name.
 */
package classes;

import android.view.LayoutInflater;
import android.view.View;

public interface TabItem {
        int getViewType();

        View getView(LayoutInflater inflater, View convertView);

        String getItemName();
}
