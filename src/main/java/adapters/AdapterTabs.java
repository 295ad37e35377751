/*
 * Shows a list of Tabs as rows of title text with a status icon on the right: a cancel icon for
 * status true, an ok icon for false, and no icon for null. getView binds each row and records in
 * texts which TextView currently shows which position. With that record, setError and setErrors
 * can change the icon of a visible row directly. They also store the status on the Tabs item,
 * which the next getView reads back.
 */
package adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import classes.Tabs;

import com.ebeeze.PRObeta2.R;

import java.util.ArrayList;
import java.util.List;

public class AdapterTabs extends ArrayAdapter<Tabs> {
    private int layoutResourceId;
    /**
     * Held as passed in and not copied here; getCount reports 0 when it is null.
     */
    private List<Tabs> searchArrayList;
    private LayoutInflater mInflater;

    Context mContext;

    /**
     * The TextView that shows each tab position, null where none does; setError uses the tab
     * position as the index into this list.
     */
    private ArrayList<TextView> texts = new ArrayList<>();

    public AdapterTabs(Context context, int resource, List<Tabs> results) {
        super(context, resource,results);
        searchArrayList = results;
        mContext = context;
        mInflater = LayoutInflater.from(context);
        layoutResourceId = resource;
    }

    public int getCount() {
        return searchArrayList != null ? searchArrayList.size() : 0;
    }

    public Tabs getItem(int position) {
        return searchArrayList.get(position);
    }

    public int getTabID(int position) {
        return searchArrayList.get(position).getTabid();
    }

    public String getItemName(int position) {
        return searchArrayList.get(position).getName();
    }

    public int Size() {
        return searchArrayList.size();
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Sends every stored non-null status through setError; null statuses are skipped because
     * setError unboxes its Boolean argument.
     */
    public void setErrors(){
        for (int i = 0; i < searchArrayList.size(); i++){
            if ( searchArrayList.get(i).getStatus() != null){
                setError(i, searchArrayList.get(i).getStatus());
            }
        }
    }

    /**
     * The icon changes only when a TextView is recorded for position, so a row that is not yet
     * bound or was since recycled just gets its status stored for the next getView.
     */
    public void setError(int position, Boolean error){
        if ( ! error ) {
            if ( position < texts.size() && texts.get(position) != null ) texts.get(position).setCompoundDrawables(null, null, getDrawable(error), null);

            searchArrayList.get(position).setStatus(error);
        }
        else {
            if ( position < texts.size() && texts.get(position) != null ) texts.get(position).setCompoundDrawables(null, null, getDrawable(error), null);

            searchArrayList.get(position).setStatus(error);

        }
    }

    /**
     * Both icons get square bounds from the textimage dimension, because setCompoundDrawables
     * draws with bounds that are already set; e.g. a dimension of 24.5 px is truncated to 24.
     */
    private Drawable getDrawable(Boolean error) {
        //Workaround for decresing or increasing image sizes
        int iconSize = (int) mContext.getResources().getDimension(R.dimen.textimage);

        Drawable err = mContext.getResources().getDrawable(R.drawable.menu_cancel);
        err.setBounds(0, 0, iconSize, iconSize);

        Drawable ok = mContext.getResources().getDrawable(R.drawable.menu_ok);
        ok.setBounds(0, 0, iconSize, iconSize);

        // No status means no icon
        return ( error == null ) ? null : (error) ? err : ok;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();

            holder.titleText = (TextView) convertView.findViewById(R.id.tabTitleText);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String title = searchArrayList.get(position).getName();

        // A null title leaves whatever text a recycled row showed before.
        if (title != null) {
            holder.titleText.setText(title);
        }

        // Set on every bind, null included, so a recycled row never keeps the previous item's
        // icon.
        holder.titleText.setCompoundDrawables(null, null, getDrawable(searchArrayList.get(position).getStatus()), null);

        // Keeps the TextView under the position it shows now; a recycled row leaves its old position.
        int old = texts.indexOf(holder.titleText);
        // Example: a row that showed position 2 and is now reused for position 7 clears texts[2],
        // pads texts to size 8 with nulls, then stores itself at index 7.
        if ( old >= 0 ) texts.set(old, null);
        while ( texts.size() <= position ) texts.add(null);
        texts.set(position, holder.titleText);

        return convertView;
    }

    static class ViewHolder {
        TextView titleText;
        String tag;
    }

    public List<Tabs> GetListItems(){
        return searchArrayList;
    }

    public void Add(Tabs item){
        searchArrayList.add(item);
    }

}
