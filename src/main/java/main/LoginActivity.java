/*
 * Runs the sign-in screen. It checks that both fields are filled and the device is online, then
 * LoginRequest calls InitLogin off the main thread. InitLogin sends the credentials to the login
 * API, verifies the returned JWT, and saves the token and its claims through PrefHelper.
 * onPostExecute turns the status string into a toast, or opens ActivityMain on success, as the
 * skip button also does. The chosen UI language is kept under the "language" key in the default
 * SharedPreferences: setLang applies it at creation and after configuration changes, and
 * changeLang saves a new choice and restarts the activity.
 */
package main;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ebeeze.PRObeta2.R;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
	private Utils util;
	private RelativeLayout mRelativeParent;
	private EditText mEdtUsername, mEdtPassword;
	private TextView forgetLink;
	private ImageView mImgEye;
	private LinearLayout mLinearProgress;
	private Button mLangBtn;

	/**
	 * Default preferences holding the "language" code. onCreate sets this before calling setLang,
	 * and setLangBtnText in onStart relies on that.
	 */
	private SharedPreferences SP;

	private SharedPreferences.Editor edit;

	private final int PERMISSION_CODE = 1111;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_login);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if (SP == null)
			SP = PreferenceManager.getDefaultSharedPreferences(this);

		// Runtime permission requests exist only from API 23; earlier versions grant permissions
		// at install.
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			checkRunTimePermission();
		}

		mRelativeParent = (RelativeLayout) findViewById(R.id.rl_parent);
		mEdtUsername = (EditText) findViewById(R.id.et_edtUsername);
		mEdtPassword = (EditText) findViewById(R.id.et_edtPassword);
		mImgEye = (ImageView) findViewById(R.id.iv_imgEye);
		mLinearProgress = (LinearLayout) findViewById(R.id.ll_progress);
		mLangBtn = (Button) findViewById(R.id.app_lang);
		forgetLink = (TextView) findViewById(R.id.forget_password);

		// Password input types can switch the field to a monospace typeface; this keeps the
		// default one.
		mEdtPassword.setTypeface(Typeface.DEFAULT);

		forgetLink.setMovementMethod(LinkMovementMethod.getInstance());

		mEdtPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The eye toggle is shown only while the password is non-empty.
				if (mEdtPassword.getText().toString().length() < 1)
					mImgEye.setVisibility(View.GONE);
				else
					mImgEye.setVisibility(View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		setLang();
	}

	@Override
	protected void onStart() {
		super.onStart();
		setLangBtnText();
		mLangBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog shows localized names, so the choice is matched back against the same
				// strings and passed to changeLang as the English name its switch expects.
				final CharSequence[] items = {getString(R.string.english),
						getString(R.string.french), getString(R.string.spanish),
						getString(R.string.german), getString(R.string.mandarin), "Cancel"};
				AlertDialog.Builder builder;
				// The themed dialog is used only from API 22 (LOLLIPOP_MR1) up; older versions get
				// the default theme.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
					builder = new AlertDialog.Builder(LoginActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
				} else {
					builder = new AlertDialog.Builder(LoginActivity.this);
				}
				builder.setTitle("Select Language");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						if (items[item].equals(getString(R.string.english))) {
							changeLang("English");
						} else if (items[item].equals(getString(R.string.french))) {
							changeLang("French");
						} else if (items[item].equals(getString(R.string.spanish))) {
							changeLang("Spanish");
						} else if (items[item].equals(getString(R.string.german))) {
							changeLang("German");
						} else if (items[item].equals(getString(R.string.mandarin))) {
							changeLang("Mandarin");
						} else if (items[item].equals("Cancel")) {
							dialog.dismiss();
						}
					}
				});
				builder.show();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applies the saved language and the portrait lock after a configuration change that
		// the activity handles itself.
		setLang();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Dispatches clicks by view id for the eye toggle and the skip and sign-in buttons.
	 */
	public void clickEvent(View v) {
		switch (v.getId()) {
			case R.id.iv_imgEye:
				// Toggles between visible and masked password. For example, a visible password
				// becomes masked and shows the visibility_on icon. Changing the input type can
				// reset the typeface and cursor, so the default typeface is set again and the
				// cursor is moved to the end.
				if(mEdtPassword.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD){
					mEdtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					mImgEye.setImageResource(R.drawable.ic_visibility_on);
				}
				else{
					mEdtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					mImgEye.setImageResource(R.drawable.ic_visibility_off);
				}
				mEdtPassword.setTypeface(Typeface.DEFAULT);
				mEdtPassword.setSelection(mEdtPassword.length());

				break;
			case R.id.bt_btnSkip:
				// Enters ActivityMain without signing in, using the same extras as a successful
				// login (openid -1, empty openfunc). finish() drops this screen from the back
				// stack.
				Intent mIntent = new Intent(this, ActivityMain.class);
				mIntent.putExtra("openid", -1);
				mIntent.putExtra("openfunc", "");
				startActivity(mIntent);
				finish();
				break;
			case R.id.bt_btnSignIn:
				Utils.hideKeyboard(mRelativeParent);
				util = new Utils(this);
				// The empty checks trim the fields, but InitLogin sends the text as typed, spaces
				// included.
				if (TextUtils.isEmpty(mEdtUsername.getText().toString().trim())) {
					Toast.makeText(this, getString(R.string.enter_user), Toast.LENGTH_LONG).show();
				} else if (TextUtils.isEmpty(mEdtPassword.getText().toString().trim())) {
					Toast.makeText(this, getString(R.string.enter_pss), Toast.LENGTH_LONG).show();
				} else {
					// Checked here so the toast appears early; InitLogin checks again on the
					// worker thread and returns -1 if offline.
					if (util.isOnline()) {
						new LoginRequest().execute();
					} else {
						Toast.makeText(this, getString(R.string.connect_internet), Toast.LENGTH_LONG).show();
					}
				}
				break;
		}
	}

	/**
	 * Shows the progress row while InitLogin runs in doInBackground, then hides it and acts on the
	 * result on the main thread.
	 */
	public class LoginRequest extends AsyncTask<String, String, String> {


		@Override
		protected void onPreExecute() {
			mLinearProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... arg0) {
			return InitLogin();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancel(true);
		}

		@Override
		protected void onPostExecute(String result) {
			mLinearProgress.setVisibility(View.GONE);
			// -9 and -3 both mean bad credentials, -8 an inactive user, and -1 and 0 a request
			// failure. Any other value, including the empty string InitLogin returns on success,
			// counts as signed in.
			if (result.equals("-9")) {
				Toast.makeText(LoginActivity.this, "Invalid Credential", Toast.LENGTH_LONG).show();
			} else if (result.equals("-3")) {
				Toast.makeText(LoginActivity.this, "Invalid Credential", Toast.LENGTH_LONG).show();
			} else if (result.equals("-8")) {
				Toast.makeText(LoginActivity.this, "Inactive User", Toast.LENGTH_LONG).show();
			} else if (result.equals("-1")) {
				Toast.makeText(LoginActivity.this, "There is some issue with request. Please contact us to get more details https://www.company.example.", Toast.LENGTH_LONG).show();
			} else if (result.equals("0")) {
				Toast.makeText(LoginActivity.this, "There is some issue with request. Please contact us to get more details https://www.company.example.", Toast.LENGTH_LONG).show();
			} else {
				Intent mIntent = new Intent(LoginActivity.this, ActivityMain.class);
				mIntent.putExtra("openid", -1);
				mIntent.putExtra("openfunc", "");
				startActivity(mIntent);
				finish();

			}

		}
	}

	/**
	 * Returns a status string: -9, -8, -1 and 0 from the server pass through, and -3 is folded
	 * into -9. It returns -1 when offline or when the response fails to parse or verify, and an
	 * empty string after the claims are saved.
	 */
	private String InitLogin() {
		String jsonresult = "-1";
		util = new Utils(this);
		if (util.isOnline()) {
			jsonresult = Utils.apiCommunication("login","name",mEdtUsername.getText().toString(),"password",mEdtPassword.getText().toString());
			Log.i("TAG", "Login response received");

			if(jsonresult.equals("-9")){
				jsonresult ="-9";
			}
			// -3 is reported the same way as -9 (invalid credentials)
			else if(jsonresult.equals("-3")){
				jsonresult ="-9";
			}
			else if(jsonresult.equals("-8")){
				jsonresult ="-8";
			}
			else if(jsonresult.equals("-1")){
				jsonresult ="-1";
			}
			else if(jsonresult.equals("0")){
				jsonresult ="0";
			}
			else{
				JSONObject jsObject;
				try {
					jsObject = new JSONObject(jsonresult);

					String token = jsObject.getString("token");
					Log.i("TAG","Token received");
					// parseClaimsJws checks the signature with the Locals key before anything is
					// stored. A mismatch throws JwtException, which gives -1 with no token saved.
					Claims claims = Jwts.parser()
							.setSigningKey(Locals.Base64EncodeKey.getBytes("UTF-8"))
							.parseClaimsJws(token).getBody();
					PrefHelper.setString(PrefHelper.KEY_TOKEN, token);

					// Each claim is cast to String. company must hold a decimal number because it
					// is parsed to an int for KEY_CUSTOMER_ID. first_name is stored under
					// KEY_COMPANY_NAME and company_api under KEY_API.
					String companyId = (String) claims.get("company");
					String FirstName = (String) claims.get("first_name");
					String Lastname = (String) claims.get("last_name");
					String Email = (String) claims.get("name");
					String CompanyApi = (String) claims.get("company_api");
					Log.i("TAG","Company Id:"+companyId);
					Log.i("TAG","FirstName:"+FirstName);
					Log.i("TAG","LastName:"+Lastname);
					Log.i("TAG","Email:"+Email);
					PrefHelper.setInt(PrefHelper.KEY_CUSTOMER_ID,Integer.parseInt(companyId));
					PrefHelper.setString(PrefHelper.KEY_COMPANY_NAME, FirstName);
					PrefHelper.setString(PrefHelper.KEY_LAST_NAME, Lastname);
					PrefHelper.setString(PrefHelper.KEY_EMAIL, Email);
					PrefHelper.setString(PrefHelper.KEY_API, CompanyApi);
					// An empty string is the success value onPostExecute falls through to, since
					// none of the error codes match it.
					jsonresult = "";

				} catch (JSONException e) {
					e.printStackTrace();
					jsonresult = "-1";
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					jsonresult = "-1";
				} catch (JwtException e) {
					e.printStackTrace();
					jsonresult = "-1";
				}
			}
		}
		return jsonresult;
	}


	@Override
	public void onBackPressed() {
		// The dialog cannot be cancelled, so the user must choose yes to finish or no to stay.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(getString(R.string.app_exit));
		builder.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Collects only the permissions not yet granted and asks for them in one request, skipping the
	 * request when both are already granted.
	 */
	private void checkRunTimePermission() {
		List<String> listPermissionsNeeded = new ArrayList<>();

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.CAMERA);
		}

		if (!listPermissionsNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), PERMISSION_CODE);
		}
	}
	/**
	 * Maps the English name to a language code (for example, "German" to de), saves it with
	 * apply(), and sets it as the default locale and resource configuration. An unknown name keeps
	 * the code already stored. The activity then restarts through its own intent and finishes, so
	 * the layout reloads in the new language.
	 */
	private void changeLang(String lang) {
		String typeLang = SP.getString("language", "");
		mLangBtn.setText(lang);
		switch (lang) {
			case "English":
				typeLang = "en";
				edit = SP.edit();
				edit.putString("language", typeLang);
				edit.apply();
				mLangBtn.setText(getString(R.string.english));
				break;
			case "French":
				typeLang = "fr";
				edit = SP.edit();
				edit.putString("language", typeLang);
				edit.apply();
				mLangBtn.setText(getString(R.string.french));
				break;
			case "Spanish":
				typeLang = "es";
				edit = SP.edit();
				edit.putString("language", typeLang);
				edit.apply();
				mLangBtn.setText(getString(R.string.spanish));
				break;
			case "German":
				typeLang = "de";
				edit = SP.edit();
				edit.putString("language", typeLang);
				edit.apply();
				mLangBtn.setText(getString(R.string.german));
				break;
			case "Mandarin":
				typeLang = "zh";
				edit = SP.edit();
				edit.putString("language", typeLang);
				edit.apply();
				mLangBtn.setText(getString(R.string.mandarin));
				break;
		}
		Locale myLocale = new Locale(typeLang);
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.setLocale(myLocale);
		getBaseContext().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		startActivity(getIntent());
		finish();
	}

	/**
	 * An empty value means no choice has been saved yet and shows English, matching setLang's en
	 * default. An unknown code leaves the button text as it is.
	 */
	public void setLangBtnText() {
		String typeLang = SP.getString("language", "");
		switch (typeLang) {
			case "":
				mLangBtn.setText(getString(R.string.english));
				break;
			case "en":
				mLangBtn.setText(getString(R.string.english));
				break;
			case "fr":
				mLangBtn.setText(getString(R.string.french));
				break;
			case "es":
				mLangBtn.setText(getString(R.string.spanish));
				break;
			case "de":
				mLangBtn.setText(getString(R.string.german));
				break;
			case "zh":
				mLangBtn.setText(getString(R.string.mandarin));
				break;
		}
	}

	/**
	 * Falls back to en when nothing is saved, then sets that language as the default locale and on
	 * the base context's resources.
	 */
	public void setLang() {
		String typeLang = "";
		if (!SP.getString("language", "").equals(""))
			typeLang = SP.getString("language", "");
		else
			typeLang = "en";

		Locale myLocale = new Locale(typeLang);
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.setLocale(myLocale);
		getBaseContext().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	}
}
