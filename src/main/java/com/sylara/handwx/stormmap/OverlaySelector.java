/*
 * Lets the user choose whether the radar and lightning overlays are shown. The choices go back to
 * the calling activity as the boolean extras "wxRadar" and "wxLightning" with RESULT_OK.
 */
package com.sylara.handwx.stormmap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.sylara.handwx.R;

public class OverlaySelector extends Activity {
	CheckBox wxRadarCheck, wxLightningCheck;
	Button wxOverlayButton;
	
	private View.OnClickListener click = new View.OnClickListener() {
		public void onClick(View button) {
			Intent result = new Intent();
			boolean doRadar = wxRadarCheck.isChecked();
			boolean doLightning = wxLightningCheck.isChecked();
			result.putExtra("wxRadar", doRadar);
			result.putExtra("wxLightning", doLightning);
            setResult(RESULT_OK, result);
            // finish closes the screen right after the result is set, so the caller receives it
            // when this activity ends.
            finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		boolean wxRadar = true;
		boolean wxLightning = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.overlay_selection);
		wxRadarCheck = (CheckBox)findViewById(R.id.overlay_radar_checkbox);
		wxLightningCheck = (CheckBox)findViewById(R.id.overlay_lightning_checkbox);
		wxOverlayButton = (Button)findViewById(R.id.overlay_selection_button);
		wxOverlayButton.setOnClickListener(click);
		// Both boxes start checked. Saved state can override them, and intent extras are applied
		// last so they win. A key that is absent from a bundle that is present reads as false.
		if (savedInstanceState != null) {
			wxRadar = savedInstanceState.getBoolean("wxRadar");
			wxLightning = savedInstanceState.getBoolean("wxLightning");
		}
		Bundle extras = getIntent().getExtras(); 
		if (extras != null) {
			wxRadar = extras.getBoolean("wxRadar");
			wxLightning = extras.getBoolean("wxLightning");
		}
		wxRadarCheck.setChecked(wxRadar);
		wxLightningCheck.setChecked(wxLightning);
	}
}
