package tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup shown below an anchor view, listing the titles of its items in a row (HORIZONTAL) or a
 * column (VERTICAL). A touch on an item or outside the popup closes it.
 */
public class QuickAction {

	public static final int HORIZONTAL = LinearLayout.HORIZONTAL;
	public static final int VERTICAL = LinearLayout.VERTICAL;

	private Context mContext;
	private LinearLayout mTrack;
	private PopupWindow mWindow;

	public QuickAction(Context context, int orientation) {
		mContext = context;
		mTrack = new LinearLayout(context);
		mTrack.setOrientation(orientation);
		mTrack.setBackgroundColor(Color.DKGRAY);
		mWindow = new PopupWindow(mTrack, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background is what lets a touch outside close the popup.
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem item) {
		int pad = (int) (10 * mContext.getResources().getDisplayMetrics().density);
		TextView text = new TextView(mContext);
		text.setId(item.getActionId());
		text.setText(item.getTitle());
		text.setTextColor(Color.WHITE);
		text.setPadding(pad, pad, pad, pad);
		// Long help texts wrap instead of running off the screen.
		text.setMaxWidth(mContext.getResources().getDisplayMetrics().widthPixels * 4 / 5);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWindow.dismiss();
			}
		});
		mTrack.addView(text);
	}

	public void show(View anchor) {
		mWindow.showAsDropDown(anchor);
	}
}
