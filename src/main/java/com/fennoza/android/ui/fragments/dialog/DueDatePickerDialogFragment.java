/*
 * Lets the user pick a due date, an optional time and an optional recurrence, showing one picker
 * at a time, and passes the result to a callback when OK is pressed. The current selection lives
 * in the mInitial* fields, which the picker listeners write and the title refreshers,
 * createDueDate and onSaveInstanceState read. A zero or null in them means "not set". onCreate
 * loads the fields from the arguments or the saved state, onViewCreated wires the views, and
 * onResume always brings the date picker to front. OK turns the fields into a persistence string
 * through DateParseUtils, hands it to the callback and dismisses.
 */
package com.fennoza.android.ui.fragments.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fennoza.android.app.R;
import com.fennoza.android.ui.custom.widget.CompatibilityRecurrencePicker;
import com.fennoza.android.ui.custom.widget.RecurrencePicker;
import com.fennoza.android.utils.DateParseUtils;
import com.fennoza.android.utils.RecurringUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Both recurrence listener interfaces are implemented because the view found at
 * compatibilityRecurrencePicker1 may be either picker type, and each use site picks the cast with
 * instanceof.
 */
public class DueDatePickerDialogFragment extends DialogFragment implements
		DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener,
		CompatibilityRecurrencePicker.OnCompatibilityRecurrenceChangedListener,
		RecurrencePicker.OnRecurrenceChangedListener {
	/**
	 * The boolean returned by implementations is not read by pickerDueDate, which dismisses the
	 * dialog in every case.
	 */
	public interface OnDateSetListener {
		boolean onDueDateSet(String dueDate, String recurrenceEvery, int recurrenceUnit);
	}
	
	/**
	 * A no-op callback used to avoid null checks later in the code.
	 */
	private static OnDateSetListener sDummyCallbacks = new OnDateSetListener() {

		@Override
		public boolean onDueDateSet(String dueDate, String recurrenceEvery, int recurrenceUnit) {
			return true;
		}
	};

	/**
	 * The callback used to indicate the user is done picking the due date
	 * (they clicked on the 'OK' button).
	 */
	private OnDateSetListener mCallBack = sDummyCallbacks;

	/**
	 * Sets the listener to be called when the due date is set.
	 * 
	 * @param callback
	 *            The callback to trigger when the due date is set.
	 */
	public void setCallback(OnDateSetListener callback) {
		// The value must be non-null, because pickerDueDate calls the callback without a check and
		// the no-op default is replaced here.
		mCallBack = callback;
	}

	private TextView mDateTextView;
	private TextView mTimeTextView;
	private TextView mRecurrenceTextView;
	private DatePicker mDatePicker;
	private TimePicker mTimePicker;
	private FrameLayout mRecurrencePicker;
	private Button mCancelButton;
	private Button mOkButton;
	private ImageButton mDeleteDateImageButton;
	private ImageButton mDeleteTimeImageButton;
	private ImageButton mDeleteRecurrenceImageButton;


	/**
	 * These fields hold the live selection, not only the starting one. Month is a zero-based
	 * Calendar month, so 0 (January) is valid, and a set date is recognised by year and day being
	 * above zero.
	 */
	private int mInitialYear;
	private int mInitialMonth;
	private int mInitialDay;
	private int mInitialHour;
	private int mInitialMinute;
	/**
	 * Recurrence is present only when mInitialEvery is non-null and mInitialUnit is positive.
	 * deleteRecurrencePicker resets the pair to null and 0.
	 */
	private String mInitialEvery;
	private int mInitialUnit;
	/**
	 * A persistence-format string taken from the arguments or the saved state. It is only parsed
	 * once, in onCreate.
	 */
	private String mDueDate;

	/**
	 * The argument keys match those written by onSaveInstanceState, so onCreate reads either
	 * bundle with the same code.
	 */
	public static DueDatePickerDialogFragment newInstance(String dueDate,
			String recurrenceEvery, int recurrenceUnit) {
		DueDatePickerDialogFragment f = new DueDatePickerDialogFragment();
		Bundle args = new Bundle();
		args.putString("dueDate", dueDate);
		args.putString("recurrenceEvery", recurrenceEvery);
		args.putInt("recurrenceUnit", recurrenceUnit);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the built string rather than mDueDate, so a date or time chosen before recreation
		// survives it. The string is null when no date is set.
		outState.putString("dueDate", createDueDate());
		outState.putString("recurrenceEvery", mInitialEvery);
		outState.putInt("recurrenceUnit", mInitialUnit);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Start with no date or time values
		
		mInitialYear = 0;
		mInitialMonth = 0;
		mInitialDay = 0;
		
		mInitialHour = 0;
		mInitialMinute = 0;
		
		if (savedInstanceState != null) {
			mInitialEvery = savedInstanceState.getString("recurrenceEvery");
			mInitialUnit = savedInstanceState.getInt("recurrenceUnit");
			mDueDate = savedInstanceState.getString("dueDate");
		} else {
			// This branch requires the arguments bundle set by newInstance; without it,
			// getArguments returns null.
			mInitialEvery = getArguments().getString("recurrenceEvery");
			mInitialUnit = getArguments().getInt("recurrenceUnit");
			mDueDate = getArguments().getString("dueDate");
		}
		//Init values
		initDateTimeValues(mDueDate);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.due_date_picker_dialog_fragment_layout, container);
		
		// Drops the title bar and clears the window background so that only the inflated layout is
		// drawn.
		getDialog().getWindow().requestFeature(STYLE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// All four init calls must finish before onResume, because showDataPicker uses the date,
		// time and recurrence picker views they look up.
		initDatePicker(view);
		initTimePicker(view);
		initRecurrencePicker(view);
		initActionButtons(view);
	}

	@Override
	public void onResume() {
		// Enforce that only datepicker is shown. Dont allow showing "time" or
		// "recurrence" pickers on inizialization
		showDataPicker();
		super.onResume();
	}

	private void initDatePicker(View view) {
		mDatePicker = (DatePicker) view.findViewById(R.id.datePicker1);
		mDateTextView = (TextView) view.findViewById(R.id.dateTextView);
		mDeleteDateImageButton = (ImageButton) view.findViewById(R.id.delete_date_btn);
		mDeleteDateImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deleteDataPicker();
			}
		});
		// When no date was given, today is stored. From then on isDateSet is true, so the title
		// shows today and OK returns today unless the user deletes it.
		if (!isDateSet()) {
			Date dateObj = new Date();
			Calendar auxCalendar = Calendar.getInstance();
			auxCalendar.clear();
			auxCalendar.setTime(dateObj);
			mInitialYear = auxCalendar.get(Calendar.YEAR);
			mInitialMonth = auxCalendar.get(Calendar.MONTH);
			mInitialDay = auxCalendar.get(Calendar.DAY_OF_MONTH);
		}
		// Registering this fragment here means that later picker changes go to onDateChanged,
		// which copies them into the fields.
		mDatePicker.init(mInitialYear, mInitialMonth, mInitialDay, this);
		mDateTextView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showDataPicker();
				return true;
			}
		});
		refreshDatePickerTitle();
	}

	private void initTimePicker(View view) {
		mTimePicker = (TimePicker) view.findViewById(R.id.timePicker1);
		mTimeTextView = (TextView) view.findViewById(R.id.timeTextView);
		mDeleteTimeImageButton = (ImageButton) view.findViewById(R.id.delete_time);
		mDeleteTimeImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deleteTimePicker();
			}
		});
		// The listener is attached only after the values are set, so these setters cannot call
		// setTimePicker during setup.
		mTimePicker.setCurrentMinute(mInitialMinute);
		// The picker shows a 12-hour clock, but the stored hour is 0 to 23, as reported in
		// onTimeChanged.
		mTimePicker.setIs24HourView(false);
		mTimePicker.setCurrentHour(mInitialHour);
		mTimePicker.setOnTimeChangedListener(this);
		
		mTimeTextView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showTimePicker();
				return true;
			}
		});
		
		refreshTimePickerTitle();
	}

	private void initRecurrencePicker(View view) {
		mRecurrencePicker = (FrameLayout) view
				.findViewById(R.id.compatibilityRecurrencePicker1);
		mRecurrenceTextView = (TextView) view.findViewById(R.id.recurringTextView);
		mDeleteRecurrenceImageButton = (ImageButton) view.findViewById(R.id.delete_recurring);
		mDeleteRecurrenceImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deleteRecurrencePicker();
			}
		});
		// The same instanceof dispatch appears again in the code below; a new picker type would
		// need a branch in each place.
		if(mRecurrencePicker instanceof RecurrencePicker){
			((RecurrencePicker) mRecurrencePicker).setOnRecurrenceChangedListener(this);
		}else{
			((CompatibilityRecurrencePicker) mRecurrencePicker)
					.setOnRecurrenceChangedListener(this);
		}
		mRecurrenceTextView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showRecurrencePicker();
				return true;
			}
		});
		
		//Load the current recurrence into the picker
		if (isRecurrenceSet()) {
			
			if(mRecurrencePicker instanceof RecurrencePicker){
				((RecurrencePicker) mRecurrencePicker).init(mInitialEvery, mInitialUnit);
			}else{
				((CompatibilityRecurrencePicker) mRecurrencePicker).init(mInitialEvery,
						mInitialUnit);
			}
		}
		refreshRecurrencePickerTitle();
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		setTimePicker(hourOfDay, minute);
		refreshTimePickerTitle();
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		
		setDatePicker(year, monthOfYear, dayOfMonth);
		refreshDatePickerTitle();
		
	}

	@Override
	public void onRecurrenceChanged(RecurrencePicker view, String every, int unit) {
		setRecurrencePicker(every, unit);
		refreshRecurrencePickerTitle();
		
	}
	
	private void showDataPicker() {
		// Only an unset date is replaced with today. An existing selection is pushed back into the
		// picker unchanged.
		if (!isDateSet()) {
			Date dateObj = new Date();
			Calendar auxCalendar = Calendar.getInstance();
			auxCalendar.clear();
			auxCalendar.setTime(dateObj);
			mInitialYear = auxCalendar.get(Calendar.YEAR);
			mInitialMonth = auxCalendar.get(Calendar.MONTH);
			mInitialDay = auxCalendar.get(Calendar.DAY_OF_MONTH);
		}
		mDatePicker.updateDate(mInitialYear, mInitialMonth, mInitialDay);
		mDatePicker.setVisibility(View.VISIBLE);
		mTimePicker.setVisibility(View.GONE);
		mRecurrencePicker.setVisibility(View.GONE);
	}
	
	private void showTimePicker() {
		// An unset time defaults to the current clock time. Since isTimeSet also needs a date,
		// today's date is filled in too when none is set, and the date title is refreshed.
		if (!isTimeSet()) {
			Date dateObj = new Date();
			Calendar auxCalendar = Calendar.getInstance();
			auxCalendar.clear();
			auxCalendar.setTime(dateObj);
			mInitialHour = auxCalendar.get(Calendar.HOUR_OF_DAY);
			mInitialMinute = auxCalendar.get(Calendar.MINUTE);
			if (!isDateSet()) {
				mInitialYear = auxCalendar.get(Calendar.YEAR);
				mInitialMonth = auxCalendar.get(Calendar.MONTH);
				mInitialDay = auxCalendar.get(Calendar.DAY_OF_MONTH);
				mDatePicker.updateDate(mInitialYear, mInitialMonth, mInitialDay);
				refreshDatePickerTitle();
			}
		}
		
		mTimePicker.setIs24HourView(false);
		// The hour change fires onTimeChanged with the picker's old minute, so the minute is kept.
		int minute = mInitialMinute;
		mTimePicker.setCurrentHour(mInitialHour);
		mTimePicker.setCurrentMinute(minute);
		
		
		// Stores the values again so the fields match the picker even if the setters above raised
		// no change event.
		setTimePicker(mInitialHour, mInitialMinute);
		refreshTimePickerTitle();
		mDatePicker.setVisibility(View.GONE);
		mTimePicker.setVisibility(View.VISIBLE);
		mRecurrencePicker.setVisibility(View.GONE);
	}
	
	private void showRecurrencePicker() {
		// A recurrence without a date could not be returned usefully, so today is filled in here
		// as well when no date is set.
		if (!isRecurrenceSet()) {
			// Default recurrence: every 1 day
			mInitialUnit=1;
			mInitialEvery = "d";
			
			if (!isDateSet()) {
				Date dateObj = new Date();
				Calendar auxCalendar = Calendar.getInstance();
				auxCalendar.clear();
				auxCalendar.setTime(dateObj);
				mInitialYear = auxCalendar.get(Calendar.YEAR);
				mInitialMonth = auxCalendar.get(Calendar.MONTH);
				mInitialDay = auxCalendar.get(Calendar.DAY_OF_MONTH);
				mDatePicker.updateDate(mInitialYear, mInitialMonth, mInitialDay);
				refreshDatePickerTitle();
			}
		}
		// Loads the current recurrence or the default pair into whichever picker type the layout
		// provides.
		if(mRecurrencePicker instanceof RecurrencePicker){
			((RecurrencePicker) mRecurrencePicker).init(mInitialEvery, mInitialUnit);
		}else{
			((CompatibilityRecurrencePicker) mRecurrencePicker).init(mInitialEvery,
					mInitialUnit);
		}
		mDatePicker.setVisibility(View.GONE);
		mTimePicker.setVisibility(View.GONE);
		mRecurrencePicker.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Time and recurrence are cleared before the date, so neither can remain without a date. The
	 * picker widget itself keeps its old position until showDataPicker resets it.
	 */
	private void deleteDataPicker() {
		deleteTimePicker();
		deleteRecurrencePicker();
		mInitialYear = 0;
		mInitialMonth = 0;
		mInitialDay = 0;
		refreshDatePickerTitle();
	}
	
	private void deleteTimePicker() {
		mInitialHour = 0;
		mInitialMinute = 0;
		refreshTimePickerTitle();
	}
	
	private void deleteRecurrencePicker() {
		mInitialEvery = null;
		mInitialUnit = 0;
		refreshRecurrencePickerTitle();
	}
	
	private void setTimePicker(int hourOfDay, int minute) {
		mInitialHour = hourOfDay;
		mInitialMinute = minute;

	}

	/**
	 * The title uses 24-hour HH:mm whatever the picker shows; for example, hour 14 and minute 5
	 * give "14:05". Only hour and minute are set on the cleared Calendar, which is enough for this
	 * pattern.
	 */
	private void refreshTimePickerTitle() {
		if (isTimeSet()) {
			Calendar aCalendar = Calendar.getInstance();
			aCalendar.clear();
			aCalendar.set(Calendar.HOUR_OF_DAY, mInitialHour);
			aCalendar.set(Calendar.MINUTE, mInitialMinute);

			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			String title = sdf.format(aCalendar.getTime());
			mTimeTextView.setText(title);
			mDeleteTimeImageButton.setVisibility(View.VISIBLE);
		} else {
			mTimeTextView.setText(null);
			mDeleteTimeImageButton.setVisibility(View.INVISIBLE);
		}
	}
	
	private void setDatePicker(int year, int monthOfYear, int dayOfMonth) {
		mInitialYear = year;
		mInitialMonth = monthOfYear;
		mInitialDay = dayOfMonth;
	}

	private void refreshDatePickerTitle() {
		if (isDateSet()) {
			Calendar aCalendar = Calendar.getInstance();
			aCalendar.clear();
			aCalendar.set(Calendar.YEAR, mInitialYear);
			aCalendar.set(Calendar.MONTH, mInitialMonth);
			aCalendar.set(Calendar.DAY_OF_MONTH, mInitialDay);
			// The flags produce an abbreviated weekday and month together with the year. The time
			// of day stays at the zero set by clear().
			String title = DateUtils.formatDateTime(getActivity(),
					aCalendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY
					| DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
					| DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);
			mDateTextView.setText(title);
			mDeleteDateImageButton.setVisibility(View.VISIBLE);
		} else {
			mDateTextView.setText(null);
			mDeleteDateImageButton.setVisibility(View.INVISIBLE);
		}
	}
	
	private void setRecurrencePicker(String every, int unit) {
		mInitialEvery = every;
		mInitialUnit = unit;
	}

	private void refreshRecurrencePickerTitle() {
		if (isRecurrenceSet()) {
			// The display text is built entirely by RecurringUtils from the every string and the
			// unit count.
			mRecurrenceTextView.setText(RecurringUtils.getRecurringMessage(
					mInitialEvery, mInitialUnit));
			mDeleteRecurrenceImageButton.setVisibility(View.VISIBLE);
		} else {
			mRecurrenceTextView.setText(null);
			mDeleteRecurrenceImageButton.setVisibility(View.INVISIBLE);
		}
	}

	private void initDateTimeValues(String dueDate) {
		// When parsing returns null, every field keeps the zero from onCreate, so the dialog
		// starts with nothing set.
		Date dateObj = DateParseUtils.parseFromPersistence(dueDate);

		if (dateObj != null) {
			Calendar auxCalendar = Calendar.getInstance();
			auxCalendar.clear();
			auxCalendar.setTime(dateObj);
			mInitialYear = auxCalendar.get(Calendar.YEAR);
			mInitialMonth = auxCalendar.get(Calendar.MONTH);
			mInitialDay = auxCalendar.get(Calendar.DAY_OF_MONTH);
			mInitialHour = auxCalendar.get(Calendar.HOUR_OF_DAY);
			mInitialMinute = auxCalendar.get(Calendar.MINUTE);
			Log.d("SE INICIALIZA FECHA ", mInitialYear + "/" + mInitialMonth
					+ "/" + mInitialDay);
			Log.d("SE INICIALIZA HORA ", mInitialHour + "/" + mInitialMinute);
		}
	}
	
	private void initActionButtons(View view) {
		mCancelButton=(Button)view.findViewById(R.id.cancel_btn);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		mOkButton=(Button)view.findViewById(R.id.ok_btn);
		mOkButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pickerDueDate();
			}
		});
	}

	/**
	 * A recurrence is passed on only when isRecurrenceSet holds; otherwise the callback gets null
	 * and 0. The date argument is null when no date is set.
	 */
	private void pickerDueDate() {
		String date = createDueDate();
		Log.e("FECHAAAA", "Se deveulve la fecha con valor " + date);
		if (isRecurrenceSet()) {
			mCallBack.onDueDateSet(date, mInitialEvery, mInitialUnit);
		} else {
			mCallBack.onDueDateSet(date, null, 0);
		}
		dismiss();
	}

	/**
	 * Returns null when no date is set. clear() zeroes the seconds and milliseconds, so hour 9 and
	 * minute 30 become 09:30:00.000 local time, and an untimed date becomes local midnight.
	 */
	private String createDueDate() {
		String result = null;
		if (isDateSet()) {
			Calendar aCalendar = Calendar.getInstance();
			aCalendar.clear();
			aCalendar.set(Calendar.YEAR, mInitialYear);
			aCalendar.set(Calendar.MONTH, mInitialMonth);
			aCalendar.set(Calendar.DAY_OF_MONTH, mInitialDay);
			if (isTimeSet()) {
				aCalendar.set(Calendar.HOUR_OF_DAY, mInitialHour);
				aCalendar.set(Calendar.MINUTE, mInitialMinute);
				
			}else{
				aCalendar.set(Calendar.HOUR_OF_DAY, 0);
				aCalendar.set(Calendar.MINUTE, 0);
				aCalendar.set(Calendar.SECOND, 0);
			}
			result = DateParseUtils.formatToPersistence(
					aCalendar.getTime());
		}
		return result;
	}

	/**
	 * Mirrors the RecurrencePicker overload, so both widget types update the fields and the title
	 * the same way.
	 */
	@Override
	public void onRecurrenceChanged(CompatibilityRecurrencePicker view,
			String every, int unit) {
		setRecurrencePicker(every, unit);
		refreshRecurrencePickerTitle();
	}
	
	private boolean isDateSet(){
		// Calendar months run from 0 to 11, so the month test passes for every month; year and day
		// above zero decide the result. After deleteDataPicker the year is 0, so this returns
		// false.
		return mInitialYear > 0 && mInitialMonth > -1 && mInitialDay > 0;
	}
	
	private boolean isTimeSet(){
		// A time counts only with a date and when it is not midnight; 00:30 qualifies because the
		// minute is 30.
		return isDateSet() && (mInitialHour > 0 || mInitialMinute > 0);
	}
	
	private boolean isRecurrenceSet(){
		return mInitialEvery != null && mInitialUnit > 0;
	}

}
