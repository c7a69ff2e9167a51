/*
 * Looks up contacts by display name through the platform contacts provider, choosing the provider
 * URI once at class load: when ContactsContract can be loaded it uses the newer Contacts URI from
 * EclairInterface, otherwise the older People URI or the "My Contacts" group URI. The flexible
 * search first runs the single-name query, then calls the two-name overload, which tries several
 * "first last" and "last,first" spellings, each through that same single-name query. Every level
 * returns 0 for no match and, on a match, appends the matched display name to the caller's
 * builder.
 */
package com.galnorio.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Contacts;
import android.provider.Contacts.PeopleColumns;

public class ContactsInterface
{
    /**
     * True when ContactsContract can be loaded; set once in the static block and read by every URI
     * choice below.
     */
    public static boolean isEclair;

    static
    {
        ClassLoader classLoader = ContactsInterface.class.getClassLoader();
        try {
            // Loading the class by name, instead of referring to it directly, keeps this class
            // loadable where ContactsContract is absent; in that case only the catch path runs.
            classLoader.loadClass("android.provider.ContactsContract");
            isEclair = true;
        }
        catch( ClassNotFoundException ex ) {
            isEclair = false;
        }
    }

    private static final Uri MY_CONTACTS_URI =
        Uri.parse("content://contacts/groups/system_id/Contacts/members");

    public static Uri getRawContactsUri( Context context )
    {
        return isEclair ? EclairInterface.getEclairContacts() : Contacts.People.CONTENT_URI;
    }

    public static Uri getAllContactsUri( Context context, boolean onlyFromMyContacts )
    {
        // On the newer provider onlyFromMyContacts is ignored and all contacts are searched.
        return isEclair ? EclairInterface.getEclairContacts() :
            (onlyFromMyContacts ? MY_CONTACTS_URI : Contacts.People.CONTENT_URI);
    }

    // search for "John Smith" vs. "Smith,John" formats...
    public static int findContactByNameFlexible( Context context, String fullName,
                                                 StringBuilder matchedName, boolean onlyFromMyContacts )
    {
        int foundId = findContactByName(context, fullName, matchedName, onlyFromMyContacts);

        // If not found, go through some convoluted methods for "Smith,John" vs. "John Smith"
        if (foundId == 0) {
            int commaIndex = fullName.indexOf(',');
            // A comma that is the last character is not used as a split point; e.g. "Smith,John"
            // gives commaIndex 5, lastName "Smith" and firstName "John". Only the first name is
            // trimmed.
            if ((commaIndex != -1) && (commaIndex < fullName.length() - 1)) {
                String firstName = fullName.substring(commaIndex + 1).trim();
                String lastName = fullName.substring(0, commaIndex);
                foundId = findContactByName(context, firstName, lastName, matchedName, onlyFromMyContacts);
            } else if ((commaIndex != -1) || ((commaIndex = fullName.indexOf(' ')) == -1) ||
                       (commaIndex >= fullName.length() - 1)) {
                // Reached when the comma is last, when there is no space, or when the first space
                // is the last character; commaIndex is reused here to hold the space position.
                foundId = 0;
            } else {
                // Splits at the first space, so "Mary Ann Smith" gives firstName "Mary" and
                // lastName "Ann Smith".
                String firstName = fullName.substring(0, commaIndex);
                String lastName = fullName.substring(commaIndex + 1).trim();
                foundId = findContactByName(context, firstName, lastName, matchedName, onlyFromMyContacts);
            }
        }

        return foundId;
    }

    public static int findContactByName( Context context, String firstName, String lastName,
                                         StringBuilder matchedName, boolean onlyFromMyContacts )
    {
        // Try it as "John Smith", then try as "Smith,John" then "Smith, John"
        int foundId = findContactByName(context, firstName + " " + lastName, matchedName, onlyFromMyContacts);
        // Each later spelling is tried only while the previous one returned 0, so the first match
        // wins and matchedName receives only that one name.
        if (foundId == 0) {
            foundId = findContactByName(context, lastName + "," + firstName, matchedName, onlyFromMyContacts);
            foundId = foundId != 0 ? foundId :
                findContactByName(context, lastName + ", " + firstName, matchedName, onlyFromMyContacts);
        }

        return foundId;
    }

    public static int findContactByName( Context context, String fullName,
                                         StringBuilder matchedName, boolean onlyFromMyContacts )
    {
        // The name is bound as the LIKE pattern, so any % or _ in it acts as a SQL wildcard.
        Cursor contactsCursor =
            context.getContentResolver().query(getAllContactsUri(context, onlyFromMyContacts),
                                               new String[] { BaseColumns._ID,
                                                              PeopleColumns.DISPLAY_NAME },
                                               PeopleColumns.DISPLAY_NAME + " LIKE ?",
                                               new String[] { fullName }, null);

        int foundId = 0;
        // Only the first row is used; when several contacts match, the one returned depends on the
        // provider's row order.
        if (contactsCursor.moveToNext()) {
            foundId = contactsCursor.getInt(0);
            matchedName.append(contactsCursor.getString(1));
        }
        contactsCursor.close();

        return foundId;
    }
}
