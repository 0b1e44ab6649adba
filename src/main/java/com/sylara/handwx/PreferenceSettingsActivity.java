/*
 * Settings screen for two stored preferences: the hazard interval and whether the notification
 * alarm runs. On open it reads them from the shared settings file, with defaults of 15 and true.
 * The checkbox enables the interval field only while it is checked. Saving accepts an interval
 * from 5 to 60, writes both values to preferences, returns them as result extras, and finishes. An
 * invalid entry selects the text and keeps the screen open.
 */
package com.sylara.handwx;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

public class PreferenceSettingsActivity extends Activity {	
	EditText dayText;
	EditText hazardIntervalText;
	CheckBox runNotification;
		
	@Override
	protected void onCreate(Bundle icicle) {
		
		// initialize the activity
		
		super.onCreate(icicle);
		
		setContentView(R.layout.settings);		
		SharedPreferences settings = getSharedPreferences(Constants.SETTINGS_NAME, MODE_PRIVATE);
		int interval = settings.getInt("wxInterval", 15);
		boolean runAlarm = settings.getBoolean("wxNotification", true); 	
		hazardIntervalText = (EditText) findViewById(R.id.interval_entry);
		hazardIntervalText.setText(String.valueOf(interval));
		hazardIntervalText.setEnabled(runAlarm);
		runNotification = (CheckBox) findViewById(R.id.notification_alarm_checkbox);
		// Attaching the listener before setChecked keeps the checkbox and the field's enabled
		// state in agreement from the start.
		runNotification.setOnCheckedChangeListener(check);		
		runNotification.setChecked(runAlarm);
						
        Button confirmButton = (Button) findViewById(R.id.settings_entry);
		confirmButton.setOnClickListener(save);
	}
	
    private CompoundButton.OnCheckedChangeListener check =
    	new CompoundButton.OnCheckedChangeListener() {
	    	@Override
	    	public void onCheckedChanged(CompoundButton check, boolean isChecked) {
				if (isChecked) {
					hazardIntervalText.setEnabled(true);
				} else {
					hazardIntervalText.setEnabled(false);						
				}									
			}
    };

    private View.OnClickListener save = new View.OnClickListener() {
        public void onClick(View v) {
			Intent result = new Intent();
			Editable interval_editable = hazardIntervalText.getText();
			String interval_string = "";
			// An empty entry leaves interval_string empty, so interval stays 0.
			if (interval_editable != null && interval_editable.length() > 0) {
				interval_string = interval_editable.toString().trim();
			}
			int interval = 0;			
			if (interval_string != null && !interval_string.equals("")) {
				try {
					interval = Integer.valueOf(interval_string);
				} catch (NumberFormatException e) {
					// we'll check for a valid number below
				}
			}
			// A 0 from an empty or non-numeric entry also fails here; for example "4" and "abc"
			// are rejected while "5" and "60" pass.
			if (interval < 5 || interval > 60) {
				// bad number, bad, bad...try again
				hazardIntervalText.selectAll();
			} else {								
				boolean alarm = runNotification.isChecked();	
				// The result extras use the same keys as the stored preferences.
				result.putExtra("wxInterval", interval); 
				result.putExtra("wxNotification", alarm);
				PreferenceSettingsActivity.this.setResult(RESULT_OK, result);
				
				// We need an Editor object to make preference changes.
			    SharedPreferences settings = getSharedPreferences(Constants.SETTINGS_NAME, MODE_PRIVATE);
			    SharedPreferences.Editor editor = settings.edit();
			    editor.putInt("wxInterval", interval);
			    editor.putBoolean("wxNotification", alarm);
			    // commit writes synchronously, so the values are stored before finish closes the
			    // screen.
			    editor.commit();
				
				PreferenceSettingsActivity.this.finish();
			}
        }
    };
}
