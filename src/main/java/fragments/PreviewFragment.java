/*
 * Shows the page images of a generated PDF one at a time and moves between them with previous and
 * next buttons. It also shares the PDF, emails it, or uploads it to the form's target URL. All
 * inputs come from the arguments bundle: "pathes" is a JSON array of image paths, and "pdf",
 * "title", "values", "id" and the target email and URL are also read. onStart sets up the pages
 * once per view and keeps mPos across restarts, and drawBitmap shows the page at mPos.
 * sendPDFEmail picks the delivery route from mDistrib, then posts usage statistics built from a
 * local database row.
 */
package fragments;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ebeeze.PRObeta2.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import main.ActivityMain;
import main.DBHandler;
import main.PrefHelper;
import main.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * fragments.PreviewFragment class previews the PDF file by showing its pages as images
 * 
 */
@SuppressWarnings({ "deprecation", "unused" }) public class PreviewFragment extends Fragment {

	Bitmap bitmap;
	Button prev, next;
	// mLength is the number of page images in "pathes"; mWidth is read from the content view but
	// is not used by the code shown.
	int mWidth, mLength;
	// Guards the setup in onStart so it runs once per view; returning to the fragment keeps
	// the current page.
	Boolean init = false;

	public String mTitle, mPath;
	String mJson;
	// Selects the delivery route: 0 sends an email intent to the form's target address, and any
	// other value uploads the PDF through Sendtask.
	public int mDistrib;
	TextView title, page;
	Button send;
	String mSubject = "";
	String mEmail = "";
	public Boolean fromFinish = false;

	String mURL;
	JSONArray arr;

	@Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// A newly created view needs the buttons and listeners wired again, so setup in onStart is
		// re-armed here.
		init = false;
		return inflater.inflate(R.layout.fragment_pdfview, container, false);
	}

	@Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	// Index of the shown page; it is not reset in onStart, so a restarted fragment reopens on the
	// same page.
	int mPos = 0;
	@Override public void onStart() {

		super.onStart();
		// The email and URL are re-read on every start, even when the page setup is skipped.
		String pathes = getArguments().getString("pathes");
		mEmail = getArguments().getString("form_target_email");
		mURL = getArguments().getString("form_target_url");
		if (init == false) {
			arr = null;
			try {
				arr = new JSONArray(pathes);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			prev = (Button) getActivity().findViewById(R.id.button1);
			next = (Button) getActivity().findViewById(R.id.button2);
			page = (TextView) getActivity().findViewById(R.id.pageTextview);
			mTitle = getArguments().getString("title");
			mDistrib = getArguments().getInt("distribution_option");
			((ActivityMain) getActivity()).setActionTitle(getArguments().getString("title") + ".pdf");
			fromFinish = getArguments().getBoolean("fin");

			View content = getActivity().getWindow().findViewById(Window.ID_ANDROID_CONTENT);
			RelativeLayout bottom = (RelativeLayout) getActivity().findViewById(R.id.bottommenu_layout);
			// A single-page preview hides the bottom menu, so the prev and next buttons are not
			// offered.
			mWidth = content.getWidth();
			mLength = arr.length();
			if (mLength==1) bottom.setVisibility(View.GONE);
			try {
				// Opens on the page at mPos, which is 0 for a new fragment instance.
				mPath = arr.get(mPos).toString();
			}
			catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (init == false) {
				drawBitmap();
			}
			next.setOnClickListener(new View.OnClickListener() {

				@Override public void onClick(View arg0) {
					if(mLength>1)
					if (mPos < mLength&& mPos !=mLength-1) {
						mPos++;
						try {
							mPath = arr.get(mPos).toString();
						}
						catch (JSONException e) {
							e.printStackTrace();
						}
						drawBitmap();
					}
				}
			});
			prev.setOnClickListener(new View.OnClickListener() {

				@Override public void onClick(View arg0) {
					if(mLength>1)
						if (mPos < mLength && mPos !=0) {
							mPos--;
						}
					try {
						mPath = arr.get(mPos).toString();
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
					drawBitmap();
				}
			});
			init = true;
			// The analytics name is the part of the title before its first hyphen. A four-part
			// title uses its second "_" segment, so "A_Form-12_x_y" reports "Form"; otherwise the
			// first segment is used.
			String[] temp = mTitle.split("_");
			if (temp.length == 4) {
				ActivityMain.sendAnalyticsView("PDF View: " + temp[1].split("-")[0]);
			}
			else ActivityMain.sendAnalyticsView("PDF View: " + temp[0].split("-")[0]);

		}

	}

	@Override public void onStop() {
		super.onStop();
	}

		// Subject drops runs of two or more digits or hyphens, e.g. "Report-123" becomes "Report".
		// A title with no "_" keeps the subject it has.
		public void sharePDF() {
		String path = getArguments().getString("pdf");
		String[] temp = mTitle.split("_");
		// A four-part title gives "first - cleaned second - suffix". Two or three parts give just
		// the cleaned second part and the suffix.
		if (temp.length == 4) {
			mSubject = temp[0] + " - "
					+ temp[1].replaceAll("[-0-9]{2,100}", "") + " - Signtech";
		}
		else if (temp.length > 1) mSubject = temp[1].replaceAll("[-0-9]{2,100}", "") + " - Signtech";
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("application/pdf");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mSubject);
		sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
		startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_title)));

	}

		public void sendPDFEmail() {
		String path = getArguments().getString("pdf");

			// Email and upload both use the raw title as the subject, unlike sharePDF.
			mSubject = mTitle;
			if (mDistrib == 0) {
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("application/pdf");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mEmail });
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
				emailIntent.putExtra(Intent.EXTRA_TEXT, "");
				Log.v(this.getClass().getSimpleName(), "sPhotoUri=" + Uri.parse("file://" + path));
				emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
				startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.email_title)));
			}
			else {
				Sendtask st = new Sendtask();
				st.execute("");
			}
			// The Handler is bound to the calling thread's looper, so sendStatistics runs back on
			// that thread, after the started thread has posted it.
			Handler mHandler = new Handler();
			Runnable mRunnable = new Runnable() {
				@Override public void run() {
					mHandler.post(new Runnable() {
						public void run() {
							sendStatistics();
						}
					});
				}
			};
			new Thread(mRunnable).start();

		}

	private void sendStatistics() {
		DBHandler handler = new DBHandler(getActivity());
		String path = getArguments().getString("pdf");
		// The form id is the last hyphen segment of the file name's key part. For
		// ".../A_Form-12_x_y.pdf", the second "_" segment "Form-12" yields "12".
		String[] temp = path.split("/");
		String title = temp[temp.length - 1];
		temp = title.split("_");
		String formId = "";
		if (temp.length == 4) {
			temp = temp[1].split("-");
			formId = temp[temp.length - 1];
		}
		else {
			temp = temp[0].split("-");
			formId = temp[temp.length - 1];
		}
		JSONObject sendObject = null;
		Cursor c = handler.selectFrequentField();
		if (c != null) {
			if (c.getCount() > 0) {
				// A new object is built for each cursor row, so only the data from the last row
				// reaches the server.
				while (c.isAfterLast() == false) {
					sendObject = new JSONObject();
					try {
						sendObject.put("first_name", c.getString(c.getColumnIndex("firstname")));
						sendObject.put("last_name", c.getString(c.getColumnIndex("lastname")));
						sendObject.put("gender", c.getInt(c.getColumnIndex("gender")));
						sendObject.put("address", c.getString(c.getColumnIndex("address")));
						sendObject.put("phone", c.getString(c.getColumnIndex("phone")));
						sendObject.put("email", c.getString(c.getColumnIndex("email")));
						String birth = c.getString(c.getColumnIndex("birth_date"));
						// Stored dates are in dd-MM-yyyy form and are sent as yyyy-MM-dd, so
						// "05-03-1990" becomes "1990-03-05". An empty date is sent as
						// "1900-01-01".
						if (!birth.equals("")) {
							SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
							Date date = df.parse(birth);

							SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
							birth = df1.format(date.getTime());
						}
						else birth = "1900-01-01";

						sendObject.put("birthdate", birth);
						sendObject.put("form_id", formId);
						sendObject.put("timestamp", System.currentTimeMillis());
						sendObject.put("os", "Android " + android.os.Build.VERSION.RELEASE);

					}
					catch (JSONException e) {
						// A JSON or date-parse error stops filling that row's object. The fields
						// set before the error are still sent if this is the last row.
						e.printStackTrace();
					}
					catch (ParseException e) {
						e.printStackTrace();
					}
					c.moveToNext();
				}
			}
			c.close();

		}
		// Nothing is posted when the cursor is null or empty.
		if (sendObject != null) Utils.apiCommunication("statistics", "data", sendObject.toString());

	}

	private String sendPDF() {
		String strResult = "";
		Log.i("TAG", "URL:::::::::" + mURL);
		try {

			String path = getArguments().getString("pdf");
			mJson = getArguments().getString("values");
			// Every run of three characters from "}", "," and "{" becomes a comma, which merges a
			// list of objects into one. For example [{"a":1},{"b":2}] becomes [{"a":1,"b":2}], and
			// the next line strips the outer brackets to leave a single object.
			mJson = mJson.replaceAll("[},{]{3}", ",");
			mJson = mJson.substring(1, mJson.length() - 1);
			JSONObject o;
			try {
				o = new JSONObject(mJson);
				// The form id from the arguments is added to the merged field values.
				o.put("form_id", getArguments().getInt("id"));
				mJson = o.toString();
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			Log.d("json", mJson);
			File file = new File(path);
			// The file content from Utils.loadFile is sent as the "file" parameter with all
			// newlines removed.
			String base64File = Utils.loadFile(file);
			URI uri = null;

			try {
				uri = new URI(mURL);
			}
			catch (URISyntaxException e) {
				e.printStackTrace();
				// An invalid target URL makes the upload report "0" without sending anything.
				return "0";
			}
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(uri);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("json", mJson));
			nameValuePairs.add(new BasicNameValuePair("file", base64File.replaceAll("\n", "")));
			// The stored token is added as a third parameter only when it is not empty.
			if(!"".equals(PrefHelper.getString(PrefHelper.KEY_TOKEN, "")))
			{nameValuePairs.add(new BasicNameValuePair("token", PrefHelper.getString(PrefHelper.KEY_TOKEN, "")));

			}
			else{
				Log.i("TAG", "Params:"+nameValuePairs.toString());

			}
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF8"));
			HttpResponse response = httpclient.execute(httppost);
			// The result is the HTTP status code as a string, so Sendtask treats only "200" as
			// success. Protocol and IO errors give "0".
			strResult = String.valueOf(response.getStatusLine().getStatusCode());

		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
			strResult = "0";
		}
		catch (IOException e) {
			e.printStackTrace();
			strResult = "0";
		}

		return strResult;
	}

		// Shows the image of the current page and updates the page counter
	public void drawBitmap() {
		bitmap = BitmapFactory.decodeFile(mPath);
		ImageViewTouch iv = (ImageViewTouch) getActivity().findViewById(R.id.imageView1);
		iv.setImageBitmap(bitmap);
		// The page counter is one-based, so mPos 1 of 5 pages reads "2/5".
		page.setText((mPos + 1) + "/" + mLength + "");
	}

	@Override public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * This class uploads the PDF file to the form's target URL
	 * 
	 */
	public class Sendtask extends AsyncTask<String, String, String> {

		ProgressBar mProg;
		String resMessage = "";

		public Sendtask() {
			// The progress bar comes from the activity's layout, so the task must be created while
			// the fragment is attached.
			mProg = (ProgressBar) getActivity().findViewById(R.id.progress3);
		}

		@Override protected void onPreExecute() {
			mProg.setVisibility(View.VISIBLE);
		}

		@Override protected String doInBackground(String... arg0) {
			return sendPDF();
		}

		@Override protected void onPostExecute(String result) {
			// The result is ignored once the fragment is detached, because it would need the
			// activity to switch fragments or show a toast.
			if (!isAdded())
				return;
			// Only a 200 status moves on to FragmentFinish. Any other code, or "0" for a failed
			// request, shows a generic error toast and keeps the preview open.
			if (result.equals("200")) {
				FragmentFinish frag = new FragmentFinish();

				mProg.setVisibility(View.GONE);
				((ActivityMain) getActivity()).ChangeFragment(frag, "finish",null);
			}
			else {
				mProg.setVisibility(View.GONE);
				Toast.makeText(getActivity(), "There is some issue", Toast.LENGTH_LONG).show();
			}
		}

	}

}
