/*
 * Holds one title TextView so a row's view lookup happens once.
 */
package adapters;

import android.widget.TextView;

class ViewHolder {

    TextView titleText;

}
