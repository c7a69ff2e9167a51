/*
 * An Android activity that runs one background thread to reconcile birthdays between a Google
 * Contacts birthday feed and a local birthday content provider, and shows the thread's progress
 * and log text in its views. onCreate reads the preferences and the password extra, builds a
 * Handler, and starts the worker only when no static worker thread exists. The worker pages
 * through the feed, matches each entry to a local contact by name, and then inserts a local row,
 * updates the local row, or writes the device date back to Google. Static fields hold the worker,
 * the cancel flag, the handler, the log and the progress, so an activity that is created again
 * reattaches to a sync that is still running instead of starting another.
 */
package com.galnorio.ebobirthdaycontactsync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galnorio.contacts.ContactsInterface;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.contacts.Birthday;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;

import java.net.URL;
import java.util.Date;

public class EboBirthdayContactSync extends Activity 
{	
	final static String AUTHORITY = "com.galnorio.ebobirthday";
	final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	static Uri MY_CONTACTS_URI; 
	/**
	 * Set in onCreate and cleared in onDestroy; the worker thread reads it in addLog(int) and
	 * getUserId, so resource strings are dropped while no activity exists.
	 */
	static Context context = null;
	
	/**
	 * Sentinel year for birthdays without a year; dates are built with year NO_YEAR - 1900, so a
	 * yearless date compares by month and day and is recognised by that year value.
	 */
	static final int NO_YEAR = 100;

	/**
	 * Columns for birthdays.
	 */
    interface BirthdayColumns {
    	public static final String PERSONID   = "PersonId";
        public static final String EVENTTYPE  = "EventType";
        public static final String PERSONNAME = "PersonName";
        public static final String EVENTDATE  = "EventDate";
    }
    
	/**
	 * Birthdays table definition.
	 */
    static final class Birthdays implements BaseColumns, BirthdayColumns 
    {
        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = 
        	Uri.parse("content://" + AUTHORITY + "/birthdays");
        
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory
         * of birthdays.
         */
        public static final String CONTENT_TYPE = 
        	"vnd.android.cursor.dir/com.galnorio.ebobirthday.birthdays";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory 
         * of a single birthday.
         */
        public static final String CONTENT_ITEM_TYPE = 
        	"vnd.android.cursor.item/com.galnorio.ebobirthday.birthdays";
        
        /**
         * The default sort order for this table
         */
        static final String DEFAULT_SORT_ORDER = "";
        
        /**
         * This utility class cannot be instantiated
         */
        private Birthdays() {}        
    }
    
    /**
     * Column order matters: syncContacts reads index 0 as the date string and index 1 as the row
     * id.
     */
    static final String[] BIRTHDAY_PROJECTION = new String[] {
    	Birthdays.EVENTDATE,
    	Birthdays._ID
    };
    
	final static String TAG = "EboBirthdayContactSync";

	/**
	 * Non-null while a sync runs, which stops onCreate from starting a second one; the worker sets
	 * it back to null on each return path.
	 */
	static Thread s_WorkerThread;
	static boolean cancel = false;
	
	/**
	 * Reused buffer for getUserId, emptied before each lookup; only the worker thread touches it.
	 */
	static StringBuilder dummyPersonName = new StringBuilder();
	
	static String username;
	static String password;
	
	/**
	 * Message codes sent by the static send and addLog helpers and handled by handleMessage on the
	 * UI thread.
	 */
	final static int MESSAGE_LOG = 1;
	final static int MESSAGE_ERROR = 2;
	final static int MESSAGE_SUCCESS = 3;	
	final static int MESSAGE_SET_PROGRESS_MAX = 4;	
	final static int MESSAGE_SET_PROGRESS = 5;	
	
	/**
	 * Null while no activity is alive; each helper copies it to a local first and drops the
	 * message when it is null.
	 */
	static Handler currentHandler;
	ProgressBar progressBar;
	TextView logView;
	
	/**
	 * Written to the provider as a string in EVENTTYPE and used to filter the lookup of existing
	 * rows.
	 */
	static int eventTypeId = 1;
	/**
	 * True sends a conflicting Google date to the device; false writes the device date back to
	 * Google.
	 */
	static boolean updateLocalPolicy = true; 
	
	/**
	 * Static so the full text survives recreation of the activity; it is reset only when a new
	 * sync starts.
	 */
	static String fullLog = "";
	
	/**
	 * Cached progress values let a recreated activity restore its progress bar in onCreate.
	 */
	static int currentProgressMax = 1;
	static int currentProgress = 0;
	
	static int breakTest = 0;
	
    @Override
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        
        MY_CONTACTS_URI = ContactsInterface.getRawContactsUri(this);
        context = this;
        // requestWindowFeature must be called before setContentView or the window feature is not
        // applied.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);  
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
        setContentView(R.layout.main);
        setProgressBarIndeterminateVisibility (true);
        
        SharedPreferences prefs = 
			PreferenceManager.getDefaultSharedPreferences(this);  
        
        // Any stored value other than 0 gives true; a missing preference gives 1, so true.
        updateLocalPolicy = 
        	prefs.getInt(CommonData.PREF_CONFLICT_POLICY, 1) == 0 ? false : true; 
        
        password = 
        	getIntent().getStringExtra(CommonData.EXTRA_PW);
		if(password==null) 
			password = "";
		
		username = prefs.getString(CommonData.PREF_USERNAME, "");

		eventTypeId =
			prefs.getInt(CommonData.PREF_EVENT_TYPE, 1);

        progressBar = ((ProgressBar)findViewById(R.id.Progress));
        logView = ((TextView)findViewById(R.id.LogView));
        
        ((Button)findViewById(R.id.Cancel)).setOnClickListener
	        (cancelButtonFunc);
        
        // Restore the bar from the static values, which are non-zero when a sync was already
        // running before recreation.
        progressBar.setMax(currentProgressMax);
        progressBar.setProgress(currentProgress);
		
        // A new handler is built on each creation and published statically, so messages from the
        // running worker reach the activity that is currently shown.
        currentHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	EboBirthdayContactSync.this.handleMessage(msg);
            }
        };
        
		// When a worker is already running, the old log and progress are kept and only the views
		// are reattached.
		if(s_WorkerThread == null)
        {
			cancel = false; 			
			fullLog = "";			
			s_WorkerThread = 
				new Thread("Sync Thread") 
				{ 
					public void run() 
					{ 
						// The activity passed here stays the worker's Context for
						// getContentResolver and getString for the whole sync.
						syncContacts(EboBirthdayContactSync.this);
					} 
				};
			
			s_WorkerThread.start(); 
        }        
    }
    
    /**
     * Runs on the UI thread and applies each worker message to the views and the static caches.
     */
    public void handleMessage(Message msg)
    {
		ProgressBar pb = progressBar; 		
		
		switch(msg.what)
		{
		case MESSAGE_LOG:
			// The text is appended even when logView is null, so it still shows up later in
			// showLog.
			fullLog += (String)msg.obj + "\n";			
			if(logView != null)
				logView.setText(fullLog);
			
			// Page down after each line so the newest log text stays in view.
			ScrollView sv = 
				((ScrollView)findViewById(R.id.ScrollView01));
			
			if(sv!=null)
				sv.pageScroll(View.FOCUS_DOWN);
				
			break;

		case MESSAGE_SUCCESS:
			setProgressBarIndeterminateVisibility (false);

			// OK closes the activity; the neutral button opens the whole log with showLog.
			new AlertDialog.Builder(this)
				.setTitle(R.string.done)
				.setMessage((String)msg.obj)
				.setPositiveButton(R.string.okay, 
						new DialogInterface.OnClickListener() { 		     	
							public void onClick(
							DialogInterface dialog, int whichButton) { 
							EboBirthdayContactSync.this.finish();
						}}
				).setNeutralButton(R.string.see_log, 
						new DialogInterface.OnClickListener() { 		     	
							public void onClick(
							DialogInterface dialog, int whichButton) { 
							EboBirthdayContactSync.this.showLog();
						}}
				).show();							
			
			break;			

		case MESSAGE_ERROR:
			setProgressBarIndeterminateVisibility (false);
			
			new AlertDialog.Builder(this)
				.setTitle(R.string.error)
				.setMessage((String)msg.obj)
				.setPositiveButton(R.string.okay, 
						new DialogInterface.OnClickListener() { 		     	
							public void onClick(
							DialogInterface dialog, int whichButton) { 
							EboBirthdayContactSync.this.finish();
						}}
				).setNeutralButton(R.string.see_log, 
						new DialogInterface.OnClickListener() { 		     	
							public void onClick(
							DialogInterface dialog, int whichButton) { 
							EboBirthdayContactSync.this.showLog();
						}}
				).show();			
			
			break;
		
		// Sets the maximum progress for the progress bar.
		case MESSAGE_SET_PROGRESS_MAX:
			// The maximum is cached only when a bar exists, which keeps it in step with what the
			// bar shows.
			if(pb != null)
			{
				currentProgressMax = msg.arg1;
				pb.setMax(msg.arg1);
			}
			break;			

		// Sets the current progress position.
		case MESSAGE_SET_PROGRESS:
			if(pb != null)		
			{
				currentProgress = msg.arg1;
				pb.setProgress(msg.arg1);
			}
			break;
		}		
    }
    
	/**
	 * Nulling the statics makes the worker's messages and resource strings drop quietly; the sync
	 * is cancelled only when the activity is really finishing, so a configuration change keeps it
	 * running.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		currentHandler = null;
		progressBar = null;
		logView = null;
		context = null;
		
		if(isFinishing())
			if(s_WorkerThread!=null)		
				cancel = true;
	}
    
	View.OnClickListener cancelButtonFunc = new View.OnClickListener() 
	{
        public void onClick(View v) 
        {
        	cancel = true; // Stop connecting, exit as soon as possible.
        	// Resolved through the static context and posted to the log like the worker's own
        	// messages.
        	addLog(R.string.canceling);
        }
    };    

	/**
	 * Copying the handler to a local means that onDestroy nulling the field between the check and
	 * the send cannot cause a null dereference.
	 */
	static void sendProgressMax(int maxProgress)
	{
		Handler h = currentHandler;
		
		if(h == null)
			return;
		
		Message msg = 
			h.obtainMessage
				(MESSAGE_SET_PROGRESS_MAX, maxProgress, 0);
		
		msg.sendToTarget();
	}
	
	static void sendProgress(int progress)
	{
		Handler h = currentHandler;
		
		if(h == null)
			return;
		
		Message msg = 
			h.obtainMessage
				(MESSAGE_SET_PROGRESS, progress, 0);
		
		msg.sendToTarget();
	}	
	
	static void sendSuccess(String str)
	{
		Handler h = currentHandler;
		
		if(h == null)
			return;
		
		Message msg = 
			h.obtainMessage(MESSAGE_SUCCESS, str);
		msg.sendToTarget();
	}
	
	/**
	 * The text goes to the log first, so it is already in fullLog when the error dialog offers See
	 * log.
	 */
	static void sendError(String str)
	{
		Handler h = currentHandler;
		
		addLog(str);
		
		if(h != null)
		{
			Message msg = 
				h.obtainMessage(MESSAGE_ERROR, str);
			msg.sendToTarget();
		}
	}

	static void addLog(String str)
	{
		Handler h = currentHandler;
		
		// Written to the system log even when no handler exists.
		Log.v(TAG, "Msg: " + str);
		if(h == null)
			return;
		
		Message msg = h.obtainMessage(MESSAGE_LOG, str);
		msg.sendToTarget();
	}	
	
	/**
	 * Looks up a string resource through the static context and drops the message when no activity
	 * is alive.
	 */
	static void addLog(int str)
	{
		Context ctx = context;
		
		if(ctx != null)
			addLog(ctx.getString(str));						
	}	
		
	/**
	 * Runs on the worker thread until the feed ends, the user cancels, login fails or an exception
	 * escapes, and always ends with the statics reset.
	 */
	static void syncContacts(Context ctx)
    {
		final int initialEntriesPerFeed = 25;
		// The feed's start-index is 1-based.
		final int initialStartingIndex = 1; // Start from 1, not 0.
		final String baseUrl = "https://www.google.com/m8/feeds/contacts/default/property-birthday"; 
		
		ContactsService myService = null;
		boolean loggedIn = false;
		int entriesPerFeed = initialEntriesPerFeed;
		int startingIndex = initialStartingIndex;
		int failCount = 0;
		boolean pageRetried = false;
	 
		try
		{		
			ContentResolver cr = ctx.getContentResolver();
			ContentValues values = new ContentValues();
			ContentValues updateValues = new ContentValues();
			
			int localUpdates = 0;
			int remoteUpdates = 0;			

			// Shared by the lookup params and the insert values for every entry.
			final String currentEventType = Integer.toString(eventTypeId);
			
			values.put(Birthdays.EVENTTYPE, currentEventType);
			
			// params[0] is filled with each contact's id before its lookup.
			final String[] params = 
				new String[] { "", currentEventType }; 			
				
	    	for(;;)
	    	{
	    		if(cancel)
	    			break;
	    			    		 
	    		// Runs on the first pass and again after three feed failures in a row have cleared
	    		// loggedIn.
	    		if(!loggedIn)
	    		{
	    			addLog(R.string.status_connecting);
	    			
	    			try {
	    				// Create a ContactsService and Authenticate
	    				myService = new ContactsService("EboBirthday");
	    			} catch(Exception e) {
	    				Log.e(TAG, "ContactService error", e);	    				
	    				sendError(ctx.getString(R.string.error_connecting, e.getMessage()));    				
	    				// Reset the shared state before returning so that a later onCreate can
	    				// start a new sync.
	    				cancel = false;
	    				s_WorkerThread = null;
	    				return;
	    			}
	    			
	    			try {
	    				addLog(R.string.status_logging_in);
	    				myService.setUserCredentials(username, password);	 
	    				loggedIn = true;
	    			} catch(Exception e) {
	    				Log.e(TAG, "Login error", e);	    				
	    				sendError(ctx.getString(R.string.error_logging_in, e.getMessage()));    				
	    				cancel = false;
	    				s_WorkerThread = null;
	    				return;
	    			}
	    		}
	    			    		
	    		URL feedUrl;

	    		Log.v(TAG, "Getting from " + startingIndex);
	    		addLog(R.string.status_receiving);
	    		
	    		feedUrl = new URL(
	    			baseUrl + 
	    			"?start-index=" + startingIndex +
	    			"&max-results=" + entriesPerFeed);
	    		
	    		ContactFeed resultFeed;
	    		boolean needToRetry = false;
	    		
	    		try {
	    			// Send the request and receive the response:
	    			resultFeed = myService.getFeed(feedUrl, ContactFeed.class);
	    		} catch(Exception e){
					// Each failure halves the page size, with 1 as the lowest. For example 25, 12,
					// 6, 3, 1; a failure while already at 1 skips that single entry by moving
					// startingIndex on by one.
					Log.e(TAG, "Feed error", e);	
					
					addLog(ctx.getString(R.string.feed_retrying));    									
					
					failCount++;
					
					if(entriesPerFeed == 1)
						++startingIndex;
					
					entriesPerFeed /= 2;
					
					if(entriesPerFeed < 1)
						entriesPerFeed = 1;					
					
					// failCount is reset only by a successful fetch, so from the third failure on,
					// every further failure causes a new login on the next pass.
					if(failCount > 2)
						loggedIn = false;

					continue;					
	    		}
	    		
	    		if(resultFeed != null)
	    		{
	    			// After a success the page size grows back to at least 10, not to 25; a size
	    			// of 3 becomes 10 and 12 stays 12.
	    			failCount = 0;
		    		
	    			if(entriesPerFeed < 10)
	    				entriesPerFeed = 10;
	    			    			
		    		if(resultFeed.getTitle() == null)
		    		{
		    			Log.v(TAG, "Record with no title");
		    			// The same page is requested again, because startingIndex is unchanged.
		    			continue;
		    		}
	    			
		    		Log.v(TAG, resultFeed.getTitle().getPlainText());
		    		// The feed's total result count becomes the progress maximum.
		    		int totalEntries = resultFeed.getTotalResults();
		    		sendProgressMax(totalEntries);		    		
		    		
		    		int numberOfEntries = resultFeed.getEntries().size();
		    		
		    		Log.v(TAG, "Entries: " + numberOfEntries +
		    			", Total Entries: " + totalEntries);		    		
		            
		    		for(int i = 0; i < numberOfEntries; ++i) 
		            {
		        		if(cancel)
		        			break;
		        		
		                ContactEntry entry =
		                	resultFeed.getEntries().get(i);
		            	
		            	// Zero-based position across the whole feed, for example the third entry
		            	// of a page that starts at 11 gives 12.
		            	sendProgress(i + startingIndex -1);

		                String name = entry.getTitle().getPlainText();
		                
		                if(name == null || name.length() == 0)
		                	continue;
		                
		                Log.v(TAG, i + "=" + name);
		                
		            	// A result of 0 means that no local contact matched the name.
		            	long userId = getUserId(name);
		                
		                if(userId != 0)		               
		                {
		                	Birthday birthday = entry.getBirthday();		                	
		                	Date birthdayDate = null;
		                	boolean hasBirthday = 
		                		entry.hasBirthday() && birthday != null;
		                		
		                	if(hasBirthday)
		                	{
		                		String dateString = birthday.getWhen();
		                		// First match: YYYY-MM-DD
		                		// Second match: --MM-DD
		                		String[] p = dateString.split("-");
		                		
		                		int day = 0;
		                		int month = 0;
		                		int year = 0;
		                		int offset = 0;
		                		
		                		try {
		                			// --MM-DD
		                			if(dateString.charAt(0) == '-')
		                				++offset;

		                			// Day and month are parsed before the year, so for "--03-15"
		                			// the empty year part throws only after both are set, and year
		                			// stays 0.
		                			day = Integer.valueOf(p[offset + 2]);
		                			month = Integer.valueOf(p[offset + 1]);
		                			year = Integer.valueOf(p[offset + 0]);
		                		} catch(Exception e) { }

		                		// A failed parse leaves zeros, so the range check marks the entry
		                		// as having no usable birthday.
		                		if(day > 0 && month > 0 && day < 32 && month < 13)
		                		{
		                			// The deprecated Date constructor takes the year minus 1900
		                			// and a 0-based month. "--03-15" becomes Date(100 - 1900, 2,
		                			// 15), and "1980-03-15" becomes Date(80, 2, 15).
		                			if(year == 0)
		                				year = NO_YEAR;
		                			
		                			year -= 1900;
		                			--month;
		                			
			                		birthdayDate = new Date(year, month, day);
			                		hasBirthday = true;
		                		}
		                		else
		                		{
		                			hasBirthday = false;
		                		}
		                	}		                	
		                		
		                	params[0] = Long.toString(userId);
		                		
		                	// Looks up the stored birthday row for this contact and event type.
		                	Cursor c = cr.query
			            		(Birthdays.CONTENT_URI, BIRTHDAY_PROJECTION, 
			            		Birthdays.PERSONID + "=? AND " +
			            		Birthdays.EVENTTYPE + "=?", params, null);
		            		
		            		try {
		            		if(c!=null && c.moveToFirst())
		            		{        			            			
		            			// The stored yyyy-mm-dd string is parsed and then rebuilt as a
		            			// plain java.util.Date at midnight, so equals compares it with
		            			// birthdayDate, which is built the same way.
		            			java.sql.Date sd = 
		            				java.sql.Date.valueOf(c.getString(0));
		            			
		            			int rowId = c.getInt(1);
		            			
			            		Date deviceDate =
			            			new Date(sd.getYear(), sd.getMonth(), sd.getDate());

			            		int year = deviceDate.getYear() + 1900;
			            		// A stored year of NO_YEAR marks a device birthday without a year.
			            		boolean hasYear = year != NO_YEAR;
			            		
			            		int month = deviceDate.getMonth() + 1;						            				            		
			            		int day = deviceDate.getDate();
		            				            			 
	            				 // The device date in Google's format: "1980-03-15", or "--03-15"
	            				 // when there is no year.
	            				 String googleDate;
	            				 
	            				 if(hasYear)
			            			googleDate = String.format
			            				("%04d-%02d-%02d",
			            				year, month, day);
	            				 else
			            			googleDate = String.format
			            				("--%02d-%02d",
			            				month, day);	            					 
	            				 
				            	if(hasBirthday) 
				            	{
				            		Log.v(TAG, "Comparing " + deviceDate + " and " +
				            			birthdayDate);
				            	
		            				// Equal dates need no change; the entry is logged and skipped.
		            				if(deviceDate.equals(birthdayDate))        							    	
		            				{
		            					addLog(ctx.getString(R.string.date_match, name));
		            					c.close();
		                            	continue;
		            				}    		            			
		            			
				            		// The preference decides by default, and an equal month and
				            		// day with a year on only one side overrides it. For example,
				            		// a device date of 0100-03-15 against Google's 1980-03-15
				            		// copies to the device whatever the policy is.
				            		boolean copyToDevice = updateLocalPolicy;
				            		
				            		// If only the year is different (or not there), then
				            		// update the local one. 
			            			// One of the two has no year.
			            			if(deviceDate.getMonth() == birthdayDate.getMonth() &&
			            				deviceDate.getDate() == birthdayDate.getDate())
			            			{
					            		if(deviceDate.getYear() == NO_YEAR - 1900 && 
					            			birthdayDate.getYear() != NO_YEAR - 1900)
				            			{	
					            			copyToDevice = true;
				            			}
					            		else if(deviceDate.getYear() != NO_YEAR - 1900 && 
				            				birthdayDate.getYear() == NO_YEAR - 1900)
					            		{
					            			copyToDevice = false;
					            		}
			            			}
				            		
				            		if(copyToDevice)
				            		{				            			
				            			// The Google date is stored as yyyy-mm-dd text;
				            			// updateValues is reused for every entry and only ever
				            			// holds EVENTDATE.
				            			java.sql.Date sqlDate = 
				            				new java.sql.Date
				            					(birthdayDate.getTime());
				            			
				        				final String newDate = sqlDate.toString();
				        				
				        				updateValues.put(Birthdays.EVENTDATE, newDate);
				        				addLog(ctx.getString(R.string.copy_to_device, name));
				        				
				        				// The row is addressed by its _ID appended to the table
				        				// URI.
				        				Uri newUri = ContentUris.withAppendedId
				        					(Birthdays.CONTENT_URI, rowId);
				        				
				        				cr.update(newUri, updateValues, null, null);
				        				++localUpdates;
				            		}	
				            		else
				            		{
			                			addLog(ctx.getString(R.string.update_contact, name));
			                			
			                			// The device date replaces Google's and is sent through
			                			// the entry's edit link, with a single immediate retry
			                			// when the first update fails.
			                			birthday.setWhen(googleDate);			                			
			                			entry.setBirthday(birthday);
			                			URL entryUrl = new URL(entry.getEditLink().getHref());
			                			
			                			try {			                				
			                				myService.update(entryUrl, entry);			                						                			
			                			} catch(Exception e) {
		    								Log.e(TAG, "Update error", e);	 
		    								
		    								addLog(ctx.getString(R.string.update_error_retrying));
			                				
		    								try {			                				
		    									myService.update(entryUrl, entry);
		    								} catch(Exception e2) {
		    									Log.e(TAG, "Update retry error", e);
		    									addLog(ctx.getString(R.string.update_error_retrying));
		    									// The decrement cancels the increment below, so a
		    									// failed update is not counted. needToRetry keeps
		    									// startingIndex, so the whole page is fetched and
		    									// compared once more.
		    									needToRetry = true;	
		    									--remoteUpdates;			    									
		    								}
			                			}
			                			
			                			// Counted even after a failed retry; the decrement in the
			                			// catch cancels it.
			                			++remoteUpdates;
				            		}
				            	} 
				            	else 
				            	{
				            		// A local row exists but Google has no valid birthday, so the
				            		// device date is written to Google as a new Birthday.
				            		Log.v(TAG, "Updating record on google");
				            		
	                    			addLog(ctx.getString(R.string.update_contact, name));

	                    			Birthday b = new Birthday();
	                    			b.setWhen(googleDate);
	                    			entry.setBirthday(b);

	                    			URL entryUrl = new URL(entry.getEditLink().getHref());

	                    			try {
	    		                		myService.update(entryUrl, entry);
	                    			} catch(Exception e) {
	    								Log.e(TAG, "Update error", e);	 
	    								addLog(ctx.getString(R.string.update_error_retrying));
	    								
	    								try {
	    									// error updating, try again.
	    									myService.update(entryUrl, entry); 	
			    								} catch(Exception e2) {
			    									Log.e(TAG, "Update retry error", e);
			    									addLog(ctx.getString(R.string.update_error_retrying));
			    									needToRetry = true;			    									
			    									--remoteUpdates;			    									
			    								}			    											    								
	    							}		                    			
	                    			
	                    			++remoteUpdates;
				            	}		            	
		            		} 
		            		else 
		            		{
		            			// With no local row, one is created only when Google's date was
		            			// valid; otherwise nothing happens for this entry.
		            			if(hasBirthday)
			            		{
			            			Log.v(TAG, "Creating a new record");
			                		
			        				addLog(ctx.getString(R.string.copy_to_device, name));
			        				
			        				// values is reused: EVENTTYPE stays from before the loop, and
			        				// these three columns are overwritten for each insert.
			        				values.put(Birthdays.PERSONID, userId);
			        				values.put(Birthdays.PERSONNAME, name);
			        				java.sql.Date sd = 
			        					new java.sql.Date(birthdayDate.getTime());
			        				final String newDate = sd.toString();
			        				values.put(Birthdays.EVENTDATE, newDate);
		                			++localUpdates;
							        cr.insert(Birthdays.CONTENT_URI, values); 
			            		}
		            		}
		            		} finally {
		            		if(c != null)
		            			c.close();
		            		}
		                }
		                else
		                {
		        			// No local contact matched the feed entry's name.
		        			addLog(ctx.getString(R.string.missing_contact, name));	                	
		                }
		            }
		                        
		            
		            // The last page has been handled when it reaches past the total. With a total
		            // of 30, a page starting at 21 with 10 entries gives 31 > 30 and ends the
		            // sync, before any retry of that page.
		            if((startingIndex + numberOfEntries) > totalEntries)
		            		break;
	    			
		            // A failed remote update leaves the index unchanged so the same page is
		            // requested again, once; if an update fails again the sync moves on.
		            if(!needToRetry || pageRetried)
		            	startingIndex += numberOfEntries;
		            // pageRetried is true only on the pass right after a page was kept for retry.
		            // If the repeated fetch fails again, the index moves on and the flag goes back
		            // to false.
		            pageRetried = needToRetry && !pageRetried;
	    		}
	    		else
	    		{
	        		// After break, the done line and the success message below are still sent.
	        		sendError(ctx.getString(R.string.no_feed));    				
	    			break;
	    		}
	    	}
    		addLog(R.string.done);    		    		    		
    		
    		// Reports how many rows were written on the device and how many entries were updated
    		// on Google.
    		sendSuccess(ctx.getString(R.string.sync_complete, localUpdates, remoteUpdates));			    	
		} catch(Exception e) {
			Log.e(TAG, "ERROR", e);
			sendError("ERROR: " + e.getMessage());
		}
        // Clearing these lets the next onCreate start a fresh sync.
        cancel = false;		
    	s_WorkerThread = null;
    	
    	return;
    }    
	
	/**
	 * Empties the shared buffer and then asks ContactsInterface for a contact id using the static
	 * context, which onDestroy sets to null.
	 */
	static long getUserId(String userName)
	{
		dummyPersonName.delete(0, dummyPersonName.length());
		
		return ContactsInterface.findContactByNameFlexible
			(context, userName, dummyPersonName, true);
	}	
	
	/**
	 * Shows the accumulated log in a dialog whose OK button closes the activity.
	 */
	void showLog()
	{
		new AlertDialog.Builder(EboBirthdayContactSync.this)
		.setMessage(fullLog)
		.setPositiveButton(R.string.okay, 
				new DialogInterface.OnClickListener() { 		     	
					public void onClick(
					DialogInterface dialog, int whichButton) { 
					EboBirthdayContactSync.this.finish();
				}}
		).show();			
	}
}
