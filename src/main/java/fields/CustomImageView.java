/*
 * ImageView that adds only the constructor used to inflate it from XML attributes.
 */
package fields;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomImageView extends ImageView {

    public CustomImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
