/*
 * Builds one page of a grid of apps that accept a PDF send intent and, when an app's icon is
 * tapped, sends the given PDF URIs and joined subjects straight to that app. The constructor
 * queries the package manager once, sorts the apps by display label and keeps a slice chosen by
 * page numbers 1 to 5. Other page numbers keep no slice. getView binds each icon and label from
 * the slice, and tags the icon with its position for the click handler.
 */
package adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ebeeze.PRObeta2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdapterShareGrid extends BaseAdapter {

	int viewpage;
	LayoutInflater layoutInflater;
	List<ResolveInfo> apps;

	Context context;
	PackageManager pm;
	Intent sharingApp;
	ArrayList<Uri> paths = new ArrayList<Uri>();
	ArrayList<String> subjects = new ArrayList<String>();
	List<ResolveInfo> sub_apps;

	public AdapterShareGrid(Context context, int pager_no, ArrayList<Uri> path, ArrayList<String> subject) {
		this.context = context;
		viewpage = pager_no;
		pm = context.getPackageManager();
		paths = path;
		subjects = subject;

		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		sharingApp = new Intent(Intent.ACTION_SEND);
		sharingApp.setType("application/pdf");
		// Flags of 0 return every activity that handles ACTION_SEND with the application/pdf type.
		apps = pm.queryIntentActivities(sharingApp, 0);

		// Sorting by label gives every adapter the same order, so a given page number shows the
		// same apps each time.
		Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));

		// Page n covers sorted indices 8(n-1) up to but not including 8n, capped at the list size.
		// For example, with 13 apps page 1 holds 0 to 7 and page 2 holds 8 to 12. The slices are
		// subList views of apps.
		if (viewpage == 1) { 
			if (apps.size()<8) {
				sub_apps = apps;
			} else {
				sub_apps = apps.subList(0, 8);
			}
		} else if(viewpage == 2){ 
			if (apps.size()<16) {
				sub_apps = apps.subList(8, apps.size());
			} else {
				sub_apps = apps.subList(8, 16);
			}
		} else if(viewpage == 3){ 
			if (apps.size()<24) {
				sub_apps = apps.subList(16, apps.size());
			} else {
				sub_apps = apps.subList(16, 24);
			}
		}  else if(viewpage == 4){ 
			if (apps.size()<32) {
				sub_apps = apps.subList(24, apps.size());
			} else {
				sub_apps = apps.subList(24, 32);
			}
		} else if(viewpage == 5){ 
			if (apps.size()<40) {
				sub_apps = apps.subList(32, apps.size());
			} else {
				sub_apps = apps.subList(32, 40);
			}
		} else {
			// Page numbers outside 1 to 5 leave no slice.
			sub_apps = null;
		}

	}

	@Override
	public int getCount() {
		return sub_apps.size();
	}

	@Override
	public Object getItem(int pos) {
		return sub_apps.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Every item reports id 0.
		return 0;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		ViewHolder holder = null;

		// if it's not recycled, initialize some attributes

		if (view == null) {
			view = layoutInflater.inflate(R.layout.share_apps, parent, false);
			holder = new ViewHolder();

			holder.appIcon = (ImageView) view.findViewById(R.id.grid_item_image);
			holder.appLabel = (TextView) view.findViewById(R.id.grid_item_label);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// The click handler reads this position tag to look up the app; a recycled cell gets its new position.
		holder.appIcon.setTag(Integer.valueOf(pos));

		holder.appIcon.setImageDrawable(sub_apps.get(pos).loadIcon(pm));
		holder.appLabel.setText(sub_apps.get(pos).loadLabel(pm));

		// The listener reads the position from the view's tag rather than capturing pos.
		holder.appIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int package_position = (Integer) v.getTag();
				String package_name = sub_apps.get(package_position).activityInfo.applicationInfo.packageName;
				sharePDF(package_name);
			}
		});

		return view;
	}

	public void sharePDF(String packageName){
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE); 
		sharingIntent.setType("application/pdf");
		// Setting the package sends the intent only to the tapped app, so no chooser is shown.
		sharingIntent.setPackage(packageName);

		// Subjects are joined with a comma and a space, so ["A", "B"] gives "A, B".
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,TextUtils.join(", ", subjects));
		sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM,paths);
		try {
			context.startActivity(sharingIntent);
		} catch (ActivityNotFoundException ex) {
			// Prefixing "" turns a null message into the text "null" instead of failing.
			Toast.makeText(context, ""+ex.getMessage(), Toast.LENGTH_SHORT).show();   
		}
	}

	static class ViewHolder {
		ImageView appIcon;
		TextView appLabel;
	} 
}
