/*
 * Lets the user edit a stored ride's title, date and pickup-or-drop-off time, then writes the
 * changes back through Parse. The ride is looked up in the application's object cache by the
 * "cacheId" extra and refreshed with the "GetRideData" cloud function. Its fields fill the form
 * unless state was restored from a bundle. Date and time change only through setDate and setTime,
 * which also relabel the buttons; the pickers, delete buttons, restored state, cloud result and
 * calendar-import broadcasts all go through those two setters. save checks the fields, copies them
 * into the ride and closes the screen after a successful save.
 */
package com.torratec.pogo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.torratec.pogo.Controls.ButtonLayout;
import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.Dialogs.ImportCalendarEventsDialog;
import com.torratec.pogo.views.Dialogs.TimePickerDialog;
import com.squareup.timessquare.CalendarPickerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class EditRideActivity extends BaseActivity
{
	static final String TAG_PICKUP = "pickup";
	static final String TAG_DROPOFF = "dropoff";

	EditText inputTitle;

	ButtonLayout btnDate;
	/**
	 * Null means no date is chosen; save refuses to continue while it is null.
	 */
	Date date;

	ButtonLayout btnTime;
	Date time;
	/**
	 * Set together with time in setTime; it is the inverse of the ride's stored "isPickup" field.
	 */
	boolean isDropoff = false;

	/**
	 * Stays null when the intent carries no "cacheId" extra, in which case save only closes the
	 * screen.
	 */
	ParseObject ride;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_ride);

		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("cacheId")) {
			ride = MyApplication.getCachedParseObject(getIntent().getExtras().getString("cacheId"));
		}

		NavigationBar nav = (NavigationBar)findViewById(R.id.navBar);
		nav.lblTitle.setText("Edit Ride");
		nav.btnRight.setVisibility(View.INVISIBLE);
		nav.btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		inputTitle = (EditText)findViewById(R.id.inputTitle);

		btnDate = (ButtonLayout)findViewById(R.id.btnDate);
		btnDate.setDeleteListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setDate(null);
			}
		});
		btnTime = (ButtonLayout)findViewById(R.id.btnTime);
		btnTime.setDeleteListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setTime(null, false);
			}
		});

		findViewById(R.id.btnImport).setVisibility(View.GONE);
		findViewById(R.id.btnImport).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ImportCalendarEventsDialog dialog = new ImportCalendarEventsDialog();
				dialog.show(getSupportFragmentManager(), "import");
			}
		});

		btnDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Disabled while the picker is open so a second tap cannot open another dialog;
				// onDismiss enables it again.
				view.setEnabled(false);
				final com.torratec.pogo.Controls.DatePickerDialog picker = new com.torratec.pogo.Controls.DatePickerDialog();
				picker.selectionMode = CalendarPickerView.SelectionMode.SINGLE;
				if (date != null) {
					picker.setDates(new ArrayList<Date>() {{add(date);}});
				}
				picker.setListener(new FullscreenDialog.DialogListener() {
					@Override
					public void onDismiss(DialogFragment dialog) {
						view.setEnabled(true);
						// Dismissing without a selection keeps the current date rather than
						// clearing it.
						if (picker.getDates() != null && !picker.getDates().isEmpty()) {
							setDate(picker.getDates().get(0));
						}
					}
				});
				picker.show(getSupportFragmentManager(), "");
			}
		});
		btnTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				view.setEnabled(false);
				final TimePickerDialog picker = new TimePickerDialog();
				picker.setTime(time);
				picker.setIsDropoff(isDropoff);
				picker.setListener(new FullscreenDialog.DialogListener() {
					@Override
					public void onDismiss(DialogFragment dialog) {
						view.setEnabled(true);
						// Unlike the date picker, the result is applied on every dismissal,
						// whatever picker.getTime returns.
						setTime(picker.getTime(), picker.isDropoff());
					}
				});
				picker.show(getSupportFragmentManager(), "");
			}
		});

		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				save();
			}
		});

		// Restored values are applied before the cloud fetch, and the fetch callback below leaves
		// them in place.
		if (savedInstanceState != null) {
			inputTitle.setText(savedInstanceState.getString("title"));

			if (savedInstanceState.containsKey("date")) {
				setDate(new Date(savedInstanceState.getLong("date")));
			}
			if (savedInstanceState.containsKey("time")) {
				setTime(new Date(savedInstanceState.getLong("time")), savedInstanceState.getBoolean("isDropoff"));
			}
		}

		if (ride != null)
		{
			showProgressDialog();
			ParseCloud.callFunctionInBackground("GetRideData", new HashMap<String,Object>(){{ put("objectId", ride.getObjectId()); }},
					new FunctionCallback<Object>() {
						public void done(Object result, ParseException e) {
							if (!Utils.handleParseError(EditRideActivity.this, e))
							{
								// Replaces the cached object with the fetched one, so save writes
								// to the freshly loaded instance.
								ride = (ParseObject) ((HashMap<String,Object>)result).get("ride");

								// When state was restored, the user's edits win over the server
								// values.
								if (savedInstanceState == null)
								{
									inputTitle.setText(ride.getString("title"));
									if (ride.getDate("date") != null) {
										setDate(ride.getDate("date"));
									}
									if (ride.getDate("time") != null) {
										// The ride stores "isPickup", so it is negated to get the
										// drop-off flag.
										setTime(ride.getDate("time"), !ride.getBoolean("isPickup"));
									}
								}
							}
							// Runs whether or not the call failed, so the progress dialog never
							// stays up.
							hideProgressDialog();
						}
					});
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onResume()
	{
		Utils.trackPageView(this, "Request a ride");
		super.onResume();
		
		// Registered only while resumed and unregistered in onPause, so broadcasts arriving while
		// paused are not applied.
		LocalBroadcastManager.getInstance(this).registerReceiver(importReceiver,new IntentFilter("calendar_event"));
	}
	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(importReceiver);
	}
	
	protected void onSaveInstanceState(Bundle savedState) {
	    super.onSaveInstanceState(savedState);

	    savedState.putString("title", inputTitle.getText().toString());

	    // Keys are left out for null values, so the containsKey checks in onCreate leave those
	    // fields unset.
	    if (date != null) {
	    	savedState.putLong("date", date.getTime());
	    }
	    if (time != null) {
	    	savedState.putLong("time", time.getTime());
	    }
	    savedState.putBoolean("isDropoff", isDropoff);
	}
	
	BroadcastReceiver importReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle extras = intent.getExtras();
			if (extras==null) {
				return;
			}
			if (extras.containsKey("date")) {
				setDate(new Date(extras.getLong("date")));
			}
			// A missing "dropoff" key means a pickup time; the time itself comes from "eventTime",
			// not "time".
			boolean dropoff = extras.containsKey("dropoff") && extras.getBoolean("dropoff");
			if (extras.containsKey("eventTime")) {
				setTime(new Date(extras.getLong("eventTime")), dropoff);
			}
		}
	};

	void setDate(Date d)
	{
		date = d;

		if (btnDate != null) {
			if (date != null) {
				btnDate.setText(Utils.friendlyDate(date));
			} else {
				btnDate.setText("");
			}
		}
	}

	/**
	 * _isDropoff must not be null, since it is unboxed into the boolean field. For example, a
	 * non-null t with _isDropoff true gives a label that starts with "Drop-off Time: ".
	 */
	void setTime(Date t, Boolean _isDropoff)
	{
		isDropoff = _isDropoff;
		time = t;

		if (btnTime != null) {
			btnTime.setText((t==null) ? "" : (isDropoff ? "Drop-off Time: " : "Pickup Time: ") + Utils.friendlyTime(t));
		}
	}

	void save()
	{
		if (ride == null)
		{
			finish();
			return;
		}

		// Both checks run before anything is put on the ride, so a rejected save leaves the object
		// unchanged.
		if (date == null) {
			new AlertDialog.Builder(this).setTitle("Invalid Date").setMessage("Please provide a date for the ride.").setPositiveButton("Ok", null).show();
			return;
		}
		if (time == null) {
			new AlertDialog.Builder(this).setTitle("Invalid Time").setMessage("Please provide a time for the ride.").setPositiveButton("Ok", null).show();
			return;
		}

		ride.put("date", date);
		ride.put("time", time);
		ride.put("isPickup", !isDropoff);
		// An empty title falls back to the name SetupRideActivity.rideTitleForDate builds from the
		// chosen date.
		ride.put("title", (inputTitle.getText().length()>0) ? inputTitle.getText().toString() : SetupRideActivity.rideTitleForDate(date));

		showProgressDialog();
		ride.saveInBackground(new SaveCallback() {
			public void done(ParseException e) {
				hideProgressDialog();
				// The screen closes only when Utils.handleParseError returns false; otherwise it
				// stays open with the edits intact.
				if (!Utils.handleParseError(EditRideActivity.this, e))
				{
					finish();
				}
			}
		});
	}
}
