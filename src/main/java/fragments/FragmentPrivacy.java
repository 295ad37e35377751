/*
 * Fetches the privacy policy HTML from the API on a background task and shows it in a WebView.
 * When the device is offline it shows an empty view whose text retries on tap. onStart looks up
 * the views and starts a BuildTask only when online, and onDestroy cancels the most recently
 * started task.
 */
package fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ebeeze.PRObeta2.R;

import main.ActivityMain;
import main.Utils;

public class FragmentPrivacy extends Fragment {
	WebView webView;
	ProgressBar progress;
	TextView loading;
	BuildTask bt;
	View empty;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_terms, container, false);
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		progress = (ProgressBar)getActivity().findViewById(R.id.progressBar1);
		loading = (TextView)getActivity().findViewById(R.id.loadingText);
		webView = (WebView) getActivity().findViewById(R.id.termBoody);
		final Utils ut = new Utils(getActivity());
		empty = getActivity().findViewById(R.id.emptyView);
		TextView retryText = (TextView) empty.findViewById(R.id.emptyText);
		retryText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap while still offline does nothing, and the empty view stays visible.
				if(ut.isOnline())
				{
					getActivity().findViewById(R.id.emptyView).setVisibility(View.GONE);
					bt = new BuildTask();
					bt.execute("");
				}
			}
		});
		if(ut.isOnline())
		{
			getActivity().findViewById(R.id.emptyView).setVisibility(View.GONE);
			bt = new BuildTask();
			bt.execute("");
		}
		else
		{
			getActivity().findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
		}
		
		ActivityMain.sendAnalyticsView("Privacy");
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	
	private class BuildTask extends AsyncTask<String, String,String> {
		  @Override protected void onPreExecute() {
		   super.onPreExecute();
		   progress.setVisibility(View.VISIBLE);
		   loading.setVisibility(View.VISIBLE);
		  }

		 @Override protected String doInBackground(String... params) {
			
		   
		   // Calls the privacy_policy endpoint with empty parameters; the response text is treated
		   // as HTML.
		   return Utils.apiCommunication("privacy_policy", "", "");
		  }

		 @Override protected void onPostExecute(String result) {
		   super.onPostExecute(result);
		 
		   // With a null base URL the page has no origin to resolve relative links or resources
		   // against.
		   webView.loadDataWithBaseURL(null,result, "text/html", "utf-8", null);
		  
		   webView.setVisibility(View.VISIBLE);
		   progress.setVisibility(View.GONE);
		   loading.setVisibility(View.GONE);
		   
		  }

		 }
	
	@Override
	public void onDestroy() {
		
		 super.onDestroy();
		 // Only the last task started is held, so an earlier retry task is not cancelled.
		 if(bt != null)
			 bt.cancel(true);
	}
	
	
	
}
