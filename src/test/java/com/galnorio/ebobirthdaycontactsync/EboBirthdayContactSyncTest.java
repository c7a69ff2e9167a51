/*
 * Runs the sync screen under Robolectric against a loopback Google contacts server and
 * SQLite-backed birthday and contacts providers. It then checks the phone's birthday rows,
 * Google's birthdays, the on-screen log and the closing dialog. Each test fills both sides through
 * the helpers, and startSync then writes the preferences and EPW extra that the settings screen
 * would leave before starting the activity. awaitDialog joins the static worker thread and idles
 * the main looper before reading the latest dialog, so assertions run after the worker has
 * finished. setUp registers fresh providers and a new server for every test, and tearDown stops
 * that server after releasing any held feed request.
 */
package com.galnorio.ebobirthdaycontactsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standins.BirthdayAppProvider;
import standins.GoogleContactsServer;
import standins.PhoneContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class EboBirthdayContactSyncTest {
    /**
     * Rows inserted here form the phone's contact list that the sync matches Google names against;
     * the Smith, John case shows the match is not by exact spelling.
     */
    private static final Uri PHONE_CONTACTS = Uri.parse("content://com.android.contacts/contacts");
    /**
     * Written both into the birthday rows and into the EventType preference; the John Smith check
     * shows that a row the sync inserts carries this value.
     */
    private static final int EVENT_TYPE = 2;

    private GoogleContactsServer google;
    private ContentResolver resolver;
    private EboBirthdayContactSync screen;

    @Before
    public void setUp() throws Exception {
        // Only this account and password sign in, so startSync with any other password gets the
        // refused sign-in.
        google = new GoogleContactsServer("me@example.com", "secret");
        Robolectric.buildContentProvider(BirthdayAppProvider.class).create(BirthdayAppProvider.AUTHORITY);
        Robolectric.buildContentProvider(PhoneContactsProvider.class).create(PhoneContactsProvider.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void tearDown() {
        google.stop();
    }

    /**
     * Gives a contact with no birthday row, so the sync has to insert one; the new _id is parsed
     * from the URI the insert returns.
     */
    private long phoneContact(String displayName) {
        ContentValues row = new ContentValues();
        row.put("display_name", displayName);
        return ContentUris.parseId(resolver.insert(PHONE_CONTACTS, row));
    }

    /** A phone contact with its row in the birthday app. */
    private long onPhone(String name, String date) {
        long personId = phoneContact(name);
        ContentValues row = new ContentValues();
        row.put("PersonId", personId);
        row.put("EventType", EVENT_TYPE);
        row.put("PersonName", name);
        row.put("EventDate", date);
        // Returns the birthday row's _id, not the contact's, because phoneDate looks rows up by
        // _id.
        return ContentUris.parseId(resolver.insert(EboBirthdayContactSync.Birthdays.CONTENT_URI, row));
    }

    private String phoneDate(long rowId) {
        try (Cursor row = resolver.query(EboBirthdayContactSync.Birthdays.CONTENT_URI,
                                         new String[] { "EventDate" }, "_id=?",
                                         new String[] { Long.toString(rowId) }, null)) {
            row.moveToFirst();
            return row.getString(0);
        }
    }

    /**
     * Counts every birthday row, so the cancel test can tell that no row was inserted.
     */
    private int phoneRows() {
        try (Cursor rows = resolver.query(EboBirthdayContactSync.Birthdays.CONTENT_URI, null, null, null, null)) {
            return rows.getCount();
        }
    }

    /** Starts the sync screen as the settings screen leaves things for it. */
    private void startSync(String password, int policy) {
        // Policy 1 lets Google's date win a conflict and policy 0 the phone's, as the two conflict
        // tests show.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("UserName", "me@example.com").putInt("ConflictPolicy", policy)
            .putInt("EventType", EVENT_TYPE).commit();
        // The password is passed only as the EPW extra and never goes into the preferences here.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EboBirthdayContactSync.class)
            .putExtra("EPW", password);
        screen = Robolectric.buildActivity(EboBirthdayContactSync.class, intent).setup().get();
    }

    private AlertDialog awaitDialog() throws InterruptedException {
        // The field is null when no worker was started; the 60-second join makes a stuck worker
        // fail the test instead of hanging it, and idling then handles what the worker queued for
        // the main thread.
        Thread worker = EboBirthdayContactSync.s_WorkerThread;
        if (worker != null)
            worker.join(60000);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private String log() {
        return ((TextView) screen.findViewById(R.id.LogView)).getText().toString();
    }

    /**
     * The two numbers fill the placeholders of sync_complete: local counts changes made on the
     * phone, remote counts changes sent to Google.
     */
    private void assertDone(AlertDialog dialog, int local, int remote) {
        assertEquals(screen.getString(R.string.done), shadowOf(dialog).getTitle().toString());
        assertEquals(screen.getString(R.string.sync_complete, local, remote), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void googleWinsConflictsUnlessOnlyThePhoneHasTheYear() throws Exception {
        google.addContact("Ann Match", "1980-03-15");
        long ann = onPhone("Ann Match", "1980-03-15");
        google.addContact("Bob Differ", "1975-06-01");
        long bob = onPhone("Bob Differ", "1975-06-02");
        google.addContact("Cid Yearless", "--07-04");
        long cid = onPhone("Cid Yearless", "1990-07-04");
        google.addContact("John Smith", "1982-11-30");
        // Stored as Smith, John but matched to Google's John Smith; the row inserted for it,
        // checked below, carries this contact's id and Google's spelling.
        long john = phoneContact("Smith, John");
        // Month 13 makes the date invalid, so the sync drops Gus without writing a log line.
        google.addContact("Gus Badday", "1980-13-01");
        phoneContact("Gus Badday");
        // Dee has no phone contact, so the log gets a missing_contact line and nothing is written.
        google.addContact("Dee Missing", "1970-01-01");

        startSync("secret", 1);
        AlertDialog done = awaitDialog();

        // Local 2 is Bob's date copied from Google plus John's new row; remote 1 is Cid, whose
        // yearless Google date takes the phone's year; Ann matches, and Gus and Dee change
        // nothing.
        assertDone(done, 2, 1);
        String log = log();
        assertTrue(log, log.contains(screen.getString(R.string.date_match, "Ann Match")));
        assertEquals("1980-03-15", phoneDate(ann));
        assertTrue(log, log.contains(screen.getString(R.string.copy_to_device, "Bob Differ")));
        assertEquals("1975-06-01", phoneDate(bob));
        assertEquals("1975-06-01", google.birthdayOf("Bob Differ"));
        assertTrue(log, log.contains(screen.getString(R.string.update_contact, "Cid Yearless")));
        assertEquals("1990-07-04", google.birthdayOf("Cid Yearless"));
        assertEquals("1990-07-04", phoneDate(cid));
        assertTrue(log, log.contains(screen.getString(R.string.missing_contact, "Dee Missing")));
        assertFalse(log, log.contains("Gus Badday"));

        try (Cursor inserted = resolver.query(EboBirthdayContactSync.Birthdays.CONTENT_URI,
                                              new String[] { "PersonId", "EventType", "PersonName", "EventDate" },
                                              "PersonName=?", new String[] { "John Smith" }, null)) {
            assertTrue(inserted.moveToFirst());
            assertEquals(john, inserted.getLong(0));
            assertEquals(EVENT_TYPE, inserted.getInt(1));
            assertEquals("1982-11-30", inserted.getString(3));
        }

        // The neutral button opens a second dialog whose message is the whole log.
        done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(log, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void thePhoneWinsConflictsUnlessOnlyGoogleHasTheYear() throws Exception {
        google.addContact("Bob Differ", "1975-06-01");
        long bob = onPhone("Bob Differ", "1975-06-02");
        google.addContact("Eve Yearless", "1988-09-09");
        // A year of 0100 counts as no year, so Google's 1988 is copied to the phone even though
        // the phone wins conflicts here.
        long eve = onPhone("Eve Yearless", "0100-09-09");
        google.addContact("Fay NoBirthday", null);
        // Google has no birthday for Fay, so the phone's yearless 0100-02-29 is sent to Google as
        // --02-29.
        onPhone("Fay NoBirthday", "0100-02-29");

        startSync("secret", 0);
        // Local 1 is Eve; remote 2 is Bob, pushed from the phone under policy 0, and Fay.
        assertDone(awaitDialog(), 1, 2);

        assertEquals("1975-06-02", google.birthdayOf("Bob Differ"));
        assertEquals("1975-06-02", phoneDate(bob));
        assertEquals("1988-09-09", phoneDate(eve));
        assertEquals("--02-29", google.birthdayOf("Fay NoBirthday"));
    }

    @Test
    public void aRefusedSignInShowsTheError() throws Exception {
        google.addContact("Bob Differ", "1975-06-01");
        long bob = onPhone("Bob Differ", "1975-06-02");

        startSync("wrong", 1);
        AlertDialog error = awaitDialog();

        assertEquals(screen.getString(R.string.error), shadowOf(error).getTitle().toString());
        String message = shadowOf(error).getMessage().toString();
        // Formatting with an empty argument leaves only the fixed prefix, so the check does not
        // depend on what fills the placeholder.
        assertTrue(message, message.startsWith(screen.getString(R.string.error_logging_in, "")));
        // A refused sign-in leaves the phone's conflicting date untouched.
        assertEquals("1975-06-02", phoneDate(bob));
    }

    @Test
    public void aFailingFeedIsRetriedWithSmallerPages() throws Exception {
        for (int i = 1; i <= 14; i++)
            google.addContact("Person " + i, "1970-01-" + (10 + i));
        // Only the first feed request fails, with HTTP 500.
        google.failFeedRequests(1);

        startSync("secret", 1);
        // There are no phone contacts, so nothing changes on either side and each of the 14
        // contacts ends up missing.
        assertDone(awaitDialog(), 0, 0);

        String log = log();
        assertTrue(log, log.contains(screen.getString(R.string.feed_retrying)));
        for (int i = 1; i <= 14; i++)
            assertEquals(log, 1, log.split(screen.getString(R.string.missing_contact, "Person " + i) + "\n", -1).length - 1);
    }

    @Test
    public void anUpdateGoogleKeepsRefusingIsSkipped() throws Exception {
        google.addContact("Bob Differ", "1975-06-01");
        long bob = onPhone("Bob Differ", "1975-06-02");
        for (int i = 1; i <= 25; i++)
            google.addContact("Person " + i, "1970-01-" + (10 + i % 18));
        // Every PUT for Bob gets HTTP 500, so the push of the phone date under policy 0 never
        // lands.
        google.refuseUpdatesOf("Bob Differ");

        startSync("secret", 0);
        assertDone(awaitDialog(), 0, 0);

        String log = log();
        assertTrue(log, log.contains(screen.getString(R.string.update_error_retrying)));
        // Person 25 is the 26th and last contact, so its line shows the sync went on past Bob to
        // the end of the feed.
        assertTrue(log, log.contains(screen.getString(R.string.missing_contact, "Person 25")));
        assertEquals("1975-06-01", google.birthdayOf("Bob Differ"));
        assertEquals("1975-06-02", phoneDate(bob));
    }

    @Test
    public void cancelStopsTheSync() throws Exception {
        google.addContact("Bob Differ", "1975-06-01");
        long bob = onPhone("Bob Differ", "1975-06-02");
        google.addContact("John Smith", "1982-11-30");
        phoneContact("John Smith");
        // This must be set before startSync so that the worker's first feed request blocks at the
        // server.
        google.holdNextFeedRequest();

        startSync("secret", 1);
        // Returns once the worker is inside the held request, so Cancel is clicked mid-sync; the
        // release then lets that request answer.
        google.awaitHeldFeedRequest();
        screen.findViewById(R.id.Cancel).performClick();
        google.releaseFeedRequest();
        assertDone(awaitDialog(), 0, 0);

        assertTrue(log(), log().contains(screen.getString(R.string.canceling)));
        assertFalse(log(), log().contains("Bob Differ"));
        assertEquals("1975-06-02", phoneDate(bob));
        // Only Bob's row is left, so John Smith, who would otherwise get a new row, was never
        // reached.
        assertEquals(1, phoneRows());
    }
}
