/*
 * Shows the finish screen, where a button sends the main activity back to its first drawer item.
 * It also has three actions for a caller to trigger. sendJSON posts the "values" argument as a
 * form-encoded "json" field to postPath and shows the HTML response in a toast. sendPDF uploads
 * the file at mPath as a multipart "file" part to the same endpoint. viewPDF replaces the content
 * frame with a FragmentPdfView built from this fragment's arguments. Both network calls block the
 * calling thread, and their exceptions are printed rather than passed on.
 */
package fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.ebeeze.PRObeta2.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import main.ActivityMain;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class FragmentFinish extends Fragment{
	
	String mPath = "";
	String mJson = "";
	Button mViewButton;
	/**
	 * Passed to the PDF view as "distribution_option"; it starts at 2 and nothing in this file
	 * changes it.
	 */
	int mDistribution = 2;
	final String postPath = "https://test.app.example/communication/api/1.1";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_finish, container,false);
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		
		// The button is looked up in the activity's view hierarchy, so the finish layout must be
		// attached by onStart. Each start installs a fresh click listener.
		mViewButton = (Button)getActivity().findViewById(R.id.viewButton);
	
		mViewButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
							
				ActivityMain main = (ActivityMain) getActivity();
				main.selectItem(0);

			}
		});
		
		ActivityMain.sendAnalyticsView("Finish");

	}
	@Override 
	public void onStop()
	{
		super.onStop();
		
	}
	

	public void sendJSON()
	{  
		try
		{				
			// Arguments must carry a "values" string; it is sent unchanged as the only form field.
			mJson = getArguments().getString("values");

		    HttpClient httpclient = new DefaultHttpClient();
		    HttpPost httppost = new HttpPost(postPath);
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		    nameValuePairs.add(new BasicNameValuePair("json", mJson));
		    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    HttpResponse response = httpclient.execute(httppost);
		    // The whole body is read as text whatever the status code, so an error page is shown
		    // in the toast the same way as a success reply.
		    String responseBody = EntityUtils.toString(response.getEntity());
		 
		    Toast.makeText(getActivity(), Html.fromHtml(responseBody), Toast.LENGTH_LONG).show();
	       
	  }
	  catch (UnsupportedEncodingException e) 
	  {
	       e.printStackTrace();
	  }
	  catch (ClientProtocolException e) 
	  {
	       e.printStackTrace();
	  } 
	  catch (IOException e) 
	  {
	       e.printStackTrace();
	  }
	}


    public void sendPDF()
    {
		MultipartEntity multipartEntity;
		ContentBody cbFile;
		try 
		{

	    	File f = new File(mPath);
	    	
	    	// A URISyntaxException is only printed, and execution continues with uri left null.
	    	URI uri = null;
			try {
				uri = new URI(postPath);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		    HttpClient httpclient = new DefaultHttpClient();
		    HttpPost httppost = new HttpPost(uri);

			multipartEntity = new MultipartEntity();
			
		    cbFile = new FileBody(f);
		    multipartEntity.addPart("file", cbFile);
		    httppost.setEntity(multipartEntity);
	
		    // The response is neither read nor checked; only transport and protocol exceptions are
		    // reported, and only by printing them.
		    httpclient.execute(httppost);
				
		
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
    }

	public void viewPDF(){
		// The Handler binds to the calling thread's Looper, so the fragment swap runs later as a
		// message on that thread. The caller therefore needs a thread with a Looper.
		android.os.Handler mHandler = new android.os.Handler();
		
		mHandler.post(new Runnable() {
			
			@Override
			public void run()
			{
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				FragmentPdfView pf = new FragmentPdfView();
				Bundle args = new Bundle();
				// Forwards "pathes", "title" and "id" from this fragment's arguments. "fin" is set
				// true so the PDF view can tell it was opened from here.
				args.putString("pathes", getArguments().getString("pathes"));
				args.putString("title", getArguments().getString("title"));
				args.putInt("id", getArguments().getInt("id"));
				args.putInt("distribution_option", mDistribution);
				args.putBoolean("fin", true);
				pf.setArguments(args);
				pf.setHasOptionsMenu(true);
				ft.replace(R.id.content_frame, pf,"pdfview");
				// Unlike commit, this does not throw once the activity state is saved, but the
				// replacement can be lost if that state is later restored.
				ft.commitAllowingStateLoss();
			}
		});	

	}
	
}
