/*
 * Builds the header row for one tab-list entry. The item name is the row text and also picks the
 * icon: it is compared with three localized strings and the matching drawable is sized to a square
 * from a dimension resource. Reports HEADER_ITEM's ordinal as its view type.
 */
package classes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ebeeze.PRObeta2.R;

public class TabHeader implements TabItem {
        private final String name;
        private final LayoutInflater inflater;
        Context mContext;
        int iconSize;

        public TabHeader(Context context, String itemName) {
            this.name = itemName;
            mContext = context;
            inflater = LayoutInflater.from(context);
            // Resource dimension in pixels, truncated to int; used for icon width and height.
            iconSize = (int) context.getResources().getDimension(R.dimen.textimage);
        }

        @Override
        public int getViewType() {
            return RowTypes.HEADER_ITEM.ordinal();
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            // Reuses a recycled row when given one; inflates from the inflater parameter, not the
            // field.
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_left_2, null);
            }

            TextView text = (TextView) view.findViewById(R.id.tabTitleText);
            Drawable image = null;

            // Compares against localized text, so matching follows the current language; a name
            // matching none leaves image null.
            if (name.equals(mContext.getResources().getString(R.string.sort)))
            {
                // From API 22 the context-aware lookup is used; older devices use the plain
                // resources call.
                if (Build.VERSION.SDK_INT >= 22) {
                    image = ContextCompat.getDrawable(mContext, R.drawable.folder_ico);
                } else {
                    image = mContext.getResources().getDrawable(R.drawable.folder_ico);
                }
            }

            if (name.equals(mContext.getResources().getString(R.string.myforms)))
            {
                if (Build.VERSION.SDK_INT >= 22) {
                    image = ContextCompat.getDrawable(mContext, R.drawable.forms_ico);
                } else {
                    image = mContext.getResources().getDrawable(R.drawable.forms_ico);
                }
            }

            if (name.equals(mContext.getResources().getString(R.string.about)))
            {
                if (Build.VERSION.SDK_INT >= 22) {
                    image = ContextCompat.getDrawable(mContext, R.drawable.setting_icon);
                } else {
                    image = mContext.getResources().getDrawable(R.drawable.setting_icon);
                }
            }

            // With no matching name, setBounds throws on the null image; it is caught and logged.
            try {
                image.setBounds(0, 0, iconSize, iconSize);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // A null image here leaves the row with no left icon.
            text.setCompoundDrawables(image, null, null, null);
            text.setText(name);
            return view;
        }

        @Override
        public String getItemName() {
            return this.name;
        }

    }
