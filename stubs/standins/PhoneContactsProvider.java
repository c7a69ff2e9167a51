/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * does not have: a contacts table with _id and display_name on SQLite, answering the app's query
 * of content://com.android.contacts/contacts by display_name LIKE ?. Registered with Robolectric
 * by the tests and the start command.
 */
package standins;

public class PhoneContactsProvider extends SqliteTableProvider {
    public static final String AUTHORITY = "com.android.contacts";

    public PhoneContactsProvider() {
        // Rows are inserted straight into contacts here, whereas Android's contacts provider takes
        // no inserts on that table and builds contacts from raw contacts.
        super("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
    }
}
