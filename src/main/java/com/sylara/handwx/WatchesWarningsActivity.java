package com.sylara.handwx;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.TextView;

import com.sylara.handwx.wwa.WWADbAdapter;

public class WatchesWarningsActivity extends Activity {
	private WWADbAdapter wxHazardDbAdapter;
	private PendingIntent wxAlarmSender;
	private long wxRowId = -1;
	private TextView wxTitle;
	private TextView wxLocation;
	private TextView wxExpires;
	private TextView wxText;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Set up the alarm sender
		Intent intent = new Intent(this, NotificationService.class);
		// Request code 0 and no flags, so the same PendingIntent matches both the cancel in
		// onStart and setRepeating in onDestroy.
		wxAlarmSender = PendingIntent.getService(this, 0, intent, 0);
		// Initialize the HazardDbAdapter
		wxHazardDbAdapter = new WWADbAdapter(this);
		setContentView(R.layout.hazard);

		wxTitle = (TextView) findViewById(R.id.title);
		wxLocation = (TextView) findViewById(R.id.location);
		wxExpires = (TextView) findViewById(R.id.expires);
		wxText = (TextView) findViewById(R.id.text);
		// Saved state wins over the launching intent's "_id" extra; -1, also for saved state
		// without one, means no row, and populateFields then shows nothing.
		wxRowId = (icicle == null) ? -1 : icicle.getLong("_id", -1);
		if (wxRowId == -1) {
			// Find out which row we are supposed to show
			Bundle extras = getIntent().getExtras();
			wxRowId = (extras != null) ? extras.getLong("_id")
					: -1;
		}
	}

	/**
	 * Closes the adapter on exit, so callers must open it first.
	 */
	private void populateFields() {
		if (wxRowId != -1) {
			Cursor hazard = wxHazardDbAdapter.fetchHazard(wxRowId);
			startManagingCursor(hazard);
			wxTitle.setText(hazard.getString(hazard
					.getColumnIndexOrThrow("title")));
			wxLocation.setText("Location: "
					+ hazard.getString(hazard
							.getColumnIndexOrThrow("location")));
			wxExpires.setText("Expires: "
					+ hazard.getString(hazard
							.getColumnIndexOrThrow("expires")));
			wxText.setText(hazard.getString(hazard
					.getColumnIndexOrThrow("text")));
			// Closed here, so the activity must not requery it when it restarts.
			stopManagingCursor(hazard);
			hazard.close();
		}
		wxHazardDbAdapter.close();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("_id", wxRowId);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// No NotificationService alarms fire while this screen is shown.
		am.cancel(wxAlarmSender);
		wxHazardDbAdapter.open();
		populateFields();
	}

	@Override
	protected void onResume() {
		super.onResume();
		wxHazardDbAdapter.open();
		populateFields();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only when the activity is finishing, and notifications are on, is the alarm restarted,
		// firing now and then every saved interval in minutes.
		if (isFinishing()) {
			SharedPreferences settings = getSharedPreferences(Constants.SETTINGS_NAME, MODE_PRIVATE);
			wxHazardDbAdapter.close();
			long firstTime = SystemClock.elapsedRealtime();
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			if (settings.getBoolean("wxNotification", true))
				am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime,
						settings.getInt("wxInterval", 15) * Constants.minute, wxAlarmSender);
		}
	}

}
