/*
 * Binder for SimpleAdapter that fills ImageViews from a URL string. It tries the wxImages cache
 * first, then downloads with Util.fetchImage, and falls back to the getIcon bitmap when there is
 * no URL, no bitmap or a fetch error. TextViews given a SpannableString keep their spans. Any
 * other pairing returns false, so SimpleAdapter binds the view itself.
 */
package com.sylara.handwx.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sylara.handwx.R;
import com.sylara.handwx.util.Util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

public class ImageViewBinder implements SimpleAdapter.ViewBinder {
	public static final String TAG = "HandWx - ViewBinder";
	HashMap<String,Bitmap> wxImages = new HashMap<String,Bitmap>();
	Context wxContext;
		
	public ImageViewBinder ( HashMap<String,Bitmap> images, Context context) {
		// The caller's map is stored by reference, replacing the empty map from the field
		// initializer, so entries the caller adds later are found here.
		wxImages = images;
		wxContext = context;
	}
	
	@Override
	public boolean setViewValue(View view, Object object, String string) {
		// The literal none doubles as the no-URL marker, so a bound value of none also yields the
		// icon.
		String url_string = "none";
		if (view instanceof ImageView) {
			ImageView iv = (ImageView)view;
			if (object instanceof SpannableString) {
				url_string = ((SpannableString)object).toString();
			}
			if (object instanceof String) {
				url_string = (String)object;
			}
			Bitmap bm;
			// Values that are neither String nor SpannableString, null included, get the icon.
			if (!(object instanceof String) && !(object instanceof SpannableString)) {
	            bm = getIcon();
	            iv.setImageBitmap(bm);
	            return true;
	       }
			if (url_string.equals("none")) {
				bm = getIcon();
	            iv.setImageBitmap(bm);
	            return true;
			}
			// With a null cache this branch is skipped and the method returns false, leaving the
			// ImageView to SimpleAdapter's default binding.
			if ( wxImages != null) {
				bm = wxImages.get(url_string);
	            if ( bm != null) {
	            	iv.setImageBitmap(bm);
	            	return true;
	            } else {
	            	try {
	            	// On a cache miss the image is downloaded inline while the row is being bound.
	            	bm = Util.fetchImage(url_string);
	                   if (bm != null) {
		                	iv.setImageBitmap(bm);
		                	return true;
	                   } else {
	                   bm = getIcon();
		                   iv.setImageBitmap(bm);			                   
		                   return true;
	                   }
	            	} catch (MalformedURLException e) {
	                       bm = getIcon();
		                   iv.setImageBitmap(bm);			                   
		                   return true;
	                } catch (IOException e) {
	                       bm = getIcon();
		                   iv.setImageBitmap(bm);			                   
		                   return true;
	                }
	            }
	        }
		} else if (view instanceof TextView && object instanceof SpannableString) {
			SpannableString s = (SpannableString)object;
			TextView v = (TextView)view;
			// The SPANNABLE buffer type keeps the string's spans on the displayed text.
			v.setText(s,TextView.BufferType.SPANNABLE);
			return true;
		}
	    return false;
	}

	public Bitmap getIcon() {
 		BitmapDrawable bmd = (BitmapDrawable) wxContext.getResources().getDrawable(R.drawable.weathertop_icon);
 		Bitmap bm = bmd.getBitmap();
		return bm;
	}
}
