/*
 * Shows a terms block from an inflated layout: a title, an HTML body in a web view, and a
 * description and footer that are hidden when null.
 */
package fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebeeze.PRObeta2.R;

public class TermView extends RelativeLayout {

    /**
     * Inflates nothing, so the view stays empty until Init is called with its texts.
     */
    public TermView(Context context) {
        super(context);

    }

    public TermView(Context context, String title, String description,
                    String body, String footer) {
        super(context);

        Init(title, description, body, footer);

    }

    public void Init(String title, String description, String body,
                     String footer) {

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the xml layout file for our custom view.
        inflater.inflate(R.layout.view_term, this);
        this.setDrawingCacheEnabled(false);

        // Get references to our sub-views from our xml layout file.
        TextView titleText = (TextView) findViewById(R.id.termTitle);
        TextView descText = (TextView) findViewById(R.id.term_Desc);
        WebView bodyView = (WebView) findViewById(R.id.termBoody);
        TextView footerText = (TextView) findViewById(R.id.termFooter);

        titleText.setText(title);
        // The body is loaded as a UTF-8 HTML string with no base URL, so relative links in it have
        // nothing to resolve against.
        bodyView.loadDataWithBaseURL(null, body, "text/html", "utf-8", null);

        // Only null hides the description or footer, using GONE so it takes no space; an empty
        // string still leaves an empty, visible view.
        if (description == null) {
            descText.setVisibility(View.GONE);
        } else {
            descText.setText(description);
        }

        if (footer == null) {
            footerText.setVisibility(View.GONE);
        } else {
            footerText.setText(footer);
        }

    }
}
