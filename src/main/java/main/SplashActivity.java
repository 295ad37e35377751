/*
 * Shows the app version, then after two seconds routes the user: a view intent whose URI holds a
 * function and a numeric form id opens the main screen with both as extras, otherwise login when
 * no token is saved, or the main screen. Each route finishes the splash.
 */
package main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.ebeeze.PRObeta2.R;

public class SplashActivity extends Activity {

    private TextView mTxtVersion;
    /**
     * Stays -1 unless a form id was parsed from the URI, and -1 selects the token-based routing.
     */
    private int url_formid = -1;
    private String url_function = "";
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_splash);

        mTxtVersion = findViewById(R.id.tv_txtVersion);
        mTxtVersion.setText("Version "+ Utils.getAppVersion());

        // Runs on the main thread after 2000 ms, and onDestroy removes it so no activity starts
        // after the splash is gone.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                    //get the uri and split components by ://
                    Uri uri=getIntent().getData();
                    String[] parts = uri != null ? uri.toString().split("://") : new String[0];
                    String[] segments = parts.length > 1 ? parts[1].split("/") : new String[0];
                    if (segments.length > 1) {
                        try {
                            // Parsing before setting the function means a non-numeric id leaves
                            // both fields at their defaults.
                            url_formid=Integer.parseInt(segments[1]);
                            url_function=segments[0];
                        } catch (NumberFormatException e) {
                            // malformed form id: fall back to the normal start
                        }
                    }
                }

                if (url_formid !=-1) {
                    Intent mIntent = new Intent(SplashActivity.this, ActivityMain.class);
                    mIntent.putExtra("openid",url_formid);
                    mIntent.putExtra("openfunc",url_function);
                    startActivity(mIntent);
                    finish();
                } else {
                    // A missing token key also yields "", so it counts as logged out.
                    if (PrefHelper.getString(PrefHelper.KEY_TOKEN, "").equalsIgnoreCase("")) {
                        Intent mIntent = new Intent(SplashActivity.this, LoginActivity.class);
                        startActivity(mIntent);
                        finish();
                    } else {
                        Intent mIntent = new Intent(SplashActivity.this, ActivityMain.class);
                        // Here the extras carry -1 and an empty function.
                        mIntent.putExtra("openid",url_formid);
                        mIntent.putExtra("openfunc",url_function);
                        startActivity(mIntent);
                        finish();
                    }
                }
            }
        }, 2000 );
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
