/*
 * Shows a list of current weather conditions: the device's own location first, then each stored
 * favorite, fetched one at a time on background threads. Each fetch runs in fetchConditions, which
 * leaves its result in wxTemp and posts wxUpdateResults to the UI handler. That runnable files the
 * result in the list, the location database and the cache, then either fetches the next favorite
 * from the cursor or ends the load by setting wxDone, stopping the progress bar and arming a
 * 30-minute refresh. wxDone is the shared flag meaning no load is running; entry results, Back and
 * the delayed-entry retry check or set it before starting another fetch. onStart chooses between
 * the EULA screen, a restore of cached rows saved under 30 minutes ago, or a wait for a location
 * fix, and onDestroy cancels pending posts and restarts the cache services that onCreate stopped.
 */
package com.sylara.handwx;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sylara.handwx.activity.MainHandWxListActivity;
import com.sylara.handwx.currentconditions.Conditions;
import com.sylara.handwx.currentconditions.ConditionsCache;
import com.sylara.handwx.currentconditions.ConditionsContentHandler;
import com.sylara.handwx.currentconditions.ConditionsListAdapter;
import com.sylara.handwx.currentconditions.GetCurrentConditions;
import com.sylara.handwx.currentconditions.Place;
import com.sylara.handwx.entry.AddressEntry;
import com.sylara.handwx.entry.CityStateEntry;
import com.sylara.handwx.entry.LatLonEntry;
import com.sylara.handwx.entry.UserLocation;
import com.sylara.handwx.entry.ZipEntry;
import com.sylara.handwx.version.GetVersionInfo;
import com.sylara.handwx.version.VersionContentHandler;
import com.sylara.handwx.version.VersionInfo;
import com.sylara.handwx.wwa.WWADbAdapter;
import com.sylara.handwx.wwa.WatchesWarningsList;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CurrentConditionsActivity extends MainHandWxListActivity {
	private static final String TAG = "HandWxCurrentConditions";
	/**
	 * While true, wxUpdateResults moves the favorites cursor on after each result and fetches the
	 * next row; clearing it makes the next result end the load instead.
	 */
	boolean wxLoadFavorites = true;
	String wxConditionsType = "city_state";
	/**
	 * Comes from the "wxNotification" preference in onStart or from the settings result; while
	 * true, the first load that ends shows the how-to toast once and clears it.
	 */
	boolean wxRunNotificationService = true;
	boolean wxShowNotificationMessage = true;
	boolean wxLoadingFavorites = false;
	/**
	 * Passed to getURL on every fetch; each path here that starts a fetch sets it to false first.
	 */
	boolean wxReverseGeoCode = false;
	/**
	 * Set in onCreate when the saved bundle holds "restore"; onStart then refills the list from
	 * the cache instead of fetching, but only if the save is under 30 minutes old.
	 */
	boolean wxRestore = false;
	/**
	 * One alarm intent for NotificationService, shared by startService and the cancel in the
	 * settings result, so both act on the same alarm.
	 */
	private PendingIntent wxAlarmSender;
	/**
	 * Counts 500 ms polls in wxWaitForAFix; after 20 of them, about 10 s, the wait gives up.
	 */
	int wxLocationTrys = 0;
	/**
	 * Copied from the content handler's isError after each fetch; true makes wxUpdateResults treat
	 * the result as failed even when a Conditions object came back.
	 */
	boolean wxConditionsError = false;
	Location wxLocation = null;
	/**
	 * Last provider code recorded by getProviderMessage; onStart compares it with the codes from
	 * whatIsEnabled to decide whether a saved list may be restored.
	 */
	int wxProvidersEnabled;
	/**
	 * Favorites rows opened by updateLocalConditions; wxUpdateResults reads one row per result and
	 * closes the cursor when the load ends.
	 */
	Cursor wxUserEntryCursor;
	/**
	 * Column names of wxUserEntryCursor, used as the keys when a row is copied into
	 * wxUserLocation.
	 */
	String[] wxColumnNames;
	/**
	 * Last fetch thread; onStart reads null as "no fetch has started yet".
	 */
	Thread wxThread;
	/**
	 * The fetcher in use while a fetch runs, so Back can call setStop on it; the fetch thread sets
	 * it back to null when done.
	 */
	GetCurrentConditions wxGetCurrentConditions;
	/**
	 * Parser for the running fetch; its conditions and error flag are read once fetchContent
	 * returns.
	 */
	ConditionsContentHandler wxConditionsContentHandler;
	/**
	 * Backs the list; Back replaces it with an empty adapter to clear the screen.
	 */
	ConditionsListAdapter wxConditionsListAdapter;
	/**
	 * Holds fetched results with their fetch time; wxLoadFromDb rebuilds the list from it, and
	 * onDestroy closes it.
	 */
	ConditionsCache wxConditionsCache;
	/**
	 * Time the last fetch finished, in ms, stored with the result in the cache.
	 */
	long wxNow;
	/**
	 * Time the instance state was saved, compared with now in onStart to allow a restore.
	 */
	long wxSavedDate;
	// Output
	Conditions wxTemp;
	/**
	 * Progress shown on the bar, always wxProgressCounter * 100.
	 */
	int wxProgress;
	int wxProgressCounter;
	/**
	 * Minutes between notification alarms, default 15, multiplied by Constants.minute in
	 * startService.
	 */
	int wxInterval;
	/**
	 * Result of requestWindowFeature in onCreate; stopProgress hides the bar only when it is true.
	 */
	boolean wxWindowProgressBar;
	/**
	 * True when no load is running; fetch starters set it false and the end of wxUpdateResults,
	 * endUnfetchedLoad, wxLoadFromDb or Back set it true.
	 */
	boolean wxDone;
	// Set in onDestroy, so results that background threads post later are dropped.
	boolean wxDestroyed;
	/**
	 * Carries fetch results, the location poll, the delayed entry and the periodic refresh on the
	 * UI thread.
	 */
	Handler wxUpdateHandler = new Handler();
	/**
	 * Progress ticks run on their own handler, so stopProgress and Back clear them without
	 * touching the other posts.
	 */
	Handler wxProgressHandler = new Handler();
	TextView wxHeader;
	TextView wxFooter;

	/**
	 * Entry that came back while a load was running; wxDelayedUpdate applies it once wxDone is
	 * true, and a newer entry replaces it.
	 */
	UserLocation wxDelayedUserLocation;

	/**
	 * Holds a location entered while a load is still running. It reposts itself every 1.5 s until
	 * wxDone is set, then fetches that location with the progress bar, as an idle entry does.
	 */
	public final Runnable wxDelayedUpdate = new Runnable() {
		public void run() {
			if (wxDone) {
				// Cleared first so no key from the previous fetch stays mixed in with the waiting
				// entry's keys.
				wxUserLocation.clear();
				Iterator<String> keyIt = wxDelayedUserLocation.keySet()
						.iterator();
				while (keyIt.hasNext()) {
					String key = keyIt.next();
					wxUserLocation.put(key, wxDelayedUserLocation.get(key));
				}
				// Progress restarts from 0 and the first tick comes 50 ms later, the same as an
				// entry applied while idle.
				wxProgressCounter = 0;
				startProgress(50);
				wxDone = false;
				wxUserEntry = false;
				wxLoadFavorites = false;
				wxReverseGeoCode = false;
				fetchConditions();
			} else {
				// Removing before posting keeps a single pending retry, so the check runs every
				// 1.5 s until the load ends.
				wxUpdateHandler.removeCallbacks(wxDelayedUpdate);
				wxUpdateHandler.postDelayed(wxDelayedUpdate, 1500);
			}
		}
	};

	/**
	 * Periodic refresh: when no load runs and no entry screen is open it reloads the current
	 * location and favorites and checks again in 30 min (1800000 ms); otherwise it retries in 10
	 * min (600000 ms).
	 */
	public final Runnable wxUpdateLocalConditions = new Runnable() {
		public void run() {
			if (wxDone && !wxUserEntry) {
				updateLocalConditions();
				// The end of the load re-arms this runnable at 30 min too; removing first keeps
				// just one copy pending.
				wxUpdateHandler.removeCallbacks(wxUpdateLocalConditions);
				wxUpdateHandler.postDelayed(wxUpdateLocalConditions, 1800000);
			} else {
				wxUpdateHandler.removeCallbacks(wxUpdateLocalConditions);
				wxUpdateHandler.postDelayed(wxUpdateLocalConditions, 600000);
			}
		}
	};

	/**
	 * Polls the application's location every 500 ms after a start or refresh; with a fix, or after
	 * giving up, it calls updateLocalConditions, which starts the load and its progress bar.
	 */
	public final Runnable wxWaitForAFix = new Runnable() {
		public void run() {
			Log.d(TAG, "Starting to wait for location fix...");
			Location loc = ((HandWx) getApplication()).getLocation();
			String lat_s = null;
			String lon_s = null;
			// Without a fix both strings stay null, which sends the poll to the retry or give-up
			// branch.
			if (loc != null) {
				lat_s = String.valueOf(loc.getLatitude());
				lon_s = String.valueOf(loc.getLongitude());
			}

			if ((lat_s != null) && (lon_s != null)) {
				wxUserLocation.put("lat", lat_s);
				wxUserLocation.put("lon", lon_s);
				// Reset so the next wait starts its count from zero.
				wxLocationTrys = 0;

				// There appears to be a location.
				if (((HandWx) getApplication()).isNetworkAvailable() == false) {
					// With a fix but no network, the user is told and the load is closed through
					// endUnfetchedLoad, so the bar stops and the refresh is armed as if a load had
					// finished.
					new AlertDialog.Builder(CurrentConditionsActivity.this)
							.setTitle(R.string.no_network)
							.setIcon(R.drawable.weathertop_icon)
							.setMessage(R.string.check_network)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).setCancelable(true).show();
					endUnfetchedLoad();
				} else {
					Log.d(TAG, "Location extablished at: " + lat_s + " and "
							+ lon_s);

					// This method has its own wxUpdateHandler refresh.
					updateLocalConditions();
				}
			} else if (wxLocationTrys >= 20) {
				// No fix after repeated tries, let them know we give up.
				new AlertDialog.Builder(CurrentConditionsActivity.this)
						.setTitle(R.string.bad_location_title)
						.setIcon(R.drawable.weathertop_icon)
						.setMessage(getProviderMessage())
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).setCancelable(true).show();
				// Give up after 20 polls, about 10 s: the dialog names which providers are on, and
				// getProviderMessage also records that code in wxProvidersEnabled for onStart.
				// updateLocalConditions then loads the list, using the "999" marker when the
				// application holds no coordinates.
				wxUserLocation.put("lat", "999");
				wxUserLocation.put("lon", "999");
				wxLocationTrys = 0;
				// This method has its own wxUpdateHandler refresh.
				updateLocalConditions();
			} else {
				// Neither a fix nor the limit yet: count the try and poll again in 500 ms,
				// replacing any pending copy.
				wxLocationTrys++;
				Log.d(TAG, "Wait for fix try " + wxLocationTrys);
				wxUpdateHandler.removeCallbacks(wxWaitForAFix);
				wxUpdateHandler.postDelayed(wxWaitForAFix, 500);
			}
		}
	};

	/**
	 * Runs on the UI thread after each fetch or endUnfetchedLoad. It files the result in wxTemp
	 * unless the load was already ended, then either starts the next favorite's fetch and returns,
	 * or ends the load: closes the cursor, sets wxDone, stops the bar and arms the 30-minute
	 * refresh.
	 */
	public final Runnable wxUpdateResults = new Runnable() {
		public void run() {
			if (wxDestroyed) {
				return;
			}

			// wxDone already true means Back or endUnfetchedLoad ended the load, so the result is
			// not filed and the code goes straight on to ending the chain.
			if (!wxDone) {
				// New item check to see if it was retrieved properly.
				if ((wxTemp != null) && (wxConditionsError == false)
						&& ((wxTemp.getMessage() == null) || (wxTemp
								.getMessage().equals("")))) {
					Place place = wxTemp.getPlace();
					// Lat, lon and state must all be non-empty; a result missing any of them is
					// reported as a bad location and is neither stored nor listed.
					if ((place.getLat().equals("") == false)
							&& (place.getLon().equals("") == false)
							&& (place.getState().equals("") == false)) {
						// The no-fix row built by fetchConditions has all three set to "999"; it
						// is stored as the current location but not cached, so a restore never
						// brings it back.
						if (place.getLat().equals("999")
								&& place.getLon().equals("999")
								&& place.getState().equals("999")
								&& wxUserLocation.get("type")
										.equals("location")) {
							// Prevent multiple current locations from showing
							// up.
							if (wxConditionsListAdapter.size() <= 0) {
								wxConditionsListAdapter.addItem(wxTemp);
							}
							// The id returned by the database is set on the result, and
							// onContextItemSelected later passes it on as "row_id".
							wxUserLocation.fill(wxTemp);
							// Store the current location even though no fix
							// was found.
							long id = ((HandWx) getApplication()).wxUserLocationDbAdapter
									.addOrUpdateCurrentLocation(wxUserLocation);
							wxTemp.setId(id);
						} else {
							wxUserLocation.fill(wxTemp);
							// Rows of type "location" go through addOrUpdateCurrentLocation; every
							// other type, such as "favorites", goes through add.
							if (wxUserLocation.get("type").equals("location")) {
								long id = ((HandWx) getApplication()).wxUserLocationDbAdapter
										.addOrUpdateCurrentLocation(wxUserLocation);
								wxTemp.setId(id);
							} else {
								long id = ((HandWx) getApplication()).wxUserLocationDbAdapter
										.add(wxUserLocation);
								wxTemp.setId(id);
							}

							// Cached under the location's key with the fetch time in wxNow;
							// wxLoadFromDb later drops expired entries and lists the rest.
							wxConditionsCache.addOrUpdate(wxTemp,
									wxUserLocation.getKey(), wxNow);
							wxConditionsListAdapter.addItem(wxTemp);
						}
					} else {
						new AlertDialog.Builder(CurrentConditionsActivity.this)
								.setTitle(R.string.bad_location_title)
								.setIcon(R.drawable.weathertop_icon)
								.setMessage(R.string.bad_location_message)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
											}
										}).setCancelable(true).show();
					}

					// Emptied so the next favorite or entry starts from no keys.
					wxUserLocation.clear();
				} else {
					// Failed fetch. Show the server's message if it sent one, otherwise the
					// generic bad-location text. Then stop the favorites chain, delete the
					// stored row for this location and clear it, as a good fetch does.
					String m = getText(R.string.bad_location_message).toString();
					if ((wxTemp != null)
							&& (wxTemp.getMessage() != null)
							&& (wxTemp.getMessage().equals("") == false)) {
						m = wxTemp.getMessage();
					}
					new AlertDialog.Builder(CurrentConditionsActivity.this)
							.setTitle(R.string.bad_location_title)
							.setIcon(R.drawable.weathertop_icon).setMessage(m)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).setCancelable(true).show();
					// Don't load the rest of the user entries.
					wxLoadFavorites = false;
					// For a favorite read from the cursor this id was set when its row was read,
					// so a favorite that fails to load is deleted from storage.
					boolean remove = ((HandWx) getApplication()).wxUserLocationDbAdapter
							.deleteUserLocation(wxUserLocation.getId());
					Log.d(TAG, "Removed bad location " + remove);
					wxUserLocation.clear();
				}
			}

			// Load up the rest of the user entries.
			if ((wxLoadFavorites == true) && (wxUserEntryCursor != null)
					&& (wxUserEntryCursor.moveToNext())) {
				// Each pass reads one more favorite: column 0 as its id, then every column by name
				// as a key, so the row's own fields drive getURL.
				wxUserLocation.clear();
				wxUserLocation.setId(wxUserEntryCursor.getLong(0));
				for (int i = 0; i < wxColumnNames.length; i++) {
					wxUserLocation.put(wxColumnNames[i],
							wxUserEntryCursor.getString(i));
				}
				// Favorites are fetched with wxReverseGeoCode false, as every other fetch here is.
				wxReverseGeoCode = false;
				// The network is checked again before each favorite, so a connection lost mid-load
				// ends the chain with one dialog.
				if (((HandWx) getApplication()).isNetworkAvailable() == true) {
					fetchConditions();
				} else {
					new AlertDialog.Builder(CurrentConditionsActivity.this)
							.setTitle(R.string.no_network)
							.setIcon(R.drawable.weathertop_icon)
							.setMessage(R.string.check_network)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).setCancelable(true).show();
					endUnfetchedLoad();
				}

				// Stop here; the next post of wxUpdateResults, from fetchConditions or from
				// endUnfetchedLoad above, continues or ends the chain.
				return;
			}

			// End of the load; all following steps also run when Back or endUnfetchedLoad ended it
			// early.
			wxLoadFavorites = false;
			if (wxUserEntryCursor != null) {
				// The cursor is closed only here; the next updateLocalConditions opens a new one.
				wxUserEntryCursor.close();
			}
			wxDone = true;
			stopProgress();
			if (wxRunNotificationService) {
				Toast.makeText(CurrentConditionsActivity.this,
						R.string.wwa_how_to, Toast.LENGTH_LONG).show();
				wxRunNotificationService = false;
			}
			// The next periodic refresh is due 30 min (1800000 ms) after this load ends.
			wxUpdateHandler.removeCallbacks(wxUpdateLocalConditions);
			wxUpdateHandler.postDelayed(wxUpdateLocalConditions, 1800000);
		}
	};

	/**
	 * Advances the bar by 100 for each 500 ms tick while wxDone is false, with no link to real
	 * fetch progress.
	 */
	public final Runnable wxUpdateProgress = new Runnable() {
		public void run() {
			// Keep it within the 10,000 progress bar maximum.
			wxProgress = wxProgressCounter * 100;
			if (wxProgress > 10000) {
				wxProgressCounter = 0;
			}
			setProgress(wxProgress);
			// After wxDone is set the last tick does not re-post, so the ticks stop even without
			// stopProgress.
			if (!wxDone) {
				wxProgressHandler.removeCallbacks(this);
				wxProgressHandler.postDelayed(this, 500);
				wxProgressCounter++;
			}
		}
	};

	/**
	 * Cancels pending ticks; the bar is hidden only when the window feature was granted in
	 * onCreate.
	 */
	protected void stopProgress() {
		wxProgressHandler.removeCallbacks(wxUpdateProgress);
		if (wxWindowProgressBar) {
			setProgressBarVisibility(false);
		}
	}

	/**
	 * Shows the bar from 0 and schedules the first tick after delay ms; entries use 50, loads and
	 * restores use 500.
	 */
	protected void startProgress(int delay) {
		wxProgressCounter = 0;
		setProgress(0);
		setProgressBarVisibility(true);
		// Removing first keeps only one tick chain even if a previous bar is still running.
		wxProgressHandler.removeCallbacks(wxUpdateProgress);
		wxProgressHandler.postDelayed(wxUpdateProgress, delay);
	}

	/**
	 * Restore path from onStart: drops expired cache rows, lists every remaining cached result
	 * without fetching, then ends as a finished load does and arms the 30-minute refresh.
	 */
	public final Runnable wxLoadFromDb = new Runnable() {
		public void run() {
			// Remove expired conditions from the cache.
			wxConditionsCache.cleanExpiredConditions(new Date().getTime());

			// Each cached result is added as stored, including its id, so context-menu actions
			// work on restored rows.
			List<Conditions> conditions = wxConditionsCache.getConditions();
			Iterator<Conditions> condIt = conditions.iterator();
			Conditions cond;
			while (condIt.hasNext()) {
				cond = condIt.next();
				wxConditionsListAdapter.addItem(cond);
			}

			// One notify after the bulk add refreshes the list once.
			wxConditionsListAdapter.notifyDataSetChanged();
			wxRestore = false;
			wxDone = true;
			stopProgress();
			wxUpdateHandler.removeCallbacks(wxUpdateLocalConditions);
			wxUpdateHandler.postDelayed(wxUpdateLocalConditions, 1800000);
		}
	};

	/**
	 * Asks the server for version info on a new thread so the network call stays off the UI
	 * thread; only a non-null result is posted to wxDisplayVersion.
	 */
	public final Runnable wxUpdateCheck = new Runnable() {
		public void run() {
			// Nothing here checks wxDestroyed; wxDisplayVersion does that once it runs on the UI
			// thread.
			final Thread check = new Thread() {
				public void run() {
					wxVersionContentHandler = new VersionContentHandler();
					wxGetVersionInfo = new GetVersionInfo(getText(
							R.string.version_url).toString(),
							wxVersionContentHandler);
					wxGetVersionInfo.setGo();
					String url = wxGetVersionInfo.getBaseURL();
					wxGetVersionInfo.fetchContent(url);
					// Written on the check thread and read later by wxDisplayVersion on the UI
					// thread through the post below.
					wxVersionInfo = wxVersionContentHandler.getVersionInfo();
					if (wxVersionInfo != null) {
						wxUpdateHandler.post(wxDisplayVersion);
					}
				}
			};
			check.start();
		}
	};

	/**
	 * Version fetcher, parser and result, shared between the wxUpdateCheck thread and
	 * wxDisplayVersion.
	 */
	GetVersionInfo wxGetVersionInfo;
	VersionContentHandler wxVersionContentHandler;
	VersionInfo wxVersionInfo;

	/**
	 * Offers an update only when the server's version code is higher than the installed package's;
	 * choosing yes builds a link from the server's scheme, authority, path and query values and
	 * opens it with ACTION_VIEW.
	 */
	public final Runnable wxDisplayVersion = new Runnable() {
		public void run() {
			if (wxDestroyed) {
				return;
			}
			PackageInfo packageInfo;
			try {
				packageInfo = getPackageManager().getPackageInfo(
						"com.sylara.handwx",
						PackageManager.GET_ACTIVITIES);
				// Equal or lower codes show nothing; for example, server 12 against installed 12
				// leaves the screen as it is.
				if (wxVersionInfo.getVersionCode() > packageInfo.versionCode) {
					new AlertDialog.Builder(CurrentConditionsActivity.this)
							.setTitle(R.string.update_available)
							.setIcon(R.drawable.weathertop_icon)
							.setMessage(wxVersionInfo.getMessage())
							.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											Uri.Builder builder = new Uri.Builder();
											// Scheme and authority are used only as a pair, and
											// the same pair test below decides whether any link is
											// opened; without them yes does nothing.
											if ((wxVersionInfo.getScheme() != null)
													&& (wxVersionInfo
															.getScheme()
															.equals("") == false)
													&& (wxVersionInfo
															.getAuthority() != null)
													&& (wxVersionInfo
															.getAuthority()
															.equals("") == false)) {
												builder.scheme(wxVersionInfo
														.getScheme());
												builder.authority(wxVersionInfo
														.getAuthority());
											}
											if ((wxVersionInfo.getPath() != null)
													&& (wxVersionInfo.getPath()
															.equals("") == false)) {
												builder.appendPath(wxVersionInfo
														.getPath());
											}
											// Every key in wxVersionInfo becomes a query parameter
											// with its value.
											Iterator<String> pIt = wxVersionInfo
													.keySet().iterator();
											String name;
											String value;
											while (pIt.hasNext()) {
												name = pIt.next();
												value = wxVersionInfo
														.get(name);
												builder.appendQueryParameter(
														name, value);
											}
											if ((wxVersionInfo.getScheme() != null)
													&& (wxVersionInfo
															.getScheme()
															.equals("") == false)
													&& (wxVersionInfo
															.getAuthority() != null)
													&& (wxVersionInfo
															.getAuthority()
															.equals("") == false)) {
												String uri = builder.build()
														.toString();
												Intent intent = new Intent(
														Intent.ACTION_VIEW, Uri
																.parse(uri));
												startActivity(intent);
											}
										}
									})
							.setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).setCancelable(true).show();
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The bundle exists only when the activity is re-created, and then it carries the keys
		// written by onSaveInstanceState.
		if (savedInstanceState != null) {
			wxRestore = savedInstanceState.containsKey("restore");
			if (savedInstanceState.containsKey("saved_date")) {
				wxSavedDate = savedInstanceState.getLong("saved_date");
			}
		}

		// The three cache services are stopped while this screen is open; onDestroy starts them
		// again.
		Intent cacheIntent = new Intent(this, ConditionsCacheService.class);
		stopService(cacheIntent);

		Intent forecastCacheIntent = new Intent(this,
				ForecastCacheService.class);
		stopService(forecastCacheIntent);

		Intent radarCacheIntent = new Intent(this, RadarCacheService.class);
		stopService(radarCacheIntent);

		// Window features must be requested before setContentView, so this call comes first.
		wxWindowProgressBar = requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.conditions_list);

		wxUserLocation = new UserLocation();

		// This same PendingIntent is cancelled when notifications are turned off in preferences.
		wxAlarmSender = PendingIntent.getService(this, 0, new Intent(this,
				NotificationService.class), 0);

		// The list has a header at position 0, so position 1 is the first data row, normally the
		// current location, and it gets no Remove entry.
		ListView conditionsListView = getListView();
		conditionsListView
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					public void onCreateContextMenu(ContextMenu menu,
							View view, ContextMenu.ContextMenuInfo menuInfo) {
						AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
						menu.setHeaderTitle(R.string.current_conditions_context_menu_title);
						if (info.position == 1) {
							menu.add(0, Constants.DAILY_FORECAST_MENU_ID, 1, getText(R.string.control_text_daily_forecast));
							menu.add(0, Constants.STORM_MAP_MENU_ID, 3, getText(R.string.control_text_storm_view_map));
							menu.add(0, Constants.WATCH_WARN_MENU_ID, 4, getText(R.string.control_text_hazards));
						} else {
							menu.add(0, Constants.DAILY_FORECAST_MENU_ID, 1, getText(R.string.control_text_daily_forecast));
							menu.add(0, Constants.STORM_MAP_MENU_ID, 3, getText(R.string.control_text_storm_view_map));
							menu.add(0, Constants.WATCH_WARN_MENU_ID, 4, getText(R.string.control_text_hazards));
							menu.add(0, Constants.REMOVE_MENU_ID, 5, getText(R.string.control_text_remove));
						}
					}
				});

		// Added as non-selectable, the header and footer take no clicks but still shift item
		// positions by one.
		wxHeader = new TextView(this);
		wxHeader.setGravity(Gravity.CENTER_HORIZONTAL);
		wxHeader.setText(R.string.current_conditions_header);
		conditionsListView.addHeaderView(wxHeader, null, false);

		wxFooter = new TextView(this);
		wxFooter.setGravity(Gravity.CENTER_HORIZONTAL);
		wxFooter.setText(R.string.current_conditions_footer);
		conditionsListView.addFooterView(wxFooter, null, false);

		// The adapter is set after the header and footer have been added.
		wxConditionsListAdapter = new ConditionsListAdapter(this);
		setListAdapter(wxConditionsListAdapter);

		// The cache opened here stays open until onDestroy closes it.
		wxConditionsCache = new ConditionsCache(this);

		// Check for version change.
		wxUpdateHandler.post(wxUpdateCheck);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Settings are read on every start, so changes saved elsewhere apply the next time the
		// screen is shown.
		SharedPreferences settings = getSharedPreferences(Constants.SETTINGS_NAME, MODE_PRIVATE);
		wxInterval = settings.getInt("wxInterval", 15);
		// "wxEULA" defaults to true, so with no stored value the EULA screen runs
		// instead of a load.
		boolean eula = settings.getBoolean("wxEULA", true);

		if (eula) {
			Intent intent = new Intent(this, EULAActivity.class);
			startActivityForResult(intent, Constants.EULA_ACTIVITY);
		} else {
			// The alarm is started on each start while notifications are on; startService replaces
			// any earlier alarm for the same intent.
			wxRunNotificationService = settings
					.getBoolean("wxNotification", true);
			if (wxRunNotificationService) {
				startService();
			}

			// A provider is enabled now while none was before, so don't
			// restore the saved list.
			if ((wxProvidersEnabled == Constants.NO_PROVIDER_ENABLED)
					&& ((((HandWx) getApplication()).whatIsEnabled() == Constants.GPS_PROVIDER_ENABLED)
							|| (((HandWx) getApplication()).whatIsEnabled() == Constants.NETWORK_PROVIDER_ENABLED)
							|| (((HandWx) getApplication())
								.whatIsEnabled() == Constants.NETWORK_AND_GPS_PROVIDER_ENABLED))) {
				// wxProvidersEnabled stays NO_PROVIDER_ENABLED until getProviderMessage records
				// another code, so any enabled provider skips the restore in that case.
				wxRestore = false;
			}

			// A restore needs the save to be under 30 min (1800000 ms) old; saved 20 min ago it
			// restores, saved 40 min ago wxRestore is cleared and a fetch follows.
			if (wxRestore) {
				Date now = new Date();
				if ((now.getTime() - wxSavedDate) < 1800000) {
					wxLoadFavorites = false;
					wxDone = false;
					wxUpdateHandler.post(wxLoadFromDb);
					// wxLoadFromDb runs before this first tick is due, and its stopProgress
					// cancels the bar.
					startProgress(500);
				} else {
					wxRestore = false;
				}
			}

			// Fetch only when nothing was restored, the list is empty and no load is running (none
			// has fetched yet, or the last one ended), so coming back to the screen keeps the list
			// shown and never starts a second load over a running one.
			if ((wxRestore == false) && (wxConditionsListAdapter.size() <= 0)
					&& ((wxThread == null) || wxDone)) {
				// wxDone is cleared before posting so other paths see a load in progress while the
				// fix is awaited.
				wxDone = false;
				wxLocationTrys = 0;
				wxUpdateHandler.post(wxWaitForAFix);
				Toast.makeText(this, getText(R.string.location_fix),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Starts a full load: the current location first, then the favorites cursor that
	 * wxUpdateResults walks one row at a time.
	 */
	private void updateLocalConditions() {
		// The location keys are rebuilt from the application's latest coordinates, so values left
		// by the caller are replaced.
		wxUserLocation.clear();
		if ((((HandWx) getApplication()).wxLatString == null)
				&& (((HandWx) getApplication()).wxLonString == null)) {
			wxUserLocation.put("lat", "999");
			wxUserLocation.put("lon", "999");
		} else {
			// Populate latest GPS fix if one exists.
			wxUserLocation
					.put("lat", ((HandWx) getApplication()).wxLatString);
			wxUserLocation
					.put("lon", ((HandWx) getApplication()).wxLonString);
		}
		wxUserLocation.put("type", "location");
		wxUserLocation.put("search", "latlon");
		wxLoadFavorites = true;
		wxDone = false;
		// The cursor is opened only when some stored location exists; the query then keeps only
		// rows of type "favorites", sorted by city.
		if (((HandWx) getApplication()).wxUserLocationDbAdapter
				.countUserLocations() > 0) {
			// Query the user location db for only favorites.
			wxUserEntryCursor = ((HandWx) getApplication()).wxUserLocationDbAdapter
					.fetchUserLocations("type=\"favorites\"", "city");
			// Column names are read once per load and reused for every row.
			wxColumnNames = wxUserEntryCursor.getColumnNames();
		} else {
			wxUserEntryCursor = null;
		}
		wxReverseGeoCode = false;
		// Without a network the current location is not fetched and endUnfetchedLoad closes the
		// load, so no favorites are tried.
		if (((HandWx) getApplication()).isNetworkAvailable() == true) {
			fetchConditions();
		} else {
			new AlertDialog.Builder(CurrentConditionsActivity.this)
					.setTitle(R.string.no_network)
					.setIcon(R.drawable.weathertop_icon)
					.setMessage(R.string.check_network)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).setCancelable(true).show();
			endUnfetchedLoad();
		}
		// Runs after the fetch or endUnfetchedLoad; in both cases wxUpdateResults runs later on
		// this thread, and its stopProgress cancels this bar when nothing is fetched.
		startProgress(500);
	}

	/**
	 * Ends a load that fetches nothing as a finished chain does: the posted wxUpdateResults closes
	 * the cursor, hides the bar and arms the 30 min refresh.
	 */
	private void endUnfetchedLoad() {
		// wxDone true makes wxUpdateResults skip filing wxTemp, and wxLoadFavorites false sends it
		// to the end-of-load branch.
		wxLoadFavorites = false;
		wxDone = true;
		wxUpdateHandler.post(wxUpdateResults);
	}

	/** Runs NotificationService now and then every wxInterval minutes. */
	private void startService() {
		// First run at the current elapsed time, then every wxInterval minutes; for example, the
		// default 15 gives 15 * Constants.minute between runs.
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
				wxInterval * Constants.minute, wxAlarmSender);
	}

	protected String getProviderMessage() {
		// Maps whatIsEnabled to a message and records the code in wxProvidersEnabled; a code
		// matching none of the four returns an empty string and leaves the field unchanged.
		String provider_message = "";
		if (((HandWx) getApplication()).whatIsEnabled() == Constants.GPS_PROVIDER_ENABLED) {
			wxProvidersEnabled = Constants.GPS_PROVIDER_ENABLED;
			provider_message = getText(R.string.gps_provider_enabled)
					.toString();
		} else if (((HandWx) getApplication()).whatIsEnabled() == Constants.NETWORK_PROVIDER_ENABLED) {
			wxProvidersEnabled = Constants.NETWORK_PROVIDER_ENABLED;
			provider_message = getText(R.string.network_provider_enabled)
					.toString();
		} else if (((HandWx) getApplication()).whatIsEnabled() == Constants.NETWORK_AND_GPS_PROVIDER_ENABLED) {
			wxProvidersEnabled = Constants.NETWORK_AND_GPS_PROVIDER_ENABLED;
			provider_message = getText(R.string.gps_and_network_provider_enabled)
					.toString();
		} else if (((HandWx) getApplication()).whatIsEnabled() == Constants.NO_PROVIDER_ENABLED) {
			wxProvidersEnabled = Constants.NO_PROVIDER_ENABLED;
			provider_message = getText(R.string.no_location_provider_enabled)
					.toString();
		}

		return provider_message;
	}

	/**
	 * Each call starts a new thread that writes wxTemp, wxConditionsError and wxNow and then posts
	 * wxUpdateResults, so wxUserLocation and wxReverseGeoCode must be set before the call.
	 */
	protected void fetchConditions() {
		wxThread = new Thread() {
			public void run() {
				// Rows of type "location" are the current position; every other type takes the
				// second branch, where a failure empties the result.
				if ((wxUserLocation.get("type") != null)
						&& wxUserLocation.get("type").equals("location")) {
					// Either coordinate being the "999" marker skips the network and builds the
					// no-fix row that wxUpdateResults recognizes, with no error left from an
					// earlier fetch.
					if (wxUserLocation.get("lat").equals("999")
							|| wxUserLocation.get("lon").equals("999")) {
						wxConditionsError = false;
						wxTemp = new Conditions();
						Place p = wxTemp.getPlace();
						p.setLat("999");
						p.setLon("999");
						p.setState("999");
						wxTemp
								.setTitle("Unable to find current location.");
						// The no-fix row also carries the provider message, naming which location
						// providers are on.
						wxTemp.setProviderMessage(getProviderMessage());
						wxUpdateHandler.post(wxUpdateResults);
					} else {
						try {
							// Any failure, including bad XML data, is caught
							// so the result is still posted.
							wxConditionsContentHandler = new ConditionsContentHandler();
							wxGetCurrentConditions = new GetCurrentConditions(
									getText(R.string.conditions_url)
											.toString(),
									wxConditionsContentHandler);
							// setGo arms the fetcher; Back calls setStop on the same object while
							// wxGetCurrentConditions still refers to it.
							wxGetCurrentConditions.setGo();
							String url = wxGetCurrentConditions.getURL(
									wxUserLocation, wxReverseGeoCode,
									CurrentConditionsActivity.this);
							// An empty URL counts as a failure and goes through the same catch as
							// a network or parse error.
							if (url.equals("") == true) {
								// Bail out since URL not encoded properly.
								throw new Exception(
										"Could not encode URL.");
							}
							wxGetCurrentConditions.fetchContent(url);
							wxTemp = wxConditionsContentHandler
									.getConditions();
							wxConditionsError = wxConditionsContentHandler
									.isError();
						} catch (Exception e) {
							// Only drop the result if it has no message to
							// show.
							if ((wxTemp != null)
									&& ((wxTemp.getMessage() == null) || (wxTemp
											.getMessage().equals("")))) {
								wxTemp = null;
							}
						}
						// Cleared so a later Back no longer reaches a finished fetch.
						wxConditionsContentHandler = null;
						wxGetCurrentConditions = null;
						// Taken after the fetch, so the cache time is when the data arrived, not
						// when the request started.
						wxNow = new Date().getTime();
						wxUpdateHandler.post(wxUpdateResults);
					}
				} else {
					// Entries and favorites: any failure empties the result, and wxUpdateResults
					// then deletes the stored row.
					try {
						// Any failure, including bad XML data, is caught so
						// the result is still posted.
						wxConditionsContentHandler = new ConditionsContentHandler();
						wxGetCurrentConditions = new GetCurrentConditions(
								getText(R.string.conditions_url).toString(),
								wxConditionsContentHandler);
						wxGetCurrentConditions.setGo();
						String url = wxGetCurrentConditions.getURL(
								wxUserLocation, wxReverseGeoCode,
								CurrentConditionsActivity.this);
						if (url.equals("") == true) {
							// Bail out since URL not encoded properly.
							throw new Exception("Could not encode URL.");
						}
						wxGetCurrentConditions.fetchContent(url);
						wxTemp = wxConditionsContentHandler.getConditions();
						wxConditionsError = wxConditionsContentHandler
								.isError();
					} catch (Exception e) {
						// A null result marks the location for removal.
						wxTemp = null;
					}
					wxConditionsContentHandler = null;
					wxGetCurrentConditions = null;
					wxNow = new Date().getTime();
					wxUpdateHandler.post(wxUpdateResults);
				}
			}
		};
		wxThread.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// An entry that returns while a load is running is handed to wxDelayedUpdate. Any screen's
		// return, with a result or without, ends the pause that wxUserEntry puts on the periodic refresh.
		wxUserEntry = false;
		// Each child screen is finished by its own request code; the entry results also start or
		// queue a fetch.
		switch (requestCode) {
		case Constants.SUMMARY_FORECAST_ACTIVITY:
			finishActivity(Constants.SUMMARY_FORECAST_ACTIVITY);
			break;

		case Constants.ZIP_ACTIVITY:
			finishActivity(Constants.ZIP_ACTIVITY);
			// An entry with no intent or no extras changes nothing; otherwise it is fetched now
			// when idle or queued for wxDelayedUpdate while a load runs.
			if (intent != null) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					// Idle: the entry's keys are put straight into wxUserLocation and fetched at
					// once with a 50 ms progress start.
					if (wxDone) {
						wxUserLocation.put("type", "favorites");
						wxUserLocation.put("search", "zip");
						String zip = extras.getString("ZIPCODE");
						if (zip != null) {
							wxUserLocation.put("zip", zip);
						}
						wxProgressCounter = 0;
						startProgress(50);
						wxDone = false;
						wxUserEntry = false;
						wxLoadFavorites = false;
						wxReverseGeoCode = false;
						if (((HandWx) getApplication()).isNetworkAvailable() == true) {
							fetchConditions();
						} else {
							new AlertDialog.Builder(
									CurrentConditionsActivity.this)
									.setTitle(R.string.no_network)
									.setIcon(R.drawable.weathertop_icon)
									.setMessage(R.string.check_network)
									.setPositiveButton(
											R.string.ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
												}
											}).setCancelable(true).show();
							endUnfetchedLoad();
						}
					} else {
						// Busy: a new map is built, so an entry already waiting is replaced by
						// this one.
						wxDelayedUserLocation = new UserLocation();
						wxDelayedUserLocation.put("type", "favorites");
						wxDelayedUserLocation.put("search", "zip");
						String zip = extras.getString("ZIPCODE");
						if (zip != null) {
							wxDelayedUserLocation.put("zip", zip);
						}
						wxUpdateHandler.post(wxDelayedUpdate);
					}
				}
			}
			break;
		case Constants.LATLON_ACTIVITY:
			finishActivity(Constants.LATLON_ACTIVITY);
			if (intent != null) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					// Latitude and longitude are stored as given, even when null, unlike the
					// address and city screens, which skip missing values.
					String lat = extras.getString("LATITUDE");
					String lon = extras.getString("LONGITUDE");
					if (wxDone) {
						wxUserLocation.put("type", "favorites");
						wxUserLocation.put("search", "latlon");
						wxUserLocation.put("lat", lat);
						wxUserLocation.put("lon", lon);
						wxProgressCounter = 0;
						startProgress(50);
						wxDone = false;
						wxUserEntry = false;
						wxLoadFavorites = false;
						wxReverseGeoCode = false;
						if (((HandWx) getApplication()).isNetworkAvailable() == true) {
							fetchConditions();
						} else {
							new AlertDialog.Builder(
									CurrentConditionsActivity.this)
									.setTitle(R.string.no_network)
									.setIcon(R.drawable.weathertop_icon)
									.setMessage(R.string.check_network)
									.setPositiveButton(
											R.string.ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
												}
											}).setCancelable(true).show();
							endUnfetchedLoad();
						}
					} else {
						wxDelayedUserLocation = new UserLocation();
						wxDelayedUserLocation.put("type", "favorites");
						wxDelayedUserLocation.put("search", "latlon");
						wxDelayedUserLocation.put("lat", lat);
						wxDelayedUserLocation.put("lon", lon);
						wxUpdateHandler.post(wxDelayedUpdate);
					}
				}
			}
			break;
		case Constants.ADDRESS_ACTIVITY:
			finishActivity(Constants.ADDRESS_ACTIVITY);
			if (intent != null) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					if (wxDone) {
						String lat = extras.getString("LATITUDE");
						String lon = extras.getString("LONGITUDE");
						wxUserLocation.put("type", "favorites");
						wxUserLocation.put("search", "address");
						// Only non-null values are stored, and city and state only as a pair, so a
						// result with just one of them stores neither.
						if (lat != null) {
							wxUserLocation.put("lat", lat);
						}
						if (lon != null) {
							wxUserLocation.put("lon", lon);
						}
						String address = extras.getString("ADDRESS");
						String city = extras.getString("CITY");
						String state = extras.getString("STATE");
						String zip = extras.getString("ZIPCODE");
						if (address != null) {
							wxUserLocation.put("address", address);
						}
						if (zip != null) {
							wxUserLocation.put("zip", zip);
						}
						// For example, a result with CITY but no STATE keeps only the coordinates
						// and ZIP.
						if ((city != null) && (state != null)) {
							wxUserLocation.put("city", city);
							wxUserLocation.put("state", state);
						}
						wxProgressCounter = 0;
						startProgress(50);
						wxDone = false;
						wxUserEntry = false;
						wxLoadFavorites = false;
						wxReverseGeoCode = false;
						if (((HandWx) getApplication()).isNetworkAvailable() == true) {
							fetchConditions();
						} else {
							new AlertDialog.Builder(CurrentConditionsActivity.this)
									.setTitle(R.string.no_network)
									.setIcon(R.drawable.weathertop_icon)
									.setMessage(R.string.check_network)
									.setPositiveButton(R.string.ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
												}
											}).setCancelable(true).show();
							endUnfetchedLoad();
						}
					} else {
						wxDelayedUserLocation = new UserLocation();
						String lat = extras.getString("LATITUDE");
						String lon = extras.getString("LONGITUDE");
						wxDelayedUserLocation.put("type", "favorites");
						wxDelayedUserLocation.put("search", "address");
						if (lat != null) {
							wxDelayedUserLocation.put("lat", lat);
						}
						if (lon != null) {
							wxDelayedUserLocation.put("lon", lon);
						}
						String address = extras.getString("ADDRESS");
						String city = extras.getString("CITY");
						String state = extras.getString("STATE");
						String zip = extras.getString("ZIPCODE");
						if (address != null) {
							wxDelayedUserLocation.put("address", address);
						}
						if (zip != null) {
							wxDelayedUserLocation.put("zip", zip);
						}
						if ((city != null) && (state != null)) {
							wxDelayedUserLocation.put("city", city);
							wxDelayedUserLocation.put("state", state);
						}
						wxUpdateHandler.post(wxDelayedUpdate);
					}
				}
			}
			break;
		case Constants.CITYSTATE_ACTIVITY:
			finishActivity(Constants.CITYSTATE_ACTIVITY);
			if (intent != null) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					if (wxDone) {
						String lat = extras.getString("LATITUDE");
						String lon = extras.getString("LONGITUDE");
						wxUserLocation.put("type", "favorites");
						wxUserLocation.put("search", "citystate");
						if (lat != null) {
							wxUserLocation.put("lat", lat);
						}
						if (lon != null) {
							wxUserLocation.put("lon", lon);
						}
						String city = extras.getString("CITY");
						String state = extras.getString("STATE");
						String zip = extras.getString("ZIPCODE");
						if (zip != null) {
							wxUserLocation.put("zip", zip);
						}
						if ((city != null) && (state != null)) {
							wxUserLocation.put("city", city);
							wxUserLocation.put("state", state);
						}
						wxProgressCounter = 0;
						startProgress(50);
						wxDone = false;
						wxUserEntry = false;
						wxLoadFavorites = false;
						wxReverseGeoCode = false;
						if (((HandWx) getApplication()).isNetworkAvailable() == true) {
							fetchConditions();
						} else {
							new AlertDialog.Builder(
									CurrentConditionsActivity.this)
									.setTitle(R.string.no_network)
									.setIcon(R.drawable.weathertop_icon)
									.setMessage(R.string.check_network)
									.setPositiveButton(
											R.string.ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
												}
											}).setCancelable(true).show();
							endUnfetchedLoad();
						}
					} else {
						wxDelayedUserLocation = new UserLocation();
						String lat = extras.getString("LATITUDE");
						String lon = extras.getString("LONGITUDE");
						wxDelayedUserLocation.put("type", "favorites");
						wxDelayedUserLocation.put("search", "citystate");
						if (lat != null) {
							wxDelayedUserLocation.put("lat", lat);
						}
						if (lon != null) {
							wxDelayedUserLocation.put("lon", lon);
						}
						String city = extras.getString("CITY");
						String state = extras.getString("STATE");
						String zip = extras.getString("ZIPCODE");
						if (zip != null) {
							wxDelayedUserLocation.put("zip", zip);
						}
						if ((city != null) && (state != null)) {
							wxDelayedUserLocation.put("city", city);
							wxDelayedUserLocation.put("state", state);
						}
						wxUpdateHandler.post(wxDelayedUpdate);
					}
				}
			}
			break;
		case Constants.SETTINGS_ACTIVITY:
			finishActivity(Constants.SETTINGS_ACTIVITY);
			if (intent != null) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					// Bundle getters return 0 and false for a missing key, so a result without
					// these extras sets a zero interval and turns notifications off.
					wxInterval = extras.getInt("wxInterval");
					wxRunNotificationService = extras
							.getBoolean("wxNotification");
					if (wxRunNotificationService == false) {
						AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
						// Cancelling with the same wxAlarmSender removes the repeating alarm that
						// startService set.
						am.cancel(wxAlarmSender);
						Toast.makeText(this,
								getText(R.string.notification_not_running),
								Toast.LENGTH_LONG).show();
					} else {
						startService();
					}
				}
			}
			break;
		case Constants.RADAR_ACTIVITY:
			finishActivity(Constants.RADAR_ACTIVITY);
			((HandWx) getApplication()).switchLocationService(LocationManager.NETWORK_PROVIDER, 900000);
			break;
		case Constants.HAZARD_LIST_ACTIVITY:
			finishActivity(Constants.HAZARD_LIST_ACTIVITY);
			break;
		case Constants.DETAILED_FORECAST_ACTIVITY:
			finishActivity(Constants.DETAILED_FORECAST_ACTIVITY);
			break;
		case Constants.DAILY_FORECAST_ACTIVITY:
			finishActivity(Constants.DAILY_FORECAST_ACTIVITY);
			break;
		case Constants.ABOUT_ACTIVITY:
			finishActivity(Constants.ABOUT_ACTIVITY);
			break;
		case Constants.EULA_ACTIVITY:
			if (intent != null) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					// A true "wxEULA" in the result closes this screen; any other result leaves it
					// open.
					boolean eula = extras.getBoolean("wxEULA");
					if (eula) {
						finish();
					}
				}
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only Back is handled here; every other key goes to the superclass.
		boolean result = false;
		switch (keyCode) {
		// Back cancels a running load, otherwise pops up the quit dialog.
		case KeyEvent.KEYCODE_BACK:
			// With a load running, Back cancels it instead of offering to quit.
			if (wxDone == false) {
				if (wxGetCurrentConditions != null) {
					// The fetch thread may still finish and post; wxDone true then makes
					// wxUpdateResults skip its result and end the load.
					wxGetCurrentConditions.setStop();
				}
				wxProgressHandler.removeCallbacks(wxUpdateProgress);
				setProgressBarVisibility(false);
				wxDone = true;
				// The running fetch's result then ends the chain and closes its cursor.
				wxLoadFavorites = false;
				// The list is emptied by a new adapter, so a later onStart sees size 0 and may
				// start a fresh load.
				wxConditionsListAdapter = new ConditionsListAdapter(this);
				setListAdapter(wxConditionsListAdapter);
			} else {
				new AlertDialog.Builder(CurrentConditionsActivity.this)
						.setTitle(R.string.exit_title)
						.setIcon(R.drawable.weathertop_icon)
						.setMessage(R.string.main_exit_message)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										finish();
									}
								})
						.setNegativeButton(R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								}).setCancelable(true).show();
			}
			// Back is always consumed, so the activity never closes without the dialog.
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the periodic refresh and whatever else is pending, drops results that come later,
		// and restarts the cache services stopped in onCreate.
		wxDestroyed = true;
		// Cancels every pending post on both handlers, including the periodic refresh and any
		// delayed entry.
		wxUpdateHandler.removeCallbacksAndMessages(null);
		wxProgressHandler.removeCallbacksAndMessages(null);
		// Results that arrive after this are dropped by the wxDestroyed checks, so the closed
		// cache is not touched.
		wxConditionsCache.close();
		Intent cacheIntent = new Intent(this, ConditionsCacheService.class);
		startService(cacheIntent);
		Intent forecastCacheIntent = new Intent(this,
				ForecastCacheService.class);
		startService(forecastCacheIntent);
		Intent radarCacheIntent = new Intent(this, RadarCacheService.class);
		startService(radarCacheIntent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate as wxRestore and wxSavedDate; onStart then restores only within 30
		// minutes of this time.
		outState.putBoolean("restore", true);
		Date now = new Date();
		outState.putLong("saved_date", now.getTime());
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// The header sits at list position 0, so adapter index is position minus one; for example,
		// position 1 is item 0.
		int position = info.position - 1;
		Conditions conditions = wxConditionsListAdapter.getItem(position);
		long selected_row_id = conditions.getId();
		switch (item.getItemId()) {
		case Constants.STORM_MAP_MENU_ID: {
			Intent intent = new Intent(CurrentConditionsActivity.this,
					StormMapActivity.class);
			intent.putExtra("row_id", selected_row_id);
			// Radar's return switches the application's location service to the network provider.
			startActivityForResult(intent, Constants.RADAR_ACTIVITY);
			break;
		}
		case Constants.WATCH_WARN_MENU_ID: {
			Intent intent = new Intent(CurrentConditionsActivity.this,
					WatchesWarningsList.class);
			intent.putExtra("intent_source", "current_conditions");
			intent.putExtra("row_id", selected_row_id);
			startActivityForResult(intent, Constants.HAZARD_LIST_ACTIVITY);
			break;
		}
		case Constants.REMOVE_MENU_ID:
			// Removes the row from the list, then deletes its stored location by id.
			wxConditionsListAdapter.removeItem(conditions);
			((HandWx) getApplication()).wxUserLocationDbAdapter
					.deleteUserLocation(selected_row_id);
			// Remove any hazards tied to this location.
			WWADbAdapter wwaDbAdapter = new WWADbAdapter(
					CurrentConditionsActivity.this);
			// Hazards tied to the removed location are deleted through a short-lived adapter
			// opened and closed here.
			wwaDbAdapter.open();
			wwaDbAdapter.deleteHazardByLocationID(selected_row_id);
			wwaDbAdapter.close();
			break;
		case Constants.DAILY_FORECAST_MENU_ID: {
			Intent intent = new Intent(CurrentConditionsActivity.this,
					DailyForecastActivity.class);
			intent.putExtra("row_id", selected_row_id);
			startActivityForResult(intent, Constants.DAILY_FORECAST_ACTIVITY);
			break;
		}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case Constants.BYCITYSTATE_MENU_ID:
			// At MAX_CONDITIONS stored locations no more are allowed; the same limit guards each
			// entry screen.
			if (((HandWx) getApplication()).wxUserLocationDbAdapter
					.countUserLocations() >= Constants.MAX_CONDITIONS) {
				Toast.makeText(CurrentConditionsActivity.this,
						getText(R.string.max_conditions), Toast.LENGTH_LONG)
						.show();
			} else {
				// wxUserEntry true pauses the periodic refresh until onActivityResult clears it on
				// the entry screen's return.
				wxUserEntry = true;
				Intent intent = new Intent(CurrentConditionsActivity.this,
						CityStateEntry.class);
				startActivityForResult(intent, Constants.CITYSTATE_ACTIVITY);
			}
			result = true;
			break;
		case Constants.BYADDRESS_MENU_ID:
			if (((HandWx) getApplication()).wxUserLocationDbAdapter
					.countUserLocations() >= Constants.MAX_CONDITIONS) {
				Toast.makeText(CurrentConditionsActivity.this,
						getText(R.string.max_conditions), Toast.LENGTH_LONG)
						.show();
			} else {
				wxUserEntry = true;
				Intent intent = new Intent(CurrentConditionsActivity.this,
						AddressEntry.class);
				startActivityForResult(intent, Constants.ADDRESS_ACTIVITY);
			}
			result = true;
			break;
		case Constants.BYLATLON_MENU_ID:
			if (((HandWx) getApplication()).wxUserLocationDbAdapter
					.countUserLocations() >= Constants.MAX_CONDITIONS) {
				Toast.makeText(CurrentConditionsActivity.this,
						getText(R.string.max_conditions), Toast.LENGTH_LONG)
						.show();
			} else {
				wxUserEntry = true;
				Intent intent = new Intent(CurrentConditionsActivity.this,
						LatLonEntry.class);
				startActivityForResult(intent, Constants.LATLON_ACTIVITY);
			}
			result = true;
			break;
		case Constants.BYZIPCODE_MENU_ID:
			if (((HandWx) getApplication()).wxUserLocationDbAdapter
					.countUserLocations() >= Constants.MAX_CONDITIONS) {
				Toast.makeText(CurrentConditionsActivity.this,
						getText(R.string.max_conditions), Toast.LENGTH_LONG)
						.show();
			} else {
				wxUserEntry = true;
				Intent intent = new Intent(CurrentConditionsActivity.this,
						ZipEntry.class);
				startActivityForResult(intent, Constants.ZIP_ACTIVITY);
			}
			result = true;
			break;
		case Constants.RADAR_MENU_ID: {
			// The map gets the coordinates held in wxUserLocation at this moment, which may be
			// null once a load has cleared it.
			wxUserEntry = true;
			Intent intent = new Intent(CurrentConditionsActivity.this,
					StormMapActivity.class);
			intent.putExtra("latitude", wxUserLocation.get("lat"));
			intent.putExtra("longitude", wxUserLocation.get("lon"));
			startActivityForResult(intent, Constants.RADAR_ACTIVITY);
			result = true;
			break;
		}
		case Constants.SETTINGS_MENU_ID: {
			Intent intent = new Intent(CurrentConditionsActivity.this,
					PreferenceSettingsActivity.class);
			startActivityForResult(intent, Constants.SETTINGS_ACTIVITY);
			result = true;
			break;
		}
		case Constants.ABOUT_MENU_ID: {
			Intent intent = new Intent(CurrentConditionsActivity.this,
					AboutActivity.class);
			startActivityForResult(intent, Constants.ABOUT_ACTIVITY);
			result = true;
			break;
		}
		case Constants.CONDITIONS_REFRESH_MENU_ID:
			// Refresh starts a new fix wait as onStart does, without checking whether a load is
			// already running.
			wxDone = false;
			// Reset so the give-up message shows once the tries run out.
			wxLocationTrys = 0;
			wxUpdateHandler.post(wxWaitForAFix);
			result = true;
			break;
		}
		return result;
	}
}
