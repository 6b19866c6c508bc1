package com.elletra.timepicker;

import android.content.Context;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import com.elletra.activity.R;

import java.util.Calendar;

/**
 * Date picker view for DateTimePickerDialog: spinners starting today, past days excluded. The
 * month given to the listener counts from 0, like Calendar.MONTH.
 */
public class DateTimePicker extends FrameLayout {

	private DatePicker mDatePicker;
	private OnDateTimeChangedListener mOnDateTimeChangedListener;

	public DateTimePicker(Context context) {
		super(context);
		inflate(context, R.layout.datedialog, this);
		mDatePicker = (DatePicker) findViewById(R.id.np_date);

		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		mDatePicker.setMinDate(today.getTimeInMillis());
		mDatePicker.init(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
				today.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int month, int day) {
						if (mOnDateTimeChangedListener != null) {
							mOnDateTimeChangedListener.onDateTimeChanged(DateTimePicker.this,
									year, month, day);
						}
					}
				});
	}

	public void setOnDateTimeChangedListener(OnDateTimeChangedListener listener) {
		mOnDateTimeChangedListener = listener;
	}

	public interface OnDateTimeChangedListener {
		void onDateTimeChanged(DateTimePicker view, int year, int month, int day);
	}
}
