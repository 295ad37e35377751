package main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import classes.Structure;

import com.ebeeze.PRObeta2.R;

import fields.SignatureView;

import fragments.FragmentContent;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server calls, form loading, form JSON parsing and the file, image and device helpers. Static
 * members that need a Context take Global.getInstance().
 */
public class Utils {

	/**
	 * Largest side, in pixels, of an image after compressImage.
	 */
	private static final int IMAGE_MAX = 1024;
	/**
	 * Background tasks started here, cancelled together by killTasks from any Utils instance.
	 */
	private static ArrayList<AsyncTask<?, ?, ?>> mTasks = new ArrayList<AsyncTask<?, ?, ?>>();

	private Context mContext;

	public Utils(Context context) {
		mContext = context;
	}

	/**
	 * The API endpoint: ActivityMain.mURL, unless the system property api.url names another.
	 */
	public static String getApiURL() {
		return System.getProperty("api.url", ActivityMain.mURL);
	}

	public static String apiCommunication(String function, String key, String value) {
		return post(function, new String[]{key}, new String[]{value});
	}

	public static String apiCommunication(String function, String key1, String value1, String key2, String value2) {
		return post(function, new String[]{key1, key2}, new String[]{value1, value2});
	}

	/**
	 * All keys come first, then the values in the same order.
	 */
	public static String apiCommunication(String function, String key1, String key2, String key3, String value1, String value2, String value3) {
		return post(function, new String[]{key1, key2, key3}, new String[]{value1, value2, value3});
	}

	/**
	 * get_workflow sends (email, id), delete_workflow sends (row_id, comment); both add the token.
	 */
	public static String apiCommunicationWorkflow(String function, String param1, String param2) {
		String[] keys = function.equals("delete_workflow") ? new String[]{"row_id", "comment", "token"} : new String[]{"email", "id", "token"};
		return post(function, keys, new String[]{param1, param2, PrefHelper.getString(PrefHelper.KEY_TOKEN, "")});
	}

	/**
	 * Form-encoded UTF-8 POST of function plus every pair with a non-empty key. Returns the body of
	 * a 2xx answer, or "" on any failure.
	 */
	private static String post(String function, String[] keys, String[] values) {
		HttpClient httpclient = new DefaultHttpClient();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("function", function));
			for (int i = 0; i < keys.length; i++) {
				if (keys[i] != null && !keys[i].equals("")) {
					nameValuePairs.add(new BasicNameValuePair(keys[i], values[i]));
				}
			}
			HttpPost httppost = new HttpPost(getApiURL());
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			httppost.addHeader("Authorization", "Basic <BASIC_AUTH_CREDENTIALS>");
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() / 100 != 2) {
				return "";
			}
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Downloads url into path. A failed download leaves no file.
	 */
	private static boolean download(String url, String path) {
		HttpClient httpclient = new DefaultHttpClient();
		File f = new File(path);
		try {
			HttpResponse response = httpclient.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() / 100 != 2) {
				return false;
			}
			f.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(f);
			response.getEntity().writeTo(out);
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			f.delete();
			return false;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * userEnviroment/<company>/forms/, or defaultEnviroment/forms/ without a company name.
	 */
	private static String formsDir() {
		String company = PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "");
		if (!company.equals("")) {
			return ActivityMain.userEnviroment + company + File.separator + "forms" + File.separator;
		}
		return ActivityMain.defaultEnviroment + "forms" + File.separator;
	}

	/**
	 * forms/positions/<T>-<id>/, holding the page images and <T>-<id>-pdf.dat.
	 */
	private static String positionsDir(String convTitle, int formId) {
		return formsDir() + "positions" + File.separator + convTitle + "-" + formId + File.separator;
	}

	/**
	 * Writes the text to path, encrypted (same name), and returns the path, or "" on failure.
	 */
	public static String SaveFile(String path, String content) {
		File f = new File(path);
		try {
			f.getAbsoluteFile().getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(f);
			out.write(content.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		String name = f.getName();
		int pos = name.lastIndexOf(".");
		return Security.Encrypt(f.getAbsolutePath(), pos > 0 ? name.substring(pos) : "");
	}

	public static String SaveFile(String dir, String fileName, String content) {
		return SaveFile(new File(dir, fileName).getAbsolutePath(), content);
	}

	/**
	 * The page images of a positions folder in page order, without the positions file and the
	 * rendered "-1.png" copies. Empty when the folder is missing.
	 */
	public String[] ListFiles(String dir) {
		ArrayList<String> paths = new ArrayList<String>();
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File f : files) {
				String name = f.getName();
				if (f.isFile() && !name.endsWith(".dat") && !name.endsWith("-1.png")) {
					paths.add(f.getAbsolutePath());
				}
			}
		}
		Collections.sort(paths);
		return paths.toArray(new String[paths.size()]);
	}

	/**
	 * A form title made safe as a file name part: accents decomposed and non-ASCII dropped, then
	 * replaceFileName. Applying it again changes nothing.
	 */
	public static String converFilename(String title) {
		String name = Normalizer.normalize(title, Normalizer.Form.NFD);
		return replaceFileName(name.replaceAll("[^\\p{ASCII}]", ""));
	}

	/**
	 * Replaces '_' (the file name field separator), path separators and characters file systems
	 * refuse with spaces. Applying it again changes nothing.
	 */
	public static String replaceFileName(String name) {
		return name.replaceAll("[_/\\\\:*?\"<>|]", " ").trim();
	}

	/**
	 * A sampled JPEG copy (largest side about IMAGE_MAX, full size with keepSize) named IMG_* in
	 * cameraEnviroment, so it is read as a plain file. fromCamera deletes the camera's own capture.
	 * Returns "" when the image cannot be decoded.
	 */
	public static String compressImage(String path, boolean keepSize, boolean fromCamera) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = keepSize ? 1 : PDFUtils.calculateInSampleSize(options, IMAGE_MAX, IMAGE_MAX);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return "";
		}
		File dir = new File(ActivityMain.cameraEnviroment);
		dir.mkdirs();
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
		File out = new File(dir, "IMG_" + timeStamp + ".jpg");
		try {
			FileOutputStream stream = new FileOutputStream(out);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		if (fromCamera && !new File(path).getAbsolutePath().equals(out.getAbsolutePath())) {
			new File(path).delete();
		}
		return out.getAbsolutePath();
	}

	/**
	 * A new IMG_<time>.jpg file in dir for the camera to write.
	 */
	public static Uri getOutputMediaFileUri(String dir) {
		File mediaDir = new File(dir);
		if (!mediaDir.exists()) {
			mediaDir.mkdirs();
		}
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		return Uri.fromFile(new File(mediaDir, "IMG_" + timeStamp + ".jpg"));
	}

	/**
	 * The images_by_id answer: a JSON array of page image URLs in page order.
	 */
	public String[] getImageURLArray(int formId, String json) {
		try {
			JSONArray arr = new JSONArray(json);
			String[] urls = new String[arr.length()];
			for (int i = 0; i < urls.length; i++) {
				urls[i] = arr.getString(i);
			}
			return urls;
		} catch (JSONException e) {
			e.printStackTrace();
			return new String[0];
		}
	}

	/**
	 * Downloads the pages and the positions of a form again, in the background.
	 */
	public void DownloadImages(final String[] urls, String convTitle, final int formId) {
		final String title = converFilename(convTitle);
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			ProgressDialog mDialog;

			@Override
			protected void onPreExecute() {
				mDialog = new ProgressDialog(mContext);
				mDialog.setMessage(mContext.getResources().getString(R.string.download1));
				mDialog.setIndeterminate(true);
				mDialog.show();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				return downloadPages(urls, title, formId);
			}

			@Override
			protected void onCancelled() {
				mDialog.dismiss();
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				mDialog.dismiss();
				mTasks.remove(this);
				if (!ok) {
					CreateDialog(mContext.getResources().getString(R.string.error), mContext.getResources().getString(R.string.problem));
				}
			}
		};
		mTasks.add(task);
		task.execute();
	}

	/**
	 * Replaces the page images in the positions folder (pageNNN.png, encrypted) and fetches the
	 * positions file <T>-<id>-pdf.dat. Blocking.
	 */
	private boolean downloadPages(String[] urls, String convTitle, int formId) {
		String dir = positionsDir(convTitle, formId);
		new File(dir).mkdirs();
		for (String old : ListFiles(dir)) {
			new File(old).delete();
		}
		boolean ok = urls.length > 0;
		for (int i = 0; ok && i < urls.length; i++) {
			String path = dir + String.format(Locale.US, "page%03d.png", i + 1);
			ok = download(urls[i], path) && !Security.Encrypt(path, ".png").equals("");
		}
		String positions = apiCommunication("pdf_by_id", "id", formId + "");
		SaveFile(dir + convTitle + "-" + formId + "-pdf.dat", positions);
		try {
			new JSONObject(positions);
		} catch (JSONException e) {
			return false;
		}
		return ok;
	}

	/**
	 * Downloads url to dir/fileName unless that file is already there. Returns its path, or null
	 * when it cannot be had.
	 */
	public String downloadThumbnail(String dir, String url, String fileName) {
		File f = new File(dir, fileName);
		if (f.exists() || download(url, f.getAbsolutePath())) {
			return f.getAbsolutePath();
		}
		return null;
	}

	/**
	 * Decodes a plain image file at about the given size, or null.
	 */
	public Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = PDFUtils.calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = PDFUtils.calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * The file's bytes as Base64 text, or "" when it cannot be read.
	 */
	public static String loadFile(File file) {
		try {
			byte[] bytes = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			in.readFully(bytes);
			in.close();
			return Base64.encodeToString(bytes, Base64.DEFAULT);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * {form title, api version or ""} from a form_by_id answer.
	 */
	public static String[] getFormName(int formId, String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		return new String[]{obj.getString("form_title"), obj.optString("api_version", "")};
	}

	/**
	 * The SCREEN_ORIENTATION_* value that keeps the current orientation.
	 */
	public static int getRotation(FragmentActivity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
			return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		}
		if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
			return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	}

	/**
	 * dp to px.
	 */
	public static int convertToPixel(int dp, Context context) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * {width, height} of the screen in pixels.
	 */
	public static int[] getScreenWidthHeight() {
		DisplayMetrics metrics = Global.getInstance().getResources().getDisplayMetrics();
		return new int[]{metrics.widthPixels, metrics.heightPixels};
	}

	public static String getAppVersion() {
		try {
			Global g = Global.getInstance();
			return g.getPackageManager().getPackageInfo(g.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isOnline() {
		return isConnected(mContext);
	}

	public static boolean isConnectingToInternet() {
		return isConnected(Global.getInstance());
	}

	/**
	 * External storage is mounted, at least read-only.
	 */
	public static boolean checkAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean checkWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public void CreateDialog(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(title)
				.setMessage(msg)
				.setCancelable(true)
				.setPositiveButton(mContext.getResources().getString(R.string.ok), null);
		builder.create().show();
	}

	public void killTasks() {
		for (AsyncTask<?, ?, ?> task : mTasks) {
			task.cancel(true);
		}
		mTasks.clear();
	}

	/**
	 * Hides the keyboard of this Utils' activity.
	 */
	public void HideKeyBoard() {
		if (mContext instanceof Activity && ((Activity) mContext).getCurrentFocus() != null) {
			hideKeyboard(((Activity) mContext).getCurrentFocus());
		}
	}

	public static void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Downloads (or takes from the cache when formChanged matches) a form, its pages and
	 * positions, writes its forms row and opens it in FragmentContent.
	 */
	public void LoadForm(int formId, String title, String formChanged, ActivityMain activity) {
		LoadTask task = new LoadTask(formId, title, formChanged, activity, false);
		mTasks.add(task);
		task.execute();
	}

	/**
	 * Opens the current user's step of a workflow form: the row of get_workflow for this form
	 * gives the rendered pages, the positions, the order, the account and the row id.
	 */
	public void LoadWorkflowForm(int formId, String title, ActivityMain activity) {
		LoadTask task = new LoadTask(formId, title, "", activity, true);
		mTasks.add(task);
		task.execute();
	}

	/**
	 * Returns "" when the form is ready, null on failure. breaked marks a workflow form without
	 * workflow_users, as in FragmentDraft.InitFile.
	 */
	private class LoadTask extends AsyncTask<Void, Integer, String> {
		ActivityMain mActivity;
		ProgressDialog mProgressDialog;
		int mId;
		String mTitle;
		String mChanged;
		Boolean mWorkflow;
		Boolean mHasWorkflow = false;
		Boolean breaked = false;
		ArrayList<Structure> mStructs = new ArrayList<Structure>();
		ArrayList<String> mTabs = new ArrayList<String>();
		int mDistrib = 0;
		int mRowId = 0;
		String mEmail = "";
		String mURL = "";
		String mOrder = "0";
		String mAccount = "null";
		String mPngs = "";
		String mPositions = "";

		LoadTask(int formId, String title, String formChanged, ActivityMain activity, Boolean workflow) {
			mId = formId;
			mTitle = title;
			mChanged = formChanged;
			mActivity = activity;
			mWorkflow = workflow;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setMessage(mActivity.getResources().getString(R.string.loading_files));
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				return mWorkflow ? loadWorkflow() : loadForm();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		private String loadForm() throws Exception {
			publishProgress(20);
			DBHandler handler = new DBHandler(mActivity);
			String title = converFilename(mTitle);
			String dir = positionsDir(title, mId);
			String pdfpospath = dir + title + "-" + mId + "-pdf.dat";
			String filename = formsDir() + title + "-" + mId + ".json";
			String thumbnail = "";
			String json = "";
			Boolean exists = false;
			Cursor c = handler.selectForm(mId);
			if (c.getCount() > 0) {
				exists = true;
				thumbnail = c.getString(c.getColumnIndex("img_thumbnail"));
				if (mChanged.equals(c.getLong(c.getColumnIndex("update_date")) + "")) {
					json = Security.DecryptJSON(c.getString(c.getColumnIndex("filename")));
				}
			}
			c.close();
			publishProgress(40);
			// A changed form or a missing form, page or positions file means a fresh download.
			if (json.equals("") || ListFiles(dir).length == 0 || Security.DecryptJSON(pdfpospath).equals("")) {
				publishProgress(50);
				json = apiCommunication("form_by_id", "id", mId + "");
				// An answer without tabs (an error) throws here, before anything is stored.
				new JSONObject(json).getJSONArray("form_tabs");
				filename = SaveFile(filename, json);
				downloadPages(getImageURLArray(mId, apiCommunication("images_by_id", "id", mId + "")), title, mId);
			}
			JSONObject obj = new JSONObject(json);
			JSONArray tabs = obj.getJSONArray("form_tabs");
			publishProgress(60);
			mDistrib = obj.optInt("distribution_option", 0);
			if (mDistrib == 1) mDistrib = 2;
			mEmail = text(obj, "form_target_email");
			mURL = text(obj, "form_target_url");
			if (obj.has("company_img_thumbnail")) {
				thumbnail = obj.getString("company_img_thumbnail");
			}
			long changed;
			try {
				changed = Long.parseLong(mChanged);
			} catch (NumberFormatException e) {
				changed = obj.optLong("form_changed", 0);
			}
			int category = obj.optInt("form_category", 0);
			int company = obj.optInt("form_company", 0);
			if (exists) {
				handler.updateForm(mId, mTitle, category, company, changed, filename, pdfpospath, mURL, thumbnail, mDistrib, mEmail);
			} else {
				handler.insertForm(mId, mTitle, category, company, changed, filename, pdfpospath, mURL, thumbnail, mDistrib, mEmail);
			}
			// A workflow form shows the tabs of the lowest workflow order, as a draft does.
			if (obj.has("workflow") && !obj.getString("workflow").equals("0")) {
				mHasWorkflow = true;
				if (!obj.has("workflow_users")) {
					breaked = true;
					return "";
				}
				JSONArray users = obj.getJSONArray("workflow_users");
				int access = order(users.getJSONObject(0).getString("order"));
				for (int i = 1; i < users.length(); i++) {
					access = Math.min(access, order(users.getJSONObject(i).getString("order")));
				}
				mOrder = access + "";
				tabs = new JSONObject(apiCommunication("strip_access", "id", mId + "", "access", mOrder)).getJSONArray("form_tabs");
			}
			parseTabs(tabs);
			publishProgress(100);
			return "";
		}

		private String loadWorkflow() throws Exception {
			publishProgress(20);
			JSONArray rows = new JSONArray(apiCommunicationWorkflow("get_workflow", PrefHelper.getString(PrefHelper.KEY_EMAIL, ""), "null"));
			JSONObject row = null;
			for (int i = 0; row == null && i < rows.length(); i++) {
				if (rows.getJSONObject(i).getInt("id") == mId) {
					row = rows.getJSONObject(i);
				}
			}
			mHasWorkflow = true;
			mRowId = row.getInt("row_id");
			mOrder = row.getString("order");
			mAccount = row.getString("account");
			mURL = text(row, "form_target_url");
			mEmail = text(row, "form_target_email");
			mDistrib = 2;
			mPositions = row.getJSONObject("positions").toString();
			publishProgress(50);
			JSONArray urls = row.getJSONArray("pngs");
			JSONArray pages = new JSONArray();
			String dir = ActivityMain.userEnviroment + PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "") + File.separator + "workflow" + File.separator;
			for (int i = 0; i < urls.length(); i++) {
				String path = dir + "wf_" + i + ".png";
				if (!download(urls.getString(i), path) || Security.Encrypt(path, ".png").equals("")) {
					return null;
				}
				pages.put(path);
			}
			mPngs = pages.toString();
			publishProgress(60);
			parseTabs(new JSONObject(apiCommunication("strip_access", "id", mId + "", "access", order(mOrder) + "")).getJSONArray("form_tabs"));
			publishProgress(100);
			return "";
		}

		/**
		 * One Structure per tab, typed with the tab type, as FragmentDraft.InitFields builds them.
		 */
		private void parseTabs(JSONArray ja) throws JSONException {
			for (int i = 0; i < ja.length(); i++) {
				JSONObject tab = ja.getJSONObject(i);
				String type = tab.getString("type");
				ArrayList<Structure> arr = new ArrayList<Structure>();
				mTabs.add(tab.getString("title"));
				if (type.equals("terms")) {
					AddTerm(arr, tab);
				} else {
					JSONArray elements = tab.getJSONArray("elements");
					for (int j = 0; j < elements.length(); j++) {
						AddByType(arr, elements.getJSONObject(j).getString("type"), elements.getJSONObject(j));
					}
				}
				Structure s = new Structure();
				s.setType(type);
				s.setStructures(arr);
				mStructs.add(s);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog.setProgress(values[0]);
			if (values[0] == 50) {
				mProgressDialog.setMessage(mActivity.getResources().getString(R.string.download1));
			}
			if (values[0] == 60) {
				mProgressDialog.setMessage(mActivity.getResources().getString(R.string.parse));
			}
		}

		@Override
		protected void onCancelled() {
			mProgressDialog.dismiss();
		}

		@Override
		protected void onPostExecute(String result) {
			mProgressDialog.dismiss();
			mTasks.remove(this);
			if (breaked) {
				CreateDialog(mActivity.getResources().getString(R.string.warn), mActivity.getResources().getString(R.string.checkaccess));
			} else if (result == null) {
				CreateDialog(mActivity.getResources().getString(R.string.error), mActivity.getResources().getString(R.string.problem));
			} else if (!mActivity.isFinishing()) {
				Global g = (Global) mActivity.getApplication();
				g.setStructures(mStructs);
				g.setTabs(mTabs);
				SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
				edit.putString("openedfile", "");
				edit.putBoolean("paused", false);
				edit.putBoolean("open", false);
				edit.putBoolean("start", true);
				edit.putString("title", mTitle);
				edit.putInt("form_id", mId);
				edit.putInt("distribution_option", mDistrib);
				edit.putString("form_target_email", mEmail);
				edit.putString("form_target_url", mURL);
				edit.putString(mId + "_workflow", mHasWorkflow ? "Yes" : "No");
				edit.putString("workflow_type", mHasWorkflow ? "workflow" : "post");
				edit.putString(mId + "_order", mOrder);
				edit.putString(mId + "_account", mAccount);
				edit.putInt("row_id", mRowId);
				edit.putBoolean("workflow_progress", mWorkflow);
				edit.putString("pngs_wf", mPngs);
				edit.putString("position_wf", mPositions);
				edit.apply();
				mActivity.ChangeFragment(new FragmentContent(), "content", null);
			}
		}
	}

	/**
	 * A workflow order; "Null" and other non-numbers count as 0.
	 */
	private static int order(String order) {
		try {
			return Integer.parseInt(order);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The string at key, "" when it is missing or null.
	 */
	private static String text(JSONObject obj, String key) {
		return obj.isNull(key) ? "" : obj.optString(key);
	}

	private ArrayList<String> options(JSONObject obj) {
		ArrayList<String> options = new ArrayList<String>();
		JSONArray arr = obj.optJSONArray("options");
		for (int i = 0; arr != null && i < arr.length(); i++) {
			options.add(arr.optString(i));
		}
		return options;
	}

	/**
	 * The elements under key (fieldset elements, switch yes/no), parsed with AddByType.
	 */
	private ArrayList<Structure> elements(JSONObject obj, String key) {
		ArrayList<Structure> list = new ArrayList<Structure>();
		JSONArray arr = obj.optJSONArray(key);
		for (int i = 0; arr != null && i < arr.length(); i++) {
			JSONObject element = arr.optJSONObject(i);
			if (element != null) {
				AddByType(list, text(element, "type"), element);
			}
		}
		return list;
	}

	/**
	 * Appends the Structure for one form element of the given type; unknown types add nothing.
	 */
	public void AddByType(ArrayList<Structure> arr, String type, JSONObject obj) {
		int id = obj.optInt("id");
		String title = text(obj, "title");
		String help = text(obj, "help");
		String value = text(obj, "value");
		Boolean required = obj.optBoolean("required", false);
		Structure s;
		switch (type) {
			case "fieldset":
				s = new Structure.FieldSet(id, title, help, text(obj, "description"), text(obj, "footer"), elements(obj, "elements"));
				break;
			case "text":
				s = new Structure.Text(id, title, required, value);
				((Structure.Text) s).setLength(obj.optInt("length"));
				break;
			case "paragraph":
				s = new Structure.Paragraph(id, title, required, value);
				break;
			case "number":
				s = new Structure.Number(id, title, text(obj, "number_type"), text(obj, "format"), required, value);
				break;
			case "email":
				s = new Structure.Email(id, title, required, value);
				break;
			case "phone":
				s = new Structure.Phone(id, title, required, value);
				break;
			case "address":
				s = new Structure.Address(id, title, required, value);
				break;
			case "date":
				s = new Structure.DateSelector(id, title, required);
				break;
			case "dropdown":
				s = new Structure.DropDown(id, title, help, options(obj), required, type);
				break;
			case "checkboxes":
				s = new Structure.CheckBoxes(id, title, options(obj), required);
				break;
			case "radiobuttons":
				s = new Structure.RadioButtons(id, title, options(obj), required);
				break;
			case "scale":
				s = new Structure.Scale(id, title, help, obj.optInt("scalemin"), obj.optInt("scalemax"), obj.optDouble("step", 1), text(obj, "labelmin"), text(obj, "labelmax"), required);
				break;
			case "signature":
				s = new Structure.Signature(id, title, required);
				break;
			case "image":
				s = new Structure.ImageForm(id, title, required);
				break;
			case "photo":
				s = new Structure.Photo(id, title, required);
				break;
			case "readonly":
				s = new Structure.ReadOnly(id, title);
				break;
			case "switch":
				s = new Structure.Switch(id, title, elements(obj, "yes"), elements(obj, "no"), required);
				break;
			case "divider":
				s = new Structure.Divider();
				s.setId(id);
				s.setTitle(title);
				break;
			case "user_first_name":
				s = new Structure.User_First_Name(id, title, required, value);
				break;
			case "user_last_name":
				s = new Structure.User_Last_Name(id, title, required, value);
				break;
			case "user_email":
				s = new Structure.User_Email(id, title, required, value);
				break;
			case "user_phone":
				s = new Structure.User_Phone(id, title, required, value);
				break;
			case "user_address":
				s = new Structure.User_Address(id, title, required, value);
				break;
			case "user_gender":
				s = new Structure.User_Gender(title, id, options(obj), required);
				break;
			case "user_birth_date":
				s = new Structure.User_Birth_Date(title, id, required, value);
				break;
			default:
				return;
		}
		if (s.getHelp() == null) s.setHelp(help);
		arr.add(s);
	}

	/**
	 * Appends the Term of a "terms" tab. A null description or footer stays null (TermView hides
	 * it).
	 */
	public void AddTerm(ArrayList<Structure> arr, JSONObject tab) {
		arr.add(new Structure.Term(text(tab, "title"), tab.optBoolean("required", false), text(tab, "body"), text(tab, "help"),
				tab.isNull("description") ? null : tab.optString("description"), tab.isNull("footer") ? null : tab.optString("footer")));
	}

	/**
	 * The field structures of every tab (see getStructureTypes2).
	 */
	public ArrayList<Structure> getStructureTypes(ArrayList<Structure> tabs) {
		ArrayList<Structure> ret = new ArrayList<Structure>();
		for (Structure tab : tabs) {
			ret.addAll(getStructureTypes2(tab.getStructures()));
		}
		return ret;
	}

	/**
	 * The field structures of one tab: fieldsets are opened, a switch is kept together with its
	 * yes and no fields, terms are left out.
	 */
	public ArrayList<Structure> getStructureTypes2(ArrayList<Structure> structs) {
		ArrayList<Structure> ret = new ArrayList<Structure>();
		for (Structure s : structs) {
			if (s instanceof Structure.FieldSet) {
				ret.addAll(getStructureTypes2(((Structure.FieldSet) s).getElements()));
			} else if (!(s instanceof Structure.Term)) {
				ret.add(s);
				if (s instanceof Structure.Switch) {
					ret.addAll(getStructureTypes2(((Structure.Switch) s).getYes()));
					ret.addAll(getStructureTypes2(((Structure.Switch) s).getNo()));
				}
			}
		}
		return ret;
	}

	public boolean isCheckBoxSTR(ArrayList<Structure> structs, int id) {
		for (Structure s : structs) {
			if (s.getId() == id && s instanceof Structure.CheckBoxes) return true;
		}
		return false;
	}

	public boolean isSignatureSTR(ArrayList<Structure> structs, int id) {
		for (Structure s : structs) {
			if (s.getId() == id && s instanceof Structure.Signature) return true;
		}
		return false;
	}

	public boolean isImageSTR(ArrayList<Structure> structs, int id) {
		for (Structure s : structs) {
			if (s.getId() == id && (s instanceof Structure.ImageForm || s instanceof Structure.Image || s instanceof Structure.Photo)) return true;
		}
		return false;
	}

	/**
	 * True when the view tagged id is a SignatureView.
	 */
	public boolean isSignature(ArrayList<View> views, int id) {
		for (View v : views) {
			if (v instanceof SignatureView && v.getTag() != null && v.getTag().toString().equals(id + "")) return true;
		}
		return false;
	}
}
