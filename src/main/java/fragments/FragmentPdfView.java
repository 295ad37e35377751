/*
 * Displays a filled-in form as a series of page images and lets the user share, email or upload
 * the matching PDF. onStart copies every fragment argument into fields, some of them static. Only
 * on the first start does it parse the page list, show the first page and wire the navigation and
 * floating action buttons. sendPDFEmail either opens an email chooser or runs Sendtask, which
 * calls sendPDF off the main thread and routes on the returned status string. Both paths then
 * schedule sendStatistics. drawBitmap reads mPath and mPos, so callers set both before calling it.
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
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import main.ActivityMain;
import main.DBHandler;
import main.PrefHelper;
import main.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPdfView extends Fragment{
	
	public String mPath;
	Bitmap bitmap;
	/**
	 * Static, so the value is shared by every instance and replaced by whichever instance last ran
	 * onStart; the same holds for path, formId and pathes.
	 */
	public static String mTitle = "";
	public static String path;
	public static int formId = 0;
	/**
	 * JSON array text holding one image file path per page, in display order.
	 */
	public static String pathes = "";
	TextView page;
	Button next,prev,send;
	JSONArray form_pngs;
	TextView title;
	/**
	 * Set once setup has run, so a later onStart keeps the current page and does not re-attach
	 * listeners.
	 */
	Boolean init = false;
	public JSONArray arr;
	LinearLayout renameLL;
    String mSubject = "";
    String mURL;
    String has_workflow = "";
    String mEmail = "";
    String form_title;
    String order = "";
    String account = "";
    String rowId   = "";
    String mJson;
    public Boolean fromFinish = false;
    public Boolean fromWorkflow = false;
	/**
	 * mLength is the page count and mPos the zero-based index of the page on screen.
	 */
	int mLength,mPos=0;
	/**
	 * Zero selects the email chooser in sendPDFEmail; any other value uploads through Sendtask.
	 */
	public int mDistrib;
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_pdfview, container, false);
        return rootView;
    }
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
	public void onStart() {
		super.onStart();
        // Arguments are read again on every start, even when init is already set.
        pathes = getArguments().getString("pathes");
        mEmail = getArguments().getString("form_target_email");
        mURL   = getArguments().getString("form_target_url");
        mTitle = getArguments().getString("title");
        mDistrib   = getArguments().getInt("distribution_option");
        fromFinish = getArguments().getBoolean("fin");
        fromWorkflow = getArguments().getBoolean("fworkflow");
        path = getArguments().getString("pdf");
        order = getArguments().getString("order");
        formId = getArguments().getInt("id");
        account = getArguments().getString("account");
        rowId = getArguments().getString("row_id");
        has_workflow = getArguments().getString("has_workflow");
        
		if(!init)
		{
			arr = null;
			try {
				arr = new JSONArray(pathes);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			prev = (Button)getActivity().findViewById(R.id.button1);
			next = (Button)getActivity().findViewById(R.id.button2);
			page = (TextView)getActivity().findViewById(R.id.pageTextview);
			renameLL = ((LinearLayout) getActivity().findViewById(R.id.rename_dialog));
			FloatingActionButton fab = ((FloatingActionButton)getActivity().findViewById(R.id.fab));
			FloatingActionButton fab2 = ((FloatingActionButton)getActivity().findViewById(R.id.fab2));
			((ActivityMain)getActivity()).setActionTitle(mTitle);
			RelativeLayout bottom = (RelativeLayout)getActivity().findViewById(R.id.bottommenu_layout);
			mLength = arr.length();
			// With a single page the next and previous controls are hidden.
			if(mLength==1)
			{
				bottom.setVisibility(View.GONE);
			}
			
			try {
				// The first page is shown first, which matches the initial mPos of 0.
				mPath = arr.get(0).toString();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			if(!init)
			{
				drawBitmap();
			}
			next.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Advances only when a later page exists: with 3 pages and mPos at 2, nothing
					// changes and nothing is redrawn.
					if(mLength>1 && mPos<mLength)
					{
						if(mPos!=mLength-1)
						{
						mPos = mPos + 1;
						
							try {
								mPath = arr.get(mPos).toString();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							drawBitmap();
						}
					}
					
				}
			});
			prev.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Steps back unless already on the first page; the redraw below runs either
					// way, so on page 0 the same image is decoded again.
					if(mLength>1 && mPos<mLength)
					{
						if(mPos!=0)
						{
							mPos = mPos -1;
						}
					}
						
					try {
						mPath = arr.get(mPos).toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					drawBitmap();
					
				}
			});
			
			init = true;	
			// A four-part title keeps its name in the second part, otherwise in the first:
			// "Shop_Intake-2023_x_y" gives "PDF View: Intake" and the subject "Shop - Intake -
			// Signtech".
			String[] temp = mTitle.split("_");
		
			
			if(temp.length==4)
			{
				ActivityMain.sendAnalyticsView("PDF View: "+temp[1].split("-")[0]);
			}
			else
			{
				ActivityMain.sendAnalyticsView("PDF View: "+temp[0].split("-")[0]);
			}
			
			try
			{
				if(temp.length==4)
			{
				// The regex strips runs of two or more digits or hyphens, so "Intake-2023" becomes
				// "Intake".
				mSubject = temp[0] + " - "+ temp[1].replaceAll("[-0-9]{2,100}","") + " - Signtech";
			}
			else
			{
				// A title with no underscore has no temp[1]; the exception is caught and mSubject
				// stays empty.
				mSubject = temp[1].replaceAll("[-0-9]{2,100}","") + " - Signtech";
			}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			// The rename dialog is hidden only when the stored preference is exactly "false".
			if(PrefHelper.getString("do_not_show_again", "").equals("false")) {
				renameLL.setVisibility(View.GONE);
	    	}
		
			// Workflow forms get the decline button, and only when opened from a workflow; other
			// forms get the rename button.
			if(has_workflow.equals("Yes"))
			{
				if(fromWorkflow)
				{
					fab2.setVisibility(View.VISIBLE);
					fab2.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							((ActivityMain)getActivity()).showDeclineDialog(Integer.parseInt(rowId));
							
						}
					});
				}
			}
			else
			{
				fab.setVisibility(View.VISIBLE);
				fab.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						((ActivityMain)getActivity()).showRenameDialog();
						
					}
				});
			}
		}
	}
    
    
	@Override
	public void onStop() {
		super.onStop();
		
	}
	
	
public void sharePDF()
{

	Intent sharingIntent = new Intent(Intent.ACTION_SEND);		
	sharingIntent.setType("application/pdf");
	sharingIntent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
    sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+ path));
    startActivity(Intent.createChooser(sharingIntent,getResources().getString(R.string.share_title)));
	
}
public void sendPDFEmail()
{
	
		
		
		// The email is addressed only to the form's target address from the arguments.
		if(mDistrib == 0)
		{
			 Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			 emailIntent.setType("application/pdf");
		     emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mEmail}); 
		     emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mSubject);
		     emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
		     Uri pdfUri = Uri.parse("file://" + path);
		     Log.v(getClass().getSimpleName(), "sPhotoUri="+pdfUri);
		     emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, pdfUri);
		     startActivity(Intent.createChooser(emailIntent,getResources().getString(R.string.email_title)));
			
			
		}
	
		else
		{
			// The upload runs in the background; its outcome is handled in Sendtask.onPostExecute.
			Sendtask st = new Sendtask();
			st.execute("");
		}
		
		// Statistics are posted back to the main thread from a helper thread
		final Handler mHandler = new Handler();
		// The helper thread only posts back, so sendStatistics runs on the thread that created
		// mHandler, after the chooser or upload has started.
		Runnable mRunnable = new Runnable() {
		    public void run() {
		    	mHandler.post(new Runnable(){
		            @Override
		            public void run() {
		            	sendStatistics();
		            }
		        });
		    }
		};

		new Thread(mRunnable).start();
		
}
	
	/**
	 * Sends one usage record to the statistics endpoint. The form id comes from the PDF file name:
	 * ".../Shop_Intake-42_x_y.pdf" splits into four parts, so "Intake-42" is picked and its last
	 * hyphen part "42" is used. This local formId hides the static field.
	 */
	private void sendStatistics()
	{
		DBHandler handler = new DBHandler(getActivity());
		String[] temp = getArguments().getString("pdf").split("/");
		temp = temp[temp.length-1].split("_");
		if(temp.length==4)
		{
			temp = temp[1].split("-");
		}
		else
		{
			temp = temp[0].split("-");
		}
		String formId = temp[temp.length-1];
	
		JSONObject sendObject = null;
		Cursor c = handler.selectFrequentField();
		if(c!=null)
		{
			if(c.getCount()>0)
			{
				// Every row replaces sendObject, so only the last row read is sent.
				while(!c.isAfterLast())
				{
					
					sendObject = new JSONObject();
					try {
						sendObject.put("first_name", c.getString(c.getColumnIndex("firstname")));
						sendObject.put("last_name", c.getString(c.getColumnIndex("lastname")));
						sendObject.put("gender", c.getInt(c.getColumnIndex("gender")));
						sendObject.put("address", c.getString(c.getColumnIndex("address")));
						sendObject.put("phone", c.getString(c.getColumnIndex("phone")));
						sendObject.put("email", c.getString(c.getColumnIndex("email")));
						String birth = c.getString(c.getColumnIndex("birth_date"));
						// Dates move from dd-MM-yyyy to yyyy-MM-dd: "05-03-1990" becomes
						// "1990-03-05". An empty date becomes "1900-01-01". A parse failure is
						// caught, leaving birthdate, form_id, timestamp and os out of the record.
						if(!birth.equals(""))
						{
							SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy",Locale.getDefault());
				            Date date = df.parse(birth);
				            SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
				            birth = df1.format(date.getTime());
						}
						else
						{
							birth = "1900-01-01";
						}
						sendObject.put("birthdate", birth);
						sendObject.put("form_id", formId);
						sendObject.put("timestamp", System.currentTimeMillis());
						sendObject.put("os", "Android "+Build.VERSION.RELEASE);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
			      	c.moveToNext();
				}
			}
			c.close();
			
		}
		
		// Stays null when there is no cursor or it has no rows, and then nothing is sent.
		if(sendObject!=null)
		{
			
			Utils.apiCommunication("statistics", "data", sendObject.toString());
		
		}
		
	}
	
	
/**
 * Posts the form as a multipart request to the target URL. It returns the HTTP status code as a
 * string, or "0" when no response was received, which Sendtask reports as a connection problem.
 */
private String sendPDF()
{

	
	String strResult = "0";
	
	try{
		
		
		mJson = getArguments().getString("values");
		form_title = mTitle;
		// The values argument is a JSON array of objects, each expected to carry a numeric "id".
		JSONArray jsonArr = new JSONArray(mJson);
		JSONArray sortedJsonArray = new JSONArray();

        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
        for (int i = 0; i < jsonArr.length(); i++) {
            jsonValues.add(jsonArr.getJSONObject(i));
        }
        // Sort form values by their numeric id
        Collections.sort( jsonValues, new Comparator<JSONObject>() {
        	private static final String KEY_ID = "id";
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int valA = 0;
                int valB = 0;

                try {
                    valA = a.getInt(KEY_ID);
                    valB = b.getInt(KEY_ID);
                }
                catch (JSONException e) {
                }

                return (valA == valB) ? 0 : (valA > valB) ? 1 : -1;
            }
        });

        for (int i = 0; i < jsonArr.length(); i++) {
            sortedJsonArray.put(jsonValues.get(i));
        }
        
     
        // Built by string concatenation. Only the title is quoted, so the request looks like
        // {"form_id":7,"form_title" : "...","form_values":[...]}.
        String params = "{\"form_id\":"+formId+",\"form_title\" : "+JSONObject.quote(form_title)+",\"form_values\":"+sortedJsonArray.toString()+"}";
        
		// The \/ that org.json writes for a slash becomes /; other escapes stay.
		String jsonRequest=params.toString().replace("\\/", "/");
		
		Log.i("TAG", "----------------------");
		Log.i("TAG", "URL:" + mURL);
		Log.i("TAG", "json: "+  jsonRequest);
		Log.i("TAG", "----------------------");
		
		File file = new File(path);
		URI uri = null;
		try {
			uri = new URI(mURL);
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
			// An unparsable target URL gives up before any request is made and returns "0".
			return strResult;
		}
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(uri);
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		
		ContentBody body;
	
		body = new FileBody(file);
		
		// The function part defaults to "post" when no workflow type is stored.
		String function = PrefHelper.getString("workflow_type", "post");
		
		entity.addPart("function", new StringBody(function));
		entity.addPart("json", new StringBody(jsonRequest));
		
				
		entity.addPart("file", body);
		
		// For forms flagged as workflow under their id key, each page image is added as png_0,
		// png_1 and so on, along with row_id when that argument exists and the order and account
		// values.
		if(PrefHelper.getString(getArguments().getInt("id")+"_workflow","No").equals("Yes"))
		{
			try {
				form_pngs = new JSONArray(pathes);
				int size = form_pngs.length();
				for(int i=0;i<size;i++)
				{
					File png_file = new File(form_pngs.get(i).toString());
					entity.addPart("png_"+i, new FileBody(png_file));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(getArguments().getString("row_id")!=null)
			{
				entity.addPart("row_id", new StringBody(rowId));
			}
			entity.addPart("order", new StringBody(order));
			entity.addPart("account", new StringBody(account));
		}
		
		// A stored token is sent when present; otherwise a version part is sent instead.
		if(!PrefHelper.getString(PrefHelper.KEY_TOKEN, "").equals(""))
		{
			entity.addPart("token", new StringBody(PrefHelper.getString(PrefHelper.KEY_TOKEN, "")));
		}
		else
		{
			entity.addPart("version", new StringBody("1.1"));
		}



		Log.i("TAG", "Entity:" + entity.toString());
		
		httppost.setEntity(entity);
		
		
		
		HttpResponse response = httpclient.execute(httppost);
		
		Log.i("TAG", "Response:" + response.toString());
		Log.i("TAG", "Response:" + response.getStatusLine().toString());
		
		// For example "201"; onPostExecute checks only the first two characters.
		strResult = String.valueOf(response.getStatusLine().getStatusCode());
		
	} catch (ClientProtocolException e) {
		e.printStackTrace();
	}
	 catch (IOException e) {
		 e.printStackTrace();
	}
	catch (JSONException e) {
		e.printStackTrace();
	}
	
	
	
	return strResult;	
}

	/**
	 * Decodes the full image file on the calling thread each time. The label is one-based: mPos 1
	 * of 3 shows "2/3".
	 */
	public void drawBitmap(){
		
		bitmap =  BitmapFactory.decodeFile(mPath);
		
		ImageViewTouch iv  = (ImageViewTouch) getActivity().findViewById(R.id.imageView1);
		  
		iv.setImageBitmap(bitmap);
		page.setText((mPos+1)+"/"+mLength);
		
	}
	
	@Override
	public void onDestroy() {
		

        super.onDestroy();
        
		
	}

public class Sendtask extends AsyncTask<String, String, String>
{
	/**
	 * Looked up when the task is constructed, so the fragment must be attached to its activity at
	 * that point.
	 */
	ProgressBar mProg = (ProgressBar)getActivity().findViewById(R.id.progress3);
 
	  protected void onPreExecute() {
		 
		  mProg.setVisibility(View.VISIBLE);
      }   
    @Override
    protected String doInBackground(String... params) {
  	  
      return sendPDF();
    }
    

  
     @Override
    protected void onPostExecute(String result) {

         // Skips all UI updates if the fragment has been detached while the upload ran.
         if (!isAdded())
             return;
         Log.i("TAG", "Result:" + result);
    
       if(!result.equals("0"))
         {
         
        		 // Any status code starting with "20" (200, 201, 204) opens the finish screen;
        		 // other codes show an error toast.
        		 if(result.substring(0,2).equals("20"))
         		{
         			FragmentFinish frag = new FragmentFinish();
         			mProg.setVisibility(View.GONE);
                     ((ActivityMain)getActivity()).ChangeFragment(frag,"finish",null);
        		 }
       
        		else
        		{
        			Toast.makeText(getActivity(), "There is some issue, Try Again", Toast.LENGTH_LONG).show();
        			mProg.setVisibility(View.GONE);
        		}
         }
         else
         {
        	 Toast.makeText(getActivity(), "No internet connection, please check", Toast.LENGTH_LONG).show();
        	 mProg.setVisibility(View.GONE);
         }
        
      
  
    }
}
}
