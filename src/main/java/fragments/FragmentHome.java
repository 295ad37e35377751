/*
 * Builds the home screen. onStart looks up views in the host activity, wires the navigation
 * buttons to ActivityMain.ChangeFragment, and opens a country picker whose choice is saved as
 * "countrycode" in the default shared preferences, where onCreate reads it back. When PrefHelper
 * holds a non-zero customer id, Init starts ProgressTask, which fetches that company's details off
 * the UI thread and, on success, shows the logo and company data while setClickEvent(false) hides
 * the general navigation. Deep-link arguments are handled once through OpenUrl and then cleared,
 * and onDestroy cancels any running task. generatePDF separately writes a one-page PDF holding an
 * image and a line of text.
 */
package fragments;

import adapters.AdapterCountry;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import classes.Arrays;
import classes.Company;
import classes.Country;

import com.ebeeze.PRObeta2.R;
import com.google.gson.Gson;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import main.ActivityMain;
import main.PrefHelper;
import main.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment to set up the home screen add all navigational content to it
 *
 */
public class FragmentHome extends Fragment {

    /**
     * Default shared preferences, created in onCreate and used again by the picker's item listener
     * to save the chosen country code.
     */
    private SharedPreferences SP;
    Company company;
    ImageButton allforms;
    ImageButton companies;
    ImageButton categories;
    Button countryButton;
    Button viewFormsButton;
    Button companyProfileButton;
    TextView tx;
    TextView selected;
    Button search;
    ProgressBar progress;
    SearchTask st;
    ArrayList<Country> countries;
    Handler mHandler;
    /**
     * Current country filter. onCreate overwrites the "ALL" start value with the saved preference,
     * or " " if none was saved, and onStart turns " " into "". An empty code is shown to the user
     * as "ALL" and passed on unchanged to the search fragment.
     */
    String mCountryCode = "ALL";
    String mCountry;
    AdapterCountry countryAdapter;
    /**
     * Picker dialog. It is assigned before show(), and the item and cancel listeners read it only
     * when clicked, so it is set by the time they dismiss it.
     */
    Dialog alert;
    Utils util;
    View empty;
    /**
     * The latest company-detail task. Each Init replaces it, so onDestroy can cancel only the most
     * recent one.
     */
    ProgressTask progTask;
    LinearLayout layoutCompanyData;
    LinearLayout layoutButtonList;
    RelativeLayout mRelativeHome;
    ImageButton imgCompanyLogo;
    int companyLogoHeight;
    int companyLogoWidth;
    Boolean mRefresh = false;
    private TextView stfLink;
    private TextView mTxtCompany;
    private TextView mTxtForm;
    private TextView mTxtCategory;

    /**
     * The framework re-creates fragments through a public no-argument constructor, so this one
     * must stay.
     */
    public FragmentHome() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    /**
     * Cancelling the tasks means onCancelled runs in place of onPostExecute, so their result
     * handlers do not run against views of a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (st != null)
            st.cancel(true);
        if (progTask != null)
            progTask.cancel(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SP == null)
            SP = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // " " is the default so that "never saved" can be told apart from a saved empty code.
        // onStart maps it to "".
        mCountryCode = SP.getString("countrycode", " ");
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Writes a single 730 x 1032 point page to the given path: a background image scaled to the
     * page, then one line of text drawn directly on the content layer. Each failure is printed and
     * swallowed, so the method returns normally either way.
     */
    public void generatePDF(String file) {

        Document document = new Document();

        try {
            PdfWriter writer = PdfWriter.getInstance(document,
                    new FileOutputStream(file));
            // The page size must be set before open(), because the first page is created with the
            // size in effect at that moment.
            document.setPageSize(new Rectangle(730, 1032));
            document.open();

            Image img = Image.getInstance("/storage/emulated/0/Documents/form.png");
            // iText coordinates start at the lower-left corner, so (0, 0) anchors the image at the
            // bottom-left. scaleToFit keeps the aspect ratio within 730 x 1032.
            img.setAbsolutePosition(0, 0);
            img.scaleToFit(730, 1032);
            document.add(img);

            PdfContentByte cb = writer.getDirectContent();

            // A standard Type 1 font with CP1252 encoding and NOT_EMBEDDED needs no font file on
            // the device.
            BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
            // saveState and restoreState bracket the text block, so the font and position set here
            // do not leak into later drawing on this layer.
            cb.saveState();
            cb.beginText();
            // Places the text baseline 308 points from the left and 185 points from the bottom of
            // the page.
            cb.moveText(308, 185);
            cb.setFontAndSize(bf, 16);
            cb.showText("Alex Sample");
            cb.endText();
            cb.restoreState();
            document.close();

        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Make an array list of countries
        countries = new ArrayList<Country>();
        // country1 and country2 are parallel arrays paired by index into Country objects. The
        // picker's index search below relies on this list having the same order as country2.
        for (int i = 0; i < Arrays.country1.length; i++) {
            Country c = new Country(Arrays.country1[i], Arrays.country2[i]);
            countries.add(c);
        }

        // Normalises the "no saved preference" marker into the empty code that means all
        // countries.
        if (mCountryCode.equals(" "))
            mCountryCode = "";


        // Views are found through the activity rather than the fragment's own view, which works
        // because the fragment's view is attached to the activity by onStart.
        selected = (TextView) getActivity().findViewById(R.id.selectedText); // Text to show country
        stfLink = (TextView) getActivity().findViewById(R.id.stf_link);
        // LinkMovementMethod makes link spans in this text respond to taps.
        stfLink.setMovementMethod(LinkMovementMethod.getInstance());
        if (mCountryCode.equals(""))
            selected.setText("ALL");
        else
            selected.setText(mCountryCode);


        countryButton = (Button) getActivity().findViewById(R.id.button1);
        // Each tap builds a fresh dialog and adapter over the shared countries list, with live
        // filtering and the current code pre-selected.
        countryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Create dialog to select country from
                LayoutInflater inflater = getActivity().getLayoutInflater();
                LinearLayout v = (LinearLayout) inflater.inflate(
                        R.layout.dialog_country, (ViewGroup) getActivity()
                                .findViewById(R.id.dialog_country_id));
                // Inside this listener the local EditText named search shadows the field of the
                // same name, which is a Button.
                final EditText search = (EditText) v.findViewById(R.id.editText1);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                ListView list = (ListView) v.findViewById(R.id.clist);
                countryAdapter = new AdapterCountry(getActivity(), countries);
                list.setAdapter(countryAdapter);

                // Find current country
                int idx = 0;
                // Finds the row of the current code by scanning country2. The loop stops at the
                // first match; with no match idx ends equal to the array length, one past the last
                // row.
                for (String s : Arrays.country2) {
                    if (mCountryCode.equals(s))
                        break;
                    idx++;
                }

                // Set checked state
                list.setSelection(idx);
                // Marks the current country as checked so the list shows the active choice when it
                // opens.
                list.setItemChecked(idx, true);

                // Implement live-search
                search.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                              int arg3) {
                        // Update list (search)
                        countryAdapter.getFilter().filter(cs);

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int arg1, int arg2,
                                                  int arg3) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                list.setOnItemClickListener(new OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1,
                                            int position, long id) {
                        // The code comes from the adapter at the clicked position rather than from
                        // the country arrays, so the clicked row is looked up in the adapter's own
                        // data even while the list is filtered.
                        mCountryCode = countryAdapter.getCountryCode(position); // Set country code

                        // Save selection to preferences
                        SharedPreferences.Editor edit = SP.edit();
                        edit.putString("countrycode", mCountryCode);
                        // apply() writes asynchronously. The in-memory mCountryCode is already
                        // updated, so the label and later searches use the new value at once.
                        edit.apply();

                        if (mCountryCode.equals(""))
                            selected.setText("ALL");
                        else
                            selected.setText(mCountryCode);
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Hides the keyboard before dismissing, while the search field's window
                        // token is still valid.
                        imm.hideSoftInputFromWindow(search.getWindowToken(), 0);

                        // Close dialog
                        alert.dismiss();
                    }

                });

                Button cancel = (Button) v.findViewById(R.id.button2);
                cancel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                        alert.dismiss();

                    }
                });

                // Created after the listeners are attached but before show, so alert is set before
                // any handler can run.
                alert = new Dialog(getActivity());
                alert.setTitle(getResources().getString(R.string.choose));
                alert.setCancelable(true);
                alert.setContentView(v);
                alert.show();
            }
        });

        // Shared with SearchTask, which hides it on completion or cancel.
        progress = (ProgressBar) getActivity().findViewById(R.id.progress1);
        // Search field and click event
        search = (Button) getActivity().findViewById(R.id.seditText1);
        // Opens the search fragment with the current country code in its arguments, rather than
        // running a search on this screen.
        search.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentHomeSearch fhs = new FragmentHomeSearch();
                Bundle args = new Bundle();
                args.putString("countrycode", mCountryCode);
                ((ActivityMain) getActivity()).ChangeFragment(fhs, "search", args);
            }
        });

        // Navigational items
        companies = (ImageButton) getActivity().findViewById(R.id.companiesButton);
        imgCompanyLogo = (ImageButton) getActivity().findViewById(R.id.imgCompanyLogo);
        layoutCompanyData = (LinearLayout) getActivity().findViewById(R.id.layoutCompanyData);
        layoutButtonList = (LinearLayout) getActivity().findViewById(R.id.layoutButtonList);
        viewFormsButton = (Button) getActivity().findViewById(R.id.viewFormsButton);
        companyProfileButton = (Button) getActivity().findViewById(R.id.companyProfileButton);
        mRelativeHome = (RelativeLayout) getActivity().findViewById(R.id.rl_home);
        // Display an image that no results are found
        empty = getActivity().findViewById(R.id.emptyView);
        // The retry text lives inside the empty view, which ProgressTask shows when the company
        // fetch returns nothing usable.
        TextView retryText = (TextView) empty.findViewById(R.id.emptyText);

        categories = (ImageButton) getActivity().findViewById(R.id.categoriesButton);
        allforms = (ImageButton) getActivity().findViewById(R.id.allformsButton);

        mTxtCompany = (TextView) getActivity().findViewById(R.id.TextView02);
        mTxtForm = (TextView) getActivity().findViewById(R.id.TextView01);
        mTxtCategory = (TextView) getActivity().findViewById(R.id.TextView03);

        // Navigational buttons
        companies.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same method of changing fragments is used for the following

                ((ActivityMain) getActivity()).ChangeFragment(new FragmentCompanyForms(), "companyforms", null);
            }
        });

        // Starts a fresh ProgressTask. An AsyncTask runs once only, so Init creates a new one each
        // time.
        retryText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Retry loading company details
                Init();
            }
        });

        categories.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ((ActivityMain) getActivity()).ChangeFragment(new FragmentCategoryForms(), "categoryforms", null);
            }
        });

        allforms.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ((ActivityMain) getActivity()).ChangeFragment(new FragmentFormList(), "list", null);
            }
        });

        // runOnUiThread runs the Runnable at once here, because click listeners are already called
        // on the UI thread.
        companyProfileButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        redirectToCompanyDetails();
                    }
                });
            }
        });

        viewFormsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        redirectToFormList();
                    }
                });
            }
        });

        // Google analytics tracker
        ActivityMain.sendAnalyticsView("Home");
        ((ActivityMain) getActivity()).setActionTitle("Home");
        // Deeplinking to specific forms/company
        if (getArguments() != null) {
            // Deep links carry "openfunc" ("form" or anything else, which is treated as a company)
            // and "openid".
            OpenUrl(getArguments().getString("openfunc"), getArguments()
                    .getInt("openid"));
            // Clears the arguments so the same deep link is not opened again on the next onStart.
            setArguments(null);
        }
        // A customer id of 0, which is also the default, means no company is bound. In that case
        // the general navigation stays visible and clickable.
        if (PrefHelper.getInt(PrefHelper.KEY_CUSTOMER_ID, 0) != 0) {
            Init();
        } else {
            mRelativeHome.setVisibility(View.VISIBLE);
            layoutCompanyData.setVisibility(View.GONE);
            setClickEvent(true);
        }
    }

    /**
     * Passes the stored customer id and token as arguments set directly on the fragment, with null
     * given to ChangeFragment. redirectToFormList instead hands its bundle to ChangeFragment.
     */
    private void redirectToCompanyDetails() {
        FragmentCompanyDetail fcd = new FragmentCompanyDetail();
        Bundle args = new Bundle();
        args.putInt("cId", PrefHelper.getInt(PrefHelper.KEY_CUSTOMER_ID, 0));
        args.putString("token", PrefHelper.getString(PrefHelper.KEY_TOKEN, ""));
        fcd.setArguments(args);
        ((ActivityMain) getActivity()).ChangeFragment(fcd, "detail", null);
    }

    private void redirectToFormList() {
        FragmentFormList frag = new FragmentFormList();
        Bundle args = new Bundle();
        // "fromc" true together with "company" set to the customer id tells the form list which
        // company's forms to show.
        args.putInt("company", PrefHelper.getInt(PrefHelper.KEY_CUSTOMER_ID, 0));
        args.putBoolean("fromc", true);
        args.putString("token", PrefHelper.getString(PrefHelper.KEY_TOKEN, ""));
        ((ActivityMain) getActivity()).ChangeFragment(frag, "list", args);
    }

    /**
     * The work is posted to a Handler built on the calling thread, so it runs after onStart
     * returns, on that same thread. The API calls inside it run there too.
     */
    private void OpenUrl(final String url_function, final int url_formid) {
        final Utils ut = new Utils(getActivity());
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                // Get form info
                String[] formname = {"", ""};
                // Only "form" opens a form; every other value is handled as a company id.
                if (url_function.equals("form")) {
                    try {
                        // formname[0] is used as the form name and formname[1] as its version
                        // string. If parsing throws, both stay "", so the default version below
                        // applies.
                        formname = Utils.getFormName(url_formid, Utils
                                .apiCommunication("form_by_id", "id", "" + url_formid));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    double version;
                    // An empty version counts as 1.1. For example "1.0" gives 1.0 <= 1.1 and the
                    // form loads, while "1.2" shows the update warning.
                    if (!formname[1].equals(""))
                        version = Double.parseDouble(formname[1]);
                    else
                        version = 1.1;
                    // Update warning
                    if (version <= 1.1) {
                        // Load form when correct version
                        ut.LoadForm(url_formid, formname[0], "", (ActivityMain) getActivity());

                    } else {
                        // Show warning
                        ut.CreateDialog(getResources()
                                        .getString(R.string.warn),
                                getResources()
                                        .getString(R.string.update));
                    }
                } else {
                    // Deeplink to companies
                    String json = Utils
                            .apiCommunication("company_detail", "id", ""
                                    + url_formid);
                    // If the reply is not valid JSON, obj stays null and the deep link is dropped
                    // without a message.
                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(json);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    if (obj != null) {
                        String resp = "";
                        try {
                            // getString throws when "error" is absent, which leaves resp as "" and
                            // is treated as success. For example a reply with no "error" key opens
                            // the company detail.
                            resp = obj.getString("error");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Same method used when changing fragment
                        if (resp.equals("")) {
                            Bundle args = new Bundle();
                            // Only "cId" is passed here, with no token, unlike
                            // redirectToCompanyDetails.
                            args.putInt("cId", url_formid);
                            ((ActivityMain) getActivity())
                                    .ChangeFragment(
                                            new FragmentCompanyDetail(),
                                            "detail", args);
                        } else {
                            // Show error message
                            ut.CreateDialog("Error", resp);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Portrait is requested again on resume, as well as in onCreate, so it is reapplied
        // whenever the fragment returns to the foreground.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Hides both the progress bar and the loading text, as ProgressTask's own handlers do.
     */
    private void PostExecute(ProgressBar mProg, TextView loading) {
        mProg.setVisibility(View.GONE); // Hide progress bar
        loading.setVisibility(View.GONE);
    }

    /**
     * true only turns clicking back on and leaves visibility and alpha as they are. false disables
     * clicks and hides the navigation; the country button, search button and country label become
     * INVISIBLE and keep their layout space, while the rest become GONE.
     */
    private void setClickEvent(boolean isClickable) {
        companies.setClickable(isClickable);
        allforms.setClickable(isClickable);
        categories.setClickable(isClickable);
        countryButton.setClickable(isClickable);
        search.setClickable(isClickable);
        if (!isClickable) {
            layoutButtonList.setVisibility(View.GONE);
            companies.setVisibility(View.GONE);
            allforms.setVisibility(View.GONE);
            categories.setVisibility(View.GONE);
            mTxtCompany.setVisibility(View.GONE);
            mTxtForm.setVisibility(View.GONE);
            mTxtCategory.setVisibility(View.GONE);
            countryButton.setVisibility(View.INVISIBLE);
            search.setVisibility(View.INVISIBLE);
            selected.setVisibility(View.INVISIBLE);
            // The dimming alpha is set on views that were just hidden, so it only shows if
            // something later makes them visible again.
            companies.setAlpha((float) 0.4);
            mTxtCompany.setAlpha((float) 0.4);
            allforms.setAlpha((float) 0.4);
            mTxtForm.setAlpha((float) 0.4);
            categories.setAlpha((float) 0.4);
            mTxtCategory.setAlpha((float) 0.4);
        }
    }

    /**
     * Must run on the UI thread: constructing ProgressTask looks up views through getActivity(),
     * and execute() must be called from the main thread.
     */
    public void Init() {
        progTask = new ProgressTask();
        progTask.execute("");
    }

    /**
     * --- Sub Classes ---
     */

    /**
     * Class to search for companies/forms
     *
     */
    private class SearchTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Hides the shared progress bar when the task is cancelled, since onPostExecute will not
         * run.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            cancel(true);
            progress.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... params) {

            // Sends a "search" call with the search button's text as the name and the current
            // country code.
            return Utils.apiCommunication("search", "name",
                    "country_code", "", search.getText().toString(),
                    mCountryCode, "");
        }

        /**
         * Replaces the content frame with a search fragment carrying the raw result and query
         * text. commitAllowingStateLoss lets the commit go through even after the activity saved
         * its state, at the cost of that change possibly being lost.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (getActivity() == null)
                cancel(true);
            FragmentTransaction ft = getActivity()
                    .getSupportFragmentManager().beginTransaction();
            FragmentHomeSearch fhs = new FragmentHomeSearch();
            // Set result and search to display as headers and result listview
            Bundle args = new Bundle();
            args.putString("result", result);
            args.putString("search", search.getText().toString());
            fhs.setArguments(args);
            fhs.setHasOptionsMenu(true);
            ft.replace(R.id.content_frame, fhs, "search");
            ft.commitAllowingStateLoss();

            ((ActivityMain) getActivity()).setActionTitle("Search");
            progress.setVisibility(View.GONE);
        }
    }

    public class ProgressTask extends AsyncTask<String, String, String> {
        /**
         * These lookups run when the task is constructed in Init, so the fragment must still be
         * attached to an activity at that point.
         */
        ProgressBar mProg = (ProgressBar) getActivity().findViewById(
                R.id.progress1);
        TextView loading = (TextView) getActivity().findViewById(
                R.id.loadingText);

        @Override
        protected void onPreExecute() {
            // Clears any earlier empty view before the retry and shows the loading indicators.
            empty.setVisibility(View.GONE);
            mProg.setVisibility(View.VISIBLE);
            loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String json;
            // When offline it returns "" without calling the API, which onPostExecute treats as an
            // empty reply.
            if (Utils.isConnectingToInternet()) {
                // Make call to API
                json = Utils.apiCommunication("company_detail", "id",
                        PrefHelper.getInt(PrefHelper.KEY_CUSTOMER_ID, 0) + "", "token", PrefHelper.getString(PrefHelper.KEY_TOKEN, ""));
            } else {
                json = "";
            }
            return json;
        }

        /**
         * Hides the loading indicators, since onPostExecute is skipped after a cancel.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            cancel(true);
            mProg.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(String result) {
            mProg.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
            // An empty reply, from being offline or from an empty API response, falls through to
            // the empty view with its retry link.
            if (!result.equalsIgnoreCase("")) {
                mRelativeHome.setVisibility(View.VISIBLE);
                JSONObject objCompanyDetails = null;
                try {
                    objCompanyDetails = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A reply that is not JSON shows the empty view, as an empty one does.
                if (objCompanyDetails == null) {
                    empty.setVisibility(View.VISIBLE);
                    mRelativeHome.setVisibility(View.GONE);
                    return;
                }
                Gson gson = new Gson();
                // Get the current company and set up page
                company = gson.fromJson(objCompanyDetails.toString(), Company.class);
                String dir = ActivityMain.cameraEnviroment;
                Utils utils = new Utils(getActivity());
                // getDimension returns pixels for the current screen, and the cast drops any
                // fraction.
                companyLogoHeight = (int) getResources().getDimension(R.dimen.copmanylogoheight);
                companyLogoWidth = (int) getResources().getDimension(R.dimen.copmanylogowidth);
                // Saves the logo under the company name plus ".png" in the camera directory, then
                // decodes it downsampled to the logo size to limit memory use.
                String company_img_thumbnail = utils.downloadThumbnail(dir,
                        company.getCompany_img(), company.getCompany_name() + ".png");
                Bitmap myBitmap = utils.decodeSampledBitmapFromFile(company_img_thumbnail, companyLogoWidth, companyLogoHeight);

                // A null bitmap, for example when the download or decode failed, is replaced by
                // the placeholder drawable at the same size.
                if (myBitmap == null) {
                    // Set placeholder
                    myBitmap = utils.decodeSampledBitmapFromResource(
                            getResources(), R.drawable.placeholder,
                            companyLogoWidth, companyLogoHeight);
                }
                imgCompanyLogo.setBackgroundColor(Color.WHITE);
                imgCompanyLogo.setImageBitmap(myBitmap);
                imgCompanyLogo.setVisibility(View.VISIBLE);
                layoutCompanyData.setVisibility(View.VISIBLE);
                // With a company shown, the general navigation is hidden, leaving the company's
                // own profile and forms buttons.
                setClickEvent(false);
            } else {
                // Show empty view when no result was returned
                empty.setVisibility(View.VISIBLE);
                mRelativeHome.setVisibility(View.GONE);
            }
        }
    }
}
