/*
 * Shows lightning strikes as bolt markers on a map and opens a dialog with a strike's local time
 * and coordinates when it is tapped. The first constructor stores the strikes and the marker
 * before calling populate. populate reads size and createItem, so both fields must already be set.
 */
package com.sylara.handwx.stormmap;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.sylara.handwx.R;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class LightningOverlay extends ItemizedOverlay<OverlayItem> {
	private Context wxContext;
	private Lightning[] wxLightning;
	private Drawable wxMarker; 
		
	public LightningOverlay(Context context, Lightning[] stroke) {
		super(context.getResources().getDrawable(R.drawable.bolt));
		wxContext = context;
		wxLightning = stroke;
		wxMarker = wxContext.getResources().getDrawable(R.drawable.bolt);
		int height = wxMarker.getIntrinsicHeight();
		int width = wxMarker.getIntrinsicWidth();
		// The bounds run from zero to the marker's width and from minus its height to zero, so the
		// bottom-left corner of the bolt sits on the strike's point.
		wxMarker.setBounds(0, -height, width, 0);
		populate();
	}
	
	public LightningOverlay(Drawable defaultMarker) {
		super(defaultMarker);
	}
		
	@Override
	protected OverlayItem createItem(int i) {
		Lightning stroke = wxLightning[i];
		OverlayItem bolt = new OverlayItem(stroke.getLocation(), stroke.getName(), stroke.getDescription());
		bolt.setMarker(wxMarker);
		return bolt;
	}
	
	@Override
	public int size() {
		return wxLightning.length;
	}
	
	@Override
	/**
	 * Called when the user taps on the lightning strike marker.
	 */
	protected boolean onTap(int i) {
		// Here create a time in local time from the returned time.
		OverlayItem location = getItem(i);
		try {	
			Lightning stroke = wxLightning[i];
			String rawtime = stroke.getTime();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			// The UTC time is read with a minute-precision pattern, so any trailing seconds are
			// left unread. It is then reformatted as a 12-hour time in the device's default zone.
			Date parsedDate = sdf.parse(rawtime, new ParsePosition(0));
			SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
			SDF.setTimeZone(TimeZone.getDefault());
			String localtime = SDF.format(parsedDate);
			String message = "Time: " + localtime + "\n" + "Location: " + stroke.getLat() + ", " + stroke.getLon();
			AlertDialog.Builder builder = new AlertDialog.Builder(wxContext);
			builder.setTitle(location.getTitle()).setMessage(message).show();
		} catch (Exception e) {
			// If the time is missing or cannot be parsed, formatting throws and the dialog falls
			// back to the item's snippet, which holds the raw UTC time.
			AlertDialog.Builder builder = new AlertDialog.Builder(wxContext);
			builder.setTitle(location.getTitle()).setMessage(location.getSnippet()).show();
		}
		return(true);
	}
}
