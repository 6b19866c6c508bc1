/*
 * Wraps a DateTimePicker in an AlertDialog and mirrors each picked year, month and day into a
 * Calendar that starts at the constructor's time. When the positive button is clicked, that
 * Calendar's millisecond value goes to the registered listener.
 */
package com.elletra.timepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.elletra.activity.R;

import java.util.Calendar;

public class DateTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	private DateTimePicker mDateTimePicker;
	private Calendar mDate = Calendar.getInstance();
	private OnDateTimeSetListener mOnDateTimeSetListener;

	public DateTimePickerDialog(Context context, long date) {
		super(context);

		mDateTimePicker = new DateTimePicker(context);
		setView(mDateTimePicker);
		mDateTimePicker
				.setOnDateTimeChangedListener(new DateTimePicker.OnDateTimeChangedListener() {
					public void onDateTimeChanged(DateTimePicker view,
							int year, int month, int day) {
						mDate.set(Calendar.YEAR, year);
						mDate.set(Calendar.MONTH, month);
						mDate.set(Calendar.DAY_OF_MONTH, day);
						// Seconds are zeroed on every pick, while hour, minute and milliseconds
						// keep whatever the constructor's date gave them.
						mDate.set(Calendar.SECOND, 0);

						updateTitle(mDate.getTimeInMillis());
					}
				});

		setButton("确定", this);
		// With a null listener the negative button only closes the dialog, so the set-listener is
		// never told.
		setButton2("取消", (DialogInterface.OnClickListener) null);

		mDate.setTimeInMillis(date);
		updateTitle(mDate.getTimeInMillis());
	}

	/**
	 * The argument is ignored, so the title and icon are the same whatever the date.
	 */
	private void updateTitle(long date) {
		this.setTitle("选择时间");
		this.setIcon(R.drawable.select_time);
	}

	public void setOnDateTimeSetListener(OnDateTimeSetListener callBack) {
		mOnDateTimeSetListener = callBack;
	}

	/**
	 * Only the positive button is wired to this, so the button id needs no check.
	 */
	public void onClick(DialogInterface arg0, int arg1) {
		if (mOnDateTimeSetListener != null) {
			mOnDateTimeSetListener.OnDateTimeSet(this,
					mDate.getTimeInMillis());
		}
	}

	public interface OnDateTimeSetListener {
		void OnDateTimeSet(AlertDialog dialog, long date);
	}
}
