/*
 * Starts the app as a user would, with Robolectric as the host and the stand-ins in this folder
 * filled from a data file (see sample-data.txt for its format). It is no test and asserts nothing:
 * it launches the manifest's launcher activity, answers the first-run help, types the settings
 * given on the command line, presses Synchronize, waits for the sync and prints what is shown and
 * what the birthday app and Google hold afterwards. Run it as the README says.
 */
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnorio.ebobirthdaycontactsync.R;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final Uri EVENT_TYPES = Uri.parse("content://com.galnorio.ebobirthday/eventtypes");
    private static final Uri BIRTHDAYS = Uri.parse("content://com.galnorio.ebobirthday/birthdays");
    private static final Uri PHONE_CONTACTS = Uri.parse("content://com.android.contacts/contacts");

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void run() throws Exception {
        Robolectric.buildContentProvider(BirthdayAppProvider.class).create(BirthdayAppProvider.AUTHORITY);
        Robolectric.buildContentProvider(PhoneContactsProvider.class).create(PhoneContactsProvider.AUTHORITY);
        GoogleContactsServer google = fill(System.getProperty("data", "stubs/sample-data.txt"));
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity settings = start(launch);
            AlertDialog dialog = printDialog();
            if (settings.findViewById(R.id.Sync) == null) {
                System.out.println("The settings screen did not open; stopping.");
                return;
            }
            if (dialog != null)
                click(dialog, AlertDialog.BUTTON_POSITIVE);

            ((EditText) settings.findViewById(R.id.Username)).setText(System.getProperty("account", ""));
            ((EditText) settings.findViewById(R.id.Password)).setText(System.getProperty("password", ""));
            ((CheckBox) settings.findViewById(R.id.StorePW))
                .setChecked(Boolean.parseBoolean(System.getProperty("storePw", "true")));
            ((Spinner) settings.findViewById(R.id.ConflictPolicy))
                .setSelection(Integer.parseInt(System.getProperty("policy", "0")));
            Spinner eventTypes = (Spinner) settings.findViewById(R.id.EventType);
            for (int i = 0; i < eventTypes.getCount(); i++)
                if (eventTypes.getItemAtPosition(i).toString().equals(System.getProperty("eventType")))
                    eventTypes.setSelection(i);
            settings.findViewById(R.id.Sync).performClick();

            Activity sync = start(shadowOf(settings).getNextStartedActivity());
            Field workerField = sync.getClass().getDeclaredField("s_WorkerThread");
            workerField.setAccessible(true);
            Thread worker = (Thread) workerField.get(null);
            if (worker != null)
                worker.join();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Log:\n" + ((TextView) sync.findViewById(R.id.LogView)).getText());
            printDialog();

            System.out.println("The birthday app holds:");
            try (Cursor rows = resolver.query(BIRTHDAYS, null, null, null, "_id")) {
                while (rows.moveToNext())
                    System.out.println("  " + rows.getString(rows.getColumnIndex("PersonName")) + ", event type "
                                       + rows.getInt(rows.getColumnIndex("EventType")) + ": "
                                       + rows.getString(rows.getColumnIndex("EventDate")));
            }
            System.out.println("Google holds:");
            for (String name : google.names())
                System.out.println("  " + name + ": " + google.birthdayOf(name));
        } finally {
            google.stop();
        }
    }

    private GoogleContactsServer fill(String dataFile) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8);
        GoogleContactsServer google = null;
        Map<String, Long> phoneIds = new HashMap<>();
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] field = line.split("\\|", -1);
            ContentValues row = new ContentValues();
            switch (field[0]) {
            case "account":
                google = new GoogleContactsServer(field[1], field[2]);
                break;
            case "google":
                google.addContact(field[1], field[2].isEmpty() ? null : field[2]);
                break;
            case "eventtype":
                row.put("EventName", field[1]);
                resolver.insert(EVENT_TYPES, row);
                break;
            case "phone":
                row.put("display_name", field[1]);
                phoneIds.put(field[1], Long.valueOf(resolver.insert(PHONE_CONTACTS, row).getLastPathSegment()));
                break;
            case "birthday":
                row.put("PersonId", phoneIds.get(field[1]));
                row.put("PersonName", field[1]);
                row.put("EventType", field[2]);
                row.put("EventDate", field[3]);
                resolver.insert(BIRTHDAYS, row);
                break;
            default:
                throw new IllegalArgumentException("unknown record: " + line);
            }
        }
        return google;
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Prints the dialog on screen, if any, and returns it. */
    private static AlertDialog printDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null)
            System.out.println("Dialog: " + (shadowOf(dialog).getTitle() == null ? "" : shadowOf(dialog).getTitle())
                               + "\n  " + shadowOf(dialog).getMessage());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
