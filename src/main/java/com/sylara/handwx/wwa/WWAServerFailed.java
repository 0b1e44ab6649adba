package com.sylara.handwx.wwa;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.sylara.handwx.Constants;
import com.sylara.handwx.R;

/**
 * Activity shown when the HandWx server could not be reached.
 */
public class WWAServerFailed extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_server_failed);

		// Falls back to 30 when the wxInterval setting was never stored.
		int wxInterval = getSharedPreferences(Constants.SETTINGS_NAME, MODE_PRIVATE).getInt("wxInterval", 30);
	    
		TextView mRetry = (TextView) findViewById(R.id.notification_retry);
	    // With the default, the message ends in "30 minutes".
	    mRetry.setText(getText(R.string.notification_retry).toString() + wxInterval + " minutes");
	}
	
}
