package fields;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Locale;

/**
 * DateView's date dialog. Starts on the set_day, set_month (0-based) and set_year arguments and
 * answers through the handler with the picked set_day, set_month, set_year and the text set_date
 * (dd-MM-yyyy).
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private Handler mHandler;

    public DatePickerFragment() {
    }

    public DatePickerFragment(Handler handler) {
        mHandler = handler;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new DatePickerDialog(getActivity(), this, args.getInt("set_year"), args.getInt("set_month"), args.getInt("set_day"));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Bundle b = new Bundle();
        b.putInt("set_day", day);
        b.putInt("set_month", month);
        b.putInt("set_year", year);
        b.putString("set_date", String.format(Locale.US, "%02d-%02d-%04d", day, month + 1, year));
        Message msg = mHandler.obtainMessage();
        msg.setData(b);
        mHandler.sendMessage(msg);
    }
}
