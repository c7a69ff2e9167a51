/*
 * Settings screen for the sync feature. It first checks that the birthday app's event-type
 * provider returns at least one row; if not, it offers that app's market page and closes.
 * Otherwise it loads the username, the encrypted password, the conflict policy and the event type
 * from the default shared preferences into the widgets on each resume. It writes them back on
 * pause and before opening the sync screen, handing the plain password over as an intent extra.
 * The static password fields are shared by every instance in the process, and the initialized flag
 * keeps the lifecycle callbacks away from an activity that never set its layout.
 */
package com.galnorio.ebobirthdaycontactsync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Method;

public class EboBirthdaySettings extends Activity {

	/**
	 * Static, so it outlives a recreated activity; onResume decrypts the stored value only while
	 * this is empty, so text typed earlier in the process wins.
	 */
	static String rawPw = "";
	static String encryptedPw = "";
	
	/**
	 * Set only after the layout exists; onResume and onPause check it because findViewById would
	 * find nothing after the early return in onCreate.
	 */
	boolean initialized;
	
	static Method textView_SetInputType = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// First, let's see if the birthday app's event types are available
		try {
        // A null cursor makes moveToFirst throw, which is caught like an empty result, so a
        // missing provider and an empty table both lead to the dialog.
        Cursor cursor = getContentResolver().query(EventTypes.CONTENT_URI, null, null, null, null);
        boolean entryExists = cursor.moveToFirst();
        cursor.close();
        // The message is never read; the throw only routes control into the catch block.
        if (!entryExists)
        	throw new Exception("");
		} catch (Exception ex) {
			new AlertDialog.Builder(EboBirthdaySettings.this)
            .setMessage(R.string.need_eb)
            .setPositiveButton(R.string.download_eb, new DialogInterface.OnClickListener() {
        			@Override
							public void onClick(DialogInterface dialog, int which) {
        				// Start market intent to download the birthday app
        				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        				marketIntent.setData(Uri.parse(getString(R.string.ebobirthday_market_uri)));
        				try {
        					// If no activity handles the market intent, the failure is ignored and
        					// finish still runs.
        					startActivity(marketIntent);
        				} catch (Exception e2) {
        				}
								finish();
							}
        	  })
            .setNegativeButton(R.string.nah_thanks, new DialogInterface.OnClickListener() {
    					@Override
							public void onClick(DialogInterface dialog, int which) {
    						// Kick 'em to the curb
    						finish();
    					}
            }).create().show();
			// Returns before setContentView, leaving initialized false.
			return;
		}

		
        setContentView(R.layout.settings);
        
        showHelpIfNecessary();
        
    		try {
    			// Set the input types via reflection, in case the method is not available.
    			textView_SetInputType = TextView.class.getMethod("setInputType", int.class);
    			
    			// If getMethod fails, neither call runs; if the first invoke fails, the second is
    			// skipped and the password field keeps its layout input type.
    			textView_SetInputType.invoke(findViewById(R.id.Username), InputType.TYPE_CLASS_TEXT |
    					InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    			textView_SetInputType.invoke(findViewById(R.id.Password), InputType.TYPE_CLASS_TEXT |
    					InputType.TYPE_TEXT_VARIATION_PASSWORD);
    		} catch (Exception e) {
    			// Do nothing. Just don't call the nonexistant method.
    		}

        initialized = true;
	}
	
  void showHelpIfNecessary() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
  	// The flag is set only by the OK button, so closing the dialog any other way shows it again on
  	// the next onCreate.
  	if (!prefs.getBoolean(CommonData.PREF_HELP_SHOWN, false)) {

  		// show app info on first run
    	String title = getString(R.string.app_name) + " ";
 
    	try {
    		// On failure the title is the app name plus a trailing space.
    		PackageInfo info = getPackageManager().getPackageInfo("com.galnorio.ebobirthdaycontactsync", 0);
    		title += info.versionName;
    	}
    	catch (Exception e) {
    		Log.e("ShowHelp", "Cannot get package info", e);
    	}

    	AlertDialog.Builder builder = new AlertDialog.Builder(this);

  		builder.setTitle(title).setMessage(R.string.help_text).setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EboBirthdaySettings.this);
    					SharedPreferences.Editor editor = prefs.edit();
    					editor.putBoolean(CommonData.PREF_HELP_SHOWN, true);
    					editor.commit();
    				}
    		}).show();
  		}
  }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(R.menu.menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.about:
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = prefs.edit();
				// Clearing the flag forces showHelpIfNecessary to show the dialog; pressing OK
				// sets it again.
				editor.putBoolean(CommonData.PREF_HELP_SHOWN, false);
				editor.commit();
				showHelpIfNecessary();
	    	return true;
	    }
	    // Other items are left unhandled, so default processing continues.
	    return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (initialized) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Both spinners are rebuilt on every resume. The policy defaults to position 0, and
			// the event type defaults to the row whose id is 1.
			setupPolicySpinner(this, (Spinner)findViewById(R.id.ConflictPolicy), prefs.getInt(CommonData.PREF_CONFLICT_POLICY, 0));
			setupEventTypeSpinner(this, (Spinner)findViewById(R.id.EventType), null, prefs.getInt(CommonData.PREF_EVENT_TYPE, 1));
			
			Button syncButton = (Button)findViewById(R.id.Sync);
			syncButton.setOnClickListener(syncButtonFunc);
	
			CheckBox cb = (CheckBox)findViewById(R.id.StorePW);
			cb.setChecked(prefs.getBoolean(CommonData.PREF_STORE_PW, true));
			
			((EditText)findViewById(R.id.Username)).setText(prefs.getString(CommonData.PREF_USERNAME, ""));
	
			// Decrypt the password
			encryptedPw = prefs.getString(CommonData.PREF_PW, "");
			// Example: after the user types "abc" and the activity is recreated, rawPw is already
			// "abc", so the stored value is not decrypted again.
			if (rawPw.length() == 0)
				rawPw = CommonData.decryptString(encryptedPw);
	
			((EditText)findViewById(R.id.Password)).setText(rawPw);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Saving here keeps the preferences current when the user leaves without pressing Sync.
		if (initialized)
			saveSettings();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops any later lifecycle callback on this instance from reading or saving the widgets.
		initialized = false;
	}

	void saveSettings() {
		// Make persistent
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(CommonData.PREF_USERNAME, ((EditText)findViewById(R.id.Username)).getText().toString());
		
		// rawPw is taken from the field whether or not it is stored, so the sync screen still
		// receives it.
		rawPw = ((EditText)findViewById(R.id.Password)).getText().toString();
		encryptedPw = CommonData.encryptString(rawPw);

		boolean storePw = ((CheckBox)findViewById(R.id.StorePW)).isChecked();
		editor.putBoolean(CommonData.PREF_STORE_PW, storePw);
		// With the box unchecked, an empty string overwrites any previously stored password.
		editor.putString(CommonData.PREF_PW, (storePw ? encryptedPw : ""));
		
		// Yields 0 when the spinner has no selection, for example when the provider returned no
		// rows.
		int eventType = getEventTypeFromSpinner(this, (Spinner)findViewById(R.id.EventType));
		editor.putInt(CommonData.PREF_EVENT_TYPE, eventType);

		// The position equals the entry id, because setupPolicySpinner numbers entries by their
		// index.
		editor.putInt(CommonData.PREF_CONFLICT_POLICY, ((Spinner)findViewById(R.id.ConflictPolicy)).getSelectedItemPosition());
		editor.commit();
	}
	
	/**
	 * Pairs a stored id with a display name; toString supplies the label the ArrayAdapter shows.
	 */
	static class EventTypeEntry {
		int id;
		String name;
		
		EventTypeEntry(int pId, String pName) {
			id = pId;
			name = pName;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}

	// Setup spinner for policy setting
	static void setupPolicySpinner(Context context, Spinner spinner, int currentSetting)
	{
		String[] formats = context.getResources().getStringArray(R.array.conflict_policy_entries);
		ArrayAdapter<EventTypeEntry> adapter = new ArrayAdapter<EventTypeEntry>(context, android.R.layout.simple_spinner_item);

		// Add a spinner entry for each policy
		for (int x = 0; x < formats.length; x++)
			adapter.add(new EventTypeEntry(x, formats[x]));

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		// -1 leaves the adapter's default selection untouched.
		if (currentSetting != -1)
			spinner.setSelection(currentSetting);
	}

	// Fill the event type spinner from the content provider and select the current setting.
	static void setupEventTypeSpinner(Context context, Spinner spinner, String currentSettingString, int currentSettingType)
	{
		// Stays -1 unless a row matches; if several rows match, the last one wins.
		int selection = -1;
		Cursor cursor = context.getContentResolver().query(EventTypes.CONTENT_URI, null, null, null, null);
		int count = cursor.getCount();
		int idIndex = cursor.getColumnIndex(BaseColumns._ID);
		int nameIndex = cursor.getColumnIndex(EventTypes.EVENTNAME);

		ArrayAdapter<EventTypeEntry> adapter = new ArrayAdapter<EventTypeEntry>(context, android.R.layout.simple_spinner_item);

		// Add a spinner entry for each event type
		for (int x = 0; x < count; x++)
		{
			// The cursor starts before the first row, so it must be moved before each read.
			cursor.moveToNext();
			int id = cursor.getInt(idIndex);
			String name = cursor.getString(nameIndex);
			adapter.add(new EventTypeEntry(id, name));
			// Example: with rows of ids 3 and 1 and currentSettingType 1, selection becomes 1, the
			// second entry. Name matching applies only when a non-null string is passed, and this
			// class always passes null.
			if (id == currentSettingType || (currentSettingString != null && name.equals(currentSettingString)))
				selection = x;
		}

		cursor.close();

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		if (selection != -1)
			spinner.setSelection(selection);
	}

	// Get the current event type id from a spinner
	static int getEventTypeFromSpinner(Context context, Spinner spinner)
	{
		EventTypeEntry entry = (EventTypeEntry)spinner.getSelectedItem();
		// Null when the adapter is empty or nothing is selected.
		if (entry == null)
			return 0;

		return entry.id;
	}

	View.OnClickListener syncButtonFunc = new Button.OnClickListener() {
  	public void onClick(View v) {
  		// Saves first so the sync screen reads up-to-date preferences.
  		saveSettings();
  		
  		// Go to sync screen
			Intent syncIntent = new Intent(EboBirthdaySettings.this, EboBirthdayContactSync.class);
			syncIntent.putExtra(CommonData.EXTRA_PW, rawPw);
  		startActivity(syncIntent);
  		// Closing this screen triggers onPause, which saves the same values a second time.
  		finish();
  	}
	};

	// Content provider table for event types
	public static final class EventTypes implements BaseColumns, EventTypesColumns
	{
		//content://com.galnorio.ebobirthday/eventtypes
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/eventtypes");
		// The MIME type of {@link #CONTENT_URI} providing a directory of event types.
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.galnorio.ebobirthday.eventtypes";
		// The MIME type of {@link #CONTENT_URI} sub-directory of a single event type.
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.galnorio.ebobirthday.eventtypes";
		/**
		 * Private so the class only serves as a holder for constants.
		 */
		private EventTypes() {}
	}

	// Content provider columns for event types
	interface EventTypesColumns
	{
		/**
		 * Column read for the spinner labels in setupEventTypeSpinner.
		 */
		public static final String EVENTNAME = "EventName";
	}
	
	/**
	 * Shared by both URIs; EventTypes.CONTENT_URI adds the eventtypes path to it.
	 */
	public static final String AUTHORITY = "com.galnorio.ebobirthday";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
}
