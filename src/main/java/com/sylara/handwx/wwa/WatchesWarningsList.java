package com.sylara.handwx.wwa;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.sylara.handwx.NotificationService;
import com.sylara.handwx.R;
import com.sylara.handwx.WatchesWarningsActivity;
import com.sylara.handwx.entry.UserLocation;
import com.sylara.handwx.entry.UserLocationDbAdapter;
import com.sylara.handwx.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * This screen lists stored watches and warnings for one user location, downloading new ones first
 * unless it was launched by the service.
 */
public class WatchesWarningsList extends ListActivity 
{
    PendingIntent wxAlarmSender;

    private static final int HAZARD_SHOW_ACTIVITY = 8;

    //  wxWindowProgressBar tells whether the window progress bar feature was granted
    public boolean wxWindowProgressBar;
    int wxProgress;

    GetWatchesWarnings wxGetHazards;
    WWAContentHandler wxWWAContentHandler;
    UserLocation wxUserLocation;
    /**
     * Row 1 is used when the intent carries no extras.
     */
    long wxUserEntryId = 1;
    WWADbAdapter wxHazardsDbAdapter;
    UserLocationDbAdapter wxUserEntryDbAdapter;
    int wxProgressCounter = 0;
    boolean wxDone = true;
    boolean wxDisplayAlert = false;
    boolean wxDestroyed = false;
    String wxSource;
    Thread wxThread;
    Handler wxProgressHandler = new Handler();
    Handler wxUpdateHandler = new Handler();
    

//thread handling
final public Runnable wxUpdateResults = new Runnable() {
    public void run() {
        // Setting done stops the progress loop from reposting itself.
        wxDone = true;
        wxProgressHandler.removeCallbacks(wxUpdateProgress);

        if (wxWindowProgressBar)
        {
            setProgressBarVisibility(false);
        }
        // This lets fillData show the empty-list dialog once after a fetch.
        wxDisplayAlert = true;
        fillData();
    }
};

final public Runnable wxUpdateProgress = new Runnable() {
    public void run() 
    {
        // Each 500 ms tick adds 100, so the bar reaches the window maximum of 10000 after 100
        // ticks (about 50 seconds), and then the counter starts again from 0.
        wxProgress = (wxProgressCounter * 100);
        if (wxProgress > 10000)
            wxProgressCounter = 0;
        setProgress(wxProgress);                
        // The loop keeps reposting itself only while the download is running. Removing first keeps
        // a single chain of callbacks alive.
        if (!wxDone)
        {
        	wxProgressHandler.removeCallbacks(this);
        	wxProgressHandler.postDelayed(this, 500);
            wxProgressCounter++;
        }
    }
};

protected void startProgress(int milliSecondDelay)
{
	wxProgressCounter = 0;
	setProgress(0);
	setProgressBarVisibility(true);
	wxProgressHandler.removeCallbacks(wxUpdateProgress);
    wxProgressHandler.postDelayed(wxUpdateProgress, milliSecondDelay);
}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //turn this on to ensure progress bar can show
        wxWindowProgressBar = requestWindowFeature(Window.FEATURE_PROGRESS);
    	this.wxAlarmSender =  PendingIntent.getService(this, 0, new Intent(this, NotificationService.class), 0);		
        setContentView(R.layout.hazards_list);
        wxWWAContentHandler = new WWAContentHandler();		
        wxGetHazards = new GetWatchesWarnings(getText(R.string.hazards_url).toString(), wxWWAContentHandler);
        
        wxHazardsDbAdapter = new WWADbAdapter(this);
        wxHazardsDbAdapter.open();
        wxUserEntryDbAdapter = new UserLocationDbAdapter(this);

        Intent intent = getIntent();
        if (intent != null)
        {
        	Bundle extras= intent.getExtras();
	        if (extras != null)
	        {
	        	wxUserEntryId = extras.getLong("row_id");
	        	wxSource = extras.getString("intent_source");
	        }
        }
        // When started from the notification service, nothing is downloaded and only the stored
        // hazards are shown.
        if ("service".equals(wxSource))
        {
            wxDisplayAlert = true;
            fillData();
        }
        else
        {
            // This must be cleared before startProgress, otherwise wxUpdateProgress runs once and
            // stops.
            wxDone = false;
            fetchHazardsFromUserEntry(wxUserEntryId);
            startProgress(500);
        }
        
    }

    private void fetchHazardsFromUserEntry(long row_id) 
    {
    	//use data from userEntry db 
    	wxUserEntryDbAdapter.open();
    	wxUserLocation = wxUserEntryDbAdapter.fetchUserLocation(row_id);
    	wxUserEntryDbAdapter.close();
    	
    	// The download and database work run off the UI thread. Views are touched only through
    	// wxUpdateHandler, which posts wxUpdateResults back to the main thread.
    	wxThread =  new Thread() { 
    		public void run() { 
    	    	long now = System.currentTimeMillis();
    	    	//FIRST, delete any expired watches/warnings
    	    	wxHazardsDbAdapter.deleteExpiredHazards(now);

    	    	//SECOND, download to wx object
    	        String url = wxGetHazards.getURL(wxUserLocation, false, WatchesWarningsList.this);
    	        wxGetHazards.fetchContent(url);

    	        //THIRD, convert wx object to local db
    	        WWA wwa = wxWWAContentHandler.getHazard();
    	        // A hazard missing any field is not stored, but the results are still posted
    	        // below.
    	        if (wwa != null && wwa.getExpires() != null && wwa.getLocation() != null && wwa.getText() != null && wwa.getTitle() != null && wwa.getWwa() != null && wwa.getZip() != null)
    	        {
    	        	// If hashing fails, every such hazard shares this id, so only the first one is
    	        	// ever stored.
    	        	String info_id = "NOTUNIQUEENCODINGERROR";
    	            try {
    					info_id = Util.MD5Encode(wwa.toString());
    				} catch (UnsupportedEncodingException e) {
    				}
    	        	Cursor aCursor = wxHazardsDbAdapter.fetchHazard(info_id);
   	                // A hazard is inserted only when no row with this hash exists and its expiry
   	                // parses and has not yet passed.
   	                Date expires = wxHazardsDbAdapter.NWSDateStringToDate(wwa.getExpires());
   	                if (aCursor == null && (expires != null) && (now < expires.getTime()))
   	                {	        
   	                	wxHazardsDbAdapter.createHazard(info_id, wxUserEntryId, wwa.getZip(), wwa.getLocation(), wwa.getTitle(), wwa.getWwa(), wwa.getText(), wwa.getExpires());   	                	
   	                }
   	                else
   	                {	        	
   	                	if (aCursor != null)
   	                		aCursor.close();
   	                }
   	            }
   	            	        	
    	        //post final data, or close the database if the screen has gone meanwhile
    	        synchronized (WatchesWarningsList.this) {
    	        	wxThread = null;
    	        	if (wxDestroyed)
    	        		wxHazardsDbAdapter.close();
    	        	else
    	        		wxUpdateHandler.post(wxUpdateResults);
    	        }
            }
        };
        wxThread.start();
	}

	@Override
    protected void onStart ()
    {
	    super.onStart();
		//cancel any pending notification alarm
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // This matches the service PendingIntent built in onCreate with the same intent and
        // request code 0, so it cancels an alarm set elsewhere with that intent.
        am.cancel(this.wxAlarmSender);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Intent i = new Intent(this, WatchesWarningsActivity.class);
        // The id is the _id of the clicked hazard row from the cursor.
        i.putExtra("_id", id);
        startActivityForResult(i, HAZARD_SHOW_ACTIVITY);
    }
 
    protected void onActivityResult(int requestCode, int resultCode,
            String data, Bundle extras) {
        fillData();
    }
    
    private void fillData() {
        setProgressBarVisibility(false);
        
        // The list is built only when this location has stored hazards. Otherwise the dialog is
        // shown at most once per fetch.
        if (wxHazardsDbAdapter.countHazards(wxUserEntryId) > 0)
    	{
    	    Cursor hazardCursor = wxHazardsDbAdapter.fetchAllHazards(wxUserEntryId);
    	    startManagingCursor(hazardCursor);
    	
    	    // Create an array to specify the fields we want to display in the list
    	    String[] from = new String[]{"title"};
    	
    	    // and an array of the fields we want to bind those fields to 
    	    int[] to = new int[]{R.id.title};
    	
    	    // Now create a simple cursor adapter and set it to display
    	    SimpleCursorAdapter hazards = 
    	        new SimpleCursorAdapter(this, R.layout.hazard_row, hazardCursor, from, to);
    	
    	    //create header
    	    ListView aListView = getListView();
            TextView aTextView = new TextView(this);
            aTextView.setText(R.string.hazards_label);
            // The header and footer are added before setListAdapter. Passing false makes them
            // unselectable.
            aListView.addHeaderView(aTextView, null, false);
            TextView bTextView = new TextView(this);
            bTextView.setText(R.string.hazards_label);
            aListView.addFooterView(bTextView, null, false);

    	    setListAdapter(hazards);
        }    
        else if(wxDisplayAlert)
        {
            wxDisplayAlert = false;
            // pop up a dialog box if we arrive at this page and there are no watches or warnings
            new AlertDialog.Builder(this)
					.setTitle(R.string.notification_watches_and_warnings_title)
					.setMessage(R.string.notification_no_watches_or_warnings)
					.show();
        }
    }
    
    @Override
    protected void onDestroy() 
    {
    	super.onDestroy();
    	// This closes the adapter opened in onCreate, or leaves it to a download still running,
    	// and drops the progress and results still pending.
    	wxProgressHandler.removeCallbacks(wxUpdateProgress);
    	synchronized (this) {
    		wxDestroyed = true;
    		wxUpdateHandler.removeCallbacks(wxUpdateResults);
    		if (wxThread == null)
    			wxHazardsDbAdapter.close();
    	}
    }
    
}
