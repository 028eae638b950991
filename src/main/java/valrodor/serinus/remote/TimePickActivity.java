/*
 * Lets the user pick a begin and an end date and time, then starts DownloadDataActivity with that
 * range and the connected device's address and name. onCreate reads the device extras, seeds both
 * ends with the current date and time (seconds set to zero), and wires the five buttons to
 * onClick. Each date or time button opens one dialog by id through showDialog and onCreateDialog.
 * That dialog's listener writes only its own end's fields and then refreshes all four labels
 * through updateDisplay. The download button packs each end into a six-int array for the next
 * activity.
 */
package valrodor.serinus.remote;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickActivity extends Activity implements View.OnClickListener{
	/**
	 * Read from the launching intent and only passed on unchanged to DownloadDataActivity.
	 */
	private String mConnectedDeviceAddress = null;
	private String mConnectedDeviceName = null;
	private int mHourBegin;
	private int mMinuteBegin;
	private int mSecondBegin;
	private int mHourEnd;
	private int mMinuteEnd;
	private int mSecondEnd;
	/**
	 * Month fields hold the 0-based Calendar month, as the date pickers also report it, so only
	 * the labels add 1.
	 */
	private int mYearBegin;
	private int mYearEnd;
	private int mMonthBegin;
	private int mMonthEnd;
	private int mDayBegin;
	private int mDayEnd;
	private Button mTimeBegin;
	private Button mTimeEnd;
	private Button mDateBegin;
	private Button mDateEnd;

	private Button mButtonDownload;
	
	/**
	 * onClick maps each button to one of these ids, and onCreateDialog maps the id back to the
	 * matching picker and listener.
	 */
	static final int DATE_BEGIN_DIALOG_ID = 0;
	static final int TIME_BEGIN_DIALOG_ID = 1;
	static final int DATE_END_DIALOG_ID = 2;
	static final int TIME_END_DIALOG_ID =3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pick_time);
		Intent mIntent = getIntent();
		// The launching intent must carry both "device_address" and "device_name" extras, because
		// each is read and converted to a String without a null check.
		mConnectedDeviceAddress = mIntent.getExtras().getSerializable("device_address").toString();
		mConnectedDeviceName = mIntent.getExtras().getSerializable("device_name").toString();
		final Calendar c = Calendar.getInstance();
		mYearBegin = mYearEnd = c.get(Calendar.YEAR);
		mMonthBegin = mMonthEnd = c.get(Calendar.MONTH);
		mDayBegin = mDayEnd = c.get(Calendar.DAY_OF_MONTH);
		mHourBegin = mHourEnd = c.get(Calendar.HOUR_OF_DAY);
		mMinuteBegin = mMinuteEnd = c.get(Calendar.MINUTE);
		mSecondBegin = mSecondEnd = 0;
		mDateBegin = (Button) findViewById(R.id.button_begin_date_download);
		mDateEnd = (Button) findViewById(R.id.button_end_date_download);
		mTimeBegin = (Button) findViewById(R.id.button_begin_time_download);
		mTimeEnd = (Button) findViewById(R.id.button_end_time_download);
		mDateBegin.setOnClickListener(this);
        mDateEnd.setOnClickListener(this);
        mTimeBegin.setOnClickListener(this);
        mTimeEnd.setOnClickListener(this);
        mButtonDownload = (Button) findViewById(R.id.button_download_data);
		mButtonDownload.setOnClickListener(this);
		
		updateDisplay();
		setTitle("Pick Begin and End Time");
	}
	
	/**
	 * Called by the Activity's managed-dialog mechanism when showDialog is given an id; the picker
	 * starts from the fields' values at creation, and true selects the 24-hour clock.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DATE_BEGIN_DIALOG_ID:
				dialog = new DatePickerDialog(this, mDateBeginSetListener, mYearBegin, mMonthBegin, mDayBegin);
				break;
			case TIME_BEGIN_DIALOG_ID:
				dialog = new TimePickerDialog(this, mTimeBeginSetListener, mHourBegin, mMinuteBegin, true);
				break;
			case DATE_END_DIALOG_ID:
				dialog = new DatePickerDialog(this, mDateEndSetListener, mYearEnd, mMonthEnd, mDayEnd);
				break;
			case TIME_END_DIALOG_ID:
				dialog = new TimePickerDialog(this, mTimeEndSetListener, mHourEnd, mMinuteEnd, true);
				break;
		}
		return dialog;
	}
	
	
	// updates the date and time shown on the buttons
	private void updateDisplay() {
		// Dates show as month-day-year with a trailing space, so month index 0 and day 7 start the
		// label as "1-7-".
		mDateBegin.setText(
			new StringBuilder()
				// Month is 0 based so add 1
				.append(mMonthBegin + 1).append("-")
				.append(mDayBegin).append("-")
				.append(mYearBegin).append(" "));
		// Hours and minutes go through pad2, so hour 9 and minute 5 show as "09:05"; seconds are
		// never shown.
		mTimeBegin.setText(
				new StringBuilder()
					.append(pad2(mHourBegin)).append(":")
					.append(pad2(mMinuteBegin)));
		mDateEnd.setText(
				new StringBuilder()
					// Month is 0 based so add 1
					.append(mMonthEnd + 1).append("-")
					.append(mDayEnd).append("-")
					.append(mYearEnd).append(" "));
		mTimeEnd.setText(
				new StringBuilder()
					.append(pad2(mHourEnd)).append(":")
					.append(pad2(mMinuteEnd)));
	}
	
	
	/**
	 * Adds a leading zero to values below 10, giving two digits for every hour (0 to 23) and
	 * minute (0 to 59).
	 */
	private static String pad2(int c) {
		return c>=10?String.valueOf(c):"0"+String.valueOf(c);
	}
	
	/**
	 * The time picker has no seconds field, so picking a time also resets the stored second to 0.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeBeginSetListener =
        new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                mHourBegin = hourOfDay;
                mMinuteBegin = minute;
                mSecondBegin = 0;
                updateDisplay();
            }
        };
        
    /**
     * Stores the picked year, 0-based month and day for the begin end, then refreshes the labels.
     */
    private DatePickerDialog.OnDateSetListener mDateBeginSetListener =
        new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                    int dayOfMonth) {
                mYearBegin = year;
                mMonthBegin = monthOfYear;
                mDayBegin = dayOfMonth;
                updateDisplay();
            }
        };
        
     private TimePickerDialog.OnTimeSetListener mTimeEndSetListener =
            new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    mHourEnd = hourOfDay;
                    mMinuteEnd = minute;
                    mSecondEnd = 0;
                    updateDisplay();
                }
            };
            
	private DatePickerDialog.OnDateSetListener mDateEndSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                        int dayOfMonth) {
                    mYearEnd = year;
                    mMonthEnd = monthOfYear;
                    mDayEnd = dayOfMonth;
                    updateDisplay();
                }
            };

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
        // When SerinusDownloaderActivity.IS_SMALL_SCREEN is set, landscape is requested before the
        // resume reaches the superclass.
        if (SerinusDownloaderActivity.IS_SMALL_SCREEN)
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * The view id decides the action: the four picker buttons open their dialog, and the download
	 * button starts the next activity.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_begin_date_download:
			showDialog(DATE_BEGIN_DIALOG_ID);
			break;
		case R.id.button_begin_time_download:
			showDialog(TIME_BEGIN_DIALOG_ID);
			break;
		case R.id.button_end_date_download:
			showDialog(DATE_END_DIALOG_ID);
			break;
		case R.id.button_end_time_download:
			showDialog(TIME_END_DIALOG_ID);
			break;
		case R.id.button_download_data:
			Intent intentDownload = new Intent(this, DownloadDataActivity.class);
			// Each array is ordered year, 0-based month, day, hour, minute, second; the range is
			// sent exactly as picked, without comparing begin and end.
			intentDownload.putExtra("time_begin", new int[]{mYearBegin, mMonthBegin, mDayBegin, mHourBegin, mMinuteBegin, mSecondBegin});
			intentDownload.putExtra("time_end", new int[]{mYearEnd, mMonthEnd, mDayEnd, mHourEnd, mMinuteEnd, mSecondEnd});
			// The device address and name are forwarded as plain Strings, although they were read
			// here through getSerializable.
			intentDownload.putExtra("device_address", mConnectedDeviceAddress);
			intentDownload.putExtra("device_name", mConnectedDeviceName);
			startActivity(intentDownload);
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
