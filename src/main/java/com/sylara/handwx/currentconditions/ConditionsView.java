/*
 * Row view that inflates the conditions layout into itself, looks up its widgets once, and fills
 * them from a Conditions record. update refills the same widgets so that the adapter can reuse a
 * row for another record, and rowid keeps that record's id.
 */
package com.sylara.handwx.currentconditions;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylara.handwx.R;

public class ConditionsView  extends LinearLayout {
	Context wxContext;
	/**
	 * Id of the record currently shown; update changes it when the row is reused.
	 */
	long rowid;
	ImageView wxIcon;
	TextView wxTitle;
	TextView wxTime;
	TextView wxTemperature;
	TextView wxWeatherSummary;
	TextView wxWind;
	TextView wxHumidity;
	TextView wxDewPoint;
	TextView wxPressure;
	TextView wxSunrise;
	TextView wxSunset;
	

	public ConditionsView(Context context, Conditions conditions) {
		super(context);
		
		wxContext = context;
	
		// Record the rowid for reference
		rowid = conditions.getId();
		
		// Inflate the layout xml for the view
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as root adds the layout's children to it, so the findViewById
		// calls below find them.
		li.inflate(R.layout.conditions, this);
		
		// Get all the views in the layout
		wxIcon = ((ImageView) findViewById(R.id.conditions_icon));
	    wxTitle = ((TextView) findViewById(R.id.conditions_title));
		wxTime = ((TextView) findViewById(R.id.conditions_time));
		wxTemperature = ((TextView) findViewById(R.id.conditions_temperature));
		wxWeatherSummary = ((TextView) findViewById(R.id.conditions_weather));
		wxWind = ((TextView) findViewById(R.id.conditions_wind));
		wxHumidity = ((TextView) findViewById (R.id.conditions_humidity));
		wxDewPoint = ((TextView) findViewById(R.id.conditions_dew_point));
		wxPressure = ((TextView) findViewById(R.id.conditions_pressure));
		wxSunrise = ((TextView) findViewById (R.id.conditions_sunrise));
		wxSunset = ((TextView) findViewById (R.id.conditions_sunset));
		

		// Set the values for the view's widgets
		wxTitle.setText(conditions.getTitle_phrase());
		// The bold title is set only here; update changes the text only and keeps this typeface.
		wxTitle.setTypeface(Typeface.DEFAULT_BOLD);
		wxTime.setText(conditions.getTime_phrase());
		// A missing bitmap, for example after a failed download, falls back to the bundled default
		// drawable.
		if (conditions.getIcon() == null) {
			wxIcon.setImageDrawable(wxContext.getResources().getDrawable(R.drawable.weathertop_icon));
			// TODO Add a method to fetch the the icon from the web
		} else {
		    wxIcon.setImageBitmap(conditions.getIcon());
		}
		wxTemperature.setText(conditions.getTemperature());	
		wxWind.setText(conditions.getWind_phrase());
		wxWeatherSummary.setText(conditions.getWeather_summary_phrase());
		wxHumidity.setText(conditions.getHumidity_phrase());
		wxDewPoint.setText(conditions.getDewPoint_phrase());
		wxPressure.setText(conditions.getPressure_phrase());
		wxSunrise.setText(conditions.getSunrise());
		wxSunset.setText(conditions.getSunset());
		
	}

	/**
	 * Must set the same widgets as the constructor; a widget left out here would keep the previous
	 * record's value when the row is reused.
	 */
	public void update(Conditions conditions) {
		// Update the widgets with the given conditions.
		rowid = conditions.getId();
		wxTitle.setText(conditions.getTitle_phrase());
		wxTime.setText(conditions.getTime_phrase());
		if (conditions.getIcon() == null) {
			wxIcon.setImageDrawable(wxContext.getResources().getDrawable(R.drawable.weathertop_icon));
			// TODO Add a method to fetch the the icon from the web
		} else {
		    wxIcon.setImageBitmap(conditions.getIcon());
		}
		wxTemperature.setText(conditions.getTemperature());	
		wxWind.setText(conditions.getWind_phrase());
		wxWeatherSummary.setText(conditions.getWeather_summary_phrase());
		wxHumidity.setText(conditions.getHumidity_phrase());
		wxDewPoint.setText(conditions.getDewPoint_phrase());
		wxPressure.setText(conditions.getPressure_phrase());
		wxSunrise.setText(conditions.getSunrise());
		wxSunset.setText(conditions.getSunset());
	}

	public long getRowid() {
		return rowid;
	}

	public void setRowid(long rowid) {
		this.rowid = rowid;
	}

}
