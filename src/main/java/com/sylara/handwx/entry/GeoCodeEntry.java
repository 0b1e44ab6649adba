/*
 * Declares an activity that adds nothing to Activity.
 */
package com.sylara.handwx.entry;

import android.app.Activity;

public class GeoCodeEntry extends Activity {

}
