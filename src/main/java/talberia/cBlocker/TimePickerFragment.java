package talberia.cBlocker;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;

public class TimePickerFragment extends DialogFragment implements
		TimePickerDialog.OnTimeSetListener {

	Plugin plugin;
	String callbackId;

	int hour;
	int minute;

	/**
	 * The system makes a fragment again with this constructor when it restores the process. The
	 * plugin and its callback are gone then, so the time set is not sent.
	 */
	public TimePickerFragment() {
	}

	public TimePickerFragment(Plugin plugin, String callbackId, int hour,
			int minute) {
		this.plugin = plugin;
		this.callbackId = callbackId;
		this.hour = hour;
		this.minute = minute;
		// Kept, not made again, when the activity is recreated on rotation, so the callback stays.
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog opens at the hour and minute passed in. Its 24-hour display follows the
		// device setting.
		return new TimePickerDialog(getActivity(), this, this.hour, this.minute,
				DateFormat.is24HourFormat(getActivity()));
	}

	@Override
	public void onDestroyView() {
		// A retained dialog would otherwise be dismissed with the old activity, and the fragment
		// removed.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
		// Hour and minute are joined by a colon without zero padding, so 9:05 is sent as "9:5" and
		// 21:30 as "21:30".
		PluginResult result = new PluginResult(Status.OK, String.valueOf(hourOfDay) + ":" + String.valueOf(minuteOfHour));
		// Closes the callback that the timePickerDialog action kept open.
		result.setKeepCallback(false);
		if (plugin != null) {
			plugin.success(result, callbackId);
		}
	}
}
