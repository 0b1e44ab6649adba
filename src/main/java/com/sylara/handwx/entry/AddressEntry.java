/*
 * Collects a street address, a city and a state, geocodes them and returns the result to the
 * calling activity. Typed values survive recreation through onSaveInstanceState and come back in
 * onCreate; empty fields show hints instead. The button handler checks address, then city, then
 * state, and selects the text of the first empty or invalid field. On success it asks Geocoder for
 * up to 15 matches. It returns either coordinates or a zip flag, together with city, state and the
 * joined address, using RESULT_OK.
 */
package com.sylara.handwx.entry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.sylara.handwx.R;
import com.sylara.handwx.util.Util;

import java.util.List;
import java.util.Locale;

public class AddressEntry extends Activity implements View.OnKeyListener {
	/**
	 * Looked up again with findViewById in the save and click paths, not only in onCreate.
	 */
	EditText wxAddress_entry;
	EditText wxCity_entry;
	EditText wxState_entry;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		String street_address = null;
		String city = null;
		String state = null;

		// icicle is null on first launch, so all three values stay null and the hints are shown.
		if (icicle != null) {
			street_address = icicle.getString("street_address");
			city = icicle.getString("city");
			state = icicle.getString("state");
		}
		setContentView(R.layout.address);
		
		wxAddress_entry = (EditText)findViewById(R.id.address_address_entry);
		if (street_address != null && !street_address.equals(""))
			wxAddress_entry.setText(street_address);
		else
			wxAddress_entry.setHint(R.string.address_address_entry_hint);
		wxAddress_entry.setOnKeyListener(this);

		wxCity_entry = (EditText)findViewById(R.id.address_city_entry);
		if (city != null && !city.equals(""))
			wxCity_entry.setText(city);
		else
			wxCity_entry.setHint(R.string.address_city_entry_hint);
		wxCity_entry.setOnKeyListener(this);

		wxState_entry = (EditText)findViewById(R.id.address_state_entry);
		if (state != null && !state.equals(""))
			wxState_entry.setText(state);
		else
			wxState_entry.setHint(R.string.address_state_entry_hint);
		wxState_entry.setOnKeyListener(this);
		
		Button confirmButton = (Button) findViewById(R.id.address_entry_button);
		confirmButton.setOnClickListener(fetch);

	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		wxAddress_entry = (EditText)findViewById(R.id.address_address_entry);
		// Only non-empty fields are saved, so a missing key reads back as null and the hint
		// returns.
		if (wxAddress_entry.getText().length() > 0) {
			String street_address = wxAddress_entry.getText().toString().trim();
			outState.putString("street_address", street_address);
		}

		wxCity_entry = (EditText)findViewById(R.id.address_city_entry);
		Editable city_e = wxCity_entry.getText();
		if (city_e.length() > 0) {
			String city = wxCity_entry.getText().toString().trim();
			outState.putString("city", city);
		}

		wxState_entry = (EditText)findViewById(R.id.address_state_entry);
		Editable state_e = wxState_entry.getText();
		if (state_e.length() > 0) {
			String state = wxState_entry.getText().toString().trim();
			outState.putString("state", state);
		}
		
	}

	private View.OnClickListener fetch = new View.OnClickListener() {
		public void onClick(View v) {
			wxAddress_entry = (EditText)findViewById(R.id.address_address_entry);
			if (wxAddress_entry.getText().length() > 0) {
				String street_address = wxAddress_entry.getText().toString().trim();
				wxCity_entry = (EditText)findViewById(R.id.address_city_entry);
				Editable city_e = wxCity_entry.getText();
				if (city_e.length() > 0) {
					// City is lower-cased before Util.capitalize; state is upper-cased before
					// States.isStateValid, so ca and CA are treated alike.
					String city = Util.capitalize(wxCity_entry.getText().toString().trim().toLowerCase());
					wxState_entry = (EditText)findViewById(R.id.address_state_entry);
					Editable state_e = wxState_entry.getText();
					if (state_e.length() > 0) {
						String state = wxState_entry.getText().toString().trim().toUpperCase();
						if (!States.isStateValid(state))
							wxState_entry.selectAll();
						else {
							// The query joins the parts with commas, for example 12 Main St,
							// Salem, OR.
							String address = street_address + ", " + city + ", " + state;
							
							// Locale in case of Geocoder
							Locale locale = new Locale("en","us");
							List<Address> addresses = null;

							Geocoder geoCoder = new Geocoder(AddressEntry.this, locale);
							try {
								 // The corners span the whole globe, so they filter nothing. If
								 // this throws, the dialog is shown, but execution goes on with
								 // addresses still null.
								 addresses = geoCoder.getFromLocationName(address, 15, -90.0d, -180.0d, 90.0d, 180.0d);
							}
							catch (Exception e) {
								new AlertDialog.Builder(AddressEntry.this)
								.setTitle(R.string.geo_code_title)
								.setIcon(R.drawable.weathertop_icon)
								.setMessage(R.string.geo_code_message)
								.setPositiveButton("OK",new DialogInterface.OnClickListener() 
								{
				                    // The OK button only dismisses the dialog.
				                    public void onClick(DialogInterface dialog, int whichButton) {
				                        
				                    }
				                })
								.setCancelable(true)
				                .show();
							}
							// -9999 marks no coordinates; the check below accepts only values
							// above -999, which every real latitude and longitude is.
							double lat = -9999.0d;
							double lon = -9999.0d;
							String zip = "";
							// done starts true and becomes false only when reading a match throws;
							// the first match that reads without error ends the loop.
							boolean done = true;
							if (addresses != null) {
								// For a normal first match, the coordinates are read, done stays
								// true, zip stays empty, and the loop breaks at i = 0.
								for (int i = 0; i < addresses.size(); i++) {
									try {
										lat = addresses.get(i).getLatitude();
										lon = addresses.get(i).getLongitude();
									}
									catch (Exception e) {
										done = false;
									}
									if (!done)
										try {
											zip = addresses.get(i).getPostalCode();
										}
										catch (Exception e) {
											done = false;
										}
									if (done)
										break;
								}
							}
							Intent result = new Intent();
							// Coordinates are sent only when no zip was taken and both values have
							// left the -9999 marker. An empty or null list leaves them at the
							// marker, so none are sent.
							if (done && zip.equals("") && lat > -999.0 && lon > -999.0) {
								result.putExtra("LATITUDE", String.valueOf(lat));
								result.putExtra("LONGITUDE", String.valueOf(lon));
							}
							// A non-empty zip adds only the forecast-type flag zip; the zip value
							// itself is not put in the Intent.
							if (done && !zip.equals(""))
								result.putExtra("wxForecastType", "zip");
							// CITY, STATE and ADDRESS are returned even when geocoding produced
							// nothing.
							result.putExtra("CITY", city);
							result.putExtra("STATE", state);
							result.putExtra("ADDRESS", address);
							setResult(RESULT_OK, result);
							finish();
						}
					}
					else
						// State
						wxState_entry.selectAll();
				}
				else
					// City
					wxCity_entry.selectAll();
			}
			else
				// Address
				wxAddress_entry.selectAll();
		}
	}; 

    /**
     * Returns true only for the key-down of Enter or D-pad center, which consumes that event;
     * other keys and key-ups go on to default handling.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Capture carriage return and move on to the next field
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Move to the next field
            	(v.focusSearch(View.FOCUS_DOWN)).requestFocus();
                return true;
			default:
				break;
            }
        }
        return false;
    }

}
