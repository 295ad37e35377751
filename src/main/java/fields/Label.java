/*
 * A compound view that inflates search_label into itself and exposes its text view and image
 * button through small setters. Every constructor runs Init, so the setters can be called right
 * after construction.
 */
package fields;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ebeeze.PRObeta2.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class Label extends LinearLayout {
    TextView mTitleText;
    ImageButton mButton;
    Context mContext;

    public Label(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        Init();
    }

    public Label(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        Init();
    }

    public Label(Context context) {
        super(context);
        mContext = context;
        Init();
    }

    public void Init() {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.search_label, this);
        setDrawingCacheEnabled(false);

        mTitleText = (TextView) findViewById(R.id.labeltextView);
        mButton = (ImageButton) findViewById(R.id.labelimageButton);

    }

    /**
     * Affects only the image button, not the label text.
     */
    public void setClickAble(Boolean clickable) {
        mButton.setEnabled(clickable);
    }

    /**
     * Replaces any listener set earlier on the button.
     */
    public void setButtonOnClickListener(View.OnClickListener listener) {
        mButton.setOnClickListener(listener);
    }

    public void setLabelText(String text) {
        mTitleText.setText(text);
    }

}
