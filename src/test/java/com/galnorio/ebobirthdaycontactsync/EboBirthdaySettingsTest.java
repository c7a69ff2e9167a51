/*
 * Drives the settings screen under Robolectric. The tests cover the need_eb dialog when the
 * birthday app's provider or its event types are absent, the first-run help and the about menu,
 * saving the fields to default SharedPreferences and reading them back on a new screen, and the
 * handoff to the sync screen. Each test registers the provider, if at all, before start() builds
 * the screen, because the dialog about the missing app already appears at start. clickDialogButton
 * acts on whichever dialog was shown last, so the order of screens and dialogs within a test
 * matters.
 */
package com.galnorio.ebobirthdaycontactsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standins.BirthdayAppProvider;

@RunWith(RobolectricTestRunner.class)
public class EboBirthdaySettingsTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // rawPw is static, so it is reset here to stop a password from an earlier screen or test
        // carrying over.
        EboBirthdaySettings.rawPw = "";
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Adds one eventtypes row per name, with _id values running from 1 in insert order; tests that
     * skip this call have no provider registered at all.
     */
    private void installBirthdayApp(String... eventTypes) {
        Robolectric.buildContentProvider(BirthdayAppProvider.class).create(BirthdayAppProvider.AUTHORITY);
        for (String name : eventTypes) {
            ContentValues row = new ContentValues();
            row.put("EventName", name);
            RuntimeEnvironment.getApplication().getContentResolver()
                .insert(EboBirthdaySettings.EventTypes.CONTENT_URI, row);
        }
    }

    private ActivityController<EboBirthdaySettings> start() {
        return Robolectric.buildActivity(EboBirthdaySettings.class).setup();
    }

    /**
     * Idling the main looper after the click runs what the click queued, such as starting an
     * activity or finishing.
     */
    private static AlertDialog clickDialogButton(int which) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void withoutTheBirthdayAppDownloadOpensTheMarketAndCloses() {
        EboBirthdaySettings settings = start().get();

        // Without the provider the first dialog is need_eb; its positive button opens the market
        // page for com.galnorio.ebobirthday and finishes the screen.
        AlertDialog dialog = clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(settings.getString(R.string.need_eb), shadowOf(dialog).getMessage().toString());
        Intent market = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.galnorio.ebobirthday", market.getDataString());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void withNoEventTypesTheOtherButtonCloses() {
        installBirthdayApp();
        EboBirthdaySettings settings = start().get();

        // With the provider but no event types the same dialog appears, and the negative button
        // only finishes the screen, starting nothing.
        AlertDialog dialog = clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(settings.getString(R.string.need_eb), shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void helpShowsOnFirstStartUntilOkAndAgainFromAbout() {
        installBirthdayApp("Birthday");
        EboBirthdaySettings settings = start().get();
        // The first start shows the help, and pressing OK records HelpShown so that the next
        // screen skips it.
        AlertDialog help = clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(settings.getString(R.string.app_name) + " 1.0", shadowOf(help).getTitle().toString());
        assertEquals(settings.getString(R.string.help_text), shadowOf(help).getMessage().toString());
        assertTrue(prefs.getBoolean("HelpShown", false));

        // Clears the recorded dialog so that the null check below sees only what the second screen
        // shows.
        ShadowAlertDialog.reset();
        settings = start().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The about menu item shows the help again even though HelpShown is already set.
        assertTrue(shadowOf(settings).clickMenuItem(R.id.about));
        assertEquals(settings.getString(R.string.help_text),
                     shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * policy and eventTypePosition are spinner positions, not the values that get stored.
     */
    private static void type(EboBirthdaySettings settings, String user, String password, boolean storePw,
                             int policy, int eventTypePosition) {
        ((EditText) settings.findViewById(R.id.Username)).setText(user);
        ((EditText) settings.findViewById(R.id.Password)).setText(password);
        ((CheckBox) settings.findViewById(R.id.StorePW)).setChecked(storePw);
        ((Spinner) settings.findViewById(R.id.ConflictPolicy)).setSelection(policy);
        ((Spinner) settings.findViewById(R.id.EventType)).setSelection(eventTypePosition);
    }

    @Test
    public void settingsComeBackOnANewScreenWithThePasswordStoredEncoded() {
        installBirthdayApp("Birthday", "Anniversary");
        ActivityController<EboBirthdaySettings> first = start();
        type(first.get(), "me@example.com", "secret", true, 1, 1);
        // Leaving the screen saves the fields; the next test shows that pause alone is enough.
        first.pause().stop().destroy();

        String stored = prefs.getString("Password", "");
        assertNotEquals("secret", stored);
        assertEquals("secret", CommonData.decryptString(stored));
        // Position 1 is Anniversary, the second row inserted, so its _id of 2 is stored: the
        // preference holds the event type's row id, not the spinner position.
        assertEquals(2, prefs.getInt("EventType", 0));

        // Cleared so that the second screen has to take the password from the stored, encoded
        // preference.
        EboBirthdaySettings.rawPw = "";
        EboBirthdaySettings second = start().get();
        assertEquals("me@example.com", ((EditText) second.findViewById(R.id.Username)).getText().toString());
        assertEquals("secret", ((EditText) second.findViewById(R.id.Password)).getText().toString());
        assertTrue(((CheckBox) second.findViewById(R.id.StorePW)).isChecked());
        assertEquals(1, ((Spinner) second.findViewById(R.id.ConflictPolicy)).getSelectedItemPosition());
        assertEquals("Anniversary", ((Spinner) second.findViewById(R.id.EventType)).getSelectedItem().toString());
    }

    @Test
    public void withStorePasswordOffNoPasswordIsStored() {
        installBirthdayApp("Birthday");
        ActivityController<EboBirthdaySettings> first = start();
        type(first.get(), "me@example.com", "secret", false, 0, 0);
        first.pause();

        // The Password key is written as empty rather than left out, since otherwise the null
        // default would come back.
        assertEquals("", prefs.getString("Password", null));
        assertFalse(prefs.getBoolean("StorePW", true));
    }

    @Test
    public void synchronizeStartsTheSyncScreenWithThePasswordAndCloses() {
        installBirthdayApp("Birthday");
        EboBirthdaySettings settings = start().get();
        type(settings, "me@example.com", "secret", false, 0, 0);

        settings.findViewById(R.id.Sync).performClick();

        Intent sync = shadowOf(settings).getNextStartedActivity();
        assertEquals(EboBirthdayContactSync.class.getName(), sync.getComponent().getClassName());
        // The password reaches the sync screen as the EPW extra even with storing switched off.
        assertEquals("secret", sync.getStringExtra("EPW"));
        assertTrue(settings.isFinishing());
    }
}
