/*
 * Stand-in for the birthday reminder app's content provider (authority com.galnorio.ebobirthday),
 * which lives in another app on a phone. Tables eventtypes and birthdays, on SQLite; EventDate is
 * yyyy-mm-dd. Registered with Robolectric by the tests and the start command, not by the manifest.
 */
package standins;

public class BirthdayAppProvider extends SqliteTableProvider {
    public static final String AUTHORITY = "com.galnorio.ebobirthday";

    public BirthdayAppProvider() {
        super("CREATE TABLE eventtypes (_id INTEGER PRIMARY KEY, EventName TEXT)",
              "CREATE TABLE birthdays (_id INTEGER PRIMARY KEY, PersonId INTEGER,"
              + " EventType INTEGER, PersonName TEXT, EventDate TEXT)");
    }
}
