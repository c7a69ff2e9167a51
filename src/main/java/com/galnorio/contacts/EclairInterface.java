/*
 * Reads and writes contact data through the ContactsContract provider. Every getter and setNote
 * first maps an aggregate contact ID to a raw contact ID with getRawContactId. It then queries the
 * Data table for rows of that raw contact filtered by MIME type, reading columns by the index
 * fixed in the static projections. setNote either updates the existing note row by its own ID or
 * inserts a new note row.
 */
package com.galnorio.contacts;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

class EclairInterface
{
    /**
     * Column order in these projections fixes the cursor indexes read below; e.g.
     * NOTE_AND_ID_PROJECTION puts the note at index 0 and the row ID at index 1 for setNote.
     */
    static String [] NOTE_PROJECTION = {
        Note.NOTE
    };

    static String [] PHONE_PROJECTION = {
        Phone.NUMBER
    };

    static String [] EMAIL_PROJECTION = {
        Email.DATA
    };

    static String [] NOTE_AND_ID_PROJECTION = {
        Note.NOTE, BaseColumns._ID
    };

    /**
     * Aggregate contacts URI, used by ContactsInterface when the newer provider is present.
     */
    static Uri getEclairContacts()
    {
        return Contacts.CONTENT_URI;
    }

    static long getRawContactId( Context context, long contactId )
    {
        // This is an additional query that was added in Eclair to get the raw contact ID
        // for any given contact.
        Cursor rawContactsCursor =
            context.getContentResolver().query(RawContacts.CONTENT_URI,
                                               new String [] { BaseColumns._ID },
                                               RawContacts.CONTACT_ID + "=?",
                                               new String [] { Long.toString(contactId) },
                                               null);

        // Stays 0 when the contact has no raw contact. When a contact aggregates several raw
        // contacts, only the first row returned is used, so all getters and setNote act on that
        // one.
        long rawContactsId = 0;
        if (rawContactsCursor.moveToFirst()) {
            rawContactsId = rawContactsCursor.getLong(0);
        }
        rawContactsCursor.close();

        return rawContactsId;
    }

    static String getMobileNumber( Context context, long contactId )
    {
        // Matches data rows of the raw contact that have the phone MIME type and the mobile phone
        // type.
        String selection = Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE +
            " = ? AND " + Phone.TYPE +"=?";

        String[] selectionArgs = new String [] {
            Long.toString(getRawContactId(context, contactId)),
            Phone.CONTENT_ITEM_TYPE, Integer.toString(Phone.TYPE_MOBILE)
        };

        String cellNumber = null;
        Cursor phoneCursor = context.getContentResolver().query(Data.CONTENT_URI, PHONE_PROJECTION,
                                                                selection, selectionArgs, null);
        // Only the first matching row is read; with none, the method returns null.
        if (phoneCursor.moveToFirst()) {
            cellNumber = phoneCursor.getString(0);

            StringBuilder fixedCellNumber = new StringBuilder();

            // Clip off anything that is not digit or + (typically space)
            int len = cellNumber.length();
            // Keeps only digits and '+'; e.g. "(12) 34-56" becomes "123456".
            for (int x = 0; x < len; x++) {
                char chr = cellNumber.charAt(x);
                if ((chr >= '0' && chr <= '9') || chr == '+') {
                    fixedCellNumber.append(chr);
                }
            }
            phoneCursor.close();
            cellNumber = fixedCellNumber.toString();
        } else {
            phoneCursor.close();
        }

        return cellNumber;
    }

    static String getEmailAddress( Context context, long contactId )
    {
        String selection = Data.RAW_CONTACT_ID + " = ? AND " +
            Data.MIMETYPE + " =?";

        String[] selectionArgs = new String [] {
            Long.toString(getRawContactId(context, contactId)),
            Email.CONTENT_ITEM_TYPE
        };

        // Stays null when the raw contact has no email row; with several rows, the first one
        // returned is used.
        String email = null;
        Cursor emailCursor =
            context.getContentResolver().query(Data.CONTENT_URI,
                                               EMAIL_PROJECTION, selection, selectionArgs, null);
        if (emailCursor.moveToFirst()) {
            email = emailCursor.getString(0);
        }
        emailCursor.close();

        return email;
    }

    static String getNote( Context context, long contactId )
    {
        String selection = Data.RAW_CONTACT_ID + " = ? AND " +
            Data.MIMETYPE + " = ?";

        String[] selectionArgs = new String [] {
            Long.toString(getRawContactId(context, contactId)), Note.CONTENT_ITEM_TYPE
        };

        // Stays null when no note row exists; this null is returned unchanged.
        String note = null;
        Cursor noteCursor = context.getContentResolver().query(Data.CONTENT_URI,
                                                               NOTE_PROJECTION, selection,
                                                               selectionArgs, null);

        if (noteCursor.moveToFirst()) {
            note = noteCursor.getString(0);
        }
        noteCursor.close();

        return note;
    }

    static void setNote( Context context, long contactId, String newNote )
    {
        long rawContactsId = getRawContactId(context, contactId);

        ContentValues values = new ContentValues();
        values.put(Note.NOTE, newNote);

        String selection = Data.RAW_CONTACT_ID + " = ? AND " +
            Data.MIMETYPE + " = ?";

        String[] selectionArgs = new String [] {
            Long.toString(rawContactsId), Note.CONTENT_ITEM_TYPE
        };

        // Looks up an existing note row to choose between updating it and inserting a new one.
        Cursor noteCursor = context.getContentResolver().query(Data.CONTENT_URI,
                                                               NOTE_AND_ID_PROJECTION,
                                                               selection, selectionArgs, null);

        if (noteCursor.moveToFirst()) {
            String oldNote = noteCursor.getString(0);
            // The note is updated through its own data row
            long noteId = noteCursor.getLong(1);
            noteCursor.close();

            // The write is skipped only when the stored note is non-null and equal to the new one;
            // a null stored note is always rewritten.
            if (oldNote == null || !oldNote.equals(newNote)) {
                // Updating by the note row's own Data ID changes only that row, leaving the
                // contact's other data rows untouched.
                context.getContentResolver().update(ContentUris.withAppendedId(Data.CONTENT_URI,
                                                                               noteId),
                                                    values, null, null);
            }
        } else {
            noteCursor.close();
            // A new data row needs its MIME type and owning raw contact ID as well as the note
            // text, so these are added only on the insert path.
            values.put(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
            values.put(Data.RAW_CONTACT_ID, rawContactsId);

            context.getContentResolver().insert(Data.CONTENT_URI, values);
        }
    }
}
