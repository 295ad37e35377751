/*
 * Shows one company's details, fetched by the id passed as "cId" in the arguments, and also sends
 * a token when a "token" argument is present. All the work happens in onActivityCreated. It calls
 * "company_detail", maps the reply onto Company with Gson and downloads the company image. It then
 * fetches "category_list" to turn the company's category ids into names, fills the text views and
 * builds a pager with one button per category. The web and email fields open a browser or a mail
 * chooser. The view-all button and each category button replace this fragment through
 * ActivityMain.ChangeFragment, passing the company id and, for a category, that category's id and
 * name.
 */
package fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import classes.Company;

import com.ebeeze.PRObeta2.R;
import com.google.gson.Gson;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;

import main.ActivityMain;
import main.PagerContainer;
import main.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCompanyDetail extends Fragment {
	

	TextView				desc, web, name, address, email, number;
		ImageView				image;
	Company					company;
	/**
	 * Raw reply of the detail call; it is parsed into obj.
	 */
	String					json			= null;
	private JSONObject		obj				= null;
	private ProgressBar		mProgress;
	private TextView		mTxtLoading;
	Utils					utils;
	ArrayList<String>		category_names;
	/**
	 * Decoded image size in pixels, used as both width and height.
	 */
	int						mSize;
	PagerContainer	mContainer;
	ViewPager				viewPager;
	int mCurrentPos;
	/**
	 * First holds the ids read from the company. It is then replaced by only the ids found in the
	 * server's category list, in step with category_names.
	 */
	Integer[]				category_ids;
	PageIndicator			mIndicator;
	/**
	 * Stays at this default when no token argument was given, and is passed to the form list as it
	 * stands.
	 */
	private String			token			= "";
	int						pos				= 0;


	public FragmentCompanyDetail() { 
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_companydetail, container, false);

	}
	
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		utils = new Utils(getActivity());
		// The arguments must be present. Bundle.getInt returns 0 when "cId" is missing.
		if (getArguments().containsKey("token")) {
			token = getArguments().getString("token");
			json = Utils.apiCommunication("company_detail", "id", getArguments().getInt("cId") + "", "token", token);
		} else {

			json = Utils.apiCommunication("company_detail", "id", getArguments().getInt("cId") + "");
		}
		// getDimension returns a float, and the cast truncates it: 120.7 pixels becomes 120.
		mSize = (int) getResources().getDimension(R.dimen.copmanyimage);

		// init views
		name = (TextView) getActivity().findViewById(R.id.nameText);
		desc = (TextView) getActivity().findViewById(R.id.textView2);
		web = (TextView) getActivity().findViewById(R.id.webText);
		image = (ImageView) getActivity().findViewById(R.id.imageView1);
		email = (TextView) getActivity().findViewById(R.id.emailText);
		number = (TextView) getActivity().findViewById(R.id.numberText);
		address = (TextView) getActivity().findViewById(R.id.addressText);
		// These two are looked up in this fragment's own view, unlike the other views, which are
		// found through the activity.
		mProgress = (ProgressBar) getView().findViewById(R.id.progress1);
		mTxtLoading = (TextView) getView().findViewById(R.id.loadingText);
		

		web.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = web.getText().toString();
				if (!url.startsWith("http://") && !url.startsWith("https://"))
					url = "http://" + url;
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));

				startActivity(intent);

			}
		});

		email.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				// EXTRA_EMAIL takes an array of recipients, here the single shown address.
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email.getText().toString() });

				startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.email_title)));
			}
		});
	
		try {
			obj = new JSONObject(json);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		// An empty or unreadable reply shows the error instead of the company.
		if (obj == null) {
			utils.CreateDialog(getResources().getString(R.string.error), getResources().getString(R.string.problem));
			return;
		}
		Gson gson = new Gson();
		Log.i("TAG", "Response:" + obj.toString());
		// Gson fills Company's fields from JSON keys with matching names.
		company = gson.fromJson(obj.toString(), Company.class);
		String dir = ActivityMain.cameraEnviroment;
		// The image is saved under dir with the company name plus ".png", and the returned path is
		// decoded below.
		String company_img_thumbnail = utils.downloadThumbnail(dir, company.getCompany_img(), company.getCompany_name() + ".png");
		category_ids = company.getCategory_ids();
		category_names = new ArrayList<String>();
		ArrayList<Integer> matched_ids = new ArrayList<Integer>();
		try {
			// If parsing fails partway, the matches collected so far are kept, because matched_ids
			// is converted after the catch.
			JSONArray categories = new JSONArray(Utils.apiCommunication("category_list", "", ""));
			Log.i("TAG", "Length:" + categories.length());
			// Collects names of this company's categories, and their ids in the same order, in the
			// order of the server's category list. It stops early once every id has a match: for
			// ids {3, 7}, the scan ends after the second hit.
			for (int i = 0; i < categories.length(); i++) {

				JSONObject o = categories.getJSONObject(i);
				Log.i("TAG", "Category ID Lenght:" + category_ids.length);
				for (int j = 0; j < category_ids.length; j++) {
					// Compares as strings, so a stored id of 7 matches the category_id text "7".
					if (o.getString("category_id").equals(category_ids[j] + "") == true) {
						category_names.add(o.getString("category_name"));
						matched_ids.add(category_ids[j]);
						break;
					}
				}
				// If the company lists the same id twice, only one category can match it, the
				// count never reaches the length and the scan runs to the end.
				if (category_names.size() == category_ids.length) {
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Ids missing from the server's list are dropped, so the pager positions line up. For
		// company ids {3, 7, 9} where only 3 and 9 are listed, the names become those of 3 and 9
		// and the ids [3, 9]. Their order follows the server's list, not the company's.
		category_ids = matched_ids.toArray(new Integer[0]);

		mProgress.setVisibility(View.GONE);
		mTxtLoading.setVisibility(View.GONE);
		Bitmap myBitmap = utils.decodeSampledBitmapFromFile(company_img_thumbnail, mSize, mSize);
		// A missing or undecodable image falls back to the placeholder at the same size.
		if (myBitmap == null) {
			myBitmap = utils.decodeSampledBitmapFromResource(getResources(), R.drawable.placeholder, mSize, mSize);
		}
		image.setBackgroundColor(Color.WHITE);
		image.setImageBitmap(myBitmap);
		name.setText(company.getCompany_name());
		web.setText(company.getCompany_web());
		email.setText(company.getCompany_email());
		number.setText(company.getCompany_phone());
		address.setText(company.getCompany_address());
		desc.setText(company.getCompany_description());

		// Category pager
		mContainer = (PagerContainer) getActivity().findViewById(R.id.pager_container);
		viewPager = mContainer.getViewPager();
		ImagePagerAdapter adapter = new ImagePagerAdapter();
		viewPager.setAdapter(adapter);
		// Setting the limit to the page count keeps every category button created, rather than
		// rebuilding them while swiping.
		viewPager.setOffscreenPageLimit(adapter.getCount());
		// Ten pixels of gap between adjacent pages.
		viewPager.setPageMargin(10);
		viewPager.setClipChildren(false);

		// Create a PageIndicator
		mIndicator = (PageIndicator) getActivity().findViewById(R.id.indicator);
		mIndicator.setViewPager(viewPager);

		Button mviewall = (Button) getActivity().findViewById(R.id.button1);
		mviewall.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentFormList frag = new FragmentFormList();
				Bundle args = new Bundle();
				// The form list receives the company id, the "fromc" flag and the token.
				args.putInt("company", getArguments().getInt("cId"));
				args.putBoolean("fromc", true);
				args.putString("token", token);
				
				
				
				((ActivityMain) getActivity()).ChangeFragment(frag, "list", args);
				
			}
		});
		// Reads the name from the view that was filled above.
		ActivityMain.sendAnalyticsView("Company detail: " + name.getText().toString());
	}
	
	@Override
	public void onStop() {
		
		super.onStop();
	}

	
	/**
	 * Pager adapter showing one button per company category
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Uses category_names, which after filtering has the same length as category_ids, so
			// any position is valid in both.
			return category_names.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its own Button, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public float getPageWidth(int position) {
			// Each page fills the full width of the pager.
			return 1f;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			Button category = new Button(getActivity());
			category.setBackgroundResource(R.drawable.btn_default_holo_light);
			category.setTextColor(Color.WHITE);

			category.setText(category_names.get(position));
			category.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle args = new Bundle();
					// The page position indexes both category_ids and category_names, which
					// hold the same order.
					args.putInt("category", category_ids[position]);
					args.putInt("company", getArguments().getInt("cId"));
					args.putString("categoryName", category_names.get(position));
					args.putBoolean("fromc", true);
					// company is set before the pager is built, so it is available when a button
					// is clicked.
					args.putString("companyName", company.getCompany_name());
					FragmentCompanyForms fcf = new FragmentCompanyForms();
					

					((ActivityMain) getActivity()).ChangeFragment(fcf,"companyforms",args);

				}
			});
			// The adapter must add the page to the container itself; destroyItem removes the same
			// view.
			container.addView(category);
			return category;
		}

		/**
		 * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.ViewGroup
		 *      , int, java.lang.Object)
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
